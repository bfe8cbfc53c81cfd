/*
 * Connects the reader's screens to the server API and to local storage through static calls. Each
 * call builds a request path and turns it into a full URL with DataUtil.buildUrl. DataNet fetches
 * and parses the response, and some calls first check a file cache through DataCache or the
 * chapter table through BookChapterDao, then store what they fetch. Chapter text goes through
 * getChapter into getChapterBatch: cached text is served first; missing chapters are sent in one
 * batch POST in speed mode or with no network, and otherwise each chapter's source page is scraped
 * by getSourceChapter using a pattern kept per site. Update checks merge new chapters into the
 * chapter table, rewrite the Book row through BookDaoHelper, and move the download service's end
 * position with resetDownloadEndSequence.
 */
package com.veltazo.reader.data;

import android.content.Context;
import android.text.TextUtils;

import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.bean.ApkBean;
import com.veltazo.reader.bean.AppUpdateInfo;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.BookCover;
import com.veltazo.reader.bean.BookPersonNearby;
import com.veltazo.reader.bean.BookUpdate;
import com.veltazo.reader.bean.Chapter;
import com.veltazo.reader.bean.CommentGroupItem;
import com.veltazo.reader.bean.Feedback;
import com.veltazo.reader.bean.GidTopic;
import com.veltazo.reader.bean.PersonNearbyGroup;
import com.veltazo.reader.bean.PublishResult;
import com.veltazo.reader.bean.PublishTopicBean;
import com.veltazo.reader.bean.Recommend;
import com.veltazo.reader.bean.SearchChapter;
import com.veltazo.reader.bean.SearchResult;
import com.veltazo.reader.bean.Topic;
import com.veltazo.reader.bean.TopicComment;
import com.veltazo.reader.bean.TopicGroup;
import com.veltazo.reader.bean.TopicListBean;
import com.veltazo.reader.bean.TopicPostResult;
import com.veltazo.reader.bean.UploadBook;
import com.veltazo.reader.bean.User;
import com.veltazo.reader.bean.WebTabs;
import com.veltazo.reader.cache.FileCache;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.db.BookChapterDao;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.service.DownloadService;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.DeviceHelper;
import com.veltazo.reader.util.FileUtils;
import com.veltazo.reader.util.HtmlUtil;
import com.veltazo.reader.util.HttpUtils;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.util.SharedPreferencesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and the class keeps no mutable fields of its own; the state it reads and
 * writes lives in ProApplication statics, the databases reached through BookChapterDao and
 * BookDaoHelper, and the cache files.
 */
public class DataService {
    
    static final String TAG = "DataService";
    
    /**
     * Charset passed to URLEncoder.encode for free-text query values such as search words, chapter
     * names, site names and nicknames.
     */
    public static final String DEFAULT_CHARSET_NAME = "utf-8";
    
    /**
     * Returns null without any request when content is null or empty, so callers must handle null
     * as well as a list.
     */
    public static ArrayList<String> getSearchSuggest(String content) throws IOException, JSONException{
        ArrayList<String> words = null;
        if (!TextUtils.isEmpty(content)) {
            String url = DataUtil.buildUrl("/api/bookapp/input_hint.m?word="
                    + URLEncoder.encode(content, DEFAULT_CHARSET_NAME));
            words = DataNet.getSearchSuggest(url);
        }
        return words;
    }
    
    /**
     * uid and cate are inserted into the query as given, unencoded, so they must already be valid
     * query text.
     */
    public static ArrayList<Recommend> getRecommend(String uid, String cate,int start, int size) throws IOException, JSONException{
        String url = DataUtil.buildUrl("/api/bookapp/novel_rec.m?uid="+uid+"&cate="+cate+"&start="+start+"&size="+size);
        return DataNet.getRecommend(url);
    }
    
    /**
     * content must be non-null, because URLEncoder.encode throws on null. The cache file name is
     * derived from the full URL, so each combination of word, type, page, count and sort type gets
     * its own cache file.
     */
    public static SearchResult getSearchResult(String cid, String content, int type, int pageIndex, int pageCount, int sortType) throws IOException, JSONException{
        String path = "/api/bookapp/search.m?word=" + URLEncoder.encode(content, DEFAULT_CHARSET_NAME) + "&type=" + type +"&page_id=" + pageIndex + "&count=" + pageCount + "&sort_type=" + sortType;
        String url = DataUtil.buildUrl(path);
        String fileName = Constants.APP_PATH_CACHE	//存储地址
                + FileCache.cacheKey(url)			//缓存文件名
                + FileCache.CacheType.FIND_DETAIL_LIST.extension;	//缓存文件后缀
        // A null result counts as a cache miss and leads to the network request below.
        SearchResult searchResult = DataCache.getSearchResult(fileName);
        if (searchResult == null) {
            searchResult = DataNet.search(url);
            AppLog.d(TAG, "缓存无效，通过网络获取数据");
            // Only a result whose items list is non-null is serialized, so a failed response is
            // not cached and the next call goes to the network again.
            if (searchResult != null && searchResult.items != null) {
                FileUtils.serialize(fileName, searchResult);
            }
        }
        return searchResult;
    }
    public static boolean publishTopic(String session_id, String title, String content) throws IOException{
    	return false;
    }
    /**
     * The comment text is URL-encoded; session_id and gid go into the query as they are, with uid
     * fixed at -1.
     */
    public static boolean sendComment(String session_id, String comment, int gid) throws IOException{
        String path = "/api/bookapp/add_comment.m?uid=-1&comment=" + URLEncoder.encode(comment, DEFAULT_CHARSET_NAME) + "&gid=" + gid + "&sid=" + session_id;
        String url = DataUtil.buildUrl(path);
        AppLog.d("URL","sendComment gid="+gid);
        return DataNet.sendComment(url);
    }    
    
    /**
     * Local data comes first. If the chapter table for gid already has any rows, they are returned
     * and nid, page_id and page_size are not used; the network is asked only when the table is
     * empty.
     */
    public static ArrayList<Chapter> getChapterList(Context context, int gid, int nid, int page_id, int page_size) throws IOException, JSONException{        
        BookChapterDao dao = new BookChapterDao(context, gid);
        ArrayList<Chapter> chapterList = dao.queryBookChapter();
        if(chapterList == null || chapterList.size() == 0){
            String path = "/api/bookapp/chapter_list.m?gid="+gid + "&nid=" + nid + "&page_id=" + page_id + "&size=" + page_size;
            // A null or empty network result is returned as is and nothing is written.
            chapterList = DataNet.getChapterList(DataUtil.buildUrl(path));
            
            if(chapterList != null && !chapterList.isEmpty()){
                dao.insertBookChapter(chapterList);
                
                // The last element of the fetched list is taken as the newest chapter, and its
                // time, name, sort and gsort become the book's latest-chapter fields.
                Chapter lastChapter = chapterList.get(chapterList.size() - 1);
                Book book = new Book();
                book.gid = gid;
                book.nid = nid;
                // The count is read back from the table after the insert, so it reflects what is
                // stored rather than the size of the page that was fetched.
                book.chapter_count = dao.getCount();
                book.last_updatetime_native = lastChapter.time;
                book.last_chapter_name = lastChapter.chapter_name;
                book.last_sort = lastChapter.sort;
                book.gsort = lastChapter.gsort;
                BookDaoHelper.getInstance(context).updateBook(book);
            }
        }
        
        return chapterList;
    }
    
