/*
 * Plays a page's audio recording through MediaPlayer while keeping a WriteView in step, so the
 * page's writing replays along with the sound. startPlay builds and prepares a player from the
 * page's record file. Once it is prepared, playback either starts at once or seeks both sides to a
 * stored time and starts when the WriteView reports the seek is done. Stop and completion release
 * the player and set it to null, so each later startPlay builds a new one. mPage is only set
 * through the WriteView player callback, which must run before startPlay.
 */
package com.tormelor.omnilecture_player.recordView;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;

import com.tormelor.omnilecture_player.R;

import java.io.FileDescriptor;
import java.io.FileInputStream;

import tormelor.android.omninoteengine.db.Page;
import tormelor.android.omninoteengine.write.WriteView;

@SuppressLint({ "HandlerLeak", "ViewConstructor" })
public class RecordView extends FrameLayout implements MediaPlayer.OnCompletionListener {
	public enum BtnState {
		REC_STOP, RECORDING, PLAY_STOP, PLAYING, PLAY_PAUSE
	}
	public enum MEDIA_STATE{
		STOP,
		PLAYING,
		PAUSE,
		REC
	}

	private ProgressDialog progressDialog;

	public BtnState playBtnState = BtnState.PLAY_STOP;
	// Milliseconds to resume from, set by setSeekToTime and cast to int for seekTo; stop and
	// completion reset it to 0.
	private long indicatePlayTime = 0;

	private Page mPage;

	private WriteView mWriteView;

	// When true, starting playback also starts the progress polling loop; reStartPlay always
	// starts it.
	public boolean playBtnPressed = false;

