/*
 * CallBack whose every method does nothing, for callers that must pass a listener but want no
 * notifications.
 */
package com.veltazo.reader.service.bean;

public class NullCallBack implements CallBack {

	@Override
	public void onTaskStart(int gid) {
	}

	@Override
	public void onTaskFinish(int gid) {
	}

	@Override
	public void onChapterDownFinish(int gid, int sort) {
	}

	@Override
	public void onChapterDownStart(int gid, int sort) {
	}

	@Override
	public void onChapterDownFailed(int gid, int sort) {
	}

	@Override
	public void onProgressUpdate(int gid, int donwChapters) {
	}

	@Override
	public void onOffLineFinish() {
	}

}
