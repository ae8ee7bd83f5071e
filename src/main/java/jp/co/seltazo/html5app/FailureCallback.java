/*
 * Reports a failed download to the page through applican._failCallback, as a JSON error carrying a
 * numeric code, the source and target URLs and the HTTP status.
 */
package jp.co.seltazo.html5app;

import org.json.JSONObject;

class FailureCallback implements Runnable {
	final CallbackDownloadTask task;
	final boolean isCanceled;
	final boolean notConnected;
	final boolean badResponse;
	final int statusCode;
	
	FailureCallback(CallbackDownloadTask t, boolean c, boolean nc, boolean br, int code) {
		task = t;
		isCanceled = c;
		notConnected = nc;
		badResponse = br;
		statusCode = code;
	}
	
	public void run() {
		int errorCode = 3;
		String javascript;
		JSONObject error = new JSONObject();
		
		// The flags are tested in priority order: canceled gives 4, not connected 2, bad response
		// 1, and none of them 3. For example, canceled together with not connected still gives 4.
		if (isCanceled) {
			errorCode = 4;
		} else if (notConnected) {
			errorCode = 2;
		} else if (badResponse) {
			errorCode = 1;
		}
		
		try {
			error.put("code", errorCode);
			error.put("source", task.sourceUrl);
			error.put("target", task.targetUrl);
			error.put("http_status", statusCode);
		} catch (Exception e) {
		}
		
		javascript = "javascript:applican._failCallback(" + task.callbackId + ", " + error.toString() + ");";
		task.activity.loadJavascript(javascript);
	}
}
