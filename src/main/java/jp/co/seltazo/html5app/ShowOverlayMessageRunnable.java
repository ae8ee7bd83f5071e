/*
 * Brings the debug screen's message overlay above its siblings and shows it with the given text; a
 * null or empty message clears any earlier text instead of leaving it.
 */
package jp.co.seltazo.html5app;

import android.view.View;

// エラーメッセージの表示
class ShowOverlayMessageRunnable implements Runnable {

    final DebugActivity debugActivity;
    final String msg;

    ShowOverlayMessageRunnable(DebugActivity debugActivity, String msg) {
        this.debugActivity = debugActivity;
        this.msg = msg;
    }

    @Override
    public void run() {
        debugActivity.overlayLayout.bringToFront();
        if (msg != null && msg.length() > 0) {
            debugActivity.messageText.setText(msg);
        } else {
            debugActivity.messageText.setText("");
        }
        debugActivity.overlayLayout.setVisibility(View.VISIBLE);
    }

}
