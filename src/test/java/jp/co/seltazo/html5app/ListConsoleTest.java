package jp.co.seltazo.html5app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ListConsoleTest {

	private final WebActivity tab = Robolectric.buildActivity(WebActivity.class).setup().get();

	private void click(String link) {
		shadowOf(tab.webView).getWebViewClient().shouldOverrideUrlLoading(tab.webView, link);
	}

	private <T extends Activity> T open(Class<T> type, String link) {
		click(link);
		Intent intent = shadowOf(tab).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private String answer(Activity screen) {
		shadowOf(tab).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(tab.webView).getLastLoadedUrl();
	}

	@Test
	public void listAnswersTheTappedRowOrTheCancel() {
		String link = "applican-api://list/show/{\"title\":\"Fruit\",\"items\":[{\"title\":\"Apple\",\"value\":\"a\"},"
				+ "{\"title\":\"Banana\",\"value\":\"b\"}]}#callbackId_5";
		MyListActivity screen = open(MyListActivity.class, link);
		ListView list = screen.getListView();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("javascript:applican._successCallback(5, 'b');", answer(screen));

		screen = open(MyListActivity.class, link);
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:applican._failCallback(5, {code:0});", answer(screen));
	}

	@Test
	public void consoleShowsTheLoggedLinesAndClearsThem() {
		tab.app.pendingQueue.clear();
		click("applican-api://console/log/{\"message\":\"hello\"}");
		click("applican-api://console/error/{\"message\":\"window.onerror boom\"}");
		ConsoleActivity console = open(ConsoleActivity.class, "applican-api://console/show");
		ListView list = console.logList;
		TextView row = (TextView) list.getAdapter().getView(1, null, list);
		assertEquals("error: window.onerror boom", row.getText().toString());
		assertEquals(Color.rgb(229, 57, 82), row.getCurrentTextColor());
		assertEquals(Color.rgb(52, 54, 63), ((TextView) list.getAdapter().getView(0, null, list)).getCurrentTextColor());

		((ViewGroup) list.getParent()).getChildAt(3).performClick(); // eraser
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, tab.app.pendingQueue.size());
	}
}
