/*
 * Uploads the picture at the web activity's pictureUri on a background thread: it finds the file
 * path through the media store, loads the image scaled and rotated, re-encodes it as JPEG and
 * posts it as a multipart form to uploadUrl. The raw response text goes to UploadSuccessRunnable
 * on the web activity's handler, which judges success by an OK prefix; any exception along the way
 * posts UploadFailureRunnable instead. When deleteSource is set, the source image is deleted only
 * after an OK response.
 */
package jp.co.seltazo.html5app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;

//=============================================================================
// class PhotoUploadThread
//=============================================================================
class PhotoUploadThread extends Thread {

    final WebActivity webActivity;
    boolean deleteSource;

    public PhotoUploadThread(WebActivity webActivity, boolean deleteSource) {
        super();
        this.webActivity = webActivity;
        this.deleteSource = deleteSource;
    }

    @Override
    public void run() {
        try {
            // HTTP POST の用意
            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpPost httpost = new HttpPost(webActivity.uploadUrl);

            // BASIC認証のユーザーの設定
            if (webActivity.uploadUrl.indexOf("dev1") > 0) {
                httpclient.getCredentialsProvider().setCredentials(new AuthScope(httpost.getURI().getHost(), httpost.getURI().getPort()), new UsernamePasswordCredentials("YOUR_USERNAME", "YOUR_PASSWORD"));
            }

            // 元画像からBitmapを作る
            ContentResolver cr = webActivity.getContentResolver();
            String[] columns = {MediaStore.Images.Media.DATA};
            // Only the DATA column is queried, which gives the file system path behind the content
            // URI.
            Cursor c = cr.query(webActivity.pictureUri, columns, null, null, null);
            c.moveToFirst();
            File src = new File(c.getString(0));
            c.close();

            // 回転をチェック
            int rotate = webActivity.getImageRotation(src.getPath());

            // ロード
            Bitmap bmp = webActivity.loadScaledBitmap(src, 640, 640, rotate);

            // Bitmap から byte[] に変換
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] bytesArray = baos.toByteArray();
            // The bitmap is recycled only after compress has written the JPEG bytes into the
            // stream, so the upload no longer needs its pixels.
            bmp.recycle();
            System.gc();

            // 送信データに JPEG スライスを付加する
            MultipartEntity mpent = new MultipartEntity();
            // The part name comes from uploadParamName, and the file name is the current time in
            // milliseconds followed by .jpg.
            mpent.addPart(webActivity.uploadParamName, new ByteArrayBody(bytesArray, System.currentTimeMillis() + ".jpg"));

            // 送信データをセット
            httpost.setEntity(mpent);

            // リクエストを投げる
            org.apache.http.HttpResponse httpResponse = httpclient.execute(httpost);
            HttpEntity entityResponse = httpResponse.getEntity();
            String json = EntityUtils.toString(entityResponse, "UTF-8");

            // 指定があれば、送信できた (応答が OK で始まる) 元の画像を削除する
            if (deleteSource && json != null && json.startsWith("OK")) {
                try {
                    webActivity.getContentResolver().delete(webActivity.pictureUri, null, null);
                } catch (Exception ex2) {
                }
            }

            // メインスレッドへ反映
            webActivity.handler.post(new UploadSuccessRunnable(this, json));
        } catch (Exception e) {
            webActivity.handler.post(new UploadFailureRunnable(this));
        }
    }
}
