// Stand-in for the store's in-app billing service (In-app Billing v3): it sells the products it is
// given, and nothing is paid, so a purchase is refused (BILLING_UNAVAILABLE) and nothing is owned.
// Only a test can make it take payment, with a subclass whose paid() answers true.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {

	static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	final Context context;
	/** the products on sale by id: SKU details (productId, type, price, title, description) */
	final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
	/** the purchases owned by purchase token: purchase data */
	final Map<String, JSONObject> owned = new LinkedHashMap<String, JSONObject>();
	int orders;

	public InAppBillingService(Context context, JSONObject... products) {
		this.context = context;
		for (JSONObject product : products) {
			this.products.put(product.optString("productId"), product);
		}
	}

	/** Whether the user pays for a purchase: never, on this stand-in. */
	protected boolean paid() {
		return false;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			JSONObject product = products.get(id);
			if (product != null && product.optString("type").equals(type)) {
				details.add(product.toString());
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", OK);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle result = new Bundle();
		JSONObject product = products.get(sku);
		if (product == null || !product.optString("type").equals(type)) {
			result.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
		} else if (ownedOf(sku) != null) {
			result.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
		} else if (!paid()) {
			result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
		} else {
			// the buy screen answers with the purchase it made, as the store's screen does
			orders++;
			JSONObject purchase = new JSONObject();
			try {
				purchase.put("orderId", "order" + orders).put("packageName", packageName).put("productId", sku)
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", developerPayload).put("purchaseToken", "token" + orders);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
			owned.put("token" + orders, purchase);
			Intent answer = new Intent("com.android.vending.billing.PURCHASE")
					.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase.toString());
			result.putInt("RESPONSE_CODE", OK);
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, answer, PendingIntent.FLAG_IMMUTABLE));
		}
		return result;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		for (JSONObject purchase : owned.values()) {
			String sku = purchase.optString("productId");
			if (products.get(sku).optString("type").equals(type)) {
				skus.add(sku);
				data.add(purchase.toString());
			}
		}
		Bundle result = new Bundle();
		result.putInt("RESPONSE_CODE", OK);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return result;
	}

	JSONObject ownedOf(String sku) {
		for (JSONObject purchase : owned.values()) {
			if (purchase.optString("productId").equals(sku)) {
				return purchase;
			}
		}
		return null;
	}
}
