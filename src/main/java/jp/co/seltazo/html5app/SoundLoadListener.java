package jp.co.seltazo.html5app;

import android.media.SoundPool;

/**
 * サウンド読み込みリスナ
 */
class SoundLoadListener implements SoundPool.OnLoadCompleteListener{
	final StoreActivity owner;

	/**
	 * 構築
	 */
	SoundLoadListener(StoreActivity owner) {
		this.owner = owner;
	}

	//************************************************************************************************************
	// ロード完了
	//************************************************************************************************************
	@Override
	public void onLoadComplete(SoundPool soundPool, int soundId, int status) {

		// A status of 0 means success in SoundPool.
		if (status == 0) {
			// OK
			this.owner.displayHelper.trace("LoadComplete "+ soundId + "," + status);
		} else {
			// NG
			this.owner.displayHelper.trace("LoadError "+ soundId + "," + status);
			this.owner.soundLoadErrors++;
		}

		// Decremented for both success and failure, so soundCount reaching 0 means every load
		// has finished.
		this.owner.soundCount--;
	}
}
