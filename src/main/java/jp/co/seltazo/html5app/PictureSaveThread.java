/*
 * Saves a captured picture on its own thread: it waits about one second, then passes the bytes and
 * camera to the overlay's saveCapture.
 */
package jp.co.seltazo.html5app;

import android.hardware.Camera;

/**
 * 撮影した写真のファイルセーブを行うスレッドクラス
 *
 */
class PictureSaveThread extends Thread {
	final CapturePictureCallback owner;
	final byte[] data;
	final Camera camera;

	/**
	 * 構築
	 */
	PictureSaveThread(CapturePictureCallback owner, byte[] data, Camera camera) {
		super();
		this.owner = owner;
		this.data = data;
		this.camera = camera;
	}

	/**
	 * 実行
	 */
	@Override
	public void run() {
		// 1秒待ってから保存する
		try {
			// An interrupted or failed sleep is ignored, and saving goes ahead straight away.
			Thread.sleep(1000);
		}
		catch(Exception e)
		{
		}

		// ファイル保存
		owner.overlay.saveCapture(this.data, this.camera);

	}

}
