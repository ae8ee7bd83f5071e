/*
 * Dialog button handler that tells the page's notification script the alert was dismissed,
 * ignoring which button index arrives.
 */
package jp.co.seltazo.html5app;

import android.content.DialogInterface;

class AlertOkClickListener implements DialogInterface.OnClickListener {
    final WebActivity activity;

    AlertOkClickListener(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.loadJavascript("javascript:applican.notification._alertSuccess();");
    }
}
