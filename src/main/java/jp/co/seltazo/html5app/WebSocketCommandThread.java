package jp.co.seltazo.html5app;

import java.net.URI;

import org.json.JSONObject;

import a.b.b.f;
import jp.co.seltazo.html5app.config.WhitelistPolicy;

//=============================================================================
// class WebSocketCommandThread
//=============================================================================
class WebSocketCommandThread extends Thread {

    final WebActivity webActivity;
    int callbackId;
    String action;
    JSONObject arg;

    public WebSocketCommandThread(WebActivity webActivity, String action, JSONObject arg, int callbackId) {
        super();
        this.webActivity = webActivity;
        webActivity.logger.log(">> thread");
        this.action = action;
        this.arg = arg;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {
        webActivity.logger.log(">> run");

        if (action.equals("open")) {
            // URLを受け取り、接続、開始
            try {
                String url = arg.getString("url");
                webActivity.logger.log(">> url " + url);

                if (WhitelistPolicy.getInstance().isUrlAllowed(url, "applican.websocket.open")) {
                    // WebViewが動くActivityを渡して接続する
                    webActivity.webSocket = new WebSocketBridge(new URI(url), new f());
                    webActivity.webSocket.setActivity(webActivity.activity);
                    webActivity.webSocket.connect();
                }
            } catch (Exception e) {
                webActivity.logger.log(e.toString());
            }
        }
        else if (action.equals("send")) {
            // データを受け取り、送信
            try {
                String data = arg.getString("data");
                webActivity.webSocket.send(data);
            } catch (Exception e) {
                webActivity.logger.log(e.toString());
            }
        }
    }

}
