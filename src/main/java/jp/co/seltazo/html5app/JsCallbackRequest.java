/*
 * Carries a callback id and a weak WebActivity reference into JsCallbackTask; the dispatcher fills
 * both fields after construction and before execute.
 */
package jp.co.seltazo.html5app;

import java.lang.ref.WeakReference;

/**
 * JavaScriptに対するコールバックの為の非同期リクエスト処理用のクラス
 */
class JsCallbackRequest {

	/** ディスパッチャで生成されたコントローラタスク */
	final JsCallbackTask task;

	/** コールバックを出すべきスクリプトのコールバックID */
	int callbackId;

	/** WebActivityの弱参照 ( {@link WebActivity}) */
	WeakReference activityRef;


	/** コンストラクタ */
	JsCallbackRequest(final JsCallbackTask task) {
		this.task = task;
	}

}
