/*
 * Serializable record in which topic_group_id and topic_update_num start at 0. toString joins
 * pairs with no separator, as in "topic_title: Atopic_img_url: B", and leaves out
 * topic_update_num.
 */
package com.veltazo.reader.bean;

import java.io.Serializable;

public class TopicGroupItem implements Serializable {

	private static final long serialVersionUID = -7045445654074814234L;

	public String topic_title;
	public String topic_img_url;
	public int topic_num;
	public long topic_group_id = 0;
	public long topic_create_time;
	public int topic_update_num = 0;
	public int topic_book_gid;

	@Override
	public String toString() {
		return "topic_title: " + topic_title + "topic_img_url: "
				+ topic_img_url + "topic_num: " + topic_num
				+ "topic_group_id:" + topic_group_id + "topic_create_time:"
				+ topic_create_time + "topic_book_gid:" + topic_book_gid;
	}

}
