/*
 * Loads one image off the UI thread and then shows it. doInBackground calls loadBitmap, which
 * checks BitmapCache before downloading through ImageDownloader. onPostExecute passes the result
 * to showBitmap, which swaps the progress bar for the image view. The private mode field selects
 * caching, decode settings and scaling, and only the first URL passed to execute is used.
 */
package jp.lantemex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Both views are touched only in showBitmap, which runs on the UI thread.
     */
    private ImageView imageView;
    private ProgressBar progressBar;

    public ImageLoadTask(ImageView iv, ProgressBar pb){
    	this.imageView = iv;
    	this.progressBar = pb;
    }

    protected Bitmap loadBitmap(String... uris) {

        Bitmap bit = null;

        try {
        	// mode 2 ではBitmapCacheを使わない
        	if( mode != 2 ){
        		bit = BitmapCache.getBitmap(uris[0]);
        	}

            if(bit == null){

            	// mode 2,3,4 はRGB_565でデコードし、mode 4 は縮小する
            	if( mode == 2 || mode == 3 || mode == 4) {
            		BitmapFactory.Options options = new BitmapFactory.Options();
	            	options.inPreferredConfig = Bitmap.Config.RGB_565;
	            	// inSampleSize 2 halves each dimension, so an 800x600 image decodes to
	            	// 400x300, a quarter of the pixels.
	            	if( mode == 4 ) options.inSampleSize = 2;
	            	bit = ImageDownloader.downloadBitmap(uris[0] , options);
            	}else{
            		bit = ImageDownloader.downloadBitmap(uris[0]);
            	}

            	// mode 2 ではBitmapCacheに保存しない
            	if(bit != null && mode != 2)	BitmapCache.putBitmap(uris[0],bit);
            }

        }catch(Exception e){
            // Errors are only logged, and bit is returned as far as it got.
            Log.d("[Exception]",new StringBuilder().append("DownloadTask doInBackground:")
                                                   .append(e.toString()).toString());
        }
        return bit;

    }

    protected void showBitmap(Bitmap bit) {

		try{
            if(imageView != null){

            	if( bit != null ){
					imageView.setImageBitmap(bit);

					// 縦長すぎる画像は全体表示、それ以外は切り抜き表示
					if( mode == 2 || mode == 3 ){
						float targetRatio = 0.6985294F;
						float ratio = (float)bit.getWidth() / bit.getHeight();
						// The image is fitted whole only when it is narrower than the target by at
						// least 0.07, that is a ratio below about 0.6285: 600x1000 (0.6) is fitted
						// and 650x1000 (0.65) is cropped.
						if( ratio < targetRatio && Math.abs(ratio-targetRatio) >= 0.07 ){
							imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						}else{
							imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}
					}

				}

				// This runs even for a null bitmap, so the progress bar is removed either way.
				progressBar.setVisibility(View.GONE);
            	imageView.setVisibility(View.VISIBLE);
            }
		}catch(Exception e){
            Log.d("[Exception]",new StringBuilder().append("DownloadTask onPostExecute:").append(e.toString()).toString());
		}

    }

	@Override
	protected Bitmap doInBackground(String... params) {
		return loadBitmap(params);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		showBitmap(result);

	}

	private int mode = 1;


}
