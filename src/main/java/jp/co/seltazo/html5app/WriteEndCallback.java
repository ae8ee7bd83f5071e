/*
 * Sends the closing writeend event for a file write, without the trailing true that the other
 * write events pass.
 */
package jp.co.seltazo.html5app;

class WriteEndCallback implements Runnable {
	final FileWriteTask writer;
	
	WriteEndCallback(FileWriteTask w) {
		writer = w;
	}
	
	public void run() {
		String javascript = "javascript:applican._successCallback(" + writer.callbackId + ", {status:'writeend'});";
		writer.activity.loadJavascript(javascript);
	}
}
