/*
 * Stand-in, not the real content server: the store of its replacement (stubs/server). The seed
 * catalogue (books, their sources on the source sites with chapter texts, each site's page layout,
 * city centres, the newest app version, the game centre's games) is read from catalogue.json; all
 * that the app sends (comments, feedback, users and sessions, push registrations, shelves with
 * reading positions, device positions, topics, posts and replies) is kept in memory. Every reply is computed from
 * these, in the shape that DataParser and DataNet read (shared/notes/server-api.md).
 */
package com.veltazo.reader.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Holds the parsed catalogue and every piece of state the app creates, all in plain collections
 * with no locking. Callers must therefore hold the store's monitor, as ContentServer.handle does.
 * They must also set base first, because every link, cover and chapter URL built here starts with
 * it.
 */
class Store {

	/**
	 * Milliseconds in a day. It is used for session lifetimes, for spacing chapter times and in
	 * the daily posting limits.
	 */
	static final long DAY = 86400000L;
	/**
	 * Daily limits per user, counted from local midnight, and the longest post or reply in UTF-16
	 * chars (String.length).
	 */
	static final int TOPICS_A_DAY = 20, POSTS_A_DAY = 100, MAX_CONTENT = 500;

	// The seed catalogue, as catalogue.json holds it.
	static class Catalogue { List<Book> books; List<Site> sites; List<City> cities; App app; List<Game> games; }
	/**
	 * chapters is the book's full chapter list, where sort n is chapters.get(n - 1); every source
	 * shares it. subs is the seed subscriber count that subs() adds shelves to, and status "完本"
	 * marks a finished book.
	 */
	static class Book { int gid, subs; String name, author, category, status, desc; List<Source> sources; List<Chap> chapters; }
	/** One source site's copy of a book: it has the book's first 'chapters' chapters; the last was updated at 'time'. */
	static class Source { int nid, chapters; String site; long time; }
	/**
	 * A chapter's title and plain text; newlines in text become <br/> on chapter pages.
	 */
	static class Chap { String name, text; }
	/** A source site's chapter page puts the text between open and close. */
	static class Site { String site, open, close; }
	/**
	 * A city centre that address() measures against.
	 */
	static class City { String name; double lat, lng; }
	/**
	 * versionCode is what check_version compares with; an app below minVersionCode is told the
	 * update is forced.
	 */
	static class App { int versionCode, minVersionCode; String version, desc; }
	/** A game of the game centre: its package is served at /game/FILE. */
	static class Game { String file, name, desc; }

	// What the app sends.
	static class User { int type; String openid, nickname, image, udid; }
	/**
	 * expires is epoch milliseconds. An expired session stays in the map, so it reports 1002
	 * rather than 1003.
	 */
	static class Session { User user; long expires; }
	/**
	 * gid ties the comment to its book; time comes from now(), so no two are equal.
	 */
	static class Comment { int gid; User user; String text; long time; }
	/**
	 * type 0 is the device's own message and type 1 the support reply to it. The reply carries the
	 * message's id.
	 */
	static class Feedback { String udid; long id, time; String content; int type; }
	/**
	 * One shelf entry as the app sent it, every field parsed with parse(), so a missing field is
	 * 0.
	 */
	static class Shelf { int gid, nid, lastSort, gsort, chapterCount, sequence; }
	/**
	 * The last position a device reported to near_reader.
	 */
	static class Place { double lat, lng; }
	/**
	 * One group per book, made lazily by group(). Its id comes from the shared nextId counter.
	 */
	static class Group { long id, created; Book book; List<Topic> topics = new ArrayList<Topic>(); }
	/** posts.get(0) is the topic's body, floor 1. */
	static class Topic { long id, active; Group group; String title; List<Post> posts = new ArrayList<Post>(); }
	/**
	 * A floor of a topic. replies are kept in the order written, oldest first.
	 */
	static class Post { long id, time; Topic topic; User user; String content; List<Reply> replies = new ArrayList<Reply>(); }
	/**
	 * post points back to the floor replied to; replyItem reports it as reply_post_id.
	 */
	static class Reply { long id, time; Post post; User user; String content; }

	/**
	 * Loaded once; nothing here changes it.
	 */
	final Catalogue cat;
	/**
	 * Keyed "type:openid", so one openid under types 1 and 2 makes two users.
	 */
	final Map<String, User> users = new HashMap<String, User>();
	/**
	 * Keyed by the hex session id that login_save returns. Each login adds an entry and none is
	 * removed.
	 */
	final Map<String, Session> sessions = new HashMap<String, Session>();
	/**
	 * Newest first, because addComment inserts at index 0.
	 */
	final List<Comment> comments = new ArrayList<Comment>();
	/**
	 * Messages and replies in creation order; getReply walks it backwards to answer newest first.
	 */
	final List<Feedback> feedbacks = new ArrayList<Feedback>();
	/**
	 * udid to the registration JSON; a later registration for the same udid replaces the earlier
	 * one.
	 */
	final Map<String, String> registrations = new HashMap<String, String>();
	/**
	 * udid to gid to entry. The inner maps are LinkedHashMaps, so iteration keeps the order books
	 * were first added.
	 */
	final Map<String, Map<Integer, Shelf>> shelves = new HashMap<String, Map<Integer, Shelf>>();
	/**
	 * udid to last position, in first-report order, which settles the order of distance ties only
	 * through the udid tiebreak.
	 */
	final Map<String, Place> places = new LinkedHashMap<String, Place>();
	/**
	 * groupsByGid and groups index the same Group objects, by book and by group id.
	 */
	final Map<Integer, Group> groupsByGid = new HashMap<Integer, Group>();
	final Map<Long, Group> groups = new HashMap<Long, Group>();
	/**
	 * Every topic and post by id, for lookups by topic_id and post_id.
	 */
	final Map<Long, Topic> topics = new HashMap<Long, Topic>();
	final Map<Long, Post> posts = new HashMap<Long, Post>();
	/**
	 * How often each word was searched by name or author (type 0); hot_word ranks by it.
	 */
	final Map<String, Integer> searches = new HashMap<String, Integer>();
	final SecureRandom random = new SecureRandom();
	/**
	 * nextId is shared by feedback, groups, topics, posts and replies, so an id is unique across
	 * all of them. lastTime backs now().
	 */
	long lastTime, nextId = 1;
	/** "http://host:port" of the request being answered; links and chapter URLs point back here. */
	String base = "";

	/**
	 * Gson fills the classes by field name; a key missing from the file leaves that field null or
	 * 0.
	 */
	Store(Reader catalogue) {
		cat = new Gson().fromJson(catalogue, Catalogue.class);
	}

	/** The reply to /api/bookapp/NAME.m, or null for an unknown name. */
	Object api(String name, Map<String, String> p) {
		switch (name) {
		case "input_hint": return inputHint(str(p, "word"));
		case "hot_word": return hotWord();
		case "search": return search(p);
		case "novel_rec": return novelRec(p);
		case "show_webview": return showWebview();
		case "cover": return cover(book(num(p, "gid", 0)));
		case "chapter_list": return chapterList(p, false);
		case "chapter_list_update": return chapterList(p, true);
		case "novel_update": return novelUpdate(p);
		case "batch_chapter": return batchChapter(p);
		case "search_chapterrel": return searchChapterRel(p);
		case "multi_source": return multiSource(p);
		case "site_pattern": return sitePattern(site(str(p, "site")));
		case "add_comment": return addComment(p);
		case "novel_community": return novelCommunity(p);
		case "add_feedback": return addFeedback(p);
		case "get_reply": return getReply(p);
		case "login_save": return loginSave(p);
		case "check_sid": return checkSid(str(p, "session_id"));
		case "modify_nickname": return modifyNickname(p);
		case "save_reg": return saveReg(p);
		case "user_bookshelve": return userBookshelve(p);
		case "near_reader": return nearReader(p);
		case "location": return ok("address", address(dbl(p, "lat"), dbl(p, "lng")));
		case "show_ubs": return showUbs(str(p, "udid"));
		case "topic_group_list": return topicGroupList(str(p, "gid"));
		case "topic_list": return topicList(p);
		case "gid_topic_list": return gidTopicList(p);
		case "post_list": return postList(p);
		case "reply_post_list": return replyPostList(p);
		case "user_post_list": return userPostList(p);
		case "user_topic_list": return userTopicList(p);
		case "publish_topic": return publishTopic(p);
		case "publish_post": return publishPost(p);
		case "publish_reply_post": return publishReplyPost(p);
		case "check_version": return checkVersion(num(p, "app_version", 0));
		default: return null;
		}
	}

