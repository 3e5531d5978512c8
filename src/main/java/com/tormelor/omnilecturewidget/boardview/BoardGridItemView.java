/*
 * Draws one board grid cell and maps touches to its parts. A cell shows a type-dependent bitmap
 * and a two-line label beneath it; in edit mode it adds rename, delete, move and convert icons
 * around the bitmap. The constructor fixes the cell and bitmap sizes and loads and scales the
 * icons, then setSpacing lays everything out through calculateDrawPositions. updateData later
 * swaps the label, mode or bitmap in place and redraws only when one of them changed. The label
 * comes from an off-screen TextView that onDraw measures and copies as a bitmap.
 */
package com.tormelor.omnilecturewidget.boardview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tormelor.omnilecturewidget.R;
import com.tormelor.omnilecturewidget.boardview.BoardItemData.ITEM_TYPE;
import com.tormelor.omnilecturewidget.util.Lib;

import tormelor.android.omninoteengine.db.BitmapCache;

public class BoardGridItemView extends View {
	public enum GRID_ITEM_ELEMENT {
		NONE, RENAME, DELETE, MOVE, ITEM_BMP, ITEM_LABEL, CONVERT, CHECK_BOX
	};

	private Context context = null;

	private int viewWidth = 0;
	private int viewHeight = 0;
	private int labelTextAreaWidth = 0;
	private int labelTextAreaHeight = 0;

	private int leftSpace = 0;
	private int topSpace = 0;
	private int rightSpace = 0;
	private int bottomSpace = 0;

	// draw positions and size of bitmap and label
	private int topSpaceOnLabel = 0;
	/**
	 * Scaled size the item bitmap is drawn at, set once in the constructor and kept for every
	 * later bitmap.
	 */
	private int itemBitmapWidth = 0;
	private int itemBitmapHeight = 0;
	private int itemBitmapPosX = 0;
	private int itemBitmapPosY = 0;
	private int labelTextPosX = 0;
	private int labelTextPosY = 0;
	
	/**
	 * Icon rectangles start at the origin with the scaled icon size; calculateDrawPositions later
	 * moves them to the corners, the bitmap centre and above the label.
	 */
	private Rect deleteIconRect = null;		// UP RIGHT
	private Rect editIconRect = null;		// UP LEFT
	private Rect moveIconRect = null;		// CENTER
	
	private Rect convertIconRect = null;	// LEFT, above label

	// configuration for drawing
	private int itemIndex = -1;
	private boolean isEditMode = false;

	private BoardItemData boardGridItemData = null;

	private Bitmap itemBitmap = null;
	private Bitmap deleteIcon = null;
	private Bitmap editIcon = null;
	private Bitmap moveIcon = null;
	private Bitmap convertIcon = null;
	private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// label TextView
	private TextView labelTV;
	
	// can convert item type
	private boolean canConvert = true;

	public BoardGridItemView(Context context, int itemIndex,
							 BoardItemData boardGridItemData, int viewWidth, int viewHeight, int labelTextWidth,
							 int labelTextHeight, int labelTextColor, boolean canConvert) {
		super(context);
		this.context = context;

		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.itemIndex = itemIndex;
		// The data is copied so that updateData can compare the stored values with a later list
		// entry.
		this.boardGridItemData = new BoardItemData(boardGridItemData);
		labelTextAreaWidth = labelTextWidth;
		labelTextAreaHeight = labelTextHeight;
		
		this.canConvert = canConvert;

		// labelTV is never added to a view hierarchy; onDraw lays it out by hand and draws its
		// drawing cache.
		labelTV = new TextView(context);
		FrameLayout.LayoutParams labelTV_LP = new FrameLayout.LayoutParams(
				labelTextWidth, labelTextHeight);
		labelTV.setLayoutParams(labelTV_LP);
		// Text size is 40% of the label band, so two lines fit: a 41 px band gives 16.4 px text.
		labelTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextHeight * 0.4f);
		labelTV.setPadding(0, 0, 0, 0);
		
		labelTV.setText(boardGridItemData.itemLabelText);
		labelTV.setTextColor(labelTextColor);
		labelTV.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		labelTV.setLines(2);
		labelTV.setEllipsize(TextUtils.TruncateAt.END);

