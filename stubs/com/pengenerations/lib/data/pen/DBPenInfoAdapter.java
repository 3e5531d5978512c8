/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): the stored pens, kept in memory.
 */
package com.pengenerations.lib.data.pen;

import android.content.Context;

import com.pengenerations.lib.data.MemoryTable;

public class DBPenInfoAdapter {

	static final MemoryTable<PenInfo> TABLE = new MemoryTable<PenInfo>();

	public DBPenInfoAdapter(Context context) {
	}

	public long Add(PenInfo pen) {
		pen.Idx = TABLE.add(pen);
		return pen.Idx;
	}

	public boolean Delete(int idx) {
		return TABLE.delete(idx);
	}

	public PenInfo GetByIdx(int idx) {
		return TABLE.get(idx);
	}

	public PenInfo GetBySerial64(final long serial64) {
		return TABLE.first(new MemoryTable.Filter<PenInfo>() {
			public boolean accept(PenInfo row) {
				return row.Serial64 == serial64;
			}
		});
	}
}
