/*
 * Reload-button handler with two modes: in backMode it steps back through history and closes the
 * page when there is none; otherwise it clears the cache and reloads.
 */
package jp.co.seltazo.html5app;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {
    final WebActivity activity;

    ReloadClickListener(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        try {
            if (this.activity.backMode) {
                if (this.activity.webView.canGoBack()) {
                    this.activity.pageLoaded = false;
                    this.activity.resetState();
                    this.activity.webView.goBack();
                } else {
                    this.activity.closePage();
                }
            } else {
                this.activity.pageLoaded = false;
                this.activity.resetState();
                // clearCache(true) also removes disk-cached files, so the reload fetches resources
                // again instead of reusing them.
                this.activity.webView.clearCache(true);
                this.activity.webView.reload();
            }
        } catch(Exception e) {
        }
    }
}
