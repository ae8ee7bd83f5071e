/*
 * Posted to the UI thread by LoginThread to show the server's error_message text in an alert with
 * an empty title, since dialogs must be shown from the UI thread.
 */
package jp.co.seltazo.html5app;

import jp.lantemex.DialogUtils;

//-------------------------------------------------
// HTTPエラーメッセージ表示
//-------------------------------------------------
class LoginErrorMessageRunnable implements Runnable {

    final LoginThread owner;
    final String msg;

    LoginErrorMessageRunnable(LoginThread owner, String msg) {
        this.owner = owner;
        this.msg = msg;
    }

    @Override
    public void run() {
        DialogUtils.showAlert(owner.debugActivity.activity, "", msg);
    }

}
