/*
 * Reads a whole file on a background thread and posts start, result and end callbacks to the
 * activity's UI handler, in that order. The result callback gets success false when opening or
 * reading fails, and the error is only traced.
 */
package jp.co.seltazo.html5app;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Reads the text file json.filePath (a leading "file:///" is cut, as CallbackDownloadTask and UploadTask
 * do) and answers through LoadStartCallback, LoadCallback and LoadEndCallback on the activity's handler.
 */
class FileReadTask extends AsyncTask<Integer, Integer, Integer> {
	final WebActivity activity;
	long callbackId;
	String filePath = "";
	String result = "";

	public FileReadTask(WebActivity webActivity, int id, JSONObject args) {
		activity = webActivity;
		callbackId = id;
		filePath = args.optString("filePath");
		if (filePath.startsWith("file:///")) {
			filePath = filePath.substring(7);
		}
	}

	@Override
	public Integer doInBackground(Integer... params) {
		boolean success = false;
		activity.handler.post(new LoadStartCallback(this));
		try {
			InputStream in = new FileInputStream(filePath);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
				// The bytes are decoded once, after reading ends, so a multi-byte UTF-8 character
				// split across two 4096-byte reads stays intact.
				result = out.toString("UTF-8");
				success = true;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			activity.app.trace(e.toString());
		}
		activity.handler.post(new LoadCallback(this, success));
		activity.handler.post(new LoadEndCallback(this));
		return 0;
	}
}
