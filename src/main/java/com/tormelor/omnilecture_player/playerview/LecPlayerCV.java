/*
 * Builds a bottom playback panel of rewind, play/pause, stop, fast-forward and home buttons above
 * a LecPlayerProgressCtrl seek bar, and turns each user action into one PlayerAction callback.
 * Every button handler and the seek bar's listener report through the single
 * onPlayerActionChangedListener, so it must be registered with setOnPlayerActionChangedListener
 * before the panel receives taps. The host updates the display in the other direction with
 * playBtnReset, playBtnPress and updateProgressByValue, and none of these fires the listener.
 */
package com.tormelor.omnilecture_player.playerview;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ToggleButton;

import com.tormelor.omnilecture_player.R;
import com.tormelor.omnilecturewidget.util.Lib;

public class LecPlayerCV extends FrameLayout{
	
	/**
	 * SKIP_START and SKIP_END come from the seek bar; REW, PLAY, PAUSE, STOP, FF and HOME come
	 * from the buttons.
	 */
	public enum PlayerAction{
		REW,
		PLAY,
		PAUSE,
		STOP,
		FF,
		SKIP_START,
		SKIP_END,
		HOME
	}

	public interface onPlayerActionChangedListener{
		/**
		 * value is null for button actions, -9999 for SKIP_START, and the released seek position
		 * for SKIP_END.
		 */
		public void onPlayerActionChanged(LecPlayerCV.PlayerAction pAction, Object value);
	}

	private onPlayerActionChangedListener onActionChangedListener;
	
	private ToggleButton playBtn;
	private LecPlayerProgressCtrl lecPlayerProgressCtrl;

