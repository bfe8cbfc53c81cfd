/*
 * Holds the app's one shared handle on the shelf database book.db, made on first use and kept for
 * the life of the process; every public method is synchronized on that one instance, so reads and
 * writes from different threads run one at a time. Books are keyed by their unique gid: inserts
 * and updates build their columns in bookValues, which skips unset fields, and reads fill every
 * field of a Book by fixed column position. Bookmarks are matched by gid, sequence and offset, or
 * by their _id, and site patterns by site name.
 */
package com.veltazo.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.Bookmark;

import java.util.ArrayList;

/**
 * The shelf database: the book table (BookTable), the bookmark table (BookMarkTable) and the
 * site patterns used to cut a chapter's text out of its source page. BookDaoHelper is its caller.
 * A Book's fields left at Book.UNSET (numbers) or null (Strings) are not written by updateBook.
 */
public class Dao {

	/**
	 * onCreate runs only when this file is first made, so a change to the CREATE statements below
	 * reaches an existing install only through a raised VERSION and onUpgrade, which is empty.
	 */
	private static final String DATABASE_NAME = "book.db";
	private static final int VERSION = 1;
	private static final String SITE_PATTERN_TABLE = "site_pattern";

	/** The book table, its columns in the *_INDEX order of BookTable. */
	private static final String SQL_CREATE_BOOK = "CREATE TABLE IF NOT EXISTS " + BookTable.TABLE_NAME + "("
			+ BookTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ BookTable.GID + " INTEGER UNIQUE, "
			+ BookTable.NID + " INTEGER DEFAULT 0, "
			+ BookTable.LAST_UPDATETIME + " INTEGER DEFAULT 0, "
			+ BookTable.NAME + " TEXT, "
			+ BookTable.AUTHOR + " TEXT, "
			+ "[" + BookTable.DESC + "] TEXT, "
			+ BookTable.IMG_URL + " TEXT, "
			+ BookTable.CHAPTER_COUNT + " INTEGER DEFAULT 0, "
			+ BookTable.LAST_SORT + " INTEGER DEFAULT 0, "
			+ BookTable.LAST_CHAPTER_NAME + " TEXT, "
			+ BookTable.CATEGORY + " TEXT, "
			+ BookTable.STATUS + " INTEGER DEFAULT 0, "
			+ BookTable.SITE + " TEXT, "
			+ BookTable.SITE_COUNT + " INTEGER DEFAULT 0, "
			+ BookTable.SEQUENCE + " INTEGER DEFAULT -1, "
			+ "[" + BookTable.OFFSET + "] INTEGER DEFAULT 0, "
			+ BookTable.COMMENTS_NUM + " INTEGER DEFAULT 0, "
			+ BookTable.BOOK_URL + " TEXT, "
			+ BookTable.TAG + " TEXT, "
			+ BookTable.SHARE + " TEXT, "
			+ BookTable.UPDATE + " INTEGER DEFAULT 0, "
			+ BookTable.BAD_NID + " TEXT, "
			+ BookTable.SEQUENCE_TIME + " INTEGER DEFAULT 0, "
			+ BookTable.G_SORT + " INTEGER DEFAULT 0, "
			+ BookTable.TOPIC_NUM + " INTEGER DEFAULT 0)";

	/**
	 * The table sets no uniqueness on gid, sequence and offset, so the same place can be stored
	 * twice; isBookMarkExist is the check a caller can make before insertBookMark.
	 */
	private static final String SQL_CREATE_BOOK_MARK = "CREATE TABLE IF NOT EXISTS " + BookMarkTable.TABLE_NAME + "("
			+ BookMarkTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ BookMarkTable.GID + " INTEGER, "
			+ BookMarkTable.NID + " INTEGER, "
			+ BookMarkTable.SEQUENCE + " INTEGER, "
			+ "[" + BookMarkTable.OFFSET + "] INTEGER, "
			+ BookMarkTable.SORT + " INTEGER, "
			+ BookMarkTable.LAST_UPDATETIME + " INTEGER, "
			+ BookMarkTable.BOOK_URL + " TEXT, "
			+ BookMarkTable.CHAPTER_NAME + " TEXT, "
			+ BookMarkTable.CHAPTER_CONTENT + " TEXT)";

