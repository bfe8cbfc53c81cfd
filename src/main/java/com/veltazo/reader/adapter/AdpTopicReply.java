/*
 * List adapter for a flat list of replies to a topic comment. Each row shows the replier's
 * nickname, a relative time and the reply text. Rows are reused through a ViewCache kept in the
 * row's tag, the same pattern as the comment-thread adapter.
 */
package com.veltazo.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.veltazo.reader.bean.TopicReplayItem;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.Tools;
import com.pelretor.book.R;

import java.util.ArrayList;

public class AdpTopicReply extends BaseAdapter {
	private Context mContext;
	private ArrayList<TopicReplayItem> replys;
	private LayoutInflater inflater;
	public AdpTopicReply(Context context,ArrayList<TopicReplayItem> replys){
		this.replys = replys;
		this.mContext = context;
		inflater = LayoutInflater.from(mContext);
	}
	@Override
	public int getCount() {
		return replys.size();
	}

	@Override
	public Object getItem(int position) {
		return replys.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates and caches views only for new rows; recycled rows get their cached views back from
	 * the tag.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewCache cache ;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.topic_replay_item1, null);
			cache = new ViewCache();
			cache.nick_name = (TextView) convertView.findViewById(R.id.topic_replay_username);
			cache.time = (TextView) convertView.findViewById(R.id.topic_replay_time);
			cache.content = (TextView) convertView.findViewById(R.id.topic_replay_content);
			convertView.setTag(cache);
		}else{
			cache = (ViewCache) convertView.getTag();
		}
		// The bounds check skips binding when the position is beyond the list, leaving whatever
		// the reused row last showed.
		if (position < replys.size()) {
			TopicReplayItem item = replys.get(position);
			cache.nick_name.setText(item.nickname);
			cache.time.setText(Tools.compareTime(
					EasouUtil.formatter, item.create_time));
			cache.content.setText(item.content);
		}
		return convertView;
	}
	class ViewCache{
		private TextView nick_name;
		private TextView time;
		private TextView content;
	}
}
