/*
 * Robolectric tests that drive the purchase and Google Analytics bridge of tab 0's page and read
 * each reply as the javascript: URL the web view last loaded. start writes a minimal contents tree
 * at version 1, optionally registers a billing service for the bind, builds the launcher activity
 * and sets the store and tab fields that every helper then reads. Each step runs call, then
 * buyScreen when a buy screen opens, then answer. answer polls the main looper until a reply with
 * the expected prefix arrives. The analytics tests empty the tracker's hit list before their
 * calls, so only those calls' hits are compared.
 */
package jp.co.seltazo.html5app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.telrirex.premium.appli.lien.MainActivity;

import host.MainLooper;
import host.TabShadows;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.seltazo.html5app.config.AppConfig;
import jp.lantemex.DialogUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** In-app purchase through the billing stand-in, and analytics, from the page of tab 0. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabShadows.Tabs.class, TabShadows.Host.class, TabShadows.Spec.class, TabShadows.Manager.class})
public class PurchaseTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private StoreActivity store;
	private WebActivity tab;

	/** The store's service the bind reaches (none: nothing answers it), the contents, then the app on its page. */
	private void start(InAppBillingService billing, String config) throws Exception {
		// This runs only for a non-null service; withoutABillingServiceACallAnswersItsError
		// depends on the bind being left unregistered.
		if (billing != null) shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), billing);
		File web = new File(app.getFilesDir(), "contents/web");
		web.mkdirs();
		// One character is enough for index.html; the config's properties are wrapped in the
		// applican-config root element that the app reads.
		new FileWriter(new File(web, "index.html")).append("x").close();
		new FileWriter(new File(web, "applican-config.xml")).append("<applican-config>" + config + "</applican-config>").close();
		// Marking version 1 makes launch treat the written contents as installed, rather than
		// treating it as a first start that must download.
		DialogUtils.writePreference(app, "contents_version", "1");
		store = Robolectric.buildActivity(MainActivity.class).setup().get();
		// This is set after setup, which works because the download starts only after the splash.
		// Any server contact then goes to a loopback address.
		AppConfig.zipUrl = "http://127.0.0.1:1/contents";
		// Tab 0 appears only some time after launch, so wait for it before reading its web view.
		waitFor(() -> store.getWebActivity(0) != null);
		tab = store.getWebActivity(0);
	}

	// Both variants offer the single product coin. The paid one overrides paid() to return true,
	// which unpaidStoreListsItsProductsAndRefusesThePurchase and paidPurchase… rely on for their
	// different makePurchase outcomes.
	private static InAppBillingService billing(boolean paid) throws Exception {
		// org.json accepts the single-quoted, unquoted-key form used here.
		JSONObject coin = new JSONObject("{productId:'coin',type:'inapp',price:'¥120',title:'Coin',description:'One coin'}");
		return paid ? new InAppBillingService(RuntimeEnvironment.getApplication(), coin) { protected boolean paid() { return true; } }
				: new InAppBillingService(RuntimeEnvironment.getApplication(), coin);
	}

	private void call(String type, String action, String json) {
		assertTrue(shadowOf(tab.webView).getWebViewClient().shouldOverrideUrlLoading(tab.webView,
				"applican-api://" + type + "/" + action + "/" + Uri.encode(json) + "#callbackId_1"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page's answer, once one starting with this has come. */
	private String answer(String start) {
		// String.valueOf turns a missing URL into "null", which never matches the prefix, so
		// polling continues instead of throwing.
		waitFor(() -> String.valueOf(shadowOf(tab.webView).getLastLoadedUrl()).startsWith("javascript:applican.purchase." + start));
		return shadowOf(tab.webView).getLastLoadedUrl();
	}

	/** The store's buy screen, which the purchase opened, answers. */
	private void buyScreen(int result, boolean withData) {
		// Waits until the purchase has started an activity for result, then checks its request
		// code against the store's purchase code.
		ShadowActivity shadow = shadowOf((Activity) store);
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
		assertEquals(store.requestCodePurchase, screen.requestCode);
		// With data, the request intent itself is handed back as the result data; without data,
		// null is passed, as in the cancel case.
		shadow.receiveResult(screen.intent, result, withData ? screen.intent : null);
	}

	private static void waitFor(BooleanSupplier done) {
		MainLooper.waitFor(100, 100, done);
	}

	@Test
	public void unpaidStoreListsItsProductsAndRefusesThePurchase() throws Exception {
		start(billing(false), "");
		call("purchase", "getProducts", "{productIds:['coin','gem'],productType:'inapp'}");
		// gem is requested but absent from the answer, because the service only knows coin. title
		// and price come back as name and price, with os android added.
		assertEquals("javascript:applican.purchase._getProductsSuccess([{\"productId\":\"coin\",\"price\":\"¥120\",\"name\":\"Coin\",\"description\":\"One coin\",\"os\":\"android\"}]);",
				answer("_getProducts"));
		call("purchase", "makePurchase", "{productId:'coin',productType:'inapp'}");
		// Without payment, makePurchase fails with code 0 UNAVAILABLE.
		assertEquals("javascript:applican.purchase._makePurchaseError({code:0,message:'UNAVAILABLE'});", answer("_makePurchase"));
		call("purchase", "restorePurchase", "{productType:'inapp'}");
		// Nothing is owned, so restore succeeds with an empty list.
		assertEquals("javascript:applican.purchase._restorePurchaseSuccess([]);", answer("_restorePurchase"));
	}

	@Test
	public void paidPurchaseIsOwnedUntilFinishedAndACancelWithoutDataIsCanceled() throws Exception {
		start(billing(true), "");
		call("purchase", "makePurchase", "{productId:'coin',productType:'inapp'}");
		buyScreen(Activity.RESULT_OK, true);
		String bought = answer("_makePurchase");
		// Only the ends are compared. purchaseId repeats the orderId value order1, receipt is
		// token1, and isRestore is false for a fresh buy.
		assertTrue(bought, bought.startsWith("javascript:applican.purchase._makePurchaseSuccess({\"orderId\":\"order1\",")
				&& bought.endsWith("\"os\":\"android\",\"isRestore\":false,\"purchaseId\":\"order1\",\"receipt\":\"token1\"});"));
		call("purchase", "restorePurchase", "{productType:'inapp'}");
		// Until finishPurchase, the bought item is still owned, and restore lists it again with
		// isRestore true.
		assertTrue(answer("_restorePurchase").endsWith("\"isRestore\":true,\"os\":\"android\",\"purchaseId\":\"order1\",\"receipt\":\"token1\"}]);"));
		call("purchase", "finishPurchase", "{purchaseId:'order1'}");
		// The answer echoes the finished purchaseId.
		assertEquals("javascript:applican.purchase._finishPurchaseSuccess('order1');", answer("_finishPurchase"));
		// consumed, so it can be bought again; the user backs out of the buy screen
		call("purchase", "makePurchase", "{productId:'coin',productType:'inapp'}");
		// RESULT_CANCELED with null data gives code 4 CANCELED in the next answer.
		buyScreen(Activity.RESULT_CANCELED, false);
		assertEquals("javascript:applican.purchase._makePurchaseError({code:4,message:'CANCELED'});", answer("_makePurchase"));
	}

	@Test
	public void withoutABillingServiceACallAnswersItsError() throws Exception {
		start(null, "");
		call("purchase", "getProducts", "{productIds:['coin'],productType:'inapp'}");
		// The error message begins with the exception's class name, so only that prefix is
		// asserted.
		assertTrue(answer("_getProducts").startsWith("javascript:applican.purchase._getProductsError({code:0,message:'java.lang.NullPointerException"));
	}

	@Test
	public void analyticsReachTheTrackerOnlyWhileTracking() throws Exception {
		start(null, "");
		// Emptying the list drops any hit recorded during launch.
		List<String> hits = GoogleAnalytics.getInstance(app).hits;
		hits.clear();
		call("googleAnalytics", "sendEvent", "{category:'shop',action:'buy'}");
		call("googleAnalytics", "startTracking", "{trackingId:'UA-1',dispatchPeriod:30}");
		call("googleAnalytics", "trackView", "{view:'top'}");
		call("googleAnalytics", "sendEvent", "{category:'shop',action:'buy',label:'coin',value:5}");
		call("googleAnalytics", "stopTracking", "{}");
		call("googleAnalytics", "trackView", "{view:'after'}");
		// The sendEvent before startTracking and the trackView after stopTracking leave no hit.
		// Each hit reads tracking id, kind, then the fields in order, for example "UA-1 event shop
		// buy coin 5".
		assertEquals(Arrays.asList("UA-1 view top", "UA-1 event shop buy coin 5"), hits);
		// The dispatchPeriod of 30 passed to startTracking reaches the service manager.
		assertEquals(30, GAServiceManager.getInstance().dispatchPeriod);
	}

	@Test
	public void configStartsTrackingAtLaunch() throws Exception {
		// These three properties turn tracking on at launch with id UA-9 and a dispatch period of
		// 60, with no startTracking call from the page.
		start(null, "<property name='GOOGLE_ANALYTICS_TRACKING'>true</property><property name='GOOGLE_ANALYTICS_TRACKING_ID'>UA-9</property>"
				+ "<property name='GOOGLE_ANALYTICS_DISPATCH_PERIOD'>60</property>");
		GoogleAnalytics.getInstance(app).hits.clear();
		call("googleAnalytics", "trackView", "{view:'top'}");
		// The trackView goes through without startTracking, so the config alone started tracking.
		assertEquals(Arrays.asList("UA-9 view top"), GoogleAnalytics.getInstance(app).hits);
		assertEquals(60, GAServiceManager.getInstance().dispatchPeriod);
	}
}
