/*
 * Robolectric tests of the tab bar, badges, splash overlay, slide menu, keyboard state and
 * BitmapCache eviction. start copies src/test/contents/web into the app's contents folder,
 * optionally replaces its config, marks it as version 1, builds MainActivity and idles until tab 0
 * has loaded something. link hands an applican-api URL to a tab's WebViewClient and idles the main
 * looper, so each effect is visible as soon as link returns. The cache test alone changes static
 * state, and it restores that state in a finally block.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.TextView;

import com.telrirex.premium.appli.lien.MainActivity;

import host.TabShadows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import jp.lantemex.BitmapCache;
import jp.lantemex.DialogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The tab bar, slide menu, splash screen and keyboard, driven by the page's links. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.Tabs.class, TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Manager.class})
public class TabBarTest {

	/** The start command's contents (2 tabs) installed at version 1, with another config if given; tab 0 shown. */
	private static StoreActivity start(String config) throws Exception {
		Path web = new File(RuntimeEnvironment.getApplication().getFilesDir(), "contents/web").toPath();
		Path from = new File("src/test/contents/web").toPath();
		for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
			Path q = web.resolve(from.relativize(p).toString());
			if (Files.isDirectory(p)) Files.createDirectories(q); else Files.copy(p, q);
		}
		// The copied config is replaced by one holding only the given properties.
		if (config != null) Files.write(web.resolve("applican-config.xml"), ("<applican-config>" + config + "</applican-config>").getBytes());
		DialogUtils.writePreference(RuntimeEnvironment.getApplication(), "contents_version", "1");
		StoreActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// This idles up to 100 steps of 100 ms of looper time. It returns even if tab 0 never
		// loaded.
		for (int i = 0; i < 100 && url(a, 0) == null; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return a;
	}

	private static String url(StoreActivity a, int tab) {
		WebActivity w = a.getWebActivity(tab);
		return w == null ? null : shadowOf(w.webView).getLastLoadedUrl();
	}

	private static void link(WebActivity w, String url) {
		shadowOf(w.webView).getWebViewClient().shouldOverrideUrlLoading(w.webView, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void navigateSelectsTab2AndLoadsThereUnlessRefused() throws Exception {
		StoreActivity a = start(null);
		// Index 2 addresses the second tab. This http URL is refused, and the selection stays on
		// tab 0.
		link(a.getWebActivity(0), "applican-api://tab/navigate/{\"index\":2,\"url\":\"http:%2F%2Fexample.com%2F\"}");
		assertEquals(0, a.tabHost.getCurrentTab());
		link(a.getWebActivity(0), "applican-api://tab/navigate/{\"index\":2,\"url\":\"https:%2F%2Fexample.com%2Fa.html\"}");
		// The https URL is accepted, so tab 1 is selected and loads it.
		assertEquals(1, a.tabHost.getCurrentTab());
		assertEquals("https://example.com/a.html", url(a, 1));
	}

	@Test
	public void badgeShowsItsNumberUpTo99AndZeroHidesIt() throws Exception {
		StoreActivity a = start(null);
		// Badge lists are zero-based, so entry 1 belongs to tab index 2.
		TextView badge = (TextView) a.badgeLabels.get(1);
		link(a.getWebActivity(0), "applican-api://tab/setBadge/{\"index\":2,\"num\":120}");
		// 120 is capped and shown as 99.
		assertEquals("99", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		ImageView background = (ImageView) a.badgeIcons.get(1);
		assertEquals(View.VISIBLE, background.getVisibility());
		assertNotNull(background.getDrawable());
		link(a.getWebActivity(0), "applican-api://tab/setBadge/{\"index\":2,\"num\":0}");
		// num 0 hides the label.
		assertEquals(View.GONE, badge.getVisibility());
	}

	@Test
	public void bitmapCacheKeepsARefreshedKeyOnceInItsOrder() {
		Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		int max = BitmapCache.maxCacheSize;
		// The limit is lowered to 2, restored in finally, and the cache is emptied before and
		// after so other tests start with it empty.
		BitmapCache.maxCacheSize = 2;
		try {
			BitmapCache.clear();
			// Putting a again refreshes it rather than adding a second entry. Then b, c and d push
			// out a first and then b, leaving c and d.
			for (String key : new String[] {"a", "a", "b", "c", "d"}) {
				BitmapCache.putBitmap(key, b);
			}
			// a, then b, went out: the last two stay
			assertNull(BitmapCache.getBitmap("b"));
			assertNotNull(BitmapCache.getBitmap("d"));
		} finally {
			BitmapCache.maxCacheSize = max;
			BitmapCache.clear();
		}
	}

	@Test
	public void splashCoversTheTabsUntilHidden() throws Exception {
		StoreActivity a = start(null);
		link(a.getWebActivity(0), "applican-api://splashscreen/show/{}");
		View splash = a.overlayView;
		// show adds the overlay directly to rootLayout.
		assertSame(a.rootLayout, splash.getParent());
		a.rootLayout.addView(new View(a));
		link(a.getWebActivity(0), "applican-api://tab/refresh/{}");
		// After another view is added, tab/refresh moves the splash back on top.
		assertSame(splash, a.rootLayout.getChildAt(a.rootLayout.getChildCount() - 1));
		link(a.getWebActivity(0), "applican-api://splashscreen/hide/{}");
		// hide detaches the overlay.
		assertNull(splash.getParent());
	}

	@Test
	public void slideMenuItemOpensItsUrlAndSetItemsReplacesThem() throws Exception {
		// One default slide menu item, whose image and relative URL tab2.html come from config.
		StoreActivity a = start("<property name=\"NATIVE_SLIDE_MENU\">true</property><property name=\"NATIVE_SLIDE_MENU_DEFAULT_COUNT\">1</property>"
				+ "<property name=\"NATIVE_SLIDE_MENU_DEFAULT_IMAGES\">tab/tab_btn_1_off.png</property><property name=\"NATIVE_SLIDE_MENU_DEFAULT_URLS\">tab2.html</property>");
		WebActivity w = a.getWebActivity(0);
		link(w, "applican-api://slideMenu/open/{}");
		((ViewGroup) w.slideMenuView.getChildAt(0)).getChildAt(0).performClick();
		// The relative URL is resolved with resolveLocalPath and loaded as a file URL in tab 0.
		assertEquals("file://" + w.resolveLocalPath("tab2.html"), url(a, 0));
		link(w, "applican-api://slideMenu/setItems/{\"items\":[{\"image\":\"x.png\",\"url\":\"local:%2F%2Findex.html\"}]}");
		((ViewGroup) w.slideMenuView.getChildAt(0)).getChildAt(0).performClick();
		assertEquals("file://" + w.resolveLocalPath("index.html"), url(a, 0));
		assertTrue(DialogUtils.readPreference(a, "slideMenuInfo").contains("index.html"));
	}

	@Test
	public void keyboardStateFollowsTheScreenHeight() {
		WebActivity w = Robolectric.buildActivity(WebActivity.class).setup().get();
		// The flag is reset so this test starts from a known state.
		w.app.keyboardShown = false;
		View root = (View) w.rootLayout.getParent();
		root.layout(0, 0, 480, 800);
		// the keyboard takes 300 px of the 800
		root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.EXACTLY));
		// The idle lets the layout change be handled before the query.
		shadowOf(Looper.getMainLooper()).idle();
		link(w, "applican-api://keyboard/isShown/{}#callbackId_3");
		// The callbackId 3 from the URL fragment comes back as the first argument, with true for
		// shown.
		assertEquals("javascript:applican._successCallback(3, true);", shadowOf(w.webView).getLastLoadedUrl());
	}
}
