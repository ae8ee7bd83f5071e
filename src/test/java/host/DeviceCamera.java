package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The camera hardware under Robolectric's ShadowCamera: what a device's camera gives the app.
 * frame(text) hands the one-shot preview callback a frame (NV21 at the preview size) showing a QR
 * code of text that zxing draws, or a blank one; takePicture gives the JPEG callback a picture
 * (ShadowCamera gives an empty array); showSurfaces creates an activity's SurfaceViews as its window
 * does; cameraApp plays the system camera app for ACTION_IMAGE_CAPTURE.
 * Use: {@code @Config(shadows = DeviceCamera.class)}.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
	@RealObject Camera camera;
	/** The camera opened last. */
	public static Camera last;
	private Camera.PreviewCallback oneShot;

	@Implementation
	protected static Camera open() {
		return open(0);
	}

	@Implementation
	protected static Camera open(int id) {
		return last = ShadowCamera.open(id);
	}

	@Implementation
	@Override
	protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
		oneShot = callback;
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		Camera.Size size = camera.getParameters().getPictureSize();
		jpeg.onPictureTaken(picture(size.width, size.height), camera);
	}

	/** A JPEG: a grey picture with a dark square in the middle. */
	public static byte[] picture(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.LTGRAY);
		Paint paint = new Paint();
		paint.setColor(Color.DKGRAY);
		new Canvas(bitmap).drawRect(width / 4, height / 4, width * 3 / 4, height * 3 / 4, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * A preview frame of the last camera to the one-shot callback waiting for it, if one is: white,
	 * with a QR code of text (half the frame's height) in the middle, none for null.
	 */
	public static boolean frame(String text) {
		Camera.PreviewCallback callback = last == null ? null : ((DeviceCamera) Shadow.extract(last)).oneShot;
		if (callback == null) return false;
		((DeviceCamera) Shadow.extract(last)).oneShot = null;
		Camera.Size size = last.getParameters().getPreviewSize();
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(nv21, (byte) 255);
		if (text != null) {
			int side = size.height / 2, left = (size.width - side) / 2, top = (size.height - side) / 2;
			BitMatrix code;
			try {
				code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
			} catch (WriterException e) {
				throw new IllegalArgumentException(e);
			}
			for (int y = 0; y < side; y++)
				for (int x = 0; x < side; x++) if (code.get(x, y)) nv21[(top + y) * size.width + left + x] = 0;
		}
		callback.onPreviewFrame(nv21, last);
		return true;
	}

	/** The surfaces of the activity's SurfaceViews are created and get their size. */
	public static void showSurfaces(Activity activity) {
		showSurfaces(activity.getWindow().getDecorView());
	}

	private static void showSurfaces(View view) {
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
			holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) showSurfaces(((ViewGroup) view).getChildAt(i));
		}
	}

	/** The system camera app for an ACTION_IMAGE_CAPTURE request: a 1280x960 picture into its EXTRA_OUTPUT. */
	public static Intent cameraApp(Context context, Intent request) throws IOException {
		try (OutputStream out = context.getContentResolver().openOutputStream(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			out.write(picture(1280, 960));
		}
		return new Intent();
	}
}
