/*
 * Hosts one page in a WebView and serves the plugin calls that page makes. Each TYPE method takes
 * an action and JSON, then either starts a thread, task, timer or system screen, or answers with
 * the standard failure through JsCallbackDispatcher. Answers go back as javascript: URLs through
 * loadJavascript, which posts to the UI handler, so worker threads, timers and sockets can all
 * call it. Every navigation runs prepareLoad, and its resetState stops the sensors, location,
 * battery and connection watches, WebSocket, Bluetooth and media started for the previous page.
 * Screens opened for a result (barcode, capture, list, camera) answer in onActivityResult, matched
 * by request code and using callback ids stored when the screen was started.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.telrirex.premium.appli.lien.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.co.seltazo.html5app.config.AppConfig;
import jp.co.seltazo.html5app.config.AppController;
import jp.co.seltazo.html5app.config.Scope;
import jp.co.seltazo.html5app.config.UriUtils;
import jp.co.seltazo.html5app.config.WhitelistPolicy;

/**
 * タブ1つ分の画面: WebView と、applican-api:// リンクで呼ばれるプラグインの受け口。
 * StoreActivity がタブごとに (extra "tab_index") 起動する。CaptureOverlay もこのクラスを継承する。
 */
public class WebActivity extends Activity implements SurfaceHolder.Callback, SensorEventListener, LocationListener {

	// ■■■■■■■■■■■■■■■■■■■■ 共通 ■■■■■■■■■■■■■■■■■■■■

	/** この画面自身 (Context / Activity / SurfaceHolder.Callback として渡す) */
	final WebActivity instance = this;
	/**
	 * Process-wide controller shared with other screens; this class reads and writes its
	 * keyboardShown, initialized, currentUrl and list fields and calls its trace and tracking
	 * methods.
	 */
	final AppController app = AppController.getInstance();
	/** UI スレッドの Handler。別スレッドからの画面操作はここへ post する */
	final Handler handler = new Handler();

	/** extra "tab_index" (タブモードでの開始ページの番号) */
	int tabIndex;

	/** WebView と、その上に重ねる画面 (動画など) の親 */
	RelativeLayout rootLayout;
	WebView webView;

	// ツールバー (ブラウザ画面用。タブでは表示しない)
	View backButton;
	View forwardButton;
	View reloadButton;
	View stopButton;
	View progressView;

	/** 読み込み中表示・オーバーレイの操作 (まだ設定するものはない) */
	interface Indicator {
		void hide();
		void refresh();
		void reset();
	}
	/**
	 * Neither indicator is assigned in this class; HideTextOverlayRunnable calls overlayController
	 * only when it is not null.
	 */
	Indicator loadingIndicator;
	Indicator overlayController;

	// 文字付きオーバーレイ (ShowTextRunnable / HideTextOverlayRunnable)
	View overlayView;
	TextView overlayText;

	/** 開始ページがまだ読み込まれていない (コンテンツ待ち) */
	boolean startPagePending;
	boolean backMode;
	/**
	 * Cleared before each navigation by prepareLoad, reload and the back key.
	 */
	boolean pageLoaded;
	boolean refreshRequested;
	/** 次の読み込み完了で履歴を消す */
	boolean clearHistoryOnLoad;
	boolean loadError;
	boolean loadingFromHistory;
	/** 外部アプリ・プレイヤーを起動した */
	boolean mediaLaunched;
	/**
	 * While true, KeyboardShownTracker ignores the next shown or hidden event and then clears this
	 * flag.
	 */
	boolean ignoreKeyboardEvent;
	/** ページの applican 初期化済み */
	boolean initialized;
	/**
	 * Set to 1 when the page calls applicanInit, and back to 0 by resetState.
	 */
	int initState;

	// 動画 (WebActivityClient のメディアリンク)
	String videoPath;
	RelativeLayout videoLayout;
	VideoView videoView;
	SurfaceHolder surfaceHolder;
	SurfaceView videoSurface;
	/**
	 * Player for a file: video drawn on the surface; created in surfaceCreated and released in
	 * surfaceDestroyed or closeVideo.
	 */
	MediaPlayer videoPlayer;
	MediaController mediaController;
	boolean showVideoControls;

	// センサー
	float accelerationX;
	float accelerationY;
	float accelerationZ;
	/**
	 * Wall-clock milliseconds of the last acceleration sample; stopWatches sets it back to 0.
	 */
	long accelerationTimestamp;
	/** 負の間は送らない (まだ値がない) */
	float magneticHeading = -1.0f;
	float trueHeading;
	float headingAccuracy;
	long headingTimestamp;
	float[] gravity = new float[3];
	float[] linearAcceleration = new float[3];
	long lastShakeTime;

	// 位置情報
	boolean locationReceived;
	/**
	 * 1 while getCurrentPosition waits for a fix; 0 after a fix or after stopWatches.
	 */
	int locationRequestState;

	// ネットワーク
	ConnectivityManager connectivityManager;
	String lastConnectionType;
	/**
	 * Both are reset by stopWatches together with the connection timer.
	 */
	int connectionCheckCount;

	// Bluetooth
	BluetoothSocket bluetoothSocket;
	BluetoothServerSocket bluetoothServerSocket;
	OutputStream bluetoothOutputStream;
	BroadcastReceiver bluetoothReceiver = new BluetoothDiscoveryReceiver(this);
	/**
	 * closeBluetooth unregisters the receiver only while this is true, because unregistering a
	 * receiver that is not registered throws.
	 */
	boolean bluetoothReceiverRegistered;
	/**
	 * Set by the close action when a socket or server socket was open at that moment.
	 */
	boolean bluetoothClosing;
	JSONArray discoveredDevices = new JSONArray();

	// 連絡先
	Cursor contactsCursor;

	// サウンド
	HashMap<Integer, SoundHolder> soundMap = new HashMap<Integer, SoundHolder>();
	/**
	 * Base URL that relative src values for media and video are resolved against with new
	 * URL(soundBase, src).
	 */
	URL soundBase;

	// 写真アップロード
	Uri pictureUri;
	/**
	 * Null after camera() when no uploadUrl is given; the camera result is then answered with the
	 * picture URI instead of being uploaded.
	 */
	String uploadUrl;
	String uploadParamName;

	// ■■■■■■■■■■■■■■■■■■■■ 画面の構築 ■■■■■■■■■■■■■■■■■■■■

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView; here the request also comes
		// before super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Registers this screen as the app's current page activity.
		app.webActivity = this;
		// 0 when the extra is missing; topUrl indexes AppConfig.tabUrls with it in tab mode.
		tabIndex = getIntent().getIntExtra("tab_index", 0);

