/*
 * Returns true for every touch event, marking each one as handled, so the view's own handling
 * never receives it.
 */
package jp.co.seltazo.html5app;

import android.view.MotionEvent;
import android.view.View;

/**
 * すべてのタッチイベントを消費するリスナ
 */
class ConsumeTouchListener implements View.OnTouchListener {

	final StoreActivity owner;

	ConsumeTouchListener(StoreActivity owner) {
		this.owner = owner;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// タッチイベントを消費する
		return true;
	}
}
