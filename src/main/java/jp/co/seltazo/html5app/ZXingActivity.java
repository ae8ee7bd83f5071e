/*
 * Runs a full-screen QR scanner with ZXing. onCreate builds a camera preview with a frame, title,
 * help text and close button, positioned in a 320-unit-wide design space. The camera opens once
 * the preview surface exists, and surfaceChanged starts the preview and the timers. onAutoFocus
 * schedules the next autofocus 3 s later after success or 1 s later after failure. onPreviewFrame
 * decodes the image area under the scan frame, schedules another scan after 100 ms on failure, and
 * schedules result handling 2 s after success. surfaceReady and cameraOpened track the surface and
 * camera across pause and resume.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.telrirex.premium.appli.lien.R;

import java.io.IOException;
import java.util.List;
import java.util.Timer;

import jp.co.seltazo.html5app.config.AppController;
import jp.lantemex.DialogUtils;

/**
  * zxing による、QRコードスキャンを実現する Activity
  */
public class ZXingActivity extends Activity implements Camera.AutoFocusCallback, Camera.PreviewCallback, SurfaceHolder.Callback {
	LinearLayout 		 	rootLayout;		/** 全体原点Layout */
	RelativeLayout			previewLayout;	/** スキャン画面Layout */
	int						screenWidth;	/** 画面幅 */
	/**
	 * Either the 2:3-scaled height of the screen width or the display height minus reservedHeight,
	 * as chosen in onCreate.
	 */
	int						screenHeight;	/** 画面高 */
	Camera 					camera;			/** カメラ */
	private SurfaceView 	surfaceView;	/** カメラ画像表示用SurfaceView */
	private View 		    scanFrame;		/** スキャン範囲View */
	/**
	 * This is a boxed Boolean, so onCreate must assign it before onResume or onPause unbox it.
	 */
	private Boolean			surfaceReady;	/** SurfaceViewのcreate完了フラグ */
	private Boolean			cameraOpened;	/** カメラ起動フラグ */
	String					scanResult;		/** スキャン結果文字列 */
	AppController		 	appHelper;		/** AppControllerのインスタンス */
	ZXingActivity 			activity;		/** このクラスのインスタンス */
	/**
	 * The Handler is created while the activity is constructed on the main thread, so it posts to
	 * the UI thread.
	 */
	Handler					handler = new Handler();
	boolean					scanning = false;	/** スキャン中フラグ */

	/**
	 * Every layout coordinate in this class is given in this 320-unit space and converted to
	 * pixels by scaleX.
	 */
	float designWidth = 320;	/** デザイン画面上の基準幅 */
	/**
	 * onCreate may recompute this value so that it matches the real screen's aspect ratio.
	 */
	float designHeight = 480;	/** デザイン画面上の基準高さ */

	/** 画面表示領域幅の横軸換算値 */
	private float scaleX(float v){ return screenWidth * v / designWidth; }
	/**
	 * Scales by screenWidth/designWidth; for example, on a 720-pixel screen 240 becomes 540. Both
	 * axes use this one factor, so design proportions are kept.
	 */
	private int scaleX(int v){ return (int)(screenWidth * v / designWidth); }

	/** レイアウトのパラメータ作成 */
	private RelativeLayout.LayoutParams createLayoutParams(int x, int y, int w, int h){
		RelativeLayout.LayoutParams ret = new RelativeLayout.LayoutParams(scaleX(w),scaleX(h));
		ret.setMargins(scaleX(x), scaleX(y), 0, 0);
		return ret;
	}

	/** X秒後にスキャン */
	private void scheduleScan(long milsec){
		// Each call starts a new Timer, whose background thread runs ScanTimerTask once after
		// milsec milliseconds.
		Timer timer = new Timer();
		ScanTimerTask timerTask = new ScanTimerTask(this);
		timer.schedule(timerTask, milsec);
	}

	/** カメラ起動 */
	private void startPreview(SurfaceHolder holder) {
		// An open failure is only logged; camera then stays null, and surfaceChanged shows the
		// no-camera dialog.
		try {
			openCamera(holder);
		}
		catch(final Exception e) {
			appHelper.trace(e.getMessage());
		}
	}

	/**
	 * 2秒後に結果処理タスクを実行
	 */
	private void scheduleScanResult(){
		// Result handling always waits a fixed 2000 ms after a successful decode.
		Timer timer = new Timer();
		ScanResultTimerTask timerTask = new ScanResultTimerTask(this);
		timer.schedule(timerTask, 2000);
	}

