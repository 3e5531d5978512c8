/*
 * Shows the items of one board folder as a four-column grid inside a full-screen transparent
 * dialog, and lets the user open, rename, delete, convert, reorder or eject them. Touches on the
 * grid go first to GridTouchListener, which records the touch-down point, arms a delayed
 * LONG_PRESS message and tracks dragging while an item is picked. The grid's own click and
 * long-click listeners then hit-test that recorded point against the tapped item's elements.
 * boardGridActionHandler toggles edit mode when the long press fires and reports finished
 * conversions, while errorCtrlHandler turns failed FILE_WRITE_ERROR results into alert dialogs.
 * Each change goes through the FolderItemDataMngr and is followed by refresh(), and deletions,
 * ejections and openings are passed to the OnFolderGridActionListener.
 */
package com.tormelor.omnilecturewidget.boardview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormelor.omnilecturewidget.R;
import com.tormelor.omnilecturewidget.boardview.BoardGridItemView.GRID_ITEM_ELEMENT;
import com.tormelor.omnilecturewidget.boardview.BoardGridViewBase.OnUiChangedListener;
import com.tormelor.omnilecturewidget.boardview.BoardItemData.ITEM_TYPE;
import com.tormelor.omnilecturewidget.boardview.BoardItemDataMngr.FolderItemDataMngr;
import com.tormelor.omnilecturewidget.dialog.RecSoundSetDialog;
import com.tormelor.omnilecturewidget.dialog.RecSoundSetDialog.OnRecSoundSetListener;
import com.tormelor.omnilecturewidget.dialog.RenameDialog;
import com.tormelor.omnilecturewidget.dialog.RenameDialog.OnNameChangedListener;
import com.tormelor.omnilecturewidget.dialog.UtilDialog;
import com.tormelor.omnilecturewidget.util.Lib;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import tormelor.android.omninoteengine.db.JsonParser.FILE_WRITE_ERROR;
import tormelor.android.omninoteengine.db.RecordSettingData;

public class MainFolderGridView extends Dialog{

	/**
	 * Vibration length in milliseconds when the long-press timer fires.
	 */
	private static final int LONG_PRESS_VIB_DURATION = 100;
	/**
	 * Gradient colors for the two auto-scroll edge strips. The top strip draws them top to bottom
	 * and the bottom strip bottom to top, so both start at the grid's edge.
	 */
	private final int[] SCROLL_EDGE_COLOR = {0x8855FF55, 0x0055FF55};	
	/**
	 * Unscaled heights of the title strip and the bottom strip. resetLayoutByOrientation subtracts
	 * both from the panel height to size the center area.
	 */
	private final int TOP_VIEW_HEIGHT = 80;	
	private final int BOTTOM_VIEW_HEIGHT = 28;
	/**
	 * What-codes for messages handled by boardGridActionHandler.
	 */
	private final int LONG_PRESS = 1001;
	private final int CONVERT_COMPLETED = 1002;
	
	/**
	 * Adds 500 ms to the system long-press timeout so the grid's own long click fires first. In
	 * edit mode that long click can remove the pending LONG_PRESS message and start a drag instead
	 * of toggling edit mode.
	 */
	private final long LONG_PRESS_TIME = ViewConfiguration.getLongPressTimeout() + 500;
	/**
	 * Period in ms between auto-scroll steps while the dragged item sits in an edge strip.
	 */
	private final long MANUAL_SCROLL_TICK_TIME = 50;
	/**
	 * These three start as unscaled values and are replaced with Lib.intRatio results in the
	 * constructor, so after construction they hold scaled sizes.
	 */
	private int MANUAL_SCROLL_OFFSET = 15;    
	private int MANUAL_SCROLL_AREA_HEIGHT = 50;
	private int MOVE_INDICATOR_WIDTH = 3;
	/**
	 * Set when the LONG_PRESS message is handled and cleared on each touch-down. The click
	 * handlers ignore a tap while it is set, so a press long enough to toggle edit mode does not
	 * also act on an item.
	 */
	private boolean isLongPressTimerExpired = false;
	/**
	 * Set during a drag when the finger leaves the panel vertically; movePickedItem then ejects
	 * the item instead of moving it.
	 */
	private boolean needEjectItemFromFolder = false;
	/**
	 * Target adapter position for a drop, or -999 when the finger is not over a drop gap.
	 * movePickedItem only acts on values of zero or more.
	 */
	private  int moveDropPosition = -999;
	
	
	private LinearLayout  mainLinearLayout;
	private FrameLayout  folderViewCenterInner;
	private FrameLayout  manualScrollTopEdge, manualScrollBottomEdge;
	private FrameLayout  folderView_Top,  folderView_Bottom;
	private FrameLayout folderView_Center;
	private BoardGridViewBase folderGridView;
	
	private String titleStr = null;
	/**
	 * Screen rectangle of the grid, kept current by the grid's OnUiChangedListener. It is used to
	 * convert between grid-local touch points and screen coordinates.
	 */
	private Rect folderGridViewRect = new Rect(); 
	/**
	 * Cached bounds of the grid's visible children in grid coordinates, indexed like the children.
	 * It is filled lazily during a drag and cleared whenever the grid scrolls, so stale positions
	 * are not matched.
	 */
	private ArrayList<Rect> folderGridChildRecAry = new ArrayList<Rect>();
	