    /**
     * Asks the server for chapters following the given sort, gsort and chapter_name, then replaces
     * the stored chapters after the reader's position. For a reader at select_seq 40 the call is
     * deleteBookChapters(41), and then the fetched list is inserted. A null or empty result
     * changes nothing and is returned as is.
     */
    public static ArrayList<Chapter> chapter_list_update(Context context, int gid, int nid, int sort, int gsort, int size, String chapter_name, int select_seq) throws IOException, JSONException{
        String path = "/api/bookapp/chapter_list_update.m?gid=" + gid + "&nid=" + nid + "&sort=" + sort + "&gsort=" + gsort + "&chapter_name=" + URLEncoder.encode(chapter_name,DEFAULT_CHARSET_NAME) + "&size=" + size + "&select_seq=" + select_seq;
        String url = DataUtil.buildUrl(path);
        BookDaoHelper mBookDaoHelper = BookDaoHelper.getInstance(context);
        // chapterListUpdate receives gid as well as the URL.
        ArrayList<Chapter> chaperList = DataNet.chapterListUpdate(gid,url);
        if (chaperList != null && !chaperList.isEmpty()) {
            BookChapterDao dao = new BookChapterDao(context, gid);
            //删除当前选择阅读位置之后的所有章节，插入从网络上下载的最新章节
            dao.deleteBookChapters(select_seq + 1);
            dao.insertBookChapter(chaperList);
            // The count comes from the table after the delete and insert, not from the size of the
            // fetched list.
            int chapter_count = dao.getCount();
            int chaperList_size = chaperList.size();        
            Chapter lastChapter = chaperList.get(chaperList_size - 1);
            //更新Book表，对应gid,更新章节数，最后更新时间，最后更新的名字，
            Book book = new Book();
            book.gid = gid;
            book.nid = nid;
            book.chapter_count = chapter_count;
            book.last_sort = lastChapter.sort;
            book.gsort = lastChapter.gsort;
            book.last_updatetime_native = lastChapter.time;
            book.last_chapter_name = lastChapter.chapter_name;
            Book existBook = mBookDaoHelper.getBook(gid);
            // Keeps the reading position of a shelf book inside the new chapter range. For
            // example, 80 chapters and a stored sequence of 95 move the position to 79.
            if (existBook != null && chapter_count < (existBook.sequence + 1)) {
                book.sequence = chapter_count - 1;
            }
            // The Book row is written only after the sequence check above, so a shelf book whose
            // position was clamped is saved with the new position in the same update.
            mBookDaoHelper.updateBook(book);
            
            //更新预下载的数据
            resetDownloadEndSequence(gid, chapter_count);
        }
        return chaperList;
    }

    //下载服务存在时，将预下载的结束位置设为最后一章
    private static void resetDownloadEndSequence(int gid, int chapter_count) {
        // chapter_count - 1 is the last zero-based sequence, so 120 chapters end at sequence 119.
        // When getDownloadService returns null, nothing is changed.
        DownloadService service = ProApplication.getDownloadService();
        if (service != null) {
            service.resetEndSequence(gid, chapter_count - 1);
        }
    }

