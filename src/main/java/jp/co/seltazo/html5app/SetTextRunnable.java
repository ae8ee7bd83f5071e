/*
 * Sets the StoreActivity download label, with null or empty text shown as an empty string, then
 * makes the download layer visible.
 */
package jp.co.seltazo.html5app;

import android.view.View;

/**
 * 文字列をセットするRunnable
 */
class SetTextRunnable implements Runnable {

	final StoreActivity owner;
	final String text;

	SetTextRunnable(StoreActivity owner, String text) {
		this.owner = owner;
		this.text = text;
	}

	@Override
	public void run() {
		if( text != null && text.length() > 0 )
			owner.downloadLabel.setText(text);
		else
			owner.downloadLabel.setText("");

		owner.downloadLayer.setVisibility(View.VISIBLE);
	}
}
