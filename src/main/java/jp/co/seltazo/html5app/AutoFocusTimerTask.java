/*
 * Timer task that, each time it fires, moves from the timer thread to the UI thread and starts an
 * autofocus there through AutoFocusRunnable.
 */
package jp.co.seltazo.html5app;

import java.util.TimerTask;

// カメラのAFをかける
class AutoFocusTimerTask extends TimerTask {

    final ZXingActivity zxingActivity;

    AutoFocusTimerTask(ZXingActivity zxingActivity) {
        this.zxingActivity = zxingActivity;
    }

    @Override
    public void run() {
        zxingActivity.runOnUiThread(new AutoFocusRunnable(this));
    }

}
