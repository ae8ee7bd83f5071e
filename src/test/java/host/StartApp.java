package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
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
import java.util.function.Predicate;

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
@Config(shadows = {TabShadows.Tabs.class, TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Manager.class, StartApp.Web.class})
public class StartApp {
	/**
	 * A WebView as the host's: prints what it is given to load. A javascript: URL runs in the page,
	 * which stays; a page load runs the client's page callbacks and enters the history.
	 */
	@Implements(WebView.class)
	public static class Web extends ShadowWebView {
		@RealObject WebView view;

		@Implementation
		protected void loadUrl(String url, Map<String, String> headers) {
			out(tab() + url);
			if (url.startsWith("javascript:")) return;
			performSuccessfulPageLoadClientCallbacks();
			super.loadUrl(url, headers);
			pushEntryToHistory(url);
		}

		@Implementation
		protected void goBack() {
			super.goBack();
			out(tab() + "back to " + getUrl());
		}

		String tab() {
			return view.getContext() instanceof Activity ? "[tab " + ((Activity) view.getContext()).getIntent().getIntExtra("tab_index", 0) + "] " : "[web] ";
		}
	}

	public static void main(String[] args) {
		Result r = new JUnitCore().run(StartApp.class);
		for (Failure f : r.getFailures()) System.err.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	static synchronized void out(String s) {
		System.out.println(s);
		System.out.flush();
	}

	static final String HELP = "Type: a link (scheme:...) | tab N | tap TEXT | back | views | screenshot FILE.png | quit";
	MainActivity app;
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
			WebView web = (WebView) find(app.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView(), v -> v instanceof WebView);
			WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
			if (client == null || !client.shouldOverrideUrlLoading(web, line)) web.loadUrl(line);
		} else if (line.startsWith("tab ")) {
			tap(app.getTabWidget().getChildTabViewAt(Integer.parseInt(arg)));
		} else if (line.startsWith("tap ")) {
			View root = dialog() != null ? dialog().getWindow().getDecorView() : app.getWindow().getDecorView();
			tap(find(root, t -> t instanceof TextView && ((TextView) t).getText().toString().equalsIgnoreCase(arg)));
		} else if (line.equals("back")) {
			View root = dialog() != null ? dialog().getWindow().getDecorView() : app.getWindow().getDecorView();
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (line.equals("views")) {
			walk(app.findViewById(android.R.id.content), 0, (v, depth) -> {
				String s = "  ".repeat(depth) + v.getClass().getSimpleName();
				if (v.getId() != View.NO_ID && (v.getId() >>> 24) != 0) s += " #" + v.getResources().getResourceEntryName(v.getId());
				if (v instanceof TextView) s += " \"" + ((TextView) v).getText() + "\"";
				if (v instanceof WebView) s += " " + ((WebView) v).getUrl();
				out(s);
			});
		} else if (line.startsWith("screenshot ")) {
			View decor = app.getWindow().getDecorView();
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

	static View find(View root, Predicate<View> p) {
		View[] found = new View[1];
		walk(root, 0, (v, depth) -> { if (found[0] == null && p.test(v)) found[0] = v; });
		if (found[0] == null) throw new IllegalArgumentException("not on the screen");
		return found[0];
	}
}
