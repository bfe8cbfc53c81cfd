/*
 * Serializable list of CommentItem with a success flag and total; list stays null until assigned.
 */
package com.veltazo.reader.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CommentGroupItem implements Serializable {

	private static final long serialVersionUID = 8498093944761098093L;

	public ArrayList<CommentItem> list;
	public boolean isSuccess;
	public int total;
}