    /**
     * Packs all books into seven "!@"-joined strings and posts them as form fields. Returns false
     * without a request when uploadBooks is null or empty.
     */
    public static boolean uploadBookTable(ArrayList<UploadBook> uploadBooks)
            throws IOException, JSONException {
        
        boolean ret = false;
        ArrayList<String> items = getUploadBooksParameter(uploadBooks);
        if(items == null || items.isEmpty()){
            return ret;
        }
        
        // These indexes must match the order in which getUploadBooksParameter adds the strings:
        // gid, nid, last_sort, gsort, sequence, chapter_count, flag.
        String gid = items.get(0);
        String nid = items.get(1);
        String last_sort = items.get(2);
        String gsort = items.get(3);
        String sequence = items.get(4);
        String chapter_count = items.get(5);
        String flag = items.get(6);
        
        AppLog.e("gid", gid);
        AppLog.e("nid", nid);
        AppLog.e("last_sort", last_sort);
        AppLog.e("sequence", sequence);
        AppLog.e("chapter_count", chapter_count);
        AppLog.e("flag", flag);
        
        String url = null;
        // Without a phone number the bare path is built with the extra false argument; otherwise
        // the phone number is added to the query.
        if (TextUtils.isEmpty(ProApplication.phoneNO)) {
            url = DataUtil.buildUrl("/api/bookapp/user_bookshelve.m",false);
        } else {
            url = DataUtil.buildUrl("/api/bookapp/user_bookshelve.m?phone="
                    + ProApplication.phoneNO);
        }
        AppLog.e("url", url);

        // The form fields are sent by name, so their order here need not match the order of items.
        ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
        formparams.add(new BasicNameValuePair("gid", gid));
        formparams.add(new BasicNameValuePair("nid", nid));
        formparams.add(new BasicNameValuePair("last_sort", last_sort));
        formparams.add(new BasicNameValuePair("gsort", gsort));
        formparams.add(new BasicNameValuePair("chapter_count", chapter_count));
        formparams.add(new BasicNameValuePair("sequence", sequence));
        formparams.add(new BasicNameValuePair("flag", flag));
        
        ret = DataNet.getUploadBooksResult(url, formparams);
        return ret;
    
    }
    
    
    /**
     * 返回有更新的书籍列表
     * @param books
     * @return
     * @throws Exception
     */
    public static synchronized ArrayList<BookUpdate> getNovelUpdate(Context context, ArrayList<Book> books) throws Exception{
        
        // Because the method is static synchronized, concurrent update checks run one at a time on
        // the DataService class lock, which isExistChapter also takes. It returns null when books
        // is empty or the server returns nothing; otherwise it returns a list, possibly empty, of
        // the updates that added chapters.
        ArrayList<BookUpdate> retList = null ;
        // The seven strings come from getUpdateParameter in the order gid, nid, last_sort, gsort,
        // last_time, chapter_name, bad_nid, each joined with "-".
        ArrayList<String> items = getUpdateParameter(books);
        if(items == null || items.isEmpty()){
            return retList;
        }
        String gid = items.get(0);
        String nid = items.get(1);
        String last_sort = items.get(2);
        String gsort = items.get(3);
        String last_time = items.get(4);
        String chapter_name = items.get(5);
        String bad_nid = items.get(6);
        
        AppLog.d("getNovelUpdate", "gid -- > " + gid.toString());
        AppLog.d("getNovelUpdate", "nid -- > " + nid.toString());
        AppLog.d("getNovelUpdate", "last_sort -- > " + last_sort.toString());
        AppLog.d("getNovelUpdate", "gsort -- > " + gsort.toString());
        AppLog.d("getNovelUpdate", "last_time -- > " + last_time.toString());
        AppLog.d("getNovelUpdate", "chapter_name -- > " + chapter_name.toString());
        AppLog.d("getNovelUpdate", "bad_nid -- > " + bad_nid.toString());
        
        // Only the joined chapter names are URL-encoded before going into the form; the other
        // fields are sent as built.
        chapter_name = URLEncoder.encode(chapter_name,DEFAULT_CHARSET_NAME);
        String url = DataUtil.buildUrl("/api/bookapp/novel_update.m?a=1");
        
        ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
        formparams.add(new BasicNameValuePair("gid", gid));
        formparams.add(new BasicNameValuePair("nid", nid));
        formparams.add(new BasicNameValuePair("last_sort", last_sort));
        formparams.add(new BasicNameValuePair("gsort", gsort)); 
        formparams.add(new BasicNameValuePair("last_time", last_time));
        formparams.add(new BasicNameValuePair("last_chapter_name", chapter_name));
        formparams.add(new BasicNameValuePair("bad_nid", bad_nid));
        ArrayList<BookUpdate> list = DataNet.getNovelUpdate(url,formparams);
        // retList is created before the emptiness check, but an empty server answer still returns
        // null, so callers see null for "nothing returned" and an empty list for "returned, but
        // nothing new".
        retList = new ArrayList<BookUpdate>();
        AppLog.d("getNovelUpdate", "checkUpdate result1====>" + list);
        if (list == null || list.isEmpty()) {
            return null;
        }else{
            Map<Integer, BookUpdate> badnidBookMap = new HashMap<Integer,BookUpdate>();
            BookUpdate tmpBookUpdate = null;
            // Updates without chapters are skipped. isExistChapter also strips chapters already
            // stored from the list in place, so update_count counts only new ones: 5 chapters sent
            // with 2 already stored and the last one new gives 3 inserted and update_count 3.
            for (int i = 0;i<list.size();i++) {
                tmpBookUpdate = list.get(i);
                ArrayList<Chapter> chapterList = tmpBookUpdate.chapterList;
                if (chapterList == null || chapterList.isEmpty()) {
                    continue;
                }
                BookChapterDao dao = new BookChapterDao(context, tmpBookUpdate.gid);
                boolean isExist = isExistChapter(dao,tmpBookUpdate);
                if (!isExist && !chapterList.isEmpty()) {
                    dao.insertBookChapter(chapterList);
                    int chapter_count = dao.getCount();
                    // update_count and last_chapter_name are set on the BookUpdate that is
                    // returned, so callers see the trimmed count and the newest name.
                    tmpBookUpdate.update_count = chapterList.size();
                    tmpBookUpdate.last_chapter_name = chapterList.get(chapterList.size() - 1).chapter_name;
                    //更新Book表，对应gid,更新章节数，最后更新时间，最后更新的名字，
                    Book book = new Book();
                    book.gid = tmpBookUpdate.gid;
                    book.nid = tmpBookUpdate.nid;
                    book.chapter_count = chapter_count;
                    book.last_sort = tmpBookUpdate.last_sort;
                    book.gsort = tmpBookUpdate.gsort;
                    book.last_updatetime_native = tmpBookUpdate.last_time;
                    book.last_chapter_name = tmpBookUpdate.last_chapter_name;
                    // After a successful insert the book gets update_status 1 and an empty
                    // bad_nid; the duplicate path below sets update_status 0 and extends bad_nid
                    // instead.
                    book.update_status = 1;
                    book.bad_nid = "";
                    BookDaoHelper.getInstance(context).updateBook(book);
                    // Only updates that stored new chapters are returned; the ones whose last
                    // chapter was already stored go into badnidBookMap.
                    retList.add(tmpBookUpdate);
                    
                    //更新预下载的数据
                    resetDownloadEndSequence(book.gid, chapter_count);
                } else {
                    //处理换源的极端情况，即下载的章节已存在
                    badnidBookMap.put(tmpBookUpdate.gid, tmpBookUpdate);
                    AppLog.d("getNovelUpdate","isExist--- >"+tmpBookUpdate); 
                }
            } 
            
            // Updates whose last chapter was already stored are matched back to the caller's books
            // by gid. The map holds one update per gid, so if the server sends two updates for the
            // same gid, only the later one is used.
            if (!badnidBookMap.isEmpty()) {
                BookUpdate _tmpBookUpdate = null;
                Book tmpBook = null;
                for (int i = 0; i < books.size(); i++) {
                    tmpBook = books.get(i);
                    _tmpBookUpdate =  badnidBookMap.get(tmpBook.gid);
                    if (_tmpBookUpdate != null) {
                        // The reporting nid is added to the book's comma-separated bad_nid, so
                        // "12" becomes "12,34"; getUpdateParameter sends this list with the next
                        // check.
                        if (TextUtils.isEmpty(tmpBook.bad_nid)) {
                            tmpBook.bad_nid = String.valueOf(_tmpBookUpdate.nid);
                        }else{
                            String pre_bad_nid = tmpBook.bad_nid;
                            tmpBook.bad_nid = pre_bad_nid + "," + String.valueOf(_tmpBookUpdate.nid);
                        }
                        // The caller's Book object is rebuilt from the last stored chapter, so the
                        // changes also reach the objects in the books list passed in.
                        Chapter lastChapter = new BookChapterDao(context, tmpBook.gid).getLastChapter();
                        // Chapter sequences are zero-based here, so a last sequence of 99 gives a
                        // count of 100.
                        tmpBook.chapter_count = lastChapter.sequence + 1;
                        tmpBook.last_sort = lastChapter.sort;
                        tmpBook.gsort = lastChapter.gsort;
                        // A stored time of 0 is replaced with the current time, so this path never
                        // writes a zero update time.
                        if (lastChapter.time == 0) {
                            tmpBook.last_updatetime_native = System.currentTimeMillis();
                        }else{
                            tmpBook.last_updatetime_native = lastChapter.time;
                        }
                        tmpBook.last_chapter_name = lastChapter.chapter_name;
                        tmpBook.update_status = 0;
                      //更新Book表，对应gid,更新章节数，最后更新时间，最后更新的名字，
                        BookDaoHelper.getInstance(context).updateBook(tmpBook);
                        
                        //更新预下载的数据
                        resetDownloadEndSequence(tmpBook.gid, tmpBook.chapter_count);
                    }
                }
            }
            // The log runs only on the non-empty path; the early null return above skips it.
            AppLog.d("getNovelUpdate", "checkUpdate result2====>" + retList);
            return retList;
        }
        
    }
    
    
    private static ArrayList<String> getUploadBooksParameter(ArrayList<UploadBook> uploadBooks){
        
        if(uploadBooks == null || uploadBooks.size() == 0) return null;
        
        ArrayList<String> parameter_array = new ArrayList<String>(7);
        StringBuilder gidBuilder = new StringBuilder();
        StringBuilder nidBuilder = new StringBuilder();
        StringBuilder lastsortBuilder = new StringBuilder();
        StringBuilder gsortBuilder = new StringBuilder();
        StringBuilder sequenceBuilder = new StringBuilder();
        StringBuilder chaptercountBuilder = new StringBuilder();
        StringBuilder flagBuilder = new StringBuilder();
        UploadBook uploadBook = null;
        for(int i = 0,size = uploadBooks.size();i < size;i++){
            uploadBook = uploadBooks.get(i);
            if(uploadBook == null)
                continue;
            gidBuilder.append(uploadBook.gid);
            nidBuilder.append(uploadBook.nid);
            lastsortBuilder.append(uploadBook.last_sort);
            gsortBuilder.append(uploadBook.gsort);
            sequenceBuilder.append(uploadBook.sequence);
            chaptercountBuilder.append(uploadBook.chapter_count);
            flagBuilder.append(uploadBook.flag);
            
            // The separator is decided by index against the full list size, so no "!@" follows the
            // last position in the list.
            if(i < size - 1){
                gidBuilder.append("!@");
                nidBuilder.append("!@");
                lastsortBuilder.append("!@");
                gsortBuilder.append("!@");
                sequenceBuilder.append("!@");
                chaptercountBuilder.append("!@");
                flagBuilder.append("!@");
            }
        }
        parameter_array.add(gidBuilder.toString());
        parameter_array.add(nidBuilder.toString());
        parameter_array.add(lastsortBuilder.toString());
        parameter_array.add(gsortBuilder.toString());
        parameter_array.add(sequenceBuilder.toString());
        parameter_array.add(chaptercountBuilder.toString());
        parameter_array.add(flagBuilder.toString());
        
        return parameter_array;
    }    

