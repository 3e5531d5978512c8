/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): the stored printed-page infos, kept in memory.
 */
package com.pengenerations.lib.data.page;

import android.content.Context;

import com.pengenerations.lib.data.MemoryTable;

import java.util.ArrayList;

public class DBPageInfoAdapter {

	static final MemoryTable<DocumentPageInfo> TABLE = new MemoryTable<DocumentPageInfo>();

	public DBPageInfoAdapter(Context context) {
	}

	public ArrayList<DocumentPageInfo> GetList(final int documentInfoIdx, String orderBy) {
		return TABLE.find(new MemoryTable.Filter<DocumentPageInfo>() {
			public boolean accept(DocumentPageInfo row) {
				return row.Document_Info_Idx == documentInfoIdx;
			}
		});
	}

	public DocumentPageInfo Get(int documentInfoIdx, long address64) {
		for (DocumentPageInfo row : GetList(documentInfoIdx, null)) {
			if (row.Page_Address64 == address64) return row;
		}
		return null;
	}
}
