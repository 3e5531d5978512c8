/*
 * Draws a seek bar from three bitmaps, a background track, a filled part clipped to the current
 * position and a draggable indicator, with elapsed and total time labels on either side. The
 * position is held both as a value between progressMinValue and progressMaxValue and as
 * offsetProgressWidth, a pixel width within the track. The two calculate methods convert between
 * these forms and place the indicator. Touches that start inside progressTouchRect drag the
 * indicator and report to the listener, while updatedProgressValue moves it silently.
 */
package com.tormelor.omnilecture_player.playerview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tormelor.omnilecture_player.R;
import com.tormelor.omnilecturewidget.util.Lib;

public class LecPlayerProgressCtrl extends FrameLayout{

	private Bitmap progressBarBG;
	private Bitmap progressBarFull;
	private Bitmap progressBarIndicator;
	
	private int imageBGPosX = 0;
	private int imageBGPosY = 0;
	
	private int indicatorPosX = 0;
	private int indicatorPosY = 0;
	
	/**
	 * Width in pixels of the filled part, clamped to 0..imageBGWidth on the touch path; it sets
	 * both the clip in onDraw and the indicator's x.
	 */
	private int offsetProgressWidth = 0;
	
	private int imageBGWidth = Lib.intRatio(586);
	private int imageBGHeight = Lib.intRatio(13);
	
	private int indicatorWidth = Lib.intRatio(32);
	private int indicatorHeight = Lib.intRatio(32);
	
	/**
	 * The hit area is the track enlarged by 30 px on each side and 25 px above and below, so
	 * touches near the thin bar still grab it.
	 */
	private Rect progressTouchRect;
	
	private Paint drawPaint;
	
	private TextView elapsedTimeView;

	private long progressCurrentValue;
	private long progressMinValue;
	private long progressMaxValue;

	/**
	 * Set only when a touch starts inside progressTouchRect; MOVE, UP and CANCEL do nothing
	 * otherwise, so a drag that starts elsewhere never seeks.
	 */
	private boolean isProgressTouched = false;

	//interface
	public interface onProgressValueChangedListener{
		public void onProgressValueChanged(long value);
	}

	private onProgressValueChangedListener progressValueChangedListener;

	public LecPlayerProgressCtrl(Context context, int startPosX, int startPosY,
			int width, int height, long currentPosValue,	long minValue, long maxValue){
		super(context);
		
		FrameLayout.LayoutParams lecPlayerProgressCtrlLP = new FrameLayout.LayoutParams(width, height);
		lecPlayerProgressCtrlLP.setMargins(startPosX, startPosY, 0, 0);
		this.setLayoutParams(lecPlayerProgressCtrlLP);  
		this.setBackgroundColor(Color.TRANSPARENT);
		progressCurrentValue = currentPosValue;
		progressMinValue = minValue;
		progressMaxValue = maxValue;

		//初始化横条，Indicator属性
		imageBGPosX = (width-imageBGWidth)/2;
		// Centres the track in the control; for example, a width of 800 with imageBGWidth 600
		// gives imageBGPosX 100.
		imageBGPosY = (height-imageBGHeight)/2;

		//计算Indicator开始位置
		calculateProgressIndiPosXByValue(progressCurrentValue);
		// Centres the indicator vertically on the track, then shifts it 2 px down.
		indicatorPosY = imageBGPosY+imageBGHeight/2-indicatorHeight/2+2;

		//设置触摸Rect
		progressTouchRect = new Rect(imageBGPosX-30, imageBGPosY-25,
				imageBGPosX+imageBGWidth+30, imageBGPosY+imageBGHeight+25);
				
		//设置三个Bitmap
		progressBarBG = ((BitmapDrawable)this.getResources().getDrawable(
				R.drawable.player_time_bar)).getBitmap();
		progressBarFull = ((BitmapDrawable)this.getResources().getDrawable(
				R.drawable.player_time_bar_full)).getBitmap();
		progressBarIndicator = ((BitmapDrawable)this.getResources().getDrawable(
				R.drawable.player_time_bar_adjuster)).getBitmap();
		
		//设置绘制Paint
		drawPaint = new Paint();
		drawPaint.setAntiAlias(true);
		drawPaint.setAlpha(255);

		//创建TextView显示时间
		int timeViewWidth = (width-imageBGWidth-indicatorWidth)/2;
		elapsedTimeView = new TextView(context);
		elapsedTimeView.setTextColor(Color.WHITE);
		elapsedTimeView.setGravity(Gravity.CENTER);
		elapsedTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(15));
		FrameLayout.LayoutParams elapsedTimeViewLP = new FrameLayout.LayoutParams(timeViewWidth, height);
		elapsedTimeViewLP.setMargins(0, 0, 0, 0);
		elapsedTimeView.setLayoutParams(elapsedTimeViewLP);
		elapsedTimeView.setText(getTimeFormatString(minValue));
			
