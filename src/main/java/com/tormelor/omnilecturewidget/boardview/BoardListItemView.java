/*
 * Draws one row of a board list as a custom View: a check box shown only in edit mode, an icon
 * chosen by item type, and a single-line label drawn through an offscreen TextView. The
 * constructor keeps its own copy of the item data, scales the spacing values with Lib.intRatio,
 * then calls initLayout and initIcons. Those two calls set the label rect and the icon rects.
 * setEditMode moves the type icon and label rects when the mode changes. updateData compares
 * incoming data with the stored copy to decide whether to redraw. checkSelectedElement hit-tests a
 * touch point against the same rects that onDraw paints into.
 */
package com.tormelor.omnilecturewidget.boardview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tormelor.omnilecturewidget.R;
import com.tormelor.omnilecturewidget.util.Lib;

import tormelor.android.omninoteengine.db.BitmapCache;

public class BoardListItemView extends View {
	private Context context;
	
	/**
	 * ITEM_SPACING and H_MARGIN hold base values that the constructor replaces once with scaled
	 * ones, so every layout computation uses the scaled values.
	 */
	private int ITEM_SPACING = 20;
	private int H_MARGIN = 30;
	
	private int viewWidth = 0;
	private int viewHeight = 0;
	
	private TextView labelTextView;
	private FrameLayout.LayoutParams labelTextViewLP;
	
	/**
	 * Private copy that updateData compares new data against; initIcons reads its type and count.
	 */
	private BoardItemData itemData;
	
	private boolean isEditMode = false;
	private boolean isChecked = false;
	
	private Bitmap checkBoxBitmap;
	private Bitmap uncheckBoxBitmap;
	private Bitmap itemTypeBitmap;
	
	private Rect checkBoxIconAreaRect = new Rect();
	private Rect itemTypeIconAreaRect = new Rect();

	private Rect labelTextAreaRect = new Rect();
	
	private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private int itemIndex = -1;
	
	public enum LIST_ITEM_ELEMENT {
		NONE,
		CHECK_BOX,
		TYPE_ICON,
		LABEL_TEXT,
		
	}
	
