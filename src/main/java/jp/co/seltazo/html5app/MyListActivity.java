/*
 * Shows a list screen whose rows come from appContext.listItems and returns the tapped row's
 * "value" string to the caller as an activity result. onCreate loads the list layout, wires the
 * close button and the title, then fills the list. When listItems is null, ten empty placeholder
 * cells are shown instead. Tapping a row finishes with RESULT_OK, while Back finishes without
 * setting a result.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.telrirex.premium.appli.lien.R;

import java.util.ArrayList;

import org.json.JSONObject;

import jp.co.seltazo.html5app.config.AppController;

public class MyListActivity extends ListActivity implements AdapterView.OnItemClickListener {

    // アプリ共通のインスタンス
    AppController appContext;
    Activity activity;

    private Handler uiHandler = new Handler();

    // ヘッダの高さ
    private int headerHeight = 44;

    private final int typeOne = 1;
    private final int typeTwo = 2;
    private final int typeThree = 3;
    private final int typeFour = 4;
    private final int typeFive = 5;
    private final int typeSix = 6;
    private final int typeSeven = 7;
    private final int typeEight = 8;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                // Back finishes without calling setResult, so the caller receives RESULT_CANCELED
                // and no intent.
                case KeyEvent.KEYCODE_BACK:
                    finish();
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /** 一覧を読み込みリストに表示する */
    private void loadListItems() {
        try {
            if (appContext.listItems == null) {
                ArrayList<CellItem> cellItems = new ArrayList<CellItem>();
                // Placeholders carry a null JSON object and type 0; tapping one still returns an
                // empty value, as onItemClick handles the failure.
                for (int i = 0; i < 10; i++) {
                    cellItems.add(new CellItem(this, null, "", "", 0, false));
                }
                MyListAdapter listAdapter = new MyListAdapter(this, getApplicationContext(), cellItems);
                setListAdapter(listAdapter);
                getListView().setScrollingCacheEnabled(false);
                getListView().setOnItemClickListener(this);
            } else {
                ArrayList<CellItem> cellItems = new ArrayList<CellItem>();
                // One type-1 cell is added per cached entry. If an entry is not a JSON object,
                // getJSONObject throws and the catch below logs it. No adapter is set in that
                // case, because setListAdapter comes after the loop.
                for (int i = 0; i < appContext.listItems.length(); i++) {
                    JSONObject tmpJson = appContext.listItems.getJSONObject(i);
                    cellItems.add(new CellItem(this, tmpJson, null, null, 1, false));
                }
                MyListAdapter listAdapter = new MyListAdapter(this, getApplicationContext(), cellItems);
                setListAdapter(listAdapter);
                getListView().setScrollingCacheEnabled(false);
                getListView().setOnItemClickListener(this);
            }
        } catch (Exception e2) {
            Log.d("[Error]", e2.toString());
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.list);

        // アプリケーション共通のインスタンスを取得
        appContext = AppController.getInstance();
        activity = this;

        // Relies on R.layout.list containing btn_left and txt_title_bar; findViewById returns null
        // otherwise and the next line fails.
        Button closeButton = (Button)findViewById(R.id.btn_left);
        closeButton.setText(getResources().getString(R.string.LabelClose));
        closeButton.setTextColor(Color.DKGRAY);
        closeButton.setOnClickListener(new CloseButtonListener(this));

        TextView titleText = (TextView)findViewById(R.id.txt_title_bar);
        // The title bar shows appContext.listTitle as it stands when the screen is created.
        titleText.setText(appContext.listTitle); // タイトルを設定

        loadListItems();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        CellItem cellItem = (CellItem)parent.getItemAtPosition(position);

        String val = "";
        try {
            // Placeholder cells have a null json, so this throws and val stays empty, as it also
            // does when the key is missing.
            val = cellItem.json.getString("value");
        } catch (Exception e) {
            // 取得できない場合は空文字のまま
        }

        Intent intent = new Intent();
        // The caller reads the chosen string from the "value" extra.
        intent.putExtra("value", val);
        setResult(RESULT_OK, intent);
        finish();

    }

}
