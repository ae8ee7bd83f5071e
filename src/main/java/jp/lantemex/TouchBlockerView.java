/*
 * Blank view that consumes every touch event it receives, so none pass beyond it.
 */
package jp.lantemex;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class TouchBlockerView extends View {

	public TouchBlockerView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

}
