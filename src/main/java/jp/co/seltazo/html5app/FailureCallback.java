package jp.co.seltazo.html5app;

import org.json.JSONObject;

class FailureCallback implements Runnable {
	final CallbackDownloadTask task;
	final boolean isCanceled;
	final boolean isError1;
	final boolean isError2;
	final int statusCode;
	
	FailureCallback(CallbackDownloadTask t, boolean c, boolean e1, boolean e2, int code) {
		task = t;
		isCanceled = c;
		isError1 = e1;
		isError2 = e2;
		statusCode = code;
	}
	
	public void run() {
		int errorCode = 3;
		String javascript;
		JSONObject error = new JSONObject();
		
		if (isCanceled) {
			errorCode = 4;
		} else if (isError1) {
			errorCode = 2;
		} else if (isError2) {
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