    /**
     * Returns null for a null or empty list; otherwise seven strings joined with "-", with gids 5
     * and 9 giving "5-9". bad_nid values keep their commas, so "12,34" stays inside one
     * "-"-separated slot.
     */
    private static ArrayList<String> getUpdateParameter(ArrayList<Book> books){
        
        if(books == null || books.size() == 0) return null;
        
        ArrayList<String> parameter_array = new ArrayList<String>(6);
        StringBuilder gidBuilder = new StringBuilder();
        StringBuilder nidBuilder = new StringBuilder();
        StringBuilder lastsortBuilder = new StringBuilder();
        StringBuilder gsortBuilder = new StringBuilder();
        StringBuilder lasttimeBuilder = new StringBuilder();
        StringBuilder chapternameBuilder = new StringBuilder();
        StringBuilder badnidBuilder = new StringBuilder();
        
        Book book = null;
        for(int i = 0,size = books.size();i < size;i++){
            book = books.get(i);
            gidBuilder.append(book.gid);
            nidBuilder.append(book.nid);
            lastsortBuilder.append(book.last_sort);
            gsortBuilder.append(book.gsort);
            lasttimeBuilder.append(book.last_updatetime_native);
            badnidBuilder.append(book.bad_nid);
            // Hyphens are removed from chapter names so that "-" can act as the separator between
            // books; "Part-1" is sent as "Part1".
            chapternameBuilder.append(book.last_chapter_name.replaceAll("-", ""));
            
            if(i < size - 1){
                gidBuilder.append("-");
                nidBuilder.append("-");
                lastsortBuilder.append("-");
                gsortBuilder.append("-");
                lasttimeBuilder.append("-");
                chapternameBuilder.append("-");
                badnidBuilder.append("-");
            }
        }
        parameter_array.add(gidBuilder.toString());
        parameter_array.add(nidBuilder.toString());
        parameter_array.add(lastsortBuilder.toString());
        parameter_array.add(gsortBuilder.toString());
        parameter_array.add(lasttimeBuilder.toString());
        parameter_array.add(chapternameBuilder.toString());
        parameter_array.add(badnidBuilder.toString());
        
        return parameter_array;
    }
    
    
    /**
     * Precondition: tmpBookUpdate.chapterList is non-empty, which getNovelUpdate checks first. If
     * the last chapter is already stored, it returns true and leaves the list as it is. Otherwise
     * it removes every chapter already in the table from the list and returns false.
     */
    private synchronized static boolean isExistChapter(BookChapterDao dao, BookUpdate tmpBookUpdate){
        
        ArrayList<Chapter> chapterList = tmpBookUpdate.chapterList;
        Chapter lastChapter = chapterList.get(chapterList.size() - 1);
        // A chapter counts as stored when nid, sort, gsort and chapter_name all match a row.
        boolean isExist = dao.getChapterByNidSortName(lastChapter.nid, lastChapter.sort, lastChapter.gsort, lastChapter.chapter_name);
        if (!isExist) {
            //获取服务端返回的更新列表中，是否有跟数据库重复的章节，如果重复，则将重复的项移除
            Chapter tmpChapter = null;
            for (int i = 0;i<chapterList.size();i++) {
                tmpChapter = chapterList.get(i);
                isExist = dao.getChapterByNidSortName(tmpChapter.nid,tmpChapter.sort, tmpChapter.gsort, tmpChapter.chapter_name);
                if (isExist) {
                    // Moving i back after a removal keeps the element that shifted into that slot
                    // from being skipped: for [A, B, C] with B stored, B is removed and the next
                    // check lands on C.
                    chapterList.remove(i);
                    i--;
                }
            }
            isExist = false;
        }else{
            isExist = true;
        }
        return isExist;
    }
    
    
    /**
     * url is a path, not a full URL; the query is added to it before DataUtil.buildUrl, and only
     * chapter_name is encoded.
     */
    public static ArrayList<SearchChapter> searchChapter(String url, int gid, int nid, String chapter_name) throws IOException, JSONException{
        chapter_name = URLEncoder.encode(chapter_name, DEFAULT_CHARSET_NAME);
        String path = url + "?gid=" + gid + "&nid=" + nid + "&chapter_name=" + chapter_name;
        url  = DataUtil.buildUrl(path);
        return DataNet.searchChapter(url);
    }
    
    /**
     * Wraps one chapter as a one-entry map with key gid_sequence, so gid 7 and sequence 3 give
     * "7_3", and reads its result back under the same key. isDownload is false, so cached text is
     * read and returned. The chapter returned may be the object passed in or a replacement fetched
     * for the same key.
     */
    public static Chapter getChapter(Context context, Chapter chapter) throws Exception{
    	
        String key = chapter.gid+"_"+chapter.sequence;
        Map<String, Chapter> map = new HashMap<String, Chapter>();
        map.put(key, chapter);
        
        Chapter onechapter = getChapterBatch(context, map, false).get(key);
        map.clear();
        return onechapter;
    }

