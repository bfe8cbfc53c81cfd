/*
 * Tests signing in from the sliding menu's dialog and from ActLogin, and the check that drops a
 * saved session the server refuses. It also tests renaming and logging out in ActUserCenter, and
 * that screen's tabs of the user's own topics and comments. The outcome of a platform sign-in is
 * set beforehand through the reader.signin system property, which down clears after every test.
 * Without that property, the Sina choice fails. DataService is called directly to make users,
 * topics and posts and to check that a session is live, while login builds a new LoginUtils to
 * read what the screens saved.
 */
package com.veltazo.reader.activity;

import static com.veltazo.reader.Screen.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelretor.book.R;
import com.veltazo.reader.Host;
import com.veltazo.reader.activity.topic.ActTopicDetails;
import com.veltazo.reader.bean.PublishTopicBean;
import com.veltazo.reader.bean.Topic;
import com.veltazo.reader.bean.TopicComment;
import com.veltazo.reader.bean.TopicDetailsComm;
import com.veltazo.reader.bean.TopicReplayItem;
import com.veltazo.reader.bean.User;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.util.LoginUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-in (the menu's dialog and the login screen), the session check, and the user centre. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginUserCenterTest {

	@Before
	public void up() throws Exception {
		Host.start();
	}

	@After
	public void down() {
		System.clearProperty("reader.signin");
	}

	static void signInAs(String openid, String nickname) {
		// The property holds openid, nickname and a URL on the reader.host host with the openid in
		// its path, joined by commas.
		System.setProperty("reader.signin", openid + "," + nickname + ",http://" + System.getProperty("reader.host") + "/qzapp/1/" + openid + "/100");
	}

	static LoginUtils login() {
		return new LoginUtils(RuntimeEnvironment.getApplication());
	}

	@Test
	public void menuSignsInThroughTheDialogAndShowsTheUser() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		ActFragmentContent a = Robolectric.buildActivity(ActFragmentContent.class, new Intent()).setup().get();
		Host.settle(300);
		TextView nickname = (TextView) a.findViewById(R.id.iv_avatar_menu).getRootView().findViewById(R.id.tv_nickname);
		assertEquals(c.getString(R.string.not_login), nickname.getText().toString());

		// the platform refuses (no signed-in user): told so, still logged out, nothing left spinning
		a.findViewById(R.id.iv_avatar_menu).performClick();
		Dialog choose = ShadowDialog.getLatestDialog();
		// With reader.signin unset, the Sina choice fails: the failure toast shows, no login is
		// saved and the choose dialog is no longer showing.
		choose.findViewById(R.id.tv_login_sina_weibo).performClick();
		Host.settle(300);
		assertEquals(c.getString(R.string.sina_login_fail), ShadowToast.getTextOfLatestToast());
		assertFalse(login().hasLogin());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Once a sign-in is set, the QQ choice saves a PLAT_QZONE login whose session DataService
		// accepts, and the menu label switches to the nickname. A further avatar click then starts
		// ActUserCenter.
		signInAs("menu-qq-1", "小舟");
		a.findViewById(R.id.iv_avatar_menu).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_login_qq).performClick();
		Host.settle(800);
		assertEquals(c.getString(R.string.qq_login_success), ShadowToast.getTextOfLatestToast());
		assertTrue(login().hasLogin());
		assertEquals(LoginUtils.PLAT_QZONE, login().getLoginType());
		assertTrue("a live server session", DataService.checkUserSessionId(login().getSessionId()));
		assertEquals("小舟", nickname.getText().toString());
		a.getSlidingMenu().showMenu();
		Host.settle(300);
		png(a, "/tmp/login-menu.png");

		a.findViewById(R.id.iv_avatar_menu).performClick();
		assertEquals(ActUserCenter.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginScreenHandsTheSessionBack() throws Exception {
		signInAs("screen-sina-1", "远山");
		ActLogin a = Robolectric.buildActivity(ActLogin.class, new Intent()).setup().get();
		png(a, "/tmp/login-screen.png");
		a.findViewById(R.id.bt_sina).performClick();
		Host.settle(800);
		assertTrue(a.isFinishing());
		// ActLogin finishes with result code 100 and hands back the platform type, the nickname
		// and, under social_uid, a session id the server accepts.
		assertEquals(100, shadowOf(a).getResultCode());
		Intent data = shadowOf(a).getResultIntent();
		assertEquals(LoginUtils.PLAT_SINA, data.getIntExtra("plat_type", 0));
		assertEquals("远山", data.getStringExtra("nick_name"));
		assertTrue(DataService.checkUserSessionId(data.getStringExtra("social_uid")));
	}

	@Test
	public void menuLogsOutASessionTheServerRefuses() throws Exception {
		// A session the server does not know is saved before the menu is built. Building the menu
		// clears the login and the nickname, resets the label and shows the session-error toast.
		login().saveLogin(LoginUtils.PLAT_SINA, "no-such-session", "旧人", "");
		ActFragmentContent a = Robolectric.buildActivity(ActFragmentContent.class, new Intent()).setup().get();
		Host.settle(800);
		assertFalse(login().hasLogin());
		assertEquals("", login().getNickname());
		TextView nickname = (TextView) a.findViewById(R.id.iv_avatar_menu).getRootView().findViewById(R.id.tv_nickname);
		assertEquals(a.getString(R.string.not_login), nickname.getText().toString());
		assertEquals(a.getString(R.string.user_center_modify_nickname_session_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void userCentreRenamesWithinTheLimitsAndLogsOut() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The user is made through DataService and its session saved as login type 2, so the user
		// centre opens signed in with that name.
		User u = DataService.snsLogin("centre-1", "青衫", "", 2, 30, "");
		login().saveLogin(2, u.session_id, u.nickname, u.image_url);
		ActUserCenter a = Robolectric.buildActivity(ActUserCenter.class, new Intent()).setup().get();
		Host.settle(500);
		assertEquals("青衫", ((TextView) a.findViewById(R.id.tv_nickname)).getText().toString());
		EditText edit = (EditText) a.findViewById(R.id.et_nickname);
		View ok = a.findViewById(R.id.bt_edit_nickname);
		// Each name is paired with the toast it must trigger: a blank name, a 21-character name
		// and the current name. All three are refused.
		String[] names = { "  ", "一二三四五六七八九十一二三四五六七八九十多", "青衫" };
		int[] toasts = { R.string.user_center_empty, R.string.user_center_long, R.string.user_center_modify_nickname_same };
		for (int i = 0; i < names.length; i++) {
			// The same button both enters edit mode and submits. If the field is hidden after the
			// first click, a second click opens it, so each pass types into a visible field
			// whatever mode the last refusal left.
			ok.performClick(); // edit (or still editing)
			if (edit.getVisibility() != View.VISIBLE) ok.performClick();
			edit.setText(names[i]);
			ok.performClick();
			assertEquals(names[i], c.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
		}
		if (edit.getVisibility() != View.VISIBLE) ok.performClick();
		edit.setText("白衣");
		ok.performClick();
		// A valid new name is kept by LoginUtils and shown in the label once the request
		// completes.
		Host.settle(800);
		assertEquals(c.getString(R.string.user_center_modify_nickname_success), ShadowToast.getTextOfLatestToast());
		assertEquals("白衣", login().getNickname());
		assertEquals("白衣", ((TextView) a.findViewById(R.id.tv_nickname)).getText().toString());
		png(a, "/tmp/user-centre.png");

		a.findViewById(R.id.tv_logout).performClick();
		// Logging out takes the screen's tv_logout and then the dialog's own tv_logout. Afterwards
		// the login type reads -1 and the screen is finishing.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_logout).performClick();
		assertFalse(login().hasLogin());
		assertEquals(-1, login().getLoginType());
		assertTrue(a.isFinishing());

		// a refused session while renaming logs out too
		login().saveLogin(2, "gone-session", "白衣", "");
		ActUserCenter b = Robolectric.buildActivity(ActUserCenter.class, new Intent()).setup().get();
		Host.settle(300);
		b.findViewById(R.id.bt_edit_nickname).performClick();
		((EditText) b.findViewById(R.id.et_nickname)).setText("黑衣");
		b.findViewById(R.id.bt_edit_nickname).performClick();
		Host.settle(800);
		assertFalse(login().hasLogin());
		assertTrue(b.isFinishing());
	}

	@Test
	public void userCentreTabsListMyTopicsAndCommentsAndOpenThem() throws Exception {
		// Two users post in the group returned for 1002. u publishes a topic and other publishes
		// one. u then adds a post and a reply to that topic's first post, so u ends up with one
		// topic and two comments.
		User u = DataService.snsLogin("centre-2", "墨客", "", 1, 30, ""), other = DataService.snsLogin("centre-3", "樵夫", "", 1, 30, "");
		long group = DataService.getGidTopicList(1002, 1, 2).topic_group_id;
		publish(u, group, "我的话题");
		Topic theirs = publish(other, group, "别人的话题");
		assertTrue(DataService.publishPost(group, theirs.topic_id, u.session_id, "我的跟帖", u.nickname, "").success);
		TopicDetailsComm body = DataService.getTopicPostList(String.valueOf(theirs.topic_id), 0, 20).topicDetailsComms.get(0);
		assertTrue(DataService.publishReplyPost(group, theirs.topic_id, body.post_id, u.session_id, "我的回复", u.nickname, "").success);
		login().saveLogin(1, u.session_id, u.nickname, "");

		ActUserCenter a = Robolectric.buildActivity(ActUserCenter.class, new Intent()).setup().get();
		Host.settle(800);
		ListView topics = (ListView) a.findViewById(R.id.lv_topic);
		// Only u's own topic is listed; clicking it starts ActTopicDetails with that Topic as the
		// serializable topic extra.
		assertEquals(1, topics.getAdapter().getCount());
		assertEquals("我的话题", ((Topic) topics.getAdapter().getItem(0)).title);
		topics.performItemClick(null, 0, 0);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(ActTopicDetails.class.getName(), open.getComponent().getClassName());
		assertEquals("我的话题", ((Topic) open.getSerializableExtra("topic")).title);

		((ViewPager) a.findViewById(R.id.vp_content)).setCurrentItem(1, false);
		Host.settle(300);
		ListView comments = (ListView) a.findViewById(R.id.lv_comment);
		assertEquals(2, comments.getAdapter().getCount());
		png(a, "/tmp/user-centre-comments.png");
		// newest first: the reply; its row opens the reply list at it
		comments.getAdapter().getView(0, null, comments).performClick();
		open = shadowOf(a).getNextStartedActivity();
		TopicComment reply = (TopicComment) open.getSerializableExtra("topicComment");
		assertEquals(2, reply.type);
		ActTopicDetails d = Robolectric.buildActivity(ActTopicDetails.class, open).setup().get();
		Host.settle(800);
		ListView list = (ListView) d.findViewById(R.id.topic_reply_list);
		assertEquals("我的回复", ((TopicReplayItem) list.getAdapter().getItem(list.getHeaderViewsCount())).content);
	}

	static Topic publish(User u, long group, String title) throws Exception {
		PublishTopicBean b = new PublishTopicBean();
		b.topic_group_id = group;
		b.session_id = u.session_id;
		b.title = title;
		b.content = title + "的正文";
		b.nickName = u.nickname;
		assertTrue(DataService.sendTopic(b).success);
		// Returns the first topic of the group's list, taken as the one just sent; its content is
		// the title followed by 的正文.
		return DataService.getTopicList(group, 1, 20).topicsList.get(0);
	}
}
