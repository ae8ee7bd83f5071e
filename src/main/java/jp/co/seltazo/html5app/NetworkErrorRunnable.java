/*
 * Shows an untitled alert on the debug activity with the localized LabelNetworkerror text, and
 * leaves the loading message as it is.
 */
package jp.co.seltazo.html5app;

import com.telrirex.premium.appli.lien.R;

import jp.lantemex.DialogUtils;

/**
 * ネットワークエラーダイアログを表示するRunnable
 */
class NetworkErrorRunnable implements Runnable {

	final ProjectListThread owner;

	NetworkErrorRunnable(ProjectListThread owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		DialogUtils.showAlert(owner.debugActivity.activity, "", owner.debugActivity.getResources().getString(R.string.LabelNetworkerror));
	}
}
