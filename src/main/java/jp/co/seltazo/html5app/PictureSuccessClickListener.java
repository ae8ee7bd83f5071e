/*
 * OK button of the upload complete dialog; it passes the server reply to the page's
 * applican.camera._takePictureSuccess, escaped with escapeJavascript before being placed between
 * the call's single quotes.
 */
package jp.co.seltazo.html5app;

import android.content.DialogInterface;

// ダイアログを閉じる
// callbackをJavaScriptへ戻す
class PictureSuccessClickListener implements DialogInterface.OnClickListener {

    final UploadSuccessRunnable r;

    PictureSuccessClickListener(UploadSuccessRunnable r) {
        this.r = r;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // WebView向けにJavaScriptを実行する
        String js = "javascript:applican.camera._takePictureSuccess('" + WebActivity.escapeJavascript(r.json) + "');";
        r.uploadThread.webActivity.loadJavascript(js);
    }

}
