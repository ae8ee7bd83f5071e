/*
 * Forward-button handler that moves the web view one page forward only when history allows; unlike
 * the back handler, it leaves state untouched.
 */
package jp.co.seltazo.html5app;

import android.view.View;

class ForwardClickListener implements View.OnClickListener {
    final WebActivity activity;

    ForwardClickListener(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (this.activity.webView.canGoForward()) {
            this.activity.webView.goForward();
        }
    }
}
