/*
 * Plays back a recorded lecture note full screen, with its handwriting shown in a WriteView, its
 * audio driven by a RecordView and its controls in a LecPlayerCV. onCreate shows a progress dialog
 * and posts message 0; case 0 builds the two views and starts init on a background thread, which
 * loads the note, fills the per-page runtime tables and posts message 1; case 1 builds the control
 * bar and its listeners and posts message 2, which attaches all views and dismisses the progress
 * dialog. Seek actions and progress updates read the runtime tables to convert between a position
 * across the whole note and a page plus an offset inside it. Any load failure dismisses the
 * progress dialog and shows an alert whose OK button finishes the activity.
 */
package com.tormelor.omnilecture_player.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tormelor.omnilecture_player.R;
import com.tormelor.omnilecture_player.playerview.LecPlayerCV;
import com.tormelor.omnilecture_player.recordView.RecordView;
import com.tormelor.omnilecture_player.recordView.RecordView.BtnState;
import com.tormelor.omnilecturewidget.dialog.WaitingDialog;
import com.tormelor.omnilecturewidget.util.Lib;

import java.io.File;
import java.util.Calendar;

import tormelor.android.omninoteengine.db.Board;
import tormelor.android.omninoteengine.db.JsonParser;
import tormelor.android.omninoteengine.db.Note;
import tormelor.android.omninoteengine.write.WriteView;

import org.json.JSONException;

public class PlayerActivity extends Activity {
	/**
	 * Distance REW and FF jump back or forward, in the same time units as the page runtimes it is
	 * added to.
	 */
	private static final int SKIP_TIME = 60000;
	
	private Context context;
	private ProgressDialog progress;

	private FrameLayout rootFrame;
	private RecordView recordView;
	private WriteView writeView;
	private LecPlayerCV lecPlayerCv;
	
	private int pageDefaultWidth;
	private int pageDefaultHeight;
	/**
	 * pageRuntimes[i] is page i's runtime and prevPageSumRuntimes[i] the sum for all earlier
	 * pages, so prevPageSumRuntimes[i] plus an offset in page i is a position in the whole note;
	 * both are filled in init before message 1 is posted.
	 */
	private long[] pageRuntimes;
    private long[] prevPageSumRuntimes;
    private long totalRunTime = 0;
	private WaitingDialog waitingDialog;
	private String noteID;
	
	/**
	 * Read from the intent in init; when false the note came from an extracted lecture file, which
	 * onDestroy cleans up.
	 */
	private boolean isPlayerApp = false;
	/**
	 * Filled only on init's failure paths and shown in the error dialog.
	 */
	private String errorMsg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with removeActivity in onDestroy.
		SubActivityMngr.getInstance().addActivity(this);
		this.context = this;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Page size handed to the WriteView built in uiHandler case 0.
		this.pageDefaultWidth = Lib.baseMaxWindowWidth;
		this.pageDefaultHeight = Lib.baseMaxWindowHeight;
		
		this.rootFrame = new FrameLayout(context);
		FrameLayout.LayoutParams rootFrameLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		rootFrameLP.setMargins(0, 0, 0, 0);
		rootFrame.setLayoutParams(rootFrameLP);
		setContentView(rootFrame);
		
