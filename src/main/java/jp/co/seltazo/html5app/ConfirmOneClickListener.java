/*
 * Confirm-dialog handler that always reports button 1 to the page's confirm success callback,
 * whatever button index the dialog passes.
 */
package jp.co.seltazo.html5app;

import android.content.DialogInterface;

class ConfirmOneClickListener implements android.content.DialogInterface.OnClickListener {
    final WebActivity activity;

    ConfirmOneClickListener(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        this.activity.loadJavascript("javascript:applican.notification._confirmSuccess(1);");
    }
}
