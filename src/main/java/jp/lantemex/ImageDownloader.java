/*
 * Fetches a URL into memory with an HTTP GET and can decode the bytes into a Bitmap.
 * downloadBitmap delegates to downloadBytes, then decodes with or without caller-supplied
 * BitmapFactory.Options. Failures show up only as null: a failed request, an empty body or
 * undecodable bytes all yield no bitmap.
 */
package jp.lantemex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloader {

    /**
     * Same as the two-argument form with null options, which means default decoding.
     */
    public static Bitmap downloadBitmap(final String imageHttpAddress) {
        return downloadBitmap(imageHttpAddress , null);
    }

    public static Bitmap downloadBitmap(final String imageHttpAddress , BitmapFactory.Options options) {
        Bitmap bitmap = null;
        {
            byte[] buf = downloadBytes(imageHttpAddress);
            // Null or zero-length data returns null without calling the decoder.
            if(buf == null || buf.length <= 0) return bitmap;
            if(options == null) bitmap = BitmapFactory.decodeByteArray(buf , 0 , buf.length);
            else                bitmap = BitmapFactory.decodeByteArray(buf , 0 , buf.length , options);
        }
        return bitmap;
    }

    /**
     * 指定されたUrlからデータを取得する
     * @param targetUrl URL
     * @return 取得したバイト列
     */
    public static byte[] downloadBytes(final String targetUrl) {

        HttpURLConnection urlConnection = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;

        if (  "" != null && "".length() > 0) {
           Authenticator.setDefault(new EmptyAuthenticator());
        }

        Log.i("[Trace]", "getByteArrayFromURL:" + targetUrl);
        byte[] ret = null;

        try {

            URL url = new URL(targetUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            in = urlConnection.getInputStream();
            out = new ByteArrayOutputStream();

            // Copies the body in chunks of up to 1024 bytes until read returns -1; a 2500-byte
            // body might arrive as 1024, 1024 and 452 bytes.
            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            ret = out.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception while connecting or reading ends here with null and discards partly
            // read data; the finally block still runs first.
            return null;
        } finally {
            // Each cleanup step swallows its own exception, so the other steps still run and the
            // value already chosen for return is kept.
            if (urlConnection != null) {
                try {
                    urlConnection.disconnect();
                } catch (Exception e1) {
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (Exception e1) {
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (Exception e1) {
                }
            }

        }
        return ret;
    }

}
