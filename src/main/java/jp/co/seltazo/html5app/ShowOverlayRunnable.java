/*
 * Makes the StoreActivity overlay visible and moves it in front of its siblings in the root
 * layout, so it draws above them.
 */
package jp.co.seltazo.html5app;

import android.view.View;

/**
 * OverlayViewを表示するRunnable
 */
class ShowOverlayRunnable implements Runnable {

	final StoreActivity owner;

	ShowOverlayRunnable(StoreActivity owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// オーバーレイを表示して前面に
		owner.overlayView.setVisibility(View.VISIBLE);
		owner.rootLayout.bringChildToFront(owner.overlayView);
	}
}
