package jp.co.seltazo.html5app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telrirex.premium.appli.lien.R;

import java.net.InetSocketAddress;

import jp.co.seltazo.html5app.config.AppConfig;
import jp.co.seltazo.html5app.config.AppController;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {

	private final AppController app = AppController.getInstance();

	@After
	public void reset() {
		app.pendingQueue.clear();
		app.jsonCache = null;
		AppConfig.tabList = null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void consoleListsTheLogQueueAndClearConfirmationEmptiesIt() {
		app.pendingQueue.add("log: hello");
		app.pendingQueue.add("error: window.onerror boom");
		ConsoleActivity console = Robolectric.buildActivity(ConsoleActivity.class).setup().get();
		ListView list = console.logList;
		assertEquals(2, list.getAdapter().getCount());
		TextView row = (TextView) list.getAdapter().getView(1, null, list);
		assertEquals("error: window.onerror boom", row.getText().toString());
		assertEquals(Color.rgb(229, 57, 82), row.getCurrentTextColor());

		((ViewGroup) list.getParent()).getChildAt(3).performClick(); // eraser
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(app.pendingQueue.isEmpty());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void listShowsTheGivenRowsAndReturnsTheTappedValue() throws Exception {
		app.jsonCache = new JSONArray("[{\"title\":\"Apple\",\"value\":\"a\"},"
				+ "{\"title\":\"Banana\",\"subtitle\":\"yellow\",\"value\":\"b\"}]");
		app.lastError = "Fruit";
		app.pageCount = 2; // title and subtitle
		MyListActivity screen = Robolectric.buildActivity(MyListActivity.class).setup().get();
		assertEquals("Fruit", text(screen.getWindow().getDecorView(), R.id.txt_title_bar));
		ListView list = screen.getListView();
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Banana", text(row, R.id.cell_title));
		assertEquals("yellow", text(row, R.id.cell_subtitle));

		list.performItemClick(row, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("b", shadowOf(screen).getResultIntent().getStringExtra("value"));
	}

	@Test
	public void projectListIsFetchedAndTheChosenProjectReturned() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/S1/project_list", exchange -> {
			byte[] body = ("{\"status\":\"success\",\"projects\":[{\"id\":\"p9\",\"name\":\"Nine\","
					+ "\"updated_at\":\"2000-01-02T03:04:05\"}]}").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
		// as LoginThread leaves them after a successful login
		AppConfig.shareUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		AppConfig.homeUrl = "S1";
		new ProjectListThread(debug).run();
		server.stop(0);
		idle();
		assertEquals(View.GONE, debug.overlayLayout.getVisibility());
		ListView list = debug.projectListView;
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Nine", text(row, R.id.cell_txt_name));
		assertTrue(text(row, R.id.cell_txt_lastupdate).endsWith(" : 2000/01/02T03:04"));

		list.performItemClick(row, 0, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(debug).getResultCode());
		assertEquals("p9", shadowOf(debug).getResultIntent().getStringExtra("projectId"));
		assertEquals("Nine", shadowOf(debug).getResultIntent().getStringExtra("projectName"));
	}

	@Test
	public void logoutReturnsToTheLoginFormWhichRequiresAnId() throws Exception {
		AppConfig.tabList = new JSONArray("[{\"id\":\"p1\",\"name\":\"One\"}]");
		DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
		((ViewGroup) debug.projectLayout.getChildAt(0)).getChildAt(2).performClick(); // logout
		assertNull(AppConfig.tabList);
		assertNull(debug.projectLayout.getParent());
		assertSame(debug.contentLayout, debug.loginLayout.getParent());

		debug.loginLayout.getChildAt(8).performClick(); // login with empty fields
		assertEquals(debug.getString(R.string.LabelLoginIDrequired),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
