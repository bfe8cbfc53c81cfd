/*
 * Serializable list of Book with a success flag and total; searchList stays null until assigned.
 */
package com.veltazo.reader.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class NovelSearchGroupItem implements Serializable {

	private static final long serialVersionUID = 5567468303312781140L;

	public ArrayList<Book> searchList;
	public boolean isSuccess;
	public int total;
}
