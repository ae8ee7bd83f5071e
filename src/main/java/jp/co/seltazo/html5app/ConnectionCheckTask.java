/*
 * Periodic timer callback that runs the connection-type check on the UI thread through
 * ConnectionTypeRunnable.
 */
package jp.co.seltazo.html5app;

import java.util.TimerTask;

class ConnectionCheckTask extends TimerTask {
    final WebActivity activity;

    ConnectionCheckTask(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.runOnUiThread(new ConnectionTypeRunnable(this));
    }
}
