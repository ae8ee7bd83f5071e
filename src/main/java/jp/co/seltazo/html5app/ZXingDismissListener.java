/*
 * Dialog button listener for the barcode scan that closes the scanner by finishing its activity
 * when pressed.
 */
package jp.co.seltazo.html5app;

import android.content.DialogInterface;

// ZXing,QRZバーコードスキャンで閉じるボタンで閉じる
class ZXingDismissListener implements DialogInterface.OnClickListener {

	final ZXingActivity zxingActivity;

	ZXingDismissListener(ZXingActivity zxingActivity) {
		this.zxingActivity = zxingActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		zxingActivity.finish();
	}

}
