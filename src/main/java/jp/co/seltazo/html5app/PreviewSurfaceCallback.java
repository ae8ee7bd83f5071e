/*
 * Sets up CaptureOverlay's camera preview each time its surface changes. It stops a running
 * preview, locks portrait and picks a picture size whose aspect ratio matches the preview. It then
 * scales the preview surface to fill the screen above the bottom row, draws the overlay image,
 * applies the parameters and restarts the preview rotated 90 degrees. surfaceCreated only attaches
 * the holder and a frame-dropping callback, and surfaceDestroyed does nothing. Every step reads or
 * writes CaptureOverlay's camera, cameraOpened, previewSize, pictureSize and previewImage, so the
 * overlay must have opened the camera before the surface callbacks arrive.
 */
package jp.co.seltazo.html5app;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telrirex.premium.appli.lien.R;

import java.io.IOException;
import java.util.List;

class PreviewSurfaceCallback implements  SurfaceHolder.Callback{

	final CaptureOverlay overlay;
	
	PreviewSurfaceCallback(CaptureOverlay overlay){
		this.overlay = overlay;
	}

	/**
	 * Returns the first supported size whose width/height ratio equals the preview's; failing
	 * that, it returns the size with the closest ratio, and the earlier size wins ties. Example:
	 * preview 1920x1080 (1.78) with 4000x3000 and 3264x2448 (both 1.33) gives 4000x3000. An empty
	 * list gives null.
	 */
	private Camera.Size findPictureSize(Camera.Size previewSize, Camera.Parameters params) {
	        Camera.Size pictureSize = null;
	        float previewRatio = (float) previewSize.width
	                        / (float) previewSize.height;
	        
	        List<Camera.Size> sizes = params.getSupportedPictureSizes();
	        for (int i = 0; i < sizes.size(); i++) {
	        	if ((previewRatio == ((float) sizes.get(i).width / (float) sizes
	                        .get(i).height))) {
	        		pictureSize = sizes.get(i);
	        		
	        		return pictureSize;
	        		
	        	}
	        	// 同じ比率がなければ、比率の最も近いサイズ
	        	if (pictureSize == null || Math.abs(previewRatio - (float) sizes.get(i).width / sizes.get(i).height)
	        			< Math.abs(previewRatio - (float) pictureSize.width / pictureSize.height)) {
	        		pictureSize = sizes.get(i);
	        	}
		}
	       
		return pictureSize;
	}

