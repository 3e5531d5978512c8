/*
 * Static helpers that draw an array of strokes by calling each Stroke's drawToCanvas in array
 * order, so later strokes paint over earlier ones. Each styling overload comes in a Canvas form
 * and a Bitmap form; the Bitmap forms wrap the bitmap in a new Canvas, which requires a mutable
 * bitmap.
 */
package kr.dravevel.sdk.graphic;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import kr.dravevel.sdk.ink.structure.Stroke;

public class Renderer {

    /**
     * The ratio and offsets reach every stroke unchanged; an empty array draws nothing.
     */
    public static void draw(Canvas canvas, Stroke[] strokes, float ratio, float offset_x, float offset_y){
        for(int i = 0 ; i < strokes.length ; i++){
            strokes[i].drawToCanvas(canvas, ratio, offset_x, offset_y);
        }
    }

    public static void draw(Canvas canvas, Stroke[] strokes, float ratio, float offset_x, float offset_y, int Width, int color){
        for(int i = 0 ; i < strokes.length ; i++){
            strokes[i].drawToCanvas(canvas, ratio, offset_x, offset_y, Width, color);
        }
    }

    /**
     * The depth and speed values are forwarded as given, and Stroke decides how they affect the
     * drawing.
     */
    public static void draw(Canvas canvas, Stroke[] strokes, float ratio, float offset_x, float offset_y, int depth_w, int depth_c, int speed_w, int speed_c){
        for(int i = 0 ; i < strokes.length ; i++){
            strokes[i].drawToCanvas(canvas, ratio, offset_x, offset_y, depth_w, depth_c, speed_w, speed_c);
        }
    }

    public static void draw(Bitmap bitmap, Stroke[] strokes, float ratio, float offset_x, float offset_y){
        // The new Canvas draws straight into the bitmap's pixels, so the strokes stay in the
        // bitmap after the call returns.
        Canvas canvas = new Canvas(bitmap);
        for(int i = 0 ; i < strokes.length ; i++){
            strokes[i].drawToCanvas(canvas, ratio, offset_x, offset_y);
        }
    }

    public static void draw(Bitmap bitmap, Stroke[] strokes, float ratio, float offset_x, float offset_y, int Width, int color){
        Canvas canvas = new Canvas(bitmap);
        for(int i = 0 ; i < strokes.length ; i++){
            strokes[i].drawToCanvas(canvas, ratio, offset_x, offset_y, Width, color);
        }
    }

    public static void draw(Bitmap bitmap, Stroke[] strokes, float ratio, float offset_x, float offset_y, int depth_w, int depth_c, int speed_w, int speed_c){
        Canvas canvas = new Canvas(bitmap);
        for(int i = 0 ; i < strokes.length ; i++){
            strokes[i].drawToCanvas(canvas, ratio, offset_x, offset_y, depth_w, depth_c, speed_w, speed_c);
        }
    }

}
