/*
 * Performs one HTTP request for the page on its own thread and reports the outcome through
 * applican._successCallback or applican._failCallback with callbackId, passing the escaped body or
 * error text. run picks a path from params: without postFile, a GET or a URL-encoded form POST;
 * with postFile, a GET or a multipart POST carrying string fields and Base64-decoded files. Each
 * path builds a fresh DefaultHttpClient with one timeout for the connection-manager wait, connect
 * and socket read, reads the whole body, then shuts the client down. toHeaderArray turns the
 * params' headers object into request headers, and headersToJson copies response headers into
 * JSON.
 */
package jp.co.seltazo.html5app;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

import jp.lantemex.DialogUtils;

class HttpRequestThread extends Thread{

    final private WebActivity activity;
    String method ;
    JSONObject params;
    int callbackId ;

    public HttpRequestThread(WebActivity activity,String method, JSONObject params, int callbackId) {

        this.activity = activity;
        this.method = method;
        this.params = params;
        this.callbackId = callbackId;

    }

    /**
     * Builds a JSON object keyed by header name; when a name repeats, put overwrites it, so only
     * the last value is kept, and a failing put stops the loop with the headers copied so far.
     */
    private JSONObject headersToJson(HttpResponse response) {

        Header[] responseHeaders = response.getAllHeaders();
        int headerSize = responseHeaders.length;
        JSONObject rtn = new JSONObject();
        if (headerSize > 0) {
            try {
                for (int i = 0; i < headerSize; i++) {
                    rtn.put(responseHeaders[i].getName(), responseHeaders[i].getValue());
                }
            } catch (Exception e) {
                Log.e("Error", "Error getting headers: " + e.toString());
            }

        }
        return rtn;
    }

