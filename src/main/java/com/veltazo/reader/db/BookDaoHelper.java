/*
 * Keeps one process-wide cache of shelf books, loaded from Dao when the instance is built, and
 * writes book changes to the database before mirroring them in that cache. Each successful insert
 * or update, and each delete, also queues an UploadBook record in ProApplication.uploadBooks;
 * deletes carry flag -1, and some of this work runs on background threads that lock on this
 * helper. Bookmark and site-pattern calls pass straight through to Dao. Public methods are
 * synchronized on the single instance, so cache reads and writes do not interleave.
 */
package com.veltazo.reader.db;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.Bookmark;
import com.veltazo.reader.bean.UploadBook;
import com.veltazo.reader.service.DownloadService;
import com.veltazo.reader.util.BookHelper;
import com.veltazo.reader.util.EasouUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Book的增删改等操作类
 */
public class BookDaoHelper {
	private Dao mDao;
	private Context mContext;
	private static BookDaoHelper mInstance;
	/**
	 * In-memory mirror of the shelf rows, filled once in the constructor and afterwards changed
	 * only next to a successful Dao write.
	 */
	private ArrayList<Book> books;

	private BookDaoHelper(Context context) {
		mContext = context;
		mDao = Dao.getInstance(mContext);
		books = mDao.getBooks();
	}



	/**
	 * Only the first caller's context is kept, for Dao and for toasts; contexts passed on later
	 * calls are ignored.
	 */
	public synchronized static BookDaoHelper getInstance(Context context) {
		if (mInstance == null)
			mInstance = new BookDaoHelper(context);
		return mInstance;
	}

	/**
	 * Adds the record if no equal entry is queued; otherwise schedules a refresh built from the
	 * book's current state.
	 */
	private void addUploadBookTable(UploadBook book) {
		if (ProApplication.uploadBooks.size() == 0) {
			ProApplication.uploadBooks.add(book);
		} else if (!ProApplication.uploadBooks.contains(book)) {
			ProApplication.uploadBooks.add(book);
		} else {
			updateUploadBookTable(book.gid);
		}
	}

