/*
 * Plain mutable holder of ids, counts, a name, a time and a chapter list; toString prints the
 * scalar fields but leaves out gsort and chapterList.
 */
package com.veltazo.reader.bean;

import java.util.ArrayList;

public class BookUpdate
{
	public int flag;
	public int update_count;
	public int gid;
	public int nid;
	public int last_sort;
	public String last_chapter_name;
	public long last_time;
	public ArrayList<Chapter> chapterList;
	public int gsort;

	@Override
	public String toString()
	{
		return "flag = " + flag + " , update_count = " + update_count
				+ " , gid = " + gid + " , nid = " + nid + " , last_sort = "
				+ last_sort + " , last_chapter_name = " + last_chapter_name
				+ " , last_time = " + last_time;
	}
}
