package jp.co.seltazo.html5app;

import java.io.File;

import org.json.JSONObject;

class SuccessCallback implements Runnable {
	final CallbackDownloadTask task;
	final File file;
	
	SuccessCallback(CallbackDownloadTask t, File f) {
		task = t;
		file = f;
	}
	
	public void run() {
		String javascript;
		JSONObject params = new JSONObject();
		
		try {
			params.put("status", "success");
			params.put("name", file.getName());
			params.put("fullPath", "file://" + file.getAbsolutePath());
		} catch (Exception e) {
		}
		
		// Called without the trailing true argument that the progress events pass.
		javascript = "javascript:applican._successCallback(" + task.callbackId + ", " + params.toString() + ");";
		task.activity.loadJavascript(javascript);
	}
}
