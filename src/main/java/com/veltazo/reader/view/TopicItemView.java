/*
 * Renders discussion topics as rows. setTopicViewData clears a parent container and fills it with
 * up to two new TopicItemView rows, one for each leading TopicItems entry. Each row is built
 * through setTopicItems and filled by setDatas. Every row inflates its own layout and keeps
 * references to its child views, so setDatas works only on rows made by a constructor that calls
 * initView. A row's avatar is fetched through the shared Volley ImageLoader and set from the
 * listener callbacks.
 */
package com.veltazo.reader.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.veltazo.reader.bean.TopicItems;
import com.veltazo.reader.imagecache.ImageCacheManager;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.ImageHelper;
import com.veltazo.reader.util.Tools;
import com.pelretor.book.R;

import java.util.ArrayList;

public class TopicItemView extends RelativeLayout {
	private TextView tv_title_topic;
	private TextView tv_content_topic;
	private ImageView iv_user_topic;
	private TextView tv_user_name_topic;
	private TextView tv_topic_time;
	private TextView tv_reply_mun;
	public View topicView;
	Context context;
	public int all_datas;
	private ImageView iv_divider_line;

	/**
	 * Skips initView, so the view fields stay null and setDatas cannot be used on this instance.
	 * setTopicViewData still works because it builds fresh rows from context alone. The boolean is
	 * not read.
	 */
	public TopicItemView(Context context, boolean isOurBook) {
		super(context);
		this.context = context;
	}

	public TopicItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context);
	}

	public TopicItemView(Context context) {
		super(context);
		this.context = context;
		initView(context);
	}

	protected View initView(Context context) {
		// Passing this as root attaches the layout to this row, and inflate then returns the root,
		// so topicView is this row itself.
		topicView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_booktopic_item_view, this);
		tv_title_topic = (TextView) topicView.findViewById(R.id.tv_title_topic_item_view);
		tv_content_topic = (TextView) topicView.findViewById(R.id.tv_content_topic_item_view);
		iv_user_topic = (ImageView) topicView.findViewById(R.id.iv_user_topic_item_view);
		tv_user_name_topic = (TextView) topicView.findViewById(R.id.tv_username_topic_item_view);
		tv_topic_time = (TextView) topicView.findViewById(R.id.tv_time_topic_item_view);
		tv_reply_mun = (TextView) topicView.findViewById(R.id.tv_reply_mun_topic_item_view);
		iv_divider_line = (ImageView) topicView.findViewById(R.id.iv_divider_line);
		return topicView;

	}

	/**
	 * Only the first two entries are shown: five topics give two rows and one topic gives one.
	 * Each entry must be a TopicItems or the cast throws. Null or empty data leaves the parent
	 * empty, and all is not read.
	 */
	public void setTopicViewData(ViewGroup parent, ArrayList<?> datas, int all) {
		parent.removeAllViews();
		if (datas != null) {
			if (datas.size() > 0) {
				int size = datas.size();
				TopicItems topic;
				if (size > 0) {
					topic = (TopicItems) datas.get(0);
					setTopicItems(parent, topic);
				}
				if (size > 1) {
					topic = (TopicItems) datas.get(1);
					setTopicItems(parent, topic);
					// This runs only with two entries and hides the divider of the second row, so
					// no line trails the last item. With a single entry its divider stays visible.
					if (parent.getChildCount() > 0) {
						parent.getChildAt(parent.getChildCount() - 1).findViewById(R.id.iv_divider_line).setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * A null topic adds no row, so the row count can be lower than the entry count.
	 */
	protected void setTopicItems(ViewGroup parent, TopicItems topic) {
		if (topic != null) {
			TopicItemView view = new TopicItemView(context);
			parent.addView(view);
			view.setDatas(topic);
		}
	}

	protected void setDatas(TopicItems topic) {
		tv_title_topic.setText(topic.title);
		tv_user_name_topic.setText(topic.nickname);
		tv_content_topic.setText(topic.content);
		tv_topic_time.setText(Tools.compareTime(EasouUtil.formatter, topic.create_time));
		// post_num is turned into text explicitly because setText with an int would be read as a
		// string resource id.
		tv_reply_mun.setText(String.valueOf(topic.post_num));
		// 用户头像加载
		ImageCacheManager.getInstance().getImageLoader().get(topic.user_image_url, new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError paramVolleyError) {
				iv_user_topic.setImageResource(R.drawable.user_defaut);
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean paramBoolean) {
				if (response != null) {
					Bitmap respBitmap = response.getBitmap();
					if (respBitmap != null) {
						// The loaded avatar is passed through ImageHelper.getRoundedCornerBitmap
						// with 90 as its second argument rather than shown as the raw bitmap.
						iv_user_topic.setImageBitmap(ImageHelper.getRoundedCornerBitmap(respBitmap, 90));
					} else {
						iv_user_topic.setImageResource(R.drawable.user_defaut);
					}
				} else {
					iv_user_topic.setImageResource(R.drawable.user_defaut);
				}
			}
		});
	}

}
