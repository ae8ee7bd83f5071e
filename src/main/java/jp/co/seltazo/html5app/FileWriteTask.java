package jp.co.seltazo.html5app;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Writes json.data as UTF-8 text to json.filePath (a leading "file:///" is cut, as FileReadTask does),
 * replacing the file, and answers through WriteStartCallback, WriteCallback and WriteEndCallback on
 * the activity's handler.
 */
class FileWriteTask extends AsyncTask<Integer, Integer, Integer> {
	final WebActivity activity;
	long callbackId;
	String filePath = "";
	String data = "";

	public FileWriteTask(WebActivity webActivity, int id, JSONObject args) {
		activity = webActivity;
		callbackId = id;
		filePath = args.optString("filePath");
		if (filePath.startsWith("file:///")) {
			filePath = filePath.substring(7);
		}
		data = args.optString("data");
	}

	@Override
	public Integer doInBackground(Integer... params) {
		boolean success = false;
		activity.handler.post(new WriteStartCallback(this));
		try {
			OutputStream out = new FileOutputStream(filePath);
			try {
				out.write(data.getBytes("UTF-8"));
				success = true;
			} finally {
				out.close();
			}
		} catch (Exception e) {
			activity.app.trace(e.toString());
		}
		activity.handler.post(new WriteCallback(this, success));
		activity.handler.post(new WriteEndCallback(this));
		return 0;
	}
}
