/*
 * Image button that shows one picture from a file normally and another while it is pressed or
 * selected. The constructor and setImages run the same steps: decode both files into bitmaps,
 * clear the background and padding, and install a StateListDrawable stretched with FIT_XY.
 * setImages lets a caller swap the pictures after construction. Any exception is caught and logged
 * at debug level rather than thrown.
 */
package jp.lantemex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;

public class FileStateImageButton extends ImageButton {

	public FileStateImageButton(Context context,String defaultImagePath,String pressedImagePath) {

		super(context);

		// If either file fails to open or read, the catch skips every step below, so the button
		// keeps the stock ImageButton look and shows no image.
		try{

			// ボタン画像オブジェクト生成
			File mFile = new File(defaultImagePath);
			FileInputStream fis = new FileInputStream(mFile);
			Bitmap defFileBitmap = BitmapFactory.decodeStream(fis);
			fis.close();

			mFile = new File(pressedImagePath);
			fis = new FileInputStream(mFile);
			Bitmap pressedFileBitmap = BitmapFactory.decodeStream(fis);
			fis.close();

			this.setBackgroundColor(Color.argb(0x00, 0x00, 0x00, 0x00));
			this.setPadding(0, 0, 0, 0);

			// StateListDrawable uses the first entry whose states match, so the order of entries
			// matters; selected and pressed both map to the pressed bitmap.
			StateListDrawable d = new StateListDrawable ();
			d.addState (new int [] {android.R.attr.state_selected} ,
							new BitmapDrawable (context.getResources() , pressedFileBitmap));
			d.addState (new int [] {android.R.attr.state_pressed} ,
							new BitmapDrawable (context.getResources() , pressedFileBitmap));
			// Negative ids require the state to be absent, so this entry applies only when the
			// button is neither pressed nor selected.
			d.addState (new int [] {-android.R.attr.state_pressed, -android.R.attr.state_selected} ,
							new BitmapDrawable (context.getResources() , defFileBitmap));
			this.setImageDrawable(d);

			this.setScaleType(ImageView.ScaleType.FIT_XY);

		}catch(Exception e){
			Log.d("[Exception]", "FileStateImageButton:" + e.toString());
		}

	}

	public void setImages(Context context,String defaultImagePath,String pressedImagePath) {

		// A failure here leaves the button's current drawable unchanged.
		try{

			// ボタン画像オブジェクト生成
			File mFile = new File(defaultImagePath);
			FileInputStream fis = new FileInputStream(mFile);
			Bitmap defFileBitmap = BitmapFactory.decodeStream(fis);
			fis.close();

			mFile = new File(pressedImagePath);
			fis = new FileInputStream(mFile);
			Bitmap pressedFileBitmap = BitmapFactory.decodeStream(fis);
			fis.close();

			this.setBackgroundColor(Color.argb(0x00, 0x00, 0x00, 0x00));
			this.setPadding(0, 0, 0, 0);

			StateListDrawable d = new StateListDrawable ();
			d.addState (new int [] {android.R.attr.state_selected} ,
							new BitmapDrawable (context.getResources() , pressedFileBitmap));
			d.addState (new int [] {android.R.attr.state_pressed} ,
							new BitmapDrawable (context.getResources() , pressedFileBitmap));
			d.addState (new int [] {-android.R.attr.state_pressed, -android.R.attr.state_selected} ,
							new BitmapDrawable (context.getResources() , defFileBitmap));
			this.setImageDrawable(d);

			this.setScaleType(ImageView.ScaleType.FIT_XY);

		}catch(Exception e){
			Log.d("[Exception]", "FileStateImageButton:" + e.toString());
		}

	}

}
