/*
 * Confirm-dialog button handler bound to a fixed button number at construction; clicking reports
 * that number to the page and ignores the which argument.
 */
package jp.co.seltazo.html5app;

import android.content.DialogInterface;

class ConfirmIndexClickListener implements android.content.DialogInterface.OnClickListener {
    /**
     * Value passed to the confirm callback; for example, 3 sends _confirmSuccess(3).
     */
    final int index;

    final WebActivity activity;

    ConfirmIndexClickListener(WebActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        this.activity.loadJavascript("javascript:applican.notification._confirmSuccess(" + this.index + ");");
    }
}
