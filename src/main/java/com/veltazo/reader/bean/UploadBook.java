/*
 * Mutable record whose identity is gid alone, so collections such as ProApplication.uploadBooks
 * match entries by gid.
 */
package com.veltazo.reader.bean;

public class UploadBook {
	public int sequence;
	public int flag;
	public int gid;
	public int nid;
	public int last_sort;
	public int chapter_count;
	public int gsort;

	@Override
	public int hashCode() {
		return gid;
	}

	/**
	 * Equal when both are UploadBook with the same gid, so entries with gid 7 and nid 1 or 2 are
	 * equal; hashCode returns gid to match.
	 */
	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if (o == this) {
			equal = true;
		} else if ((o instanceof UploadBook) == false) {
			equal = false;
		} else {
			UploadBook other = (UploadBook) o;
			if (other.gid == this.gid) {
				equal = true;
			} else {
				equal = false;
			}
		}
		return equal;
	}
}
