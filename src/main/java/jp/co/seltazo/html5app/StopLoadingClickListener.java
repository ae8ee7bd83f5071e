/*
 * Stop-button handler that halts the web view's current load and swallows any exception the call
 * throws.
 */
package jp.co.seltazo.html5app;

import android.view.View;

class StopLoadingClickListener implements View.OnClickListener {
    final WebActivity activity;

    StopLoadingClickListener(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            this.activity.webView.stopLoading();
        } catch(Exception e) {
        }
    }
}
