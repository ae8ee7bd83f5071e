package jp.co.seltazo.html5app;

import jp.lantemex.DialogUtils;

//-------------------------------------------------
// HTTPエラーメッセージ表示
//-------------------------------------------------
class LoginErrorMessageRunnable implements Runnable {

    final LoginThread t;
    final String msg;

    LoginErrorMessageRunnable(LoginThread t, String msg) {
        this.t = t;
        this.msg = msg;
    }

    @Override
    public void run() {
        DialogUtils.showAlert(t.debugActivity.activity, "", msg);
    }

}
