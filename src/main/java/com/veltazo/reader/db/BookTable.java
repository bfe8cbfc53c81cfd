/*
 * Names the columns of the book table as public static strings and gives each of the 26 columns an
 * integer position from 0 to 25. The fields are not final, so they are not compile-time constants,
 * and an assignment anywhere changes the value every reader sees.
 */
package com.veltazo.reader.db;

public class BookTable {
	public static String TABLE_NAME="book" ;
	public static String _ID = "_id";
	/* 书籍id */
	public static String GID="gid";
	public static String NID="nid";
	public static String NAME = "name";
	public static String AUTHOR = "author";
	public static String DESC = "desc";

	/* 最新一章名字 */
	public static String LAST_CHAPTER_NAME = "last_chapter_name" ;
	/* 最新章节id */
	public static String LAST_SORT="last_sort";
	/* 更新时间 */
	public static String LAST_UPDATETIME= "last_time";
	/* 当前阅读到的章节 */
	public static String SEQUENCE = "sequence";
	public static String OFFSET = "offset";
	
	/* 图片地址 */
	public static String IMG_URL = "img_url";
	/* 总章节数 */
	public static String CHAPTER_COUNT = "chapter_count";
	public static String CATEGORY = "category";
	/* 状态 */
	public static String STATUS = "status";
	public static String SITE="site";
	public static String SITE_COUNT = "site_count";
	public static String SHARE = "share";
	public static String COMMENTS_NUM = "comments_num";
	public static String BOOK_URL= "book_url";
	public static String TAG = "tag";

	/**
	 * The constant is named UPDATE, but the column it names is update_status.
	 */
	public static String UPDATE = "update_status";
	public static String BAD_NID = "bad_nid";
	public static String SEQUENCE_TIME = "sequence_time" ;
	public static String G_SORT = "gsort";
	public static String TOPIC_NUM = "topic_num";
	
	/**
	 * These positions have their own order, not the order of the names above. LAST_UPDATETIME is
	 * declared after DESC and LAST_SORT but sits at 3, ahead of NAME at 4. Any read by position
	 * depends on the column order matching this list.
	 */
	public static int _ID_INDEX = 0 ;
	public static int GID_INDEX = 1 ;
	public static int NID_INDEX = 2 ;
	public static int LAST_UPDATETIME_INDEX = 3 ;
	public static int NAME_INDEX = 4 ;
	public static int AUTHOR_INDEX = 5 ;
	public static int DESC_INDEX = 6 ;
	public static int IMG_URL_INDEX = 7 ;
	public static int CHAPTER_COUNT_INDEX = 8 ;
	public static int LAST_SORT_INDEX = 9 ;
	public static int LAST_CHAPTER_NAME_INDEX = 10 ;
	public static int CATEGORY_INDEX = 11 ;
	public static int STATUS_INDEX = 12 ;
	public static int SITE_INDEX = 13 ;
	public static int SITE_COUNT_INDEX = 14 ;
	public static int SEQUENCE_INDEX = 15 ;
	public static int OFFSET_INDEX = 16 ;
	public static int COMMENTS_NUM_INDEX = 17 ;
	public static int BOOK_URL_INDEX = 18 ;
	public static int TAG_INDEX = 19 ;
	public static int SHARE_INDEX = 20 ;
	public static int UPDATE_INDEX = 21 ;
	public static int BAD_NID_INDEX = 22 ;
	public static int SEQUENCE_TIME_INDEX = 23 ;
	public static int G_SORT_INDEX = 24 ;
	public static int TOPIC_NUM_INDEX = 25 ;
}
