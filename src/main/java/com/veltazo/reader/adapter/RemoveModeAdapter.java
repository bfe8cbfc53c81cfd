package com.veltazo.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.pelretor.book.R;

import java.util.HashMap;
import java.util.List;

/**
 * A list adapter with a remove mode: each row (drawn by the RemoveAdapterChild) gets a check box,
 * and while the mode is on a tap on a row ticks or clears it. The ticks are kept by list position
 * in remove_checked_state, which the remove menu hands to its delete action.
 */
@SuppressWarnings("rawtypes")
public abstract class RemoveModeAdapter extends BaseAdapter {

	/** Draws the list's own rows inside the remove-mode row. */
	public interface RemoveAdapterChild {
		View setChildView(int position, View convertView, ViewHolder holder);

		ViewHolder wholeHolder();

		void setChildAdapterData(int position, ViewHolder holder, View childView);
	}

	/** Holder of a row; the list's own holder extends it. */
	public static class ViewHolder {
		CheckBox removeCheck;
		View childView;
		RowClick rowClick;

		public ViewHolder() {
		}
	}

	protected Context mContext;
	protected List list;
	protected HashMap<Integer, Boolean> remove_checked_state = new HashMap<Integer, Boolean>();
	private RemoveAdapterChild child;
	private boolean removeMode;

	public RemoveModeAdapter(Context context, List list) {
		this.mContext = context;
		this.list = list;
	}

	public void setAdapterChild(RemoveAdapterChild child) {
		this.child = child;
	}

	public boolean isRemoveMode() {
		return removeMode;
	}

	public void setRemoveMode(boolean removeMode) {
		this.removeMode = removeMode;
		notifyDataSetChanged();
	}

	/** Clears every tick. */
	public void resetRemovedState() {
		remove_checked_state.clear();
	}

	/** Ticks (or clears) every row. */
	public void setAllRemove(boolean remove) {
		for (int i = 0; i < getCount(); i++) {
			remove_checked_state.put(i, remove);
		}
		notifyDataSetChanged();
	}

	/** While the remove menu shows, the list keeps room at its bottom for the menu. */
	public void setListPadding(ListView listView, boolean isShowing) {
		if (listView != null) {
			int bottom = isShowing ? (int) mContext.getResources().getDimension(R.dimen.delete_popup_height) : 0;
			listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), bottom);
		}
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.remove_item_base, parent, false);
			holder = child.wholeHolder();
			holder.childView = child.setChildView(position, null, holder);
			((FrameLayout) convertView.findViewById(R.id.remove_item_child)).addView(holder.childView);
			holder.removeCheck = (CheckBox) convertView.findViewById(R.id.check_delete);
			holder.rowClick = new RowClick(holder.removeCheck);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		child.setChildAdapterData(position, holder, holder.childView);
		holder.rowClick.position = position;
		if (removeMode) {
			Boolean checked = remove_checked_state.get(position);
			holder.removeCheck.setVisibility(View.VISIBLE);
			holder.removeCheck.setChecked(checked != null && checked);
			convertView.setOnClickListener(holder.rowClick);
		} else {
			holder.removeCheck.setVisibility(View.GONE);
			holder.removeCheck.setChecked(false);
			// Without a listener the row is left to the list's own item clicks.
			convertView.setOnClickListener(null);
			convertView.setClickable(false);
		}
		return convertView;
	}

	/** A tap on a row in remove mode flips its tick. */
	class RowClick implements View.OnClickListener, OnCheckCancelListener {
		final CheckBox check;
		int position;

		RowClick(CheckBox check) {
			this.check = check;
		}

		@Override
		public void onClick(View v) {
			check.setChecked(!check.isChecked());
			checkCancelListener(check.isChecked());
		}

		@Override
		public void checkCancelListener(boolean isChecked) {
			remove_checked_state.put(position, isChecked);
		}
	}
}
