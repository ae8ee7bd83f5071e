/*
 * Shows a full-screen log viewer: a dark header bar with a title image, a close button at the left
 * and a clear button at the right, over a list of entries built from AppController's pendingQueue.
 * onCreate builds the whole view tree in code and calls populateLogs once at the end.
 */
package jp.co.seltazo.html5app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.telrirex.premium.appli.lien.R;

import jp.co.seltazo.html5app.config.AppController;
import jp.lantemex.CroppedImageButton;

import java.util.ArrayList;
import java.util.List;

public class ConsoleActivity extends Activity {
	ListView logList;
	Activity activity;

	AppController appContext;

	private LinearLayout rootLayout;
	private RelativeLayout headerLayout;
	private int headerHeight = 44;

	/**
	 * Rebuilds the whole list on each call by wrapping every queued String in a ConsoleLogEntry
	 * and setting a fresh adapter. An empty or null queue gives an empty list. The first entry
	 * that fails its cast or constructor ends the loop, so that entry and all later ones are left
	 * out.
	 */
	final void populateLogs() {
		List<ConsoleLogEntry> logs = new ArrayList<ConsoleLogEntry>();
		
		if (appContext.pendingQueue != null && appContext.pendingQueue.size() > 0) {
			int l = appContext.pendingQueue.size();
			
			for (int i = 0; i < l; i++) {
				try {
					logs.add(new ConsoleLogEntry(this, (String)appContext.pendingQueue.get(i)));
				} catch (Exception e) {
					break;
				}
			}
		}

		ConsoleLogAdapter adapter = new ConsoleLogAdapter(this,
				getApplicationContext(), logs);
		logList.setAdapter(adapter);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This is called after super.onCreate but before setContentView, the point by which window
		// features must be requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		appContext = AppController.getInstance();
		activity = this;

		rootLayout = new LinearLayout(this);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setBackgroundColor(Color.BLACK);
		rootLayout.setGravity(Gravity.CENTER);

		setContentView(rootLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		headerLayout = new RelativeLayout(this);
		headerLayout.setBackgroundColor(Color.WHITE);
		rootLayout.addView(headerLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		View hBg = new View(this);
		hBg.setBackgroundColor(Color.rgb(52, 54, 63));
		// Positions are in design units, 320 wide for the header title; relativeParams is used for
		// the close button instead.
		headerLayout.addView(hBg, appContext.relativeParamsFloat(0, 0, appContext.baseWidth, headerHeight));

		ImageView hTitle = new ImageView(this);
		hTitle.setImageResource(R.drawable.debug_log_title);
		hTitle.setScaleType(ImageView.ScaleType.FIT_XY);
		headerLayout.addView(hTitle, appContext.relativeParamsFloat((appContext.baseWidth - 320) / 2, 0, 320, headerHeight));

		CroppedImageButton close = new CroppedImageButton(this);
		close.setImageResource(R.drawable.debug_close_btn_set);
		headerLayout.addView(close, appContext.relativeParams(6, 6, 30, 30));
		close.setOnClickListener(new ConsoleCloseListener(this));

		CroppedImageButton eraser = new CroppedImageButton(this);
		eraser.setImageResource(R.drawable.debug_delete_btn_set);
		// The eraser mirrors the close button's 6-unit margin from the right edge: with baseWidth
		// 320 it sits at x 284.
		headerLayout.addView(eraser, appContext.relativeParamsFloat(appContext.baseWidth - 6 - 30, 6, 30, 30));
		eraser.setOnClickListener(new ClearLogClickListener(this));

		logList = new ListView(activity);
		// The list sits below the header inside headerLayout: with baseHeight 480 it starts at y
		// 44 and is 436 tall.
		headerLayout.addView(logList, appContext.relativeParamsFloat(0, headerHeight, appContext.baseWidth, appContext.baseHeight - headerHeight));

		populateLogs();
	}
}
