/*
 * Tells the page that a file read has begun, as a loadstart event for the read's callback id.
 */
package jp.co.seltazo.html5app;

class LoadStartCallback implements Runnable {
	final FileReadTask loader;

	LoadStartCallback(FileReadTask l) {
		loader = l;
	}

	public void run() {
		String javascript;
		javascript = "javascript:applican._successCallback(" + loader.callbackId + ", {status:'loadstart'}, true);";
		loader.activity.loadJavascript(javascript);
	}
}
