/*
 * Fetches the debug project list on a background thread, first logging in again when needsRelogin
 * is set, using the ID and password kept in AppConfig.mailUrl and AppConfig.noticeUrl. It builds
 * the list URL from shareUrl, homeUrl and the device uuid, and on a success status stores the
 * projects array in AppConfig.tabList. Re-login errors are shown through Runnables that hide the
 * connecting message themselves, and the thread then stops; list errors are shown, and
 * ForwardRunnable is still posted after them.
 */
package jp.co.seltazo.html5app;

import com.telrirex.premium.appli.lien.R;

import java.util.HashMap;

import org.json.JSONObject;

import jp.co.seltazo.html5app.config.AppConfig;
import jp.lantemex.DialogUtils;
import jp.lantemex.ImageDownloader;

// プロジェクト一覧の取得
class ProjectListThread extends Thread {

    final DebugActivity debugActivity;

    ProjectListThread(DebugActivity debugActivity) {
        super();
        this.debugActivity = debugActivity;
    }

    @Override
    public void run() {
        debugActivity.postMessage(debugActivity.getResources().getString(R.string.LabelConnecting));
        String url;
        JSONObject jsonObject;
        // JSON取得
        byte[] data = null;
        // 再ログインが必要ならログインからやり直す
        if (debugActivity.needsRelogin) {
            // The flag is cleared before the request, so a failed re-login is not retried on the
            // next run unless the flag is set again.
            debugActivity.needsRelogin = false;
            String loginUrl = "https://user.devportal.example/developer/login";
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uuid", debugActivity.appContext.uuid);
            params.put("id", AppConfig.mailUrl);
            params.put("pswd", AppConfig.noticeUrl);
            String loginData = DialogUtils.postForm(loginUrl, params, "UTF-8");
            if (loginData == null) {
                // ネットワークエラー
                debugActivity.uiHandler.post(new HideThenShowNetworkErrorRunnable(this));
                return;
            }
            // レスポンスをログに残す
            debugActivity.appContext.trace(loginData);
            // 文字列からJSONObjectに変換
            JSONObject loginJson = null;
            String status = "";
            try {
                loginJson = new JSONObject(loginData);
                status = loginJson.getString("status");
            } catch (Exception e) {
            }
            // If sessid or base_url is missing from a success reply, the earlier session values
            // stay wholly or partly in place and the list request still runs.
            if (status != null && status.equals("success")) {
                // ログイン成功：セッション情報を保持
                try {
                    AppConfig.homeUrl = loginJson.getString("sessid");
                    AppConfig.shareUrl = loginJson.getString("base_url");
                } catch (Exception e) {
                }
            }
            else if (status != null && status.equals("error")) {
                // エラーメッセージの表示
                try {
                    // An error status without error_message hides the connecting message here and
                    // stops, since no Runnable will do it.
                    String error_message = loginJson.getString("error_message");
                    // メッセージを表示
                    debugActivity.uiHandler.post(new HideThenShowMessageRunnable(this, error_message));
                    return;
                } catch (Exception e) {
                    debugActivity.hideMessage();
                    return;
                }
            }
            else {
                // レスポンスをそのまま表示
                try {
                    debugActivity.uiHandler.post(new HideThenShowErrorRunnable(this, loginData));
                } catch (Exception e) {
                }
                return;
            }
        }
        // プロジェクト一覧を取得
        url = AppConfig.shareUrl + "/" + AppConfig.homeUrl + "/project_list?uuid=" + debugActivity.appContext.uuid;
        data = null;
        try {
            data = ImageDownloader.downloadBytes(url);
        } catch (Exception e) {
        }
        // The body is traced before parsing, decoded with the platform default charset.
        if (data != null) {
            debugActivity.appContext.trace(new String(data));
        }
        if (data == null) {
            // ネットワークエラー
            debugActivity.uiHandler.post(new NetworkErrorRunnable(this));

            debugActivity.hideMessage();
        } else {
            // 文字列からJSONObjectに変換
            jsonObject = null;
            String status = "";
            try {
                jsonObject = new JSONObject(new String(data));
                status = jsonObject.getString("status");
            } catch (Exception e) {
            }
            // If a success reply lacks projects, tabList keeps its previous value.
            if (status != null && status.equals("success")) {
                // 取得成功
                try {
                    AppConfig.tabList = jsonObject.getJSONArray("projects");
                } catch (Exception e) {
                }
            }
            // エラーメッセージの表示
            else if (status != null && status.equals("error")) {
                try {
                    String error_message = jsonObject.getString("error_message");
                    // メッセージを表示
                    debugActivity.uiHandler.post(new ShowMessageRunnable(this, error_message));
                } catch (Exception e) {
                }
            } else {
                // レスポンスをそのまま表示
                try {
                    String body = new String(data);
                    debugActivity.uiHandler.post(new ShowErrorRunnable(this, body));
                } catch (Exception e) {
                }
            }
            debugActivity.hideMessage();

            // ForwardRunnable is posted after every reply that arrived, including error ones, but
            // not after a network failure.
            debugActivity.uiHandler.post(new ForwardRunnable(this));
        }
    }

}
