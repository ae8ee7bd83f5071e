/*
 * Receives the bytes of a captured still image and shows a saving progress dialog on the overlay.
 * It then hands the bytes and the camera to a PictureSaveThread, so the save runs off the callback
 * thread.
 */
package jp.co.seltazo.html5app;

import android.app.ProgressDialog;
import android.hardware.Camera;

import com.telrirex.premium.appli.lien.R;

/**
 * カメラ静止画撮影コールバック
 *
 */
class CapturePictureCallback implements Camera.PictureCallback {

	final CaptureOverlay overlay;

	/**
	 * 構築
	 */
	CapturePictureCallback(CaptureOverlay overlay) {
		this.overlay = overlay;
	}


	/**
	 * PictureCallback実装
	 *
	 * 静止画像取得後、撮影したファイルの保存
	 *
	 *
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {

		// プログレスを表示
		overlay.progressDialog = ProgressDialog.show(overlay, "", this.overlay.getResources().getString(R.string.LabelSavingAfterCapture));

		// ファイル保存
		(new PictureSaveThread(this,data,camera)).start();
	}

}
