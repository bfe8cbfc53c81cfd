package com.veltazo.reader.bean;

/** A new topic to publish. */
public class PublishTopicBean {
	public String session_id;
	public long topic_group_id;
	public String title;
	public String content;
	public String nickName;
	public String user_image;
}
