/*
 * Turns the server's JSON response strings, plus one XML update feed, into the app's bean objects:
 * chapters, book covers, search results, recommendations, comments, nearby readers, topics, posts
 * and user results. Each static method parses one response on its own, and no state is kept
 * between calls. Many methods check the top-level "success" flag first and return null when it is
 * false, but some return an empty or default object instead, so callers must check each method's
 * own contract. getBookCover hands its sections to the helper parsers getCoverData,
 * getCmsArrayData, getRecsArrayData and getTopicArrayData. getUserTopics and getTopicGroupData
 * compare server counts with integers stored in SharedPreferencesUtils to work out how many items
 * are new.
 */
package com.veltazo.reader.data;

import android.text.Html;
import android.text.TextUtils;
import android.util.Xml;

import com.veltazo.reader.bean.AppUpdateInfo;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.BookCover;
import com.veltazo.reader.bean.BookPersonNearby;
import com.veltazo.reader.bean.BookUpdate;
import com.veltazo.reader.bean.Chapter;
import com.veltazo.reader.bean.CommentGroupItem;
import com.veltazo.reader.bean.CommentItem;
import com.veltazo.reader.bean.Feedback;
import com.veltazo.reader.bean.GidTopic;
import com.veltazo.reader.bean.PersonNearby;
import com.veltazo.reader.bean.PersonNearbyGroup;
import com.veltazo.reader.bean.PublishResult;
import com.veltazo.reader.bean.Recommend;
import com.veltazo.reader.bean.RecommendItem;
import com.veltazo.reader.bean.SearchChapter;
import com.veltazo.reader.bean.SearchResult;
import com.veltazo.reader.bean.SearchResultItem;
import com.veltazo.reader.bean.Topic;
import com.veltazo.reader.bean.TopicComment;
import com.veltazo.reader.bean.TopicDetailsComm;
import com.veltazo.reader.bean.TopicGroup;
import com.veltazo.reader.bean.TopicGroupItem;
import com.veltazo.reader.bean.TopicItems;
import com.veltazo.reader.bean.TopicListBean;
import com.veltazo.reader.bean.TopicPostResult;
import com.veltazo.reader.bean.TopicReplayItem;
import com.veltazo.reader.bean.User;
import com.veltazo.reader.bean.WebTabs;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.SharedPreferencesUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 解析Json和XML数据的类
 * 
 * @category 反馈<br>
 *           搜索相关<br>
 *           推荐相关<br>
 *           评论相关<br>
 *           阅读相关<br>
 */
class DataParser {

	/**
	 * Reads the whole stream with Constants.CHARSET, parses it as one JSON object and fills a
	 * Book. Returns null when the stream is null or "success" is false. Every other failure, such
	 * as bad JSON, a missing required key or an I/O error, is caught and printed. The method then
	 * returns whatever Book was built up to that point, so a caller can get a non-null Book with
	 * only some fields set.
	 */
	static Book readCover(InputStream is) throws IOException {
		if (is == null)
			return null;
		Book cover = null;
		try {
			String data = "";
			StringBuilder result = new StringBuilder();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(is, Constants.CHARSET));
			// readLine strips line terminators and the lines are joined with no separator. This is
			// harmless for JSON, because line breaks between tokens are only whitespace.
			data = reader.readLine();
			while (data != null) {
				result.append(data);
				data = reader.readLine();
			}
			// The Book is created before parsing starts. If the JSON itself fails to parse on the
			// next line, the catch block returns this empty Book rather than null.
			cover = new Book();
			JSONObject json = new JSONObject(result.toString());
			// getBoolean throws when "success" is missing or not a boolean. That exception lands
			// in the outer catch, so the caller gets the empty Book from above rather than null.
			boolean success = json.getBoolean("success");
			if (!success)
				return null;

			cover.gid = json.getInt("gid");
			cover.name = json.getString("name");
			cover.author = json.getString("author");
			// The description is decoded by Html.fromHtml three times, and each pass unescapes one
			// level of entities and drops markup. For example, "&amp;lt;b&amp;gt;x" becomes
			// "&lt;b&gt;x", then "<b>x", then plain "x".
			StringBuilder descString = new StringBuilder(Html.fromHtml(json
					.getString("desc")));
			// This is the second of the three decoding passes. The third pass is applied inline
			// where cover.desc is assigned below.
			descString = new StringBuilder(Html.fromHtml(descString
					.toString()));

			// The fully decoded description is prefixed with eight spaces. A desc of "abc" is
			// therefore stored as eight spaces followed by "abc".
			cover.desc = new StringBuilder("        ").append(
					Html.fromHtml(descString.toString())).toString();

			cover.img_url = json.getString("img_url");
			cover.category = json.getString("category");

			// "status" is optional. If it is missing or not an int, the exception is printed here
			// and parsing continues with the field left at its default. A missing required key
			// elsewhere skips every later field.
			try {
				cover.status = json.getInt("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			cover.site = json.getString("site");
			// "site_count" is optional in the same way as "status" above: a failure is printed and
			// the remaining keys are still read.
			try {
				cover.site_count = json.getInt("site_count");

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The server's "last_time" is stored as last_updatetime_native, and "last_sort"
			// becomes chapter_count.
			cover.last_updatetime_native = json.getLong("last_time");
			cover.chapter_count = json.getInt("last_sort");
			cover.last_chapter_name = json.getString("last_chapter_name");
			cover.share = json.getString("share");
			cover.comments_num = json.getInt("comments_num");

			AppLog.d("cover.site_count", cover.site_count + "");
			AppLog.d("cover.chapter_count", cover.chapter_count + "");
			AppLog.d("cover.last_updatetime_native", cover.last_updatetime_native + "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cover;
	}

	/**
	 * 获得本地的用户在阅览过程中的章节列表<br/>
	 * <ul>
	 * <li>nid 小说编号</li>
	 * <li>site 来源</li>
	 * <li>sort 章节编号</li>
	 * <li>gsort 书籍中章节的编号</li>
	 * <li>chapter_name 章节名称</li>
	 * <li>ctype 章节类别</li>
	 * <li>curl 章节的连接地址</li>
	 * <li>time 最后一次访问最新章节的时间</li>
	 * </ul>
	 * 
	 * @param jsonString
	 * @return chapterlist 章节列表
	 */
	public static ArrayList<Chapter> getChapterList(String jsonString)
			throws JSONException {
		// Returns null when "success" is false and an empty list when "items" is empty. "gsort"
		// defaults to 0. Every other key is required, and its absence throws JSONException to the
		// caller with no partial list returned. Each element of "items" must be a JSON object for
		// the cast to work.
		ArrayList<Chapter> chapterlist = null;
		JSONObject jsonObj = new JSONObject(jsonString);
		if (jsonObj.getBoolean("success")) {
			chapterlist = new ArrayList<Chapter>();
			JSONArray jsonArray = jsonObj.getJSONArray("items");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject chapterObj = (JSONObject) jsonArray.opt(i);
				Chapter chapter = new Chapter();
				chapter.nid = chapterObj.getInt("nid");
				chapter.site = chapterObj.getString("site");
				chapter.sort = chapterObj.getInt("sort");
				chapter.gsort = chapterObj.optInt("gsort", 0);
				chapter.curl = chapterObj.getString("curl");
				chapter.ctype = chapterObj.getString("ctype");
				chapter.chapter_name = chapterObj.getString("chapter_name");
				chapter.time = chapterObj.getLong("time");
				chapterlist.add(chapter);
			}
		}
		return chapterlist;
	}

	/**
	 * Builds one BookUpdate per entry of "items", each carrying its own nested chapter list from
	 * "chpaterItems" (the key is spelled as it stands). The method returns null when "success" is
	 * false. "last_gsort" is optional and defaults to 0, and every other key, including the nested
	 * array, is required.
	 */
	public static ArrayList<BookUpdate> getNovelUpdate(String jsonString)
			throws JSONException {
		ArrayList<BookUpdate> bookUpList = null;
		JSONObject jsonObj = new JSONObject(jsonString);
		if (jsonObj.getBoolean("success")) {
			bookUpList = new ArrayList<BookUpdate>();
			JSONArray jsonArray = jsonObj.getJSONArray("items");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject bookObj = (JSONObject) jsonArray.opt(i);
				BookUpdate book = new BookUpdate();

				book.flag = bookObj.getInt("flag");
				book.update_count = bookObj.getInt("update_count");
				book.gid = bookObj.getInt("gid");
				book.nid = bookObj.getInt("nid");

				/*
				 * last_time为0时使用当前时间
				 */
				if (bookObj.getLong("last_time") == 0) {
					book.last_time = System.currentTimeMillis();
				} else {
					book.last_time = bookObj.getLong("last_time");
				}

				book.last_sort = bookObj.getInt("last_sort");
				// The book's "last_gsort" is stored in the gsort field, so on a BookUpdate, gsort
				// means the latest chapter's position.
				book.gsort = bookObj.optInt("last_gsort", 0);
				book.last_chapter_name = bookObj.getString("last_chapter_name");

				JSONArray chpaterArray = bookObj.getJSONArray("chpaterItems");
				ArrayList<Chapter> chapterList = new ArrayList<Chapter>();
				for (int j = 0; j < chpaterArray.length(); j++) {
					JSONObject chpaterObj = (JSONObject) chpaterArray.opt(j);
					Chapter chapter = new Chapter();
					// Chapter entries in this response carry no gid of their own, so each one
					// inherits the gid of the book that encloses it.
					chapter.gid = book.gid;
					chapter.nid = chpaterObj.getInt("nid");
					chapter.sort = chpaterObj.getInt("sort");
					chapter.gsort = chpaterObj.optInt("gsort", 0);
					chapter.chapter_name = chpaterObj.getString("chapter_name");
					chapter.ctype = chpaterObj.getString("ctype");
					chapter.site = chpaterObj.getString("site");
					chapter.curl = chpaterObj.getString("curl");
					chapter.time = chpaterObj.getLong("time");
					chapterList.add(chapter);
				}
				book.chapterList = chapterList;
				bookUpList.add(book);
			}
		}
		return bookUpList;
	}

	public static ArrayList<Chapter> chapterListUpdate(int gid,
			String jsonString) throws JSONException {
		// Parses the same per-chapter keys as getChapterList and stamps the caller-supplied gid on
		// every chapter. The result is null when "success" is false. Missing required keys throw
		// JSONException.
		ArrayList<Chapter> chapterlist = null;
		JSONObject jsonObj = new JSONObject(jsonString);
		if (jsonObj.getBoolean("success")) {
			chapterlist = new ArrayList<Chapter>();
			JSONArray jsonArray = jsonObj.getJSONArray("items");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject chapterObj = (JSONObject) jsonArray.opt(i);
				Chapter chapter = new Chapter();
				chapter.gid = gid;
				chapter.nid = chapterObj.getInt("nid");
				chapter.sort = chapterObj.getInt("sort");
				chapter.gsort = chapterObj.optInt("gsort", 0);
				chapter.chapter_name = chapterObj.getString("chapter_name");
				chapter.ctype = chapterObj.getString("ctype");
				chapter.site = chapterObj.getString("site");
				chapter.curl = chapterObj.getString("curl");
				chapter.time = chapterObj.getLong("time");
				chapterlist.add(chapter);

			}
		}
		return chapterlist;
	}

	public static ArrayList<SearchChapter> searchChapter(String jsonString)
			throws JSONException {
		// Each SearchChapter holds the chapter the user is on ("sort"/"gsort") together with the
		// book's latest chapter ("last_sort"/"last_gsort"). The two gsort values default to 0 and
		// all other keys are required. The result is null when "success" is false.
		ArrayList<SearchChapter> chapterlist = null;
		JSONObject jsonObj = new JSONObject(jsonString);
		if (jsonObj.getBoolean("success")) {
			chapterlist = new ArrayList<SearchChapter>();

			JSONArray jsonArray = jsonObj.getJSONArray("items");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject chapterObj = (JSONObject) jsonArray.opt(i);
				SearchChapter chapter = new SearchChapter();

				chapter.nid = chapterObj.getInt("nid");
				chapter.gid = chapterObj.getInt("gid");
				chapter.sort = chapterObj.getInt("sort");
				chapter.gsort = chapterObj.optInt("gsort", 0);
				chapter.last_sort = chapterObj.getInt("last_sort");
				chapter.last_gsort = chapterObj.optInt("last_gsort", 0);
				/*
				 * last_time为0时使用当前时间
				 */
				if (chapterObj.getLong("last_time") == 0) {
					chapter.last_time = System.currentTimeMillis();
				} else {
					chapter.last_time = chapterObj.getLong("last_time");
				}

				chapter.last_chapter_name = chapterObj
						.getString("last_chapter_name");
				chapter.chapter_name = chapterObj.getString("chapter_name");
				chapter.ctype = chapterObj.getString("ctype");
				chapter.site = chapterObj.getString("site");
				chapter.curl = chapterObj.getString("curl");

				chapterlist.add(chapter);
			}
		}
		return chapterlist;
	}

