/*
 * Holds pen calibration data: a window size and two rectangles, one for the point area and one for
 * the pen area. CalDataMngr saves it to a file and reads it back.
 */
package tormelor.android.omniutilengine.hw_pen;

import android.graphics.RectF;

public class CalData {
	private RectF pointAreaRect;
	private RectF penAreaRect;
	private int windowWidth;
	private int windowHeight;
	
	public CalData(){
		// Rectangles start at zero so the setters can update them in place; the window size stays
		// 0 until set.
		pointAreaRect = new RectF(0, 0, 0, 0);
		penAreaRect = new RectF(0, 0, 0, 0);
	}
	
	public CalData(int windowWidth, int windowHeight, RectF pointAreaData, RectF penAreaData){
		this.windowWidth = windowWidth;
		this.windowHeight = windowHeight;
		// Copies of the given rectangles, so later changes the caller makes to them do not reach
		// this object.
		this.pointAreaRect = new RectF(pointAreaData);
		this.penAreaRect = new RectF(penAreaData);
	}
	
	public void setPointAreaData(float left, float top, float right, float bottom){
		pointAreaRect.set(left, top, right, bottom);
	}
	
	public void setPenAreaData(float left, float top, float right, float bottom){
		penAreaRect.set(left, top, right, bottom);
	}
	
	public RectF getPointAreaData(){
		// Returns the held rectangle itself, so changes made to it change this object.
		return pointAreaRect;
	}
	
	public RectF getPenAreaData(){
		return penAreaRect;
	}
	
	public void setWindowSize(int windowWidth, int windowHeight){
		this.windowWidth = windowWidth;
		this.windowHeight = windowHeight;
	}
	
	public int getWindowWidth(){
		return this.windowWidth;
	}
	
	public int getWindowHeight(){
		return this.windowHeight;
	}
}
