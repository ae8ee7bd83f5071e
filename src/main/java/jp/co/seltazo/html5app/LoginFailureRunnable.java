/*
 * Posted to the UI thread by LoginThread when the login reply has neither a success nor an error
 * status; it shows the raw reply body in an alert titled with the error label.
 */
package jp.co.seltazo.html5app;

import com.telrirex.premium.appli.lien.R;

import jp.lantemex.DialogUtils;

// ログイン失敗時の表示処理
class LoginFailureRunnable implements Runnable {

    final LoginThread owner;
    final String data;

    LoginFailureRunnable(LoginThread owner, String data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public void run() {
        DialogUtils.showAlert(owner.debugActivity.activity,
                owner.debugActivity.getResources().getString(R.string.LabelError), data);
    }

}
