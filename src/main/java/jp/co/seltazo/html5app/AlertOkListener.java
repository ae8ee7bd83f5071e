/*
 * Resets the owning StoreActivity's alertShowing flag to false when the OK button of the alert
 * built by ShowAlertRunnable is clicked.
 */
package jp.co.seltazo.html5app;

import android.content.DialogInterface;

/**
 * アラートのOKリスナ
 */
class AlertOkListener implements DialogInterface.OnClickListener {

	final ShowAlertRunnable request;

	/**
	 * 構築
	 */
	AlertOkListener(ShowAlertRunnable request) {
		this.request = request;
	}

	/**
	 * アラートのOKボタンをクリックした
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// アラートフラグを戻す
		request.owner.alertShowing = false;
	}
}
