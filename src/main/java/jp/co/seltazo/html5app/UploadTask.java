/*
 * Uploads one local file as a multipart POST in an AsyncTask. uploadInBackground reads options
 * from params, wraps the parts in a ProgressEntity whose listener can abort the request or publish
 * progress, executes it and leaves responseCode, responseBody and totalBytes on the task. Progress
 * goes through onProgressUpdate and reportProgress to UploadProgressRunnable; the outcome goes to
 * UploadResultRunnable on activity.handler, which reads those fields.
 */
package jp.co.seltazo.html5app;

import android.os.AsyncTask;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import jp.lantemex.ProgressEntity;

class UploadTask extends AsyncTask {
  final WebActivity activity;
  long callbackId;
  JSONObject params;
  String responseBody;
  int responseCode;
  boolean succeeded = false;
  /**
   * Set by UploadProgressListener on cancellation; UploadResultRunnable checks it first to report
   * code 4.
   */
  boolean cancelled = false;
  long totalBytes;
  
  public UploadTask(WebActivity activity, int callbackId, JSONObject params) {
    super();
    this.activity = activity;
    this.callbackId = callbackId;
    this.params = params;
  }

  @Override
  protected void onPreExecute() {}

  protected Integer uploadInBackground(Integer... unused) {
    // Both flags start true and are cleared as steps pass: failing before the HttpPost exists
    // reports invalidUrl, and a later failure reports fileNotFound when the file check was not
    // reached or found no file.
    boolean fileNotFound = true;
    boolean invalidUrl = true;
    HttpClient httpClient = new DefaultHttpClient();
    BasicHttpContext localContext = new BasicHttpContext();
    try {
      String filePath = params.getString("filePath");
      if (filePath.startsWith("file:///")) {
        filePath = filePath.substring(7);
      }
      String server = params.getString("server");
      String paramName = null;
      try {
        paramName = params.getString("fileKey");
      } catch (Exception e) {};
      // Missing options fall back to the part name file, the file's own name and
      // application/octet-stream.
      if (paramName == null || paramName.isEmpty()) {
        paramName = "file";
      }
      String fileName = null;
      try {
        fileName = params.getString("fileName");
      } catch (Exception e) {};
      String mimeType = null;
      try {
        mimeType = params.getString("mimeType");
      } catch (Exception e) {};
      if (mimeType == null || mimeType.isEmpty()) {
        mimeType = "application/octet-stream";
      }
      JSONObject uploadParams = null;
      try {
        uploadParams = params.getJSONObject("params");
      } catch (Exception e) {};
      HttpPost httpPost = new HttpPost(server);
      invalidUrl = false;
      ProgressEntity pe = new ProgressEntity(new UploadProgressListener(this, httpPost));
      File file = new File(filePath);
      if (fileName == null || fileName.isEmpty()) {
        fileName = file.getName();
      }
      pe.addPart(paramName, new FileBody(file.getAbsoluteFile(), fileName, mimeType, "UTF-8"));
      // Only recorded here; the upload is still attempted when the file is missing.
      fileNotFound = !file.exists();
      if (uploadParams != null) {
        Iterator<String> keys = uploadParams.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          String value = uploadParams.getString(key);
          pe.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
        }
      }
      // Taken before execute so that progress updates can report it as the total.
      totalBytes = pe.getContentLength();
      httpPost.setEntity(pe);
      HttpResponse httpResponse = httpClient.execute(httpPost, localContext);
      StatusLine statusLine = httpResponse.getStatusLine();
      responseCode = statusLine.getStatusCode();
      responseBody = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
      // Any HTTP response counts as success, whatever its status; responseCode carries the status
      // to the page.
      succeeded = true;
      fileNotFound = false;
      invalidUrl = false;
    } catch (Exception e) {
      System.out.println(e);
    }
    httpClient.getConnectionManager().shutdown();
    // Runs after shutdown on both outcomes, using the flags as the try block left them.
    activity.handler.post(new UploadResultRunnable(this, succeeded, invalidUrl, fileNotFound));
    return null;
  }
  protected void onUploadResult(Integer result) {}
  protected void reportProgress(Integer... progress) {
    activity.handler.post(new UploadProgressRunnable(this, progress[0].intValue()));
  }
  // lets the progress listener publish progress from outside the task
  void publishUploadProgress(Integer... progress) {
    publishProgress((Object[]) progress);
  }
  @Override
  protected Object doInBackground(Object... params) {
      return uploadInBackground((Integer[])params);
  }
  @Override
  protected void onPostExecute(Object param) {
      onUploadResult((Integer)param);
  }
  @Override
  protected void onProgressUpdate(Object[] progress) {
      reportProgress((Integer[])progress);
  }
}
