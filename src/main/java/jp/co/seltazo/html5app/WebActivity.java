package jp.co.seltazo.html5app;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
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
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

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
public class WebActivity extends Activity implements SurfaceHolder.Callback {

	// ■■■■■■■■■■■■■■■■■■■■ 共通 ■■■■■■■■■■■■■■■■■■■■

	/** この画面自身 (Context / Activity / SurfaceHolder.Callback として渡す) */
	final WebActivity instance = this;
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
	Indicator loadingIndicator;
	Indicator overlayController;

	// 文字付きオーバーレイ (ShowTextRunnable / HideOverlayRunnable2)
	View overlayView;
	TextView overlayText;

	/** 開始ページがまだ読み込まれていない (コンテンツ待ち) */
	boolean onLoad;
	boolean backMode;
	boolean pageLoaded;
	boolean refreshRequested;
	/** 次の読み込み完了で履歴を消す */
	boolean clearHistoryOnLoad;
	boolean loadError;
	boolean loadingFromHistory;
	/** 外部アプリ・プレイヤーを起動した */
	boolean mediaLaunched;
	boolean ignoreKeyboardEvent;
	/** ページの applican 初期化済み */
	boolean initialized;
	int initState;

	// 動画 (WebActivityClient のメディアリンク)
	String videoPath;
	RelativeLayout videoLayout;
	VideoView videoView;
	SurfaceHolder surfaceHolder;
	SurfaceView videoSurface;
	MediaPlayer videoPlayer;
	MediaController mediaController;
	boolean showVideoControls;

	// センサー
	float accelerationX;
	float accelerationY;
	float accelerationZ;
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
	int locationRequestState;

	// ネットワーク
	ConnectivityManager connectivityManager;
	String lastConnectionType;
	int connectionCheckCount;

	// Bluetooth
	BluetoothSocket bluetoothSocket;
	BluetoothServerSocket bluetoothServerSocket;
	OutputStream bluetoothOutputStream;
	BroadcastReceiver bluetoothReceiver;
	boolean bluetoothReceiverRegistered;
	boolean bluetoothClosing;
	JSONArray discoveredDevices;

	// 連絡先
	Cursor contactsCursor;

	// サウンド
	HashMap<Integer, SoundHolder> soundMap = new HashMap<Integer, SoundHolder>();
	URL soundBase;

	// 写真アップロード
	Uri pictureUri;
	String uploadUrl;
	String uploadParamName;

	// ■■■■■■■■■■■■■■■■■■■■ 画面の構築 ■■■■■■■■■■■■■■■■■■■■

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app.webActivity = this;
		tabIndex = getIntent().getIntExtra("tab_index", 0);

