/*
 * Shows the post list of one topic in a cached view. It loads the first page once per fragment
 * instance through a LoadingPage, and the base class's uiHandler handles both the success and the
 * retry messages. Locally stored replies are then merged into the matching posts. Reply taps from
 * the adapter are forwarded to the host activity, which opens the reply fragment.
 */
package com.veltazo.reader.fragment;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.veltazo.reader.adapter.AdpTopicDetails;
import com.veltazo.reader.bean.TopicDetailsComm;
import com.veltazo.reader.bean.TopicReplayItem;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.fragmentbase.FragmentTopicDetailBase;
import com.veltazo.reader.view.LoadingPage;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Post list of one topic. The base class is built with TOPIC, while FragmentTopicReplay passes REPLY.
 */
public class FragmentTopicDetail extends FragmentTopicDetailBase implements AdpTopicDetails.AdapterInternalListener {

	private View view;
	private final String TAG = "TopicDetailFragment";
    /**
     * Set to false after the first load, so returning to this fragment does not fetch the post
     * list again.
     */
    private boolean needReload = true;
    private AdpTopicDetails topicAdapter;
	
	public FragmentTopicDetail() {
		super(TOPIC);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept and reused on later calls. A reused view may still sit in its
		// old container, which is emptied first, because adding a view that already has a parent
		// throws IllegalStateException.
		if (view == null) {
			view = inflater.inflate(R.layout.topic_detail_fragment, container,false);
			initView();
			initListener();
		}
		activity.setDetailState(true);
		ViewGroup p = (ViewGroup) view.getParent();
        if (p != null) {
        	p.removeAllViews();
        }
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();
	}

	@Override
	protected void initView() {
		super.initView();
		
		topic_listview = (ListView) view.findViewById(R.id.toppic_listView);
		topicAdapter = new AdpTopicDetails(activity, arrayList);
		
		replay_edit = (EditText) view.findViewById(R.id.topic_replay_edit);
		replay_btn = (Button) view.findViewById(R.id.topic_replay_btn);

		setLisView(topicAdapter);
		
	}


	@Override
	protected void initData() {
		super.initData();
		
		if(needReload){
			needReload = false;			
			// The loading page is placed in the activity's topic_details_contain container, not in
			// this fragment's own view.
			LoadingPage pager = new LoadingPage(activity, (ViewGroup)activity.findViewById(R.id.topic_details_contain));
			pager.loading(new Callable<Void>() {
				
				@Override
				public Void call() throws Exception {
					// Fetches a 20-post window from position. Message what GET_LIST_FIRST_SUCCESS with obj NEXT is
					// handed to the base class's uiHandler.
					postResult = DataService.getTopicPostList(String.valueOf(request_id),position,PAGE_SIZE);
					uiHandler.obtainMessage(GET_LIST_FIRST_SUCCESS, NEXT).sendToTarget();
					return null;
				}
			});
			loadingError(pager);
		}
		// This runs on every initData call, even when no reload happens, so replies stored by the
		// activity since the last visit are merged.
		freshFromReplay();
	}
	
	// Attach locally stored replies to the posts they answer
	private void freshFromReplay() {
		// For each stored reply, the inner loop finds the first post whose post_id equals
		// reply_post_id, adds the reply to it and raises its count. For example, a reply to post
		// 42 turns post 42's reply_post_num from 3 into 4. A reply whose post is not in the list
		// is skipped.
		ArrayList<TopicReplayItem> list = activity.getTopicReplayItemList();
		int s,s1;
		TopicDetailsComm item;
		TopicReplayItem item1;
		if(list != null){
			s = list.size();
			for(int i= 0;i<s;i++){
				item1 = list.get(i);
				s1 = arrayList.size();
				for(int j = 0;j< s1;j++){
					item = (TopicDetailsComm) arrayList.get(j);
					if(item1.reply_post_id == item.post_id){
						item.reply_post_num++;
						item.replays.add(item1);
						break;
					}
				}
			}
			// The adapter only exists after initView. When the activity holds no reply list,
			// nothing is changed and no refresh happens.
			if (topicAdapter != null) {
				topicAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void initListener() {
		super.initListener();
		// Registers this fragment for the adapter's reply taps, which are handled by the two
		// onClick methods below.
		topicAdapter.setAdapterInternalListener(this);
	}
	
	private void loadingError(LoadingPage pager){
		pager.setErrorAction(new Runnable() {
			
			@Override
			public void run() {							//点击刷新重新加载
					// Retry from the error page: what GET_LIST_ERROR with obj NEXT goes to the base class's
					// uiHandler.
					Message m = uiHandler.obtainMessage();
					m.what = GET_LIST_ERROR;
					m.obj = NEXT;
					m.sendToTarget();
			}
		});
	}

	@Override
	protected void setTopicDetailData() {
	}

	@Override
	protected void setTextToEditView(String name) {
	}

	@Override
	public void onClickReplay(TopicDetailsComm topicDetailsComm,
			boolean needCleanEditText) {
		// Opens the reply fragment for a whole post. The flag tells it whether to clear the edit
		// text.
		activity.openRplayFragment(topicDetailsComm, needCleanEditText);
	}

	@Override
	public void onClickReplayToPerson(TopicDetailsComm topicDetailsReply,
			String personName) {
		// Opens the reply fragment aimed at one person in a post's reply thread, so that name can
		// be prefilled there.
		activity.openRplayFragment(topicDetailsReply, personName);
		
	}

}
