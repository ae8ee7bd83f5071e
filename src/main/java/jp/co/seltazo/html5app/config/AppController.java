/*
 * Holds process-wide app state in one eagerly built singleton: screen metrics, layout scaling, the
 * device id, encrypted preferences and analytics tracking. setDisplayMetrics must run before the
 * scaling helpers, because they multiply by screenWidthPx and return 0 while it is still 0.
 * activity must be set before loadSettings, loadUuid, the preference helpers or startTracker,
 * since each reads resources or preferences through it. loadSettings copies string resources into
 * AppConfig. registerDeviceToken later reads AppConfig.gcmSenderId and the stored gcm_id to start
 * a DeviceTokenRegistrar thread.
 */
package jp.co.seltazo.html5app.config;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.telrirex.premium.appli.lien.R;

import java.security.Key;
import java.util.ArrayList;
import java.util.UUID;

import jp.co.seltazo.html5app.StoreActivity;
import jp.co.seltazo.html5app.WebActivity;
import jp.lantemex.CipherUtil;
import jp.lantemex.DialogUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppController
{
  /**
   * Created when the class loads, so every getInstance call returns this same object; the private
   * constructor allows no other instance.
   */
  private static AppController instance = new AppController();
  public boolean showing;
  public boolean keyboardShown;
  public float density;
  public float densityDpi;
  public float scaledDensity;
  public float widthPixels;
  public float heightPixels;
  public float xdpi;
  public float ydpi;
  public int screenWidthPx;
  public int contentHeight;
  public int centerX;
  public int centerY;
  private boolean traceEnabled;
  /**
   * Layout is designed against a 320 by 480 base; toScreen scales from baseWidth, and
   * setDisplayMetrics may rewrite baseHeight.
   */
  public float baseWidth = 320.0F;
  public float baseHeight = 480.0F;
  public float reservedWidth = -1.0F;
  /**
   * -1 means no reserved height, so setDisplayMetrics derives contentHeight from the base aspect
   * ratio instead of subtracting this value.
   */
  public float reservedHeight = -1.0F;
  public float reservedTop = -1.0F;
  /**
   * Stays 1 until setDisplayMetrics stores Build.VERSION.SDK_INT.
   */
  public int sdkVersion;
  public boolean initialized;
  /**
   * The same key, built in the constructor, encrypts in saveEncrypted and decrypts in
   * loadDecrypted.
   */
  private Key cipherKey;
  public StoreActivity activity;
  public boolean active;
  public String appId;
  public String userAgent;
  public String uuid;
  public WebActivity webActivity;
  // Nothing in the app sets these three: PluginCallThread's call fails and is dropped, the
  // browser toolbar's Exit button finds no task to stop, and a progress tick updates nothing.
  public PluginManager pluginManager;
  public ActiveTask activeTask;
  public ProgressTracker progressTracker;
  public ArrayList pendingQueue;
  public String currentUrl;
  public int listStyle;
  public JSONArray listItems;
  public String listTitle;
  public int listImageWidth;
  public int listImageHeight;
  public int nativeCacheMaxSdk;
  public final int matchParent;
  public final int wrapContent;
  private String trackingId;
  private int dispatchPeriod;
  /**
   * Null until startTracker assigns it, and again after closeTracker; sendEvent and trackView
   * swallow the resulting exception, so calls made meanwhile are dropped.
   */
  private Tracker tracker;

  public interface PluginManager
  {
    void execute(String action, JSONObject args);
  }

  public interface ActiveTask
  {
    void stop();
  }

  public interface ProgressTracker
  {
    void update();
  }

  private AppController()
  {
    this.traceEnabled = false;
    this.sdkVersion = 1;
    this.initialized = false;
    this.cipherKey = null;
    this.activity = null;
    this.active = false;
    this.appId = null;
    this.userAgent = null;
    this.uuid = null;
    this.webActivity = null;
    this.pendingQueue = new ArrayList();
    this.currentUrl = null;
    this.listStyle = 1;
    this.listItems = null;
    this.listTitle = "";
    this.listImageWidth = 50;
    this.listImageHeight = 50;
    this.nativeCacheMaxSdk = 15;
    this.matchParent = ViewGroup.LayoutParams.MATCH_PARENT;
    this.wrapContent = ViewGroup.LayoutParams.WRAP_CONTENT;
    this.trackingId = "";
    this.dispatchPeriod = 60;
    this.tracker = null;
    this.cipherKey = CipherUtil.toAesKey("ENCRYPTION_KEY_PLACEHOLDER".getBytes());
  }

  public static AppController getInstance()
  {
    return instance;
  }

  public float toScreenFloat(float value)
  {
    // Scales a length in base units to pixels: with screenWidthPx 1080, a value of 100 becomes
    // 1080*100/320 = 337.5.
    return this.screenWidthPx * value / this.baseWidth;
  }

  public float getStatusBarHeight(Window window)
  {
    Rect rect = new Rect();
    // Reads the decor view's visible frame; its top edge is where content starts below the status
    // bar.
    window.getDecorView().getWindowVisibleDisplayFrame(rect);
    return rect.top;
  }

  public int toScreen(int value)
  {
    // Same scaling truncated to int: the int product is divided by the float base, so 100 on a
    // 1080-pixel screen gives 337.
    return (int)(this.screenWidthPx * value / this.baseWidth);
  }

  public LinearLayout.LayoutParams linearParams(int width, int height)
  {
    return new LinearLayout.LayoutParams(toScreen(width), toScreen(height));
  }

  public RelativeLayout.LayoutParams relativeParamsFloat(float left, float top, float width, float height)
  {
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)toScreenFloat(width), (int)toScreenFloat(height));
    // Only the left and top margins are set, so the view is placed from the parent's top-left
    // corner; the right and bottom margins stay 0.
    layoutParams.setMargins((int)toScreenFloat(left), (int)toScreenFloat(top), 0, 0);
    return layoutParams;
  }

  public RelativeLayout.LayoutParams relativeParams(int left, int top, int width, int height)
  {
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(toScreen(width), toScreen(height));
    layoutParams.setMargins(toScreen(left), toScreen(top), 0, 0);
    return layoutParams;
  }

  public void setDisplayMetrics(DisplayMetrics metrics)
  {
    this.density = metrics.density;
    this.densityDpi = metrics.densityDpi;
    this.scaledDensity = metrics.scaledDensity;
    this.widthPixels = metrics.widthPixels;
    this.heightPixels = metrics.heightPixels;
    this.xdpi = metrics.xdpi;
    this.ydpi = metrics.ydpi;
    this.screenWidthPx = ((int)this.widthPixels);
    // without a reserved height the content keeps the base aspect ratio
    if (this.reservedHeight < 0.0F)
    {
      // Example: a 320 by 480 base on a 1080-wide screen gives 480*1080/320 = 1620.
      this.contentHeight = ((int)(this.baseHeight * this.widthPixels / this.baseWidth));
    }
    else
    {
      // Example: 1920 pixels high with 100 reserved gives contentHeight 1820, and baseHeight
      // becomes 1820*320/1080 = 539.26, truncated to 539.
      this.contentHeight = ((int)(this.heightPixels - this.reservedHeight));
      this.baseHeight = ((int)(this.contentHeight * this.baseWidth / this.screenWidthPx));
    }
    this.centerX = (this.screenWidthPx / 2);
    // The centre is measured in the content area, so centerY uses contentHeight rather than
    // heightPixels.
    this.centerY = (this.contentHeight / 2);
    this.sdkVersion = Build.VERSION.SDK_INT;
  }

  public void trace(String message)
  {
    if (this.traceEnabled)
    {
      // A null message is logged as the text null.
      if (message == null)
        Log.i("[Trace]", "null");
      else
        Log.i("[Trace]", message);
    }
  }

  public void startTracking(String id, int period)
  {
    this.trackingId = id;
    this.dispatchPeriod = period;
    // startTracker does nothing if the id is null or empty.
    startTracker();
  }

  /**
   * The debug login keeps its session in AppConfig for this run only; the id and password are
   * already stored through writePreference/saveEncrypted, so there is nothing more to write.
   */
  public void saveSettings()
  {
  }

  public void saveEncrypted(String key, String value)
  {
    try
    {
      // getBytes uses the platform default charset, as new String does in loadDecrypted, so both
      // sides agree on one device.
      byte[] encrypted = CipherUtil.encrypt(value.getBytes(), this.cipherKey);
      // Flag 0 is Base64.DEFAULT, matching the decode in loadDecrypted; if any step throws,
      // nothing is written and the error goes only to trace.
      DialogUtils.writePreference(this.activity, key, Base64.encodeToString(encrypted, 0));
    }
    catch (Exception e)
    {
      trace(e.toString());
    }
  }

  public void sendEvent(String category, String action, String label, Long value)
  {
    try
    {
      // Throws while tracker is null; the empty catch drops the event silently.
      this.tracker.sendEvent(category, action, label, value);
    }
    catch (Exception e)
    {
    }
  }

  public int rawSize(int size)
  {
    // Returns size unchanged, without the base-width scaling that toScreen applies.
    return size;
  }

  public void loadUuid()
  {
    String id = null;
    try
    {
      id = DialogUtils.readPreference(this.activity, "uuid");
    }
    catch (Exception e)
    {
    }
    // A missing, empty or unreadable stored id is replaced by a new uppercase random UUID, which
    // is saved so later runs reuse it.
    if ((id == null) || (id.length() < 1))
    {
      id = UUID.randomUUID().toString().toUpperCase();
      DialogUtils.writePreference(this.activity, "uuid", id);
    }
    this.uuid = id;
  }

  public void trackView(String view)
  {
    try
    {
      this.tracker.sendView(view);
    }
    catch (Exception e)
    {
      trace(e.getMessage());
    }
  }

  public String loadDecrypted(String key)
  {
    String value;
    try
    {
      // Reverses saveEncrypted: the stored text is Base64-decoded, then decrypted with the same
      // key.
      byte[] encoded = Base64.decode(DialogUtils.readPreference(this.activity, key), 0);
      byte[] decrypted = CipherUtil.decrypt(encoded, this.cipherKey);
      value = new String(decrypted);
    }
    catch (Exception e)
    {
      // Any failure, such as a missing preference or data that does not decrypt, yields an empty
      // string rather than null.
      trace(e.toString());
      value = "";
    }
    return value;
  }

  public void loadSettings()
  {
    Resources resources = this.activity.getResources();
    try
    {
      // Each setting is read in its own try, so a missing resource keeps the default assigned just
      // before it; the sender id keeps its earlier value.
      AppConfig.gcmSenderId = resources.getString(R.string.GCM_SENDER_ID);
    }
    catch (Exception e)
    {
    }
    try
    {
      // These three share one try: if one is missing, the ones after it keep their earlier values
      // and an initialization-error alert is shown.
      AppConfig.zipUrl = resources.getString(R.string.ZIP_URL);
      AppConfig.registerUrl = resources.getString(R.string.REG_URL);
      // secureKey is the fixed prefix followed by the APP_KEY resource.
      AppConfig.secureKey = "KEY_PREFIX_PLACEHOLDER" + resources.getString(R.string.APP_KEY);
    }
    catch (Exception e)
    {
      DialogUtils.showAlert(this.activity, "初期化エラー", "アプリ基本設定値が読み取れませんでした。");
    }
    AppConfig.remotePush = false;
    try
    {
      // Only the exact text true enables the flag; any other value or a missing resource leaves it
      // false.
      AppConfig.remotePush = resources.getString(R.string.REMOTE_PUSH).equals("true");
    }
    catch (Exception e)
    {
    }
    AppConfig.loadLocal = false;
    AppConfig.localVersion = "1";
    try
    {
      // LOAD_LOCAL and LOCAL_VERSION share one try, so if LOAD_LOCAL is missing, localVersion
      // stays 1.
      AppConfig.loadLocal = resources.getString(R.string.LOAD_LOCAL).equals("true");
      AppConfig.localVersion = resources.getString(R.string.LOCAL_VERSION);
    }
    catch (Exception e)
    {
    }
    AppConfig.autoUpdate = true;
    try
    {
      // Inverted test: only the exact text false turns auto update off; any other value keeps it
      // on.
      AppConfig.autoUpdate = !resources.getString(R.string.AUTO_UPDATE).equals("false");
    }
    catch (Exception e)
    {
    }
    // The default here is false, unlike the initial true in AppConfig, so a missing resource turns
    // popInfo off; appcEnabled below works the same way.
    AppConfig.popInfo = false;
    try
    {
      AppConfig.popInfo = resources.getString(R.string.POPINFO).equals("true");
    }
    catch (Exception e)
    {
    }
    AppConfig.popInfoAppId = "";
    try
    {
      AppConfig.popInfoAppId = resources.getString(R.string.POPINFO_APPLICATION_ID);
    }
    catch (Exception e)
    {
    }
    AppConfig.splashWait = 1000;
    try
    {
      // Text that is not an integer throws NumberFormatException and leaves the 1000 ms default.
      AppConfig.splashWait = Integer.parseInt(resources.getString(R.string.LOADING_SPLASH_WAIT));
    }
    catch (Exception e)
    {
    }
    AppConfig.appcEnabled = false;
    try
    {
      AppConfig.appcEnabled = resources.getString(R.string.APPC).equals("true");
    }
    catch (Exception e)
    {
    }
    AppConfig.appcKey = "";
    try
    {
      AppConfig.appcKey = resources.getString(R.string.APPC_KEY);
    }
    catch (Exception e)
    {
    }
    AppConfig.appcType = "";
    try
    {
      AppConfig.appcType = resources.getString(R.string.APPC_TYPE);
    }
    catch (Exception e)
    {
    }
  }

  public void stopTracking()
  {
    // Clearing the id makes later startTracker calls do nothing until startTracking supplies a new
    // one.
    this.trackingId = "";
    closeTracker();
  }

  public void startTracker()
  {
    // All setup is skipped when no tracking id is set; any failure inside is swallowed, leaving
    // tracker as far as it was assigned.
    if ((this.trackingId != null) && (this.trackingId.length() >= 1))
    {
      try
      {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this.activity.getApplicationContext());
        this.tracker = analytics.getTracker(this.trackingId);
        analytics.closeTracker(this.tracker);
        // Queued hits are dispatched every dispatchPeriod seconds, which is 60 unless
        // startTracking changed it.
        GAServiceManager.getInstance().setDispatchPeriod(this.dispatchPeriod);
        // Wraps the current default handler, so uncaught exceptions are reported through the
        // tracker and then passed on to the previous handler.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(this.tracker, GAServiceManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler(), this.activity));
      }
      catch (Exception e)
      {
      }
    }
  }

  public void closeTracker()
  {
    try
    {
      // Throws when tracker is null; the catch ignores this, so the method can be called with no
      // tracker.
      this.tracker.close();
    }
    catch (Exception e)
    {
    }
    this.tracker = null;
  }

  public void registerDeviceToken()
  {
    // Registration needs a sender id from loadSettings and a token stored under gcm_id; without
    // either nothing is sent. The thread is started with enabled true, so a successful reply
    // records YES.
    if (AppConfig.gcmSenderId.length() > 0)
    {
      String token = DialogUtils.readPreference(this.activity, "gcm_id");
      if ((token != null) && (token.length() > 0))
        new DeviceTokenRegistrar(this, this.activity.getString(R.string.app_name), token, true).start();
    }
  }
}
