/*
 * Checks two bridge actions that leave the tab. webView/open starts a second WebActivity as a
 * browser page with back, pull-to-reload and exit. launcher/open starts an ACTION_VIEW intent only
 * for URLs the whitelist allows. start builds and sets up an activity from any intent. click
 * asserts that the WebView client intercepts a URL, then drains the main looper so posted work
 * runs.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileWriter;

import jp.co.seltazo.html5app.config.WhitelistPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserPageTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private WebActivity start(Intent intent) {
		// setClass changes the given intent in place, so an intent captured from a started
		// activity keeps its extras.
		return Robolectric.buildActivity(WebActivity.class, intent.setClass(app, WebActivity.class)).setup().get();
	}

	private static void click(WebActivity activity, String url) {
		assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, url));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browserPageOpensGoesBackReloadsOnPullAndExits() {
		WebActivity tab = start(new Intent());
		// The target URL's slashes arrive as %2F inside the JSON argument.
		click(tab, "applican-api://webView/open/{\"url\":\"http:%2F%2Fa.example%2F1\"}#callbackId_1");
		WebActivity page = start(shadowOf(tab).getNextStartedActivity());
		WebView web = page.webView;
		assertEquals("http://a.example/1", shadowOf(web).getLastLoadedUrl());
		// History entries are pushed by hand so the back button has a previous page to go to.
		shadowOf(web).pushEntryToHistory("http://a.example/1");
		click(page, "http://a.example/2");
		shadowOf(web).pushEntryToHistory("http://a.example/2");
		ViewGroup toolbar = (ViewGroup) page.backButton.getParent();
		assertEquals(View.VISIBLE, toolbar.getVisibility());
		page.backButton.performClick();
		assertEquals("http://a.example/1", web.getUrl());
		View content = page.findViewById(android.R.id.content);
		// A press at y=50 released at y=300 within 50 ms is a 250 px downward pull, which must
		// trigger exactly one reload.
		content.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
		content.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 300, 0));
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// The exit control is found by its position as the toolbar's sixth child, so reordering
		// the toolbar breaks this lookup.
		toolbar.getChildAt(5).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void launcherOpensAllowedUrlsOnly() throws Exception {
		// The whitelist under the files dir allows only https URLs, so the tel: link later must be
		// refused.
		File list = new File(app.getFilesDir(), "contents/web/whitelist.xml");
		list.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(list)) {
			out.write("<applican-whitelist><allowed>https://*</allowed></applican-whitelist>");
		}
		WhitelistPolicy.getInstance().configureStorage(app, app.getFilesDir());
		try {
			WebActivity tab = start(new Intent());
			click(tab, "applican-api://launcher/open/{\"url\":\"https:%2F%2Fb.example%2F\"}#callbackId_1");
			Intent view = shadowOf(tab).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals("https://b.example/", view.getDataString());
			click(tab, "applican-api://launcher/open/{\"url\":\"tel:123\"}#callbackId_2");
			assertNull(shadowOf(tab).getNextStartedActivity());
			// startsWith is used because the alert may add more text after the label.
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
					.startsWith(app.getString(com.telrirex.premium.appli.lien.R.string.LabelCannotLaunchtheapplication)));
		} finally {
			// WhitelistPolicy is a singleton, so the file is removed and the policy reloaded to
			// keep the https-only list from reaching other tests.
			list.delete();
			WhitelistPolicy.getInstance().loadWhitelist(app.getFilesDir());
		}
	}
}
