package com.veltazo.reader.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.veltazo.reader.adapter.AdpDownloadManager.DownloadState;
import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.bean.Chapter;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.db.BookChapterDao;
import com.veltazo.reader.receiver.OffLineDownLoadReceiver;
import com.veltazo.reader.service.bean.BookTask;
import com.veltazo.reader.service.bean.CallBack;
import com.veltazo.reader.util.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Offline chapter download: one BookTask per book gid. Started tasks run one after another on a
 * single worker thread; each fetches its chapters in batches through DataService.getChapterBatch,
 * which writes them to the chapter cache (APP_PATH_BOOK/gid/sequence.text). Every change of a
 * task is broadcast as OffLineDownLoadReceiver.action (extras gid and state) and the
 * task's CallBack is called on the main thread.
 */
public class DownloadService extends Service {
	private static final String TAG = "DownloadService";
	private static final int BATCH_SIZE = 10;

	private final HashMap<Integer, BookTask> tasks = new HashMap<Integer, BookTask>();
	private final MyBinder binder = new MyBinder();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ExecutorService executor;

	public class MyBinder extends Binder {
		public DownloadService getService() {
			return DownloadService.this;
		}
	}

	/**
	 * A screen's link to this service: bind() starts it, so that it outlives the binding, and binds
	 * it; once bound, the service is handed to ProApplication for the other screens and then to
	 * connected().
	 */
	public static abstract class Connection implements ServiceConnection {

		protected abstract void connected(DownloadService service);

		public void bind(Context context) {
			Intent intent = new Intent(context, DownloadService.class);
			context.startService(intent);
			context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (!(service instanceof MyBinder)) {
				return;
			}
			DownloadService downloadService = ((MyBinder) service).getService();
			ProApplication.setDownloadService(downloadService);
			connected(downloadService);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		executor = Executors.newSingleThreadExecutor();
	}

	@Override
	public void onDestroy() {
		synchronized (this) {
			for (BookTask task : tasks.values()) {
				if (task.state == DownloadState.DOWNLOADING || task.state == DownloadState.WAITTING) {
					task.state = DownloadState.PAUSEED;
				}
			}
		}
		executor.shutdown();
		if (ProApplication.getDownloadService() == this) {
			ProApplication.setDownloadService(null);
		}
		super.onDestroy();
	}

	/** A task for the same book is replaced; a run of the old one stops. */
	public synchronized void addTask(BookTask task) {
		tasks.put(task.book.gid, task);
		notifyChange(task);
	}

	public synchronized boolean containTask(int gid) {
		return tasks.containsKey(gid);
	}

	public synchronized BookTask getDownBookTask(int gid) {
		return tasks.get(gid);
	}