		// 画面の向き (SCREEN_ORIENTATION_PORTRAIT = portraitEnabled, SCREEN_ORIENTATION_LANDSCAPE = landscapeEnabled)
		if (AppConfig.portraitEnabled && AppConfig.landscapeEnabled) {
			// Both orientations allowed: follow the sensor. Landscape only: landscape. Otherwise,
			// including when neither flag is set: portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (AppConfig.landscapeEnabled) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Root view that reports soft keyboard changes; KeyboardShownTracker turns them into
		// app.keyboardShown.
		DetectableKeyboardEventLayout baseLayout = new DetectableKeyboardEventLayout(this);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		baseLayout.setKeyboardListener(new KeyboardShownTracker(this));
		// Height 0 with weight 1 gives rootLayout all the height that the WRAP_CONTENT toolbar
		// below leaves free.
		rootLayout = new RelativeLayout(this);
		baseLayout.addView(rootLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

		webView = new WebView(this);
		WebSettings settings = webView.getSettings();
		// JavaScript must be on, because every plugin answer arrives as a javascript: URL.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setAllowFileAccess(true);
		// WEBVIEW_USER_AGENT (customUserAgent)、なければ標準の UA (defaultUserAgent) に識別子を付ける
		settings.setUserAgentString((AppConfig.customUserAgent != null ? AppConfig.customUserAgent
				: AppConfig.defaultUserAgent) + AppConfig.userAgentSuffix);
		// MEDIA_PLAYBACK_REQUIRES_USER_ACTION
		settings.setMediaPlaybackRequiresUserGesture(AppConfig.mediaPlaybackRequiresUserAction);
		webView.setWebViewClient(new WebActivityClient(this));
		webView.setWebChromeClient(new WebChromeClientImpl(this));
		// ブラウザ画面 (webView プラグインが extra "url" で開く): ツールバーを出し、引っ張ると読み込み直す (CacheClearListener)
		String pageUrl = getIntent().getStringExtra("url");
		// Defaults to rootLayout; with a url extra, the WebView goes inside the pull-to-refresh
		// view instead.
		ViewGroup webParent = rootLayout;
		if (pageUrl != null) {
			pulltorefresh.PullToRefreshView refreshView = new pulltorefresh.PullToRefreshView(this);
			refreshView.setOnRefreshListener(new CacheClearListener(this));
			rootLayout.addView(refreshView, new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			webParent = refreshView;
		}
		webParent.addView(webView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		overlayView = new RelativeLayout(this);
		// Half-transparent black (ARGB alpha 0x80).
		overlayView.setBackgroundColor(0x80000000);
		// A clickable view consumes touches, so the page under a visible overlay receives none.
		overlayView.setClickable(true);
		overlayText = new TextView(this);
		overlayText.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		((RelativeLayout) overlayView).addView(overlayText, textParams);
		overlayView.setVisibility(View.GONE);
		// Added after the WebView, so it is drawn above the page whenever it is visible.
		rootLayout.addView(overlayView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout toolbar = new LinearLayout(this);
		toolbar.setGravity(Gravity.CENTER_VERTICAL);
		// back, forward, reload and stop are kept in fields for later enabling; the close and Exit
		// buttons are not touched after creation.
		backButton = addToolButton(toolbar, "<", new BackClickListener(this));
		forwardButton = addToolButton(toolbar, ">", new ForwardClickListener(this));
		reloadButton = addToolButton(toolbar, "Reload", new ReloadClickListener(this));
		stopButton = addToolButton(toolbar, "Stop", new StopLoadingClickListener(this));
		addToolButton(toolbar, getString(R.string.LabelClose), new ClosePageClickListener(this));
		addToolButton(toolbar, "Exit", new ExitClickListener(this));
		progressView = new ProgressBar(this);
		progressView.setVisibility(View.GONE);
		toolbar.addView(progressView);
		// Shown only for the browser screen, that is, when a url extra was given.
		toolbar.setVisibility(pageUrl != null ? View.VISIBLE : View.GONE);
		baseLayout.addView(toolbar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(baseLayout);
		// A url extra opens that page directly; otherwise the tab's start page is used, and it may
		// be deferred until the contents exist.
		if (pageUrl != null) {
			loadUrl(pageUrl);
		} else {
			startLoading();
		}
	}

	private View addToolButton(LinearLayout toolbar, String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		// 6つのボタンが画面の幅に収まるよう等分する
		toolbar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		// Returned so onCreate can keep the button for later enabling and alpha changes.
		return button;
	}

	/** 戻るキー: 履歴があれば戻る (WEBVIEW_HARDWARE_BACK_BUTTON)、なければ終了確認 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// Going back is a navigation, so page state is reset first, as prepareLoad does for new
		// URLs.
		if (AppConfig.backButtonEnabled && webView.canGoBack()) {
			pageLoaded = false;
			resetState();
			webView.goBack();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(R.string.LabelConfirmation)
					.setPositiveButton(R.string.LabelButtonYes, new FinishDialogClickListener(this))
					.setNegativeButton(R.string.LabelButtonCancel, new NoOpDialogClickListener(this))
					.show();
		}
		// Back is always consumed here, so the system never finishes the activity on its own.
		return true;
	}

	/** CaptureOverlay が上書きする */
	public void onOverlayReady() {
	}

	/** タグ付きボタン (TagClickListener) の押下: スライドメニューの項目 (タグ = 番号) の url を開く */
	static void onTaggedButtonClick(WebActivity activity, Integer tag) {
		// tag is the item's index in AppConfig.menuItems, set by buildSlideMenu; a URL outside the
		// default scope is silently ignored.
		String url = activity.contentsUrl(AppConfig.menuItems.optJSONObject(tag).optString("url"));
		if (activity.isUrlAllowedInScope(url, Scope.SCOPE_DEFAULT)) {
			activity.loadUrl(url);
		}
	}

	// ■■■■■■■■■■■■■■■■■■■■ 読み込み (StoreActivity / タブから) ■■■■■■■■■■■■■■■■■■■■

	/** このタブの開始ページ: タブモードではタブのURL、なければ NATIVE_TAB_DEFAULT_URL、なければ index.html */
	String topUrl() {
		String page = AppConfig.startPage;
		if (AppConfig.tabVisibleFlag && AppConfig.tabUrls[tabIndex] != null) {
			page = AppConfig.tabUrls[tabIndex];
		}
		if (page == null || page.length() == 0) {
			page = "index.html";
		}
		return contentsUrl(page);
	}

	/** 開始ページを読み込む。コンテンツがまだなければ保留 (startPagePending) */
	void startLoading() {
		String url = topUrl();
		// Only file: URLs can be pending: a missing file defers loading, while an http(s) start
		// page always loads at once.
		startPagePending = url.startsWith("file:") && !new File(Uri.parse(url).getPath()).exists();
		if (!startPagePending) {
			loadTop();
		}
	}

	/** 既存コンテンツの表示: 開始ページが保留なら読み込む */
	void loadContents() {
		// Does nothing when startLoading has already loaded the page.
		if (startPagePending) {
			loadTop();
		}
	}

	/** 開始ページを読み込み、それまでの履歴を消す。起動時のカスタムスキームの url が先 */
	void loadTop() {
		String url = null;
		// The url query parameter of the custom-scheme launch URL replaces the start page, but
		// only if it passes the checks below.
		if (app.currentUrl != null) {
			try {
				url = Uri.parse(app.currentUrl).getQueryParameter("url");
			} catch (Exception e) {
			}
			// Cleared before validation, so a launch URL is used at most once, even when it is
			// rejected.
			app.currentUrl = null;
			if (url != null && url.startsWith("local://")) {
				url = "file://" + resolveLocalPath(url.substring("local://".length()));
			} else if (!UriUtils.isHttpUrl(url)) {
				url = null;
			}
			if (url != null && !isUrlAllowedInScope(url, Scope.SCOPE_LAUNCH_URL)) {
				url = null;
			}
		}
		if (url == null) {
			url = topUrl();
		}
		// Cleared so that a later loadContents does not load the start page a second time.
		startPagePending = false;
		clearHistoryOnLoad = true;
		loadUrl(url);
	}

	/** 新しいコンテンツの展開後 */
	void refresh() {
		// true also deletes the disk cache, so pages of the replaced contents are not served from
		// it.
		webView.clearCache(true);
		// Checks again whether the start page file exists before loading it.
		startLoading();
	}

	void reload() {
		pageLoaded = false;
		resetState();
		webView.reload();
	}

	/** 自動リロードのタブが選ばれた時: 読み込み済みのページがあれば */
	boolean isReloadNeeded() {
		// A pending tab has nothing loaded yet, so a reload would have no page to reload.
		return !startPagePending;
	}

	void loadUrl(String url) {
		loadingFromHistory = false;
		// Resets page state before every load, so the old page's watches, sockets and media stop
		// first.
		prepareLoad();
		webView.loadUrl(url);
	}

	/** タブの作り直しの前: 同じタブの Activity は作り直し後も使われるので、WebView は残してページだけ外す */
	void releaseWebView() {
		webView.stopLoading();
		// Loading about:blank unloads the page and its scripts while keeping the WebView for
		// reuse.
		webView.loadUrl("about:blank");
	}

	void pauseWebView() {
		// pauseTimers acts on every WebView in the process, so each pause must be matched by
		// resumeWebView.
		webView.onPause();
		webView.pauseTimers();
	}

	void resumeWebView() {
		webView.onResume();
		webView.resumeTimers();
	}

	// ■■■■■■■■■■■■■■■■■■■■ ページ遷移 (WebActivityClient / ツールバー) ■■■■■■■■■■■■■■■■■■■■

	/** URL の横取り: 横取りする URL はない */
	boolean callIPlay(String url, WebView view) {
		return false;
	}

	/** whitelist.xml のその範囲の規則で許されるか */
	boolean isUrlAllowedInScope(String url, Scope scope) {
		return WhitelistPolicy.getInstance().isUrlAllowedForScope(url, scope);
	}

	/** local://HOST/PATH の HOST/PATH をコンテンツのファイルパスにする */
	String resolveLocalPath(String hostAndPath) {
		// Example: "shop/a.html" becomes "<files dir>/contents/web/shop/a.html"; the argument is
		// appended as it is.
		return getFilesDir().toString() + "/contents/web/" + hostAndPath;
	}

	/** ページ遷移の前 */
	void prepareLoad() {
		pageLoaded = false;
		resetState();
	}

	/** ページの状態を戻す (遷移・終了の前)。新しいページはもう一度初期化する */
	void resetState() {
		// initialized and initState go back to zero, so the next page must call applicanInit
		// again.
		initialized = false;
		initState = 0;
		stopWatches();
		if (webSocket != null) webSocket.close();
		// Goes through the plugin's close action, so bluetoothClosing is set before the sockets
		// are closed.
		bluetooth("close", null, 0);
		// Releases every sound and removes any video layer.
		releaseMedia();
	}

	/** ブラウザ画面を閉じる */
	void closePage() {
		// State is reset before finish, so the page's watches and sockets end with the screen.
		resetState();
		finish();
	}

	/** 戻る・進むボタンを履歴に合わせる */
	void updateToolbar() {
		// Directions without history are disabled and drawn at half opacity.
		backButton.setEnabled(webView.canGoBack());
		setViewAlpha(backButton, webView.canGoBack() ? 1.f : 0.5f);
		forwardButton.setEnabled(webView.canGoForward());
		setViewAlpha(forwardButton, webView.canGoForward() ? 1.f : 0.5f);
	}

	void setViewAlpha(View view, float alpha) {
		view.setAlpha(alpha);
	}

	// ■■■■■■■■■■■■■■■■■■■■ JavaScript ■■■■■■■■■■■■■■■■■■■■

	/** javascript: URL をページで実行する。どのスレッドからでもよい (UI スレッドへ post) */
	void loadJavascript(String js) {
		// handler was created while the activity was constructed on the UI thread, so the URL is
		// loaded there whichever thread calls this.
		handler.post(new LoadUrlRunnable(this, js));
	}

	/** '...' の JavaScript 文字列に入れるためのエスケープ (英数字と " _-.,:" 以外はユニコードエスケープ) */
	static String escapeJavascript(String s) {
		// null yields an empty string, so callers can embed values that may be missing.
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
					|| ch == ' ' || ch == '_' || ch == '-' || ch == '.' || ch == ',' || ch == ':') {
				sb.append(ch);
			} else {
				sb.append(String.format("\\u%04x", (int) ch));
			}
		}
		return sb.toString();
	}

	// ■■■■■■■■■■■■■■■■■■■■ SurfaceHolder.Callback (file: の動画) ■■■■■■■■■■■■■■■■■■■■

	/** WebActivityClient が videoPath の SurfaceView を出した: 面ができたら再生する (VideoLayoutPreparedListener) */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// A new player for each surface; prepareAsync keeps preparation off the UI thread, and
			// VideoLayoutPreparedListener is called when the player is ready.
			videoPlayer = new MediaPlayer();
			videoPlayer.setDisplay(holder);
			videoPlayer.setDataSource(videoPath);
			videoPlayer.setOnPreparedListener(new VideoLayoutPreparedListener(this));
			videoPlayer.prepareAsync();
		} catch (Exception e) {
			// Errors are only traced; the page receives no answer.
			app.trace("surfaceCreated: " + e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (videoPlayer != null) {
			// The surface is gone, so the player bound to it is released and the field is cleared
			// for closeVideo.
			videoPlayer.release();
			videoPlayer = null;
		}
	}

	// ■■■■■■■■■■■■■■■■■■■■ プラグイン (applican-api://TYPE/ACTION/JSON#callbackId_N) ■■■■■■■■■■■■■■■■■■■■
	// 処理のない種類は JsCallbackDispatcher で失敗を返す: applican._failCallback(id, {code:1})

	// センサー: onSensorChanged が値を持ち、Timer (AccelerometerPollTask / CompassPollTask) が間隔ごとに送る
	SensorManager sensorManager;
	Timer accelerometerTimer;
	Timer compassTimer;
	ShakeSensorListener shakeListener;
	// 位置情報: 1回の取得。fix は onLocationChanged、来なければ GeolocationTimeoutTask
	LocationManager locationManager;
	/**
	 * Non-null only between getCurrentPosition and stopLocationUpdates.
	 */
	Timer geolocationTimer;

	/** watchHeading {frequency: ミリ秒} */
	void compass(String action, JSONObject json) {
		if (action.equals("watchHeading")) {
			// For TYPE_ORIENTATION, values[0] is the azimuth in degrees, which onSensorChanged
			// stores as the heading.
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
					SensorManager.SENSOR_DELAY_UI);
			// Cancels any earlier timer, so calling watchHeading again changes the interval
			// instead of adding a second timer.
			cancelTimer(compassTimer);
			compassTimer = new Timer();
			// First poll at once, then every frequency milliseconds; 100 when json or the key is
			// missing.
			compassTimer.schedule(new CompassPollTask(this), 0, json != null ? json.optLong("frequency", 100) : 100);
		} else {
			// 0 is passed because this plugin method receives no callback id.
			JsCallbackDispatcher.getInstance().dispatch(this, 0);
		}
	}

	/** watchAcceleration {frequency: ミリ秒}、watchShake */
	void accelerometer(String action, JSONObject json) {
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (action.equals("watchAcceleration")) {
			// This activity is the acceleration listener; onSensorChanged tells the two sensors
			// apart by type.
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
			cancelTimer(accelerometerTimer);
			accelerometerTimer = new Timer();
			accelerometerTimer.schedule(new AccelerometerPollTask(this), 0, json != null ? json.optLong("frequency", 100) : 100);
		} else if (action.equals("watchShake")) {
			// Registered at most once per page; stopWatches unregisters it and sets it back to
			// null.
			if (shakeListener == null) {
				shakeListener = new ShakeSensorListener(this);
				// SENSOR_DELAY_GAME delivers samples faster than the SENSOR_DELAY_UI used for
				// polling.
				sensorManager.registerListener(shakeListener, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		} else {
			JsCallbackDispatcher.getInstance().dispatch(this, 0);
		}
	}

	/** getCurrentPosition {timeout: ミリ秒, enableHighAccuracy: GPS を使う} */
	void geolocation(String action, JSONObject json) {
		if (action.equals("getCurrentPosition")) {
			// A new request replaces any earlier one and its timeout.
			stopLocationUpdates();
			locationReceived = false;
			locationRequestState = 1;
			// The timeout is scheduled before updates are requested, so a provider error still
			// ends in the timeout answer; the default is 10000 ms.
			geolocationTimer = new Timer();
			geolocationTimer.schedule(new GeolocationTimeoutTask(this), json != null ? json.optLong("timeout", 10000) : 10000);
			try {
				locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				// enableHighAccuracy selects GPS, otherwise the network provider is used; minTime
				// and minDistance of 0 deliver the first fix as soon as it exists.
				locationManager.requestLocationUpdates(json != null && json.optBoolean("enableHighAccuracy")
						? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, 0, 0, this);
			} catch (Exception e) {
				// provider がない・権限がない: タイムアウトで答える
				app.trace("getCurrentPosition: " + e);
			}
		} else {
			JsCallbackDispatcher.getInstance().dispatch(this, 0);
		}
	}

	/** 加速度 (TYPE_ACCELEROMETER) と方位 (TYPE_ORIENTATION) の最新値。偏角は求めないので trueHeading も磁北の値 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Apart from the accelerometer, only the orientation sensor is registered with this
		// listener, so every other event is treated as a heading.
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			accelerationX = event.values[0];
			accelerationY = event.values[1];
			accelerationZ = event.values[2];
			// Uses System.currentTimeMillis, not the event's own timestamp.
			accelerationTimestamp = System.currentTimeMillis();
		} else {
			magneticHeading = event.values[0];
			trueHeading = event.values[0];
			headingTimestamp = System.currentTimeMillis();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/** 位置: 緯度, 経度, 高度, 精度, 方角, 速度, 時刻 */
	@Override
	public void onLocationChanged(Location location) {
		// The first fix answers the request, so updates and the timeout are stopped here.
		locationReceived = true;
		stopLocationUpdates();
		locationRequestState = 0;
		loadJavascript("javascript:applican.geolocation._getCurrentPositionSuccess(" + location.getLatitude() + ", "
				+ location.getLongitude() + ", " + location.getAltitude() + ", " + location.getAccuracy() + ", "
				+ location.getBearing() + ", " + location.getSpeed() + ", " + location.getTime() + ");");
	}

	// API 29 以前の端末では LocationListener のこの3つに既定の実装がない
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	/** 位置の更新とタイムアウトを止める */
	void stopLocationUpdates() {
		cancelTimer(geolocationTimer);
		// Nulled so that the next getCurrentPosition starts without a stale timer.
		geolocationTimer = null;
		if (locationManager != null) {
			// removeUpdates(this) removes every location request this listener holds.
			locationManager.removeUpdates(this);
		}
	}

	private static void cancelTimer(Timer timer) {
		if (timer != null) {
			// Timer.cancel has no effect on a timer that is already cancelled, so this can run
			// repeatedly.
			timer.cancel();
		}
	}

	/** ページが始めた監視 (センサー・位置・電池・接続) を止める (resetState) */
	void stopWatches() {
		if (sensorManager != null) {
			// unregisterListener(this) removes both the accelerometer and the orientation
			// registrations.
			sensorManager.unregisterListener(this);
			if (shakeListener != null) {
				sensorManager.unregisterListener(shakeListener);
			}
		}
		shakeListener = null;
		cancelTimer(accelerometerTimer);
		cancelTimer(compassTimer);
		accelerometerTimer = compassTimer = null;
		accelerationTimestamp = 0;
		// Back to the no-value mark, so no heading is reported before a new reading arrives.
		magneticHeading = -1.0f;
		stopLocationUpdates();
		locationRequestState = 0;
		// Null-checked and then cleared, because a receiver may be unregistered only once.
		if (batteryReceiver != null) {
			unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
		}
		cancelTimer(connectionTimer);
		connectionTimer = null;
		lastConnectionType = null;
		connectionCheckCount = 0;
	}

	// バーコード (ZXingActivity)・撮影画面 (CaptureOverlay)・カメラの結果は onActivityResult で答える
	static final int REQUEST_BARCODE = 11;
	/**
	 * onActivityResult uses these codes to tell which screen answered: 11 barcode, 12 capture, 13
	 * camera, 21 list.
	 */
	static final int REQUEST_CAPTURE = 12;
	static final int REQUEST_CAMERA = 13;

	/** スキャン画面を開く: 読めた文字列は applican.barcode._scanSuccess('...')、キャンセルは _scanError() */
	void barcode(String action, JSONObject json) {
		startActivityForResult(new Intent(this, ZXingActivity.class), REQUEST_BARCODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_BARCODE) {
			if (resultCode == RESULT_OK) {
				// The scanned text is escaped before it goes inside the '...' literal.
				loadJavascript("javascript:applican.barcode._scanSuccess('"
						+ escapeJavascript(data.getStringExtra("barcode_result")) + "');");
			} else {
				loadJavascript("javascript:applican.barcode._scanError();");
			}
		} else if (requestCode == REQUEST_CAPTURE) {
			if (resultCode == RESULT_OK) {
				// CaptureMethod is 0 when the extra is missing.
				loadJavascript("javascript:applican._successCallback(" + captureCallbackId + ", {method:"
						+ data.getIntExtra("CaptureMethod", 0) + ", result:'"
						+ escapeJavascript(data.getStringExtra("CaptureJSON")) + "'});");
			} else {
				// Capture and list answers both use ids stored when their screens opened, so only
				// one result of each kind can be outstanding.
				loadJavascript("javascript:applican._failCallback(" + captureCallbackId + ", {code:0});");
			}
		} else if (requestCode == REQUEST_LIST) {
			if (resultCode == RESULT_OK) {
				loadJavascript("javascript:applican._successCallback(" + listCallbackId + ", '"
						+ escapeJavascript(data.getStringExtra("value")) + "');");
			} else {
				loadJavascript("javascript:applican._failCallback(" + listCallbackId + ", {code:0});");
			}
		} else if (requestCode == REQUEST_CAMERA) {
			if (resultCode != RESULT_OK) {
				loadJavascript("javascript:applican.camera._takePictureError();");
				return;
			}
			// Camera apps given EXTRA_OUTPUT may return no data, so the URI prepared in camera()
			// is kept unless a picked image's URI arrives.
			if (data != null && data.getData() != null) {
				pictureUri = data.getData();
			}
			if (uploadUrl == null) {
				loadJavascript("javascript:applican.camera._takePictureSuccess('"
						+ escapeJavascript(pictureUri.toString()) + "');");
			} else {
				// The dialog stays up until hideProgress dismisses it.
				uploadProgress = ProgressDialog.show(this, "", getString(R.string.LabelConnecting));
				new PhotoUploadThread(this, deleteSource).start();
			}
		}
	}

	// 電池・接続の通知 (prepareInit で始め、stopWatches で止める)
	BatteryReceiver batteryReceiver;
	Timer connectionTimer;

	/** applicanInit: DeviceInfoThread が prepareInit のあと applican._applicanInitSuccess({...}) を送る */
	void applican(String action, JSONObject json) {
		if (action.equals("applicanInit")) {
			// Both flags are set before the thread starts, so they are already true while it runs.
			initState = 1;
			app.initialized = true;
			new DeviceInfoThread(this).start();
		} else {
			JsCallbackDispatcher.getInstance().dispatch(this, 0);
		}
	}

	/** 初期化の準備 (DeviceInfoThread、UI スレッドの外): 電池の通知と接続の確認 (1秒ごと) を始める */
	void prepareInit() {
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		batteryReceiver = new BatteryReceiver(this);
		// ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current state at registration
		// instead of waiting for a change.
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		connectionTimer = new Timer();
		// First check at once, then every 1000 ms until stopWatches cancels the timer.
		connectionTimer.schedule(new ConnectionCheckTask(this), 0, 1000);
	}

	void device(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	/** PhotoUploadThread: 送る前に元の写真を消す */
	boolean deleteSource;
	/** 写真の送信中の表示 (hideProgress で消す) */
	ProgressDialog uploadProgress;

	/**
	 * takePicture: カメラで撮る、getPicture: ライブラリから選ぶ。{uploadUrl, uploadParamName (既定 "file"), deleteSource}
	 * uploadUrl があれば PhotoUploadThread で送り、"OK" で始まる答えを applican.camera._takePictureSuccess('答え')、
	 * なければ写真の URI を _takePictureSuccess('URI') で返す。キャンセル・送信の失敗は _takePictureError()
	 */
	void camera(String action, JSONObject json, String optionText) {
		if (json == null) {
			// Missing options act as an empty object: no upload, parameter name "file", and the
			// source photo is kept.
			json = new JSONObject();
		}
		// The null default keeps a missing uploadUrl null instead of turning it into an empty
		// string.
		uploadUrl = json.optString("uploadUrl", null);
		uploadParamName = json.optString("uploadParamName", "file");
		deleteSource = json.optBoolean("deleteSource");
		Intent intent;
		if (action.equals("getPicture")) {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		} else {
			// Any action other than getPicture takes a photo: an empty MediaStore row is inserted
			// first, and its URI is given to the camera as the output.
			pictureUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
		}
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	void hideProgress() {
		// Valid only after a camera result has started an upload, because uploadProgress is set
		// there.
		uploadProgress.dismiss();
	}

	/** 写真の EXIF の向き (度) */
	int getImageRotation(String path) {
		try {
			// Mirrored and other orientations fall through to 0, as does a read error.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (IOException e) {
			app.trace("getImageRotation: " + e);
		}
		return 0;
	}

	/** 写真を maxWidth x maxHeight に収まるよう縮小して読み、rotate 度回す */
	Bitmap loadScaledBitmap(File file, int maxWidth, int maxHeight, int rotate) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), options);
		options.inSampleSize = 1;
		// Doubles inSampleSize as long as the next doubling would still leave a side at or above
		// its limit. Example: 4000x3000 into 1000x1000: 4000/2 and 4000/4 still reach 1000, while
		// 4000/8 = 500 and 3000/8 = 375 do not, so inSampleSize is 4 and the decode is 1000x750.
		while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
				|| options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		// Capped at 1, so small photos are never enlarged; for the 1000x750 decode the scale is
		// min(1, 1, 1.33) = 1.
		float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// Rotation comes after scaling, so the limits apply to the unrotated sides.
		matrix.postRotate(rotate);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * alert: {title, message, button (既定 "OK")} → applican.notification._alertSuccess()、
	 * confirm: {title, message, buttons (ラベルの配列、3つまで。既定 ["OK", "Cancel"])} → _confirmSuccess(押したボタンの番号 1〜3)、
	 * beep: {count (鳴らす回数、既定 1)}、vibrate: {time (ミリ秒、既定 500)}
	 */
	void notification(String action, JSONObject json) {
		if (json == null) {
			json = new JSONObject();
		}
		if (action.equals("alert") || action.equals("confirm")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(json.optString("title"))
					.setMessage(json.optString("message"));
			if (action.equals("alert")) {
				builder.setPositiveButton(json.optString("button", "OK"), new AlertOkClickListener(this));
			} else {
				// Labels map to positive (button 1), negative (2) and neutral (3); a one-label
				// array shows only the positive button.
				JSONArray buttons = json.optJSONArray("buttons");
				if (buttons == null) {
					buttons = new JSONArray().put("OK").put("Cancel");
				}
				builder.setPositiveButton(buttons.optString(0), new ConfirmOneClickListener(this));
				if (buttons.length() > 1) {
					builder.setNegativeButton(buttons.optString(1), new ConfirmTwoClickListener(this));
				}
				if (buttons.length() > 2) {
					builder.setNeutralButton(buttons.optString(2), new ConfirmIndexClickListener(this, 3));
				}
			}
			builder.show();
		} else if (action.equals("beep")) {
			// Beeps run on their own thread; count defaults to 1.
			new RingtoneThread(this, json.optInt("count", 1)).start();
		} else if (action.equals("vibrate")) {
			((android.os.Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(json.optLong("time", 500));
		} else {
			JsCallbackDispatcher.getInstance().dispatch(this, 0);
		}
	}

	/**
	 * schedule: {alertId, fireDate (秒), alertBody, uri, repeatInterval ("minute" / "hour" / "day" / "week" / "month" / "year"、
	 * なければ1回)} を設定 "localNotification" に入れ (同じ alertId は置き換え)、fireDate に NotificationReceiver へのアラームをかける。
	 * cancel: {alertId} のアラームと設定を消す
	 */
	void localNotification(String action, JSONObject json) {
		// Any other action gets the standard failure with callback id 0.
		if (!action.equals("schedule") && !action.equals("cancel")) {
			JsCallbackDispatcher.getInstance().dispatch(this, 0);
			return;
		}
		try {
			// A missing alertId, or null json, throws here and ends in the catch with only a
			// trace.
			int alertId = json.getInt("alertId");
			String alertBody = json.optString("alertBody");
			String uri = json.optString("uri");
			String stored = jp.lantemex.DialogUtils.readPreference(this, "localNotification");
			// Example: stored [{alertId:1}, {alertId:2}] with alertId 2 keeps only [{alertId:1}];
			// schedule then appends the new entry for 2.
			JSONArray entries = stored != null && stored.length() > 0 ? new JSONArray(stored) : new JSONArray();
			JSONArray kept = new JSONArray();
			for (int i = 0; i < entries.length(); i++) {
				if (entries.getJSONObject(i).getInt("alertId") != alertId) {
					kept.put(entries.getJSONObject(i));
				}
			}
			// 前のアラームの PendingIntent を消しておくと、作り直した PendingIntent が新しい本文と URI を持つ
			android.app.AlarmManager alarmManager = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
			android.app.PendingIntent pendingIntent = com.telrirex.premium.appli.lien.NotificationReceiver.buildAlertIntent(this, alertId, alertBody, uri);
			// Runs for both actions, so schedule also removes the earlier alarm for this id before
			// setting its own.
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
			if (action.equals("schedule")) {
				int fireDate = json.getInt("fireDate");
				kept.put(new JSONObject().put("alertId", alertId).put("fireDate", fireDate).put("alertBody", alertBody)
						.put("uri", uri).put("repeatInterval", json.optString("repeatInterval")));
				// fireDate is in seconds; 1000L widens to long first, because any value above
				// 2147483 seconds would overflow an int after multiplying by 1000.
				alarmManager.set(android.app.AlarmManager.RTC_WAKEUP, fireDate * 1000L,
						com.telrirex.premium.appli.lien.NotificationReceiver.buildAlertIntent(this, alertId, alertBody, uri));
			}
			// Written for both actions; for cancel, the list simply lacks the removed entry.
			jp.lantemex.DialogUtils.writePreference(this, "localNotification", kept.toString());
		} catch (Exception e) {
			app.trace("localNotification: " + e);
		}
	}

	/** read / write: filePath (と data)、download: source, target、upload: filePath, server ほか (UploadTask) */
	void file(String action, JSONObject json, int callbackId) {
		if (action.equals("read")) {
			new FileReadTask(this, callbackId, json).execute();
		} else if (action.equals("write")) {
			new FileWriteTask(this, callbackId, json).execute();
		} else if (action.equals("download")) {
			new CallbackDownloadTask(this, callbackId, json).execute();
		} else if (action.equals("upload")) {
			new UploadTask(this, callbackId, json).execute(new Integer[0]);
		} else {
			JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
		}
	}

	/**
	 * load: {id, src (ページからの相対でもよい)} を SoundLoadThread で読む: applican._successCallback(id, {"status":"success",
	 * "duration":ミリ秒}, true) と {"status":"status_change","code":1}、読めなければ _failCallback(id, {code:0, message})。
	 * play / pause / stop: {id} の音を操作し、load のコールバックへ status_change の code 2 (再生) / 3 (一時停止) / 4 (停止)。
	 * release: {id} の音を捨てる
	 */
	void media(String action, JSONObject json, int callbackId) {
		if (action.equals("load")) {
			// load needs no loaded sound, so it returns before the soundMap lookup.
			new SoundLoadThread(this, callbackId, json, soundBase).start();
			return;
		}
		SoundHolder sm = json == null ? null : soundMap.get(json.optInt("id"));
		// Missing json, an unknown id or a sound that is not ready all get the failure answer.
		if (sm == null || !sm.ready) {
			JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
		} else if (action.equals("play")) {
			sm.player.start();
			sm.playing = true;
			sm.paused = false;
			soundStatus(sm, 2);
		} else if (action.equals("pause")) {
			// Pausing a sound that is not playing does nothing and sends no status.
			if (sm.playing) {
				sm.player.pause();
				sm.playing = false;
				sm.paused = true;
				soundStatus(sm, 3);
			}
		} else if (action.equals("stop")) {
			if (sm.playing) {
				// Stop pauses only a playing sound, but always rewinds to 0, so the next play
				// starts from the beginning.
				sm.player.pause();
			}
			sm.player.seekTo(0);
			sm.playing = false;
			sm.paused = false;
			soundStatus(sm, 4);
		} else if (action.equals("release")) {
			sm.player.release();
			// The id is dropped, so later calls with it fail until a sound is loaded under it
			// again.
			soundMap.remove(json.optInt("id"));
		} else {
			JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
		}
	}

	/** 音の状態を、その音の load のコールバックへ (SoundLoadThread と同じ形) */
	void soundStatus(SoundHolder sm, int code) {
		loadJavascript("javascript:applican._successCallback(" + sm.callbackId + ", {\"status\":\"status_change\",\"code\":"
				+ code + "}, true);");
	}

	/** ページの音を捨て、動画を閉じる (resetState) */
	void releaseMedia() {
		for (SoundHolder sm : soundMap.values()) {
			if (sm.player != null) {
				sm.player.release();
			}
		}
		// After the map is cleared, calls with the old ids get the failure answer.
		soundMap.clear();
		closeVideo();
	}

	/** find: applican.contacts._findSuccess([...]) / save: _successCallback(id, null) か _failCallback(id, {code:20}) */
	void contacts(String action, JSONObject json, int callbackId) {
		if ("find".equals(action)) {
			new ContactSearchThread(this, json, callbackId).start();
		} else if ("save".equals(action)) {
			new ContactSaveThread(this, json, callbackId).start();
		} else {
			JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
		}
	}

	/** ページが URL エンコードした連絡先の値を戻す (失敗すると呼び出し側は元の値のまま) */
	String decodeValue(String value) throws java.io.UnsupportedEncodingException {
		return java.net.URLDecoder.decode(value, "UTF-8");
	}

	/** content:// の URI が指すファイルのパス (なければ null) */
	static String getPathFromUri(android.content.Context context, Uri uri) {
		// Asks only for the DATA column, which holds the file path in MediaStore.
		Cursor cursor = context.getContentResolver().query(uri, new String[] {android.provider.MediaStore.MediaColumns.DATA}, null, null, null);
		if (cursor == null) {
			return null;
		}
		try {
			// An empty result gives null, and the cursor is closed on every path.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	// 連絡先の種類名: 添字が Android の定数 (ContactsContract.CommonDataKinds の TYPE_* / PROTOCOL_*)。
	// 表にない名前は -1 (呼び出し側が CUSTOM とラベルにする)
	static final String[] PHONE_TYPES = {null, "home", "mobile", "work", "fax_work", "fax_home", "pager", "other",
			"callback", "car", "company_main", "isdn", "main", "other_fax", "radio", "telex", "tty_tdd",
			"work_mobile", "work_pager", "assistant", "mms"};
	static final String[] EMAIL_TYPES = {null, "home", "work", "other", "mobile"};
	static final String[] ADDRESS_TYPES = {null, "home", "work", "other"};
	static final String[] WEBSITE_TYPES = {null, "homepage", "blog", "profile", "home", "work", "ftp", "other"};
	/**
	 * No leading null: the instant-messaging protocol constants start at 0, so "aim" is 0.
	 */
	static final String[] IM_PROTOCOLS = {"aim", "msn", "yahoo", "skype", "qq", "google_talk", "icq", "jabber", "netmeeting"};
	static final String[] ORGANIZATION_TYPES = {null, "work", "other"};

	/**
	 * Linear search; null slots never match, so an unknown or null name returns -1. Example:
	 * typeOf(PHONE_TYPES, "mobile") = 2 and typeOf(EMAIL_TYPES, "fax") = -1.
	 */
	static int typeOf(String[] names, String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null && names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Out-of-range types give null, as does index 0 in the tables with a leading null. Example:
	 * nameOf(ADDRESS_TYPES, 2) = "work".
	 */
	static String nameOf(String[] names, int type) {
		return type >= 0 && type < names.length ? names[type] : null;
	}

	int getPhoneType(String type) {
		return typeOf(PHONE_TYPES, type);
	}

	String getPhoneTypeFromAndroid(int type) {
		return nameOf(PHONE_TYPES, type);
	}

	int getEmailType(String type) {
		return typeOf(EMAIL_TYPES, type);
	}

	String getEmailTypeFromAndroid(int type) {
		return nameOf(EMAIL_TYPES, type);
	}

	int getAddressType(String type) {
		return typeOf(ADDRESS_TYPES, type);
	}

	String getAddressTypeFromAndroid(int type) {
		return nameOf(ADDRESS_TYPES, type);
	}

	int getWebsiteType(String type) {
		return typeOf(WEBSITE_TYPES, type);
	}

	String getURLTypeFromAndroid(int type) {
		return nameOf(WEBSITE_TYPES, type);
	}

	int getImProtocol(String type) {
		return typeOf(IM_PROTOCOLS, type);
	}

	String getIMTypeFromAndroid(int type) {
		return nameOf(IM_PROTOCOLS, type);
	}

	int getOrganizationType(String type) {
		return typeOf(ORGANIZATION_TYPES, type);
	}

	String getOrganizeTypeFromAndroid(int type) {
		return nameOf(ORGANIZATION_TYPES, type);
	}

	void db(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void simpleStorage(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	/** show: 起動画像 (R.drawable.splash) を StoreActivity の全画面のオーバーレイに出す (タッチを通さない)、hide: 消す。答えはない */
	void splashscreen(String action, JSONObject json, int callbackId) {
		if (action.equals("show")) {
			// The image is decoded from resources again on every show.
			app.activity.showOverlayImage(BitmapFactory.decodeResource(getResources(), R.drawable.splash));
		} else if (action.equals("hide")) {
			app.activity.removeOverlayImage();
		} else {
			JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
		}
	}

	/**
	 * startTracking {trackingId, dispatchPeriod (秒)}、trackView {view}、sendEvent {category, action, label, value}、
	 * stopTracking: AppController の解析 (答えはない。開始前の trackView / sendEvent は送られない)
	 */
	void googleAnalytics(String action, JSONObject json, int callbackId) {
		if (json == null) {
			json = new JSONObject();
		}
		if (action.equals("startTracking")) {
			// dispatchPeriod defaults to 1800 seconds.
			app.startTracking(json.optString("trackingId"), json.optInt("dispatchPeriod", 1800));
		} else if (action.equals("trackView")) {
			app.trackView(json.optString("view"));
		} else if (action.equals("sendEvent")) {
			// label is null when absent; value is passed as a Long only when the key exists, and
			// as null otherwise.
			app.sendEvent(json.optString("category"), json.optString("action"), json.optString("label", null),
					json.has("value") ? Long.valueOf(json.optLong("value")) : null);
		} else if (action.equals("stopTracking")) {
			app.stopTracking();
		} else {
			JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
		}
	}

	/**
	 * show: ログ画面 (ConsoleActivity) を開く。ほかの action (log, error ...) は {message} を
	 * "action: message" の1行として app.pendingQueue に足す (答えはない)
	 */
	void console(String action, JSONObject json) {
		if (action.equals("show")) {
			startActivity(new Intent(this, ConsoleActivity.class));
			return;
		}
		String line = action + ": " + (json != null ? json.optString("message") : "");
		app.pendingQueue.add(line);
		app.trace(line);
	}

	// 一覧画面 (MyListActivity) の結果は onActivityResult で答える
	static final int REQUEST_LIST = 21;
	int listCallbackId;

	/**
	 * {title, items: [{title, subtitle, valuetitle, picture, value}], style (1-8), imageWidth, imageHeight}
	 * の一覧を開く。選んだ行は applican._successCallback(id, 'value')、戻るは _failCallback(id, {code:0})
	 */
	void list(String action, JSONObject json, int callbackId) {
		// Because the id is a single field, a second list call before the first answers takes over
		// its result.
		listCallbackId = callbackId;
		app.listItems = json.optJSONArray("items");
		app.listTitle = json.optString("title");
		app.listStyle = json.optInt("style", 1);
		app.listImageWidth = json.optInt("imageWidth", 50);
		app.listImageHeight = json.optInt("imageHeight", 50);
		startActivityForResult(new Intent(this, MyListActivity.class), REQUEST_LIST);
	}

	/**
	 * play: {src (ページからの相対でもよい), showControls} を全画面の videoView で再生する。終わると閉じて
	 * applican.video._playSuccess()、再生できなければ (長さがない) _playError('NOT_FOUND_ERR')
	 */
	void video(String action, JSONObject json, int callbackId) {
		if (!action.equals("play")) {
			JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
			return;
		}
		String src;
		try {
			src = json.getString("src");
			if (!(src.startsWith("http") || src.startsWith("file"))) {
				src = new URL(soundBase, src).toString();
			}
		} catch (Exception e) {
			// A missing src or an unresolvable base ends here, before any view is added.
			loadJavascript("javascript:applican.video._playError('NOT_FOUND_ERR');");
			return;
		}
		// Layers, back to front: a black full-size layout, a TouchBlockerView, and a centering
		// LinearLayout that holds the VideoView.
		videoLayout = new RelativeLayout(this);
		videoLayout.setBackgroundColor(Color.BLACK);
		rootLayout.addView(videoLayout, app.relativeParamsFloat(0.f, 0.f, app.baseWidth, app.baseHeight));
		videoLayout.addView(new jp.lantemex.TouchBlockerView(this), app.relativeParamsFloat(0.f, 0.f, app.baseWidth, app.baseHeight));
		LinearLayout ln = new LinearLayout(this);
		ln.setGravity(Gravity.CENTER);
		videoLayout.addView(ln, app.relativeParamsFloat(0.f, 0.f, app.baseWidth, app.baseHeight));
		videoView = new VideoView(this);
		ln.addView(videoView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		showVideoControls = json.optBoolean("showControls");
		if (showVideoControls) {
			mediaController = new MediaController(this);
			videoView.setMediaController(mediaController);
		}
		videoView.setOnPreparedListener(new VideoPreparedListener(this));
		videoView.setOnCompletionListener(new VideoCompletionListener(this));
		videoView.setVideoPath(src);
	}

	/** 動画の画面を閉じる (再生の終わり・resetState) */
	void closeVideo() {
		// Each part is null-checked, so this can run from resetState when no video is open.
		if (videoView != null) {
			videoView.stopPlayback();
			videoView = null;
		}
		if (videoPlayer != null) {
			videoPlayer.release();
			videoPlayer = null;
		}
		rootLayout.removeView(videoLayout);
		videoLayout = null;
	}

	void wifi(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void popinfo(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	/**
	 * show / hide: ソフトキーボードを出す・隠す。isShown: 今の状態 (DetectableKeyboardEventLayout が画面の高さの変化で知らせ、
	 * KeyboardShownTracker が app.keyboardShown に持つ) を applican._successCallback(id, true|false)
	 */
	void keyboard(String action, JSONObject json, int callbackId) {
		android.view.inputmethod.InputMethodManager imm =
				(android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (action.equals("show")) {
			// The WebView must have focus for showSoftInput to bring up the keyboard.
			webView.requestFocus();
			imm.showSoftInput(webView, 0);
		} else if (action.equals("hide")) {
			imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
		} else if (action.equals("isShown")) {
			// Answers from app.keyboardShown instead of asking the input method.
			loadJavascript("javascript:applican._successCallback(" + callbackId + ", " + app.keyboardShown + ");");
		} else {
			JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
		}
	}

	int captureCallbackId;

	/**
	 * 撮影画面 (CaptureOverlay) を開く。{overlayImage: 重ねる画像のパス, fillOverlay, keepAspectRatio: "true"/"yes",
	 * captureMode: "url" | "base64" | ほか (ライブラリへ保存)}。答えは applican._successCallback(id, {method:
	 * CaptureMethod (0 戻るキー, 1 ライブラリ, 2 パス, 3 base64), result: CaptureJSON})、撮れなければ _failCallback(id, {code:0})
	 */
	void capture(String action, JSONObject json, int callbackId) {
		// Stored for onActivityResult; only one capture result can be pending at a time.
		captureCallbackId = callbackId;
		if (json == null) {
			json = new JSONObject();
		}
		// All options go as strings; a missing key becomes an empty string through optString.
		startActivityForResult(new Intent(this, CaptureOverlay.class)
				.putExtra("OverlayImage", json.optString("overlayImage"))
				.putExtra("FillOverlay", json.optString("fillOverlay"))
				.putExtra("KeepAspectRatio", json.optString("keepAspectRatio"))
				.putExtra("CaptureMode", json.optString("captureMode")), REQUEST_CAPTURE);
	}

	void globalization(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	/**
	 * タブバー (StoreActivity。NATIVE_TAB_BAR の時だけ)。index はタブの番号 (1 から)。答えはない。
	 * select: {index} そのタブを選ぶ。navigate: {index, url} そのタブを選び url を開く (whitelist の launch_tab)。
	 * setBadge: {index, num} バッジに num (99 まで) を出す、0 以下で消す。setImages: {folder} タブの画像を
	 * コンテンツのそのフォルダの tab_btn_N_off.png / tab_btn_N_on.png / tab_badge_bg.png にする。
	 * refresh: 出ているオーバーレイ画像 (splashscreen/show) を前面に出し直す
	 */
	void tab(String action, JSONObject json, int callbackId) {
		StoreActivity store = app.activity;
		if (action.equals("select")) {
			store.navigateTab(json.optInt("index"), null, true);
		} else if (action.equals("navigate")) {
			String url = contentsUrl(json.optString("url"));
			// navigate needs the launch_tab scope; a refused URL is ignored without an answer.
			if (isUrlAllowedInScope(url, Scope.SCOPE_LAUNCH_TAB)) {
				store.navigateTab(json.optInt("index"), url, false);
			}
		} else if (action.equals("setBadge")) {
			store.setBadge(json.optInt("index"), json.optInt("num"));
		} else if (action.equals("setImages")) {
			store.updateTabImages(json.optString("folder"));
		} else if (action.equals("refresh")) {
			store.refreshTabBar();
		} else {
			JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
		}
	}

	/** ページが渡す URL: local://PATH と相対パスはコンテンツのファイル (開始ページ、tab/navigate、スライドメニューの項目) */
	String contentsUrl(String url) {
		if (url.startsWith("local://")) {
			url = url.substring("local://".length());
		} else if (Uri.parse(url).getScheme() != null) {
			return url;
		}
		return "file://" + resolveLocalPath(url);
	}

	/**
	 * loadBGM: {list: [{track (0〜3), src (ページからの相対でもよい)}]} → applican.gamesound._loadBGMSuccess() か
	 * _loadBGMError({code:N, message:''})、loadSE: {list: [{track (0〜11), src}]} → _loadSESuccess() / _loadSEError(...)
	 * (N: 1 読めない, 2 トラック番号が範囲外, 4 list がない)。ほかは StoreActivity.handleAudioCommand (答えなし):
	 * playBGM {track, loop}, stopBGM / pauseBGM {track}, setBGMVolume {track, volume (0〜100)}, stopAllBGM, releaseAllBGM,
	 * playSE / stopSE {track}, setSEVolume {track, volume}, stopAllSE, releaseAllSE
	 */
	void gamesound(String action, JSONObject json, int callbackId) {
		if (action.equals("loadBGM")) {
			new BgmLoadThread(this, json).start();
		} else if (action.equals("loadSE")) {
			new SeLoadThread(this, json).start();
		} else {
			app.activity.handleAudioCommand(action, json);
		}
	}

	/** get / post: url, timeout, headers, post, postFile (HttpRequestThread) */
	void http(String action, JSONObject json, int callbackId) {
		new HttpRequestThread(this, action, json, callbackId).start();
	}

	void appc(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	/**
	 * getProducts {productIds, productType}、makePurchase {productId, productType}、finishPurchase {purchaseId か receipt}、
	 * restorePurchase {productType}: StoreActivity.startAsyncCommand (PurchaseRequestThread) が課金サービスに問い合わせ、
	 * applican.purchase._ACTIONSuccess(...) / _ACTIONError({code, message}) で答える
	 */
	void purchase(String action, JSONObject json, int callbackId) {
		app.activity.startAsyncCommand(action, json, callbackId, this);
	}

	/** このページの WebSocket (open で作り、resetState で閉じる) */
	WebSocketBridge webSocket;

	/** open: url (whitelist の api 規則 applican.websocket.open)、send: data */
	void webSocket(String action, JSONObject json, int callbackId) {
		new WebSocketCommandThread(this, action, json, callbackId).start();
	}

	// WebSocketBridge から (ソケットのスレッド) ページへ
	void onSocketOpen() {
		loadJavascript("javascript:applican.webSocket._onOpen();");
	}

	void onSocketMessage(String message) {
		// The message is escaped, so quotes or line breaks in it cannot end the literal.
		loadJavascript("javascript:applican.webSocket._onMessage('" + escapeJavascript(message) + "');");
	}

	void onSocketClose(int code, String reason, boolean remote) {
		loadJavascript("javascript:applican.webSocket._onClose({code:" + code + ", reason:'"
				+ escapeJavascript(reason) + "', remote:" + remote + "});");
	}

	void onSocketError(Exception e) {
		loadJavascript("javascript:applican.webSocket._onError({code:'UNKNOWN_ERROR', message:'"
				+ escapeJavascript(e.toString()) + "'});");
	}

	/** スライドメニュー: AppConfig.menuItems の画像ボタンの横一列 (open で作る) */
	android.widget.HorizontalScrollView slideMenuView;

	/**
	 * NATIVE_SLIDE_MENU の時だけ (タブバーとは併用しない。ほかは _failCallback(id, {code:1}))。答えはない。
	 * open: メニューを NATIVE_SLIDE_MENU_POSITION (top / bottom) に出す。close: 隠す。
	 * setItems: {items: [{image (コンテンツ内の画像), url}]} を項目にして "slideMenuInfo" に保存する。
	 * 項目を押すとその url を開く (onTaggedButtonClick)
	 */
	void slideMenu(String action, JSONObject json, int callbackId) {
		// Without NATIVE_SLIDE_MENU, every action, including open, gets the failure answer.
		if (!AppConfig.slideEnabled) {
			JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
		} else if (action.equals("open")) {
			// Built on the first open; later opens reuse the same view.
			if (slideMenuView == null) {
				buildSlideMenu();
			}
			slideMenuView.setVisibility(View.VISIBLE);
			// bringToFront puts the menu above the WebView and any overlays added after it.
			slideMenuView.bringToFront();
		} else if (action.equals("close")) {
			if (slideMenuView != null) {
				slideMenuView.setVisibility(View.GONE);
			}
		} else if (action.equals("setItems")) {
			AppConfig.menuItems = json.optJSONArray("items");
			jp.lantemex.DialogUtils.writePreference(this, "slideMenuInfo", AppConfig.menuItems.toString());
			// Rebuilt only if the view exists; otherwise the next open builds it from the new
			// items.
			if (slideMenuView != null) {
				buildSlideMenu();
			}
		} else {
			JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
		}
	}

	/** メニューを AppConfig.menuItems から作り直す (出ているかはそのまま)。項目の幅 NATIVE_SLIDE_MENU_WIDTH、高さ NATIVE_SLIDE_MENU_HEIGHT */
	void buildSlideMenu() {
		// A first build starts hidden; a rebuild keeps whether the menu was shown.
		int visibility = slideMenuView == null ? View.GONE : slideMenuView.getVisibility();
		rootLayout.removeView(slideMenuView);
		slideMenuView = new android.widget.HorizontalScrollView(this);
		LinearLayout items = new LinearLayout(this);
		slideMenuView.addView(items);
		for (int i = 0; i < AppConfig.menuItems.length(); i++) {
			String image = resolveLocalPath(AppConfig.menuItems.optJSONObject(i).optString("image"));
			View button = new jp.lantemex.FileStateImageButton(this, image, image);
			// The index tag is what onTaggedButtonClick uses to find the item's url.
			button.setTag(i);
			button.setOnClickListener(new TagClickListener(this));
			items.addView(button, app.toScreen(AppConfig.slideMenuWidth), app.toScreen(AppConfig.slideMenuHeight));
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Any position other than "bottom" puts the menu at the top.
		params.addRule(AppConfig.slideMenuPosition.equals("bottom") ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
		slideMenuView.setVisibility(visibility);
		rootLayout.addView(slideMenuView, params);
	}

	/**
	 * discover / getBondedDevices / watchConnection / connect: address (BluetoothThread)、
	 * send: data (開いている接続へ)、close: 接続を閉じる (resetState からも)
	 */
	void bluetooth(String action, JSONObject json, int callbackId) {
		if (action.equals("discover") || action.equals("getBondedDevices")
				|| action.equals("watchConnection") || action.equals("connect")) {
			new BluetoothThread(this, action, json, callbackId).start();
		} else if (action.equals("send")) {
			try {
				// Without an open connection the stream is null, and the write ends only in a
				// trace.
				bluetoothOutputStream.write(json.getString("data").getBytes());
				bluetoothOutputStream.flush();
			} catch (Exception e) {
				app.trace(e.toString());
			}
		} else if (action.equals("close")) {
			// 開いている接続のスレッドは閉じたソケットで終わり、ページへは知らせない (bluetoothClosing)
			bluetoothClosing = bluetoothSocket != null || bluetoothServerSocket != null;
			// The flag is computed first, because closeBluetooth sets the socket fields to null.
			closeBluetooth();
		} else {
			JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
		}
	}

	/** ソケット・待ち受け・送信ストリームを閉じ、探索の受信をやめる */
	synchronized void closeBluetooth() {
		// Each close has its own try, so a failing close still lets the other closes and the field
		// clearing run.
		try {
			if (bluetoothOutputStream != null) bluetoothOutputStream.close();
		} catch (Exception e) {
		}
		try {
			if (bluetoothSocket != null) bluetoothSocket.close();
		} catch (Exception e) {
		}
		try {
			if (bluetoothServerSocket != null) bluetoothServerSocket.close();
		} catch (Exception e) {
		}
		bluetoothOutputStream = null;
		bluetoothSocket = null;
		bluetoothServerSocket = null;
		if (bluetoothReceiverRegistered) {
			// The flag is cleared first, so the receiver is unregistered at most once per
			// registration.
			bluetoothReceiverRegistered = false;
			unregisterReceiver(bluetoothReceiver);
		}
	}

	/**
	 * open: {url} をツールバー付きのブラウザ画面 (別の WebActivity) で開く (whitelist の launch_webview 規則、
	 * 許されなければ開かない)。答えはない。ツールバーの閉じる・Exit、#APP_WINDOW_CLOSE のリンクで閉じる
	 */
	void webView(String action, JSONObject json, int callbackId) {
		String url = json != null ? json.optString("url", null) : null;
		// A missing url or any other action gets the failure answer; a URL refused by
		// launch_webview gets no answer at all.
		if (!action.equals("open") || url == null) {
			JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
		} else if (isUrlAllowedInScope(url, Scope.SCOPE_LAUNCH_WEBVIEW)) {
			// The url extra makes the new WebActivity a browser screen with a toolbar and
			// pull-to-refresh.
			startActivity(new Intent(this, WebActivity.class).putExtra("url", url));
		}
	}

	/**
	 * open: {url} を外部アプリで開く (whitelist の launch_browser 規則)。答えはない。許されない・開けない時は
	 * LabelCannotLaunchtheapplication のダイアログ
	 */
	void launcher(String action, JSONObject json, int callbackId) {
		String url = json != null ? json.optString("url", null) : null;
		if (!action.equals("open") || url == null) {
			JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
			return;
		}
		if (isUrlAllowedInScope(url, Scope.SCOPE_LAUNCH_BROWSER)) {
			launchApp(url);
		} else {
			jp.lantemex.DialogUtils.showAlert(this, "Error", getString(R.string.LabelCannotLaunchtheapplication) + "\n" + url);
		}
	}

	/** url を外部アプリで開く (launcher、独自スキームのリンク)。開けなければ LabelCannotLaunchtheapplication のダイアログ */
	void launchApp(String url) {
		try {
			jp.lantemex.DialogUtils.launchUrl(this, url);
			// Set only after the launch call returns without throwing.
			mediaLaunched = true;
		} catch (Exception e) {
			jp.lantemex.DialogUtils.showAlert(this, "Error", getString(R.string.LabelCannotLaunchtheapplication) + "\n" + url);
		}
	}

	/** download: source (URL) を target (パス) へ、unzip: source (zip) を target (フォルダ) へ展開 */
	void utilities(String action, JSONObject json) {
		final String source = json.optString("source");
		final String target = json.optString("target");
		if (action.equals("download")) {
			// An anonymous subclass turns the task's result into the page answer.
			new PercentProgressDownloadTask(this) {
				@Override
				protected void onFileDownloaded(String path) {
					// A non-empty path is success; a cancellation (null) and an error ("") both
					// answer _downloadError.
					if (path != null && path.length() > 0) {
						loadJavascript("javascript:applican.utilities._downloadSuccess('" + escapeJavascript(path) + "');");
					} else {
						loadJavascript("javascript:applican.utilities._downloadError();");
					}
				}
			}.execute(new String[] { source, target });
		} else if (action.equals("unzip")) {
			// Extraction runs on a plain thread; loadJavascript posts the answer back to the UI
			// thread.
			new Thread() {
				@Override
				public void run() {
					UnzipErrorCode error = UnzipErrorCode.ERROR_UNZIP_NO_ERROR;
					// Empty paths, or a source that is not an existing file, are refused before
					// any extraction.
					if (source.length() == 0 || target.length() == 0 || !new File(source).isFile()) {
						error = UnzipErrorCode.ERROR_UNZIP_INVALID_PATHS;
					} else {
						try {
							ZipExtractor.unzip(new File(source), new File(target));
						} catch (Exception e) {
							app.trace(e.toString());
							error = UnzipErrorCode.ERROR_UNZIP_UNZIP_ERROR;
						}
					}
					if (error == UnzipErrorCode.ERROR_UNZIP_NO_ERROR) {
						loadJavascript("javascript:applican.utilities._unzipSuccess();");
					} else {
						loadJavascript("javascript:applican.utilities._unzipError({code:" + error.code + "});");
					}
				}
			}.start();
		} else {
			JsCallbackDispatcher.getInstance().dispatch(this, 0);
		}
	}

	// ■■■■■■■■■■■■■■■■■■■■ プラグインここまで ■■■■■■■■■■■■■■■■■■■■
}
