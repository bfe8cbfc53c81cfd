/*
 * Bundles shelf books, an update callback and a source tag for a book update task; equality and
 * hashing depend on the source tag alone.
 */
package com.veltazo.reader.service.bean;

import com.veltazo.reader.bean.Book;

import java.util.ArrayList;

/**
 * 更新的task
 */
public class BookUpdateTaskData {
	public ArrayList<Book> books;
	public UpdateCallBack mCallBack;
	public UpdateTaskFrom from = null;

	private int hash;

	// 更新的任务来源
	public static enum UpdateTaskFrom {
		/**
		 * Source codes returned by from(): 0 for FROM_SELF and 1 for FROM_BOOK_SHELF.
		 */
		FROM_SELF(0),
		FROM_BOOK_SHELF(1);
		private UpdateTaskFrom(int from) {
			this.from = from;
		}

		public int from() {
			return from;
		}

		private int from;
	}

	/**
	 * Two tasks with the same from value are equal whatever their books or callback; non-task
	 * arguments fall back to Object identity.
	 */
	@Override
	public boolean equals(Object o) {
		boolean isequal = false;
		if (o instanceof BookUpdateTaskData) {
			BookUpdateTaskData ao = (BookUpdateTaskData) o;

			isequal = this.from == ao.from;
		} else {
			isequal = super.equals(o);
		}
		return isequal;
	}

	@Override
	public int hashCode() {
		if (hash == 0) {
			// Computed lazily and cached: FROM_SELF and null both give 0, which is recomputed on
			// each call, and FROM_BOOK_SHELF gives 1 << 30 = 1073741824. Set from before hashing,
			// because a cached non-zero value is not refreshed.
			hash = (from == null ? 0 : (from.from() << 30));
			return hash;
		}
		return hash;
	}

}
