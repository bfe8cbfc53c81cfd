/*
 * Shows one topic thread in a single fragment container, switching between a detail fragment and a
 * reply fragment. onCreate reads the extras first: the "from" extra decides whether a Topic or a
 * TopicComment is used, and the comment's type picks the first fragment. Fragments call
 * openRplayFragment to put the reply view on the back stack and setDetailState to record which
 * view is showing. The back button uses that state to either finish or pop back to the detail
 * view.
 */
package com.veltazo.reader.activity.topic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veltazo.reader.activity.ActivityFrame;
import com.veltazo.reader.bean.Topic;
import com.veltazo.reader.bean.TopicComment;
import com.veltazo.reader.bean.TopicDetailsComm;
import com.veltazo.reader.bean.TopicReplayItem;
import com.veltazo.reader.fragment.FragmentTopicDetail;
import com.veltazo.reader.fragment.FragmentTopicReplay;
import com.pelretor.book.R;

import java.util.ArrayList;

public class ActTopicDetails extends ActivityFrame implements View.OnClickListener {

	private Button topic_detail_back;
	private FragmentTopicDetail detailFragment;
	private FragmentTopicReplay replayFragment;

	private Topic topic;
	private TopicComment topicComment;
	private String topic_group_name; // 讨论区名称

	private FragmentManager manager;
	private FragmentTransaction transaction;
	private TextView topic_detail_bookname;
	private ArrayList<TopicReplayItem> replays;
	/**
	 * True while the detail view is shown. The back button finishes the activity only in this
	 * state.
	 */
	private boolean detailState = true;
	/**
	 * Defaults to FOLLOW_TYPE; only a topicComment extra can change it.
	 */
	private int type = 1;

	private static final int FOLLOW_TYPE = 1;
	private static final int REPLY_TYPE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = getSupportFragmentManager();
		setContentView(R.layout.topic_details);
		// Must run before initPage, which reads type, topic and topicComment.
		getIntentData();
		initPage(type);
		initView();
		initListener();
	}

	/**
	 * The reply list is only stored here; this class never reads it itself.
	 */
	public ArrayList<TopicReplayItem> getTopicReplayItemList() {
		return replays;
	}

	public void setTopicReplayItemList(ArrayList<TopicReplayItem> topicReplayItem) {
		replays = topicReplayItem;
	}

	private void initPage(int type) {
		transaction = manager.beginTransaction();
		switch (type) {
		case FOLLOW_TYPE:
			detailFragment = new FragmentTopicDetail();
			// Without a Topic the data comes from the comment, whose position is passed minus one.
			// Example: position 3 gives 2, and a Topic start always passes 0.
			if (topic == null) {
				detailFragment.setTopicData(topicComment.topic_id,
						topicComment.position - 1);
			} else {
				detailFragment.setTopicData(topic.topic_id, 0);
			}
			transaction.replace(R.id.topic_replay_containt, detailFragment);
			break;
		case REPLY_TYPE:
			replayFragment = new FragmentTopicReplay();
			replayFragment.setTopicData(topicComment.post_id,
					topicComment.position - 1, "", false);
			transaction.replace(R.id.topic_replay_containt, replayFragment);
			break;
		}
		transaction.commit();
		// Runs the replace at once instead of leaving it queued.
		manager.executePendingTransactions();
	}

	private void initView() {
		topic_detail_back = (Button) findViewById(R.id.topic_detail_back);
		topic_detail_bookname = (TextView) findViewById(R.id.topic_detail_bookname);
		setTitleText(topic_group_name);
	}

	private void initListener() {
		topic_detail_back.setOnClickListener(this);
	}

	public void getIntentData() {
		Intent intent = getIntent();
		// Starts as empty so that setTitleText leaves the title untouched when no group name
		// arrives.
		topic_group_name = "";
		if (intent != null && intent.hasExtra("from")) {
			if (intent.getStringExtra("from").equals("topicComment")) {
				topicComment = (TopicComment) intent
						.getSerializableExtra("topicComment");
				topic_group_name = topicComment.topic_group_name;
				type = topicComment.type;
			} else if (intent.getStringExtra("from").equals("topic")) {
				topic = (Topic) intent.getSerializableExtra("topic");
				topic_group_name = topic.topic_group_name;
			}
		}
	}

	private void setTitleText(String topic_group_name) {
		if (!TextUtils.isEmpty(topic_group_name)) {
			topic_detail_bookname.setText(topic_group_name);
		}
	}

	public void openRplayFragment(TopicDetailsComm item, boolean isShowKeyword) {
		openRplayFragment(item, "", isShowKeyword);
	}

	public void openRplayFragment(TopicDetailsComm item, String nickName) {
		openRplayFragment(item, nickName, true);
	}

	public void openRplayFragment(TopicDetailsComm item, String nickName,
			boolean isShowKeyword) {
		// A post id of 0 cannot be replied to, so only a toast is shown.
		if (item.post_id == 0) {
			showToastShort(R.string.replay_cannot);
		} else {
			setDetailState(false);
			// Reuses the existing reply fragment and only updates its data.
			if (replayFragment == null)
				replayFragment = new FragmentTopicReplay();
			replayFragment.setTopicData(item.post_id, 0, nickName,
					isShowKeyword);
			// Pops the previous back stack entry before adding the new one, so repeated replies do
			// not pile up entries.
			manager.popBackStack();
			transaction = manager.beginTransaction();
			transaction.replace(R.id.topic_replay_containt, replayFragment);
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	public void setDetailState(boolean isDetail) {
		detailState = isDetail;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.topic_detail_back:
			if (detailState)
				this.finish();
			else {
				// In the reply view, back hides the keyboard and pops to the detail view instead
				// of finishing.
				replayFragment.hideKeyBoard();
				manager.popBackStack();
			}
			break;
		}
	}

}
