package jp.co.seltazo.html5app;

import android.content.DialogInterface;

// ダイアログを閉じる
// callbackをJavaScriptへ戻す
class PictureSuccessClickListener implements DialogInterface.OnClickListener {

    final UploadSuccessRunnable r;

    PictureSuccessClickListener(UploadSuccessRunnable r) {
        this.r = r;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // WebView向けにJavaScriptを実行する
        String js = "javascript:applican.camera._takePictureSuccess('" + escapeJsString(r.json) + "');";
        r.t.webActivity.loadJavascript(js);
    }

    // JavaScript の文字列リテラル用にエスケープする
    private static String escapeJsString(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')
                    || ch == ' ' || ch == '_' || ch == '-' || ch == '.' || ch == ',' || ch == ':') {
                sb.append(ch);
            } else {
                sb.append(String.format("\\u%04x", (int) ch));
            }
        }
        return sb.toString();
    }

}
