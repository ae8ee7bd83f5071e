/*
 * Builds a debug screen entirely in code. onCreate creates a black root layout, a white content
 * area and a hidden overlay holding a dimming touch blocker, a message label and a spinner. It
 * then shows the project list when AppConfig.tabList has entries, and the login form otherwise.
 * Both screens are built once, kept in loginLayout and projectLayout, and later re-attached to
 * contentLayout rather than rebuilt. The project list itself is rebuilt from AppConfig.tabList
 * each time it is shown. The click listeners are given this activity and call back through
 * postMessage, showProjects and hideMessage; the first and last of these post their work to
 * uiHandler.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrirex.premium.appli.lien.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import jp.co.seltazo.html5app.config.AppConfig;
import jp.co.seltazo.html5app.config.AppController;
import jp.lantemex.CroppedImageButton;
import jp.lantemex.DialogUtils;
import jp.lantemex.TouchBlockerView;

/**
 * Debug 用の設定を行う画面
 * ログイン後登録プロジェクトのリスト表示
 *
 */
public class DebugActivity extends Activity {

    /*Login*/
    RelativeLayout loginLayout;
    /**
     * Null until showLoginForm builds the form the first time; afterwards the same fields are
     * reused, so any text typed into them is kept.
     */
    EditText loginIdField, passwordField;
    // ログイン ID とパスワード（入力欄の文字列）
    String loginId, password;
    // 再読み込みの前にログインし直すか
    boolean needsRelogin = false;

    /*Project*/
    LinearLayout projectLayout;
    ListView projectListView; // プロジェクトのリスト
    AppController appContext; // アプリ共通のインスタンス
    Activity activity;
    private LinearLayout rootLayout;
    RelativeLayout contentLayout;
    private ProgressBar progressBar;
    RelativeLayout overlayLayout;
    TextView messageText;
    String message;
    String title;
    /**
     * Created during field initialization, so it is bound to the looper of the thread that
     * constructs the activity, which on Android is the main thread; posting through it is how
     * other threads reach the views.
     */
    Handler uiHandler = new Handler();

    // 一時停止中であるか？
    private boolean paused = false, created = false;

    /**
     * Header height in the same units passed to createRelativeParams; both the header background
     * and its image in showProjects use it.
     */
    private int headerHeight = 44;
    boolean visible = false;

