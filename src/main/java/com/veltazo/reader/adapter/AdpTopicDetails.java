/*
 * Builds the rows of a topic's comment thread. Each row shows the commenter's avatar, name, time,
 * floor label and text, plus up to two reply previews and a "more" entry. getView reuses rows
 * through a ViewCache stored as the row's tag. initCacheView looks up the views and installs most
 * click handlers once per inflated row, and initData rebinds the data on every call. initData also
 * puts the current comment on the clickable views' tags so those shared handlers act on the right
 * item. Clicks go to the AdapterInternalListener given to setAdapterInternalListener; until one is
 * set, clicks do nothing.
 */
package com.veltazo.reader.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.veltazo.reader.bean.TopicDetailsComm;
import com.veltazo.reader.bean.TopicReplayItem;
import com.veltazo.reader.imagecache.ImageCacheManager;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.Tools;
import com.veltazo.reader.view.CircularImage;
import com.pelretor.book.R;

import java.util.ArrayList;

/**
 * Each element of details is one comment, and its position field is the floor number shown on the
 * row.
 */
public class AdpTopicDetails extends BaseAdapter {
	private Context mContext;
	private ArrayList<TopicDetailsComm> details;
	private LayoutInflater inflater;
	private int color;
	/**
	 * Text color of the floor label on floor 1 (white); other_floor holds the color used on every
	 * other floor.
	 */
	private int first_floor;
	private int other_floor;
	/**
	 * Format string filled with the number of replies that are not previewed, e.g. 5 replies gives
	 * 5 - 2 = 3.
	 */
	private String moreFormat;

	public AdpTopicDetails(Context context,
			ArrayList<TopicDetailsComm> details) {
		this.details = details;
		this.mContext = context;
		color = context.getResources().getColor(R.color.topic_replay);
		first_floor = context.getResources().getColor(R.color.white);
		other_floor = context.getResources().getColor(R.color.topic_time);
		inflater = LayoutInflater.from(context);
		moreFormat = context.getResources().getString(R.string.topic_more_text);
	}

	@Override
	public int getCount() {
		return details.size();
	}

