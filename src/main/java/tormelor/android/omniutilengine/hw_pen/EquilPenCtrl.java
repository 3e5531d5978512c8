/*
 * Maps pen coordinates onto the screen from two calibration points, and derives the marker width
 * from the same calibration, all through static state. The caller assigns penController. The order
 * is setOriginBaseData, then setOriginPenData, which reads the screen points, then
 * setDefaultPageSize, which reads both pairs. For model code 4 in horizontal mode,
 * setDefaultPageSize turns the stored calibration itself, so getMappedPosition then maps that
 * model with no extra turn.
 */
package tormelor.android.omniutilengine.hw_pen;

import android.graphics.PointF;

import com.nortenix.bt.lib.PNFPenController;

import java.util.Date;

public class EquilPenCtrl {
	public static PNFPenController penController = null;
	public static int writeAreaWidth = 0;
	public static int writeAreaHeight = 0;
	public static float markerPenWidth = 10.f; 
	
	private static PointF originFirstPoint;
	private static PointF originSecondPoint;
	private static PointF penFirstPoint;
	private static PointF penSecondPoint;
	
	/**
	 * Marker width in pen units, turned into screen units by setOriginPenData.
	 */
	private static float markerPenBaseWidthFromDevice = 15.f;
	
	public static boolean isEquilConnected = false;
	
	public static long penDownTime = 0;
	
	/**
	 * Whole seconds since the epoch; integer division drops the milliseconds.
	 */
	public static long GetCurrentSec(){
		Date nowDate = new Date();
		return nowDate.getTime()/1000;
	}
	
	private static int pageDefaultW;
	private static int pageDefaultH;
	
	private static boolean isHorizontalPage = false;
	
	public static void setOriginBaseData(float x1, float y1, float x2, float y2){
		originFirstPoint = new PointF(x1, y1);
		originSecondPoint = new PointF(x2, y2);
	}
	
	public static void setOriginPenData(float x1, float y1, float x2, float y2){
		penFirstPoint = new PointF(x1, y1);
		penSecondPoint = new PointF(x2, y2);
		
		// Scales the base width by the screen-to-pen ratio on each axis and averages the two:
		// spans 1000/200 give 75 and 800/400 give 30, so the width is 52.5.
		float xBasePenWidth = markerPenBaseWidthFromDevice * Math.abs(originSecondPoint.x - originFirstPoint.x) / Math.abs(penSecondPoint.x - penFirstPoint.x);
		float yBasePenWidth = markerPenBaseWidthFromDevice * Math.abs(originSecondPoint.y - originFirstPoint.y) / Math.abs(penSecondPoint.y - penFirstPoint.y);

		markerPenWidth = (xBasePenWidth + yBasePenWidth)/2.f;
	}
	
	public static void setDefaultPageSize(int width, int height, boolean isHorizontalMode){
		pageDefaultW = width;
		pageDefaultH = height;
		
		isHorizontalPage = isHorizontalMode;
		
		// Changes the stored points in place, so running this twice in horizontal mode turns them
		// twice.
		if(penController.getModelCode() == 4 && isHorizontalPage){	// 방향 다르게 맵핑. 시계 방향 90도 회전.
			float fxy1 = originFirstPoint.y;
			float fxy2 = originSecondPoint.y;
			
			// Screen points rotate into the horizontal page: with page height 1000, (100, 200) and
			// (500, 600) become (400, 100) and (800, 500).
			originFirstPoint = new PointF(pageDefaultH - fxy2, originFirstPoint.x);
			originSecondPoint = new PointF(pageDefaultH - fxy1, originSecondPoint.x);
			
			float fx1 = penFirstPoint.x;
			float fy1 = penFirstPoint.y;
			float fx2 = penSecondPoint.x;
			float fy2 = penSecondPoint.y;
			
			// Pen points swap their half-extents around their centre while keeping each axis's
			// direction: (10, 20) and (50, 100), with centre (30, 60) and half-extents 20 and 40,
			// become (-10, 40) and (70, 80).
			float fCx = (fx1+fx2)/2.f;
			float fCy = (fy1+fy2)/2.f;
			
			float fDx = Math.abs(fx1-fx2)/2.f;
			float fDy = Math.abs(fy1-fy2)/2.f;
			
			if(penSecondPoint.x > penFirstPoint.x){
				fx1 = fCx-fDy;
				fx2 = fCx+fDy;
			} else {
				fx1 = fCx+fDy;
				fx2 = fCx-fDy;
			}
			
			if(penSecondPoint.y > penFirstPoint.y){
				fy1 = fCy-fDx;
				fy2 = fCy+fDx;
			} else {
				fy1 = fCy+fDx;
				fy2 = fCy-fDx;
			}
			
			penFirstPoint = new PointF(fx1, fy1);
			penSecondPoint = new PointF(fx2, fy2);
		}
	}
	
	public static PointF getMappedPosition(float x, float y){
		
		float tx = 0;
		float ty = 0;
		if(penController.getModelCode() == 4){
			tx = (x - penFirstPoint.x) * (originSecondPoint.x - originFirstPoint.x) / (penSecondPoint.x - penFirstPoint.x) + originFirstPoint.x;
			ty = (y - penFirstPoint.y) * (originSecondPoint.y - originFirstPoint.y) / (penSecondPoint.y - penFirstPoint.y) + originFirstPoint.y;
		} else {
			// A non-negative product means both pen axes run the same way as the screen axes, so
			// each pen axis maps to the screen axis of the same name.
			if((penSecondPoint.x - penFirstPoint.x) * (penSecondPoint.y - penFirstPoint.y) >= 0){
				tx = (x - penFirstPoint.x) * (originSecondPoint.x - originFirstPoint.x) / (penSecondPoint.x - penFirstPoint.x) + originFirstPoint.x;
				ty = (y - penFirstPoint.y) * (originSecondPoint.y - originFirstPoint.y) / (penSecondPoint.y - penFirstPoint.y) + originFirstPoint.y;
				
				if(isHorizontalPage){	// 90도 회전.
					float temp = ty;
					ty = pageDefaultW - tx;
					tx = temp;
				}
			} else {
				// Otherwise the pen's axes are crossed: pen y drives screen x and pen x drives
				// screen y, each still scaled between the calibration points.
				tx = (y - penFirstPoint.y) * (originSecondPoint.x - originFirstPoint.x) / (penSecondPoint.y - penFirstPoint.y) + originFirstPoint.x;
				ty = (x - penFirstPoint.x) * (originSecondPoint.y - originFirstPoint.y) / (penSecondPoint.x - penFirstPoint.x) + originFirstPoint.y;

				if(isHorizontalPage){	// 반시계 방향으로 90도 회전.
					float temp = tx;
					tx = pageDefaultH - ty;
					ty = temp;
				}
			}
		}
		
		return new PointF(tx, ty);
	}
	
}
