/*
 * Feeds DataParser hand-built JSON and checks the beans it returns: chapter lists, update records,
 * search results with their extra rows, covers with optional lists, and topic groups. A reply with
 * "success":false parses to null, and a required key that is missing throws JSONException. Topic
 * groups get their unread counts from SharedPreferences, and no server is involved.
 */
package com.veltazo.reader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.veltazo.reader.bean.BookCover;
import com.veltazo.reader.bean.BookUpdate;
import com.veltazo.reader.bean.Chapter;
import com.veltazo.reader.bean.SearchResult;
import com.veltazo.reader.bean.TopicGroup;
import com.veltazo.reader.util.SharedPreferencesUtils;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** DataParser on server replies shaped as the code reads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataParserTest {

	/**
	 * The gsort argument is a raw JSON fragment, either ",\"gsort\":1" or "", so a test can leave
	 * the key out entirely; time is fixed at 1400000000000.
	 */
	private static String chapter(int nid, int sort, String gsort, String name) {
		return "{\"nid\":" + nid + ",\"site\":\"site7.example\",\"sort\":" + sort + gsort
				+ ",\"curl\":\"http://site7.example/" + sort + ".html\",\"ctype\":\"文\",\"chapter_name\":\"" + name
				+ "\",\"time\":1400000000000}";
	}

	@Test
	public void chapterListsKeepTheirOrderAndTheirBook() throws JSONException {
		String list = "{\"success\":true,\"items\":[" + chapter(7, 1, ",\"gsort\":1", "第一章") + ","
				+ chapter(7, 2, "", "第二章") + "]}";
		ArrayList<Chapter> chapters = DataParser.getChapterList(list);
		assertEquals(2, chapters.size());
		assertEquals("第一章", chapters.get(0).chapter_name);
		assertEquals(1, chapters.get(0).gsort);
		// A missing gsort parses as 0.
		assertEquals("gsort may be left out", 0, chapters.get(1).gsort);
		assertEquals(1400000000000L, chapters.get(1).time);

		// The items carry no gid, so chapterListUpdate stamps each chapter with the 42 it was
		// given.
		ArrayList<Chapter> rest = DataParser.chapterListUpdate(42, list);
		assertEquals("the book comes from the request", 42, rest.get(1).gid);

		String update = "{\"success\":true,\"items\":[{\"flag\":0,\"update_count\":1,\"gid\":42,\"nid\":8,"
				+ "\"last_time\":0,\"last_sort\":3,\"last_chapter_name\":\"第三章\",\"chpaterItems\":["
				+ chapter(8, 3, "", "第三章") + "]}]}";
		// Taken before parsing, so the parser's replacement of last_time 0 with the current time
		// must be at least this value.
		long before = System.currentTimeMillis();
		BookUpdate book = DataParser.getNovelUpdate(update).get(0);
		assertEquals(8, book.nid);
		assertEquals("last_gsort may be left out", 0, book.gsort);
		assertTrue("a last_time of 0 means now", book.last_time >= before);
		// Nested chapters have no gid of their own and inherit 42 from the update record.
		assertEquals("chapters take the gid of their book", 42, book.chapterList.get(0).gid);
		assertEquals(3, book.chapterList.get(0).sort);

		assertNull(DataParser.getChapterList("{\"success\":false}"));
	}

	@Test
	public void searchListsHitsThenAHeaderAndTheGuesses() throws JSONException {
		String hit = "{\"author\":\"林秋白\",\"category\":\"玄幻\",\"chapterCount\":5,\"classes\":\"玄幻\","
				+ "\"desc\":\"…\",\"gid\":1,\"imgUrl\":\"\",\"lastChapterName\":\"第五章\",\"lastTime\":1,"
				+ "\"name\":\"青云剑录\",\"nid\":11,\"site\":\"site7.example\",\"siteCount\":1,\"status\":\"更新\"";
		// Two hits and one guess give four rows: the hits at 0 and 1 with itemType 1, a header row
		// at 2 with itemType 3, and the guess at 3. The first hit's subscribeCount of 9 becomes
		// countFollow.
		SearchResult result = DataParser.search("{\"success\":true,\"allTotal\":2,\"sortType\":1,\"check_word\":\"\","
				+ "\"items\":[" + hit + ",\"subscribeCount\":9}," + hit + "}],\"guess_like_items\":[" + hit + "}]}");
		assertEquals(2, result.total);
		assertEquals(1, result.sortType);
		assertEquals(4, result.items.size());
		assertEquals(1, result.items.get(0).itemType);
		assertEquals(9, result.items.get(0).countFollow);
		assertEquals("the guess header", 3, result.items.get(2).itemType);
		assertEquals("青云剑录", result.items.get(3).name);

		SearchResult none = DataParser.search("{\"success\":true,\"allTotal\":0,\"sortType\":0,\"check_word\":\"\","
				+ "\"items\":[],\"guess_like_items\":[]}");
		// With no hits and no guesses, a single row of itemType 2 is returned.
		assertEquals(1, none.items.size());
		assertEquals("the no-result row", 2, none.items.get(0).itemType);

		assertNull(DataParser.search("{\"success\":false}"));
		// The reply is otherwise valid, so the only cause of the exception is the missing
		// guess_like_items.
		try {
			DataParser.search("{\"success\":true,\"allTotal\":0,\"sortType\":0,\"check_word\":\"\",\"items\":[]}");
			fail("guess_like_items is required");
		} catch (JSONException expected) {
		}
	}

	@Test
	public void coverListsAreOptional() throws JSONException {
		// With no topic_group_id key and rec_items null, topic_group_id parses as 0 and
		// usersbook_recommends stays null.
		BookCover cover = DataParser.getBookCover("{\"success\":true,\"gid\":1,\"nid\":11,\"name\":\"青云剑录\","
				+ "\"author\":\"林秋白\",\"category\":\"玄幻\",\"desc\":\"…\",\"img_url\":\"\",\"last_chapter_name\":\"第五章\","
				+ "\"last_sort\":5,\"last_time\":1,\"share\":\"\",\"site\":\"site7.example\",\"site_count\":2,\"status\":1,"
				+ "\"comments_num\":3,\"topic_num\":0,\"rec_items\":null}");
		assertEquals(5, cover.lastSort);
		assertEquals(3, cover.commentsNum);
		assertEquals("no topic group", 0, cover.topic_group_id);
		assertNull(cover.usersbook_recommends);
		assertNull(DataParser.getBookCover("{\"success\":false}"));
	}

	@Test
	public void topicGroupsCountTheTopicsNotSeenYet() throws JSONException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Seen counts are keyed by the gid as a string. commit() writes them synchronously, so the
		// parser reads them at once.
		prefs.edit().putInt("12", 9).commit();
		TopicGroup group = DataParser.getTopicGroupData("{\"success\":true,\"items\":["
				+ "{\"title\":\"青云剑录\",\"topic_num\":12,\"topic_group_id\":7,\"gid\":12},"
				+ "{\"title\":\"星河旅人\",\"topic_num\":4,\"topic_group_id\":8,\"gid\":13}]}",
				new SharedPreferencesUtils(prefs));
		assertTrue(group.isSuccess);
		// gid 12 has 12 topics and 9 seen, giving 3 unread. gid 13 has no entry, so all 4 of its
		// topics count as unread.
		assertEquals(3, group.topicItem.get(0).topic_update_num);
		assertEquals("nothing seen of a new book", 4, group.topicItem.get(1).topic_update_num);
		assertTrue(group.isNumUpdate);

		prefs.edit().putInt("12", 12).putInt("13", 4).commit();
		// Once the saved counts equal topic_num for both books, isNumUpdate is false; this reply
		// has no success key, and only that flag is checked.
		assertFalse(DataParser.getTopicGroupData("{\"items\":[{\"topic_num\":12,\"gid\":12},{\"topic_num\":4,\"gid\":13}]}",
				new SharedPreferencesUtils(prefs)).isNumUpdate);
	}
}
