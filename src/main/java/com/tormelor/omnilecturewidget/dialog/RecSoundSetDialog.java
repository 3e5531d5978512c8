/*
 * Builds a full-screen, title-less popup where the user picks a recording sample rate, bits per
 * sample and channel count in three horizontal radio groups, and reports the choice to an
 * OnRecSoundSetListener. The constructor stores the incoming values in fields and then calls
 * initLayout. initLayout creates every view in code, places each one by top and left margins
 * inside one FrameLayout, and pre-checks the button that matches each stored value. The OK handler
 * maps each group's checked button back to a value, overwrites the fields, passes them to
 * onCompleted and dismisses. Cancel calls onCanceled and dismisses.
 */
package com.tormelor.omnilecturewidget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tormelor.omnilecturewidget.R;
import com.tormelor.omnilecturewidget.util.Lib;

import tormelor.android.omninoteengine.db.RecordSettingData;

/**
 * 녹음 설정 Dialog
 */
public class RecSoundSetDialog extends Dialog{
	/**
	 * Context used to create every child view and to load the drawables for the popup, the radio
	 * buttons and the OK and Cancel buttons.
	 */
	private Context mContext;
	/**
	 * Receives the result; both button handlers call it without a null check, so it must be set
	 * before the user taps OK or Cancel.
	 */
	private OnRecSoundSetListener onRecSoundSetListener;

	/**
	 * Starts as the caller's rate and is replaced by the selected rate when OK is tapped; it is
	 * pre-checked only if it equals an entry of RecordSettingData.SAMPLE_RATES.
	 */
	private int mSampleRate;
	/**
	 * Expected as 1 or 2, because it is used as a one-based index into the Mono and Stereo
	 * buttons.
	 */
	private short mChannel;		// mono, stereo
	/**
	 * Bits per sample, expected as 8 or 16 to match the two buttons built in initLayout.
	 */
	private short mBitSamples;
	
	/**
	 * Dialog 초기화
	 * @param context
	 */
	public RecSoundSetDialog(Context context, int sampleRate, short channel, short bitSamples) {
		super(context);
		mContext = context;
		
		mSampleRate = sampleRate;
		mChannel = channel;
		mBitSamples = bitSamples;

		// Runs after the fields are stored, because initLayout reads them to choose the initial
		// radio selections.
		initLayout();
	}
	
	/**
	 * Call this before the dialog can be clicked; otherwise onCompleted or onCanceled is invoked
	 * on a null reference.
	 */
	public void setOnRecSoundSetListener(OnRecSoundSetListener onRecSoundSetListener) {
		this.onRecSoundSetListener = onRecSoundSetListener;
	}
	
	/**
	 * Dialog 레이아웃 설정
	 */
	private void initLayout() {
		// These four values already pass through Lib.intRatio, so later offsets add them directly;
		// radioGroupWidth is also split among the buttons of each group.
		int radioGroupWidth = Lib.intRatio(true, 450);
		int startPosY = Lib.intRatio(false, 100);
		int vSpacingItem = Lib.intRatio(false, 130);
		int vSpacingSubItem = Lib.intRatio(false, 50);

		// Raw design values from here on pass through Lib.intRatio where they are used, with true
		// for widths and horizontal margins and false for heights and vertical margins.
		int titleH = 80;
		int titleMT = 20;
		
		int subTitleW = 300;
		int subTitleH = 50;
		
		int radioGroupH = 50;
		int radioGroupML = 50 + 20;

		int btnW = 106;
		int btnH = 41;
		int btnMOkL = 129;
		int btnMCancelL = 315;

		// The transparent window background leaves only the popup drawable of the base frame
		// visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Touching outside, like pressing back, dismisses the dialog without calling onCanceled,
		// so the listener hears nothing in those cases.
		setCanceledOnTouchOutside(true);
		// Must run before setContentView below, because a window feature requested after content
		// is set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// 기본 프레임
		final FrameLayout baseFrame = new FrameLayout(mContext);
		baseFrame.setBackgroundResource(R.drawable.popup);
		FrameLayout.LayoutParams baseFrameLP = new FrameLayout.LayoutParams(
				Lib.intRatio(true, 550), Lib.intRatio(false, 600));
		setContentView(baseFrame, baseFrameLP);

		// ** Title textview **
		TextView titleTextview = new TextView(mContext);
		FrameLayout.LayoutParams titleTextviewLP = new FrameLayout.LayoutParams(
				Lib.intRatio(true, 550), Lib.intRatio(false, titleH));
		titleTextviewLP.setMargins(0, Lib.intRatio(false, titleMT), 0, 0);
		titleTextview.setLayoutParams(titleTextviewLP);
		titleTextview.setText("Record settings");
		titleTextview.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(true, 28));
		titleTextview.setTextColor(Color.BLACK);
		titleTextview.setGravity(Gravity.CENTER);
		baseFrame.addView(titleTextview);

