/*
 * Timer callback that posts GeolocationTimeoutRunnable to the activity's handler, moving the
 * timeout check off the timer thread.
 */
package jp.co.seltazo.html5app;

import java.util.TimerTask;

class GeolocationTimeoutTask extends TimerTask {
    final WebActivity activity;

    GeolocationTimeoutTask(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.handler.post(new GeolocationTimeoutRunnable(this));
    }
}
