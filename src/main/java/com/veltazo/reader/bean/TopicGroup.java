/*
 * Serializable list of TopicGroupItem with two flags; the constructor creates topicItem, so items
 * can be added to a new instance without a null check.
 */
package com.veltazo.reader.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class TopicGroup implements Serializable {

	private static final long serialVersionUID = -7045445654074814234L;

	public ArrayList<TopicGroupItem> topicItem;
	public boolean isSuccess;
	public boolean isNumUpdate;

	public TopicGroup() {
		topicItem = new ArrayList<TopicGroupItem>();
	}
}
