package com.veltazo.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * A list adapter over a List: rows, items and ids come from the list, and subclasses draw the
 * rows in getView.
 */
@SuppressWarnings("rawtypes")
public abstract class AdapterBase extends BaseAdapter {

	protected Context mContext;
	private List mList;
	private LayoutInflater mInflater;

	public AdapterBase(Context context, List list) {
		mContext = context;
		mList = list;
		mInflater = LayoutInflater.from(context);
	}

	public Context getContext() {
		return mContext;
	}

	public LayoutInflater getLayoutInflater() {
		return mInflater;
	}

	public List getList() {
		return mList;
	}

	public void setList(List list) {
		mList = list;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
