package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;
import com.telrirex.premium.appli.lien.R;

import host.DeviceCamera;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** barcode, capture and camera through the bridge; the camera is host.DeviceCamera */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DeviceCamera.class)
public class CameraTest {

	private final WebActivity tab = Robolectric.buildActivity(WebActivity.class,
			new Intent(RuntimeEnvironment.getApplication(), WebActivity.class)).setup().get();

	/** Runs the main looper until done (at most 10 s): timers and worker threads post to it. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** The link, then the screen it opened for a result, shown. */
	private <T extends Activity> T open(String link, Class<T> screen) {
		assertTrue(shadowOf(tab.webView).getWebViewClient().shouldOverrideUrlLoading(tab.webView, link));
		T activity = Robolectric.buildActivity(screen, shadowOf(tab).peekNextStartedActivityForResult().intent).setup().get();
		DeviceCamera.showSurfaces(activity);
		return activity;
	}

	/** The screen's result back to the page; what the page got. */
	private String back(Activity screen) throws InterruptedException {
		await(screen::isFinishing);
		IntentForResult request = shadowOf(tab).getNextStartedActivityForResult();
		shadowOf(tab).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(tab.webView).getLastLoadedUrl();
	}

	@Test
	public void scanAnswersTheCodeInThePreviewAndKeepsScanningWithoutOne() throws Exception {
		ZXingActivity scanner = open("applican-api://barcode/scan/%7B%7D", ZXingActivity.class);
		await(() -> DeviceCamera.frame(null));
		await(() -> DeviceCamera.frame("Hello, 世界"));
		assertEquals("javascript:applican.barcode._scanSuccess('Hello, \\u4e16\\u754c');", back(scanner));
	}

	@Test
	public void scanGoesOnAfterThePauseOfAScreenWhoseSurfaceStays() throws Exception {
		assertTrue(shadowOf(tab.webView).getWebViewClient().shouldOverrideUrlLoading(tab.webView, "applican-api://barcode/scan/%7B%7D"));
		ActivityController<ZXingActivity> scanner = Robolectric.buildActivity(ZXingActivity.class,
				shadowOf(tab).peekNextStartedActivityForResult().intent).setup();
		DeviceCamera.showSurfaces(scanner.get());
		long firstScan = System.currentTimeMillis() + 1500;
		await(() -> System.currentTimeMillis() > firstScan);
		scanner.pause().resume();
		await(() -> DeviceCamera.frame("Hello"));
		assertEquals("javascript:applican.barcode._scanSuccess('Hello');", back(scanner.get()));
	}

	@Test
	public void cancelledScanAnswersTheCancel() throws Exception {
		ZXingActivity scanner = open("applican-api://barcode/scan/%7B%7D", ZXingActivity.class);
		for (int i = 0; i < scanner.previewLayout.getChildCount(); i++)
			if (scanner.previewLayout.getChildAt(i) instanceof Button) scanner.previewLayout.getChildAt(i).performClick();
		assertEquals("javascript:applican.barcode._scanError();", back(scanner));
	}

