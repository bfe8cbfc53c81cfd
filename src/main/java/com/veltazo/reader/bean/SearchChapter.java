package com.veltazo.reader.bean;

/** A chapter of another source, with that source's latest chapter. */
public class SearchChapter extends Chapter {
	private static final long serialVersionUID = 1L;
	public int last_sort;
	public int last_gsort;
	public long last_time;
	public String last_chapter_name;
}
