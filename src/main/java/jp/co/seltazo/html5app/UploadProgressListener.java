/*
 * Progress callback for the upload entity: it forwards each progress count to the UploadTask or,
 * once the task is cancelled, marks it and aborts the HTTP request.
 */
package jp.co.seltazo.html5app;

import android.util.Log;

import org.apache.http.client.methods.HttpPost;

import jp.lantemex.ProgressListener;

class UploadProgressListener implements ProgressListener {
  final UploadTask task;
  final HttpPost request;
  UploadProgressListener(UploadTask task, HttpPost request) {
    super();
    this.task = task;
    this.request = request;
  }
  @Override
  public void onProgress(long progress) {
    if (task.isCancelled()) {
      task.cancelled = true;
      try {
        request.abort();
      } catch (Exception e) {
        if (e.getLocalizedMessage() != null) {
          Log.e("Error", e.getLocalizedMessage());
        }
      }
    } else {
      // The long count is narrowed to int before publishing.
      task.publishUploadProgress((int)progress);
    }
  }
}
