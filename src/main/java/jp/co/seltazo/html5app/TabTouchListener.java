/*
 * Handles taps on tab views. On finger-up with tabTapReload on, tapping the current tab reloads
 * its WebActivity. Tapping another tab reloads that tab's activity when its tabAutoReload entry is
 * set and the activity reports that it needs a reload. Every path returns false, so the tab host
 * still performs its own tab switch.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import jp.co.seltazo.html5app.config.AppConfig;

/**
 * タブがタッチされた時のリスナ
 */
class TabTouchListener implements View.OnTouchListener{
	final StoreActivity owner;

	/**
	 * 構築
	 */
	TabTouchListener(StoreActivity owner) {
		this.owner = owner;
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if( event.getAction() == MotionEvent.ACTION_UP ) {
			String tag = (String)v.getTag();
			owner.displayHelper.trace(">>>>>>>  onTouch " + tag);
		}

		// 現在のタブ以外のタブが選択されたとき、リロード要求があれば最新の状態にする
		if( !AppConfig.tabTapReload || event.getAction() != MotionEvent.ACTION_UP )
			return false;

		String tag = (String)v.getTag();
		// currentTabTag must not be null, or equals throws.
		if( owner.currentTabTag.equals(tag) ) {
			// 選択されたタブは、すでに選択されているタブ
			// 再読み込み！
			Activity activity = owner.getCurrentActivity();
			if( activity instanceof WebActivity){
				((WebActivity)activity).reload();
			}
			return false;
		}

		// ここに来たと言う事は、他のタブが選択された
		// 選択されたタブがリロード要求がある場合は、リロードする
		try {
			// タブ番号から、アクティビティーを取得
			int idx = Integer.parseInt(tag);
			// A non-numeric tag makes parseInt throw, and an index beyond tabAutoReload throws
			// here; the catch below only logs either case.
			if( AppConfig.tabAutoReload[idx]) {
				WebActivity activity = owner.getWebActivity(idx);
				if (activity.isReloadNeeded() == true) {
					owner.displayHelper.trace(">>>>>>>  auto reload " + tag);
					activity.reload();
				}
			}
		}
		catch(Exception e2) {
			owner.displayHelper.trace(e2.toString());
		}
		// タブ切り替えを行う
		return false;
	}

}