	public static ArrayList<SearchChapter> moreChapter(String jsonString)
			throws JSONException {
		// Reads reading-history entries that use camel-case key names ("lasttime", "chapterName",
		// "fromWeb", "url"). Entries that fail the two filters below are dropped, so the list can
		// be shorter than "items" or even empty. The result is null only when "success" is false.
		ArrayList<SearchChapter> chapterlist = null;
		JSONObject jsonObj = new JSONObject(jsonString);
		if (jsonObj.getBoolean("success")) {
			chapterlist = new ArrayList<SearchChapter>();

			JSONArray jsonArray = jsonObj.getJSONArray("items");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject chapterObj = (JSONObject) jsonArray.opt(i);

				/**
				 * lasttime==0不加入到阅读记录
				 */
				if (chapterObj.getLong("lasttime") == 0) {
					continue;
				}
				// getString turns a JSON null into the text "null", so both an empty source and a
				// null source are filtered out. For example, {"fromWeb":""} and {"fromWeb":null}
				// are skipped, while {"fromWeb":"abc"} is kept. A missing "fromWeb" key throws.
				if (TextUtils.isEmpty(chapterObj.getString("fromWeb"))
						|| chapterObj.getString("fromWeb").equals("null")) {
					continue;
				}

				SearchChapter chapter = new SearchChapter();

				chapter.nid = chapterObj.getInt("nid");
				chapter.sort = chapterObj.getInt("sort");
				chapter.gsort = chapterObj.optInt("gsort", 0);
				chapter.last_time = chapterObj.getLong("lasttime");
				chapter.chapter_name = chapterObj.getString("chapterName");
				chapter.site = chapterObj.getString("fromWeb");
				chapter.curl = chapterObj.getString("url");

				chapterlist.add(chapter);
			}
		}
		return chapterlist;
	}

	public static BookCover getBookCover(String jsonString)
			throws JSONException {
		// Returns null when "success" is false. Otherwise the cover fields come from the top level
		// of the same object, and each optional list section is attached only when present.
		BookCover result = null;
		JSONObject jsonObj = new JSONObject(jsonString);
		if (!jsonObj.getBoolean("success")) {
			return result;
		}
		result = new BookCover();

		// Cover
		result = getCoverData(jsonObj);

		// comments & recs
		if (!jsonObj.isNull("items")) {
			JSONArray jsonCommnets = jsonObj.getJSONArray("items");
			result.comments = getCmsArrayData(jsonCommnets);
		}
		// All three recommendation arrays ("rec_items", "author_book_items", "cate_book_items")
		// share the RecommendItem format and the same parser.
		if (!jsonObj.isNull("rec_items")) {
			JSONArray jsonRec1 = jsonObj.getJSONArray("rec_items");
			result.usersbook_recommends = getRecsArrayData(jsonRec1);
		}
		if (!jsonObj.isNull("author_book_items")) {
			JSONArray jsonRec2 = jsonObj.getJSONArray("author_book_items");
			result.author_recommends = getRecsArrayData(jsonRec2);
		}
		if (!jsonObj.isNull("cate_book_items")) {
			JSONArray jsonRec3 = jsonObj.getJSONArray("cate_book_items");
			result.category_recommends = getRecsArrayData(jsonRec3);
		}

		// topics
		if (!jsonObj.isNull("topic_items")) {
			JSONArray jsonTopics = jsonObj.getJSONArray("topic_items");
			result.topics = getTopicArrayData(jsonTopics);
		}

		return result;
	}

	/**
	 * 从jsonTopic中抽取topic，存到ArrayList中
	 * 
	 * @param jsonTopic
	 * @return
	 * @throws JSONException
	 */
	private static ArrayList<TopicItems> getTopicArrayData(JSONArray jsonTopic)
			throws JSONException {
		// Always returns a list, which is empty for a null or empty array. "user_image_url" is the
		// only optional key. A missing title, ids, counts or group image throws JSONException and
		// discards all topics parsed so far.
		ArrayList<TopicItems> topics = new ArrayList<TopicItems>();
		if (jsonTopic != null) {
			int count = jsonTopic.length();
			if (count > 0) {
				JSONObject jsonTopicObject = null;
				for (int i = 0; i < count; i++) {
					jsonTopicObject = (JSONObject) jsonTopic.get(i);
					if (jsonTopicObject != null) {
						TopicItems topic = new TopicItems();
						topic.nickname = jsonTopicObject.getString("nickname");
						topic.title = jsonTopicObject.getString("title");
						topic.content = jsonTopicObject.getString("content");
						topic.create_time = jsonTopicObject
								.getLong("create_time");
						topic.topic_group_id = jsonTopicObject
								.getLong("topic_group_id");
						// "topic_group_id" is read as a long here, but "topic_id" is read as an
						// int.
						topic.topic_id = jsonTopicObject.getInt("topic_id");
						topic.topic_group_image = jsonTopicObject
								.getString("topic_group_image");
						topic.post_num = jsonTopicObject.getInt("post_num");
						topic.reply_post_num = jsonTopicObject
								.getInt("reply_post_num");
						if (!jsonTopicObject.isNull("user_image_url")) {
							topic.user_image_url = jsonTopicObject
									.getString("user_image_url");
						}
						topics.add(topic);
					}
				}
			}
		}
		return topics;
	}

	protected static BookCover getCoverData(JSONObject jsonObj)
			throws JSONException {
		// Reads the cover's required fields from a book-detail object. "topic_group_id" and
		// "topic_group_name" are the only optional ones. "comments_num" maps to commentsNum and
		// "last_sort" maps to lastSort.
		BookCover cover = new BookCover();
		cover.author = jsonObj.getString("author");
		cover.category = jsonObj.getString("category");
		cover.commentsNum = jsonObj.getInt("comments_num");
		cover.desc = jsonObj.getString("desc");

		cover.gid = jsonObj.getInt("gid");
		cover.img_url = jsonObj.getString("img_url");
		cover.last_chapter_name = jsonObj.getString("last_chapter_name");
		cover.lastSort = jsonObj.getInt("last_sort");
		cover.last_time = jsonObj.getLong("last_time");
		cover.name = jsonObj.getString("name");
		cover.nid = jsonObj.getInt("nid");
		cover.share = jsonObj.getString("share");
		cover.site = jsonObj.getString("site");

		cover.site_count = jsonObj.getInt("site_count");
		cover.status = jsonObj.getInt("status");
		cover.topic_num = jsonObj.getInt("topic_num");
		if (!jsonObj.isNull("topic_group_id")) {
			cover.topic_group_id = jsonObj.getLong("topic_group_id");
		}
		if (!jsonObj.isNull("topic_group_name")) {
			cover.topic_group_name = jsonObj.getString("topic_group_name");
		}

		return cover;
	}

	/**
	 * 从jsonCommnets中抽取出comment,放到ArrayList中
	 * 
	 * @param jsonCommnets
	 * @return
	 * @throws JSONException
	 */
	protected static ArrayList<CommentItem> getCmsArrayData(
			JSONArray jsonCommnets) throws JSONException {
		// Maps the server's comment keys to CommentItem fields: "uimg" to avatar, "uname" to
		// nickname, "comTime" to date and "community" to content. It returns an empty list, never
		// null, for a null or empty array. All four keys are required.
		ArrayList<CommentItem> cms = new ArrayList<CommentItem>();
		if (jsonCommnets != null) {
			int count = jsonCommnets.length();
			if (count > 0) {
				JSONObject jsonCmObject = null;
				for (int i = 0; i < count; i++) {
					jsonCmObject = (JSONObject) jsonCommnets.get(i);
					if (jsonCmObject != null) {
						CommentItem comment = new CommentItem();
						comment.avatar = jsonCmObject.getString("uimg");
						comment.nickname = jsonCmObject.getString("uname");
						comment.date = jsonCmObject.getLong("comTime");
						comment.content = jsonCmObject.getString("community");
						cms.add(comment);
					}
				}
			}
		}
		return cms;
	}

	/**
	 * 从jsonRecs中抽取出recommend,放到ArrayList中
	 * 
	 * @param jsonRecs
	 * @return
	 * @throws JSONException
	 */
	protected static ArrayList<RecommendItem> getRecsArrayData(
			JSONArray jsonRecs) throws JSONException {
		// Always returns a list, which is empty for a null or empty array. All six keys are
		// required, so one incomplete item makes the whole call throw.
		ArrayList<RecommendItem> recs = new ArrayList<RecommendItem>();
		if (jsonRecs != null) {
			int count = jsonRecs.length();
			if (count > 0) {
				JSONObject jsonRecommendObject = null;
				for (int i = 0; i < count; i++) {
					jsonRecommendObject = (JSONObject) jsonRecs.get(i);
					if (jsonRecommendObject != null) {
						RecommendItem recommend = new RecommendItem();
						recommend.author = jsonRecommendObject
								.getString("author");
						recommend.classes = jsonRecommendObject
								.getString("classes");
						recommend.cover_url = jsonRecommendObject
								.getString("cover_url");
						recommend.last_chapter_name = jsonRecommendObject
								.getString("last_chapter_name");
						recommend.novel_name = jsonRecommendObject
								.getString("novel_name");
						recommend.sub_count = jsonRecommendObject
								.getInt("sub_count");
						recs.add(recommend);
					}
				}
			}
		}
		return recs;
	}

	/************* 搜索相关 *****************/

	/**
	 * 从服务器上返回的json中解析热搜词
	 * 
	 * @param jsonString
	 *            json字符串,格式为:<br/>
	 * <code>{"success":true,"hotWord":"词1,词2"}</code>
	 * @return ArrayList 返回热搜词的列表,success为false时返回null
	 */
	public static ArrayList<String> getHotWords(String jsonString)
			throws JSONException {
		// Returns null when "success" is false. Otherwise it splits the comma-separated "hotWord"
		// text and keeps the pieces as they are, spaces included. For example, "a, b" gives "a"
		// and " b". String.split drops trailing empty pieces, so "a,b," gives two words, while an
		// empty "hotWord" gives a single empty string.
		ArrayList<String> wordlist = null;
		JSONObject jsonObj = new JSONObject(jsonString);

		if (!jsonObj.getBoolean("success")) {
			return wordlist;
		}

		String hotWord = jsonObj.getString("hotWord");
		if (hotWord != null) {
			String[] wordArray = hotWord.split(",");
			if (wordArray != null && wordArray.length > 0) {
				wordlist = new ArrayList<String>();
				for (String item : wordArray) {
					wordlist.add(item);
				}
			}
		}

		return wordlist;
	}

	public static ArrayList<Feedback> getFeedbacks(String jsonString)
			throws JSONException {
		// Returns null when "success" is false. Otherwise it builds one Feedback per item, mapping
		// "feedbackid" to id and "intime" to time. "items" is required when "success" is true.
		ArrayList<Feedback> result = null;
		JSONObject jsonObj = new JSONObject(jsonString);

		if (!jsonObj.getBoolean("success")) {
			return result;
		}
		JSONArray feedbacks = jsonObj.getJSONArray("items");
		if (feedbacks != null) {
			result = new ArrayList<Feedback>();
			for (int i = 0; i < feedbacks.length(); i++) {
				JSONObject feedItem = (JSONObject) feedbacks.get(i);
				if (feedItem != null) {
					Feedback feedback = new Feedback();
					feedback.id = feedItem.getInt("feedbackid");
					feedback.content = feedItem.getString("content");
					feedback.time = feedItem.getLong("intime");
					feedback.type = feedItem.getInt("type");
					result.add(feedback);
				}
			}
		}
		return result;
	}

	/**
	 * 从json Array中获取搜索结果的元素
	 * 
	 * @param items
	 *            搜索结果的元素组
	 * @param resultItems
	 *            搜索结果的元素列表
	 * @param itemType
	 *            搜索结果元素的类型
	 * @throws JSONException
	 */
	private static void getItemsFromJson(JSONArray items,
			ArrayList<SearchResultItem> resultItems, int itemType)
			throws JSONException {
		// Appends to the caller's list rather than building a new one, so items follow whatever
		// the list already holds. An itemType of 3 marks only the first element as 3 and the rest
		// as 1, and any other value is applied to every element. For example, passing 3 for three
		// items gives 3, 1, 1. Both calls in this class pass 1.
		if (items != null) {

			for (int i = 0; i < items.length(); i++) {
				JSONObject jsonObj = (JSONObject) items.get(i);
				if (jsonObj != null) {
					SearchResultItem item = new SearchResultItem();
					item.itemType = itemType == 3 ? i == 0 ? 3 : 1 : itemType;
					item.author = jsonObj.getString("author");
					item.category = jsonObj.getString("category");
					item.chapterCount = jsonObj.getInt("chapterCount");
					item.classes = jsonObj.getString("classes");
					// The server's "desc" is stored in the field named descriptin. "status" is
					// read as text here, not as an int.
					item.descriptin = jsonObj.getString("desc");
					item.gid = jsonObj.getInt("gid");
					item.imgUrl = jsonObj.getString("imgUrl");
					item.lastChapterName = jsonObj.getString("lastChapterName");
					item.lastTime = jsonObj.getLong("lastTime");
					item.name = jsonObj.getString("name");
					item.nid = jsonObj.getInt("nid");
					item.site = jsonObj.getString("site");
					item.siteCount = jsonObj.getInt("siteCount");
					item.status = jsonObj.getString("status");

					// "subscribeCount" is optional and leaves countFollow at its default when it
					// is absent or null.
					if (!jsonObj.isNull("subscribeCount")) {
						item.countFollow = jsonObj.getInt("subscribeCount");
					}

					resultItems.add(item);
				}
			}
		}
	}

	/**
	 * 从服务器上返回的json中解析搜索结果
	 * 
	 * @param jsonString
	 *            json字符串
	 * @return SearchResult 搜索结果，success为false时返回null
	 * @throws JSONException
	 */
	public static SearchResult search(String jsonString) throws JSONException {
		// Returns null when "success" is false. Otherwise the items list mixes real results with
		// placeholder rows told apart by itemType: real results are typed 1, an empty placeholder
		// typed 2 marks "no results", and an empty row typed 3 is a header placed just before the
		// guess-you-like books, which are also typed 1.
		SearchResult result = new SearchResult();
		JSONObject jsonObj = new JSONObject(jsonString);

		if (!jsonObj.getBoolean("success")) {
			return null;
		}

		int total = jsonObj.getInt("allTotal");
		int sortType = jsonObj.getInt("sortType");

		result.total = total;
		result.sortType = sortType;
		result.correction = jsonObj.getString("check_word");

		// "guess_like_items" is required and is read before "items", but its entries are appended
		// after the search results.
		JSONArray recomItems = jsonObj.getJSONArray("guess_like_items");
		result.items = new ArrayList<SearchResultItem>();

		JSONArray items = jsonObj.getJSONArray("items");

		// Both "total > 0" and a present "items" array are needed to list results. If "allTotal"
		// is 0, the single type-2 placeholder is added even if "items" has entries.
		if (total > 0 && items != null) {
			getItemsFromJson(items, result.items, 1);
		} else {
			// 搜索结果为0

			SearchResultItem item = new SearchResultItem();
			item.itemType = 2;
			result.items.add(item);
		}
		// 解析“猜您喜欢”
		if (recomItems != null && recomItems.length() > 0) {
			SearchResultItem item = new SearchResultItem();
			item.itemType = 3;
			result.items.add(item);
			getItemsFromJson(recomItems, result.items, 1);
		}

		return result;
	}

	/**
	 * 从服务器上返回的json中解析搜索提示
	 * 
	 * @param json
	 *            json字符串,格式为:<br/>
	 * <code> 
	 *  {"success":true,
	 *         "items":["示例书名"]
	 *     }</code>
	 * @return ArrayList 返回搜索提示的列表
	 */
	public static ArrayList<String> getSearchSuggest(String json)
			throws JSONException {
		// Returns null both when "success" is false and when "items" is empty, so callers can't
		// tell the two cases apart. Every element must be a JSON string for the cast to work.
		ArrayList<String> suggestlist = null;
		JSONObject jsonObj = new JSONObject(json);
		if (jsonObj.getBoolean("success")) {
			JSONArray items = jsonObj.getJSONArray("items");
			if (items != null) {
				int count = items.length();
				if (count > 0) {
					suggestlist = new ArrayList<String>();
					for (int i = 0; i < count; i++) {
						String item = (String) items.get(i);
						if (item != null) {
							suggestlist.add(item);
						}
					}
				}
			}
		}
		return suggestlist;
	}

	/**
	 * 从json中解析反馈结果信息
	 * 
	 * @param jsonString
	 * @return true表示发送成功,false表示发送失败
	 * 
	 * @throws JSONException
	 */
	public static boolean sendFeedback(String jsonString) throws JSONException {

		// Reports only the response's "success" flag. A missing or non-boolean flag throws
		// JSONException instead of returning false.
		JSONObject jsonObj = new JSONObject(jsonString);

		if (jsonObj.getBoolean("success")) {
			return true;
		}

		return false;
	}

	/**
	 * 从json中解析推荐信息
	 * 
	 * @param jsonString
	 * @return ArrayList 返回推荐内容列表
	 * @throws JSONException
	 */
	public static ArrayList<Recommend> getRecommend(String jsonString)
			throws JSONException {

		// Returns null when "success" is false or "items" is empty, so an empty list is never
		// returned. Every key in each item is required, including "last_update_time" as a long.
		ArrayList<Recommend> recs = null;
		JSONObject jsonObj = new JSONObject(jsonString);
		if (jsonObj.getBoolean("success")) {
			JSONArray items = jsonObj.getJSONArray("items");
			if (items != null) {
				int count = items.length();
				if (count > 0) {
					recs = new ArrayList<Recommend>();
					for (int i = 0; i < count; i++) {
						JSONObject item = (JSONObject) items.get(i);
						if (item != null) {
							Recommend rec = new Recommend();
							rec.author = item.getString("author");
							rec.classes = item.getString("classes");
							rec.cover_url = item.getString("cover_url");
							rec.gid = item.getInt("gid");
							rec.last_chapter_name = item
									.getString("last_chapter_name");
							rec.last_sort = item.getInt("last_sort");
							rec.last_update_time = item.getLong("last_update_time");
							rec.nid = item.getInt("nid");
							rec.novel_name = item.getString("novel_name");
							rec.sub_count = item.getInt("sub_count");
							recs.add(rec);
						}
					}
				}
			}
		}
		return recs;
	}

	/**
	 * 从json中解析评论信息
	 * 
	 * @param data
	 * @return CommentGroupItem 评论总数和评论内容列表
	 * @throws JSONException
	 */
	public static CommentGroupItem getCommentList(String data)
			throws JSONException {
		// Uses the same key mapping as getCmsArrayData, but also reads the overall "total" count.
		// "total" is read after the list is built, so a missing "total" throws and discards the
		// parsed comments. The result is null when "success" is false.
		JSONObject reader = new JSONObject(data);
		if (reader.getBoolean("success")) {
			JSONArray items = reader.getJSONArray("items");
			ArrayList<CommentItem> cms = new ArrayList<CommentItem>();
			CommentGroupItem result = new CommentGroupItem();
			for (int i = 0; i < items.length(); i++) {
				JSONObject object = items.getJSONObject(i);
				CommentItem cm = new CommentItem();
				cm.nickname = object.getString("uname");
				cm.avatar = object.getString("uimg");
				cm.content = object.getString("community");
				cm.date = object.getLong("comTime");
				cms.add(cm);
			}
			result.total = reader.getInt("total");
			result.list = cms;
			return result;
		}
		return null;
	}

	/**
	 * 获取站点解析规则
	 * 
	 * @return
	 * @throws JSONException
	 */
	public static String getSitePattern(String data) throws JSONException {
		// Returns null when "success" is false and otherwise the "pattern" text, which is required
		// when "success" is true.
		JSONObject reader = new JSONObject(data);
		String pattern = "";
		if (!reader.getBoolean("success")) {
			return null;
		} else {
			pattern = reader.getString("pattern");
		}
		return pattern;
	}

	/**
	 * 批量解析章节内容
	 * 
	 * @param data
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<Chapter> getChapterBatch(String data)
			throws JSONException {
		// Each chapter carries its own "success" flag, copied to isSuccess, separate from the
		// response-level flag. Callers must check each chapter, not just a non-null list. The list
		// is null only when the outer "success" is false, and every per-chapter key is required.
		JSONObject reader = new JSONObject(data);
		ArrayList<Chapter> mChapters = null;
		if (reader.getBoolean("success")) {
			JSONArray items = reader.getJSONArray("items");
			mChapters = new ArrayList<Chapter>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject object = items.getJSONObject(i);
				Chapter cc = new Chapter();
				cc.isSuccess = object.getBoolean("success");
				cc.nid = object.getInt("nid");
				cc.gid = object.getInt("gid");
				cc.flag = object.getInt("flag");
				cc.sort = object.getInt("sort");
				cc.sequence = object.getInt("sequence");
				cc.chapter_name = object.getString("chapter_name");
				cc.ctype = object.getString("ctype");
				cc.site = object.getString("site");
				cc.curl = object.getString("curl");
				cc.content = object.getString("content");
				mChapters.add(cc);
			}
		}

		return mChapters;
	}

	/**
	 * 获取导航列表页面参数
	 * 
	 * @param jsonResult
	 * @return
	 * @throws JSONException
	 */
	static ArrayList<WebTabs> getWebTabsObject(String jsonResult)
			throws JSONException {
		// Never returns null, and a null input gives an empty list. Items are read whenever
		// "success" is present and non-null, whether it is true or false. A missing "success"
		// gives an empty list.
		ArrayList<WebTabs> mWebTabss = new ArrayList<WebTabs>();
		if (jsonResult != null) {
			JSONObject jsontabs = new JSONObject(jsonResult);
			if (jsontabs != null && !jsontabs.isNull("success")) {
				// getBoolean still throws when "success" is present but is not a boolean.
				jsontabs.getBoolean("success");

				JSONArray jsonArray = null;
				jsonArray = jsontabs.getJSONArray("items");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject json = (JSONObject) jsonArray.opt(i);
					WebTabs tab = new WebTabs();

					// Both keys are optional. A tab with neither "label" nor "url" is still added,
					// with both fields left at their defaults.
					if (!json.isNull("label")) {
						tab.titleLable = json.getString("label");
					}
					if (!json.isNull("url")) {
						tab.web_url = json.getString("url");
					}
					mWebTabss.add(tab);
				}
			}
		}
		return mWebTabss;
	}

	public static PersonNearbyGroup getPersonNearby(String result)
			throws JSONException {
		// Returns null only when "success" is present and false. When "success" is absent, parsing
		// goes on and isSuccess is left unchanged. personNearbyList stays null when "items" is
		// absent. Only entries with a positive "book_num" are kept, so zero, negative or missing
		// counts are dropped.
		PersonNearbyGroup pnGroup = new PersonNearbyGroup();
		ArrayList<PersonNearby> mPersonNearbys = null;

		JSONObject jsonObject = new JSONObject(result);
		// 无 success，说明服务器错误
		if (!jsonObject.isNull("success")) {
			// success 为false
			if (!jsonObject.getBoolean("success")) {
				return null;
			} else {
				pnGroup.isSuccess = true;
			}
		}

		if (!jsonObject.isNull("items")) {
			mPersonNearbys = new ArrayList<PersonNearby>();
			JSONArray jsonArray = jsonObject.getJSONArray("items");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				if (!json.isNull("book_num")) {
					long book_num = json.getLong("book_num");
					if (book_num > 0) {
						PersonNearby pnBy = new PersonNearby();
						pnBy.book_num = book_num;
						// address
						if (!json.isNull("address")) {
							pnBy.address = json.getString("address");
						}
						// udid
						if (!json.isNull("udid")) {
							pnBy.udid = json.getString("udid");
						}
						// latitude
						if (!json.isNull("latitude")) {
							pnBy.latitude = json.getDouble("latitude");
						}
						// longitude
						if (!json.isNull("longitude")) {
							pnBy.longitude = json.getDouble("longitude");
						}
						// bookname
						if (!json.isNull("bookname")) {
							pnBy.bookname = json.getString("bookname");
						}
						// distance
						if (!json.isNull("distance")) {
							// Distances below 100 are raised to 100, so 37.5 is stored as 100 and
							// 250 stays 250. An absent distance leaves the field at its default.
							double distance = json.getDouble("distance");
							if (distance < 100) {
								distance = 100;
							}
							pnBy.distance = distance;
						}
						// nickname
						if (!json.isNull("nickname")) {
							pnBy.nickname = json.getString("nickname");
						}
						// user_img
						if (!json.isNull("user_img")) {
							pnBy.user_img = json.getString("user_img");
						}
						mPersonNearbys.add(pnBy);
					} // book_num > 0
				} // json.isNull("book_num")
			}
		}

		pnGroup.personNearbyList = mPersonNearbys;
		return pnGroup;
	}

	public static String getMyLocationInfo(String result) throws JSONException {
		// Returns "address" when "success" is true or absent, and null when "success" is false or
		// "address" is missing or null.
		String myLocation = null;
		JSONObject jsonObject = new JSONObject(result);
		if (!jsonObject.isNull("success")) {
			if (jsonObject.getBoolean("success")) {
				if (!jsonObject.isNull("address")) {
					myLocation = jsonObject.getString("address");
				}
			}
		} else {
			if (!jsonObject.isNull("address")) {
				myLocation = jsonObject.getString("address");
			}
		}
		return myLocation;
	}

	/**
	 * @function 将服务器返回结果转换为BookPersonNearby
	 * @param result
	 *            服务器返回结果
	 * @return BookPersonNearby列表
	 * @throws JSONException
	 */
	public static ArrayList<BookPersonNearby> getPersonBooks(String result)
			throws JSONException {
		// Returns null when "success" is false and an empty list when "items" is absent. Every
		// field in an entry is optional, so an entry with no keys still adds a BookPersonNearby
		// with default values.
		ArrayList<BookPersonNearby> mBookPeopleNearbys = new ArrayList<BookPersonNearby>();
		JSONObject jsonObject = new JSONObject(result);

		if (!jsonObject.getBoolean("success")) {
			mBookPeopleNearbys = null;
		} else {
			if (!jsonObject.isNull("items")) {
				JSONArray itemArray = jsonObject.getJSONArray("items");
				for (int i = 0; i < itemArray.length(); i++) {
					BookPersonNearby bPerNearby = new BookPersonNearby();
					JSONObject json = itemArray.getJSONObject(i);

					// name
					if (!json.isNull("name")) {
						bPerNearby.name = json.getString("name");
					}

					// gid
					if (!json.isNull("gid")) {
						bPerNearby.gid = json.getInt("gid");
					}
					// author
					if (!json.isNull("author")) {
						bPerNearby.author = json.getString("author");
					}
					// nid
					if (!json.isNull("nid")) {
						bPerNearby.nid = json.getLong("nid");
					}
					// chapter_count
					if (!json.isNull("chapter_count")) {
						bPerNearby.chapter_count = json.getInt("chapter_count");
					}
					// lasttime
					if (!json.isNull("lasttime")) {
						bPerNearby.lasttime = json.getLong("lasttime");
					}
					// last_chapter_name
					if (!json.isNull("last_chapter_name")) {
						bPerNearby.last_chapter_name = json.getString("last_chapter_name");
					}
					// image_url
					if (!json.isNull("image_url")) {
						bPerNearby.image_url = json.getString("image_url");
					}
					// sub_count
					if (!json.isNull("sub_count")) {
						bPerNearby.sub_count = json.getLong("sub_count");
					}
					mBookPeopleNearbys.add(bPerNearby);
				}
			}
		}
		return mBookPeopleNearbys;
	}

	public static boolean registerUser(String result) throws JSONException {
		// Returns false when "success" is absent or null, and otherwise the flag's value.
		boolean isSuccess = false;
		JSONObject jsonObject = new JSONObject(result);
		if (!jsonObject.isNull("success")) {
			isSuccess = jsonObject.getBoolean("success");
		}
		return isSuccess;
	}

	public static User snsLogin(String result) throws JSONException {
		// Returns null only when "success" is absent or null. Otherwise it returns a User whose
		// success field mirrors the flag, even when it is false. The session, image and nickname
		// fields are filled only when present.
		User user = null;
		JSONObject jsonObject = new JSONObject(result);
		if (!jsonObject.isNull("success")) {
			user = new User();
			user.success = jsonObject.getBoolean("success");
			// session_id
			if (!jsonObject.isNull("session_id")) {
				user.session_id = jsonObject.getString("session_id");
			}
			// image_url
			if (!jsonObject.isNull("image_url")) {
				user.image_url = jsonObject.getString("image_url");
			}
			// nickname
			if (!jsonObject.isNull("nickname")) {
				user.nickname = jsonObject.getString("nickname");
			}
		}
		return user;
	}

	public static TopicPostResult getPostList(String result)
			throws JSONException {
		// Returns null when "success" is false. Otherwise topicDetailsComms is always a non-null
		// list, possibly empty. Every top-level and per-post key is optional. "topic_group_id" is
		// read as an int here.
		TopicPostResult topicPostResult = null;
		JSONObject postObject = new JSONObject(result);
		if (!postObject.getBoolean("success")) {
			topicPostResult = null;
		} else {
			topicPostResult = new TopicPostResult();
			topicPostResult.topicDetailsComms = new ArrayList<TopicDetailsComm>();
			// topic_group_name
			if (!postObject.isNull("topic_group_name")) {
				topicPostResult.topic_group_name = postObject
						.getString("topic_group_name");
			}
			// topic_group_image
			if (!postObject.isNull("topic_group_image")) {
				topicPostResult.topic_group_image = postObject
						.getString("topic_group_image");
			}
			// topic_title
			if (!postObject.isNull("topic_title")) {
				topicPostResult.topic_title = postObject
						.getString("topic_title");
			}
			// topic_create_time
			if (!postObject.isNull("topic_create_time")) {
				topicPostResult.topic_create_time = postObject
						.getLong("topic_create_time");
			}
			// topic_id
			if (!postObject.isNull("topic_id")) {
				topicPostResult.topic_id = postObject.getInt("topic_id");
			}
			// topic_group_id
			if (!postObject.isNull("topic_group_id")) {
				topicPostResult.topic_group_id = postObject
						.getInt("topic_group_id");
			}
			// post_num
			if (!postObject.isNull("post_num")) {
				topicPostResult.post_num = postObject.getInt("post_num");
			}

			// items
			if (!postObject.isNull("items")) {
				JSONArray topicItems = postObject.getJSONArray("items");
				for (int i = 0; i < topicItems.length(); i++) {
					TopicDetailsComm comm = new TopicDetailsComm();
					JSONObject itemObject = topicItems.getJSONObject(i);
					// content
					if (!itemObject.isNull("content")) {
						comm.content = itemObject.getString("content");
					}
					// title
					if (!itemObject.isNull("title")) {
						comm.title = itemObject.getString("title");
					}
					// nickname
					if (!itemObject.isNull("nickname")) {
						comm.nickname = itemObject.getString("nickname");
					}
					// create_time
					if (!itemObject.isNull("create_time")) {
						comm.create_time = itemObject.getLong("create_time");
					}
					// reply_post_num
					if (!itemObject.isNull("reply_post_num")) {
						comm.reply_post_num = itemObject
								.getInt("reply_post_num");
					}

					// reply_post_items
					if (!itemObject.isNull("reply_post_items")) {
						JSONArray replays = itemObject
								.getJSONArray("reply_post_items");
						comm.replays = new ArrayList<TopicReplayItem>();
						for (int k = 0; k < replays.length(); k++) {
							JSONObject replayObject = replays
									.getJSONObject(k);
							TopicReplayItem replayItem = new TopicReplayItem();
							// content
							if (!replayObject.isNull("content")) {
								replayItem.content = replayObject
										.getString("content");
							}
							// nickname
							if (!replayObject.isNull("nickname")) {
								replayItem.nickname = replayObject
										.getString("nickname");
							}
							// create_time
							if (!replayObject.isNull("create_time")) {
								replayItem.create_time = replayObject
										.getLong("create_time");
							}
							// user_image_url
							if (!replayObject.isNull("user_image_url")) {
								replayItem.user_image_url = replayObject
										.getString("user_image_url");
							}
							// reply_post_id
							if (!replayObject.isNull("reply_post_id")) {
								replayItem.reply_post_id = replayObject
										.getLong("reply_post_id");
							}
							comm.replays.add(replayItem);
						} // for
					}

					// post_id
					if (!itemObject.isNull("post_id")) {
						comm.post_id = itemObject.getInt("post_id");
					}
					// position
					if (!itemObject.isNull("position")) {
						comm.position = itemObject.getInt("position");
					}
					// user_image_url
					if (!itemObject.isNull("user_image_url")) {
						comm.user_image_url = itemObject
								.getString("user_image_url");
					}

					topicPostResult.topicDetailsComms.add(comm);
				}
			}

		}
		return topicPostResult;
	}

	public static TopicPostResult getReplyList(String result)
			throws JSONException {
		// Returns null when "success" is false. Otherwise topReplayItems is always non-null. The
		// post's own fields use prefixed keys that map to shared fields: "post_user_image" maps to
		// user_image_url, "post_nickname" to nickname, and "create_time" to topic_create_time.
		// Every key is optional.
		TopicPostResult topicPostResult = null;
		JSONObject postObject = new JSONObject(result);
		if (!postObject.getBoolean("success")) {
			topicPostResult = null;
		} else {
			topicPostResult = new TopicPostResult();
			topicPostResult.topReplayItems = new ArrayList<TopicReplayItem>();
			// post_content
			if (!postObject.isNull("post_content")) {
				topicPostResult.post_content = postObject
						.getString("post_content");
			}
			// user_image
			if (!postObject.isNull("post_user_image")) {
				topicPostResult.user_image_url = postObject
						.getString("post_user_image");
			}
			// nickname
			if (!postObject.isNull("post_nickname")) {
				topicPostResult.nickname = postObject
						.getString("post_nickname");
			}
			// topic_title
			if (!postObject.isNull("topic_title")) {
				topicPostResult.topic_title = postObject
						.getString("topic_title");
			}
			// create_time
			if (!postObject.isNull("create_time")) {
				topicPostResult.topic_create_time = postObject
						.getLong("create_time");
			}
			// topic_id
			if (!postObject.isNull("topic_id")) {
				topicPostResult.topic_id = postObject.getInt("topic_id");
			}
			// topic_group_name
			if (!postObject.isNull("topic_group_name")) {
				topicPostResult.topic_group_name = postObject
						.getString("topic_group_name");
			}
			// topic_group_id
			if (!postObject.isNull("topic_group_id")) {
				topicPostResult.topic_group_id = postObject
						.getInt("topic_group_id");
			}
			// post_num
			if (!postObject.isNull("post_num")) {
				topicPostResult.post_num = postObject.getInt("post_num");
			}
			// reply_post_num
			if (!postObject.isNull("reply_post_num")) {
				topicPostResult.reply_post_num = postObject
						.getInt("reply_post_num");
			}
			// post_id
			if (!postObject.isNull("post_id")) {
				topicPostResult.post_id = postObject.getInt("post_id");
			}
			// post_position
			if (!postObject.isNull("post_position")) {
				topicPostResult.post_position = postObject
						.getInt("post_position");
			}

			// items
			if (!postObject.isNull("items")) {
				JSONArray replays = postObject.getJSONArray("items");
				for (int i = 0; i < replays.length(); i++) {
					TopicReplayItem item = new TopicReplayItem();
					JSONObject replayObject = replays.getJSONObject(i);
					// content
					if (!replayObject.isNull("content")) {
						item.content = replayObject.getString("content");
					}
					// nickname
					if (!replayObject.isNull("nickname")) {
						item.nickname = replayObject.getString("nickname");
					}
					// create_time
					if (!replayObject.isNull("create_time")) {
						item.create_time = replayObject
								.getLong("create_time");
					}
					// reply_post_id
					if (!replayObject.isNull("reply_post_id")) {
						item.reply_post_id = replayObject
								.getLong("reply_post_id");
					}
					// user_image_url
					if (!replayObject.isNull("user_image_url")) {
						item.user_image_url = replayObject
								.getString("user_image_url");
					}

					topicPostResult.topReplayItems.add(item);
				}
			}

		}
		return topicPostResult;
	}

	public static ArrayList<TopicComment> getUserTopicComments(String result)
			throws JSONException {
		// Returns null unless "success" is present and true and "items" is present. Every key
		// inside each item is required, so one incomplete item makes the call throw.
		ArrayList<TopicComment> commentList = null;
		JSONObject jsonObject = new JSONObject(result);
		if (!jsonObject.isNull("success")) {
			if (jsonObject.getBoolean("success")) {
				if (!jsonObject.isNull("items")) {
					commentList = new ArrayList<TopicComment>();
					JSONArray array = jsonObject.getJSONArray("items");
					for (int i = 0; i < array.length(); i++) {
						TopicComment comment = new TopicComment();
						JSONObject item = array.getJSONObject(i);
						comment.create_time = item.getLong("create_time");
						comment.post_content = item.getString("post_content");
						comment.post_num = item.getInt("post_num");
						comment.topic_content = item.getString("topic_content");
						comment.topic_id = item.getLong("topic_id");
						comment.topic_title = item.getString("topic_title");
						comment.topic_group_image = item
								.getString("topic_group_image");
						comment.topic_group_name = item.getString("topic_group_name");
						comment.topic_group_id = item.getLong("topic_group_id");
						comment.position = item.getInt("position");
						comment.type = item.getInt("type");
						comment.post_id = item.getInt("post_id");
						commentList.add(comment);
					}
				}
			}
		}
		return commentList;
	}

	public static ArrayList<Topic> getUserTopics(String result,
			SharedPreferencesUtils spUtils) throws JSONException {
		// Returns null unless "success" is true and "items" is present. All item keys are
		// required. spUtils is used for every item, so it must be non-null whenever "items" is
		// non-empty.
		ArrayList<Topic> topicList = null;
		JSONObject jsonObject = new JSONObject(result);
		if (!jsonObject.isNull("success")) {
			if (jsonObject.getBoolean("success")) {
				if (!jsonObject.isNull("items")) {
					topicList = new ArrayList<Topic>();
					JSONArray array = jsonObject.getJSONArray("items");
					for (int i = 0; i < array.length(); i++) {
						Topic topic = new Topic();
						JSONObject item = array.getJSONObject(i);
						topic.content = item.getString("content");
						topic.create_time = item.getLong("create_time");
						topic.nickname = item.getString("nickname");
						topic.post_num = item.getInt("post_num");
						topic.reply_post_num = item.getInt("reply_post_num");
						topic.title = item.getString("title");
						topic.topic_group_id = item.getLong("topic_group_id");
						topic.topic_group_image = item
								.getString("topic_group_image");
						topic.topic_group_name = item.getString("topic_group_name");
						topic.topic_id = item.getLong("topic_id");
						topic.user_image_url = item.getString("user_image_url");
						// increment is post_num minus one, minus the int stored in preferences
						// under the topic id as text. For example, post_num 10 with a stored value
						// of 6 gives 3.
						topic.increment = topic.post_num - 1
								- spUtils.getInt(topic.topic_id + "");
						topicList.add(topic);
					}
				}
			}
		}
		return topicList;
	}

	/**
	 * 将TopicGroup数据从字符串中解析出来
	 * 
	 * @param jsonData
	 *            json数据
	 * @param spUtils
	 *            本地SharedPreferences
	 * @return 解析json后的数据集合
	 * @throws JSONException
	 */
	public static TopicGroup getTopicGroupData(String jsonData,
			SharedPreferencesUtils spUtils) throws JSONException {

		// Always returns a TopicGroup. isSuccess is copied from "success" when present, and items
		// are parsed whether the flag is true or false.
		boolean isNumUpdate = false; // 判断次TopicGroup分组类别中是否更有新话题
		TopicGroup topicGroup = new TopicGroup(); // 最终的结果
		JSONObject json_obj = new JSONObject(jsonData);
		ArrayList<TopicGroupItem> topic_items = new ArrayList<TopicGroupItem>();
		// An empty array default lets the loop below run zero times when "items" is absent.
		JSONArray json_array = new JSONArray();

		if (jsonData == null || json_obj == null) {
			return topicGroup;
		}
		// 是否成功
		if (!json_obj.isNull("success")) {
			topicGroup.isSuccess = json_obj.getBoolean("success");
		}

		// items
		if (!json_obj.isNull("items")) {
			json_array = json_obj.getJSONArray("items");
		}

		// 读取items数据
		for (int i = 0; i < json_array.length(); i++) {
			TopicGroupItem topic = new TopicGroupItem();
			// Each element of "items" must be a JSON object, because isNull is called on it
			// directly.
			JSONObject object = (JSONObject) json_array.opt(i);

			// title
			if (!object.isNull("title")) {
				topic.topic_title = object.getString("title");
			}

			// image_url
			if (!object.isNull("image_url")) {
				topic.topic_img_url = object.getString("image_url");
			}

			// topic_num
			if (!object.isNull("topic_num")) {
				topic.topic_num = object.getInt("topic_num");
			}

			// topic_group_id
			if (!object.isNull("topic_group_id")) {
				topic.topic_group_id = object.getLong("topic_group_id");
			}

			// create_time
			if (!object.isNull("create_time")) {
				topic.topic_create_time = object.getLong("create_time");
			}

			// gid
			if (!object.isNull("gid")) {
				topic.topic_book_gid = object.getInt("gid");
			}

			// The stored baseline here is keyed by the book's gid as text, not by topic id as in
			// getUserTopics. For example, topic_num 12 with a stored 9 gives 3 new topics. When
			// spUtils is null, topic_update_num keeps its default.
			if (spUtils != null) {
				topic.topic_update_num = topic.topic_num
						- spUtils.getInt(String.valueOf(topic.topic_book_gid));
				AppLog.e("lq",
						"topic.topic_update_num:"
								+ spUtils.getInt(String
										.valueOf(topic.topic_book_gid)));
			}

			// One item with a positive count is enough to flag the whole group as having new
			// topics.
			if (topic.topic_update_num > 0) {
				isNumUpdate = true;
			}

			topic_items.add(topic);
		}

		if (isNumUpdate) {
			topicGroup.isNumUpdate = true;
		}
		topicGroup.topicItem = topic_items;
		return topicGroup;
	}

	// 获取话题分组中话题内容
	public static TopicListBean getTopicList(String result)
			throws JSONException {
		// Returns a TopicListBean even when "success" is false, and then topicsList is not set by
		// this method. When "success" is true, "items" and every per-topic key are required.
		// "topic_total" is optional.
		TopicListBean topicListBean = new TopicListBean();
		JSONObject jsonObject = new JSONObject(result);
		boolean isSuccess = jsonObject.getBoolean("success");
		if (isSuccess == true) {
			ArrayList<Topic> topics = new ArrayList<Topic>();
			// topic_total
			if (!jsonObject.isNull("topic_total")) {
				topicListBean.topic_total = jsonObject.getInt("topic_total");
			}

			topicListBean.topicsList = new ArrayList<Topic>();
			JSONArray array = jsonObject.getJSONArray("items");
			for (int i = 0; i < array.length(); i++) {
				Topic topic = new Topic();
				JSONObject item = array.getJSONObject(i);
				topic.content = item.getString("content");
				topic.create_time = item.getLong("create_time");
				topic.nickname = item.getString("nickname");
				topic.post_num = item.getInt("post_num");
				topic.reply_post_num = item.getInt("reply_post_num");
				topic.user_image_url = item.getString("user_image_url");
				topic.title = item.getString("title");
				topic.topic_group_id = item.getLong("topic_group_id");
				topic.topic_group_image = item.getString("topic_group_image");
				topic.topic_group_name = item.getString("topic_group_name");
				topic.topic_id = item.getLong("topic_id");
				topics.add(topic);
				topicListBean.topicsList.add(topic);
			}
		}
		return topicListBean;
	}

	public static String modifyNickname(String result) throws JSONException {
		// Returns "success" on success. On failure it returns the server's "errorlog" text, or
		// "fail" when "success" is absent or no "errorlog" is given.
		String updateResult = "fail";
		JSONObject jsonObject = new JSONObject(result);
		if (!jsonObject.isNull("success")) {
			if (jsonObject.getBoolean("success") == true) {
				updateResult = "success";
			} else {
				if (!jsonObject.isNull("errorlog")) {
					updateResult = jsonObject.getString("errorlog");
				}
			}
		}
		return updateResult;
	}

	public static boolean publishTopic(String result) throws JSONException {
		// Returns false when "success" is absent or null, and otherwise the flag's value.
		boolean isSuccess = false;
		JSONObject jObject = new JSONObject(result);
		if (!jObject.isNull("success")) {
			isSuccess = jObject.getBoolean("success");
		}
		return isSuccess;
	}

	public static AppUpdateInfo parserBaiduUpdateInfo(InputStream in)
			throws IOException {
		// Pull-parses the update XML as UTF-8 and copies each recognised element's text into
		// AppUpdateInfo. Tag names match case-insensitively and wherever they are nested, and a
		// repeated tag overwrites the earlier value. An XmlPullParserException is printed and the
		// partly filled object is still returned.
		AppUpdateInfo appInfo = new AppUpdateInfo();
		XmlPullParser pullParser = Xml.newPullParser();
		try {
			pullParser.setInput(in, "UTF-8");
			int eventType;
			String tag;
			eventType = pullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// getName is null for non-tag events, but it is only compared under START_TAG.
				tag = pullParser.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (tag.equalsIgnoreCase("statuscode")) {
						// nextText reads the element's text and leaves the parser on its END_TAG,
						// so the next() call at the bottom of the loop moves past the whole
						// element.
						appInfo.statuscode = pullParser.nextText();
					} else if (tag.equalsIgnoreCase("statusmessage")) {
					} else if (tag.equalsIgnoreCase("sname")) {
						appInfo.mSname = pullParser.nextText();
					} else if (tag.equalsIgnoreCase("docid")) {
						appInfo.mDocid = pullParser.nextText();
					} else if (tag.equalsIgnoreCase("size")) {
						appInfo.mSize = pullParser.nextText();
					} else if (tag.equalsIgnoreCase("download_url")) {
						appInfo.mDownurl = pullParser.nextText();
					} else if (tag.equalsIgnoreCase("icon")) {
						appInfo.mIconUrl = pullParser.nextText();
					} else if (tag.equalsIgnoreCase("versioncode")) {
						appInfo.mVercode = pullParser.nextText();
					} else if (tag.equalsIgnoreCase("package")) {
						appInfo.mPackageName = pullParser.nextText();
					} else if (tag.equalsIgnoreCase("versionname")) {
						appInfo.mVername = pullParser.nextText();
					} else if (tag.equalsIgnoreCase("signmd5")) {
						appInfo.mSignMd5 = pullParser.nextText();
					} else if (tag.equalsIgnoreCase("updatetime")) {
						appInfo.mUpdateTime = pullParser.nextText();
					} else if (tag.equalsIgnoreCase("usersignmd5")) {
						appInfo.mUsersignmd5 = pullParser.nextText();
					} else if (tag.equalsIgnoreCase("packageid")) {
						appInfo.mPackageid = pullParser.nextText();
					} else if (tag.equalsIgnoreCase("changelog")) {
						appInfo.mChangelog = pullParser.nextText();
					} else if (tag.equalsIgnoreCase("patch")) {
						appInfo.mPatchDownUrl = pullParser.nextText();
					} else if (tag.equalsIgnoreCase("patch_size")) {
						appInfo.mPatchSize = pullParser.nextText();
					}
					break;
				}
				// Advancing here is what moves the loop toward END_DOCUMENT. Without it, the while
				// loop would never end.
				eventType = pullParser.next(); // 此句话至关重要
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}

		return appInfo;
	}

	public static PublishResult publishPost(String result) throws JSONException {
		// Never returns null. success and errorlog are each filled only when present, and errorlog
		// is read whether the call succeeded or not.
		PublishResult pResult = new PublishResult();
		boolean isSuccess = false;
		JSONObject jObject = new JSONObject(result);
		if (!jObject.isNull("success")) {
			isSuccess = jObject.getBoolean("success");
			pResult.success = isSuccess;
		}
		if (!jObject.isNull("errorlog")) {
			pResult.errorlog = jObject.getString("errorlog");
		}
		return pResult;
	}

	// 根据gid获取相关话题
	public static GidTopic getGidTopicList(String result) throws JSONException {
		// Returns null when "success" is false. Otherwise topicItems is always a non-null list,
		// possibly empty, and every group and item key is optional.
		GidTopic gidTopic = null;
		JSONObject jsonObject = new JSONObject(result);
		if (jsonObject.getBoolean("success") == true) {
			gidTopic = new GidTopic();
			if (!jsonObject.isNull("total")) {
				gidTopic.total = jsonObject.getInt("total");
			}
			if (!jsonObject.isNull("topic_group_id")) {
				gidTopic.topic_group_id = jsonObject
						.getLong("topic_group_id");
			}
			if (!jsonObject.isNull("topic_group_name")) {
				gidTopic.topic_group_name = jsonObject
						.getString("topic_group_name");
			}

			// items
			gidTopic.topicItems = new ArrayList<TopicItems>();
			if (!jsonObject.isNull("items")) {
				JSONArray jsonArray = jsonObject.getJSONArray("items");
				for (int i = 0; i < jsonArray.length(); i++) {
					TopicItems topic = new TopicItems();
					JSONObject item = jsonArray.getJSONObject(i);
					// title
					if (!item.isNull("title")) {
						topic.title = item.getString("title");
					}
					// content
					if (!item.isNull("content")) {
						topic.content = item.getString("content");
					}
					// nickname
					if (!item.isNull("nickname")) {
						topic.nickname = item.getString("nickname");
					}
					// topic_id
					if (!item.isNull("topic_id")) {
						topic.topic_id = item.getLong("topic_id");
					}
					// topic_group_id
					if (!item.isNull("topic_group_id")) {
						topic.topic_group_id = item
								.getLong("topic_group_id");
					}
					// topic_group_name
					if (!item.isNull("topic_group_name")) {
						topic.topic_group_name = item
								.getString("topic_group_name");
					}
					// topic_group_image
					if (!item.isNull("topic_group_image")) {
						topic.topic_group_image = item
								.getString("topic_group_image");
					}
					// create_time
					if (!item.isNull("create_time")) {
						topic.create_time = item.getLong("create_time");
					}
					// user_image_url
					if (!item.isNull("user_image_url")) {
						topic.user_image_url = item
								.getString("user_image_url");
					}
					// post_num
					if (!item.isNull("post_num")) {
						topic.post_num = item.getInt("post_num");
					}
					// reply_post_num
					if (!item.isNull("reply_post_num")) {
						topic.reply_post_num = item
								.getInt("reply_post_num");
					}

					gidTopic.topicItems.add(topic);
				}
			}
		}
		return gidTopic;
	}

	/**
	 * 检测用户session_id是否有效
	 * 
	 * @param json
	 * @return
	 */
	public static boolean checkUserSessionId(String json) throws JSONException {
		// Treats the session as valid by default. It returns false only when "success" is present
		// and false and "errorlog" is exactly "1002" or "1003". Empty input, a missing flag, a
		// missing errorlog or any other errorlog value all give true.
		boolean isvalid = true;
		if (!TextUtils.isEmpty(json)) {
			JSONObject jsonObject = new JSONObject(json);
			if (!jsonObject.isNull("success")) {
				// success 为false
				if (!jsonObject.getBoolean("success")) {
					if (!jsonObject.isNull("errorlog")) {
						String errorlog = jsonObject.getString("errorlog");
						if (errorlog.equals("1002") || errorlog.equals("1003")) {
							isvalid = false;
						} else {
							isvalid = true;
						}
					}
				} else {
					isvalid = true;
				}
			}
		}
		return isvalid;
	}
}