    /**
     * Returns null for a null or empty headers object, otherwise one BasicHeader per key holding
     * the value's string form, so a number 3 becomes "3"; an exception while filling is logged and
     * the array built so far is returned.
     */
    private Header[] toHeaderArray(JSONObject headers) {
        Header[] rtn = null;
        if (headers != null) {
            try {
            	if (headers.length() > 0) {
            		// Sized from length() and filled in key-iteration order, one slot per key.
            		rtn = new Header[headers.length()];
                    int i = 0;
                    Iterator<String> iter = headers.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        Header h = new BasicHeader(key, headers.get(key).toString());
                        rtn[i] = h;
                        i++;
                    }
            	}
            } catch (Exception e) { 
            	Log.e("Error", "Could not get headers: " + e.toString());
            };
        }
        return rtn;
    }

    public void run() {
        String url = "";
        try {
            url = params.getString("url");
        } catch (Exception e) { Log.e("Error", "Could not get url value: " + e.toString()); };
        // Defaults to 20000 ms when timeout is absent, unreadable as an int, or zero or negative;
        // the same value later drives the timeout guess.
        int timeout = 20000;
        try {
        	timeout = params.getInt("timeout");
        } catch (Exception e) { Log.e("Error", "Could not get timeout value: " + e.toString()); };
        if (timeout <= 0) {
        	timeout = 20000;
        }
        
        // Taken before the client is built, so the elapsed time checked below includes setup as
        // well as the request.
        long startTime = System.currentTimeMillis();
        // The mere presence of postFile, whatever its value, selects the second set of paths.
        if(params.has("postFile") == false){


            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpUriRequest req;
            // Only the exact string post gives a POST here; any other method, including get, sends
            // a GET.
            if (method.equals("post")) {
                HttpPost post = new HttpPost(url);
                List<NameValuePair> postParams = null;
                try {
                    // getJSONObject throws when post is absent or not an object; that is logged
                    // and the POST goes out with no entity set.
                    JSONObject postParamsJson = params.getJSONObject("post");
                    if (postParamsJson != null && postParamsJson.length() > 0) {
                        postParams = new ArrayList<NameValuePair>(postParamsJson.length());
                        Iterator<String> iter = postParamsJson.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            // Each value is sent as its string form, so true or 12 become the text
                            // true or 12.
                            NameValuePair nvp = new BasicNameValuePair(key, postParamsJson.get(key)
                                    .toString());
                            postParams.add(nvp);
                        }
                    }
                } catch (Exception e) { Log.e("Error", "Could not set POST values: " + e.getLocalizedMessage()); };
                if (postParams != null) {
                    try {
                        // Encodes the pairs as application/x-www-form-urlencoded in UTF-8, so
                        // pairs a=1 and b=x y become a=1&b=x+y.
                        UrlEncodedFormEntity ent = new UrlEncodedFormEntity(postParams, "UTF-8");
                        post.setEntity(ent);
                    } catch (Exception e) { Log.e("Error", "Setting HTTP post entity failed : " + e.getLocalizedMessage()); };
                }
                req = post;
            } else {
                req = new HttpGet(url);
            }
            HttpParams httpParams = httpClient.getParams();
            ConnManagerParams.setTimeout(httpParams, timeout);
            HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
            HttpConnectionParams.setSoTimeout(httpParams, timeout);
            try {
            	// Headers are applied only when the key exists; a value that is not an object
            	// throws, is logged, and leaves the request without custom headers.
            	if (params.has("headers")) {
            		req.setHeaders(toHeaderArray(params.getJSONObject("headers")));            		
            	}
            } catch (Exception e) { Log.e("Error", "Could not set headers: " + e.toString()); };
            String fail = null;
            String content = "";
            try {
                // Blocks this thread until the response arrives or an error or timeout ends the
                // call.
                HttpResponse resp = httpClient.execute(req);
                HttpEntity entity = resp.getEntity();
                InputStream in = entity.getContent();
                // Decodes with the platform default charset and copies one char at a time until
                // read returns -1.
                InputStreamReader isr = new InputStreamReader(in);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                int ch = br.read();
                while (ch != -1) {
                    sb.append((char) ch);
                    ch = br.read();
                }
                content = sb.toString();
                StatusLine status = resp.getStatusLine();
                JSONObject rtn = new JSONObject();
                rtn.put("status", status.getStatusCode());
                // A status of 400 or more makes the status line the failure text, such as HTTP/1.1
                // 404 Not Found, and the body read above is then not reported.
                if (status.getStatusCode() >= 400) fail = status.toString();
                in.close();
            } catch (ConnectTimeoutException e) {

                // Uses the exception message, or its toString when the message is null, as the
                // text sent to the fail callback.
                fail = e.getMessage() != null ? e.getMessage() : e.toString();
                Log.e("Error", "Connection timeout: " + fail);
            } catch (Exception e) {

                fail = e.getMessage() != null ? e.getMessage() : e.toString();
                Log.e("Error", "Can't execute request: " + fail);
            }
            // Each run creates its own client, so shutting its connection manager down releases
            // just this run's connections.
            httpClient.getConnectionManager().shutdown();

            long endTime = System.currentTimeMillis();
            // Overrides any earlier text: with a 20000 ms timeout, an empty body after 20000 ms or
            // more reports timeout., while an empty 200 reply that arrives sooner is reported as a
            // success with an empty string.
            if ((content == null || content.length() < 1) && (endTime - startTime) >= timeout) {
                // it's likely the connection timed out
                fail = "timeout.";
            }
            if (fail != null) {
                // escapeJavascript is applied because the text is placed inside a single-quoted
                // JavaScript string.
                String js = "javascript:applican._failCallback(" + callbackId+ ", '" + WebActivity.escapeJavascript(fail)  + "');";
                activity.loadJavascript(js);
            } else {
                String js = "javascript:applican._successCallback(" + callbackId+ ", '" + WebActivity.escapeJavascript(content) + "');";
                activity.loadJavascript(js);
            }
        }else{
            // With postFile present only get and post are handled; any other method sends nothing
            // and runs no callback.
            if (method.equals("get")) {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpParams httpParams = httpClient.getParams();
                ConnManagerParams.setTimeout(httpParams, timeout);
                HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
                HttpConnectionParams.setSoTimeout(httpParams, timeout);
                String fail = null;
                String content = "";
                try {
                    HttpGet get = new HttpGet(url);
                    // optJSONObject yields null when headers is absent or not an object, and
                    // toHeaderArray passes that null through to setHeaders.
                    JSONObject headers = params.optJSONObject("headers");
                    get.setHeaders(toHeaderArray(headers));
                    HttpResponse resp = httpClient.execute(get);
                    // Traces the status code before the body is read.
                    activity.app.trace(">>>" +resp.getStatusLine().getStatusCode());
                    HttpEntity entity = resp.getEntity();
                    InputStream in = entity.getContent();
                    InputStreamReader isr = new InputStreamReader(in);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    int ch = br.read();
                    while (ch != -1) {
                        sb.append((char) ch);
                        ch = br.read();
                    }
                    content = sb.toString();
                    StatusLine status = resp.getStatusLine();
                    JSONObject rtn = new JSONObject();
                    rtn.put("status", status.getStatusCode());
                    if (status.getStatusCode() >= 400) fail = status.toString();
                    in.close();
                    headersToJson(resp);

                } catch (ConnectTimeoutException e) {

                    fail = e.getMessage() != null ? e.getMessage() : e.toString();
                } catch (Exception e) {

                    fail = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                httpClient.getConnectionManager().shutdown();

                long endTime = System.currentTimeMillis();
                if ((content == null || content.length() < 1) && (endTime - startTime) >= timeout) {
                    // it's likely the connection timed out
                    fail = "timeout.";
                }
                if (fail != null) {
                    String js = "javascript:applican._failCallback(" + callbackId + ", '" + WebActivity.escapeJavascript(fail) + "');";
                    activity.loadJavascript(js);
                } else {
                    String js = "javascript:applican._successCallback(" + callbackId  + ", '" + WebActivity.escapeJavascript(content) + "');";
                    activity.loadJavascript(js);
                }
            }else if(method.equals("post")){
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpParams httpParams = httpClient.getParams();
                ConnManagerParams.setTimeout(httpParams, timeout);
                HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
                HttpConnectionParams.setSoTimeout(httpParams, timeout);
                String fail = null;
                String content = "";
                try {
                    HttpPost post = new HttpPost(url);

                    // Parts are added in order: all post fields first, then each file from
                    // postFile.
                    MultipartEntity multipart = new MultipartEntity();
                    //post params
                    JSONObject jsonObject = null;
                    try {
                        // A missing or non-object post is skipped without logging, and only file
                        // parts are sent.
                        jsonObject = this.params.getJSONObject("post");
                    } catch (Exception e) {
                    }
                    if (jsonObject != null && jsonObject.length() > 0) {
                        Iterator<String> iter = jsonObject.keys();
                        while (iter.hasNext()) {
                            // A field that throws while being read or added is logged and skipped;
                            // the remaining fields are still added.
                            try {
                                String key = iter.next();
                                String value = jsonObject.getString(key);
                                multipart.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
                            }catch(Exception e){
                                Log.e("Error",e.toString());
                            }
                        }
                    }
                    //post file
                    JSONArray jsonArray = DialogUtils.getJsonArray(this.params, "postFile");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        int size = jsonArray.length();
                        for (int i = 0; i < size; ++i) {
                            try {
                                JSONObject json = jsonArray.getJSONObject(i);

                                // Each file entry needs name, fileName, contentType and data; data
                                // is Base64 text decoded into the part's bytes.
                                String partName = json.getString("name");
                                String fileName = json.getString("fileName");
                                String contentType = json.getString("contentType");
                                String data = json.getString("data");
                                byte[] dt = Base64.decode(data, Base64.DEFAULT);

                                multipart.addPart(partName, new ByteArrayBody(dt,contentType,fileName));
                            }catch(Exception e){
                                Log.e("Error","Cannot get request contents: "+e.toString());
                                // Rethrown so one bad file entry ends the whole request: the outer
                                // catch turns its message into the fail text before anything is
                                // sent.
                                throw e;
                            }
                        }
                    }
                    //head
                    post.setHeaders(toHeaderArray(this.params.optJSONObject("headers")));

                    post.setEntity(multipart);
                    HttpResponse resp = httpClient.execute(post);
                    activity.app.trace(">>>" +resp.getStatusLine().getStatusCode());

                    HttpEntity entity = resp.getEntity();
                    InputStream in = entity.getContent();
                    InputStreamReader isr = new InputStreamReader(in);
                    BufferedReader br = new BufferedReader(isr);
                    StringBuilder sb = new StringBuilder();
                    int ch = br.read();
                    while (ch != -1) {
                        sb.append((char) ch);
                        ch = br.read();
                    }
                    content = sb.toString();
                    StatusLine status = resp.getStatusLine();
                    JSONObject rtn = new JSONObject();
                    rtn.put("status", status.getStatusCode());
                    if (status.getStatusCode() >= 400) fail = status.toString();

                    //get resultHeaders
                    JSONObject resultHeader;
                    // Copies response headers the same way headersToJson does, keeping the last
                    // value for a repeated name.
                    Header[] responseHeaders = resp.getAllHeaders();
                    int headerSize = responseHeaders.length;
                    resultHeader = new JSONObject();
                    if (headerSize > 0) {
                        try {
                            for (int i = 0; i < headerSize; i++) {
                                resultHeader.put(responseHeaders[i].getName(), responseHeaders[i].getValue());
                            }
                        } catch (Exception e) {
                            Log.e("Error", "Error getting headers: " + e.toString());
                        }

                    }
                    in.close();

                } catch (ConnectTimeoutException e) {

                    // Timeout and other exceptions are handled alike, using the message or else
                    // toString as the fail text.
                    fail = e.getMessage() != null ? e.getMessage() : e.toString();
                } catch (Exception e) {

                    fail = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                httpClient.getConnectionManager().shutdown();

                long endTime = System.currentTimeMillis();
                if ((content == null || content.length() < 1) && (endTime - startTime) >= timeout) {
                    // it's likely the connection timed out
                    fail = "timeout.";
                }
                if (fail != null) {
                    String js = "javascript:applican._failCallback(" + callbackId + ", '" + WebActivity.escapeJavascript(fail) + "');";
                    activity.loadJavascript(js);
                } else {
                    String js = "javascript:applican._successCallback(" + callbackId + ", '" + WebActivity.escapeJavascript(content) + "');";
                    activity.loadJavascript(js);
                }

            }

        }
    }

}
