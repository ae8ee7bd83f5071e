package jp.co.seltazo.html5app;

import java.lang.ref.WeakReference;

/**
 * JavaScriptに対するコールバックの為の非同期リクエスト処理結果クラス
 */
class JsCallbackResult {

	/** ディスパッチャで生成されたコントローラタスク */
	final JsCallbackTask task;

	/** コールバックを出すべきスクリプトのコールバックID */
	int callbackId;

	/** ステータス */
	int status;

	/** スクリプトコールバックで返すべきデータ */
	String result;

	/** WebActivityの弱参照 ( {@link WebActivity}) */
	WeakReference activityRef;


	/** コンストラクタ */
	JsCallbackResult(final JsCallbackTask task) {
		this.task = task;
	}

}