	public BoardListItemView(Context context, int itemIndex, BoardItemData itemData, int width, int height) {
		super(context);
		
		this.context = context;
		this.itemIndex = itemIndex;
		// A new BoardItemData is built from the argument, so later comparisons use state this view
		// holds itself.
		this.itemData = new BoardItemData(itemData);
		this.viewWidth = width;
		this.viewHeight = height;
		
		// Scaling must happen before initLayout and initIcons, because both read these margins.
		ITEM_SPACING = Lib.intRatio(true, ITEM_SPACING);
		H_MARGIN = Lib.intRatio(true, H_MARGIN);
		
		initLayout();
		initIcons();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is fixed at construction; the parent's measure specs are ignored.
		setMeasuredDimension(viewWidth, viewHeight);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Draw the check box icon
		if(isEditMode == true) {
			if(isChecked == false) {
				int x = 0, y = 0;
				// Centres the bitmap inside its slot; e.g. a slot 60 wide at left 30 with a
				// 40-wide bitmap gives x = 30 + 10 = 40.
				x = checkBoxIconAreaRect.left + (checkBoxIconAreaRect.width() - uncheckBoxBitmap.getWidth()) / 2; 
				y = checkBoxIconAreaRect.top + (checkBoxIconAreaRect.height() - uncheckBoxBitmap.getHeight()) / 2; 
				
				canvas.drawBitmap(uncheckBoxBitmap,  x, y, bitmapPaint);
			}
			else {
				int x = 0, y = 0;
				x = checkBoxIconAreaRect.left + (checkBoxIconAreaRect.width() - checkBoxBitmap.getWidth()) / 2; 
				y = checkBoxIconAreaRect.top + (checkBoxIconAreaRect.height() - checkBoxBitmap.getHeight()) / 2; 
				
				canvas.drawBitmap(checkBoxBitmap,  x, y, bitmapPaint);
			}
		}
		
		// Draw the item type icon
		{
			int x = 0, y = 0;
			x = itemTypeIconAreaRect.left + (itemTypeIconAreaRect.width() - itemTypeBitmap.getWidth()) / 2; 
			y = itemTypeIconAreaRect.top + (itemTypeIconAreaRect.height() - itemTypeBitmap.getHeight()) / 2; 
			
			canvas.drawBitmap(itemTypeBitmap,  x, y, bitmapPaint);
		}
		
		// Draw the label text
		if(itemData.itemLabelText != null && itemData.itemLabelText.isEmpty() == false) {
			// labelTextView has no parent, so it is measured and laid out by hand to exactly the
			// label rect. Its drawing cache is then copied onto this canvas at the rect's top-left
			// corner and released.
			labelTextView.setDrawingCacheEnabled(true);
			labelTextView.measure(MeasureSpec.makeMeasureSpec(labelTextAreaRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(labelTextAreaRect.height(), MeasureSpec.EXACTLY));
			labelTextView.layout(0, 0, labelTextView.getMeasuredWidth(), labelTextView.getMeasuredHeight());
			
			canvas.drawBitmap(labelTextView.getDrawingCache(), labelTextAreaRect.left, labelTextAreaRect.top, bitmapPaint);
			
			labelTextView.setDrawingCacheEnabled(false);
		}
		
		super.onDraw(canvas);
	}
	
	/**
	 * Returns true only when the mode actually changes, leaving the caller to invalidate. In edit
	 * mode the type icon is pushed right past the check box; e.g. H_MARGIN 30, check box 40,
	 * spacing 20 puts the icon at 90.
	 */
	public boolean setEditMode(boolean mode) {
		boolean isRedrawNeeded = false;
		
		if(isEditMode != mode) {
			isEditMode = mode;
			isRedrawNeeded = true;

			if(isEditMode == true) {
				int start = H_MARGIN + (checkBoxIconAreaRect.width() + ITEM_SPACING);
				int end = start + itemTypeBitmap.getWidth();
				itemTypeIconAreaRect.set(start, 0, end, viewHeight);
				
				start = end + ITEM_SPACING;
				end = viewWidth - H_MARGIN;
				labelTextAreaRect.set(start, 0, end, viewHeight);
			}
			else {
				int start = H_MARGIN;
				int end = start + itemTypeBitmap.getWidth();
				itemTypeIconAreaRect.set(start, 0, end, viewHeight);
				
				start = end + ITEM_SPACING;
				end = viewWidth - H_MARGIN;
				labelTextAreaRect.set(start, 0, end, viewHeight);
			}
			
			// The layout params are rebuilt so the TextView's width matches the recomputed label
			// rect.
			labelTextViewLP = new FrameLayout.LayoutParams(labelTextAreaRect.width(), viewHeight); 
			labelTextView.setLayoutParams(labelTextViewLP);
			
			labelTextView.setText(itemData.itemLabelText);
		}
		
		return isRedrawNeeded;
	}
	
	/**
	 * Only stores the flag; nothing is redrawn until the caller invalidates.
	 */
	public void setItemChecked(boolean checked) {
		isChecked = checked;
	}
	
	public int getItemIndex() {
		return itemIndex;
	}
	
	public void updateData(BoardItemData itemData, boolean isEditMode, boolean isChecked) {
		boolean isRedrawNeeded = false;
		
		// TextUtils.equals treats two nulls as equal, so a label that stays null causes no redraw.
		if(TextUtils.equals(this.itemData.itemLabelText, itemData.itemLabelText) == false) {
			labelTextView.setText(itemData.itemLabelText);
			isRedrawNeeded = true;
		}
		
		if(this.isChecked != isChecked) {
			this.isChecked = isChecked;
			isRedrawNeeded = true;
		}
		
		if(setEditMode(isEditMode) == true) {
			isRedrawNeeded = true;
		}
		
		// innerItemCount is compared because the folder icon differs between empty and non-empty
		// folders.
		boolean isIconChanged = this.itemData.itemType != itemData.itemType
				|| this.itemData.innerItemCount != itemData.innerItemCount;
		
		// The copy is replaced and a redraw is requested only when the text, check state, mode or
		// type icon changed.
		if(isRedrawNeeded == true || isIconChanged == true) {
			// The copy is replaced before initIcons, which reads the new type and count.
			this.itemData = new BoardItemData(itemData);
			if(isIconChanged == true) {
				initIcons();
			}
			invalidate();
		}
	}
	
	public LIST_ITEM_ELEMENT checkSelectedElement(int clickX, int clickY) {
		LIST_ITEM_ELEMENT element = LIST_ITEM_ELEMENT.NONE;
		
		// Outside edit mode the check box rect overlaps the type icon rect, since both start at
		// H_MARGIN. The isEditMode test lets such taps fall through to TYPE_ICON.
		if(isEditMode == true && checkBoxIconAreaRect.contains(clickX, clickY)) {
			element = LIST_ITEM_ELEMENT.CHECK_BOX;
		}
		else if(itemTypeIconAreaRect.contains(clickX, clickY)) {
			element = LIST_ITEM_ELEMENT.TYPE_ICON;
		}
		else if(labelTextAreaRect.contains(clickX, clickY)) {
			element = LIST_ITEM_ELEMENT.LABEL_TEXT;
		}
		else {
			element = LIST_ITEM_ELEMENT.NONE;
		}
		
		return element;
	}

	private void initLayout() {
		labelTextView = new TextView(context);
		// Reserves a square icon slot of viewHeight before the label, so the label spans from
		// H_MARGIN + viewHeight + ITEM_SPACING to viewWidth - H_MARGIN. For example, width 600,
		// height 80, margin 30 and spacing 20 give 130 to 570.
		labelTextAreaRect.set(H_MARGIN + (viewHeight + ITEM_SPACING) * 1, 0, H_MARGIN + (viewHeight + ITEM_SPACING) * 1 + viewWidth - (viewHeight + ITEM_SPACING) * 1 - H_MARGIN * 2, viewHeight);
		// The width matches the label rect computed above, 440 in that example.
		labelTextViewLP = new FrameLayout.LayoutParams(viewWidth - (viewHeight + ITEM_SPACING) * 1 - H_MARGIN * 2, viewHeight); 
		labelTextView.setLayoutParams(labelTextViewLP);
		labelTextView.setGravity(Gravity.CENTER_VERTICAL);
		labelTextView.setSingleLine();
		labelTextView.setPadding(0, 0, 0, 0);
		
		labelTextView.setTextColor(Color.WHITE);
		// The size is given in pixels, scaled from 30 by Lib.intRatio with the false flag.
		labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(false, 30));
		labelTextView.setEllipsize(TextUtils.TruncateAt.END);
		labelTextView.setText(itemData.itemLabelText);
	}
	
