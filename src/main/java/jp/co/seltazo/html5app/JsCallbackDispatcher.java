/*
 * Acts as the shared entry point that starts a JsCallbackTask to answer one JavaScript callback id
 * on a WebActivity. Only the latest task is kept: a new dispatch cancels the previous one, and a
 * cancelled AsyncTask skips onPostExecute, so that earlier callback is never delivered.
 */
package jp.co.seltazo.html5app;

import java.lang.ref.WeakReference;

/**
 * JavaScriptに対するスクリプトコールバックタスク発行用クラス
 */
public class JsCallbackDispatcher {

	/** 実行中の非同期処理タスク */
	private JsCallbackTask task = null;


	/** コンストラクタ */
	JsCallbackDispatcher(){
	}


	/** シングルトンインスタンス取得 */
	public static JsCallbackDispatcher getInstance() {
		return JsCallbackDispatcherHolder.INSTANCE;
	}


	/**
	 * スクリプトコールバック
	 *
	 * @param activity WebActivity
	 * @param callbackId コールバックを出すべきスクリプトのコールバックID
	 */
	public void dispatch(final WebActivity activity, final int callbackId) {

		// なんらかのタスクが実行中ならキャンセル
		if( task != null ) {
			task.cancel(false);
			task = null;
		}

		task = new JsCallbackTask(this, activity.getApplicationContext());
		final JsCallbackRequest request = new JsCallbackRequest(task);
		// The activity is held weakly, so a pending task never keeps a closed WebActivity alive.
		request.activityRef = new WeakReference(activity);
		request.callbackId = callbackId;
		task.execute(request);
	}
}
