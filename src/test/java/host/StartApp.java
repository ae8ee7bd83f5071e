package host;

import static org.robolectric.shadows.util.DataSource.toDataSource;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.vending.billing.InAppBillingService;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gcm.GCMBaseIntentService;
import com.telrirex.premium.appli.lien.GCMIntentService;
import com.telrirex.premium.appli.lien.MainActivity;

import contacts.ContactsProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;

import jp.co.seltazo.html5app.WebActivity;
import jp.co.seltazo.html5app.config.AppConfig;

import org.java_websocket.WebSocket;
import org.json.JSONObject;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

import portal.PortalServer;
import server.ContentsServer;

/**
 * The start command (README): MainActivity under Robolectric with the contents server stand-in on
 * 127.0.0.1:18080 serving src/test/contents. Typed lines play the page and the user:
 * a link (scheme:...) goes to the WebViewClient of the page on top (the current tab's, or a page opened over the tabs)
 * as the WebView would send it; "tab N", "tap TEXT", "pull" (a finger pulls the page down), "back", "views",
 * "screenshot FILE.png", "restart" (the app closed and opened again), "quit". Other lines play the device
 * (README: sensor, location, battery, network, bt, alarm, boot, push, notification, frame, sleep) and the
 * contents server (server down|up|version N).
 * Printed: each URL a tab's WebView loads (javascript: ones are what the app sends to the page),
 * each dialog shown, the views on "views", and what the app shows or sends through the device.
 * A WebSocket echo server listens on 127.0.0.1:18081, and the portal stand-in on 127.0.0.1:18082 as
 * the HTTP proxy of the run (and as its HTTPS proxy on a port of its own); -DAPPC_TYPE=debug runs the debug type, -DLOAD_LOCAL=true with the bundled
 * contents, -Dserver=down with the contents server down.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TabShadows.Tabs.class, TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Manager.class, StartApp.Web.class, DeviceCamera.class,
		BluetoothRadio.class, StartApp.Sounds.class, StartApp.Player.class, StartApp.Video.class})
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

		@Implementation
		protected void reload() {
			super.reload();
			out(tab() + "reload " + getUrl());
		}

		/** "[tab N] " in a tab, "[page] " in a page opened over the tabs (the browser page) */
		String tab() {
			if (!(view.getContext() instanceof Activity)) return "[web] ";
			Activity a = (Activity) view.getContext();
			return a.getParent() == null ? "[page] " : "[tab " + a.getIntent().getIntExtra("tab_index", 0) + "] ";
		}
	}

	/**
	 * A SoundPool as a device's: each sound loads (a missing file fails) and says so on the main
	 * thread; a sound played is printed.
	 */
	@Implements(SoundPool.class)
	public static class Sounds extends ShadowSoundPool {
		final Map<Integer, String> paths = new HashMap<>();

		@Implementation
		@Override
		protected int load(String path, int priority) {
			int id = super.load(path, priority);
			paths.put(id, path);
			new Handler(Looper.getMainLooper()).post(() -> notifyPathLoaded(path, new File(path).exists()));
			return id;
		}

		@Override
		protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
			out("[player] play " + new File(paths.get(soundId)).getName() + " at volume " + left);
			return super._play(soundId, left, right, priority, loop, rate);
		}
	}

	/** A MediaPlayer as a device's: its start, pause and stop, which the user hears, are printed. */
	@Implements(MediaPlayer.class)
	public static class Player extends ShadowMediaPlayer {
		@Implementation @Override protected void start() { super.start(); out("[player] play"); }
		@Implementation @Override protected void _pause() { super._pause(); out("[player] pause"); }
		@Implementation @Override protected void _stop() { super._stop(); out("[player] stop"); }
	}

	/** A VideoView as a device's: the file is prepared and plays to its end; one without a length ends at once. */
	@Implements(VideoView.class)
	public static class Video extends ShadowVideoView {
		@Implementation
		@Override
		protected void setVideoPath(String path) {
			super.setVideoPath(path);
			MediaPlayer player = new MediaPlayer();
			try {
				player.setDataSource(path);
				player.prepare();
			} catch (IOException e) {
			}
			int length = player.getDuration();
			Handler main = new Handler(Looper.getMainLooper());
			main.post(() -> { if (length > 0 && getOnPreparedListener() != null) getOnPreparedListener().onPrepared(player); });
			main.postDelayed(() -> {
				if ((length == 0 || getCurrentVideoState() == START) && getOnCompletionListener() != null) getOnCompletionListener().onCompletion(player);
			}, length);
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

	static final String HELP = "Type: a link (scheme:...) | tab N | tap TEXT|#ID|@IMAGE|CLASS:N | type TEXT | menu TEXT | pull | back | views | screenshot FILE.png | restart | quit"
			+ "\n      sensor accel X Y Z | sensor heading H | location LAT LNG | battery LEVEL [PLUGGED] | network wifi|cell|none"
			+ "\n      bt found ADDR NAME | bt done | bt client ADDR | bt say TEXT | bt hangup"
			+ "\n      alarm | boot | push MESSAGE URL | notification | frame [TEXT] | sleep MS | server down|up | server version N";
	final Application context = RuntimeEnvironment.getApplication();
	ActivityController<MainActivity> controller;
	MainActivity app;
	Dialog shown;
	ContentsServer server;
	/** what was already shown or handled: notifications, surfaces, sockets, registrations */
	final Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
	Notification latest;
	/** the contacts store, held to the end: nothing closes its database, whose finalizer would warn at quit */
	static ContactsProvider contacts;
	boolean vibrating;
	long awake;

	@Test
	public void run() throws Exception {
		// -Dcontents=DIR serves another contents folder (src/test/contents-menu: a slide menu instead of the tab bar)
		server = new ContentsServer(18080, new File(System.getProperty("contents", "src/test/contents")));
		// -Dserver=down: the first start finds the contents server down
		if ("down".equals(System.getProperty("server"))) server.stop();
		// the developers' portal of the debug screen: the app's user.devportal.example reaches it as the HTTP proxy and,
		// for the login over https, as the HTTPS proxy (a tunnel into its HTTPS side, whose certificate the run trusts)
		PortalServer portal = new PortalServer(18082, Map.of("dev", "secret"), "[{\"id\":\"p1\",\"name\":\"Sample\","
				+ "\"updated_at\":\"2026-12-01T10:20:30\",\"icon\":\"\"},{\"id\":\"p2\",\"name\":\"Shop\",\"updated_at\":\"2026-11-15T08:00:00\",\"icon\":\"\"}]");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "18082");
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + portal.getTunnelPort());
		HttpsURLConnection.setDefaultSSLSocketFactory(portal.trustingSockets());
		WebSocketServer echo = new WebSocketServer(new InetSocketAddress("127.0.0.1", 18081)) {
			public void onOpen(WebSocket conn, ClientHandshake handshake) {}
			public void onMessage(WebSocket conn, String message) { if (message.equals("bye")) conn.close(1000, "bye"); else conn.send(message); }
			public void onClose(WebSocket conn, int code, String reason, boolean remote) {}
			public void onError(WebSocket conn, Exception e) {}
			public void onStart() {}
		};
		echo.start();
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
			// the device: its contacts store, sensors, a bonded Bluetooth device, the facts of its media
			contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
			ShadowSensorManager sensors = Shadows.shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
			sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
			sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
			Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(BluetoothRadio.device("00:11:22:33:AA:BB", "Pen")));
			String web = "file:" + new File(context.getFilesDir(), "contents/web") + "/";
			ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(ds.equals(toDataSource(web + "missing.mp4")) ? 0 : 3000, 0));
			ShadowMediaPlayer.addException(toDataSource(web + "missing.mp3"), new IOException("not found"));
			// the ringer is on: the notification sound (beep) plays, 3 s as each media file
			((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
			// the store's billing service, which the app binds: it sells these two and takes no payment
			Shadows.shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
					new InAppBillingService(context, new JSONObject("{productId:'coins100',type:'inapp',price:'¥120',title:'100 coins',description:'A bag of coins'}"),
							new JSONObject("{productId:'premium',type:'subs',price:'¥480',title:'Premium',description:'Every month'}")));
			launch();
			out(HELP);
			for (String line = ""; !line.equals("quit"); ) {
				try {
					openForResult();
					device();
				} catch (Exception e) {
					out("error: " + e);
				}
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
				if (app.isFinishing() && seen.add(app)) out("[app] closed");
				if (SystemClock.uptimeMillis() < awake) {
					Thread.sleep(50);
					continue;
				}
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
			controller.pause().stop().destroy();
		} finally {
			server.stop();
			portal.stop();
			echo.stop();
		}
	}

	/**
	 * MainActivity started as from the launcher. -DAPPC_TYPE=debug (the debug type) and -DLOAD_LOCAL=true
	 * (the bundled contents) stand for those settings, which onCreate reads and the download after the splash uses.
	 */
	void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		if (System.getProperty("APPC_TYPE") != null) AppConfig.appcType = System.getProperty("APPC_TYPE");
		if (System.getProperty("LOAD_LOCAL") != null) AppConfig.loadLocal = Boolean.getBoolean("LOAD_LOCAL");
		app = controller.get();
	}

	void command(String line) throws Exception {
		line = line.replace("$FILES", context.getFilesDir().getPath().replace("/", "%2F"));
		String arg = line.indexOf(' ') > 0 ? line.substring(line.indexOf(' ') + 1).trim() : "";
		if (line.matches("[A-Za-z][A-Za-z0-9+.-]*:.*")) {
			Activity page = top() instanceof WebActivity ? top() : app.getLocalActivityManager().getCurrentActivity();
			WebView web = (WebView) find(page.getWindow().getDecorView(), v -> v instanceof WebView);
			WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
			if (client == null || !client.shouldOverrideUrlLoading(web, line)) web.loadUrl(line);
		} else if (line.startsWith("tab ")) {
			tap(app.getTabWidget().getChildTabViewAt(Integer.parseInt(arg)));
		} else if (line.matches("tap [A-Z][A-Za-z]*:[0-9]+")) {
			// the Nth (from 1) shown view of that class, as "views" lists them (buttons with only an image file)
			int[] n = {Integer.parseInt(arg.split(":")[1])};
			tap(find(top().getWindow().getDecorView(), v -> v.getClass().getSimpleName().equals(arg.split(":")[0]) && --n[0] == 0));
		} else if (line.startsWith("tap ")) {
			View root = dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
			tap(find(root, t -> t instanceof TextView && ((TextView) t).getText().toString().equalsIgnoreCase(arg)
					|| arg.startsWith("#") && t.getId() != View.NO_ID && (t.getId() >>> 24) != 0 && t.getResources().getResourceEntryName(t.getId()).equals(arg.substring(1))
					|| arg.startsWith("@") && arg.substring(1).equals(image(t))));
		} else if (line.equals("pull")) {
			View content = top().findViewById(android.R.id.content);
			int[] at = new int[2];
			content.getLocationInWindow(at);
			long t = SystemClock.uptimeMillis();
			for (int i = 0; i < 3; i++)
				content.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, i == 0 ? MotionEvent.ACTION_DOWN : i == 1 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
						at[0] + content.getWidth() / 2f, at[1] + content.getHeight() * (i + 1) / 4f, 0));
		} else if (line.startsWith("type ")) {
			// the keyboard: TEXT into the text field that has the focus (at first the first field), then Next moves the focus on
			View field = top().getWindow().getDecorView().findFocus();
			if (!(field instanceof EditText)) field = find(top().getWindow().getDecorView(), v -> v instanceof EditText);
			((EditText) field).setText(arg);
			View next = field.focusSearch(View.FOCUS_FORWARD);
			if (next != null) next.requestFocus();
		} else if (line.startsWith("menu ")) {
			// the options menu of the screen on top: its item TEXT chosen
			Menu menu = new RoboMenu(top());
			top().onCreateOptionsMenu(menu);
			for (int i = 0; i < menu.size(); i++)
				if (menu.getItem(i).getTitle().toString().equalsIgnoreCase(arg)) top().onOptionsItemSelected(menu.getItem(i));
		} else if (line.equals("restart")) {
			// the user closes the app, its screens and dialog with it, and opens it again: its files and settings stay
			if (dialog() != null) dialog().dismiss();
			while (!screens.isEmpty()) screens.removeLast().controller.pause().stop().destroy();
			controller.pause().stop().destroy();
			launch();
		} else if (line.startsWith("server ")) {
			// the contents server: "server down", "server up", "server version N" (the version that it serves from now on)
			if (arg.equals("down")) server.stop();
			else if (arg.equals("up")) server.start();
			else server.version = arg.substring("version ".length());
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
				if (image(v) != null) s += " @" + image(v);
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
		} else if (line.startsWith("sensor ")) {
			SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			Sensor sensor = sensors.getDefaultSensor(arg.startsWith("heading") ? Sensor.TYPE_ORIENTATION : Sensor.TYPE_ACCELEROMETER);
			String[] a = arg.split(" +");
			float[] values = new float[3];
			for (int i = 1; i < a.length; i++) values[i - 1] = Float.parseFloat(a[i]);
			Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
		} else if (line.startsWith("location ")) {
			LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Location fix = new Location(Shadows.shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()
					? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER);
			fix.setLatitude(Double.parseDouble(arg.split(" +")[0]));
			fix.setLongitude(Double.parseDouble(arg.split(" +")[1]));
			fix.setTime(System.currentTimeMillis());
			Shadows.shadowOf(locations).simulateLocation(fix);
		} else if (line.startsWith("battery ")) {
			String[] a = arg.split(" +");
			context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", Integer.parseInt(a[0]))
					.putExtra("plugged", a.length > 1 ? Integer.parseInt(a[1]) : 0));
		} else if (line.startsWith("network ")) {
			Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(arg.equals("none") ? null
					: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, arg.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, true));
		} else if (line.startsWith("bt ")) {
			String[] a = arg.split(" +", 3);
			Activity tab = app.getLocalActivityManager().getCurrentActivity();
			if (a[0].equals("found")) {
				context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothRadio.device(a[1], a[2])));
			} else if (a[0].equals("done")) {
				context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
			} else if (a[0].equals("client")) {
				Shadows.shadowOf((BluetoothServerSocket) ReflectionHelpers.getField(tab, "bluetoothServerSocket"))
						.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(a[1]));
			} else if (a[0].equals("say")) {
				Shadows.shadowOf((BluetoothSocket) ReflectionHelpers.getField(tab, "bluetoothSocket")).getInputStreamFeeder().write(arg.substring(4).getBytes());
			} else if (a[0].equals("hangup")) {
				Shadows.shadowOf((BluetoothSocket) ReflectionHelpers.getField(tab, "bluetoothSocket")).getInputStreamFeeder().close();
			}
		} else if (line.equals("alarm")) {
			ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
			if (alarms.peekNextScheduledAlarm() == null) out("[alarm] none set");
			else alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		} else if (line.equals("boot")) {
			context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		} else if (line.startsWith("push ")) {
			int at = arg.lastIndexOf(' ');
			gcm(new Intent(GCMBaseIntentService.ACTION_MESSAGE).putExtra("message", arg.substring(0, at)).putExtra("uri", arg.substring(at + 1)));
		} else if (line.equals("notification")) {
			controller.newIntent(Shadows.shadowOf(latest.contentIntent).getSavedIntent());
		} else if (line.startsWith("sleep ")) {
			awake = SystemClock.uptimeMillis() + Long.parseLong(arg);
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

	/** A screen opened over the tabs (scanner, capture screen, browser page), who opened it and its request (null: no result wanted) */
	static class Screen {
		ActivityController<? extends Activity> controller;
		Activity opener;
		Intent request;
	}

	/** The screens open, the one on top last (a screen may open another) */
	final ArrayDeque<Screen> screens = new ArrayDeque<>();

	Activity top() {
		return screens.isEmpty() ? app : screens.getLast().controller.get();
	}

	/** A GCM delivery (registration or message) to the app's GCMIntentService. */
	static void gcm(Intent intent) {
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * The device's part between lines: the surfaces of SurfaceViews just shown are created; the GCM
	 * registration the app asked for is delivered; what it shows (notifications, a vibration), what
	 * reached the registration server and the text it sends on a Bluetooth connection are printed.
	 */
	void device() {
		walk(top().getWindow().getDecorView(), 0, (v, depth) -> {
			if (!(v instanceof SurfaceView) || !seen.add(v)) return;
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(v)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
			holder.emitSurfaceChanged(PixelFormat.RGBA_8888, v.getWidth(), v.getHeight());
		});
		// the soft keyboard, while the app shows it, takes the lower 200 px of the tabs' content (the window resizes)
		View tabs = app.findViewById(android.R.id.tabcontent);
		int keyboard = Shadows.shadowOf((android.view.inputmethod.InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible() ? 200 : 0;
		if (tabs != null && tabs.getPaddingBottom() != keyboard) tabs.setPadding(0, 0, 0, keyboard);
		for (Intent i; (i = Shadows.shadowOf(context).getNextStartedService()) != null; )
			if (GCMBaseIntentService.ACTION_REGISTRATION.equals(i.getAction())) gcm(i);
		for (Notification n : Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (seen.add(n)) {
				out("[notification] " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
				latest = n;
			}
		ShadowVibrator vibrator = Shadows.shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
		if (vibrator.isVibrating() && !vibrating) out("[vibrate] " + vibrator.getMilliseconds() + " ms");
		vibrating = vibrator.isVibrating();
		for (Map<String, String> r : server.registrations) if (seen.add(r)) out("[server] /register " + r);
		for (String hit : GoogleAnalytics.getInstance(context).hits) if (seen.add(hit)) out("[analytics] " + hit);
		Activity tab = app.getLocalActivityManager().getCurrentActivity();
		BluetoothSocket socket = tab instanceof WebActivity ? ReflectionHelpers.getField(tab, "bluetoothSocket") : null;
		if (socket != null && seen.add(socket)) {
			PipedInputStream sent = Shadows.shadowOf(socket).getOutputStreamSink();
			Thread reader = new Thread(() -> {
				byte[] b = new byte[1024];
				try {
					for (int n; (n = sent.read(b)) > 0; ) out("[bt sent] " + new String(b, 0, n));
				} catch (IOException e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
		}
	}

	/**
	 * What the device does for an activity started by a tab or by StoreActivity: this app's screens are
	 * shown and, when they finish, the result of one started for a result goes back to its opener; the
	 * system camera app takes a picture at once (host.DeviceCamera), the gallery gives one; nothing answers other apps' intents.
	 */
	void openForResult() throws Exception {
		Screen screen = screens.peekLast();
		if (screen != null && screen.controller.get().isFinishing()) {
			// closed first, so that an error in the opener's handling is printed once
			screens.removeLast();
			out("[screen] closed");
			if (screen.request != null) Shadows.shadowOf(screen.opener).receiveResult(screen.request, Shadows.shadowOf(screen.controller.get()).getResultCode(), Shadows.shadowOf(screen.controller.get()).getResultIntent());
			screen.controller.pause().stop().destroy();
			return;
		}
		ShadowActivity.IntentForResult r = Shadows.shadowOf((Activity) app).getNextStartedActivityForResult();
		if (r == null) return;
		// who asked: an activity's own startActivityForResult marks it (a tab's goes through StoreActivity, its parent, and
		// marks none); a plain startActivity is the screen's on top, or the tab's
		Activity from = screen != null && ReflectionHelpers.<Boolean>getField(screen.controller.get(), "mStartedActivity") ? screen.controller.get()
				: ReflectionHelpers.<Boolean>getField(app, "mStartedActivity") ? app
				: screen != null && r.requestCode < 0 ? screen.controller.get() : app.getLocalActivityManager().getCurrentActivity();
		ReflectionHelpers.setField(from, "mStartedActivity", false);
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(r.intent.getAction())) {
			out("[camera app] picture taken");
			Shadows.shadowOf(from).receiveResult(r.intent, Activity.RESULT_OK, DeviceCamera.cameraApp(from, r.intent));
		} else if (Intent.ACTION_PICK.equals(r.intent.getAction())) {
			// the gallery: the user picks a picture of the camera's, kept where the pick asks (MediaStore's images)
			out("[gallery] picture picked");
			Uri picture = context.getContentResolver().insert(r.intent.getData(), new ContentValues());
			Shadows.shadowOf(from).receiveResult(r.intent, Activity.RESULT_OK, DeviceCamera.cameraApp(from, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, picture)).setData(picture));
		} else if (r.intent.getComponent() != null) {
			screen = new Screen();
			screen.opener = from;
			screen.request = r.requestCode >= 0 ? r.intent : null;
			screen.controller = Robolectric.buildActivity(app.getClassLoader().loadClass(r.intent.getComponent().getClassName()).asSubclass(Activity.class), r.intent).setup();
			screens.add(screen);
			out("[screen] " + screen.controller.get().getClass().getSimpleName());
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

	/** The name of the drawable resource an ImageView was given (setImageResource), or null. */
	static String image(View v) {
		int id = v instanceof ImageView ? ReflectionHelpers.<Integer>getField(v, "mResource") : 0;
		return id != 0 ? v.getResources().getResourceEntryName(id) : null;
	}

	static View find(View root, Predicate<View> p) {
		View[] found = new View[1];
		walk(root, 0, (v, depth) -> { if (found[0] == null && p.test(v)) found[0] = v; });
		if (found[0] == null) throw new IllegalArgumentException("not on the screen");
		return found[0];
	}
}
