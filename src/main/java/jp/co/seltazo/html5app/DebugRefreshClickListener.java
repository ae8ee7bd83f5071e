/*
 * Reloads the project list: needsRelogin makes ProjectListThread log in again with the stored
 * credentials before fetching, and the bitmap cache is emptied so cached images are not reused.
 */
package jp.co.seltazo.html5app;

import android.view.View;

import jp.lantemex.BitmapCache;

//-------------------------------------------------
// プロジェクトの再ロード
//-------------------------------------------------
class DebugRefreshClickListener implements View.OnClickListener {

    final DebugActivity debugActivity;

    DebugRefreshClickListener(DebugActivity debugActivity) {
        this.debugActivity = debugActivity;
    }

    @Override
    public void onClick(View v) {
        debugActivity.needsRelogin = true;
        // キャッシュをクリアして再ロード
        BitmapCache.clear();
        new ProjectListThread(debugActivity).start();
    }

}