	private void initIcons() {
		// Each icon is fetched from BitmapCache by resource name and rescaled only when
		// Lib.intRatio changes its size. The scaled bitmap replaces the field.
		checkBoxBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.boardlist_icon_checked));
		int w = checkBoxBitmap.getWidth(), h = checkBoxBitmap.getHeight();
		int w1 = Lib.intRatio(true, w), h1 = Lib.intRatio(true, h);
		if (w1 != w || h1 != h) {
			checkBoxBitmap = Bitmap.createScaledBitmap(checkBoxBitmap, w1, h1, true);
		}
		
		uncheckBoxBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.boardlist_icon_unchecked));
		w = uncheckBoxBitmap.getWidth();
		h = uncheckBoxBitmap.getHeight();
		w1 = Lib.intRatio(true, w);
		h1 = Lib.intRatio(true, h);
		if (w1 != w || h1 != h) {
			uncheckBoxBitmap = Bitmap.createScaledBitmap(uncheckBoxBitmap, w1, h1, true);
		}
		// The check box slot takes the scaled width of the unchecked bitmap.
		checkBoxIconAreaRect.set(H_MARGIN, 0, H_MARGIN + w1, viewHeight);
				
		if(itemData.itemType == BoardItemData.ITEM_TYPE.FOLDER) {
			// A folder with any inner items gets the full icon; a count of zero or less gets the
			// empty icon.
			if(itemData.innerItemCount > 0) {
				itemTypeBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.boardlist_icon_folder_full));
			}
			else {
				itemTypeBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.boardlist_icon_folder_empty));
			}
		}
		else if(itemData.itemType == BoardItemData.ITEM_TYPE.NOTE) {
			itemTypeBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.boardlist_icon_note_rec));
		}
		else if(itemData.itemType == BoardItemData.ITEM_TYPE.NOTE_BOOK) {
			itemTypeBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.boardlist_icon_note_book));
		}
		w = itemTypeBitmap.getWidth();
		h = itemTypeBitmap.getHeight();
		w1 = Lib.intRatio(true, w);
		h1 = Lib.intRatio(true, h);
		// Places the type icon at the left margin, its non-edit position; setEditMode moves it
		// only when the mode flips.
		itemTypeIconAreaRect.set(H_MARGIN, 0, H_MARGIN + w1, viewHeight);
		
		if (w1 != w || h1 != h) {
			itemTypeBitmap = Bitmap.createScaledBitmap(itemTypeBitmap, w1, h1, true);
		}
	}
	
}
