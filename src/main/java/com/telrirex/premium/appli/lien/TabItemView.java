/*
 * A tab icon view that inflates the custom_tabwidget layout into itself and keeps its imageview
 * for later changes. One constructor shows a drawable resource. The other constructor and
 * setIconBitmaps build a state list that shows one bitmap when the tab is selected or pressed and
 * another bitmap otherwise. setIconSize resizes the image inside its customtablayout parent. Icons
 * are stretched with FIT_XY, and the frame has no padding.
 */
package com.telrirex.premium.appli.lien;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class TabItemView extends FrameLayout {
	
	Context context;
	/**
	 * view holds the inflated layout root and iconView holds the icon image, so the setters reach
	 * both without searching the layout again.
	 */
	View view;  
	ImageView iconView;
	
	/**
	 * 画像リソースからのアイコン
	 * @param context
	 * @param label
	 * @param idResIcon
	 * @param imgSize
	 */
	@SuppressWarnings("deprecation")	
	public TabItemView(final Context context, final String label, final int idResIcon, final int imgSize) {
		super(context);
		this.context = context;
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the layout's views to this frame, and inflate then
		// returns this frame itself.
		View v = li.inflate(R.layout.custom_tabwidget, this);
		ImageView iv = (ImageView)v.findViewById(R.id.imageview);
		iv.setImageResource(idResIcon); 
		// FIT_XY stretches the image to the view's bounds without keeping its aspect ratio.
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		this.setPadding(0, 0, 0, 0);
		view=v;
		iconView=iv;
	}
	
	/**
	 * ICON SIZE
	 * @param width
	 * @param height
	 */
	public void setIconSize(final int width, final int height) {
		// The icon must be a direct child of the customtablayout LinearLayout, since
		// updateViewLayout acts on that layout's own children; width and height are in pixels or
		// are LayoutParams constants.
		LinearLayout linearlayout = (LinearLayout) this.view.findViewById(R.id.customtablayout);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
		linearlayout.updateViewLayout(iconView, layoutParams);		
	}

	/**
	 * 画像PNG FOR ANDROID
	 * @param context
	 * @param label
	 * @param normalicon
	 * @param selectedicon
	 * @param imgSize
	 */
	public TabItemView(final Context context, final String label, final Bitmap normalicon, final Bitmap selectedicon, final int imgSize) {
		super(context);
		this.context = context;
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = li.inflate(R.layout.custom_tabwidget, this);
		ImageView iv = (ImageView)v.findViewById(R.id.imageview);
		
		// A StateListDrawable shows the first state set that matches, so selected is tried before
		// pressed; the last set matches only when the view is neither pressed nor selected.
		StateListDrawable state = new StateListDrawable();
		
		int[] selected={android.R.attr.state_selected};
		BitmapDrawable selectedicondrawable = new BitmapDrawable(context.getResources(), selectedicon);
		state.addState(selected, selectedicondrawable);
		int[] pushed={android.R.attr.state_pressed};
		state.addState(pushed, new BitmapDrawable(context.getResources(), selectedicon));
		int[] others={-android.R.attr.state_pressed, -android.R.attr.state_selected};
		BitmapDrawable normaliconDrawable = new BitmapDrawable(context.getResources(), normalicon);
		state.addState(others, normaliconDrawable);
		
		iv.setImageDrawable(state); 
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		this.setPadding(0, 0, 0, 0);
		view=v;
		iconView=iv;
	}
	
	/**
	 * ICON BITMAP CHANGE. FOR ANDROID
	 * @param context
	 * @param normalicon
	 * @param selectedicon
	 */
	public void setIconBitmaps(Context context, Bitmap normalicon, Bitmap selectedicon) {
		
		// Builds the same three-state drawable as the bitmap constructor and swaps it onto the
		// existing icon; the context argument only supplies resources for the drawables.
		ImageView iv = iconView;
		
		StateListDrawable state = new StateListDrawable();
		
		int[] selected={android.R.attr.state_selected};
		BitmapDrawable selectedicondrawable = new BitmapDrawable(context.getResources(), selectedicon);
		state.addState(selected, selectedicondrawable);
		int[] pushed={android.R.attr.state_pressed};
		state.addState(pushed, new BitmapDrawable(context.getResources(), selectedicon));
		int[] others={-android.R.attr.state_pressed, -android.R.attr.state_selected};
		BitmapDrawable normaliconDrawable = new BitmapDrawable(context.getResources(), normalicon);
		state.addState(others, normaliconDrawable);
		
		iv.setImageDrawable(state);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		this.setPadding(0, 0, 0, 0);
	}
}
