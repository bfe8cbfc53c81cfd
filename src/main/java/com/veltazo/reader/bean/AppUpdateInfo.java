package com.veltazo.reader.bean;

/** The app store's reply to an update check. */
public class AppUpdateInfo {
	public String statuscode;
	public String mSname;
	public String mDocid;
	public String mSize;
	public String mDownurl;
	public String mIconUrl;
	public String mVercode;
	public String mPackageName;
	public String mVername;
	public String mSignMd5;
	public String mUpdateTime;
	public String mUsersignmd5;
	public String mPackageid;
	public String mChangelog;
	public String mPatchDownUrl;
	public String mPatchSize;
	/** Whether the update can be downloaded as a patch. */
	public boolean isSavingUpdate;
}
