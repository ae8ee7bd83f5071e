/*
 * Logs in from the debug screen on a background thread: it posts the entered ID, password and
 * device uuid as a UTF-8 form, traces the reply and reads its status field. On success it saves
 * the credentials and session values into AppConfig and starts ProjectListThread; otherwise it
 * posts an alert Runnable to the UI handler. The connecting message is hidden on every failure
 * path, while on success it is left for ProjectListThread to handle.
 */
package jp.co.seltazo.html5app;

import java.util.HashMap;

import org.json.JSONObject;

import jp.co.seltazo.html5app.config.AppConfig;
import jp.lantemex.DialogUtils;

// ログイン処理
class LoginThread extends Thread {

	final DebugActivity debugActivity;

	LoginThread(DebugActivity debugActivity) {
		super();
		this.debugActivity = debugActivity;
	}

	@Override
	public void run() {
		String url = "https://user.devportal.example/developer/login";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uuid", debugActivity.appContext.uuid);
		params.put("id", debugActivity.loginId);
		params.put("pswd", debugActivity.password);
		String data = DialogUtils.postForm(url, params, "UTF-8");
		// A null reply is treated as a network failure, not as a rejected login.
		if (data == null) {
			// ネットワーク接続エラー
			debugActivity.uiHandler.post(new LoginNetworkErrorRunnable(this));
			debugActivity.hideMessage();
		} else {
			// レスポンスをログに残す
			debugActivity.appContext.trace(data);
			// 文字列からJSONObjectに変換
			JSONObject jsonObject = null;
			// Status starts empty, so a reply that is not JSON or has no status falls through to
			// the raw-reply branch below.
			String status = "";
			try {
				jsonObject = new JSONObject(data);
				status = jsonObject.getString("status");
			} catch (Exception e) {
			}
			if (status != null && status.equals("success")) {
				// ログイン成功で次へ
				DialogUtils.writePreference(debugActivity.activity, "debug_id", debugActivity.loginId);
				debugActivity.appContext.saveEncrypted("debug_pw", debugActivity.password);
				// EditTextに入力された文字列を保存
				AppConfig.mailUrl = debugActivity.loginId;
				AppConfig.noticeUrl = debugActivity.password;
				// セッション情報を保持
				try {
					// If sessid is missing, neither value is updated; if only base_url is missing,
					// homeUrl has already been replaced while shareUrl keeps its old value.
					AppConfig.homeUrl = jsonObject.getString("sessid");
					AppConfig.shareUrl = jsonObject.getString("base_url");
				} catch (Exception e) {
				}
				// 設定を保存
				debugActivity.appContext.saveSettings();
				// プロジェクトの取得
				new ProjectListThread(debugActivity).start();
			} else {
				if (status != null && status.equals("error")) {
					// エラーメッセージの表示
					try {
						String error_message = jsonObject.getString(
								"error_message");
						// メッセージを表示
						debugActivity.uiHandler.post(new LoginErrorMessageRunnable(this,
																	  error_message));
					} catch (Exception e) {
					}
				} else {
					// レスポンスをそのまま表示
					try {
						debugActivity.uiHandler.post(new LoginFailureRunnable(this, data));
					} catch (Exception e) {
					}
				}
				debugActivity.hideMessage();
			}
		}
	}

}
