/*
 * Reports height changes caused by the soft keyboard. When a listener is set and a measure pass
 * proposes a height different from the current one, the difference is posted to the view's handler
 * as a KeyboardNotifyRunnable.
 */
package jp.co.seltazo.html5app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * キーボードの ON/OFF を検知する LinearLayout クラス。
 */
public class DetectableKeyboardEventLayout extends LinearLayout {
    
	/**
	 * Null until setKeyboardListener is called; while it is null, onMeasure posts nothing.
	 */
	KeyboardVisibilityListener keyboardListener;

    public DetectableKeyboardEventLayout(Context context) {
        super(context);
    }
    public DetectableKeyboardEventLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
    /**
     * 計測時に、現在の高さと要求された高さの差分があれば通知を依頼する。
     * @param widthMeasureSpec 幅の MeasureSpec
     * @param heightMeasureSpec 高さの MeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (null != this.keyboardListener) {
            final int proposedheight = MeasureSpec.getSize(heightMeasureSpec); // 許容される画面高さ。キーボードの状態で変化する
            final int actualHeight = getHeight(); // 現在の高さ
            // actualHeight - proposedheight はキーボードによる高さの変化分
            if (actualHeight - proposedheight != 0) {
                getHandler().post(new KeyboardNotifyRunnable(this, actualHeight - proposedheight ) );
            }
        }
    }

    public void setKeyboardListener (KeyboardVisibilityListener keyboardListener) {
        this.keyboardListener = keyboardListener;
    }
}
