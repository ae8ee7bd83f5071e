/*
 * Runs on the activity's handler to send one progress update to the page: loaded bytes and the
 * task's totalBytes, in a success callback whose third argument is true.
 */
package jp.co.seltazo.html5app;

import org.json.JSONObject;

class UploadProgressRunnable implements Runnable {
  final UploadTask task;
  final long loaded;

  UploadProgressRunnable(UploadTask task, long loaded) {
    super();
    this.task = task;
    this.loaded = loaded;
  }

  @Override
  public void run() {
    String js;
    JSONObject rtn = new JSONObject();
    try {
      rtn.put("status", "progress");
      rtn.put("loaded", loaded);
      rtn.put("total", task.totalBytes);
    } catch (Exception e) {};
    js = "javascript:applican._successCallback(" + task.callbackId + ", " + rtn.toString() + ", true);";
    task.activity.loadJavascript(js);      
  }
}
