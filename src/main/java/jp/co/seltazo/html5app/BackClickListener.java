/*
 * Back-button handler: when the web view has history, it clears the loaded flag and the activity
 * state, then steps back one page; otherwise it does nothing.
 */
package jp.co.seltazo.html5app;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final WebActivity activity;

    BackClickListener(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (this.activity.webView.canGoBack()) {
            this.activity.pageLoaded = false;
            this.activity.resetState();
            this.activity.webView.goBack();
        }
    }
}
