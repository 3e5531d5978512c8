/*
 * A B-spline pen that tags each drawn point with the velocity alpha-rate state instead of
 * pressure.
 */
package tormelor.android.omniutilengine.penstruct.pen;

import tormelor.android.omniutilengine.penstruct.DrawPoint;

public class AirBrush extends BSplines {

	public AirBrush() {
		state = DrawPoint.AlphaRateState.VELOCITY;

	}

}
