/*
 * Stand-in for the pen maker's document store (com.pengenerations.lib): a table kept in memory for the process, rows numbered from 1 as a database would.
 */
package com.pengenerations.lib.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryTable<T> {

	public interface Filter<T> {
		boolean accept(T row);
	}

	private final Map<Integer, T> rows = new LinkedHashMap<Integer, T>();
	private int nextIdx = 1;

	public synchronized int add(T row) {
		rows.put(nextIdx, row);
		return nextIdx++;
	}

	public synchronized boolean delete(int idx) {
		return rows.remove(idx) != null;
	}

	public synchronized T get(int idx) {
		return rows.get(idx);
	}

	public synchronized void clear() {
		rows.clear();
		nextIdx = 1;
	}

	public synchronized ArrayList<T> find(Filter<T> filter) {
		ArrayList<T> found = new ArrayList<T>();
		for (T row : rows.values()) {
			if (filter == null || filter.accept(row)) found.add(row);
		}
		return found;
	}

	public T first(Filter<T> filter) {
		ArrayList<T> found = find(filter);
		return found.isEmpty() ? null : found.get(0);
	}
}