	public LecPlayerCV(Context context, long totalRunTime) {
		super(context);

		// The panel is 800 by 153 through Lib.intRatio and is pinned to the bottom centre of its
		// FrameLayout parent; each child below is placed inside it by left and top margins.
		FrameLayout.LayoutParams lecPlayerLP = new FrameLayout.LayoutParams(Lib.intRatio(800),
				Lib.intRatio(153), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);
		this.setBackgroundResource(R.drawable.player_bg);
		this.setLayoutParams(lecPlayerLP);
		
		Button rewBtn = new Button(context);
		StateListDrawable rewBtnStateLD = new StateListDrawable();
		// Pressed and unpressed states use the same image, and the same holds for the stop,
		// fast-forward and home buttons.
		rewBtnStateLD.addState(new int[] { -android.R.attr.state_pressed }, this.getResources()
				.getDrawable(R.drawable.player_rewind));
		rewBtnStateLD.addState(new int[] { android.R.attr.state_pressed }, this.getResources()
				.getDrawable(R.drawable.player_rewind));
		rewBtn.setBackgroundDrawable(rewBtnStateLD);
		FrameLayout.LayoutParams rewBtnLP = new FrameLayout.LayoutParams(Lib.intRatio(58),
				Lib.intRatio(52));
		// The first four buttons sit at left margins 194, 312, 430 and 548, which are 118 apart,
		// and home sits at 680; all share a top margin of 15.
		rewBtnLP.setMargins(Lib.intRatio(194), Lib.intRatio(15), 0, 0);
		rewBtn.setLayoutParams(rewBtnLP);
		rewBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				onActionChangedListener.onPlayerActionChanged(PlayerAction.REW, null);
			}
		});

		playBtn = new ToggleButton(context);
		StateListDrawable playBtnStateLD = new StateListDrawable();
		// Checked means playing, so the button then shows the pause image, and unchecked shows
		// play.
		playBtnStateLD.addState(new int[] { -android.R.attr.state_checked }, this.getResources()
				.getDrawable(R.drawable.player_play));
		playBtnStateLD.addState(new int[] { android.R.attr.state_checked }, this.getResources()
				.getDrawable(R.drawable.player_pause));
		playBtn.setBackgroundDrawable(playBtnStateLD);
		// Clearing all three texts keeps ToggleButton's on/off labels from drawing over the image.
		playBtn.setText(null);
		playBtn.setTextOn(null);
		playBtn.setTextOff(null);
		FrameLayout.LayoutParams playBtnLP = new FrameLayout.LayoutParams(Lib.intRatio(58),
				Lib.intRatio(52));
		playBtnLP.setMargins(Lib.intRatio(312), Lib.intRatio(15), 0, 0);
		playBtn.setLayoutParams(playBtnLP);
		playBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				// ToggleButton flips its checked state before the click listener runs, so
				// isChecked is already the new state: becoming checked requests PLAY and becoming
				// unchecked requests PAUSE.
				if(playBtn.isChecked()){
					onActionChangedListener.onPlayerActionChanged(PlayerAction.PLAY, null);
				}
				else{
					onActionChangedListener.onPlayerActionChanged(PlayerAction.PAUSE, null);
				}
			}
		});
		
		Button stopBtn = new Button(context);
		StateListDrawable stopBtnStateLD = new StateListDrawable();
		stopBtnStateLD.addState(new int[] { -android.R.attr.state_pressed }, this.getResources()
				.getDrawable(R.drawable.player_stop));
		stopBtnStateLD.addState(new int[] { android.R.attr.state_pressed }, this.getResources()
				.getDrawable(R.drawable.player_stop));
		stopBtn.setBackgroundDrawable(stopBtnStateLD);
		FrameLayout.LayoutParams stopBtnLP = new FrameLayout.LayoutParams(Lib.intRatio(58),
				Lib.intRatio(52));
		stopBtnLP.setMargins(Lib.intRatio(430), Lib.intRatio(15), 0, 0);
		stopBtn.setLayoutParams(stopBtnLP);
		stopBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				onActionChangedListener.onPlayerActionChanged(PlayerAction.STOP, null);
			}
		});
		
		Button ffBtn = new Button(context);
		StateListDrawable ffBtnStateLD = new StateListDrawable();
		ffBtnStateLD.addState(new int[] { -android.R.attr.state_pressed }, this.getResources()
				.getDrawable(R.drawable.player_forward));
		ffBtnStateLD.addState(new int[] { android.R.attr.state_pressed }, this.getResources()
				.getDrawable(R.drawable.player_forward));
		ffBtn.setBackgroundDrawable(ffBtnStateLD);
		FrameLayout.LayoutParams ffBtnLP = new FrameLayout.LayoutParams(Lib.intRatio(58),
				Lib.intRatio(52));
		ffBtnLP.setMargins(Lib.intRatio(548), Lib.intRatio(15), 0, 0);
		ffBtn.setLayoutParams(ffBtnLP);
		ffBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				onActionChangedListener.onPlayerActionChanged(PlayerAction.FF, null);
			}
		});
		
		Button homeBtn = new Button(context);
		StateListDrawable homeBtnStateLD = new StateListDrawable();
		homeBtnStateLD.addState(new int[] { -android.R.attr.state_pressed }, this.getResources()
				.getDrawable(R.drawable.player_home));
		homeBtnStateLD.addState(new int[] { android.R.attr.state_pressed }, this.getResources()
				.getDrawable(R.drawable.player_home));
		homeBtn.setBackgroundDrawable(homeBtnStateLD);
		FrameLayout.LayoutParams homeBtnLP = new FrameLayout.LayoutParams(Lib.intRatio(52),
				Lib.intRatio(52));
		homeBtnLP.setMargins(Lib.intRatio(680), Lib.intRatio(15), 0, 0);
		homeBtn.setLayoutParams(homeBtnLP);
		homeBtn.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				onActionChangedListener.onPlayerActionChanged(PlayerAction.HOME, null);
			}
		});		
		
		// The seek bar spans the full 800 width below the buttons at top 75, starting at position
		// 0 with a range of 0 to totalRunTime.
		lecPlayerProgressCtrl = new LecPlayerProgressCtrl(context, 0,
				Lib.intRatio(75), Lib.intRatio(800),
				Lib.intRatio(73), 0, 0, totalRunTime);
		lecPlayerProgressCtrl.setOnProgressValueChangedListener(new LecPlayerProgressCtrl.onProgressValueChangedListener(){
			public void onProgressValueChanged(long value){
				// -9999 is the seek bar's touch-down marker and becomes SKIP_START; any other
				// value is the released position and becomes SKIP_END, so a seek arrives as a
				// start/end pair.
				if(value == -9999){
					onActionChangedListener.onPlayerActionChanged(PlayerAction.SKIP_START, value);
				}
				else{
					onActionChangedListener.onPlayerActionChanged(PlayerAction.SKIP_END, value);
				}
			}
		});
	
		this.addView(rewBtn);
		this.addView(playBtn);
		this.addView(stopBtn);
		this.addView(ffBtn);
		this.addView(homeBtn);
		this.addView(lecPlayerProgressCtrl);
}

	/**
	 * Consuming every touch that reaches the panel stops taps on its empty areas from reaching
	 * views behind it, while the buttons and seek bar still get their own touches first.
	 */
	public boolean onTouchEvent(MotionEvent event){
		return true;
	}	

	public void setOnPlayerActionChangedListener(LecPlayerCV.onPlayerActionChangedListener actionChangedListener){
		onActionChangedListener = actionChangedListener;
	}
	
	/**
	 * setChecked does not fire the click listener, so these calls let the host match the button to
	 * playback without echoing a PLAY or PAUSE action.
	 */
	public void playBtnReset(){
		playBtn.setChecked(false);
	}
	
	public void playBtnPress(){
		playBtn.setChecked(true);
	}
	
	/**
	 * Moves the seek bar and elapsed label to value without reporting to the listener.
	 */
	public void updateProgressByValue(long value){
		lecPlayerProgressCtrl.updatedProgressValue(value);
	}
}
