package jp.co.seltazo.html5app;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

import com.telrirex.premium.appli.lien.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.seltazo.html5app.config.AppConfig;

/**
 * バージョン情報の表示画面
 */
public class VersionActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.version);

        TextView versionText = (TextView)findViewById(R.id.version_text);
        versionText.setText(AppConfig.appVersion);

        TextView copyrightText = (TextView) findViewById(R.id.copyright_text);
        AssetManager assetManager = getResources().getAssets();
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            try {
                InputStream inputStream = assetManager.open("text/copyright.txt");
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String readString;
                while ((readString = reader.readLine()) != null) {
                    // readLine strips line endings, so each line gets a newline back; the result
                    // always ends with one when the file is not empty.
                    builder.append(readString + "\n");
                }
            } finally {
                // reader is non-null only once open has succeeded, so a failed open skips close.
                if (reader != null) reader.close();
            }
        } catch (IOException e) {
            // After a read failure, the label shows whatever lines were read before it, or
            // nothing.
            Log.i("[Error]", e.getMessage());
        }
        copyrightText.setText(builder.toString()); // 著作権情報を表示する
    }

}
