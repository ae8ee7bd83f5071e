/*
 * Sends a download progress event with the bytes loaded so far and the total, tagged with the
 * task's callback id.
 */
package jp.co.seltazo.html5app;

import org.json.JSONObject;

class ProgressCallback implements Runnable {
	final CallbackDownloadTask task;
	final long loaded;
	final long total;
	
	ProgressCallback(CallbackDownloadTask t, long l, long tt) {
		task = t;
		loaded = l;
		total = tt;
	}
	
	public void run() {
		JSONObject params = new JSONObject();
		String javascript;
		
		// A failed put leaves that key out, and the call is still made with whatever fields were
		// added.
		try {
			params.put("status", "progress");
			params.put("loaded", loaded);
			params.put("total", total);
		} catch (Exception e) {
		}
		
		javascript = "javascript:applican._successCallback(" + task.callbackId + ", " + params.toString() + ", true);";
		task.activity.loadJavascript(javascript);
	}
	
}
