/*
 * Serializable holder of five public fields with a toString that prints all of them; force_update
 * is an int, not a boolean.
 */
package com.veltazo.reader.bean;

import java.io.Serializable;

public class ApkBean implements Serializable{

	private static final long serialVersionUID = -2282441705584324766L;

	public boolean success;
	public String version_num;
	public String url;
	public String update_content;
	public int force_update;

	@Override
	public String toString() {
		return "ApkBean [success=" + success + ", version_num=" + version_num
				+ ", url=" + url + ", update_content=" + update_content
				+ ", force_update=" + force_update + "]";
	}
	
	
}
