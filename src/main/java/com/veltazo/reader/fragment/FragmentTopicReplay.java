/*
 * Shows one post and its replies: a header with the post's author, time, content and floor, then
 * the list of replies below it. Views are looked up through the activity and the base class's
 * header view, so initView has to run after the activity exists, in onActivityCreated. Every
 * activity creation clears the list and the edit field, then loads the first page through a
 * LoadingPage that reports to the base uiHandler. Tapping a reply row prefills the edit field with
 * the reply-to text for that author.
 */
package com.veltazo.reader.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.baidu.mobstat.StatService;
import com.veltazo.reader.adapter.AdpTopicReply;
import com.veltazo.reader.bean.TopicReplayItem;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.fragmentbase.FragmentTopicDetailBase;
import com.veltazo.reader.imagecache.ImageCacheManager;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.Tools;
import com.veltazo.reader.view.CircularImage;
import com.veltazo.reader.view.LoadingPage;
import com.pelretor.book.R;

import java.util.concurrent.Callable;

public class FragmentTopicReplay  extends FragmentTopicDetailBase implements AdapterView.OnItemClickListener {

	private String TAG ="FragmentTopicReplay";
	private CircularImage head;
	private TextView name,time,content,floor,replay;
	private AdpTopicReply replyAdapter;
	/**
	 * A format string from resources, filled with a nickname by setTextToEditView. It is only set
	 * in initData.
	 */
	private String replyto;
	
	public FragmentTopicReplay(){
		super(REPLY);
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns a freshly inflated layout each time. Unlike FragmentTopicDetail, this fragment
		// keeps no cached view.
		return inflater.inflate(R.layout.topic_replay_fragment, container,false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        
		initView();
		initData();
		initListener();
	}
	@Override
	protected void initView() {
		super.initView();
		
		name = (TextView) topicHeadView.findViewById(R.id.topic_comm_name);
		head = (CircularImage) topicHeadView.findViewById(R.id.topic_comm_head);
		time = (TextView) topicHeadView.findViewById(R.id.topic_comm_time);
		content = (TextView) topicHeadView.findViewById(R.id.topic_comm_content);
		floor = (TextView) topicHeadView.findViewById(R.id.topic_comm_floor);
		replay = (TextView) topicHeadView.findViewById(R.id.topic_comm_replay);
		
		// The list, button and edit field are found through activity.findViewById, so this
		// fragment's layout must already be attached to the activity when this runs.
		topic_listview = (ListView) activity.findViewById(R.id.topic_reply_list);
		replyAdapter = new AdpTopicReply(activity, arrayList);
		
		replay_btn = (Button) activity.findViewById(R.id.topic_replay_btn);
		replay_edit = (EditText) activity.findViewById(R.id.topic_replay_edit);
		replay_edit.setHint("写回帖");
		
		setLisView(replyAdapter);
	}
	@Override
	protected void initData() {
		super.initData();
		
		// Clears replies left from an earlier post before loading, so a reused fragment never
		// shows them under a different post.
		arrayList.clear();
		replay_edit.setText("");
		replyto = getString(R.string.reply_to);
		
		if (replyAdapter != null) {
			replyAdapter.notifyDataSetChanged();
		}
		
		LoadingPage pager = new LoadingPage(activity, (ViewGroup)activity.findViewById(R.id.topic_details_contain));
		pager.loading(new Callable<Void>() {
			
			@Override
			public Void call() throws Exception {
				// Fetches PAGE_SIZE replies from position for request_id, then hands the result to
				// the base uiHandler as GET_LIST_FIRST_SUCCESS with obj NEXT.
				postResult = DataService.getTopicReplayList(String.valueOf(request_id),position,PAGE_SIZE);
				uiHandler.obtainMessage(GET_LIST_FIRST_SUCCESS, NEXT).sendToTarget();
				return null;
			}
		});
		loadingError(pager);
	}

	@Override
	protected void initListener() {
		super.initListener();
		if(replay != null)
			replay.setOnClickListener(this);
		if(topic_listview != null)
			topic_listview.setOnItemClickListener(this);
	}

	private void loadingError(LoadingPage pager){
		pager.setErrorAction(new Runnable() {
			
			@Override
			public void run() {							//点击刷新重新加载
					// Tapping the error page retries by sending GET_LIST_ERROR with obj NEXT to
					// the base uiHandler.
					uiHandler.obtainMessage(GET_LIST_ERROR, NEXT).sendToTarget();
			}
		});
	}
	
	@Override
	protected void setTopicDetailData() {
		//设置回帖基本信息
		name.setText(postResult.nickname);
		// The time text comes from Tools.compareTime with the shared formatter. The floor text is
		// post_position followed by a fixed suffix.
		time.setText(Tools.compareTime(EasouUtil.formatter, postResult.topic_create_time));
		content.setText(postResult.post_content);
		floor.setText(postResult.post_position+"楼");
		// The default avatar is shown on error and whenever the response has no bitmap. A Volley
		// cache miss first calls onResponse at once with a null bitmap, which shows the default,
		// then calls it again once the image arrives.
		ImageCacheManager.getInstance().getImageLoader().get(postResult.user_image_url, new ImageLoader.ImageListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				head.setImageResource(R.drawable.user_defaut);
			}
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				if (response != null) {
					Bitmap respBitmap = response.getBitmap();
					if (respBitmap != null) {
						head.setImageBitmap(respBitmap);
					} else {
						head.setImageResource(R.drawable.user_defaut); 
					}
				} else {
					head.setImageResource(R.drawable.user_defaut);
				}
			}
		});
	}

	@Override
	protected void setTextToEditView(String name) {
		// Fills the reply-to template with the name and moves the cursor to the end, so typing
		// continues after the prefix.
		String edit_text = String.format(replyto, name);
		replay_edit.setText(edit_text);
		replay_edit.setSelection(edit_text.length());
	}

	public void hideKeyBoard(){
		// Does nothing when the input manager or the edit field is not set yet.
		if(imm!= null && replay_edit!= null)
			imm.hideSoftInputFromWindow(replay_edit.getWindowToken(), 0);
	}

	@Override
	public void onItemClick(AdapterView<?> view, View itemView, int position, long id) {
		// Position 0 is the header view, so a row maps to arrayList index position-1. For example,
		// position 3 needs at least 3 items and reads index 2. Taps on the header, or past the
		// list, are ignored.
		if(position-1 >= 0 && arrayList.size()>= position){
			StatService.onEvent(activity, "id_reply_somebody_write", "\u56de\u590d\u522b\u4eba\u56de\u590d\u70b9\u51fb");
			replay_edit.requestFocus();
			imm.showSoftInput(replay_edit, 0);
			
			TopicReplayItem item = (TopicReplayItem) arrayList.get(position-1);		//减一缺省header
			setTextToEditView(item.nickname);
		}
	}
}
