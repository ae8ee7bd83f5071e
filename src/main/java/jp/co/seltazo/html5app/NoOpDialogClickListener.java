/*
 * Dialog button handler whose click does nothing, so pressing the button sends nothing to the
 * page.
 */
package jp.co.seltazo.html5app;

import android.content.DialogInterface;

class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    final WebActivity activity;

    NoOpDialogClickListener(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