    // ログイン画面の表示
    final void showLoginForm() {
        // Once built, the login layout is only re-attached, so text typed earlier and the values
        // loaded from storage stay in the fields.
        if (loginLayout != null) {
            contentLayout.addView(loginLayout, new LinearLayout.LayoutParams(appContext.matchParent, appContext.matchParent));
        } else {
            // ログイン画面の新規作成

            // 画面配置の準備
            loginLayout = new RelativeLayout(this);
            loginLayout.setBackgroundColor(Color.rgb(0x4d, 0x5e, 0xc7));
            contentLayout.addView(loginLayout, new LinearLayout.LayoutParams(appContext.matchParent, appContext.matchParent));

            // 画面上部のヘッダ
            View header = new View(this);
            header.setBackgroundColor(Color.rgb(0x34, 0x36, 0x3f));
            loginLayout.addView(header, appContext.relativeParamsFloat(0, 0, appContext.baseWidth, 44));

            ImageView bgHeader = new ImageView(this);
            bgHeader.setImageResource(R.drawable.debug_title);
            bgHeader.setScaleType(ImageView.ScaleType.FIT_XY);
            loginLayout.addView(bgHeader, appContext.relativeParamsFloat((appContext.baseWidth - 320) / 2, 0, 320, 44));

            // 画面下部のフッター
            ImageView imgFooter = new ImageView(this);
            imgFooter.setImageResource(R.drawable.debug_logo);
            imgFooter.setScaleType(ImageView.ScaleType.FIT_XY);
            loginLayout.addView(imgFooter, appContext.relativeParamsFloat(0, appContext.baseHeight - 140, 320, 140));

            // ログイン領域のサイズと配置
            float loginAreaTop = 69;
            // Centres the 280-wide form: with a designWidth of 320 the form starts at 20.
            float loginAreaLeft = (appContext.baseWidth - 280) / 2;

            // ロゴとボタンが重ならないように高さを調整
            if (69 + 276 > appContext.baseHeight - 140) {
                loginAreaTop = 46;
            }

            // ログイン領域の追加
            ImageView bgForm = new ImageView(this);
            bgForm.setImageResource(R.drawable.debug_login_form);
            bgForm.setScaleType(ImageView.ScaleType.FIT_XY);
            loginLayout.addView(bgForm, appContext.relativeParamsFloat(loginAreaLeft, loginAreaTop, 280, 276));

            // ID ラベルの追加
            TextView idLabel = DialogUtils.createLabel(this, getResources().getString(R.string.LabelLoginID), 15, Color.WHITE, Gravity.LEFT);
            // Each label sits 24 units directly above its input field; with a top of 69 the ID
            // field starts at 137 and its label at 113.
            float id_label_top = loginAreaTop + 68 - 24;
            loginLayout.addView(idLabel, appContext.relativeParamsFloat((appContext.baseWidth - 230) / 2, id_label_top, 230, 24));

            // PW ラベルの追加
            TextView pwLabel = DialogUtils.createLabel(this, getResources().getString(R.string.LabelLoginPW), 15, Color.WHITE, Gravity.LEFT);
            // The password row is 64 units below the ID row, so with a top of 69 its field starts
            // at 201 and its label at 177.
            float pw_label_top = loginAreaTop + 132 - 24;
            loginLayout.addView(pwLabel, appContext.relativeParamsFloat((appContext.baseWidth - 230) / 2, pw_label_top, 230, 24));

            // ID 入力欄の準備
            loginIdField = new EditText(activity);
            loginIdField.setTextColor(Color.DKGRAY);
            loginIdField.setTextSize(appContext.rawSize(14));
            loginIdField.setBackgroundColor(Color.TRANSPARENT);
            loginIdField.setPadding(0, 0, 0, 0);
            loginIdField.setMaxLines(1);
            loginIdField.setLines(1);
            // The URI variation asks the keyboard for URI-style input rather than ordinary prose
            // for the login ID.
            loginIdField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

            // ID 入力欄の追加
            float id_text_top = loginAreaTop + 68;
            loginLayout.addView(loginIdField, appContext.relativeParamsFloat((appContext.baseWidth - 230) / 2, id_text_top, 230, 30));

            // PW 入力欄の準備
            passwordField = new EditText(activity);
            passwordField.setTextColor(Color.DKGRAY);
            passwordField.setTextSize(appContext.rawSize(14));
            passwordField.setBackgroundColor(Color.TRANSPARENT);
            passwordField.setPadding(0, 0, 0, 0);
            passwordField.setMaxLines(1);
            passwordField.setLines(1);
            // The password variation makes the field mask the characters it shows.
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            // PW 入力欄の追加
            float pw_text_top = loginAreaTop + 132;
            loginLayout.addView(passwordField, appContext.relativeParamsFloat((appContext.baseWidth - 230) / 2, pw_text_top, 230, 30));

            // 保存してあるユーザ名、パスワードの読み込み
            String saved = DialogUtils.readPreference(activity, "debug_id");
            if (saved != null && saved.length() > 0) loginIdField.setText(saved);
            saved = appContext.loadDecrypted("debug_pw");
            if (saved != null && saved.length() > 0) passwordField.setText(saved);

            // ログインボタンの追加
            Button buttonLogin = new Button(this);
            buttonLogin.setText(getResources().getString(R.string.LabelLogin));
            buttonLogin.setTextColor(Color.WHITE);
            buttonLogin.setBackgroundDrawable(getResources().getDrawable(R.drawable.debug_login_btn_set));
            // The 44-high button is placed 80 units above the form's bottom edge; with a top of 69
            // it spans 265 to 309, inside the form that ends at 345.
            loginLayout.addView(buttonLogin, appContext.relativeParamsFloat((appContext.baseWidth - 139) / 2, loginAreaTop + 276 - 80, 139, 44));

            // ログインボタンにリスナを登録
            buttonLogin.setOnClickListener(new DebugLoginClickListener(this));
        }
    }


