/*
 * Hosts a board of items in two interchangeable presentations, a grid and a list, with a strip of
 * top-menu buttons above them, all backed by one BoardItemDataMngr built from the Board. The
 * boardUiType field picks which child is visible and which one every public query or action is
 * forwarded to. The toggle switch flips it, then redraws and updates the buttons. Both children
 * call back here when edit mode or folder state changes so the top menu can be re-shown. Open
 * requests are passed up to the OnBoardActionListener. The edit, check-all, delete, back and
 * rename buttons only ever drive the list view and are hidden while the grid is shown.
 */
package com.tormelor.omnilecturewidget.boardview;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tormelor.omnilecturewidget.R;
import com.tormelor.omnilecturewidget.dialog.UtilDialog;
import com.tormelor.omnilecturewidget.util.Lib;

import tormelor.android.omninoteengine.db.Board;
import tormelor.android.omninoteengine.db.JsonParser;

import org.json.JSONException;

public class MainBoardView extends FrameLayout {

    /**
     * Receives open requests from either child; must be set before the user can open an item,
     * because both child callbacks call it without a null check.
     */
    public interface OnBoardActionListener {
        public void onItemSelectedToOpen(int selectedPackIndex, int selectedNoteIndex);
    }

    /**
     * Chosen presentation; GRID is the starting value and matches the switch's initial unchecked
     * state.
     */
    private enum BOARD_UI_TYPE{
        GRID,
        LIST
    }


    /**
     * Layout constants are in unscaled units and always go through Lib.intRatio before use. In
     * portrait the view sits at (0, 148) with size 800 by 1132, and the children start below an
     * 80-unit top strip.
     */
    private final int MAIN_VIEW_POS_X = 0;
    private final int MAIN_VIEW_POS_Y = 148;
    private final int MAIN_VIEW_WIDTH = 800;
    private final int MAIN_VIEW_HEIGHT = 1132;
    private final int TOP_VIEW_HEIGHT = 80;


    private Context context;

    /**
     * Shared by the grid and list views, so both present the same items and an add or delete done
     * through one is seen by the other on its next redraw.
     */
    private BoardItemDataMngr boardItemDataMngr;
    /**
     * Kept only so deleteNote can look up a note's position and delete it from its pack.
     */
    private Board board;

    private MainBoardGridView mainBoardGridView;
    private MainBoardListView mainBoardListView;

    private BOARD_UI_TYPE boardUiType = BOARD_UI_TYPE.GRID;

    // Top view
    private FrameLayout topView;
    private Button topMenuEditBtn;
    private ToggleButton topMenuCheckAllBtn;
    private Button topMenuDeleteBtn;
    private Button topMenuBackBtn;
    private Button topMenuRenameBtn;
    private ToggleButton topMenuUiTypeSwitch;
    private TextView topMenuFolderNameTV;


    private OnBoardActionListener onBoardActionListener;


