/*
 * onStartCommand runs the self check on the main thread, which queues a FROM_SELF task for the
 * shelf books and schedules itself again. Bound screens call addTask with their own callback.
 * addTask records each task in pending and hands it to a single worker thread. runTask fetches the
 * updates there, frees the pending slot, and posts the outcome to the main thread. Only FROM_SELF
 * results go on to notifyUpdates.
 */
package com.veltazo.reader.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pelretor.book.R;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.BookUpdate;
import com.veltazo.reader.bean.SettingItems;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.receiver.PushClickReceiver;
import com.veltazo.reader.service.bean.BookUpdateResult;
import com.veltazo.reader.service.bean.BookUpdateTaskData;
import com.veltazo.reader.service.bean.UpdateCallBack;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.CheckNovelUpdHelper;
import com.veltazo.reader.util.SettingItemsHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Checks the shelf books for new chapters (DataService.getNovelUpdate, which stores them). Tasks
 * run one after another on a worker thread; a task equal to one still pending is dropped. The
 * result goes to the task's UpdateCallBack on the main thread. The service's own check, run when
 * it is started and then every CHECK_INTERVAL, posts the update notification (within the push
 * settings) whose click goes to PushClickReceiver; the counts pile up in cache_list until then.
 */
public class CheckNovelUpdateService extends Service {
	private static final String TAG = "CheckNovelUpdateService";
	/**
	 * Two hours in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000.
	 */
	private static final long CHECK_INTERVAL = 2 * 60 * 60 * 1000L;
	private static final String CHANNEL_ID = "novel_update";

	/** Updates announced and not yet clicked; cleared by CheckNovelUpdHelper.delLocalNotify. */
	public static ArrayList<CheckNovelUpdHelper.MyBook> cache_list;
	/**
	 * A fixed id makes each new update notification replace the one before.
	 */
	public static int novel_upd_notify_id = 2001;

	/**
	 * Guarded by its own lock: addTask may run on any thread, and the worker removes entries.
	 */
	private final ArrayList<BookUpdateTaskData> pending = new ArrayList<BookUpdateTaskData>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final MyBinder binder = new MyBinder();
	private ExecutorService executor;

	public class MyBinder extends Binder {
		public CheckNovelUpdateService getService() {
			return CheckNovelUpdateService.this;
		}
	}

	private final Runnable selfCheck = new Runnable() {
		@Override
		public void run() {
			ArrayList<Book> books = BookDaoHelper.getInstance(CheckNovelUpdateService.this)
					.getBooksList(true);
			if (!books.isEmpty()) {
				BookUpdateTaskData taskData = new BookUpdateTaskData();
				taskData.books = books;
				taskData.from = BookUpdateTaskData.UpdateTaskFrom.FROM_SELF;
				addTask(taskData);
			}
			// Removing first keeps one scheduled run at most. Two start commands still leave one
			// run, CHECK_INTERVAL after the last.
			mainHandler.removeCallbacks(this);
			mainHandler.postDelayed(this, CHECK_INTERVAL);
		}
	};

	public static void startChkUpdService(Context context) {
		context.startService(new Intent(context, CheckNovelUpdateService.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// One thread, so checks run strictly in the order they were queued.
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		selfCheck.run();
		// START_STICKY has the system recreate the service after it is killed, which runs the self
		// check again.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		// Stops the repeating check; shutdown lets a queued or running task finish but takes no
		// new one.
		mainHandler.removeCallbacks(selfCheck);
		executor.shutdown();
		super.onDestroy();
	}

	public void addTask(final BookUpdateTaskData taskData) {
		synchronized (pending) {
			// An equal task, by BookUpdateTaskData.equals, still pending or running, is dropped
			// without a callback.
			if (pending.contains(taskData)) {
				return;
			}
			pending.add(taskData);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				runTask(taskData);
			}
		});
	}

