/*
 * Shows board items from BoardItemDataMngr in a list and can open one folder at a time, switching
 * the same adapter between the board array and that folder's array. A click does one of three
 * things: in edit mode it toggles a check mark, on a top-level folder it opens the folder, and
 * otherwise it passes the item to the listener to open. Back press first leaves edit mode, then
 * closes the open folder and restores the board's scroll position. Delete, rename and add write
 * through the data managers, send any FILE_WRITE_ERROR to a Handler that shows an alert, and then
 * reload the adapter. openedFolderPosition, boardFirstPosition and folderItemDataMngr together
 * hold the folder state, and the listener is called without a null check, so it must be set before
 * actions or clicks arrive.
 */
package com.tormelor.omnilecturewidget.boardview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.tormelor.omnilecturewidget.R;
import com.tormelor.omnilecturewidget.dialog.RenameDialog;
import com.tormelor.omnilecturewidget.dialog.UtilDialog;

import java.util.ArrayList;

import tormelor.android.omninoteengine.db.JsonParser.FILE_WRITE_ERROR;

public class MainBoardListView extends ListView {

    /**
     * Callbacks that keep the host's folder title, check-all button and edit controls in step with
     * the list; every call site invokes them directly, so the listener must be non-null by then.
     */
    public interface OnBoardListActionListener {
        void onNeedUpdateFolderName(String folderName);
        void onNeedUpdateCheckedAllBtn(boolean isCheckAll);

        void onEditModeChanged();

        /** set first value as -1 if the selected item is file */
        void onListItemSelectedToOpen(int posOfFolder, int posOfItem);
    }

    private OnBoardListActionListener onBoardListActionListener;

    private Context context;

    private BoardItemDataMngr boardItemDataMngr;
    /**
     * Non-null only while a folder is open: it is built when a folder row is clicked and cleared
     * on back press, and folder-branch code uses it only behind isFolderOpened().
     */
    private BoardItemDataMngr.FolderItemDataMngr folderItemDataMngr = null;

    private BoardListItemAdapter boardListItemAdapter;

    private Rect boardListViewRect = new Rect();
    /**
     * -999 marks "no folder open"; any negative value counts as closed, since isFolderOpened tests
     * >= 0 and the click handler tests < 0.
     */
    private int openedFolderPosition = -999;
    /**
     * First visible board row, saved when a folder opens so back press can scroll the board back
     * to where it was.
     */
    private int boardFirstPosition = -999;

