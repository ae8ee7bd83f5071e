package jp.co.seltazo.html5app.config;

import org.json.JSONArray;

/**
 * Global mutable settings shared by the whole app; AppController.loadSettings overwrites several
 * of these from string resources at startup.
 */
public class AppConfig {

    // engine version
    public static double engineVersion = 1.013002;

    public static String appVersion = "1.13.2";

    // home url
    public static String homeUrl = "";

    // share url
    public static String shareUrl = "";

    // mail url
    public static String mailUrl = "";

    // notice url
    public static String noticeUrl = "";

    // menu items
    public static JSONArray menuItems;

    // default menu items
    public static JSONArray defaultMenuItems;

    // tab items
    public static JSONArray tabList = null;

    // app mode
    public static String appMode = "demo";

    // zip url
    public static String zipUrl = "";
    // register url
    public static String registerUrl = "";
    // secure key
    public static String secureKey = "";

    // remote push enabled
    public static boolean remotePush = false;

    // load from local file.
    public static boolean loadLocal = false;

    // local version
    public static String localVersion = "1";
    
    // auto update
    public static boolean autoUpdate = true;
        
    // show pop info
    public static boolean popInfo = true;
    
    // pop info application id
    public static String popInfoAppId = "";

    // splash screen wait time
    public static int splashWait = 1000;

    // appc settings
    public static boolean appcEnabled = true;
    /**
     * Empty until loadSettings reads them; loadSettings also resets appcEnabled to false unless
     * the resource says "true".
     */
    public static String appcKey = "";
    public static String appcType = "";

    // back button
    public static boolean backButtonEnabled = true;

    // -------------------------------------------------
    // web view/browse settings
    // -------------------------------------------------

    // enable zoom
    public static boolean zoomEnabled = true;
    // status bar hidden
    public static boolean statusBarHidden = false;
    // portrait orientation allowed
    public static boolean portraitEnabled = true;
    // landscape orientation allowed
    public static boolean landscapeEnabled = false;
    // full screen
    public static boolean fullScreen = false;
    // keep screen on
    public static boolean keepScreenOn = false;
    // scrollable
    public static boolean scrollEnabled = true;
    // navigation bar hidden
    public static boolean navigationBarHidden = false;
    // keep immersive mode
    public static boolean keepImmersive = false;
    // status bar overlay
    public static boolean statusBarOverlay = false;
    // ignore ssl certificate errors.
    public static boolean sslIgnore = false;
    // native cache
    public static boolean useNativeCache = false;

    // -------------------------------------------------
    // tab navigation settings
    // -------------------------------------------------

    // tab count
    public static int tabCount = 0;
    // tab urls
    public static String[] tabUrls = new String[5];
    // start page
    public static String startPage = null;
    // auto reload per tab
    public static boolean[] tabAutoReload = new boolean[5];
    // tab position
    public static String tabPosition = "bottom";
    /**
     * Sizes here are in base units; AppController.toScreen scales them by screen width over the
     * 320 base width.
     */
    public static int tabHeight = 50;
    // native tab bar shown
    public static boolean tabVisibleFlag = false;
    // reload a tab when it is tapped again
    public static boolean tabTapReload = true;

    // -------------------------------------------------
    // slide navigation settings
    // -------------------------------------------------

    public static boolean slideEnabled = true;
    public static int slideMenuHeight = 40;

    // -------------------------------------------------
    // title bar settings
    // -------------------------------------------------

    public static boolean hideStatusBar = false;

    /**
     * Accepts the same "top"/"bottom" style of value as tabPosition.
     */
    public static String slideMenuPosition = "top";
    public static int slideMenuWidth = 80;

    public static int titleFontSize = 30;
    public static boolean slideMenuDefaultReset = false;

    /**
     * Appended to the WebView user agent, so it starts with a space to separate it from the
     * default string.
     */
    public static String userAgentSuffix = " APP_CLINET/WEBVIEW/APPLICAN";

    public static String customUserAgent = null;

    public static String defaultUserAgent = null;

    public static boolean networkCheck = true;

    public static String gcmSenderId = "";

    public static boolean mediaPlaybackRequiresUserAction = true;

    public static String beaconConfigFileName = "";

    /**
     * Hex RGB colour with no leading '#'.
     */
    public static String tabBackgroundColor = "7F7F7F";
}
