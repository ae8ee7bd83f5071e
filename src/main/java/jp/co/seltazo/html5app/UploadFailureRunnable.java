/*
 * Runs on the web activity's handler after PhotoUploadThread hit an exception: it hides the
 * progress dialog and shows a non-cancelable send-failed alert whose OK button, through
 * UploadFailureClickListener, reports the error to the page.
 */
package jp.co.seltazo.html5app;

import android.app.AlertDialog;

// ------------------------
// メインスレッド タスク
// アップロードの失敗を表示
// ------------------------
class UploadFailureRunnable implements Runnable {

    final PhotoUploadThread uploadThread;

    UploadFailureRunnable(PhotoUploadThread uploadThread) {
        this.uploadThread = uploadThread;
    }

    @Override
    public void run() {
        // プログレスダイアログ削除
        uploadThread.webActivity.hideProgress();
        // 送信できませんでした
        AlertDialog.Builder builder = new AlertDialog.Builder(uploadThread.webActivity.instance);
        builder.setTitle("");
        try {
            builder.setMessage("送信できませんでした");
            builder.setPositiveButton(
                    "OK",
                    new UploadFailureClickListener(this)
            );
        } catch (Exception e) {
        }
        // Non-cancelable, so the back key or a tap outside cannot close the dialog without the OK
        // callback.
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

}
