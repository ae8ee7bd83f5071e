/*
 * Handles the cancel button of the clear-log confirmation; its handler is empty, so the dialog
 * just closes and the log is kept.
 */
package jp.co.seltazo.html5app;

import android.content.DialogInterface;

// キャンセルを押したとき
class CancelClearLogClickListener implements DialogInterface.OnClickListener {

    final ClearLogClickListener c;

    CancelClearLogClickListener(ClearLogClickListener c) {
        this.c = c;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
