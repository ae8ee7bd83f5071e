/*
 * Calls onKeyboardShown when offset is above 100 and onKeyboardHidden when it is below -100; any
 * offset from -100 to 100 notifies nothing.
 */
package jp.co.seltazo.html5app;

/**
 * ソフトウェアキーボードの状態を通知するRunnable
 * run on UI thread
 */
class KeyboardNotifyRunnable implements Runnable {

	final DetectableKeyboardEventLayout layout;
	final int offset;

	KeyboardNotifyRunnable(DetectableKeyboardEventLayout layout, int offset) {
		this.layout = layout;
		this.offset = offset;
	}

	@Override
	public void run() {
		if (this.offset > 100) {
			layout.keyboardListener.onKeyboardShown();
		} else if (this.offset < -100) {
			layout.keyboardListener.onKeyboardHidden();
		}
	}
}
