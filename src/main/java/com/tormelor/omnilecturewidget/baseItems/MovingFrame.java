/*
 * Draws a dragged item's bitmap, with an optional filled green indicator rectangle beneath it,
 * while an item is picked. A subclass sets isPicked and itemBitmap. After that, setMovePosition
 * keeps the bitmap centred on the touch point, the indicator setters mark a target area, and
 * releasedItem stops drawing.
 */
package com.tormelor.omnilecturewidget.baseItems;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.view.View;

public class MovingFrame extends View {
	protected Context context = null;

	protected boolean isPicked = false;
	
	protected int drawPosX = 0;
	protected int drawPosY = 0;
	protected Rect indicatorArea = new Rect();
	protected Rect indicatorClipArea = new Rect();

	protected Bitmap itemBitmap = null;
	protected Paint bmpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected Paint indicatorPaint = new Paint();

	public MovingFrame(Context context) {
		super(context);

		this.context = context;

		indicatorPaint.setStyle(Style.FILL);
		indicatorPaint.setColor(Color.GREEN);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until an item is picked and has a bitmap, so an idle frame stays
		// transparent.
		if(isPicked && itemBitmap != null) {
			if(indicatorArea != null && !indicatorArea.isEmpty()) {
				// save and restore keep the clip on the indicator alone, so the bitmap drawn
				// afterwards is never clipped; an empty clip area leaves the indicator unclipped.
				canvas.save();
				if(indicatorClipArea != null && !indicatorClipArea.isEmpty()) {
					canvas.clipRect(indicatorClipArea);
				}
				canvas.drawRect(indicatorArea, indicatorPaint);
				canvas.restore();
			}
			canvas.drawBitmap(itemBitmap, drawPosX, drawPosY, bmpPaint);			
		}
	}
	
	public void releasedItem() {
		isPicked = false;
		indicatorArea.setEmpty();
		invalidate();
	}
	
	public boolean isPicked() {
		return isPicked;
	}

	public void setMovePosition(int posX, int posY) {
        // Centres the bitmap on the point: a 100 px wide bitmap at x 300 starts drawing at x 250.
        drawPosX = posX - (itemBitmap.getWidth() / 2);
		drawPosY = posY - (itemBitmap.getHeight() / 2);
		invalidate();
	}
	
	public void setIndicatorArea(int posX, int posY, int width, int height) {
		// A zero or negative size empties the area, which onDraw then skips; no redraw is
		// requested here.
		if(width > 0 && height > 0) {
			indicatorArea.set(posX, posY, posX+width, posY+height);
		} else {
			indicatorArea.setEmpty();
		}
	}

	public void clearIndicatorArea() {
		indicatorArea.setEmpty();
		invalidate();
	}
	
	public void setIndicatorClipArea(int posX, int posY, int width, int height) {
		if(width > 0 && height > 0) {
			indicatorClipArea.set(posX, posY, posX+width, posY+height);
		} else {
			indicatorClipArea.setEmpty();
		}
	}

	public void setIndicatorClipArea(Rect clipRect) {
		// The Rect is copied, so later changes to the caller's Rect do not move the clip.
		indicatorClipArea = new Rect(clipRect);
	}
}
