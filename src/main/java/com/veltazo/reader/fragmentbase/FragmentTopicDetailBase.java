/*
 * Shows a paged list of a topic's comments (TOPIC) or of one post's replies (REPLY) and lets the
 * user publish new text into it. Subclasses supply the views and adapter, then call initView,
 * initListener, setLisView and initData. Loads run on plain threads and hand results to uiHandler,
 * which edits the shared arrayList and the start/end window on the UI thread. The clickble flag
 * stops a second page load from starting until the handler resets it. A successful publish appends
 * a local copy of the text to the list without reloading it.
 */
package com.veltazo.reader.fragmentbase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.veltazo.reader.activity.topic.ActTopicDetails;
import com.veltazo.reader.bean.PublishResult;
import com.veltazo.reader.bean.TopicDetailsComm;
import com.veltazo.reader.bean.TopicPostResult;
import com.veltazo.reader.bean.TopicReplayItem;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.util.LoginUtils;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.view.HeadOnClickListener;
import com.veltazo.reader.view.ReplyHeadView;
import com.veltazo.reader.view.TopicFootView;
import com.veltazo.reader.view.TopicHeadView;
import com.veltazo.reader.view.TopicHeadViewBase;
import com.pelretor.book.R;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Base for both tabs; the category passed to the constructor picks the head view, the DataService
 * calls and the item type held in arrayList.
 */
