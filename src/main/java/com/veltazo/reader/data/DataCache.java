package com.veltazo.reader.data;

import com.veltazo.reader.bean.SearchResult;
import com.veltazo.reader.bean.TopicGroup;
import com.veltazo.reader.bean.WebTabs;
import com.veltazo.reader.cache.FileCache;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Reads the files that DataService caches: replies written with FileUtils.serialize under
 * Constants.APP_PATH_CACHE, and chapter texts under Constants.APP_PATH_BOOK + gid + "/" +
 * sequence + ".text" (the path BookHelper.isChapterExist checks). A chapter whose fetch failed is
 * stored as the text "null".
 */
class DataCache {

	private static final String TAG = "DataCache";

	/**
	 * The cached search result, or null when there is none or it has expired.
	 */
	static SearchResult getSearchResult(String fileName) {
		return (SearchResult) readFresh(fileName, FileCache.CacheType.FIND_DETAIL_LIST);
	}

	/**
	 * The cached tabs of the find-books pages, or null when there are none or they have expired.
	 */
	@SuppressWarnings("unchecked")
	static ArrayList<WebTabs> getWebTabsCache(String fileName) {
		return (ArrayList<WebTabs>) readFresh(fileName, FileCache.CacheType.FIND_LIST);
	}

	/**
	 * The topic groups last fetched, whatever their age (the local copy shown before the network
	 * answers), or null when there are none.
	 */
	static TopicGroup getTopicGroupItem(String fileName) {
		return (TopicGroup) read(new File(fileName));
	}

	static boolean isChapterExists(int sequence, int gid) {
		return chapterFile(sequence, gid).exists();
	}

	/**
	 * The cached text of the chapter, "null" for a failed fetch, or null when not cached.
	 */
	static String getChapterFromCache(int sequence, int gid) {
		File file = chapterFile(sequence, gid);
		if (!file.exists()) {
			return null;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), Constants.CHARSET);
		} catch (IOException e) {
			AppLog.e(TAG, "getChapterFromCache " + file + ": " + e);
			return null;
		} finally {
			close(in);
		}
	}

	static void saveChapter(String content, int sequence, int gid) {
		File file = chapterFile(sequence, gid);
		file.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(String.valueOf(content).getBytes(Constants.CHARSET));
		} catch (IOException e) {
			AppLog.e(TAG, "saveChapter " + file + ": " + e);
		} finally {
			close(out);
		}
	}

	private static File chapterFile(int sequence, int gid) {
		return new File(Constants.APP_PATH_BOOK + gid + "/" + sequence + ".text");
	}

	private static Object readFresh(String fileName, FileCache.CacheType type) {
		File file = new File(fileName);
		if (FileCache.isExpired(file, type)) {
			return null;
		}
		return read(file);
	}

	private static Object read(File file) {
		if (!file.isFile()) {
			return null;
		}
		ObjectInputStream in = null;
		FileInputStream fileIn = null;
		try {
			fileIn = new FileInputStream(file);
			in = new ObjectInputStream(fileIn);
			return in.readObject();
		} catch (Exception e) {
			AppLog.e(TAG, "read " + file + ": " + e);
			return null;
		} finally {
			close(in);
			close(fileIn);
		}
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
