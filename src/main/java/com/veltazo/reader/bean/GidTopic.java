/*
 * Plain holder of a group id, name, TopicItems list and total; the list starts null.
 */
package com.veltazo.reader.bean;

import java.util.ArrayList;

public class GidTopic 
{
	public long topic_group_id;
	public String topic_group_name;
	public ArrayList<TopicItems> topicItems;
	public int total;
}
