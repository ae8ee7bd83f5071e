/*
 * Shows an alert on the debug activity titled with the localized LabelError string and carrying
 * the given message, without hiding the loading message.
 */
package jp.co.seltazo.html5app;

import com.telrirex.premium.appli.lien.R;

import jp.lantemex.DialogUtils;

/**
 * エラーメッセージを表示するRunnable
 */
class ShowErrorRunnable implements Runnable {

	final ProjectListThread owner;
	final String message;

	ShowErrorRunnable(ProjectListThread owner, String message) {
		this.owner = owner;
		this.message = message;
	}

	@Override
	public void run() {
		DialogUtils.showAlert(owner.debugActivity.activity, owner.debugActivity.getResources().getString(R.string.LabelError), message);
	}
}
