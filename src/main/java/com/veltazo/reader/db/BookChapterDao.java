package com.veltazo.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltazo.reader.bean.Chapter;

import java.util.ArrayList;

/**
 * The chapter list of one book, in its own database "book_chapter_<gid>" (columns per
 * ChapterTable). sequence is the 0-based position of a chapter in the book. The table holds no
 * gid: the chapters read back carry the gid of this dao. Each call opens and closes the database,
 * so a database deleted with Context.deleteDatabase is not kept open.
 */
public class BookChapterDao {

	private static final String TABLE_NAME = "chapter";
	private static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
			+ ChapterTable.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ ChapterTable.CHAPTER_NAME + " TEXT, "
			+ ChapterTable.NID + " INTEGER, "
			+ ChapterTable.SEQUENCE + " INTEGER, "
			+ ChapterTable.SORT + " INTEGER, "
			+ ChapterTable.CTYPE + " TEXT, "
			+ ChapterTable.SITE + " TEXT, "
			+ ChapterTable.CURL + " TEXT, "
			+ ChapterTable.GSORT + " INTEGER)";

	private final int gid;
	private final SQLiteOpenHelper mHelper;

	public BookChapterDao(Context context, int gid) {
		this.gid = gid;
		mHelper = new SQLiteOpenHelper(context, "book_chapter_" + gid, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(SQL_CREATE);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** All chapters, in sequence order. */
	public synchronized ArrayList<Chapter> queryBookChapter() {
		try {
			return query(null, null, null);
		} finally {
			mHelper.close();
		}
	}

	public synchronized int getCount() {
		try {
			return count(mHelper.getReadableDatabase());
		} finally {
			mHelper.close();
		}
	}

	/** The chapter with the highest sequence, or null when there is none. */
	public synchronized Chapter getLastChapter() {
		try {
			ArrayList<Chapter> list = query(null, null, "1");
			return list.isEmpty() ? null : list.get(0);
		} finally {
			mHelper.close();
		}
	}

	/**
	 * Appends the chapters after the last stored one. Each chapter is given this book's gid and its
	 * sequence.
	 */
	public synchronized void insertBookChapter(ArrayList<Chapter> chapters) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			try {
				int sequence = nextSequence(db);
				for (Chapter chapter : chapters) {
					chapter.gid = gid;
					chapter.sequence = sequence++;
					ContentValues values = values(chapter);
					values.put(ChapterTable.SEQUENCE, chapter.sequence);
					db.insert(TABLE_NAME, null, values);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			mHelper.close();
		}
	}

	/** Deletes the chapters from fromSequence on. */
	public synchronized void deleteBookChapters(int fromSequence) {
		try {
			mHelper.getWritableDatabase().delete(TABLE_NAME, ChapterTable.SEQUENCE + ">=?",
					new String[] { String.valueOf(fromSequence) });
		} finally {
			mHelper.close();
		}
	}

	/** Whether a chapter with this nid, sort, gsort and name is stored. */
	public synchronized boolean getChapterByNidSortName(int nid, int sort, int gsort, String name) {
		try {
			Cursor c = mHelper.getReadableDatabase().query(TABLE_NAME, new String[] { ChapterTable.ID },
					ChapterTable.NID + "=? AND " + ChapterTable.SORT + "=? AND " + ChapterTable.GSORT + "=? AND "
							+ ChapterTable.CHAPTER_NAME + "=?",
					new String[] { String.valueOf(nid), String.valueOf(sort), String.valueOf(gsort),
							String.valueOf(name) }, null, null, null);
			try {
				return c.getCount() > 0;
			} finally {
				c.close();
			}
		} finally {
			mHelper.close();
		}
	}

	/** Puts the chapter (source, name and link) in the place of the chapter at sequence. */
	public synchronized void updateBookCurrentChapter(Chapter chapter, int sequence) {
		if (chapter == null) {
			return;
		}
		try {
			mHelper.getWritableDatabase().update(TABLE_NAME, values(chapter), ChapterTable.SEQUENCE + "=?",
					new String[] { String.valueOf(sequence) });
		} finally {
			mHelper.close();
		}
	}

	private ContentValues values(Chapter chapter) {
		ContentValues values = new ContentValues();
		values.put(ChapterTable.CHAPTER_NAME, chapter.chapter_name);
		values.put(ChapterTable.NID, chapter.nid);
		values.put(ChapterTable.SORT, chapter.sort);
		values.put(ChapterTable.CTYPE, chapter.ctype);
		values.put(ChapterTable.SITE, chapter.site);
		values.put(ChapterTable.CURL, chapter.curl);
		values.put(ChapterTable.GSORT, chapter.gsort);
		return values;
	}

	private int count(SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE_NAME, null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	private int nextSequence(SQLiteDatabase db) {
		Cursor c = db.rawQuery("SELECT MAX(" + ChapterTable.SEQUENCE + ") FROM " + TABLE_NAME, null);
		try {
			return c.moveToFirst() && !c.isNull(0) ? c.getInt(0) + 1 : 0;
		} finally {
			c.close();
		}
	}

	/** Chapters in sequence order, or only the last ones when limit is set. */
	private ArrayList<Chapter> query(String selection, String[] args, String limit) {
		ArrayList<Chapter> list = new ArrayList<Chapter>();
		Cursor c = mHelper.getReadableDatabase().query(TABLE_NAME, null, selection, args, null, null,
				ChapterTable.SEQUENCE + (limit == null ? "" : " DESC"), limit);
		try {
			while (c.moveToNext()) {
				Chapter chapter = new Chapter();
				chapter.gid = gid;
				chapter.chapter_name = c.getString(ChapterTable.CHAPTER_NAME_INDEX);
				chapter.nid = c.getInt(ChapterTable.NID_INDEX);
				chapter.sequence = c.getInt(ChapterTable.SEQUENCE_INDEX);
				chapter.sort = c.getInt(ChapterTable.SORT_INDEX);
				chapter.ctype = c.getString(ChapterTable.CTYPE_INDEX);
				chapter.site = c.getString(ChapterTable.SITE_INDEX);
				chapter.curl = c.getString(ChapterTable.CURL_INDEX);
				chapter.gsort = c.getInt(ChapterTable.GSORT_INDEX);
				list.add(chapter);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
