/*
 * Lists TopicComment items, each row showing the topic group cover, the logged-in user's avatar
 * and nickname from LoginUtils, the comment text, the topic title, the post count and the relative
 * time. Two click targets open ActTopicDetails. Tapping the topic title sends a new Topic carrying
 * the comment's topic id and group name, with "from" set to "topic". Tapping elsewhere on the row
 * sends the whole TopicComment, with "from" set to "topicComment".
 */
package com.veltazo.reader.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.veltazo.reader.activity.topic.ActTopicDetails;
import com.veltazo.reader.bean.Topic;
import com.veltazo.reader.bean.TopicComment;
import com.veltazo.reader.imagecache.ImageCacheManager;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.LoginUtils;
import com.veltazo.reader.util.Tools;
import com.pelretor.book.R;

import java.util.ArrayList;

public class AdpTopicComment extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, so getCount and getItem always read the caller's current list.
	 */
	private ArrayList<TopicComment> topicComments;
	private LoginUtils loginUtils;
	public AdpTopicComment(Context context,ArrayList<TopicComment> topicComments, LoginUtils loginUtils){
		this.context = context;
		this.topicComments = topicComments;
		this.loginUtils = loginUtils;
	}
	@Override
	public int getCount() {
		return topicComments.size();
	}

	@Override
	public Object getItem(int position) {
		return topicComments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Final so the click listeners created below can capture the comment for this position.
		final TopicComment topicComment = topicComments.get(position);
		if(convertView ==null){
			convertView = View.inflate(context, R.layout.topic_comment_item, null);
			vh = new ViewHolder();
			vh.iv_avatar = (ImageView)convertView.findViewById(R.id.iv_avatar);
			vh.niv_book = (NetworkImageView)convertView.findViewById(R.id.niv_book);
			vh.tv_book_name = (TextView)convertView.findViewById(R.id.tv_book_name);
			vh.tv_topic_content = (TextView)convertView.findViewById(R.id.tv_topic_content);
			vh.tv_count = (TextView)convertView.findViewById(R.id.tv_count);
			vh.tv_name = (TextView)convertView.findViewById(R.id.tv_name);
			vh.tv_time = (TextView)convertView.findViewById(R.id.tv_time);
			vh.tv_topic_comment = (TextView)convertView.findViewById(R.id.tv_topic_comment);
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder)convertView.getTag();
		}
		// The default cover shows while loading and the error cover on failure. The image comes
		// through the shared ImageLoader.
		vh.niv_book.setDefaultImageResId(R.drawable.bg_default_cover);
		vh.niv_book.setErrorImageResId(R.drawable.bg_default_cover_fail);
		vh.niv_book.setImageUrl(topicComment.topic_group_image, ImageCacheManager.getInstance().getImageLoader());
		// The avatar and nickname are those of the logged-in user from LoginUtils, the same on
		// every row.
		loginUtils.initAvatar(vh.iv_avatar);
		vh.tv_book_name.setText(topicComment.topic_group_name);
		vh.tv_count.setText(topicComment.post_num + "");
		vh.tv_topic_comment.setText(topicComment.post_content);
		vh.tv_name.setText(loginUtils.getNickname());
		vh.tv_time.setText(Tools.compareTime(EasouUtil.formatter, topicComment.create_time));
		vh.tv_topic_content.setText(topicComment.topic_title);
		
		// Listeners are replaced on every bind, so a recycled row always opens the comment now at
		// this position. The title has its own listener, so clicks on it take the topic path
		// instead of the row's comment path.
		vh.tv_topic_content.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only topic_id and topic_group_name are copied into the fresh Topic. Its other
				// fields keep their defaults, so the details screen must rely on those two for
				// this path.
				Topic topic = new Topic();
				topic.topic_id = topicComment.topic_id;
				topic.topic_group_name = topicComment.topic_group_name;
				Intent intent = new Intent(context,ActTopicDetails.class);
				// putExtra accepts the Topic only as a Serializable or Parcelable value, and the
				// TopicComment below is passed the same way.
				intent.putExtra("topic", topic);
				intent.putExtra("from", "topic");
				context.startActivity(intent);
			}
		});
		// The whole row opens the details screen with the full TopicComment, and "from" tells the
		// screen which extra to read.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,ActTopicDetails.class);
				intent.putExtra("topicComment", topicComment);
				intent.putExtra("from", "topicComment");
				context.startActivity(intent);
			}
		});
		return convertView;
	}
	static class ViewHolder{
		NetworkImageView niv_book;
		TextView tv_book_name,tv_topic_content,tv_count,tv_name,tv_time,tv_topic_comment;
		ImageView iv_avatar;
	}
}
