/*
 * Holds the book updates in a single public list field.
 */
package com.veltazo.reader.service.bean;

import com.veltazo.reader.bean.BookUpdate;

import java.util.ArrayList;

public class BookUpdateResult {
	public ArrayList<BookUpdate> items;
}
