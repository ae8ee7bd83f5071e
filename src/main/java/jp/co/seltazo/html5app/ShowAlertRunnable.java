/*
 * Builds and shows an alert with the given title and message on the owner's context; its only
 * button, OK, goes to AlertOkListener, which clears owner.alertShowing.
 */
package jp.co.seltazo.html5app;

import android.app.AlertDialog;

/**
 * アラートを表示するRunnable
 */
class ShowAlertRunnable implements Runnable {

	final StoreActivity owner;
	final String title;
	final String message;

	ShowAlertRunnable(StoreActivity owner, String title, String message) {
		this.owner = owner;
		this.title = title;
		this.message = message;
	}

	@Override
	public void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.owner.context);
		builder.setTitle(this.title);	// タイトルテキスト
		builder.setMessage(this.message);
		builder.setPositiveButton("OK", new AlertOkListener(this));
		builder.show();
	}
}
