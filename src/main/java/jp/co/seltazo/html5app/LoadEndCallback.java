/*
 * Sends the final loadend event for a file read with its result; unlike the other read events, it
 * omits the trailing true argument.
 */
package jp.co.seltazo.html5app;

class LoadEndCallback implements Runnable {
	final FileReadTask loader;

	LoadEndCallback(FileReadTask l) {
		loader = l;
	}

	public void run() {
		String javascript;
		javascript = "javascript:applican._successCallback(" + loader.callbackId + ", {status:'loadend', result:'" + WebActivity.escapeJavascript(String.valueOf(loader.result)) + "'});";
		loader.activity.loadJavascript(javascript);
	}
}