    /**
     * chapterMap is filled in place and also returned. Keys are expected to be gid_sequence,
     * because replacement chapters are stored under that form. Cached text is used first; for
     * misses, speed mode collects the chapters into one batch request and the other mode scrapes
     * each source page right away.
     */
    public static Map<String, Chapter> getChapterBatch(Context context, Map<String, Chapter> chapterMap, boolean isDownload) throws Exception{
        long start = System.currentTimeMillis();
        // 无网络时按极速模式处理
        boolean isSpeedMode = ProApplication.isSpeedMode;
        // Only the local flag changes for this call; ProApplication.isSpeedMode itself is not
        // modified.
        if (!ProApplication.isSpeedMode && NetworkUtils.NETWORK_TYPE == -1) {
            isSpeedMode = true;
        }
        StringBuilder gidBuilder = new StringBuilder();
        StringBuilder nidBuilder = new StringBuilder();
        StringBuilder sortBuilder = new StringBuilder();
        StringBuilder gsortBuilder = new StringBuilder();
        StringBuilder chapterNameBuilder = new StringBuilder();
        StringBuilder sequenceBuilder = new StringBuilder();
        for(Map.Entry<String, Chapter> entry: chapterMap.entrySet()) {
            Chapter chapter = entry.getValue();
            if (chapter != null) {
                // 命中缓存
                String content = null;
            	// In download mode the cache is only checked for existence and the text is not
            	// loaded; a marker string stands in for the content.
            	if (isDownload) {
					if (DataCache.isChapterExists(chapter.sequence, chapter.gid)) {
						content = "isChapterExists";
					}
				} else {
					content = DataCache.getChapterFromCache(chapter.sequence,
							chapter.gid);
				}
                
                // Besides empty text, the stored string "null", which this class saves for
                // chapters whose fetch failed, counts as a miss, so those chapters are requested
                // again.
                if (TextUtils.isEmpty(content) || "null".equals(content) || "isChapterExists".equals(content)) {
                	if (isSpeedMode) {
                        // The separator goes before every chapter after the first, so the six
                        // strings stay aligned: gids 7 and 8 give "7!@8", and position n in each
                        // string refers to the same chapter.
                        if(gidBuilder.length() > 0){
                            gidBuilder.append("!@");
                            nidBuilder.append("!@");
                            sortBuilder.append("!@");
                            gsortBuilder.append("!@");
                            sequenceBuilder.append("!@");
                            chapterNameBuilder.append("!@");
                        }
                		gidBuilder.append(chapter.gid);
                        nidBuilder.append(chapter.nid);
                        sortBuilder.append(chapter.sort);
                        gsortBuilder.append(chapter.gsort);
                        sequenceBuilder.append(chapter.sequence);
                        chapterNameBuilder.append(chapter.chapter_name);
                	} else {

                		// 通过非极速模式取正文 
                        Chapter retchapter = getSourceChapter(context, chapter);
                    	// On success the map entry is replaced with the scraped chapter and its
                    	// text is cached; on failure the "null" placeholder is cached for that gid
                    	// and sequence.
                    	if (retchapter != null && !TextUtils.isEmpty(retchapter.content)) {
                    		retchapter.isSuccess = true;
                            entry.setValue(retchapter);
                    		DataCache.saveChapter(retchapter.content, retchapter.sequence, retchapter.gid);
                    	} else {
                            // content为空,也要保存缓存,防止下次还取 
                            DataCache.saveChapter("null", chapter.sequence, chapter.gid);
                    	}
                	}
                } else {
                	// 缓存命中
                    chapter.content = content;
                    chapter.isSuccess = true;
                    
                }
            }
        }
        
        // The batch request is made only when at least one chapter missed the cache in speed mode.
        if (isSpeedMode && gidBuilder.length() > 0) {
            String url = DataUtil.buildUrl("/api/bookapp/batch_chapter.m?a=1");
            
            ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
            formparams.add(new BasicNameValuePair("gid", gidBuilder.toString()));
            formparams.add(new BasicNameValuePair("nid", nidBuilder.toString()));
            formparams.add(new BasicNameValuePair("sort", sortBuilder.toString()));
            formparams.add(new BasicNameValuePair("gsort", gsortBuilder.toString()));
            formparams.add(new BasicNameValuePair("sequence", sequenceBuilder.toString()));
            formparams.add(new BasicNameValuePair("chapter_name", chapterNameBuilder.toString()));
            
            ArrayList<Chapter> retList = DataNet.getChapterBatch(url,formparams);
            // A null or empty batch answer sends every entry of the map through source scraping;
            // otherwise only the returned chapters are merged, and entries the server left out
            // stay as they were.
            if (retList == null || retList.isEmpty()) {
            	appGetSourceChapter(context, chapterMap);
            } else if (retList != null && !retList.isEmpty()) {
            	appGetSourceChapter(context, chapterMap, retList);
			}
            
            // Every chapter in the map is cached afterwards, including cache hits, and empty text
            // is stored as "null".
            for(Map.Entry<String, Chapter> entry: chapterMap.entrySet()) {
            	Chapter chapter = entry.getValue();
            	if (chapter != null) {
	            	String savecontent = chapter.content;
	            	if (TextUtils.isEmpty(savecontent)) {
	            		savecontent = "null";
	                }
	                DataCache.saveChapter(savecontent, chapter.sequence, chapter.gid);
            	}
            }
            
        }
        
        long end = System.currentTimeMillis();
        AppLog.d("chapter", "getChapter time="+(end-start)+" --->chapter="+chapterMap);
        return chapterMap;
    }
    
    /**
     * For each chapter the batch returned: a missing, failed or empty one goes through
     * getSourceChapter, and any chapter with text is marked successful. Successful chapters are
     * put into the map under gid_sequence, replacing the requested entry. Those with flag 1 and
     * text are also written to the chapter table.
     */
    private static void appGetSourceChapter(Context context, Map<String, Chapter> chapterMap, ArrayList<Chapter> ret) throws Exception{
        	
    	for (Chapter retchapter : ret) {
    		// A null batch element is passed on to getSourceChapter, which returns null for it, so
    		// it is skipped below.
    		if (retchapter == null || !retchapter.isSuccess || TextUtils.isEmpty(retchapter.content)) {
    			retchapter = getSourceChapter(context, retchapter);
            }
             
            if (retchapter != null && !TextUtils.isEmpty(retchapter.content)) {
            	retchapter.isSuccess = true;
            }
             
        	if (retchapter != null && retchapter.isSuccess) {

        		String key = retchapter.gid+"_"+retchapter.sequence; 
            	chapterMap.put(key, retchapter);
                
                // Only chapters with flag 1 are written to the chapter table; the text of the
                // others is kept only in the map and the cache.
                if (retchapter.flag == 1 && !TextUtils.isEmpty(retchapter.content)) {
					BookChapterDao dao = new BookChapterDao(context, retchapter.gid);
					dao.updateBookCurrentChapter(retchapter, retchapter.sequence);
				}
             } 
		}
    }
    
    /**
     * Same steps as the overload above, but applied to the requested entries themselves, used when
     * the batch returned nothing. A put under the key already being iterated replaces that entry's
     * value.
     */
    private static void appGetSourceChapter(Context context, Map<String, Chapter> chapterMap) throws Exception{
    	
    	
    	for(Map.Entry<String, Chapter> entry: chapterMap.entrySet()) {
    		
    		Chapter retchapter = entry.getValue();
    		if (retchapter == null || !retchapter.isSuccess || TextUtils.isEmpty(retchapter.content)) {
    			retchapter = getSourceChapter(context, retchapter);
            }
             
            if (retchapter != null && !TextUtils.isEmpty(retchapter.content)) {
            	retchapter.isSuccess = true;
            }
             
        	if (retchapter != null && retchapter.isSuccess) {

        		String key = retchapter.gid+"_"+retchapter.sequence;
            	chapterMap.put(key, retchapter);
                 
                // 如果是当前阅读章节,保存到数据库  
                if (retchapter.flag == 1 && !TextUtils.isEmpty(retchapter.content)) {

					BookChapterDao dao = new BookChapterDao(context, retchapter.gid);
					dao.updateBookCurrentChapter(retchapter, retchapter.sequence);
				}
             }
		}
    }

    public static BookCover getBookCover(int gid) throws IOException, JSONException{
        String url = "/api/bookapp/cover.m?gid=" + gid;
        return DataNet.getBookCover(DataUtil.buildUrl(url));
    }
    
    public static ArrayList<String> getHotWords() throws JSONException, IOException {
        String url = DataUtil.buildUrl("/api/bookapp/hot_word.m?p=1");
        return DataNet.getHotWords(url);
    }
    
    public static boolean sendFeedback(ArrayList<NameValuePair> formparams) throws Exception {
        String url = DataUtil.buildUrl("/api/bookapp/add_feedback.m?app_version=" +DeviceHelper.getAppVersion() + "&os_version=" + DeviceHelper.getOsVersion());
        return DataNet.sendFeedback(url, formparams);
    }

    public static ArrayList<Feedback> getFeedbacks(long time) throws JSONException, IOException {
        String url = DataUtil.buildUrl("/api/bookapp/get_reply.m?time=" + time);
        return DataNet.getFeedbacks(url);
    }
    