	/**
	 * Sizes the image at overlayImagePath for a width x height surface. Fill with keepAspect fits
	 * it inside the surface at its own ratio; fill without keepAspect stretches it to exactly
	 * width x height; otherwise the drawable is converted at its own size. Both scaled paths
	 * recycle the decoded original.
	 */
	private void updateOverlayImage(int width, int height){
		Drawable overlayDrawable = Drawable.createFromPath(overlay.overlayImagePath);
	    
		Bitmap overlayBitmap = null;
		
		overlay.previewImage = (ImageView) overlay.findViewById(R.id.imageOverlay);
	        
	    if(overlay.fillOverlayEnabled && overlay.keepAspect){
	    	Bitmap orgBitmap = ( (BitmapDrawable) overlayDrawable) .getBitmap();
	    	float ratio = (float) orgBitmap.getHeight() / (float) orgBitmap.getWidth();
	    	        
	    	float dh = (float) height / (float) width;
	    	        
	    	float scaleH = 0;
	    	float scaleW = 0;
	    	// dh > ratio means the surface is taller than the image, so width is the limit: a
	    	// 1000x500 image (ratio 0.5) on 1080x1920 (dh 1.78) becomes 1080x540.
	    	if(dh>ratio){
	    		scaleW = width;
	    		scaleH = width*ratio;
	    	}
	    	else{
	    		scaleH = height;
	    		scaleW = height/ratio;
	    	}
	    	        
	    	overlayBitmap = Bitmap.createScaledBitmap(orgBitmap, (int)scaleW, (int)scaleH, true);
	    	orgBitmap.recycle();
	    }
	    else if(overlay.fillOverlayEnabled && !overlay.keepAspect){
	    	Bitmap orgBitmap = ( (BitmapDrawable) overlayDrawable) .getBitmap();
	    	overlayBitmap = Bitmap.createScaledBitmap(orgBitmap, width, height, true);
	    	orgBitmap.recycle();
	    }
	    else{
	    	overlayBitmap = CaptureOverlay.drawableToBitmap(overlayDrawable);
	    }
	    if (overlay.fillOverlayEnabled) {
			overlay.previewImage.setImageBitmap(overlayBitmap);
		}
		else{
			overlay.previewImage.setImageBitmap(overlayBitmap);
		}
	    
		// Older releases take an int alpha from 0 to 255; 204 is the same 80 percent as 0.8f.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			overlay.previewImage.setAlpha(0.8f);
		}
		else {
			overlay.previewImage.setAlpha(204);
		}
	}
	/**
	 * Top of the window's visible frame, which is the status bar height while the status bar is
	 * shown.
	 */
	private int getVisibleTop() {
		Rect rect= new Rect();
	//状態バーの高さを取得
		Window window= overlay.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		return rect.top;
	}
	
	/**
	 * Available height is the screen height minus the bottom row and the visible top. A taller
	 * preview is scaled down to that height and centered. Example: 1440x1920 preview, 1080x1920
	 * screen, bottom row 200, top 60: available 1660, factor 0.865, surface 1245x1660, left margin
	 * -82.
	 */
	private void layoutPreview(int width,int height){
		DisplayMetrics dm = getDisplayMetrics();

		RelativeLayout bottomrow = (RelativeLayout)overlay.findViewById(R.id.BottomRow);
			
		float scaleFactor = 1.0f;
		if(height>(dm.heightPixels-bottomrow.getHeight()-getVisibleTop()) ){
			scaleFactor = (float)(dm.heightPixels-bottomrow.getHeight()-getVisibleTop())/(float)height;
		}
		int sWidth = (int) ((float) width * scaleFactor);
		int sHeight = (int) ((float) height * scaleFactor);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				sWidth, sHeight);
		
		lp.leftMargin = (dm.widthPixels - sWidth) / 2;
		lp.topMargin = (dm.heightPixels-bottomrow.getHeight()-getVisibleTop() - sHeight) / 2;
		
		// previewSize.height ends up as the available height, not the scaled surface height.
		overlay.previewSize.height = dm.heightPixels-bottomrow.getHeight()-getVisibleTop();
		
		overlay.surfaceView.setLayoutParams(lp);
	}
	private DisplayMetrics getDisplayMetrics(){
		DisplayMetrics dm = new DisplayMetrics();
		overlay.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}
	// カメラキャプチャ画面は向き固定
	protected void forcePortrait() {
		if (overlay.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			overlay.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	
	    // Now that the size is known, set up the camera parameters and begin
	    // the preview.
	    
	    if(overlay.cameraOpened){
            // The preview is stopped before its parameters and display are set again below.
            overlay.camera.stopPreview();  
            overlay.camera.setPreviewCallback(null);
            overlay.cameraOpened = false;
	    }  
	    // カメラキャプチャ画面は向き固定
		forcePortrait();
	    
	    Camera.Parameters parameters = overlay.camera.getParameters();
	    
	    Camera.Size previewSize = parameters.getPreviewSize();
	    Camera.Size pictureSize = findPictureSize(previewSize,
                parameters);
	    
		DisplayMetrics dm = getDisplayMetrics();
	    float scaleFactor = 1.0f;
	    
	    // Scales the picture size, taken as portrait with its height as the on-screen width, so
	    // that it covers the screen; a screen narrower than the picture fills the height. Example:
	    // 1080x1920 screen (0.5625) and 1600x1200 picture (0.75) give factor 1920/1600 = 1.2, so
	    // the preview is 1440 wide by 1920 high.
	    float dw = (float)dm.widthPixels / dm.heightPixels;
	    
	    if(dw < ((float)pictureSize.height / pictureSize.width)){
			scaleFactor = (float)dm.heightPixels/((float)pictureSize.width);
	    }
	    else{
	    	scaleFactor = (float)dm.widthPixels/((float)pictureSize.height);
	    }
	    
	    float vw = pictureSize.width*scaleFactor;
	    float vh = pictureSize.height*scaleFactor;
	    
	    // The display is rotated 90 degrees, so the scaled height becomes the preview width; these
	    // writes change the Camera.Size object read from parameters.
	    overlay.previewSize = previewSize;
	    overlay.previewSize.width = (int) vh;
	    overlay.previewSize.height = (int) vw;
	    layoutPreview((int) vh, (int) vw);
	    
	    overlay.pictureSize = previewSize;
	    
	    updateOverlayImage(width, height);
	     
	    if(previewSize!=null){
		    parameters.setPictureSize(pictureSize.width, pictureSize.height);
		    overlay.camera.setDisplayOrientation(90);
		    overlay.camera.setParameters(parameters);
		    try {
		        overlay.camera.setPreviewDisplay(overlay.surfaceHolder);
		    } catch (IOException ex) {
		        ex.printStackTrace();
		    }
		    overlay.camera.startPreview();
		    overlay.camera.setPreviewCallback(new NoOpPreviewCallback(this));
		    overlay.cameraOpened = true;
	    }
	    
	    if(holder.getSurface()==null){
	    	// preview surface does not exist
	    	return;
	    }	    
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            overlay.camera.setPreviewDisplay(holder);
            overlay.camera.setPreviewCallback(new NoOpPreviewCallback(this));
            
            
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

    }
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