    public MainBoardListView(Context context, BoardItemDataMngr boardItemDataMngr, int posX, int posY, int viewWidth, int viewHeight) {
        super(context);
        this.context = context;
        this.boardItemDataMngr = boardItemDataMngr;

        // update layout params of list view
        FrameLayout.LayoutParams listViewLP = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        // Margins place the list at (posX, posY) inside a FrameLayout parent, and resetLayout
        // repeats the same steps.
        listViewLP.setMargins(posX, posY, 0, 0);
        this.setLayoutParams(listViewLP);

        this.setBackgroundColor(Color.TRANSPARENT);
        this.setCacheColorHint(Color.TRANSPARENT);

        // apply selector drawable
        StateListDrawable listSelecterSLD = new StateListDrawable();
        listSelecterSLD.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.argb(255, 185, 210, 85)));
        // A negative state attribute means "not pressed", so rows are green only while touched and
        // transparent otherwise.
        listSelecterSLD.addState(new int[] {-android.R.attr.state_pressed}, new ColorDrawable(Color.TRANSPARENT));
        this.setSelector(listSelecterSLD);

        // divider setting
        this.setDivider(new ColorDrawable(Color.argb(50, 225, 225, 225)));
        this.setDividerHeight(1);

        this.boardListItemAdapter = new BoardListItemAdapter(context, this.boardItemDataMngr.getBoardItemAry());
        // Replaces the transparent background set above with a faint white (alpha 20).
        this.setBackgroundColor(Color.argb(20, 255, 255, 255));
        initListListener();
        // The adapter must exist before this call, because redraw(true) resets the folder fields
        // and attaches the adapter with the board array.
        redraw(true);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Captures the on-screen bounds only on the first measure while the rect is still empty;
        // later measures leave them unchanged.
        if (this.boardListViewRect.isEmpty()) {
            getGlobalVisibleRect(this.boardListViewRect);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * With needInitValues false, the open-folder fields survive; doBackPressedAction relies on
     * this and clears them itself. setAdapter is called again here, so callers that need a scroll
     * position set it afterwards, as moveToBottom and doBackPressedAction do.
     */
    public void redraw(boolean needInitValues) {
        if (needInitValues) {
            this.boardFirstPosition = -999;
            this.openedFolderPosition = -999;
        }
        this.boardListItemAdapter.resetItemData(this.boardItemDataMngr.getBoardItemAry(), true);
        setAdapter(this.boardListItemAdapter);
        this.boardListItemAdapter.notifyDataSetChanged();
        invalidateViews();
    }

    public void moveToBottom() {
        // Selects the last row so that a newly appended item is in view.
        setSelection(this.boardListItemAdapter.getCount() - 1);
    }

    /**
     * Same steps as the edit-mode branch of doBackPressedAction; returns false and does nothing
     * when edit mode is off.
     */
    public boolean releaseEditModeInListView() {
        boolean released = false;
        if (this.boardListItemAdapter.isEditMode()) {
            this.boardListItemAdapter.setEditMode(false);
            this.boardListItemAdapter.notifyDataSetChanged();
            this.onBoardListActionListener.onEditModeChanged();
            released = true;
        }

        return released;
    }

    public boolean isFolderOpened() {
        return (this.openedFolderPosition >= 0);
    }

    public boolean isEditMode() {
        return this.boardListItemAdapter.isEditMode();
    }

    /**
     * Edit mode is entered only when the list has rows; with an empty list it returns false and
     * the listener is not notified.
     */
    public boolean startEditMode() {
        boolean started = true;
        if (this.boardListItemAdapter.getCount() > 0) {
            this.boardListItemAdapter.setEditMode(true);
            this.boardListItemAdapter.notifyDataSetChanged();
            this.onBoardListActionListener.onEditModeChanged();
        }
        else {
            started = false;
        }

        return started;
    }

    public void setCheckAll(boolean checkAll) {
        this.boardListItemAdapter.setCheckAll(checkAll);
        invalidateViews();
    }

    /**
     * Leaving edit mode takes priority over closing a folder; returns false when neither applies,
     * so the host can handle back itself.
     */
    public boolean doBackPressedAction() {
        boolean handled = false;
        if (this.boardListItemAdapter.isEditMode()) {
            this.boardListItemAdapter.setEditMode(false);
            this.boardListItemAdapter.notifyDataSetChanged();
            this.onBoardListActionListener.onEditModeChanged();
            handled = true;
        }
        else if (isFolderOpened()) {
            // Order matters: redraw(false) switches back to the board array, setSelection still
            // needs the saved boardFirstPosition, and only then are the folder fields reset.
            redraw(false);
            setSelection(this.boardFirstPosition);
            this.boardFirstPosition = -999;
            this.openedFolderPosition = -999;
            this.folderItemDataMngr = null;
            // An empty name tells the host that no folder is being shown.
            this.onBoardListActionListener.onNeedUpdateFolderName("");
            handled = true;
        }

        return handled;
    }

    public void doItemAddedAction() {
        if (!isFolderOpened()) {
            // appended to board
            redraw(true);
            moveToBottom();
        }
        else {
            // appended to board 'folder' opened status
            FILE_WRITE_ERROR result = this.boardItemDataMngr.insertItemToFolder(this.boardItemDataMngr.getBoardItemsCount() - 1, this.openedFolderPosition);

            if (result == FILE_WRITE_ERROR.OK) {
                this.folderItemDataMngr.initFolderItemDataAry();
                redrawFolderList();
                moveToBottom();
            }
            else {
                Message msg = Message.obtain();
                msg.obj = result;
                // The error alert is shown from the handler's queue, after this method has
                // returned.
                errorCtrlHandler.sendMessage(msg);
            }
        }
    }

    public void doItemDeleteAction() {
        // Final so the confirm callback can use it; the count is taken when the dialog opens.
        final int checkedItemCount = this.boardListItemAdapter.getCheckedItemCount();

        if (checkedItemCount > 0) {
            UtilDialog.trashDeleteDialog(context, context.getString(R.string.str_delete_note_title), context.getString(R.string.str_delete_note_msg),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // find positions of items to be deleted
                            ArrayList<Integer> checkedItemPosAry = boardListItemAdapter.getCheckedItemPosAry();

                            // delete item the found position
                            FILE_WRITE_ERROR result = FILE_WRITE_ERROR.OK;
                            if (!isFolderOpened()) {
                                // Deletes in the order of checkedItemPosAry and stops at the first
                                // failure; deletions made before it remain, and the list is
                                // refreshed either way.
                                for (int i = 0; i < checkedItemCount; i++) {
                                    result = boardItemDataMngr.deleteItem(checkedItemPosAry.get(i));
                                    if (result != FILE_WRITE_ERROR.OK) {
                                        Message msg = Message.obtain();
                                        msg.obj = result;
                                        errorCtrlHandler.sendMessage(msg);
                                        break;
                                    }
                                }

                                // change item data
                                refresh(true);
                            }
                            else {
                                for (int i = 0; i < checkedItemCount; i++) {
                                    result = folderItemDataMngr.deleteItem(checkedItemPosAry.get(i));
                                    if (result != FILE_WRITE_ERROR.OK) {
                                        Message msg = Message.obtain();
                                        msg.obj = result;
                                        errorCtrlHandler.sendMessage(msg);
                                        break;
                                    }
                                }
                                refreshFolderList(true);
                            }

                            onBoardListActionListener.onNeedUpdateCheckedAllBtn(false);

                            // change edit mode into non-edit mode if all items are deleted
                            if (boardListItemAdapter.getCount() <= 0) {
                                boardListItemAdapter.setEditMode(false);
                                onBoardListActionListener.onEditModeChanged();
                            }
                        }
                    }, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    });
        }
        else {
            UtilDialog.oneBtnDialog(context, context.getString(R.string.str_warning), context.getString(R.string.str_select_item_to_delete_msg),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {}
                    });
        }
    }

    public void doRenameAction() {
        final int checkedItemCount = this.boardListItemAdapter.getCheckedItemCount();

        // Exactly one checked item can be renamed; zero or several checked items show a warning
        // instead.
        switch (checkedItemCount) {
            case 0:
                UtilDialog.oneBtnDialog(context, context.getString(R.string.str_warning), context.getString(R.string.str_select_item_to_rename_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                });
                break;
            case 1:
                // Final so the rename callback targets the row that was checked when the dialog
                // opened.
                final int position = this.boardListItemAdapter.getCheckedItemPosAry().get(0);

                String oldName;
                if (isFolderOpened()) {
                    oldName = this.folderItemDataMngr.getFolderItem(position).itemLabelText;
                }
                else {
                    oldName = this.boardItemDataMngr.getBoardItem(position).itemLabelText;
                }

                RenameDialog renameDialog = new RenameDialog(context, oldName);
                renameDialog.setOnNameChangedListener(new RenameDialog.OnNameChangedListener() {
                    @Override public void onNameChanged(String newNameStr) {
                        if (isFolderOpened()) {
                            folderItemDataMngr.renameItem(position, newNameStr);
                            // In a folder, only the folder array is reloaded; the board view stays
                            // detached until back press.
                            refreshFolderList(true);
                        }
                        else {
                            FILE_WRITE_ERROR result = boardItemDataMngr.renameItem(position, newNameStr);

                            // Even after an error alert, the list is still refreshed, so it shows
                            // whatever the board array now holds.
                            if (result != FILE_WRITE_ERROR.OK) {
                                Message msg = Message.obtain();
                                msg.obj = result;
                                errorCtrlHandler.sendMessage(msg);
                            }

                            // change name of item into newNameStr in the position
                            refresh(true);
                        }

                        onBoardListActionListener.onNeedUpdateCheckedAllBtn(false);
                    }
                });
                renameDialog.show();
                break;
            default:
                UtilDialog.oneBtnDialog(context, context.getString(R.string.str_warning), context.getString(R.string.str_select_only_one_item_to_rename_msg), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                });
                break;
        }
    }

    public void resetLayout(int posX, int posY, int viewWidth, int viewHeight) {
        FrameLayout.LayoutParams listViewLP = new FrameLayout.LayoutParams(viewWidth, viewHeight);
        listViewLP.setMargins(posX, posY, 0, 0);
        this.setLayoutParams(listViewLP);

        // The adapter gets the new size so that its rows can fit the resized list.
        this.boardListItemAdapter.resetLayoutSize(viewWidth, viewHeight);
        this.boardListItemAdapter.notifyDataSetChanged();
    }

    private void initListListener() {
        setOnItemClickListener(new OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (boardListItemAdapter.isEditMode()) {
                    // toggleCheckValue returns whether every row is now checked, and that drives
                    // the host's check-all button.
                    boolean checkedAll = boardListItemAdapter.toggleCheckValue(position);
                    onBoardListActionListener.onNeedUpdateCheckedAllBtn(checkedAll);
                    invalidateViews();
                }
                else {
                    if (openedFolderPosition < 0) {
                        // NO FOLDER OPENED
                        if (boardItemDataMngr.getBoardItem(position).itemType == BoardItemData.ITEM_TYPE.FOLDER) {
                            // The scroll position is saved before the adapter is swapped, because
                            // setAdapter below moves the list.
                            boardFirstPosition = getFirstVisiblePosition();
                            openedFolderPosition = position;
                            // A folder manager is built for the clicked board position, and the
                            // same adapter object is switched to its array with check marks
                            // cleared.
                            folderItemDataMngr = boardItemDataMngr.createFolderItemDataMngr(openedFolderPosition);
                            boardListItemAdapter.resetItemData(folderItemDataMngr.getFolderItemAry(), true);
                            setAdapter(boardListItemAdapter);
                            boardListItemAdapter.notifyDataSetChanged();
                            invalidateViews();
                            onBoardListActionListener.onNeedUpdateFolderName(boardItemDataMngr.getBoardItem(position).itemLabelText);
                        }
                        else {
                            // A folder position of -1 tells the host that the item is a top-level
                            // file, as the interface describes.
                            onBoardListActionListener.onListItemSelectedToOpen(-1, position);
                        }
                    }
                    else {
                        // ALREADY FOLDER OPENED
                        onBoardListActionListener.onListItemSelectedToOpen(openedFolderPosition, position);
                    }
                }
            }
        });
    }

    /**
     * Unlike redraw, setAdapter is not called again, so the scroll position stays; the flag
     * decides whether check marks are cleared.
     */
    public void refresh(boolean needClearCheckedAry) {
        this.boardListItemAdapter.resetItemData(this.boardItemDataMngr.getBoardItemAry(), needClearCheckedAry);
        this.boardListItemAdapter.notifyDataSetChanged();
    }

    /**
     * Used after adding to a folder: re-attaches the adapter with the folder array and clears
     * check marks, then moveToBottom scrolls.
     */
    private void redrawFolderList() {
        this.boardListItemAdapter.resetItemData(this.folderItemDataMngr.getFolderItemAry(), true);
        setAdapter(this.boardListItemAdapter);
        this.boardListItemAdapter.notifyDataSetChanged();
        invalidateViews();
    }

    /**
     * Folder counterpart of refresh; folderItemDataMngr must be non-null, so call it only while a
     * folder is open.
     */
    public void refreshFolderList(boolean needClearCheckedAry) {
        this.boardListItemAdapter.resetItemData(this.folderItemDataMngr.getFolderItemAry(), needClearCheckedAry);
        this.boardListItemAdapter.notifyDataSetChanged();
    }

    // error control handler
    private Handler errorCtrlHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            String errMsg = "";

            switch ((FILE_WRITE_ERROR) msg.obj) {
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
     * Must be called before the list receives clicks or edit, delete or rename actions, since
     * those call the listener directly.
     */
    public void setOnBoardListActionListener(OnBoardListActionListener onBoardListActionListener) {
        this.onBoardListActionListener = onBoardListActionListener;
    }
}
