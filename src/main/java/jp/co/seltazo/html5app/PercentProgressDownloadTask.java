/*
 * Downloads the URL in params[0] to the path in params[1] on the task's background thread and
 * returns the file's absolute path. Each time the whole-number percent rises, it reports that
 * value to the page through _downloadProgress. A cancel seen during the loop deletes the partial
 * file and returns null, and any exception returns an empty string. The streams live in the
 * inherited input and output fields, so the error path can close whichever ones were opened.
 */
package jp.co.seltazo.html5app;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

//=============================================================================
// class PercentProgressDownloadTask
//=============================================================================
class PercentProgressDownloadTask extends FileDownloadTask {

    final WebActivity webActivity;
    /**
     * -1 means no percent yet; the first percent computed only becomes the baseline and is not
     * sent. Example: 3% after the first chunk is stored, then 5% is sent.
     */
    long lastPercent = -1;

    PercentProgressDownloadTask(WebActivity webActivity) {
        super();
        this.webActivity = webActivity;
    }

    @Override
    protected String downloadFile(String... params) {
        File file = null;
        try {
            URL url = new URL(params[0]);
            String path = null;
            int count;
            path = params[1];
            URLConnection connection = url.openConnection();
            connection.connect();
            // getting file length
            int fileLength = connection.getContentLength();
            // input stream to read file - with 10k buffer
            input = new BufferedInputStream(url.openStream(), 10 * 1024);

            file = new File(path);
            // An existing file at the path is replaced, not appended to.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            output = new FileOutputStream(file);

            byte data[] = new byte[5 * 1024];
            long total = 0;
            boolean completed = true;
            while (true) {
                count = input.read(data);

                // End of stream is checked first, so a cancel is noticed only after a read that
                // returned data.
                if (count == -1) {
                    // downloadend
                    break;
                }
                else if (isCancelled()) {
                    // 中断が呼び出された
                    completed = false;
                    break;
                }

                total += count;
                // length checked
                if (fileLength > 0) {
                    // only if total length is known
                    long percent = (total * 100) / fileLength;
                    if(lastPercent == -1) {
                        lastPercent = percent;
                    }
                    if(percent > lastPercent) {
                        lastPercent = percent;
                        String js = "javascript:applican.utilities._downloadProgress('" + percent + "');";
                        webActivity.loadJavascript(js);
                    }
                }
                // writing data to file
                output.write(data, 0, count);
            }

            if (completed) {
                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
            }
            else {
                output.close();
                input.close();
                // the partly written file is not kept
                file.delete();
                return null;
            }

        }
        catch (Exception exc) {
            Log.e("Error: ", String.valueOf(exc));
            // input or output may still be null here; that exception is swallowed together with
            // any close failure.
            try {
                input.close();
                output.close();
            } catch (Exception e) {
            }
            return "";
        }
        if (file != null) {
            return file.getAbsolutePath();
        }
        else {
            return "";
        }
    }

    @Override
    protected String doInBackground(String... param) {
        return downloadFile(param);
    }
}
