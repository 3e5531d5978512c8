/*
 * Builds the player app's home screen in code: a full-screen frame holding a background, two menu
 * buttons and a MainBoardView over the Board singleton, with an intro image on top and then an
 * optional first-run guide. The folder button saves a new Pack and adds it to the board. The note
 * button opens a picker for .lec files, imports the file on a worker thread through importLecNote,
 * and a UI-thread handler either adds the note or shows the error kept in resultCreateNote.
 * Opening a board item, or a file given by a VIEW intent, starts PlayerActivity; in the second
 * case this activity finishes when the player returns. onConfigurationChanged moves buttons,
 * backgrounds and the guide per orientation, and onCreate also calls it once at its end.
 */
package com.tormelor.omnilecture_player.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.tormelor.omnilecture_player.R;
import com.tormelor.omnilecture_player.view.OutlineTextButton;
import com.tormelor.omnilecturewidget.boardview.BoardItemData.ITEM_TYPE;
import com.tormelor.omnilecturewidget.boardview.MainBoardView;
import com.tormelor.omnilecturewidget.boardview.MainBoardView.OnBoardActionListener;
import com.tormelor.omnilecturewidget.dialog.FileExplorerDialog;
import com.tormelor.omnilecturewidget.dialog.FileExplorerDialog.PopupBtnType;
import com.tormelor.omnilecturewidget.dialog.UtilDialog;
import com.tormelor.omnilecturewidget.util.Lib;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import tormelor.android.omninoteengine.Version;
import tormelor.android.omninoteengine.db.BitmapCache;
import tormelor.android.omninoteengine.db.Board;
import tormelor.android.omninoteengine.db.JsonParser;
import tormelor.android.omninoteengine.db.JsonParser.FILE_WRITE_ERROR;
import tormelor.android.omninoteengine.db.Note;
import tormelor.android.omninoteengine.db.Pack;
import tormelor.android.omninoteengine.utils.Utils;
import tormelor.android.omniutilengine.pg.doc.SydaLinDocMngr;

import org.json.JSONException;

/**
 * Single activity for the board screen. Its views are built once in onCreate and then reused by
 * onConfigurationChanged and resetGuideLayout, which only reposition and restyle them.
 */
@SuppressLint({ "NewApi", "ShowToast" })
public class OmniLecturePlayerActivity extends Activity {
	/* Final */
	private final int REQ_CODE_FOR_ONLY_PLAYER = 5000;
	
	/* Data */
	private Board board;
	
	/* Layout */
	private Context context;
	// Top container passed to setContentView. Children are added as uiFrame, then introIv, then
	// guideFrame, and a FrameLayout draws later children above earlier ones.
	private FrameLayout rootFrame;
	private FrameLayout uiFrame;
	// Both menu buttons get portrait positions in onCreate, and onConfigurationChanged recomputes
	// them for each orientation.
	private OutlineTextButton addFolderBtn;
	private OutlineTextButton addNoteBtn;
	// Shows the Board singleton. Item opens arrive through its listener, and onBackPressed hands
	// back presses to its doBackPressedAction first.
	private MainBoardView boardMainView;
	
	/* Intro Ing Layout */
	private ImageView introIv;
	
	protected int currentScrollPrevPosition;
	protected int currentScrollPrevPage;
	
	// 가이드
	private FrameLayout guideFrame;
	// These stay null until showGuide builds them with the preference enabled. resetGuideLayout
	// checks guideFrame for null and visibility before touching any of them.
	private TextView guideTitleText = null;
	private TextView guideInfo1stText = null;
	private TextView guideInfo2ndText = null;
	private Button guideCloseBtn = null;
	private Button guideDoNotOpenBtn = null;

	// Order matters here. Sub-activities are closed first, and Lib is initialised before any
	// Lib.intRatio call. requestWindowFeature comes before setContentView, as Android requires.
	// BitmapCache, SydaLinDocMngr and JsonParser are initialised before Board.getInstance is
	// called.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The same call runs before a note is opened and again in onDestroy.
		SubActivityMngr.getInstance().finishAllSubActivities();

		Lib.initBaseValueForPortrait(this);
		Lib.init(this);
		// These values are design units that pass through Lib.intRatio. The folder button's X of
		// 210 and the note button's literal 330, with a width of 100, leave 20 units between the
		// two buttons.
		final int menuIconWidth = 100;
		final int menuIconHeight = 86;
		final int menuIconStartPosX = 210;
		final int menuIconStartPosY = 45;
		final float menuStrokeWidth = 2.0f;
		
		// 상태바 없애기.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		BitmapCache.init(this);
		SydaLinDocMngr.init(this);
		// The package name is set before init(this, true). importLecNote later re-inits with false
		// and switches back to true.
		JsonParser.setPackageName(getPackageName());
		JsonParser.init(this, true);
		
		board = Board.getInstance();
		
		// Dialogs, views and the anonymous listeners below all use this activity as their context.
		context = OmniLecturePlayerActivity.this;
		
		rootFrame = new FrameLayout(context);
		
