package jp.co.seltazo.html5app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;

import com.google.android.gcm.GCMBaseIntentService;
import com.telrirex.premium.appli.lien.GCMIntentService;
import com.telrirex.premium.appli.lien.MainActivity;

import host.MainLooper;
import host.TabShadows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import jp.co.seltazo.html5app.config.AppConfig;
import jp.lantemex.DialogUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.ContentsServer;

/** Dialogs, vibrate, local notifications, push registration and messages, launch from a notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.Tabs.class, TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Manager.class})
public class NotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	private static String link(WebActivity page, String type, String action, String json) {
		assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView,
				"applican-api://" + type + "/" + action + "/" + Uri.encode(json)));
		// The last loaded URL is the reply to this call only when the reply was posted before the
		// idle.
		return lastUrl(page);
	}

	private static String lastUrl(WebActivity page) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(page.webView).getLastLoadedUrl();
	}

	private static String press(WebActivity page, int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		return lastUrl(page);
	}

	@Test
	public void dialogsAnswerTheButtonPressedAndVibrateRuns() {
		WebActivity page = Robolectric.buildActivity(WebActivity.class).setup().get();
		link(page, "notification", "alert", "{\"title\":\"T\",\"message\":\"M\"}");
		assertEquals("javascript:applican.notification._alertSuccess();", press(page, DialogInterface.BUTTON_POSITIVE));
		link(page, "notification", "confirm", "{\"message\":\"M\",\"buttons\":[\"a\",\"b\",\"c\"]}");
		// With buttons a, b and c, the negative button answers 2 and the neutral button answers 3.
		assertEquals("javascript:applican.notification._confirmSuccess(2);", press(page, DialogInterface.BUTTON_NEGATIVE));
		link(page, "notification", "confirm", "{\"message\":\"M\",\"buttons\":[\"a\",\"b\",\"c\"]}");
		assertEquals("javascript:applican.notification._confirmSuccess(3);", press(page, DialogInterface.BUTTON_NEUTRAL));
		link(page, "notification", "vibrate", "{\"time\":300}");
		// The shadow Vibrator records the 300 ms that was asked for.
		assertEquals(300, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	/** The player of the ringtone: counts its starts, each a play of the notification sound. */
	@Implements(MediaPlayer.class)
	public static class Ringer extends ShadowMediaPlayer {
		/**
		 * Static so the test can read it; every start of any shadowed player in the run adds one.
		 */
		static final AtomicInteger plays = new AtomicInteger();

		@Implementation
		@Override
		protected void start() {
			super.start();
			plays.incrementAndGet();
		}
	}

	@Test
	@Config(shadows = Ringer.class)
	public void beepPlaysTheNotificationSoundCountTimes() {
		// the device's notification sound lasts 100 ms; the ringer is on
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		link(Robolectric.buildActivity(WebActivity.class).setup().get(), "notification", "beep", "{\"count\":2}");
		// Count 2 must start the player twice.
		waitFor(() -> Ringer.plays.get() == 2);
	}

	@Test
	public void beepWithoutANotificationSoundEndsQuietly() {
		// the ringer is off: the device gives no notification sound
		new RingtoneThread(Robolectric.buildActivity(WebActivity.class).setup().get(), 1).run();
	}

	@Test
	public void localNotificationFiresRearmsAfterBootAndItsTapOpensTheUrlInTab0() throws Exception {
		seedContents();
		WebActivity page = Robolectric.buildActivity(WebActivity.class).setup().get();
		// fireDate is in seconds, while alarm trigger times are in milliseconds.
		long now = System.currentTimeMillis() / 1000;
		// A fires an hour ahead, B fired a minute ago and repeats hourly, C fires a minute ahead
		// but is cancelled, so two alarms remain.
		link(page, "localNotification", "schedule", "{\"alertId\":1,\"fireDate\":" + (now + 3600) + ",\"alertBody\":\"A\",\"uri\":\"https://example.com/a\"}");
		link(page, "localNotification", "schedule", "{\"alertId\":2,\"fireDate\":" + (now - 60) + ",\"alertBody\":\"B\",\"uri\":\"https://example.com/b\",\"repeatInterval\":\"hour\"}");
		link(page, "localNotification", "schedule", "{\"alertId\":3,\"fireDate\":" + (now + 60) + ",\"alertBody\":\"C\",\"uri\":\"\"}");
		link(page, "localNotification", "cancel", "{\"alertId\":3}");
		assertEquals(2, scheduled().size());
		// boot: the future entry is armed again, and the repeating past one at its next time
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, scheduled().size());
		// Finds A's alarm by its trigger time, converted to milliseconds.
		ScheduledAlarm alarm = scheduled().stream().filter(a -> a.getTriggerAtMs() == (now + 3600) * 1000).findFirst().get();
		// the alarm goes off: A shown and dropped; B kept, armed an hour on with its own text
		shadowOf(alarms).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("A", shown.extras.getString(Notification.EXTRA_TEXT));
		// After A fired, the stored list keeps only B.
		JSONArray stored = new JSONArray(DialogUtils.readPreference(app, "localNotification"));
		assertEquals(1, stored.length());
		assertEquals(2, stored.getJSONObject(0).getInt("alertId"));
		Intent rearmed = shadowOf(scheduled().get(0).operation).getSavedIntent();
		assertEquals("B", rearmed.getStringExtra("alertBody"));
		// B is rearmed one hour after its own fire time, not one hour after now.
		assertEquals((now - 60 + 3600) * 1000, scheduled().get(0).getTriggerAtMs());
		// the tap starts the app, which opens A's URL in tab 0 instead of downloading
		StoreActivity store = Robolectric.buildActivity(MainActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
		waitFor(() -> "https://example.com/a".equals(loaded(store)));
	}

	@Test
	public void pushRegistrationReachesTheServerAndAMessageOpensItsUrlInTab0() throws Exception {
		seedContents();
		// Serves the test contents on a free port and records each register call in registrations.
		ContentsServer server = new ContentsServer(0, new File("src/test/contents"));
		try {
			ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
			// The URLs point at the local server after setup and before the registration service
			// runs.
			AppConfig.zipUrl = "http://127.0.0.1:" + server.getPort() + "/contents";
			AppConfig.registerUrl = "http://127.0.0.1:" + server.getPort() + "/register";
			// the registration StoreActivity started, delivered to GCMIntentService
			Intent reg = shadowOf(app).getAllStartedServices().stream()
					.filter(i -> GCMBaseIntentService.ACTION_REGISTRATION.equals(i.getAction())).findFirst().get();
			// Running the service with the captured registration Intent performs the registration.
			Robolectric.buildService(GCMIntentService.class, reg).create().startCommand(0, 1);
			// send_device_token turns "YES" once the token has reached the server; the token the
			// server got must equal the stored gcm_id.
			waitFor(() -> "YES".equals(DialogUtils.readPreference(app, "send_device_token")));
			assertEquals(DialogUtils.readPreference(app, "gcm_id"), server.registrations.get(0).get("device_token"));
			waitFor(() -> ("file://" + app.getFilesDir() + "/contents/web/index.html").equals(loaded(c.get())));
			Robolectric.buildService(GCMIntentService.class, new Intent(GCMBaseIntentService.ACTION_MESSAGE)
					.putExtra("message", "News").putExtra("uri", "https://example.com/news")).create().startCommand(0, 2);
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			waitFor(() -> shadowOf(nm).getNotification(0) != null);
			// Delivering the notification's Intent to the running activity through newIntent must
			// open the message URL in tab 0.
			c.newIntent(shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent());
			waitFor(() -> "https://example.com/news".equals(loaded(c.get())));
		} finally {
			server.stop();
		}
	}

	private List<ScheduledAlarm> scheduled() {
		return shadowOf(alarms).getScheduledAlarms();
	}

	private void seedContents() throws Exception {
		Path from = new File("src/test/contents/web").toPath(), to = new File(app.getFilesDir(), "contents/web").toPath();
		// Files.walk lists a directory before its children, so each directory exists before files
		// are copied into it; Files.copy throws if a target already exists.
		for (Path p : (Iterable<Path>) Files.walk(from)::iterator) {
			// Resolving by string joins the relative path onto the target tree.
			Path q = to.resolve(from.relativize(p).toString());
			if (Files.isDirectory(p)) Files.createDirectories(q); else Files.copy(p, q);
		}
		DialogUtils.writePreference(app, "contents_version", "1");
	}

	private static String loaded(StoreActivity a) {
		WebActivity w = a.getWebActivity(0);
		// Null while tab 0 does not exist yet, so waitFor keeps polling.
		return w == null ? null : shadowOf(w.webView).getLastLoadedUrl();
	}

	private static void waitFor(BooleanSupplier done) {
		MainLooper.waitFor(200, 100, done);
	}
}
