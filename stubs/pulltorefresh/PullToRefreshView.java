// Stand-in for the pull-to-refresh library's view: it holds the page's WebView and, when a finger
// pulls it down by a quarter of its height while the page is scrolled to its top, calls its listener.
package pulltorefresh;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class PullToRefreshView extends FrameLayout {
	private OnRefreshListener listener;
	private float startY;

	public PullToRefreshView(Context context) {
		super(context);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			startY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP && listener != null
				&& event.getY() - startY > getHeight() / 4f && getChildAt(0).getScrollY() == 0) {
			listener.onRefresh(this);
		}
		// takes the finger from its first touch, so as to see where it is lifted
		return super.dispatchTouchEvent(event) || event.getAction() == MotionEvent.ACTION_DOWN;
	}
}