@SuppressLint("ValidFragment")
public abstract class FragmentTopicDetailBase extends Fragment implements HeadOnClickListener,
		TopicFootView.FootOnClickListener, View.OnClickListener {
	/** 评论 */
	public static final int TOPIC = 0;
	/** 回复 */
	public static final int REPLY = 1;
	/**
	 * Handler message codes (what) and load directions; all message codes that share the handler's
	 * switch must stay distinct.
	 */
	protected static final int GET_LIST_FIRST_SUCCESS = 1;
	/** 点击headView或FootView后加载成功 */
	protected static final int GET_LIST_SUCCESS = 2;
	protected static final int GET_LIST_ERROR = GET_LIST_FIRST_SUCCESS + 2;
	/** 回复/发表 评论成功 */
	protected static final int PUBLISH_SUCCESS = 0;
	/** 回复、评论 评论失败 */
	protected static final int PUBLISH_FAILD = PUBLISH_SUCCESS + 4;

	private static final int PREVIOUS = 1;
	protected static final int NEXT = PREVIOUS + 1;

	/**
	 * Window sizes: each load asks for at most PAGE_SIZE items, and clearDataList trims arrayList
	 * by one page once it grows past MAX_SIZE.
	 */
	protected static final int PAGE_SIZE = 20;
	private static final int MAX_SIZE = 200;
	/**
	 * Server-side index range [start, end) that arrayList currently holds.
	 */
	protected int start;
	protected int end;
	/**
	 * False while a page load is running; set back to true by the handler on success or error.
	 */
	private boolean clickble = true;
	private BaseAdapter adapterBase;
	/**
	 * Start index for the running load, read later by the worker thread.
	 */
	private int temp_start;
	protected int position;
	private String to_person_nick_name;
	/**
	 * True once the list end is reached; blocks footer loads until setTopicData or a back trim
	 * clears it.
	 */
	private boolean nomore = false;

	private static final int MAX_TEXT_LENGTH = 500;
	private static final int MIN_TEXT_LENGTH = 1;
	private boolean keyBoard;

	/**
	 * Holds TopicDetailsComm items for TOPIC and TopicReplayItem items for REPLY; only touched on
	 * the UI thread.
	 */
	protected ArrayList arrayList = new ArrayList();
	/**
	 * Written by worker threads before they post a message, and read by the handler and reply.
	 */
	protected TopicPostResult postResult;
	/** 回复/发表 评论post_id */
	protected long request_id;
	protected ListView topic_listview;
	protected TopicHeadViewBase topicHeadView;
	private TopicFootView topicFootView;
	protected EditText replay_edit;
	protected Button replay_btn;
	private int category;
	protected InputMethodManager imm;
	protected ActTopicDetails activity;
	private LoginUtils loginUtils;
	protected ProgressDialog progressDialog;
	private PublishResult result;
	private String temp_string;
	private ArrayList<TopicReplayItem> replays;

	/** 栏目 0:评论 1:回复 */
	public FragmentTopicDetailBase(int category) {
		this.category = category;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be ActTopicDetails, or this cast throws.
		this.activity = (ActTopicDetails) activity;
		imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	protected void initView() {
		if (category == TOPIC) {
			topicHeadView = new TopicHeadView(activity);
		} else {
			// REPLY hands the same list instance to the activity, so items added in
			// showPublishContent are visible there too.
			replays = new ArrayList<TopicReplayItem>();
			activity.setTopicReplayItemList(replays);
			topicHeadView = new ReplyHeadView(activity);
		}
		topicFootView = new TopicFootView(activity, category);
	}

	protected void initData() {
		showHeadView();
	}

	/**
	 * Shows the "previous" link only when items exist before start.
	 */
	private void showHeadView() {
		if (topic_listview != null) {
			if (start > 0) {
				topicHeadView.setPrevousVisiable(true);
				topic_listview.setHeaderDividersEnabled(true);
			} else {
				topicHeadView.setPrevousVisiable(false);
				topic_listview.setHeaderDividersEnabled(false);
			}
		}
	}

	/**
	 * Needs replay_btn and replay_edit already set by the subclass, and head and foot views from
	 * initView.
	 */
	protected void initListener() {
		topicHeadView.setHeadOnClickListener(this);
		topicFootView.setFootOnClickListener(this);
		replay_btn.setOnClickListener(this);

		InputFilter[] text_filters = new InputFilter[1];
		text_filters[0] = new InputFilter.LengthFilter(MAX_TEXT_LENGTH);
		// Caps typing at MAX_TEXT_LENGTH, the same limit onClick checks again.
		replay_edit.setFilters(text_filters);
		replay_edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (category == TOPIC) {
						StatService.onEvent(activity, "id_thread_write", "跟帖按钮点击");
					} else if (category == REPLY) {
						StatService.onEvent(activity, "id_thread_reply_write", "回复跟帖按钮点击");
					}
				}
			}
		});
	}

	protected void setLisView(BaseAdapter adapter) {
		adapterBase = adapter;
		// Header and footer are added before setAdapter, which older ListView versions require; if
		// any part is null, nothing is attached.
		if (topic_listview != null && topicHeadView != null && topicFootView != null && adapterBase != null) {
			topic_listview.addHeaderView(topicHeadView);
			topic_listview.addFooterView(topicFootView);
			topic_listview.setAdapter(adapterBase);
		}
	}

	public void setTopicData(long id, int position) {
		setTopicData(id, position, "", true);
	}

	/**
	 * Resets the window to one page from position, e.g. position 40 gives start 40 and end 60, and
	 * re-enables loading.
	 */
	public void setTopicData(long id, int position, String nick_name, boolean keyBoard) {
		this.request_id = id;
		this.position = position;
		start = position;
		end = PAGE_SIZE + start;
		this.to_person_nick_name = nick_name;
		this.keyBoard = keyBoard;
		nomore = false;
		clickble = true;
	}

	public void footOnClickListener() {
		if (NetworkUtils.NETWORK_TYPE == -1) {
			Toast.makeText(activity, R.string.net_error, Toast.LENGTH_SHORT).show();
		} else if (clickble && !nomore) {
			clickble = false;
			temp_start = end;

			topicFootView.showLoading(true);
			new Thread(new Runnable() {
				public void run() {
					getListData(temp_start, PAGE_SIZE, NEXT);
				}
			}).start();
		}
	}

	public void onHeadClick() {
		if (NetworkUtils.NETWORK_TYPE == -1) {
			Toast.makeText(activity, R.string.net_error, Toast.LENGTH_SHORT).show();
		} else if (start > 0 && clickble) {
			clickble = false;
			temp_start = Math.max(start - PAGE_SIZE, 0);
			if (start - temp_start > 0) {
				topicHeadView.setLoadingState(true);
				new Thread(new Runnable() {
					public void run() {
						getListData(temp_start, start - temp_start, PREVIOUS);
					}
				}).start();
			}
		}
	}

	/**
	 * Runs on a worker thread, and its start parameter shadows the field. Any IO or JSON failure
	 * becomes GET_LIST_ERROR with the same direction.
	 */
	private void getListData(int start, int count, int direction) {
		try {
			if (category == TOPIC) {
				postResult = DataService.getTopicPostList(String.valueOf(request_id), start, count);
			} else if (category == REPLY) {
				postResult = DataService.getTopicReplayList(String.valueOf(request_id), start, count);
			}
			uiHandler.obtainMessage(GET_LIST_SUCCESS, Integer.valueOf(direction)).sendToTarget();
		} catch (final IOException e) {
			uiHandler.obtainMessage(GET_LIST_ERROR, Integer.valueOf(direction)).sendToTarget();
			e.printStackTrace();
		} catch (final JSONException e) {
			uiHandler.obtainMessage(GET_LIST_ERROR, Integer.valueOf(direction)).sendToTarget();
			e.printStackTrace();
		}
	}

	/**
	 * Called after the first page is in arrayList so the subclass can fill its own views.
	 */
	protected abstract void setTopicDetailData();

	@SuppressLint("HandlerLeak")
	protected Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Drops messages that arrive after the fragment is detached or being removed.
			if (isAdded() && !isRemoving()) {
				// Every message carries an Integer direction, publish messages included, because
				// this unboxing would fail on null.
				int direction = (Integer) msg.obj;
				switch (msg.what) {

				case GET_LIST_FIRST_SUCCESS:
					if (postResult == null) {
						topicFootView.setNoMore();
						nomore = true;
						Toast.makeText(activity, R.string.get_topic_data_error, Toast.LENGTH_SHORT).show();
					} else {
						topicHeadView.setContent(postResult.topic_title, postResult.topic_group_name,
								postResult.post_num, postResult.topic_create_time, postResult.topic_group_image);
						ArrayList list = null;
						if (category == TOPIC) {
							list = postResult.topicDetailsComms;
						} else {
							replay_edit.setText("");
							if (keyBoard) {
								replay_edit.requestFocus();
								imm.showSoftInput(replay_edit, 0);
							}
							if (!TextUtils.isEmpty(to_person_nick_name)) {
								setTextToEditView(to_person_nick_name);
							}
							list = postResult.topReplayItems;
						}

						if (list != null) {
							arrayList.addAll(list);
							// end is start plus the loaded count. With start 0 and 15 items
							// against post_num 15, end is 15, so the check below marks the list as
							// complete.
							end = start + arrayList.size();
							if (adapterBase != null) {
								adapterBase.notifyDataSetChanged();
							}
							setTopicDetailData();
							StatService.onEvent(activity, "id_postdetails_load", "帖子详情页的加载次数");
							if (list.size() < PAGE_SIZE || end >= postResult.post_num) {
								topicFootView.setNoMore();
								nomore = true;
							}
						}
					}
					break;

				case GET_LIST_SUCCESS:
					if (postResult == null) {
						clickble = true;
						stopLoading(direction);
						break;
					}
					clickble = true;

					ArrayList list = null;
					if (category == TOPIC) {
						list = postResult.topicDetailsComms;
					} else {
						list = postResult.topReplayItems;
					}

					if (list == null) {
						stopLoading(direction);
						break;
					}
					StatService.onEvent(activity, "id_postdetails_load", "帖子详情页的加载次数");
					// Prepends the earlier page and moves start back by one page, floored at 0.
					if (direction == PREVIOUS) {
						start = Math.max(start - PAGE_SIZE, 0);
						topicHeadView.setLoadingState(false);
						if (start == 0) {
							topicHeadView.setPrevousVisiable(false);
							topic_listview.setHeaderDividersEnabled(false);
						}
						arrayList.addAll(0, list);
						int size = arrayList.size();
						// Once arrayList holds every post, there is nothing more to fetch.
						if (size >= postResult.post_num) {
							topicFootView.setNoMore();
							nomore = true;
							Toast.makeText(activity, R.string.get_topic_detail_nomore, Toast.LENGTH_SHORT).show();
						}

						if (adapterBase != null) {
							// Trims from the tail for a back load. setSelection(list.size()) keeps
							// the previously first row in view.
							clearDataList(arrayList, MAX_SIZE, false);
							adapterBase.notifyDataSetChanged();
							if (arrayList.size() >= MAX_SIZE) {
								topic_listview.setSelection(list.size());
							}
						}
					} else {
						// Appends the page; an empty page marks the end of the list.
						arrayList.addAll(list);
						topicFootView.showLoading(false);
						end += list.size();
						if (list.size() == 0) {
							topicFootView.setNoMore();
							nomore = true;
							Toast.makeText(activity, R.string.get_topic_detail_nomore, Toast.LENGTH_SHORT).show();
						}
						if (adapterBase != null) {
							// Trims from the head for a forward load. Selecting size minus the
							// page keeps the first new row in view.
							clearDataList(arrayList, MAX_SIZE, true);
							adapterBase.notifyDataSetChanged();
							if (arrayList.size() >= MAX_SIZE) {
								topic_listview.setSelection(arrayList.size() - list.size());
							}
						}
					}
					break;

				case GET_LIST_ERROR:
					// Head loading is cleared whatever the direction; the footer only for NEXT.
					topicHeadView.setLoadingState(false);
					if (direction == NEXT) {
						topicFootView.showLoading(false);
					}
					if (start == 0) {
						topicHeadView.setPrevousVisiable(false);
						topic_listview.setHeaderDividersEnabled(false);
					}
					clickble = true;
					break;

				case PUBLISH_SUCCESS:
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}
					replay_edit.setText("");
					Toast.makeText(activity, R.string.publish_post_secceed, Toast.LENGTH_SHORT).show();
					showPublishContent();
					break;

				case PUBLISH_FAILD:
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.cancel();
					}

					// Replaces the generic failure text only when the server error code maps to a
					// known message.
					String error = getString(R.string.publish_post_faild);
					if (result != null && !TextUtils.isEmpty(result.errorlog)) {
						String errorLog = getErrorText(result.errorlog);
						if (!TextUtils.isEmpty(errorLog)) {
							error = errorLog;
						}
					}
					Toast.makeText(activity, error, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
	};

	protected abstract void setTextToEditView(final String nickName);

	/**
	 * Ends the spinner on the side that started the load.
	 */
	private void stopLoading(int direction) {
		if (direction == PREVIOUS) {
			topicHeadView.setLoadingState(false);
		} else {
			topicFootView.showLoading(false);
		}
	}

	/**
	 * Runs only when size exceeds max. Example: 210 items after a forward load drops the first 20,
	 * leaving 190 and moving start up by 20.
	 */
	private synchronized void clearDataList(ArrayList arrayList, int max, boolean delete_previous) {
		int size = arrayList.size();
		if (size > max && max > PAGE_SIZE) {
			if (delete_previous) {
				int count = 0;
				while (count != PAGE_SIZE) {
					arrayList.remove(0);
					count++;
				}
				// Moving start forward may show the "previous" link again.
				start += count;
				showHeadView();
			} else {
				int count = 0;
				while (count != PAGE_SIZE) {
					arrayList.remove(arrayList.size() - 1);
					count++;
				}
				end -= count;
				// After dropping tail items, later pages exist again, so footer loading is
				// re-enabled.
				nomore = false;
				topicFootView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Maps three server codes to two messages; any other code returns an empty string.
	 */
	private String getErrorText(String errorLog) {
		String text = "";
		if (errorLog.equals("5008")) {
			text = "内容字数已超过500字";
		} else if (errorLog.equals("6003")) {
			text = "您今天发表的回复已超过100条";
		} else if (errorLog.equals("5003")) {
			text = "您今天发表的回复已超过100条";
		}
		return text;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.topic_comm_replay:
			replay_edit.requestFocus();
			imm.showSoftInput(replay_edit, 0);
			break;

		case R.id.topic_replay_btn:
			if (category == TOPIC) {
				StatService.onEvent(activity, "id_thread_submit", "跟帖发布按钮点击");
			} else {
				StatService.onEvent(activity, "id_thread_reply_submit", "回复跟帖发布按钮点击");
			}

			if (NetworkUtils.NETWORK_TYPE == -1) {
				Toast.makeText(activity, R.string.net_error, Toast.LENGTH_SHORT).show();
				break;
			}

			if (replay_edit != null && replay_edit.getText() != null) {
				String text = replay_edit.getText().toString().trim();
				int index = text.indexOf("：");
				// Rejects empty text and text that ends at the first full-width colon, such as a
				// "name：" prefix with nothing after it; "Tom：" has index 3 and length 4, so it is
				// rejected.
				if (TextUtils.isEmpty(text) || index >= text.length() - 1) {
					Toast.makeText(activity, R.string.reply_content_notext, Toast.LENGTH_SHORT).show();
					break;
				} else {
					imm.hideSoftInputFromWindow(replay_edit.getWindowToken(), 0);

					if (text.length() < MIN_TEXT_LENGTH) {
						Toast.makeText(activity, R.string.reply_content_toolittle, Toast.LENGTH_SHORT).show();
						break;
					}
					if (text.length() > MAX_TEXT_LENGTH) {
						Toast.makeText(activity, R.string.reply_content_toomore, Toast.LENGTH_SHORT).show();
						break;
					}

					reply(text);
				}
			}
			break;
		}
	}

	/**
	 * Needs postResult for the group and topic ids; does nothing until a page has loaded. The text
	 * is kept in temp_string for showPublishContent.
	 */
	private void reply(String text) {
		if (postResult != null) {
			if (loginUtils == null) {
				loginUtils = new LoginUtils(activity);
			}

			temp_string = text;
			if (loginUtils.hasLogin()) {
				// The dialog is cancelled by the handler on either publish outcome.
				progressDialog = ProgressDialog.show(activity, "", "请您耐心等待....", true, true);

				new Thread(new Runnable() {
					public void run() {
						result = null;
						try {
							if (category == TOPIC) {
								result = DataService.publishPost(postResult.topic_group_id, postResult.topic_id, loginUtils
										.getSessionId(), text, loginUtils.getNickname(), loginUtils.getUserAvatrUrl());
							} else {
								result = DataService.publishReplyPost(postResult.topic_group_id, postResult.topic_id,
										postResult.post_id, loginUtils.getSessionId(), text, loginUtils.getNickname(),
										loginUtils.getUserAvatrUrl());
							}

							// A null result would throw here; only IO and JSON exceptions are
							// caught.
							if (result.success) {
								uiHandler.obtainMessage(PUBLISH_SUCCESS, Integer.valueOf(NEXT)).sendToTarget();
							} else {
								uiHandler.obtainMessage(PUBLISH_FAILD, Integer.valueOf(NEXT)).sendToTarget();
							}
						} catch (IOException e) {
							uiHandler.obtainMessage(PUBLISH_FAILD, Integer.valueOf(NEXT)).sendToTarget();
							e.printStackTrace();
						} catch (JSONException e) {
							uiHandler.obtainMessage(PUBLISH_FAILD, Integer.valueOf(NEXT)).sendToTarget();
							e.printStackTrace();
						}
					}
				}).start();

			} else {
				loginUtils.showLoginDialog();
			}
		}
	}

	private void showPublishContent() {
		if ((loginUtils != null && arrayList != null) || arrayList.size() < postResult.post_num) {
			// A comment is appended locally only when the list end is loaded, so it lands after
			// the true last item.
			if (category == TOPIC && nomore) {
				TopicDetailsComm comm = new TopicDetailsComm();
				comm.content = temp_string;
				comm.create_time = System.currentTimeMillis();
				comm.nickname = loginUtils.getNickname();
				comm.user_image_url = loginUtils.getUserAvatrUrl();
				int size = arrayList.size();
				// The floor number is the last item's position plus one, e.g. 35 gives 36; an
				// empty list gives 2.
				int end_floor = 1;
				if (size > 0) {
					end_floor = ((TopicDetailsComm) arrayList.get(size - 1)).position;
				}
				comm.position = end_floor + 1;
				arrayList.add(comm);

			} else if (category == REPLY) {
				TopicReplayItem item = new TopicReplayItem();
				item.content = temp_string;
				item.create_time = System.currentTimeMillis();
				item.nickname = loginUtils.getNickname();
				item.user_image_url = loginUtils.getUserAvatrUrl();
				item.reply_post_id = request_id;
				int size = arrayList.size();
				int end_floor = 1;
				if (size > 0) {
					end_floor = ((TopicReplayItem) arrayList.get(size - 1)).position;
				}
				item.position = end_floor + 1;
				arrayList.add(item);
				replays.add(item);
			}

			if (adapterBase != null) {
				adapterBase.notifyDataSetChanged();
			}

			if (topic_listview != null) {
				// Scrolls to the end so the new item is visible.
				topic_listview.setSelection(arrayList.size());
			}
		}
	}

	public void onDestroyView() {
		super.onDestroyView();
		// Clears the reply target so a recreated view does not prefill the old nickname.
		to_person_nick_name = "";
	}
}