		// Stays up until uiHandler case 2 or one of init's failure branches dismisses it.
		this.progress = ProgressDialog.show(this.context, null, getString(R.string.str_please_wait), true);
		this.waitingDialog = new WaitingDialog(context);
		// View construction happens in uiHandler case 0, posted with a 200 ms delay rather than
		// run inline.
		uiHandler.sendEmptyMessageDelayed(0, 200);
	}

	/**
	 * Both orientations do the same work: refresh Lib's screen values, then return the canvas zoom
	 * to actual size.
	 */
	public void onConfigurationChanged(Configuration newConfig){
	      super.onConfigurationChanged(newConfig);
	      if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT){
	    	  Lib.init(this.context);
	    	  writeView.restoreZoomToActualSize();
	      }
	      else if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
	    	  Lib.init(this.context);
	    	  writeView.restoreZoomToActualSize();
	      }
	}
	
	private void init() {
		// Loading runs off the main thread; the result reaches the UI through uiHandler message 1
		// or through runOnUiThread dialogs.
		Thread startThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean needToCheckSerial = false;
				isPlayerApp = getIntent().getBooleanExtra("IS_PLAYER_APP", false);
				Note selectedNote = null;

				if(isPlayerApp) {
					// With no SELECTED_PACK_INDEX the note index refers to the board itself;
					// otherwise it is looked up inside that pack.
					int currentNoteIndex = getIntent().getIntExtra("CURRENTNOTEINDEX", -99);
					int selectedPackIndex = getIntent().getIntExtra("SELECTED_PACK_INDEX", -1);
					try {
						if(selectedPackIndex == -1) {
							selectedNote = Board.getInstance().getNote(currentNoteIndex);
						}
						else {
							selectedNote = Board.getInstance().getPack(selectedPackIndex).getNote(currentNoteIndex);
						}
						
						if(selectedNote != null) {
							noteID = selectedNote.getId();
						}
						else {
							errorMsg = getString(R.string.str_wrong_lec_file);
						}
					} catch (JSONException e) {
						errorMsg = getString(R.string.str_wrong_lec_file);
					}
				}
				else {
					String selectedLecFileName = getIntent().getStringExtra("SELECTED_FILE");
					JsonParser.init(context, false);
					JsonParser.FILE_WRITE_ERROR restoreResult;
					// A WRONG_PASS result is retried through the protected extractor, and a note
					// loaded that way must then match this device's serial.
					restoreResult = JsonParser.extractLecFile(selectedLecFileName);
					if (restoreResult == JsonParser.FILE_WRITE_ERROR.WRONG_PASS) {
						restoreResult = JsonParser.extractLecFileProtect(selectedLecFileName);
						needToCheckSerial = true;
					}
	
					if (restoreResult == JsonParser.FILE_WRITE_ERROR.OK) {			
						File defaultNoteFolder = JsonParser.getDefaultNoteDirectory();
						File[] notesFolder = defaultNoteFolder.listFiles();
	
						// A note is taken only when the extracted folder holds exactly one entry.
						// Otherwise selectedNote stays null and the error dialog names a wrong file.
						if (notesFolder.length == 1) {
							noteID = notesFolder[0].getName();
							try {
								selectedNote = new Note(noteID);
							} catch (JSONException e) {
								selectedNote =  null;
								errorMsg = getString(R.string.str_wrong_lec_file);
							}
						} else {
							errorMsg = getString(R.string.str_wrong_lec_file);
						}
					}
					else {
						selectedNote = null;
						if (restoreResult == JsonParser.FILE_WRITE_ERROR.WRONG_PASS) {
							errorMsg = getString(R.string.str_play_only_or_wrong_file);
						} else if (restoreResult == JsonParser.FILE_WRITE_ERROR.NOT_ENOUGH_SPACE) {
							errorMsg = getString(R.string.str_error_msg_no_space_general);
						} else {
							// JSON_ERROR, and any kind not listed above
							errorMsg = getString(R.string.str_wrong_lec_file);
						}
					}
				}
				
				if(selectedNote != null) {
					Calendar cal = Calendar.getInstance();
					// Calendar.MONTH is zero-based, hence the +1; parts are not zero-padded, so a
					// single-digit month or day stays one digit.
					String currentDate = cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH)+1)  + "/" + cal.get(Calendar.DATE);
					// A protected note must first match the device serial; it then plays if its
					// serial equals the device's or if checkLimitDate accepts today's date,
					// otherwise the expired-file dialog is shown.
					if (!needToCheckSerial || selectedNote.checkSerialMatch(Build.SERIAL)) {
						if( selectedNote.getSerialNo(true).equals(Build.SERIAL) || selectedNote.checkLimitDate(currentDate) ) {
							writeView.setNote(selectedNote);
							int pagecnt = selectedNote.size();
							pageRuntimes = new long[pagecnt];
							prevPageSumRuntimes = new long[pagecnt];
							totalRunTime = 0;
							
							// With page runtimes {30000, 50000, 20000} this yields
							// prevPageSumRuntimes {0, 30000, 80000} and totalRunTime 100000.
							for(int i=0;i<pagecnt;i++) {
								prevPageSumRuntimes[i] = totalRunTime;
								pageRuntimes[i] = selectedNote.getPageRunTimeByIndex(i);
								totalRunTime += pageRuntimes[i];
							}
							
							writeView.setZoomMode( true );
							// The current page's events are loaded before playback; every later
							// page change in this class repeats this call.
							writeView.getCurrentNote().getPage(writeView.getCurrentNote().getPageIndex()).loadOLEvent();
							// Case 1 sizes the control bar from totalRunTime, so this must come
							// after the loop.
							uiHandler.sendEmptyMessage(1);
						}
						else {
							progress.dismiss();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									new AlertDialog.Builder(context) 
							        .setMessage(R.string.str_expired_lec_file)
							        .setPositiveButton("OK", new DialogInterface.OnClickListener() { 									
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
										}
									}).show();
								}
							});
						}
					}
					else {
						progress.dismiss();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(context) 
						        .setMessage(R.string.str_not_allowed_lec_file)
						        .setPositiveButton("OK", new DialogInterface.OnClickListener() { 									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										finish();
									}
								}).show();
							}
						});
					}
				}
				else {
					progress.dismiss();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(context).setTitle(R.string.str_error_msg_title).setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(errorMsg)
		
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).show();
						}
					});
				}
			}
		});
		startThread.start();		
	}

	/**
	 * Created with the no-argument constructor on the main thread, so all three cases run on the
	 * UI thread, strictly in the order 0, 1, 2.
	 */
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				writeView = new WriteView(context,
						pageDefaultWidth, pageDefaultHeight);
				FrameLayout.LayoutParams writeViewLP = new FrameLayout.LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT);
				
				writeView.setLayoutParams(writeViewLP);
				writeView.setVisibility(View.VISIBLE);
				writeView.setBackgroundColor(Color.TRANSPARENT);

				// RecordView stays invisible and only drives playback; its state-change callback
				// dismisses the waiting dialog that the seek actions show.
				recordView = new RecordView(context, writeView);
				recordView.setVisibility(View.INVISIBLE);
				recordView.setProgressChangedHandler(progressChangedHandler);
				recordView
						.setOnMediaStateChangeListener(new RecordView.OnMediaStateChangeListener() {
							@Override
							public void onMediaStateChange(RecordView.MEDIA_STATE mediaStatus) {
								if(waitingDialog != null) {
									waitingDialog.dismiss();
								}
							}
						});

				recordView.setOnMediaCompleteListener(new RecordView.OnMediaCompleteListener() {
					public void onComplete() {
						// With 3 pages, finishing page index 1 gives 3 > 2 and plays the next
						// page; finishing index 2 gives 3 > 3, false, so the note returns to page
						// 0 and the controls reset.
						if(writeView.getCurrentNote().size()>writeView.getCurrentNote().getPageIndex()+1){
							writeView.nextPage(false);
							writeView.getCurrentNote().getPage( writeView.getCurrentNote().getPageIndex() ).loadOLEvent();
							recordView.playBtnPressed = true;		
							recordView.startPlay();
						}
						else {												
							writeView.movePageByIndex( 0,true);
							lecPlayerCv.playBtnReset();
							lecPlayerCv.updateProgressByValue(0);
						}
					}
				});

				init();
				break;
			case 1:
				// The control bar's full range is the summed runtime of all pages.
				lecPlayerCv = new LecPlayerCV(context, totalRunTime);
				lecPlayerCv
						.setOnPlayerActionChangedListener(new LecPlayerCV.onPlayerActionChangedListener() {
							@Override
							public void onPlayerActionChanged(LecPlayerCV.PlayerAction action, Object value) {
							// Read on the UI thread before any stop call; REW and FF treat it as
							// the offset inside the current page.
							long currentPlayTime = recordView.getCurrentPlayTime();

							switch (action) {
								case PLAY:
								// PLAY starts fresh from stopped, resumes from paused, and does
								// nothing while already playing.
								if (recordView.playBtnState == BtnState.PLAY_STOP) {
									recordView.playBtnPressed = true;
									recordView.startPlay();
								} else if (recordView.playBtnState == BtnState.PLAY_PAUSE) {
									recordView.reStartPlay();
								}
								break;
							case PAUSE:
									if (recordView.playBtnState == BtnState.PLAYING) {
										recordView.pausePlay();
									}
									break;
								case STOP:
									// Only a playing or paused state is stopped and rewound to
									// page 0 with the controls reset.
									if (recordView.playBtnState == BtnState.PLAYING || recordView.playBtnState == BtnState.PLAY_PAUSE) {
										recordView.stopPlay();
										writeView.movePageByIndex( 0,true);
										lecPlayerCv.playBtnReset();
										lecPlayerCv.updateProgressByValue(0);
									}
									else if (recordView.playBtnState == BtnState.PLAY_STOP) {
									}
									break;
								case REW: {
									// Playback stops without redrawing, and the page search and
									// restart run on a new thread behind the waiting dialog.
									recordView.stopPlayWithoutScreenUpdate();
									waitingDialog.show();
									Thread rewThread = new Thread(new Runnable() {
										@Override
										public void run() {
										int currentPageIndex = writeView.getCurrentNote().getPageIndex();
										int totalPageCount = writeView.getCurrentNote().size();
										int runtimeSum = 0;
										// Target is the global position minus SKIP_TIME, clamped
										// at 0 so a rewind near the start begins at the very
										// start.
										long seekToTime = Math.max( 0 , prevPageSumRuntimes[currentPageIndex] + currentPlayTime - SKIP_TIME);
										int newPageIndex = 0;

										for(int i=0;i<totalPageCount;i++) {
											runtimeSum += pageRuntimes[i];
											if(runtimeSum > seekToTime) {
												newPageIndex = i;
												break;
											}
										}

										// The page is switched and its events reloaded only when
										// the target lies on a different page.
										if(newPageIndex != currentPageIndex) {
											writeView.movePageByIndex( newPageIndex,false );
											writeView.getCurrentNote().getPage( writeView.getCurrentNote().getPageIndex() ).loadOLEvent();
										}

										// Offset in the target page is the target minus the
										// runtime of the earlier pages: with runtimes {30000,
										// 50000, 20000}, page 2 at 15000 gives 95000 - 60000 =
										// 35000, found in page 1, so the seek is 35000 - 30000 =
										// 5000.
										recordView.setSeekToTime( seekToTime - ( runtimeSum - pageRuntimes[newPageIndex]) );
										recordView.playBtnPressed = true;
										recordView.startPlay();

										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												lecPlayerCv.playBtnPress();
											}
										});

										}
									});

									rewThread.start();
								}
								break;
								case FF: {
									recordView.stopPlayWithoutScreenUpdate();
									waitingDialog.show();
									Thread ffThread = new Thread(new Runnable() {
										@Override
										public void run() {
										int currentPageIndex = writeView.getCurrentNote().getPageIndex();
										int totalPageCount = writeView.getCurrentNote().size();
										int runtimeSum = 0;
										// Clamped to 100 before the end so the cumulative search
										// lands on a page: with total 100000, page 2 at 15000
										// gives min(99900, 155000) = 99900, in page 2 at offset
										// 99900 - 80000 = 19900.
										long seekToTime = Math.min( totalRunTime - 100, prevPageSumRuntimes[currentPageIndex] + currentPlayTime + SKIP_TIME);
										int newPageIndex = 0;

										for(int i=0;i<totalPageCount;i++) {
											runtimeSum += pageRuntimes[i];
											if(runtimeSum > seekToTime) {
												newPageIndex = i;
												break;
											}
										}

										if(newPageIndex != currentPageIndex) {
											writeView.movePageByIndex( newPageIndex,false );
											writeView.getCurrentNote().getPage( writeView.getCurrentNote().getPageIndex() ).loadOLEvent();
										}

										recordView.setSeekToTime(seekToTime - ( runtimeSum - pageRuntimes[newPageIndex]));
										recordView.playBtnPressed = true;
										recordView.startPlay();

										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												lecPlayerCv.playBtnPress();
											}
										});

										}
									});

									ffThread.start();
								}
								break;
								// SKIP_START only stops playback; playback restarts when SKIP_END
								// arrives with the target position.
								case SKIP_START: {
									recordView.stopPlayWithoutScreenUpdate();
								}
								break;
								case SKIP_END: {
									waitingDialog.show();
									Thread thread = new Thread(new Runnable() {
										@Override
										public void run() {
										int currentPageIndex = writeView.getCurrentNote().getPageIndex();
										int totalPageCount = writeView.getCurrentNote().size();
										int runtimeSum = 0;
										// The action value holds a position across the whole note,
										// parsed through its string form.
										long seekToTime = Long.parseLong(value.toString());
										// A target at or past the end stays on the last page.
										int newPageIndex = totalPageCount - 1;

										for(int i=0;i<totalPageCount;i++) {
											runtimeSum += pageRuntimes[i];
											if(runtimeSum > seekToTime) {
												newPageIndex = i;
												break;
											}
										}

										if(newPageIndex != currentPageIndex) {
											writeView.movePageByIndex( newPageIndex,false );
											writeView.getCurrentNote().getPage( writeView.getCurrentNote().getPageIndex() ).loadOLEvent();
										}

										// Same page-offset conversion as REW and FF, applied to
										// the position the control bar supplied.
										recordView.setSeekToTime( seekToTime - ( runtimeSum - pageRuntimes[newPageIndex]) );
										recordView.playBtnPressed = true;
										recordView.startPlay();

										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												lecPlayerCv.playBtnPress();
											}
										});

										}
									});

									thread.start();
								}
								break;
								// HOME closes the player; onPause and onDestroy handle stopping
								// and cleanup.
								case HOME:
									finish();
									break;
								default:	
								break;
							}
						}
					});

				writeView.setOnTouchListener(new OnTouchListener() {
					// Position of the last ACTION_DOWN, kept in the listener so ACTION_UP can
					// measure movement.
					int touchDownX = 0;
					int touchDownY = 0;

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							touchDownX = (int) event.getX();
							touchDownY = (int) event.getY();
						}
						// A short tap without movement toggles the player controls
						if (event.getAction() == MotionEvent.ACTION_UP) {
							// A tap is an up within the system tap timeout that moved under 20
							// pixels on each axis; it toggles the control bar's visibility.
							if (event.getEventTime() - event.getDownTime() <= ViewConfiguration.getTapTimeout()) {
								int dx = Math.abs(touchDownX - (int) event.getX());
								int dy = Math.abs(touchDownY - (int) event.getY());
								if ((dx < 20) && (dy < 20)) {
									if (lecPlayerCv.isShown()) {
										lecPlayerCv.setVisibility(View.INVISIBLE);
									}
									else {
										lecPlayerCv.setVisibility(View.VISIBLE);
									}
								}
							}
						}
					// Returning false leaves the event to the WriteView's own handling.
					return false;
				}
				});

				// Attaching the views is posted as a separate message rather than done inline.
				uiHandler.sendEmptyMessage(2);
				break;
			case 2:
				// FrameLayout draws later children on top, so the canvas is at the bottom and the
				// control bar is on top.
				rootFrame.addView(writeView);
				rootFrame.addView(recordView);
				rootFrame.addView(lecPlayerCv);
				progress.dismiss();
				break;

			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	protected void onPause() {
		// recordView is null until uiHandler case 0 runs; active playback is stopped and rewound
		// to page 0 on every pause.
		if(recordView != null && (recordView.playBtnState == BtnState.PLAYING || recordView.playBtnState == BtnState.PLAY_PAUSE)) {
			recordView.stopPlay();
			writeView.movePageByIndex( 0,true);
			lecPlayerCv.playBtnReset();
			lecPlayerCv.updateProgressByValue(0);
		}
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		SubActivityMngr.getInstance().removeActivity(this);
		super.onDestroy();
		
		// Only the extracted-file mode cleans up: the default folder is deleted when it was
		// changed, then JsonParser is initialised again with true.
		if(!isPlayerApp) {
			if( JsonParser.isDefaultDirectoryChanged ) {
				JsonParser.deleteFile(JsonParser.getDefaultFolder());
			}
			
			JsonParser.init(this, true);
		}
	}

	/**
	 * Turns RecordView's progress messages into a position across the whole note for the control
	 * bar, or 0 when playback is stopped.
	 */
	Handler progressChangedHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (recordView.playBtnState == BtnState.PLAYING || recordView.playBtnState == BtnState.PLAY_PAUSE) {
				long playTime = writeView.getCurrentPosition();
				long prevPlayTime = 0;
				int currentPageIndex = writeView.getCurrentNote().getPageIndex();

				// Sums the earlier pages' runtimes, the same value as
				// prevPageSumRuntimes[currentPageIndex]; on page 2 with runtimes {30000, 50000,
				// ...} the bar shows 80000 plus the in-page position.
				for(int i=0; i<currentPageIndex; i++) {
					prevPlayTime += pageRuntimes[i];
				}
				
				lecPlayerCv.updateProgressByValue( prevPlayTime + playTime );
			}
			else {
				lecPlayerCv.updateProgressByValue(0);
			}
		}
	};
}
