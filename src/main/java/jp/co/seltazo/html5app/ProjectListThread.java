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
        debugActivity.showProgress(debugActivity.getResources().getString(R.string.LabelConnecting));
        String url;
        JSONObject jsonObject;
        // JSON取得
        byte[] data = null;
        // 再ログインが必要ならログインからやり直す
        if (debugActivity.needsRelogin) {
            debugActivity.needsRelogin = false;
            String u = "http://user.devportal.example/developer/login";
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uuid", debugActivity.appState.uuid);
            params.put("id", AppConfig.mailUrl);
            params.put("pswd", AppConfig.noticeUrl);
            String loginData = DialogUtils.postForm(u, params, "UTF-8");
            if (loginData == null) {
                // ネットワークエラー
                debugActivity.handler.post(new NetworkErrorTask(this));
                return;
            }
            // レスポンスをログに残す
            debugActivity.appState.trace(loginData);
            // 文字列からJSONObjectに変換
            JSONObject jsonObjectR = null;
            String status = "";
            try {
                jsonObjectR = new JSONObject(loginData);
                status = jsonObjectR.getString("status");
            } catch (Exception e) {
            }
            if (status != null && status.equals("success")) {
                // ログイン成功：セッション情報を保持
                try {
                    AppConfig.homeUrl = jsonObjectR.getString("sessid");
                    AppConfig.shareUrl = jsonObjectR.getString("base_url");
                } catch (Exception e) {
                }
            }
            else if (status != null && status.equals("error")) {
                // エラーメッセージの表示
                try {
                    String error_message = jsonObjectR.getString("error_message");
                    // メッセージを表示
                    debugActivity.handler.post(new HideThenShowMessageRunnable(this, error_message));
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            else {
                // レスポンスをそのまま表示
                try {
                    debugActivity.handler.post(new HideThenShowErrorRunnable(this, loginData));
                } catch (Exception e) {
                }
                return;
            }
        }
        // プロジェクト一覧を取得
        url = AppConfig.shareUrl + "/" + AppConfig.homeUrl + "/project_list?uuid=" + debugActivity.appState.uuid;
        data = null;
        try {
            data = ImageDownloader.downloadBytes(url);
        } catch (Exception e) {
        }
        if (data != null) {
            debugActivity.appState.trace(new String(data));
        }
        if (data == null) {
            // ネットワークエラー
            debugActivity.handler.post(new NetworkErrorRunnable(this));

            debugActivity.hideProgress();
        } else {
            // 文字列からJSONObjectに変換
            jsonObject = null;
            String status = "";
            try {
                jsonObject = new JSONObject(new String(data));
                status = jsonObject.getString("status");
            } catch (Exception e) {
            }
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
                    debugActivity.handler.post(new ShowMessageRunnable(this, error_message));
                } catch (Exception e) {
                }
            } else {
                // レスポンスをそのまま表示
                try {
                    String body = new String(data);
                    debugActivity.handler.post(new ShowErrorRunnable(this, body));
                } catch (Exception e) {
                }
            }
            debugActivity.hideProgress();

            debugActivity.handler.post(new ForwardRunnable(this));
        }
    }

}
