/*
 * Logs out of the debug screen by clearing the session values and the project list held in
 * AppConfig, removing the project list view and showing the login form again.
 */
package jp.co.seltazo.html5app;

import android.view.View;

import jp.co.seltazo.html5app.config.AppConfig;

//-------------------------------------------------
// ログアウトボタン
//-------------------------------------------------
class DebugLogoutClickListener implements View.OnClickListener {

    final DebugActivity debugActivity;

    DebugLogoutClickListener(DebugActivity debugActivity) {
        this.debugActivity = debugActivity;
    }

    @Override
    public void onClick(View v) {
        // ログアウトでセッション情報とプロジェクト一覧を消去
        AppConfig.homeUrl = "";
        AppConfig.shareUrl = "";
        AppConfig.tabList = null;
        debugActivity.contentLayout.removeView(debugActivity.projectLayout);
        debugActivity.showLoginForm();
    }
}
