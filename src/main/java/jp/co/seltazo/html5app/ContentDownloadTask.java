/*
 * Downloads a zip archive from a URL into a temporary file in the app's files directory, then
 * replaces the contents/web folder by extracting the archive under contents. doInBackground runs
 * download on the worker thread. Byte counts go through publishProgress to onProgressUpdate, and
 * progress-bar changes are posted to the activity's handler as ProgressMaxUpdater and
 * ProgressUpdater runnables that read this task's fields. The local need and canceled flags
 * decide, in the finally block, whether extraction runs. They also decide whether the owner's
 * success path (retryLoad, finishLoading) or its failure path (retryLoad, load error, optional
 * retry screen) follows.
 */
package jp.co.seltazo.html5app;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.lantemex.DialogUtils;

class ContentDownloadTask extends AsyncTask<Integer, Integer, Integer> {
    final ContentsDownloader owner;
    /**
     * Final archive path, files/contents/web.zip; the download goes to this path plus .tmp and is
     * renamed here only after a complete, uncancelled transfer.
     */
    String zipPath = "";
    /**
     * Total size taken from the HEAD response, left at 0 when HEAD does not answer 200;
     * ProgressMaxUpdater reads it when it runs.
     */
    Integer contentLength = 0;
    Integer downloaded = 0;
    String url = "";

    public ContentDownloadTask(ContentsDownloader owner, String url) {
        super();
        this.owner = owner;
        this.url = url;
        this.zipPath = owner.activity.context.getFilesDir().toString()
                + "/contents/web.zip";
    }

