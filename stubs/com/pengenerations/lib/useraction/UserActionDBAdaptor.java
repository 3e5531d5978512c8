/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): one hot-spot table of
 * DatabaseHelper's, rows numbered from 1.
 */
package com.pengenerations.lib.useraction;

import android.content.Context;

import com.pengenerations.lib.data.document.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class UserActionDBAdaptor {

	private final DatabaseHelper helper;
	private String tableName;

	public UserActionDBAdaptor(Context context) {
		helper = DatabaseHelper.GetInstance(context);
	}

	public UserActionDBAdaptor(Context context, String tableName) {
		this(context);
		this.tableName = tableName;
	}

	/** False when there is no table of that name. */
	public boolean setDBTable(String tableName) {
		if (helper.getUserActionTable(tableName) == null) return false;
		this.tableName = tableName;
		return true;
	}

	public String getDBTable() {
		return tableName;
	}

	/** The new row's number, or -1 when the table does not exist. */
	public long Add(UserActionItem item) {
		List<UserActionItem> rows = helper.getUserActionTable(tableName);
		if (rows == null) return -1;
		synchronized (rows) {
			rows.add(item);
			return rows.size();
		}
	}

	public UserActionItem Get(int rowId) {
		List<UserActionItem> rows = helper.getUserActionTable(tableName);
		return rows == null || rowId < 1 || rowId > rows.size() ? null : rows.get(rowId - 1);
	}

	/** The hot-spots on one page. */
	public List<UserActionItem> GetLink(String pageAddress) {
		List<UserActionItem> rows = helper.getUserActionTable(tableName);
		if (rows == null) return null;
		List<UserActionItem> found = new ArrayList<UserActionItem>();
		for (UserActionItem item : rows) {
			if (pageAddress.equals(item.m_pageAddress)) found.add(item);
		}
		return found;
	}

	public void dropTable() {
		helper.dropUserActionTable(tableName);
	}
}
