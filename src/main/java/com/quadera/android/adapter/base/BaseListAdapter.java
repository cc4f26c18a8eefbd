/*
 * Base for list adapters over an in-memory List. It handles the count, item lookup and replacement
 * of the list with a refresh, and subclasses only build rows.
 */
package com.quadera.android.adapter.base;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter over a list of items. Subclasses only build the row views.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
	protected Context context;
	protected List<T> items = new ArrayList<>();

	public BaseListAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Replaces the rows; null empties the list.
	 */
	public void setItems(List<T> items) {
		// The caller's list is kept as is, not copied, so later edits to it show after the next
		// notifyDataSetChanged.
		this.items = items == null ? new ArrayList<T>() : items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		// An out-of-range position throws instead of returning null.
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they are not stable when rows change.
		return position;
	}

	/**
	 * Looks up a child of a row view; a missing id gives null, as findViewById does.
	 */
	public static class ViewFinder {
		public static View find(View root, int id) {
			// Each call searches the row again, because nothing is cached in the view.
			return root.findViewById(id);
		}
	}
}
