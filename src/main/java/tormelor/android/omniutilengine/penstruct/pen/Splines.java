/*
 * Turns a touch stroke into a queue of DrawPoint samples and renders them onto bitmaps piece by
 * piece. Calls run in order: start, then move for each motion event, then end. Each call adds the
 * event to the input polygon, and move and end also call the subclass's calcLine, which appends
 * samples to fixPoints. drawBitmap drains that queue onto the cache or direct bitmap and returns
 * the dirty rectangle. Meanwhile totalBounds grows to cover the whole stroke, and drawLastPoint
 * outlines the latest drawn sample as a guide while the stroke is in progress.
 */
package tormelor.android.omniutilengine.penstruct.pen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.Queue;

import tormelor.android.omniutilengine.penstruct.DrawPoint;
import tormelor.android.omniutilengine.penstruct.PointPolygon;

public abstract class Splines {
	protected static final int STEPS = 30;
	/**
	 * Shared by every instance and created once by the first constructor; it draws the guide
	 * outline.
	 */
	private static Paint debugPaint;
	private Rect totalBounds;
	/**
	 * Area of the last guide drawn, grown by one pixel per side; drawBitmap adds it to the dirty
	 * rectangle so the old guide gets repainted.
	 */
	private Rect prevBounds;
	private int mId;
	/**
	 * The last sample painted by draw, used as the guide position.
	 */
	private DrawPoint point;

	public void setId(int id) {
		this.mId = id;
	}

	public int getId() {
		return mId;
	}

	protected float baseWidth = 1;
	protected int color = Color.TRANSPARENT;
	private boolean needDirectBitmap = false;
	private boolean needDrawLastPoint = false;
	/**
	 * Copied from needDrawLastPoint at start and cleared at end, so the guide appears only during
	 * a stroke.
	 */
	private boolean resultDrawLastPoint = false;
	protected DrawPoint.AlphaRateState state;

	/**
	 * stores results
	 */
	protected Queue<DrawPoint> fixPoints;

	/**
	 * input
	 */
	protected PointPolygon points;

	protected abstract void calcLine();

	public Splines() {
		fixPoints = new LinkedList<DrawPoint>();
		points = new PointPolygon();
		if (debugPaint == null) {
			debugPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			debugPaint.setStyle(Paint.Style.STROKE);
		}
	}

	public void setBaseWidth(float w) {
		this.baseWidth = w;
	}

	public float getBaseWidth() {
		return this.baseWidth;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public int getAlpha() {
		return Color.alpha(color);
	}

	protected void setDirectBitmap(boolean b) {
		needDirectBitmap = b;
	}

	public boolean isNeedDirectBitmap() {
		return needDirectBitmap;
	}

	protected void setShowGuide(boolean b) {
		needDrawLastPoint = b;
	}

	public void rewind() {
		fixPoints.clear();
		points.rewind();
	}

	public void start(MotionEvent event, Matrix reverseMatrix) {
		points.rewind();
		resultDrawLastPoint  = needDrawLastPoint ;
		point = null;
		prevBounds = null;
		totalBounds = null;
		// The down event goes in twice, so two move events bring npoints to four, the minimum
		// BSplines needs before it emits anything.
		points.addPoint(event, reverseMatrix, true);
		points.addPoint(event, null, true);
	}

	public void move(MotionEvent event, Matrix reverseMatrix) {

		points.addPoint(event, reverseMatrix, false);
		calcLine();
	}

	public void end(MotionEvent event, Matrix reverseMatrix) {
		// The guide is switched off before the final calcLine so no outline remains after the
		// stroke.
		resultDrawLastPoint  = false;
		points.addPoint(event, reverseMatrix, true);
		calcLine();

		// If no sample is queued, a single point is added at the raw event coordinates with
		// pressure 1 and velocity 0, so a tap still leaves a dot; these coordinates do not go
		// through reverseMatrix.
		if (fixPoints.size() < 1) {
			addDrawPoint(event.getX(), event.getY(), baseWidth, 1, 0, state);
		}
	}
	
	public Rect getTotalBounds() {
		return totalBounds;
	}

	public void drawLastPoint(android.graphics.Canvas canvas, Matrix m) {
		if (resultDrawLastPoint  && point != null) {
			prevBounds = point.getBounds();
			// inset(-1, -1) grows the rectangle by one pixel on each side.
			prevBounds.inset(-1, -1);
			point.drawPoint(canvas, m, debugPaint);
		}
	}
	
	public Rect drawBitmap(Bitmap cacheBitmap, Bitmap directBitmap) {
		Rect bounds = null;
		if (needDirectBitmap) {
			bounds = draw(fixPoints, directBitmap);
		} else {
			bounds = draw(fixPoints, cacheBitmap);
		}
		
		// draw never returns null (it returns an empty Rect when nothing was queued). An empty
		// result is replaced by the guide area, and a nonempty one is extended to include it.
		if (prevBounds != null) {
			if (bounds.isEmpty()) {
				bounds.set(prevBounds);
			} else {
				bounds.union(prevBounds);
			}
		}
		return bounds;
	}

	protected Rect drawBitmap(Canvas canvas, Paint paint) {
		Rect bounds = null;
		bounds = draw(fixPoints, canvas, paint);

		if (prevBounds != null) {
			if (bounds.isEmpty()) {
				bounds.set(prevBounds);
			} else {
				bounds.union(prevBounds);
			}
		}
		return bounds;
	}

	/**
	 * Drains the queue: each polled sample is painted in color and becomes the guide point, and
	 * the returned rectangle is the union of their bounds. An empty queue returns an empty Rect
	 * and leaves totalBounds alone. The first nonempty draw after start creates totalBounds, and
	 * later ones extend it.
	 */
	protected Rect draw(Queue<DrawPoint> points, Bitmap cacheBitmap) {
		Rect bounds = null;

		DrawPoint point1 = points.peek();
		if (point1 != null) {

			bounds = point1.getBounds();

			while ((point1 = points.poll()) != null) {
				this.point = point1;
				point1.drawPoint(cacheBitmap, color);
				bounds.union(point1.getBounds());
			}
		} else {
			bounds = new Rect();
			return bounds;
		}

		if (totalBounds != null) {
			if (!bounds.isEmpty()) {
				totalBounds.union(bounds);
			}
		} else {
			totalBounds = new Rect(bounds);
		}
		
		return bounds;

	}

	/**
	 * Uses the same draining and bounds logic as the bitmap version, but paints each sample with
	 * the given canvas and paint.
	 */
	protected Rect draw(Queue<DrawPoint> points, Canvas canvas, Paint paint) {
		Rect bounds = null;
		DrawPoint point = points.peek();
		if (point != null) {
			bounds = point.getBounds();
			DrawPoint p = null;

			while ((p = points.poll()) != null) {
				this.point = p;
				p.drawPoint(canvas, paint);
				bounds.union(p.getBounds());
			}
		} else {
			bounds = new Rect();
			return bounds;
		}

		if (totalBounds != null) {
			if (!bounds.isEmpty()) {
				totalBounds.union(bounds);
			}
		} else {
			totalBounds = new Rect(bounds);
		}

		return bounds;
	}

	/**
	 * Queues a sample for the next drawBitmap; nothing is drawn until then.
	 */
	protected DrawPoint addDrawPoint(float x, float y, float width, float pressure, float velocity, DrawPoint.AlphaRateState state) {
		DrawPoint newPoint = new DrawPoint(x, y, width, pressure, velocity,state);
		fixPoints.offer(newPoint);
		return newPoint;
	}

}
