/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): the stored pen pages, kept in memory. A key of 0 or null matches every row.
 */
package com.pengenerations.lib.data.page;

import android.content.Context;

import com.pengenerations.lib.data.MemoryTable;
import com.pengenerations.lib.data.document.DocumentData;
import com.pengenerations.lib.data.page.PageData.PageState;

import java.util.ArrayList;

public class DBPageDataAdapter {

	static final MemoryTable<PageData> TABLE = new MemoryTable<PageData>();

	public DBPageDataAdapter(Context context) {
	}

	public long Add(PageData page, DocumentData document) {
		page.Document_Data_Idx = document.Idx;
		page.Idx = TABLE.add(page);
		return page.Idx;
	}

	public boolean Delete(int idx) {
		return TABLE.delete(idx);
	}

	public ArrayList<PageData> GetList(final int documentDataIdx, final long startAddress64, final long stopAddress64,
			final PageState state, String orderBy) {
		return TABLE.find(new MemoryTable.Filter<PageData>() {
			public boolean accept(PageData row) {
				return (documentDataIdx == 0 || row.Document_Data_Idx == documentDataIdx)
						&& (startAddress64 == 0 || row.Address64 >= startAddress64)
						&& (stopAddress64 == 0 || row.Address64 <= stopAddress64)
						&& (state == null || row.State == state);
			}
		});
	}

	public ArrayList<PageData> GetList(int documentDataIdx, PageState state, String orderBy) {
		return GetList(documentDataIdx, 0, 0, state, orderBy);
	}

	public ArrayList<PageData> GetList(int documentDataIdx, String orderBy) {
		return GetList(documentDataIdx, 0, 0, null, orderBy);
	}

	public PageData Get(final int idx, final int documentDataIdx, final int penInfoIdx, final String userId,
			final long address64, final PageState state) {
		return TABLE.first(new MemoryTable.Filter<PageData>() {
			public boolean accept(PageData row) {
				return (idx == 0 || row.Idx == idx) && (documentDataIdx == 0 || row.Document_Data_Idx == documentDataIdx)
						&& (penInfoIdx == 0 || row.Pen_Info_Idx == penInfoIdx)
						&& (userId == null || userId.equals(row.UserId))
						&& (address64 == 0 || row.Address64 == address64) && (state == null || row.State == state);
			}
		});
	}

	public PageData Get(int idx, String userId, long address64, PageState state) {
		return Get(idx, 0, 0, userId, address64, state);
	}

	public PageData Get(int idx, long address64) {
		return Get(idx, 0, 0, null, address64, null);
	}

	public int GetCount(int documentDataIdx) {
		return GetList(documentDataIdx, null).size();
	}

	public boolean Update(int idx, String filePath) {
		PageData page = TABLE.get(idx);
		if (page == null) return false;
		page.File_Path = filePath;
		return true;
	}

	public boolean Update(int idx, float pageWidth, float pageHeight) {
		PageData page = TABLE.get(idx);
		if (page == null) return false;
		page.Page_Width = pageWidth;
		page.Page_Height = pageHeight;
		return true;
	}

	/** A null background path keeps the one stored. */
	public boolean Update(int idx, String filePath, String imageFilePath, String bgFilePath, int pageNum,
			DocumentData document, PageState state) {
		PageData page = TABLE.get(idx);
		if (page == null) return false;
		page.File_Path = filePath;
		page.Image_File_Path = imageFilePath;
		if (bgFilePath != null) page.Bg_File_Path = bgFilePath;
		page.pageNum = pageNum;
		page.Document_Data_Idx = document.Idx;
		page.State = state;
		return true;
	}

	public boolean Update_Evernote_Guid(int idx, String guid) {
		PageData page = TABLE.get(idx);
		if (page == null) return false;
		page.Evernote_Guid = guid;
		return true;
	}
}