		LayoutParams rootFLParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		rootFLParams.setMargins(0, 0, 0, 0);
		
		rootFrame.setLayoutParams(rootFLParams);
		
		uiFrame = new FrameLayout(context);
		
		LayoutParams uiParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		uiParams.setMargins(0, 0, 0, 0);
		uiFrame.setLayoutParams(uiParams);
		uiFrame.setBackgroundResource(R.drawable.main_bg);
		
		// ** 버튼 - 새 폴더 만들기 **
		addFolderBtn = new OutlineTextButton(context);
		addFolderBtn.setStrokeOption(menuStrokeWidth, Color.BLACK);
		LayoutParams addFolderBtnParams = new LayoutParams(
				Lib.intRatio(menuIconWidth), Lib.intRatio(menuIconHeight));
		// Throughout this file, horizontal margins and widths pass true to Lib.intRatio, and
		// vertical margins and heights pass false.
		addFolderBtnParams.leftMargin = Lib.intRatio(true, menuIconStartPosX);
		addFolderBtnParams.topMargin = Lib.intRatio(false, menuIconStartPosY);
		addFolderBtn.setLayoutParams(addFolderBtnParams);
		// Edit mode is released first. While the board view reports an open folder, a one-button
		// warning with an empty listener appears instead of the name dialog.
		addFolderBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boardMainView.releaseEditMode();
				if (boardMainView.isFolderOpened() == false) {
					showAddFolderCustomDialog(context);
				} else {
					UtilDialog.oneBtnDialog(context,
							context.getString(R.string.str_warning),
							context.getString(R.string.str_cannot_create_folder_in_folder_msg),
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {}
							});
				}
			}
		});
		// The pressed and not-pressed entries exclude each other, so the order they are added in
		// does not change which drawable is picked.
		StateListDrawable addFolderDrb = new StateListDrawable();
		addFolderDrb.addState(new int[] { -android.R.attr.state_pressed },
				context.getResources().getDrawable(R.drawable.new_folder));
		addFolderDrb.addState(new int[] { android.R.attr.state_pressed },
				context.getResources()
				.getDrawable(R.drawable.new_folder_select));
		
		addFolderBtn.setBackgroundDrawable(addFolderDrb);
		addFolderBtn.setText("New Folder");
		addFolderBtn.setPadding(0, 0, 0, Lib.intRatio(false, 3));
		addFolderBtn.setShadowLayer(1.5f, 0.0f, 0.0f, Color.BLACK);
		addFolderBtn.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		addFolderBtn.setTypeface(null, Typeface.BOLD);
		// Text sizes here and in the guide are raw pixels from Lib.intRatio and ignore the user's
		// font scale.
		addFolderBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(true, 15));
		addFolderBtn.setTextColor(Color.WHITE);
		
		// **  버튼 - 새 노트 만들기 **
		addNoteBtn = new OutlineTextButton(context);
		addNoteBtn.setStrokeOption(menuStrokeWidth, Color.BLACK);
		LayoutParams addNoteBtnParams = new LayoutParams(
				Lib.intRatio(menuIconWidth), Lib.intRatio(menuIconHeight));
		addNoteBtnParams.leftMargin = Lib.intRatio(true, 330);
		addNoteBtnParams.topMargin = Lib.intRatio(false, menuIconStartPosY);
		addNoteBtn.setLayoutParams(addNoteBtnParams);
		// Unlike the folder button, this opens the .lec picker even while a folder is open.
		addNoteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boardMainView.releaseEditMode();
				showAddNoteCustomDialog(context);
			}
		});
		StateListDrawable addNoteDrb = new StateListDrawable();
		addNoteDrb.addState(new int[] { -android.R.attr.state_pressed },
				context.getResources().getDrawable(R.drawable.new_page));
		addNoteDrb.addState(new int[] { android.R.attr.state_pressed },
				context.getResources().getDrawable(R.drawable.new_page_select));
		addNoteBtn.setBackgroundDrawable(addNoteDrb);
		addNoteBtn.setText("New Note");
		addNoteBtn.setPadding(0, 0, 0, Lib.intRatio(false, 3));
		addNoteBtn.setShadowLayer(1.5f, 0.0f, 0.0f, Color.BLACK);
		addNoteBtn.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		addNoteBtn.setTypeface(null, Typeface.BOLD);
		addNoteBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(true, 15));
		addNoteBtn.setTextColor(Color.WHITE);
		
		// 보드메인뷰
		boardMainView = new MainBoardView(context, board, false);
		// Opening an item closes sub-activities and starts PlayerActivity with the selected note
		// and pack indices as extras under the keys shown. It uses startActivity, so no result
		// comes back here, unlike the VIEW-intent path.
		boardMainView.setOnBoardActionListener(new OnBoardActionListener() {
			@Override
			public void onItemSelectedToOpen(int selectedPackIndex,
					int selectedNoteIndex) {
				SubActivityMngr.getInstance().finishAllSubActivities();

				Intent pIntent = new Intent(context, PlayerActivity.class);
				pIntent.putExtra("CURRENTNOTEINDEX", selectedNoteIndex);
				pIntent.putExtra("PAGEDEFINE", "RunPageActivity");
				pIntent.putExtra("SELECTED_PACK_INDEX", selectedPackIndex);
				pIntent.putExtra("IS_PLAYER_APP", true);
				startActivity(pIntent);
				
			}
		});
		
		// uiFrame goes in first. introIv is added after setContentView, so it covers the board
		// until it is hidden.
		rootFrame.addView(uiFrame);
		
		uiFrame.addView(addFolderBtn);
		uiFrame.addView(addNoteBtn);
		uiFrame.addView(boardMainView);
		
		setContentView(rootFrame);
		
		// The intro fills the screen at FIT_XY. setDismissIntroLogo later clears it and sets it to
		// GONE.
		introIv = new ImageView(context);
		FrameLayout.LayoutParams introIvParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
				Gravity.NO_GRAVITY);
		introIv.setLayoutParams(introIvParams);
		introIv.setBackgroundResource(R.drawable.omni_lecture_intro);
		introIv.setScaleType(ScaleType.FIT_XY);
		rootFrame.addView(introIv);
		
		// 외부로 부터 실행.
		Intent intent = getIntent();
		// A VIEW intent with a data URI whose path exists opens PlayerActivity straight away with
		// SELECTED_FILE. The request code makes onActivityResult finish this activity when the
		// player returns. The intro is only scheduled to hide in the else branch.
		if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
			String playFilePath = intent.getData().getPath();
			
			if(playFilePath != null && playFilePath.length() > 0) {
				File playFile = new File(playFilePath);
				if(playFile.exists()) {
					Intent pIntent = new Intent(context, PlayerActivity.class);
					pIntent.putExtra("SELECTED_FILE", playFilePath);
					startActivityForResult(pIntent, REQ_CODE_FOR_ONLY_PLAYER);
				}
			}
		} else {
			// After 1000 ms the intro hides and showGuide runs.
			setDismissIntroLogo(introIv, 1000);			
		}
		
		// A manual first call makes the layout match the current orientation. In landscape, for
		// example, the portrait margins set above are replaced by the left-edge column.
		onConfigurationChanged(getResources().getConfiguration());
	}
	
	// Lib.init runs again in each branch before any Lib.intRatio call, so the values are computed
	// for the new orientation. Then the background drawables are swapped, the menu buttons are
	// moved, the board view is told of the change and the guide is laid out again. Orientations
	// that are neither portrait nor landscape change nothing.
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		final int menuIconStartPosY = 45;
		final int menuIconStartPosX = 210;
		
		// Portrait uses the same positions as onCreate.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			

			Lib.init(context);
			
			if(introIv != null) {
				introIv.setBackgroundResource(R.drawable.omni_lecture_intro);
			}
			
			// BG
			uiFrame.setBackgroundResource(R.drawable.main_bg);

			// 플러스 버튼
			FrameLayout.LayoutParams addFolderBtnParams = (FrameLayout.LayoutParams) addFolderBtn
					.getLayoutParams();
			addFolderBtnParams.leftMargin = Lib.intRatio(true,
					menuIconStartPosX);
			addFolderBtnParams.topMargin = Lib.intRatio(false,
					menuIconStartPosY);
			addFolderBtn.setLayoutParams(addFolderBtnParams);

			// + 버튼.
			FrameLayout.LayoutParams addNoteBtnParams = (FrameLayout.LayoutParams) addNoteBtn
					.getLayoutParams();
			addNoteBtnParams.leftMargin = Lib.intRatio(true, 330);
			addNoteBtnParams.topMargin = Lib.intRatio(false, menuIconStartPosY);
			addNoteBtn.setLayoutParams(addNoteBtnParams);
			
			
			boardMainView.configurationChanged(newConfig);

			// This has an effect only while the guide exists and is visible.
			resetGuideLayout(newConfig.orientation);
			
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			
			Lib.init(context);			

			// intro
			if(introIv != null) {
				introIv.setBackgroundResource(R.drawable.omni_lecture_intro_land);
			}
			
			uiFrame.setBackgroundResource(R.drawable.main_bg_land);

			// 플러스 버튼
			FrameLayout.LayoutParams addFolderBtnParams = (FrameLayout.LayoutParams) addFolderBtn
					.getLayoutParams();
			// In landscape the buttons form a column near the left edge. topMargin is
			// displayHeight minus (scaled 210 plus the button height), so the folder button's
			// bottom sits the scaled 210 above the bottom edge. If intRatio returned its input,
			// displayHeight 800 and height 86 would give 800 - 296 = 504.
			addFolderBtnParams.leftMargin = Lib.intRatio(true, 10);
			addFolderBtnParams.topMargin = Lib.displayHeight
					- (Lib.intRatio(false, menuIconStartPosX) + addFolderBtnParams.height);
			addFolderBtn.setLayoutParams(addFolderBtnParams);

			// + 버튼.
			FrameLayout.LayoutParams addNoteBtnParams = (FrameLayout.LayoutParams) addNoteBtn
					.getLayoutParams();
			addNoteBtnParams.leftMargin = Lib.intRatio(true, 10);
			// With the same numbers this gives 800 - (330 + 86) = 384, which places the note
			// button 120 above the folder button.
			addNoteBtnParams.topMargin = Lib.displayHeight
					- (Lib.intRatio(false, 330) + addNoteBtnParams.height);
			addNoteBtn.setLayoutParams(addNoteBtnParams);

			boardMainView.configurationChanged(newConfig);
			
			resetGuideLayout(newConfig.orientation);
		}
		
	}

	/** 새 폴더명 기입을 위한 다이얼로그 */
	private void showAddFolderCustomDialog(final Context context) {
		
		// 1. 팝업 레이아웃 만들기
		FrameLayout dialogFrame = new FrameLayout(context);
		// 팝업 배경 주기
		dialogFrame.setBackgroundResource(R.drawable.v_popup_folder);
		// 프레임 레이아웃 설정 [Width, Height]
		FrameLayout.LayoutParams dialogParams = new FrameLayout.LayoutParams(
				Lib.intRatio(true, 527), Lib.intRatio(false, 278));
		// One set of params sizes both the frame and the dialog content, so the scaled 527 by 278
		// popup holds the edit box and two buttons placed by absolute margins.
		dialogFrame.setLayoutParams(dialogParams);

		// 2. 다이얼로그 생성
		final Dialog dialog = new Dialog(context);

		// 다이얼로그 배경 투명하게
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// 다이얼로그 title bar 제거
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// setCancelable(true) lets the back key close the dialog without creating anything.
		dialog.setCancelable(true);
		// 다이얼로그 보여주기
		dialog.setContentView(dialogFrame, dialogParams);
		dialog.show();
		
		// 4. 텍스트 입력창 만들기 - NoteTitleEdit
		final EditText targetTitleEt = new EditText(context);
		FrameLayout.LayoutParams targetTitleEtParams = new FrameLayout.LayoutParams(
				Lib.intRatio(true, 377), Lib.intRatio(false, 41), Gravity.CENTER_HORIZONTAL);

		// 텍스트 입력창 position
		targetTitleEtParams.leftMargin = Lib.intRatio(true, 0);
		// CENTER_HORIZONTAL gravity centres the box, so only the top margin of 108 places it.
		targetTitleEtParams.topMargin = Lib.intRatio(false, 108);

		targetTitleEt.setBackgroundDrawable(context.getResources()
				.getDrawable(R.drawable.edit_box));
		targetTitleEt.setLayoutParams(targetTitleEtParams);
		targetTitleEt.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(true, 20));
		targetTitleEt.setTextColor(Color.rgb(51, 51, 51));
		targetTitleEt.setSingleLine();
		targetTitleEt.setHint(getString(R.string.str_folder_name_hint));
		// The 10 px left padding is raw and is not scaled through Lib.intRatio.
		targetTitleEt.setPadding(10, 0, 0, 0);
		dialogFrame.addView(targetTitleEt);

		// 5. 버튼만들기 OK
		Button popupBtn = new Button(context);
		// 팝업 버튼 상태 변경 - ok dialog
		StateListDrawable btn1ListDrawable = new StateListDrawable();
		btn1ListDrawable.addState(new int[] { -android.R.attr.state_pressed },
				getResources().getDrawable(R.drawable.btn_popup_ok));
		btn1ListDrawable.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(R.drawable.btn_popup_ok_select));
		popupBtn.setBackgroundDrawable(btn1ListDrawable);
		FrameLayout.LayoutParams popupBtnParams = new FrameLayout.LayoutParams(
				Lib.intRatio(true, 106), Lib.intRatio(false, 41),
				Gravity.TOP | Gravity.LEFT);
		// 버튼 position - ok btn
		popupBtnParams.leftMargin = Lib.intRatio(true, 126);
		popupBtnParams.topMargin = Lib.intRatio(false, 188);
		popupBtn.setLayoutParams(popupBtnParams);
		popupBtn.setPadding(0, 0, 0, 0);
		dialogFrame.addView(popupBtn);
		
		// 버튼 -> 다이얼로그 OK 버튼 팝업
		popupBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ADD PACK
				// POP-UP text로 부터 title 읽어 오기.

				Pack pack = new Pack(Version.omniNoteDbVersion, null);

				String name;

				// An empty field, zero bytes long, becomes "noname". Any other text, including
				// spaces, is used as typed.
				if (targetTitleEt.getText().toString().getBytes().length != 0) {
					name = targetTitleEt.getText().toString();
				} else {
					name = "noname";
				}

				// The Pack is written to disk first. If that throws, the partly written pack is
				// deleted and the failure is reported as NOT_ENOUGH_SPACE.
				FILE_WRITE_ERROR result = FILE_WRITE_ERROR.OK;

				pack.setPackName(name);

				try {
					pack.save();
				} catch (IOException e) {
					pack.delete();
					result = FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
				}

				// addIdx keeps the position returned by addPack. If board.save throws, that entry
				// is removed and the pack file deleted, so the board and the disk stay matched.
				int addIdx = -1;
				if (result == FILE_WRITE_ERROR.OK) {
					try {
						addIdx = board.addPack(pack);
						board.save();
					} catch (IOException e) {
						board.removeItemFromBoard(addIdx);
						pack.delete();
						result = FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
					}
				}

				// 팩 추가
				if (result == FILE_WRITE_ERROR.OK) {
					// The view gets the folder only after both saves succeed. Its third argument
					// is 0 here, while notes pass note.size().
					boardMainView.addItem(ITEM_TYPE.FOLDER, name, 0);
				} else {
					new AlertDialog.Builder(context)
							.setTitle(R.string.str_error_msg_title)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(R.string.str_error_msg_no_space_general)
							.setPositiveButton("OK", null).show();
				}
				// The name dialog closes on success and on failure alike; on failure the error
				// alert stays open.
				dialog.dismiss();
			}
		});
		
		// 6. 버튼 만들기 CANCEL
		Button popupBtn1 = new Button(context);
		
		// 팝업 버튼 상태 변경 - cancel dialog
		StateListDrawable btn2ListDrawable = new StateListDrawable();
		btn2ListDrawable.addState(new int[] { -android.R.attr.state_pressed },
				getResources().getDrawable(R.drawable.btn_popup_cancel));
		btn2ListDrawable.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(R.drawable.btn_popup_cancel_select));
		popupBtn1.setBackgroundDrawable(btn2ListDrawable);

		FrameLayout.LayoutParams popupBtn1Params = new FrameLayout.LayoutParams(
				Lib.intRatio(true, 106), Lib.intRatio(false, 41),
				Gravity.TOP | Gravity.LEFT);
		// 버튼 position
		popupBtn1Params.leftMargin = Lib.intRatio(true, 292);
		popupBtn1Params.topMargin = Lib.intRatio(false, 188);
		popupBtn1.setLayoutParams(popupBtn1Params);
		popupBtn1.setPadding(0, 0, 0, 0);
		dialogFrame.addView(popupBtn1);
		
		// 버튼 -> 다이얼로그 CANCEL 버튼 팝업
		popupBtn1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// 팝업창 뒷배경 어둡게 하기.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// Dims the content behind the dialog to 60 percent.
		params.dimAmount = 0.6f;
		dialog.getWindow().setAttributes(params);

		return;
	}

	/** 선택한 LEC 파일 이름 확정 다이얼로그 */
	private void showAddNoteCustomDialog(final Context context) {
		// The picker starts from the external storage root and lists files with the "lec"
		// extension. LEFT is set as OK and RIGHT as Cancel.
		final FileExplorerDialog fileExploreDialog = new FileExplorerDialog(
				context,
				getString(R.string.str_select_lec_file_title), true, "");
		fileExploreDialog.setFilter(
				Environment.getExternalStorageDirectory().getAbsolutePath(),
				"lec");
		fileExploreDialog.setPopupBtn(PopupBtnType.LEFT, "OK");
		fileExploreDialog.setPopupBtn(PopupBtnType.RIGHT, "Cancel");
		fileExploreDialog
				.setOnPopupBtnClickListener(new FileExplorerDialog.OnPopupBtnClickListener() {
					// These fields hold the state of one import. The click sets targetFolder and
					// targetFileName, the worker thread sets note, and the handler reads them all
					// after message 20 arrives.
					private Note note;
					private String targetFolder;
					private String targetFileName;
					private ProgressDialog importDialog;
					private Thread importThread;
					private Handler fileFinishHandler;

					@Override
					public void onPopupBtnClick(
							PopupBtnType btnType) {
						if (btnType == PopupBtnType.LEFT) {
							targetFolder = fileExploreDialog
									.getSelectedFilePath();
							targetFileName = fileExploreDialog
									.getEditTextString();

							// 확인시 산출물이 없을 경우
							if (targetFolder == null
									|| targetFolder.equals("")) {
								Toast.makeText(
										context,
										getString(R.string.str_no_selected_file_msg),
										Toast.LENGTH_SHORT).show();
								return;
							} else {

								if (targetFileName == null
										|| targetFileName.equals("")) {
									Toast.makeText(
											context,
											getString(R.string.str_input_note_name_msg),
											Toast.LENGTH_SHORT).show();
									return;
								}

								// The keyboard is hidden before dismiss, while the picker's name
								// field is still attached and its window token is still valid.
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(
										fileExploreDialog.fileNameTV
												.getWindowToken(), 0);

								fileExploreDialog.dismiss();

								// The progress dialog cannot be cancelled, so it stays up until
								// the handler dismisses it on message 20.
								importDialog = ProgressDialog.show(
										context,
										getString(R.string.str_wait_new_note),
										null);
								importDialog.setIndeterminate(true);
								importDialog.setCancelable(false);
								// Set here on the UI thread, which alone may change the dialog.
								importDialog.setMessage(getString(R.string.str_wait_new_note_lec));

								// Extracting and copying files runs off the UI thread. Message 20
								// is sent when importLecNote returns, whether it succeeded or
								// failed.
								importThread = new Thread(new Runnable() {

									@Override
									public void run() {
										note = importLecNote(
												targetFolder,
												targetFileName.length() != 0 ? targetFileName
														: "noname");
										fileFinishHandler
												.sendEmptyMessage(20);
									}
								});

								// This handler is created on the UI thread, so handleMessage runs
								// there. It is assigned before importThread.start below, which
								// matters because the thread reads fileFinishHandler when it
								// finishes.
								fileFinishHandler = new Handler() {
									public void handleMessage(
											Message msg) {
										// Message 20 is the only one sent, so every finished
										// import dismisses the progress dialog here.
										if (msg.what == 20) {
											targetFolder = null;
											importDialog.dismiss();
										}

										// On success the note is added to the board and made
										// current. A failed note save is only logged. The board is
										// saved next, and the view item is added only if that save
										// works; if it throws, the note is deleted and its board
										// entry removed.
										if (note != null) {
											// Note
											// 추가
											int addIdx = board
													.addNote(note);
											Note.setNote(note);

											// Note 저장
											try {
												note.save();
											} catch (IOException e1) {
												e1.printStackTrace();
											}

											// Board업데이트
											try {
												board.save();
												boardMainView
														.addItem(
																ITEM_TYPE.NOTE,
																targetFileName,
																note.size());
											} catch (IOException e) {
												note.delete();
												board.removeItemFromBoard(addIdx);

												new AlertDialog.Builder(
														context)
														.setTitle(
																R.string.str_error_msg_title)
														.setIcon(
																android.R.drawable.ic_dialog_alert)
														.setMessage(
																R.string.str_error_msg_no_space_general)
														.setPositiveButton(
																"OK",
																null)
														.show();
											}
										} else {
											// A null note means importLecNote failed, and its
											// resultCreateNote chooses the message. Other values,
											// such as FILE_NOT_FOUND, reach default, and the alert
											// shows with an empty message.
											String errorMsg = "";
											switch (resultCreateNote) {
											case NOT_ENOUGH_SPACE:
												errorMsg = getString(R.string.str_error_msg_no_space_general);
												break;
											case JSON_ERROR:
												errorMsg = getString(R.string.str_error_msg_creating_new_note);
												break;
											case PDF_ERROR:
												errorMsg = getString(R.string.str_error_msg_opening_pdf);
												break;
											case WRONG_PASS:
												errorMsg = getString(R.string.str_play_only_or_wrong_file);
												break;
											default:
												break;
											}
											new AlertDialog.Builder(
													context)
													.setTitle(
															R.string.str_error_msg_title)
													.setIcon(
															android.R.drawable.ic_dialog_alert)
													.setMessage(
															errorMsg)
													.setPositiveButton(
															"OK",
															null)
													.show();
										}

									}

								};
								importThread.start();
							}
						} else {
							// Cancel closes the picker without starting an import.
							fileExploreDialog.dismiss();
						}
					}
				});
		fileExploreDialog.show();
	}

	/** Intro 이미지 보여주기  */
	private void setDismissIntroLogo(final ImageView introIv, final long showTime) {
		
		// This Handler is created on the UI thread during onCreate, so the delayed runnable runs
		// there and may touch views.
		Handler handle = new Handler();
		handle.postDelayed(new Runnable() {

			@Override
			public void run() {
				
				introIv.setImageDrawable(null);
				introIv.setVisibility(View.GONE);
				showGuide();
				
			}
		}, showTime);
	}

	
	///////////////////////////////////////////////////////// 가이드 화면 //////////////////////////////////////////////////////
	/** 앱 처음 사용시 가이드 보여주기 */
	private void showGuide() {
		// GUIDE_ENABLE defaults to true. The guide therefore appears after every intro until "do
		// not open" stores false.
		boolean guideEnable = getSharedPreferences("HOME_SETTING", Context.MODE_PRIVATE).getBoolean("GUIDE_ENABLE", true);
		
		if(guideEnable) {
			guideFrame = new FrameLayout(context);
			
			LayoutParams guideFrameLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			guideFrame.setLayoutParams(guideFrameLP);
			// Added last, the guide draws above uiFrame and the intro image.
			rootFrame.addView(guideFrame);
			// 투명 터치
			guideFrame.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			
			// Title
			guideTitleText = new TextView(context);
			guideTitleText.setTextColor(Color.WHITE);
			guideTitleText.setText(getString(R.string.str_guide_title));
			guideTitleText.setPaintFlags(guideTitleText.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			guideTitleText.setPadding(0,0,0,0);
			guideTitleText.setGravity(Gravity.CENTER_VERTICAL);
			guideFrame.addView(guideTitleText);
			// Info 1st
			guideInfo1stText = new TextView(context);
			guideInfo1stText.setTextColor(Color.WHITE);
			guideInfo1stText.setText(getString(R.string.str_guide_info_1));
			guideInfo1stText.setPadding(0,0,0,0);
			guideFrame.addView(guideInfo1stText);
			// Info 2nd
			guideInfo2ndText = new TextView(context);
			guideInfo2ndText.setTextColor(Color.WHITE);
			guideInfo2ndText.setText(getString(R.string.str_guide_info_2));
			guideInfo2ndText.setPadding(0,0,0,0);
			guideFrame.addView(guideInfo2ndText);
			
			// guide Close btn
			guideCloseBtn = new Button(context);
			guideCloseBtn.setBackgroundResource(R.drawable.border_btn);
			guideCloseBtn.setText(getString(R.string.str_guide_btn_close));
			guideCloseBtn.setTextColor(Color.WHITE);
			guideCloseBtn.setPaintFlags(guideCloseBtn.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			guideCloseBtn.setPadding(0,0,0,0);
			guideFrame.addView(guideCloseBtn);
			guideCloseBtn.setOnClickListener(new Button.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// This only hides the guide for the current run, because the preference is
					// left unchanged.
					guideFrame.setVisibility(View.GONE);
				}
			});
			
			// guide do not open btn
			guideDoNotOpenBtn = new Button(context);
			guideDoNotOpenBtn.setBackgroundResource(R.drawable.border_btn);
			guideDoNotOpenBtn.setText(getString(R.string.str_guide_btn_do_not_open));
			guideDoNotOpenBtn.setTextColor(Color.WHITE);
			guideDoNotOpenBtn.setPaintFlags(guideDoNotOpenBtn.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
			guideFrame.addView(guideDoNotOpenBtn);
			guideDoNotOpenBtn.setPadding(0,0,0,0);
			guideDoNotOpenBtn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					guideFrame.setVisibility(View.GONE);
					SharedPreferences settingPref = getSharedPreferences("HOME_SETTING", Context.MODE_PRIVATE);
					Editor prefEditor = settingPref.edit();
					prefEditor.putBoolean("GUIDE_ENABLE", false);
					// commit writes the change synchronously, so the next launch reads false and
					// skips the guide.
					prefEditor.commit();
				}
			});
			
			// Sizes and positions are applied straight away for the current orientation, because
			// the new views have none of their own yet.
			resetGuideLayout(getResources().getConfiguration().orientation);
		}
	}
	
	/** 가이드 레이아웃 정렬하기
	 * @param orientation  1: 세로 2: 가로
	 */
	private void resetGuideLayout(int orientation) {
		// A guide that was never built, or has been hidden, is skipped, so a rotation never brings
		// it back.
		if(guideFrame != null && guideFrame.getVisibility() == View.VISIBLE) {
			
			FrameLayout.LayoutParams titleTextLP = new FrameLayout.LayoutParams(Lib.intRatio(true, 400), Lib.intRatio(false, 50));
			FrameLayout.LayoutParams info1stTextLP = new FrameLayout.LayoutParams(Lib.intRatio(true, 370), Lib.intRatio(false, 150)); 
			FrameLayout.LayoutParams info2ndTextLP = new FrameLayout.LayoutParams(Lib.intRatio(true, 370), Lib.intRatio(false, 150)); 
			FrameLayout.LayoutParams closeBtnLP = new FrameLayout.LayoutParams(Lib.intRatio(true, 80), Lib.intRatio(false, 50));
			FrameLayout.LayoutParams doNotOpenBtnLP = new FrameLayout.LayoutParams(Lib.intRatio(true, 120), Lib.intRatio(false, 50));
			
			// Every value other than landscape, including undefined, is laid out as portrait here,
			// while onConfigurationChanged ignores such values.
			if(orientation != Configuration.ORIENTATION_LANDSCAPE) { // Portrait
				guideFrame.setBackgroundResource(R.drawable.guide);
				
				titleTextLP.setMargins(Lib.intRatio(true, 100), Lib.intRatio(false, 230), 0, 0);
				info1stTextLP.setMargins(Lib.intRatio(true, 360), Lib.intRatio(false, 520), 0, 0);
				info2ndTextLP.setMargins(Lib.intRatio(true, 360), Lib.intRatio(false, 980), 0, 0);
				closeBtnLP.setMargins(Lib.intRatio(true, 640), Lib.intRatio(false, 230), 0, 0);
				doNotOpenBtnLP.setMargins(Lib.intRatio(true, 500), Lib.intRatio(false, 230), 0, 0);
				
			} else { // landscape
				guideFrame.setBackgroundResource(R.drawable.guide_land);
				
				titleTextLP.setMargins(Lib.intRatio(true, 236), Lib.intRatio(false, 89), 0, 0);
				info1stTextLP.setMargins(Lib.intRatio(true, 237), Lib.intRatio(false, 570), 0, 0);
				info2ndTextLP.setMargins(Lib.intRatio(true, 727), Lib.intRatio(false, 570), 0, 0);
				closeBtnLP.setMargins(Lib.intRatio(true, 1086), Lib.intRatio(false, 85), 0, 0);
				doNotOpenBtnLP.setMargins(Lib.intRatio(true, 946), Lib.intRatio(false, 85), 0, 0);
			}
			
			guideTitleText.setLayoutParams(titleTextLP);
			guideInfo1stText.setLayoutParams(info1stTextLP);
			guideInfo2ndText.setLayoutParams(info2ndTextLP);
			guideCloseBtn.setLayoutParams(closeBtnLP);
			guideDoNotOpenBtn.setLayoutParams(doNotOpenBtnLP);
			
			// Text sizes use the one-argument Lib.intRatio form and are set as raw pixels.
			guideTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(30));
			guideInfo1stText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(20)); 
			guideInfo2ndText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(20));
			guideCloseBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(17));
			guideDoNotOpenBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(17)); 
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// A back press first hides a visible guide. Next the board view may handle it, for example
		// by closing an open folder, when doBackPressedAction returns true. Only after that does
		// the default back action finish the activity.
		if(guideFrame != null && guideFrame.isShown() == true) {
			guideFrame.setVisibility(View.GONE);
		} else if(boardMainView.doBackPressedAction() == false) {
			super.onBackPressed();
		}
	}

	
	// importLecNote writes this on the worker thread, and the import handler reads it afterwards
	// to choose the error message.
	private FILE_WRITE_ERROR resultCreateNote = FILE_WRITE_ERROR.OK;

	/** 선택한 LEC 파일로 새 노트를 만든다. */
	private Note importLecNote(String filePath, String newNoteName) {
		Note note = null;
		
		// The directories returned while JsonParser is initialised with false hold the extraction
		// and are deleted on every path. init(context, true) is restored before the permanent note
		// and page directories are fetched at the copy step.
		JsonParser.init(context, false);
		File tempRootPath = JsonParser.getDefaultFolder();
		File tempNotePath = JsonParser.getDefaultNoteDirectory();
		File tempPagePath = JsonParser.getDefaultPageDirectory();
	
		// Leftovers from an earlier import are removed, so the note directory holds only this
		// file's contents.
		if(tempRootPath.exists() == true) {
			JsonParser.deleteFile(tempRootPath);
		}
		
		resultCreateNote = JsonParser.extractLecFile(filePath);
		if(resultCreateNote == FILE_WRITE_ERROR.OK) { // LEC 파일 추출 성공.
			
			// The note ID is the name of the first entry in the extracted note directory, so
			// extraction must produce at least one entry there.
			String tempNoteID = tempNotePath.listFiles()[0].getName();
			try {
				note = new Note(tempNoteID);
				
				// renewalNote gives the note its new name and returns the ID that is used to
				// reopen it after the copy.
				tempNoteID = note.renewalNote(newNoteName, false, null);
				
			} catch (JSONException e) {
				resultCreateNote = FILE_WRITE_ERROR.JSON_ERROR;
			} catch (IOException e) { // 용량 파일 부족.
				resultCreateNote = FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
			}
			
			JsonParser.init(context, true);
			
			// 파일 복사 준비.
			if(resultCreateNote == FILE_WRITE_ERROR.OK) {
				// 파일 용량 체크.
				if(Utils.getFileSize(tempRootPath) > Utils.getFreeSpace()) {
					// For example, if the extracted tree measures 50 and only 30 is free, nothing
					// is copied and the import fails as NOT_ENOUGH_SPACE.
					resultCreateNote = FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
					note = null;
				} else {				
					File notePath = JsonParser.getDefaultNoteDirectory();
					File pagePath = JsonParser.getDefaultPageDirectory();

					// 복사.
					try {
						// Note files are copied before page files. A failure in either copy leaves
						// note null and sets the matching error.
						Lib.copyFile(tempNotePath, notePath);
						Lib.copyFile(tempPagePath, pagePath);
						
						try {
							// The note is reopened by its renewed ID now that init(context, true)
							// is active again.
							note = new Note(tempNoteID);
						} catch (JSONException e) {
							note = null;
							resultCreateNote = FILE_WRITE_ERROR.JSON_ERROR;
						}
						
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						note = null;
						resultCreateNote = FILE_WRITE_ERROR.FILE_NOT_FOUND;
					} catch (IOException e) {
						note = null;
						resultCreateNote = FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
					}
				}
			} else {
				note = null;
			}
			
			// The temporary tree is deleted whether or not the copy succeeded.
			JsonParser.deleteFile(tempRootPath);
		} else {
			// If extraction fails, the JsonParser mode is restored and the partial extraction is
			// cleared.
			JsonParser.init(context, true);
			JsonParser.deleteFile(tempRootPath);
		}
		return note;
	}
	
	@Override
	protected void onDestroy() {
		// Sub-activities are closed, then System.exit ends the process, so static state such as
		// the Board and JsonParser singletons starts fresh on the next launch.
		super.onDestroy();
		SubActivityMngr.getInstance().finishAllSubActivities();
		System.exit(0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the direct-file launch uses this request code, so returning from that player closes
		// the home screen too. Other results are ignored.
		if(requestCode == REQ_CODE_FOR_ONLY_PLAYER) {
			finish();
		}
	}
}
