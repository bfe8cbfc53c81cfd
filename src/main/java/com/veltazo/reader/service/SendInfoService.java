/*
 * Uploads the shared queue of bookshelf changes held in ProApplication.uploadBooks. It copies the
 * queue while holding the BookDaoHelper instance's lock, then sends the copy without the lock.
 * Only when the upload returns true does it remove the sent items, so entries added in the
 * meantime stay queued for a later run.
 */
package com.veltazo.reader.service;

import android.app.IntentService;
import android.content.Intent;

import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.bean.UploadBook;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.util.AppLog;

import java.util.ArrayList;

/**
 * android 对 IntentService 的支持
 * 
 * IntentService 可用于长时间的后台执行操作。 IntentService 是Service的子类，是一个异步、
 * 会自动停止的服务。IntentService有利于降低应用程序没有响应的可能性。
 * 
 * IntentService 实现的四个步骤：
 * 1、创建一个工作线程处理传递给onStartCommand()的每个意图 
 * 2、创建一个工作队列发送一个Intent到 onHandleIntent()
 * 3、当完成所有启动请求之后停止这个服务
 * 4、默认实现了onBind()，它会返回空值
 * 实现子类，只需要重写onHandleIntent()和带入默认的构造函数
 * 
 */
public class SendInfoService extends IntentService {
	
	private static String tag = "SendInfoService";

	public SendInfoService() {
		super("PushUserInfoService");
	}

	/**
	 * onHandleIntent 默认实现running在工作线程上执行的内容
	 * 
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		AppLog.i(tag, "SendInfoService 开始执行 -----> ");
		// 上传书架变更队列，服务器收下后才从队列中移除
		BookDaoHelper queueLock = BookDaoHelper.getInstance(this);
		ArrayList<UploadBook> books;
		synchronized (queueLock) {
			books = new ArrayList<UploadBook>(ProApplication.uploadBooks);
		}
		// If the upload throws or returns false, nothing is removed, so the same changes are sent
		// again on the next run.
		try {
			if (DataService.uploadBookTable(books)) {
				synchronized (queueLock) {
					ProApplication.uploadBooks.removeAll(books);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		AppLog.i(tag, "SendInfoService 结束执行 -----> ");
	}

}
