/*
 * Image button whose picture fills its whole area, with the overflow cropped, the background
 * transparent and no padding.
 */
package jp.lantemex;

import android.content.Context;
import android.graphics.Color;
import android.widget.ImageButton;
import android.widget.ImageView;

public class CroppedImageButton extends ImageButton {

	public CroppedImageButton(Context context) {

		super(context);

		// 描画をCENTER_CROPにし、はみ出す分をカットする。
		this.setScaleType(ImageView.ScaleType.CENTER_CROP);

		// 背景色を透明にする
		this.setBackgroundColor(Color.argb(0x00, 0x00, 0x00, 0x00));

		this.setPadding(0, 0, 0, 0);

	}

}
