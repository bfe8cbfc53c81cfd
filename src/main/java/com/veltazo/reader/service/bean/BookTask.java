package com.veltazo.reader.service.bean;

import com.veltazo.reader.adapter.AdpDownloadManager;
import com.veltazo.reader.bean.Book;

/**
 * One offline download of a book in DownloadService: the chapters from startSequence to
 * endSequence, both inclusive, go into the chapter cache. The service changes state as the task
 * waits, runs, pauses and finishes, and reports to callBack.
 */
public class BookTask {
	public Book book;
	public volatile AdpDownloadManager.DownloadState state;
	public int startSequence;
	public int endSequence;
	public CallBack callBack;

	public BookTask(Book book, AdpDownloadManager.DownloadState state,
			int startSequence, int endSequence, CallBack callBack) {
		this.book = book;
		this.state = state;
		this.startSequence = startSequence;
		this.endSequence = endSequence;
		this.callBack = callBack;
	}
}
