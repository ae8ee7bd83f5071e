/*
 * Builds each row of the project list from a DebugProjectEntry's JSON: its name, its last-update
 * text, and an icon loaded asynchronously by ImageLoadTask. Rows passed back as convertView are
 * reused, so every call resets the text, icon and visibility of the row. A missing or malformed
 * JSON key falls back to blank text or the dummy icon instead of failing.
 */
package jp.co.seltazo.html5app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrirex.premium.appli.lien.R;

import java.util.List;

import jp.lantemex.ImageLoadTask;

/**
 * プロジェクト一覧リストのアダプタクラス
 */
public class DebugListAdapter extends ArrayAdapter {

	final DebugActivity activity;
	private LayoutInflater inflater;
	private List items;

	/**
	 * 構築
	 */
	public DebugListAdapter(DebugActivity activity, Context context, List items) {
		// -1 is passed as the layout resource because getView is overridden and never uses
		// ArrayAdapter's default row layout.
		super(context, -1, items);
		this.activity = activity;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		activity.appContext.trace(">> items "+items.size());
	}

	/*
	 (non-Javadoc)
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View ret = null;
		// The cast assumes every element of items is a DebugProjectEntry.
		DebugProjectEntry entry = (DebugProjectEntry) this.items.get(position);

		activity.appContext.trace(">> getView "+position);

		if (convertView == null ) {
			activity.appContext.trace(">> make project_list_cell");
			// 行オブジェクトを生成
			ret = inflater.inflate(R.layout.project_list_cell, null);
		} else {
			// 再利用
			ret = convertView;
		}

		// nameテキストを設定
		try {
			((TextView)ret.findViewById(R.id.cell_txt_name)).setText(entry.json.getString("name"));
		} catch( Exception ex ){
			((TextView)ret.findViewById(R.id.cell_txt_name)).setText("");
		}

		// アップデート日の表示
		try {
			// Keeps characters 0 to 15 and turns every dash into a slash; a value shorter than 16
			// characters throws, and the catch below shows the label with nothing after it.
			String updatedAt = entry.json.getString("updated_at").substring(0,16);
			updatedAt = updatedAt.replaceAll("-","/");
			((TextView)ret.findViewById(R.id.cell_txt_lastupdate)).setText(activity.getResources().getString(R.string.LabelLastUpdate)+" : "+updatedAt);
		} catch( Exception ex ){
			((TextView)ret.findViewById(R.id.cell_txt_lastupdate)).setText(activity.getResources().getString(R.string.LabelLastUpdate)+" : ");
		}

		ImageView imageView = (ImageView)ret.findViewById(R.id.cell_image);
		ProgressBar progressBar = (ProgressBar)ret.findViewById(R.id.cell_wait_bar);

		// The spinner is shown and the image hidden on every call, so a reused row never keeps the
		// previous row's icon state.
		progressBar.setVisibility(View.VISIBLE);
		imageView.setVisibility(View.GONE);

		// ダミー画像を設定
		imageView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.debug_dummy_icon));

		// アイコン画像をダウンロード
		try {
			String iconURL = entry.json.getString("icon");
			if( iconURL != null && iconURL.length() > 0) {
				activity.appContext.trace("DownloadTask : " + iconURL);
				// The tag is set before the task starts, so a reused view always carries the
				// latest URL requested for it.
				imageView.setTag(iconURL);
				// Both views go to the task; this path leaves the spinner visible, so switching
				// back to the image is left to ImageLoadTask.
				new ImageLoadTask(imageView,progressBar).execute(iconURL);
			}
			else {
				// アイコンが未定義
				progressBar.setVisibility(View.GONE);
				// With an empty URL, the dummy drawable set above becomes the visible icon.
				imageView.setVisibility(View.VISIBLE);
			}
		} catch( Exception ex ) {
			// アイコンが未定義
			progressBar.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
		}

		return ret;
	}

	/*
	 (non-Javadoc)
	 * @see android.widget.BaseAdapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position) {
		// Every row is reported as enabled, so every row can be selected and clicked.
		return true;
	}

}
