/*
 * Shows Topic rows, each with the topic group's cover loaded over the network, the title, the
 * content, the post count, the relative creation time and an unread badge. The avatar and the
 * author name come from LoginUtils rather than from the Topic. Rows are recycled through a
 * ViewHolder kept in the view's tag. Each bind resets the cover image, the badge's padding, its
 * background and its visibility, so nothing carries over from the row's previous item.
 */
package com.veltazo.reader.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.veltazo.reader.bean.Topic;
import com.veltazo.reader.imagecache.ImageCacheManager;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.LoginUtils;
import com.veltazo.reader.util.Tools;
import com.pelretor.book.R;

import java.util.List;

public class AdpTopic extends BaseAdapter {
	private Context context;
	/**
	 * The list is held by reference, and getCount reads its size on each call, so edits show once
	 * the adapter is notified.
	 */
	private List<Topic> topics;
	private LoginUtils loginUtils;
	public AdpTopic(Context context,List<Topic> topics, LoginUtils loginUtils){
		this.context = context;
		this.topics = topics;
		this.loginUtils = loginUtils;
	}
	@Override
	public int getCount() {
		return topics.size();
	}

	@Override
	public Object getItem(int position) {
		return topics.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		Topic topic = topics.get(position);
		if(convertView ==null){
			convertView = View.inflate(context, R.layout.topic_item, null);
			vh = new ViewHolder();
			vh.iv_avatar = (ImageView)convertView.findViewById(R.id.iv_avatar);
			vh.niv_book = (NetworkImageView)convertView.findViewById(R.id.niv_book);
			vh.tv_book_name = (TextView)convertView.findViewById(R.id.tv_book_name);
			vh.tv_content = (TextView)convertView.findViewById(R.id.tv_content);
			vh.tv_count = (TextView)convertView.findViewById(R.id.tv_count);
			vh.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
			vh.tv_time = (TextView)convertView.findViewById(R.id.tv_time);
			vh.tv_title = (TextView)convertView.findViewById(R.id.tv_title);
			vh.tv_update_count = (TextView)convertView.findViewById(R.id.tv_update_count);
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder)convertView.getTag();
		}
		// Padding is cleared on every bind, before the badge background is chosen below.
		vh.tv_update_count.setPadding(0, 0, 0, 0);
		// The default cover shows while loading and the error cover shows if the load fails. The
		// request goes through the shared ImageLoader from ImageCacheManager.
		vh.niv_book.setDefaultImageResId(R.drawable.bg_default_cover);
		vh.niv_book.setErrorImageResId(R.drawable.bg_default_cover_fail);
		vh.niv_book.setImageUrl(topic.topic_group_image, ImageCacheManager.getInstance().getImageLoader());
		// The avatar and nickname come from the logged-in user held by LoginUtils, the same for
		// every row.
		loginUtils.initAvatar(vh.iv_avatar);
		vh.tv_book_name.setText(topic.topic_group_name);
		vh.tv_content.setText(topic.content);
		vh.tv_count.setText(topic.post_num + "");
		vh.tv_name.setText(loginUtils.getNickname());
		vh.tv_time.setText(Tools.compareTime(EasouUtil.formatter, topic.create_time));
		vh.tv_title.setText(topic.title);
		// Badge rules: 0 or less hides it. 5 uses remind_bg and shows "5". 42 uses
		// tips_newmsg_nums and shows "42". 150 uses tips_newmsg_nums and shows "99+".
		if(topic.increment>0){
			vh.tv_update_count.setVisibility(View.VISIBLE);
			if(topic.increment>9){
				vh.tv_update_count.setBackgroundResource(R.drawable.tips_newmsg_nums);
			}else{
				vh.tv_update_count.setBackgroundResource(R.drawable.remind_bg);
			}
			if(topic.increment>99){
				vh.tv_update_count.setText("99+");
			}else{
				// Concatenation makes the count text, since setText(int) would treat it as a
				// resource id.
				vh.tv_update_count.setText(""+topic.increment);
			}
		}else{
			vh.tv_update_count.setVisibility(View.GONE);
		}
		return convertView;
	}
	static class ViewHolder{
		NetworkImageView niv_book;
		TextView tv_name,tv_time,tv_book_name,tv_title,tv_content,tv_count,tv_update_count;
		ImageView iv_avatar;
	}
}
