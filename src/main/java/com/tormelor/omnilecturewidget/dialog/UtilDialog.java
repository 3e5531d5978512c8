/*
 * Builds the app's custom popups in code. trashDeleteDialog and oneBtnDialog each make a Dialog
 * whose content is a vertical LinearLayout on the popup drawable, then add an optional title, an
 * optional message and a row of image buttons. showInfoDialog wraps a stock AlertDialog instead.
 * All sizes go through Lib.intRatio and Lib.floatRatio, so they follow whatever scaling Lib
 * applies. Each custom button calls the caller's DialogInterface listener and then dismisses the
 * dialog, and neither custom method returns its dialog, so callers react only through those
 * listeners.
 */
package com.tormelor.omnilecturewidget.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormelor.omnilecturewidget.R;
import com.tormelor.omnilecturewidget.util.Lib;

/**
 * Static helpers only; the class keeps no state between calls.
 */
public class UtilDialog {

	/**
	 * Shows a two-button popup. The title and the text are each left out when null. The left
	 * button reports BUTTON_POSITIVE and the right one BUTTON_NEGATIVE. Both listeners must be
	 * non-null, because each click calls its listener without a check.
	 */
	public static void trashDeleteDialog(Context context, String title, String strText ,DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		
		// The frame is both the visible popup background and the parent of every view added
		// further down.
		LinearLayout dialogFrame = new LinearLayout(context);
		dialogFrame.setBackgroundResource(R.drawable.popup);
		dialogFrame.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams dialogFrameLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		dialogFrame.setLayoutParams(dialogFrameLP);

		final Dialog dialog = new Dialog(context);
		// A transparent window background lets the popup drawable's own shape and edges show in
		// place of the default dialog panel.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Window features must be requested before setContentView, so this line has to stay above
		// it; it removes the default title bar so only the custom frame shows.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		dialog.setCancelable(true);
		dialog.setContentView(dialogFrame, dialogFrameLP);
		// The dialog is shown while the frame is still empty; the views added below go into the
		// live frame and appear on the next layout pass.
		dialog.show();
		
		/* Title */
		if (title != null) {
			TextView titleText = new TextView(context);
			titleText.setText(title);
			titleText.setGravity(Gravity.CENTER);

			titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
					Lib.floatRatio(false, 26));
			LinearLayout.LayoutParams titletextLP = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			titletextLP.setMargins(0, Lib.intRatio(false, 20), 0, 0);
			titleText.setLayoutParams(titletextLP);
			
			dialogFrame.addView(titleText);
		}
		
		
		/* message, width fitted to the text up to the maximum window width */
		if (strText != null) {
			// The same horizontal padding is used on both sides of the message and again in the
			// width calculation below.
			int fix_padding = Lib.intRatio(true, 30);

			TextView strTextView = new TextView(context);
			strTextView.setText(strText);
			strTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
					Lib.floatRatio(false, 20));
			strTextView.setPadding(fix_padding, 0, fix_padding, 0);
			
			// The paint carries the text size set above, so measuring after setTextSize gives the
			// single-line width at the size that will be drawn.
			Paint mPaint = strTextView.getPaint();
			float width = mPaint.measureText(strText);

			int fixedTextViewWidth;
			// Clamps the width so the text plus four paddings fits in Lib.baseMaxWindowWidth. For
			// example, with padding 30 and a maximum of 600, text 200 px wide gives 60 + 200 =
			// 260. Text 550 px wide (120 + 550 > 600) gives 600 - 120 = 480, and the message wraps
			// onto several lines.
			if (fix_padding*4 + width > Lib.baseMaxWindowWidth) {
				fixedTextViewWidth = (Lib.baseMaxWindowWidth - fix_padding*4);
			} else {
				fixedTextViewWidth = fix_padding*2 + Math.round(width);
			}
			
			LinearLayout.LayoutParams strTextViewLP = 
					new LinearLayout.LayoutParams(fixedTextViewWidth, LinearLayout.LayoutParams.WRAP_CONTENT);	
			strTextViewLP.setMargins(0, Lib.intRatio(false, 14), 0, 0);
			strTextView.setLayoutParams(strTextViewLP);
			
