/*
 * Holds a success flag and states, which stays -1 until assigned; each toString call also writes
 * its text to the debug log.
 */
package com.veltazo.reader.bean;

import com.veltazo.reader.util.AppLog;

/** 返回数据 **/
public class BaseStatus 
{
	public boolean success;
	public int states = -1;

	@Override
	public String toString() {
		String string = "success = " + success
				+ " , states = " + states;
		AppLog.d("BaseStatus", "[ " + string + " ]");
		return string;
	}

}