	/**
	 * site is the primary key, so a second insert for the same site fails and insertSitePattern
	 * leaves the first pattern in place.
	 */
	private static final String SQL_CREATE_SITE_PATTERN = "CREATE TABLE IF NOT EXISTS " + SITE_PATTERN_TABLE
			+ "(site TEXT PRIMARY KEY, pattern TEXT)";

	/**
	 * Set once by getInstance and never cleared, so the helper and its open database live as long
	 * as the process.
	 */
	private static Dao mInstance;
	private SqliteHelper mHelper;

	private Dao(Context context) {
		// The application context is kept when there is one, so the singleton holds no Activity
		// beyond that Activity's life.
		mHelper = new SqliteHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
	}

	public synchronized static Dao getInstance(Context context) {
		// Only the first call's context is used; contexts passed on later calls are ignored.
		if (mInstance == null) {
			mInstance = new Dao(context);
		}
		return mInstance;
	}

	// ---------------------------------------------------------------- books

	public synchronized ArrayList<Book> getBooks() {
		// Ordered by _ID, which AUTOINCREMENT only increases, so books come back in the order they
		// were first inserted; an empty shelf gives an empty list.
		return queryBooks(null, null);
	}

	/** The shelf row of gid, or null when the book is not on the shelf. */
	public synchronized Book getBook(int gid) {
		// GID is UNIQUE, so the list holds at most one book.
		ArrayList<Book> list = queryBooks(BookTable.GID + "=?", new String[] { String.valueOf(gid) });
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Stores a new row. Fields left unset take the column defaults, and the Book is given those
	 * values, so it matches its row. False when the gid is already stored.
	 */
	public synchronized boolean insertBook(Book book) {
		// Each of these twelve numeric fields is set to 0, its column's DEFAULT, when still UNSET,
		// so bookValues now writes 0 for it; for example a Book with only gid and name set is
		// stored with nid 0 and the Book itself then reads nid 0.
		if (book.nid == Book.UNSET) book.nid = 0;
		if (book.last_updatetime_native == Book.UNSET) book.last_updatetime_native = 0;
		if (book.chapter_count == Book.UNSET) book.chapter_count = 0;
		if (book.last_sort == Book.UNSET) book.last_sort = 0;
		if (book.status == Book.UNSET) book.status = 0;
		if (book.site_count == Book.UNSET) book.site_count = 0;
		if (book.offset == Book.UNSET) book.offset = 0;
		if (book.comments_num == Book.UNSET) book.comments_num = 0;
		if (book.update_status == Book.UNSET) book.update_status = 0;
		if (book.sequence_time == Book.UNSET) book.sequence_time = 0;
		if (book.gsort == Book.UNSET) book.gsort = 0;
		if (book.topic_num == Book.UNSET) book.topic_num = 0;
		ContentValues values = bookValues(book);
		// bookValues leaves gid out because updateBook uses it only as the row key, so an insert
		// has to add it here.
		values.put(BookTable.GID, book.gid);
		// SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure, so a gid
		// already on the shelf gives false and its row is left as it was.
		return mHelper.getWritableDatabase().insert(BookTable.TABLE_NAME, null, values) != -1;
	}

	/** Writes the fields of book that are set to the row of book.gid; false when no row changed. */
	public synchronized boolean updateBook(Book book) {
		ContentValues values = bookValues(book);
		// SQLiteDatabase.update rejects empty ContentValues, so a Book with no field set returns
		// false here before the database is touched.
		if (values.size() == 0) {
			return false;
		}
		// A gid that is not on the shelf matches no row, so nothing is inserted and the result is
		// false.
		return mHelper.getWritableDatabase().update(BookTable.TABLE_NAME, values, BookTable.GID + "=?",
				new String[] { String.valueOf(book.gid) }) > 0;
	}

	/** Deletes the books of the given gids and returns the gids that were on the shelf. */
	public synchronized int[] deleteSubBook(Integer... gid) {
		// Each gid is deleted in its own statement, with no transaction around them, so a failure
		// part way leaves the earlier deletes done. Bookmarks of these books are not touched here.
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int[] deleted = new int[gid.length];
		int n = 0;
		for (Integer g : gid) {
			if (db.delete(BookTable.TABLE_NAME, BookTable.GID + "=?", new String[] { String.valueOf(g) }) > 0) {
				// deleted is sized for every gid and filled only with those that removed a row;
				// for gids 3, 7 and 9 where 7 is not on the shelf, n ends at 2 and the result is
				// {3, 9}.
				deleted[n++] = g;
			}
		}
		int[] result = new int[n];
		System.arraycopy(deleted, 0, result, 0, n);
		return result;
	}

	/** Clears the list of skipped sources of every book. */
	public synchronized void resetAllBadNid() {
		ContentValues values = new ContentValues();
		values.put(BookTable.BAD_NID, "");
		// One UPDATE with no WHERE clause, so it reaches every row on the shelf.
		mHelper.getWritableDatabase().update(BookTable.TABLE_NAME, values, null, null);
	}

	/** The fields of book that are set, gid aside. */
	private ContentValues bookValues(Book b) {
		// UNSET for numbers and null for Strings mean "leave the column alone", so updateBook
		// cannot set a String column to NULL; a caller that wants it cleared writes an empty
		// string.
		ContentValues v = new ContentValues();
		if (b.nid != Book.UNSET) v.put(BookTable.NID, b.nid);
		if (b.last_updatetime_native != Book.UNSET) v.put(BookTable.LAST_UPDATETIME, b.last_updatetime_native);
		if (b.name != null) v.put(BookTable.NAME, b.name);
		if (b.author != null) v.put(BookTable.AUTHOR, b.author);
		if (b.desc != null) v.put(BookTable.DESC, b.desc);
		if (b.img_url != null) v.put(BookTable.IMG_URL, b.img_url);
		if (b.chapter_count != Book.UNSET) v.put(BookTable.CHAPTER_COUNT, b.chapter_count);
		if (b.last_sort != Book.UNSET) v.put(BookTable.LAST_SORT, b.last_sort);
		if (b.last_chapter_name != null) v.put(BookTable.LAST_CHAPTER_NAME, b.last_chapter_name);
		if (b.category != null) v.put(BookTable.CATEGORY, b.category);
		if (b.status != Book.UNSET) v.put(BookTable.STATUS, b.status);
		if (b.site != null) v.put(BookTable.SITE, b.site);
		if (b.site_count != Book.UNSET) v.put(BookTable.SITE_COUNT, b.site_count);
		if (b.sequence != Book.UNSET) v.put(BookTable.SEQUENCE, b.sequence);
		if (b.offset != Book.UNSET) v.put(BookTable.OFFSET, b.offset);
		if (b.comments_num != Book.UNSET) v.put(BookTable.COMMENTS_NUM, b.comments_num);
		if (b.book_url != null) v.put(BookTable.BOOK_URL, b.book_url);
		if (b.tag != null) v.put(BookTable.TAG, b.tag);
		if (b.share != null) v.put(BookTable.SHARE, b.share);
		if (b.update_status != Book.UNSET) v.put(BookTable.UPDATE, b.update_status);
		if (b.bad_nid != null) v.put(BookTable.BAD_NID, b.bad_nid);
		if (b.sequence_time != Book.UNSET) v.put(BookTable.SEQUENCE_TIME, b.sequence_time);
		if (b.gsort != Book.UNSET) v.put(BookTable.G_SORT, b.gsort);
		if (b.topic_num != Book.UNSET) v.put(BookTable.TOPIC_NUM, b.topic_num);
		return v;
	}

	private ArrayList<Book> queryBooks(String selection, String[] args) {
		ArrayList<Book> list = new ArrayList<Book>();
		Cursor c = mHelper.getReadableDatabase().query(BookTable.TABLE_NAME, null, selection, args, null, null,
				BookTable._ID);
		try {
			while (c.moveToNext()) {
				// Columns are read by fixed *_INDEX, so the column order in SQL_CREATE_BOOK has to
				// stay in step with those indexes or fields are read from the wrong columns.
				Book b = new Book();
				b.gid = c.getInt(BookTable.GID_INDEX);
				b.nid = c.getInt(BookTable.NID_INDEX);
				b.last_updatetime_native = c.getLong(BookTable.LAST_UPDATETIME_INDEX);
				b.name = c.getString(BookTable.NAME_INDEX);
				b.author = c.getString(BookTable.AUTHOR_INDEX);
				b.desc = c.getString(BookTable.DESC_INDEX);
				b.img_url = c.getString(BookTable.IMG_URL_INDEX);
				b.chapter_count = c.getInt(BookTable.CHAPTER_COUNT_INDEX);
				b.last_sort = c.getInt(BookTable.LAST_SORT_INDEX);
				b.last_chapter_name = c.getString(BookTable.LAST_CHAPTER_NAME_INDEX);
				b.category = c.getString(BookTable.CATEGORY_INDEX);
				b.status = c.getInt(BookTable.STATUS_INDEX);
				b.site = c.getString(BookTable.SITE_INDEX);
				b.site_count = c.getInt(BookTable.SITE_COUNT_INDEX);
				b.sequence = c.getInt(BookTable.SEQUENCE_INDEX);
				b.offset = c.getInt(BookTable.OFFSET_INDEX);
				b.comments_num = c.getInt(BookTable.COMMENTS_NUM_INDEX);
				b.book_url = c.getString(BookTable.BOOK_URL_INDEX);
				b.tag = c.getString(BookTable.TAG_INDEX);
				b.share = c.getString(BookTable.SHARE_INDEX);
				b.update_status = c.getInt(BookTable.UPDATE_INDEX);
				b.bad_nid = c.getString(BookTable.BAD_NID_INDEX);
				b.sequence_time = c.getLong(BookTable.SEQUENCE_TIME_INDEX);
				b.gsort = c.getInt(BookTable.G_SORT_INDEX);
				b.topic_num = c.getInt(BookTable.TOPIC_NUM_INDEX);
				list.add(b);
			}
		} finally {
			c.close();
		}
		return list;
	}

	// ---------------------------------------------------------------- bookmarks

	/** The bookmarks of a book, the newest first. */
	public synchronized ArrayList<Bookmark> getBookMarks(int gid) {
		ArrayList<Bookmark> list = new ArrayList<Bookmark>();
		// Unlike queryBooks, columns are found by name here, so the bookmark columns can be
		// reordered without touching this read.
		Cursor c = mHelper.getReadableDatabase().query(BookMarkTable.TABLE_NAME, null, BookMarkTable.GID + "=?",
				new String[] { String.valueOf(gid) }, null, null, BookMarkTable.LAST_UPDATETIME + " DESC");
		try {
			while (c.moveToNext()) {
				Bookmark m = new Bookmark();
				m.id = c.getInt(c.getColumnIndex(BookMarkTable.ID));
				m.gid = c.getInt(c.getColumnIndex(BookMarkTable.GID));
				m.nid = c.getInt(c.getColumnIndex(BookMarkTable.NID));
				m.sequence = c.getInt(c.getColumnIndex(BookMarkTable.SEQUENCE));
				m.offset = c.getInt(c.getColumnIndex(BookMarkTable.OFFSET));
				m.sort = c.getInt(c.getColumnIndex(BookMarkTable.SORT));
				m.last_time = c.getLong(c.getColumnIndex(BookMarkTable.LAST_UPDATETIME));
				m.book_url = c.getString(c.getColumnIndex(BookMarkTable.BOOK_URL));
				m.chapter_name = c.getString(c.getColumnIndex(BookMarkTable.CHAPTER_NAME));
				m.chapter_content = c.getString(c.getColumnIndex(BookMarkTable.CHAPTER_CONTENT));
				list.add(m);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public synchronized boolean isBookMarkExist(int gid, int sequence, int offset) {
		// OFFSET is an SQL keyword, so the column name is bracketed wherever it appears in a
		// clause, as it is in the CREATE statement.
		Cursor c = mHelper.getReadableDatabase().query(BookMarkTable.TABLE_NAME, new String[] { BookMarkTable.ID },
				BookMarkTable.GID + "=? AND " + BookMarkTable.SEQUENCE + "=? AND [" + BookMarkTable.OFFSET + "]=?",
				new String[] { String.valueOf(gid), String.valueOf(sequence), String.valueOf(offset) }, null, null,
				null);
		try {
			return c.getCount() > 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Nothing checks for an existing bookmark at the same gid, sequence and offset; each call adds
	 * a new row with a new _id.
	 */
	public synchronized void insertBookMark(Bookmark m) {
		ContentValues v = new ContentValues();
		v.put(BookMarkTable.GID, m.gid);
		v.put(BookMarkTable.NID, m.nid);
		v.put(BookMarkTable.SEQUENCE, m.sequence);
		v.put(BookMarkTable.OFFSET, m.offset);
		v.put(BookMarkTable.SORT, m.sort);
		v.put(BookMarkTable.LAST_UPDATETIME, m.last_time);
		v.put(BookMarkTable.BOOK_URL, m.book_url);
		v.put(BookMarkTable.CHAPTER_NAME, m.chapter_name);
		v.put(BookMarkTable.CHAPTER_CONTENT, m.chapter_content);
		mHelper.getWritableDatabase().insert(BookMarkTable.TABLE_NAME, null, v);
	}

	public synchronized void deleteBookMarkByGid(int gid) {
		mHelper.getWritableDatabase().delete(BookMarkTable.TABLE_NAME, BookMarkTable.GID + "=?",
				new String[] { String.valueOf(gid) });
	}

	public synchronized void deleteBookMark(int gid, int sequence, int offset) {
		// Removes every row at that place, so duplicates stored by repeated inserts all go at
		// once.
		mHelper.getWritableDatabase().delete(BookMarkTable.TABLE_NAME,
				BookMarkTable.GID + "=? AND " + BookMarkTable.SEQUENCE + "=? AND [" + BookMarkTable.OFFSET + "]=?",
				new String[] { String.valueOf(gid), String.valueOf(sequence), String.valueOf(offset) });
	}

	/** Deletes the bookmarks with these _ids. */
	public synchronized void deleteBookMark(ArrayList<Integer> ids) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// One DELETE per id; an id with no row is passed over without error.
		for (Integer id : ids) {
			db.delete(BookMarkTable.TABLE_NAME, BookMarkTable.ID + "=?", new String[] { String.valueOf(id) });
		}
	}

	// ---------------------------------------------------------------- site patterns

	/** The stored pattern of a site, or null. */
	public synchronized String getSitePattern(String site) {
		// String.valueOf turns a null site into the text "null", so a null site is looked up under
		// that key rather than failing.
		Cursor c = mHelper.getReadableDatabase().query(SITE_PATTERN_TABLE, new String[] { "pattern" }, "site=?",
				new String[] { String.valueOf(site) }, null, null, null);
		try {
			// site is the primary key, so there is at most one row and the first is the only one.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** Stores the pattern of a site; a site already stored keeps its pattern. */
	public synchronized void insertSitePattern(String site, String pattern) {
		ContentValues v = new ContentValues();
		v.put("site", site);
		v.put("pattern", pattern);
		// The failed insert for an existing site returns -1 without throwing; updateSitePattern is
		// the way to replace a stored pattern.
		mHelper.getWritableDatabase().insert(SITE_PATTERN_TABLE, null, v);
	}

	public synchronized void updateSitePattern(String site, String pattern) {
		ContentValues v = new ContentValues();
		v.put("pattern", pattern);
		// A site with no row matches nothing and no row is added, so a new site needs
		// insertSitePattern first.
		mHelper.getWritableDatabase().update(SITE_PATTERN_TABLE, v, "site=?", new String[] { String.valueOf(site) });
	}

	private static class SqliteHelper extends SQLiteOpenHelper {

		SqliteHelper(Context context) {
			super(context, DATABASE_NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_BOOK);
			db.execSQL(SQL_CREATE_BOOK_MARK);
			db.execSQL(SQL_CREATE_SITE_PATTERN);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