    public static CommentGroupItem getCommentList(int gid,int pageNumber,int pageSize) throws IOException, JSONException{
        // cid, version and os are fixed values in the query; only gid and the paging numbers vary.
        String url = "/api/bookapp/novel_community.m?gid="+ gid +"&pageNumber="+ pageNumber +"&pageSize="+pageSize+"&cid=eef_&version=001&os=android";
        return DataNet.getCommentList(DataUtil.buildUrl(url));
    }
    
    public static ArrayList<SearchChapter> getMoreChapter(int gid, int p, int size) throws IOException, JSONException {
    	String url = "/api/bookapp/multi_source.m?gid="+ gid +"&p="+ p +"&size="+size;
    	return DataNet.moreChapter(DataUtil.buildUrl(url));
    }
    
    /**
     * Returns the extraction pattern for a site as a string, which getSourceChapter stores and
     * applies.
     */
    public static String getSitePattern(String site) throws IOException, JSONException {
    	String url = "/api/bookapp/site_pattern.m?site="+ URLEncoder.encode(site, DEFAULT_CHARSET_NAME);
    	return DataNet.getSitePattern(DataUtil.buildUrl(url));
    }
    
    /**
     * Returns null when chapter is null, when curl or site is empty, or when the downloaded page
     * is null or shorter than 50 characters. Otherwise it extracts text with the site pattern,
     * taken from the local table if present and from the network if not. If that text is null or
     * shorter than 50 characters and the pattern came from the table, it fetches a fresh pattern,
     * saves it and extracts again.
     */
    private static Chapter getSourceChapter(Context context, Chapter chapter) throws Exception{
    	if (chapter == null ) {
    		return null;
		}
    	
        BookDaoHelper mBookDaoHelper = BookDaoHelper.getInstance(context);  
        String pattern = "";
        String content = null;
        // Records whether the first pattern came from the network, so the retry below does not
        // request it a second time.
        boolean isGetPatternFromNet = false;
        // 请求正文的链接或站点为空  
        if (TextUtils.isEmpty(chapter.curl) || TextUtils.isEmpty(chapter.site)) {
           	return null;
        }
        // 通过URL取正文内容  
        String source = HtmlUtil.readURL(chapter.curl);
        // 取正文内容为空,返回  
        if (source == null || source.length() < 50) {
           	return null;
        }
        
    	// 取本地正则  
        pattern = mBookDaoHelper.getSitePattern(chapter.site);
        // 本地不存在该站点的正则  
        if (TextUtils.isEmpty(pattern)) {
        	// 通过网络获取正则  
        	pattern = getSitePattern(chapter.site);
        	// When the local table has no pattern, the network pattern is used right away and the
        	// retry below is skipped whatever the result.
        	isGetPatternFromNet = true;
		}

        // 有正则
        if (!TextUtils.isEmpty(pattern)) {
        	// 插入本地数据  
        	mBookDaoHelper.insertSitePattern(chapter.site, pattern);
        	// 替换
        	content = HtmlUtil.replace(source, pattern);
		}

        // 如果替换的内容为空,或长度小于50
        if ((content == null || content.length() < 50) && !isGetPatternFromNet) {
        	// 通过网络获取正则  
        	pattern = getSitePattern(chapter.site);
        	// 更新本地正则  
            if (!TextUtils.isEmpty(pattern)) {
            	// The stored pattern is updated only when the network returned a non-empty one,
            	// but extraction is run again either way.
            	mBookDaoHelper.updateSitePattern(chapter.site, pattern);
            }
            content = HtmlUtil.replace(source, pattern);
    	}

        // The chapter passed in is changed and returned even when extraction gave null or short
        // text, so callers test the content rather than the return value.
        chapter.content = content;
        return chapter;
    }
    
    
    /**
     * Returns null when HttpUtils gives no stream. Otherwise the response is parsed as JSON, and
     * the update fields (forced_update, url, version, update_desc) are read only when success is
     * true.
     */
    public static ApkBean checkUpdate(String ua,String version_code) throws IOException, Exception {
        String url = DataUtil.buildUrl("/api/bookapp/check_version.m?app_version="+version_code);
        AppLog.d("url", "checkUpdate -- > " + url);
        ApkBean apkBean = null;
        InputStream inputStream = HttpUtils.getZIPInputStreamAndThrow(url);
        
        if (inputStream != null) {
        	apkBean = new ApkBean();
        	String result = DataNet.getFromInputStream(inputStream);
			JSONObject jsonResult = new JSONObject(result);
			apkBean.success = jsonResult.getBoolean("success");
			if (apkBean.success) {
				apkBean.force_update = jsonResult.getInt("forced_update");
				apkBean.url = jsonResult.getString("url");
				apkBean.version_num = jsonResult.getString("version");
				apkBean.update_content = jsonResult.getString("update_desc");
			}
			
			// The stream is closed after parsing; on the success path the JSON parsing runs first.
			inputStream.close();
        }
        
        return apkBean;
    }
    
    /**
     * Posts info to a fixed absolute URL instead of one built by DataUtil.buildUrl, and hands the
     * response stream to DataParser.
     */
    public static AppUpdateInfo checkUpateNew(String info) throws IOException, Exception {
        String url = "http://m.baidu.com/api?action=update&from=YOUR_FROM_ID&token=YOUR_TOKEN&type=app&index=3";
        InputStream inputStream = HttpUtils.postBaiduUpdate(url,info);
        return DataParser.parserBaiduUpdateInfo(inputStream);
    }
    
    /**
     * The cache is read first, keyed by the full URL; on a miss the data is fetched and any
     * non-null result is serialized, with no extra check on its contents.
     */
    public static ArrayList<WebTabs> getWebTabsData() throws JSONException, IOException{
        String url = DataUtil.buildUrl("/api/bookapp/show_webview.m",false);
        String fileName = Constants.APP_PATH_CACHE	//存储地址
                + FileCache.cacheKey(url)			//缓存文件名
                + FileCache.CacheType.FIND_LIST.extension;	//缓存文件后缀
        ArrayList<WebTabs> webTabsData =   DataCache.getWebTabsCache(fileName);
        if (webTabsData == null) {
            webTabsData = DataNet.getWebTabsNetData(url);
            AppLog.d(TAG, "缓存无效，通过网络获取数据");
            if (webTabsData != null) {
                FileUtils.serialize(fileName, webTabsData);
            }

        }
        return webTabsData;
    
    }
    
    /**
     * Coordinates, radius and limit are put into the query as Java's default text for double and
     * long values.
     */
    public static PersonNearbyGroup getPersonNearbyData(double longitude,double latitude,long radius,long limit) throws IOException, JSONException{
        String personNearbyUrl = "/api/bookapp/near_reader.m";
        String path = personNearbyUrl + "?lng="+longitude+"&lat="+latitude+"&rd="+radius+"&ln="+limit;
        String url = DataUtil.buildUrl(path);
        return DataNet.getPersonNearby(url);
    }
    
    public static String getMyLocationInfo(double longitude, double latitude) throws IOException, JSONException {
        String path = "/api/bookapp/location.m?lng=" + longitude + "&lat="
                + latitude;
        String url = DataUtil.buildUrl(path);
        return DataNet.getMyLocationInfo(url);
    }
    
