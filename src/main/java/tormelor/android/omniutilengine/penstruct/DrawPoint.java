/*
 * Models one rendered dab of a stroke as a circle with a center, a radius and a pressure that can
 * set its opacity. It reports padded or exact bounds for redraw and paints itself onto a bitmap,
 * onto a canvas, or onto a canvas through a matrix.
 */
package tormelor.android.omniutilengine.penstruct;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import tormelor.android.omniutilengine.draw.DrawUtils;

public class DrawPoint {
    private float x;
    private float y;
    private float radius;
    private float pressure;
    private float velocity;
    private AlphaRateState currentAlphaRateState;

    public DrawPoint(float x, float y, float radius, float pressure, float velocity, AlphaRateState currentAlphaRateState) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.pressure = pressure;
        this.velocity = velocity;
        this.currentAlphaRateState = currentAlphaRateState;
    }

    /**
     * Integer bounds are padded by 2 pixels on each side. The int casts truncate toward zero, and
     * the padding absorbs the fraction this loses on each edge.
     */
    public Rect getBounds() {
        int left = (int) (x - radius - 2);
        int top = (int) (y - radius - 2);
        int right = (int) (x + radius + 2);
        int bottom = (int) (y + radius + 2);

        return new Rect(left, top, right, bottom);
    }

    /**
     * Exact circle bounds with no padding.
     */
    public RectF getBoundsF() {
        float left = x - radius;
        float top = y - radius;
        float right = x + radius;
        float bottom = y + radius;

        return new RectF(left, top, right, bottom);
    }

    public static Rect getBounds(float x, float y, float radius) {
        int left = (int) (x - radius - 2);
        int top = (int) (y - radius - 2);
        int right = (int) (x + radius + 2);
        int bottom = (int) (y + radius + 2);

        return new Rect(left, top, right, bottom);
    }

    public float getRadius() {
        return radius;
    }

    /**
     * Keeps the color's RGB and replaces its alpha. In PRESSURE mode alpha scales with pressure,
     * so 255 at pressure 0.5 gives 127; VELOCITY mode fixes alpha at 130. A null state makes the
     * switch throw NullPointerException.
     */
    public void drawPoint(Bitmap bitmap, int color) {
        int alpha = Color.alpha(color);

        switch (currentAlphaRateState) {
            case PRESSURE:
                alpha = (int) (alpha * pressure);
                break;
            case VELOCITY:
                alpha = 130;
                break;
            default:
                break;
        }

        // Masking to the low 24 bits clears the old alpha before the new one is shifted into the
        // top byte.
        color = (color & 0xFFFFFF) | (alpha << 24);
        DrawUtils.drawCircle(bitmap, x, y, null, radius, color);
    }

    public void drawPoint(Canvas canvas, Paint paint) {
        canvas.drawCircle(x, y, radius, paint);
    }

    /**
     * Maps the center through the matrix, so the circle follows whatever pan, zoom or rotation the
     * caller applies.
     */
    public void drawPoint(Canvas canvas, Matrix matrix, Paint paint) {
        float[] pos = new float[]{x, y};
        matrix.mapPoints(pos);

        // The radius is scaled by the matrix's mean scale, whatever its turn or mirror, while the
        // center goes through the full matrix.
        float r = matrix.mapRadius(radius);

        canvas.drawCircle(pos[0], pos[1], r, paint);
    }

    /**
     * Alpha 값을 도출할 때 필요한 rate들의 상태를 나타내는 State
     */
    public enum AlphaRateState {
        /**
         * 필압 rate를 기준으로 alpha를 도출
         */
        PRESSURE,
        /**
         * 속도 rate를 기준으로 alpha를 도출
         */
        VELOCITY
    }
}
