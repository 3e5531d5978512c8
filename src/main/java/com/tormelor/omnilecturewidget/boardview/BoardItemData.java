/*
 * Holds the type, label and inner item count that grid cells use to choose a bitmap and label; the
 * moving frame reads only type and count.
 */
package com.tormelor.omnilecturewidget.boardview;

public class BoardItemData {
	public enum ITEM_TYPE {
		FOLDER, NOTE, NOTE_BOOK, PAGE
	};

	public ITEM_TYPE itemType;
	public String itemLabelText = "";
	public int innerItemCount = 0;

	public BoardItemData(ITEM_TYPE itemType, String itemLabelText,
			int innerItemCount) {
		this.itemType = itemType;
		this.itemLabelText = itemLabelText;
		this.innerItemCount = innerItemCount;
	}

	/**
	 * Copies each field; the label String is shared, not duplicated.
	 */
	public BoardItemData(BoardItemData boardGridItemData) {
		this.itemType = boardGridItemData.itemType;
		this.itemLabelText = boardGridItemData.itemLabelText;
		this.innerItemCount = boardGridItemData.innerItemCount;
	}
}
