/*
 * Hands out one Paint created when the class loads, so every caller shares the same instance and
 * sees any change made to it.
 */
package tormelor.android.omniutilengine.utils;

import android.graphics.Paint;

/**
 * Objects shared by the engines.
 */
public class StaticObject {

	private static final Paint filterPaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	/**
	 * The paint for drawing bitmaps scaled: anti-aliased, filtered and dithered.
	 */
	public static Paint getFilterPaint() {
		return filterPaint;
	}
}
