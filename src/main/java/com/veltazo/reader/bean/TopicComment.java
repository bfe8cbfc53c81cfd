package com.veltazo.reader.bean;

import java.io.Serializable;

/** One of the user's own posts or replies in a topic. */
public class TopicComment implements Serializable {
	private static final long serialVersionUID = 1L;
	public long topic_id;
	public long topic_group_id;
	public String topic_group_name;
	public String topic_group_image;
	public String topic_title;
	public String topic_content;
	public String post_content;
	public int post_num;
	public int post_id;
	/** The floor of the post. */
	public int position;
	/** 1 = a post in the topic, 2 = a reply to a post. */
	public int type;
	public long create_time;
}
