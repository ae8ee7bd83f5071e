package jp.co.seltazo.html5app;

/**
 * ソフトウェアキーボードの状態リスナ
 */
public interface KeyboardVisibilityListener {
	/**
	 * Called from the UI thread by KeyboardNotifyRunnable.
	 */
	public abstract void onKeyboardShown();
	public abstract void onKeyboardHidden();
}
