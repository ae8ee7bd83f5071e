/*
 * Hides the text overlay view and, when an overlay controller exists, hides and resets it as well;
 * ShowTextRunnable is the counterpart that makes the overlay visible.
 */
package jp.co.seltazo.html5app;

import android.view.View;

class HideTextOverlayRunnable implements Runnable {
    final WebActivity activity;

    HideTextOverlayRunnable(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.overlayView.setVisibility(View.GONE);
        if (this.activity.overlayController != null) {
            this.activity.overlayController.hide();
            this.activity.overlayController.reset();
        }
    }
}
