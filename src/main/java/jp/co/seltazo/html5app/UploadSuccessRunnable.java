/*
 * Runs on the web activity's handler with the upload reply text and, after hiding the progress
 * dialog, shows one of two non-cancelable dialogs. A reply starting with OK gets the send-complete
 * message and PictureSuccessClickListener, which passes the reply to the page; anything else,
 * including null, gets the send-failed message and PictureErrorClickListener.
 */
package jp.co.seltazo.html5app;

import android.app.AlertDialog;

// ------------------------
// メインスレッド タスク
// アップロードの結果画面
// ------------------------
class UploadSuccessRunnable implements Runnable {

    final PhotoUploadThread uploadThread;
    final String json;

    UploadSuccessRunnable(PhotoUploadThread uploadThread, String json) {
        this.uploadThread = uploadThread;
        this.json = json;
    }

    @Override
    public void run() {
        // プログレスダイアログ削除
        uploadThread.webActivity.hideProgress();
        // 成功・不成功画面を表示
        if (json != null && json.startsWith("OK")) {
            // 送信完了
            AlertDialog.Builder builder = new AlertDialog.Builder(uploadThread.webActivity.instance);
            builder.setTitle("");
            try {
                builder.setMessage("送信完了しました");
                builder.setPositiveButton(
                        "OK",
                        new PictureSuccessClickListener(this)
                );
            } catch (Exception e) {
            }
            builder.setCancelable(false);
            builder.create();
            builder.show();
        } else {
            // 送信できませんでした
            AlertDialog.Builder builder = new AlertDialog.Builder(uploadThread.webActivity.instance);
            builder.setTitle("");
            try {
                builder.setMessage("送信できませんでした");
                builder.setPositiveButton(
                        "OK",
                        new PictureErrorClickListener(this)
                );
            } catch (Exception e) {
            }
            builder.setCancelable(false);
            builder.create();
            builder.show();
        }
    }

}
