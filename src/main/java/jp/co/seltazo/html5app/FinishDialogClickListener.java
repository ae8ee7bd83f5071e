/*
 * Dialog button handler that resets the activity's state and then finishes the activity, whichever
 * button index is passed.
 */
package jp.co.seltazo.html5app;

import android.content.DialogInterface;

class FinishDialogClickListener implements DialogInterface.OnClickListener {
    final WebActivity activity;

    FinishDialogClickListener(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.resetState();
        this.activity.finish();
    }
}