	/** Queues the task; a task already waiting or downloading is left as it is. */
	public synchronized void startTask(int gid) {
		final BookTask task = tasks.get(gid);
		if (task == null || task.state == DownloadState.WAITTING
				|| task.state == DownloadState.DOWNLOADING) {
			return;
		}
		task.state = DownloadState.WAITTING;
		notifyChange(task);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				runTask(task);
			}
		});
	}

	public synchronized void startTask(int gid, int startSequence) {
		BookTask task = tasks.get(gid);
		if (task != null) {
			task.startSequence = startSequence;
			startTask(gid);
		}
	}

	/** A waiting or downloading task stops after the batch it is fetching. */
	public synchronized void pauseTask(int gid) {
		BookTask task = tasks.get(gid);
		if (task != null && (task.state == DownloadState.WAITTING
				|| task.state == DownloadState.DOWNLOADING)) {
			task.state = DownloadState.PAUSEED;
			notifyChange(task);
		}
	}

	/** Stops the task and removes it. */
	public synchronized void cancelTask(int gid) {
		BookTask task = tasks.remove(gid);
		if (task != null) {
			task.state = DownloadState.NOSTART;
			notifyChange(task);
		}
	}

	/** Removes the task of a book that left the shelf. */
	public void dellTask(int gid) {
		cancelTask(gid);
	}

	public synchronized void resetStartSequence(int gid, int startSequence) {
		BookTask task = tasks.get(gid);
		if (task != null) {
			task.startSequence = startSequence;
		}
	}

	/**
	 * After a change of source: a started task stops and is marked REFRESH, to be downloaded again
	 * from its start; with start true it is queued again at once.
	 */
	public synchronized void resetTask(int gid, boolean start) {
		BookTask task = tasks.get(gid);
		if (task != null && task.state != DownloadState.NOSTART) {
			task.state = DownloadState.REFRESH;
			notifyChange(task);
			if (start) {
				startTask(gid);
			}
		}
	}

	/** The chapter list grew or shrank; a finished task has new chapters to fetch. */
	public synchronized void resetEndSequence(int gid, int endSequence) {
		BookTask task = tasks.get(gid);
		if (task != null) {
			if (task.state == DownloadState.FINISH && endSequence > task.endSequence) {
				task.state = DownloadState.PAUSEED;
			}
			task.endSequence = endSequence;
			notifyChange(task);
		}
	}

	/** Whether a task is waiting or downloading. */
	public synchronized boolean isOffLineDowning() {
		for (BookTask task : tasks.values()) {
			if (task.state == DownloadState.WAITTING || task.state == DownloadState.DOWNLOADING) {
				return true;
			}
		}
		return false;
	}

	/** Whether the worker may go on with this task. */
	private synchronized boolean isRunning(BookTask task) {
		return tasks.get(task.book.gid) == task && task.state == DownloadState.DOWNLOADING;
	}

	private void runTask(final BookTask task) {
		final int gid = task.book.gid;
		synchronized (this) {
			if (tasks.get(gid) != task || task.state != DownloadState.WAITTING) {
				return;
			}
			task.state = DownloadState.DOWNLOADING;
		}
		notifyChange(task);
		postCallBack(task, new CallBackCall() {
			public void call(CallBack cb) {
				cb.onTaskStart(gid);
			}
		});
		int sequence = Math.max(task.startSequence, 0);
		boolean failed = false;
		try {
			ArrayList<Chapter> chapters = new BookChapterDao(this, gid).queryBookChapter();
			if (chapters == null || chapters.isEmpty()) {
				DataService.getChapterList(this, gid, task.book.nid, 1, Integer.MAX_VALUE);
				chapters = new BookChapterDao(this, gid).queryBookChapter();
			}
			if (chapters == null || chapters.isEmpty()) {
				throw new IllegalStateException("no chapter list");
			}
			while (isRunning(task) && sequence <= task.endSequence && sequence < chapters.size()) {
				int last = Math.min(Math.min(task.endSequence, chapters.size() - 1),
						sequence + BATCH_SIZE - 1);
				HashMap<String, Chapter> map = new HashMap<String, Chapter>();
				for (int i = sequence; i <= last; i++) {
					if (!isDownloaded(i, gid)) {
						Chapter chapter = chapters.get(i);
						map.put(chapter.gid + "_" + chapter.sequence, chapter);
					}
				}
				if (!map.isEmpty()) {
					DataService.getChapterBatch(this, map, true);
				}
				for (int i = sequence; i <= last; i++) {
					final int sort = chapters.get(i).sort;
					final boolean done = isDownloaded(i, gid);
					failed |= !done;
					postCallBack(task, new CallBackCall() {
						public void call(CallBack cb) {
							if (done) {
								cb.onChapterDownFinish(gid, sort);
							} else {
								cb.onChapterDownFailed(gid, sort);
							}
						}
					});
				}
				sequence = last + 1;
				final int progress = sequence;
				notifyChange(task);
				postCallBack(task, new CallBackCall() {
					public void call(CallBack cb) {
						cb.onProgressUpdate(gid, progress);
					}
				});
			}
		} catch (Exception e) {
			AppLog.e(TAG, "download " + gid + " failed: " + e);
			synchronized (this) {
				if (task.state == DownloadState.DOWNLOADING) {
					task.state = DownloadState.PAUSEED;
				}
			}
			notifyChange(task);
			return;
		}
		DownloadState end = null;
		synchronized (this) {
			if (task.state == DownloadState.DOWNLOADING) {
				// A chapter that could not be fetched leaves the task paused, to be tried again.
				end = task.state = failed ? DownloadState.PAUSEED : DownloadState.FINISH;
			}
		}
		if (end != null) {
			notifyChange(task);
		}
		if (end == DownloadState.FINISH) {
			final boolean allDone = !isOffLineDowning();
			postCallBack(task, new CallBackCall() {
				public void call(CallBack cb) {
					cb.onTaskFinish(gid);
					if (allDone) {
						cb.onOffLineFinish();
					}
				}
			});
		}
	}

	/**
	 * Whether the chapter's cache file holds its text. DataService stores the four characters
	 * "null" for a chapter it could not fetch, and fetched text is longer.
	 */
	private static boolean isDownloaded(int sequence, int gid) {
		File file = new File(Constants.APP_PATH_BOOK + gid + "/" + sequence + ".text");
		return file.exists() && file.length() != "null".length();
	}

	private interface CallBackCall {
		void call(CallBack cb);
	}

	private void postCallBack(BookTask task, final CallBackCall call) {
		final CallBack cb = task.callBack;
		if (cb != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					call.call(cb);
				}
			});
		}
	}

	/** Receivers count the chapters done with BookHelper.getDownCount. */
	private void notifyChange(BookTask task) {
		Intent intent = new Intent(OffLineDownLoadReceiver.action);
		intent.setPackage(getPackageName());
		intent.putExtra("gid", task.book.gid);
		intent.putExtra("state", task.state);
		sendBroadcast(intent);
	}
}
