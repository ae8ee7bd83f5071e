package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.telrirex.premium.appli.lien.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

import server.ContentsServer;

/**
 * The start command (README): MainActivity under Robolectric with the contents server stand-in on
 * 127.0.0.1:18080 serving src/test/contents. Typed lines play the page and the user:
 * a link (scheme:...) goes to the current tab's WebViewClient as the WebView would send it;
 * "tab N", "tap TEXT", "back", "views", "screenshot FILE.png", "quit".
 * Printed: each URL a tab's WebView loads (javascript: ones are what the app sends to the page),
 * each dialog shown, and the views on "views".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TabShadows.Tabs.class, TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Manager.class, ScratchStart.Web.class, DeviceCamera.class})
public class ScratchStart {
	/** A WebView as the host's: prints its loads; a page load runs the client's page callbacks and enters the history. */
	@Implements(WebView.class)
	public static class Web extends ShadowWebView {
		@RealObject WebView view;

		@Implementation
		protected void loadUrl(String url, Map<String, String> headers) {
			out(tab() + url);
			if (url.startsWith("javascript:")) {
				performNoPageLoadClientCallbacks();
			} else {
				performSuccessfulPageLoadClientCallbacks();
			}
			super.loadUrl(url, headers);
			if (!url.startsWith("javascript:")) pushEntryToHistory(url);
		}

		@Implementation
		protected void goBack() {
			super.goBack();
			out(tab() + "back to " + getUrl());
		}

		String tab() {
			return "[tab " + ((Activity) view.getContext()).getIntent().getIntExtra("tab_index", 0) + "] ";
		}
	}

	public static void main(String[] args) {
		Result r = new JUnitCore().run(ScratchStart.class);
		for (Failure f : r.getFailures()) System.err.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	static synchronized void out(String s) {
		System.out.println(s);
		System.out.flush();
	}

	static final String HELP = "Type: a link (scheme:...) | tab N | tap TEXT | back | views | screenshot FILE.png | quit";
	Activity app;
	Dialog shown;

	@Test
	public void run() throws Exception {
		ContentsServer server = new ContentsServer(18080, new File("src/test/contents"));
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread input = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String l = in.readLine(); l != null; l = in.readLine()) lines.add(l.trim());
			} catch (Exception e) {
			}
			lines.add("quit");
		});
		input.setDaemon(true);
		input.start();
		try {
			ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
			app = c.get();
			out(HELP);
			for (String line = ""; !line.equals("quit"); ) {
				// time passes as it does on the device; what the app posts runs
				Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				try {
					openForResult();
				} catch (Exception e) {
					out("error: " + e);
				}
				Dialog d = dialog();
				if (d != null && d != shown) {
					StringBuilder s = new StringBuilder("[dialog]");
					walk(d.getWindow().getDecorView(), 0, (v, depth) -> {
						if (v instanceof TextView && ((TextView) v).getText().length() > 0)
							s.append(v instanceof Button ? " [" + ((TextView) v).getText() + "]" : " " + ((TextView) v).getText());
					});
					out(s.toString());
				}
				shown = d;
				line = lines.poll(50, TimeUnit.MILLISECONDS);
				if (line == null) line = "";
				else if (!line.isEmpty()) {
					try {
						command(line);
					} catch (Exception e) {
						out("error: " + e);
					}
				}
			}
			c.pause().stop().destroy();
		} finally {
			server.stop();
		}
	}

	void command(String line) throws Exception {
		String arg = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1).trim() : "";
		if (line.matches("[A-Za-z][A-Za-z0-9+.-]*:.*")) {
			WebView web = (WebView) find(((MainActivity) app).getLocalActivityManager().getCurrentActivity().getWindow().getDecorView(), v -> v instanceof WebView);
			WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
			if (client == null || !client.shouldOverrideUrlLoading(web, line)) web.loadUrl(line);
		} else if (line.startsWith("tab ")) {
			tap(((MainActivity) app).getTabWidget().getChildTabViewAt(Integer.parseInt(arg)));
		} else if (line.startsWith("tap ")) {
			View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
			tap(find(root, t -> t instanceof TextView && ((TextView) t).getText().toString().equalsIgnoreCase(arg)
					|| arg.startsWith("#") && t.getId() != View.NO_ID && (t.getId() >>> 24) != 0 && t.getResources().getResourceEntryName(t.getId()).equals(arg.substring(1))));
		} else if (line.equals("back")) {
			View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (line.equals("views")) {
			walk(top().findViewById(android.R.id.content), 0, (v, depth) -> {
				String s = "  ".repeat(depth) + v.getClass().getSimpleName();
				if (v.getId() != View.NO_ID && (v.getId() >>> 24) != 0) s += " #" + v.getResources().getResourceEntryName(v.getId());
				if (v instanceof TextView) s += " \"" + ((TextView) v).getText() + "\"";
				if (v instanceof WebView) s += " " + ((WebView) v).getUrl();
				out(s);
			});
		} else if (line.startsWith("screenshot ")) {
			View decor = top().getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			frame(decor, canvas);
			if (dialog() != null) {
				View d = dialog().getWindow().getDecorView();
				canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
				frame(d, canvas);
			}
			try (FileOutputStream f = new FileOutputStream(arg)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
			}
			out("saved " + new File(arg).getAbsolutePath());
		} else if (line.equals("frame") || line.startsWith("frame ")) {
			out(DeviceCamera.frame(arg.isEmpty() ? null : arg) ? "[camera] frame taken" : "[camera] no preview waiting");
		} else if (!line.equals("quit")) {
			out(HELP);
		}
	}

	/**
	 * Draws a window as the display would at this moment. Robolectric's window never draws, so its
	 * drawing time stays 0 and a view removed at the end of its animation is still drawn; the time
	 * is set and two frames are drawn first, as a display would have, to finish such views.
	 */
	static void frame(View root, Canvas canvas) {
		reflector(AttachInfo.class, reflector(ViewWindow.class, root).getAttachInfo()).setDrawingTime(SystemClock.uptimeMillis());
		Canvas before = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		root.draw(before);
		root.draw(before);
		root.draw(canvas);
	}

	@ForType(View.class)
	interface ViewWindow {
		@Accessor("mAttachInfo") Object getAttachInfo();
	}

	@ForType(className = "android.view.View$AttachInfo")
	interface AttachInfo {
		@Accessor("mDrawingTime") void setDrawingTime(long time);
	}

	/** A screen opened for a result (scanner, capture screen) over the tabs, the tab that opened it and its request */
	ActivityController<? extends Activity> screen;
	Activity opener;
	Intent request;

	Activity top() {
		return screen != null ? screen.get() : app;
	}

	/**
	 * What the device does for a tab's startActivityForResult: this app's screens are shown (their
	 * camera surfaces created) and their result goes back to the tab when they finish; the system
	 * camera app takes a picture at once (host.DeviceCamera); nothing answers other requests' apps.
	 */
	void openForResult() throws Exception {
		if (screen != null) {
			if (!screen.get().isFinishing()) return;
			Shadows.shadowOf(opener).receiveResult(request, Shadows.shadowOf(screen.get()).getResultCode(), Shadows.shadowOf(screen.get()).getResultIntent());
			screen.pause().stop().destroy();
			screen = null;
			out("[screen] closed");
			return;
		}
		Activity tab = ((MainActivity) app).getLocalActivityManager().getCurrentActivity();
		ShadowActivity.IntentForResult r = tab == null ? null : Shadows.shadowOf(tab).getNextStartedActivityForResult();
		if (r == null) return;
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(r.intent.getAction())) {
			out("[camera app] picture taken");
			Shadows.shadowOf(tab).receiveResult(r.intent, Activity.RESULT_OK, DeviceCamera.cameraApp(tab, r.intent));
		} else if (r.intent.getComponent() != null) {
			opener = tab;
			request = r.intent;
			screen = Robolectric.buildActivity(app.getClassLoader().loadClass(r.intent.getComponent().getClassName()).asSubclass(Activity.class), r.intent).setup();
			DeviceCamera.showSurfaces(screen.get());
			out("[screen] " + screen.get().getClass().getSimpleName());
		} else {
			out("[no app for] " + r.intent);
		}
	}

	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** A finger on the middle of the view: down and up through its window, as the screen sends them. */
	static void tap(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The shown views, depth first. */
	static void walk(View v, int depth, BiConsumer<View, Integer> each) {
		if (v.getVisibility() != View.VISIBLE) return;
		each.accept(v, depth);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), depth + 1, each);
	}

	static View find(View root, java.util.function.Predicate<View> p) {
		View[] found = new View[1];
		walk(root, 0, (v, depth) -> { if (found[0] == null && p.test(v)) found[0] = v; });
		if (found[0] == null) throw new IllegalArgumentException("not on the screen");
		return found[0];
	}
}
