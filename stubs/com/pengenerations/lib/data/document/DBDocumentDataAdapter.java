/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): the stored pen copies of documents, kept in memory.
 */
package com.pengenerations.lib.data.document;

import android.content.Context;

import com.pengenerations.lib.data.MemoryTable;
import com.pengenerations.lib.data.document.DocumentData.DocumentState;

import java.util.ArrayList;

public class DBDocumentDataAdapter {

	static final MemoryTable<DocumentData> TABLE = new MemoryTable<DocumentData>();

	public DBDocumentDataAdapter(Context context) {
	}

	public long Add(DocumentData data) {
		data.Idx = TABLE.add(data);
		return data.Idx;
	}

	public long Add(DocumentData data, DocumentState state) {
		data.Document_State = state;
		return Add(data);
	}

	/** The row is gone afterwards, also when an earlier delete (of its last page) removed it. */
	public boolean Delete(int idx) {
		TABLE.delete(idx);
		return true;
	}

	public DocumentData GetByIdx(int idx) {
		return TABLE.get(idx);
	}

	/** A key of 0 or null matches every row. */
	public ArrayList<DocumentData> GetList(final int penInfoIdx, final int documentInfoIdx, final DocumentState state, String orderBy) {
		return TABLE.find(new MemoryTable.Filter<DocumentData>() {
			public boolean accept(DocumentData row) {
				return (penInfoIdx == 0 || row.Pen_Info_Idx == penInfoIdx)
						&& (documentInfoIdx == 0 || row.Document_Info_Idx == documentInfoIdx)
						&& (state == null || row.Document_State == state);
			}
		});
	}

	public DocumentData Get(int penInfoIdx, int documentInfoIdx, DocumentState state) {
		ArrayList<DocumentData> found = GetList(penInfoIdx, documentInfoIdx, state, null);
		return found.isEmpty() ? null : found.get(0);
	}

	public boolean Update(int idx, String name, DocumentState state) {
		DocumentData data = TABLE.get(idx);
		if (data == null) return false;
		data.Document_Name = name;
		data.Document_State = state;
		return true;
	}
}