	@Test
	public void captureReturnsTheOverlaidPictureAsPathOrBase64() throws Exception {
		File overlay = new File(tab.getCacheDir(), "frame.png");
		try (FileOutputStream out = new FileOutputStream(overlay)) {
			Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		for (String mode : new String[] {"url", "base64"}) {
			CaptureOverlay screen = open("applican-api://capture/take/" + Uri.encode("{\"overlayImage\":\"" + overlay
					+ "\",\"fillOverlay\":true,\"keepAspectRatio\":\"yes\",\"captureMode\":\"" + mode + "\"}") + "#callbackId_3",
					CaptureOverlay.class);
			screen.findViewById(R.id.imageShutter).performClick();
			Matcher answer = Pattern.compile("javascript:applican._successCallback\\(3, \\{method:(\\d), result:'(.*)'\\}\\);")
					.matcher(back(screen));
			assertTrue(answer.matches());
			String result = Pattern.compile("\\\\u(....)").matcher(answer.group(2))
					.replaceAll(m -> Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
			Bitmap picture = mode.equals("url") ? BitmapFactory.decodeFile(result)
					: BitmapFactory.decodeByteArray(Base64.decode(result, 0), 0, Base64.decode(result, 0).length);
			// the 320x240 picture turned upright
			assertEquals(mode.equals("url") ? "2 240x320" : "3 240x320",
					answer.group(1) + " " + picture.getWidth() + "x" + picture.getHeight());
		}
	}

	/** The capture screen of the link, its camera taking pictures of the sizes given only. */
	private CaptureOverlay capture(String mode, String pictureSizes) {
		assertTrue(shadowOf(tab.webView).getWebViewClient().shouldOverrideUrlLoading(tab.webView, "applican-api://capture/take/"
				+ Uri.encode("{\"captureMode\":\"" + mode + "\"}") + "#callbackId_3"));
		CaptureOverlay screen = Robolectric.buildActivity(CaptureOverlay.class, shadowOf(tab).peekNextStartedActivityForResult().intent).setup().get();
		Camera.Parameters parameters = screen.camera.getParameters();
		parameters.set("picture-size-values", pictureSizes);
		screen.camera.setParameters(parameters);
		DeviceCamera.showSurfaces(screen);
		return screen;
	}

	@Test
	public void captureTakesTheSizeNearestThePreviewsRatio() throws Exception {
		CaptureOverlay screen = capture("base64", "400x240,300x240");
		screen.findViewById(R.id.imageShutter).performClick();
		assertTrue(back(screen).startsWith("javascript:applican._successCallback(3, {method:3, result:'"));
		assertEquals("300x240", DeviceCamera.last.getParameters().getPictureSize().width + "x" + DeviceCamera.last.getParameters().getPictureSize().height);
	}

	@Test
	public void captureToAFolderThatCannotBeMadeAnswersTheFailure() throws Exception {
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dcim.mkdirs();
		assertTrue(new File(dcim, "Camera").createNewFile());
		CaptureOverlay screen = capture("url", "320x240");
		screen.findViewById(R.id.imageShutter).performClick();
		assertEquals("javascript:applican._failCallback(3, {code:0});", back(screen));
	}

	/** The picture of the system camera app uploaded; the page's answer once the dialog's OK is tapped. */
	private String upload(String url) throws Exception {
		return upload(url, false);
	}

	private String upload(String url, boolean deleteSource) throws Exception {
		assertTrue(shadowOf(tab.webView).getWebViewClient().shouldOverrideUrlLoading(tab.webView, "applican-api://camera/takePicture/"
				+ Uri.encode("{\"uploadUrl\":\"" + url + "\",\"uploadParamName\":\"photo\",\"deleteSource\":" + deleteSource + "}")));
		IntentForResult request = shadowOf(tab).getNextStartedActivityForResult();
		shadowOf(tab).receiveResult(request.intent, Activity.RESULT_OK, DeviceCamera.cameraApp(tab, request.intent));
		await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(tab.webView).getLastLoadedUrl();
	}

	@Test
	public void getPictureAnswersThePickedPicturesUri() {
		assertTrue(shadowOf(tab.webView).getWebViewClient().shouldOverrideUrlLoading(tab.webView, "applican-api://camera/getPicture/%7B%7D"));
		IntentForResult request = shadowOf(tab).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(tab).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:applican.camera._takePictureSuccess('" + WebActivity.escapeJavascript(picked.toString()) + "');",
				shadowOf(tab.webView).getLastLoadedUrl());
	}

	@Test
	public void uploadAnswersTheServersOkReplyElseAnError() throws Exception {
		String[] reply = {""};
		String[] part = {""};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/up", ex -> {
			part[0] = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1");
			byte[] body = reply[0].getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/up";
		try {
			reply[0] = "OK saved 'a'";
			assertEquals("javascript:applican.camera._takePictureSuccess('OK saved \\u0027a\\u0027');", upload(url));
			assertTrue(part[0].contains("name=\"photo\"; filename=\"") && part[0].contains("\u00ff\u00d8\u00ff"));
			reply[0] = "NG";
			assertEquals("javascript:applican.camera._takePictureError();", upload(url));
		} finally {
			server.stop(0);
		}
		assertEquals("javascript:applican.camera._takePictureError();", upload(url));
	}

	@Test
	public void deleteSourceKeepsThePictureUntilTheServerSaysOk() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/up", ex -> {
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write(ex.getRequestURI().getQuery().getBytes("UTF-8"));
			ex.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/up?";
		try {
			for (String reply : new String[] {"NG", "OK"}) {
				upload(url + reply, true);
				try (Cursor c = tab.getContentResolver().query(tab.pictureUri, null, null, null, null)) {
					assertEquals(reply, reply.equals("NG") ? 1 : 0, c.getCount());
				}
			}
		} finally {
			server.stop(0);
		}
	}
}
