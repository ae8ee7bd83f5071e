/*
 * Hides DebugActivity's message overlay; GONE also removes it from layout, and
 * ShowOverlayMessageRunnable makes it visible again.
 */
package jp.co.seltazo.html5app;

import android.view.View;

// エラーメッセージの非表示
class HideOverlayMessageRunnable implements Runnable {

    final DebugActivity debugActivity;

    HideOverlayMessageRunnable(DebugActivity debugActivity) {
        this.debugActivity = debugActivity;
    }

    @Override
    public void run() {
        debugActivity.overlayLayout.setVisibility(View.GONE);
    }

}
