/*
 * Downloads the URL in the JSON "source" key to the local "target" path on an AsyncTask worker,
 * and reports progress and the outcome by posting callback objects to the activity's handler. The
 * body is streamed into a ".tmp" sibling file. A HEAD request first learns the length, then a GET
 * copies the body in 4 KB chunks. On success the temp file is renamed to the target and a
 * SuccessCallback is posted. On an error, a bad status or a cancel, the temp file is deleted and a
 * FailureCallback carries the flags. The task's own result is always 0.
 */
package jp.co.seltazo.html5app;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONObject;

class CallbackDownloadTask extends AsyncTask<Integer, Integer, Integer> {
	String sourceUrl = "";
	String targetPath = "";
	String targetUrl = "";
	long callbackId;

	/**
	 * totalBytes holds the Content-Length from HEAD, or -1 when the server gives none. loadedBytes
	 * counts the bytes written so far. Both are reset at the start of each download.
	 */
	Integer totalBytes = 0;
	Integer loadedBytes = 0;

	final WebActivity activity;


	public CallbackDownloadTask(WebActivity webActivity, int id, JSONObject args) {
		activity = webActivity;
		callbackId = id;

		try {
			sourceUrl = args.getString("source");
		} catch (Exception e) {
		}
		
		try {
			targetPath = args.getString("target");
			targetUrl = args.getString("target");
			if (targetPath.startsWith("file:///")) {
				targetPath = targetPath.substring(7);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onPreExecute() {
	}

	public Integer download(Integer... params) {
		Integer ret = 0;

		boolean isCanceled = false;
		boolean notConnected = true;
		boolean badResponse = true;
		int statusCode = 0;

		{
			File file = new File(targetPath + ".tmp");
			if (file.exists() == true) {
				try {
					file.delete();
				} catch (Exception e) {
				}
			}
		}

		totalBytes = 0;
		loadedBytes = 0;
		// The temp file was just removed, so the append-mode stream opened below starts from an
		// empty file.
		File file = new File(targetPath + ".tmp");
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			{
				HttpURLConnection urlConnection = (HttpURLConnection) new URL(sourceUrl).openConnection();
				urlConnection.setRequestMethod("HEAD");
				urlConnection.connect();
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					totalBytes = urlConnection.getContentLength();
				}
				urlConnection.disconnect();
			}

			HttpURLConnection urlConnection = (HttpURLConnection) new URL(sourceUrl).openConnection();

			urlConnection.setRequestMethod("GET");
			// Range is sent only when the length is known, and because loadedBytes is 0 here the
			// request always starts at byte 0.
			if (totalBytes > 0) {
				urlConnection.setRequestProperty("Range", String.format("bytes=%d-%d", loadedBytes, totalBytes));
			}
			urlConnection.connect();

			notConnected = false;

			statusCode = urlConnection.getResponseCode();
			if (statusCode != HttpURLConnection.HTTP_OK && statusCode != HttpURLConnection.HTTP_PARTIAL) {
				badResponse = true;
			} else {
				InputStream is = urlConnection.getInputStream();
				FileOutputStream fileOutput = new FileOutputStream(file, true);

				badResponse = false;
				
				byte dataBuffer[] = new byte[1024 * 4];
				int readBytes = is.read(dataBuffer);
				while (readBytes != -1) {
					fileOutput.write(dataBuffer, 0, readBytes);

					loadedBytes += readBytes;
					publishProgress(loadedBytes);

					// Cancellation is checked after each chunk is written. The break still reaches
					// ret = 1, but the finally block treats a cancel as a failure.
					if (isCancelled()) {
						isCanceled = true;
						break;
					}
					
					readBytes = is.read(dataBuffer);
				}
				fileOutput.close();
				is.close();
				
				ret = 1;
			}
		} catch (MalformedURLException e) {
			activity.app.trace(e.toString());
		} catch (ProtocolException e) {
			activity.app.trace(e.toString());
		} catch (IOException e) {
			activity.app.trace(e.toString());
		} finally {
			// Runs on every path, including errors thrown while handling the exceptions above
			if (ret != 1 || isCanceled) {
				try {
					file.delete();
				} catch (Exception ignore) {
				}

				activity.handler.post(new FailureCallback(this, isCanceled, notConnected, badResponse, statusCode));
			} else {
				File target = new File(targetPath);
				file.renameTo(target);
				activity.handler.post(new SuccessCallback(this, target));
			}
		}

		return 0;
	}

	public void onDownloadFinished(Integer result) {
	}

	protected void reportProgress(Integer... progresses) {
		activity.handler.post(new ProgressCallback(this, loadedBytes, totalBytes));
	}

	@Override
	public Integer doInBackground(Integer... params) {
		return download(params);
	}

	@Override
	protected void onProgressUpdate(Integer... progresses) {
		reportProgress(progresses);
	}

	@Override
	public void onPostExecute(Integer result) {
		onDownloadFinished(result);
	}

}
