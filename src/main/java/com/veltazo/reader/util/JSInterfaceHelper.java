/*
 * Bridges a WebView page and native screens in both directions. Pages call the
 * @JavascriptInterface methods, which arrive on the WebView's bridge thread. Each one posts a
 * runnable to a Handler on the main looper; subscribe posts only after its numbers parse. The
 * runnable converts numeric string arguments to ints or longs and calls whichever listener was
 * registered through the matching setter. In the other direction, loadJs runs script in the page,
 * while genJS, getJsonData and genJsonArray turn a Book list into JSON for it, one object per book
 * from genJsonObject.
 */
package com.veltazo.reader.util;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.veltazo.reader.bean.Book;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSInterfaceHelper implements WebViewJsInterface {
    String TAG = "JSInterfaceHelper";
    Context context;
    WebView webView;
    Handler handler;

    /**
     * Each listener field below is read when the posted runnable runs, not when the page calls, so
     * a listener set between those two moments is still used. A null field means the listener call
     * is skipped.
     */
    onEnterAppClick enterApp;// 进入应用
    onAnotherWebClick anotherWeb;// 跳转到另一个url页面
    onSearchClick search;// 执行搜索
    onEnterCover cover; //进入封面页
    onEnterRead read;//进入阅读界面
    onEnterCategory mCategory;//跳转到相应de分类
    onSubscribe subscribe;// 订阅书籍
    onCancelSubscribe cancelSubscribe;// 取消订阅书籍
    onOpenAd ad;// 打开广告
    public JSInterfaceHelper(Context context, WebView webView) {
        super();
        this.context = context;
        this.webView = webView;
        // Bound to the main looper whatever thread builds this object, so every posted runnable,
        // with its WebView access and listener call, runs on the UI thread.
        handler = new Handler(context.getMainLooper());
    }

    public void setOnEnterAppClick(onEnterAppClick enterApp) {
        this.enterApp = enterApp;
    }

    public void setOnAnotherWebClick(onAnotherWebClick another) {
        this.anotherWeb = another;
    }

    public void setOnSearchClick(onSearchClick search) {
        this.search = search;
    }

    public void setOnEnterCover(onEnterCover cover) {
        this.cover = cover;
    }

    public void setOnEnterRead(onEnterRead read) {
        this.read = read;
    }

    public void setOnEnterCategory(onEnterCategory category) {
        this.mCategory = category;
    }

    public void setOnSubscribe(onSubscribe subscribe) {
        this.subscribe = subscribe;
    }

    public void setOnCancelSubscribe(onCancelSubscribe cancelSubscribe) {
        this.cancelSubscribe = cancelSubscribe;
    }

    public void setOnOpenAd(onOpenAd ad) {
        this.ad = ad;
    }

    public void loadJs(final String javascript) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The javascript: prefix makes loadUrl run the text as script in the current page
                // instead of navigating. It is posted because WebView methods must be called on
                // the UI thread.
                String jsc = "javascript:" + javascript;
                AppLog.d(TAG, jsc);
                webView.loadUrl(jsc);
            }
        });
    }


    @Override
    @JavascriptInterface
    public void enterSearch(final String categoryType, final String searchType, final String name) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Arguments map by position: categoryType becomes the listener's key, searchType
                // parsed to int becomes action, and name becomes select.
                if (search != null) search.doSearch(categoryType, Integer.valueOf(searchType), name);
            }
        });
    }

    @Override
    @JavascriptInterface
    public void openWebView(final String url, final String name) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (anotherWeb != null) anotherWeb.doAnotherWeb(url, name);
            }
        });
    }

    @Override
    @JavascriptInterface
    public void enterApp(final String name) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (enterApp != null) enterApp.doEnterApp(name);
            }
        });
    }

    @Override
    @JavascriptInterface
    public void openAd(final String url) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ad != null) ad.doOpenAd(url);
            }
        });
    }

    @Override
    @JavascriptInterface
    public void enterCover(final String gid, final String nid, final String lastSort) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppLog.d(TAG, "enterNovelInfo gid " + gid);
                if (cover != null)
                    cover.doCover(Integer.valueOf(gid), Integer.valueOf(nid), Integer.valueOf(lastSort));
            }
        });
    }

    @Override
    @JavascriptInterface
    public void enterRead(final String gid, final String nid, final String lastSort) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppLog.d(TAG, "enterRead gid " + gid);
                if (read != null)
                    read.doRead(Integer.valueOf(gid), Integer.valueOf(nid), Integer.valueOf(lastSort));
            }
        });
    }

    @Override
    @JavascriptInterface
    public void enterCategory(final String gid, final String nid, final String name, final String lastSort) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppLog.d(TAG, "enterCategory gid " + gid);
                // name passes through unparsed, third in the listener's order, between nid and
                // lastSort; the other three are parsed here on the main thread.
                if (mCategory != null)
                    mCategory.doCategory(Integer.valueOf(gid), Integer.valueOf(nid), name, Integer.valueOf(lastSort));
            }
        });
    }

    @Override
    @JavascriptInterface
    public void subscribe(final String name, final String status,final String gid, final String category, final String author,
                          final String lastSort, final String nid, final String imgUrl, final String lastChapterName, final String lastTime) {
        try {
            // All four numeric strings are parsed before anything is posted, so one bad value, say
            // lastTime "abc", throws NumberFormatException here, is logged below, and the listener
            // is never called. lastTime is parsed as a long, so values beyond the int range still
            // fit.
            final long time = Long.valueOf(lastTime);
            final int gidValue = Integer.valueOf(gid);
            final int sortValue = Integer.valueOf(lastSort);
            final int nidValue = Integer.valueOf(nid);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AppLog.d(TAG, "subscribe gid " + gid);
                    if (subscribe != null)
                        subscribe.doSubscribe(name, status, gidValue, category, author, sortValue, nidValue, imgUrl, lastChapterName, time);
                }
            });
        } catch (NumberFormatException e) {
            AppLog.e(TAG, "NumberFormat Exception"+e);
            e.printStackTrace();
        }

    }

    @Override
    @JavascriptInterface
    public void cancelSubscribe(final String gid) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppLog.d(TAG, "cancelSubscribe gid " + gid);
                if (cancelSubscribe != null) cancelSubscribe.doCancelSubscribe(Integer.valueOf(gid));
            }
        });
    }

    /**
     * Returns a javascript: URL that builds a script element and, for a non-empty list, sets its
     * text to assign the book JSON to a page global userData, then appends it to head. With null
     * nothing is appended; with an empty list the element is appended with no text.
     */
    protected String genJS(ArrayList<Book> booklist) {
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:");
        builder.append("var script = document.createElement('script'); ");
        builder.append("script.type = \"text/javascript\";");
        if (booklist != null) {
            if (booklist != null && booklist.size() > 0)
                // JSON 放在单引号字符串中，需转义反斜杠和单引号
                builder.append("script.text = 'var userData=eval((" + genJsonArray(booklist).replace("\\", "\\\\").replace("'", "\\'") + "))';");
            builder.append("document.getElementsByTagName('head')[0].appendChild(script);");
        }
        AppLog.d(TAG, "genJS " + builder.toString());
        return builder.toString();
    }

    /**
     * Returns the raw JSON array text with no javascript wrapper or escaping, unlike genJS: "[]"
     * for an empty list and an empty string for null.
     */
    public String getJsonData(ArrayList<Book> booklist) {
        String jsonData="";
        if(booklist!=null){
            jsonData = genJsonArray(booklist);
        }else{
            AppLog.d(TAG, "jsonData " + jsonData);
        }
        return jsonData;
    }

    /**
     * A null list and an empty list both give "[]"; a null element becomes an empty object {}
     * because genJsonObject returns one for it.
     */
    protected String genJsonArray(ArrayList<Book> booklist) {
        JSONArray jsonArray = new JSONArray();
        if (booklist != null) {
            for (Book book : booklist) {
                jsonArray.put(genJsonObject(book));
            }
        }
        return jsonArray.toString();
    }

    protected JSONObject genJsonObject(Book book) {
        // These keys are what page script reads, so renaming one changes what the page sees. Any
        // field whose value is null is left out, since org.json put with a null value removes the
        // key.
        JSONObject bookObj = new JSONObject();
        if (book != null) {
            try {
                bookObj.put("bad_nid", book.bad_nid);
                bookObj.put("author", book.author);
                bookObj.put("last_sort", book.last_sort);
                bookObj.put("category", book.category);
                bookObj.put("name", book.name);
                // The page's last_time comes from last_updatetime_native, not from a field of the
                // same name.
                bookObj.put("last_time", book.last_updatetime_native);
                bookObj.put("sequence_time", book.sequence_time);
                bookObj.put("chapter_count", book.chapter_count);
                bookObj.put("update_status", book.update_status);
                bookObj.put("sequence", book.sequence);
                bookObj.put("desc", book.desc);
                bookObj.put("share", book.share);
                bookObj.put("gsort", book.gsort);
                bookObj.put("comments_num", book.comments_num);
                bookObj.put("nid", book.nid);
                bookObj.put("site_count", book.site_count);
                bookObj.put("gid", book.gid);
                bookObj.put("last_chapter_name", book.last_chapter_name);
                bookObj.put("site", book.site);
                bookObj.put("offset", book.offset);
                bookObj.put("img_url", book.img_url);
                bookObj.put("status", book.status);
                // font, book_url and tag are always sent as empty strings.
                bookObj.put("font", "");
                bookObj.put("book_url", "");
                bookObj.put("tag", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return bookObj;
    }

    /**
     * The listener interfaces below receive already parsed values, each called on the main thread
     * from the matching posted runnable.
     */
    public interface onEnterAppClick {
        void doEnterApp(String name);
    }

    public interface onAnotherWebClick {
        void doAnotherWeb(String url,String name);
    }

    public interface onEnterCover {
        void doCover(int gid, int nid, int lastsort);
    }

    public interface onEnterRead {
        void doRead(int gid, int nid, int lastsort);
    }

    public interface onEnterCategory {
        void doCategory(int gid, int nid, String name, int lastSort);
    }

    public interface onSearchClick {
        void doSearch(String key, int action, String select);
    }

    public interface onSubscribe {
        /**
         * lastTime is a long because subscribe parses it with Long.valueOf; the other numeric
         * values are ints.
         */
        void doSubscribe(String name, String status,int gid, String category, String author, int lastSort, int nid,String imgUrl, String lastChapterName,long lastTime);
    }
    public interface onCancelSubscribe {
        void doCancelSubscribe(int gid);
    }
    public interface onOpenAd {
        void doOpenAd(String url);
    }

}
