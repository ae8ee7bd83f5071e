/*
 * Shows an alert with an empty title and the LabelNetworkerror string on the activity held by the
 * login thread's DebugActivity.
 */
package jp.co.seltazo.html5app;

import com.telrirex.premium.appli.lien.R;

import jp.lantemex.DialogUtils;

// ネットワーク接続エラー表示
class LoginNetworkErrorRunnable implements Runnable {

    final LoginThread owner;

    LoginNetworkErrorRunnable(LoginThread owner) {
        this.owner = owner;
    }

    @Override
	public void run() {
        DialogUtils.showAlert(owner.debugActivity.activity, "",
                owner.debugActivity.getResources().getString(R.string.LabelNetworkerror));
    }

}
