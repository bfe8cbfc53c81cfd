package com.veltazo.reader.service.bean;

/**
 * Result of a shelf update check; CheckNovelUpdateService calls it on the main thread.
 */
public interface UpdateCallBack {
	public void onSuccess(BookUpdateResult result);

	public void onException(Exception e);
}
