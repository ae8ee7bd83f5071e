/*
 * Tells the page whether a file write succeeded, sending a write or an error status for the
 * writer's callback id; both pass the trailing true argument.
 */
package jp.co.seltazo.html5app;

class WriteCallback implements Runnable {
	final FileWriteTask writer;
	final boolean success;
	
	WriteCallback(FileWriteTask w, boolean s) {
		writer = w;
		success = s;
	}
	
	public void run() {
		String javascript;
		
		if (success) {
			javascript = "javascript:applican._successCallback(" + writer.callbackId + ", {status:'write'}, true);";
		} else {
			javascript = "javascript:applican._successCallback(" + writer.callbackId + ", {status:'error'}, true);";
		}
		writer.activity.loadJavascript(javascript);
	}
}
