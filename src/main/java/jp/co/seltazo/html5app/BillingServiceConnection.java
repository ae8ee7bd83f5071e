/*
 * Keeps StoreActivity.billingService in step with the billing service binding, setting it to an
 * IInAppBillingService proxy on connect and back to null on disconnect.
 */
package jp.co.seltazo.html5app;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

/**
 * 課金サービスへのコネクション
 */
class BillingServiceConnection implements ServiceConnection{

	final StoreActivity owner;

	/**
	 * 構築
	 */
	BillingServiceConnection(StoreActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// asInterface wraps the raw binder in the AIDL proxy, and billingService stays null until
		// this callback runs.
		this.owner.billingService = IInAppBillingService.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		this.owner.billingService = null;
	}
}
