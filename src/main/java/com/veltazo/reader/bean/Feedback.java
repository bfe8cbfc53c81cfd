package com.veltazo.reader.bean;

/** A feedback message: type 1 is a reply from support, anything else the user's own. */
public class Feedback {
	public int id;
	public String content;
	public long time;
	public int type;
}
