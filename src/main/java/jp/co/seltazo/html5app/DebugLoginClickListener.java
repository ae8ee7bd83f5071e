/*
 * Validates the debug login form and, when both fields are filled, hides the keyboard, shows a
 * connecting message and starts LoginThread in the background. The trimmed values are stored on
 * the debug activity first, because LoginThread reads them from there.
 */
package jp.co.seltazo.html5app;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.telrirex.premium.appli.lien.R;

import jp.lantemex.DialogUtils;

//-------------------------------------------------
// ログインボタン
//-------------------------------------------------
class DebugLoginClickListener implements View.OnClickListener {

	final DebugActivity debugActivity;

	DebugLoginClickListener(DebugActivity debugActivity) {
		this.debugActivity = debugActivity;
	}

	@Override
	public void onClick(View v) {
		debugActivity.loginId = debugActivity.loginIdField.getText().toString().trim();
		debugActivity.password = debugActivity.passwordField.getText().toString().trim();
		// The checks run in order, so a form with both fields blank reports only the missing login
		// ID.
		if ( debugActivity.loginId.length() < 1 ) {
			DialogUtils.showAlert( debugActivity.activity,
					"", debugActivity.getResources().getString(R.string.LabelLoginIDrequired));
		} else if( debugActivity.password.length() < 1 ) {
			DialogUtils.showAlert( debugActivity.activity,
					"", debugActivity.getResources().getString(R.string.LabelPasswordrequired));
		} else {
			// カレントフォーカスの消去
			try {
				// getCurrentFocus can return null when nothing has focus; the catch covers that,
				// and the login goes ahead either way.
				InputMethodManager imm = (InputMethodManager) debugActivity.activity.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						debugActivity.activity.getCurrentFocus().getWindowToken(), 0);
			} catch (Exception e) {
			}
			// 送信中ダイアログ
			debugActivity.postMessage( debugActivity.getResources().getString(R.string.LabelConnecting) );
			// 別のスレッドで
			new LoginThread(debugActivity).start();
		}
	}

}
