package jp.co.seltazo.html5app;

import android.view.animation.Animation;

/**
 * アニメーションのリスナ
 */
class AnimationEndListener implements Animation.AnimationListener {

	final StoreActivity owner;

	/**
	 * 構築
	 */
	AnimationEndListener(StoreActivity owner) {
		this.owner = owner;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The animated view is removed after the animation, and the download screen is set up only
		// once the transition has finished.
		owner.rootLayout.removeView(owner.splashView);
		owner.splashView = null;
		owner.setupDownloadScreen();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

}
