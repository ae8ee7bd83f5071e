/*
 * Hides the debug activity's loading message, then shows the given message in an alert whose title
 * is empty.
 */
package jp.co.seltazo.html5app;

import jp.lantemex.DialogUtils;

/**
 * 読み込み画面を隠し、文字列メッセージを表示するRunnable
 */
class HideThenShowMessageRunnable implements Runnable {

	final ProjectListThread owner;
	final String message;

	HideThenShowMessageRunnable(ProjectListThread owner, String message) {
		this.owner = owner;
		this.message = message;
	}

	@Override
	public void run() {
		owner.debugActivity.hideMessage();
		DialogUtils.showAlert(owner.debugActivity.activity, "", message);
	}
}
