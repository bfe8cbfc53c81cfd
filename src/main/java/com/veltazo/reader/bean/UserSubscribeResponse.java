/*
 * url starts as an empty list, so callers can iterate it without a null check.
 */
package com.veltazo.reader.bean;

import java.util.ArrayList;
import java.util.List;

/** 包月返回状态 **/
public class UserSubscribeResponse 
{
	public List<String> url = new ArrayList<String>();
	public boolean success;
}