		// ** Sub Title textview : Sample Rate
		TextView sampleRateTitle = new TextView(mContext);
		FrameLayout.LayoutParams sampleRateTitleLP = new FrameLayout.LayoutParams(
				Lib.intRatio(true, subTitleW), Lib.intRatio(false, subTitleH));
		// Rows are stacked by top margin: this title sits at startPosY with its radio group one
		// vSpacingSubItem lower, and each later row adds one vSpacingItem.
		sampleRateTitleLP.setMargins(Lib.intRatio(true, 50), startPosY, 0, 0);
		sampleRateTitle.setLayoutParams(sampleRateTitleLP);
		sampleRateTitle.setText("■ Sample rate :");
		sampleRateTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(true, 23));
		sampleRateTitle.setTextColor(Color.BLACK);
		sampleRateTitle.setGravity(Gravity.CENTER_VERTICAL);
		baseFrame.addView(sampleRateTitle);
		
		final RadioGroup sampleRateGroup = new RadioGroup(mContext);
		FrameLayout.LayoutParams sampleRateGroupLP = new FrameLayout.LayoutParams(
				radioGroupWidth, Lib.intRatio(false, radioGroupH));
		sampleRateGroupLP.setMargins(Lib.intRatio(true, radioGroupML), startPosY + vSpacingSubItem, 0, 0);
		sampleRateGroup.setLayoutParams(sampleRateGroupLP);
		sampleRateGroup.setOrientation(LinearLayout.HORIZONTAL);
		
		// Set Sample Rate RadioButton
		for(int id = 0; id < RecordSettingData.SAMPLE_RATES.length; ++id) {
			RadioButton radioBtn = new RadioButton(mContext);
			StateListDrawable radioBtnSLD = new StateListDrawable();
			// The leading drawable switches between the plain and the selected radio image
			// according to the checked state.
			radioBtnSLD.addState(new int[] { -android.R.attr.state_checked }, mContext.getResources().getDrawable(R.drawable.radio_button));
			radioBtnSLD.addState(new int[] { android.R.attr.state_checked }, mContext.getResources().getDrawable(R.drawable.radio_button_sel));
			// setCompoundDrawables draws with the drawable's current bounds, so they are set here
			// explicitly, scaled from the intrinsic size.
			radioBtnSLD.setBounds(0, 0, Lib.intRatio(true, radioBtnSLD.getIntrinsicWidth()), Lib.intRatio(true, radioBtnSLD.getIntrinsicHeight()));
			radioBtn.setBackgroundColor(Color.TRANSPARENT);
			// A transparent button drawable hides the platform radio circle, so the compound
			// drawable is the only indicator.
			radioBtn.setButtonDrawable(new PaintDrawable(Color.TRANSPARENT));
			radioBtn.setCompoundDrawablePadding(10);
			radioBtn.setCompoundDrawables(radioBtnSLD, null, null, null);
			radioBtn.setPadding(Lib.intRatio(true, 0), 0, 0, 0);
			radioBtn.setGravity(Gravity.CENTER_VERTICAL);
			radioBtn.setText(String.valueOf( RecordSettingData.SAMPLE_RATES[id] ));
			radioBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(true, 20));
			// Each button gets an equal share of the group width; with three rates, each would get
			// one third.
			radioBtn.setMinWidth(radioGroupWidth / RecordSettingData.SAMPLE_RATES.length);
			radioBtn.setMaxWidth(radioGroupWidth / RecordSettingData.SAMPLE_RATES.length);
			radioBtn.setTextColor(Color.BLACK);
			sampleRateGroup.addView(radioBtn);
		}
		
		// Set Param
		for(int i = 0; i < RecordSettingData.SAMPLE_RATES.length; ++i) {
			if( RecordSettingData.SAMPLE_RATES[i] == mSampleRate ) {
				// Works after addView because RadioGroup gives a generated id to each child that
				// is added without one.
				sampleRateGroup.check(sampleRateGroup.getChildAt(i).getId());
				break;
			}
		}
		
		baseFrame.addView(sampleRateGroup);

		
		//////////////////////////////////////////////////////////////////////////////////////////
		
		// ** Sub Title textview : Bits per sample
		TextView bitSampleTitle = new TextView(mContext);
		FrameLayout.LayoutParams bitSampleTitleLP = new FrameLayout.LayoutParams(
				Lib.intRatio(true, subTitleW), Lib.intRatio(false, subTitleH));
		bitSampleTitleLP.setMargins(Lib.intRatio(true, 50), startPosY + vSpacingItem, 0, 0);
		bitSampleTitle.setLayoutParams(bitSampleTitleLP);
		bitSampleTitle.setText("■ Bits per sample :");
		bitSampleTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(true, 23));
		bitSampleTitle.setTextColor(Color.BLACK);
		bitSampleTitle.setGravity(Gravity.CENTER_VERTICAL);
		baseFrame.addView(bitSampleTitle);
		
		final RadioGroup bitSampleGroup = new RadioGroup(mContext);
		FrameLayout.LayoutParams bitSampleGroupLP = new FrameLayout.LayoutParams(
				radioGroupWidth, Lib.intRatio(false, radioGroupH));
		bitSampleGroupLP.setMargins(Lib.intRatio(true, radioGroupML), startPosY + vSpacingItem + vSpacingSubItem, 0, 0);
		bitSampleGroup.setLayoutParams(bitSampleGroupLP);
		bitSampleGroup.setOrientation(LinearLayout.HORIZONTAL);

		// Set Bits per sample RadioButton
		for(int id = 0; id < 2; ++id) {
			RadioButton radioBtn = new RadioButton(mContext);
			StateListDrawable radioBtnSLD = new StateListDrawable();
			radioBtnSLD.addState(new int[] { -android.R.attr.state_checked }, mContext.getResources().getDrawable(R.drawable.radio_button));
			radioBtnSLD.addState(new int[] { android.R.attr.state_checked }, mContext.getResources().getDrawable(R.drawable.radio_button_sel));
			radioBtnSLD.setBounds(0, 0, Lib.intRatio(true, radioBtnSLD.getIntrinsicWidth()), Lib.intRatio(true, radioBtnSLD.getIntrinsicHeight()));
			radioBtn.setBackgroundColor(Color.TRANSPARENT);
			radioBtn.setButtonDrawable(new PaintDrawable(Color.TRANSPARENT));
			radioBtn.setCompoundDrawablePadding(10);
			radioBtn.setCompoundDrawables(radioBtnSLD, null, null, null);
			radioBtn.setPadding(Lib.intRatio(true, 0), 0, 0, 0);
			radioBtn.setGravity(Gravity.CENTER_VERTICAL);
			radioBtn.setText( (id +1) * 8 + " bits");
			radioBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(true, 20));
			// With only two buttons in the group, each is allowed between a third and a half of
			// its width.
			radioBtn.setMinWidth(radioGroupWidth / 3);
			radioBtn.setMaxWidth(radioGroupWidth / 2);
			radioBtn.setTextColor(Color.BLACK);
			bitSampleGroup.addView(radioBtn);
		}
		
		// Set Param
		bitSampleGroup.check(bitSampleGroup.getChildAt( (mBitSamples /8) -1 ).getId());

		baseFrame.addView(bitSampleGroup);
		
		//////////////////////////////////////////////////////////////////////////////////////

		// ** Sub Title textview : Channel
		TextView channelTitle = new TextView(mContext);
		FrameLayout.LayoutParams channelTitleLP = new FrameLayout.LayoutParams(
				Lib.intRatio(true, 300), Lib.intRatio(false, 50));
		// Third row, two vSpacingItem steps below the first; the literal 300 and 50 are the same
		// as subTitleW and subTitleH.
		channelTitleLP.setMargins(Lib.intRatio(true, 50), vSpacingItem * 2 + startPosY, 0, 0);
		channelTitle.setLayoutParams(channelTitleLP);
		channelTitle.setText("■ Channel :");
		channelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(true, 23));
		channelTitle.setTextColor(Color.BLACK);
		channelTitle.setGravity(Gravity.CENTER_VERTICAL);
		baseFrame.addView(channelTitle);

		final RadioGroup channelGroup = new RadioGroup(mContext);
		FrameLayout.LayoutParams channelGroupLP = new FrameLayout.LayoutParams(
				radioGroupWidth, Lib.intRatio(false, radioGroupH));
		channelGroupLP.setMargins(Lib.intRatio(true, radioGroupML), vSpacingItem * 2 + startPosY + vSpacingSubItem, 0, 0);
		channelGroup.setLayoutParams(channelGroupLP);
		channelGroup.setOrientation(LinearLayout.HORIZONTAL);
		
		// Array order fixes the channel values: index 0 is Mono (1) and index 1 is Stereo (2).
		final String[] channelText = { "Mono", "Stereo" };
		
		// Set Channel RadioButton
		for(int id = 0; id < channelText.length; ++id) {
			RadioButton radioBtn = new RadioButton(mContext);
			StateListDrawable radioBtnSLD = new StateListDrawable();
			radioBtnSLD.addState(new int[] { -android.R.attr.state_checked }, mContext.getResources().getDrawable(R.drawable.radio_button));
			radioBtnSLD.addState(new int[] { android.R.attr.state_checked }, mContext.getResources().getDrawable(R.drawable.radio_button_sel));
			radioBtnSLD.setBounds(0, 0, Lib.intRatio(true, radioBtnSLD.getIntrinsicWidth()), Lib.intRatio(true, radioBtnSLD.getIntrinsicHeight()));
			radioBtn.setBackgroundColor(Color.TRANSPARENT);
			radioBtn.setButtonDrawable(new PaintDrawable(Color.TRANSPARENT));
			radioBtn.setCompoundDrawablePadding(10);
			radioBtn.setCompoundDrawables(radioBtnSLD, null, null, null);
			radioBtn.setPadding(Lib.intRatio(true, 0), 0, 0, 0);
			radioBtn.setGravity(Gravity.CENTER_VERTICAL);
			radioBtn.setText(channelText[id]);
			radioBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(true, 20));
			radioBtn.setMinWidth(radioGroupWidth / 3);
			radioBtn.setMaxWidth(radioGroupWidth / 2);
			radioBtn.setTextColor(Color.BLACK);
			channelGroup.addView(radioBtn);
		}
		
		// Set Param
		channelGroup.check(channelGroup.getChildAt((mChannel -1)).getId());
		
		baseFrame.addView(channelGroup);
		
		//////////////////////////////////////////////////////////////////////////////////////
		
		// ** OK Button
		Button okBtn = new Button(mContext);
		StateListDrawable okBtnListDrawable = new StateListDrawable();
		okBtnListDrawable.addState(new int[] { -android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.btn_popup_ok));
		okBtnListDrawable.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.btn_popup_ok_select));
		okBtn.setBackgroundDrawable(okBtnListDrawable);
		// TOP | LEFT gravity makes leftMargin and topMargin absolute offsets inside the frame.
		FrameLayout.LayoutParams okBtnLP = new FrameLayout.LayoutParams(Lib.intRatio(true, btnW), Lib.intRatio(false, btnH), Gravity.TOP | Gravity.LEFT);
		okBtnLP.leftMargin = Lib.intRatio(true, btnMOkL);
		// Both buttons share this top, which is two vSpacingSubItem steps below the top of the
		// channel group.
		okBtnLP.topMargin = vSpacingItem * 2 + startPosY + vSpacingSubItem * 3;
		okBtn.setLayoutParams(okBtnLP);
		okBtn.setPadding(0, 0, 0, 0);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				{
					// Finds the checked child by comparing ids and uses its index into
					// SAMPLE_RATES; if nothing is checked, no id matches and mSampleRate keeps its
					// old value.
					int id = sampleRateGroup.getCheckedRadioButtonId();
					int loopCount = sampleRateGroup.getChildCount();
	
					for (int i = 0; i < loopCount; i++) 
					{
						if (id == sampleRateGroup.getChildAt(i).getId()) 
						{
							mSampleRate = RecordSettingData.SAMPLE_RATES[i];
							break;
						}
					}
				}
				
				{
					int id = bitSampleGroup.getCheckedRadioButtonId();
					int loopCount = bitSampleGroup.getChildCount();
	
					for (int i = 0; i < loopCount; i++) 
					{
						if (id == bitSampleGroup.getChildAt(i).getId()) 
						{
							// Index 1 gives (1 + 1) * 8 = 16, which mirrors the button labels.
							mBitSamples = (short) ((i + 1) * 8);
							break;
						}
					}
				}
				
				{
					int id = channelGroup.getCheckedRadioButtonId();
					int loopCount = channelGroup.getChildCount();
	
					for (int i = 0; i < loopCount; i++) 
					{
						if (id == channelGroup.getChildAt(i).getId()) 
						{
							// Index 0 gives 1 (Mono) and index 1 gives 2 (Stereo).
							mChannel = (short) (i + 1);
							break;
						}
					}
				}
								
				// Reports the field values as they stand after the three scans, then closes the
				// dialog.
				onRecSoundSetListener.onCompleted(mSampleRate, mChannel, mBitSamples);
				dismiss();
			}
		});
		baseFrame.addView(okBtn);
		
		// ** Cancel button
		Button cancelBtn = new Button(mContext);
		StateListDrawable cancelBtnListDrawable = new StateListDrawable();
		cancelBtnListDrawable.addState(new int[] { -android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.btn_popup_cancel));
		cancelBtnListDrawable.addState(new int[] { android.R.attr.state_pressed }, mContext.getResources().getDrawable(R.drawable.btn_popup_cancel_select));
		cancelBtn.setBackgroundDrawable(cancelBtnListDrawable);
		FrameLayout.LayoutParams cancelBtnLP = new FrameLayout.LayoutParams(Lib.intRatio(true, btnW), Lib.intRatio(false, btnH), Gravity.TOP | Gravity.LEFT);
		cancelBtnLP.leftMargin = Lib.intRatio(true, btnMCancelL);
		cancelBtnLP.topMargin = vSpacingItem * 2 + startPosY + vSpacingSubItem * 3;
		cancelBtn.setLayoutParams(cancelBtnLP);
		cancelBtn.setPadding(0, 0, 0, 0);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike an outside touch or the back key, the Cancel button notifies the listener
				// before dismissing.
				onRecSoundSetListener.onCanceled();
				dismiss();
			}
		});
		baseFrame.addView(cancelBtn);

	}
	
	// 녹음 설정 완료 이벤트 리스너
	public interface OnRecSoundSetListener {
		public void onCanceled();
		/**
		 * From the OK handler, channel is 1 or 2 and bitSamples is 8 or 16, while sampleRate is
		 * the checked rate or the initial value if no rate was checked.
		 */
		public void onCompleted(int sampleRate, short channel, short bitSamples);
	}
}