		// 画面の向き (SCREEN_ORIENTATION_PORTRAIT = cacheEnabled, SCREEN_ORIENTATION_LANDSCAPE = offlineMode)
		if (AppConfig.cacheEnabled && AppConfig.offlineMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (AppConfig.offlineMode) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		DetectableKeyboardEventLayout baseLayout = new DetectableKeyboardEventLayout(this);
		baseLayout.setOrientation(LinearLayout.VERTICAL);
		baseLayout.setKeyboardListener(new KeyboardVisibilityListener2(this));
		rootLayout = new RelativeLayout(this);
		baseLayout.addView(rootLayout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

		webView = new WebView(this);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setDatabaseEnabled(true);
		settings.setAllowFileAccess(true);
		// WEBVIEW_USER_AGENT (defaultPage)、なければ標準の UA (errorPage) に識別子を付ける
		settings.setUserAgentString((AppConfig.defaultPage != null ? AppConfig.defaultPage
				: AppConfig.errorPage) + AppConfig.userAgentSuffix);
		// MEDIA_PLAYBACK_REQUIRES_USER_ACTION
		settings.setMediaPlaybackRequiresUserGesture(AppConfig.autoRotate);
		webView.setWebViewClient(new WebActivityClient(this));
		webView.setWebChromeClient(new WebChromeClientImpl(this));
		rootLayout.addView(webView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		overlayView = new RelativeLayout(this);
		overlayView.setBackgroundColor(0x80000000);
		overlayView.setClickable(true);
		overlayText = new TextView(this);
		overlayText.setTextColor(Color.WHITE);
		RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		((RelativeLayout) overlayView).addView(overlayText, textParams);
		overlayView.setVisibility(View.GONE);
		rootLayout.addView(overlayView, new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout toolbar = new LinearLayout(this);
		toolbar.setGravity(Gravity.CENTER_VERTICAL);
		backButton = addToolButton(toolbar, "<", new BackClickListener(this));
		forwardButton = addToolButton(toolbar, ">", new ForwardClickListener(this));
		reloadButton = addToolButton(toolbar, "Reload", new ReloadClickListener(this));
		stopButton = addToolButton(toolbar, "Stop", new StopLoadingClickListener(this));
		addToolButton(toolbar, getString(R.string.LabelClose), new ActionClickListener(this));
		addToolButton(toolbar, "Exit", new ExitClickListener(this));
		progressView = new ProgressBar(this);
		progressView.setVisibility(View.GONE);
		toolbar.addView(progressView);
		toolbar.setVisibility(View.GONE);
		baseLayout.addView(toolbar, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(baseLayout);
		startLoading();
	}

	private View addToolButton(LinearLayout toolbar, String text, View.OnClickListener listener) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(listener);
		toolbar.addView(button);
		return button;
	}

	/** 戻るキー: 履歴があれば戻る (WEBVIEW_HARDWARE_BACK_BUTTON)、なければ終了確認 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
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
		return true;
	}

	/** CaptureOverlay が上書きする */
	public void onOverlayReady() {
	}

	// ■■■■■■■■■■■■■■■■■■■■ 読み込み (StoreActivity / タブから) ■■■■■■■■■■■■■■■■■■■■

	/** このタブの開始ページ: タブモードではタブのURL、なければ NATIVE_TAB_DEFAULT_URL、なければ index.html */
	String topUrl() {
		String page = AppConfig.startPage;
		if (AppConfig.tabVisibleFlag && AppConfig.tabTitles[tabIndex] != null) {
			page = AppConfig.tabTitles[tabIndex];
		}
		if (page == null || page.length() == 0) {
			page = "index.html";
		}
		if (page.startsWith("local://")) {
			page = page.substring("local://".length());
		} else if (Uri.parse(page).getScheme() != null) {
			return page;
		}
		return "file://" + resolveLocalPath(page);
	}

	/** 開始ページを読み込む。コンテンツがまだなければ保留 (onLoad) */
	void startLoading() {
		String url = topUrl();
		onLoad = url.startsWith("file:") && !new File(Uri.parse(url).getPath()).exists();
		if (!onLoad) {
			loadTop();
		}
	}

	/** 既存コンテンツの表示: 開始ページが保留なら読み込む */
	void loadContents() {
		if (onLoad) {
			loadTop();
		}
	}

	/** 開始ページを読み込み、それまでの履歴を消す。起動時のカスタムスキームの url が先 */
	void loadTop() {
		String url = null;
		if (app.currentUrl != null) {
			try {
				url = Uri.parse(app.currentUrl).getQueryParameter("url");
			} catch (Exception e) {
			}
			app.currentUrl = null;
			if (url != null && url.startsWith("local://")) {
				url = "file://" + resolveLocalPath(url.substring("local://".length()));
			} else if (!UriUtils.isHttpUrl(url)) {
				url = null;
			}
			if (url != null && !callScopeUrl(url, Scope.SCOPE_LAUNCH_URL)) {
				url = null;
			}
		}
		if (url == null) {
			url = topUrl();
		}
		onLoad = false;
		clearHistoryOnLoad = true;
		loadUrl(url);
	}

	/** 新しいコンテンツの展開後 */
	void refresh() {
		webView.clearCache(true);
		startLoading();
	}

	void reload() {
		pageLoaded = false;
		resetState();
		webView.reload();
	}

	/** 自動リロードのタブが選ばれた時: 読み込み済みのページがあれば */
	boolean isReloadNeeded() {
		return !onLoad;
	}

	void loadUrl(String url) {
		loadingFromHistory = false;
		prepareLoad();
		webView.loadUrl(url);
	}

	/** タブの作り直しの前 */
	void releaseWebView() {
		webView.stopLoading();
		rootLayout.removeView(webView);
		webView.destroy();
	}

	void pauseWebView() {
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
	boolean callScopeUrl(String url, Scope scope) {
		return WhitelistPolicy.getInstance().isUrlAllowedForScope(url, scope);
	}

	/** local://HOST/PATH の HOST/PATH をコンテンツのファイルパスにする */
	String resolveLocalPath(String hostAndPath) {
		return getFilesDir().toString() + "/contents/web/" + hostAndPath;
	}

	/** ページ遷移の前 */
	void prepareLoad() {
		pageLoaded = false;
		resetState();
	}

	/** ページの状態を戻す (遷移・終了の前)。新しいページはもう一度初期化する */
	void resetState() {
		initialized = false;
		initState = 0;
	}

	/** ブラウザ画面を閉じる */
	void closePage() {
		resetState();
		finish();
	}

	/** 戻る・進むボタンを履歴に合わせる */
	void updateToolbar() {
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
		handler.post(new LoadUrlRunnable(this, js));
	}

	/** '...' の JavaScript 文字列に入れるためのエスケープ (英数字と " _-.,:" 以外はユニコードエスケープ) */
	static String escapeJavascript(String s) {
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

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	// ■■■■■■■■■■■■■■■■■■■■ プラグイン (applican-api://TYPE/ACTION/JSON#callbackId_N) ■■■■■■■■■■■■■■■■■■■■
	// 処理のない種類は JsCallbackDispatcher で失敗を返す: applican._failCallback(id, {code:1})

	void compass(String action, JSONObject json) {
		JsCallbackDispatcher.getInstance().dispatch(this, 0);
	}

	void accelerometer(String action, JSONObject json) {
		JsCallbackDispatcher.getInstance().dispatch(this, 0);
	}

	void geolocation(String action, JSONObject json) {
		JsCallbackDispatcher.getInstance().dispatch(this, 0);
	}

	void barcode(String action, JSONObject json) {
		JsCallbackDispatcher.getInstance().dispatch(this, 0);
	}

	void applican(String action, JSONObject json) {
		JsCallbackDispatcher.getInstance().dispatch(this, 0);
	}

	void device(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void camera(String action, JSONObject json, String savestr) {
		JsCallbackDispatcher.getInstance().dispatch(this, 0);
	}

	void notification(String action, JSONObject json) {
		JsCallbackDispatcher.getInstance().dispatch(this, 0);
	}

	void localNotification(String action, JSONObject json) {
		JsCallbackDispatcher.getInstance().dispatch(this, 0);
	}

	void file(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void media(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void contacts(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void db(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void simpleStorage(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void splashscreen(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void googleAnalytics(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void console(String action, JSONObject json) {
		JsCallbackDispatcher.getInstance().dispatch(this, 0);
	}

	void list(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void video(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void wifi(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void popinfo(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void keyboard(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void capture(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void globalization(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void tab(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void gamesound(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void http(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void appc(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void purchase(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void webSocket(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void slideMenu(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void bluetooth(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void webView(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void launcher(String action, JSONObject json, int callbackId) {
		JsCallbackDispatcher.getInstance().dispatch(this, callbackId);
	}

	void utilities(String action, JSONObject json) {
		JsCallbackDispatcher.getInstance().dispatch(this, 0);
	}

	// ■■■■■■■■■■■■■■■■■■■■ プラグインここまで ■■■■■■■■■■■■■■■■■■■■
}
