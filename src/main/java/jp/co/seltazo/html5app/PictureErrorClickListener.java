/*
 * OK button of the dialog shown for a non-OK upload reply; it reports the failure to the page by
 * calling applican.camera._takePictureError.
 */
package jp.co.seltazo.html5app;

import android.content.DialogInterface;

// 失敗のダイアログ
class PictureErrorClickListener implements DialogInterface.OnClickListener {

    final UploadSuccessRunnable r;

    PictureErrorClickListener(UploadSuccessRunnable r) {
        this.r = r;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        r.uploadThread.webActivity.loadJavascript("javascript:applican.camera._takePictureError();");
    }

}
