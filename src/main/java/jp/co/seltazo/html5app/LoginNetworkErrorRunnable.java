package jp.co.seltazo.html5app;

import com.telrirex.premium.appli.lien.R;

import jp.lantemex.DialogUtils;

// ネットワーク接続エラー表示
class LoginNetworkErrorRunnable implements Runnable {

    final LoginThread t;

    LoginNetworkErrorRunnable(LoginThread t) {
        this.t = t;
    }

    @Override
	public void run() {
        DialogUtils.showAlert(t.debugActivity.activity, "",
                t.debugActivity.getResources().getString(R.string.LabelNetworkerror));
    }

}