	@SuppressLint("NewApi")
	public RecordView(Context context, WriteView mWriteView) {
		super(context);
		this.mWriteView = mWriteView;
		// Fires after the WriteView finishes the seek asked for in onPrepared, so playback starts
		// only once player and strokes are both at indicatePlayTime.
		this.mWriteView.setOnSeekToCompleteListener(new WriteView.OnSeekToCompleteListener() {
			@Override
			public void onSeekToComplete() {
				startPlayAfterPrepare();
			}
		});

		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.str_please_wait));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);

		this.mWriteView.setPlayerCallback(new WriteView.PlayerCallback() {

			@Override
			public void setPage(Page page) {
				RecordView.this.mPage = page;
				if (recordFileExist()) {
					if (mPlayer == null) {
						mPlayer = new MediaPlayer();
					}
					// Opens and prepares the recording once, then releases the player again
					try {
						FileInputStream fis = new FileInputStream(
								RecordView.this.mPage.getRecordPath());
						FileDescriptor fd = fis.getFD();
						mPlayer.setDataSource(fd);
						mPlayer.prepare();
						mPlayer.release();
						mPlayer = null;
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

			@Override
			public void onStop() {

			}

			@Override
			public void onResume() {

			}

			@Override
			public void onPrepare() {

			}

			@Override
			public void onPlay() {

			}

			@Override
			public void onPause() {

			}

			@Override
			public void onComplete() {
			}
		});
	}

	public MediaPlayer mPlayer;

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Resets the same state as stopPlay, then notifies the listener only after the player has
		// been released.
		playBtnState = BtnState.PLAY_STOP;
		indicatePlayTime = 0;
		try {

			mPlayer.stop();
			mWriteView.stop();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// Runs even when stopping throws InterruptedException, so mPlayer is always null
			// afterwards and the next startPlay creates a fresh player.
			mPlayer.release();
			mPlayer = null;
		}
		if (onMediaCompleteListener != null) {
			onMediaCompleteListener.onComplete();
		}
	}

	private OnMediaCompleteListener onMediaCompleteListener;
	private OnMediaStateChangeListener onMediaStateChangeListener;

	public void setOnMediaCompleteListener(
			OnMediaCompleteListener onMediaCompleteListener) {
		this.onMediaCompleteListener = onMediaCompleteListener;
	}

	public void setOnMediaStateChangeListener(
			OnMediaStateChangeListener onMediaStateChangeListener) {
		this.onMediaStateChangeListener = onMediaStateChangeListener;
	}

	public interface OnMediaCompleteListener {
		public abstract void onComplete();
	}

	public interface OnMediaStateChangeListener {
		public abstract void onMediaStateChange(MEDIA_STATE state);
	}


	public void startPlay() {
		playBtnState = BtnState.PLAYING;
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
		}
		mPlayer.setOnCompletionListener(this);

		try {
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// With a stored time (e.g. 5000) both sides seek first and onSeekToComplete
					// starts playback; at 0 playback starts here directly.
					if (indicatePlayTime > 0) {
						mPlayer.seekTo((int) indicatePlayTime);
						mWriteView.seekTo((int) indicatePlayTime);
					} else {
						startPlayAfterPrepare();
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Needs mPage to have been set by the WriteView's setPage callback; the stream is
			// closed once prepare returns.
			FileInputStream fis = new FileInputStream(mPage.getRecordPath());
			FileDescriptor fd = fis.getFD();
			mPlayer.setDataSource(fd);

			mPlayer.prepare();

			fis.close();
		} catch (Exception e) {

		}
	}

	// Both branches start the player and WriteView on a new thread and report PLAYING; they differ
	// only in whether progress polling begins.
	private void startPlayAfterPrepare() {

		if (playBtnPressed) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					mPlayer.start();
					mWriteView.play();
					playProgressHandler.sendEmptyMessageDelayed(0, 0);
					if (onMediaStateChangeListener != null) {
						onMediaStateChangeListener
								.onMediaStateChange(MEDIA_STATE.PLAYING);
					}
				}
			}).start();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					mPlayer.start();
					mWriteView.play();
					if (onMediaStateChangeListener != null) {
						onMediaStateChangeListener
								.onMediaStateChange(MEDIA_STATE.PLAYING);
					}
				}
			}).start();
		}
	}

	// Needs a live player, unlike stopPlayWithoutScreenUpdate, which returns early when none
	// exists.
	public void stopPlay() {
		playBtnState = BtnState.PLAY_STOP;
		indicatePlayTime = 0;
		try {

			mPlayer.stop();
			mWriteView.stop();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			mPlayer.release();
			mPlayer = null;
		}
	}

	public void stopPlayWithoutScreenUpdate() {
		playBtnState = BtnState.PLAY_STOP;
		indicatePlayTime = 0;
		if (mPlayer == null)
			return;
		try {

			mPlayer.stop();
			mWriteView.stopWithoutScreenUpdate();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			mPlayer.release();
			mPlayer = null;
		}
	}

	// Keeps the player and indicatePlayTime so reStartPlay can go on from the same spot.
	public void pausePlay() {
		playBtnState = BtnState.PLAY_PAUSE;
		try {

			mPlayer.pause();
			mWriteView.pause();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// Resumes a paused player without preparing it again.
	public void reStartPlay() {
		playBtnState = BtnState.PLAYING;
		new Thread(new Runnable() {

			@Override
			public void run() {
				mPlayer.start();
				mWriteView.play();
				playProgressHandler.sendEmptyMessageDelayed(0, 0);
			}
		}).start();
	}


	public Handler progressChangedHandler;
	// Each message reads the position and schedules the next one 30 ms later while playing, so the
	// loop ends by itself on pause or stop; 3 s of playback gives about 100 updates.
	Handler playProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (mPlayer != null) {
				try {
					if (mPlayer.isPlaying()) {
						long progressCurrentPoint = mPlayer
								.getCurrentPosition();
						if (progressChangedHandler != null) {
							Message pchMsg = progressChangedHandler
									.obtainMessage();
							Bundle b = new Bundle();
							// Receivers read the position in milliseconds under this key.
							b.putLong("CurrentPlayTime", progressCurrentPoint);
							pchMsg.setData(b);
							progressChangedHandler.sendMessage(pchMsg);
						}
						playProgressHandler.sendEmptyMessageDelayed(0, 30);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	};

	public boolean recordFileExist() {
		// An empty record path means the page has no recording.
		return mPage.getRecordPath().length() != 0;

	}

	public void setProgressChangedHandler(Handler progressChangedHandler) {
		this.progressChangedHandler = progressChangedHandler;
	}

	public void setSeekToTime(long seekToTime) {
		indicatePlayTime = seekToTime;
	}

	// Returns 0 when no player exists, as after stop or completion has released it.
	public long getCurrentPlayTime() {
		if (mPlayer != null) {
			return mPlayer.getCurrentPosition();
		} else {
			return 0;
		}
	}

}