	/**
	 * A new Timer is created on each auto-scroll start, since a cancelled java.util.Timer cannot
	 * be scheduled again. The initial Timer lets hideManualScrollEdge cancel something before any
	 * drag has begun.
	 */
	private Timer manualScrollTimer = new Timer();
	private GridTouchListener gridTouchListener;
	/**
	 * Overlay covering the whole dialog. During a drag it receives the picked item, its screen
	 * position and the drop indicator area.
	 */
	private BoardGridMovingFrame folderGridMovingFrame;

	private Context context;
	private FolderItemDataMngr  folderItemDataMngr;	
	private int  folderIndex;
	/**
	 * Must be set through setOnFolderGridActionListener before an item is deleted, ejected or
	 * opened, because those paths call it directly.
	 */
	private OnFolderGridActionListener  onFolderGridActionListener;
		
	private BoardGridItemAdapter  folderGridItemAdapter;	
	private Vibrator vibrator;
	
	/**
	 * Builds a folder manager for folderIndex from the board manager, scales the drag constants,
	 * configures the window and builds the views. initLayout must run before initFolderGridView
	 * because the grid is added into folderViewCenterInner. The adapter is attached last, since it
	 * needs the grid; canConvert is passed through to it.
	 */
	public MainFolderGridView(Context context, BoardItemDataMngr boardItemDataMngr, int folderIndex, String titleStr, boolean canConvert) {
		super(context);
		
		this.context = context ;
		this.titleStr = titleStr ;
		this.folderItemDataMngr = boardItemDataMngr.createFolderItemDataMngr(folderIndex);
		this.folderIndex = folderIndex;
		
		this.MANUAL_SCROLL_AREA_HEIGHT = Lib.intRatio(false, MANUAL_SCROLL_AREA_HEIGHT);
		this.MOVE_INDICATOR_WIDTH = Lib.intRatio(true, MOVE_INDICATOR_WIDTH);
		this.MANUAL_SCROLL_OFFSET = Lib.intRatio(false, MANUAL_SCROLL_OFFSET);
		
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	    
		// A transparent background and the full-screen flag let baseFrame cover the whole screen,
		// so taps outside the panel reach its dismiss listener.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setCancelable(true);                	 
        setCanceledOnTouchOutside(true);
        // Keeps the window from resizing or panning when a soft keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        
        initLayout();
        initFolderGridView();
        
        folderGridItemAdapter = new BoardGridItemAdapter(context, folderItemDataMngr.getFolderItemAry(), Color.BLACK, canConvert);
        folderGridView.setAdapter(folderGridItemAdapter);
        folderGridItemAdapter.notifyDataSetChanged();
        folderGridView.invalidateViews();         
	}

	
	
	/**
	 * A back press while in edit mode only leaves edit mode. The dialog closes only on a back
	 * press outside edit mode.
	 */
	public void onBackPressed() {
		if(folderGridItemAdapter.isEditMode()){
			folderGridItemAdapter.setEditMode(false);
			folderGridItemAdapter.notifyDataSetChanged();
		}else{
			super.onBackPressed();
		}
    }
	
	/**
	 * Sizes the panel for the orientation: 900 scaled units tall in portrait and 800 in landscape,
	 * 773 wide, with a 735-wide grid area. The center area takes the height the title (80) and
	 * bottom (28) strips leave, for example 900 - 80 - 28 = 792 in portrait, the same height
	 * initLayout starts with. In these calls Lib.intRatio gets true for each width and false for
	 * each height.
	 */
	public void resetLayoutByOrientation(boolean isPortrait){
		
		if(isPortrait){
			FrameLayout.LayoutParams folderViewParams = new FrameLayout.LayoutParams(Lib.intRatio(true, 773), Lib.intRatio(false, 900), Gravity.CENTER);		        
			mainLinearLayout.setLayoutParams(folderViewParams);
			LinearLayout.LayoutParams folderView_TopParams = new LinearLayout.LayoutParams(Lib.intRatio(true, 773), Lib.intRatio(false, TOP_VIEW_HEIGHT));		        
			folderView_Top.setLayoutParams(folderView_TopParams);
			LinearLayout.LayoutParams folderView_CenterParams = new LinearLayout.LayoutParams(Lib.intRatio(true, 773), Lib.intRatio(false, 900 - TOP_VIEW_HEIGHT - BOTTOM_VIEW_HEIGHT));		        
			folderView_Center.setLayoutParams(folderView_CenterParams);
			LinearLayout.LayoutParams folderView_BottomParams = new LinearLayout.LayoutParams(Lib.intRatio(true, 773), Lib.intRatio(false, BOTTOM_VIEW_HEIGHT));		        
			folderView_Bottom.setLayoutParams(folderView_BottomParams);
			
			FrameLayout.LayoutParams folderViewCenterInnerParam = new FrameLayout.LayoutParams(Lib.intRatio(true, 735), LayoutParams.MATCH_PARENT, Gravity.CENTER);
			folderViewCenterInner.setLayoutParams(folderViewCenterInnerParam);
		}else{
			FrameLayout.LayoutParams folderViewParams = new FrameLayout.LayoutParams(Lib.intRatio(true, 773), Lib.intRatio(false, 800), Gravity.CENTER);		        
			mainLinearLayout.setLayoutParams(folderViewParams);
			LinearLayout.LayoutParams folderView_TopParams = new LinearLayout.LayoutParams(Lib.intRatio(true, 773), Lib.intRatio(false, TOP_VIEW_HEIGHT));		        
			folderView_Top.setLayoutParams(folderView_TopParams);
			LinearLayout.LayoutParams folderView_CenterParams = new LinearLayout.LayoutParams(Lib.intRatio(true, 773), Lib.intRatio(false, 800 - TOP_VIEW_HEIGHT - BOTTOM_VIEW_HEIGHT));		        
			folderView_Center.setLayoutParams(folderView_CenterParams);
			LinearLayout.LayoutParams folderView_BottomParams = new LinearLayout.LayoutParams(Lib.intRatio(true, 773), Lib.intRatio(false, BOTTOM_VIEW_HEIGHT));		        
			folderView_Bottom.setLayoutParams(folderView_BottomParams);
			
			FrameLayout.LayoutParams folderViewCenterInnerParam = new FrameLayout.LayoutParams(Lib.intRatio(true, 735), LayoutParams.MATCH_PARENT, Gravity.CENTER);
			folderViewCenterInner.setLayoutParams(folderViewCenterInnerParam);
		}
		    
	}
		
