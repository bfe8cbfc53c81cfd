/*
 * Post holder with a reply list; user_image_url starts empty, not null, while replays starts null.
 */
package com.veltazo.reader.bean;

import java.util.List;

public class TopicDetailsComm 
{
	public long create_time;
	public String title;
	public String content;
	public String user_image_url = "";
	public int post_id;
	public int position;
	public int reply_post_num;
	public List<TopicReplayItem> replays;
	public String nickname;
}
