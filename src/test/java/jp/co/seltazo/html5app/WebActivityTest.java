/*
 * Drives WebActivity under Robolectric and checks what its WebView loads or launches: tab start
 * pages, links handed to its WebViewClient, bridge calls answered with JavaScript, local files and
 * PDFs, the URL whitelist, HTTP auth and JavaScript sent from another thread. Each test builds an
 * activity from an intent and reads the last loaded URL only after draining the main looper. Pages
 * are written under the app's contents/web directory, and tests that change the static AppConfig
 * or the shared WhitelistPolicy restore them in a finally block.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

import jp.co.seltazo.html5app.config.AppConfig;
import jp.co.seltazo.html5app.config.WhitelistPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup() creates, starts and resumes the activity before a test touches its WebView; the
	 * component is set here, so callers supply only extras.
	 */
	private WebActivity start(Intent intent) {
		return Robolectric.buildActivity(WebActivity.class, intent.setClass(app, WebActivity.class))
				.setup().get();
	}

	private static String lastUrl(WebActivity activity) {
		// Loads can be posted to the main looper rather than run at once, so it is drained first;
		// otherwise a test would read an earlier URL or null.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity.webView).getLastLoadedUrl();
	}

	private static void click(WebActivity activity, String url) {
		WebViewClient client = shadowOf(activity.webView).getWebViewClient();
		// True means the client handled the URL itself instead of letting the WebView load it, so
		// any load seen afterwards came from the activity.
		assertTrue(client.shouldOverrideUrlLoading(activity.webView, url));
	}

	private File page(String name, String text) throws Exception {
		// A name with slashes, such as sub/page.html, needs its parent directories made before
		// writing.
		File file = new File(app.getFilesDir(), "contents/web/" + name);
		file.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(file)) {
			out.write(text);
		}
		return file;
	}

	@Test
	public void tabLoadsItsStartPage() throws Exception {
		AppConfig.tabVisibleFlag = true;
		AppConfig.tabUrls[1] = "second.html";
		try {
			File second = page("second.html", "<p>2</p>");
			WebActivity tab = start(new Intent().putExtra("tab_index", 1));
			assertEquals("file://" + second.getPath(), lastUrl(tab));
		} finally {
			AppConfig.tabVisibleFlag = false;
			AppConfig.tabUrls[1] = null;
		}
	}

	@Test
	public void startPageWaitsForTheContents() throws Exception {
		WebActivity tab = start(new Intent());
		// No index.html exists yet, so nothing loads until loadContents runs again after the file
		// is written.
		assertNull(lastUrl(tab));
		File index = page("index.html", "<p>1</p>");
		tab.loadContents();
		assertEquals("file://" + index.getPath(), lastUrl(tab));
	}

	@Test
	public void bridgeTypeWithoutLogicAnswersFail() {
		// AsyncTask work runs on the calling thread, so the bridge answer is already posted when
		// lastUrl drains the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		WebActivity tab = start(new Intent());
		click(tab, "applican-api://db/open/%7B%22name%22%3A%22a%2Fb%22%7D#callbackId_7");
		// The id 7 comes from the callbackId_7 fragment of the clicked URL.
		assertEquals("javascript:applican._failCallback(7, {code:1});", lastUrl(tab));
	}

	@Test
	public void localLinkOpensTheContentsFile() throws Exception {
		File file = page("sub/page.html", "<p>3</p>");
		WebActivity tab = start(new Intent());
		click(tab, "local://sub/page.html?x=1#top");
		assertEquals("file://" + file.getPath() + "?x=1#top", lastUrl(tab));
	}

	@Test
	public void localPdfGoesToTheViewerAsAReadOnlyContentUri() throws Exception {
		page("doc.pdf", "%PDF-1.4");
		WhitelistPolicy.getInstance().loadWhitelist(app.getFilesDir());
		WebActivity tab = start(new Intent());
		click(tab, "local://doc.pdf");
		Intent view = shadowOf(tab).getNextStartedActivity();
		Uri data = view.getData();
		// The viewer gets a content URI with a read grant, not a file URI, and reading it back
		// through the resolver yields the written text.
		assertEquals("content", data.getScheme());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (BufferedReader in = new BufferedReader(new InputStreamReader(app.getContentResolver().openInputStream(data)))) {
			assertEquals("%PDF-1.4", in.readLine());
		}
	}

	@Test
	public void httpAuthWithoutStoredCredentialsIsCancelled() {
		WebActivity tab = start(new Intent());
		boolean[] cancelled = {false};
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		};
		shadowOf(tab.webView).getWebViewClient().onReceivedHttpAuthRequest(tab.webView, handler, "example.com", "realm");
		assertTrue(cancelled[0]);
	}

	@Test
	public void linkRefusedByWhitelistIsNotLoaded() throws Exception {
		File list = page("whitelist.xml",
				"<applican-whitelist><allowed>http://allowed.example/*</allowed></applican-whitelist>");
		WhitelistPolicy.getInstance().configureStorage(app, app.getFilesDir());
		try {
			WebActivity tab = start(new Intent());
			click(tab, "http://other.example/page.html");
			assertNull(lastUrl(tab));
			click(tab, "http://allowed.example/page.html");
			assertEquals("http://allowed.example/page.html", lastUrl(tab));
		} finally {
			// Deleting the list and reloading returns the shared policy to having no whitelist
			// file, for the tests that follow.
			list.delete();
			WhitelistPolicy.getInstance().loadWhitelist(app.getFilesDir());
		}
	}

	@Test
	public void loadJavascriptFromAWorkerThreadReachesThePage() throws Exception {
		WebActivity tab = start(new Intent());
		Thread worker = new Thread(() -> tab.loadJavascript("javascript:done();"));
		worker.start();
		// join ensures the call has been made before lastUrl drains the main looper, where the
		// load is expected to arrive.
		worker.join();
		assertEquals("javascript:done();", lastUrl(tab));
	}
}
