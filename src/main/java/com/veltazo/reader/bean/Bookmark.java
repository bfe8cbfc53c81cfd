package com.veltazo.reader.bean;

/** A bookmark: one row of the book_mark table. */
public class Bookmark {
	public int id;
	public int gid;
	public int nid;
	public int sequence;
	public int offset;
	public int sort;
	public long last_time;
	public String book_url;
	public String chapter_name;
	public String chapter_content;
}
