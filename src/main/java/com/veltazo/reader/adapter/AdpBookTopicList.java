/*
 * Adapter for the topic list: each TopicGroupItem becomes a row with a cover image, title, post
 * count and unread badge. getView inflates a row and stores its views as a ViewCache tag only when
 * there is no recycled view. It then always rebinds through setChildAdapterData, so a reused row
 * gets all of its shown fields set again for the new item.
 */
package com.veltazo.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.veltazo.reader.bean.TopicGroupItem;
import com.veltazo.reader.imagecache.ImageCacheManager;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.EasouUtil;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.List;

/*
 * @description  话题列表适配器
 * 对应于：话题项布局  BookTopic	
 *  
 * */

public class AdpBookTopicList extends BaseAdapter {
	
	Context mContext;
	private ArrayList<TopicGroupItem> topic_list;
	String TAG = "AdpBookTopicList";
	private int padding;
	public AdpBookTopicList(Context context, List<TopicGroupItem> list) {
		mContext = context;
		// Cast from the List, so callers must pass an ArrayList.
		topic_list = (ArrayList<TopicGroupItem>) list;
		// 7dp converted to pixels, used as the side padding of the wide badge.
		padding = EasouUtil.dip2px(context, 7.0F);
	}

	@Override
	public int getCount() {
		AppLog.d(TAG, "getCount:" + topic_list.size());
		return topic_list.size();
	}

	@Override
	public Object getItem(int position) {
		
		return topic_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		
		// The position is used as the id.
		return position;
	}

	@Override
	public View getView(int group_position, View convertView, ViewGroup arg2) {
		AppLog.d(TAG, "getView: "+group_position);
		ViewCache cache;
		// A row is inflated only when there is no view to recycle; the tag keeps its cache for
		// later reuse.
		if (convertView == null) {
			cache = new ViewCache();
			convertView = setChildView(group_position, convertView, cache);
			convertView.setTag(cache);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		setChildAdapterData(group_position, convertView, cache);
		return convertView;
	}
	public View setChildView(int group_position, View convertView,ViewCache cache) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.book_topic_item, null);
		cache.removeView  = (RelativeLayout)view.findViewById(R.id.rl_child_topic_item);
		cache.topic_image = (NetworkImageView)view.findViewById(R.id.book_topic_image);
		cache.topic_name = (TextView)view.findViewById(R.id.book_topic_name);
		cache.topic_num = (TextView)view.findViewById(R.id.book_topic_num);
		cache.topic_unread_tip = (TextView)view.findViewById(R.id.book_topic_unread_tip);
		
		cache.topic_image.setDefaultImageResId(R.drawable.bg_default_cover);
		cache.topic_image.setErrorImageResId(R.drawable.bg_default_cover_fail);
		return view;
	}
	
	public void setChildAdapterData(int group_position, View view,ViewCache cache) {
		
		TopicGroupItem topic = topic_list.get(group_position);
		AppLog.d(TAG, topic_list.toString());
		AppLog.d(TAG, topic.topic_title);
		
		// Badge rules: 1 to 9 use the round background with no padding, 10 and above use the wide
		// background with side padding, and above 99 the text is capped, so 150 shows 99+.
		if (topic.topic_update_num>0) {
			cache.topic_unread_tip.setVisibility(View.VISIBLE);
			if (topic.topic_update_num > 9) {
				cache.topic_unread_tip.setBackgroundResource(R.drawable.tips_newmsg_nums);
				cache.topic_unread_tip.setPadding(padding, 0, padding, 0);
			}else {
				cache.topic_unread_tip.setBackgroundResource(R.drawable.remind_bg);
				cache.topic_unread_tip.setPadding(0, 0, 0, 0);
			}
			if (topic.topic_update_num > 99) {
				cache.topic_unread_tip.setText("99+");
			}else {
				cache.topic_unread_tip.setText(String.valueOf(topic.topic_update_num));
			}
		} else {
			// A count of zero or less hides the badge.
			cache.topic_unread_tip.setVisibility(View.GONE);
		}
		cache.topic_name.setText(topic.topic_title);
		// Counts above 99999 show the fixed 10万+ label, so 100000 shows (10万+) while 99999 still
		// shows (99999).
		if (topic.topic_num> 99999) {
			cache.topic_num.setText("(10万+)");
		}else {
			cache.topic_num.setText("("+topic.topic_num+")");
		}
		cache.topic_image.setImageUrl(topic.topic_img_url, ImageCacheManager.getInstance().getImageLoader());
	}
	
	/**
	 * Row view holder stored as the tag of each inflated row.
	 */
	class ViewCache {
		RelativeLayout  removeView;
		NetworkImageView topic_image;
		TextView topic_name;
		TextView topic_num;
		TextView topic_unread_tip;
	}

}