    // メッセージの表示を UI スレッドに依頼する
    final void postMessage(String m) {
        // Callable off the main thread because the ShowOverlayMessageRunnable is posted to uiHandler
        // rather than run here; the message appears later, not before this returns.
        uiHandler.post(new ShowOverlayMessageRunnable(this, m));
    }

    // プロジェクトの選択画面を表示する
    final void showProjects() {
        appContext.trace(">>>showProjects");
        // Detaches the login form before the list appears; the form object itself stays in
        // loginLayout for a later showLoginForm.
        contentLayout.removeView(loginLayout);
        if (projectLayout != null) {
            // プロジェクト選択画面が作成済みの場合

            // レイアウトが外れている場合は付け直す
            if (projectLayout.getParent() == null) {
                contentLayout.addView(projectLayout, new LinearLayout.LayoutParams(appContext.matchParent, appContext.matchParent));
            }
            // プロジェクトの一覧を更新する
            updateProjectList();
        } else {
            // プロジェクト選択画面の新規作成

            // レイアウトの準備
            projectLayout = new LinearLayout(this);
            projectLayout.setOrientation(LinearLayout.VERTICAL);
            projectLayout.setBackgroundColor(Color.WHITE);
            contentLayout.addView(projectLayout, new LinearLayout.LayoutParams(appContext.matchParent, appContext.matchParent));

            // ヘッダの準備
            RelativeLayout titleLayout = new RelativeLayout(activity);

            // ヘッダの表示
            View header = new View(activity);
            header.setBackgroundColor(Color.rgb(0x34, 0x36, 0x3f));
            titleLayout.addView(header, appContext.relativeParamsFloat(0, 0, appContext.baseWidth, headerHeight));

            ImageView bgHeader = new ImageView(this);
            bgHeader.setImageResource(R.drawable.debug_project_title);
            bgHeader.setScaleType(ImageView.ScaleType.FIT_XY);
            titleLayout.addView(bgHeader, appContext.relativeParamsFloat(0, 0, appContext.baseWidth, headerHeight));

            // ログアウトボタンの準備
            CroppedImageButton logoutButton = new CroppedImageButton(this);
            logoutButton.setImageResource(R.drawable.debug_logout_btn_set);

            // ログアウトボタンの表示
            titleLayout.addView(logoutButton, appContext.relativeParams(6, 6, 30, 30));

            // ログアウトリスナの登録
            logoutButton.setOnClickListener(new DebugLogoutClickListener(this));

            // リロードボタンの準備
            CroppedImageButton reloadButton = new CroppedImageButton(this);
            reloadButton.setImageResource(R.drawable.debug_reload_btn_set);

            // リロードボタンの表示
            titleLayout.addView(reloadButton, appContext.relativeParamsFloat(appContext.baseWidth - 30 - 6, 6, 30, 30));

            // リロードリスナの登録
            reloadButton.setOnClickListener(new DebugRefreshClickListener(this));

            // ヘッダの表示
            projectLayout.addView(titleLayout, new LinearLayout.LayoutParams(appContext.matchParent, appContext.wrapContent));

            // プロジェクトリスト（ListView）の準備
            projectListView = new ListView(activity);

            // リストの表示
            projectLayout.addView(projectListView, new LinearLayout.LayoutParams(appContext.matchParent, appContext.matchParent));

            // グレーの線を表示する
            projectListView.setDivider(new ColorDrawable(Color.LTGRAY));
            // setDivider takes the height from the drawable, which a ColorDrawable does not
            // supply, so the 1-pixel height is set after it, not before.
            projectListView.setDividerHeight(1);

            // リストの中にリスナを設定する
            projectListView.setOnItemClickListener(new ProjectItemClickListener(this));
            projectListView.setOnItemSelectedListener(new NoOpItemSelectedListener(this));


            // プロジェクトの一覧を更新する
            updateProjectList();
        }
    }

