/*
 * Erases along a smoothed stroke by drawing its points with a Porter-Duff CLEAR paint straight
 * onto the direct bitmap, which turns covered pixels transparent. The constructor turns on
 * direct-bitmap drawing and the guide outline. drawBitmap ignores the cache bitmap and routes the
 * queued points through the inherited canvas-and-paint path.
 */
package tormelor.android.omniutilengine.penstruct.pen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class Eraser extends BSplines {

	private Paint eraserPaint;
	private Paint debugPaint;
	
	public Eraser() {
		super();
		eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		debugPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		debugPaint.setColor(Color.BLACK);
		debugPaint.setStyle(Paint.Style.STROKE);
		setDirectBitmap(true);
		setShowGuide(true);
	}
	@Override
	public void setBaseWidth(float w) {
		super.setBaseWidth(w);
	}
	@Override
	public Rect drawBitmap(Bitmap cacheBitmap, Bitmap directBitmap) {
		Canvas directCanvas = new Canvas(directBitmap);
		
		return drawBitmap(directCanvas, eraserPaint);
	}
}
