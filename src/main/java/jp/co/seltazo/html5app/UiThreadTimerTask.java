/*
 * Timer tasks run on the Timer's own thread, so this task posts a TimerTaskRunnable to the UI
 * thread.
 */
package jp.co.seltazo.html5app;

import java.util.TimerTask;

/**
 * UI-Threadで実行するタイマータスク
 */
class UiThreadTimerTask extends TimerTask {

	final StoreActivity owner;

	/**
	 * 構築
	 */
	UiThreadTimerTask(StoreActivity owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.runOnUiThread(new TimerTaskRunnable(this));
	}
}