    public MainBoardView(Context context, Board board, boolean canContentsConvert) {
        super(context);
        this.context = context;
        this.board = board;

        // Same geometry that configurationChanged reapplies for portrait.
        FrameLayout.LayoutParams mainLP = new FrameLayout.LayoutParams(Lib.intRatio(true, MAIN_VIEW_WIDTH), Lib.intRatio(false, MAIN_VIEW_HEIGHT));
        mainLP.setMargins(Lib.intRatio(true, MAIN_VIEW_POS_X), Lib.intRatio(false, MAIN_VIEW_POS_Y), 0, 0);
        this.setLayoutParams(mainLP);

        boardItemDataMngr = new BoardItemDataMngr(board);

        // The top menu is added before the two children, so it is the first child of this
        // FrameLayout. The children are placed at an offset of TOP_VIEW_HEIGHT so they do not
        // cover it.
        initBoardTopMenuLayout();

        // The grid gets the full width and the height left after the top strip: 1132 - 80 = 1052
        // units before scaling.
        mainBoardGridView = new MainBoardGridView(context, boardItemDataMngr, 0, Lib.intRatio(false, TOP_VIEW_HEIGHT), Lib.intRatio(true, MAIN_VIEW_WIDTH), Lib.intRatio(false, MAIN_VIEW_HEIGHT-TOP_VIEW_HEIGHT), canContentsConvert);
        mainBoardGridView.setOnBoardGridActionListener(new MainBoardGridView.OnBoardGridActionListener(){

            @Override
            public void onGridItemSelectedToOpen(int selectedPackIndex, int selectedNoteIndex) {
                // Forwards the pack and note indexes unchanged from the grid to the outer
                // listener.
                onBoardActionListener.onItemSelectedToOpen(selectedPackIndex, selectedNoteIndex);
            }

            @Override
            public void onEditModeChanged() {
                // The grid hides the view switch while in edit mode, so the buttons must be
                // recalculated whenever its mode flips.
                updateTopMenuBtns();
            }
        });

        mainBoardListView = new MainBoardListView(context, boardItemDataMngr, 0, Lib.intRatio(false, TOP_VIEW_HEIGHT), Lib.intRatio(true, MAIN_VIEW_WIDTH), Lib.intRatio(false, MAIN_VIEW_HEIGHT-TOP_VIEW_HEIGHT));
        // Starts hidden since GRID is the initial type; updateBoardUI below sets both visibilities
        // again anyway.
        mainBoardListView.setVisibility(View.INVISIBLE);
        mainBoardListView.setOnBoardListActionListener(new MainBoardListView.OnBoardListActionListener(){

            @Override
            public void onListItemSelectedToOpen(int selectedPackIndex, int selectedNoteIndex) {
                onBoardActionListener.onItemSelectedToOpen(selectedPackIndex, selectedNoteIndex);
            }

            @Override
            public void onEditModeChanged() {
                updateTopMenuBtns();
            }

            @Override
            public void onNeedUpdateCheckedAllBtn(boolean enabled) {
                // Keeps the check-all icon in step when the list changes its own selection. Since
                // the button reacts through an OnClickListener and not a checked-change listener,
                // this setChecked does not call setCheckAll back.
                topMenuCheckAllBtn.setChecked(enabled);
            }

            @Override
            public void onNeedUpdateFolderName(String name) {
                // The folder label is filled only from this list callback. The view switch clears
                // it so a stale name does not stay in grid mode.
                topMenuFolderNameTV.setText(name);
                // The back button appears only while a folder is open in the list.
                if( mainBoardListView.isFolderOpened() ){
                    topMenuBackBtn.setVisibility(View.VISIBLE );
                }
                else{
                    topMenuBackBtn.setVisibility(View.INVISIBLE );
                }

            }
        });

        addView(mainBoardGridView);
        addView(mainBoardListView);

        // Update UI
        updateBoardUI();
        // Needs both children to exist, because it asks the active one for its edit mode.
        updateTopMenuBtns();
    }


    /**
     * Only the visible child is updated here. The hidden one catches up when updateBoardUI redraws
     * it after a switch.
     */
    public void addItem(BoardItemData.ITEM_TYPE itemType, String title, int innerItemCount){
        boardItemDataMngr.addItem(itemType, title, innerItemCount);

        if( boardUiType == BOARD_UI_TYPE.GRID ){
            // In the grid the new item is appended, so the view scrolls to the bottom to show it.
            mainBoardGridView.redraw();
            mainBoardGridView.moveToBottom();
        }
        else{

            mainBoardListView.doItemAddedAction();
        }
    }

