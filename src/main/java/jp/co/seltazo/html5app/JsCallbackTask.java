/*
 * Runs as an AsyncTask. doInBackground copies the request into a JsCallbackResult. onPostExecute
 * then runs on the UI thread, builds a javascript: URL that calls applican._successCallback or
 * applican._failCallback, and loads it into the WebActivity if that activity still exists.
 * copyRequestToResult always sets result to null and status to 1, so the fail call with code 1 is
 * the one sent.
 */
package jp.co.seltazo.html5app;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * JavaScriptに対するコールバックを非同期で実行するためのタスククラス
 */
class JsCallbackTask extends AsyncTask<JsCallbackRequest, Void, JsCallbackResult> {

	/** ディスパッチャ */
	final JsCallbackDispatcher dispatcher;

	/** アプリケーションコンテキスト */
	private final Context context;


	/** コンストラクタ */
	JsCallbackTask(final JsCallbackDispatcher dispatcher, final Context context) {
		super();
		this.dispatcher = dispatcher;
		this.context = context;
	}


	/**
	 * リクエストオブジェクトの値をレスポンスオブジェクトにもコピーするメソッド
	 *
	 * @param request JsCallbackRequest
	 * @param result JsCallbackResult
	 */
	private void copyRequestToResult(final JsCallbackRequest request, final JsCallbackResult result) {
		result.activityRef = request.activityRef;
		result.callbackId = request.callbackId;
		result.status = 1;
		result.result = null;
	}


	/**
	 * ダミーのレスポンスオブジェクトを生成するメソッド
	 *
	 * @param request JsCallbackRequest[]
	 */
	protected JsCallbackResult buildResult(final JsCallbackRequest... request) {
		final JsCallbackResult ret = new JsCallbackResult(this);
		// With several requests each one overwrites the last, so only the last request's values
		// survive; with none, the fields keep their Java defaults.
		for (final JsCallbackRequest req: request) {
			copyRequestToResult(req, ret);
		}
		return ret;
	}


	/**
	 * JavaScriptにコールバックメッセージを送信するメソッド
	 *
	 * @param result JsCallbackResult
	 */
	protected void deliverResult(final JsCallbackResult result) {
		@SuppressWarnings("unchecked") final WeakReference<WebActivity> ref = (WeakReference<WebActivity>) result.activityRef;
		final WebActivity activity = ref.get();
		// The weak reference is cleared once the activity has been collected, and in that case the
		// callback is dropped silently.
		if( activity == null ) {
			return;
		}
		final StringBuilder sb = new StringBuilder();
		if( result.result != null ) {
			// For example, id 7 with result ok gives javascript:applican._successCallback(7,
			// "ok"); and the text is placed between the quotes as it is.
			sb.append("javascript:applican._successCallback(").append(result.callbackId).append(", \"").append(result.result).append("\");");
		}else {
			// For example, id 7 with status 1 gives javascript:applican._failCallback(7,
			// {code:1});
			sb.append("javascript:applican._failCallback(").append(result.callbackId).append(", {code:").append(result.status).append("});");
		}
		activity.loadJavascript(sb.toString());
	}


	/**
	 * 実際のタスクを行うところ
	 */
	@Override
	protected JsCallbackResult doInBackground(final JsCallbackRequest... params) {
		return buildResult(params);
	}


	/**
	 * スクリプトコールバック
	 */
	@Override
	protected void onPostExecute(final JsCallbackResult result) {
		deliverResult(result);
	}
}
