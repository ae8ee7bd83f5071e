/*
 * Hides the StoreActivity download layer with GONE, so it also gives up its layout space.
 */
package jp.co.seltazo.html5app;

import android.view.View;

/**
 * メッセージViewを隠すRunnable
 */
class HideViewRunnable implements Runnable {
	final StoreActivity owner;

	HideViewRunnable(StoreActivity owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.downloadLayer.setVisibility(View.GONE);
	}
}
