/*
 * Shows the Topic rows of a topic circle with title, content, author nickname, relative publish
 * time, post count and a rounded avatar fetched through Volley's ImageLoader. A row can be
 * recycled while its avatar request is still pending. To handle this, the ViewHolder records which
 * URL the row currently wants, and both callbacks ignore any result whose URL no longer matches,
 * so a late image never lands on a row now showing another topic.
 */
package com.veltazo.reader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.veltazo.reader.bean.Topic;
import com.veltazo.reader.imagecache.ImageCacheManager;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.ImageHelper;
import com.veltazo.reader.util.Tools;
import com.pelretor.book.R;

import java.util.List;

public class AdpTopicCircle extends BaseAdapter {
	private Context context;
	private List<Topic> topics;
	
	public AdpTopicCircle(Context context, List<Topic> topics) {
		this.context = context;
		this.topics = topics;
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
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.topiccircle_item,
					null);
			vh = new ViewHolder();
			vh.topic_content = (TextView) convertView
					.findViewById(R.id.topic_content);
			vh.topic_title = (TextView) convertView
					.findViewById(R.id.topic_title);
			vh.topic_nickname = (TextView) convertView
					.findViewById(R.id.topic_nickname);
			vh.topic_feedback = (TextView) convertView
					.findViewById(R.id.topic_feedback);
			vh.topic_publish_time = (TextView) convertView
					.findViewById(R.id.topic_publish_time);
			vh.topic_user_image = (ImageView) convertView
					.findViewById(R.id.topic_user_image);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		final View view = convertView;
		vh.topic_title.setText(topic.title);
		vh.topic_content.setText(topic.content);
		vh.topic_publish_time.setText(Tools.compareTime(EasouUtil.formatter,topic.create_time));
		vh.topic_nickname.setText(topic.nickname);
		// The default avatar is set first, so a recycled row never keeps the previous user's
		// picture while loading or when there is no URL.
		vh.topic_user_image.setImageResource(R.drawable.user_defaut);
		// The URL this row wants now, which the callbacks compare against before touching the
		// image.
		vh.user_image_url = topic.user_image_url;
		// Final copies let the anonymous listener capture the holder, the requested URL and the
		// row view.
		final ViewHolder holder = vh;
		final String imageUrl = topic.user_image_url;
		// With a null or empty URL no request is made and the default avatar stays.
		if(!TextUtils.isEmpty(topic.user_image_url)){

			// Volley's ImageLoader.get can call onResponse at once with isImmediate true, either
			// with a cached bitmap or with a null bitmap while the network load runs. That later
			// delivery calls onResponse again.
			ImageCacheManager.getInstance()
					.getImageLoader()
					.get(topic.user_image_url, new ImageLoader.ImageListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// A stale result for a URL this row no longer shows is dropped.
							if (!TextUtils.equals(imageUrl, holder.user_image_url)) {
								return;
							}
							ImageView image = (ImageView)view.findViewById(R.id.topic_user_image);
							image.setImageResource(R.drawable.user_defaut);
						}

						@Override
						public void onResponse(ImageLoader.ImageContainer response,
								boolean isImmediate) {
							if (!TextUtils.equals(imageUrl, holder.user_image_url)) {
								return;
							}
							ImageView image = (ImageView)view.findViewById(R.id.topic_user_image);
							if (response == null){
								image.setImageResource(R.drawable.user_defaut);
								return;
							}
							// A null bitmap, as in an immediate callback before the download ends,
							// keeps the default avatar instead of clearing the image.
							Bitmap respBitmap = response.getBitmap();
							if(respBitmap != null){
								// The bitmap is passed through ImageHelper.getRoundedCornerBitmap
								// before display.
								image.setImageBitmap(ImageHelper.getRoundedCornerBitmap(respBitmap,90));
							}else{
								image.setImageResource(R.drawable.user_defaut);
							}
						}
					});
		
		}
		vh.topic_feedback.setText(topic.post_num+"");
		return convertView;
	}

	/**
	 * Besides the child views, it records the avatar URL last bound to the row, which is the key
	 * for the stale-response check.
	 */
	static class ViewHolder {
		TextView topic_title, topic_content, topic_nickname, topic_feedback,
				topic_publish_time;
		ImageView topic_user_image;
		String user_image_url;
	}
}
