/*
 * A Button skinned with the btn_popup images for its normal and pressed states, with white or
 * caller-chosen text. The two shorter constructors size it from the static base size through
 * Lib.intRatio. The six-argument one uses the given width and height directly and also writes them
 * into the static fields. Because those fields are shared, that write changes the size later
 * buttons get from the other constructors and what the getters return.
 */
package com.tormelor.omnilecturewidget.popup_element;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.FrameLayout;

import com.tormelor.omnilecturewidget.R;
import com.tormelor.omnilecturewidget.util.Lib;

public class PopupButton extends Button {
	/**
	 * Static and mutable: shared by all instances, and read by the first two constructors and by
	 * the getters.
	 */
	private static int btnWidth = 106;
	private static int btnHeight = 41;

	public PopupButton(Context context, String btnText) {
		super(context);

		setLayoutParams(new FrameLayout.LayoutParams(Lib.intRatio(true, btnWidth), Lib.intRatio(false, btnHeight)));
		StateListDrawable btnSLD = new StateListDrawable();
		btnSLD.addState(new int[]{-android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.btn_popup));
		btnSLD.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.btn_popup_select));
		setBackgroundDrawable(btnSLD);
		setText(btnText);
		// Bottom-only padding lifts the label slightly above the vertical centre.
		setPadding(0, 0, 0, Lib.intRatio(false, 5));
		setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(false, 20));
		setTextColor(Color.WHITE);
	}
	
	public PopupButton(Context context, String btnText, int btnColor, float textSize) {
		super(context);

		setLayoutParams(new FrameLayout.LayoutParams(Lib.intRatio(true, btnWidth), Lib.intRatio(false, btnHeight)));
		StateListDrawable btnSLD = new StateListDrawable();
		btnSLD.addState(new int[]{-android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.btn_popup));
		btnSLD.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.btn_popup_select));
		setBackgroundDrawable(btnSLD);
		setText(btnText);
		setPadding(0, 0, 0, Lib.intRatio(false, 5));
		// Text size is read as raw pixels, so callers pass a value that is already scaled.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		setTextColor(btnColor);
	}
	public PopupButton(Context context, String btnText, int btnColor, float textSize, int width, int height) {
		super(context);

		// Updates the shared size that getBtnWidth and getBtnHeight report afterwards.
		btnWidth = width;
		btnHeight = height;

		setLayoutParams(new FrameLayout.LayoutParams(width, height));
		StateListDrawable btnSLD = new StateListDrawable();
		btnSLD.addState(new int[]{-android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.btn_popup));
		btnSLD.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.btn_popup_select));
		setBackgroundDrawable(btnSLD);
		setText(btnText);
		setPadding(0, 0, 0, Lib.intRatio(false, 5));
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		setTextColor(btnColor);
	}
	public static int getBtnWidth() {
		return btnWidth;
	}

	public static int getBtnHeight() {
		return btnHeight;
	}

	@Override
	@SuppressLint("NewApi")
	public void setEnabled(boolean enabled){
		super.setEnabled(enabled);
		if (enabled) {
			setAlpha(1.0f);
		}  else {
			setAlpha(0.4f);

		}
	}
}
