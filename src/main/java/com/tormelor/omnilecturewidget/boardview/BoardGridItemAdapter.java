/*
 * Supplies a grid with BoardGridItemView cells built from a list of BoardItemData. Edit mode and
 * the picked index are held here and applied to a cell each time getView runs, so a change shows
 * only after the grid asks for views again. The picked cell is drawn half transparent.
 */
package com.tormelor.omnilecturewidget.boardview;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tormelor.omnilecturewidget.util.Lib;

import java.util.ArrayList;

public class BoardGridItemAdapter extends BaseAdapter {
	private Context context = null;

	private ArrayList<BoardItemData> itemData = null;

	private int ITEM_LABEL_TEXT_HEIGHT = 20;
	private int ITEM_WIDTH = 146;
	private int ITEM_HEIGHT = 205;

	private boolean isEditMode = false;
	private int pickedItemIndex = -1;
	private int labelColor = Color.WHITE;
	
	private boolean canConvert = true;

	// constructor
	public BoardGridItemAdapter(Context context, ArrayList<BoardItemData> itemData, int labelColor, boolean canConvert) {
		this.itemData = itemData;

		this.context = context;
		
		this.labelColor = labelColor;
		
		this.canConvert = canConvert;

		// Cell sizes are derived once: if Lib.intRatio leaves 205 as is, the label band is 205 / 5
		// = 41 and the cell height becomes 205 + 20 = 225.
		ITEM_WIDTH = Lib.intRatio(ITEM_WIDTH);
		ITEM_HEIGHT = Lib.intRatio(ITEM_HEIGHT);
		ITEM_LABEL_TEXT_HEIGHT = ITEM_HEIGHT / 5;

		ITEM_HEIGHT += ITEM_LABEL_TEXT_HEIGHT / 2;
	}

	@Override
	public int getCount() {
		return itemData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position; item data is reachable only through the list given to
		// the constructor or resetItemData.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only when it was built for this same position, and updateData
		// refreshes it in place while keeping its spacing. Otherwise a fresh cell is created and
		// spaced.
		if(convertView != null &&
				((BoardGridItemView)convertView).getItemIndex() == position) {
			((BoardGridItemView) convertView).updateData(itemData.get(position), isEditMode);

			if(position == pickedItemIndex) {
				convertView.setAlpha(0.5f);
			} else {
				convertView.setAlpha(1.0f);
			}
		} else {
			BoardGridItemView homeItemView = new BoardGridItemView(context,
					position, itemData.get(position), ITEM_WIDTH, ITEM_HEIGHT,
					ITEM_WIDTH, ITEM_LABEL_TEXT_HEIGHT,
					labelColor,
					canConvert);

			homeItemView.setSpacing(0, 0, 0, 0, Lib.intRatio(-5));

			homeItemView.setEditMode(isEditMode);

			if(position == pickedItemIndex) {
				homeItemView.setAlpha(0.5f);
			} else {
				homeItemView.setAlpha(1.0f);
			}

			convertView = homeItemView;
		}
		return convertView;
	}

	public void resetItemData(ArrayList<BoardItemData> itemData) {
		this.itemData = itemData;
	}

	public void setEditMode(boolean isEditMode) {
		this.isEditMode = isEditMode;
	}

	public boolean isEditMode() {
		return this.isEditMode;
	}

	public void setPickedItemIndex(int position) {
		pickedItemIndex = position;
	}

	public int getPickedItemIndex() {
		return pickedItemIndex;
	}
}
