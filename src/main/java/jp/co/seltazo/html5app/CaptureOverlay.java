/*
 * Shows a camera preview and, when a picture is taken, turns its JPEG bytes into a rotated image
 * with an overlay drawn on top, hands the result back through the activity result, and finishes.
 * onCreate reads the overlay path, the fill and aspect flags and the capture mode from the
 * launching intent, then wires the surface and shutter listeners. onResume opens the camera and
 * onPause releases it. saveCapture decodes, rotates and scales, calls drawOverlay, then stores or
 * encodes the image according to the capture mode. The back key instead finishes with capture
 * method 0.
 */
package jp.co.seltazo.html5app;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.telrirex.premium.appli.lien.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("NewApi")
public class CaptureOverlay extends WebActivity implements
		SurfaceHolder.Callback, View.OnClickListener {

	/**
	 * These are intent extras, lowercased in onCreate. saveCapture parses the first two as flags
	 * and matches captureMode against url and base64, using the media library for any other value.
	 */
	String fillOverlay;
	String keepAspectRatio;
	String captureMode;

	boolean fillOverlayEnabled;
	boolean keepAspect;

	SurfaceView surfaceView = null;
	SurfaceHolder surfaceHolder = null;
	Camera camera = null;
	boolean cameraOpened = false;
	/**
	 * saveCapture divides the rotated image height by previewSize.height to scale the overlay, so
	 * this must be set before a picture is saved.
	 */
	Camera.Size previewSize;
	Camera.Size pictureSize;

	ImageView previewImage;
	ProgressDialog progressDialog;

	String overlayImagePath;

	Camera.PictureCallback pictureCallback = new CapturePictureCallback(this);
	SurfaceHolder.Callback surfaceCallback = new PreviewSurfaceCallback(this);

	/**
	 * A BitmapDrawable gives back its own bitmap; any other drawable is rendered onto a new
	 * ARGB_8888 bitmap at its intrinsic size. A null drawable, or one reporting -1 for no
	 * intrinsic size, makes these calls throw, and the method returns null.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;

		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			return bitmapDrawable.getBitmap();
		}

		try {
			int bitmap_width = drawable.getIntrinsicWidth();
			int bitmap_height = drawable.getIntrinsicHeight();
			bitmap = Bitmap.createBitmap(bitmap_width, bitmap_height,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);

		} catch (Exception e) {
			Log.e("Error", "Cannot create bitmap: " + e.toString());
		}

		return bitmap;
	}

	@Override
	public void onOverlayReady() {
	}

	/**
	 * Draws overlay into image in place. With force false the overlay keeps its size and is
	 * centered: a 200x100 overlay on a 400x400 image is moved by (100, 150). With force true it is
	 * fitted to the whole image, centered with its aspect kept when keepAspect is set and
	 * stretched otherwise. Failures, including a null bitmap, are only logged.
	 */
	public void drawOverlay(Bitmap image, Bitmap overlay, boolean force,
			boolean keepAspect) {
		
		try {
			// src and dst come out as each bitmap's getWidth() by getHeight(), because the pair is
			// swapped both in these reads and in the RectF arguments below.
			int imageWidth = image.getHeight();
			int imageHeight = image.getWidth();
			int overlayWidth = overlay.getHeight();
			int overlayHeight = overlay.getWidth();

			// The canvas writes into image itself; an immutable bitmap makes this throw, and the
			// catch logs it.
			Canvas canvas = new Canvas(image);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			Matrix scalef = new Matrix();
			RectF src = new RectF(0, 0, overlayHeight, overlayWidth);
			RectF dst = new RectF(0, 0, imageHeight, imageWidth);

			if (!force) {
				scalef.postTranslate(dst.centerX() - src.centerX(),
						dst.centerY() - src.centerY());
			} else {
				if (keepAspect) {
					scalef.setRectToRect(src, dst,
							Matrix.ScaleToFit.CENTER);
				} else {
					scalef.setRectToRect(src, dst,
							Matrix.ScaleToFit.FILL);
				}
			}
			canvas.drawBitmap(overlay, scalef, paint);
		} catch (Exception e) {
			Log.e("Error", "Cannot put overlay onto a static image: " + e.toString());
		}
	}

	/**
	 * Takes the raw JPEG bytes of a taken picture; the camera argument is not read. Outcomes are
	 * reported only through setResult before the activity finishes, so a failed decode or save
	 * leaves no result set.
	 */
	public void saveCapture(byte[] data, Camera camera) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		Bitmap finalImage = null;
		Bitmap overlay = null;
		Bitmap scaledOverlay;
		int width, height;
		float scale;

		int sampleSize = 1;

		// Downsample pictures larger than 400K pixels
		if (options.outWidth * options.outHeight > 400 * 1024) {
			// Example: 2048x1536 is 3,145,728 pixels, 7.68 times the 409,600 limit. The square
			// root is about 2.77, and adding 1 then truncating gives 3. The decoder rounds that
			// down to 2, giving 1024x768.
			sampleSize = (int) (Math.sqrt(options.outWidth
					* options.outHeight / (double) (400 * 1024)) + 1);
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap capturedImage = BitmapFactory.decodeByteArray(data, 0, data.length, options);

		try {
			overlay = drawableToBitmap(Drawable.createFromPath(overlayImagePath));
			
			if (capturedImage != null) {
				width = capturedImage.getWidth();
				height = capturedImage.getHeight();
				Matrix mtx = new Matrix();
				// A 90-degree turn swaps the sides, so a 1024x768 decode becomes 768 wide and 1024
				// high. The unrotated bitmap is recycled once the rotated copy exists.
				mtx.postRotate(90);
				
				finalImage = Bitmap.createBitmap(capturedImage, 0, 0,
						width, height, mtx, true);
				capturedImage.recycle();
			} else {
				finalImage = null;
			}
			
			Matrix m2 = new Matrix();
			// The scale is final height over preview height: with a preview 480 high, 1024 / 480
			// is about 2.13, applied to both axes of the overlay. A null finalImage throws here
			// and is caught.
			scale = previewSize != null ? (float)finalImage.getHeight() / (float)previewSize.height
					: (float)finalImage.getHeight() / (float)previewSize.height;
			m2.postScale(scale, scale);
			
			scaledOverlay = Bitmap.createBitmap(overlay, 0, 0,
					overlay.getWidth(), overlay.getHeight(), m2, true);
		} catch (Exception e) {
			Log.e("Error", "Cannot stick image and overlay together: " + e.toString());
			// With scaledOverlay null, drawOverlay only logs, so a decoded picture is still saved
			// without an overlay.
			scaledOverlay = null;
		}

		drawOverlay(finalImage, scaledOverlay, parseFlag(fillOverlay), parseFlag(keepAspectRatio));
		

		if (overlay != null)
			overlay.recycle();

		if (finalImage != null) {
			if (captureMode.toLowerCase().equals("url")) {
				File file = null;
				String path = null;
				String imageName = null;
				long dateTaken = System.currentTimeMillis();
				// url mode saves under the DCIM/Camera folder of external storage, creating it
				// when missing, with a file name taken from the current time down to milliseconds.
				path = Environment.getExternalStoragePublicDirectory(
						Environment.DIRECTORY_DCIM).getAbsolutePath() + "/Camera";
				file = new File(path);

				if (!file.exists())
					file.mkdirs();

				Date date = new Date(dateTaken);
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyyMMdd_HHmmss_S"); //$NON-NLS-1$

				imageName = dateFormat.format(date) + ".jpg"; //$NON-NLS-1$

				file = new File(path + '/' + imageName);
				FileOutputStream fileOutputStream = null;
				boolean written = false;

				try {
					fileOutputStream = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

				if (fileOutputStream != null) {
					try {
						// The JPEG is compressed at quality 90 into memory and written in one
						// call. written becomes true only after that write, and a failed close
						// clears it again.
						ByteArrayOutputStream outstr= new ByteArrayOutputStream();
						// Compress image to lower quality scale 1 - 100
						finalImage.compress(Bitmap.CompressFormat.JPEG, 90, outstr);
						byte[] byteArray = outstr.toByteArray();
						fileOutputStream.write(byteArray);
						written = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (fileOutputStream != null) {
					try {
						fileOutputStream.flush();
					} catch (IOException e) {
						e.printStackTrace();
					}

					try {
						fileOutputStream.close();
					} catch (IOException e) {
						written = false;
						e.printStackTrace();
					}
				}

				imageName = file.getAbsolutePath();

				Intent resultIntent = new Intent(instance,
						WebActivity.class);

				resultIntent.putExtra("CaptureMethod", 2);
				resultIntent.putExtra("CaptureJSON", imageName);

				// A file not written sets no result, so the capture is reported as failed.
				if (written)
					setResult(RESULT_OK, resultIntent);
			} else if (captureMode.toLowerCase().equals("base64")) {
				// This is the same quality-90 JPEG, returned with method 3 as a single Base64
				// line, since NO_WRAP adds no line breaks.
				try {
					ByteArrayOutputStream outstr= new ByteArrayOutputStream();
					// Compress image to lower quality scale 1 - 100
					finalImage.compress(Bitmap.CompressFormat.JPEG, 90, outstr);
					byte[] byteArray = outstr.toByteArray();
					String imageBase64 = Base64.encodeToString(byteArray, Base64.NO_WRAP);

					Intent resultIntent = new Intent(instance,
							WebActivity.class);

					resultIntent.putExtra("CaptureMethod", 3);
					resultIntent.putExtra("CaptureJSON", imageBase64);
					
					setResult(RESULT_OK, resultIntent);
				} catch (Exception e) {
					Log.e("Error", "Cannot create image base64 representation: "+e.toString());
				}
			} else {
				try {
					// Any other mode inserts the bitmap into the media library with an empty title
					// and description and returns method 1 with an empty CaptureJSON. A failure is
					// logged and no result is set.
					MediaStore.Images.Media.insertImage(getContentResolver(), finalImage,"", "");
					
					Intent resultIntent = new Intent(instance,
							WebActivity.class);
	
					resultIntent.putExtra("CaptureMethod", 1);
					resultIntent.putExtra("CaptureJSON", "");
	
					setResult(RESULT_OK, resultIntent);
				} catch (Exception e) {
					Log.e("Error", "Cannot save image to the library: "+e.toString());
				}
			}
		}
		
		System.gc();
		progressDialog.dismiss();
		
		this.finish();
		
	}

	/**
	 * The match is exact and case-sensitive, but onCreate lowercases the values first, so TRUE or
	 * Yes in the intent also count as set.
	 */
	boolean parseFlag(String str) {
		return str.equals("true") || str.equals("yes");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back sets RESULT_OK with method 0 and an empty CaptureJSON, then finishes; every other
		// key goes to the superclass.
		boolean handled = false;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:

			Intent resultIntent = new Intent(instance,
					WebActivity.class);

			resultIntent.putExtra("CaptureMethod", 0);
			resultIntent.putExtra("CaptureJSON", "");

			setResult(RESULT_OK, resultIntent);
			
			System.gc();
			CaptureOverlay.this.finish();
			break;
		default:
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);

		overlayImagePath = getIntent().getStringExtra("OverlayImage");
		fillOverlay = getIntent().getStringExtra("FillOverlay");
		// FillOverlay, KeepAspectRatio and CaptureMode must all be in the intent, since a missing
		// extra is null and toLowerCase throws on it.
		fillOverlay = fillOverlay.toLowerCase();
		keepAspectRatio = getIntent().getStringExtra("KeepAspectRatio");
		keepAspectRatio = keepAspectRatio.toLowerCase();
		captureMode = getIntent().getStringExtra("CaptureMode");
		captureMode = captureMode.toLowerCase();

		fillOverlayEnabled = parseFlag(fillOverlay);
		keepAspect = parseFlag(keepAspectRatio);

		surfaceView = (SurfaceView) findViewById(R.id.surface);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		((ImageView) findViewById(R.id.imageShutter))
				.setOnClickListener(new CaptureClickListener(this));
	}

	@Override
	public void onPause() {
		// The preview is stopped and its callback cleared before release, and camera is set to
		// null so onResume opens a fresh instance.
		if (cameraOpened) {
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
			cameraOpened = false;
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		camera = Camera.open();
		// A surface that outlived the pause gets no create or change callback, so the preview is
		// started here.
		if (surfaceHolder.getSurface() != null && surfaceHolder.getSurface().isValid()) {
			surfaceCallback.surfaceCreated(surfaceHolder);
			surfaceCallback.surfaceChanged(surfaceHolder, 0, surfaceView.getWidth(), surfaceView.getHeight());
		}
	}
}
