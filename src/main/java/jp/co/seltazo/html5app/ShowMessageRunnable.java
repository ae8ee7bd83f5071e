/*
 * Shows the given message in an untitled alert on the debug activity, leaving any loading message
 * in place.
 */
package jp.co.seltazo.html5app;

import jp.lantemex.DialogUtils;

/**
 * メッセージを表示するRunnable
 */
class ShowMessageRunnable implements Runnable {

	final ProjectListThread owner;
	final String message;

	ShowMessageRunnable(ProjectListThread owner, String message) {
		this.owner = owner;
		this.message = message;
	}

	@Override
	public void run() {
		DialogUtils.showAlert(owner.debugActivity.activity, "", message);
	}
}
