package com.veltazo.reader.fragment;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.veltazo.reader.activity.topic.ActTopicDetails;
import com.veltazo.reader.adapter.AdpTopic;
import com.veltazo.reader.bean.Topic;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.util.SharedPreferencesUtils;
import com.pelretor.book.R;

import java.util.ArrayList;

/**
 * The user centre's "my topics" tab: the topics the signed-in user started
 * (DataService.getUserTopics), page by page as the list is scrolled to its end. A topic's badge
 * counts the replies not yet seen; opening the topic (ActTopicDetails) marks them seen by storing
 * the reply count under the topic id, which is what the badge is counted against.
 */
public class FragmentUserTopic extends FragmentUserList<Topic> implements AdapterView.OnItemClickListener {

	private SharedPreferencesUtils spUtils;

	public FragmentUserTopic() {
		super(R.layout.fragment_user_topic, R.id.lv_topic, R.string.user_center_no_more_topics);
	}

	public static FragmentUserTopic newInstance() {
		return new FragmentUserTopic();
	}

	@Override
	protected BaseAdapter createAdapter(Activity activity, ListView listView) {
		spUtils = new SharedPreferencesUtils(PreferenceManager.getDefaultSharedPreferences(activity));
		listView.setOnItemClickListener(this);
		return new AdpTopic(activity, items, loginUtils);
	}

	@Override
	protected ArrayList<Topic> fetchPage(int page, int pageSize) throws Exception {
		return DataService.getUserTopics(loginUtils.getSessionId(), page, pageSize, spUtils);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Topic topic = items.get(position);
		spUtils.putInt(topic.topic_id + "", topic.post_num - 1);
		topic.increment = 0;
		adapter.notifyDataSetChanged();
		Intent intent = new Intent(getActivity(), ActTopicDetails.class);
		intent.putExtra("topic", topic);
		intent.putExtra("from", "topic");
		startActivity(intent);
	}
}
