/*
 * Close button on the ZXing and QRZ scan screen; it finishes the scanner activity without setting
 * a result here, unlike ScanResultRunnable.
 */
package jp.co.seltazo.html5app;

import android.view.View;

// -------------------------------------------------
// ZXing,QRZスキャンで閉じるボタンが押された
// -------------------------------------------------
class ZXingCloseListener implements View.OnClickListener {

	final ZXingActivity zxingActivity;

	ZXingCloseListener(ZXingActivity zxingActivity) {
		this.zxingActivity = zxingActivity;
	}

	@Override
	public void onClick(View v) {
		zxingActivity.finish();
	}
}
