/*
 * Shows the board's items in a grid and lets the user open, rename, convert, delete and
 * drag-reorder them or drop notes into folders. GridTouchListener records each touch-down point
 * and arms a delayed LONG_PRESS message that toggles edit mode. In edit mode, a long click on an
 * item's image hands the item to BoardGridMovingFrame. Each ACTION_MOVE then picks a drop slot or
 * a folder target, or starts timer-driven scrolling near the top or bottom edge, and ACTION_UP
 * applies the result in movePickedItem. Every data change goes through BoardItemDataMngr, and any
 * non-OK result is sent to errorCtrlHandler, which shows an alert.
 */
package com.tormelor.omnilecturewidget.boardview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;

import com.tormelor.omnilecturewidget.R;
import com.tormelor.omnilecturewidget.boardview.BoardGridViewBase.OnUiChangedListener;
import com.tormelor.omnilecturewidget.boardview.BoardItemData.ITEM_TYPE;
import com.tormelor.omnilecturewidget.boardview.MainFolderGridView.OnFolderGridActionListener;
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

public class MainBoardGridView extends FrameLayout{
	/**
	 * ARGB pair for the edge gradients: the same green, running from partly opaque at the edge to
	 * fully transparent toward the grid's middle.
	 */
	private final int[] SCROLL_EDGE_COLOR = {0x8855ff55,0x0055ff55};
	/**
	 * Message codes handled by boardGridActionHandler.
	 */
	private final int LONG_PRESS = 1001;
	private final int CONVERT_COMPLETED = 1002;
	/**
	 * Half a second longer than the system long-press timeout, so the grid's own item long click
	 * fires first and can cancel this message when it picks an item.
	 */
	private final long LONG_PRESS_TIME = ViewConfiguration.getLongPressTimeout()+500;
	/**
	 * Interval in milliseconds between the steps of edge scrolling.
	 */
	private final long MANUAL_SCROLL_TICK_TIME = 50;
	/**
	 * These three sizes are rescaled once in the constructor through Lib.intRatio, which is why
	 * they are not final.
	 */
	private int MANUAL_SCROLL_OFFSET = 15;
	private int MANUAL_SCROLL_AREA_HEIGHT = 50;
	private int MOVE_INDICATOR_WIDTH = 3;
	private final int LONG_PRESS_VIB_DURATION = 100;
	
	private Context context;
	private Vibrator vibrator;
	private GridTouchListener gridTouchListener;
	private FrameLayout manualScrollTopEdge;
	private FrameLayout manualScrollBottomEdge;
	private BoardGridMovingFrame boardGridMovingFrame;
	
	private BoardGridViewBase boardGridView;
	private BoardGridItemAdapter boardGridItemAdapter;
	/**
	 * Bounds of the visible grid children in grid coordinates, filled lazily on ACTION_MOVE. It is
	 * cleared on every scroll and whenever edge scrolling starts, because the children's positions
	 * then change.
	 */
	private ArrayList<Rect> boardGridChildRecAry = new ArrayList<Rect>();
	/**
	 * The grid's global rectangle, kept up to date by onViewRectChanged and used to turn global
	 * item rectangles into grid-local ones.
	 */
	private Rect boardGridViewRect = new Rect();
	/**
	 * Replaced by each start*Timer call; hideManualScrollEdge cancels whichever timer is current.
	 */
	private Timer manualScrollTimer = new Timer();
	private MainFolderGridView mainFolderGridView;
	private BoardItemDataMngr boardItemDataMngr;
	private OnBoardGridActionListener onBoardGridActionListener;
	private boolean isFolderOpened = false;
	/**
	 * Set when LONG_PRESS fires during the current gesture and cleared on ACTION_DOWN. Click
	 * handling checks it so the lift that ends a long press does not also open or edit an item.
	 */
	private boolean isLongPressTimerExpired = false;
	/**
	 * -999 means there is no slot target; any value of 0 or more is an adapter position to move
	 * the picked item to.
	 */
	private int moveDropPosition = -999;
	/**
	 * -999 means there is no folder target; otherwise it holds the adapter position under the
	 * finger's middle zone.
	 */
	private int selectedDropFolderIndex = -999;
	private boolean canConvert = true;