	/** An HTML page: the WebView lists under /v12/ and the chapter pages of the source sites; else null. */
	String html(String path, Map<String, String> p) {
		// Exact paths first; a path matching nothing here, and no game file, gives null and so a
		// 404.
		if (path.equals("/v12/guessList.m")) {
			// The books guess() picks for this device, shown as a list page.
			return list("猜你喜欢", guess(str(p, "udid")));
		} else if (path.equals("/v12/lastList.m")) {
			// Every book, newest head source first.
			return list("最近更新", sorted(cat.books, RECENT));
		} else if (path.equals("/v12/tab.m")) {
			String cate = str(p, "cate");
			List<Book> books = new ArrayList<Book>();
			// An empty cate, as the first tab sends it, keeps every book in popularity order.
			for (Book b : popular()) {
				if (cate.isEmpty() || b.category.equals(cate)) books.add(b);
			}
			return list(cate.isEmpty() ? "精选" : cate, books);
		} else if (path.startsWith("/site/")) {
			// "/site/A/12/3.html".split("/") gives "", "site", "A", "12", "3.html", the five parts
			// chapterPage expects.
			return chapterPage(path.split("/"));
		} else if (path.equals("/download/reader-" + cat.app.version + ".apk")) {
			return ("reader " + cat.app.version + ": " + cat.app.desc + "\n").repeat(100); // the package check_version offers, a stand-in body of some KB
		} else if (path.equals("/lite/list")) {
			return games();
		}
		// A game's package is reached through /redirect/down/game/FILE, which ContentServer turns
		// into a 302 to /game/FILE.
		for (Game g : cat.games) {
			if (path.equals("/game/" + g.file)) return (g.name + " " + g.file + ": " + g.desc + "\n").repeat(100); // the game's package, a stand-in body
		}
		return null;
	}

	// ---------------------------------------------------------------- search and hints

	Object inputHint(String word) {
		// Two passes over names and authors in popularity order: prefix matches first, then any
		// substring. Duplicates are dropped and at most 10 are kept. With word "Dra", the name
		// "Dragon Road" is taken in pass 0 and the author "Red Dragon" in pass 1. An empty word
		// skips both passes and gives an empty list.
		List<String> items = new ArrayList<String>();
		for (int pass = 0; pass < 2 && !word.isEmpty(); pass++) {
			for (Book b : popular()) {
				for (String s : new String[] { b.name, b.author }) {
					if ((pass == 0 ? s.startsWith(word) : s.contains(word)) && !items.contains(s) && items.size() < 10) items.add(s);
				}
			}
		}
		return ok("items", items);
	}

	/** The most searched words, then the most subscribed book names. */
	Object hotWord() {
		List<String> words = new ArrayList<String>(searches.keySet());
		// Most searched first, ties in string order; searches {a:3, b:3, c:1} give a, b, c.
		words.sort(Comparator.comparing((String w) -> -searches.get(w)).thenComparing(w -> w));
		// Book names fill the rest in popularity order, skipping any already present as a search
		// word. Only the first 8 are joined with commas.
		for (Book b : popular()) {
			if (!words.contains(b.name)) words.add(b.name);
		}
		return ok("hotWord", String.join(",", words.subList(0, Math.min(8, words.size()))));
	}

	/** type 0 matches name or author, any other type the category; sort_type 1 by update, 5 finished only, else by popularity. */
	Object search(Map<String, String> p) {
		String word = str(p, "word");
		// count is the page size; a missing page_id counts as page 1.
		long type = num(p, "type", 0), count = num(p, "count", 20), sortType = num(p, "sort_type", 0);
		boolean first = num(p, "page_id", 1) <= 1;
		// An empty word fails before it is counted in searches.
		if (word.isEmpty()) return fail(null);
		if (type == 0) searches.merge(word, 1, Integer::sum);
		List<Book> hits = new ArrayList<Book>();
		// sort_type 1 walks the books newest head first, any other value by popularity. Type 0
		// matches part of the name or author; any other type needs the category to equal the word
		// exactly.
		for (Book b : sortType == 1 ? sorted(cat.books, RECENT) : popular()) {
			boolean match = type == 0 ? b.name.contains(word) || b.author.contains(word) : b.category.equals(word);
			if (match && (sortType != 5 || finished(b))) hits.add(b);
		}
		List<Object> items = new ArrayList<Object>(), guess = new ArrayList<Object>();
		// page_id 2 with count 20 gives hits 21 to 40; allTotal still counts every hit.
		for (Book b : pageNo(hits, p, "page_id", count)) items.add(searchItem(b));
		Set<String> cats = new HashSet<String>();
		for (Book b : hits) cats.add(b.category);
		for (Book b : popular()) {
			// guesses only when every hit is on page 1 (the app appends them after the page's hits): unfound books of the hits' categories, or any when none
			if (first && hits.size() <= count && guess.size() < 3 && !hits.contains(b) && (hits.isEmpty() || cats.contains(b.category))) guess.add(searchItem(b));
		}
		// a keyword that finds nothing is corrected to the name or author sharing the most characters with it
		String check = "";
		// The loop is empty unless this was a name or author search with no hits. check starts
		// empty, so a candidate must share at least one character. The strict > keeps the
		// earliest, most popular candidate on a tie.
		for (Book b : type == 0 && hits.isEmpty() ? popular() : new ArrayList<Book>()) {
			for (String s : new String[] { b.name, b.author }) {
				if (shared(word, s) > shared(word, check)) check = s;
			}
		}
		return ok("allTotal", hits.size(), "sortType", sortType, "check_word", check, "items", items, "guess_like_items", guess);
	}

	/**
	 * Counts the characters of word, repeats included, that occur anywhere in s: word "abca"
	 * against "ac" gives 3.
	 */
	static int shared(String word, String s) {
		int n = 0;
		for (char ch : word.toCharArray()) if (s.indexOf(ch) >= 0) n++;
		return n;
	}

	Object novelRec(Map<String, String> p) {
		String cate = str(p, "cate");
		List<Book> books = new ArrayList<Book>();
		for (Book b : popular()) {
			if (cate.isEmpty() || b.category.equals(cate)) books.add(b);
		}
		List<Object> items = new ArrayList<Object>();
		// start and size are item offsets, not page numbers; start 10 with size 10 gives the 11th
		// to 20th book.
		for (Book b : page(books, num(p, "start", 0), num(p, "size", 10))) {
			// The head source supplies nid, latest chapter and update time for each recommended
			// book.
			Source h = head(b);
			items.add(m("author", b.author, "classes", b.category, "cover_url", img(b), "gid", b.gid, "last_chapter_name", name(b, h.chapters),
					"last_sort", h.chapters, "last_update_time", h.time, "nid", h.nid, "novel_name", b.name, "sub_count", subs(b)));
		}
		return ok("items", items);
	}

