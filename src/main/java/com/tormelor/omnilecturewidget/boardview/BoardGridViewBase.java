/*
 * After every layout pass, whether or not the bounds changed, reports the grid's visible rect in
 * screen coordinates to one listener. With no listener set, layout behaves exactly as in GridView.
 */
package com.tormelor.omnilecturewidget.boardview;

import android.content.Context;
import android.graphics.Rect;
import android.widget.GridView;

/**
 * The board's grid. After each layout it reports its rect on the screen, which the board's
 * hit tests subtract from the items' global rects.
 */
public class BoardGridViewBase extends GridView {

	public interface OnUiChangedListener {
		void onViewRectChanged(Rect gridViewRect);
	}

	private OnUiChangedListener onUiChangedListener;

	public BoardGridViewBase(Context context) {
		super(context);
	}

	public void setOnUiChangedListener(OnUiChangedListener listener) {
		this.onUiChangedListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (onUiChangedListener != null) {
			// A new Rect is built on each pass, so the listener may keep the one it receives
			// without it being overwritten later.
			Rect rect = new Rect();
			getGlobalVisibleRect(rect);
			onUiChangedListener.onViewRectChanged(rect);
		}
	}
}