	@Override
	public Object getItem(int position) {
		return details.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is simply the list index, so ids change if the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A new row is only inflated when there is no recycled view; a recycled row already
		// carries its ViewCache as its tag from initCacheView.
		final ViewCache cache;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.topic_detail_item, null);
			cache = new ViewCache();
			initCacheView(cache, convertView);
		} else {
			cache = (ViewCache) convertView.getTag();
		}
		final TopicDetailsComm comm = details.get(position);

		// Data is bound before the floor styling below, and both must run on every call because a
		// recycled row keeps the visibility and colors of whatever comment it showed last.
		initData(cache, comm);
		// 处理背景色
		if (comm.position == 1) {
			// 设置每条评论下面的回复框不显示
			cache.replay.setVisibility(View.GONE);
			// Floor 1 hides the reply button and gets the first-floor colors; every other floor
			// shows the button, so both branches must set all three properties.
			cache.floor.setTextColor(first_floor);
			cache.floor.setBackgroundResource(R.drawable.firstfloor_bg);
		} else {
			cache.replay.setVisibility(View.VISIBLE);
			cache.floor.setTextColor(other_floor);
			cache.floor.setBackgroundResource(R.drawable.floor_bg);
		}
		return convertView;
	}

	/**
	 * Fills one reply preview; the time is rendered by Tools.compareTime using
	 * EasouUtil.formatter, the same way as the comment's own time.
	 */
	private void setReplayContent(TextView text, TextView name, TextView time,
			String content, String nick, long creat_time) {

		text.setText(content);

		name.setText(nick);
		time.setText(Tools.compareTime(EasouUtil.formatter, creat_time));

	}

	/**
	 * Runs once per inflated row. The listeners here outlive any single comment, so they read the
	 * comment from the clicked view's tag, which initData refreshes on each bind.
	 */
	private void initCacheView(final ViewCache cache, View convertView) {

		cache.name = (TextView) convertView.findViewById(R.id.topic_comm_name);
		cache.head = (CircularImage) convertView
				.findViewById(R.id.topic_comm_head);
		cache.time = (TextView) convertView.findViewById(R.id.topic_comm_time);
		cache.content = (TextView) convertView
				.findViewById(R.id.topic_comm_content);
		cache.floor = (TextView) convertView
				.findViewById(R.id.topic_comm_floor);
		cache.replay = (TextView) convertView
				.findViewById(R.id.topic_comm_replay);
		// 评论下面的两个评论等内容
		cache.topic_replay_content1 = (TextView) convertView
				.findViewById(R.id.topic_replay_content);
		cache.topic_replay_time1 = (TextView) convertView
				.findViewById(R.id.topic_replay_time);
		cache.topic_replay_username1 = (TextView) convertView
				.findViewById(R.id.topic_replay_username);
		cache.topic_replay_content2 = (TextView) convertView
				.findViewById(R.id.topic_replay_content2);
		cache.topic_replay_time2 = (TextView) convertView
				.findViewById(R.id.topic_replay_time2);
		cache.topic_replay_username2 = (TextView) convertView
				.findViewById(R.id.topic_replay_username2);
		cache.topic_replay_more = (TextView) convertView
				.findViewById(R.id.topic_replay_more);
		cache.topic_replay_layout = (LinearLayout) convertView
				.findViewById(R.id.topic_replay_layout);
		cache.topic_replay_item1 = convertView
				.findViewById(R.id.topic_replay_item1);
		cache.topic_replay_item2 = convertView
				.findViewById(R.id.topic_replay_item2);
		cache.topic_detail_item_contain = convertView
				.findViewById(R.id.topic_detail_item_contain);
		cache.topic_replay_more_con = convertView
				.findViewById(R.id.topic_replay_more_con);
		cache.topic_replay_item_line = convertView
				.findViewById(R.id.topic_replay_item_line);

		// Storing the cache as the tag is what lets getView recover these views when the row is
		// recycled.
		convertView.setTag(cache);
		// 设置评论的回复点击事件
		cache.replay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The reply button opens a reply to the comment itself, hence isPost true.
				if (internalListener != null) {
					internalListener.onClickReplay((TopicDetailsComm) v
							.getTag(), true);
				}
			}
		});

		cache.topic_replay_item1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (internalListener != null) {
					// The first preview item replies to the first reply's author; the nickname
					// falls back to an empty string if the comment has no replies.
					TopicDetailsComm comm = (TopicDetailsComm) v.getTag();
					String nick_name = "";
					if (comm != null && comm.replays != null
							&& comm.replays.size() > 0) {
						// Index 0 matches the reply shown in the first preview slot; the second
						// handler uses index 1 for the second slot.
						nick_name = comm.replays.get(0).nickname;
					}
					internalListener.onClickReplayToPerson(
							(TopicDetailsComm) v.getTag(), nick_name);
				}
			}
		});

		cache.topic_replay_item2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (internalListener != null) {
					TopicDetailsComm comm = (TopicDetailsComm) v.getTag();
					String nick_name = "";
					if (comm != null && comm.replays != null
							&& comm.replays.size() > 1) {
						nick_name = comm.replays.get(1).nickname;
					}
					internalListener.onClickReplayToPerson(
							(TopicDetailsComm) v.getTag(), nick_name);
				}
			}
		});

		cache.topic_replay_more_con.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The "more replies" entry passes isPost false, matching the interface comment for
				// viewing more replies.
				if (internalListener != null) {
					internalListener.onClickReplay((TopicDetailsComm) v.getTag(),
							false);
				}
			}
		});

	}

	/**
	 * The tags must be set here on each bind, not in initCacheView, because the shared click
	 * handlers read them to know which comment was clicked.
	 */
	private void initData(final ViewCache cache, final TopicDetailsComm comm) {
		// 设置填充数据
		cache.replay.setTag(comm);
		cache.topic_replay_item1.setTag(comm);
		cache.topic_replay_item2.setTag(comm);
		cache.topic_replay_more_con.setTag(comm);

		final String headUrl = comm.user_image_url;
		// The URL tag marks which avatar this row currently wants. The async callbacks compare it
		// so that a late response for a recycled row's old comment does not overwrite the new
		// avatar.
		cache.head.setTag(headUrl);
		// The default image is set first so a recycled row never briefly shows the previous
		// commenter's avatar while loading, or when the URL is empty.
		cache.head.setImageResource(R.drawable.user_defaut);
		if (!TextUtils.isEmpty(headUrl)) {
			ImageCacheManager.getInstance().getImageLoader()
					.get(headUrl, new ImageLoader.ImageListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							if (!headUrl.equals(cache.head.getTag())) {
								return;
							}
							cache.head.setImageResource(R.drawable.user_defaut);

						}

						@Override
						public void onResponse(ImageLoader.ImageContainer response,
								boolean isImmediate) {
							if (!headUrl.equals(cache.head.getTag())) {
								return;
							}
							if (null != response) {
								Bitmap respBitmap = response.getBitmap();

								if (null != respBitmap) {
									cache.head.setImageBitmap(respBitmap);
								} else {
									cache.head
											.setImageResource(R.drawable.user_defaut);
								}
							} else {
								cache.head
										.setImageResource(R.drawable.user_defaut);
							}

						}
					});
		}
		cache.name.setText(comm.nickname);
		cache.content.setText(comm.content);
		cache.floor.setText(comm.position + "楼");
		cache.time.setText(Tools
				.compareTime(EasouUtil.formatter, comm.create_time));
		// 设置回复数目
		// 两条回复
		int reply_num = comm.reply_post_num;
		// Previews depend on both the reported count and the replies actually loaded. For example,
		// reply_num 5 with 2 replies shows both items and "more" with 3; reply_num 2 shows both
		// items without "more"; reply_num 3 with only 1 loaded reply shows just the first item.
		if (comm.replays != null) {
			if (reply_num > 0 && comm.replays.size() > 0) {

				cache.topic_replay_layout.setVisibility(View.VISIBLE);
				cache.topic_replay_item1.setVisibility(View.VISIBLE);
				TopicReplayItem replay = comm.replays.get(0);
				setReplayContent(cache.topic_replay_content1,
						cache.topic_replay_username1,
						cache.topic_replay_time1, replay.content,
						replay.nickname, replay.create_time);
				if (reply_num >= 2 && comm.replays.size() >= 2) {
					cache.topic_replay_item_line.setVisibility(View.VISIBLE);
					TopicReplayItem replay1 = comm.replays.get(1);
					cache.topic_replay_item2.setVisibility(View.VISIBLE);
					setReplayContent(cache.topic_replay_content2,
							cache.topic_replay_username2,
							cache.topic_replay_time2, replay1.content,
							replay1.nickname, replay1.create_time);

					if (reply_num > 2) {
						cache.topic_replay_more_con
								.setVisibility(View.VISIBLE);
						cache.topic_replay_more.setText(String.format(
								moreFormat, reply_num - 2));
					} else {
						cache.topic_replay_more_con.setVisibility(View.GONE);
					}

				} else {
					cache.topic_replay_item_line.setVisibility(View.GONE);
					cache.topic_replay_item2.setVisibility(View.GONE);
					cache.topic_replay_more_con.setVisibility(View.GONE);
				}
			} else {
				cache.topic_replay_more_con.setVisibility(View.GONE);
				cache.topic_replay_item1.setVisibility(View.GONE);
				cache.topic_replay_item2.setVisibility(View.GONE);
				cache.topic_replay_layout.setVisibility(View.GONE);
			}
		} else {
			// With no reply list, only the whole preview block is hidden; the inner items keep
			// their previous state, but hiding their container is enough.
			cache.topic_replay_layout.setVisibility(View.GONE);
		}
		// 设置每一项都能回复
		cache.topic_detail_item_contain.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (comm.position != 1) {
					if (internalListener != null) {
						internalListener.onClickReplay(comm, true);
					}
				}
			}
		});

	}

	/**
	 * Holds one row's view references so a recycled row skips the findViewById lookups; the
	 * numbered fields map to the first and second reply preview slots.
	 */
	class ViewCache {
		private TextView name;
		private TextView time;
		private TextView content;
		private CircularImage head;
		private TextView floor;
		private TextView replay;
		// 这是下面的回复
		private TextView topic_replay_content1;
		private TextView topic_replay_content2;
		private TextView topic_replay_time1;
		private TextView topic_replay_time2;
		private TextView topic_replay_username1;
		private TextView topic_replay_username2;
		private TextView topic_replay_more;
		private LinearLayout topic_replay_layout;
		private View topic_replay_item1;
		private View topic_replay_item2;
		private View topic_detail_item_contain;
		private View topic_replay_more_con;
		private View topic_replay_item_line;

	}

	private AdapterInternalListener internalListener;

	public void setAdapterInternalListener(
			AdapterInternalListener internalListener) {
		this.internalListener = internalListener;
	}

	public interface AdapterInternalListener {
		// 点回复的事件 如果 是点击评论要回复， 那么isPost 为true,如果点击某人回复或者回复更多，那么isPost为false;
		public void onClickReplay(TopicDetailsComm comm, boolean isPost);

		/**
		 * name is the nickname of the reply being answered, or an empty string when the preview
		 * slot has no matching reply.
		 */
		public void onClickReplayToPerson(TopicDetailsComm comm, String name);
	}
}
