/*
 * OK button of the dialog shown when the upload threw an exception; it reports the failure to the
 * page through applican.camera._takePictureError.
 */
package jp.co.seltazo.html5app;

import android.content.DialogInterface;

// 失敗時のダイアログ
class UploadFailureClickListener implements DialogInterface.OnClickListener {

    final UploadFailureRunnable r;

    UploadFailureClickListener(UploadFailureRunnable r) {
        this.r = r;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        r.uploadThread.webActivity.loadJavascript("javascript:applican.camera._takePictureError();");
    }

}
