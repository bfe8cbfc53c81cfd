/*
 * Reply holder whose three String fields start empty rather than null.
 */
package com.veltazo.reader.bean;

public class TopicReplayItem 
{
	public String content = "";
	public long create_time;
	public long reply_post_id;
	public String nickname = "";
	public String user_image_url = "";
	public int position;
}
