/*
 * Tells the page that a file read finished, passing either the escaped read result or an error
 * status.
 */
package jp.co.seltazo.html5app;

class LoadCallback implements Runnable {
	final FileReadTask loader;
	final boolean success;

	LoadCallback(FileReadTask l, boolean s) {
		loader = l;
		success = s;
	}

	public void run() {
		String javascript;

		if (success) {
			// String.valueOf turns a null result into the text "null" before escaping.
			javascript = "javascript:applican._successCallback(" + loader.callbackId + ", {status:'load', result:'" + WebActivity.escapeJavascript(String.valueOf(loader.result)) + "'}, true);";
		} else {
			javascript = "javascript:applican._successCallback(" + loader.callbackId + ", {status:'error'}, true);";
		}
		loader.activity.loadJavascript(javascript);
	}
}