		TextView totalTimeView = new TextView(context);
		totalTimeView.setTextColor(Color.WHITE);
		totalTimeView.setGravity(Gravity.CENTER);
		totalTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(15));
		FrameLayout.LayoutParams totalTimeViewLP = new FrameLayout.LayoutParams(timeViewWidth, height);
		// A left margin of width - timeViewWidth puts the total label flush against the right
		// edge.
		totalTimeViewLP.setMargins(width-timeViewWidth, 0, 0, 0);
		totalTimeView.setLayoutParams(totalTimeViewLP);
		totalTimeView.setText(getTimeFormatString(maxValue));
		
		this.addView(elapsedTimeView);	
		this.addView(totalTimeView);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);

		//draw Bg
		Matrix bgMatrix = new Matrix();
		// Scales the track bitmap to exactly imageBGWidth by imageBGHeight, then moves it into
		// place.
		bgMatrix.postScale((float)imageBGWidth/progressBarBG.getWidth(),
				(float)imageBGHeight/progressBarBG.getHeight());
		bgMatrix.postTranslate(imageBGPosX, imageBGPosY);
		canvas.drawBitmap(progressBarBG, bgMatrix, drawPaint);

		//draw Left--Full
		canvas.save();
		canvas.clipRect(imageBGPosX, imageBGPosY,
				imageBGPosX+offsetProgressWidth, imageBGPosY+imageBGHeight);
		canvas.drawBitmap(progressBarFull, null,
				new Rect(imageBGPosX, imageBGPosY,
						imageBGPosX+Lib.intRatio(progressBarFull.getWidth()),
						imageBGPosY+Lib.intRatio(progressBarFull.getHeight())), drawPaint);
		canvas.restore();

		//draw Indicator
		canvas.drawBitmap(progressBarIndicator, null,
				new Rect(indicatorPosX, indicatorPosY,
						indicatorPosX+Lib.intRatio(progressBarIndicator.getWidth()),
						indicatorPosY+Lib.intRatio(progressBarIndicator.getHeight())), drawPaint);	
	}
	
    /**
     * The listener hears only touch-down (-9999) and release or cancel (final value); moves update
     * just the indicator and label.
     */
    public boolean onTouchEvent(MotionEvent event) {
    	int eventPosX = (int)event.getX();
    	int eventPosY = (int)event.getY();
    	
    	switch(event.getAction()){
        	case MotionEvent.ACTION_DOWN:
        		if(progressTouchRect.contains(eventPosX, eventPosY)){
        			isProgressTouched = true;
        			
        			calculateProgressIndiPosXByTouch(eventPosX);
        			// The value is already recomputed from the touch x here, but the listener
        			// receives only the marker.
        			progressValueChangedListener.onProgressValueChanged(-9999);
        			elapsedTimeView.setText(getTimeFormatString(progressCurrentValue));
        			
        			this.invalidate();
        		}
        		break;
        	case MotionEvent.ACTION_CANCEL:
        	case MotionEvent.ACTION_UP:
        		if(isProgressTouched){
        			calculateProgressIndiPosXByTouch(eventPosX);
        			elapsedTimeView.setText(getTimeFormatString(progressCurrentValue));
        			this.invalidate();
        			// The label and redraw come before the callback, so the listener is told a
        			// position that is already shown; the flag clears last.
        			progressValueChangedListener.onProgressValueChanged(progressCurrentValue);
        			isProgressTouched = false;
        		}
        		break;
        	case MotionEvent.ACTION_MOVE:
        		if(isProgressTouched){
        			calculateProgressIndiPosXByTouch(eventPosX);
        			elapsedTimeView.setText(getTimeFormatString(progressCurrentValue));
        			this.invalidate();
        		}       		
        		break;
        	default:
        		break;
    	}
        
        return true;
    }
    
    /**
     * Computes offset = imageBGWidth*(value-min)/(max-min) in long arithmetic, multiplying first;
     * for example, width 600, range 0..60000 and value 15000 give 150. This path does not clamp
     * and leaves progressCurrentValue unchanged.
     */
    private void calculateProgressIndiPosXByValue(long currentPosValue){
    	offsetProgressWidth = (int)(imageBGWidth*(currentPosValue-progressMinValue)/
				(progressMaxValue-progressMinValue));
		// Subtracting half the indicator width centres the indicator on the end of the filled
		// part.
		indicatorPosX = imageBGPosX+offsetProgressWidth-indicatorWidth/2;
 	}

    /**
     * Clamps the touch offset to 0..imageBGWidth, then maps it back to a value; with imageBGPosX
     * 100, width 600 and range 0..60000, a touch at 400 gives offset 300 and value 30000, and a
     * touch at 50 clamps to 0.
     */
    private void calculateProgressIndiPosXByTouch(int touchPosX){
    	offsetProgressWidth = touchPosX-imageBGPosX;
    	if(offsetProgressWidth < 0){
    		offsetProgressWidth = 0;
    	}
    	else if(offsetProgressWidth > imageBGWidth){
    		offsetProgressWidth = imageBGWidth;
    	}
		indicatorPosX = imageBGPosX+offsetProgressWidth-indicatorWidth/2;
		
    	progressCurrentValue = progressMinValue+(progressMaxValue-progressMinValue)
    			*offsetProgressWidth/imageBGWidth;
 	}

	public void setOnProgressValueChangedListener(
			LecPlayerProgressCtrl.onProgressValueChangedListener valueChangedListener){
		progressValueChangedListener = valueChangedListener;
	}

    public void updatedProgressValue(long value){
    	calculateProgressIndiPosXByValue(value);
    	elapsedTimeView.setText(getTimeFormatString(value));
    	this.invalidate();
	}

    /**
     * Treats value as milliseconds and formats it as h:mm:ss plus hundredths; for example, 3723450
     * gives 1:02:03.45, and the hours wrap at 60.
     */
    private String getTimeFormatString(long value){
		return String.format("%d:%02d:%02d.%02d", 
				(value/(3600*1000))%60,
				(value/(60*1000))%60,
				(value/1000)%60,
				(value/10)%100);
    }
}
