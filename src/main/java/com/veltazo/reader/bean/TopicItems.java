/*
 * Plain holder of public fields with no behaviour; topic and group ids are long, as in
 * TopicComment.
 */
package com.veltazo.reader.bean;

/** A topic preview. */
public class TopicItems {
	public long topic_id;
	public long topic_group_id;
	public String topic_group_name;
	public String topic_group_image;
	public String title;
	public String content;
	public String nickname;
	public String user_image_url;
	public long create_time;
	public int post_num;
	public int reply_post_num;
}
