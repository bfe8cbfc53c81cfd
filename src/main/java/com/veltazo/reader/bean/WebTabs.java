/*
 * Serializable holder whose strings start empty, isSuccess false and total -1 until set.
 */
package com.veltazo.reader.bean;

import java.io.Serializable;

public class WebTabs implements Serializable{
	private static final long serialVersionUID = -8731418370677615991L;
	public String titleLable="";
	 public String web_url="";
	 public boolean isSuccess=false;
	 public int total=-1;
}
