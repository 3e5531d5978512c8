/*
 * Connects one pen through the pen SDK and maps its coordinates onto the screen, all through
 * static state. setOriginBaseData and setOriginPenData hold two matching calibration points in
 * screen space and pen space, and getMappedPosition scales each axis linearly between them. When
 * setDefaultPageSize sets horizontal mode, the mapped point is also turned by 90 degrees using the
 * page height.
 */
package tormelor.android.omniutilengine.hw_pen;

import android.graphics.PointF;

import kr.dravevel.sdk.pen.IPenCtrl;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.pen.penmsg.IPenMsgListener;

public class DraveVelPenCtrl {
	public static IPenCtrl iPenCtrl;
	
	public static boolean isConnected = false;
	
	private static PointF originFirstPoint;
	private static PointF originSecondPoint;
	private static PointF penFirstPoint;
	private static PointF penSecondPoint;
	
	private static int pageDefaultW;
	private static int pageDefaultH;
	
	private static boolean isHorizontalPage = false;
	
	/**
	 * Takes the SDK's shared controller, starts it and attaches the listener before connecting to
	 * the given address, so callbacks from the connection reach the listener.
	 */
	public static void startUp(String mac, IPenMsgListener listener){
		iPenCtrl = PenCtrl.getInstance();
		
		iPenCtrl.startup();
		iPenCtrl.setListener(listener);
		iPenCtrl.connect(mac);		
	}
	
	public static void setOriginBaseData(float x1, float y1, float x2, float y2){
		originFirstPoint = new PointF(x1, y1);
		originSecondPoint = new PointF(x2, y2);
	}
	
	public static void setOriginPenData(float x1, float y1, float x2, float y2){
		penFirstPoint = new PointF(x1, y1);
		penSecondPoint = new PointF(x2, y2);
	}
	
	public static void setDefaultPageSize(int width, int height, boolean isHorizontalMode){
		pageDefaultW = width;
		pageDefaultH = height;
		
		isHorizontalPage = isHorizontalMode;
	}
	
	/**
	 * Needs both calibration setters first; with pen x 100 to 300 mapped to screen 0 to 1000, pen
	 * x 200 gives (200-100)*1000/200 = 500. Equal pen coordinates on an axis divide by zero and
	 * give infinity or NaN rather than throwing.
	 */
	public static PointF getMappedPosition(float x, float y){
		float tx = (x - penFirstPoint.x) * (originSecondPoint.x - originFirstPoint.x) / (penSecondPoint.x - penFirstPoint.x) + originFirstPoint.x;
		float ty = (y - penFirstPoint.y) * (originSecondPoint.y - originFirstPoint.y) / (penSecondPoint.y - penFirstPoint.y) + originFirstPoint.y;
		
		if(isHorizontalPage){	// 반시계 방향으로 90도 회전.
			// With page height 800, a mapped point (500, 100) becomes (700, 500).
			float temp = tx;
			tx = pageDefaultH - ty;
			ty = temp;
		}
		
		return new PointF(tx, ty);
	}

}
