/*
 * Hosts an HTML content app in a TabActivity. onCreate reads settings, binds the Play billing
 * service, registers for GCM and shows a fading splash; setupDownloadScreen then builds the
 * download and error overlays and runs loadAppConfig, setupTabs and handleIntentStart in that
 * order. loadAppConfig parses applican-config.xml into static AppConfig fields, and setupTabs
 * reads them to build either a single WebActivity tab or a bitmap tab bar with badges. Each tab's
 * tag is its index as a string, which is how getWebActivity finds it. ContentsDownloader threads
 * start at launch, on every resume and on update notifications; BGM players, sound effects and
 * purchase replies sent back as JavaScript are also kept here.
 */
package jp.co.seltazo.html5app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gcm.GCMRegistrar;
import com.telrirex.premium.appli.lien.R;
import com.telrirex.premium.appli.lien.TabItemView;
import jp.co.seltazo.html5app.config.AppConfig;
import jp.co.seltazo.html5app.config.AppController;
import jp.co.seltazo.html5app.config.Scope;
import jp.co.seltazo.html5app.config.UriUtils;
import jp.co.seltazo.html5app.config.WhitelistPolicy;
import jp.lantemex.DialogUtils;
import jp.lantemex.TouchBlockerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;

import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
* demoアプリ用のスプラッシュと、demoのコンテンツダウンロード時の表示を行うアクティビティ.
*/
@SuppressWarnings("deprecation")
public class StoreActivity extends TabActivity
{	
	String 								currentTabTag;
	TabHost 							tabHost;
	ImageView 							splashView;
	ImageView 							overlayView;
	AppController		displayHelper;
	Activity 							context;
	FrameLayout							rootLayout;
	RelativeLayout						downloadLayer;
	protected TextView 					downloadLabel;
	LinearLayout						errorLayout;
	ProgressBar							progressBar;
	RelativeLayout						contentLayer;
	boolean 							foreground		= false;
	boolean 							loadRequested	= false;
	boolean 							needsDownload;
	boolean 							intentHandled	= false;
	/**
	 * One TabItemView per tab in index order, filled by setupTabs and read by updateTabImages; the
	 * list is untyped, so entries are cast when used.
	 */
	ArrayList							tabButtons;
	RelativeLayout						badgeLayer;
	/**
	 * Badge background views, one per tab in index order; setBadge reads entry tabIndex - 1, so
	 * badge indexes start at 1.
	 */
	ArrayList							badgeIcons;
	/**
	 * Badge count labels, kept parallel to badgeIcons: entry i of both lists belongs to the same
	 * tab.
	 */
	ArrayList							badgeLabels;
	/**
	 * MediaPlayers keyed "track0" to "track3", created by loadTracks and driven by
	 * handleAudioCommand, onPause and onResume.
	 */
	HashMap						 		mediaPlayers;
	SoundPool							soundPool;
	/**
	 * soundCount and soundLoadErrors are polled by loadSoundEffects while it waits; it sets them
	 * when a load starts but does not change them during the wait, so they have to be updated from
	 * another thread.
	 */
	int						 			soundCount;
	int									soundLoadErrors;
	/**
	 * SoundPool sample ids keyed "track0" to "track11", filled by loadSoundEffects and emptied by
	 * the releaseAllSE command.
	 */
	HashMap					 			soundIds;
	/**
	 * Marks which of the four BGM tracks onPause paused, so onResume restarts only those and
	 * leaves alone tracks the page had already paused or stopped.
	 */
	boolean[]							trackPaused		= new boolean[4];
	DefaultHttpClient  					httpClient;
	/**
	 * Built with the activity on the main thread, so every Runnable posted through it (text
	 * updates, the retry screen, alerts, overlay refresh) runs on that thread even when posted
	 * from a worker.
	 */
	Handler								handler			= new Handler();
	
	/**
	 * Request codes told apart in onActivityResult: requestCodeProject comes back from
	 * DebugActivity and requestCodePurchase from the billing purchase flow.
	 */
	int									requestCodeDemo			= 1;
	int									requestCodeProject		= 2;
	int									requestCodeSetup		= 3;
	int									requestCodeFile			= 4;
	int									requestCodePurchase		= 5;
	
	int									defaultDelay	= 150;
	
	String								launchScheme	= null;
	/**
	 * Per-slot volume and last stream id for the 12 sound-effect tracks, matching the 12 streams
	 * the SoundPool is created with and the 0 to 11 range loadSoundEffects accepts.
	 */
	float[]								soundVolumes	= new float[12];
	int[]								soundStreams	= new int[12];
	
	
	private boolean  tabsReady    = false; 		
	
	String								pendingUrl		= null;
	String								pendingOption	= null;
	boolean								downloadRetry	= false;
	String								sessionId;
	String								remoteVersion;
	String								zipFileName;
	boolean								cancelled		= false;
        
	private String							projectId;
	private String							projectName;

	IInAppBillingService billingService;
	/**
	 * Bound in onCreate and unbound in onDestroy.
	 */
	ServiceConnection billingConnection = new BillingServiceConnection(this);
        
	/**
	 * 本アクティビティが生成された時に実行されるメソッド.
	 * <pre>
	 * 各種設定を読み込み、スプラッシュ画像を作成、表示する。
	 * </pre>
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// file:スキームでのCookieを許可する
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			// The platform requires this before any WebView is created, which is why it comes
			// ahead of the WebView built further down to read the default user agent.
			CookieManager.setAcceptFileSchemeCookies(true);
		}
		
		// Window features and the theme are set before setContentView, as Android requires. The
		// overlay flag is therefore read directly from the stored config file, because AppConfig
		// is only filled later by loadAppConfig.
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// 設定に応じてstatusbar-overlayを有効化
		String statusBarOverlay = readConfigValue("STATUS_BAR_OVERLAY");
		// readConfigValue lowercases the text, so "TRUE" or "Yes" also match; a missing key or
		// file gives "" and leaves the default theme.
		if (statusBarOverlay.equals("true") || statusBarOverlay.equals("yes")) {
			setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_TranslucentDecor);
		}
		
		setContentView(R.layout.main);
			
		// Android 5.0以降はパッケージを指定しないIntentではbindServiceできない
		bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), 
				billingConnection, Context.BIND_AUTO_CREATE);
		
		// Records the platform's default user agent. customUserAgent is cleared here and set again
		// only if loadAppConfig finds WEBVIEW_USER_AGENT.
		AppConfig.defaultUserAgent = new WebView(this).getSettings().getUserAgentString();
		AppConfig.customUserAgent = null;
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The shared AppController gets this activity before it loads its uuid and settings, so
		// those loads can use it.
		displayHelper = AppController.getInstance();
		context	= this;
		
		displayHelper.activity = this;
		displayHelper.loadUuid();
		displayHelper.loadSettings();
		
		displayHelper.trace(">> Main onCreate scheme");
		
		try {
			Intent newIntent = getIntent();
			// A launch through a custom scheme carries its URI as intent data. It is kept in
			// currentUrl, and any failure is ignored so startup goes on.
			String scheme = newIntent.getDataString();
			
			if (displayHelper != null) {
				displayHelper.trace("onCreate scheme >> " + scheme);
			}
			
			if (scheme != null) {
				displayHelper.currentUrl = scheme;
			}
		} catch (Exception e) {
			
		}
                    
		//GCM登録 -> GCMフラグあり
		try {
			// GCM setup runs only when push is enabled, popInfo is off and a sender id is set. Any
			// exception, including from the device and manifest checks, is only traced.
			if (! AppConfig.popInfo && AppConfig.remotePush && AppConfig.gcmSenderId.length() > 0) {
				
		    	GCMRegistrar.checkDevice(this);
		    	GCMRegistrar.checkManifest(this);
		    	
		    	// With no registration id yet, the app registers and stores the sender id. With an
		    	// id, the stored GCM_SENDER_ID decides: if it is the same sender, the existing
		    	// token is sent through registerDeviceToken; if it changed or could not be read,
		    	// the app registers again under the new sender.
		    	if (GCMRegistrar.getRegistrationId(this).equals("")) {
		    		GCMRegistrar.register(this, new String[] { AppConfig.gcmSenderId });
		    		DialogUtils.writePreference(context, "GCM_SENDER_ID", AppConfig.gcmSenderId);
		    	} else {
		    		String previousSenderId = "";
		    		
		    		try {
		    			previousSenderId = DialogUtils.readPreference(context, "GCM_SENDER_ID");
		    		} catch (Exception e) {
		    			
		    		}
		    		
		    		if (previousSenderId != null && previousSenderId.equals(AppConfig.gcmSenderId)) {
		    			displayHelper.registerDeviceToken();
		    		} else {
		    			GCMRegistrar.register(this, new String[] { AppConfig.gcmSenderId });
		    			DialogUtils.writePreference(context, "GCM_SENDER_ID", AppConfig.gcmSenderId);
		    		}
		    	}
			}
		} catch (Exception e) {
			displayHelper.trace(e.getMessage());
		}
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( metrics );
		displayHelper.setDisplayMetrics(metrics);
		
		rootLayout = (FrameLayout) findViewById(R.id.root_layout);
		rootLayout.setBackgroundColor(Color.BLACK);
		
		if (displayHelper.sdkVersion <= displayHelper.nativeCacheMaxSdk && AppConfig.useNativeCache && !AppConfig.appcType.equals("debug"))
		{
		}
		
		// 初回起動時スプラッシュ処理.
		if(AppConfig.splashWait > 0) {
			// スプラッシュの描画処理を行う.
			splashView = new ImageView(this);
			// With a positive splashWait the splash image covers the root layout and fades out.
			// Otherwise no splash is added and a UiThreadTimerTask is scheduled 100 ms later.
			splashView.setImageResource(R.drawable.splash);
			splashView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			rootLayout.addView(splashView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			
			// スプラッシュのフェードアウト開始
			startSplashFade();
		} else {
			new Timer().schedule(new UiThreadTimerTask(this), 100);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private static Point getScreenSize(Display display) {
		// Returns the default display's size in pixels: Display.getSize on API 13 and later, the
		// older getWidth/getHeight below that.
		Point screenSize = new Point();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(screenSize);
		} else {
			screenSize.x = display.getWidth();
			screenSize.y = display.getHeight();
		}
		
		return screenSize;
	}
	
	private void sendPurchaseError(int code, String message) {
		// Replies only when a purchase is pending. For example, code 4 with "CANCELED" loads
		// javascript:applican.purchase._makePurchaseError({code:4,message:'CANCELED'}); into the
		// waiting page. The message is escaped for a single-quoted JS string, and the pending page
		// is cleared so it gets only one reply.
		if (pendingPurchaseWeb != null) {
			StringBuilder script = new StringBuilder();
			script.append("javascript:applican.purchase._makePurchaseError(");
			script.append("{code:");
			script.append(code);
			script.append(",message:");
			script.append("'" + WebActivity.escapeJavascript(message) + "'");
			script.append("});");
		
			pendingPurchaseWeb.loadJavascript(script.toString());
			pendingPurchaseWeb = null;
		}
	}
	
	private String readConfigValue(String targetKey) 
	{
		// Returns the lowercased text of the last <property> whose first attribute, uppercased,
		// equals targetKey. The result is "" when there is no match, no file or no stored
		// contents_version, or when parsing fails.
		String value = "";
		XmlPullParser xmlParser = Xml.newPullParser();
		File configFile = new File(getFilesDir().toString() + "/contents/web/applican-config.xml");
		String version = DialogUtils.readPreference(this, "contents_version");
		String tagName = "";
		String attrName = "";
		int event = 0;
	
		// The file counts only after a download has stored a non-empty contents_version; until
		// then the config is ignored even if the file exists.
		if(configFile.exists() && version != null && version.length() > 0) {
			
			try
			{
				FileReader configReader = new FileReader(configFile);
				xmlParser.setInput(configReader);
				event = xmlParser.getEventType();
				
				while (true)
				{
					if(event == XmlPullParser.END_DOCUMENT) { 
						break; 
					}
					
					switch (event)
					{
						case XmlPullParser.START_TAG:
							tagName = xmlParser.getName().trim().toLowerCase();
							attrName = "";
							
							if (xmlParser.getAttributeCount() > 0)
							{
								// Only the first attribute is read, so the key must be the first
								// attribute of the property element.
								attrName = xmlParser.getAttributeValue(0).trim().toUpperCase();								
							}
							
							break;
							
						case XmlPullParser.TEXT:
							String text = xmlParser.getText().trim().toLowerCase();
							
							// Whitespace-only text between tags is skipped, so the tag and
							// attribute remembered from the last START_TAG still apply to the real
							// text node.
							if (text.length() != 0 && tagName.equals("property") && attrName.equals(targetKey)) {
								value = text;
							}
							break;
							
						default:
							break;
					}
					
					event = xmlParser.next();
				}
				configReader.close();
			
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		
		return value;
	}
	
	/**
	 * WebActivityクラスのインスタンスを取得するメソッド.
	 * 
	 * @param num　WebActivityタブインデックス
	 * @return WebActivity。取得できない場合はnull
	 */
	WebActivity getWebActivity(int num) {
		
		// Finds a tab's activity through the TabHost's LocalActivityManager, where the activity id
		// is the tab tag "0", "1" and so on. Returns null if that tab has not started, is not a
		// WebActivity, or the lookup throws.
		WebActivity wb = null;
		
		try{
			Activity ac = getLocalActivityManager().getActivity(num + "");
			if (ac != null && ac instanceof WebActivity) {
				wb = (WebActivity) ac;	
			}
		} catch (Exception e){
			
		}
		
		return wb;
	}
	
