/*
 * Draws the button's text twice when a stroke width is set: first as an outline in the stroke
 * colour, then as normal filled text on top. onDraw swaps the paint style and text colour for the
 * outline pass and then restores them, and the invalidate override keeps those swaps from
 * scheduling another draw.
 */
package com.tormelor.omnilecture_player.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Button;

/**
 * A Button whose text is drawn outlined: first a stroke of the given width and colour, then the
 * text itself on top.
 */
public class OutlineTextButton extends Button {

	private float strokeWidth = 0;
	private int strokeColor;
	// True while onDraw swaps the text colour, so the swap does not ask for another draw.
	private boolean isDrawingStroke = false;

	public OutlineTextButton(Context context) {
		super(context);
	}

	public void setStrokeOption(float width, int color) {
		this.strokeWidth = width;
		this.strokeColor = color;
		invalidate();
	}

	@Override
	public void invalidate() {
		if (!isDrawingStroke) {
			super.invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A width of 0 or below, which is the default, skips the outline, so the button draws like
		// a plain Button.
		if (strokeWidth > 0) {
			isDrawingStroke = true;
			ColorStateList textColors = getTextColors();
			Paint paint = getPaint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			setTextColor(strokeColor);
			super.onDraw(canvas);
			paint.setStyle(Paint.Style.FILL);
			// The colours are restored while isDrawingStroke is still true, so the invalidate that
			// setTextColor triggers is also swallowed; the final super.onDraw then fills the text
			// with the original colours.
			setTextColor(textColors);
			isDrawingStroke = false;
		}
		super.onDraw(canvas);
	}
}
