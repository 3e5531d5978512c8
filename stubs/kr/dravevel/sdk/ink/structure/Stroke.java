/*
 * Stand-in for a pen device's SDK (DraveVel): no device is reached here, and none reports itself
 * connected. A stroke's dots, drawn as a line through them at ratio and offset.
 */
package kr.dravevel.sdk.ink.structure;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class Stroke {

	private final float[] xs;
	private final float[] ys;

	public Stroke(float[] xs, float[] ys) {
		this.xs = xs;
		this.ys = ys;
	}

	public void drawToCanvas(Canvas canvas, float ratio, float offsetX, float offsetY) {
		drawToCanvas(canvas, ratio, offsetX, offsetY, 1, Color.BLACK);
	}

	public void drawToCanvas(Canvas canvas, float ratio, float offsetX, float offsetY, int width, int color) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStrokeWidth(width * ratio);
		paint.setStrokeCap(Paint.Cap.ROUND);
		for (int i = 1; i < xs.length; i++) {
			canvas.drawLine(xs[i - 1] * ratio + offsetX, ys[i - 1] * ratio + offsetY,
					xs[i] * ratio + offsetX, ys[i] * ratio + offsetY, paint);
		}
	}

	/** Pressure and speed are not recorded here; the stroke is drawn at depth_w in depth_c. */
	public void drawToCanvas(Canvas canvas, float ratio, float offsetX, float offsetY, int depthWidth, int depthColor,
			int speedWidth, int speedColor) {
		drawToCanvas(canvas, ratio, offsetX, offsetY, depthWidth, depthColor);
	}
}
