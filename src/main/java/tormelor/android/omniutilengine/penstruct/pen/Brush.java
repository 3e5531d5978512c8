/*
 * Varies stroke width with speed: a sample with velocity 0.5 and base width 4 is drawn 2 wide.
 */
package tormelor.android.omniutilengine.penstruct.pen;

public class Brush extends BSplines {

	@Override
	protected float getWidth(float x, float y, float velocity) {
		return baseWidth * velocity;
	}

}
