/*
 * Plain holder with no behaviour; unlike Book, its numbers default to 0 rather than UNSET.
 */
package com.veltazo.reader.bean;

/** A recommended book. */
public class Recommend {
	public int gid;
	public int nid;
	public String novel_name;
	public String author;
	public String classes;
	public String cover_url;
	public String last_chapter_name;
	public int last_sort;
	public int sub_count;
	public long last_update_time;
}
