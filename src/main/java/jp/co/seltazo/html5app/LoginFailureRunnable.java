package jp.co.seltazo.html5app;

import com.telrirex.premium.appli.lien.R;

import jp.lantemex.DialogUtils;

// ログイン失敗時の表示処理
class LoginFailureRunnable implements Runnable {

    final LoginThread t;
    final String data;

    LoginFailureRunnable(LoginThread t, String data) {
        this.t = t;
        this.data = data;
    }

    @Override
    public void run() {
        DialogUtils.showAlert(t.debugActivity.activity,
                t.debugActivity.getResources().getString(R.string.LabelError), data);
    }

}