	private void runTask(final BookUpdateTaskData taskData) {
		final BookUpdateResult result = new BookUpdateResult();
		Exception error = null;
		try {
			result.items = DataService.getNovelUpdate(this, taskData.books);
		} catch (Exception e) {
			AppLog.e(TAG, "update check failed: " + e);
			error = e;
		} finally {
			// Freed in finally, so an equal task can be queued again even after a failed check.
			synchronized (pending) {
				pending.remove(taskData);
			}
		}
		final Exception exception = error;
		// Callbacks and the notification run on the main thread, after the worker is done.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				UpdateCallBack callBack = taskData.mCallBack;
				if (callBack != null) {
					if (exception != null) {
						callBack.onException(exception);
					} else {
						callBack.onSuccess(result);
					}
				}
				// Tasks from screens only get their callback; only the service's own check posts a
				// notification.
				if (exception == null
						&& taskData.from == BookUpdateTaskData.UpdateTaskFrom.FROM_SELF) {
					notifyUpdates(result.items);
				}
			}
		});
	}

	private void notifyUpdates(ArrayList<BookUpdate> items) {
		if (items == null || items.isEmpty()) {
			return;
		}
		SettingItems settings = SettingItemsHelper.getSettingHelper(this).getValues();
		// With push off, or a push window set and now outside it, nothing is posted and cache_list
		// keeps its old value.
		if (!settings.isPush || (settings.isSetPushTime && !inPushTime(settings))) {
			return;
		}
		BookDaoHelper daoHelper = BookDaoHelper.getInstance(this);
		ArrayList<CheckNovelUpdHelper.MyBook> list = new ArrayList<CheckNovelUpdHelper.MyBook>();
		for (BookUpdate item : items) {
			Book book = daoHelper.getBook(item.gid);
			String name = (book == null || book.name == null) ? "" : book.name;
			list.add(new CheckNovelUpdHelper.MyBook(name, item.gid, item.update_count));
		}
		// The combined list replaces cache_list, and the totals below count all of it.
		list = CheckNovelUpdHelper.combain(this, list);
		cache_list = list;

		int chapters = 0;
		for (CheckNovelUpdHelper.MyBook b : list) {
			chapters += b.num;
		}
		CheckNovelUpdHelper.MyBook first = list.get(0);
		String text;
		Intent click = new Intent(this, PushClickReceiver.class);
		click.setAction(PushClickReceiver.action);
		click.putExtra("push_type", 1);
		// With one book, the click carries its gid so the book can be opened. With several books,
		// no gid is sent.
		if (list.size() == 1) {
			text = getString(R.string.notify_msg, first.name, chapters);
			click.putExtra("gid", first.gid);
		} else {
			text = getString(R.string.update_book_count_new, first.name, list.size(), chapters);
		}
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, with its extras
		// replaced, for the single notification id.
		PendingIntent pending = PendingIntent.getBroadcast(this, 0, click,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Channels are needed from Android 8; creating an existing channel again changes nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.notify_title), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(R.drawable.icon).setContentTitle(getString(R.string.notify_title))
				.setContentText(text).setTicker(text).setAutoCancel(true)
				.setContentIntent(pending);
		if (settings.isSoundOpen) {
			builder.setDefaults(Notification.DEFAULT_SOUND);
		}
		nm.notify(novel_upd_notify_id, builder.build());
	}

	/** Whether now lies in the push window; a window past midnight wraps, e.g. 22:00-07:30. */
	private static boolean inPushTime(SettingItems settings) {
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		int start = settings.pushTimeStartH * 60 + settings.pushTimeStartMin;
		int stop = settings.pushTimeStopH * 60 + settings.pushTimeStopMin;
		// Both ends count: 09:00-21:00 is minutes 540 to 1260, so 21:00 is inside and 21:01 is
		// not.
		if (start <= stop) {
			return minute >= start && minute <= stop;
		}
		// For 22:00-07:30, start 1320 > stop 450: 23:10 (1390) passes the first test, 06:00 (360)
		// the second, and noon (720) neither.
		return minute >= start || minute <= stop;
	}
}
