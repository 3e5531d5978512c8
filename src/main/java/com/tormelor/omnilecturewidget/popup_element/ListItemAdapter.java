/*
 * Backs a list whose rows are prebuilt ListSingleLineItem views kept in an ArrayList. getView
 * returns the stored view itself and ignores convertView, so each row is one long-lived object.
 * add, remove and clear change only the list, and an attached list view reflects them after
 * notifyDataSetChanged.
 */
package com.tormelor.omnilecturewidget.popup_element;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class ListItemAdapter extends BaseAdapter {
	private ArrayList<ListSingleLineItem> itemAry = new ArrayList<ListSingleLineItem>();
	private AdapterView.OnItemClickListener onItemClickListener;

	public ListItemAdapter(Context context) {
	}

	@Override
	public int getCount() {
		return itemAry.size();
	}

	@Override
	public Object getItem(int position) {
		return itemAry.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return itemAry.get(position);
	}

	public void add(ListSingleLineItem item) {
		itemAry.add(item);
	}

	public void remove(ListSingleLineItem item) {
		// Matches by View equality, which is identity, so it needs the same instance that was
		// added.
		itemAry.remove(item);
	}

	public void clear() {
		itemAry.clear();

	}

}
