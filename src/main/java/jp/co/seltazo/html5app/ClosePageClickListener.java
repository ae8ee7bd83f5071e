/*
 * Click listener that closes the owning WebActivity's current page through its closePage whenever
 * the view is tapped.
 */
package jp.co.seltazo.html5app;

import android.view.View;

class ClosePageClickListener implements View.OnClickListener {
    final WebActivity activity;

    ClosePageClickListener(WebActivity activity) {
        this.activity = activity;
    }

    /**
     * Closes the current page.
     */
    @Override
    public void onClick(View v) {
        this.activity.closePage();
    }
}
