/*
 * Names the book_mark table and its columns as constants, so SQL for reading-history rows keyed by
 * gid, sequence and offset uses one spelling.
 */
package com.veltazo.reader.db;

public class BookMarkTable {
	public final static String TABLE_NAME = "book_mark";
	public final static String ID = "_id";
	public final static String	SORT= "sort";
	public final static String	OFFSET= "offset";
	public final static String	BOOK_URL= "book_url";
	public final static String	SEQUENCE= "sequence";
	public final static String	CHAPTER_NAME= "chapter_name";
	public final static String LAST_UPDATETIME = "last_time";
	public final static String GID = "gid";
	public final static String NID = "nid";
	public final static String CHAPTER_CONTENT = "chapter_content";
	
}
