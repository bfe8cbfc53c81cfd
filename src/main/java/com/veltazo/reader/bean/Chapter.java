/*
 * Serializable field holder. sequence starts at -1, so an unassigned value can be told from a real
 * zero. toString shows only ids, ordering numbers and the name, never content.
 */
package com.veltazo.reader.bean;

import java.io.Serializable;

/** 小说的章节信息 **/
public class Chapter implements Serializable {
	private static final long serialVersionUID = -7095136434459250965L;
	public int flag;
	public int sort;
	public String site;
	public int gsort;
	public String chapter_name;
	public String curl;
	public String content;
	public int gid;
	public int nid;
	public long time;
	public boolean isSuccess;
	public String ctype;
	public int sequence = -1;

	@Override
	public String toString() {
		return "Chapter [ sequence=" + sequence + ", nid=" + nid + ", gid="
				+ gid + ", sort=" + sort + " , gsort=" + gsort
				+ ", chapter_name=" + chapter_name + "]";
	}

}
