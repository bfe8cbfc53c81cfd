package com.veltazo.reader.bean;

/** A book on the shelf of a reader nearby. */
public class BookPersonNearby {
	public long gid;
	public long nid;
	public String name;
	public String author;
	public String image_url;
	public String last_chapter_name;
	public int chapter_count;
	public long lasttime;
	public long sub_count;
}
