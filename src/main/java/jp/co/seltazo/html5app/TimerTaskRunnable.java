/*
 * Runs on the UI thread on behalf of UiThreadTimerTask and calls the StoreActivity's
 * setupDownloadScreen.
 */
package jp.co.seltazo.html5app;

/**
 * タイマーでUIスレッドを実行する為のランナブル
 */
class TimerTaskRunnable implements Runnable {
	final UiThreadTimerTask task;

	TimerTaskRunnable(UiThreadTimerTask task) {
		this.task = task;
	}

	@Override
	public void run(){
		task.owner.setupDownloadScreen();
	}
}
