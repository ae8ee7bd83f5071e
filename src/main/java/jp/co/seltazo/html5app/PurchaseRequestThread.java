/*
 * Runs one in-app billing request as a thread and reports its result to a page by loading
 * javascript: URLs into the WebActivity that asked for it. run dispatches on the action string to
 * getProducts, makePurchase, finishPurchase or restorePurchase. Each calls the store's
 * billingService with API version 3 and the package name, and maps response 0 to an
 * applican.purchase success callback and other codes or exceptions to an error callback.
 * restorePurchase fills store.purchaseTokens with order-id-to-token pairs, which finishPurchase
 * later looks up and removes. An unrecognized action sends nothing.
 */
package jp.co.seltazo.html5app;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseRequestThread extends Thread {
	final StoreActivity store;
	String action;
	JSONObject args;
	int requestCode;
	WebActivity webView;

	public PurchaseRequestThread(final StoreActivity store, String action,
			JSONObject args, int requestCode, WebActivity webView) {
		super();
		this.store = store;
		this.action = action;
		this.args = args;
		this.requestCode = requestCode;
		this.webView = webView;

	}
	
	/**
	 * Escaped because the message is placed inside a single-quoted JavaScript string literal.
	 */
	private void sendRestorePurchaseError(int code, String message) {
		message = WebActivity.escapeJavascript(message);
		String js = "javascript:applican.purchase._restorePurchaseError("
		+ "{code:" + code + ",message:'" + message + "'});";
		webView.loadJavascript(js);
	}

	/**
	 * purchases_ is inserted as it is, so it must already be a JSON array literal.
	 */
	private void sendRestorePurchaseSuccess(String purchases_) {
		String js = "javascript:applican.purchase._restorePurchaseSuccess("
		+ purchases_ + ");";
		webView.loadJavascript(js);
	}

	@Override
	public void run() {

		// 内部の処理
		this.store.displayHelper.trace(">>>>>" + this.action);
		if(this.action.equals("getProducts")){
			try {
				// A missing productIds or productType key throws, and the page receives
				// _getProductsError with code 0.
				JSONArray productIds = args.getJSONArray("productIds");
				String productType  = args.getString("productType");
				
				ArrayList<String> skuList = new ArrayList<String> () ;
				int length = productIds.length();
				for (int i = 0; i < length; i++){
					skuList.add(productIds.getString(i));
				}
				
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
				Bundle results = this.store.billingService.getSkuDetails(3, this.store.getPackageName(), productType, querySkus);
				int responseCode = results.getInt("RESPONSE_CODE");
				JSONArray products = new JSONArray();
				// A non-zero response still reaches _getProductsSuccess, with an empty array.
				if(responseCode == 0){
					ArrayList<String> responseList = results.getStringArrayList("DETAILS_LIST");
					   
					for (String thisResponse : responseList) {
						JSONObject object = new JSONObject(thisResponse);
					    String productId = object.getString("productId");
					    String price = object.getString("price");
					    String title = object.getString("title");
					    String description = object.getString("description");
					    this.store.displayHelper.trace("productId "+productId+", price "+price +">>"+object.toString());
						JSONObject json = new JSONObject();
						json.put("productId", productId);
						json.put("price", price);
						// The store's title field is handed to the page as name, and os marks the
						// platform.
						json.put("name", title);
						json.put("description", description);
						json.put("os", "android");
						products.put(json);
					}
				}

				String js = "javascript:applican.purchase._getProductsSuccess("
						+ products.toString() + ");";
				webView.loadJavascript(js);
			} catch (Exception e) {
				this.store.displayHelper.trace(e.toString());
				String escaped = WebActivity.escapeJavascript(e.toString());
				String js = "javascript:applican.purchase._getProductsError({code:0,message:'"
						+ escaped + "'});";
				webView.loadJavascript(js);
			}
		}else if(this.action.equals("makePurchase")){
			try {
				final String productId = args.getString("productId");
				String productType  = args.getString("productType");
				Bundle buyIntentBundle = this.store.billingService.getBuyIntent(3, this.store.getPackageName() , productId, productType, "developerPayload");
				int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
				if(responseCode == 0 ){
					// 購入パネル呼び出し
					PendingIntent pendingIntent =  (PendingIntent)buyIntentBundle.getParcelable("BUY_INTENT");
					// The web view is stored on the store before the purchase screen starts; this
					// thread then ends without sending any callback of its own for response 0.
					this.store.pendingPurchaseWeb = webView;
					this.store.startIntentSenderForResult(
							pendingIntent.getIntentSender(),
							this.store.requestCodePurchase,
							new Intent(), Integer.valueOf(0),
							Integer.valueOf(0), Integer.valueOf(0));
				
				}else if(responseCode == 7){
					// Response 7 gets its own error code 5. Other codes are named below, and any
					// unlisted code is sent as CODE:n, for example CODE:2, always with error code
					// 0.
					String js = "javascript:applican.purchase._makePurchaseError({code:5,message:'ALREADY_OWNED'});";
					webView.loadJavascript(js);
					
				}else{
					String code = "CODE:"+responseCode;
					switch(responseCode){
					case 3: code = "UNAVAILABLE"; break;
					case 4: code = "ITEM_UNAVAILABLE"; break;
					case 5: code = "DEVELOPER_ERROR"; break;
					case 6: code = "ERROR"; break;
					case 8: code = "ITEM_NOT_OWNED"; break;
					}
				
					String js = "javascript:applican.purchase._makePurchaseError({code:0,message:'"+code+"'});";
					webView.loadJavascript(js);
				}

			} catch (Exception e) {

				this.store.displayHelper.trace(e.toString());
				String escaped = WebActivity.escapeJavascript(e.toString());
				String js = "javascript:applican.purchase._makePurchaseError({code:0,message:'"
						+ escaped + "'});";
				webView.loadJavascript(js);
			}

		} else if(this.action.equals("finishPurchase")){
			String purchaseOrderId = null;
			String receipt = null;
			try {
				purchaseOrderId = args.getString("purchaseId");
			} catch (Exception e) {
				
			}
			try {
				receipt = args.getString("receipt");
			} catch (Exception e) {
				
			}
			int responseCode = -1;
			
			try {
				// purchaseId takes precedence, and its token comes from purchaseTokens, which
				// restorePurchase fills; receipt is used directly as the token only when there is
				// no purchaseId. With neither key, responseCode stays -1 and the page receives
				// CODE:-1.
				if(purchaseOrderId != null) {
					String token = this.store.purchaseTokens.get(purchaseOrderId);
					responseCode = this.store.billingService.consumePurchase(3,this.store.getPackageName(),token);
				} else if(receipt != null){
					responseCode = this.store.billingService.consumePurchase(3,this.store.getPackageName(), receipt);
				}
				if(responseCode == 0){
					// Drops the consumed entry; on the receipt path the key passed is null.
					this.store.purchaseTokens.remove(purchaseOrderId);
					String js = "javascript:applican.purchase._finishPurchaseSuccess('"+purchaseOrderId+"');";
					webView.loadJavascript(js);
					
				}else if(responseCode == 8){
					// Response 8 is reported with error code 6 and the message NOT_OWNED.
					String code = "NOT_OWNED";
					String js = "javascript:applican.purchase._finishPurchaseError({code:6,message:'"+code+"'});";
					webView.loadJavascript(js);
					
				}else{
					String code = "CODE:"+responseCode;
					String js = "javascript:applican.purchase._finishPurchaseError({code:0,message:'"+code+"'});";
					webView.loadJavascript(js);
				}
				
			} catch (Exception e) {

				this.store.displayHelper.trace(e.toString());
				String escaped = WebActivity.escapeJavascript(e.toString());
				String js = "javascript:applican.purchase._finishPurchaseError({code:0,message:'"
						+ escaped + "'});";
				webView.loadJavascript(js);
			}
		} else if(this.action.equals("restorePurchase")){
			try {
				String productType  = args.getString("productType");
				Bundle ownedItems = this.store.billingService.getPurchases(3, this.store.getPackageName(), productType, null);

				int response = ownedItems.getInt("RESPONSE_CODE");
				JSONArray items = new JSONArray();
				if (response == 0) {
					ArrayList<String> ownedSkus =
							ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String>  purchaseDataList =
							ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

					// The loop length comes from the item list, while entries are read from the
					// data list at the same index.
					int size = (ownedSkus != null)?ownedSkus.size():0;
					for (int i = 0; i < size; ++i) {
						String purchaseData = (purchaseDataList != null)?purchaseDataList.get(i):"";
						JSONObject json = new JSONObject(purchaseData);
						String orderId = null;
						try {
							orderId = json.getString("orderId");
						} catch (Exception e) {

						}
						String purchaseToken = null;
						try {
							purchaseToken = json.getString("purchaseToken");
						} catch (Exception e) {

						}
						// Each purchase object from the store is sent on with extra fields:
						// isRestore and os, plus purchaseId and receipt copied from orderId and
						// purchaseToken when those are present.
						json.put("isRestore", true);
						json.put("os", "android");
						if (orderId != null)
							json.put("purchaseId", orderId);
						if (purchaseToken != null)
							json.put("receipt", purchaseToken);
						items.put(json);

						// Remembered so that a later finishPurchase call with this purchaseId can
						// consume the purchase by its token.
						this.store.purchaseTokens.put(orderId,purchaseToken);
					}
					sendRestorePurchaseSuccess(items.toString());

				} else {
					// any other response reports an empty list
					sendRestorePurchaseSuccess(items.toString());
				}

			} catch (Exception e) {

				// Restore errors always use code 0 and carry the exception's localized message.
				String message = e.getLocalizedMessage();
				this.sendRestorePurchaseError(0, message);
			}
		}
	}
	

}
