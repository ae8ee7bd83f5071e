/*
 * Carries out a WebSocket command from the page on a background thread. For open, it reads url
 * from the argument, checks it with WhitelistPolicy under applican.websocket.open and, if allowed,
 * creates and connects a WebSocketBridge stored on the web activity. For send, it reads data and
 * sends it on that stored socket. Any other action does nothing.
 */
package jp.co.seltazo.html5app;

import java.net.URI;

import org.json.JSONObject;

import org.java_websocket.drafts.Draft_6455;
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
        webActivity.app.trace(">> thread");
        this.action = action;
        this.arg = arg;
        this.callbackId = callbackId;
    }

    @Override
    public void run() {
        webActivity.app.trace(">> run");

        if (action.equals("open")) {
            // URLを受け取り、接続、開始
            try {
                String url = arg.getString("url");
                webActivity.app.trace(">> url " + url);

                // A URL the policy rejects is skipped silently: no socket is created and
                // onSocketError is not called.
                if (WhitelistPolicy.getInstance().isUrlAllowed(url, "applican.websocket.open")) {
                    // WebViewが動くActivityを渡して接続する
                    webActivity.webSocket = new WebSocketBridge(new URI(url), new Draft_6455());
                    webActivity.webSocket.setActivity(webActivity.instance);
                    webActivity.webSocket.connect();
                }
            } catch (Exception e) {
                webActivity.app.trace(e.toString());
                webActivity.onSocketError(e);
            }
        }
        else if (action.equals("send")) {
            // データを受け取り、送信
            try {
                String data = arg.getString("data");
                // Send relies on an earlier open; if no socket was created, the exception is only
                // traced.
                webActivity.webSocket.send(data);
            } catch (Exception e) {
                webActivity.app.trace(e.toString());
            }
        }
    }

}
