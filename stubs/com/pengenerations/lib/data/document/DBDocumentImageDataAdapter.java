/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): the stored page images of documents, kept in memory.
 */
package com.pengenerations.lib.data.document;

import android.content.Context;

import com.pengenerations.lib.data.MemoryTable;

public class DBDocumentImageDataAdapter {

	static final MemoryTable<DocumentImageData> TABLE = new MemoryTable<DocumentImageData>();

	public DBDocumentImageDataAdapter(Context context) {
	}

	public long Add(int documentInfoIdx, DocumentImageData data) {
		data.Document_Info_Idx = documentInfoIdx;
		data.Idx = TABLE.add(data);
		return data.Idx;
	}

	/** Deletes every image of the document; returns how many. */
	public int Delete(int documentInfoIdx) {
		int count = 0;
		for (DocumentImageData row : TABLE.find(null)) {
			if (row.Document_Info_Idx == documentInfoIdx && TABLE.delete(row.Idx)) count++;
		}
		return count;
	}

	public DocumentImageData Get(final int documentInfoIdx, final long address64) {
		return TABLE.first(new MemoryTable.Filter<DocumentImageData>() {
			public boolean accept(DocumentImageData row) {
				return row.Document_Info_Idx == documentInfoIdx && row.Page_Address64 == address64;
			}
		});
	}
}
