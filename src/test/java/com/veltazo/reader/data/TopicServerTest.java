/*
 * Walks one user through a book's topic group against the content server. The user logs in with
 * snsLogin for a session id, looks up the group of book 1004, and publishes a topic, a post on it
 * and a reply to that post. Each of these is then read back through the topic list, the floor
 * list, the reply list and the user's own lists. Each step uses an id returned by the one before
 * it (group id, topic id, post id), so the order of the steps is fixed. The SharedPreferences
 * passed to the user lists start empty in this test.
 */
package com.veltazo.reader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.veltazo.reader.bean.GidTopic;
import com.veltazo.reader.bean.PublishResult;
import com.veltazo.reader.bean.PublishTopicBean;
import com.veltazo.reader.bean.Topic;
import com.veltazo.reader.bean.TopicComment;
import com.veltazo.reader.bean.TopicGroup;
import com.veltazo.reader.bean.TopicListBean;
import com.veltazo.reader.bean.TopicPostResult;
import com.veltazo.reader.bean.User;
import com.veltazo.reader.server.ContentServer;
import com.veltazo.reader.util.DeviceHelper;
import com.veltazo.reader.util.SharedPreferencesUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** A book's topic group: a topic, a post on it and a reply to the post, and the user's own lists. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TopicServerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		ContentServer.startForTests();
	}

	@Test
	public void topicPostAndReplyComeBackInTheirLists() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The application context goes to DeviceHelper before any DataService call in this test.
		DeviceHelper.setContext(context);
		SharedPreferencesUtils prefs = new SharedPreferencesUtils(context.getSharedPreferences("topics", Context.MODE_PRIVATE));
		User user = DataService.snsLogin("topic-openid", "顾青", "http://img.example/g.png", 2, 30, "");
		// This session id is what the publishing calls below are accepted with.
		String sid = user.session_id;

		// A gid without a group gives null; 1004 has a group named after its book.
		assertNull("unknown gid", DataService.getGidTopicList(9999, 1, 2));
		GidTopic group = DataService.getGidTopicList(1004, 1, 2);
		assertEquals("灵山药师", group.topic_group_name);
		// Topics are published under this group id, not under the book's gid.
		long gid = group.topic_group_id;

		PublishTopicBean topic = new PublishTopicBean();
		topic.topic_group_id = gid;
		topic.session_id = sid;
		topic.title = "北坡的草药";
		topic.content = "第三章那株开紫花的草药到底是什么？";
		topic.nickName = "顾青";
		topic.user_image = "http://img.example/g.png";
		assertTrue(DataService.sendTopic(topic).success);

		TopicListBean list = DataService.getTopicList(gid, 1, 20);
		// The topic count grows by one over the total read before publishing, and the newest topic
		// comes first in the list.
		assertEquals(group.total + 1, list.topic_total);
		Topic made = list.topicsList.get(0);
		assertEquals("北坡的草药", made.title);
		assertEquals("顾青", made.nickname);

		// A session the server does not know is refused with errorlog "1003"; the same post with
		// the real session then succeeds.
		PublishResult refused = DataService.publishPost(gid, made.topic_id, "no-such-session", "我猜是紫苏", "顾青", "");
		assertFalse(refused.success);
		assertEquals("1003", refused.errorlog);
		assertTrue(DataService.publishPost(gid, made.topic_id, sid, "我猜是紫苏", "顾青", "").success);

		// On the floor list the topic body is floor 1, so the first post sits at position 2, and
		// post_num counts both.
		TopicPostResult floors = DataService.getTopicPostList(String.valueOf(made.topic_id), 0, 20);
		assertEquals("the body and one post", 2, floors.post_num);
		assertEquals(topic.content, floors.topicDetailsComms.get(0).content);
		assertEquals(2, floors.topicDetailsComms.get(1).position);
		// The reply is addressed by this post id, taken from the floor list.
		int postId = floors.topicDetailsComms.get(1).post_id;
		assertTrue(DataService.publishReplyPost(gid, made.topic_id, postId, sid, "紫苏不长在石缝里", "顾青", "").success);

		// The reply list's header repeats the post's floor and content above its replies.
		TopicPostResult replies = DataService.getTopicReplayList(String.valueOf(postId), 0, 20);
		assertEquals(2, replies.post_position);
		assertEquals("我猜是紫苏", replies.post_content);
		assertEquals("紫苏不长在石缝里", replies.topReplayItems.get(0).content);
		// Starting the floor list at 1 instead of 0 skips the body, so the post comes first, with
		// the reply nested in its replays.
		assertEquals("紫苏不长在石缝里", DataService.getTopicPostList(String.valueOf(made.topic_id), 1, 20).topicDetailsComms.get(0).replays.get(0).content);

		// The prefs start empty, so the topic's increment counts the one post made on it.
		ArrayList<Topic> mine = DataService.getUserTopics(sid, 1, 20, prefs);
		assertEquals("北坡的草药", mine.get(0).title);
		assertEquals("one new floor since none was seen", 1, mine.get(0).increment);
		// Posts and replies come in one list, newest first: type 2 is the reply, followed by the
		// post with its floor position.
		ArrayList<TopicComment> myWriting = DataService.getUserTopicComments(sid, 1, 20);
		assertEquals("the reply, newest first", 2, myWriting.get(0).type);
		assertEquals(postId, myWriting.get(0).post_id);
		assertEquals("the post, on floor 2", 2, myWriting.get(1).position);

		// Gid 9999 has no group and is dropped. The group of 1004 reports the same topic count as
		// the topic list.
		TopicGroup shelfGroups = DataService.getTopicGroupNetData(new ArrayList<Integer>(Arrays.asList(1004, 9999)), prefs);
		assertEquals("only known books", 1, shelfGroups.topicItem.size());
		assertEquals(list.topic_total, shelfGroups.topicItem.get(0).topic_num);
	}
}