    /**
     * The URL is joined directly from DataUtil.NOVEL_HOST, the path and a query with fixed cid,
     * version and os plus ProApplication.versionCode and udid, so DataUtil.buildUrl is not applied
     * here.
     */
    public static ArrayList<BookPersonNearby> getPersonBooks(String udid) throws IOException, JSONException {
        String path = "/api/bookapp/show_ubs.m";
        String param = "?cid=" + "eef_easou_book" + "&version=" + "002"
                + "&os=" + "android" + "&appverion=" + String.valueOf(ProApplication.versionCode) + "&udid=" + udid;
        StringBuilder url = new StringBuilder();
        url.append(DataUtil.NOVEL_HOST)
           .append(path)
           .append(param);
        return DataNet.getPersonBooks(url.toString());
    }
    
    public static boolean registerUser(String content) throws IOException, JSONException {
        // "&msg=" is added directly to the built URL, and content is encoded with the one-argument
        // URLEncoder.encode, which uses the platform default charset rather than
        // DEFAULT_CHARSET_NAME.
        String registerUrl = DataUtil.buildUrl("/api/bookapp/save_reg.m",false);
        StringBuilder builder_url = new StringBuilder();
        builder_url.append(registerUrl)
                   .append("&msg=")
                   .append(URLEncoder.encode(content));
        return DataNet.registerUser(builder_url.toString());
    }

