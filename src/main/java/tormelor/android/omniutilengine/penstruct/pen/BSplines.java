/*
 * Smooths a stroke into a uniform cubic B-spline and queues evenly spaced draw points along it.
 * calcLine reads the x, y, velocity and pressure lists of the inherited point polygon and
 * evaluates each segment through spline and basis. It hands every sample to addDrawPoint. getWidth
 * is the hook subclasses override to vary width; the base version keeps baseWidth constant.
 */
package tormelor.android.omniutilengine.penstruct.pen;

import tormelor.android.omniutilengine.penstruct.DrawPoint;

public class BSplines extends Splines {
	// uniform cubic B-spline basis weight for control point offset i at position u
	private float basis(int i, float u) {
		// The four weights sum to 1 for any u. At u = 0 they are 1/6, 4/6, 1/6, 0 for offsets
		// -2..1, and at u = 1 they are 0, 1/6, 4/6, 1/6, so the end of segment i equals the start
		// of segment i + 1. Any other offset gets weight 0.
		float basis = 0;
		switch (i) {
		case -2:
			basis = ((-u + 3) * u - 3) * u + 1;
			basis /= 6;
			break;
		case -1:
			basis = (3 * u - 6) * u * u + 4;
			basis /= 6;
			break;
		case 0:
			basis = ((-3 * u + 3) * u + 3) * u + 1;
			basis /= 6;
			break;
		case 1:
			basis = u * u * u;
			basis /= 6;
			break;
		}
		return basis;
	}

	public BSplines() {
		super();
		state = DrawPoint.AlphaRateState.PRESSURE;
	}

	/**
	 * 
	 * @param i
	 *            index
	 * @param u
	 *            position
	 * @param array
	 *            data
	 * @return interpolated value
	 */
	private float spline(int i, float u, float[] array) {
		float px = 0;
		// Segment i blends array[i-2] through array[i+1], so i must be at least 2 and i + 1 must
		// be a valid index.
		for (int n = -2; n <= 1; n++) {
			px += basis(n, u) * array[i + n];
		}
		return px;
	}

	protected void calcLine() {
		int loop = points.npoints - 1;
		// Nothing is emitted until the polygon holds at least four points (npoints >= 4); with
		// fewer, the call queues nothing.
		if (loop > 2) {
			// The first sample sits at the start of segment 2, which is built from the first four
			// points.
			float x = spline(2, 0, points.xList);
			float y = spline(2, 0, points.yList);
			float velocity = spline(2, 0, points.velocityList);
			float pressure = spline(2, 0, points.pressureList);
			float width = getWidth(x, y, velocity);
			addDrawPoint(x, y, width, pressure, velocity , state);
			for (int i = 2; i < loop; i++) {
				float nextX = spline(i, 1, points.xList);
				float nextY = spline(i, 1, points.yList);
				float nextVelocity = spline(i, 1, points.velocityList);
				// The width at the segment end is estimated only to choose the sample count;
				// getWidth receives the previous sample's x and y here.
				float nextWidth = getWidth(x, y, nextVelocity);
				float dx = nextX - x;
				float dy = nextY - y;
				float w = (nextWidth + width)/2;
				float distance = (float) Math.sqrt(dx*dx + dy*dy);
				// This gives about ten samples per average width of chord length, plus one, capped
				// at 500. For example, a 20-pixel chord with average width 2 gives 20 / 2 * 10 + 1
				// = 101 samples.
				int steps = (int)(distance/w*10)+1;
				steps = Math.min(steps, 500);
				for (int j = 1; j <= steps; j++) {
					// rate runs from 1/steps up to exactly 1, so the segment start, already
					// emitted as the previous segment's end, is not repeated.
					float rate = (float) j / steps;
					x = spline(i, rate, points.xList);
					y = spline(i, rate, points.yList);
					velocity = spline(i, rate, points.velocityList);
					pressure = spline(i, rate, points.pressureList);
					
					width = getWidth(x, y, velocity);
					addDrawPoint(x, y, width, pressure, velocity, state);
				}
			}
			// After every segment is sampled, loop - 2 points are trimmed from the polygon; for
			// npoints = 6 that removes 3.
			int removePointCount = loop - 2;
			if (removePointCount > 0) {
				points.removePoints(removePointCount);
			}
		}
	}
	
	/**
	 * The base width ignores position and velocity; Brush overrides this to scale with velocity.
	 */
	protected float getWidth(float x, float y, float velocity) {
		return baseWidth;
	}

}
