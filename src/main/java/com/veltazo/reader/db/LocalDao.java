/*
 * Stores Feedback records in a feedback table of local.db through one shared LocalDao and one
 * shared SqliteHelper. Each public method opens the database, runs a single insert or query, and
 * closes it again in a finally block. Reads copy every row into a new list, mapping the columns by
 * position 0 to 3. Errors are swallowed: inserts report them as -1, and reads return whatever rows
 * were collected.
 */
package com.veltazo.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.veltazo.reader.bean.Feedback;

import java.util.ArrayList;

public class LocalDao {

	private static final String DATABASE_NAME = "local.db";
	private static final int version = 1;
	/**
	 * Columns are declared in the order _id, content, time, type, which the positional
	 * getInt(0)/getString(1)/getLong(2)/getInt(3) reads rely on. Here time is the primary key, not
	 * _id, so a second row with an existing time fails to insert.
	 */
	private static String SQL_CREATETABLE_FEEDBACK = "create table IF NOT EXISTS feedback(_id INTEGER"
			+ ", content NVARCHAR(2000)"
			+ ", time LONG PRIMARY KEY"
			+ ", type INTEGER)";
	private SqliteHelper mSqliteHelper = null;
	private Context mContext;
	private static LocalDao mInstance;
	private LocalDao(Context context) {
		mSqliteHelper = SqliteHelper.getInstance(context);
		mContext = context;
	}

	/**
	 * Synchronized lazy creation keeps a single instance, and only the first caller's context is
	 * used. Contexts passed on later calls are ignored.
	 */
	public synchronized static LocalDao getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new LocalDao(context);
		}
		return mInstance;
	}

	
	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails or any exception is thrown,
	 * for example a duplicate time value.
	 */
	public long insertFeedback(Feedback feedback){
		long result = -1;
		SQLiteDatabase db = null;
		try {
			ContentValues values = new ContentValues();
			values.put("_id", feedback.id);
			values.put("content", feedback.content);
			values.put("time", feedback.time);
			values.put("type", feedback.type);
			db = mSqliteHelper.getWritableDatabase();
			result = db.insert("feedback", null, values);
		} catch (Exception e) {
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return result;
	}

	/**
	 * The orderby and limit strings go straight into the ORDER BY and LIMIT clauses.
	 * getLastFeedback passes "time DESC" and "1" to get only the newest row.
	 */
	private ArrayList<Feedback> getFeedbacks(String orderby,String limit) {
		SQLiteDatabase db = null;
		Cursor c = null;
		ArrayList<Feedback> list = new ArrayList<Feedback>();
		try {
			db = mSqliteHelper.getReadableDatabase();
			c = db.query("feedback", null, null, null, null,
					null, orderby,limit);
			// On an empty result, moveToFirst leaves the cursor after the last row, so the loop
			// body never runs and an empty list is returned.
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				Feedback item = new Feedback();
				item.id=c.getInt(0);
				item.content=c.getString(1);
				item.time=c.getLong(2);
				item.type=c.getInt(3);
				list.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (c != null) {
					c.close();
				}
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * The selection uses ? placeholders filled from args in order, and a null selection returns
	 * every row. On error the list holds the rows read so far and is never null.
	 */
	public ArrayList<Feedback> getFeedbacks(String selection,String[] args){
		SQLiteDatabase db = null;
		Cursor c = null;
		ArrayList<Feedback> list = new ArrayList<Feedback>();
		try {
			db = mSqliteHelper.getReadableDatabase();
			c = db.query("feedback", null, selection, args, null,
					null, null);
			for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
				Feedback item = new Feedback();
				item.id=c.getInt(0);
				item.content=c.getString(1);
				item.time=c.getLong(2);
				item.type=c.getInt(3);
				list.add(item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (c != null) {
					c.close();
				}
				if (db != null) {
					db.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	public ArrayList<Feedback> getFeedbacks(long time,int type){
		// Square brackets quote the column names in SQLite. For time 5000 and type 2, the args
		// become {"5000", "2"} and match rows equal on both.
		String selection ="[time]=? AND [type]=?";
		String[] args = new String[]{String.valueOf(time),String.valueOf(type)};
		return getFeedbacks(selection, args);
		
	}

	/**
	 * Returns null when the table has no rows or the query fails.
	 */
	public Feedback getLastFeedback(){
		ArrayList<Feedback> feedbacks = getFeedbacks("time DESC","1");
		if (feedbacks!=null && feedbacks.size()>0) {
			return feedbacks.get(0);
		}
		return null;
	}
	/**
	 * Process-wide helper that creates the feedback table when local.db is first opened.
	 * getInstance guards its creation the same way LocalDao does.
	 */
	private static class SqliteHelper extends SQLiteOpenHelper {

		private static SqliteHelper mInstance;

		private SqliteHelper(Context context) {

			super(context, DATABASE_NAME, null, version);// 第一个参数是系统的上下文，第二个参数是数据库名字，第三个参数是cursorfactory,第四个参数是数据库的版本
		}

		public synchronized static SqliteHelper getInstance(Context context) {
			if (mInstance == null) {
				mInstance = new SqliteHelper(context);
			}
			return mInstance;

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATETABLE_FEEDBACK);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}

}