	/**
	 * スプラッシュ画面を消すフェードアニメーションを行うメソッド.
	 * 
	 */
	private void startSplashFade()
	{
		// フェードアニメを作成
		AlphaAnimation anim = new AlphaAnimation(1f, 0f);
		
		// 表示継続時間
		displayHelper.trace(">>>>"+AppConfig.splashWait);
		// The fade waits splashWait ms, then runs for 500 ms; with splashWait 2000 the splash is
		// fully clear at 2500 ms. fillAfter keeps it transparent afterwards, and
		// AnimationEndListener runs when the fade ends.
		anim.setStartOffset(AppConfig.splashWait);
		anim.setDuration(500);
		anim.setFillAfter(true);
		
		// アニメ終了時の処理を設定
        anim.setAnimationListener(new AnimationEndListener(this));
		splashView.startAnimation(anim);
	}
	
	// テキスト更新をUIスレッドで行う
	final void postMessage(String message) {
		// Lets a background thread hand a message to SetTextRunnable, which runs on the main
		// thread through the handler.
		handler.post( new SetTextRunnable(this, message));
	}
	
	/**
	 * ダウンロード画面とエラー画面を生成し、設定の読み込み、タブ生成、起動処理を行うメソッド.
	 */
	final void setupDownloadScreen()
	{
		// The status bar height is both reserved top and reserved height here; loadAppConfig and
		// applySystemUi may later set reservedHeight to 0 when the status bar is hidden.
		displayHelper.reservedTop = displayHelper.getStatusBarHeight(getWindow());
		displayHelper.reservedHeight = displayHelper.reservedTop;
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( metrics );
		displayHelper.setDisplayMetrics(metrics);
		
		downloadLayer = new RelativeLayout(this);
		rootLayout.addView(downloadLayer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		TouchBlockerView underView = new TouchBlockerView(this);
		// A TouchBlockerView with 50% black (alpha 128) sits under the label and progress bar. The
		// whole layer starts GONE.
		underView.setBackgroundColor(Color.argb(128, 0, 0, 0));
		downloadLayer.addView(underView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		downloadLabel= DialogUtils.createLabel(this, getResources().getString(R.string.LabelDownloading), 20, Color.WHITE, Gravity.CENTER);
		
		downloadLayer.addView(downloadLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		downloadLayer.setVisibility(View.GONE);
		
		progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		// The 260x15 bar is centred horizontally and placed 20 below vertical centre. With
		// baseWidth 320 and baseHeight 480 it lands at x = 30, y = 232.5 + 20 = 252.5.
		// onConfigurationChanged repeats this formula after rotation.
		downloadLayer.addView(progressBar, displayHelper.relativeParamsFloat((displayHelper.baseWidth - 260.0f) / 2.0f, ((displayHelper.baseHeight - 15.0f) / 2.0f) + 20.0f, 260.0f, 15.0f));
		
		errorLayout = new LinearLayout(this);
		rootLayout.addView(errorLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// The error screen is a 280x245 panel, centred and hidden until showRetryScreen shows it.
		// Its label and retry button use the same 280x245 coordinates.
		errorLayout.setVisibility(View.GONE);
		errorLayout.setOrientation(LinearLayout.VERTICAL);
		errorLayout.setGravity(Gravity.CENTER);
		
		RelativeLayout errorBase = new RelativeLayout(this);
		errorLayout.addView(errorBase, displayHelper.toScreen(280), displayHelper.toScreen(245));
		ImageView errorImage = new ImageView(this);
		errorImage.setImageResource(R.drawable.download_error_base);
		errorImage.setScaleType(ImageView.ScaleType.FIT_XY);
		errorBase.addView(errorImage, displayHelper.relativeParams(0, 0, 280, 245));
		
		TextView errorLabel = DialogUtils.createLabel(this, getResources().getString(R.string.LabelNetworkErrorEx), 17, Color.DKGRAY, Gravity.CENTER);
		errorBase.addView(errorLabel, displayHelper.relativeParams(20, 30, 240, 100));
		
		Button retryButton = new Button(this);
		retryButton.setText(getResources().getString(R.string.LabelRetry));
		retryButton.setTextColor(Color.WHITE);
		retryButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_download_retry_set));
		errorBase.addView(retryButton, displayHelper.relativeParams(70, 141, 139, 44));
		// DemoDownloadClickListener handles the retry tap; retryLoad is the method that clears
		// downloadRetry and posts the hide step.
		retryButton.setOnClickListener(new DemoDownloadClickListener(this));
		
		// デバッグ版はプロジェクトを選んでから始める (onActivityResult の requestCodeProject)
		if (AppConfig.appcType.equals("debug")) {
			// The debug build waits until a project is chosen in DebugActivity; onActivityResult
			// with requestCodeProject then runs the same three steps below. contentLayer points at
			// the download layer so it can be made visible there.
			contentLayer = downloadLayer;
			startActivityForResult(new Intent(this, DebugActivity.class), requestCodeProject);
			return;
		}
		
		// The order matters: loadAppConfig sets appMode and tabCount, which setupTabs uses, and
		// handleIntentStart needs tab 0 to exist.
		loadAppConfig();
		setupTabs();
		handleIntentStart();
	}
	
	private void sendPurchaseSuccess(String receipt) {
		// receipt is inserted without quoting, so it must already be JSON text. onActivityResult
		// passes the purchase object's toString().
		if (pendingPurchaseWeb != null) {
			StringBuilder script = new StringBuilder();
			script.append("javascript:applican.purchase._makePurchaseSuccess(");
			script.append(receipt);
			script.append(");");
			
			pendingPurchaseWeb.loadJavascript(script.toString());
			pendingPurchaseWeb = null;
		}
	}
	
	/**
	 * 通知からの起動でない場合に、コンテンツのダウンロードを開始するメソッド.
	 * 通知からの起動では、その URL を (whitelist が許せば) タブ0で開く.
	 */
	private void handleIntentStart() {
		
		// A notification launch whose url does not use the "update" scheme opens that URL in tab
		// 0, if the whitelist allows it for launch URLs, and skips the content download. Every
		// other launch, including "update" notifications, starts the download.
		boolean skip = false;
		
		try {
			Intent newIntent = getIntent();
			String startType = newIntent.getStringExtra("start_param");
			
			if ("FromNotification".equals(startType)) {
				String toUrl = newIntent.getStringExtra("url");
				if (toUrl != null) {
					Uri newUriIntent = Uri.parse(toUrl);
					
					if (! "update".equalsIgnoreCase(newUriIntent.getScheme())) {
						// The download is skipped as soon as a non-update notification URL is
						// seen, even if tab 0 is missing or the URL is refused.
						skip = true;
						
						WebActivity wa = getWebActivity(0);
						if (wa != null && WhitelistPolicy.getInstance().isUrlAllowedForScope(toUrl, Scope.SCOPE_LAUNCH_URL)) {
							selectTab(0);
							wa.loadUrl(toUrl);
						}
					}
				}
			}
		} catch (Exception e) {
			
		}
		
		if (! skip) {
			intentHandled = true;
			
			startDemoDownload();
		}
	}
	
	private void startDemoDownload() {
		// needsDownload stays true unless a non-empty contents_version is stored; a failed
		// preference read counts as no content.
		needsDownload = true;
		String oldVersion = null;
		
		try {
			oldVersion = DialogUtils.readPreference(context, "contents_version");
			
			displayHelper.trace("load version 2 : "+oldVersion);
			
			if (oldVersion != null && oldVersion.length() > 0) {
				needsDownload = false;
			}
		} catch (Exception ex) {
			
		}
		
		// 既にコンテンツがある場合は先にコンテンツを読み込んでから、バックグラウンドで更新を確認する.
		if(needsDownload == false && oldVersion != null && oldVersion.length() > 0) {
			// With stored content, tab 0 loads it right away and ContentsDownloader checks for
			// updates in the background. Without content only the downloader runs.
			// ContentsDownloader is started in both cases.
			getWebActivity(0).loadContents();
			
			displayHelper.trace("DownloadDemoBackGround>> 2");
			ContentsDownloader td = new ContentsDownloader(this);
			td.start();
		} else {
			// コンテンツが無い場合はダウンロード処理を行う.
			displayHelper.trace("DownloadDemoBackGround>> 3");
			ContentsDownloader td = new ContentsDownloader(this);
			td.start();
		}
	}
	
	
	/** コンテンツタブの作成を行うメソッド.
	 * <pre>
	 * タブバーの生成
	 * コンテンツフォルダ配下のタブ画像を読み込み、タブ画像を設定する
	 * アプリコンフィグの定義によってタブの生成処理方針の分岐
	 * タブバッヂアイコン・ラベルの各種設定を行う
	 * </pre>
	 */
	@SuppressLint("NewApi")
	final void setupTabs() {
		
		// The TabHost is set up only once; later calls, such as after a project change in the
		// debug build, reuse it.
		if (tabHost == null) {
			tabHost = getTabHost();
			tabHost.setup();
		}
		
		// Each existing tab's WebView is released before the tabs are cleared. A tab whose
		// activity is missing throws inside the try and is skipped.
		int oldTabCount = tabHost.getTabWidget().getChildCount();
		if (oldTabCount > 0) {
			for (int i = 0; i < oldTabCount; i++) {
				
				try{
					WebActivity wb = getWebActivity(i);
					wb.releaseWebView();
				} catch (Exception e){
					
				}
			}
		}
		
		tabHost.getTabWidget().removeAllViews();
		tabHost.clearAllTabs();	
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			tabHost.getTabWidget().setDividerDrawable(R.drawable.clear_color);
			tabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_MIDDLE);
		}
		
		if (AppConfig.appMode.equals("demo") == true) {
			// Demo mode has exactly one tab, tagged "0", with a zero-size icon, so
			// getWebActivity(0) reaches its WebActivity.
			TabItemView ci = new TabItemView(this, "0", R.drawable.ic_launcher, 2);
			ci.setTag("0");
			ci.setIconSize(0, 0);
			
			Intent intent = new Intent().setClass(this, WebActivity.class);
			TabHost.TabSpec tab = tabHost.newTabSpec("0").setIndicator(ci).setContent(intent);
			tabHost.addTab(tab);
			currentTabTag = "0";
		} else if (AppConfig.appMode.equals("tab") == true) {
			// タブ本体の読み込み. 
			int height	= displayHelper.toScreen(AppConfig.tabHeight);
			// Fallback sizes, used only if no tab image loads. 320 / tabCount is integer division:
			// 320 / 3 = 106 before toScreen scales it.
			int width	= displayHelper.toScreen(320 / AppConfig.tabCount);
			String tabFolder	= DialogUtils.readPreference(this, "tab_folder_name");
			// An empty saved folder name, or a saved folder without tab_btn_1_off.png, falls back
			// to "tab". updateTabImages saves the name only when every image loaded.
			if (tabFolder == null || tabFolder.length() < 1) {
				tabFolder = "tab";
			} else {
				File selectedImage = new File(context.getFilesDir().toString() + "/contents/web/" + tabFolder + "/tab_btn_1_off.png");
				
				if (selectedImage.exists() == false){
					tabFolder = "tab";
				}
			}
			
			// タブバーの位置を設定に合わせて入れ替える
			try {
				LinearLayout layout	= (LinearLayout) findViewById(R.id.tab_base_layout);
				FrameLayout tabContent	= (FrameLayout) findViewById(android.R.id.tabcontent);
				TabWidget tabWidget		= (TabWidget) findViewById(android.R.id.tabs);
				
				// Removing a child and adding it again moves it to the end of the vertical layout.
				// For "top" the content goes last so the tabs sit above it; for any other value
				// the tab widget goes last, at the bottom.
				if (AppConfig.tabPosition.equals("top") == true) {
					layout.removeView(tabContent);
					layout.addView(tabContent);
				} else {
					layout.removeView(tabWidget);
					layout.addView(tabWidget);
				}
				
			} catch (Exception e) {
				
			}
			
			if (tabButtons != null) tabButtons.clear();
			tabButtons = new ArrayList();

			// width and height are declared outside the loop, so a tab whose images fail to load
			// keeps the values from the previous tab, or the fallbacks for the first tab.
			for (int i = 0; i < AppConfig.tabCount; i++) {
				String tag = i + "";
				Bitmap normal		= null;
				Bitmap selected		= null;
				
				try {
					File icon = new File(context.getFilesDir().toString() + "/contents/web/" + tabFolder + "/tab_btn_" + (i + 1) + "_off.png");
					FileInputStream fis = new FileInputStream(icon);
					normal = BitmapFactory.decodeStream(fis);
					fis.close();

					icon = new File(context.getFilesDir().toString() + "/contents/web/" + tabFolder + "/tab_btn_" + (i + 1) + "_on.png");
					fis = new FileInputStream(icon);
					selected = BitmapFactory.decodeStream(fis);
					fis.close();
					
					Point screenSize = getScreenSize(getWindowManager().getDefaultDisplay());
					width = screenSize.x / AppConfig.tabCount;
					
					// Each tab takes an equal share of the screen width, and its height keeps the
					// "on" image's aspect ratio. For example, 1080 px across 4 tabs gives width
					// 270; a 160x100 image then gives height 100 * 270 / 160 = 168 after integer
					// division.
					height = selected.getHeight() * width / selected.getWidth();
				} catch (Exception ex) {
					if (ex.getLocalizedMessage() != null) {
						Log.e("Error", ex.getLocalizedMessage());
					}
				}
				
				// normal or selected may still be null here when a file is missing; TabItemView
				// receives them as they are.
				TabItemView ci = new TabItemView(this, tag, normal, selected, 2);
				ci.setTag(tag);
				ci.setIconSize(width, height);
				
				try {
					// tabBackgroundColor holds only hex digits, up to 6 of them, as checked in
					// loadAppConfig; a value parseColor rejects leaves the tab's default
					// background.
					ci.setBackgroundColor(Color.parseColor("#" + AppConfig.tabBackgroundColor));
				} catch (Exception e) {
					if (e.getLocalizedMessage() != null) {
						Log.e("Error", "Unknown color for tab selected");
					}
				}
				
				Intent intent = new Intent().setClass(this, WebActivity.class);
				// Tag and tab_index are both i, so getWebActivity(i) and selectTab(i) address the
				// same tab.
				intent.putExtra("tab_index", i);
				TabHost.TabSpec tab = tabHost.newTabSpec(tag).setIndicator(ci).setContent(intent);
				if(tab == null){
					displayHelper.trace(">>>>>>>  spec is null");
				}
				tabHost.addTab(tab);
				tabButtons.add(ci);
			}
			currentTabTag = "0";
			// The current tag is reset to "0" because all tabs were rebuilt and the first one is
			// selected.
			tabHost.setOnTabChangedListener(new TabChangeListener(this));
			
			// タップ処理
			int tabCount = tabHost.getTabWidget().getChildCount();
			for (int i= 0; i< tabCount; i++) {
				// A TabTouchListener is attached to every tab view, so taps on the tab bar pass
				// through it.
				tabHost.getTabWidget().getChildAt(i).setOnTouchListener(new TabTouchListener(this));
			}
		
			// タブ上にバッヂを描画
			try {
				// Badges from an earlier setupTabs call are removed before new ones are made, so
				// repeated calls do not pile up layers.
				if (badgeLayer != null) {
					rootLayout.removeView(badgeLayer);
					badgeLayer.removeAllViews();
				}
				
				if (badgeIcons != null) badgeIcons.clear();
				if (badgeLabels != null) badgeLabels.clear();
				
			} catch (Exception e){
				
			}
			
			badgeIcons	= new ArrayList();
			badgeLabels	= new ArrayList();
			
			badgeLayer= new RelativeLayout(this);
			rootLayout.addView(badgeLayer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			for (int i = 0; i < tabCount; i++) {
				ImageView iv = new ImageView(this);
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				try {
					File icon = new File(context.getFilesDir().toString() + "/contents/web/" + tabFolder + "/tab_badge_bg.png");
					FileInputStream fis = new FileInputStream(icon);
					Bitmap bm = BitmapFactory.decodeStream(fis);
					fis.close();
					iv.setImageBitmap(bm);
				} catch (Exception ex) {
					displayHelper.trace(">>>>>>>>>>>>>>>"+ex.toString());
				}
				
				float designPosX;
				float designPosY;
				
				// Badges sit at the right edge of each tab in design units. With tabCount 4, tab 0
				// gets 320 / 4 * 1 - 20 - 4 = 56; with tabCount 3, tab 2 gets 106 * 3 - 24 = 294.
				designPosX = 320 / AppConfig.tabCount * (i + 1) - 20 - 4;
				if (AppConfig.tabPosition.equals("top")) {
					designPosY = 2;
				} else {
					// For a bottom tab bar the badge sits 2 units below the top of the bar.
					designPosY = displayHelper.baseHeight - AppConfig.tabHeight + 2.0f;
				}
		
				badgeLayer.addView(iv, displayHelper.relativeParamsFloat(designPosX, designPosY, 20, 20));
				iv.setVisibility(View.GONE);
				badgeIcons.add(iv);
				

				// "88" is only the initial text; setBadge replaces it and shows the label.
				TextView	tv	= DialogUtils.createLabel(this, "88", displayHelper.rawSize(12), Color.WHITE, Gravity.CENTER);
				tv.setGravity(Gravity.CENTER);
				badgeLayer.addView(tv, displayHelper.relativeParamsFloat(designPosX, designPosY, 20, 20));
				tv.setVisibility(View.GONE);
				badgeLabels.add(tv);
			}
		}
		
		// WebViewのロードを開始
		int newTabCount = tabHost.getTabWidget().getChildCount();
		
		displayHelper.trace(">>>getChildCount : " + newTabCount);
		if (newTabCount > 0) {
			
			// Tabs whose WebActivity marked a start page as pending begin loading now that the
			// configuration is applied.
			for (int i = 0; i < newTabCount; i++) {
				try{
					WebActivity wb = getWebActivity(i);
					if(wb.startPagePending == true){
						wb.startLoading();
					} 
				} catch(Exception e){
					displayHelper.trace(">>>>>>>>>>>>>>>"+e.toString());
				}
			}
		}
		
		// The download layer is raised last, so it stays above the badges and tabs while a
		// download is shown.
		if (badgeLayer != null)		badgeLayer.bringToFront();
		
		downloadLayer.bringToFront();
		
		String gcmMessage = null;
		
		try {
			gcmMessage = DialogUtils.readPreference(context, "GCMIntentService");
		} catch (Exception e) {
			
		}
		
		// A GCM message saved under the GCMIntentService preference is shown once; the preference
		// is emptied first so it is not shown again.
		if (gcmMessage != null && gcmMessage.length() > 0) {
			DialogUtils.writePreference(context, "GCMIntentService", "");
			DialogUtils.showAlert(context, "GCM Message", gcmMessage);
		}
		
		if(displayHelper.sdkVersion <= displayHelper.nativeCacheMaxSdk && AppConfig.useNativeCache && !tabsReady) {
			tabsReady = true;
		}
	}
	
	/**
	 * ダウンロードに失敗した場合、リトライボタンからの再試行手続きを開始するメソッド.
	 */
	final void retryLoad()
	{
		// Clears downloadRetry and posts HideViewRunnable to the main thread; the retry button
		// reaches this through its click listener.
		downloadRetry = false;
		handler.post(new HideViewRunnable(this));
	}
	
	/**
	 * 初回のダウンロードに失敗した場合に、リトライボタンのあるエラー画面を表示するメソッド.
	 */
	final void showRetryScreen()
	{
		// Posted through the handler, so a download thread can call it; the error layout is shown
		// and raised above the other layers.
		handler.post(new Runnable() {
			@Override
			public void run() {
				errorLayout.setVisibility(View.VISIBLE);
				errorLayout.bringToFront();
			}
		});
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void applySystemUi() {
		// The system UI flags are rebuilt from scratch on each call, from the AppConfig flags.
		// onResume calls this again because Android can clear these flags when the window loses
		// focus.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			View decorView = getWindow().getDecorView();
			int options = 0;
			
			if (AppConfig.statusBarHidden) {
				// ステータスバー領域の非表示
				options |= View.SYSTEM_UI_FLAG_FULLSCREEN;
				
				// reservedHeight is 0 when the status bar is hidden, and the measured status bar
				// height otherwise.
				displayHelper.reservedHeight = 0;
			} else {
				displayHelper.reservedHeight = displayHelper.reservedTop;
			}
			
			if (AppConfig.navigationBarHidden) {
				// ナビゲーションバー領域の非表示
				options |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// Android 4.4以降
				
				if (AppConfig.keepImmersive) {
					// The immersive flags exist from API 19; sticky mode is used when
					// keepImmersive is set.
					options |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
				} else {
					options |= View.SYSTEM_UI_FLAG_IMMERSIVE;
				}
			}
			
			decorView.setSystemUiVisibility(options);
		}
	}
	
	/**
	 * applican-config.xmlからアプリコンフィグ情報の読み込み、各種パラメータ設定を行うメソッド.
	 * <pre>
	 * アプリコンフィグを読み込み
	 * タブ・スライドメニューの設定
	 * ステータスバー・ナビゲーションバーの表示/非表示
	 * 画面向きの設定
	 * アクセス解析の設定
	 * </pre>
	 */
	final void loadAppConfig()
	{
		// Defaults are reset before parsing so that keys missing from the config do not keep
		// values from an earlier load.
		AppConfig.statusBarHidden = false;
		AppConfig.portraitEnabled = true;
		AppConfig.landscapeEnabled = false;
		AppConfig.navigationBarHidden = false;
		AppConfig.keepImmersive = false;
		
		// ストレージの設定
		WhitelistPolicy.getInstance().configureStorage(this, context.getFilesDir());
		// Tracking is stopped here and started again at the end only if the config enables it with
		// GOOGLE_ANALYTICS_TRACKING.
		displayHelper.stopTracking();
		
		// The dispatch period defaults to 1800 and is passed to startTracking as is.
		int trackingEnabled	= 0,dispatchPeriod = 1800;
		String trackingId	= "";
		XmlPullParser	xmlParser	= Xml.newPullParser();
		AppConfig.customUserAgent = null;
		AppConfig.backButtonEnabled = true;
		
	    AppConfig.mediaPlaybackRequiresUserAction = true;
	    
		// コンテンツのコンフィグファイルを読み込む
		File configFile = new File(context.getFilesDir().toString() + "/contents/web/applican-config.xml");
		String version = DialogUtils.readPreference(context, "contents_version");
		
		String defaultMenu = "", defaultText = "";
		int defaultCount = 0;
		
		// The config is parsed only after content has been downloaded. Without it, tab and slide
		// settings keep their earlier AppConfig values, and tabVisibleFlag decides the mode from
		// those.
		if(configFile.exists() && version != null && version.length() > 0) {
			AppConfig.tabVisibleFlag	= false;
			AppConfig.tabHeight			= 50;
			AppConfig.tabTapReload		= true;
			
			for(int i=0; i<AppConfig.tabAutoReload.length; i++) {
				AppConfig.tabAutoReload[i]=false;
			}
	
			AppConfig.startPage			= null;
			
			AppConfig.slideEnabled		= false;
			AppConfig.slideMenuPosition		= "top";
			AppConfig.slideMenuWidth		= 80;
			AppConfig.slideMenuHeight	= 40;
			
			AppConfig.menuItems			= new JSONArray();
			AppConfig.defaultMenuItems		= new JSONArray();
			
			String tagName = "", attrName = "", value = "";
			int event;
			AppConfig.slideMenuDefaultReset = false;
			
			try {
				FileReader configReader = new FileReader(configFile);
				xmlParser.setInput(configReader);
				event = xmlParser.getEventType();
				
				while (true)
				{
					if(event == XmlPullParser.END_DOCUMENT) { 
						break; 
					}
					
					switch (event)
					{
						case XmlPullParser.START_TAG:
							tagName = xmlParser.getName().trim().toLowerCase();
							attrName = "";
							
							if (xmlParser.getAttributeCount() > 0)
							{
								attrName = xmlParser.getAttributeValue(0).trim().toUpperCase();								
							}
							
							break;
							
						case XmlPullParser.TEXT:
							// value is lowercased for flag and number checks. Keys whose case
							// matters, such as URLs, ids, file names and colours, read getText()
							// again instead.
							value = xmlParser.getText().trim().toLowerCase();
							if (value.length() == 0) {
								break;
							}
							
							if (tagName.equals("property")) {
								if (attrName.equals("NATIVE_TAB_BAR")) {
									if (value.equals("true") == true) {
										AppConfig.tabVisibleFlag = true;
									} else {
										AppConfig.tabVisibleFlag = false;
									}
								} else if (attrName.equals("NATIVE_TAB_COUNT")) {
									try{
										int num = Integer.parseInt(value);
										// Capped at 5 because the tabUrls and tabAutoReload slots
										// go up to index 4. A value that does not parse keeps the
										// previous tabCount.
										if(num > 5){
											num = 5;
										}
										AppConfig.tabCount = num;
									}catch(Exception ex){
										
									}
								} else if (attrName.equals("NATIVE_TAB_URL1")) {
									AppConfig.tabUrls[0] = xmlParser.getText().trim();
								} else if (attrName.equals("NATIVE_TAB_URL2")) {
									AppConfig.tabUrls[1] = xmlParser.getText().trim();
								} else if (attrName.equals("NATIVE_TAB_URL3")) {
									AppConfig.tabUrls[2] = xmlParser.getText().trim();
								} else if (attrName.equals("NATIVE_TAB_URL4")) {
									AppConfig.tabUrls[3] = xmlParser.getText().trim();
								} else if (attrName.equals("NATIVE_TAB_URL5")) {
									AppConfig.tabUrls[4] = xmlParser.getText().trim();
								} else if (attrName.equals("NATIVE_TAB_DEFAULT_URL")) {
									AppConfig.startPage = xmlParser.getText().trim();
								} else if (attrName.equals("NATIVE_TAB_POSITION")) {
									AppConfig.tabPosition = xmlParser.getText().trim().toLowerCase();
								} else if (attrName.equals("NATIVE_TAB_HEIGHT")) {
									try{
										AppConfig.tabHeight = Integer.parseInt(value);
									}catch(Exception ex){
										
									}
								} else if (attrName.equals("NATIVE_TAB_TAP_RELOAD")) {
									if (value.equals("false") == true) {
										AppConfig.tabTapReload = false;
									} else {
										AppConfig.tabTapReload = true;
									}
								} else if (attrName.equals("NATIVE_TAB_AUTO_RELOAD1")) {
									if (value.equals("true") == true) {
										AppConfig.tabAutoReload[0] = true;
									}
								} else if (attrName.equals("NATIVE_TAB_AUTO_RELOAD2")) {
									if (value.equals("true") == true) {
										AppConfig.tabAutoReload[1] = true;
									}
								} else if (attrName.equals("NATIVE_TAB_AUTO_RELOAD3")) {
									if (value.equals("true") == true) {
										AppConfig.tabAutoReload[2] = true;
									}
								} else if (attrName.equals("NATIVE_TAB_AUTO_RELOAD4")) {
									if (value.equals("true") == true) {
										AppConfig.tabAutoReload[3] = true;
									}
								} else if (attrName.equals("NATIVE_TAB_AUTO_RELOAD5")) {
									if (value.equals("true") == true) {
										AppConfig.tabAutoReload[4] = true;
									}
								} else if (attrName.equals("STATUS_BAR")) {
									// STATUS_BAR names visibility, so "true" means not hidden and
									// any other value hides it.
									if (value.equals("true") == true) {
										AppConfig.statusBarHidden = false;	
									} else {
										AppConfig.statusBarHidden = true;	
									}
								} else if (attrName.equals("SCREEN_ORIENTATION_PORTRAIT")) {
									if (value.equals("true") == true) {
										AppConfig.portraitEnabled = true;
									} else {
										AppConfig.portraitEnabled = false;
									}
								} else if (attrName.equals("SCREEN_ORIENTATION_LANDSCAPE")) {
									if (value.equals("true") == true) {
										AppConfig.landscapeEnabled = true;
									} else {
										AppConfig.landscapeEnabled = false;
									}
								} else if (attrName.equals("GOOGLE_ANALYTICS_TRACKING")) {
									if (value.equals("true") == true) {
										trackingEnabled = 1;
									} else {
										trackingEnabled = 0;
									}
								} else if (attrName.equals("GOOGLE_ANALYTICS_TRACKING_ID")) {
									trackingId = xmlParser.getText().trim();
								} else if (attrName.equals("GOOGLE_ANALYTICS_DISPATCH_PERIOD")) {
									try {
										int num = Integer.parseInt(value.trim());
										// A value of zero or less keeps the current period, so "0"
										// leaves the default 1800.
										if (num <= 0) {
											num = dispatchPeriod;
										}
										
										dispatchPeriod = num;
									} catch (Exception ex) {
										
									}
								} else if (attrName.equals("NATIVE_SLIDE_MENU")) {
									if (value.equals("true") == true) {
										AppConfig.slideEnabled = true;
									} else {
										AppConfig.slideEnabled = false;
									}
									
								} else if (attrName.equals("NATIVE_SLIDE_MENU_DEFAULT_RESET")) {
									if (value.equals("true") == true) {
										AppConfig.slideMenuDefaultReset = true;
									} else {
										AppConfig.slideMenuDefaultReset = false;
									}
								} else if (attrName.equals("NATIVE_SLIDE_MENU_POSITION")) {
									AppConfig.slideMenuPosition = xmlParser.getText().trim().toLowerCase();
								} else if (attrName.equals("NATIVE_SLIDE_MENU_WIDTH")) {
									try{
										AppConfig.slideMenuWidth = Integer.parseInt(value);
									}catch(Exception ex){
										
									}
								} else if (attrName.equals("NATIVE_SLIDE_MENU_HEIGHT")) {
									try{
										AppConfig.slideMenuHeight = Integer.parseInt(value);
									}catch(Exception ex){
										
									}
								} else if (attrName.equals("NATIVE_SLIDE_MENU_DEFAULT_COUNT")) {
									try{
										defaultCount = Integer.parseInt(value);
									}catch(Exception ex){
										
									}
								} else if (attrName.equals("NATIVE_SLIDE_MENU_DEFAULT_IMAGES")) {
									defaultText = xmlParser.getText().trim();
								} else if (attrName.equals("NATIVE_SLIDE_MENU_DEFAULT_URLS")) {
									defaultMenu = xmlParser.getText().trim();
								} else if (attrName.equals("WEBVIEW_USER_AGENT")) {
									AppConfig.customUserAgent = xmlParser.getText().trim();
								} else if (attrName.equals("WEBVIEW_HARDWARE_BACK_BUTTON")) {
									//　falseの場合のみbackButtonEnabledをfalseに設定
									if (value.equals("false") == true) {
										AppConfig.backButtonEnabled = false;
									} else {
										AppConfig.backButtonEnabled = true;
									}

									displayHelper.trace("isHardwareBack "+AppConfig.backButtonEnabled);
									
								} else if (attrName.equals("STATUS_BAR_OVERLAY")) {
									if (value.equals("true")) {
										AppConfig.statusBarOverlay = true;
									}
								} else if (attrName.equals("STATUS_BAR_STYLE")) {
									// ここでは何も行わない
								} else if (attrName.equals("SYSTEM_UI_NAVIGATION_BAR")) {
									// This key is also a visibility flag: only "true" keeps the
									// navigation bar shown.
									AppConfig.navigationBarHidden = value.equals("true") ? false : true;
								} else if (attrName.equals("SYSTEM_UI_KEEP_IMMERSIVE")) {
									AppConfig.keepImmersive = value.equals("true") ? true : false;
								} else if (attrName.equals("MEDIA_PLAYBACK_REQUIRES_USER_ACTION")) {
									AppConfig.mediaPlaybackRequiresUserAction = value.equals("true") ? true : false;
								} else if (attrName.equals("BEACON_CONFIG_FILENAME")) {
									AppConfig.beaconConfigFileName = xmlParser.getText().trim();
								} else if (attrName.equals("NATIVE_TAB_BACKGROUND_COLOR")) {
									String color = xmlParser.getText().trim();
									
									// Only 1 to 6 hex digits are accepted, and setupTabs adds the
									// "#"; "1a2b3c" gives #1a2b3c, while "#fff" or "1a2b3c4d"
									// leave the previous colour.
									if (color.matches("[0-9A-Fa-f]+") && color.length() <= 6) {
										AppConfig.tabBackgroundColor = color;
									}
								}
							}
							break;
							
						default:
							break;
					}
					
					event = xmlParser.next();
				}
				configReader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		// Tab mode forces portrait only and turns off the slide menu, whatever the config says;
		// without the tab bar the app runs in "demo" mode.
		if(AppConfig.tabVisibleFlag == true) {
			AppConfig.appMode = "tab";
			AppConfig.portraitEnabled = true;
			AppConfig.landscapeEnabled = false;
			AppConfig.slideEnabled = false;
		} else {
			AppConfig.appMode = "demo";
		}
		
		if (AppConfig.slideEnabled)
		{
			// スライドメニューの設定
			String footer		= DialogUtils.readPreference(this, "slideMenuInfo");
			boolean hasFooter	= false;
			
			try{
				if (footer != null && footer.length() > 0) {
					AppConfig.menuItems = new JSONArray(footer);
				}
			
			} catch(Exception e){
				
			}
			
			if (AppConfig.menuItems == null || AppConfig.menuItems.length() < 1) {
				hasFooter = false;
				AppConfig.menuItems = new JSONArray();
			} else {
				hasFooter = true;
			}

			try {
				String[] menues	= defaultText.split(",");
				String[] urls	= defaultMenu.split(",");
				
				// Pairs image i with URL i for i below defaultCount, keeping only pairs present in
				// both lists. With count 3, images "a.png,b.png" and urls "x,y,z", two items are
				// made.
				for (int i=0; i < defaultCount; i++)
				{
					if (menues.length > i && urls.length > i) {
						JSONObject json = new JSONObject();
						json.put("image", menues[i]);
						json.put("url", urls[i]);
						
						AppConfig.defaultMenuItems.put(json);
						
						if (hasFooter == false) {
							AppConfig.menuItems.put(json);
						}
					}
				}
				
				// Saving the defaults when nothing was saved means the next launch reads them back
				// as the user's menu.
				if (hasFooter == false) {
					// デフォルト値を保存
					DialogUtils.writePreference(this, "slideMenuInfo", AppConfig.defaultMenuItems.toString());
				}
				
			} catch (Exception ex) {
				displayHelper.trace(ex.toString());
			}
			
			// コンテンツのバージョンが変わった場合はデフォルト値に戻す
			String verTmp = DialogUtils.readPreference(context, "contents_version");
			displayHelper.trace("load version 5 : "+verTmp);
			
			// When the reset is on and a previously recorded contents version differs from the
			// current one, the saved menu goes back to the defaults. On the first run nothing has
			// been recorded, so no reset happens.
			if(AppConfig.slideMenuDefaultReset){
				try{
					
					String versionBak = DialogUtils.readPreference(context, "slideMenuDefaultResetVersion");
					if(versionBak != null && versionBak.length() > 0 && versionBak.equals(verTmp) == false){
						// デフォルト値を再設定する
						displayHelper.trace(">>>>>>>>SlideMenuDefaultReset!!!");
						AppConfig.menuItems = new JSONArray(AppConfig.defaultMenuItems.toString());
						
						// デフォルト値を保存
						DialogUtils.writePreference(this, "slideMenuInfo", AppConfig.defaultMenuItems.toString());
					}
				
				} catch(Exception e){
					displayHelper.trace(e.toString());
				}
			}
			// The current version is recorded every time the slide menu is on, so the next launch
			// has a version to compare with.
			DialogUtils.writePreference(this,"slideMenuDefaultResetVersion",verTmp);
		} 
		
		// Before API 16 the status bar is hidden with the window fullscreen flag; from API 16
		// applySystemUi sets the system UI flags and reservedHeight.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			if (AppConfig.statusBarHidden) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);	
				displayHelper.reservedHeight = 0;
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				displayHelper.reservedHeight = displayHelper.reservedTop;
			} 
			
		} else {
			applySystemUi();
		}
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( metrics );
		displayHelper.setDisplayMetrics(metrics);
		
		// Tracking starts only when GOOGLE_ANALYTICS_TRACKING was "true", using the id and period
		// read above.
		if ( trackingEnabled != 0 ) {
			displayHelper.startTracking(trackingId, dispatchPeriod);
		}
	}
	
	/**
	 * BGM用のMediaPlayerを読み込むメソッド.
	 * 
	 * @return 0:成功 1:読み込み失敗 2:トラック番号が範囲外
	 */
	public int loadTracks(JSONArray jsonArray, URL baseUrl)
	{
		// Loads each listed track in order. Loading stops and returns 2 at the first index outside
		// 0 to 3, or 1 at the first failure; tracks loaded before that stay in mediaPlayers.
		if (mediaPlayers == null)
		{
			mediaPlayers = new HashMap();
		}
		
		int count = jsonArray.length();
		String urlString = "";
		
		try
		{
			for (int j = 0; j < count; j++)
			{
				JSONObject track = jsonArray.getJSONObject(j);
				int trackIndex = track.getInt("track");
				String keyName = "track" + trackIndex;
				
				if (trackIndex >= 0 && trackIndex <= 3)
				{
					// 指定のトラックNo.のMediaPlayerが存在したら破棄
					try
					{
						// An existing player for the same track is stopped and released first, so
						// reloading a track does not leave the old player holding resources.
						MediaPlayer oldPlayer = (MediaPlayer)mediaPlayers.get(keyName);
						if (oldPlayer != null)
						{
							oldPlayer.stop();
							oldPlayer.reset();
							oldPlayer.release();
							
							mediaPlayers.remove(keyName);
						}
					}
					catch (Exception e)
					{
						
					}
					
					urlString = track.getString("src");
					String localPath = "";
					// A src that does not start with "http" is resolved against baseUrl. If the
					// result is still not http, its URL path is used as a local file path, for
					// example "bgm/a.mp3" against a file: base.
					if (!urlString.startsWith("http"))
					{
						URL spec = new URL(baseUrl, urlString);
						
						urlString = spec.toString();
						localPath = spec.getPath();
					}
					
					displayHelper.trace(urlString);
					
					MediaPlayer mp = new MediaPlayer();
					
					// Local files are opened and passed by file descriptor, while http sources go
					// to the player as URLs. prepare() blocks until the source is ready.
					if (!urlString.startsWith("http"))
					{
						// ローカルファイルはファイルディスクリプタで渡す
						FileInputStream fis = new FileInputStream(new File(localPath));
						mp.setDataSource(fis.getFD());
						fis.close();
						
					}
					else
					{
						mp.setDataSource(urlString);
					}
					
					mp.prepare();
					
					if (mp != null)
					{
						mediaPlayers.put(keyName, mp);
					}
					else
					{
						return 1;
					}
				}
				else
				{
					// An index outside 0 to 3 stops the whole load with code 2.
					return 2;
				}
			}
		}
		catch (Exception ex)
		{
			displayHelper.trace(ex.toString());
			return 1;
		}
		
		return 0;
	}
	
	public void refreshTabBar()
	{
		// Posts ShowOverlayRunnable to the main thread, so this can be called from any thread.
		handler.post(new ShowOverlayRunnable(this));
	}
	
	// タブの選択・遷移を行うメソッド
	public void selectTab(int index)
	{
		// Tabs are tagged by index, so index 0 selects the first tab.
		tabHost.setCurrentTabByTag("" + index);
	}
	
	public void setBadge(int tabIndex, int num)
	{
		displayHelper.trace(">>setBadge " + tabIndex + ", " + num);
		ImageView badgeTmp = null;
		TextView vs = null;
		
		try
		{
			// tabIndex starts at 1; an index out of range throws inside the try and is only
			// traced. A count of 0 or less hides the badge, and counts above 99 show 99.
			badgeTmp = (ImageView)badgeIcons.get(tabIndex - 1);
			vs = (TextView)badgeLabels.get(tabIndex - 1);
			if (num <= 0)
			{
				badgeTmp.setVisibility(View.GONE);
				vs.setVisibility(View.GONE);
			}
			else
			{
				int number = num;
				if (number > 99) number = 99;
				
				badgeTmp.setVisibility(View.VISIBLE);
				vs.setVisibility(View.VISIBLE);
				vs.setText(number + "");
			}
		}
		catch (Exception ex)
		{
			displayHelper.trace(ex.toString());
		}
	}
	
	public void navigateTab(int index, String url, boolean isContinue)
	{
		try
		{
			// index starts at 1 here too and must be within tabCount, and only tab mode is
			// handled. The tab is always selected, and with isContinue set its page is left as it
			// is.
			if (AppConfig.appMode.equals("tab") && index >= 1 && index <= AppConfig.tabCount)
			{
				selectTab(index - 1);
				
				if (!isContinue)
				{
					// A URL starting with "?" is not loaded, nor one where "?" comes right after
					// the last "/". "list/?p=1" gives lastIndex 4 and questLoc 5 and is skipped;
					// "page.html?p=1" and "page.html" are loaded.
					int lastIndex = url.lastIndexOf("/");
					int questLoc = url.indexOf("?");
					
					// 「/」の直後に「?」が続くURL、先頭が「?」のURLは読み込まない
					if (questLoc != 0 && lastIndex + 1 != questLoc)
					{
						getWebActivity(index - 1).loadUrl(url);
					}
				}
			}
		}
		catch (Exception ex)
		{
			
		}
	}
	
	// オーバーレイ表示
	public void showOverlayImage(Bitmap bitmap)
	{
		try
		{
			// The image covers the whole root layout, and ConsumeTouchListener handles touches on
			// it. Each call adds a new view and replaces overlayView, so removeOverlayImage
			// removes only the latest one.
			overlayView = new ImageView(this);
			overlayView.setImageBitmap(bitmap);
			overlayView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			overlayView.setOnTouchListener(new ConsumeTouchListener(this));
			rootLayout.addView(overlayView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		catch (Exception ex)
		{
		}
	}
	
	public void updateTabImages(String folderName)
	{
		// Does nothing unless the tab bar is enabled. Unlike setupTabs, the sizes come from
		// toScreen and not from the image aspect ratio.
		if (AppConfig.tabVisibleFlag)
		{
			boolean isComplete = true;
			int height = displayHelper.toScreen(AppConfig.tabHeight);
			int width = displayHelper.toScreen(320 / AppConfig.tabCount);
			
			for (int i = 0; i < AppConfig.tabCount; i++)
			{
				Bitmap bm = null;
				
				try
				{
					File file = new File(context.getFilesDir().toString() + "/contents/web/" + folderName + "/tab_btn_" + (i + 1) + "_off.png");
					FileInputStream fis = new FileInputStream(file);
					Bitmap normal = BitmapFactory.decodeStream(fis);
					fis.close();
					
					file = new File(context.getFilesDir().toString() + "/contents/web/" + folderName + "/tab_btn_" + (i + 1) + "_on.png");
					fis = new FileInputStream(file);
					Bitmap selected = BitmapFactory.decodeStream(fis);
					fis.close();
					
					// The images are swapped on the existing TabItemView for tab i, so tabButtons
					// must still match the current tabs.
					TabItemView ci = (TabItemView)tabButtons.get(i);
					ci.setIconBitmaps(this, normal, selected);
					ci.setIconSize(width, height);
					
				}
				catch (Exception ex)
				{
					displayHelper.trace(">>>>>>>>>>>>>>>" + ex.toString());
					isComplete = false;
				}
				
				try
				{
					File file = new File(context.getFilesDir().toString() + "/contents/web/" + folderName + "/tab_badge_bg.png");
					FileInputStream fis = new FileInputStream(file);
					bm = BitmapFactory.decodeStream(fis);
					fis.close();
					
					((ImageView)badgeIcons.get(i)).setImageBitmap(bm);
					
				}
				catch (Exception ex)
				{
					displayHelper.trace(">>>>>>>>>>>>>>>" + ex.toString());
					isComplete = false;
				}
			}
			
			// タブの高さを再設定する
			TabWidget tw = (TabWidget)findViewById(android.R.id.tabs);
			// Every tab view is given the new height. The folder name is saved only when all
			// button and badge images loaded, so setupTabs never picks a folder with gaps.
			int count = tw.getChildCount();
			for (int i = 0; i < count; i++)
			{
				ViewGroup.LayoutParams params = tw.getChildTabViewAt(i).getLayoutParams();
				params.height = height;
			}
			
			// 全ての画像を読み込めた時だけ、フォルダ名を保存する。
			if (isComplete == true) DialogUtils.writePreference(this, "tab_folder_name", folderName);
			
		}
	}
	
	boolean alertShowing = false;
	
	public void showAlert(String title, String message)
	{
		// Only one alert is queued at a time: calls made while alertShowing is true are dropped.
		if (alertShowing == false)
		{
			alertShowing = true;
			handler.post(new ShowAlertRunnable(this, title, message));
		}
	}
	
	public void handleAudioCommand(String command, JSONObject parameters)
	{
		try
		{
			// Commands come with a "track" number and are looked up as "track" plus that number.
			// Any exception, such as a missing key or an out-of-range sound-effect index, is
			// caught and traced at the end.
			if (command.equals("playBGM"))
			{
				// 音楽再生.
				int trackIndex = parameters.getInt("track");
				String keyName = "track" + trackIndex;
				boolean isLoop = parameters.getBoolean("loop");
				
				MediaPlayer player = (MediaPlayer)mediaPlayers.get(keyName);
				if (player != null)
				{
					player.setLooping(isLoop);
					player.start();
				}
			}
			else if (command.equals("stopBGM"))
			{
				// 音楽停止. 一時停止して先頭に戻す.
				int trackIndex = parameters.getInt("track");
				String keyName = "track" + trackIndex;
				MediaPlayer player = (MediaPlayer)mediaPlayers.get(keyName);
				if (player != null)
				{
					// "Stop" pauses the player and seeks to the start instead of calling stop(),
					// so the prepared player can be played again without another prepare.
					if (player.isPlaying()) player.pause();
					player.seekTo(0);
				}
			}
			else if (command.equals("pauseBGM"))
			{
				// 音楽一時停止.
				int trackIndex = parameters.getInt("track");
				String keyName = "track" + trackIndex;
				MediaPlayer player = (MediaPlayer)mediaPlayers.get(keyName);
				if (player != null)
				{
					if (player.isPlaying()) player.pause();
				}
			}
			else if (command.equals("setBGMVolume"))
			{
				// 音量設定.
				int trackIndex = parameters.getInt("track");
				String keyName = "track" + trackIndex;
				int volume = parameters.getInt("volume");
				int maxVolume = 100;
				// Volume is given as 0 to 100 and scaled to 0.0 to 1.0; for example 50 gives 0.5
				// for both channels. Values are not clamped.
				float effectiveVolume = (float)volume / (float)maxVolume;
				MediaPlayer player = (MediaPlayer)mediaPlayers.get(keyName);
				if (player != null)
				{
					player.setVolume(effectiveVolume, effectiveVolume);
				}
			}
			else if (command.equals("stopAllBGM"))
			{
				Iterator keys = mediaPlayers.keySet().iterator();

				while (keys.hasNext())
				{
					try{
						String keyName = (String)keys.next();
						MediaPlayer player = (MediaPlayer)mediaPlayers.get(keyName);
						if (player != null)
						{
							if (player.isPlaying()) player.pause();
							player.seekTo(0);
						}
					} catch (Exception ex){
						
					}
				}
				
				// The pause marks are cleared so that onResume does not restart tracks that were
				// stopped here.
				for (int i = 0; i < 4; i++)
				{
					trackPaused[i] = false;
				}
			}
			else if (command.equals("releaseAllBGM"))
			{
				Iterator keys = mediaPlayers.keySet().iterator();
				
				while (keys.hasNext())
				{
					try {
						String keyName = (String)keys.next();
						MediaPlayer player = (MediaPlayer)mediaPlayers.get(keyName);
						if (player != null)
						{
							if (player.isPlaying()) player.stop();
							player.reset();
							player.release();
						}
					} catch (Exception ex) {
						displayHelper.trace(ex.toString());
					}
				}
					
				// The players are released and the map is emptied, so tracks have to be loaded
				// again with loadTracks before playBGM can work.
				mediaPlayers.clear();
				
				for (int i = 0; i < 4; i++)
				{
					trackPaused[i] = false;
				}
			}
			else if (command.equals("playSE"))
			{
				int trackIndex = parameters.getInt("track");
				String keyName = "track" + trackIndex;
				Integer soundId = (Integer)soundIds.get(keyName);
				if (soundId != null)
				{
					// The stream id is kept per slot so that stopSE and setSEVolume can act on the
					// last playing instance, at the slot's stored volume.
					soundStreams[trackIndex] = soundPool.play(soundId.intValue(), soundVolumes[trackIndex], soundVolumes[trackIndex], 0, 0, 1.0f);
				}
			}
			else if (command.equals("stopSE"))
			{
				int trackIndex = parameters.getInt("track");
				String keyName = "track" + trackIndex;
				Integer soundId = (Integer)soundIds.get(keyName);
				if (soundId != null)
				{
					soundPool.stop(soundStreams[trackIndex]);
				}
			}
			else if (command.equals("setSEVolume"))
			{
				int trackIndex = parameters.getInt("track");
				String keyName = "track" + trackIndex;
				int volume = parameters.getInt("volume");
				int maxVolume = 100;
				float effectiveVolume = (float)volume / (float)maxVolume;
				// The volume is stored even without a loaded sound, so a later playSE uses it;
				// loadSoundEffects resets it to 1.0 when the slot is loaded.
				soundVolumes[trackIndex] = effectiveVolume;
				
				Integer soundId = (Integer)soundIds.get(keyName);
				if (soundId != null)
				{
					soundPool.setVolume(soundStreams[trackIndex], effectiveVolume, effectiveVolume);
				}
				
			}
			else if (command.equals("stopAllSE"))
			{
				int len = soundStreams.length;
				for (int i = 0; i < len; i++)
				{
					soundPool.stop(soundStreams[i]);
				}
			}
			else if (command.equals("releaseAllSE"))
			{
				int len = soundStreams.length;
				for (int i = 0; i < len; i++)
				{
					soundPool.stop(soundStreams[i]);
				}
				
				Iterator keys = soundIds.keySet().iterator();
				while (keys.hasNext())
				{
					try {
						// キーから音楽IDを取得
						String keyName = (String)keys.next();
						Integer soundId = (Integer)soundIds.get(keyName);
						if (soundId != null)
						{
							soundPool.unload(soundId);
						}
					
					} catch (Exception res) {

					}
					
				}
				
				// The pool is released and set to null; loadSoundEffects creates a new one on its
				// next call.
				soundIds.clear();
				soundPool.release();
				soundPool = null;
			}
		}
		catch (Exception ex)
		{
			displayHelper.trace(ex.toString());
		}
	}
	
	WebActivity pendingPurchaseWeb = null;
	
	/**
	 * Each async command, such as a purchase request, runs on its own PurchaseRequestThread so
	 * that this thread is not blocked.
	 */
	public void startAsyncCommand(String command, 
			JSONObject json, int requestId, WebActivity wa) {
		// 別スレッドで処理を行う
		new PurchaseRequestThread(this, command, json, requestId, wa).start();
	}
	
	HashMap<String, String> purchaseTokens = new HashMap<String, String>();
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Results are told apart by request code: the demo end, file choice, project choice in the
		// debug build, and in-app purchase.
		super.onActivityResult(requestCode, resultCode, data);
		
		// コンテンツセットアップ
		if(requestCode == requestCodeDemo) 
		{ 
			// デモ画面を終わる。
			if(AppConfig.appMode.equals("demo") == true) {
				// Returning from the requestCodeDemo activity in demo mode finishes this activity
				// as well.
				finish();
			}
				
		}
		// テスト用ファイル選択
		else if(requestCode == requestCodeFile) 
		{
			try {
				Bundle bundle = data.getExtras();
				bundle.getString("filePath");
	        } catch (Exception e) {
	        	
	        }
		}
		// 初期設定
		else if(requestCode == requestCodeProject) 
		{
			if (resultCode == Activity.RESULT_OK) 
			{
				// A chosen project replaces the downloaded content: contents_version is emptied
				// and the contents/web folder deleted, so the following setup starts a fresh
				// download.
				Bundle bundle = data.getExtras();
				projectId = bundle.getString("projectId");
				projectName = bundle.getString("projectName");
				
				DialogUtils.writePreference(context, "contents_version", "");
				
				try{
					File fPath = new File(context.getFilesDir().toString() + "/contents/web/");
					DialogUtils.deleteDirectory(fPath);
					
				} catch(Exception e) {
					displayHelper.trace(e.getMessage());
				}
	
				contentLayer.setVisibility(View.VISIBLE);
				
				// The same setup order as setupDownloadScreen, run now that a project has been
				// chosen.
				loadAppConfig();
				setupTabs();
				handleIntentStart();
			} else {
				displayHelper.trace("cancel");
				// Cancelling the project choice closes the app.
				finish();
			}
		}
                
                else if (requestCode == requestCodePurchase) {
			String orderId = null;
			String token = null;
			
			// キャンセルでは data がないことがある
			int responseCode = data != null ? data.getIntExtra("RESPONSE_CODE", 0) : 0;
			String purchaseData = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;
			
			if (resultCode == RESULT_OK && responseCode == 0 && purchaseData != null) {
				try {
					JSONObject purchase = new JSONObject(purchaseData);
					
					try {
						orderId = purchase.getString("orderId");
					} catch (Exception e) {
					}
					
					try {
						token = purchase.getString("purchaseToken");
					} catch (Exception e) {
					}
					
					// The purchase JSON is extended for the page: os "android", isRestore false,
					// purchaseId from orderId and receipt from purchaseToken, each added only if
					// present.
					purchase.put("os", "android");
					purchase.put("isRestore", false);
					
					if (orderId != null) {
						purchase.put("purchaseId", orderId);
					}
					if (token != null) {
						purchase.put("receipt", token);
					}
					// The token is remembered under its order id; a HashMap accepts a null orderId
					// as the key.
					purchaseTokens.put(orderId, token);
					
					sendPurchaseSuccess(purchase.toString());
				
				} catch (JSONException e) {
					displayHelper.trace("Failed to parse purchase data.");
					e.printStackTrace();
					sendPurchaseError(0, e.toString());
				}
				
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// A user cancel is reported with code 4 and any other failure with code 0. For
				// example, a response code of 7 gives "RESPONSE_CODE:7".
				sendPurchaseError(4, "CANCELED");
			} else {
				sendPurchaseError(0, "RESPONSE_CODE:" + responseCode);
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// After rotation or another configuration change, the status bar height and metrics are
		// measured again before the current tab and the progress bar are laid out.
		super.onConfigurationChanged(newConfig);
		
		displayHelper.reservedTop = displayHelper.getStatusBarHeight(getWindow());
		displayHelper.reservedHeight = displayHelper.reservedTop;
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( metrics );
		displayHelper.setDisplayMetrics(metrics);
		
		// 現在のアクティビティが取得できない場合に備えて例外処理
		try
		{
			((WebActivity)getCurrentActivity()).onConfigurationChanged(newConfig);	
		}
		catch (Exception e)
		{
			
		}
		
		// ダウンロード画面がまだ生成されていない場合に備えて例外処理
		try{
			// Same position formula as in setupDownloadScreen, evaluated with the new base sizes.
			downloadLayer.updateViewLayout( progressBar, displayHelper.relativeParamsFloat(( displayHelper.baseWidth - 260.0f )/2.0f, (( displayHelper.baseHeight - 15.0f ) / 2.0f) + 20.0f, 260.0f, 15.0f ));
		}catch(Exception e) {
			
		}
	}
	
	@Override
	public void onDestroy() {
		// Unbinds the billing connection bound in onCreate.
		super.onDestroy();
		
		if (billingConnection != null) {
			unbindService(billingConnection);
		}
		
	}
	
	@Override
	public void onNewIntent(Intent intent){
		
		// A new custom-scheme intent can carry a "url" query parameter. That URL is opened in tab
		// 0 when it uses local:, http or https and the whitelist allows it for launch URLs.
		if (displayHelper != null) {
			displayHelper.trace("Main onNewIntent");
		}
		
		// custom-scheme
		try {
			String scheme = intent.getDataString();
			
			if (displayHelper != null) {
				displayHelper.trace("onNewIntent scheme >> " + scheme);
			}
			
			if (scheme != null) {
				displayHelper.currentUrl = scheme;
				
				WebActivity wa = getWebActivity(0);
				if (wa != null) {
					if (displayHelper != null) {
						displayHelper.trace("onNewIntent scheme open !!!");
					}
					
					Uri uri = Uri.parse(scheme);
					String targetUrl = null;
					try {
						// A URI that is not hierarchical, or has no parameter, leaves targetUrl
						// null and nothing is loaded.
						targetUrl = uri.getQueryParameter("url");
					} catch (UnsupportedOperationException e) {
					} catch (NullPointerException e) {
					}
					
					if (targetUrl != null) {
						uri = Uri.parse(targetUrl);
						String protocol = uri.getScheme();
						
						// local: URLs point into the downloaded content: the file is contents/web
						// plus UriUtils.getHostAndPath under the app files folder, and the
						// original query and fragment are copied onto the file: URI unchanged.
						if ("local".equalsIgnoreCase(protocol)) {
							File file = new File(context.getFilesDir(),
									"/contents/web/" + UriUtils.getHostAndPath(uri));
							String query = uri.getQuery();
							String fragment = uri.getFragment();
							
							uri = Uri.fromFile(file);
							
							if (query != null || fragment != null) {
								Uri.Builder builder = uri.buildUpon();
								if (query != null) {
									builder.encodedQuery(query);
								}
								if (fragment != null) {
									builder.encodedFragment(fragment);
								}
								uri = builder.build();					
							}
							
						} else if (! UriUtils.isHttpScheme(protocol)) {
							// Schemes other than local and http(s) are dropped before the
							// whitelist check.
							uri = null;
						}
						
						if (uri != null) {
							boolean isNewUrlAllowed = WhitelistPolicy.getInstance()
						            .isUrlAllowedForScope(uri.toString(), Scope.SCOPE_LAUNCH_URL);
							
							if (isNewUrlAllowed) {
								selectTab(0);
								wa.loadUrl(uri.toString());
							}
						}
					}
					
					// currentUrl is cleared once tab 0 has handled the scheme; if tab 0 does not
					// exist yet, the value stays set.
					displayHelper.currentUrl = null;
				}
			}
			
		} catch (Exception e) {
			
		}
		
		// GCM
		try {
			String startType = intent.getStringExtra("start_param");
			
			if ("FromNotification".equals(startType)) {
				String toUrl = intent.getStringExtra("url");
				if (toUrl != null) {
					Uri newUriIntent = Uri.parse(toUrl);
					
					// An "update" notification starts a content download. Any other notification
					// URL opens in tab 0 when the tab exists and the whitelist allows it.
					if ("update".equalsIgnoreCase(newUriIntent.getScheme())) {
						
						displayHelper.trace("DownloadDemoBackGround>> 5");
						ContentsDownloader td = new ContentsDownloader(this);
						td.start();
					} else {
						
						WebActivity wa = getWebActivity(0);
						
						boolean isNotificationUrlAllowed = WhitelistPolicy.getInstance()
								.isUrlAllowedForScope(toUrl, Scope.SCOPE_LAUNCH_URL);
						
						if (wa != null && isNotificationUrlAllowed) {
							selectTab(0);
							wa.loadUrl(toUrl);
						}
						
					}
				}
			}
		} catch (Exception e) {
			
			
		}
}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu item id 2 opens VersionActivity; every item is also passed on to the superclass.
		switch(item.getItemId()) {
		
		case 2:
			Intent intent = new Intent(context, VersionActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	      
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Every tab's WebView is paused, and each BGM track that is playing is paused and marked
		// in trackPaused; a track that throws is skipped.
		foreground = false;
		
		if(displayHelper != null) displayHelper.trace("Main onPause ");
		
		
		if (tabHost != null) {
			int tabCount = tabHost.getTabWidget().getChildCount();
			if (tabCount > 0) {
				
				for (int i = 0; i < tabCount; i++) {
					try{
						WebActivity wb = getWebActivity(i);
						wb.pauseWebView();
					} catch (Exception e) {
						
					}
				}
			}
		}
		
		for (int i = 0; i < 4; i++)
		{
			trackPaused[i] = false;
			
			try
			{
				String keyName = "track" + i;
				MediaPlayer player = (MediaPlayer)mediaPlayers.get(keyName);
				if (player != null)
				{
					if (player.isPlaying())
					{
						player.pause();
						trackPaused[i] = true;
					}
				}
			}
			catch (Exception e)
			{
				
			}
		}
	}
	
	@Override
	public void onResume() {
		// Tracks marked by onPause restart, and all marks are cleared, so a second resume does not
		// restart them again.
		foreground = true;
		super.onResume();
		
		if(displayHelper != null) displayHelper.trace("Main onResume ");
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			applySystemUi();
		}
		
		for (int i = 0; i < 4; i++)
		{
			if (trackPaused[i] == true)
			{
				try
				{
					String keyName = "track" + i;
					MediaPlayer player = (MediaPlayer)mediaPlayers.get(keyName);
					if (player != null)
					{
						player.start();
					}
				}
				catch (Exception e)
				{
					
				}
			}
			
			trackPaused[i] = false;
		}
		
		if (tabHost != null) {
			int tabCount = tabHost.getTabWidget().getChildCount();
			if (tabCount > 0) {
				
				for (int i = 0; i < tabCount; i++) {
					
					try{
						WebActivity wb = getWebActivity(i);
						wb.resumeWebView();
					
					} catch(Exception e){
						
					}
				}
			}
		}
		
		// Each resume with tab 0 present starts a background ContentsDownloader, so content is
		// checked again every time the app returns to the foreground.
		WebActivity wa = getWebActivity(0);
		
		if(wa != null) {
		    displayHelper.trace("DownloadDemoBackGround>> 4");
			ContentsDownloader td = new ContentsDownloader(this);
			td.start();
		}
	}
	
	// 効果音を読み込み、読み込み完了まで待機する
	public int loadSoundEffects(JSONArray jsonArray, URL baseUrl) {
		
		// The pool is created once with 12 streams on the music stream, and the load listener is
		// attached before any load starts.
		if (soundPool == null) {
			soundPool = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);
			soundPool.setOnLoadCompleteListener(new SoundLoadListener(this));
		}
		
		if (soundIds == null)
		{
			soundIds = new HashMap();
		}

		// soundCount starts at the number of requested sounds, and soundLoadErrors is reset for
		// this batch.
		int count = soundCount = jsonArray.length();
		soundLoadErrors = 0;
		
		String urlString = "";
		
		try {
			for (int j = 0; j < count; j++) {
				JSONObject track = jsonArray.getJSONObject(j);
				int trackIndex = track.getInt("track");
				String keyName = "track" + trackIndex;
				
				// Returns 2 at the first index outside 0 to 11; sounds queued before it stay
				// loaded.
				if(trackIndex < 0 || trackIndex > 11) {
					return 2;
				}
				
				try {
					// Any earlier sample in the same slot is unloaded so its id is not kept.
					Integer oldId = (Integer)soundIds.get(keyName);
					if (oldId != null)
					{
						soundPool.unload(oldId.intValue());
						soundIds.remove(keyName);
					}
				} catch (Exception e) {
					
				}
				
				urlString = track.getString("src");
				// A relative src is resolved against baseUrl the same way loadTracks does it.
				if (!urlString.startsWith("http"))
				{
					URL spec = new URL(baseUrl, urlString);
					urlString = spec.toString();
				}
				
				if (urlString.startsWith("file:")) {
					urlString = urlString.replaceAll("file://", "");
					urlString = urlString.replaceAll("file:", "");
				}
				

				// Each slot gets the id returned by load, full volume 1.0, and -1 as its last
				// stream until playSE stores a real stream id.
				int soundId = soundPool.load(urlString, 1);
				soundIds.put(keyName, soundId);
				soundVolumes[trackIndex] = 1.0f;
				soundStreams[trackIndex] = -1;
			}
		} catch (Exception ex) {
			displayHelper.trace(ex.toString());
			return 1;
		}
		
		// Polls every 50 ms for at most 2000 rounds, about 100 s, and blocks the calling thread
		// meanwhile. It returns 1 as soon as an error is counted and stops waiting once soundCount
		// reaches 0.
		for (int delay = 0; delay < 2000; delay++) {
			
			try {
				Thread.sleep(50);
			} catch (Exception e) {
				
			}
			
			if (soundLoadErrors > 0) {
				return 1;
			}
			
			if (soundCount <= 0) {
				break;
			}
			
		}
		
		// After a timeout with no errors the result is still 0, even if some sounds are still
		// loading.
		return (soundLoadErrors > 0) ? 1 : 0;
	}
	
	public void removeOverlayImage()
	{
		try
		{
			// Removes the overlay added most recently by showOverlayImage; with no overlay the
			// exception is ignored.
			rootLayout.removeView(overlayView);
			overlayView = null;
		}
		catch (Exception e)
		{
			
		}
	}
}
