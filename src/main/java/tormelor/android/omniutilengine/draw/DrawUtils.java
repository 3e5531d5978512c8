/*
 * Java entry points to native bitmap routines in the tormelor_draw_utils library, which the static
 * initializer loads when the class is first used. saveHistory takes a Rect and passes its four
 * edges on to the native version.
 */
package tormelor.android.omniutilengine.draw;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

public class DrawUtils {
    
    static {
        System.loadLibrary("tormelor_draw_utils");
    }
    
    public static void saveHistory(Bitmap srcBitmap, byte[] srcBitmapBuffer,
            Rect rect) {
        saveHistory(srcBitmap, srcBitmapBuffer, 
                rect.left, rect.top, rect.right, rect.bottom);
    }
    
    private native static void saveHistory(Bitmap srcBitmap, byte[] srcBitmapBuffer,
            int left, int top, int right, int bottom);
    
    public native static void pieceSwap(Bitmap bitmap, Bitmap drawBitmap, 
            int srcXPos, int srcYPos);
    
    public native static void drawCircle(Bitmap srcBitmap, float posX, float posY,
            Paint maskingPaint, float penSize, int drawPenType);
    
}