    // プロジェクトリスト画面のリストの更新
    private void updateProjectList() {
        // Builds a fresh adapter from AppConfig.tabList on every call, so the list reflects the
        // current tabList rather than earlier contents; projectListView must already exist, which
        // showProjects ensures before calling here.
        appContext.trace(">>>>>updateProjectList");
        // listAvailable には、登録済みプロジェクトが一覧される
        List<DebugProjectEntry> listAvailable = new ArrayList<DebugProjectEntry>();

        // AppConfig.tabList は現在の登録済みプロジェクト一覧
        if (AppConfig.tabList != null && AppConfig.tabList.length() > 0) {
            // プロジェクトを順にリストアップする
            for (int i = 0, iMax = AppConfig.tabList.length(); i < iMax; i++) {
                // Because of the break, an unreadable entry hides every entry after it too; with
                // five entries and a bad third one, only the first two are listed.
                try {
                    JSONObject json = AppConfig.tabList.getJSONObject(i);
                    listAvailable.add(new DebugProjectEntry(this, json));
                } catch (Exception e) {
                    // 読み込めない項目があればそこで打ち切る
                    break;
                }
            }
        }

        // リストアダプタを新しくして、反映する
        DebugListAdapter adapter = new DebugListAdapter(this, getApplicationContext(), listAvailable);
        // An empty list still gets its own adapter, so the ListView shows no rows rather than the
        // previous ones.
        projectListView.setAdapter(adapter);
    }

    // UI スレッドでの処理を依頼する
    final void hideMessage() {
        // Like postMessage, this only posts a HideOverlayMessageRunnable to uiHandler and returns before
        // that runnable runs.
        uiHandler.post(new HideOverlayMessageRunnable(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // アプリケーション共通のインスタンスを取得
        appContext = AppController.getInstance();

        // アクティビティを覚えておく
        activity = this;

        // この画面の根となる LinearLayout の準備
        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.BLACK);
        rootLayout.setGravity(Gravity.CENTER);
        setContentView(rootLayout, new LinearLayout.LayoutParams(appContext.matchParent, appContext.matchParent));

        // この画面のコンテンツ領域となる RelativeLayout の準備
        contentLayout = new RelativeLayout(this);
        contentLayout.setBackgroundColor(Color.WHITE);
        rootLayout.addView(contentLayout, new LinearLayout.LayoutParams(appContext.matchParent, appContext.matchParent));

        // オーバーレイレイアウトを作成
        overlayLayout = new RelativeLayout(this);
        // Built once with its touch blocker, label and spinner and then hidden, so messageText and
        // progressBar exist before any listener can post a message.
        contentLayout.addView(overlayLayout, new LinearLayout.LayoutParams(appContext.matchParent, appContext.matchParent));

        // タッチブロックビューを作成
        TouchBlockerView blockView = new TouchBlockerView(this);
        // Alpha 128 makes the blocker a half-transparent black layer.
        blockView.setBackgroundColor(Color.argb(128, 0, 0, 0));
        overlayLayout.addView(blockView, new LinearLayout.LayoutParams(appContext.matchParent, appContext.matchParent));

        // オーバーレイにおける文言表示エリアの準備
        String loadingMsg = getResources().getString(R.string.LabelDownloading);
        messageText = DialogUtils.createLabel(this, loadingMsg, 20, Color.WHITE, Gravity.CENTER);
        overlayLayout.addView(messageText, new LinearLayout.LayoutParams(appContext.matchParent, appContext.matchParent));
        overlayLayout.setVisibility(View.GONE);

        // ロード中のインジケータ
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLargeInverse);
        // The spinner sits at a fixed 140, 220 as a 40-unit square and starts hidden separately
        // from the overlay.
        overlayLayout.addView(progressBar, appContext.relativeParams(140, 220, 40, 40));
        progressBar.setVisibility(View.GONE);

        // Same condition that updateProjectList uses, so the list screen is chosen only when at
        // least one project is registered.
        if (AppConfig.tabList != null && AppConfig.tabList.length() > 0) {
            // ＊＊＊プロジェクトが登録済みの場合

            // プロジェクトリストを表示する
            showProjects();
        } else {
            // ＊＊＊プロジェクトが未登録の場合

            // ＊＊＊ログイン入力画面を出す
            showLoginForm();
        }

        created = true;
        return;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 2 is the value onOptionsItemSelected switches on; the two must be kept in step.
        menu.add(Menu.NONE, 2, Menu.NONE, "Version");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case 2:
                // オプションメニューからバージョン情報を表示する
                startActivity(new Intent(activity, VersionActivity.class));
                break;

            default:
                break;

        }

        return super.onOptionsItemSelected(item);
    }

}
