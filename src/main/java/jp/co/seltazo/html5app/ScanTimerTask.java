/*
 * Timer task that, on each run, moves from the Timer thread to ZXingActivity's UI thread to
 * install the preview callback.
 */
package jp.co.seltazo.html5app;

import java.util.TimerTask;

class ScanTimerTask extends TimerTask {

    final ZXingActivity zxingActivity;

    ScanTimerTask(ZXingActivity zxingActivity) {
        this.zxingActivity = zxingActivity;
    }

    @Override
    public void run() {
        // UIスレッドでプレビューコールバックを設定する
        zxingActivity.runOnUiThread(new PreviewCallbackRunnable(this));
    }

}
