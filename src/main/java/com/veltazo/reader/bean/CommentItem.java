package com.veltazo.reader.bean;

import java.io.Serializable;

/** A reader's comment on a book. */
public class CommentItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public String avatar;
	public String nickname;
	public String content;
	public long date;
}
