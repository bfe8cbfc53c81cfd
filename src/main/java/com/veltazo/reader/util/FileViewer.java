package com.veltazo.reader.util;

import android.content.Context;

import com.veltazo.reader.constants.Constants;

import java.io.File;
import java.util.ArrayList;

/**
 * Looks through the chapter cache folder (Constants.APP_PATH_BOOK) for the books that have cached
 * chapters: each such book has a folder named by its gid. The scan runs on its own thread and
 * hands the gids to the callback.
 */
public class FileViewer {

	public interface FileGidCallback {
		void getGids(ArrayList<Integer> list);
	}

	private volatile FileGidCallback callback;

	public FileViewer(Context context) {
	}

	public void setFileGidCallback(FileGidCallback callback) {
		this.callback = callback;
	}

	public void doCheckGid() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<Integer> gids = new ArrayList<Integer>();
				File[] files = new File(Constants.APP_PATH_BOOK).listFiles();
				if (files != null) {
					for (File file : files) {
						if (file.isDirectory()) {
							try {
								gids.add(Integer.parseInt(file.getName()));
							} catch (NumberFormatException e) {
								// Folders of removed books end in ".delete" and are skipped.
							}
						}
					}
				}
				FileGidCallback cb = callback;
				if (cb != null) {
					cb.getGids(gids);
				}
			}
		}).start();
	}
}