    /**
     * Returns FILE_NOT_FOUND, OK, NOT_ENOUGH_SPACE (when the pack deletion reports false) or
     * JSON_ERROR. The displayed view is refreshed only on OK.
     */
    public JsonParser.FILE_WRITE_ERROR deleteNote(String noteName) {
        JsonParser.FILE_WRITE_ERROR ret;
        // The position pair is read as [pack index, note index]: a negative note index means the
        // note was not found, and a negative pack index means the note sits directly on the board
        // and not inside a pack.
        int[] idxDataAry = board.getNotePosition(noteName);
        if( idxDataAry[1] < 0 ){
            ret = JsonParser.FILE_WRITE_ERROR.FILE_NOT_FOUND;
        }
        else{
            ret = JsonParser.FILE_WRITE_ERROR.OK;
            if( idxDataAry[0] < 0 ){
                // A top-level note is removed through the shared item manager, which supplies its
                // own result code.
                ret = boardItemDataMngr.deleteItem(idxDataAry[1]);
            }
            else{

                try {
                    boolean deleteRet = board.getPack(idxDataAry[0]).deleteNoteInPack(idxDataAry[1]);

                    if( deleteRet ){
                        // Assumes the board item at the pack's index is the item that stands for
                        // that pack. Its inner count is reset from the pack's new size, so, for
                        // example, a pack of 4 shows 3 after one deletion.
                        boardItemDataMngr.getBoardItemAry().get(idxDataAry[0]).innerItemCount = board.getPack(idxDataAry[0]).size();
                        ret = JsonParser.FILE_WRITE_ERROR.OK;
                    }
                    else{
                        ret = JsonParser.FILE_WRITE_ERROR.NOT_ENOUGH_SPACE;
                    }
                } catch (JSONException e) {
                    ret = JsonParser.FILE_WRITE_ERROR.JSON_ERROR;
                }
            }

            if( ret == JsonParser.FILE_WRITE_ERROR.OK ){
                if( boardUiType == BOARD_UI_TYPE.GRID ){
                    mainBoardGridView.refresh();
                }
                else{
                    // An open folder is refreshed as a folder list so the user stays inside it
                    // after the deletion.
                    if( mainBoardListView.isFolderOpened() ){
                        mainBoardListView.refreshFolderList(true);
                    }
                    else{
                        mainBoardListView.refresh(true);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * In the grid, back only leaves edit mode. The list handles back itself, for example by
     * leaving edit mode or an open folder. The child's boolean is returned unchanged.
     */
    public boolean doBackPressedAction(){
        boolean ret;

        if( boardUiType == BOARD_UI_TYPE.GRID ){
            ret = mainBoardGridView.releaseEditModeInGridView();
        }
        else{
            ret = mainBoardListView.doBackPressedAction();
        }

        return ret;
    }

    /**
     * Forwards to the active child's release and returns its result.
     */
    public boolean releaseEditMode(){
        boolean ret;

        if( boardUiType == BOARD_UI_TYPE.GRID ){
            ret = mainBoardGridView.releaseEditModeInGridView();
        }
        else{
            ret = mainBoardListView.releaseEditModeInListView();
        }

        return ret;
    }

    public boolean isEditMode() {
        boolean ret;

        if( boardUiType == BOARD_UI_TYPE.GRID ){
            ret = mainBoardGridView.isEditMode();
        }
        else{
            ret = mainBoardListView.isEditMode();
        }

        return ret;
    }

    /**
     * Answers for the active presentation only; a folder open in the hidden view is not reported.
     */
    public boolean isFolderOpened() {
        boolean ret;

        if( boardUiType == BOARD_UI_TYPE.GRID ){
            ret = mainBoardGridView.isFolderOpened();
        }
        else{
            ret = mainBoardListView.isFolderOpened();
        }

        return ret;
    }

    /**
     * Only the main view, both children, the top strip, the folder label and the switch are
     * resized. The icon buttons keep the margins from initBoardTopMenuLayout. Orientations other
     * than portrait and landscape change nothing.
     */
    public void configurationChanged(Configuration newConfig) {
        int posX = Lib.intRatio(true, 30);
        int margin = Lib.intRatio(true, 15);
        int iconSize = Lib.intRatio(true, 50);

        if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ){
            FrameLayout.LayoutParams mainLP = new FrameLayout.LayoutParams(Lib.intRatio(true, MAIN_VIEW_WIDTH), Lib.intRatio(false, MAIN_VIEW_HEIGHT));
            mainLP.setMargins(Lib.intRatio(true, MAIN_VIEW_POS_X), Lib.intRatio(false, MAIN_VIEW_POS_Y), 0, 0);
            this.setLayoutParams(mainLP);

            mainBoardGridView.resetLayout(0, Lib.intRatio(false, TOP_VIEW_HEIGHT), Lib.intRatio(true, MAIN_VIEW_WIDTH), Lib.intRatio(false, MAIN_VIEW_HEIGHT-TOP_VIEW_HEIGHT));
            mainBoardListView.resetLayout(0, Lib.intRatio(false, TOP_VIEW_HEIGHT), Lib.intRatio(true, MAIN_VIEW_WIDTH), Lib.intRatio(false, MAIN_VIEW_HEIGHT - TOP_VIEW_HEIGHT));

            topView.setLayoutParams(new FrameLayout.LayoutParams(Lib.intRatio(true, MAIN_VIEW_WIDTH), Lib.intRatio(true, TOP_VIEW_HEIGHT)));

            // Moves the label two button steps right of the first icon: 30 + (15 + 50) * 2 = 160
            // before scaling. Its width is then the total width minus twice that offset, 800 - 320
            // = 480, so equal space is left on both sides.
            posX += (margin + iconSize) * 2;
            iconSize = Lib.intRatio(true, MAIN_VIEW_WIDTH) - posX*2;
            FrameLayout.LayoutParams topMenuFolderNameTVLP = new FrameLayout.LayoutParams(iconSize, Lib.intRatio(false, TOP_VIEW_HEIGHT));
            topMenuFolderNameTVLP.setMargins(posX, 0, 0, 0);
            topMenuFolderNameTV.setLayoutParams(topMenuFolderNameTVLP);

            // The switch is 122 wide and placed 30 from the right edge: 800 - (30 + 122) = 648
            // before scaling.
            iconSize = Lib.intRatio(true, 122);
            posX = Lib.intRatio(true, MAIN_VIEW_WIDTH) - (Lib.intRatio(true, 30) + iconSize);
            FrameLayout.LayoutParams topMenuUiTypeSwitchLP = new FrameLayout.LayoutParams(iconSize, Lib.intRatio(true, 44));
            topMenuUiTypeSwitchLP.setMargins(posX, Lib.intRatio(false, 18), 0, 0);
            topMenuUiTypeSwitch.setLayoutParams(topMenuUiTypeSwitchLP);
        }
        else if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
            // Landscape swaps the two main dimensions, so the view becomes 1132 wide and 800 high.
            // It is shifted right by the portrait top offset and no longer moved down.
            FrameLayout.LayoutParams mainLP = new FrameLayout.LayoutParams(Lib.intRatio(true, MAIN_VIEW_HEIGHT), Lib.intRatio(false, MAIN_VIEW_WIDTH));
            mainLP.setMargins(Lib.intRatio(true, MAIN_VIEW_POS_Y), Lib.intRatio(false, 0), 0, 0);
            this.setLayoutParams(mainLP);

            // Children keep the 80-unit top strip: 800 - 80 = 720 units of height remain.
            mainBoardGridView.resetLayout(0, Lib.intRatio(false, TOP_VIEW_HEIGHT), Lib.intRatio(true, MAIN_VIEW_HEIGHT), Lib.intRatio(false, MAIN_VIEW_WIDTH-TOP_VIEW_HEIGHT));
            mainBoardListView.resetLayout(0, Lib.intRatio(false, TOP_VIEW_HEIGHT), Lib.intRatio(true, MAIN_VIEW_HEIGHT), Lib.intRatio(false, MAIN_VIEW_WIDTH - TOP_VIEW_HEIGHT));

            topView.setLayoutParams(new FrameLayout.LayoutParams(Lib.intRatio(true, MAIN_VIEW_HEIGHT), Lib.intRatio(true, TOP_VIEW_HEIGHT)));

            posX += (margin + iconSize)*2;
            // Label width in landscape is 1132 - 2 * 160 = 812 before scaling.
            iconSize = Lib.intRatio(true, MAIN_VIEW_HEIGHT) - posX*2;
            FrameLayout.LayoutParams topMenuFolderNameTVLP = new FrameLayout.LayoutParams(iconSize, Lib.intRatio(false, TOP_VIEW_HEIGHT));
            topMenuFolderNameTVLP.setMargins(posX, 0, 0, 0);
            topMenuFolderNameTV.setLayoutParams(topMenuFolderNameTVLP);

            iconSize = Lib.intRatio(true, 122);
            posX = Lib.intRatio(true, MAIN_VIEW_HEIGHT) - (Lib.intRatio(true, 30) + iconSize);
            FrameLayout.LayoutParams topMenuUiTypeSwitchLP = new FrameLayout.LayoutParams(iconSize, Lib.intRatio(true, 44));
            topMenuUiTypeSwitchLP.setMargins(posX, Lib.intRatio(false, 18), 0, 0);
            topMenuUiTypeSwitch.setLayoutParams(topMenuUiTypeSwitchLP);
        }
    }


    /**
     * Builds the top strip: edit and check-all share the first slot, delete and back share the
     * second, and rename takes the third. Each pair is never shown together by updateTopMenuBtns,
     * so the overlap is not visible. Before scaling the slots start at x = 30, 95 and 160, each 50
     * square, with a 15 gap.
     */
    private void initBoardTopMenuLayout(){
        int posX = Lib.intRatio(true, 30);
        int posY = Lib.intRatio(false, 15);
        int margin = Lib.intRatio(true, 15);
        int iconSize = Lib.intRatio(true, 50);

        topView = new FrameLayout(context);
        topView.setLayoutParams(new FrameLayout.LayoutParams(Lib.intRatio(true, MAIN_VIEW_WIDTH), Lib.intRatio(true, TOP_VIEW_HEIGHT)));
        addView(topView);

        topMenuEditBtn = new Button(context);
        FrameLayout.LayoutParams topMenuEditBtnLP = new FrameLayout.LayoutParams(iconSize, iconSize);
        topMenuEditBtnLP.setMargins(posX, posY, 0, 0);
        topMenuEditBtn.setLayoutParams(topMenuEditBtnLP);
        StateListDrawable topMenuEditBtnSLD = new StateListDrawable();
        // States are matched in the order added, so the pressed state must come before the
        // not-pressed one.
        topMenuEditBtnSLD.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.board_icon_edit_sel));
        topMenuEditBtnSLD.addState(new int[]{-android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.board_icon_edit));
        topMenuEditBtn.setBackgroundDrawable(topMenuEditBtnSLD);
        topMenuEditBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // startEditMode reports false when the list has nothing to edit; then a warning
                // dialog with a no-op button is shown and the menu stays unchanged.
                if( mainBoardListView.startEditMode() ){
                    // A fresh edit session starts with nothing selected, so the check-all icon is
                    // reset first.
                    topMenuCheckAllBtn.setChecked(false);
                    updateTopMenuBtns();
                }
                else{
                    UtilDialog.oneBtnDialog(context, context.getString(R.string.str_warning), context.getString(R.string.str_no_item_to_edit_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

                }

            }
        });
        topView.addView(topMenuEditBtn);

        topMenuCheckAllBtn = new ToggleButton(context);
        FrameLayout.LayoutParams topMenuCheckAllBtnLP = new FrameLayout.LayoutParams(iconSize, iconSize);
        topMenuCheckAllBtnLP.setMargins(posX, posY, 0, 0);
        topMenuCheckAllBtn.setLayoutParams(topMenuCheckAllBtnLP);
        StateListDrawable topMenuCheckAllBtnSLD = new StateListDrawable();
        // Four entries cover every checked and pressed combination, each mapped to its own icon.
        topMenuCheckAllBtnSLD.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.board_icon_checked_sel));
        topMenuCheckAllBtnSLD.addState(new int[]{android.R.attr.state_checked, -android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.board_icon_checked));
        topMenuCheckAllBtnSLD.addState(new int[]{-android.R.attr.state_checked, android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.board_icon_unchecked_sel));
        topMenuCheckAllBtnSLD.addState(new int[]{-android.R.attr.state_checked, -android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.board_icon_unchecked));
        topMenuCheckAllBtn.setBackgroundDrawable(topMenuCheckAllBtnSLD);
        // ToggleButton shows its on and off texts by default; all three are cleared so only the
        // drawable is visible.
        topMenuCheckAllBtn.setTextOff("");
        topMenuCheckAllBtn.setTextOn("");
        topMenuCheckAllBtn.setText("");
        topMenuCheckAllBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                mainBoardListView.setCheckAll(topMenuCheckAllBtn.isChecked());
            }
        });
        topView.addView(topMenuCheckAllBtn);

        topMenuDeleteBtn = new Button(context);
        // Advances one slot (margin plus icon) for delete; back below reuses this same position.
        posX += margin + iconSize;
        FrameLayout.LayoutParams  topMenuDeleteBtnLP = new FrameLayout.LayoutParams(iconSize, iconSize);
        topMenuDeleteBtnLP.setMargins(posX, posY, 0, 0);
        topMenuDeleteBtn.setLayoutParams(topMenuDeleteBtnLP);
        StateListDrawable topMenuDeleteBtnSLD = new StateListDrawable();
        topMenuDeleteBtnSLD.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.board_icon_delete_sel));
        topMenuDeleteBtnSLD.addState(new int[]{-android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.board_icon_delete));
        topMenuDeleteBtn.setBackgroundDrawable(topMenuDeleteBtnSLD);
        topMenuDeleteBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                mainBoardListView.doItemDeleteAction();
            }
        });
        topView.addView(topMenuDeleteBtn);

        topMenuBackBtn = new Button(context);
        FrameLayout.LayoutParams  topMenuBackBtnLP = new FrameLayout.LayoutParams(iconSize, iconSize);
        topMenuBackBtnLP.setMargins(posX, posY, 0, 0);
        topMenuBackBtn.setLayoutParams(topMenuBackBtnLP);
        StateListDrawable topMenuBackBtnSLD = new StateListDrawable();
        topMenuBackBtnSLD.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.board_icon_back_sel));
        topMenuBackBtnSLD.addState(new int[]{-android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.board_icon_back));
        topMenuBackBtn.setBackgroundDrawable(topMenuBackBtnSLD);
        topMenuBackBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                mainBoardListView.doBackPressedAction();
            }
        });
        topView.addView(topMenuBackBtn);

        topMenuRenameBtn = new Button(context);
        posX += margin + iconSize;
        FrameLayout.LayoutParams  topMenuRenameBtnLP = new FrameLayout.LayoutParams(iconSize, iconSize);
        topMenuRenameBtnLP.setMargins(posX, posY, 0, 0);
        topMenuRenameBtn.setLayoutParams(topMenuRenameBtnLP);
        StateListDrawable topMenuRenameBtnSLD = new StateListDrawable();
        topMenuRenameBtnSLD.addState(new int[]{android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.board_icon_rename_sel));
        topMenuRenameBtnSLD.addState(new int[]{-android.R.attr.state_pressed}, getResources().getDrawable(R.drawable.board_icon_rename));
        topMenuRenameBtn.setBackgroundDrawable(topMenuRenameBtnSLD);
        topMenuRenameBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                mainBoardListView.doRenameAction();
            }
        });
        topView.addView(topMenuRenameBtn);

        topMenuFolderNameTV = new TextView(context);
        // The label starts after the third slot, at 225 before scaling. Its width, 800 - 2 * 225 =
        // 350, leaves room on the right for the switch that ends at 770.
        posX += margin + iconSize;
        iconSize = Lib.intRatio(true, MAIN_VIEW_WIDTH) - posX*2;
        FrameLayout.LayoutParams topMenuFolderNameTVLP = new FrameLayout.LayoutParams(iconSize, Lib.intRatio(false, TOP_VIEW_HEIGHT));
        topMenuFolderNameTVLP.setMargins(posX, 0, 0, 0);
        topMenuFolderNameTV.setLayoutParams(topMenuFolderNameTVLP);
        topMenuFolderNameTV.setTextColor(Color.argb(255, 185, 210, 85));
        topMenuFolderNameTV.setPadding(0, 0, 0, 0);
        topMenuFolderNameTV.setGravity(Gravity.CENTER);
        topMenuFolderNameTV.setSingleLine();
        topMenuFolderNameTV.setEllipsize(TextUtils.TruncateAt.END);
        // Text size is set in raw pixels because the value has already been scaled by
        // Lib.intRatio.
        topMenuFolderNameTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, Lib.intRatio(false, 30));
        topView.addView(topMenuFolderNameTV);

        topMenuUiTypeSwitch = new ToggleButton(context);
        iconSize = Lib.intRatio(true, 122);
        posX = Lib.intRatio(true, MAIN_VIEW_WIDTH) - (Lib.intRatio(true, 30) + iconSize);
        FrameLayout.LayoutParams topMenuUiTypeSwitchLP = new FrameLayout.LayoutParams(iconSize, Lib.intRatio(true, 44));
        topMenuUiTypeSwitchLP.setMargins(posX, Lib.intRatio(false, 18), 0, 0);
        topMenuUiTypeSwitch.setLayoutParams(topMenuUiTypeSwitchLP);
        StateListDrawable topMenuUiTypeSwitchSLD = new StateListDrawable();
        // Checked means LIST, and the switch shows the list icon in that state.
        topMenuUiTypeSwitchSLD.addState(new int[]{android.R.attr.state_checked}, getResources().getDrawable(R.drawable.board_icon_list));
        topMenuUiTypeSwitchSLD.addState(new int[]{-android.R.attr.state_checked}, getResources().getDrawable(R.drawable.board_icon_grid));
        topMenuUiTypeSwitch.setBackgroundDrawable(topMenuUiTypeSwitchSLD);
        topMenuUiTypeSwitch.setTextOff("");
        topMenuUiTypeSwitch.setTextOn("");
        topMenuUiTypeSwitch.setText("");
        topMenuUiTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Clears the folder name from the list before either view is shown; the list sends
                // it again through its callback if needed.
                topMenuFolderNameTV.setText("");
                if( isChecked ){
                    boardUiType = BOARD_UI_TYPE.LIST;
                }
                else{
                    boardUiType = BOARD_UI_TYPE.GRID;
                }

                updateBoardUI();
                updateTopMenuBtns();
            }
        });
        topView.addView(topMenuUiTypeSwitch);
    }

    /**
     * The newly visible child is redrawn before it is shown, because it may have missed adds or
     * deletes made while it was hidden.
     */
    private void updateBoardUI(){

        if( boardUiType == BOARD_UI_TYPE.GRID ){

            mainBoardGridView.redraw();

            mainBoardGridView.setVisibility(View.VISIBLE);
            mainBoardListView.setVisibility(View.INVISIBLE);
        }
        else{
            // The list redraw gets true, the same value deleteNote passes to the list's refresh
            // methods.
            mainBoardListView.redraw(true);

            mainBoardGridView.setVisibility(View.INVISIBLE);
            mainBoardListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Grid mode shows only the view switch, and only outside edit mode. List mode outside edit
     * shows switch and edit, plus back when a folder is open. List edit mode shows check-all,
     * delete and rename. The switch is hidden in every edit mode, so the presentation cannot
     * change mid-edit.
     */
    private void updateTopMenuBtns(){

        if( boardUiType == BOARD_UI_TYPE.GRID ){
            boolean gridEditMode = mainBoardGridView.isEditMode();
            if( !gridEditMode ){
                topMenuUiTypeSwitch.setVisibility(View.VISIBLE);
            }
            else{
                topMenuUiTypeSwitch.setVisibility(View.INVISIBLE);
            }
            topMenuEditBtn.setVisibility(View.INVISIBLE);
            topMenuCheckAllBtn.setVisibility(View.INVISIBLE);
            topMenuDeleteBtn.setVisibility(View.INVISIBLE);
            topMenuRenameBtn.setVisibility(View.INVISIBLE);
            topMenuBackBtn.setVisibility(View.INVISIBLE);
        }
        else{
            boolean listEditMode = mainBoardListView.isEditMode();
            if( !listEditMode ){
                topMenuUiTypeSwitch.setVisibility(View.VISIBLE);
                topMenuEditBtn.setVisibility(View.VISIBLE);
                topMenuCheckAllBtn.setVisibility(View.INVISIBLE);
                topMenuDeleteBtn.setVisibility(View.INVISIBLE);
                topMenuRenameBtn.setVisibility(View.INVISIBLE);

                if( mainBoardListView.isFolderOpened() ){
                    topMenuBackBtn.setVisibility(View.VISIBLE);
                }
                else{
                    topMenuBackBtn.setVisibility(View.INVISIBLE);
                }
            }
            else{
                topMenuUiTypeSwitch.setVisibility(View.INVISIBLE);
                topMenuEditBtn.setVisibility(View.INVISIBLE);
                topMenuCheckAllBtn.setVisibility(View.VISIBLE);
                topMenuDeleteBtn.setVisibility(View.VISIBLE);
                topMenuRenameBtn.setVisibility(View.VISIBLE);
                topMenuBackBtn.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * The listener is used only by the child callbacks set up in the constructor.
     */
    public void setOnBoardActionListener(OnBoardActionListener onBoardActionListener){
        this.onBoardActionListener = onBoardActionListener;
    }
}
