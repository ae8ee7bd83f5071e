/*
 * Handles Yes in the clear-log dialog: it clears the app context's pending queue, then calls
 * populateLogs so the console list is refreshed after the clear.
 */
package jp.co.seltazo.html5app;

import android.content.DialogInterface;

// はい／許可を押したとき
class ConfirmClearLogClickListener implements DialogInterface.OnClickListener {

    final ClearLogClickListener c;

    ConfirmClearLogClickListener(ClearLogClickListener c) {
        this.c = c;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        c.consoleActivity.appContext.pendingQueue.clear();
        c.consoleActivity.populateLogs();
    }

}
