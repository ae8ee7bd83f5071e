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
		// The animated view is removed after the animation, and loading is hidden only once the
		// transition has finished.
		owner.contentLayout.removeView(owner.animatedView);
		owner.animatedView = null;
		owner.hideLoading();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

}