	/**
     * X秒後にオートフォーカス
     */
	private void scheduleAutoFocus(long milsec){
		Timer timer = new Timer();
		AutoFocusTimerTask timerTask = new AutoFocusTimerTask(this);
		timer.schedule(timerTask, milsec);
	}

	/**
	 * カメラ起動
	 */
	private void openCamera(SurfaceHolder holder) throws IOException {

		// An already open camera is reused; Camera.open returns null when there is no back-facing
		// camera, and that case becomes an IOException.
		if (camera == null) {
			camera = Camera.open();
			if (camera == null) {
				throw new IOException();
			}
		}
		// The surface must be attached before the startPreview call that surfaceChanged makes
		// later.
		camera.setPreviewDisplay(holder);
		if (!cameraOpened) {
			cameraOpened = true;
		}
		// Portrait turns the preview 90 degrees, because the camera delivers landscape frames.
		if (isPortrait())
			camera.setDisplayOrientation(90);
		else
			camera.setDisplayOrientation(0);
	}

	/**
	 * カメラの解放
	 */
	private void releaseCamera() {
		if (camera != null) {
			// The camera is stopped before release and then set to null, so the next openCamera
			// opens it afresh.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Android画面デザインの座標を元にテキストの位置・大きさを指定し、Relativeレイアウトのパラメータを生成
	 */
	public RelativeLayout.LayoutParams createLayoutParams(float x, float y, float width, float height) {
		// Float overload used with the float designHeight offsets; each value is scaled and then
		// cut down to a whole pixel.
		RelativeLayout.LayoutParams ret = new RelativeLayout.LayoutParams((int)scaleX(width),(int)scaleX(height));
		ret.setMargins((int)scaleX(x), (int)scaleX(y), 0, 0);
		return ret;
	}


	/**
	 * ポートレートチェック
	 * @return ポートレートの場合はtrue
	 */
	protected boolean isPortrait() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * AutoFocusCallback実装
	 * 成功時は3秒後、失敗時は1秒後に再度オートフォーカスを仕掛ける
	 */
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// Each result schedules another AutoFocusTimerTask, so focusing repeats as long as these
		// callbacks keep arriving.
		if( success ) {
			// 3秒後にオートフォーカス
			scheduleAutoFocus(3000);
		}
		else {
			// 失敗の場合は1秒後に再度オートフォーカスを試みる
			scheduleAutoFocus(1000);
		}
	}


	/**
	 * onCreate創生イベント処理
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		appHelper = AppController.getInstance();
		activity = this;

		// 原点Layout
		this.rootLayout = new LinearLayout(this);
		this.rootLayout.setOrientation(LinearLayout.VERTICAL);
		this.rootLayout.setBackgroundColor(Color.BLACK);
		this.rootLayout.setGravity(Gravity.CENTER);
		setContentView(this.rootLayout,new LinearLayout.LayoutParams(appHelper.matchParent,appHelper.matchParent));

		// スキャン画面Layout
		this.previewLayout = new RelativeLayout(this);
		this.previewLayout.setBackgroundColor(Color.WHITE);
		this.rootLayout.addView(this.previewLayout, new LinearLayout.LayoutParams(appHelper.matchParent,appHelper.matchParent));

		// スキャン画面の大きさを取得
		final Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		final int screenW = metrics.widthPixels;
		final int screenH = metrics.heightPixels;
		screenWidth = screenW;
		// A negative reservedHeight means height is derived from the 2:3 design ratio; for example a
		// 720-wide screen gives 1080. Otherwise designHeight is recomputed, so bottom-anchored
		// items follow the real screen height.
		if( appHelper.reservedHeight < 0)
			screenHeight = (int)(screenW * designHeight / designWidth);
		else {
			screenHeight = (int)(screenH - appHelper.reservedHeight);
			// For example, a 720x1280 screen with 100 reserved gives screenHeight 1180 and
			// designHeight 524, since 1180*320/720 = 524.4 is cut down to 524.
			designHeight = (int)(screenHeight*designWidth / screenWidth);
		}

		// フラグ関係を初期状態に
		scanning = false;

		// プレビュー表示用のサーフェイス
		this.surfaceView = new SurfaceView(this);
		// The surface covers the whole design area, so its pixel size is screenWidth by the scaled
		// designHeight.
		previewLayout.addView(surfaceView, createLayoutParams(0, 0, designWidth, designHeight));

		// スキャン範囲を示す枠
		this.scanFrame = new View(this);
		// A centred 240-unit square 100 units from the top, with x = (320-240)/2 = 40;
		// onPreviewFrame reads this invisible view's bounds to choose the area to decode.
		this.previewLayout.addView(this.scanFrame, createLayoutParams((designWidth - 240)/2, 100, 240, 240));

		// スキャン範囲を示す枠2
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.qr_frame);
		imageView.setScaleType(ScaleType.FIT_XY);
		// Uses the same bounds as scanFrame and draws the visible frame image over the preview.
		this.previewLayout.addView(imageView, createLayoutParams((designWidth - 240) / 2, 100, 240, 240));

		// 画像: タイトルバー背景
		{
			ImageView iv = new ImageView(this);
			iv.setImageResource(R.drawable.qr_top);
			iv.setScaleType(ScaleType.FIT_XY);
			previewLayout.addView(iv, createLayoutParams(0,0,320,49));
		}

		// タイトル
		{
			TextView textView = DialogUtils.createLabel(this, getResources().getString(R.string.LabelQRTitle), 20, Color.WHITE, Gravity.CENTER);
			// Placed with appHelper.relativeParams over the same 0,0,320,49 box as the title bar
			// image.
			previewLayout.addView(textView, appHelper.relativeParams(0,0,320,49));
		}

		// 画像: 下の画像を表示
		{
			ImageView iv = new ImageView(this);
			iv.setImageResource(R.drawable.qr_bottom);
			iv.setScaleType(ScaleType.FIT_XY);
			// Anchored to the bottom at designHeight-168, for example 312 when designHeight is
			// 480, so the 169-unit image runs one unit past the bottom.
			previewLayout.addView(iv, createLayoutParams(0, designHeight-169+1,320,169));
		}

		// 説明
		{
			TextView textView = DialogUtils.createLabel(this, getResources().getString(R.string.LabelQRExplanation), 15, Color.WHITE, Gravity.CENTER);
			// The help text starts 30 units below the top edge of the bottom image.
			previewLayout.addView(textView, appHelper.relativeParamsFloat(0, designHeight - 169 + 1+30, 320, 60));
		}

		// 画像: とじるボタン
		{
			Button button = new Button(this);
			button.setText(getResources().getString(R.string.LabelButtonCancel));
			button.setTextColor(Color.WHITE);
			button.setBackgroundDrawable(getResources().getDrawable(R.drawable.qr_button));
			// The top is at designHeight-67, for example 413 of 480, which leaves 20 units below
			// the button; a left of 21 centres the 278-unit width within 320.
			previewLayout.addView(button, createLayoutParams(21, designHeight -47-20, 278, 47));
			button.setOnClickListener(new ZXingCloseListener(this));
		}



		// Set here because both Boolean fields start as null, and onResume and onPause unbox them.
		surfaceReady = false;
		cameraOpened = false;
	}

	/**
	 * 一時停止イベント処理
	 */
	@Override
	protected void onPause() {
		// The camera is released on every pause; onResume or surfaceCreated opens it again.
		releaseCamera();
		// When the surface is not ready the holder callback is removed, and onResume adds it again
		// in that same case.
		if (!surfaceReady) {
			surfaceView.getHolder().removeCallback(this);
		}
		super.onPause();
	}

	/**
	 * プレビューコールバック
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {

		// QRコードの解析を dataを元に行う

		try {
			// The preview size is in camera pixels and is used to map the scan frame from view
			// coordinates into the frame buffer.
			final Camera.Size size = camera.getParameters().getPreviewSize();
			int left, top, wid, hei;

			// In portrait the buffer is rotated against the view, so the frame's top and height
			// map to buffer x and width. For example, a 540-square frame at left 90, top 225 on a
			// 720x1080 view with a 1280x720 preview gives left 266, top 90, width 640 and height
			// 540.
			if( isPortrait() ) {
				left = scanFrame.getTop() * size.width / surfaceView.getHeight();
				top = scanFrame.getLeft() * size.height / surfaceView.getWidth();
				wid = scanFrame.getHeight() * size.width / surfaceView.getHeight();
				hei = scanFrame.getWidth() * size.height / surfaceView.getWidth();
			} else {
				left = scanFrame.getLeft() * size.width / surfaceView.getWidth();
				top = scanFrame.getTop() * size.height / surfaceView.getHeight();
				wid = scanFrame.getWidth() * size.width / surfaceView.getWidth();
				hei = scanFrame.getHeight() * size.height / surfaceView.getHeight();
			}

			// The crop must lie inside the buffer, or the constructor throws; the outer catch then
			// only logs it, and no further scan is scheduled from that path.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, left, top, wid, hei, false);
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
			// A fresh reader is made for each frame; without hints, it tries every format it
			// supports.
			MultiFormatReader reader = new MultiFormatReader();
			try {
				scanResult = reader.decode(bitmap).getText();
				// No further scan is scheduled on this path, so scanning stops here once a code
				// has been decoded.
				scheduleScanResult();		// 結果処理を仕掛ける
			} catch(Exception e ) {
				// デコードに失敗した場合は、100ミリ秒後に再度チャレンジする
				appHelper.trace(e.getMessage());
				scheduleScan(100);
			}
		}
		catch(Exception e) {
			appHelper.trace(e.getMessage());
		}
	}

	/**
	 * 再開イベント処理
	 */
	@Override
	protected void onResume() {
		super.onResume();

		SurfaceHolder holder = this.surfaceView.getHolder();
		// When the surface already exists, no create or change callback will arrive, so the preview
		// is started directly.
		if (surfaceReady) {
			startPreview(holder);
			// surfaceChanged ignores its format and size arguments, so these values only fill the
			// call.
			surfaceChanged(holder, 0, surfaceView.getWidth(), surfaceView.getHeight());
		} else {
			holder.addCallback(this);
			// SURFACE_TYPE_PUSH_BUFFERS is needed for camera previews on older Android versions
			// and is ignored on newer ones.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	/**
     * SurfaceHolder.Callback実装
     * カメラの初期化処理を行う
     */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {


		// camera is null when openCamera failed, and this dialog can only be closed through OK,
		// which goes to ZXingDismissListener.
		if( camera == null ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setCancelable(false);
			builder.setTitle("エラー");
			builder.setMessage("背面カメラがないため起動できません。");
			builder.setPositiveButton("OK", new ZXingDismissListener(this));
			builder.show();
		} else {

			//プレビューサイズを設定する。プレビューサイズは画面に収まる範囲でなるべく大きなものにする
			Camera.Parameters parameters;
			parameters = camera.getParameters();

			final boolean isPortrait = isPortrait();

			if( isPortrait )
				camera.setDisplayOrientation(90);
			else
				camera.setDisplayOrientation(0);

			List<Camera.Size> previewSizeList = parameters.getSupportedPreviewSizes();
			int sz;
			Camera.Size psize = null;
			// Preview heights are given in landscape, so in portrait they are compared with the
			// screen width. The tallest size not above nh wins: for example, nh 720 with
			// 1920x1080, 1280x720 and 640x480 picks 1280x720.
			int nh = isPortrait ? screenWidth : screenHeight;
			for (sz = 0; sz < previewSizeList.size(); sz++) {
				if (previewSizeList.get(sz).height <= nh)
					if (psize == null || psize.height < previewSizeList.get(sz).height) {
						psize = previewSizeList.get(sz);
					}
			}
			// If every supported size is taller than nh, the first size in the list is used.
			if( psize == null )
				psize = previewSizeList.get(0);
			parameters.setPreviewSize(psize.width,psize.height);
			camera.setParameters(parameters);

			camera.startPreview();
			// Each call with an open camera starts a new autofocus chain and a new scan chain,
			// alongside any chains already running.
			scheduleAutoFocus(500);	// 0.5秒後にオートフォーカスを仕掛ける
			scheduleScan(1000);		// 1秒後にスキャンを仕掛ける

		}

	}

	/**
	 * SurfaceHolder.Callback実装
	 * カメラの初期化処理を行う
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// This guard stops a repeated create from reopening the camera; onResume starts the
		// preview itself when the surface is already ready.
		if (!surfaceReady) {
			surfaceReady = true;
			startPreview(holder);
		}

	}

	/**
	 * SurfaceHolder.Callback実装
	 * SurfaceViewのcreate完了フラグを下ろす
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the flag makes the next onResume register the holder callback again instead of
		// starting the preview directly.
		surfaceReady = false;
	}

}
