// Stand-in for the pull-to-refresh library's view (named e in the app's code): it holds the page's
// WebView and, when a finger pulls it down by a quarter of its height while the page is scrolled to
// its top, calls its listener.
package com.a.a.a;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class e extends FrameLayout {
	private l listener;
	private float startY;

	public e(Context context) {
		super(context);
	}

	public void setOnRefreshListener(l listener) {
		this.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP && listener != null
				&& event.getY() - startY > getHeight() / 4f && getChildAt(0).getScrollY() == 0) {
			listener.a(this);
		}
		// takes the finger from its first touch, so as to see where it is lifted
		return super.dispatchTouchEvent(event) || event.getAction() == MotionEvent.ACTION_DOWN;
	}
}
