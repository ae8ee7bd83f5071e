/*
 * Timer callback that moves each tick onto the UI thread to send the latest compass heading.
 */
package jp.co.seltazo.html5app;

import java.util.TimerTask;

class CompassPollTask extends TimerTask {
    final WebActivity activity;

    CompassPollTask(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.runOnUiThread(new CompassWatchRunnable(this));
    }
}
