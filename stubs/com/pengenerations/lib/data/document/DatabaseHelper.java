/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): the store's database; here the user-action tables, kept in memory by name.
 */
package com.pengenerations.lib.data.document;

import android.content.Context;

import com.pengenerations.lib.useraction.UserActionItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHelper {

	private static DatabaseHelper instance;

	private final Map<String, List<UserActionItem>> userActionTables = new HashMap<String, List<UserActionItem>>();

	public static synchronized DatabaseHelper GetInstance(Context context) {
		if (instance == null) instance = new DatabaseHelper();
		return instance;
	}

	public synchronized void createUserActionTable(String tableName) {
		if (!userActionTables.containsKey(tableName)) userActionTables.put(tableName, new ArrayList<UserActionItem>());
	}

	/** The table's rows, or null when there is no such table. */
	public synchronized List<UserActionItem> getUserActionTable(String tableName) {
		return userActionTables.get(tableName);
	}

	public synchronized void dropUserActionTable(String tableName) {
		userActionTables.remove(tableName);
	}
}
