/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): the stored documents, kept in memory.
 */
package com.pengenerations.lib.data.document;

import android.content.Context;

import com.pengenerations.lib.data.MemoryTable;

import java.util.ArrayList;

public class DBDocumentInfoAdapter {

	static final MemoryTable<DocumentInfo> TABLE = new MemoryTable<DocumentInfo>();

	public DBDocumentInfoAdapter(Context context) {
	}

	public long Add(DocumentInfo info) {
		info.Idx = TABLE.add(info);
		return info.Idx;
	}

	/** The number of rows deleted. */
	public int Delete(int idx) {
		return TABLE.delete(idx) ? 1 : 0;
	}

	/** By idx, or when idx is 0, the document whose addresses cover address64. */
	public DocumentInfo Get(int idx, long address64) {
		return idx != 0 ? TABLE.get(idx) : GetByAddress(address64);
	}

	public DocumentInfo GetByAddress(final long address64) {
		return TABLE.first(new MemoryTable.Filter<DocumentInfo>() {
			public boolean accept(DocumentInfo row) {
				return row.covers(address64);
			}
		});
	}

	public ArrayList<DocumentInfo> GetList(String orderBy) {
		return TABLE.find(null);
	}
}