			dialogFrame.addView(strTextView);
		}
		
		// Holds the buttons side by side; CENTER gravity keeps the pair centred whatever width the
		// frame ends up with.
		LinearLayout btnLineLayout = new LinearLayout(context);
		btnLineLayout.setOrientation( LinearLayout.HORIZONTAL);
		btnLineLayout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams btnLineLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		btnLineLayoutLP.setMargins(0, Lib.intRatio(false, 20), 0, Lib.intRatio(false, 30));
		btnLineLayout.setLayoutParams(btnLineLayoutLP);
		dialogFrame.addView(btnLineLayout);
		
		/* positive button */
		Button popupBtn = new Button(context);
		StateListDrawable btn1ListDrawable = new StateListDrawable();
		// Shows the normal image while the button is not pressed and the selected image while it
		// is held down.
		btn1ListDrawable.addState(new int[] {-android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.btn_popup_ok));		
		btn1ListDrawable.addState(new int[] { android.R.attr.state_pressed }, context.getResources().getDrawable(R.drawable.btn_popup_ok_select));		
		popupBtn.setBackgroundDrawable(btn1ListDrawable);

		LinearLayout.LayoutParams popupBtnLP = 
				new LinearLayout.LayoutParams( 
						Lib.intRatio(true, 106), Lib.intRatio(false, 41));
		popupBtn.setLayoutParams(popupBtnLP);

		popupBtn.setPadding(0, 0, 0, 0);
		btnLineLayout.addView(popupBtn);

		// The listener runs before dismiss, so it receives a dialog that is still showing; the
		// which argument matches what a standard AlertDialog button would pass.
		popupBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				positiveListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});
		
		/* negative button */
		Button popupBtn1 = new Button(context);
		StateListDrawable btn2ListDrawable = new StateListDrawable();
		btn2ListDrawable.addState(new int[] {-android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.btn_popup_cancel));		
		btn2ListDrawable.addState(new int[] { android.R.attr.state_pressed }, context.getResources().getDrawable(R.drawable.btn_popup_cancel_select));		
		popupBtn1.setBackgroundDrawable(btn2ListDrawable);

		LinearLayout.LayoutParams popupBtn1LP = 
				new LinearLayout.LayoutParams( 
						Lib.intRatio(true, 106), Lib.intRatio(false, 41));
		// This left margin sets the gap between the cancel button and the OK button before it.
		popupBtn1LP.setMargins(Lib.intRatio(true, 70), 0, 0, 0);
		popupBtn1.setLayoutParams(popupBtn1LP);

		popupBtn1.setPadding(0, 0, 0, 0);
		btnLineLayout.addView(popupBtn1);

		popupBtn1.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				negativeListener.onClick(dialog, Dialog.BUTTON_NEGATIVE);
				dialog.dismiss();
			}
		});
		
		//dim 설정
		WindowManager.LayoutParams params =  dialog.getWindow().getAttributes();
		// Dim amount runs from 0 (no dimming) to 1 (fully dark). The window attributes are
		// fetched, changed and written back, because the change takes effect only through
		// setAttributes.
		params.dimAmount  = 0.6f;
		dialog.getWindow().setAttributes(params);
	}

	/**
	 * Same layout as trashDeleteDialog, but with a single OK button that reports BUTTON_POSITIVE;
	 * positiveListener must be non-null.
	 */
	public static void oneBtnDialog(Context context, String title, String msg, DialogInterface.OnClickListener positiveListener) {

		LinearLayout dialogFrame = new LinearLayout(context);
		dialogFrame.setBackgroundResource(R.drawable.popup);
		dialogFrame.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams dialogFrameLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		dialogFrame.setLayoutParams(dialogFrameLP);

		final Dialog dialog = new Dialog(context);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		dialog.setCancelable(true);
		dialog.setContentView(dialogFrame, dialogFrameLP);
		dialog.show();

		/* Title */
		if (title != null) {
			TextView titleText = new TextView(context);
			titleText.setText(title);
			titleText.setGravity(Gravity.CENTER);

			titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					Lib.floatRatio(false, 26));
			LinearLayout.LayoutParams titletextLP = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			titletextLP.setMargins(0, Lib.intRatio(false, 20), 0, 0);
			titleText.setLayoutParams(titletextLP);

			dialogFrame.addView(titleText);
		}

		/* msg */
		if (msg != null) {
			TextView strTextView = new TextView(context);
			strTextView.setText(msg);
			strTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					Lib.floatRatio(false, 20));

			LinearLayout.LayoutParams strTextViewLP =
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
			// Unlike the two-button variant, the message is not measured: it fills the frame
			// width, inset by fixed side margins.
			strTextViewLP.setMargins(Lib.intRatio(true,30), Lib.intRatio(false, 14),
					Lib.intRatio(true,30), 0);
			strTextView.setLayoutParams(strTextViewLP);

			dialogFrame.addView(strTextView);
		}

		LinearLayout btnLineLayout = new LinearLayout(context);
		btnLineLayout.setOrientation(LinearLayout.HORIZONTAL);
		btnLineLayout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams btnLineLayoutLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		btnLineLayoutLP.setMargins(0, Lib.intRatio(false, 20), 0, Lib.intRatio(false, 30));
		btnLineLayout.setLayoutParams(btnLineLayoutLP);
		dialogFrame.addView(btnLineLayout);

		/* positive button */
		Button popupBtn = new Button(context);
		StateListDrawable btn1ListDrawable = new StateListDrawable();
		btn1ListDrawable.addState(new int[] {-android.R.attr.state_pressed}, context.getResources().getDrawable(R.drawable.btn_popup_ok));
		btn1ListDrawable.addState(new int[] {android.R.attr.state_pressed }, context.getResources().getDrawable(R.drawable.btn_popup_ok_select));
		popupBtn.setBackgroundDrawable(btn1ListDrawable);

		LinearLayout.LayoutParams popupBtnLP =
				new LinearLayout.LayoutParams(
						Lib.intRatio(true, 106), Lib.intRatio(false, 41));
		popupBtn.setLayoutParams(popupBtnLP);

		popupBtn.setPadding(0, 0, 0, 0);
		btnLineLayout.addView(popupBtn);

		popupBtn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				positiveListener.onClick(dialog, Dialog.BUTTON_POSITIVE);
				dialog.dismiss();
			}
		});

		//dim 설정
		WindowManager.LayoutParams params =  dialog.getWindow().getAttributes();
		params.dimAmount  = 0.6f;
		dialog.getWindow().setAttributes(params);
	}

	/**
	 * Returns the AlertDialog that is shown, or null when nothing is shown.
	 */
	public static AlertDialog showInfoDialog(Context context, String titleStr, String msgStr) {
		AlertDialog dialog = null;
		// The cast requires an Activity context. When that Activity is finishing, no dialog is
		// built and null is returned.
		if(!((Activity)context).isFinishing()) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
			alertDialog.setCancelable(true);

			if (titleStr != null) {
				alertDialog.setIcon(android.R.drawable.ic_dialog_info);
				alertDialog.setTitle(titleStr);
			}
			alertDialog.setMessage(msgStr);

			// A null listener still closes the dialog, since AlertDialog buttons dismiss it after
			// their click.
			alertDialog.setPositiveButton("OK", null);
			dialog = alertDialog.show();
		}
		return dialog;
	}
}