		if(boardGridItemData.itemType == ITEM_TYPE.FOLDER) {
			if(boardGridItemData.innerItemCount > 0) {
				itemBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.folder_full));
			} else {
				itemBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.folder));
			}
		} else if(boardGridItemData.itemType == ITEM_TYPE.NOTE) {
			itemBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.page_rec));
		} else if(boardGridItemData.itemType == ITEM_TYPE.NOTE_BOOK) {
			itemBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.page_notebook));
		}

		// The target size comes from the first bitmap; checkItemBitmap scales any bitmap swapped
		// in by updateData to this same size.
		itemBitmapWidth = Lib.intRatio(itemBitmap.getWidth());
		itemBitmapHeight = Lib.intRatio(itemBitmap.getHeight());

		// initIcons must run first, because checkItemBitmap may call calculateDrawPositions, which
		// reads the icon rectangles and bitmaps.
		initIcons();
		checkItemBitmap();
	}

	public void setSpacing(int left, int top, int right, int bottom, int topOnLabel) {
		leftSpace = left;
		topSpace = top;
		rightSpace = right;
		bottomSpace = bottom;
		topSpaceOnLabel = topOnLabel;

		calculateDrawPositions();
	}

	public int getItemIndex() {
		return itemIndex;
	}

	/**
	 * Only the flag changes and the cell is not invalidated, so the icons appear or vanish at the
	 * next draw.
	 */
	public void setEditMode(boolean isEditMode) {
		if (this.isEditMode != isEditMode) {
			this.isEditMode = isEditMode;
		}
	}

	/**
	 * Each of the three checks can set needUpdate, and only then is the stored copy replaced and
	 * the cell redrawn, so unchanged data costs nothing. For example, a folder whose inner count
	 * goes from 0 to 3 switches to the full-folder bitmap, while one going from 2 to 5 fetches the
	 * same bitmap again.
	 */
	public void updateData(BoardItemData boardGridItemData, boolean isEditMode) {
		boolean needUpdate = false;
		if (!this.boardGridItemData.itemLabelText.equals(boardGridItemData.itemLabelText)) {
			labelTV.setText(boardGridItemData.itemLabelText);
			needUpdate = true;
		}

		if (this.isEditMode != isEditMode) {
			this.isEditMode = isEditMode;
			needUpdate = true;
		}

		if (this.boardGridItemData.itemType != boardGridItemData.itemType ||
				(boardGridItemData.itemType == ITEM_TYPE.FOLDER &&
						(this.boardGridItemData.innerItemCount != boardGridItemData.innerItemCount))) {
			if(boardGridItemData.itemType == ITEM_TYPE.FOLDER) {
				if(boardGridItemData.innerItemCount > 0) {
					itemBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.folder_full));
				} else {
					itemBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.folder));
				}
				
				// Folders never show a convert icon, so it is dropped. It is not recycled: it may be
				// the bitmap that BitmapCache shares.
				convertIcon = null;
			} else if(boardGridItemData.itemType == ITEM_TYPE.NOTE) {
				itemBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.page_rec));
				convertIcon = null;
				
				// Each non-folder branch reloads its convert icon and rescales it as initIcons
				// does, and calculateDrawPositions places it.
				if(canConvert) {
					convertIcon = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.to_ntb));
					
					int w = convertIcon.getWidth();
					int h = convertIcon.getHeight();
					
					int newWidth = Lib.intRatio(w);
					int newHeight = Lib.intRatio(h);
					
					if(newWidth != w || newHeight != h) {
						convertIcon = Bitmap.createScaledBitmap(convertIcon, newWidth, newHeight, true);
					}
					convertIconRect = new Rect(0, 0, newWidth, newHeight);					
				}
			} else if(boardGridItemData.itemType == ITEM_TYPE.NOTE_BOOK) {
				itemBitmap = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.page_notebook));
				convertIcon = null;
				
				if(canConvert) {
					convertIcon = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.to_rec));
					
					int w = convertIcon.getWidth();
					int h = convertIcon.getHeight();
					
					int newWidth = Lib.intRatio(w);
					int newHeight = Lib.intRatio(h);
					
					if(newWidth != w || newHeight != h) {
						convertIcon = Bitmap.createScaledBitmap(convertIcon, newWidth, newHeight, true);
					}
					convertIconRect = new Rect(0, 0, newWidth, newHeight);					
				}
			}
			
			// Rescales the newly fetched bitmap to the size fixed in the constructor and places the
			// new convert icon.
			checkItemBitmap();
			calculateDrawPositions();

			needUpdate = true;
		}

		if(needUpdate) {
			this.boardGridItemData = new BoardItemData(boardGridItemData);
			invalidate();
		}
	}

	/**
	 * Tests run in a fixed order, so overlapping parts go to the first match: rename, delete,
	 * convert (edit mode only), then label, then bitmap. MOVE and CHECK_BOX are never returned,
	 * and a touch on the move icon falls inside the bitmap and yields ITEM_BMP. Coordinates are
	 * local to this view; label and bitmap bounds include their right and bottom edges, while
	 * Rect.contains excludes them.
	 */
	public GRID_ITEM_ELEMENT checkSelectedElement(int clickX, int clickY) {
		GRID_ITEM_ELEMENT result = GRID_ITEM_ELEMENT.NONE;
		if (isEditMode && editIconRect.contains(clickX, clickY)) {
			result = GRID_ITEM_ELEMENT.RENAME;
		} else if (isEditMode && deleteIconRect.contains(clickX, clickY)) {
			result = GRID_ITEM_ELEMENT.DELETE;
		} else if(isEditMode && canConvert && convertIcon != null && convertIconRect.contains(clickX, clickY)) {
			result = GRID_ITEM_ELEMENT.CONVERT;
			
		} else if(clickX >= labelTextPosX
				&& clickX <= labelTextPosX + labelTextAreaWidth
				&& clickY >= labelTextPosY
				&& clickY <= labelTextPosY + labelTextAreaHeight) {
			result = GRID_ITEM_ELEMENT.ITEM_LABEL;
		} else if(clickX >= itemBitmapPosX
				&& clickX <= itemBitmapPosX + itemBitmapWidth
				&& clickY >= itemBitmapPosY
				&& clickY <= itemBitmapPosY + itemBitmapHeight) {
			result = GRID_ITEM_ELEMENT.ITEM_BMP;
		}

		return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The cell always takes the size given to the constructor, whatever the parent's measure
		// specs.
		setMeasuredDimension(viewWidth, viewHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// draw bitmap
		canvas.drawBitmap(itemBitmap, itemBitmapPosX, itemBitmapPosY,
				bitmapPaint);

		if(isEditMode) {
			//draw icons !!
			canvas.drawBitmap(editIcon, editIconRect.left, editIconRect.top, bitmapPaint);
			canvas.drawBitmap(deleteIcon, deleteIconRect.left, deleteIconRect.top, bitmapPaint);
			canvas.drawBitmap(moveIcon, moveIconRect.left, moveIconRect.top, bitmapPaint);

			// only NOTE and NOTE_BOOK has this icon
			if(canConvert && convertIcon != null) {
				canvas.drawBitmap(convertIcon, convertIconRect.left, convertIconRect.top, bitmapPaint);
			}
		}

		if(boardGridItemData.itemLabelText != null && !boardGridItemData.itemLabelText.isEmpty()) {
			// draw label
			labelTV.setDrawingCacheEnabled(true);
			labelTV.measure(MeasureSpec.makeMeasureSpec(labelTextAreaWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(labelTextAreaHeight, MeasureSpec.EXACTLY));
			labelTV.layout(0, 0, labelTV.getMeasuredWidth(), labelTV.getMeasuredHeight());

			canvas.drawBitmap(labelTV.getDrawingCache(), labelTextPosX, labelTextPosY, bitmapPaint);
			labelTV.setDrawingCacheEnabled(false);
		}
		
		super.onDraw(canvas);
	}

	/**
	 * Loads the edit, delete and move icons for every item, and a convert icon only for a NOTE or
	 * NOTE_BOOK when canConvert is set. Each icon is rescaled only when Lib.intRatio changes its
	 * size, and each rectangle is placed later.
	 */
	private void initIcons() {
		deleteIcon = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.delete));
		
		int w = deleteIcon.getWidth();
		int h = deleteIcon.getHeight();
		int newWidth = Lib.intRatio(w);
		int newHeight = Lib.intRatio(h);
		
		if(newWidth != w || newHeight != h) {
			deleteIcon = Bitmap.createScaledBitmap(deleteIcon, newWidth, newHeight, true);
		}
		deleteIconRect = new Rect(0, 0, newWidth, newHeight);

		editIcon = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.edit_name));
		w = editIcon.getWidth();
		h = editIcon.getHeight();
		
		newWidth = Lib.intRatio(w);
		newHeight = Lib.intRatio(h);
		
		if(newWidth != w || newHeight != h) {
			editIcon = Bitmap.createScaledBitmap(editIcon, newWidth, newHeight, true);
		}
		editIconRect = new Rect(0, 0, newWidth, newHeight);

		moveIcon = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.move));
		w = moveIcon.getWidth();
		h = moveIcon.getHeight();
		
		newWidth = Lib.intRatio(w);
		newHeight = Lib.intRatio(h);
		
		if(newWidth != w || newHeight != h) {
			moveIcon = Bitmap.createScaledBitmap(moveIcon, newWidth, newHeight, true);
		}
		moveIconRect = new Rect(0, 0, newWidth, newHeight);
		
		// can convert type to other type
		if(boardGridItemData.itemType != ITEM_TYPE.FOLDER && canConvert) {
			if(boardGridItemData.itemType == ITEM_TYPE.NOTE) {
				convertIcon = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.to_ntb));
			} else if(boardGridItemData.itemType == ITEM_TYPE.NOTE_BOOK) {
				convertIcon = BitmapCache.getInstance().get(context.getResources().getResourceName(R.drawable.to_rec));
			}
			
			w = convertIcon.getWidth();
			h = convertIcon.getHeight();
			
			newWidth = Lib.intRatio(w);
			newHeight = Lib.intRatio(h);
			
			if(newWidth != w || newHeight != h) {
				convertIcon = Bitmap.createScaledBitmap(convertIcon, newWidth, newHeight, true);
			}
			convertIconRect = new Rect(0, 0, newWidth, newHeight);					
		} else {
			if(convertIcon != null) {
				convertIcon.recycle();
				convertIcon = null;
			}
		}
	}

	/**
	 * Rescales itemBitmap to the size fixed in the constructor and lays the cell out again; when
	 * the size already matches, positions are left as they are.
	 */
	private void checkItemBitmap() {
		int w = itemBitmap.getWidth();
		int h = itemBitmap.getHeight();

		if (itemBitmapWidth != w || itemBitmapHeight != h) {
			itemBitmap = Bitmap.createScaledBitmap(itemBitmap, itemBitmapWidth,
					itemBitmapHeight, true);

			calculateDrawPositions();
		}
	}

	/**
	 * Centres the bitmap between the side spaces: with width 146, no spaces and a 100 px bitmap, x
	 * is (146 - 100) / 2 = 23.
	 */
	private void calculateDrawPositions() {
		itemBitmapPosX = leftSpace
				+ (viewWidth - (leftSpace + rightSpace) - itemBitmapWidth) / 2;

		if(labelTextAreaHeight > 0) {
			labelTextPosX = leftSpace
				+ (viewWidth - (leftSpace + rightSpace) - labelTextAreaWidth) / 2;

			// When bitmap, label and gaps fit, the pair is centred vertically. With height 225,
			// bitmap 120, label 41 and a label gap of -5 they need 156, so the bitmap sits at (225
			// - 156) / 2 = 34 and the label at 34 + 115 = 149.
			if(viewHeight >= itemBitmapHeight + topSpace + topSpaceOnLabel + labelTextAreaHeight + bottomSpace) {
				itemBitmapPosY = topSpace
						+ (viewHeight
						- (topSpace + bottomSpace)
						- (itemBitmapHeight + labelTextAreaHeight + topSpaceOnLabel))
						/ 2;
				labelTextPosY = itemBitmapPosY + (itemBitmapHeight + topSpaceOnLabel);
			} else {
				// When they do not fit, the bitmap is pinned to the top and the label to the
				// bottom, and the two may overlap.
				itemBitmapPosY = topSpace;
				labelTextPosY = viewHeight - (bottomSpace + labelTextAreaHeight + topSpaceOnLabel);
			}
		} else {
			// Without a label band the bitmap alone is centred vertically, and labelTextPosX and
			// labelTextPosY keep their earlier values.
			itemBitmapPosY = topSpace
					+ (viewHeight
					- (topSpace + bottomSpace)
					- itemBitmapHeight)
					/ 2;
		}

		// Edit sits at the top-left corner, delete at the top-right, and move at the centre of the
		// bitmap.
		editIconRect.offsetTo(0, 0);
		deleteIconRect.offsetTo(viewWidth - deleteIcon.getWidth(), 0);
		moveIconRect.offsetTo(itemBitmapPosX + (itemBitmapWidth - moveIcon.getWidth()) / 2,
				itemBitmapPosY + (itemBitmapHeight - moveIcon.getHeight()) / 2);
		
		if(canConvert && convertIcon != null) {
			// The convert icon sits at the left edge with its bottom on the label's top.
			convertIconRect.offsetTo(0, labelTextPosY - convertIcon.getHeight());
		}
	}
}