    /**
     * Builds a GET query from the login data and device details. Null or empty values become "",
     * nickname, image_url and apn are URL-encoded, spaces are removed from model, imei, bluetooth,
     * mac and resolution, and openid goes in as given.
     */
    public static User snsLogin(String openid, String nickname, String image_url, int type, int days, String bluetooth) throws IOException, JSONException {
		//编码
		if (TextUtils.isEmpty(image_url)) {
			image_url = "";
		} else {
			// If encoding fails, the stack trace is printed and the raw value is kept and sent
			// unencoded.
			try {
				image_url = URLEncoder.encode(image_url, DEFAULT_CHARSET_NAME);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (TextUtils.isEmpty(nickname)) {
			nickname = "";
		} else {
			try { 
				nickname = URLEncoder.encode(nickname, DEFAULT_CHARSET_NAME);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Each device value comes from DeviceHelper and can be null or empty; the checks below
		// replace those with "".
		String model = DeviceHelper.getPhoneModel();
		String imei = DeviceHelper.getImei();
		String mac = DeviceHelper.getMacAddress();
		String apn = DeviceHelper.getProviderName();
		String resolution = DeviceHelper.getResolution();
		
		if (TextUtils.isEmpty(model)) {
			model = "";
		} else {
			model = model.replaceAll(" ", "");
		}
		if (TextUtils.isEmpty(imei)) {
			imei = "";
		} else {
			imei = imei.replaceAll(" ", "");
		}

		if (TextUtils.isEmpty(bluetooth)) {
			bluetooth = "";
		} else {
			bluetooth = bluetooth.replaceAll(" ", "");
		}
		
		if (TextUtils.isEmpty(mac)) {
			mac = "";
		} else {
			mac = mac.replaceAll(" ", "");
		}
		
		if (TextUtils.isEmpty(apn)) {
			apn = "";
		} else {
			apn = URLEncoder.encode(apn, DEFAULT_CHARSET_NAME);
		}
		
		if (TextUtils.isEmpty(resolution)) {
			resolution = "";
		} else {
			resolution = resolution.replaceAll(" ", "");
		}
		
        String login_path =  "/api/bookapp/login_save.m?";
        String param = "openid="+openid+"&nickname="+nickname+"&image_url="+image_url+"&type="+type+"&days="+days + "&imei=" + imei + "&mac=" + mac + "&bluetooth=" + bluetooth + "&model=" + model + "&apn=" + apn + "&resolution=" + resolution;
        String url = DataUtil.buildUrl(login_path + param);
        return DataNet.snsLogin(url);
    }

	/**
	 * topic_id, start and size go into the query unencoded; the parsing is done by
	 * DataNet.getPostList.
	 */
	public static TopicPostResult getTopicPostList(String topic_id, int start,
			int size) throws IOException, JSONException {
		String path = "/api/bookapp/post_list.m?";
		String param = "topic_id=" + topic_id + "&start=" + start + "&size="
				+ size;
		String url = DataUtil.buildUrl(path + param);
		return DataNet.getPostList(url);
	}
	
	/**
	 * Same paging query as getTopicPostList, keyed by post_id and parsed by DataNet.getReplyList.
	 */
	public static TopicPostResult getTopicReplayList(String post_id, int start, int size) throws IOException, JSONException {
		String path = "/api/bookapp/reply_post_list.m?";
		String param = "post_id=" + post_id + "&start=" + start + "&size="
				+ size;
		String url = DataUtil.buildUrl(path + param);
		return DataNet.getReplyList(url);
	}
	
	public static ArrayList<TopicComment> getUserTopicComments(String session_id,int p,int size) throws IOException, JSONException{
		String path = "/api/bookapp/user_post_list.m?";
		String param = "session_id="+session_id+"&p="+p+"&size="+size;
		String url = DataUtil.buildUrl(path+param);
		return DataNet.getUserTopicComments(url);
	}
	
	/**
	 * spUtils is passed to DataNet.getUserTopics along with the URL.
	 */
	public static ArrayList<Topic> getUserTopics(String session_id,int p,int size,SharedPreferencesUtils spUtils) throws IOException, JSONException{
		String path = "/api/bookapp/user_topic_list.m?";
		String param = "session_id="+session_id+"&p="+p+"&size="+size;
		String url = DataUtil.buildUrl(path+param);
		return DataNet.getUserTopics(url, spUtils);
	}
	
	/**
	 * 通过网络获取话题组数据并缓存
	 * 
	 * @param gids
	 * @param spUtils
	 * @return
	 * @throws Exception
	 */
	public static TopicGroup getTopicGroupNetData(ArrayList<Integer> gids, SharedPreferencesUtils spUtils)
			throws Exception {
		// Always asks the network, sending the gids as one "!@"-joined parameter. A result is
		// serialized only when topicItem is non-null.
		AppLog.d(TAG, "gids size:" + gids.size());
		String url = "/api/bookapp/topic_group_list.m?";
		String builder_gid = getSpliceGid(gids);
		String params = "gid=" + builder_gid;
		url = DataUtil.buildUrl(url + params);
		// The cache name comes from the path without the gid list, so one cache file serves every
		// gid set, and it is the same file getTopicGroupData reads.
		String fileName = Constants.APP_PATH_CACHE // 存储地址
				+ FileCache
						.cacheKey(DataUtil
								.buildUrl("/api/bookapp/topic_group_list.m")) // 缓存文件名
				+ FileCache.CacheType.DEFAULT.extension; // 缓存文件后缀
		TopicGroup topicGroup = DataNet.getTopicGroupNetData(url, spUtils);
		AppLog.d(TAG, "通过网络获取数据");
		if (topicGroup != null && topicGroup.topicItem != null) {
			FileUtils.serialize(fileName, topicGroup);
		}
		return topicGroup;
	}

	/**
	 * Reads only the cache file written by getTopicGroupNetData and makes no network request; the
	 * value returned is whatever DataCache.getTopicGroupItem gives for that file.
	 */
	public static TopicGroup getTopicGroupData(ArrayList<Integer> gids)
			throws Exception {
		AppLog.d(TAG, "gids size:" + gids.size());
		getSpliceGid(gids);

		String url = "/api/bookapp/topic_group_list.m";

		String fileName = Constants.APP_PATH_CACHE // 存储地址
				+ FileCache.cacheKey(DataUtil.buildUrl(url)) // 缓存文件名
				+ FileCache.CacheType.DEFAULT.extension; // 缓存文件后缀
		TopicGroup topicGroup = new TopicGroup();
		topicGroup = DataCache.getTopicGroupItem(fileName);
		AppLog.d(TAG, "通过本地获取数据topicGroup " + topicGroup);
		return topicGroup;
	}

	protected static String getSpliceGid(ArrayList<Integer> gids) {
		StringBuilder builder_gid = new StringBuilder();
		if (gids == null || gids.size() == 0) {
			return builder_gid.toString();
		}

		for (int i = 0; i < gids.size(); ++i) {
			int gid = gids.get(i);
			builder_gid.append(gid);
			if (gids.size() > 1) {
				builder_gid.append("!@");
			}

		}
		AppLog.d(TAG, "old_builder_gid:" + builder_gid.toString());
		// The last '!' and '@' are the final separator, so when the text ends with "!@", deleting
		// from index_end_1 through index_end_2 removes exactly those two characters.
		int index_end_1 = builder_gid.lastIndexOf("!");
		int index_end_2 = builder_gid.lastIndexOf("@");
		if (builder_gid.toString().endsWith("!@")) {
			builder_gid.delete(index_end_1, index_end_2 + 1);
		}

		AppLog.d(TAG, "new_builder_gid:" + builder_gid.toString());
		return builder_gid.toString();
	}
	
	public static TopicListBean getTopicList(Long topic_group_id, int p,int size) throws IOException, JSONException{
		String path = "/api/bookapp/topic_list.m?";
		String param = "topic_group_id="+topic_group_id+"&p="+p+"&size="+size;
		String url = DataUtil.buildUrl(path+param);
		return DataNet.getTopicList(url);
	}
	
	/**
	 * Only the nickname is URL-encoded; session_id goes into the query as given.
	 */
	public static String modifyNickname(String session_id, String nickname) throws IOException, JSONException {
		nickname = URLEncoder.encode(nickname, DEFAULT_CHARSET_NAME);
		String path = "/api/bookapp/modify_nickname.m?";
		String param = "session_id=" + session_id + "&nickname=" + nickname +"";
		String url = DataUtil.buildUrl(path + param);
		return DataNet.modifyNickname(url);
	}
	
	public static boolean checkUserSessionId(String session_id) throws IOException, JSONException {
		String path = "/api/bookapp/check_sid.m?";
		String param = "session_id=" + session_id;
		String url = DataUtil.buildUrl(path + param);
		return DataNet.checkUserSessionId(url);
	}
	
	/**
	 * The logged URL is built only for the log. The real request is a POST to publish_topic.m?a=1
	 * with the topic fields as form parameters, parsed by the same DataNet.publishPost used for
	 * replies.
	 */
	public static PublishResult sendTopic(PublishTopicBean pBean) throws IOException, JSONException{
		String url = "/api/bookapp/publish_topic.m?";
		String url_log = url+"topic_group_id="+pBean.topic_group_id+"&title="+pBean.title+"&content="+pBean.content+"&nickname="+pBean.nickName+"&user_image="+pBean.user_image;
		AppLog.e(TAG, "sendTopic log_url:" + DataUtil.buildUrl(url_log));
		
        url = DataUtil.buildUrl("/api/bookapp/publish_topic.m?a=1");
        
        ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
        // The long topic_group_id is turned into text for the form; the string fields are added as
        // they are in pBean.
        formparams.add(new BasicNameValuePair("topic_group_id", String.valueOf(pBean.topic_group_id)));
        formparams.add(new BasicNameValuePair("session_id", pBean.session_id));
        formparams.add(new BasicNameValuePair("title", pBean.title));
        formparams.add(new BasicNameValuePair("content", pBean.content));
        formparams.add(new BasicNameValuePair("nickname", pBean.nickName));
        formparams.add(new BasicNameValuePair("user_image", pBean.user_image));
        
		return DataNet.publishPost(url,formparams);
	}
	
	/**
	 * Logs a GET-style URL but sends the fields as a form POST to publish_post.m?a=1.
	 * String.valueOf turns a null string argument into the text "null", so a missing nickname is
	 * sent as "null" rather than left out.
	 */
	public static PublishResult publishPost(long topic_group_id, long topic_id, String session_id, String content,String nickname, String user_image) throws IOException, JSONException{
		String url = "/api/bookapp/publish_post.m?";
		String log_url = url+"topic_group_id="+topic_group_id+"&topic_id="+topic_id+ "&content="+content+"&nickname="+nickname+"&user_image="+user_image;
		url = DataUtil.buildUrl("/api/bookapp/publish_post.m?a=1");
		AppLog.e(TAG , "replyTopic:" + DataUtil.buildUrl(log_url));
		
		ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
        formparams.add(new BasicNameValuePair("topic_group_id", String.valueOf(topic_group_id)));
        formparams.add(new BasicNameValuePair("topic_id", String.valueOf(topic_id)));
        formparams.add(new BasicNameValuePair("session_id", String.valueOf(session_id)));
        formparams.add(new BasicNameValuePair("content", String.valueOf(content)));
        formparams.add(new BasicNameValuePair("nickname", String.valueOf(nickname)));
        formparams.add(new BasicNameValuePair("user_image", String.valueOf(user_image)));
        
		return DataNet.publishPost(url, formparams);
	}
	
	/**
	 * Like publishPost with an extra post_id field; the query built for the log is not passed to
	 * DataUtil.buildUrl, and the POST goes to publish_reply_post.m?a=1.
	 */
	public static PublishResult publishReplyPost(long topic_group_id, long topic_id, long post_id, String session_id, String content,String nickname, String user_image) throws IOException, JSONException{
		String url = "/api/bookapp/publish_reply_post.m?";
		url += "topic_group_id="+topic_group_id+"&topic_id="+topic_id+ "&content="+content+"&nickname="+nickname+"&user_image="+user_image;
		AppLog.e(TAG , "replyTopic: " + url);
		url = DataUtil.buildUrl("/api/bookapp/publish_reply_post.m?a=1");
		
		ArrayList<NameValuePair> formparams = new ArrayList<NameValuePair>();
        formparams.add(new BasicNameValuePair("topic_group_id", String.valueOf(topic_group_id)));
        formparams.add(new BasicNameValuePair("topic_id", String.valueOf(topic_id)));
        formparams.add(new BasicNameValuePair("post_id", String.valueOf(post_id)));
        formparams.add(new BasicNameValuePair("session_id", String.valueOf(session_id)));
        formparams.add(new BasicNameValuePair("content", String.valueOf(content)));
        formparams.add(new BasicNameValuePair("nickname", String.valueOf(nickname)));
        formparams.add(new BasicNameValuePair("user_image", String.valueOf(user_image)));
        
		return DataNet.publishPost(url, formparams);
	}

	/**
	 * gid, page number and size go into the query unencoded, and DataNet.getGidTopicList parses
	 * the response.
	 */
	public static GidTopic getGidTopicList(int gid, int pageNum, int size) throws IOException, JSONException{
		String url = "";
		url = "/api/bookapp/gid_topic_list.m?";
		String params = "gid=" + gid + "&p=" + pageNum + "&size=" + size;
		url = DataUtil.buildUrl(url + params);
		return DataNet.getGidTopicList(url);
	}
	
}
