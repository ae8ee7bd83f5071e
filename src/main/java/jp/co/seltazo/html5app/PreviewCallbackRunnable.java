/*
 * Runs on the UI thread to ask the camera for a single preview frame, using the scanner's activity
 * field as the callback; errors are ignored.
 */
package jp.co.seltazo.html5app;

class PreviewCallbackRunnable implements Runnable {

    final ScanTimerTask t;

    PreviewCallbackRunnable(ScanTimerTask t) {
        this.t = t;
    }

    @Override
    public void run() {
        try {
            // プレビューコールバックを受け取る（ワンショット）
            t.zxingActivity.camera.setOneShotPreviewCallback(t.zxingActivity.activity);
        } catch (Exception e) {
        }
    }

}
