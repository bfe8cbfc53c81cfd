/*
 * Plain holder of group, topic, post and author fields plus TopicDetailsComm and TopicReplayItem
 * lists that are null until assigned; user_image_url starts empty.
 */
package com.veltazo.reader.bean;

import java.util.ArrayList;

public class TopicPostResult 
{
	public int topic_group_id;
	public String topic_group_name;
	public String topic_group_image;
	public int post_position;
	public int post_num;
	public String topic_title;
	public String post_content;
	public int topic_id;
	public int post_id;
	public String user_image_url = "";
	public long topic_create_time;
	public String nickname;
	public int reply_post_num;
	public ArrayList<TopicDetailsComm> topicDetailsComms;
	public ArrayList<TopicReplayItem> topReplayItems;
}
