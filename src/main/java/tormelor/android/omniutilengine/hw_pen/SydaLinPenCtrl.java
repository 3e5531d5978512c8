/*
 * Holds process-wide static state for a hardware pen: the pen library's manager and current pen
 * object, a connection flag, and a two-point calibration. Callers give one pair of reference
 * corners in screen space and the matching pair in pen space. getMappedPosition then maps raw pen
 * coordinates onto the screen by linear interpolation on each axis.
 */
package tormelor.android.omniutilengine.hw_pen;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.pengenerations.sdk.pen.PGPen;
import com.pengenerations.sdk.pen.PenManager;

public class SydaLinPenCtrl {

	public static boolean isConnected = false;


	public static PenManager mPenManager = null;
	public static PGPen mCurrentPen = null;

	public static final String CAL_LAND_PATH = "cal_land";
	public static final String CAL_PORT_PATH = "cal_port";

	public static final String CAL_DATA_FILE_NAME = "pg_cal_data.dat";



	public SydaLinPenCtrl(){

	}



	/**
	 * Must run before mPenManager or mCurrentPen is used, since both start as null.
	 */
	public static void initPenManager(Context context) {

		mPenManager = PenManager.GetInstance(context);
		mCurrentPen = new PGPen();

	}


	private static PointF originFirstPoint;
	private static PointF originSecondPoint;

	private static PointF penFirstPoint;
	private static PointF penSecondPoint;

	public static void setOriginBaseData(float firstX, float firstY, float secondX, float secondY) {
		originFirstPoint = new PointF(firstX, firstY);
		originSecondPoint = new PointF(secondX, secondY);
	}

	public static void setOriginPenData(float firstX, float firstY, float secondX, float secondY) {
		penFirstPoint = new PointF(firstX, firstY);
		penSecondPoint = new PointF(secondX, secondY);
	}


	/**
	 * Both setters must be called first, and the two pen points must differ in x and in y, or an
	 * axis ratio divides by zero. Example: origin (0,0)-(100,200) and pen (10,10)-(60,110) map
	 * input (35,60) to (25*100/50, 50*200/100) = (50,100).
	 */
	public static PointF getMappedPosition(float x, float y) {


		float x_;
		float y_;

		// a negative product means the pen axes are swapped relative to the origin axes
		if((penSecondPoint.x - penFirstPoint.x) * (penSecondPoint.y - penFirstPoint.y) >= 0){
			x_ = (x-penFirstPoint.x)*(originSecondPoint.x-originFirstPoint.x) / (penSecondPoint.x-penFirstPoint.x)+originFirstPoint.x;
			y_ = (y-penFirstPoint.y)*(originSecondPoint.y-originFirstPoint.y) / (penSecondPoint.y-penFirstPoint.y)+originFirstPoint.y;
		}
		else{
			x_ = (y-penFirstPoint.y)*(originSecondPoint.x-originFirstPoint.x) / (penSecondPoint.y-penFirstPoint.y)+originFirstPoint.x;
			y_ = (x-penFirstPoint.x)*(originSecondPoint.y-originFirstPoint.y) / (penSecondPoint.x-penFirstPoint.x)+originFirstPoint.y;
		}

		return new PointF(x_, y_);
	}



	/**
	 * Returns null until a second origin point with a positive x has been set.
	 */
	public static RectF getOriginBaseData() {

		if (originSecondPoint != null && originSecondPoint.x > 0) {
			return new RectF(originFirstPoint.x, originFirstPoint.y, originSecondPoint.x, originSecondPoint.y);
		}
		else {
			return null;
		}

	}
}
