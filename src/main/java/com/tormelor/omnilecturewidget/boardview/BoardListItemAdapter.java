/*
 * Supplies BoardItemData rows to an Android list as BoardListItemView rows, one per entry of the
 * list it is given. It also holds an edit-mode flag and a set of checked positions, which getView
 * passes into each row. Switching edit mode clears the checks, and so can resetting the data. The
 * row width can later be replaced by the list's own width, which changes which recycled views get
 * reused.
 */
package com.tormelor.omnilecturewidget.boardview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tormelor.omnilecturewidget.util.Lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BoardListItemAdapter extends BaseAdapter {

	private Context context;

	private ArrayList<BoardItemData> itemData;
	// Row width in pixels; resetLayoutSize stores the list's own width, already scaled.
	private int LIST_ITEM_WIDTH = Lib.intRatio(true, 800);
	private int LIST_ITEM_HEIGHT = 80;
	private boolean isEditMode = false;

	/**
	 * Positions of checked rows, without duplicates; their order is arbitrary until
	 * getCheckedItemPosAry sorts them.
	 */
	private ArrayList<Integer> checkedItemPosAry = new ArrayList<Integer>();

	public BoardListItemAdapter(Context context,
			ArrayList<BoardItemData> itemData) {
		this.context = context;
		this.itemData = itemData;

		if (itemData != null)
			checkedItemPosAry.clear();
	}

	@Override
	public int getCount() {
		return this.itemData.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are not exposed through getItem, and every id is 0.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean isChecked = false;

		if (checkedItemPosAry.contains(position))
			isChecked = true;

		// A supplied view is reused only if it was built for this same position and the list's
		// current width; any other recycled row is replaced with a new view.
		if (convertView != null
				&& ((BoardListItemView) convertView).getItemIndex() == position
				&& convertView.getMeasuredWidth() == LIST_ITEM_WIDTH) {
			((BoardListItemView) convertView).updateData(
					this.itemData.get(position), isEditMode, isChecked);
		} else {
			convertView = new BoardListItemView(context, position,
					this.itemData.get(position), LIST_ITEM_WIDTH, Lib.intRatio(false,
							LIST_ITEM_HEIGHT));

			((BoardListItemView) convertView).setEditMode(isEditMode);
			((BoardListItemView) convertView).setItemChecked(isChecked);
		}

		return convertView;
	}

	public void resetItemData(
			ArrayList<BoardItemData> itemData,
			boolean needClearCheckedAry) {
		this.itemData = itemData;

		if (itemData != null && needClearCheckedAry)
			checkedItemPosAry.clear();
	}

	public void setEditMode(boolean isEditMode) {
		this.isEditMode = isEditMode;

		checkedItemPosAry.clear();
	}

	public boolean isEditMode() {
		return isEditMode;
	}

	public boolean toggleCheckValue(int position) {

		if (checkedItemPosAry.contains(position))
			checkedItemPosAry.remove(Integer.valueOf(position));
		else
			checkedItemPosAry.add(position);

		// Returns whether every row is now checked. Example: with 3 rows and 0 and 1 checked,
		// toggling 2 makes the count 3 and returns true.
		if (checkedItemPosAry.size() == this.itemData.size())
			return true;
		else
			return false;
	}

	public void setCheckAll(boolean checkAll) {
		checkedItemPosAry.clear();

		if (checkAll) {
			int loopCount = this.itemData.size();

			for (int i = 0; i < loopCount; i++) {
				checkedItemPosAry.add(i);
			}
		}
	}

	public ArrayList<Integer> getCheckedItemPosAry() {
		// Sorts in place into descending order and returns the same list, so positions can be
		// removed from a row list one by one, highest first, without shifting the ones still to
		// come.
		Collections.sort(checkedItemPosAry, new Comparator<Integer>() {
			@Override
			public int compare(Integer object1, Integer object2) {
				return object2.compareTo(object1);
			}
		});
		return checkedItemPosAry;
	}

	public int getCheckedItemCount() {
		return checkedItemPosAry.size();
	}

	public void resetLayoutSize(int width, int height) {
		// Only the width is stored; height is ignored, and rows keep the scaled LIST_ITEM_HEIGHT.
		LIST_ITEM_WIDTH = width;
	}
}
