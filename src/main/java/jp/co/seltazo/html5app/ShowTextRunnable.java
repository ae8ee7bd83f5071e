/*
 * Sets the overlay text and makes the overlay visible; HideTextOverlayRunnable undoes this.
 */
package jp.co.seltazo.html5app;

import android.view.View;

class ShowTextRunnable implements Runnable {
    final String text;
    final WebActivity activity;

    ShowTextRunnable(WebActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        // Null or empty text shows the overlay with a blank label instead of leaving the previous
        // text in place.
        if (this.text != null && this.text.length() > 0) {
            this.activity.overlayText.setText(this.text);
        } else {
            this.activity.overlayText.setText("");
        }
        this.activity.overlayView.setVisibility(View.VISIBLE);
    }
}
