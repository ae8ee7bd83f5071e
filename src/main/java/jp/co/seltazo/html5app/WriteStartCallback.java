/*
 * Tells the page that a file write has begun by sending a writestart event with the writer's
 * callback id.
 */
package jp.co.seltazo.html5app;

class WriteStartCallback implements Runnable {
	final FileWriteTask writer;
	
	WriteStartCallback(FileWriteTask w) {
		writer = w;
	}
	
	public void run() {
		String javascript = "javascript:applican._successCallback(" + writer.callbackId + ", {status:'writestart'}, true);";
		writer.activity.loadJavascript(javascript);
	}
}
