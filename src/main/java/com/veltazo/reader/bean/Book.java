package com.veltazo.reader.bean;

import java.io.Serializable;

/**
 * A book on the shelf (one row of the book table) or a book passed between screens.
 * Number fields start at UNSET and Strings at null, meaning "not set": Dao.updateBook writes only
 * the fields that were set, so a Book carrying only gid and one field changes only that column.
 * Equal by gid. The shelf order puts the most recently read book first, then the most recently
 * updated.
 */
public class Book implements Serializable, Comparable<Book> {
	private static final long serialVersionUID = 1L;
	/** Value of a number field that was not set. */
	public static final int UNSET = -1;

	public int gid = UNSET;
	public int nid = UNSET;
	public String name;
	public String author;
	public String desc;
	public String img_url;
	public String category;
	public int status = UNSET;
	public String site;
	public int site_count = UNSET;
	public long last_updatetime_native = UNSET;
	public int chapter_count = UNSET;
	public String last_chapter_name;
	public int last_sort = UNSET;
	public int gsort = UNSET;
	/** Reading position (chapter index); -1 means none. */
	public int sequence = UNSET;
	public int offset = UNSET;
	public long sequence_time = UNSET;
	public int update_status = UNSET;
	/** Comma-separated nids of sources that gave no new chapters. */
	public String bad_nid;
	public String share;
	public int comments_num = UNSET;
	public int topic_num = UNSET;
	public String book_url;
	public String tag;

	@Override
	public int hashCode() {
		return gid;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Book && ((Book) o).gid == gid;
	}

	@Override
	public int compareTo(Book another) {
		if (sequence_time != another.sequence_time) {
			return sequence_time > another.sequence_time ? -1 : 1;
		}
		if (last_updatetime_native != another.last_updatetime_native) {
			return last_updatetime_native > another.last_updatetime_native ? -1 : 1;
		}
		return 0;
	}
}