	private void updateUploadBookTable(final int gid) {
		// Runs on a new thread and rebuilds the record from getBook(gid), so it sees the cache as
		// it is when the thread runs. Locking BookDaoHelper.this uses the same monitor as the
		// synchronized methods. Remove-then-add replaces an equal entry and moves it to the end of
		// the list.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				UploadBook book = new UploadBook();
				Book mBook = getBook(gid);
				if (mBook != null) {
					book.gid = mBook.gid;
					book.nid = mBook.nid;
					book.chapter_count = mBook.chapter_count;
					book.sequence = mBook.sequence;
					book.last_sort = mBook.last_sort;
					book.gsort = mBook.gsort;
					synchronized (BookDaoHelper.this) {
						if (ProApplication.uploadBooks.contains(book)) {
							ProApplication.uploadBooks.remove(book);
							ProApplication.uploadBooks.add(book);
						} else {
							addUploadBookTable(book);
						}
					}
				}
			}
		}).start();

	}

	/**
	 * Queues a deletion marker with flag -1; remove-then-add replaces any equal queued insert or
	 * update record. It is called from the thread started in deleteBook.
	 */
	private void deleteUploadBookTable(final int gid) {
		UploadBook book = new UploadBook();
		book.gid = gid;
		book.flag = -1;
		synchronized (this) {
			if (ProApplication.uploadBooks.contains(book)) {
				ProApplication.uploadBooks.remove(book);
				ProApplication.uploadBooks.add(book);
			} else {
				ProApplication.uploadBooks.add(book);
			}
		}
	}

	/**
	 * 获得本地单本书
	 * 
	 * @param gid
	 * @return
	 */
	public synchronized Book getBook(int gid) {
		// Looks in the cache first; gids not on the shelf fall back to a database lookup.
		int booksLength = books.size();
		for (int index = 0; index < booksLength; index++) {
			if (books.get(index).gid == gid)
				return books.get(index);
		}
		return mDao.getBook(gid);
	}

	/**
	 * 获得所有的本地书架上的书
	 * 
	 * @return
	 */
	public synchronized ArrayList<Book> getBooksList() {
		// Sorts a copy, so neither the sort nor the caller's changes reorder the cache.
		ArrayList<Book> mbooks = new ArrayList<Book>();
		int size = books.size();
		for (int i = 0; i < size; i++) {
			mbooks.add(books.get(i));
		}
		Collections.sort(mbooks);
		return mbooks;
	}

	/**
	 * 获得所有的我订阅的书
	 * 
	 * @param ifextends
	 * @return
	 */
	public synchronized ArrayList<Book> getBooksList(boolean ifextends) {
		ArrayList<Book> mbooks = new ArrayList<Book>();
		int size = books.size();
		for (int i = 0; i < size; i++) {
			Book book = books.get(i);
			// Only books with sequence above -1 are returned.
			if (book.sequence > -1) {
				mbooks.add(book);
			}

		}
		Collections.sort(mbooks);
		return mbooks;
	}

	/**
	 * 订阅，插入单本书
	 * 
	 * @param book
	 * @return
	 */
	public synchronized boolean insertBook(Book book) {
		// Caps the shelf at 30 books: with 30 already stored, the size check 30 > 29 rejects the
		// insert.
		if (books.size() > 29) {
			Toast.makeText(mContext, "书架已满，请整理书架", Toast.LENGTH_SHORT).show();
			return false;
		} else if (books.contains(book)) {
			Toast.makeText(mContext, "已在书架中", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (TextUtils.isEmpty(book.name) || book.chapter_count == 0) {
			Toast.makeText(mContext, "订阅失败，资源有误", Toast.LENGTH_SHORT).show();
			return false;
		}
		boolean inserted = false;
		// If a chapter database already exists and holds more chapters, the larger count is kept;
		// for example, a reported 120 against 150 stored gives 150.
		if (EasouUtil.isChapterDBexist(mContext, book.gid)) {
			BookChapterDao cDao = new BookChapterDao(mContext, book.gid);
			int dbCount = cDao.getCount();
			if (dbCount > book.chapter_count) {
				book.chapter_count = dbCount;
			}
		}

		// The cache and the upload queue change only after the database insert succeeds.
		if (mDao.insertBook(book)) {
			books.add(book);
			UploadBook ubook = new UploadBook();
			ubook.gid = book.gid;
			ubook.nid = book.nid;
			ubook.last_sort = book.last_sort;
			ubook.gsort = book.gsort;
			ubook.chapter_count = book.chapter_count;
			ubook.sequence = book.sequence;
			addUploadBookTable(ubook);
			inserted = true;
		}

		return inserted;
	}

	/**
	 * 更新单本书
	 * 
	 * @param book
	 * @return
	 */
	public synchronized boolean updateBook(Book book) {
		boolean updateTag = false;
		// The index is captured before the write so the reloaded row returns to the same position.
		// A book missing from the cache gives false even when the database row was updated.
		int index = books.indexOf(book);
		if (mDao.updateBook(book) && index != -1) {
			updateTag = true;
			books.remove(book);
			// Reloads from the database so the cache holds the stored values rather than the
			// caller's object.
			Book db_book = mDao.getBook(book.gid);
			books.add(index, db_book);
			updateUploadBookTable(book.gid);

		}

		return updateTag;

	}
	/**
	 * 清除多本书
	 * 
	 * @param gid
	 * @return
	 */
	public synchronized boolean deleteBook(final Integer... gid) {
		boolean delDbsubTag = false;
		final DownloadService downloadService = ProApplication.getDownloadService();
		// Dao returns the gids it actually deleted, and only those are cleared from the cache.
		final int[] delete_gids = mDao.deleteSubBook(gid);
		for (int i = 0; i < delete_gids.length; i++) {
			// A Book carrying only the gid is the removal key; List.remove matches it through
			// Book.equals.
			Book book = new Book();
			book.gid = delete_gids[i];
			books.remove(book);

		}
		// Upload-queue, download-task and download-index cleanup run off the caller's thread, so
		// the return value does not wait for them.
		new Thread(new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < delete_gids.length; i++) {
					deleteUploadBookTable(delete_gids[i]);
					if (downloadService != null)
						downloadService.dellTask(delete_gids[i]);
					BookHelper.delDownIndex(mContext, delete_gids[i]);
				}

			}
		}).start();
		// True when at least one gid was deleted.
		if (delete_gids.length > 0) {
			delDbsubTag = true;
		}
		return delDbsubTag;
	}

	/**
	 * 判断书是否订阅
	 * 
	 * @param gid
	 * @return
	 */
	public synchronized boolean isBookSubed(int gid) {
		int booksLength = books.size();
		for (int index = 0; index < booksLength; index++) {
			if (books.get(index).gid == gid)
				return true;
		}
		return false;
	}

	/**
	 * 获得订阅个数
	 * 
	 * @return
	 */
	public synchronized int getBooksCount() {
		return books.size();
	}

	 

	
	 
	/**
	 * 获得单本书的所有阅读历史
	 * 
	 * @param gid
	 * @return
	 */
	public synchronized ArrayList<Bookmark> getBookMarks(int gid) {
		return mDao.getBookMarks(gid);
	}
	 
	/**
	 * 重置非法的Nid
	 */
	public synchronized  void resetAllBadNid() {
		 mDao.resetAllBadNid();
		// Clears bad_nid in the cache to match the database reset.
		for (Book book : books) {
			book.bad_nid = "";
		}
		
	}
	/**
	 * 判断阅读历史是否存在
	 * 
	 * @param gid
	 * @param sequence
	 * @param offset
	 * @return
	 */
	public synchronized boolean isBookMarkExist(int gid, int sequence,
			int offset) {

		return mDao.isBookMarkExist(gid, sequence, offset);

	}
	/**
	 * 保存阅读历史
	 * 
	 * @param bookMark
	 */
	public synchronized void insertBookMark(Bookmark bookMark) {
		mDao.insertBookMark(bookMark);

	}

	/**
	 * 删除单本书的所有阅读历史
	 * 
	 * @param gid
	 */
	public synchronized void deleteBookMarkByGid(int gid) {
		mDao.deleteBookMarkByGid(gid);

	}

	/**
	 * 删除单个阅读历史
	 * 
	 * @param gid
	 * @param sequence
	 * @param offset
	 */
	public synchronized void deleteBookMark(int gid, int sequence, int offset) {
		mDao.deleteBookMark(gid, sequence, offset);

	}

	/**
	 * 删除多个阅读历史
	 * 
	 * @param ids
	 */
	public synchronized void deleteBookMark(ArrayList<Integer> ids) {
		mDao.deleteBookMark(ids);

	}
	
	
	
	/**
	 * 获得站点所有规则
	 * 
	 * @param siteName
	 * @return
	 */
	public synchronized String getSitePattern(String siteName) {

		return mDao.getSitePattern(siteName);

	}

	/**
	 * 插入站点规则
	 * 
	 * @param site
	 * @param pattern
	 */
	public synchronized void insertSitePattern(String site, String pattern) {
		mDao.insertSitePattern(site, pattern);

	}
	

	/**
	 * 更新站点规则
	 * 
	 * @param site
	 * @param pattern
	 */
	public synchronized void updateSitePattern(String site, String pattern) {
		mDao.updateSitePattern(site, pattern);

	}
}