	public MainBoardGridView(Context context,BoardItemDataMngr boardItemDataMngr,int posX,int posY,int viewWidth,int viewHeight,boolean canConvert) {
		super(context);
		this.context = context;
		this.boardItemDataMngr = boardItemDataMngr;
		this.canConvert = canConvert;
		this.vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		boardGridItemAdapter = new BoardGridItemAdapter(context, boardItemDataMngr.getBoardItemAry(), -1, canConvert);
		// Sizes must be scaled before initBoardGridView, because the edge views take
		// MANUAL_SCROLL_AREA_HEIGHT as their height.
		MANUAL_SCROLL_AREA_HEIGHT = Lib.intRatio(false, MANUAL_SCROLL_AREA_HEIGHT);
		MOVE_INDICATOR_WIDTH = Lib.intRatio(true, MOVE_INDICATOR_WIDTH);
		MANUAL_SCROLL_OFFSET = Lib.intRatio(false, MANUAL_SCROLL_OFFSET);
		
		FrameLayout.LayoutParams mainLP = new FrameLayout.LayoutParams(viewWidth,viewHeight);
		mainLP.setMargins(posX, posY,0,0);
		this.setLayoutParams(mainLP);
		initBoardGridView();
		redraw();
	}
	
	/**
	 * Unlike refresh, also clears the folder flag, re-attaches the adapter and invalidates every
	 * child view.
	 */
	public void redraw(){
		isFolderOpened = false;
		boardGridItemAdapter.resetItemData(boardItemDataMngr.getBoardItemAry());
		boardGridView.setAdapter(boardGridItemAdapter);
		boardGridItemAdapter.notifyDataSetChanged();
		boardGridView.invalidateViews();
	}
	public void refresh(){
		boardGridItemAdapter.resetItemData(boardItemDataMngr.getBoardItemAry());
		boardGridItemAdapter.notifyDataSetChanged();
	}
	public void moveToBottom(){
		boardGridView.setSelection(boardGridItemAdapter.getCount()-1);
	}
	/**
	 * Returns true only when the grid was in edit mode and has now left it; the listener is told
	 * of the change.
	 */
	public boolean releaseEditModeInGridView(){
		boolean result = false;
		if(boardGridItemAdapter.isEditMode()){
			boardGridItemAdapter.setEditMode(false);
			boardGridItemAdapter.notifyDataSetChanged();
			onBoardGridActionListener.onEditModeChanged();
			result = true;
		}
		return result;
	}
	public boolean isEditMode(){
		return boardGridItemAdapter.isEditMode();
	}
	
	public boolean isFolderOpened(){
		return isFolderOpened;
	}
	
	/**
	 * A view wider than tall gets 5 columns; tall or square views get 4. An open folder view is
	 * re-laid out as well, with a square size treated as landscape there.
	 */
	public void resetLayout(int posX,int posY,int viewWidth,int viewHeight){
		FrameLayout.LayoutParams mainLP = new FrameLayout.LayoutParams(viewWidth,viewHeight);
		mainLP.setMargins(posX, posY, 0, 0);
		MainBoardGridView.this.setLayoutParams(mainLP);
		
		//landscape
		if(viewWidth > viewHeight){
			boardGridView.setNumColumns(5);
		}else{
			boardGridView.setNumColumns(4);
		}
		
		if(isFolderOpened && mainFolderGridView!=null){
			if(viewHeight > viewWidth){
				//portrait
				mainFolderGridView.resetLayoutByOrientation(true);
			}else{
				//landscape
				mainFolderGridView.resetLayoutByOrientation(false);
			}
		}
		
		boardGridItemAdapter.notifyDataSetChanged();
	}

