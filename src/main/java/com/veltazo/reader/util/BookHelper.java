/*
 * Static helpers for a reader's shelf and chapter downloads: opening a book in the reader or on
 * its cover, deleting book records and chapter caches, and building update requests. Cached
 * chapters are files named sort plus ".text" in a per-gid folder under Constants.APP_PATH_BOOK.
 * The chapter a download started from is kept per gid in the "down_index" preferences file.
 * getStartDownIndex, getCacheCount, getDownCount and getInitDownstate chain together to turn that
 * index and the files on disk into a state and a BookTask for addDownBookTask. Download calls use
 * the service stored in ProApplication, which sc fills in after reStartDownloadService binds it;
 * until then they show a toast instead.
 */
package com.veltazo.reader.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import com.veltazo.reader.activity.ActBookCover;
import com.veltazo.reader.activity.ActNovel96;
import com.veltazo.reader.adapter.AdpDownloadManager;
import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.Bookmark;
import com.veltazo.reader.bean.Chapter;
import com.veltazo.reader.bean.UploadBook;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.db.BookChapterDao;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.service.DownloadService;
import com.veltazo.reader.service.bean.BookTask;
import com.veltazo.reader.service.bean.BookUpdateTaskData;
import com.veltazo.reader.service.bean.CallBack;
import com.veltazo.reader.service.bean.UpdateCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class BookHelper {
	static String TAG = "BookHelper";
	public static final int CHAPTER_TYPE_EMPTY = 0;
	public static final int CHAPTER_TYPE_PIC = 1;
	public static final int CHAPTER_TYPE_WORD = 2;
	public static final int CHAPTER_CACHE_COUNT = 5;
	public static final int AUTO_SELECT_CHAPTER = 1;
	private static final String DOWN_INDEX = "down_index";

	public static void goToCoverOrRead(Context ctx, Book book) {
		// A Book holding only the gid and update_status 0 is handed to updateBook to reset that
		// status for this gid.
		Book book2 = new Book();
		book2.gid = book.gid;
		book2.update_status = 0;
		BookDaoHelper.getInstance(ctx).updateBook(book2);

		int chapter_count = 0;
		// The chapter database is opened only if it exists, so chapter_count stays 0 for books
		// never loaded.
		if (EasouUtil.isChapterDBexist(ctx, book.gid)) {
			chapter_count = new BookChapterDao(ctx, book.gid).getCount();
		}
		// The reader opens only for a subscribed book with at least one stored chapter; otherwise
		// the cover page gets gid, nid and the last sort.
		if (chapter_count > 0
				&& BookDaoHelper.getInstance(ctx).isBookSubed(book.gid)) {
			Intent intent = new Intent(ctx, ActNovel96.class);
			Bundle bundle = new Bundle();
			bundle.putInt("sequence", book.sequence);
			bundle.putInt("offset", book.offset);
			bundle.putSerializable("book", book);
			bundle.putSerializable("nid", book.nid);
			intent.putExtras(bundle);
			ctx.startActivity(intent);

		} else {
			Intent intent = new Intent();
			intent.setClass(ctx, ActBookCover.class);
			Bundle bundle = new Bundle();
			bundle.putInt("gid", book.gid);
			bundle.putInt("nid", book.nid);
			bundle.putInt("sort", book.last_sort);
			intent.putExtras(bundle);
			ctx.startActivity(intent);
		}

	}

	public static void reStartDownloadService(Activity context) {
		Intent mIntent = new Intent();
		mIntent.setClass(context, DownloadService.class);
		context.startService(mIntent);
		// startService first keeps the service running beyond the binding; binding through the
		// application context lets sc store the service in ProApplication.
		context.getApplicationContext().bindService(mIntent, sc, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Returns CHAPTER_TYPE_WORD only for a successful chapter whose content is neither empty nor
	 * the text "null"; all else, a null chapter included, is CHAPTER_TYPE_EMPTY.
	 */
	public static int getChapterType(Chapter item) {
		int chapterType = CHAPTER_TYPE_EMPTY;
		if (item != null) {
			if (item.isSuccess && !TextUtils.isEmpty(item.content)
					&& !item.content.equals("null")) {
				chapterType = CHAPTER_TYPE_WORD;
			}
		}
		return chapterType;
	}

	public static void deleteBooksData(Context context,
			ArrayList<Book> deleteBooks) {
		int count = deleteBooks.size();
		BookDaoHelper mBookDaoHelper = BookDaoHelper.getInstance(context);
		for (int i = 0; i < count; i++) {
			Book book = deleteBooks.get(i);
			mBookDaoHelper.deleteBook(book.gid);
			// The chapter database is named by gid, e.g. gid 42 is "book_chapter_42"; chapter
			// files on disk are left alone here.
			context.deleteDatabase("book_chapter_" + book.gid);
		}
	}

	public static ArrayList<UploadBook> getUploadBookFromDB(Context context) {
		ArrayList<UploadBook> list = new ArrayList<UploadBook>();
		ArrayList<Book> searchList = BookDaoHelper.getInstance(context)
				.getBooksList();
		int count = searchList.size();
		for (int i = 0; i < count; i++) {
			UploadBook book = new UploadBook();
			Book temp = searchList.get(i);
			book.gid = temp.gid;
			book.nid = temp.nid;
			book.last_sort = temp.last_sort;
			book.chapter_count = temp.chapter_count;
			book.sequence = temp.sequence;
			list.add(book);
		}
		return list;
	}

	/**
	 * True at the first bookmark whose sequence and offset both equal the arguments; an empty list
	 * gives false.
	 */
	public static boolean isBookMarkExist(ArrayList<Bookmark> bookmarkList,
			int gid, int sequence, int offset) {
		int count = bookmarkList.size();
		if (count != 0) {
			for (int i = 0; i < count; i++) {
				Bookmark bean = bookmarkList.get(i);
				if (bean.sequence == sequence && bean.offset == offset) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isChapterExist(int sort, int gid) {
		// E.g. gid 7 and sort 12 give "7/12.text" under APP_PATH_BOOK.
		String filePath = Constants.APP_PATH_BOOK + gid + "/" + sort + ".text";
		File chapterFile = new File(filePath);
		return (chapterFile != null && chapterFile.exists()) ? true : false;
	}

	/**
	 * Counts cached files whose numeric name lies in [downIndex, chapterCount); a missing folder
	 * gives 0.
	 */
	public static int getCacheCount(int gid, int downIndex, int chapterCount) {
		String cachePath = Constants.APP_PATH_BOOK + gid + "/";
		int count = 0;
		String[] sfiles = new File(cachePath).list();
		if (sfiles != null) {
			for (String fname : sfiles) {
				try {
					// Names without a dot make substring throw and non-numeric names fail
					// parseInt; both are skipped.
					int sort = Integer.parseInt(fname.substring(0,
							fname.lastIndexOf(".")));
					// E.g. files 3.text, 4.text and 9.text, with downIndex 4 and chapterCount 9,
					// count only 4.text, giving 1.
					if (sort >= downIndex && sort < chapterCount) {
						count++;
					}
				} catch (Exception e) {
				}
			}
		}
		return count;
	}

	/**
	 * 读取下载的时候在读取索引
	 * 
	 * @param ctt
	 * @param gid
	 * @return 未记录时返回 -1
	 */
	public static int getStartDownIndex(Context ctt, int gid) {
		SharedPreferences prefer = ctt.getSharedPreferences(DOWN_INDEX,
				Context.MODE_PRIVATE);
		// The key is the gid as a decimal string, e.g. gid 15 is "15".
		return prefer.getInt(gid + "", -1);

	}

	public static void delDownIndex(Context ctt, int gid) {
		SharedPreferences prefer = ctt.getSharedPreferences(DOWN_INDEX,
				Context.MODE_PRIVATE);
		// commit writes synchronously, so a following getStartDownIndex returns -1.
		prefer.edit().remove(gid + "").commit();
	}

	/**
	 * 记录下载开始的索引，负数按 0 保存
	 * 
	 * @param ctt
	 * @param gid
	 * @param fromMark
	 *            未使用
	 * @param downIndex
	 */
	public static void writeDownIndex(Context ctt, int gid, boolean fromMark,
			int downIndex) {

		AppLog.d(TAG, "writeDownIndex -->  downIndex = " + downIndex);
		SharedPreferences prefer = ctt.getSharedPreferences(DOWN_INDEX,
				Context.MODE_PRIVATE);
		if (downIndex < 0) {
			downIndex = 0;
		}
		prefer.edit().putInt(gid + "", downIndex).commit();
	}

	public static void deleteAllChapterCache(int gid) {
		String cachePath = Constants.APP_PATH_BOOK + gid + "/";
		File chapterPath = new File(cachePath);
		// Deletes only the folder's direct files and keeps the folder; a missing folder lists null
		// and nothing happens.
		File[] caches = chapterPath.listFiles();
		if (caches != null) {
			for (int i = 0; i < caches.length; i++) {
				caches[i].delete();
			}
		}
	}

	public static void deleteAllChapterCache(int gid, int start, int end) {
		String cachePath = Constants.APP_PATH_BOOK + gid + "/";
		// Half-open range, e.g. start 2 and end 5 remove 2.text, 3.text and 4.text where present.
		for (int i = start; i < end; i++) {
			File file = new File(cachePath + i + ".text");
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/** 获取封面更新的参数 */
	public static ArrayList<String> getCoverUpdateParameter(Context ctt,
			ArrayList<Book> shelfList) {
		int length = 5;
		ArrayList<String> parameter_array = null;
		// A null or empty shelf returns null, not an empty list.
		if (shelfList != null && shelfList.size() != 0) {
			parameter_array = new ArrayList<String>(length);
			StringBuilder gid = new StringBuilder();
			StringBuilder nid = new StringBuilder();
			StringBuilder last_sort = new StringBuilder();
			StringBuilder last_time = new StringBuilder();
			StringBuilder chapter_name = new StringBuilder();

			int size = shelfList.size();
			for (int i = 0; i < size; i++) {
				Book book = shelfList.get(i);
				// Books with no chapters, or with no last chapter in their database, add nothing
				// to any string.
				if (book.chapter_count > 0) {
					BookChapterDao dao = new BookChapterDao(ctt, book.gid);
					Chapter chapter = dao.getLastChapter();
					if (null == chapter) {
						continue;
					}
					// The separator is chosen by gid alone but added to all five builders, so
					// entry i of each dash-joined string belongs to the same book.
					if (gid.length() > 0) {
						gid.append("-");
						nid.append("-");
						last_sort.append("-");
						last_time.append("-");
						chapter_name.append("-");
					}
					gid.append(book.gid);
					nid.append(chapter.nid);
					last_sort.append(chapter.sort);
					last_time.append(chapter.time);
					chapter_name.append(chapter.chapter_name);
				}
			}
			// Order is gid, nid, last_sort, last_time, chapter_name; e.g. books 10 and 20 with
			// last sorts 5 and 8 give "10-20" and "5-8". If every book is skipped, all five
			// strings are empty.
			parameter_array.add(gid.toString());
			parameter_array.add(nid.toString());
			parameter_array.add(last_sort.toString());
			parameter_array.add(last_time.toString());
			parameter_array.add(chapter_name.toString());
		}
		return parameter_array;
	}

	public static BookUpdateTaskData getBookUpdateTaskData(
			ArrayList<Book> shelfList, UpdateCallBack callBack) {
		BookUpdateTaskData taskData = new BookUpdateTaskData();
		taskData.books = shelfList;
		// Because equality depends only on from, any two tasks built here compare equal.
		taskData.from = BookUpdateTaskData.UpdateTaskFrom.FROM_BOOK_SHELF;
		taskData.mCallBack = callBack;
		return taskData;
	}

	/**
	 * 
	 * @param callBackm
	 * @param fromStart
	 *            是否是从开始缓存
	 * @return
	 */

	public static BookTask getBookTask(Context context, Book book,
			AdpDownloadManager.DownloadState state, CallBack callBackm, boolean fromStart) {
		// The end index is inclusive; e.g. 100 chapters, sequence 30 and fromStart false give 30
		// to 99, and a book with no chapters gets an end of -1.
		int endIndex = book.chapter_count - 1;
		int startindex = 0;
		// 不从头开始时，从当前阅读位置开始
		if (!fromStart && book.sequence > -1) {
			startindex = book.sequence;
		}
		return new BookTask(book, state, startindex, endIndex,
				callBackm);
	}

	public static AdpDownloadManager.DownloadState getInitDownstate(Context context, Book book,
			int downCount) {
		// -1 means no saved index, so NOSTART; a count reaching chapter_count gives FINISH, and
		// anything between gives PAUSEED.
		AdpDownloadManager.DownloadState state = AdpDownloadManager.DownloadState.NOSTART;
		// 第一次下载这本书的
		if (downCount > -1) {
			if (downCount >= book.chapter_count) {
				state = AdpDownloadManager.DownloadState.FINISH;
			} else {
				state = AdpDownloadManager.DownloadState.PAUSEED;
			}
		}
		return state;
	}

	/**
	 * Adds the saved start index to the cached chapters from there on, counting every chapter
	 * before it as done; returns -1 when no index is saved.
	 */
	public static int getDownCount(Context context, Book book) {
		int downCount = -1;
		int startindex = BookHelper.getStartDownIndex(context, book.gid);
		if (startindex > -1) {
			downCount = BookHelper.getCacheCount(book.gid, startindex,
					book.chapter_count);
			// E.g. start 20, with 30 cached files in [20, 50) and 50 chapters, gives 50, which
			// getInitDownstate reports as FINISH.
			downCount = downCount + startindex;
		}
		return downCount;
	}

	public static int getDownCount(Context context, Book book, int startindex) {
		int downCount = -1;
		if (startindex > -1) {
			downCount = BookHelper.getCacheCount(book.gid, startindex,
					book.chapter_count);
			downCount = downCount + startindex;
		}
		return downCount;
	}

	public static void addDownBookTask(Context context, Book book,
			CallBack callBack, boolean fromDownIndex) {
		DownloadService downloadSer = ProApplication.getDownloadService();
		if (downloadSer != null) {
			int startindex = BookHelper.getStartDownIndex(context, book.gid);
			int downCount = BookHelper.getDownCount(context, book, startindex);
			AdpDownloadManager.DownloadState state = BookHelper.getInitDownstate(context, book,
					downCount);
			// fromDownIndex is passed as getBookTask's fromStart flag, so true starts the range at
			// 0 and false at the reading sequence.
			BookTask task = BookHelper.getBookTask(context, book, state,
					callBack, fromDownIndex);
			// A saved index above 0 replaces startSequence; 0 or -1 leaves the task as
			// constructed.
			if (startindex > 0) {
				task.startSequence = startindex;
			}
			downloadSer.addTask(task);
		} else {
			Toast.makeText(context, "启动下载服务失败", Toast.LENGTH_SHORT).show();
		}

	}

	public static void startDownBookTask(Context context, Book book,
			int startIndex) {
		DownloadService downloadSer = ProApplication.getDownloadService();
		if (downloadSer != null) {
			downloadSer.startTask(book.gid, startIndex);
		} else {
			Toast.makeText(context, "启动下载服务失败", Toast.LENGTH_SHORT).show();
		}
	}

	public static void startDownBookTask(Context context, Book book) {
		DownloadService downloadSer = ProApplication.getDownloadService();
		if (downloadSer != null) {
			downloadSer.startTask(book.gid);
		} else {
			Toast.makeText(context, "启动下载服务失败", Toast.LENGTH_SHORT).show();
		}
	}

	public static BookTask getDownBookTask(Context context, int gid) {
		BookTask task = null;
		DownloadService downloadSer = ProApplication.getDownloadService();
		if (downloadSer != null) {
			// Returns null, after the toast, when no service is bound.
			task = downloadSer.getDownBookTask(gid);
		} else {
			Toast.makeText(context, "启动下载服务失败", Toast.LENGTH_SHORT).show();
		}

		return task;
	}

	private static ServiceConnection sc = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a DownloadService.MyBinder; its service becomes the one each
			// download helper here looks up.
			DownloadService downLoadService = ((DownloadService.MyBinder) service)
					.getService();
			ProApplication.setDownloadService(downLoadService);
		}
	};

	/**
	 * 删除章节缓存
	 * 
	 * @param book_id
	 */
	public static boolean removeChapterCacheFile(int book_id) {
		String cachePath = Constants.APP_PATH_BOOK + book_id;
		// E.g. book 42 moves to 42.delete, or to 42.0.delete, 42.1.delete and so on while those
		// names exist.
		String dstPath = Constants.APP_PATH_BOOK + book_id + ".delete";
		boolean deleteFlag = false;
		File chapterPath = new File(cachePath);
		// A missing folder returns false; a successful rename returns true even though the files
		// remain under the new name.
		if (chapterPath != null && chapterPath.exists()) {
			deleteFlag = true;
			File deletePath = new File(dstPath);
			try {
				// Opening the first listed file with FileOutputStream and closing it truncates
				// that file to zero length.
				if (chapterPath.listFiles().length > 0) {
					FileOutputStream deleteFos = new FileOutputStream(
							chapterPath.listFiles()[0]);
					deleteFos.close();
				}
				int i = 0;
				while (deletePath.exists()) {
					deletePath = new File(Constants.APP_PATH_BOOK + book_id
							+ "." + i++ + ".delete");
				}
				// If the rename fails, the files and then the folder are deleted; only a failed
				// folder delete makes the result false, and an IOException leaves it true.
				if (!chapterPath.renameTo(deletePath)) {
					deleteAllChapterCache(book_id);
					if (!chapterPath.delete()) {
						deleteFlag = false;
						AppLog.e(TAG, deletePath + " delete failure");
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				AppLog.e(TAG, deletePath + " delete failure");
			}
		}
		return deleteFlag;
	}

	public static ArrayList<Book> getFileGidBooksFromDB(Context context) {
		final ArrayList<Book> books = new ArrayList<Book>();
		FileViewer fileviewer = new FileViewer(context);
		final BookDaoHelper bookhelper = BookDaoHelper.getInstance(context);
		fileviewer.setFileGidCallback(new FileViewer.FileGidCallback() {

			@Override
			public void getGids(ArrayList<Integer> list) {
				for (Integer gid : list) {
					Book book = bookhelper.getBook(gid);
					if (book != null) {
						AppLog.d(TAG, "isbook " + book.name);
						books.add(book);
					}
				}

			}
		});
		// books is returned right after doCheckGid, holding whatever the callback added by then;
		// gids without a record are skipped.
		fileviewer.doCheckGid();
		return books;
	}

}
