/*
 * Runs on the handler after an upload ends, calling the page's success callback with response
 * code, body and totalBytes, or its failure callback with an error code plus the request's
 * filePath, server and HTTP status.
 */
package jp.co.seltazo.html5app;

import org.json.JSONObject;

class UploadResultRunnable implements Runnable {
  final UploadTask task;
  final boolean success;
  final boolean invalidUrl;
  final boolean fileNotFound;

  UploadResultRunnable(UploadTask task, boolean success, boolean invalidUrl, boolean fileNotFound) {
    super();
    this.task = task;
    this.success = success;
    this.invalidUrl = invalidUrl;
    this.fileNotFound = fileNotFound;
  }

  @Override
  public void run() {
    if (success) {
      String js;
      JSONObject rtn = new JSONObject();
      try {
        rtn.put("status", "success");
        rtn.put("responseCode", task.responseCode);
        rtn.put("response", task.responseBody);
        rtn.put("bytesSent", task.totalBytes);
      } catch (Exception e) {};
      js = "javascript:applican._successCallback(" + task.callbackId + ", " + rtn.toString() + ");";
      task.activity.loadJavascript(js);
    } else {
      String js;
      // Checks run in order, so cancelled gives 4 even for a bad URL; otherwise invalidUrl gives
      // 2, fileNotFound gives 1, and anything else stays 3.
      int code = 3;
      if (task.cancelled) {
        code = 4;
      } else if (invalidUrl) {
        code = 2;
      } else if (fileNotFound) {
        code = 1;
      }
      JSONObject rtn = new JSONObject();
      try {
        rtn.put("code", code);
        // If filePath or server is missing, getString throws and the later fields are skipped,
        // leaving only code in the object.
        rtn.put("source", task.params.getString("filePath"));
        rtn.put("target", task.params.getString("server"));
        rtn.put("http_status", task.responseCode);
      } catch (Exception e) {};
      js = "javascript:applican._failCallback(" + task.callbackId + ", " + rtn.toString() + ");";
      task.activity.loadJavascript(js);
    }
  }
}
