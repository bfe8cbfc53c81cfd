package com.veltazo.reader.bean;

/** A book recommended on the cover page. */
public class RecommendItem {
	public String cover_url;
	public String novel_name;
	public String author;
	public String classes;
	public String last_chapter_name;
	public int sub_count;
}
