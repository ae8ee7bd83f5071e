/*
 * Records the id of the selected tab in StoreActivity.currentTabTag, where TabTouchListener
 * compares it with a touched tab's tag, and logs the change.
 */
package jp.co.seltazo.html5app;

import android.widget.TabHost;

/**
 * タブ選択リスナ
 */
class TabChangeListener implements TabHost.OnTabChangeListener{

	final StoreActivity owner;

	/**
	 * 構築
	 */
	TabChangeListener(StoreActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onTabChanged(String tabId) {
		// タブが選択された
		// 現在のタブを記録
		this.owner.currentTabTag = tabId;
		owner.displayHelper.trace(">>>>>>>  OnTabChanged "+tabId);
	}
}
