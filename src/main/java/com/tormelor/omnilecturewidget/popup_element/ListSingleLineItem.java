/*
 * Builds one list row in code on a FrameLayout: an optional left icon, the text and an optional
 * right icon, placed by margins across a fixed width of Lib.intRatio(true, 539). Icons are decoded
 * from resources and rescaled through Lib.intRatio, and their widths push the text inward. Touch
 * listeners on each part record which one was touched last, so a click handler can ask
 * getSelectedSubitem what the user hit. setTag and getTag use a private record field, and
 * showSelector toggles a highlight background.
 */
package com.tormelor.omnilecturewidget.popup_element;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormelor.omnilecturewidget.util.Lib;

public class ListSingleLineItem extends FrameLayout {
	private Bitmap leftIcon;
	private Bitmap rightIcon;
	/**
	 * Starts as an unscaled base and is replaced by its scaled value in the constructor; it
	 * becomes the text height when there is no left icon.
	 */
	private int defaultIconHeight = 33;
	/**
	 * Each offset holds the space an icon takes plus a gap, and is subtracted from the text width.
	 */
	private int textLeftOffset = 0;
	private int textRightOffset = 0;
	private String itemText;
	private String itemValue;

	private Object record;
	public enum SubItemType { NONE, LEFT_ICON, ITEM_TEXT, RIGHT_ICON };
	private SubItemType selectedSubItem = SubItemType.NONE;
	/**
	 * Computed during field initialisation, before the constructor body runs, so the icons and
	 * text can use it.
	 */
	private int listWidth = Lib.intRatio(true, 539);

	/**
	 * A negative resource id means no icon on that side.
	 */
	public ListSingleLineItem(Context context, int leftIconResID, String itemText, int rightIconResID) {
		super(context);

		defaultIconHeight = Lib.intRatio(false, defaultIconHeight);

		if (leftIconResID >= 0) {
			leftIcon = BitmapFactory.decodeResource(context.getResources(), leftIconResID);
			// Width and height are rescaled separately through Lib.intRatio (true for width, false
			// for height), and the ImageView is sized to the result.
			leftIcon = Bitmap.createScaledBitmap(leftIcon,
					Lib.intRatio(true, leftIcon.getWidth()),
					Lib.intRatio(false, leftIcon.getHeight()),
					true);
			ImageView leftIconIV = new ImageView(context);
			FrameLayout.LayoutParams leftIconLP = new FrameLayout.LayoutParams(leftIcon.getWidth(), leftIcon.getHeight());
			leftIconLP.setMargins(0, Lib.intRatio(true, 5), 0, Lib.intRatio(true, 5));
			leftIconIV.setLayoutParams(leftIconLP);
			leftIconIV.setImageBitmap(leftIcon);
			leftIconIV.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					selectedSubItem = SubItemType.LEFT_ICON;
					// Returning false leaves the touch unconsumed, so normal touch handling
					// continues after the part is recorded.
					return false;
				}
			});
			addView(leftIconIV);
			textLeftOffset = leftIcon.getWidth() + Lib.intRatio(true, 10);
		}

		if (rightIconResID >= 0) {
			rightIcon = BitmapFactory.decodeResource(context.getResources(), rightIconResID);
			rightIcon = Bitmap.createScaledBitmap(rightIcon,
					Lib.intRatio(true, rightIcon.getWidth()),
					Lib.intRatio(false, rightIcon.getHeight()),
					true);
			ImageView rightIconIV = new ImageView(context);
			FrameLayout.LayoutParams rightIconLP = new FrameLayout.LayoutParams(rightIcon.getWidth(), rightIcon.getHeight());
			// A left margin of listWidth minus the icon width puts the icon flush with the right
			// edge of the row.
			rightIconLP.setMargins(listWidth - rightIcon.getWidth(), Lib.intRatio(true, 5), 0, Lib.intRatio(true, 5));
			rightIconIV.setLayoutParams(rightIconLP);
			rightIconIV.setImageBitmap(rightIcon);
			rightIconIV.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					selectedSubItem = SubItemType.RIGHT_ICON;
					return false;
				}
			});
			addView(rightIconIV);
			textRightOffset = rightIcon.getWidth() + Lib.intRatio(true, 10);

		}

		this.itemText = itemText;
		TextView itemTextView = new TextView(context);
		// The text gets the width left between the icons: for example, a 539 px row with 50 px
		// offsets on both sides leaves 439 px. Its height matches the left icon when there is one,
		// and the scaled default otherwise.
		FrameLayout.LayoutParams itemTextLP = new LayoutParams(listWidth - (textLeftOffset + textRightOffset), leftIconResID < 0 ? defaultIconHeight : leftIcon.getHeight());
		itemTextLP.setMargins(textLeftOffset, Lib.intRatio(true, 5), 0, Lib.intRatio(true, 5));
		itemTextView.setLayoutParams(itemTextLP);
		itemTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Lib.intRatio(true, 20));
		itemTextView.setTextColor(Color.BLACK);
		itemTextView.setText(itemText);
		itemTextView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				selectedSubItem = SubItemType.ITEM_TEXT;
				return false;
			}
		});
		addView(itemTextView);
	}

	private ListSingleLineItem getThisItem() {
		return this;
	}

	@Override
	public void setTag(Object record) {
		this.record = record;
	}

	@Override
	public Object getTag() {
		return record;
	}

	public SubItemType getSelectedSubitem() {
		return selectedSubItem;
	}

	public String getItemText() {
		return itemText;
	}

	public void setItemValue(String itemValue) {
		this.itemValue = itemValue;
	}

	public String getItemValue() {
		return itemValue;
	}

	public void showSelector(boolean show) {
		if (show) {
			// The 0x55 alpha gives a translucent green highlight; the else branch makes the
			// background fully transparent.
			setBackgroundColor(0x5500ff00);
		} else {
			setBackgroundColor(0x00000000);
		}
	}
}
