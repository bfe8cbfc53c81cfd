/*
 * Serializable record of eleven public fields, set either directly or through the full
 * constructor, which copies each argument into its field in the order given.
 */
package com.veltazo.reader.bean;

import java.io.Serializable;

public class PushBean implements Serializable 
{

	private static final long serialVersionUID = 6274706897691286567L;

	public int sId;
	public int type;
	public String content;
	public int afterNotice;
	public int optionType;
	public int optionLevel;
	public String optionGID;

	public String optionUrl;
	public Object obj;
	public String optionName;
	public String optionPackageName;
	/**
	 * Delegates with zero for every int, empty strings for all five String fields and null for
	 * obj, so after default construction only obj is null.
	 */
	public PushBean ()
	{
		this(0, 0, "", 0, 0, 0, "", "", null, "", "");
	}

	public PushBean(int mSId, int mType, String mContent, int mAfterNotice,
			int mOptionType, int mOptionLevel, String mOptionGID,
			String mOptionUrl, Object mObj, String mOptionName,
			String mOptionPackageName) 
	{
		this.sId = mSId;
		this.type = mType;
		this.content = mContent;
		this.afterNotice = mAfterNotice;
		this.optionType = mOptionType;
		this.optionLevel = mOptionLevel;
		this.optionGID = mOptionGID;
		this.optionUrl = mOptionUrl;
		this.obj = mObj;
		this.optionName = mOptionName;
		this.optionPackageName = mOptionPackageName;
	}

}