	/**
	 * Children are added in z-order: grid at the bottom, then the two scroll edges, then the
	 * moving frame on top, so the dragged item draws over everything.
	 */
	private void initBoardGridView(){
		this.gridTouchListener = new GridTouchListener();
		
		this.boardGridView = new BoardGridViewBase(context);
		FrameLayout.LayoutParams boardGridViewLP = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		this.boardGridView.setLayoutParams(boardGridViewLP);
		this.boardGridView.setNumColumns(4);
		this.boardGridView.setGravity(Gravity.CENTER);
		this.boardGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		
		// The touch listener always returns false, so the grid still handles clicks, long clicks
		// and scrolling itself.
		this.boardGridView.setOnTouchListener(gridTouchListener);
		this.boardGridView.setOnUiChangedListener(new OnUiChangedListener() {
			@Override
			public void onViewRectChanged(Rect gridViewRect) {
				boardGridViewRect.set(gridViewRect);
			}
		});
		
		this.boardGridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Global item rectangle minus the grid's global origin gives the item in grid
				// coordinates. For example, a grid at (0,100) and an item at global (200,300) give
				// (200,200); a touch-down at (230,250) is then (30,50) inside the item.
				Rect itemRect = new Rect();
				view.getGlobalVisibleRect(itemRect);
				itemRect.offset(0-boardGridViewRect.left,0-boardGridViewRect.top);
				
				BoardGridItemView.GRID_ITEM_ELEMENT clickedElement = ((BoardGridItemView)view).checkSelectedElement
						(gridTouchListener.touchDownX-itemRect.left,gridTouchListener.touchDownY-itemRect.top);
				
				switch(clickedElement){
				case RENAME:
					// Rename, convert and delete act only in edit mode, and not when this same
					// gesture just toggled the mode.
					if(boardGridItemAdapter.isEditMode() && !isLongPressTimerExpired){
						RenameDialog renameDialog = new RenameDialog(context, boardItemDataMngr.getBoardItem(position).itemLabelText);
						renameDialog.setOnNameChangedListener(new OnNameChangedListener() {
							@Override
							public void onNameChanged(String newNameStr) {
								// The grid is refreshed even when the rename fails; the error
								// itself is shown by errorCtrlHandler.
								FILE_WRITE_ERROR result = boardItemDataMngr.renameItem(position, newNameStr);
								if(result != FILE_WRITE_ERROR.OK){
									Message msg = Message.obtain();
									msg.obj = result;
									errorCtrlHandler.sendMessage(msg);
								}
								refresh();
							}
						});
						renameDialog.show();
					}
					break;
				case CONVERT:
					if(boardGridItemAdapter.isEditMode() && !isLongPressTimerExpired){
						// The item type decides the dialog text, which settings the conversion
						// gets, and whether a sound-settings button is offered.
						BoardItemData.ITEM_TYPE selectedItemType = boardItemDataMngr.getBoardItem(position).itemType;
						String msgStr;
						if(selectedItemType == ITEM_TYPE.NOTE_BOOK){
							msgStr = context.getString(R.string.str_convert_msg,
									context.getString(R.string.str_note_for_recording).toLowerCase());
						}else{
							msgStr = context.getString(R.string.str_convert_msg,
									context.getString(R.string.str_note_for_note_taking).toLowerCase());
						}
						final AlertDialog.Builder convertDialog = new AlertDialog.Builder(context)
						.setTitle(R.string.str_convert_title)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setMessage(msgStr)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Non-cancelable spinner that starts at 0.0%. progressHandler is
								// created here on the UI thread, so the "PerStr" percentages that
								// convertNoteType sends through it are shown on that thread.
								final ProgressDialog waitingDialog = new ProgressDialog(context);
								waitingDialog.setMessage(context.getString(R.string.str_converting_msg)+"\n0.0%");
								waitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								waitingDialog.setCancelable(false);
								waitingDialog.show();
								
								//----------Progress UI Control
								final Handler progressHandler = new Handler() {
									@Override
									public void handleMessage(Message msg) {
										waitingDialog.setMessage(context.getString(R.string.str_converting_msg)+"\n"
												+msg.getData().getString("PerStr")+"%");
									}
								};
								
								// Conversion runs on a background thread, and its outcome goes
								// back through the two handlers. The waiting dialog is dismissed
								// whether it succeeds or fails.
								new Thread(new Runnable() {
									@Override
									public void run() {
										FILE_WRITE_ERROR result = FILE_WRITE_ERROR.OK;
										// A NOTE_BOOK conversion uses the recording settings saved
										// in shared preferences; any other type passes null.
										if(selectedItemType == ITEM_TYPE.NOTE_BOOK){
											RecordSettingData recSettingData = new RecordSettingData();
											recSettingData.setDataFromSharedPref(context);
											result = boardItemDataMngr.convertNoteType(position,recSettingData,progressHandler);
										}else{
											result = boardItemDataMngr.convertNoteType(position,null,progressHandler);
										}
										if(result != FILE_WRITE_ERROR.OK){
											Message msg = Message.obtain();
											msg.obj = result;
											errorCtrlHandler.sendMessage(msg);
											waitingDialog.dismiss();
										}else{
											boardGridActionHandler.sendEmptyMessage(CONVERT_COMPLETED);
											waitingDialog.dismiss();
										}
									}
								}).start();
							}
						})
						.setNegativeButton("Cancel", null);
						// Only NOTE_BOOK items get a neutral button. It opens the sound-settings
						// dialog preloaded with the saved values. Finishing that dialog (which
						// saves the values) or cancelling it shows the convert dialog again from
						// the same builder, so the user comes back to confirm.
						if(selectedItemType == ITEM_TYPE.NOTE_BOOK){
							convertDialog.setNeutralButton(context.getString(R.string.str_convert_sound_setting_btn_text),
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									final RecordSettingData recSettingData = new RecordSettingData();
									recSettingData.setDataFromSharedPref(context);
									RecSoundSetDialog recSoundSetDialog =
											new RecSoundSetDialog(context,
													recSettingData.getSampleRate(),
													recSettingData.getChannel(),
													recSettingData.getBitSamples());
									recSoundSetDialog.setOnRecSoundSetListener(new OnRecSoundSetListener() {
										@Override
										public void onCompleted(int sampleRate, short channel, short bitSamples) {
											recSettingData.setData(sampleRate, channel, bitSamples);
											recSettingData.saveDataToSharedPref(context);
											
											convertDialog.show();
										}
										@Override
										public void onCanceled() {
											convertDialog.show();
										}
									});
									recSoundSetDialog.show();
								}
							});
						}
						
						convertDialog.show();
					}
					break;
				case DELETE:
					if(boardGridItemAdapter.isEditMode() && !isLongPressTimerExpired){
						UtilDialog.trashDeleteDialog(context,context.getString(R.string.str_delete_note_title),
								context.getString(R.string.str_delete_note_msg),
							new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								FILE_WRITE_ERROR result = boardItemDataMngr.deleteItem(position);
								if(result != FILE_WRITE_ERROR.OK){
									Message msg = Message.obtain();
									msg.obj = result;
									errorCtrlHandler.sendMessage(msg);
								}
								// Deleting the last item leaves edit mode, since there is nothing
								// left to edit.
								if(boardItemDataMngr.getBoardItemsCount() <= 0){
									boardGridItemAdapter.setEditMode(false);
									onBoardGridActionListener.onEditModeChanged();
								}
								refresh();
							}
						},
							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
					}
					break;
				default:
					// A plain tap opens the item only outside edit mode and only if no long press
					// fired during the gesture.
					if(boardGridItemAdapter.isEditMode() || isLongPressTimerExpired)break;
					openBoardItem(position);
					break;
				}
			}
		});
		
		// In edit mode, a long click on an item's image starts a drag. It cancels the pending
		// LONG_PRESS so edit mode is not toggled, gives the item and the touch-down point to the
		// moving frame, dims the cell and records the picked index. It returns true only in that
		// case.
		this.boardGridView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(boardGridItemAdapter.isEditMode()){
					Rect itemRect = new Rect();
					view.getGlobalVisibleRect(itemRect);
					itemRect.offset(0-boardGridViewRect.left,0-boardGridViewRect.top);
					
					BoardGridItemView.GRID_ITEM_ELEMENT clickedElement = ((BoardGridItemView)view).checkSelectedElement
							(gridTouchListener.touchDownX-itemRect.left,gridTouchListener.touchDownY-itemRect.top);
					if(clickedElement == BoardGridItemView.GRID_ITEM_ELEMENT.ITEM_BMP){
						boardGridActionHandler.removeMessages(LONG_PRESS);
						boardGridMovingFrame.setPickedItem(boardItemDataMngr.getBoardItem(position),
								gridTouchListener.touchDownX,gridTouchListener.touchDownY);
						view.setAlpha(0.5f);
						boardGridItemAdapter.setPickedItemIndex(position);
						return true;
					}
				}
				return false;
			}
		});
		this.boardGridView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Scrolling with a finger is not a long press, so the pending toggle is dropped.
				if(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
					boardGridActionHandler.removeMessages(LONG_PRESS);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Child positions change on any scroll, so the cached bounds are dropped and
				// rebuilt on the next move.
				boardGridChildRecAry.clear();
			}
		});
		
		this.addView(this.boardGridView);
		/**
		 * Manual Scroll Target Area
		 */
		this.manualScrollTopEdge = new FrameLayout(context);
		FrameLayout.LayoutParams manualScrollTopEdgeLP = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				MANUAL_SCROLL_AREA_HEIGHT,Gravity.TOP);
		this.manualScrollTopEdge.setLayoutParams(manualScrollTopEdgeLP);
		this.manualScrollTopEdge.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,SCROLL_EDGE_COLOR));
		this.addView(this.manualScrollTopEdge);
		
		this.manualScrollBottomEdge = new FrameLayout(context);
		FrameLayout.LayoutParams manualScrollBottomEdgeLP = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				MANUAL_SCROLL_AREA_HEIGHT,Gravity.BOTTOM);
		this.manualScrollBottomEdge.setLayoutParams(manualScrollBottomEdgeLP);
		this.manualScrollBottomEdge.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,SCROLL_EDGE_COLOR));
		this.addView(this.manualScrollBottomEdge);
		// Edges start hidden; this also cancels the Timer created with the field.
		hideManualScrollEdge();
		
		boardGridMovingFrame = new BoardGridMovingFrame(context);
		// The moving frame uses the grid's full-size layout params, so grid touch coordinates map
		// directly onto it.
		boardGridMovingFrame.setLayoutParams(boardGridViewLP);
		this.addView(boardGridMovingFrame);
	}
	
	/**
	 * Once entered, scrolls the grid up by MANUAL_SCROLL_OFFSET pixels every 50 ms, with the first
	 * step 50 ms after the call, until hideManualScrollEdge cancels the timer.
	 */
	private void startScrollUpTimer(){
		manualScrollTimer = new Timer();
		manualScrollTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// The grid scrolls on the UI thread, which alone may change it.
				boardGridView.post(new Runnable() {
					public void run() {
						boardGridView.smoothScrollBy(MANUAL_SCROLL_OFFSET*-1, 0);
					}
				});
			}
		}, MANUAL_SCROLL_TICK_TIME, MANUAL_SCROLL_TICK_TIME);
	}
	/**
	 * Downward counterpart of startScrollUpTimer, using a positive offset.
	 */
	private void startScrollDownTimer(){
		manualScrollTimer = new Timer();
		manualScrollTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// The grid scrolls on the UI thread, which alone may change it.
				boardGridView.post(new Runnable() {
					public void run() {
						boardGridView.smoothScrollBy(MANUAL_SCROLL_OFFSET, 0);
					}
				});
			}
		}, MANUAL_SCROLL_TICK_TIME, MANUAL_SCROLL_TICK_TIME);
	}
	/**
	 * Stops any edge scrolling and hides both edges. Calling it again has no further effect on an
	 * already cancelled timer.
	 */
	private void hideManualScrollEdge(){
		manualScrollTimer.cancel();
		manualScrollTopEdge.setVisibility(View.INVISIBLE);
		manualScrollBottomEdge.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * A folder opens in a MainFolderGridView, and folderIndex tracks it until it is dismissed. Any
	 * other item is passed to the listener with -1 as its folder. Events from inside the folder
	 * are forwarded, and an ejected note refreshes the grid and scrolls to its last item.
	 */
	private void openBoardItem(int selectedIndex){
		if(boardItemDataMngr.getBoardItem(selectedIndex).itemType == ITEM_TYPE.FOLDER){
			isFolderOpened = true;
			mainFolderGridView = new MainFolderGridView(context, boardItemDataMngr, selectedIndex,
					boardItemDataMngr.getBoardItem(selectedIndex).itemLabelText,canConvert);
			mainFolderGridView.show();
			mainFolderGridView.setOnFolderGridActionListener(new OnFolderGridActionListener() {
				@Override
				public void onInnerItemSelectedToOpen(int folderIndex,
						int selectedNoteIndex) {
					onBoardGridActionListener.onGridItemSelectedToOpen(folderIndex, selectedNoteIndex);
				}
				@Override
				public void onInnerItemDeleted(int folderIndex) {
					refresh();
				}
				@Override
				public void onInnerItemEjected(int folderIndex,
						int ejectedNoteIndex) {
					refresh();
					moveToBottom();
				}
			});
			mainFolderGridView.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					isFolderOpened = false;
					mainFolderGridView = null;
				}
			});
		}else{
			onBoardGridActionListener.onGridItemSelectedToOpen(-1, selectedIndex);
		}
	}
	
	/**
	 * Move the picked item to different position
	 */
	private void movePickedItem(){
		// A slot drop wins over a folder drop. Dropping on the picked item's own index does
		// nothing. A folder drop works only when a NOTE or NOTE_BOOK lands on a FOLDER, so picked
		// 2 with slot 5 calls moveItemPosition(2,5). The caller resets moveDropPosition and the
		// picked index afterwards.
		int pickedItemIndex = boardGridItemAdapter.getPickedItemIndex();
		if(pickedItemIndex >= 0){
			FILE_WRITE_ERROR result = FILE_WRITE_ERROR.OK;
			if(moveDropPosition >= 0 && moveDropPosition != pickedItemIndex){
				result = boardItemDataMngr.moveItemPosition(pickedItemIndex, moveDropPosition);
				if(result != FILE_WRITE_ERROR.OK){
					Message msg = Message.obtain();
					msg.obj = result;
					errorCtrlHandler.sendMessage(msg);
				}
			}else if((boardItemDataMngr.getBoardItem(pickedItemIndex).itemType == ITEM_TYPE.NOTE
					|| boardItemDataMngr.getBoardItem(pickedItemIndex).itemType == ITEM_TYPE.NOTE_BOOK)
					&& selectedDropFolderIndex >= 0
					&& boardItemDataMngr.getBoardItem(selectedDropFolderIndex).itemType == ITEM_TYPE.FOLDER )
			{
				result = boardItemDataMngr.insertItemToFolder(pickedItemIndex,selectedDropFolderIndex);
				if(result == FILE_WRITE_ERROR.OK){
					// If moving the note into the folder leaves no top-level items, edit mode
					// ends.
					if(boardItemDataMngr.getBoardItemsCount() <= 0){
						boardGridItemAdapter.setEditMode(false);
						onBoardGridActionListener.onEditModeChanged();
					}
				}else{
					Message msg = Message.obtain();
					msg.obj = result;
					errorCtrlHandler.sendMessage(msg);
				}
			}
			selectedDropFolderIndex = -999;
			refresh();
		}
	}
	
	public void setOnBoardGridActionListener(OnBoardGridActionListener onBoardGridActionListener) {
		this.onBoardGridActionListener = onBoardGridActionListener;
	}
	
	/**
	 * touchDownX and touchDownY stay set after ACTION_UP, so the item click and long-click
	 * listeners, which run later, use them for hit testing.
	 */
	class GridTouchListener implements OnTouchListener{
		private int touchDownX;
		private int touchDownY;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int action = event.getAction();
			final int posX = (int) event.getX();
			final int posY = (int) event.getY();

			switch (action){
			case MotionEvent.ACTION_DOWN:
				// A new gesture stops leftover edge scrolling, clears the long-press flag and arms
				// LONG_PRESS, but only when there are items.
				hideManualScrollEdge();
				touchDownX = posX;
				touchDownY = posY;
				isLongPressTimerExpired = false;
				if(boardItemDataMngr.getBoardItemsCount() > 0){
					boardGridActionHandler.sendEmptyMessageDelayed(LONG_PRESS, LONG_PRESS_TIME);
				}
				moveDropPosition = -999;
				break;
			case MotionEvent.ACTION_MOVE:
				if(boardGridItemAdapter.isEditMode() && boardGridMovingFrame.isPicked()){
					// Both targets are reset on every move so that only the zone found below counts.
					moveDropPosition = -999;
					selectedDropFolderIndex = -999;
					// The first LONG_PRESS-free move into the top band starts scrolling. The
					// visibility check keeps it from starting a second timer while the finger
					// stays in the band.
					if(posY <= MANUAL_SCROLL_AREA_HEIGHT){
						if(manualScrollTopEdge.getVisibility() == View.INVISIBLE){
							manualScrollTopEdge.setVisibility(View.VISIBLE);
							startScrollUpTimer();
							moveDropPosition = -999;
							boardGridMovingFrame.clearIndicatorArea();
							boardGridChildRecAry.clear();
						}
					}else if(posY >= boardGridView.getHeight()-MANUAL_SCROLL_AREA_HEIGHT){
						if(manualScrollBottomEdge.getVisibility() == View.INVISIBLE){
							manualScrollBottomEdge.setVisibility(View.VISIBLE);
							startScrollDownTimer();
							moveDropPosition = -999;
							boardGridMovingFrame.clearIndicatorArea();
							boardGridChildRecAry.clear();
						}
					}else{
						// In the middle area, edge scrolling stops and the drop target is found
						// from the cached child bounds.
						hideManualScrollEdge();
						
						int loopCount = boardGridView.getChildCount();
						if(boardGridChildRecAry.isEmpty()){
							for(int i=0;i<loopCount;i++){
								boardGridChildRecAry.add(new Rect(
										boardGridView.getChildAt(i).getLeft(),
										boardGridView.getChildAt(i).getTop(),
										boardGridView.getChildAt(i).getRight(),
										boardGridView.getChildAt(i).getBottom()));
							}
						}
						
						// Within the matched row, each item is split by width. The left quarter
						// means a slot before the item, the middle half means a folder target, and
						// the right quarter means a slot after it. For an item with left 0 and
						// width 200, x up to 50 is before, 51 to 149 is folder, and 150 or more is
						// after.
						for(int i=0;i<loopCount;i++){
							// Together with the loop's i++, this advances one row of children.
							if(posY > boardGridChildRecAry.get(i).bottom){
								i += boardGridView.getNumColumns() - 1; //skip to following row
							}else if(posY >= boardGridChildRecAry.get(i).top){
								
								if(posX <= boardGridChildRecAry.get(i).left + boardGridChildRecAry.get(i).width()/4){
									boardGridMovingFrame.setIndicatorArea(
											boardGridChildRecAry.get(i).left - MOVE_INDICATOR_WIDTH/2,
											boardGridChildRecAry.get(i).top,
											MOVE_INDICATOR_WIDTH,
											boardGridChildRecAry.get(i).height());
									// Child index i is relative to the first visible position; for
									// example, first visible 8 and i 2 give drop position 10.
									moveDropPosition = boardGridView.getFirstVisiblePosition()+i;
									break;
								}else if(posX > boardGridChildRecAry.get(i).left + boardGridChildRecAry.get(i).width()/4
										&& posX < boardGridChildRecAry.get(i).left + boardGridChildRecAry.get(i).width()*3/4){
									boardGridMovingFrame.clearIndicatorArea();
									selectedDropFolderIndex = boardGridView.getFirstVisiblePosition()+i;
									break;
								}else if(posX >= boardGridChildRecAry.get(i).left + boardGridChildRecAry.get(i).width()*3/4){
									// Last child, or last column of a row: the indicator goes at
									// the item's right edge and the drop goes after it.
									if( i == (loopCount-1) || ((i+1)%boardGridView.getNumColumns())==0){
										boardGridMovingFrame.setIndicatorArea(
											boardGridChildRecAry.get(i).left + boardGridChildRecAry.get(i).width() - MOVE_INDICATOR_WIDTH/2,
											boardGridChildRecAry.get(i).top,
											MOVE_INDICATOR_WIDTH,
											boardGridChildRecAry.get(i).height());
										// +1 places the item after child i.
										moveDropPosition = boardGridView.getFirstVisiblePosition()+i+1;
										break;
									}else if(posX <= boardGridChildRecAry.get(i+1).left + boardGridChildRecAry.get(i+1).width()/4){
										boardGridMovingFrame.setIndicatorArea(
											((boardGridChildRecAry.get(i).right + boardGridChildRecAry.get(i+1).left)/2) - MOVE_INDICATOR_WIDTH/2,
											boardGridChildRecAry.get(i).top,
											MOVE_INDICATOR_WIDTH,
											boardGridChildRecAry.get(i).height());
										moveDropPosition = boardGridView.getFirstVisiblePosition()+i+1;
										break;
									}
								}
							}
						}
					}
					// The dragged image follows the finger on every move, whatever zone it is in.
					boardGridMovingFrame.setMovePosition(posX, posY);
				}
				break;
			case MotionEvent.ACTION_UP:
				// Lifting the finger cancels any pending long press and stops edge scrolling.
				boardGridActionHandler.removeMessages(LONG_PRESS);
				
				hideManualScrollEdge();
				if(boardGridItemAdapter.isEditMode() && boardGridMovingFrame.isPicked()){
					// Picked adapter position minus the first visible position gives its child
					// index. The range check skips restoring alpha when the picked cell has
					// scrolled out of view.
					int pickedChildIndex = boardGridItemAdapter.getPickedItemIndex()-boardGridView.getFirstVisiblePosition();
					boardGridMovingFrame.releasedItem();
					if(pickedChildIndex>=0 && pickedChildIndex<boardGridView.getChildCount()){
						boardGridView.getChildAt(pickedChildIndex).setAlpha(1f);
					}
					movePickedItem();
					
					// Cleared only after movePickedItem, which reads the picked index.
					boardGridItemAdapter.setPickedItemIndex(-1);
					moveDropPosition = -999;
				}
				break;
			}
			return false;
		}
	}
	
	/**
	 * parentFolderId is -1 for an item opened from the top-level grid, and the folder's index for
	 * an item opened inside a folder.
	 */
	public interface OnBoardGridActionListener{
		public void onGridItemSelectedToOpen(int parentFolderId,int selectedItemId);
		public void onEditModeChanged();
	}
	
	/**
	 * Created with the view, so its messages run on the thread that builds it. LONG_PRESS vibrates
	 * and flips edit mode. CONVERT_COMPLETED refreshes the grid and then reports success.
	 */
	private Handler boardGridActionHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case LONG_PRESS:
				isLongPressTimerExpired = true;
				vibrator.vibrate(LONG_PRESS_VIB_DURATION);
				if(boardGridItemAdapter.isEditMode()){
					boardGridItemAdapter.setEditMode(false);
				}else{
					boardGridItemAdapter.setEditMode(true);
				}
				onBoardGridActionListener.onEditModeChanged();
				boardGridItemAdapter.notifyDataSetChanged();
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
		};
	};
	
	@SuppressLint("HandlerLeak")
	private Handler errorCtrlHandler = new Handler(){
		public void handleMessage(Message msg) {
			FILE_WRITE_ERROR errorMsg = (FILE_WRITE_ERROR)msg.obj;
			String showStr="";
			switch(errorMsg){
			case FILE_NOT_FOUND:
			case JSON_ERROR:
				showStr = context.getString(R.string.str_error_msg_general);
				break;
			case NOT_ENOUGH_SPACE:
				showStr = context.getString(R.string.str_error_msg_no_space_general);
				break;
			}
			new AlertDialog.Builder(context)
			.setTitle(R.string.str_error_msg_title)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(showStr)
			.setPositiveButton("OK", null)
			.show();
		};
	};
}
