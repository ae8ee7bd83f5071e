/*
 * Drives the tab's bluetooth bridge under the BluetoothRadio shadow by feeding applican-api links
 * to the WebView client, then checks the javascript: URLs the tab loads in reply. call builds a
 * link and hands it to the client. await polls the main looper, because the bridge answers from
 * other threads. expect waits for one exact reply URL and then asserts it. talk checks both
 * directions of an open socket, and each test chains these helpers in the order the bridge
 * answers.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import host.BluetoothRadio;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BluetoothRadio.class)
public class BluetoothTest {
	private static final String ADDRESS = "00:11:22:33:AA:BB";
	/**
	 * The exact JSON the page must get for device(). expect compares whole URLs, so key order and
	 * values have to match the bridge's output character for character.
	 */
	private static final String INFO = "{\"name\":\"Pen\",\"address\":\"" + ADDRESS + "\",\"deviceClass\":1344,\"state\":12}";
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * JUnit makes a new instance for each test, so every test starts with a freshly set-up
	 * activity.
	 */
	private final WebActivity tab = Robolectric.buildActivity(WebActivity.class).setup().get();

	private static BluetoothDevice device() {
		return BluetoothRadio.device(ADDRESS, "Pen");
	}

	/**
	 * Uri.encode keeps the JSON intact as one path segment. The fragment carries callback id 3,
	 * and the handler's return value is ignored here.
	 */
	private void call(String action, String json) {
		shadowOf(tab.webView).getWebViewClient().shouldOverrideUrlLoading(tab.webView,
				"applican-api://bluetooth/" + action + "/" + Uri.encode(json) + "#callbackId_3");
	}

	/** Waits (at most 5 s, running the UI thread) until the condition holds. */
	private void await(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 rounds of 50 ms, about 5 s in all. A timeout does not fail on its own; the
		// caller's assertion reports it.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void expect(String js) throws InterruptedException {
		String url = "javascript:applican.bluetooth." + js + ";";
		await(() -> url.equals(shadowOf(tab.webView).getLastLoadedUrl()));
		// Asserting after the wait makes a timeout report the URL actually loaded, not just a
		// false condition.
		assertEquals(url, shadowOf(tab.webView).getLastLoadedUrl());
	}

	/** The connection is open; a message comes from the socket, and the page's text goes to it. */
	private void talk(BluetoothSocket socket, String side) throws Exception {
		expect(side + "OnOpen()");
		shadowOf(socket).getInputStreamFeeder().write("hi!".getBytes());
		expect(side + "OnMessage('hi\\u0021')");
		call("send", "{\"data\":\"yo\"}");
		byte[] sent = new byte[2];
		shadowOf(socket).getOutputStreamSink().read(sent);
		assertEquals("yo", new String(sent));
	}

	@Test
	public void discoveryAnswersEachDeviceThenTheList() throws Exception {
		call("discover", "{}");
		// The broadcast is sent only once the adapter reports discovering, so the found event
		// lands inside the discovery that the call started.
		await(adapter::isDiscovering);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device()));
		expect("_discoverDiscovered(" + INFO + ")");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// The finished answer repeats every device reported during the run, here the single one.
		expect("_discoverFinished([" + INFO + "])");
	}

	@Test
	public void bondedDevicesAnswerTheirList() throws Exception {
		shadowOf(adapter).setBondedDevices(Collections.singleton(device()));
		call("getBondedDevices", "{}");
		expect("_getBondedDevicesSuccess([" + INFO + "])");
	}

	@Test
	public void connectTalksUntilTheDeviceHangsUp() throws Exception {
		// The test holds this socket so it can feed and read the same stream the bridge's connect
		// goes on to use.
		BluetoothSocket socket = device().createRfcommSocketToServiceRecord(UUID.randomUUID());
		call("connect", "{\"address\":\"" + ADDRESS + "\"}");
		talk(socket, "_btCl");
		// Closing the fed input ends the stream, which the bridge reports to the page as a close.
		shadowOf(socket).getInputStreamFeeder().close();
		expect("_btClOnClose()");
	}

	@Test
	public void watchConnectionTalksUntilThePageCloses() throws Exception {
		call("watchConnection", "{}");
		// The server socket is set asynchronously after watchConnection, so the test waits for it
		// before a device can connect.
		await(() -> tab.bluetoothServerSocket != null);
		talk(shadowOf(tab.bluetoothServerSocket).deviceConnected(device()), "_btSv");
		call("close", "{}");
		// Closing is asynchronous; the socket is checked only after the closing flag clears.
		await(() -> !tab.bluetoothClosing);
		assertNull(tab.bluetoothSocket);
		// The last URL is still the earlier message, so a close requested by the page loads no
		// close callback.
		expect("_btSvOnMessage('hi\\u0021')");
	}

	@Test
	public void connectToAFailingDeviceAnswersError() throws Exception {
		BluetoothSocket socket = device().createRfcommSocketToServiceRecord(UUID.randomUUID());
		shadowOf(socket).setConnectException(new IOException("Service discovery failed"));
		socket.close();
		call("connect", "{\"address\":\"" + ADDRESS + "\"}");
		// The error message is the exception's toString, class name included.
		expect("_btClOnError({code:'UNKNOWN_ERROR', message:'java.io.IOException: Service discovery failed'})");
	}
}
