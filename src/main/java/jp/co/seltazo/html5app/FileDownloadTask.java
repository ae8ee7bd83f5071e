/*
 * Downloads the URL given as the first parameter into the file path given as the second, on a
 * background thread. The result is the file's absolute path, or "" on failure, and it is handed to
 * onFileDownloaded on the main thread. The input and output fields are shared between the copy
 * loop and the finally block, which closes them.
 */
package jp.co.seltazo.html5app;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloadTask extends AsyncTask<String, Integer, String> {
	InputStream input = null;
	FileOutputStream output = null;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	protected String downloadFile(String... params) {
		File file = null;

		try {
			// With fewer than two parameters, the indexing throws and the catch returns "".
			URL url = new URL(params[0]);
			String path = params[1];
			URLConnection connection = url.openConnection();
			connection.connect();

			// download the file
			input = new BufferedInputStream(url.openStream(),
					10 * 1024);
			file = new File(path);
			// Any file already at the path is removed and an empty one created, so the old content
			// is replaced.
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
			output = new FileOutputStream(file);

			byte[] data = new byte[5 * 1024];
			int count;
			// Copies in 5 KB chunks until read returns -1 at the end of the stream.
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}
		} catch (Exception e) {
			// Logs only when the exception carries a message.
			if (e.getLocalizedMessage() != null) {
				Log.e("error", e.getLocalizedMessage());
			}
			return "";
		} finally {
			// Runs on success and also after the catch's return. Each stream is closed in its own
			// try, so a failure on one still lets the other close.
			try {
				output.flush();
				output.close();
			} catch (Exception e) {
				if (e.getLocalizedMessage() != null) {
					Log.e("error", e.getLocalizedMessage());
				}
			}
			try {
				input.close();
			} catch (Exception e) {
				if (e.getLocalizedMessage() != null) {
					Log.e("error", e.getLocalizedMessage());
				}
			}
		}
		// An empty string is returned when the download failed, such as a malformed URL or a
		// connection lost midway.
		return (file != null) ? file.getAbsolutePath() : "";
	}

	/**
	 * Empty hook for subclasses to override. It receives the path or "".
	 */
	protected void onFileDownloaded(String result) {
	}

	@Override
	protected String doInBackground(String... params) {
		return downloadFile(params);
	}

	@Override
	protected void onPostExecute(String result) {
		onFileDownloaded(result);
	}
}
