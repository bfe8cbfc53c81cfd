/*
 * Holder of a type, success flag, nickname, image URL and session id.
 */
package com.veltazo.reader.bean;

/** 用户 **/
public class User {
	public int type;
	public boolean success;
	public String nickname;
	public String image_url;
	public String session_id;
}
