/*
 * Timer task that ends the barcode scan: when it fires, it moves to the UI thread, where
 * ScanResultRunnable returns the result and closes the scanner.
 */
package jp.co.seltazo.html5app;

import java.util.TimerTask;

class ScanResultTimerTask extends TimerTask {

    final ZXingActivity zxingActivity;

    ScanResultTimerTask(ZXingActivity zxingActivity) {
        this.zxingActivity = zxingActivity;
    }

    @Override
    public void run() {
        // バーコードスキャンが自動的に終了します
        zxingActivity.runOnUiThread(new ScanResultRunnable(this));
    }
}
