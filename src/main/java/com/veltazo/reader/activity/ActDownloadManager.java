package com.veltazo.reader.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.veltazo.reader.adapter.AdpDownloadManager;
import com.veltazo.reader.adapter.AdpDownloadManager.DownloadState;
import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.receiver.OffLineDownLoadReceiver;
import com.veltazo.reader.service.DownloadService;
import com.veltazo.reader.service.bean.BookTask;
import com.veltazo.reader.service.bean.NullCallBack;
import com.veltazo.reader.util.BookHelper;
import com.pelretor.book.R;

import java.util.ArrayList;

/**
 * The download manager, opened by the shelf's "cache all" button: every shelf book with its
 * offline download in DownloadService (a book without one shows how much of it is cached). A
 * row's button starts, pauses or continues that book; the title button caches every book, or
 * pauses them all while some download. The rows follow the service's broadcasts.
 */
public class ActDownloadManager extends ActivityFrame implements View.OnClickListener {

	private final ArrayList<BookTask> tasks = new ArrayList<BookTask>();
	private AdpDownloadManager adapter;
	private Button allButton;
	private DownloadService downloadService;

	private final DownloadService.Connection connection = new DownloadService.Connection() {
		@Override
		protected void connected(DownloadService service) {
			downloadService = service;
			refresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			downloadService = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_manager);
		ListView listView = (ListView) findViewById(R.id.download_manager_list);
		listView.setEmptyView(findViewById(R.id.empty_view));
		adapter = new AdpDownloadManager(this, tasks, this);
		listView.setAdapter(adapter);
		allButton = (Button) findViewById(R.id.download_cancelall);
		allButton.setOnClickListener(this);
		findViewById(R.id.iv_back).setOnClickListener(this);

		downloadService = ProApplication.getDownloadService();
		connection.bind(this);
		OffLineDownLoadReceiver.register(this, receiver);
		refresh();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		unbindService(connection);
		super.onDestroy();
	}

	/** One row per shelf book: its task in the service, or its state worked out from the cache. */
	private void refresh() {
		tasks.clear();
		for (Book book : BookDaoHelper.getInstance(this).getBooksList()) {
			BookTask task = downloadService != null ? downloadService.getDownBookTask(book.gid) : null;
			if (task == null) {
				DownloadState state = BookHelper.getInitDownstate(this, book, BookHelper.getDownCount(this, book));
				task = BookHelper.getBookTask(this, book, state, null, true);
			}
			tasks.add(task);
		}
		boolean downloading = downloadService != null && downloadService.isOffLineDowning();
		allButton.setText(downloading ? R.string.download_manager_pause_all : R.string.download_manager_all);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_back) {
			finish();
			return;
		}
		if (downloadService == null) {
			showToastShort("启动下载服务失败");
			return;
		}
		if (v == allButton) {
			boolean downloading = downloadService.isOffLineDowning();
			for (BookTask task : new ArrayList<BookTask>(tasks)) {
				if (downloading) {
					downloadService.pauseTask(task.book.gid);
				} else if (task.state != DownloadState.FINISH) {
					start(task);
				}
			}
		} else {
			BookTask task = (BookTask) v.getTag();
			if (task.state == DownloadState.WAITTING || task.state == DownloadState.DOWNLOADING) {
				downloadService.pauseTask(task.book.gid);
			} else if (task.state != DownloadState.FINISH) {
				start(task);
			}
		}
		refresh();
	}

	/**
	 * A book without a task gets one as the reader does: from its saved start index, or for the
	 * whole book when none was saved.
	 */
	private void start(BookTask task) {
		int gid = task.book.gid;
		if (!downloadService.containTask(gid)) {
			if (BookHelper.getStartDownIndex(this, gid) < 0) {
				BookHelper.writeDownIndex(this, gid, false, 0);
			}
			BookHelper.addDownBookTask(this, task.book, new NullCallBack(), true);
		}
		downloadService.startTask(gid);
	}
}
