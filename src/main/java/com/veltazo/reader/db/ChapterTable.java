/*
 * Pairs each column name of a chapter table with its position, 0 to 8, as final constants, so the
 * values are fixed at compile time and usable as switch case labels.
 */
package com.veltazo.reader.db;

public class ChapterTable {
	public static final String ID = "_id";
	public static final int ID_INDEX = 0;

	public static final String CHAPTER_NAME = "chapter_name";
	public static final int CHAPTER_NAME_INDEX = 1;

	public static final String NID = "nid";
	public static final int NID_INDEX = 2;

	public static final String SEQUENCE = "sequence";
	public static final int SEQUENCE_INDEX = 3;

	/**
	 * SORT at 4 and GSORT at 8 name separate columns.
	 */
	public static final String SORT = "sort";
	public static final int SORT_INDEX = 4;

	public static final String CTYPE = "ctype";
	public static final int CTYPE_INDEX = 5;

	public static final String SITE = "site";
	public static final int SITE_INDEX = 6;

	public static final String CURL = "curl";
	public static final int CURL_INDEX = 7;

	public static final String GSORT = "gsort";
	public static final int GSORT_INDEX = 8;
}
