package com.veltazo.reader.bean;

/** The values of the settings screen. */
public class SettingItems {
	public boolean isPush;
	public boolean isSetPushTime;
	public boolean isSoundOpen;
	public boolean isSpeed;
	public boolean isVolumeTurnover;
	public boolean isFollowSystemBrightness;
	public boolean isFullWindowRead;
	/** Raw progress 0..235, negative when not set. */
	public int appBrightness;
	public int pushTimeStartH;
	public int pushTimeStartMin;
	public int pushTimeStopH;
	public int pushTimeStopMin;
}
