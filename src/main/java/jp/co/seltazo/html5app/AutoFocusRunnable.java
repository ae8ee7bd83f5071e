/*
 * Runs on the UI thread to start one camera autofocus pass, passing the scanner's activity field
 * to autoFocus, and ignores any exception.
 */
package jp.co.seltazo.html5app;

class AutoFocusRunnable implements Runnable {

    final AutoFocusTimerTask t;

    AutoFocusRunnable(AutoFocusTimerTask t) {
        this.t = t;
    }

    @Override
    public void run() {
        try {
            // AF
            t.zxingActivity.camera.autoFocus(t.zxingActivity.activity);
        } catch (Exception e) {
        }
    }

}