	/** One tab with every book, then one per category. */
	Object showWebview() {
		List<Object> tabs = new ArrayList<Object>();
		// The first tab has an empty cate, which tab.m reads as every book.
		tabs.add(m("label", "精选", "url", base + "/v12/tab.m?cate="));
		Set<String> seen = new HashSet<String>();
		for (Book b : cat.books) {
			// One tab per category in the order it first appears in the catalogue; the name is
			// URL-encoded for the query.
			if (seen.add(b.category)) tabs.add(m("label", b.category, "url", base + "/v12/tab.m?cate=" + enc(b.category)));
		}
		return ok("items", tabs);
	}

	// ---------------------------------------------------------------- cover, chapters, text

	Object cover(Book b) {
		// A missing or unknown gid gives book() null and a bare failure.
		if (b == null) return fail(null);
		Source h = head(b);
		// Viewing a cover creates the book's group, so its topic_group_id is one that
		// publish_topic and topic_list accept.
		Group g = group(b);
		List<Comment> cs = comments(b.gid);
		Map<String, Object> r = ok("gid", b.gid, "nid", h.nid, "name", b.name, "author", b.author, "category", b.category, "desc", b.desc,
				"img_url", img(b), "last_chapter_name", name(b, h.chapters), "last_sort", h.chapters, "last_time", h.time,
				"share", "我在读《" + b.name + "》（" + b.author + " 著）：" + b.desc, "site", h.site, "site_count", b.sources.size(),
				"status", finished(b) ? 2 : 1, "comments_num", cs.size(), "topic_num", g.topics.size(), "topic_group_id", g.id,
				"topic_group_name", b.name);
		List<Object> items = new ArrayList<Object>();
		// The five newest comments, since comments() keeps the newest-first order.
		for (Comment c : page(cs, 0, 5)) items.add(commentItem(c));
		r.put("items", items);
		// Readers of this book also shelved: ordered by how many shelves hold both.
		final Map<Book, Integer> also = new HashMap<Book, Integer>();
		// Counts, over all shelves holding this book, how often each other book shares a shelf. If
		// two shelves hold this book and A, and one also holds B, then A scores 2 and B 1.
		for (Map<Integer, Shelf> shelf : shelves.values()) {
			if (!shelf.containsKey(b.gid)) continue;
			for (int gid : shelf.keySet()) {
				// Shelved gids were all checked against the catalogue by userBookshelve, so
				// book(gid) finds each.
				if (gid != b.gid) also.merge(book(gid), 1, Integer::sum);
			}
		}
		List<Book> alsoBooks = new ArrayList<Book>(also.keySet());
		// Highest count first, ties by gid.
		alsoBooks.sort(Comparator.comparing((Book x) -> -also.get(x)).thenComparing(x -> x.gid));
		List<Object> rec = new ArrayList<Object>(), byAuthor = new ArrayList<Object>(), byCate = new ArrayList<Object>();
		for (Book x : alsoBooks) rec.add(recItem(x));
		// Same author and same category lists, both in popularity order and without the book
		// itself.
		for (Book x : popular()) {
			if (x != b && x.author.equals(b.author)) byAuthor.add(recItem(x));
			if (x != b && x.category.equals(b.category)) byCate.add(recItem(x));
		}
		r.put("rec_items", rec);
		r.put("author_book_items", byAuthor);
		r.put("cate_book_items", byCate);
		List<Object> ts = new ArrayList<Object>();
		// The two topics with the newest post or reply.
		for (Topic t : page(active(g), 0, 2)) ts.add(topicItem(t));
		r.put("topic_items", ts);
		return r;
	}

	/** chapter_list: the page of source nid; chapter_list_update: its chapters after 'sort', up to 'size'. */
	Object chapterList(Map<String, String> p, boolean after) {
		Book b = book(num(p, "gid", 0));
		// Both the book and the requested source must exist, or the call fails.
		Source s = b == null ? null : source(b, num(p, "nid", 0));
		if (s == null) return fail(null);
		// Without size every chapter fits one page.
		long size = num(p, "size", Integer.MAX_VALUE);
		// With after, chapters after sort are listed. Otherwise page_id is 1-based: page 3 of size
		// 50 starts after 100, giving 101 to 150.
		long from = after ? num(p, "sort", 0) : (Math.max(1, num(p, "page_id", 1)) - 1) * size;
		return ok("items", chapters(b, s, from, size));
	}

