/*
 * Robolectric tests of the applican bridge on a single WebActivity, without the store around it.
 * setUp keeps the activity's original WebViewClient, then replaces webView with one whose loadUrl
 * only appends to page. Every javascript: reply the bridge sends therefore ends up in that list in
 * arrival order. link hands applican-api URLs to the kept client, answer polls the main looper
 * until a reply with the given prefix is present, and sensor then feed register a device sensor
 * and push readings to whatever listens. tearDown calls resetState so no watch outlives its test.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import jp.co.seltazo.html5app.config.AppController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** applican init, accelerometer, shake, compass, geolocation, battery and connection through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/** what the page received */
	private final List<String> page = new ArrayList<>();
	private WebActivity tab;
	private WebViewClient client;
	private ShadowSensorManager sensors;
	private Sensor sensor;

	@Before
	public void setUp() {
		tab = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class)).setup().get();
		// The client must be read before the replacement below, because the new WebView is never
		// given one.
		client = shadowOf(tab.webView).getWebViewClient();
		tab.webView = new WebView(tab) {
			@Override
			public void loadUrl(String url) {
				// super.loadUrl is not called, so nothing is actually loaded; replies are only
				// recorded.
				page.add(url);
			}
		};
	}

	@After
	public void tearDown() {
		// As accelerationWatchAnswersTheReadingUntilResetState checks, resetState unregisters the
		// tab's sensor listener.
		tab.resetState();
	}

	private void link(String type, String action, String json) {
		// Unlike the tab tests, no callbackId fragment is sent, and the return value is ignored.
		client.shouldOverrideUrlLoading(tab.webView, "applican-api://" + type + "/" + action + "/" + Uri.encode(json));
	}

	/** Runs the main looper until the page holds an answer starting with prefix (at most 3 s). */
	private String answer(String prefix) throws InterruptedException {
		// Each pass idles the looper, scans everything received so far, then sleeps 10 ms. The
		// first matching entry in arrival order wins, and null comes back if nothing matched in
		// time.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String js : page) {
				if (js.startsWith(prefix)) return js;
			}
			Thread.sleep(10);
		}
		return null;
	}

	private ShadowConnectivityManager connectivity() {
		return shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	/** The device gets a sensor of this type. */
	private void sensor(int type) {
		// Both sensors and sensor are set here, so feed must only be called after this.
		SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		sensors = shadowOf(manager);
		sensors.addSensor(ShadowSensor.newInstance(type));
		// getDefaultSensor returns the sensor just added, which feed then uses as the event
		// source.
		sensor = manager.getDefaultSensor(type);
	}

	private void feed(float... values) {
		// The event goes only to listeners registered for this sensor.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
	}

	@Test
	public void initAnswersThisDevicesValuesAndTheConnection() throws Exception {
		// Only a WebActivity is built here, so the uuid is set directly on the controller. It
		// comes back in both uuid fields.
		AppController.getInstance().uuid = "0A1B-2C";  // StoreActivity.onCreate loads it
		// Connected Wi-Fi gives connection type WIFI and an online event after init.
		connectivity().setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		link("applican", "applicanInit", "{}");
		assertEquals("javascript:applican._applicanInitSuccess({\"name\":\"" + Build.DEVICE
				+ "\",\"platform\":\"Android\",\"uuid\":\"0A1B-2C\",\"uuid_rfc4122\":\"0A1B-2C\",\"version\":\""
				+ Build.VERSION.RELEASE + "\",\"applican\":\"1.13.2\",\"applican_num\":1.013002,"
				+ "\"applican_type\":\"product\",\"package_name\":\"" + app.getPackageName() + "\"});",
				answer("javascript:applican._applicanInitSuccess("));
		// The init call sets the tab's initialized flag.
		assertTrue(tab.initialized);
		assertEquals("javascript:applican.connection._connectionType('WIFI');", answer("javascript:applican.connection"));
		assertEquals("javascript:applican.event._callback('online');", answer("javascript:applican.event._callback"));
	}

	@Test
	public void batteryAndConnectivityChangesReachThePage() throws Exception {
		// With no active network, init reports offline.
		connectivity().setActiveNetworkInfo(null);
		link("applican", "applicanInit", "{}");
		assertEquals("javascript:applican.event._callback('offline');", answer("javascript:applican.event._callback"));
		// A battery broadcast at level 15 yields a batterylow event that carries 15.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 15).putExtra("plugged", 2));
		assertEquals("javascript:applican.event._battery('batterylow', 15, true);", answer("javascript:applican.event._battery"));
		// answer returns the first match, so the earlier offline callback would be found again
		// without this clear.
		page.clear();
		// Switching to a connected mobile network is reported as CELL and then online.
		connectivity().setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
		assertEquals("javascript:applican.connection._connectionType('CELL');", answer("javascript:applican.connection"));
		assertEquals("javascript:applican.event._callback('online');", answer("javascript:applican.event._callback"));
	}

	@Test
	public void accelerationWatchAnswersTheReadingUntilResetState() throws Exception {
		sensor(Sensor.TYPE_ACCELEROMETER);
		link("accelerometer", "watchAcceleration", "{\"frequency\":10}");
		feed(1.5f, -2f, 9.75f);
		String js = answer("javascript:applican.accelerometer._watchAccelerationSuccess(");
		// Float readings print as doubles, for example -2f becomes -2.0. The trailing timestamp
		// varies, so only the prefix is checked.
		assertTrue(js, js.startsWith("javascript:applican.accelerometer._watchAccelerationSuccess(1.5, -2.0, 9.75, "));
		tab.resetState();
		// The tab itself is the registered listener.
		assertFalse(sensors.hasListener(tab));
	}

	@Test
	public void shakeAnswersOncePerShakeAndNotForAStillDevice() throws Exception {
		sensor(Sensor.TYPE_ACCELEROMETER);
		link("accelerometer", "watchShake", "{}");
		// Twenty readings with only gravity on the z axis must produce no callback.
		for (int i = 0; i < 20; i++) feed(0f, 0f, 9.8f);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(page.isEmpty());
		// Two opposite swings of 40 on x and y count as a single shake. The equality on the whole
		// list proves exactly one callback arrived.
		feed(40f, -40f, 9.8f);
		feed(-40f, 40f, 9.8f);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("javascript:applican.accelerometer._watchShakeCallback();"), page);
	}

	@Test
	public void headingWatchAnswersTheHeading() throws Exception {
		sensor(Sensor.TYPE_ORIENTATION);
		link("compass", "watchHeading", "{\"frequency\":10}");
		feed(90.5f, 0f, 0f);
		String js = answer("javascript:applican.compass._watchHeadingSuccess(");
		// The reading's first value, 90.5, appears as both of the first two fields, followed by
		// 0.0. The rest varies, so it is not compared.
		assertTrue(js, js.startsWith("javascript:applican.compass._watchHeadingSuccess(90.5, 90.5, 0.0, "));
	}

	@Test
	public void currentPositionAnswersTheFix() throws Exception {
		link("geolocation", "getCurrentPosition", "{}");
		// A network fix with latitude, longitude and time set. The fields left unset come back as
		// the four 0.0 values, and the time 1000 comes last.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(35.25);
		fix.setLongitude(139.5);
		fix.setTime(1000);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		assertEquals("javascript:applican.geolocation._getCurrentPositionSuccess(35.25, 139.5, 0.0, 0.0, 0.0, 0.0, 1000);",
				answer("javascript:applican.geolocation."));
	}

	@Test
	public void currentPositionTimesOutWithoutAFix() throws Exception {
		// A timeout of 50 with no fix yields TIMEOUT and an empty message.
		link("geolocation", "getCurrentPosition", "{\"timeout\":50}");
		assertEquals("javascript:applican.geolocation._getCurrentPositionError('TIMEOUT', '');",
				answer("javascript:applican.geolocation."));
		// After the timeout no location listener remains registered.
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.getLocationUpdateListeners().isEmpty());
	}
}
