/*
 * Total count plus a Topic list that is null until assigned.
 */
package com.veltazo.reader.bean;

import java.util.ArrayList;

public class TopicListBean 
{
	public int topic_total;
	public ArrayList<Topic> topicsList;
}