	/**
	 * For each shelf book (fields joined by "-"): the chapters after its last_sort in its source, or
	 * else those after its gsort in the longest other source that its bad_nid list does not name.
	 */
	Object novelUpdate(Map<String, String> p) {
		// Fields share an index across the five lists; split keeps empty fields, and at() gives ""
		// past a list's end.
		String[] gids = split(str(p, "gid"), "-"), nids = split(str(p, "nid"), "-"), sorts = split(str(p, "last_sort"), "-"),
				gsorts = split(str(p, "gsort"), "-"), bads = split(str(p, "bad_nid"), "-");
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < gids.length; i++) {
			Book b = book(parse(gids[i]));
			if (b == null) continue;
			long nid = parse(at(nids, i)), from = parse(at(sorts, i)), gsort = parse(at(gsorts, i));
			// bad_nid's field for this book is itself a comma-separated list of source ids.
			Set<String> bad = new HashSet<String>(Arrays.asList(at(bads, i).split(",")));
			Source s = source(b, nid);
			int flag = 0;
			// The fallback runs when the shelf's source is unknown or has nothing past last_sort.
			// It then counts from gsort when that is positive, else from last_sort, and flags the
			// item 1.
			if (s == null || s.chapters <= from) {
				s = null;
				flag = 1;
				from = gsort > 0 ? gsort : from;
				// Picks the longest other source that is not ruled out and has chapters past from.
				// Example: sources 1 (10 chapters), 2 (12), 3 (15), request nid 1, last_sort 10,
				// bad "3". Source 1 has nothing new, so source 2 is picked and gives chapters 11
				// and 12 with flag 1.
				for (Source o : b.sources) {
					if (o.nid != nid && !bad.contains(String.valueOf(o.nid)) && o.chapters > from && (s == null || o.chapters > s.chapters)) s = o;
				}
			}
			// A book with nothing new anywhere gives no item at all.
			if (s == null) continue;
			List<Object> ch = chapters(b, s, from, Integer.MAX_VALUE);
			items.add(m("flag", flag, "update_count", ch.size(), "gid", b.gid, "nid", s.nid, "last_time", chapTime(s, s.chapters),
					"last_sort", s.chapters, "last_gsort", s.chapters, "last_chapter_name", name(b, s.chapters), "chpaterItems", ch));
		}
		return ok("items", items);
	}

	/** The text of each requested chapter (fields joined by "!@"); flag 1 when another source had to give it. */
	Object batchChapter(Map<String, String> p) {
		// One request per index; a chapter's gid, nid, sort, gsort, sequence and name sit at the
		// same index of each list.
		String[] gids = split(str(p, "gid"), "!@"), nids = split(str(p, "nid"), "!@"), sorts = split(str(p, "sort"), "!@"),
				gsorts = split(str(p, "gsort"), "!@"), seqs = split(str(p, "sequence"), "!@"), names = split(str(p, "chapter_name"), "!@");
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < gids.length; i++) {
			// An empty gid field, such as the one after a trailing separator, is skipped.
			if (gids[i].isEmpty()) continue;
			long gid = parse(gids[i]), nid = parse(at(nids, i)), gsort = parse(at(gsorts, i));
			int sort = (int) parse(at(sorts, i)), flag = 0;
			Book b = book(gid);
			Source s = b == null ? null : source(b, nid);
			// An unknown source or a sort outside it switches to gsort when positive. It then
			// takes the first source in catalogue order that has that chapter, not the longest
			// one.
			if (b != null && (s == null || sort < 1 || sort > s.chapters)) {
				sort = (int) (gsort > 0 ? gsort : sort);
				s = null;
				flag = 1;
				for (Source o : b.sources) {
					if (s == null && sort >= 1 && o.chapters >= sort) s = o;
				}
			}
			// An item is returned even when nothing was found, with success false, the nid and
			// chapter name echoed back and empty content. An unknown book also lands here, with
			// flag 0.
			boolean found = s != null;
			items.add(m("success", found, "gid", gid, "nid", found ? s.nid : nid, "flag", flag, "sort", sort, "sequence", parse(at(seqs, i)),
					"chapter_name", found ? name(b, sort) : at(names, i), "ctype", "文", "site", found ? s.site : "",
					"curl", found ? curl(s, sort) : "", "content", found ? b.chapters.get(sort - 1).text : ""));
		}
		return ok("items", items);
	}

	/** The chapter named chapter_name in every other source of the book, with that source's head. */
	Object searchChapterRel(Map<String, String> p) {
		Book b = book(num(p, "gid", 0));
		if (b == null) return fail(null);
		long nid = num(p, "nid", 0);
		int g = 0;
		// g is the 1-based sort of the last chapter with that exact name; 0 when none matches,
		// which empties the result.
		for (int i = 0; i < b.chapters.size(); i++) {
			if (b.chapters.get(i).name.equals(str(p, "chapter_name"))) g = i + 1;
		}
		List<Object> items = new ArrayList<Object>();
		for (Source o : b.sources) {
			// Skips the caller's own source and sources too short to have chapter g.
			if (o.nid == nid || g == 0 || o.chapters < g) continue;
			items.add(m("gid", b.gid, "nid", o.nid, "sort", g, "gsort", g, "last_sort", o.chapters, "last_gsort", o.chapters, "last_time", o.time,
					"last_chapter_name", name(b, o.chapters), "chapter_name", name(b, g), "ctype", "文", "site", o.site, "curl", curl(o, g)));
		}
		return ok("items", items);
	}

	/** Each source's latest chapter, newest first, page p (1-based) of 'size'. */
	Object multiSource(Map<String, String> p) {
		Book b = book(num(p, "gid", 0));
		if (b == null) return fail(null);
		long size = num(p, "size", 5);
		List<Object> items = new ArrayList<Object>();
		// Newest update first, page p of size (default 5). Equal times keep catalogue order, since
		// the sort is stable.
		for (Source o : pageNo(sorted(b.sources, Comparator.comparing((Source s) -> -s.time)), p, "p", size)) {
			items.add(m("nid", o.nid, "sort", o.chapters, "gsort", o.chapters, "lasttime", o.time, "chapterName", name(b, o.chapters),
					"fromWeb", o.site, "url", curl(o, o.chapters)));
		}
		return ok("items", items);
	}

	/** A Java regex whose group 1 is the text between the site's open and close marks. */
	Object sitePattern(Site s) {
		if (s == null) return fail(null);
		// Both marks are quoted so regex metacharacters in them match literally. [\s\S]*? spans
		// newlines and stops at the first close mark, matching what chapterPage writes.
		return ok("pattern", Pattern.quote(s.open) + "([\\s\\S]*?)" + Pattern.quote(s.close));
	}

	/** /site/SITE/NID/SORT.html: the chapter's text between the site's open and close marks. */
	String chapterPage(String[] parts) {
		// A path of another shape leaves st null and sort 0, so nothing matches and the caller
		// answers 404.
		Site st = parts.length == 5 ? site(parts[2]) : null;
		int sort = parts.length == 5 ? (int) parse(parts[4].replace(".html", "")) : 0;
		// The first book with a source of that nid on that site is used, and sort must lie within
		// that source's chapters.
		for (Book b : cat.books) {
			Source s = source(b, parse(parts.length == 5 ? parts[3] : ""));
			if (st != null && s != null && s.site.equals(st.site) && sort >= 1 && sort <= s.chapters) {
				Chap c = b.chapters.get(sort - 1);
				// The text sits between the site's marks, so sitePattern's regex extracts exactly
				// it, newlines as <br/>.
				return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + c.name + " - " + b.name + "</title></head><body>\n<h1>"
						+ c.name + "</h1>\n" + st.open + c.text.replace("\n", "<br/>\n") + st.close + "\n</body></html>\n";
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- comments, feedback

	Object addComment(Map<String, String> p) {
		User u = user(str(p, "sid"));
		Book b = book(num(p, "gid", 0));
		String text = str(p, "comment");
		// A comment needs a live session, a known book and non-empty text; any one missing gives a
		// bare failure.
		if (u == null || b == null || text.isEmpty()) return fail(null);
		Comment c = new Comment();
		c.gid = b.gid;
		c.user = u;
		c.text = text;
		c.time = now();
		// Inserting at the front keeps comments newest first for cover and novel_community.
		comments.add(0, c);
		return ok();
	}

	Object novelCommunity(Map<String, String> p) {
		Book b = book(num(p, "gid", 0));
		if (b == null) return fail(null);
		List<Comment> cs = comments(b.gid);
		// pageNumber is 1-based and pageSize defaults to 20; total counts all the book's comments.
		long size = num(p, "pageSize", 20);
		List<Object> items = new ArrayList<Object>();
		for (Comment c : pageNo(cs, p, "pageNumber", size)) items.add(commentItem(c));
		return ok("total", cs.size(), "items", items);
	}

	/** Keeps the device's message and answers it with a support reply that get_reply hands back. */
	Object addFeedback(Map<String, String> p) {
		String content = str(p, "content");
		if (content.isEmpty()) return fail(null);
		Feedback f = feedback(str(p, "udid"), content, 0);
		// The first comma-separated field of addition is read as a gid; a missing or unknown one
		// leaves the book name out.
		Book b = book(parse(at(split(str(p, "addition"), ","), 0)));
		// Content over 20 chars is quoted as its first 20 plus "…"; a 25-char message shows 20 of
		// them.
		Feedback reply = feedback(f.udid, "您好，我们已收到您的反馈“" + (content.length() > 20 ? content.substring(0, 20) + "…" : content) + "”"
				+ (b == null ? "" : "（《" + b.name + "》）") + "，会尽快处理。", 1);
		// The reply takes the message's id, so feedbackid points at the message. The id the reply
		// drew from nextId goes unused.
		reply.id = f.id;
		reply.time += 60000; // answered a minute later, so it is newer than the time the device stores for its own message
		return ok();
	}

	Feedback feedback(String udid, String content, int type) {
		Feedback f = new Feedback();
		f.udid = udid;
		f.id = nextId++;
		f.content = content;
		f.time = now();
		f.type = type;
		feedbacks.add(f);
		return f;
	}

	/** The device's support replies newer than 'time', newest first. */
	Object getReply(Map<String, String> p) {
		// Only replies (type 1) to this udid newer than time are returned. A missing time counts
		// as 0, which returns every reply.
		List<Object> items = new ArrayList<Object>();
		for (int i = feedbacks.size() - 1; i >= 0; i--) {
			Feedback f = feedbacks.get(i);
			if (f.type == 1 && f.udid.equals(str(p, "udid")) && f.time > num(p, "time", 0)) {
				items.add(m("feedbackid", f.id, "content", f.content, "intime", f.time, "type", f.type));
			}
		}
		return ok("items", items);
	}

	// ---------------------------------------------------------------- users and sessions

	Object loginSave(Map<String, String> p) {
		String openid = str(p, "openid");
		long type = num(p, "type", 0);
		// Only types 1 and 2 are accepted, and an openid is required.
		if (openid.isEmpty() || (type != 1 && type != 2)) return fail(null);
		User u = users.get(type + ":" + openid);
		if (u == null) {
			u = new User();
			u.type = (int) type;
			u.openid = openid;
			// The default nickname applies to new users only; a returning user keeps the current
			// one whatever is sent.
			u.nickname = str(p, "nickname").isEmpty() ? "书友" + openid : str(p, "nickname");
			users.put(type + ":" + openid, u);
		}
		// Image and udid change only when sent non-empty; the udid lets near_reader show this
		// user's nickname.
		if (!str(p, "image_url").isEmpty()) u.image = str(p, "image_url");
		if (!str(p, "udid").isEmpty()) u.udid = str(p, "udid");
		// Missing days means 30, and a non-positive value also falls back to 30. With days 7 the
		// session expires 7 × 86400000 ms from now.
		long days = num(p, "days", 30);
		Session s = new Session();
		s.user = u;
		s.expires = System.currentTimeMillis() + (days > 0 ? days : 30) * DAY;
		// 120 random bits as hex, at most 30 digits, fewer when the top digits are zero.
		String sid = new BigInteger(120, random).toString(16);
		sessions.put(sid, s);
		return ok("session_id", sid, "nickname", u.nickname, "image_url", nz(u.image));
	}

	/** null for a valid session, else the code the app knows: 1002 expired, 1003 unknown. */
	String sessionError(String sid) {
		Session s = sessions.get(sid);
		// An unknown sid, including an empty one, gives 1003; a known one past expires gives 1002.
		return s == null ? "1003" : s.expires < System.currentTimeMillis() ? "1002" : null;
	}

	User user(String sid) {
		// null unless the session is live, so write paths can call fail(sessionError(...)) for the
		// code.
		return sessionError(sid) == null ? sessions.get(sid).user : null;
	}

	Object checkSid(String sid) {
		String error = sessionError(sid);
		return error == null ? ok() : fail(error);
	}

	Object modifyNickname(Map<String, String> p) {
		String error = sessionError(str(p, "session_id")), nickname = str(p, "nickname");
		if (error != null) return fail(error);
		User u = user(str(p, "session_id"));
		// Equality is checked before length, so resending the current nickname gives 2020 even
		// when its length would otherwise fail.
		if (nickname.equals(u.nickname)) return fail("2020");
		// Length counts UTF-16 chars, so 20 is the limit in Java's String.length.
		if (nickname.isEmpty() || nickname.length() > 20) return fail("2022");
		u.nickname = nickname;
		return ok();
	}

	/** A push channel registration: msg is the JSON the push receiver builds. */
	Object saveReg(Map<String, String> p) {
		try {
			// Malformed JSON, or JSON that is not an object, throws a RuntimeException from Gson
			// that the catch turns into a failure.
			JsonObject msg = JsonParser.parseString(str(p, "msg")).getAsJsonObject();
			if (!msg.has("channel_id") || msg.get("channel_id").getAsString().isEmpty()) return fail(null);
			// The message's own udid wins over the parameter; the message is stored as
			// re-serialised JSON.
			registrations.put(msg.has("udid") ? msg.get("udid").getAsString() : str(p, "udid"), msg.toString());
			return ok();
		} catch (RuntimeException e) {
			return fail(null);
		}
	}

	// ---------------------------------------------------------------- shelves and nearby readers

	/** The device's shelf (fields joined by "!@"): flag -1 removes a book, any other flag adds or updates it. */
	Object userBookshelve(Map<String, String> p) {
		String[] gids = split(str(p, "gid"), "!@"), nids = split(str(p, "nid"), "!@"), sorts = split(str(p, "last_sort"), "!@"),
				gsorts = split(str(p, "gsort"), "!@"), counts = split(str(p, "chapter_count"), "!@"), seqs = split(str(p, "sequence"), "!@"),
				flags = split(str(p, "flag"), "!@");
		// The check reads the raw parameter; an empty gid list fails before any shelf is created.
		if (str(p, "gid").isEmpty()) return fail(null);
		// A device's shelf is created on its first call and kept after it empties.
		Map<Integer, Shelf> shelf = shelves.computeIfAbsent(str(p, "udid"), k -> new LinkedHashMap<Integer, Shelf>());
		for (int i = 0; i < gids.length; i++) {
			Book b = book(parse(gids[i]));
			if (b == null) continue;
			// Flag "-1" removes the book; gids not in the catalogue are skipped either way.
			if ("-1".equals(at(flags, i))) {
				shelf.remove(b.gid);
				continue;
			}
			// Each add replaces the whole entry. An existing gid keeps its place in the
			// LinkedHashMap, so shelf order is first-added order.
			Shelf e = new Shelf();
			e.gid = b.gid;
			e.nid = (int) parse(at(nids, i));
			e.lastSort = (int) parse(at(sorts, i));
			e.gsort = (int) parse(at(gsorts, i));
			e.chapterCount = (int) parse(at(counts, i));
			e.sequence = (int) parse(at(seqs, i));
			shelf.put(b.gid, e);
		}
		return ok();
	}

	/** Records where the caller is; answers the other devices within rd metres, nearest first, at most ln. */
	Object nearReader(Map<String, String> p) {
		String udid = str(p, "udid");
		Place me = new Place();
		// A missing or non-numeric coordinate reads as 0.
		me.lat = dbl(p, "lat");
		me.lng = dbl(p, "lng");
		// The caller's position is recorded before the search, so it also appears in later
		// searches by others.
		places.put(udid, me);
		final Map<String, Double> dist = new HashMap<String, Double>();
		for (Map.Entry<String, Place> e : places.entrySet()) {
			double d = distance(me.lat, me.lng, e.getValue().lat, e.getValue().lng);
			// The caller is excluded by udid; rd defaults to 10000 metres.
			if (!e.getKey().equals(udid) && d <= num(p, "rd", 10000)) dist.put(e.getKey(), d);
		}
		List<String> near = new ArrayList<String>(dist.keySet());
		// Nearest first, equal distances in udid order.
		near.sort(Comparator.comparing((String k) -> dist.get(k)).thenComparing(k -> k));
		List<Object> items = new ArrayList<Object>();
		// At most ln devices, 100 when not sent.
		for (String other : page(near, 0, num(p, "ln", 100))) {
			Place pl = places.get(other);
			Collection<Shelf> shelf = shelf(other);
			User u = null;
			// The user whose saved udid is this device. If several share it, whichever the HashMap
			// yields last is shown.
			for (User x : users.values()) {
				if (other.equals(x.udid)) u = x;
			}
			// bookname is the first book the device shelved that is still on its shelf; book_num
			// counts the whole shelf.
			items.add(m("book_num", shelf.size(), "udid", other, "latitude", pl.lat, "longitude", pl.lng, "address", address(pl.lat, pl.lng),
					"bookname", shelf.isEmpty() ? null : "《" + book(shelf.iterator().next().gid).name + "》", "distance", dist.get(other),
					"nickname", u == null ? null : u.nickname, "user_img", u == null ? null : u.image));
		}
		return ok("items", items);
	}

	/** The nearest city of the catalogue's list, with the distance to its centre. */
	String address(double lat, double lng) {
		City best = null;
		for (City c : cat.cities) {
			// The nearest city centre by haversine distance.
			if (best == null || distance(lat, lng, c.lat, c.lng) < distance(lat, lng, best.lat, best.lng)) best = c;
		}
		// Distance in kilometres with one decimal: 2345 m prints as 2.3.
		return best.name + "（距市中心" + String.format("%.1f", distance(lat, lng, best.lat, best.lng) / 1000) + "公里）";
	}

	/** Another device's shelf joined with the catalogue. */
	Object showUbs(String udid) {
		List<Object> items = new ArrayList<Object>();
		for (Shelf e : shelf(udid)) {
			Book b = book(e.gid);
			// Uses the shelf's recorded source when the book still has it, else the head source.
			Source s = source(b, e.nid) != null ? source(b, e.nid) : head(b);
			items.add(m("name", b.name, "gid", b.gid, "author", b.author, "nid", s.nid, "chapter_count", e.chapterCount, "lasttime", s.time,
					"last_chapter_name", name(b, s.chapters), "image_url", img(b), "sub_count", subs(b)));
		}
		return ok("items", items);
	}

	// ---------------------------------------------------------------- topics, posts, replies

	Object topicGroupList(String gids) {
		List<Object> items = new ArrayList<Object>();
		// Books are separated by "!@". Each listed book gets its group created, so its id becomes
		// usable by topic_list and publish_topic.
		for (String gid : split(gids, "!@")) {
			Book b = book(parse(gid));
			if (b == null) continue;
			Group g = group(b);
			items.add(m("title", b.name, "image_url", img(b), "topic_num", g.topics.size(), "topic_group_id", g.id, "create_time", g.created,
					"gid", b.gid));
		}
		return ok("items", items);
	}

	Object topicList(Map<String, String> p) {
		// Only groups already made by group() are found; an unknown or missing id fails.
		Group g = groups.get(num(p, "topic_group_id", 0));
		if (g == null) return fail(null);
		long size = num(p, "size", 20);
		List<Object> items = new ArrayList<Object>();
		// Page p of topics by latest activity; topic_total counts all of them.
		for (Topic t : pageNo(active(g), p, "p", size)) items.add(topicItem(t));
		return ok("topic_total", g.topics.size(), "items", items);
	}

	Object gidTopicList(Map<String, String> p) {
		Book b = book(num(p, "gid", 0));
		if (b == null) return fail(null);
		Group g = group(b);
		// Two topics a page by default, as the cover page shows.
		long size = num(p, "size", 2);
		List<Object> items = new ArrayList<Object>();
		for (Topic t : pageNo(active(g), p, "p", size)) items.add(topicItem(t));
		return ok("total", g.topics.size(), "topic_group_id", g.id, "topic_group_name", b.name, "items", items);
	}

	/** A topic's floors [start, start+size): floor 1 is the body, each with its first two replies. */
	Object postList(Map<String, String> p) {
		Topic t = topics.get(num(p, "topic_id", 0));
		if (t == null) return fail(null);
		List<Object> items = new ArrayList<Object>();
		// start and size are floor offsets; start 0 begins at the topic body.
		for (Post po : page(t.posts, num(p, "start", 0), num(p, "size", 20))) {
			// Floors are 1-based positions in t.posts, and only floor 1 carries the title.
			int position = t.posts.indexOf(po) + 1;
			List<Object> replies = new ArrayList<Object>();
			// The two oldest replies of each floor; reply_post_num gives the full count.
			for (Reply r : page(po.replies, 0, 2)) replies.add(replyItem(r));
			items.add(m("post_id", po.id, "position", position, "title", position == 1 ? t.title : "", "content", po.content,
					"nickname", po.user.nickname, "user_image_url", nz(po.user.image), "create_time", po.time,
					"reply_post_num", po.replies.size(), "reply_post_items", replies));
		}
		// publishTopic always adds the body post, so posts.get(0) exists for every topic.
		return ok("topic_group_name", t.group.book.name, "topic_group_image", img(t.group.book), "topic_title", t.title,
				"topic_create_time", t.posts.get(0).time, "topic_id", t.id, "topic_group_id", t.group.id, "post_num", t.posts.size(), "items", items);
	}

	/** A post's replies [start, start+size); post_num is its reply count, which the app pages against. */
	Object replyPostList(Map<String, String> p) {
		Post po = posts.get(num(p, "post_id", 0));
		if (po == null) return fail(null);
		Topic t = po.topic;
		List<Object> items = new ArrayList<Object>();
		// Replies are paged by offset, oldest first.
		for (Reply r : page(po.replies, num(p, "start", 0), num(p, "size", 20))) items.add(replyItem(r));
		return ok("post_id", po.id, "post_position", t.posts.indexOf(po) + 1, "post_content", po.content, "post_nickname", po.user.nickname,
				"post_user_image", nz(po.user.image), "create_time", po.time, "topic_title", t.title, "topic_id", t.id,
				"topic_group_name", t.group.book.name, "topic_group_id", t.group.id, "post_num", po.replies.size(),
				"reply_post_num", po.replies.size(), "items", items);
	}

	/** The session user's posts (type 1, position = floor) and replies (type 2, position = index, post_id = parent), newest first. */
	Object userPostList(Map<String, String> p) {
		User u = user(str(p, "session_id"));
		if (u == null) return fail(sessionError(str(p, "session_id")));
		List<Object[]> mine = new ArrayList<Object[]>();
		for (Post po : posts.values()) {
			Topic t = po.topic;
			int position = t.posts.indexOf(po) + 1;
			// Floor 1 is skipped, because the topic body is listed by user_topic_list instead.
			if (po.user == u && position > 1) mine.add(new Object[] { po.time, userPost(t, po.content, position, 1, po.id, po.time) });
			// A reply's position is its 1-based index among its floor's replies, and post_id is
			// that floor's id.
			for (int k = 0; k < po.replies.size(); k++) {
				Reply r = po.replies.get(k);
				if (r.user == u) mine.add(new Object[] { r.time, userPost(t, r.content, k + 1, 2, po.id, r.time) });
			}
		}
		// Newest first. now() keeps times distinct, so the order is total.
		mine.sort(Comparator.comparing((Object[] x) -> -(Long) x[0]));
		List<Object> items = new ArrayList<Object>();
		for (Object[] x : mine) items.add(x[1]);
		long size = num(p, "size", 20);
		// The sorted list is paged afterwards, page p of size.
		return ok("items", pageNo(items, p, "p", size));
	}

	Object userTopicList(Map<String, String> p) {
		User u = user(str(p, "session_id"));
		if (u == null) return fail(sessionError(str(p, "session_id")));
		List<Topic> mine = new ArrayList<Topic>();
		for (Topic t : topics.values()) {
			// A topic belongs to whoever wrote its body.
			if (t.posts.get(0).user == u) mine.add(t);
		}
		mine.sort(Comparator.comparing((Topic t) -> -t.posts.get(0).time));
		long size = num(p, "size", 20);
		List<Object> items = new ArrayList<Object>();
		for (Topic t : pageNo(mine, p, "p", size)) items.add(topicItem(t));
		return ok("items", items);
	}

	/** The group must be known (from cover, gid_topic_list or topic_group_list); 4005 past the daily topic limit. */
	Object publishTopic(Map<String, String> p) {
		User u = user(str(p, "session_id"));
		Group g = groups.get(num(p, "topic_group_id", 0));
		String title = str(p, "title"), content = str(p, "content");
		// Checks run in order: session, then group, title and content, then length, then the daily
		// count.
		if (u == null) return fail(sessionError(str(p, "session_id")));
		if (g == null || title.isEmpty() || content.isEmpty()) return fail(null);
		if (content.length() > MAX_CONTENT) return fail("5008");
		// Counts this user's topics whose body is dated at or after local midnight. The 21st topic
		// of a day fails with 4005.
		int today = 0;
		for (Topic t : topics.values()) {
			if (t.posts.get(0).user == u && t.posts.get(0).time >= startOfDay()) today++;
		}
		if (today >= TOPICS_A_DAY) return fail("4005");
		Topic t = new Topic();
		t.id = nextId++;
		t.group = g;
		t.title = title;
		// The topic goes into its group and into the id index before its body is added.
		g.topics.add(t);
		topics.put(t.id, t);
		// The body becomes floor 1 and sets the topic's active time.
		post(t, u, content);
		return ok();
	}

	Object publishPost(Map<String, String> p) {
		Topic t = topics.get(num(p, "topic_id", 0));
		// On no error, writeError has already checked the session, the topic and the content.
		Object error = writeError(p, t == null);
		if (error != null) return error;
		// Appends the post as the topic's next floor.
		post(t, user(str(p, "session_id")), str(p, "content"));
		return ok();
	}

	Object publishReplyPost(Map<String, String> p) {
		Post po = posts.get(num(p, "post_id", 0));
		Object error = writeError(p, po == null);
		if (error != null) return error;
		Reply r = new Reply();
		r.id = nextId++;
		r.post = po;
		r.user = user(str(p, "session_id"));
		r.content = str(p, "content");
		r.time = now();
		po.replies.add(r);
		// A reply also bumps the topic's activity, so it rises in active().
		po.topic.active = r.time;
		return ok();
	}

	/** The failure of a post or reply: bad session, unknown target, empty, 5008 too long, 6003 past the daily limit. */
	Object writeError(Map<String, String> p, boolean unknown) {
		User u = user(str(p, "session_id"));
		String content = str(p, "content");
		// Same order as publishTopic: session, then target and content, then length, then daily
		// count.
		if (u == null) return fail(sessionError(str(p, "session_id")));
		if (unknown || content.isEmpty()) return fail(null);
		if (content.length() > MAX_CONTENT) return fail("5008");
		int today = 0;
		for (Post po : posts.values()) {
			// Counts this user's posts and replies since local midnight, leaving out topic bodies,
			// which count toward TOPICS_A_DAY. At 100 the next write gives 6003.
			if (po.user == u && po.time >= startOfDay() && po.topic.posts.get(0) != po) today++;
			for (Reply r : po.replies) {
				if (r.user == u && r.time >= startOfDay()) today++;
			}
		}
		return today >= POSTS_A_DAY ? fail("6003") : null;
	}

	void post(Topic t, User u, String content) {
		// Registers the floor in both the topic and the posts index and bumps the topic's
		// activity.
		Post po = new Post();
		po.id = nextId++;
		po.topic = t;
		po.user = u;
		po.content = content;
		po.time = now();
		t.posts.add(po);
		t.active = po.time;
		posts.put(po.id, po);
	}

	Group group(Book b) {
		// Created on first use for a book, and the same object is returned afterwards.
		Group g = groupsByGid.get(b.gid);
		if (g == null) {
			g = new Group();
			g.id = nextId++;
			g.book = b;
			g.created = now();
			groupsByGid.put(b.gid, g);
			groups.put(g.id, g);
		}
		return g;
	}

	static List<Topic> active(Group g) {
		// A sorted copy by newest activity; g.topics stays in creation order.
		return sorted(g.topics, Comparator.comparing((Topic t) -> -t.active));
	}

	// ---------------------------------------------------------------- version

	/** success means a newer version exists; forced below minVersionCode. */
	Object checkVersion(long appVersion) {
		App a = cat.app;
		// Failure here means no newer version. With versionCode 12 and minVersionCode 10, app 9 is
		// forced, app 11 is offered the update and app 12 fails.
		if (appVersion >= a.versionCode) return fail(null);
		// The url points at the download path that html() serves for this version.
		return ok("forced_update", appVersion < a.minVersionCode ? 1 : 0, "url", base + "/download/reader-" + a.version + ".apk",
				"version", a.version, "update_desc", a.desc);
	}

	// ---------------------------------------------------------------- items and lookups

	Map<String, Object> searchItem(Book b) {
		Source h = head(b);
		// The head source supplies nid, site, chapter count and latest chapter; status is given as
		// text.
		return m("author", b.author, "category", b.category, "chapterCount", h.chapters, "classes", b.category, "desc", b.desc, "gid", b.gid,
				"imgUrl", img(b), "lastChapterName", name(b, h.chapters), "lastTime", h.time, "name", b.name, "nid", h.nid, "site", h.site,
				"siteCount", b.sources.size(), "status", finished(b) ? "完本" : "更新", "subscribeCount", subs(b));
	}

	Map<String, Object> recItem(Book b) {
		// The shape used by the cover's recommendation, same-author and same-category lists.
		return m("author", b.author, "classes", b.category, "cover_url", img(b), "last_chapter_name", name(b, head(b).chapters),
				"novel_name", b.name, "sub_count", subs(b));
	}

	static Map<String, Object> commentItem(Comment c) {
		return m("uname", c.user.nickname, "uimg", nz(c.user.image), "community", c.text, "comTime", c.time);
	}

	Map<String, Object> topicItem(Topic t) {
		// posts.get(0) is the body, whose author and time stand for the topic.
		Post body = t.posts.get(0);
		int replies = 0;
		// reply_post_num sums replies over every floor, body included.
		for (Post po : t.posts) replies += po.replies.size();
		return m("content", body.content, "create_time", body.time, "nickname", body.user.nickname, "post_num", t.posts.size(),
				"reply_post_num", replies, "user_image_url", nz(body.user.image), "title", t.title, "topic_group_id", t.group.id,
				"topic_group_image", img(t.group.book), "topic_group_name", t.group.book.name, "topic_id", t.id);
	}

	static Map<String, Object> replyItem(Reply r) {
		return m("content", r.content, "nickname", r.user.nickname, "create_time", r.time, "user_image_url", nz(r.user.image),
				"reply_post_id", r.post.id);
	}

	Map<String, Object> userPost(Topic t, String content, int position, int type, long postId, long time) {
		// post_num is the topic's floor count, and topic_content is its body.
		return m("create_time", time, "post_content", content, "post_num", t.posts.size(), "topic_content", t.posts.get(0).content,
				"topic_id", t.id, "topic_title", t.title, "topic_group_image", img(t.group.book), "topic_group_name", t.group.book.name,
				"topic_group_id", t.group.id, "position", position, "type", type, "post_id", postId);
	}

	/** Chapters of source s with sort in (from, s.chapters], at most size of them. */
	List<Object> chapters(Book b, Source s, long from, long size) {
		List<Object> list = new ArrayList<Object>();
		// Sorts from max(0, from) + 1 up to the source's last chapter, at most size of them. From
		// 8 with 12 chapters and size 3 gives 9, 10 and 11; a negative from counts as 0.
		for (long sort = Math.max(0, from) + 1; sort <= s.chapters && list.size() < size; sort++) {
			int n = (int) sort;
			// gsort equals sort because every source shares the book's chapter list.
			list.add(m("nid", s.nid, "site", s.site, "sort", n, "gsort", n, "curl", curl(s, n), "ctype", "文", "chapter_name", name(b, n),
					"time", chapTime(s, n)));
		}
		return list;
	}

	String list(String title, List<Book> books) {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(title)
				.append("</title></head><body>\n<h3>").append(title).append("</h3>\n<ul>\n");
		for (Book b : books) {
			Source h = head(b);
			// gid, head nid and head chapter count, quoted for the page's J_search calls.
			String ids = "'" + b.gid + "','" + h.nid + "','" + h.chapters + "'";
			// Each row links to the cover, to a category search, to reading and to adding the book
			// to the shelf, all through javascript: calls on the WebView's J_search object.
			sb.append("<li><a href=\"javascript:J_search.enterCover(").append(ids).append(")\">").append(b.name).append("</a> ")
					.append(b.author).append(" · <a href=\"javascript:J_search.enterSearch('").append(b.category).append("','1','")
					.append(b.category).append("')\">").append(b.category).append("</a> · ").append(b.status).append(" · 最新：")
					.append(name(b, h.chapters)).append(" <a href=\"javascript:J_search.enterRead(").append(ids).append(")\">阅读</a>")
					.append(" <a href=\"javascript:J_search.subscribe('").append(b.name).append("','").append(b.status).append("','")
					.append(b.gid).append("','").append(b.category).append("','").append(b.author).append("','").append(h.chapters)
					.append("','").append(h.nid).append("','").append(img(b)).append("','").append(name(b, h.chapters)).append("','")
					.append(h.time).append("')\">加入书架</a></li>\n");
		}
		return sb.append("</ul>\n</body></html>\n").toString();
	}

	/** The game centre's list page: each game with its download link, which redirects to its package. */
	String games() {
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>精品应用</title></head><body>\n<ul>\n");
		for (Game g : cat.games) {
			// Download links go through /redirect/down/, as the game centre's do.
			sb.append("<li><a href=\"").append(base).append("/redirect/down/game/").append(g.file).append("\">").append(g.name)
					.append("</a> ").append(g.desc).append("</li>\n");
		}
		return sb.append("</ul>\n</body></html>\n").toString();
	}

	/** Books not on the device's shelf, those in the shelf's categories first, then by popularity. */
	List<Book> guess(String udid) {
		final Set<String> cats = new HashSet<String>();
		Set<Integer> shelved = new HashSet<Integer>();
		// Categories of the books on this device's shelf; an unknown udid has none.
		for (Shelf e : shelf(udid)) {
			shelved.add(e.gid);
			cats.add(book(e.gid).category);
		}
		List<Book> books = new ArrayList<Book>();
		for (Book b : popular()) {
			if (!shelved.contains(b.gid)) books.add(b);
		}
		// List.sort is stable, so both groups stay in popularity order, shelf categories first.
		books.sort(Comparator.comparing((Book b) -> cats.contains(b.category) ? 0 : 1));
		return books;
	}

	/**
	 * An instance comparator, because subs() reads the shelves; ties by gid. RECENT needs only the
	 * catalogue, so it is static.
	 */
	final Comparator<Book> POPULAR = Comparator.comparing((Book b) -> -subs(b)).thenComparing(b -> b.gid);
	static final Comparator<Book> RECENT = Comparator.comparing((Book b) -> -head(b).time);

	List<Book> popular() {
		return sorted(cat.books, POPULAR);
	}

	static <T> List<T> sorted(List<T> list, Comparator<T> order) {
		// Sorting a copy leaves the catalogue's order untouched for later calls.
		List<T> copy = new ArrayList<T>(list);
		copy.sort(order);
		return copy;
	}

	/** The catalogue's subscriber count plus the shelves that hold the book. */
	int subs(Book b) {
		int n = b.subs;
		// Each shelf holding the book adds one: seed 100 with two shelves gives 102.
		for (Map<Integer, Shelf> shelf : shelves.values()) {
			if (shelf.containsKey(b.gid)) n++;
		}
		return n;
	}

	Collection<Shelf> shelf(String udid) {
		Map<Integer, Shelf> shelf = shelves.get(udid);
		// An unknown udid gives an empty list; otherwise this is the live view of that shelf's
		// entries.
		return shelf == null ? new ArrayList<Shelf>() : shelf.values();
	}

	List<Comment> comments(int gid) {
		// A filtered copy that keeps the newest-first order of comments.
		List<Comment> list = new ArrayList<Comment>();
		for (Comment c : comments) {
			if (c.gid == gid) list.add(c);
		}
		return list;
	}

	Book book(long gid) {
		// A linear scan; a missing gid parameter reaches here as 0.
		for (Book b : cat.books) {
			if (b.gid == gid) return b;
		}
		return null;
	}

	static Source source(Book b, long nid) {
		for (Source s : b.sources) {
			if (s.nid == nid) return s;
		}
		return null;
	}

	/** The default source: the one with most chapters, the newer on a tie. */
	static Source head(Book b) {
		Source h = null;
		for (Source s : b.sources) {
			// Most chapters wins, then the newer time, and on a full tie the earlier source in the
			// catalogue.
			if (h == null || s.chapters > h.chapters || (s.chapters == h.chapters && s.time > h.time)) h = s;
		}
		return h;
	}

	Site site(String site) {
		for (Site s : cat.sites) {
			if (s.site.equals(site)) return s;
		}
		return null;
	}

	static boolean finished(Book b) {
		return "完本".equals(b.status);
	}

	static String name(Book b, int sort) {
		// sort is 1-based; callers pass sorts within a source's chapters.
		return b.chapters.get(sort - 1).name;
	}

	static long chapTime(Source s, int sort) {
		// Chapters are dated a day apart, ending at the source's update time: with 10 chapters,
		// sort 7 is three days before it.
		return s.time - (s.chapters - sort) * DAY;
	}

	String curl(Source s, int sort) {
		// The path that chapterPage parses back into site, nid and sort.
		return base + "/site/" + s.site + "/" + s.nid + "/" + sort + ".html";
	}

	String img(Book b) {
		// ContentServer answers every /img/ path with the same placeholder, so only the URL
		// differs per book.
		return base + "/img/" + b.gid + ".png";
	}

	/** A unique, rising time stamp, so that items sort and get_reply's times never collide. */
	long now() {
		// Two calls in the same millisecond t give t and t + 1, and the value keeps rising even if
		// the clock steps back.
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	static long startOfDay() {
		// Local midnight in the server's default time zone, which the daily limits count from.
		return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/** Metres between two points (haversine). */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		// Earth radius 6371000 m; one degree of latitude comes to about 111195 m.
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	// ---------------------------------------------------------------- small helpers

	static Map<String, Object> m(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		// Alternating key and value; the LinkedHashMap keeps JSON keys in the order written.
		for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
		return map;
	}

	static Map<String, Object> ok(Object... kv) {
		// success comes first, then the given pairs.
		Map<String, Object> map = m("success", true);
		map.putAll(m(kv));
		return map;
	}

	static Map<String, Object> fail(String errorlog) {
		// errorlog is present only when a code is given, such as the session codes or the
		// publishing limits.
		return errorlog == null ? m("success", false) : m("success", false, "errorlog", errorlog);
	}

	/** Page number p (1-based, parameter pageKey) of 'size' items. */
	static <T> List<T> pageNo(List<T> list, Map<String, String> p, String pageKey, long size) {
		// Page numbers below 1 count as 1: page 3 of size 10 starts at item 20.
		return page(list, (Math.max(1, num(p, pageKey, 1)) - 1) * size, size);
	}

	/** Items [start, start+size) of list, in 64-bit arithmetic. */
	static <T> List<T> page(List<T> list, long start, long size) {
		// Bounds are clamped in long arithmetic, so size Integer.MAX_VALUE cannot overflow. For a
		// 25-item list, start 20 size 10 gives 5 items and start 30 gives none.
		long from = Math.min(Math.max(0, start), list.size()), to = Math.min(list.size(), from + Math.max(0, size));
		return new ArrayList<T>(list.subList((int) from, (int) to));
	}

	static String str(Map<String, String> p, String key) {
		String v = p.get(key);
		// Missing keys read as "", and values are trimmed.
		return v == null ? "" : v.trim();
	}

	static long num(Map<String, String> p, String key, long def) {
		String v = str(p, key);
		// Only a missing or blank value takes the default; a non-numeric one such as "abc" gives
		// 0.
		return v.isEmpty() ? def : parse(v);
	}

	static double dbl(Map<String, String> p, String key) {
		try {
			// A missing or non-numeric value gives 0.
			return Double.parseDouble(str(p, key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static long parse(String v) {
		try {
			// Anything that is not a whole number, an empty string included, gives 0.
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Split keeping empty fields, so that the fields of one item share an index. */
	static String[] split(String v, String sep) {
		// Limit -1 keeps trailing empty fields: "1!@!@3" gives 1, "" and 3, while "1!@" gives 1
		// and "". An empty input gives no fields rather than one empty field.
		return v.isEmpty() ? new String[0] : v.split(Pattern.quote(sep), -1);
	}

	static String at(String[] a, int i) {
		// Past the array's end gives "", which parse turns into 0.
		return i < a.length ? a[i] : "";
	}

	static String nz(String s) {
		return s == null ? "" : s;
	}

	static String enc(String s) {
		// Form encoding, so a space becomes '+'.
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
