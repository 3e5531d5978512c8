/*
 * Shows a dimmed popup on a transparent window with one single-line text field, pre-filled with a
 * name and fully selected, plus OK and Cancel buttons. The constructor sets the window attributes
 * and builds the views in initLayout, and the keyboard is requested shortly after the field takes
 * focus. OK passes the entered text, or "noname" when the field is empty, to an
 * OnNameChangedListener and dismisses; Cancel only dismisses.
 */
package com.tormelor.omnilecturewidget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.tormelor.omnilecturewidget.R;
import com.tormelor.omnilecturewidget.util.Lib;

/**
 * 타이틀 변경 다이얼로그
 */
public class RenameDialog extends Dialog {
	private Context context;
	/**
	 * Must be set before OK is tapped, because the OK handler calls it without a null check.
	 */
	private OnNameChangedListener onNameChangedListener;
	/**
	 * Must not be null, because initLayout reads its length to select the whole text.
	 */
	private String nameStr;
	
	/**
	 * 다이얼로그 초기화
	 * @param context
	 */
	public RenameDialog(Context context, String nameStr) {
		super(context);
		
		this.context = context;
		this.nameStr = nameStr;
		
		// dialog 배경 투명화
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Only the dimming strength behind the dialog changes; the other window attributes are
		// written back as read.
		params.dimAmount = 0.6f; // dim 효과 함량 정도
		getWindow().setAttributes(params);
		// The back key dismisses the dialog without any listener call, the same as the Cancel
		// button.
		setCancelable(true);
		
		initLayout();
	}
	
	/**
	 * 다이얼로그 레이아웃 설성
	 */
	private void initLayout() {
		// Design units that pass through Lib.intRatio where used; NAME_FIELD_LEFT stays 0 because
		// CENTER_HORIZONTAL gravity already centres the field and a margin would shift it.
		final int NAME_FIELD_LEFT = 0;
		final int NAME_FIELD_WIDTH = 377;		
		final int NAME_FIELD_TOP = 111;
		final int NAME_FIELD_HEIGHT = 41;
		
		// 다이얼로그 프레임
		FrameLayout dialogFrame = new FrameLayout(context);	
	
		dialogFrame.setBackgroundResource(R.drawable.pl_popup_rename);
		
		FrameLayout.LayoutParams dialogParams = new FrameLayout.LayoutParams(Lib.intRatio(true, 532), Lib.intRatio(false, 284));
		dialogFrame.setLayoutParams(dialogParams);
		setContentView(dialogFrame, dialogParams);
		
		final EditText targetTitleEt = new EditText(context);
		FrameLayout.LayoutParams targetTitleEtParams = new FrameLayout.LayoutParams(Lib.intRatio(true, NAME_FIELD_WIDTH), Lib.intRatio(false, NAME_FIELD_HEIGHT), Gravity.CENTER_HORIZONTAL);
		targetTitleEtParams.leftMargin = Lib.intRatio(true, NAME_FIELD_LEFT);
		targetTitleEtParams.topMargin = Lib.intRatio(false, NAME_FIELD_TOP);
		targetTitleEt.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.edit_box));
		targetTitleEt.setLayoutParams(targetTitleEtParams);
		targetTitleEt.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(true, 20));
		targetTitleEt.setTextColor(0xFF333333);
		targetTitleEt.setSingleLine();
		targetTitleEt.setHint(context.getString(R.string.str_rename_hint));
		targetTitleEt.setPadding(10, 0, 0, 0);
		targetTitleEt.setText(nameStr);
		targetTitleEt.requestFocus();
		// Posted with a 100 ms delay, so the keyboard request runs after the field is in the shown
		// dialog rather than during construction.
		targetTitleEt.postDelayed(new Runnable() {
		    public void run() {
		        InputMethodManager keyboard = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		        keyboard.showSoftInput(targetTitleEt, 0);
		    }
		}, 100);
		// Selects the whole pre-filled name, so typing replaces it.
		targetTitleEt.setSelection(0, nameStr.length());
		dialogFrame.addView(targetTitleEt);		
		
		// OK 버튼
		Button popupBtn = new Button(context);
		StateListDrawable btn1ListDrawable = new StateListDrawable();
		btn1ListDrawable.addState(new int[] { -android.R.attr.state_pressed }, context.getResources().getDrawable(R.drawable.btn_popup_ok));
		btn1ListDrawable.addState(new int[] { android.R.attr.state_pressed }, context.getResources().getDrawable(R.drawable.btn_popup_ok_select));
		popupBtn.setBackgroundDrawable(btn1ListDrawable);
		FrameLayout.LayoutParams popupBtnParams = new FrameLayout.LayoutParams(Lib.intRatio(true, 106), Lib.intRatio(false, 41), Gravity.TOP | Gravity.LEFT);
		popupBtnParams.leftMargin = Lib.intRatio(true, 130);
		popupBtnParams.topMargin = Lib.intRatio(false, 192);
		popupBtn.setLayoutParams(popupBtnParams);
		popupBtn.setPadding(0, 0, 0, 0);
		dialogFrame.addView(popupBtn);
		popupBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String targetTitle;
				String enteredTitle = targetTitleEt.getText().toString();

				// An empty entry becomes "noname"; whitespace-only text is not empty and is passed
				// on unchanged.
				if ( enteredTitle.getBytes().length == 0 )
				{
					targetTitle = "noname";
				}				
				else
				{
					targetTitle = enteredTitle;
				}
				onNameChangedListener.onNameChanged(targetTitle);
				dismiss();
			}
		});
		
		// CANCEL 버튼
		Button popupBtn1 = new Button(context);
		StateListDrawable btn2ListDrawable = new StateListDrawable();
		btn2ListDrawable.addState(new int[] { -android.R.attr.state_pressed }, context.getResources().getDrawable(R.drawable.btn_popup_cancel));
		btn2ListDrawable.addState(new int[] { android.R.attr.state_pressed }, context.getResources().getDrawable(R.drawable.btn_popup_cancel_select));
		popupBtn1.setBackgroundDrawable(btn2ListDrawable);		
		FrameLayout.LayoutParams popupBtn1Params = new FrameLayout.LayoutParams(Lib.intRatio(true, 106), Lib.intRatio(false, 41), Gravity.TOP | Gravity.LEFT);
		popupBtn1Params.leftMargin = Lib.intRatio(true, 296);
		popupBtn1Params.topMargin = Lib.intRatio(false, 192);
		popupBtn1.setLayoutParams(popupBtn1Params);
		popupBtn1.setPadding(0, 0, 0, 0);		
		dialogFrame.addView(popupBtn1);
		popupBtn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is reported here, so the listener only ever receives names confirmed
				// with OK.
				dismiss();
			}
		});
	}
	
	/**
	 * 이름 변경 이벤트 리스너 설정
	 * @param onNameChangedListener
	 */
	public void setOnNameChangedListener(OnNameChangedListener onNameChangedListener) {
		this.onNameChangedListener = onNameChangedListener;
	}
	
	// 이름 변경 이벤트 리스너
	public interface OnNameChangedListener {
		/**
		 * When called from OK, targetName is never empty, because empty input is replaced first.
		 */
		public void onNameChanged(String targetName);
	}
}
