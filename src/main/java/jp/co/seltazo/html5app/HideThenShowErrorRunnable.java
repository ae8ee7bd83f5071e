/*
 * Hides the debug activity's loading message, then shows an alert titled with the localized
 * LabelError string that carries the given message unchanged.
 */
package jp.co.seltazo.html5app;

import com.telrirex.premium.appli.lien.R;

import jp.lantemex.DialogUtils;

/**
 * 読み込み画面を隠し、エラーダイアログを表示するRunnable
 */
class HideThenShowErrorRunnable implements Runnable {

	final ProjectListThread owner;
	final String message;

	HideThenShowErrorRunnable(ProjectListThread owner, String message) {
		this.owner = owner;
		this.message = message;
	}

	@Override
	public void run() {
		owner.debugActivity.hideMessage();
		DialogUtils.showAlert(owner.debugActivity.activity, owner.debugActivity.getResources().getString(R.string.LabelError), message);
	}
}
