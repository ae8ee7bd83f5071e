/*
 * Robolectric tests of the launch against a local ContentsServer serving a temporary copy of
 * src/test/contents. Each test builds MainActivity through start, which points AppConfig.zipUrl at
 * the server's port. The test then polls the main looper until tab 0 shows the installed
 * index.html, the error layout appears or a dialog opens. The server's cut and version fields vary
 * what is served, such as a truncated archive or a newer version. seedVersion1 pre-installs the
 * served contents at version 1 to act as a later start. The @After method stops whichever server
 * the test last left in the field.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TabWidget;

import com.telrirex.premium.appli.lien.MainActivity;
import com.telrirex.premium.appli.lien.R;

import host.MainLooper;
import host.TabShadows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import jp.co.seltazo.html5app.config.AppConfig;
import jp.lantemex.DialogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ContentsServer;

/** The launch: splash, download or update from the contents server, tabs, first page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.Tabs.class, TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Manager.class})
public class StartTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File folder;
	ContentsServer server;

	@Before
	public void serve() throws Exception {
		// Serving a temporary copy lets tests rewrite the version file without touching the source
		// tree.
		folder = tmp.newFolder();
		copy(new File("src/test/contents").toPath(), folder.toPath());
		// start reads the actual port back with getPort.
		server = new ContentsServer(0, folder);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void firstStartDownloadsAndShowsIndexInTab0() {
		StoreActivity a = start();
		waitFor(() -> index(a).equals(loaded(a, 0)));
		assertEquals("1", DialogUtils.readPreference(a, "contents_version"));
		// the config is read only once LoadIndexRunnable has saved contents_version: its 2 tabs
		assertEquals(2, a.tabHost.getTabWidget().getChildCount());
	}

	@Test
	public void serverDownShowsTheErrorScreenAndRetrySucceeds() throws Exception {
		// The port is saved before stopping, so the restarted server listens where zipUrl already
		// points.
		int port = server.getPort();
		server.stop();
		StoreActivity a = start();
		waitFor(() -> a.errorLayout != null && a.errorLayout.getVisibility() == View.VISIBLE);
		assertEquals(a.getString(R.string.LabelUnabletogetthecontents), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		server = new ContentsServer(port, folder);
		// The first Button found in the error layout is the retry.
		button(a.errorLayout).performClick();
		waitFor(() -> index(a).equals(loaded(a, 0)));
		assertEquals(View.GONE, a.errorLayout.getVisibility());
	}

	@Test
	public void aTruncatedArchiveShowsTheErrorScreen() throws Exception {
		// A truncated archive fails the first load, and contents_version stays unset.
		server.cut = "half";
		StoreActivity a = start();
		waitFor(() -> a.errorLayout != null && a.errorLayout.getVisibility() == View.VISIBLE);
		assertNull(DialogUtils.readPreference(a, "contents_version"));
	}

	@Test
	public void aZipThatCannotBeOpenedShowsTheErrorScreen() throws Exception {
		// a folder in web.zip's place: the download can't be renamed to it
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "contents/web.zip/x").mkdirs();
		StoreActivity a = start();
		waitFor(() -> a.errorLayout != null && a.errorLayout.getVisibility() == View.VISIBLE);
	}

	@Test
	public void laterStartOffersTheNewerVersionAndYesDownloadsIt() throws Exception {
		seedVersion1();
		// The served version file now says 2, so the update check offers it while the old index
		// stays shown.
		Files.write(new File(folder, "version").toPath(), "2".getBytes());
		StoreActivity a = start();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(index(a), loaded(a, 0));
		AlertDialog update = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.LabelPleaseupdatethecontents), shadowOf(update).getMessage());
		// The positive button accepts the update, and the new version is saved once the download
		// completes.
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "2".equals(DialogUtils.readPreference(a, "contents_version")));
	}

	@Test
	public void updateCutMidwayKeepsTheOldContents() throws Exception {
		updateCut("chunked");
	}

	@Test
	public void updateCutShortOfItsLengthKeepsTheOldContents() throws Exception {
		updateCut("length");
	}

	/** Yes to the update, whose download drops halfway: an error as on a first load, the old contents whole */
	private void updateCut(String cut) throws Exception {
		seedVersion1();
		server.version = "2";
		server.cut = cut;
		StoreActivity a = start();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> a.errorLayout.getVisibility() == View.VISIBLE);
		// The old contents are still on disk after the failed update.
		assertTrue(new File(a.getFilesDir(), "contents/web/whitelist.xml").exists());
		// The version preference ends empty, whereas a failed first load leaves it unset.
		assertEquals("", DialogUtils.readPreference(a, "contents_version"));
	}

	@Test
	public void tabModeBuildsTheConfiguredTabsAndReTapReloads() throws Exception {
		seedVersion1();
		StoreActivity a = start();
		// the update check finds the same version: no dialog
		waitFor(() -> "1".equals(a.remoteVersion) && !a.downloadRetry);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(index(a), loaded(a, 0));
		TabWidget tabs = a.tabHost.getTabWidget();
		assertEquals(2, tabs.getChildCount());
		LinearLayout base = (LinearLayout) a.findViewById(R.id.tab_base_layout);
		// The tab widget is the base layout's last child, so the bar sits below the content.
		assertSame(tabs, base.getChildAt(base.getChildCount() - 1));
		long t = SystemClock.uptimeMillis();
		// An ACTION_UP on the already-selected tab 0 makes it reload exactly once.
		tabs.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(1, shadowOf(a.getWebActivity(0).webView).getReloadInvocations());
	}

	@Test
	public void loadLocalUnpacksTheBundledContentsWhenTheServerIsDown() throws Exception {
		server.stop();
		StoreActivity a = start();
		// loadLocal is turned on after launch while the server is down. The bundled contents are
		// then unpacked, and loaded_local is saved as 1.
		AppConfig.loadLocal = true;
		waitFor(() -> index(a).equals(loaded(a, 0)));
		assertTrue(new String(Files.readAllBytes(new File(a.getFilesDir(), "contents/web/index.html").toPath())).contains("bundled"));
		assertEquals("1", DialogUtils.readPreference(a, "loaded_local"));
	}

	@Test
	public void loadLocalDownloadsAServedVersionAboveTheBundledOne() throws Exception {
		// With the server offering version 2, the served contents win over the bundled ones.
		server.version = "2";
		StoreActivity a = start();
		AppConfig.loadLocal = true;
		waitFor(() -> "2".equals(DialogUtils.readPreference(a, "contents_version")));
		assertTrue(new String(Files.readAllBytes(new File(a.getFilesDir(), "contents/web/index.html").toPath())).contains("served"));
	}

	private StoreActivity start() {
		StoreActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the download starts after the splash; ZIP_URL names the start command's port
		AppConfig.zipUrl = "http://127.0.0.1:" + server.getPort() + "/contents";
		return a;
	}

	private void seedVersion1() throws Exception {
		// The served web tree is copied into the app's contents folder and marked as version 1.
		copy(new File(folder, "web").toPath(), new File(RuntimeEnvironment.getApplication().getFilesDir(), "contents/web").toPath());
		DialogUtils.writePreference(RuntimeEnvironment.getApplication(), "contents_version", "1");
	}

	private static String index(StoreActivity a) {
		// This is the file URL tab 0 must end up loading.
		return "file://" + a.getFilesDir() + "/contents/web/index.html";
	}

	private static String loaded(StoreActivity a, int tab) {
		WebActivity w = a.getWebActivity(tab);
		// Until tab 0 exists this returns null, and index(a).equals(null) stays false, so waits
		// keep polling.
		return w == null ? null : shadowOf(w.webView).getLastLoadedUrl();
	}

	private static Button button(View v) {
		if (v instanceof Button) return (Button) v;
		// Depth-first over children in order, returning the first Button, or null when there is
		// none.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i));
			if (b != null) return b;
		}
		return null;
	}

	private static void waitFor(BooleanSupplier done) {
		MainLooper.waitFor(200, 100, done);
	}

	private static void copy(Path from, Path to) throws Exception {
		// Files.walk yields each directory before its contents, so folders exist before files are
		// copied into them. Files.copy without options fails on a target that already exists.
		for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
			// Resolving the relative path as a string keeps it working if the two paths belong to
			// different file systems.
			Path q = to.resolve(from.relativize(p).toString());
			if (Files.isDirectory(p)) Files.createDirectories(q); else Files.copy(p, q);
		}
	}
}