	/**
	 * Builds the view tree: a full-screen baseFrame whose click dismisses the dialog, and above it
	 * the vertical panel made of title strip, center area and bottom strip. Portrait sizes are
	 * applied here, and in landscape resetLayoutByOrientation(false) then overrides them.
	 */
	private void initLayout(){
		FrameLayout baseFrame = new FrameLayout(context);
		setContentView(baseFrame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		baseFrame.setScrollContainer(false);
		
		baseFrame.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {				
				dismiss();
			}
		});
				
		mainLinearLayout = new LinearLayout(context);
		mainLinearLayout.setOrientation(LinearLayout.VERTICAL);
		// consumes clicks so that touching the panel does not dismiss the dialog
		mainLinearLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
			}			
		});
		
		FrameLayout.LayoutParams folderViewParams = new FrameLayout.LayoutParams(Lib.intRatio(true, 773), Lib.intRatio(false, 900), Gravity.CENTER);		        
		mainLinearLayout.setLayoutParams(folderViewParams);
		// The panel is added to the window content beside baseFrame rather than inside it, and is
		// drawn above it.
		addContentView(mainLinearLayout, folderViewParams);
		
		folderView_Top = new FrameLayout(context);
	    folderView_Top.setBackgroundResource(R.drawable.grid_popup_top);
		FrameLayout.LayoutParams folderView_TopParams = new FrameLayout.LayoutParams(Lib.intRatio(true, 773), Lib.intRatio(false, TOP_VIEW_HEIGHT));		        
		folderView_Top.setLayoutParams(folderView_TopParams);
		mainLinearLayout.addView(folderView_Top);
		
		// init widget in top
		TextView titleTv = new TextView(context);
		FrameLayout.LayoutParams titleTvLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		titleTv.setLayoutParams(titleTvLp);
		titleTv.setText(titleStr);
		titleTv.setTextColor(Color.BLACK);
		titleTv.setSingleLine();
		// The title sits at the bottom of the strip on one line, cut with an ellipsis at the end
		// when it is too long.
		titleTv.setGravity(Gravity.BOTTOM);		
		titleTv.setPadding(Lib.intRatio(true, 40), 0, Lib.intRatio(true, 40), Lib.intRatio(false, 10));
		titleTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(false, 35));
		titleTv.setEllipsize(TextUtils.TruncateAt.END);
		
		folderView_Top.addView(titleTv);
		
		folderView_Center = new FrameLayout(context);
		folderView_Center.setBackgroundResource(R.drawable.grid_popup_center);
		FrameLayout.LayoutParams folderView_CenterParams = new FrameLayout.LayoutParams(Lib.intRatio(true, 773), Lib.intRatio(false, 792));		        
		folderView_Center.setLayoutParams(folderView_CenterParams);
		mainLinearLayout.addView(folderView_Center);
		
		folderViewCenterInner = new FrameLayout(context);
		FrameLayout.LayoutParams folderViewCenterInnerParam = new FrameLayout.LayoutParams(Lib.intRatio(true, 735), LayoutParams.MATCH_PARENT, Gravity.CENTER);
		folderViewCenterInner.setLayoutParams(folderViewCenterInnerParam);		
		folderView_Center.addView(folderViewCenterInner);
		
		folderView_Bottom = new FrameLayout(context);
	    folderView_Bottom.setBackgroundResource(R.drawable.grid_popup_bottom);
		FrameLayout.LayoutParams folderView_BottomParams = new FrameLayout.LayoutParams(Lib.intRatio(true, 773), Lib.intRatio(false, BOTTOM_VIEW_HEIGHT));		        
		folderView_Bottom.setLayoutParams(folderView_BottomParams);
		mainLinearLayout.addView(folderView_Bottom);
		
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			this.resetLayoutByOrientation(false);
		}
	}
	
	/**
	 * Creates the grid with its touch, click, long-click and scroll listeners, then the two
	 * auto-scroll edge strips above it, then the moving frame over the whole dialog. The click and
	 * long-click listeners read touchDownX and touchDownY from gridTouchListener, so that listener
	 * must be set on the grid for their hit tests to use the current touch.
	 */
	private void initFolderGridView(){
	    //-----------------------------------------------------------------------------------
		//Initialize
	    //-----------------------------------------------------------------------------------			
		gridTouchListener = new GridTouchListener();		
		folderGridView = new BoardGridViewBase(context);
		FrameLayout.LayoutParams boardGridViewLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		folderGridView.setLayoutParams(boardGridViewLP);
		// The drag code relies on four columns: it skips a row by jumping four children and treats
		// every fourth child as a row end.
		folderGridView.setNumColumns(4);		
		folderGridView.setGravity(Gravity.CENTER);		
		folderGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));	
		folderGridView.setOnTouchListener(gridTouchListener);
		folderGridView.setOnUiChangedListener(new OnUiChangedListener(){
			@Override
			public void onViewRectChanged(Rect gridViewRect) {
				// Stores the grid's screen rectangle whenever the grid reports a change.
				folderGridViewRect.set(gridViewRect);				
			}		
		});
		
		//----------------------------------------------------------------------
		// Add Event Handler
		//----------------------------------------------------------------------
		folderGridView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// Turns the item's screen rectangle into grid coordinates by subtracting the
				// grid's screen origin, then hit-tests the touch-down point relative to the item.
				// For example, with the grid at screen (100, 200) and the item visible at (300,
				// 500), the item offset is (200, 300), so a touch-down at grid (250, 340) tests
				// point (50, 40) inside the item.
				Rect itemRect = new Rect();
				view.getGlobalVisibleRect(itemRect);
				itemRect.offset(0 - folderGridViewRect.left, 0 - folderGridViewRect.top);
				GRID_ITEM_ELEMENT clickedElement = ((BoardGridItemView)view).checkSelectedElement(			                               
			                               gridTouchListener.touchDownX - itemRect.left,
			                               gridTouchListener.touchDownY - itemRect.top);
				
				switch(clickedElement){					
				case RENAME:					
					if(folderGridItemAdapter.isEditMode()){
						// Each edit-mode action is skipped when the long-press timer fired during
						// this press.
						if(isLongPressTimerExpired == false){							
							RenameDialog renameDialog = new RenameDialog(context, folderItemDataMngr.getFolderItem(position).itemLabelText);
							renameDialog.setOnNameChangedListener(new OnNameChangedListener(){
								@Override
								public void onNameChanged(String newNameStr) {
									folderItemDataMngr.renameItem(position, newNameStr);
									refresh();
								}								
							});
							renameDialog.show();
						}
					}					
					break;
	               
				case DELETE:					
					if(folderGridItemAdapter.isEditMode()){
						if(isLongPressTimerExpired == false){							
							UtilDialog.trashDeleteDialog( 
			                		context, 
			                		context.getString(R.string.str_delete_note_title), 
			                		context.getString(R.string.str_delete_note_msg), 
			                		new DialogInterface.OnClickListener(){
			                			@Override
			        					public void onClick(DialogInterface dialog, int which) {
			                				// Deletes in the manager first. On success it leaves
			                				// edit mode once the folder is empty, refreshes and
			                				// reports the deletion. On failure it leaves edit
			                				// mode, refreshes and posts the error to
			                				// errorCtrlHandler.
			                				FILE_WRITE_ERROR result = folderItemDataMngr.deleteItem(position);
											
											if(result == FILE_WRITE_ERROR.OK){
												
												if(folderItemDataMngr.getFolderItemsCount() <= 0){
													folderGridItemAdapter.setEditMode(false);
												}
												refresh();
												onFolderGridActionListener.onInnerItemDeleted(folderIndex);
											}else{
												folderGridItemAdapter.setEditMode(false);
												refresh();
												Message msg = Message.obtain(); 
												msg.obj=result;	
												errorCtrlHandler.sendMessage(msg);
			                				}
			        					}		        					
			                		},
			                		new DialogInterface.OnClickListener(){
			                			@Override
			        					public void onClick(DialogInterface dialog, int which) {		        					
			                		}		        					
			                	});
						}						
					}					
					break;
					
	             case CONVERT:
	                	if(folderGridItemAdapter.isEditMode()){
	                		if(isLongPressTimerExpired == false)
	                		{
	                			// A NOTE_BOOK item gets the confirmation formatted with the
	                			// recording-note string, and any other type with the note-taking
	                			// string.
	                			final ITEM_TYPE selectedItemType = folderItemDataMngr.getFolderItem(position).itemType;
	                			final AlertDialog.Builder convertDialog;
		                		String msgStr;
		                		if(selectedItemType ==ITEM_TYPE.NOTE_BOOK){
		                			msgStr = context.getString(R.string.str_convert_msg, context.getString(R.string.str_note_for_recording).toLowerCase());
		                		}else{
		                			msgStr = context.getString(R.string.str_convert_msg, context.getString(R.string.str_note_for_note_taking).toLowerCase());
		                		}
		                		
		                		convertDialog = new AlertDialog.Builder(context)
								.setTitle(R.string.str_convert_title)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setMessage(msgStr)
								
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// A non-cancelable spinner covers the dialog while the
										// conversion runs, starting at 0.0%.
										final ProgressDialog waitingDialog = new ProgressDialog(context);		
										waitingDialog.setMessage(context.getString(R.string.str_converting_msg) + "\n" + "0.0" + "%");
										waitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);						
										waitingDialog.setCancelable(false);
										waitingDialog.show();
					                	
					                    // Created inside the click callback, so its messages run
					                    // on that thread. handleMessage reads the percent text
					                    // from the Bundle key "PerStr" of each message it
					                    // receives.
					                    Handler progressHandler = new Handler(){
								            @Override
								            public void handleMessage(Message msg) {
								            	waitingDialog.setMessage(context.getString(R.string.str_converting_msg) + "\n" + msg.getData().getString("PerStr") + "%");								            	
								            }
								        };
								        
								        // The conversion runs on a worker thread. Its outcome
								        // returns through the two handlers, which show dialogs on
								        // the thread that created this dialog.
								        new Thread(new Runnable(){
							        	@Override
							        	public void run() {
								        	FILE_WRITE_ERROR error = FILE_WRITE_ERROR.OK;											
											// Only a NOTE_BOOK conversion receives recording
											// settings, read from shared preferences at that
											// moment; other types pass null.
											if(selectedItemType ==ITEM_TYPE.NOTE_BOOK){
												RecordSettingData recSettingData = new RecordSettingData();
									    		recSettingData.setDataFromSharedPref(context);
												error = folderItemDataMngr.convertNoteType(position, recSettingData, progressHandler);
											}else{
												error = folderItemDataMngr.convertNoteType(position, null, progressHandler);										
											}
											if(error != FILE_WRITE_ERROR.OK){
												waitingDialog.dismiss();
												Message errorMsg = Message.obtain(); 
								    			errorMsg.obj=error;
								    			errorCtrlHandler.sendMessage(errorMsg);
											}else{						
												// CONVERT_COMPLETED refreshes the grid and shows the
												// done message.
												boardGridActionHandler.sendEmptyMessage(CONVERT_COMPLETED);
												waitingDialog.dismiss();
											}	
							        	}
									}).start();
								    }
								})
								.setNegativeButton("Cancel", null);
	               
	                	// For NOTE_BOOK items a neutral button opens the recording settings.
	                	// Finishing that dialog saves the new settings and cancelling it does not,
	                	// but both show the convert dialog again, so the user returns to the
	                	// confirmation.
	                	if(selectedItemType ==ITEM_TYPE.NOTE_BOOK){
	                		convertDialog.setNeutralButton(context.getString(R.string.str_convert_sound_setting_btn_text),new DialogInterface.OnClickListener() {
	                			public void onClick(DialogInterface dialog, int which) {
	            					RecordSettingData recSettingData = new RecordSettingData();
	            		    		recSettingData.setDataFromSharedPref(context);
	            					RecSoundSetDialog recSoundSetDialog = new RecSoundSetDialog(
	            							context, 
	            							recSettingData.getSampleRate(), 
	            							recSettingData.getChannel(), 
	            							recSettingData.getBitSamples());
	            					recSoundSetDialog.setOnRecSoundSetListener(new OnRecSoundSetListener(){
	            						@Override
	            						public void onCompleted(int sampleRate, short channel, short bitSamples){
	            							recSettingData.setData(sampleRate, channel, bitSamples);
	            							recSettingData.saveDataToSharedPref(context);
	            							convertDialog.show();
	            						}
	            						@Override
	            						public void onCanceled(){
	            							convertDialog.show();
	            						}
	            					});
	            					recSoundSetDialog.show();
	                				}
	                			});	                				                			
	                	}
	                	
	                	convertDialog.show();
	                	
	                		}
		                
	                	}
	                	
					break;
				default:
					// A plain tap opens the item only outside edit mode and only when the long
					// press did not fire.
					if(!folderGridItemAdapter.isEditMode()){
						if(isLongPressTimerExpired == false){
							openBoardItem(position);
						}				
					}
					break;		            			
	            }		        
	        }
		});
		
		// In edit mode, a long click on the item picture starts a drag. It cancels the pending
		// edit-mode toggle, hands the item and its screen point to the moving frame, dims the
		// source view and records the item's index. Returning true consumes the long click; other
		// elements and normal mode return false.
		folderGridView.setOnItemLongClickListener(new OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {				
				if(folderGridItemAdapter.isEditMode()){	
					Rect itemRect = new Rect();
					view.getGlobalVisibleRect(itemRect);					
					itemRect.offset(0 - folderGridViewRect.left, 0 - folderGridViewRect.top);
					GRID_ITEM_ELEMENT  clickedElement = ((BoardGridItemView)view).checkSelectedElement(			                               
			                               gridTouchListener.touchDownX - itemRect.left,
			                               gridTouchListener.touchDownY - itemRect.top);
					switch(clickedElement){						
						case ITEM_BMP:	
							// remove long press event for move item
							boardGridActionHandler.removeMessages(LONG_PRESS);
							// Screen point = grid-local touch-down plus the grid's screen origin.
							folderGridMovingFrame.setPickedItem(folderItemDataMngr.getFolderItem(position),
									                             gridTouchListener.touchDownX + folderGridViewRect.left,
									                             gridTouchListener.touchDownY + folderGridViewRect.top);											
							// Set Item Translucent
							view.setAlpha(0.5f);
							folderGridItemAdapter.setPickedItemIndex(position);
							// Limits the drop indicator to the grid's screen area.
							folderGridMovingFrame.setIndicatorClipArea(folderGridViewRect);
							return true;						
						default:
							break;
					}
				}
				return false;
			}
		});	
		
		folderGridView.setOnScrollListener(new OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {	
				// Starting a finger scroll cancels the pending long press, so scrolling does not
				// toggle edit mode.
				if(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
					boardGridActionHandler.removeMessages(LONG_PRESS);
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Any scroll moves the children, so the cached child rectangles are dropped and
				// rebuilt on the next drag move.
				folderGridChildRecAry.clear();			
			}
		});
		folderViewCenterInner.addView(folderGridView);
		
		
		//----------------------
	    // Scroll Edges 
	    //----------------------
	    manualScrollTopEdge = new FrameLayout(context);
	    FrameLayout.LayoutParams manualScrollTopEdgeLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, MANUAL_SCROLL_AREA_HEIGHT, Gravity.TOP);
	    manualScrollTopEdge.setLayoutParams(manualScrollTopEdgeLP);
	    manualScrollTopEdge.setBackgroundDrawable(new GradientDrawable(Orientation.TOP_BOTTOM, SCROLL_EDGE_COLOR));
	    folderViewCenterInner.addView(manualScrollTopEdge);		    
	    
	    manualScrollBottomEdge = new FrameLayout(context);
	    FrameLayout.LayoutParams manualScrollBottomEdgeLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, MANUAL_SCROLL_AREA_HEIGHT, Gravity.BOTTOM);
	    manualScrollBottomEdge.setLayoutParams(manualScrollBottomEdgeLP);
	    manualScrollBottomEdge.setBackgroundDrawable(new GradientDrawable(Orientation.BOTTOM_TOP, SCROLL_EDGE_COLOR));
	    folderViewCenterInner.addView(manualScrollBottomEdge);        
	    hideManualScrollEdge();	
		
		folderGridMovingFrame = new BoardGridMovingFrame(context);	
		folderGridMovingFrame.setLayoutParams(boardGridViewLP);		
		// Added over the whole window, so it matches the screen coordinates passed to it.
		addContentView(folderGridMovingFrame, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));			 
	}
	
	/**
	 * Scheduled after 50 ms and then every 50 ms until hideManualScrollEdge cancels it. For
	 * example, with a scaled offset of 15 px the grid moves up about 15 × 20 = 300 px per second.
	 */
	private void startScrollUpTimer(){			
		manualScrollTimer = new Timer();
		manualScrollTimer.schedule(new TimerTask(){        
	        @Override
	        public void run(){                                                        
	        	// Every 50 ms the grid scrolls up by MANUAL_SCROLL_OFFSET pixels; the negative
	        	// distance is what makes it go upward.
	        	// The grid scrolls on the UI thread, which alone may change it.
	        	folderGridView.post(new Runnable() {
	        		public void run() {
	        			folderGridView.smoothScrollBy(MANUAL_SCROLL_OFFSET * -1, 0);
	        		}
	        	});
	        }
	    }, MANUAL_SCROLL_TICK_TIME, MANUAL_SCROLL_TICK_TIME);			
	}
    
	/**
	 * Same as startScrollUpTimer but with a positive distance, so the grid scrolls down.
	 */
	private void startScrollDownTimer(){			
		manualScrollTimer = new Timer();
		manualScrollTimer.schedule(new TimerTask(){        
	        @Override
	        public void run(){                                                        
	        	folderGridView.post(new Runnable() {
	        		public void run() {
	        			folderGridView.smoothScrollBy(MANUAL_SCROLL_OFFSET, 0);
	        		}
	        	});
	        }
	    }, MANUAL_SCROLL_TICK_TIME, MANUAL_SCROLL_TICK_TIME);			
	}
    
    /**
     * Stops any auto-scroll and hides both strips. Cancelling an already cancelled Timer has no
     * further effect, so repeated calls are harmless.
     */
    private void hideManualScrollEdge(){
		manualScrollTimer.cancel();
    	manualScrollTopEdge.setVisibility(View.INVISIBLE);
		manualScrollBottomEdge.setVisibility(View.INVISIBLE);
	}
    
    /**
     * Tracks touches on the grid and returns false on every path, so the grid still handles
     * scrolling, clicks and long clicks afterwards.
     */
    class GridTouchListener implements  View.OnTouchListener{
		
		/**
		 * Last touch-down point in grid coordinates, read by the click and long-click listeners.
		 */
		private int touchDownX;
		private int touchDownY;		
			
		@Override
		public boolean onTouch(View v, MotionEvent event) {			
			int action = event.getAction();
			int posX = (int)event.getX();
	        int posY = (int)event.getY();
	        switch(action){
	            case  MotionEvent.ACTION_DOWN:
	            	// A new press stops any auto-scroll, clears the long-press flag and the drop
	            	// state, and arms the LONG_PRESS message only when the folder holds items.
	            	hideManualScrollEdge();
	            	touchDownX = posX;
	            	touchDownY = posY;
	            	isLongPressTimerExpired = false;	            	
	            	if(folderItemDataMngr.getFolderItemsCount() > 0){
	            		boardGridActionHandler.sendEmptyMessageDelayed(LONG_PRESS, LONG_PRESS_TIME);
	            	}
	            	
	            	moveDropPosition = -999;
	        		needEjectItemFromFolder = false;
	            	break;
	            	
	            case MotionEvent.ACTION_UP:
	            	// Lifting the finger cancels a pending long press. A drop is processed only
	            	// when an item is picked in edit mode.
	            	boardGridActionHandler.removeMessages(LONG_PRESS);
	            	hideManualScrollEdge();
	            	if(folderGridItemAdapter.isEditMode() && folderGridMovingFrame.isPicked()){						
	    				// Converts the picked adapter position to a child index, for example
	    				// picked 9 with first visible 4 gives child 5. When the picked item is
	    				// scrolled out of view, no child exists to restore to full opacity.
	    				int pickedChildIndex = folderGridItemAdapter.getPickedItemIndex() - folderGridView.getFirstVisiblePosition();		    				
	    				folderGridMovingFrame.releasedItem();
	    				if(pickedChildIndex < 0){
	    					// Do Nothing
	    				}else if(pickedChildIndex >= folderGridView.getChildCount()){
	    					// Do Nothing
	    				}else{
	    					folderGridView.getChildAt(pickedChildIndex).setAlpha(1.0f);
	    				}    				
	    				// movePickedItem runs while the picked index is still set, and the index
	    				// is cleared only afterwards.
	    				movePickedItem();					
	    				folderGridItemAdapter.setPickedItemIndex(-1);
	    				
	    				moveDropPosition = -999;
	    				needEjectItemFromFolder = false;
	            	}
	            	break;
	            	
	            case MotionEvent.ACTION_MOVE:	
	            	if(folderGridItemAdapter.isEditMode() && folderGridMovingFrame.isPicked()){
	            		
	            		// Both drop results are reset on every move, so only the finger's last
	            		// position decides what happens on release.
	            		needEjectItemFromFolder = false;
	            		// for Final move drop position
	            		moveDropPosition = -999;
	            		
	            		// posY is grid-relative. Moving more than the scaled title height above
	            		// the grid, or more than the scaled bottom height past the center area's
	            		// height, counts as outside the panel and marks the item for ejection.
	            		if((posY < (Lib.intRatio(true, TOP_VIEW_HEIGHT)) * -1) || (posY > (Lib.intRatio(true, BOTTOM_VIEW_HEIGHT) + folderView_Center.getHeight()))){            			
	            			hideManualScrollEdge();
	            			needEjectItemFromFolder = true;
	            		}else{
	            			// Inside the top or bottom strip, auto-scroll starts once, on entry,
	            			// while the strip is still hidden. The indicator and cached rectangles
	            			// are cleared because the children are about to move.
	            			if(posY <= MANUAL_SCROLL_AREA_HEIGHT){
		            			if(manualScrollTopEdge.getVisibility() == View.INVISIBLE){
		            				manualScrollTopEdge.setVisibility(View.VISIBLE);
		            				startScrollUpTimer();
		            				folderGridMovingFrame.clearIndicatorArea();
		            				folderGridChildRecAry.clear();
		            			}
		            		}else if(posY >= folderGridView.getHeight() - MANUAL_SCROLL_AREA_HEIGHT){
		            			if(manualScrollBottomEdge.getVisibility() == View.INVISIBLE){
		            				manualScrollBottomEdge.setVisibility(View.VISIBLE);
		            				startScrollDownTimer();
		            				folderGridMovingFrame.clearIndicatorArea();
		            				folderGridChildRecAry.clear();
		            			}	        			
		            		}else{
		            			// In the middle zone auto-scroll stops, and the finger is matched
		            			// against the child rectangles to find a drop gap.
		            			hideManualScrollEdge();
		            			// check movable position
		                		int loopCount = folderGridView.getChildCount();
		            			if(folderGridChildRecAry.isEmpty()){		            				
		            				for(int i=0; i<loopCount; i++){
		            					folderGridChildRecAry.add(
		    								new Rect(
		    										folderGridView.getChildAt(i).getLeft(), 
		    										folderGridView.getChildAt(i).getTop(), 
		    										folderGridView.getChildAt(i).getRight(),
		    										folderGridView.getChildAt(i).getBottom())
		    								);
		            				}		            				
		            			}
		            			
		            			for(int i=0; i<loopCount; i++){
		            				// A row whose bottom is above the finger is skipped whole: i
		            				// += 3 plus the loop's i++ moves four children on, for example
		            				// from child 0 to child 4.
		            				if(posY > folderGridChildRecAry.get(i).bottom){
		            					i = i + 3;
		            					continue;
		            				}
		            				// Each child is split into quarters across its width. With
		            				// left 0 and width 160, x ≤ 40 targets the gap before it, 40 <
		            				// x < 120 clears the indicator, and x ≥ 120 targets the gap
		            				// after it.
		            				if(posY >= folderGridChildRecAry.get(i).top){
		            					// Check FRONT
		            					if(posX <= folderGridChildRecAry.get(i).left + folderGridChildRecAry.get(i).width() / 4){
		            						folderGridMovingFrame.setIndicatorArea(	
		            								folderGridViewRect.left + folderGridChildRecAry.get(i).left - (MOVE_INDICATOR_WIDTH/2),
		            								folderGridViewRect.top + folderGridChildRecAry.get(i).top,
		            								MOVE_INDICATOR_WIDTH,
		            								folderGridChildRecAry.get(i).height());		            								
		            						// Dropping before child i takes child i's adapter
		            						// position.
		            						moveDropPosition = folderGridView.getFirstVisiblePosition() + i;		            								
		            						break;
		            					}
		            					
		            					if(posX > folderGridChildRecAry.get(i).left + folderGridChildRecAry.get(i).width() / 4 && posX <  folderGridChildRecAry.get(i).left + folderGridChildRecAry.get(i).width() * 3 / 4 ){
		            						folderGridMovingFrame.clearIndicatorArea();
		            						break;
		            					}
		            					
		            					// Check REAR
		            					if(posX >= folderGridChildRecAry.get(i).left + folderGridChildRecAry.get(i).width() * 3 / 4){
		            						// At a row end or the last child, the indicator sits
		            						// on the child's right edge. Otherwise it goes midway
		            						// between this child and the next, but only when x
		            						// also falls within the next child's front quarter; if
		            						// not, the loop moves on to the next child.
		            						if(i == loopCount - 1 || ((i+1) % 4) == 0 ){
		            							folderGridMovingFrame.setIndicatorArea(	
			            								folderGridViewRect.left + folderGridChildRecAry.get(i).left + folderGridChildRecAry.get(i).width() - (MOVE_INDICATOR_WIDTH/2),
			            								folderGridViewRect.top + folderGridChildRecAry.get(i).top,
			            								MOVE_INDICATOR_WIDTH,
			            								folderGridChildRecAry.get(i).height());	
			            						
			            						moveDropPosition = folderGridView.getFirstVisiblePosition() + i + 1;
			            						break;
		            						}else{
		            							if(posX <= folderGridChildRecAry.get(i+1).left + folderGridChildRecAry.get(i+1).width() / 4){
		            								folderGridMovingFrame.setIndicatorArea(	
			            								folderGridViewRect.left + ((folderGridChildRecAry.get(i).right + folderGridChildRecAry.get(i+1).left) / 2) - (MOVE_INDICATOR_WIDTH/2),
			            								folderGridViewRect.top + folderGridChildRecAry.get(i).top,
			            								MOVE_INDICATOR_WIDTH,
			            								folderGridChildRecAry.get(i).height());		
			            							
			            								moveDropPosition = folderGridView.getFirstVisiblePosition() + i + 1;
			            								break;
		            							}
		            						}		            						
		            					}		            					
		            				}           			
		            			}            			
		            		}
	            		}            		
	            		// The moving frame follows the finger in screen coordinates on every move,
	            		// whether or not a drop gap was found.
	            		folderGridMovingFrame.setMovePosition(folderGridViewRect.left + posX, folderGridViewRect.top + posY);
	            	}
	            	break;
	        }
			return false;			
		}		
	}

	
	/**
	 * Created with the no-argument Handler constructor, so it runs on the thread that built this
	 * dialog. LONG_PRESS marks the timer as expired, vibrates and flips edit mode;
	 * CONVERT_COMPLETED reloads the grid and confirms the conversion.
	 */
	private Handler boardGridActionHandler =  new Handler () {
		@Override
        public void handleMessage(Message msg)
        {
            switch(msg.what) {
            				
           	case LONG_PRESS:
           		isLongPressTimerExpired = true;
           		vibrator.vibrate(LONG_PRESS_VIB_DURATION);           		
    			if(folderGridItemAdapter.isEditMode()){
    				folderGridItemAdapter.setEditMode(false);
    			}else{
    				folderGridItemAdapter.setEditMode(true);
    			}
    			folderGridItemAdapter.notifyDataSetChanged();				
        		break;
        		
           	case CONVERT_COMPLETED:
           		refresh();
           		new AlertDialog.Builder(context)
						.setTitle(R.string.str_convert_title)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage(R.string.str_convert_done_msg)													
						.setPositiveButton("OK", null)
						.show();
           		
           		break;
            }			
        }			
	};
	
    /**
     * Maps the FILE_WRITE_ERROR carried in msg.obj to an alert. NOT_ENOUGH_SPACE gets the no-space
     * text, and JSON_ERROR and FILE_NOT_FOUND share the general error text.
     */
    private Handler errorCtrlHandler =  new Handler () {
		@Override
        public void handleMessage(Message msg)
        {
			String errMsg = "";
			FILE_WRITE_ERROR result =(FILE_WRITE_ERROR)msg.obj;
			switch(result){
			
			case NOT_ENOUGH_SPACE:
				errMsg = context.getString(R.string.str_error_msg_no_space_general);
				break;
				
			case JSON_ERROR:
			case FILE_NOT_FOUND:
				errMsg = context.getString(R.string.str_error_msg_general);
				break;
				
			}
			new AlertDialog.Builder(context)
			.setTitle(R.string.str_error_msg_title)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(errMsg)													
			.setPositiveButton("OK", null)
			.show();
		}
    };
	
	/**
	 * Applies the drop chosen during the drag. A drop position of zero or more that differs from
	 * the picked index moves the item; otherwise, if the finger ended outside the panel, the item
	 * is ejected and the listener is told. Failures go to errorCtrlHandler, and the grid is
	 * refreshed whenever an item was picked.
	 */
	private void movePickedItem(){
		int pickedItemIndex = folderGridItemAdapter.getPickedItemIndex();
		if(pickedItemIndex < 0){
			return;
		}
		
		FILE_WRITE_ERROR result = FILE_WRITE_ERROR.OK;
		if(moveDropPosition >= 0 && (moveDropPosition != pickedItemIndex)){
			result = folderItemDataMngr.moveItemPosition(pickedItemIndex, moveDropPosition);			
			if(result != FILE_WRITE_ERROR.OK){
				Message msg = Message.obtain(); 
		    	msg.obj=result;	
		    	errorCtrlHandler.sendMessage(msg);
			}
		}else if(needEjectItemFromFolder){
			result = folderItemDataMngr.ejectItem(pickedItemIndex);
			if(result == FILE_WRITE_ERROR.OK){
				onFolderGridActionListener.onInnerItemEjected(folderIndex, pickedItemIndex);
			}else{
				Message msg = Message.obtain(); 
		    	msg.obj=result;	
		    	errorCtrlHandler.sendMessage(msg);
			}
		}
		refresh();
	}
	
	/**
	 * Opens nothing itself; it passes the folder index and item index to the listener.
	 */
	private void openBoardItem(int selectedIndex){
		onFolderGridActionListener.onInnerItemSelectedToOpen(folderIndex, selectedIndex);
	}
	
	/**
	 * Reloads the adapter from the manager's current item list and redraws it. It is called after
	 * each change to the folder.
	 */
	private void refresh(){		
		folderGridItemAdapter.resetItemData(folderItemDataMngr.getFolderItemAry());
		folderGridItemAdapter.notifyDataSetChanged();		
	}
	
	public void setOnFolderGridActionListener(OnFolderGridActionListener onFolderGridActionListener){
		this.onFolderGridActionListener = onFolderGridActionListener;
	}
	
	/**
	 * Callbacks to the owner of this dialog for changes that affect the board outside the folder.
	 * onInnerItemEjected receives the item's index from before the ejection.
	 */
	public interface OnFolderGridActionListener{		
		public abstract void onInnerItemDeleted(int folderIndex);
		public abstract void onInnerItemEjected(int folderIndex, int itemIndex);
		public abstract void onInnerItemSelectedToOpen(int folderIndex, int noteIndex);
	}
	
}
