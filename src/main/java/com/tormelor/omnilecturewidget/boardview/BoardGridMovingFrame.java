/*
 * Prepares the moving frame for a board item being dragged. It picks the same type-dependent
 * bitmap as the grid cell, scales it and centres it on the start point. After that,
 * setMovePosition and releasedItem from MovingFrame take over.
 */
package com.tormelor.omnilecturewidget.boardview;

import android.content.Context;
import android.graphics.Bitmap;

import com.tormelor.omnilecturewidget.R;
import com.tormelor.omnilecturewidget.baseItems.MovingFrame;
import com.tormelor.omnilecturewidget.boardview.BoardItemData.ITEM_TYPE;
import com.tormelor.omnilecturewidget.util.Lib;

import tormelor.android.omninoteengine.db.BitmapCache;

// draws the picked board item while it is being moved
public class BoardGridMovingFrame extends MovingFrame {

	public BoardGridMovingFrame(Context context) {
		super(context);
	}

	public void setPickedItem(BoardItemData boardGridItemData, int startPosX, int startPosY) {
		isPicked = true;
		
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
		
		// A scaled copy is made only when the two-argument Lib.intRatio changes either dimension.
		int w = itemBitmap.getWidth();
		int h = itemBitmap.getHeight();
		
		int itemBitmapWidth = Lib.intRatio(true, w);
		int itemBitmapHeight = Lib.intRatio(false, h);
		
		if(itemBitmapWidth != w || itemBitmapHeight != h) {
			itemBitmap = Bitmap.createScaledBitmap(itemBitmap,
					itemBitmapWidth, itemBitmapHeight, true);
		}

		// Centring example: a 100 x 120 bitmap picked at (300, 400) is drawn from (250, 340).
		drawPosX = startPosX - itemBitmapWidth / 2;
		drawPosY = startPosY - itemBitmapHeight / 2;
		invalidate();
	}
}
