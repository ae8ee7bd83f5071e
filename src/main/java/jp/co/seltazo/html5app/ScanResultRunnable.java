/*
 * Finishes the scanner on the UI thread, returning the stored scanResult to the caller under
 * barcode_result with RESULT_OK.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.content.Intent;

class ScanResultRunnable implements Runnable {

    final ScanResultTimerTask t;

    ScanResultRunnable(ScanResultTimerTask t) {
        this.t = t;
    }

    @Override
    public void run() {
        // 結果を格納してActivityResultを返す
        Intent i = new Intent();
        i.putExtra("barcode_result", t.zxingActivity.scanResult);
        // setResult is called before finish so the result is delivered to the caller.
        t.zxingActivity.setResult(Activity.RESULT_OK, i);
        t.zxingActivity.finish();
    }

}
