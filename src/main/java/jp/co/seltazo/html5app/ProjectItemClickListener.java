/*
 * Handles a tap in the debug project list by reading the project at the same position in
 * AppConfig.tabList, tracing its id and name, and returning them as projectId and projectName with
 * RESULT_OK before finishing. It relies on the list rows being in tabList order.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import org.json.JSONObject;

import jp.co.seltazo.html5app.config.AppConfig;

//-------------------------------------------------
// プロジェクトが選択された時の処理
//-------------------------------------------------
class ProjectItemClickListener implements AdapterView.OnItemClickListener {

    final DebugActivity debugActivity;

    ProjectItemClickListener(DebugActivity debugActivity) {
        this.debugActivity = debugActivity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // プロジェクトデータを取得
        try {
            // プロジェクトID,プロジェクト名を保持
            JSONObject project = AppConfig.tabList.getJSONObject(position);
            String pid = project.getString("id");
            String pname = project.getString("name");
            // ログに残す
            debugActivity.appContext.trace(pid + "," + pname);
            // 返す
            Intent intent = new Intent();
            intent.putExtra("projectId", pid);
            intent.putExtra("projectName", pname);
            debugActivity.setResult(Activity.RESULT_OK, intent);
            // デバッグ終了
            debugActivity.finish();
        } catch (Exception e) {
        }

    }

}
