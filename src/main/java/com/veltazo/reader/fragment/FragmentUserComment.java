package com.veltazo.reader.fragment;

import android.app.Activity;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.veltazo.reader.adapter.AdpTopicComment;
import com.veltazo.reader.bean.TopicComment;
import com.veltazo.reader.data.DataService;
import com.pelretor.book.R;

import java.util.ArrayList;

/**
 * The user centre's "my comments" tab: the user's posts and replies in topics
 * (DataService.getUserTopicComments), page by page as the list is scrolled to its end. A row opens
 * its topic or its post itself (AdpTopicComment).
 */
public class FragmentUserComment extends FragmentUserList<TopicComment> {

	public FragmentUserComment() {
		super(R.layout.fragment_user_comment, R.id.lv_comment, R.string.user_center_no_more_topic_comments);
	}

	public static FragmentUserComment newInstance() {
		return new FragmentUserComment();
	}

	@Override
	protected BaseAdapter createAdapter(Activity activity, ListView listView) {
		return new AdpTopicComment(activity, items, loginUtils);
	}

	@Override
	protected ArrayList<TopicComment> fetchPage(int page, int pageSize) throws Exception {
		return DataService.getUserTopicComments(loginUtils.getSessionId(), page, pageSize);
	}
}
