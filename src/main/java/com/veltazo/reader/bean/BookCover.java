/*
 * Holds a book's cover-page data as public fields with no behaviour; the book's fields sit beside
 * the CommentItem, RecommendItem and TopicItems lists shown beneath it.
 */
package com.veltazo.reader.bean;

import java.util.ArrayList;

/** The book cover page: the book, its comments, recommendations and topics. */
public class BookCover {
	public int gid;
	public int nid;
	public String name;
	public String author;
	public String category;
	public String desc;
	public String img_url;
	public String last_chapter_name;
	public String share;
	public String site;
	public int status;
	public int site_count;
	public int lastSort;
	public int commentsNum;
	public int topic_num;
	public long last_time;
	public long topic_group_id;
	public String topic_group_name;
	/**
	 * Nothing here creates these lists, so each stays null unless whoever fills the object sets
	 * it.
	 */
	public ArrayList<CommentItem> comments;
	public ArrayList<RecommendItem> usersbook_recommends;
	public ArrayList<RecommendItem> author_recommends;
	public ArrayList<RecommendItem> category_recommends;
	public ArrayList<TopicItems> topics;
}
