/*
 * Runs one plugin action on its own thread by passing the action name and its JSON arguments to
 * the application's plugin manager, silently discarding any exception thrown.
 */
package jp.co.seltazo.html5app;

import org.json.JSONObject;

/**
 * アクションを別スレッドで実行するスレッド
 *
 */
class PluginCallThread extends Thread {

    final WebActivity webActivity;
    String action;
    JSONObject args;

    public PluginCallThread(WebActivity webActivity, String action, JSONObject args) {
        super();

        this.webActivity = webActivity;
        this.action = action;
        this.args = args;
    }

    @Override
    public void run() {

        try {
            webActivity.app.pluginManager.execute(action, args);
        } catch (Exception e) {
        }
    }

}
