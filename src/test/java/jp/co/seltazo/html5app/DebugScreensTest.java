/*
 * Tests DebugActivity's login, project list, reload, logout and version menu, plus a debug-type
 * start from MainActivity that ends with the chosen project's contents installed. Before each
 * test, a PortalServer on a free port becomes the JVM's HTTP proxy, its tunnel port the HTTPS
 * proxy, and a socket factory that trusts it is set, so the screen's requests reach it. After each
 * test, the proxy properties, the saved factory and AppConfig.tabList are restored. login fills
 * the form, presses the button and drains the main looper.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.telrirex.premium.appli.lien.MainActivity;
import com.telrirex.premium.appli.lien.R;

import host.MainLooper;
import host.TabShadows;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import jp.co.seltazo.html5app.config.AppConfig;
import jp.lantemex.DialogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.PortalServer;
import server.ContentsServer;

/** The debug screen against the portal stand-in, reached as the HTTP(S) proxy of user.devportal.example. */
@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {
	private PortalServer portal;
	/**
	 * The JVM-wide default, saved here so stop can put it back.
	 */
	private final SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
	private DebugActivity debug;

	@Before
	public void serve() throws Exception {
		// Accepts the account dev with password pw and lists one project, p9 named Nine.
		portal = new PortalServer(0, Map.of("dev", "pw"),
				"[{\"id\":\"p9\",\"name\":\"Nine\",\"updated_at\":\"2000-01-02T03:04:05\",\"icon\":\"\"}]");
		// These system properties apply to the whole JVM, so stop clears all four.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + portal.getPort());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + portal.getTunnelPort());
		HttpsURLConnection.setDefaultSSLSocketFactory(portal.trustingSockets());
		// tabList is static, so it is cleared to stop a project list from an earlier test reaching
		// this screen.
		AppConfig.tabList = null;
		debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
	}

	@After
	public void stop() {
		portal.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
		AppConfig.tabList = null;
	}

	private void login(String id, String pw) {
		debug.loginIdField.setText(id);
		debug.passwordField.setText(pw);
		// The login button is the ninth child of the login layout, found by position.
		debug.loginLayout.getChildAt(8).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) {
		MainLooper.waitFor(100, 50, done);
	}

	private static String alert() {
		// Concatenating with "" turns a null message into the text "null" instead of throwing.
		return "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	private View row() {
		ListView list = debug.projectListView;
		// Builds the first row straight from the adapter, with no layout pass needed.
		return list.getAdapter().getView(0, null, list);
	}

	@Test
	public void emptyIdOrPasswordAlertsAndSendsNothing() {
		login("dev", "");
		assertEquals(debug.getString(R.string.LabelPasswordrequired), alert());
		// An ID of one space counts as missing.
		login(" ", "pw");
		assertEquals(debug.getString(R.string.LabelLoginIDrequired), alert());
		assertEquals(View.GONE, debug.overlayLayout.getVisibility()); // no "Connecting", no login sent
	}

	@Test
	public void wrongPasswordShowsThePortalsError() {
		login("dev", "nope");
		// Login replies off the main thread, so the test waits for the alert instead of asserting
		// at once.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("The ID or password is wrong.", alert());
		assertEquals(View.GONE, debug.overlayLayout.getVisibility());
		assertNull(debug.projectLayout);
		// its OK only closes it: Back after it cancels the screen (StoreActivity reads a project from an OK)
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(debug).getResultCode());
	}

	@Test
	public void loginListsTheProjectsReloadLogsInAgainLogoutShowsTheFormAlone() {
		login("dev", "pw");
		waitFor(() -> debug.projectListView != null && debug.overlayLayout.getVisibility() == View.GONE);
		assertEquals("Nine", ((TextView) row().findViewById(R.id.cell_txt_name)).getText().toString());
		// The update time 2000-01-02T03:04:05 shows with slashes and without seconds.
		assertEquals("Last update : 2000/01/02T03:04", ((TextView) row().findViewById(R.id.cell_txt_lastupdate)).getText().toString());

		String session = AppConfig.homeUrl;
		Object shown = debug.projectListView.getAdapter();
		ViewGroup header = (ViewGroup) debug.projectLayout.getChildAt(0);
		header.getChildAt(3).performClick(); // reload
		// Reload installs a new adapter, so a different instance shows that the list was rebuilt.
		waitFor(() -> debug.projectListView.getAdapter() != shown);
		// Reload logs in again, which changes AppConfig.homeUrl.
		assertNotEquals(session, AppConfig.homeUrl);
		assertEquals("Nine", ((TextView) row().findViewById(R.id.cell_txt_name)).getText().toString());

		header.getChildAt(2).performClick(); // logout
		assertNull(AppConfig.tabList);
		// Logout detaches the project layout and puts the login layout back under contentLayout.
		assertNull(debug.projectLayout.getParent());
		assertSame(debug.contentLayout, debug.loginLayout.getParent());
	}

	@Test
	@Config(shadows = {TabShadows.Tabs.class, TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Manager.class})
	public void debugTypeStartsWithTheDebugScreenAndTheChosenProjectStartsOver() throws Exception {
		ContentsServer server = new ContentsServer(0, new File("src/test/contents"));
		try {
			// The old file and contents_version 7 make installed contents. Choosing a project must
			// delete the file, and the version becomes 1 after the download.
			File old = new File(debug.getFilesDir(), "contents/web/old.html");
			old.getParentFile().mkdirs();
			old.createNewFile();
			DialogUtils.writePreference(debug, "contents_version", "7");
			Activity store = Robolectric.buildActivity(MainActivity.class).setup().get();
			AppConfig.appcType = "debug"; // APPC_TYPE, read in onCreate
			AppConfig.zipUrl = "http://127.0.0.1:" + server.getPort() + "/contents";
			// MainActivity starts the debug screen asynchronously, so the test waits for the
			// request.
			waitFor(() -> shadowOf(store).peekNextStartedActivityForResult() != null);
			ShadowActivity.IntentForResult r = shadowOf(store).getNextStartedActivityForResult();
			assertEquals(DebugActivity.class.getName(), r.intent.getComponent().getClassName());
			assertEquals(2, r.requestCode); // requestCodeProject

			// A preset project list opens the debug screen straight on the list, with no login.
			AppConfig.tabList = new org.json.JSONArray("[{\"id\":\"p9\",\"name\":\"Nine\"}]");
			debug = Robolectric.buildActivity(DebugActivity.class, r.intent).setup().get();
			debug.projectListView.performItemClick(row(), 0, 0);
			Intent chosen = shadowOf(debug).getResultIntent();
			assertEquals("p9", chosen.getStringExtra("projectId"));
			assertEquals("Nine", chosen.getStringExtra("projectName"));
			// Passing the debug screen's result back to MainActivity starts the project over: old
			// contents are removed and the new version is fetched from the contents server.
			shadowOf(store).receiveResult(r.intent, shadowOf(debug).getResultCode(), chosen);
			assertFalse(old.exists());
			waitFor(() -> "1".equals(DialogUtils.readPreference(store, "contents_version")));
		} finally {
			server.stop();
			// appcType is static, so it is reset so later tests do not start in debug mode.
			AppConfig.appcType = "";
		}
	}

	@Test
	public void versionMenuShowsTheVersionAndTheCopyright() {
		// Menu item 2 opens VersionActivity, built here from the intent it started.
		shadowOf(debug).clickMenuItem(2);
		Intent started = shadowOf(debug).getNextStartedActivity();
		Activity version = Robolectric.buildActivity(VersionActivity.class, started).setup().get();
		assertEquals(AppConfig.appVersion, ((TextView) version.findViewById(R.id.version_text)).getText().toString());
		assertTrue(((TextView) version.findViewById(R.id.copyright_text)).getText().toString().startsWith("Copyright"));
	}
}