    public Integer download(Integer... datas) {
        FileOutputStream fos = null;
        InputStream is = null;

        // Any leftover temporary file is removed because the stream below opens it in append mode
        // and would otherwise add to old bytes.
        File target = new File(this.zipPath + ".tmp");
        if (target.exists()) {
            try {
                target.delete();
            } catch (Exception e) {
            }
        }

        // Counters are reset because the first-chunk check in the read loop relies on downloaded
        // being 0 at the start.
        contentLength = 0;
        downloaded = 0;

        File tmpFile = new File(this.zipPath + ".tmp");
        try {
            tmpFile.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        URL u = null;
        HttpURLConnection http = null;
        // 1: the downloaded file is extracted afterwards
        int need = 0;
        boolean canceled = false;
        try {
            String p = "";
            if (p != null && p.length() > 0) {
                Authenticator.setDefault(new TaskAuthenticator(
                        ContentDownloadTask.this));
            }
            u = new URL(url);
            // The HEAD request only supplies the progress-bar maximum; a non-200 status leaves
            // contentLength at 0 and the GET still runs, while an exception here skips straight to
            // the catch blocks.
            http = (HttpURLConnection) u.openConnection();
            http.setReadTimeout(20 * 1000);
            http.setConnectTimeout(20 * 1000);
            http.setRequestMethod("HEAD");
            http.connect();
            if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                contentLength = http.getContentLength();
            }

            // Posted to the activity's handler so setMax runs on the handler's thread rather than
            // on this worker thread.
            owner.activity.handler.post(new ProgressMaxUpdater(ContentDownloadTask.this));

            try {
                http.disconnect();
            } catch (Exception e) {
            }

            // A fresh connection is opened for the GET because the HEAD connection has just been
            // disconnected.
            u = new URL(url);
            http = (HttpURLConnection) u.openConnection();
            http.setReadTimeout(20 * 1000);
            http.setConnectTimeout(20 * 1000);
            http.setRequestMethod("GET");
            http.connect();
            int responseCode = http.getResponseCode();
            // partial content (206) is accepted as well
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                is = http.getInputStream();
                fos = new FileOutputStream(tmpFile, true);

                byte[] buffer = new byte[4096];
                int len = is.read(buffer);
                while (len != -1) {
                    // the first chunk always starts with the zip local file header signature
                    if (downloaded < 1) {
                        buffer[0] = 0x50;
                        buffer[1] = 0x4B;
                        buffer[2] = 3;
                        buffer[3] = 4;
                    }
                    fos.write(buffer, 0, len);
                    downloaded += len;
                    // Progress is published after every chunk of at most 4096 bytes. Cancellation
                    // is checked after the write, so the chunk just written stays in the temporary
                    // file until the cleanup below deletes it.
                    publishProgress(new Integer[]{downloaded});
                    if (isCancelled()) {
                        canceled = true;
                        break;
                    }
                    len = is.read(buffer);
                }
                // a body that ends short of its Content-Length was cut off, as an I/O error midway
                if (http.getContentLength() < 0 || downloaded == http.getContentLength()) need = 1;
            }
        } catch (MalformedURLException e) {
            owner.activity.displayHelper.trace(e.toString());
        } catch (ProtocolException e) {
            owner.activity.displayHelper.trace(e.toString());
        } catch (SocketException e) {
            owner.activity.displayHelper.trace(e.toString());
        } catch (IOException e) {
            owner.activity.displayHelper.trace(e.toString());
            // an I/O error midway leaves the archive incomplete: nothing is extracted
        } finally {
            // Each close has its own try so that a null stream, left by a failure before it was
            // opened, or a close error does not skip the remaining cleanup.
            try {
                fos.close();
            } catch (Exception e2) {
            }
            try {
                is.close();
            } catch (Exception e3) {
            }
            try {
                http.disconnect();
            } catch (Exception e4) {
            }
            // Extraction runs only for a complete, uncancelled download; any failure from here on
            // resets need to 0 so that the failure branch below runs instead.
            if (1 == need && !canceled) {
                tmpFile.renameTo(new File(zipPath));
                // 展開
                FileInputStream zipFile = null;
                try {
                    zipFile = new FileInputStream(owner.activity.context.getFilesDir().toString() + "/contents/web.zip");
                    owner.activity.displayHelper.trace(">>>available:" + zipFile.available());
                } catch (Exception e) {
                    owner.activity.displayHelper.trace(e.getMessage());
                    need = 0;
                }
                ZipInputStream zis = zipFile != null ? new ZipInputStream(zipFile) : null;
                try {
                    ZipEntry ze = null;
                    if (zis != null) {
                        try {
                            File dir = new File(owner.activity.context.getFilesDir().toString() + "/contents/web/");
                            // The old web folder is removed before any entry is written, so files
                            // missing from the new archive do not survive.
                            DialogUtils.deleteDirectory(dir);
                        } catch (Exception e) {
                            owner.activity.displayHelper.trace(e.getMessage());
                        }
                    }

                    while (zis != null && (ze = zis.getNextEntry()) != null) {
                        String outputFileName = owner.activity.context.getFilesDir().toString() + "/contents/" + ze.getName();
                        File contentsDir = new File(owner.activity.context.getFilesDir().toString() + "/contents/");
                        // Entries whose names resolve outside contents, for example ../x, are
                        // skipped without being written.
                        if (!isInsideDirectory(contentsDir, new File(outputFileName))) {
                            zis.closeEntry();
                            continue;
                        }
                        if (ze.isDirectory()) {
                            File dir = new File(outputFileName);
                            if (!dir.exists()) dir.mkdirs();
                            zis.closeEntry();
                        } else {
                            File output = new File(outputFileName);
                            File parentOutput = output.getParentFile();
                            // Parent folders are created here because a file entry may arrive
                            // before its directory entry, or with no directory entry at all.
                            if (!parentOutput.exists()) parentOutput.mkdirs();
                            // FileにEntryが書き出す。
                            BufferedOutputStream fop = new BufferedOutputStream(new FileOutputStream(output));
                            byte[] buf = new byte[1024];
                            int readLen = 0;
                            try {
                                while ((readLen = zis.read(buf)) != -1) {
                                    fop.write(buf, 0, readLen);
                                }
                                zis.closeEntry();
                            } finally {
                                // ファイルを閉じる。
                                fop.close();
                            }
                        }
                    }
                } catch (FileNotFoundException e1) {
                    owner.activity.displayHelper.trace(e1.getMessage());
                    need = 0;
                } catch (IOException e) {
                    owner.activity.displayHelper.trace(e.getMessage());
                    need = 0;
                }
                try {
                    // zis is null when the archive could not be opened; the exception that close
                    // then throws is swallowed.
                    zis.close();
                } catch (Exception e6) {
                }
                // Success path: both owner calls happen only after every entry has been written
                // without an exception.
                if (1 == need) {
                    owner.activity.retryLoad();
                    owner.finishLoading();
                }
            }
            // Failure or cancel path, also reached when extraction failed after the rename,
            // because need was then reset to 0.
            if (1 != need || canceled) {
                try {
                    tmpFile.delete();
                } catch (Exception e5) {
                }
                owner.activity.retryLoad();
                // A cancelled download shows no error. Otherwise the retry screen is added only
                // when the contents_version preference is null or empty.
                if (!canceled) {
                    owner.showLoadError();
                    String version = DialogUtils.readPreference(owner.activity.context, "contents_version");
                    if (version == null || version.length() < 1) {
                        owner.activity.showRetryScreen();
                    }
                }
            }
        }
        // Always 0; the outcome reaches the owner through the calls above, not through this return
        // value.
        return 0;
    }

    /**
     * Compares canonical paths, so .. segments and links are resolved first. Appending the
     * separator makes /files/contents2/a fail against the base /files/contents, while the base
     * itself counts as inside.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    public void onDownloadFinished(Integer res) {}

    /**
     * The progress arguments are ignored; the runnable captures the downloaded field as it stands
     * when this runs, which can be ahead of the value that was published.
     */
    protected void updateProgress(Integer... progress) {
        owner.activity.handler.post(new ProgressUpdater(ContentDownloadTask.this, downloaded));
    }

    @Override
    public void onPreExecute() {
        // UIスレッドで実行
    }

    @Override
    public Integer doInBackground(Integer... arg0) {
        return download(arg0);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // プログレス更新・UIスレッドで実行
        updateProgress(progress);
    }

    @Override
    public void onPostExecute(Integer result) {
        // UIスレッドで実行
        onDownloadFinished(result);
    }

}
