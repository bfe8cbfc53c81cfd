/*
 * Robolectric tests for the book circle, run against the host's topic service. The static helpers
 * create users, publish topics and build shelf books directly through DataService and
 * BookDaoHelper; each test then opens an activity and checks list contents, stored unread counts,
 * toasts and result intents. Pulls are triggered through reflection on PullToRefreshBase, and the
 * list helpers skip header and footer positions, so assertions see only topic, floor or reply
 * rows.
 */
package com.veltazo.reader.activity.topic;

import static com.veltazo.reader.Screen.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelretor.book.R;
import com.veltazo.reader.Host;
import com.veltazo.reader.activity.ActFragmentContent;
import com.veltazo.reader.adapter.AdpBookTopicList;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.PublishTopicBean;
import com.veltazo.reader.bean.Topic;
import com.veltazo.reader.bean.TopicComment;
import com.veltazo.reader.bean.TopicDetailsComm;
import com.veltazo.reader.bean.TopicReplayItem;
import com.veltazo.reader.bean.User;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.util.LoginUtils;
import com.veltazo.reader.view.PullToRefreshBase;
import com.veltazo.reader.view.VpContainerPullView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The book circle: the shelf tab, a group's topics, publishing, a topic's floors and a floor's replies. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicsTest {

	/**
	 * Counts the users made in this class; together with nanoTime it keeps every login id
	 * distinct.
	 */
	private static int users;

	@Before
	public void up() throws Exception {
		Host.start();
	}

	/** A new server user (each has its own daily limits). */
	static User user(String nick) throws Exception {
		return DataService.snsLogin("topics-" + (++users) + "-" + System.nanoTime(), nick, "", 2, 30, "");
	}

	static void logIn(User u) {
		// Saves the session the same way the app does after a login, so later screens act as that
		// user.
		new LoginUtils(RuntimeEnvironment.getApplication()).saveLogin(2, u.session_id, u.nickname, u.image_url);
	}

	/**
	 * Reads the group id from the first page (size 2) of a book's topic list.
	 */
	static long group(int gid) throws Exception {
		return DataService.getGidTopicList(gid, 1, 2).topic_group_id;
	}

	/**
	 * The new topic is taken as entry 0 of page 1, which assumes the list is newest first; the
	 * publish itself must succeed.
	 */
	static Topic topic(User u, int gid, String title) throws Exception {
		PublishTopicBean b = new PublishTopicBean();
		b.topic_group_id = group(gid);
		b.session_id = u.session_id;
		b.title = title;
		b.content = title + "的正文";
		b.nickName = u.nickname;
		b.user_image = "";
		assertTrue(DataService.sendTopic(b).success);
		return DataService.getTopicList(b.topic_group_id, 1, 20).topicsList.get(0);
	}

	/**
	 * nid is gid * 10 + 1; for example, 1002 gives 10021. Four chapters are set, with last_sort 4.
	 */
	static Book book(int gid, String name) {
		Book b = new Book();
		b.gid = gid;
		b.nid = gid * 10 + 1;
		b.name = name;
		b.chapter_count = 4;
		b.last_sort = 4;
		return b;
	}

	@Test
	public void shelfTabListsTheGroupsWithUnreadCountsAndOpensACircle() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		User u = user("林间");
		topic(u, 1002, "江边的灯火");
		int total = DataService.getGidTopicList(1002, 1, 2).total;
		BookDaoHelper.getInstance(c).insertBook(book(1002, "星河旅人"));
		ActFragmentContent a = Robolectric.buildActivity(ActFragmentContent.class, new Intent()).setup().get();
		Host.settle(500);
		((ViewPager) a.findViewById(R.id.esvp_frame_content)).setCurrentItem(1, false);
		Host.settle(1500);
		// Idling three seconds runs delayed main-looper work, such as toasts, before the toast is
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNotEquals("no cached list yet is no network error", c.getString(R.string.main_refresh_net_error), ShadowToast.getTextOfLatestToast());
		// The list is found by its adapter class, because the tab builds it in code.
		ListView list = listWith(a.getWindow().getDecorView(), AdpBookTopicList.class);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("星河旅人", text(row, R.id.book_topic_name));
		assertEquals("(" + total + ")", text(row, R.id.book_topic_num));
		// Nothing is stored yet under the key "1002", so the whole count shows as unread.
		assertEquals(String.valueOf(total), text(row, R.id.book_topic_unread_tip));
		png(a, "/tmp/topics-shelf.png");

		// Opening the circle stores the current count under the gid as read, hides the tip and
		// writes the count to the book's topic_num.
		list.performItemClick(row, 0, 0);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ActTopicCircle.class.getName(), next.getComponent().getClassName());
		assertEquals(group(1002), next.getLongExtra("topic_group_id", 0));
		assertEquals(1002, next.getIntExtra("gid", 0));
		assertEquals("read up to the count", total, PreferenceManager.getDefaultSharedPreferences(c).getInt("1002", 0));
		assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.book_topic_unread_tip).getVisibility());
		assertEquals(total, BookDaoHelper.getInstance(c).getBook(1002).topic_num);

		// pull from the top: a new topic shows as one unread; a second pull within 30 s asks nothing
		java.lang.reflect.Field pulls = com.veltazo.reader.fragment.FrameTopicView.class.getDeclaredField("PULL_REFRESH_COUNT");
		pulls.setAccessible(true);
		pulls.setInt(null, 0); // a fresh process
		topic(u, 1002, "江边的渔船");
		android.view.ViewParent pull = list.getParent();
		while (!(pull instanceof VpContainerPullView)) pull = pull.getParent();
		pull((VpContainerPullView) pull, true);
		Host.settle(1000);
		row = list.getAdapter().getView(0, null, list);
		assertEquals("(" + (total + 1) + ")", text(row, R.id.book_topic_num));
		assertEquals("1", text(row, R.id.book_topic_unread_tip));
		topic(u, 1002, "江边的晚风");
		// The second pull makes no request, so the count stays at total + 1 and the no-data toast
		// shows instead.
		pull((VpContainerPullView) pull, true);
		Host.settle(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("(" + (total + 1) + ")", text(list.getAdapter().getView(0, null, list), R.id.book_topic_num));
		assertEquals(c.getString(R.string.topic_check_no_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void circlePagesTwentyAtATimeAndShowsAPublishedTopicFirst() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		User first = user("甲"), second = user("乙");
		// In the publish-limits test a user's 21st topic of the day is refused, so the 21st topic
		// here comes from a second user.
		for (int i = 1; i <= 20; i++) topic(first, 1003, "第" + i + "个话题");
		topic(second, 1003, "第21个话题");
		BookDaoHelper.getInstance(c).insertBook(book(1003, "雨巷书店"));
		int total = DataService.getGidTopicList(1003, 1, 2).total;
		logIn(second);

		Intent in = new Intent(c, ActTopicCircle.class);
		in.putExtra("topic_group_id", group(1003));
		in.putExtra("topic_group_name", "雨巷书店");
		in.putExtra("gid", 1003);
		ActivityController<ActTopicCircle> cc = Robolectric.buildActivity(ActTopicCircle.class, in).setup();
		ActTopicCircle a = cc.get();
		Host.settle(1000);
		VpContainerPullView pull = (VpContainerPullView) a.findViewById(R.id.lv_topic);
		ListView list = pull.getListView();
		// The first page holds 20 topics, newest first.
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("第21个话题", text(list.getAdapter().getView(0, null, list), R.id.topic_title));
		assertEquals(total, BookDaoHelper.getInstance(c).getBook(1003).topic_num);
		png(a, "/tmp/topics-circle.png");

		// write one: the publish screen, its confirm dialog, and the topic on top on return
		a.findViewById(R.id.publish_view).performClick();
		// The publish screen is started for a result, which is later handed back to the circle.
		Intent write = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ActPublishTopic.class.getName(), write.getComponent().getClassName());
		ActPublishTopic p = Robolectric.buildActivity(ActPublishTopic.class, write).setup().get();
		((EditText) p.findViewById(R.id.c_title)).setText(" 夜雨书声 ");
		((EditText) p.findViewById(R.id.c_edit)).setText("雨巷里那家书店还开着吗？");
		// The counter shows 500 minus the length of the body.
		assertEquals(String.valueOf(500 - "雨巷里那家书店还开着吗？".length()), text(p.getWindow().getDecorView(), R.id.comment_numberwords));
		p.findViewById(R.id.publish_view).performClick();
		png(p, "/tmp/topics-publish.png");
		// The confirm dialog's button sends the topic.
		ShadowDialog.getLatestDialog().findViewById(R.id.update_now_bt).performClick();
		Host.settle(800);
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		Intent result = shadowOf(p).getResultIntent();
		// The title comes back with its surrounding spaces trimmed.
		assertEquals("夜雨书声", result.getStringExtra("title"));
		assertEquals(total + 1, DataService.getGidTopicList(1003, 1, 2).total);
		assertEquals(total + 1, BookDaoHelper.getInstance(c).getBook(1003).topic_num);
		assertEquals("own topic counts as read", 1, PreferenceManager.getDefaultSharedPreferences(c).getInt("1003", 0));

		// Handing the result back puts the new topic on top without a reload, so the list grows to
		// 21.
		shadowOf(a).receiveResult(write, Activity.RESULT_OK, result);
		Host.settle(300);
		assertEquals(21, list.getAdapter().getCount());
		assertEquals("夜雨书声", text(list.getAdapter().getView(0, null, list), R.id.topic_title));

		// pull from the bottom: the next page (page 2), not one past it
		pullFromBottom(pull);
		Host.settle(1000);
		assertEquals("第1个话题", ((Topic) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).title);

		// a tap opens the topic
		list.performItemClick(null, 1, 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(ActTopicDetails.class.getName(), open.getComponent().getClassName());
		assertEquals("第21个话题", ((Topic) open.getSerializableExtra("topic")).title);

		a.findViewById(R.id.iv_back).performClick();
		// Back returns RESULT_OK with the published title to the caller.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("夜雨书声", shadowOf(a).getResultIntent().getStringExtra("title"));
	}

	@Test
	public void circleFromTheReadingPageFindsTheGroupAndPagesOn() throws Exception {
		User first = user("丙"), second = user("丁");
		for (int i = 1; i <= 20; i++) topic(first, 1002, "读页话题" + i);
		topic(second, 1002, "读页话题21");
		int total = DataService.getGidTopicList(1002, 1, 2).total;
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActTopicCircle.class);
		in.putExtra("gid", 1002);
		// With only a gid and reading_page, the circle finds the group by itself; the title comes
		// from the group it found.
		in.putExtra("reading_page", true);
		ActTopicCircle a = Robolectric.buildActivity(ActTopicCircle.class, in).setup().get();
		Host.settle(1000);
		assertEquals("星河旅人", text(a.getWindow().getDecorView(), R.id.topic_title_text));
		VpContainerPullView pull = (VpContainerPullView) a.findViewById(R.id.lv_topic);
		pullFromBottom(pull);
		Host.settle(1000);
		List<Long> ids = new ArrayList<Long>();
		// Across page 1 and page 2 no topic id may repeat, and at most 40 topics are loaded.
		for (int i = 0; i < pull.getListView().getAdapter().getCount(); i++) {
			long id = ((Topic) pull.getListView().getAdapter().getItem(i)).topic_id;
			assertFalse("no topic twice", ids.contains(id));
			ids.add(id);
		}
		assertEquals(Math.min(total, 40), ids.size());

		// A book whose circle is not found: a topic published from there still shows on return.
		in.putExtra("gid", 9999);
		ActTopicCircle none = Robolectric.buildActivity(ActTopicCircle.class, in).setup().get();
		Host.settle(1000);
		none.findViewById(R.id.publish_view).performClick();
		shadowOf(none).receiveResult(shadowOf(none).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("title", "新书新话题"));
		Host.settle(300);
		ListView shown = ((VpContainerPullView) none.findViewById(R.id.lv_topic)).getListView();
		assertEquals("新书新话题", text(shown.getAdapter().getView(0, null, shown), R.id.topic_title));
	}

	@Test
	public void publishChecksItsLimitsAsksToLogInAndWarnsOnLeaving() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Intent in = new Intent(c, ActPublishTopic.class);
		in.putExtra("topic_group_id", group(1004));
		in.putExtra("gid", 1004);
		ActPublishTopic p = Robolectric.buildActivity(ActPublishTopic.class, in).setup().get();
		EditText title = (EditText) p.findViewById(R.id.c_title), body = (EditText) p.findViewById(R.id.c_edit);
		// The first title is three characters after trimming and is too short; the 31-character
		// title is too long; the four-character title passes, but the three-character body is too
		// short.
		String[][] cases = { { " abc ", "正文足够长了" , "publish_warn_title_lack" }, { "1234567890123456789012345678901", "正文足够长了", "publish_warn_title_beyond" },
				{ "四字标题", "abc", "publish_warn_content_lack" } };
		int[] toasts = { R.string.publish_warn_title_lack, R.string.publish_warn_title_beyond, R.string.publish_warn_content_lack };
		for (int i = 0; i < cases.length; i++) {
			title.setText(cases[i][0]);
			body.setText(cases[i][1]);
			p.findViewById(R.id.publish_view).performClick();
			assertEquals(cases[i][2], c.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		body.setText("正文足够长了");
		p.findViewById(R.id.publish_view).performClick();
		// Logged out, publishing opens the login dialog, recognised by a view that only that
		// dialog has.
		Dialog login = ShadowDialog.getLatestDialog();
		assertNotNull("logged out: the login dialog", login.findViewById(R.id.tv_login_qq));

		// leaving with text asks first; "stay" keeps the screen
		p.findViewById(R.id.iv_back).performClick();
		Dialog leave = ShadowDialog.getLatestDialog();
		assertEquals(c.getString(R.string.publish_leave_warning), text(leave.getWindow().getDecorView(), R.id.update_version_tv));
		// In the leave dialog this button keeps the screen open.
		leave.findViewById(R.id.update_now_bt).performClick();
		assertFalse(p.isFinishing());

		// over the daily limit: 4005
		User busy = user("忙人");
		// Twenty topics today leave this user at the limit, so the next publish is refused with a
		// toast and the screen stays open.
		for (int i = 0; i < 20; i++) topic(busy, 1004, "限额话题" + i);
		logIn(busy);
		p.findViewById(R.id.publish_view).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.update_now_bt).performClick();
		Host.settle(800);
		assertEquals(c.getString(R.string.publish_count_beyond), ShadowToast.getTextOfLatestToast());
		assertFalse(p.isFinishing());

		// another user publishes, for a book that is not on the shelf
		logIn(user("新人"));
		p.findViewById(R.id.publish_view).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.update_now_bt).performClick();
		Host.settle(800);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertTrue(p.isFinishing());
	}

	@Test
	public void floorsPageBackAndForthFromAFloorAndAFollowPostIsAdded() throws Exception {
		User u = user("楼主");
		Topic t = topic(u, 1001, "四十五层楼");
		// The topic itself is floor 1, and these posts add floors 2 to 45.
		for (int i = 2; i <= 45; i++) assertTrue(DataService.publishPost(t.topic_group_id, t.topic_id, u.session_id, "第" + i + "楼", u.nickname, "").success);
		logIn(u);
		// from "my comments": a follow-post on floor 23 opens the floors at it
		TopicComment mine = new TopicComment();
		mine.topic_id = t.topic_id;
		mine.topic_group_name = "青云剑录";
		// A follow-post from the comment list, with position 23 and type 1, opens the floors at 23
		// and shows one page of 20 (23 to 42).
		mine.position = 23;
		mine.type = 1;
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActTopicDetails.class);
		in.putExtra("from", "topicComment");
		in.putExtra("topicComment", mine);
		ActTopicDetails a = Robolectric.buildActivity(ActTopicDetails.class, in).setup().get();
		Host.settle(800);
		ListView list = (ListView) a.findViewById(R.id.toppic_listView);
		assertEquals(range(23, 42), floors(list));
		png(a, "/tmp/topics-floors.png");

		// "More" appends the last floors (43 to 45); each "previous" then prepends an earlier page
		// until floor 1 is reached.
		footer(list).findViewById(R.id.topic_foot_more).performClick();
		Host.settle(600);
		assertEquals(range(23, 45), floors(list));
		header(list).findViewById(R.id.topic_head_previous).performClick();
		Host.settle(600);
		header(list).findViewById(R.id.topic_head_previous).performClick();
		Host.settle(600);
		assertEquals(range(1, 45), floors(list));

		// follow-post: sent, and shown as the next floor since the last page is loaded
		((EditText) a.findViewById(R.id.topic_replay_edit)).setText("第46楼来了");
		a.findViewById(R.id.topic_replay_btn).performClick();
		Host.settle(800);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.publish_post_secceed), ShadowToast.getTextOfLatestToast());
		assertEquals(range(1, 46), floors(list));
		// post_num counts every floor, the opening post included.
		assertEquals(46, DataService.getTopicPostList(String.valueOf(t.topic_id), 0, 20).post_num);
	}

	@Test
	public void repliesOfAFloorPageAndAReplyNamesThePersonAnswered() throws Exception {
		User u = user("楼主"), other = user("路人");
		Topic t = topic(u, 1001, "回复很多的帖子");
		assertTrue(DataService.publishPost(t.topic_group_id, t.topic_id, other.session_id, "二楼", other.nickname, "").success);
		// fl[0] is floor 1 and fl[1] is floor 2; their post ids take the replies.
		TopicDetailsComm[] fl = DataService.getTopicPostList(String.valueOf(t.topic_id), 0, 20).topicDetailsComms.toArray(new TopicDetailsComm[0]);
		assertTrue(DataService.publishReplyPost(t.topic_group_id, t.topic_id, fl[1].post_id, u.session_id, "只一条", u.nickname, "").success);
		// Odd-numbered replies come from the second user and even-numbered ones from the first, 23
		// in all on floor 1.
		for (int i = 1; i <= 23; i++) {
			User by = i % 2 == 0 ? u : other;
			assertTrue(DataService.publishReplyPost(t.topic_group_id, t.topic_id, fl[0].post_id, by.session_id, "回复" + i, by.nickname, "").success);
		}
		logIn(u);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ActTopicDetails.class);
		in.putExtra("from", "topic");
		in.putExtra("topic", t);
		ActTopicDetails a = Robolectric.buildActivity(ActTopicDetails.class, in).setup().get();
		Host.settle(800);
		ListView floorsList = (ListView) a.findViewById(R.id.toppic_listView);
		assertEquals(range(1, 2), floors(floorsList));

		// floor 2 has a single reply: its list ends at once
		row(floorsList, 1).findViewById(R.id.topic_comm_replay).performClick();
		Host.settle(800);
		ListView replies = (ListView) a.findViewById(R.id.topic_reply_list);
		// Floor 2 has one reply, so its list needs no further page.
		assertEquals(1, items(replies).size());
		a.findViewById(R.id.topic_detail_back).performClick();
		Host.settle(300);

		// floor 1: 20 replies, then "more" brings the last 3 (the reused reply screen starts afresh)
		row(floorsList, 0).findViewById(R.id.topic_comm_replay).performClick();
		Host.settle(800);
		replies = (ListView) a.findViewById(R.id.topic_reply_list);
		assertEquals(20, items(replies).size());
		png(a, "/tmp/topics-replies.png");
		footer(replies).findViewById(R.id.topic_foot_more).performClick();
		Host.settle(600);
		// The first page holds 20 replies, and "more" adds the remaining 3.
		assertEquals(23, items(replies).size());

		// tap a reply by 路人: the box names him, the reply goes to the floor
		replies.performItemClick(null, 1, 0);
		EditText edit = (EditText) a.findViewById(R.id.topic_replay_edit);
		// Tapping a reply fills the box with the reply prefix and the nickname of that reply's
		// author.
		assertEquals("回复路人：", edit.getText().toString());
		edit.append("说得对");
		a.findViewById(R.id.topic_replay_btn).performClick();
		Host.settle(800);
		assertEquals(24, items(replies).size());
		// The host now holds 24 replies for floor 1, the new one last.
		assertEquals(24, DataService.getTopicReplayList(String.valueOf(fl[0].post_id), 0, 50).topReplayItems.size());
		assertEquals("回复路人：说得对", ((TopicReplayItem) items(replies).get(23)).content);

		// back on the floors, floor 1 counts the new reply
		a.findViewById(R.id.topic_detail_back).performClick();
		Host.settle(300);
		// The floor row updates its reply count locally when the reply screen is left.
		assertEquals(24, ((TopicDetailsComm) items((ListView) a.findViewById(R.id.toppic_listView)).get(0)).reply_post_num);
	}

	// ------------------------------------------------------------------ helpers

	static void pullFromBottom(VpContainerPullView pull) throws Exception {
		pull(pull, false);
	}

	/** A pull released past the threshold, at the top or the bottom of the list. */
	static void pull(VpContainerPullView pull, boolean fromTop) throws Exception {
		// startRefresh is private; true starts a refresh at the top, and false loads more at the
		// bottom.
		Method m = PullToRefreshBase.class.getDeclaredMethod("startRefresh", boolean.class);
		m.setAccessible(true);
		m.invoke(pull.getPullListView(), fromTop);
	}

	static List<Object> items(ListView list) {
		ListAdapter ad = list.getAdapter();
		List<Object> out = new ArrayList<Object>();
		// Only positions between the headers and the footers are read; for example, with 22
		// positions, one header and one footer, positions 1 to 20 are taken.
		for (int i = list.getHeaderViewsCount(); i < ad.getCount() - list.getFooterViewsCount(); i++) out.add(ad.getItem(i));
		return out;
	}

	static List<Integer> floors(ListView list) {
		List<Integer> out = new ArrayList<Integer>();
		for (Object o : items(list)) out.add(((TopicDetailsComm) o).position);
		return out;
	}

	static List<Integer> range(int from, int to) {
		List<Integer> out = new ArrayList<Integer>();
		for (int i = from; i <= to; i++) out.add(i);
		return out;
	}

	static View row(ListView list, int index) {
		// The index is shifted past the header views, so index 0 is the first real row.
		return list.getAdapter().getView(list.getHeaderViewsCount() + index, null, list);
	}

	/**
	 * Position 0, which these lists use for their single header.
	 */
	static View header(ListView list) {
		return list.getAdapter().getView(0, null, list);
	}

	static View footer(ListView list) {
		// The last adapter position, which holds the footer in these lists.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/**
	 * A depth-first search that unwraps a HeaderViewListAdapter before testing the adapter class;
	 * it returns the first match, or null when no list matches.
	 */
	static ListView listWith(View v, Class<?> adapter) {
		if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
			ListAdapter ad = ((ListView) v).getAdapter();
			if (ad instanceof android.widget.HeaderViewListAdapter) ad = ((android.widget.HeaderViewListAdapter) ad).getWrappedAdapter();
			if (adapter.isInstance(ad)) return (ListView) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = listWith(((ViewGroup) v).getChildAt(i), adapter);
				if (l != null) return l;
			}
		}
		return null;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
