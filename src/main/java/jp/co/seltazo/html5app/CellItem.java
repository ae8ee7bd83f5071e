package jp.co.seltazo.html5app;

import org.json.JSONObject;

// リストのセル
public class CellItem {

    final MyListActivity activity;
    // 行の JSON（プレースホルダでは null）
    public JSONObject json;
    // 1 以上で選択できる行（0 はプレースホルダ）
    public int type;
    public boolean disabled;

    // The two strings the callers pass are not read by the list.
    public CellItem(MyListActivity activity, JSONObject json, String text1, String text2, int type, boolean disabled) {
        this.activity = activity;
        this.json = json;
        this.type = type;
        this.disabled = disabled;
    }
}
