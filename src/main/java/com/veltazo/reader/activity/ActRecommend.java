/*
 * Hosts three swipeable recommendation pages and a search box in one activity: two web pages
 * (guess-you-like and recent updates) and a native list of nearby readers in between. onCreate
 * starts location, builds the views, prepares the first-run sharing popup and starts both web
 * loads. A location fix triggers the nearby download, whose result is handed to the main-thread
 * handler and appended to the list 20 items at a time as the user scrolls to the end. Web pages
 * call back through a JavaScript bridge to open other screens and to subscribe or unsubscribe
 * books in the local database. The shared isSearch flag switches between search mode and the
 * pager, and is read by the click, focus, back and lifecycle handlers.
 */
package com.veltazo.reader.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.baidu.location.LocationClient;
import com.veltazo.reader.activity.web.ActFindBookDetailWeb;
import com.veltazo.reader.adapter.AdpPersonNearby;
import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.PersonNearby;
import com.veltazo.reader.bean.PersonNearbyGroup;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.data.DataUtil;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.BookHelper;
import com.veltazo.reader.util.CustomWebClient;
import com.veltazo.reader.util.JSInterfaceHelper;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.util.SharedPreferencesUtils;
import com.veltazo.reader.view.LoadingPage;
import com.veltazo.reader.view.RecommendWebView;
import com.veltazo.reader.view.SearchHelper;
import com.veltazo.reader.view.TabPageIndicator;
import com.veltazo.reader.view.VPContainerView;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * @说明 推荐页面
 */
public class ActRecommend extends ActivityFrame implements
        AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener,
        View.OnFocusChangeListener, ProApplication.OnGetLocationListener {

    /**
     * Log tag for every AppLog call in this activity.
     */
    private static final String TAG = "ActRecommend";

    /**
     * Shared client taken from the application; onCreate either starts it or asks it for a fresh
     * fix, and the result arrives through onGetLocation.
     */
    private LocationClient mLocationClient;
    private ProApplication mApplication;
    private SharedPreferences sp;
    private RelativeLayout rl_bg_act_find_book;
    private RelativeLayout rl_search_book;
    private RelativeLayout rl_content;
    private Button btn_left;
    private Button btn_right;
    private Button btn_clear_search;
    private EditText et_find_book;
    private TabPageIndicator indicator;
    private ViewPager vp_find_book;
    private FrameLayout fl_search;

    private PopupWindow mPopupWindow; // 第一次打开该页面弹框，提醒数据
    /**
     * Checkbox inside the popup; the confirm button accepts only when it is checked.
     */
    private CheckBox cb_share_data;
    /**
     * Page views keyed by the INDEX_* constants; read by the pager adapter and by onBackPressed to
     * reach the current web page.
     */
    private SparseArray<View> views;
    /**
     * Indices must match the order of CONTENTS, because the adapter takes titles and page count
     * from that array by position.
     */
    private static final int INDEX_FAV = 0;
    private static final int INDEX_NEARBY = 1;
    private static final int INDEX_UPDATE = 2;

    /**
     * Tab titles in page order; their count is the number of pages the adapter reports.
     */
    private static final String[] CONTENTS = new String[] {"猜你喜欢", "附近的人", "最近更新"};
    private Activity mActivity;

    private RecommendWebView view_fav;
    private RecommendWebView view_update;
    private VPContainerView view_nearby;
    private String URL_FAV; // 推荐页面数据链接[猜你喜欢]
    private String URL_UPDATE; // 推荐页面数据链接[最近更新]
    private BookDaoHelper mBookDaoHelper;
    private boolean isSearch; // 是否处于搜索页面状态
    private SearchHelper mSearchHelper;
    private SharedPreferencesUtils spUtils;

    /**
     * Message codes for mHandler: the nearby data is ready, or its download failed.
     */
    private static final int CODE_GET_NEARBY_DATA = 0;
    private static final int CODE_DATA_ERROR = 10;



    /**
     * Full result of the last nearby fetch; the adapter receives it one page at a time.
     */
    private ArrayList<PersonNearby> personNearbyList;
    private AdpPersonNearby adapterPersonNearby;
    private PersonNearbyGroup personNearbyData;
    private static final int COUNT_PER_PAGE = 20;// 设置每页显示条目数
    /**
     * One-based page counter: loadDataByPage copies indices (currentPage - 1) * 20 up to
     * currentPage * 20 and then increments it.
     */
    private int currentPage = 1; // 设置当前页数码
    /**
     * Set once the last, partial page has been appended, so further scrolls stop paging.
     */
    private boolean loadFinish;
    /**
     * Set before a scroll-triggered page load and cleared when the page is appended, so repeated
     * scroll events don't load twice.
     */
    private boolean isLoading;

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.act_recommend);
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        spUtils = new SharedPreferencesUtils(sp);
        // Both page URLs are built here from the web host plus a path; they must exist before
        // initData calls startLoading.
        URL_FAV = DataUtil.genWebUrl(this, DataUtil.WEBVIEW_HOST + "/v12/guessList.m");
        URL_UPDATE = DataUtil.genWebUrl(this, DataUtil.WEBVIEW_HOST + "/v12/lastList.m");
        mActivity = this;
        view_fav = new RecommendWebView(ActRecommend.this);
        view_update = new RecommendWebView(ActRecommend.this);
        view_nearby = new VPContainerView(ActRecommend.this);

        mApplication = (ProApplication) getApplication();
        // This activity becomes the application's location listener; onDestroy clears it again.
        mApplication.setOnGetLocationListener(this);
        mLocationClient = ProApplication.mLocationClient;
        if (!mLocationClient.isStarted()) {
            mLocationClient.start();
        } else {
            mLocationClient.requestLocation();
        }

        // Order matters: initViews creates the search helper and widgets, the popup needs the
        // layout, and initData uses the web views created above.
        initViews();
        initPopupWindow();
        initData();
    }

    /**
     * Looks up the title bar, search box and pager, and routes their clicks and focus changes to
     * this activity's onClick and onFocusChange.
     */
    private void initViews() {
        this.rl_bg_act_find_book = (RelativeLayout) findViewById(R.id.rl_bg_act_find_book);
        this.rl_search_book = (RelativeLayout) findViewById(R.id.rl_search_book);
        this.rl_content = (RelativeLayout) findViewById(R.id.rl_content);
        this.btn_left = (Button) findViewById(R.id.btn_left);
        this.btn_right = (Button) findViewById(R.id.btn_right);
        this.btn_clear_search = (Button) findViewById(R.id.btn_clear_search);

        et_find_book = (EditText) findViewById(R.id.et_find_book);
        // The field starts without focus, so onFocusChange does not switch into search mode on
        // launch.
        et_find_book.clearFocus();
        indicator = (TabPageIndicator) findViewById(R.id.indicator);
        vp_find_book = (ViewPager) findViewById(R.id.vp_find_book);
        fl_search = (FrameLayout) findViewById(R.id.fl_search);
        mSearchHelper = new SearchHelper(ActRecommend.this, fl_search, et_find_book);

        rl_search_book.setOnClickListener(this);
        et_find_book.setOnClickListener(this);
        et_find_book.setOnFocusChangeListener(this);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        btn_clear_search.setOnClickListener(this);

        // Keeps the clear button and hint list in step with the search text.
        et_find_book.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text is trimmed first, so "  " counts as empty and hides the clear button.
                String text = s.toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    btn_clear_search.setVisibility(View.VISIBLE);
                } else {
                    btn_clear_search.setVisibility(View.GONE);
                }
                // Hints are refreshed only in search mode; hideSearchView also clears the text,
                // which triggers this watcher.
                if (isSearch) {
                    mSearchHelper.showHintList(text);
                }
            }
        });
    }

    /**
     * Full-screen popup that onWindowFocusChanged shows until sharing is confirmed; its confirm
     * and cancel buttons are handled in onClick.
     */
    private void initPopupWindow() {
        View v = View.inflate(this, R.layout.popup_notify, null);
        mPopupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(false);
        cb_share_data = (CheckBox) v.findViewById(R.id.cb_share_data);
        v.findViewById(R.id.bt_confirm).setOnClickListener(this);
        v.findViewById(R.id.bt_cancel).setOnClickListener(this);
    }

    /**
     * Wires both web pages to the JS bridge, registers the three page views, starts both web loads
     * and sets up the empty nearby list before attaching the pager.
     */
    private void initData() {
        mBookDaoHelper = BookDaoHelper.getInstance(ActRecommend.this);
        initJSHelper(view_fav, INDEX_FAV);
        initJSHelper(view_update, INDEX_UPDATE);

        // Capacity 3, one entry per tab.
        views = new SparseArray<View>(3);
        views.put(INDEX_FAV, view_fav);
        views.put(INDEX_NEARBY, view_nearby);
        views.put(INDEX_UPDATE, view_update);

        // Both web pages start loading at once, whichever tab is shown first.
        startLoading(view_fav, URL_FAV);
        startLoading(view_update, URL_UPDATE);

        view_nearby.setOnItemClickListener(this);
        view_nearby.setOnScrollListener(this);

        // The adapter starts empty; loadDataByPage appends to its list later.
        adapterPersonNearby = new AdpPersonNearby(mActivity, new ArrayList<PersonNearby>());
        view_nearby.setData(adapterPersonNearby);

        vp_find_book.setAdapter(new RecommendPagerAdapter());
        indicator.setViewPager(vp_find_book);

        // 设置viewpager默认显示附近的人
        vp_find_book.setCurrentItem(INDEX_NEARBY);
    }

    /**
     * 初始化WebView相应的事件监听函数
     */
    public void initJSHelper(RecommendWebView recommendWebView, final int position) {
        // Creates one bridge per web view and attaches callbacks that page scripts trigger to
        // search, open screens and change subscriptions.
        final WebView webView = recommendWebView.getWebview();

        final JSInterfaceHelper jsHelper = new JSInterfaceHelper(mActivity, webView);

        // 搜索回调接口
        jsHelper.setOnSearchClick(new JSInterfaceHelper.onSearchClick() {

            @Override
            public void doSearch(String categoryType, int searchType, String name) {
                AppLog.d(TAG, "doSearch type  " + searchType + "name " + name);
                String pageName = "";
                if (CONTENTS != null && CONTENTS.length > 0) {
                    // Tab name from the page index, e.g. INDEX_UPDATE (2) gives "最近更新"; the modulo
                    // keeps any index inside the array.
                    pageName = CONTENTS[position % CONTENTS.length];
                }
                AppLog.d(TAG, "pageName " + pageName);
                // Search errors are logged rather than thrown back into the bridge call.
                try {
                    Intent search = new Intent();
                    search.setClass(mActivity, ActSearchResult.class);
                    search.putExtra("page", pageName); // 当前标签
                    search.putExtra("categoryType", categoryType);
                    search.putExtra("type", searchType);
                    search.putExtra("word", name);
                    search.putExtra("isWebSearch", true);
                    startActivity(search);
                    AppLog.i(TAG, "enterSearch success");
                } catch (Exception e) {
                    AppLog.e(TAG, "Search failed");
                    e.printStackTrace();
                }
            }
        });
        // 进入附近的人详情界面
        jsHelper.setOnEnterAppClick(new JSInterfaceHelper.onEnterAppClick() {

            @Override
            public void doEnterApp(String name) {
                // The name argument is not passed on; the nearby-people screen opens with no
                // extras.
                try {
                    Intent app = new Intent();
                    app.setClass(mActivity, ActPersonNearby.class);
                    startActivity(app);
                } catch (Exception e) {
                    AppLog.e(TAG, "enterApp failed");
                    e.printStackTrace();
                }
            }
        });
        // 广告图的打开方式
        jsHelper.setOnOpenAd(new JSInterfaceHelper.onOpenAd() {

            @Override
            public void doOpenAd(String url) {
                AppLog.d(TAG, "doOpenAd url " + url);
                // Only ActivityNotFoundException is caught here, for the case where no installed
                // app handles the VIEW intent for this URL.
                try {
                    Intent i = new Intent();
                    i.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(url);
                    i.setData(content_url);
                    mActivity.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    AppLog.e(TAG, "doOpenAd error " + e);
                }
            }
        });
        // 新开页面视图的打开方式
        jsHelper.setOnAnotherWebClick(new JSInterfaceHelper.onAnotherWebClick() {

            @Override
            public void doAnotherWeb(String url, String name) {
                try {
                    Intent web = new Intent();
                    // The explicit class is what selects the target; the action string travels
                    // with the intent.
                    web.setAction("com.easou.book.openwebview");
                    web.setClass(mActivity, ActFindBookDetailWeb.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("web_url", url);
                    bundle.putString("title_name", name);
                    web.putExtras(bundle);
                    startActivity(web);
                    AppLog.i(TAG, "enterAnotherWeb success");
                } catch (Exception e) {
                    AppLog.e(TAG, "enterAnotherWeb failed");
                    e.printStackTrace();
                }
            }
        });
        // 进入封面页
        jsHelper.setOnEnterCover(new JSInterfaceHelper.onEnterCover() {

            @Override
            public void doCover(int gid, int nid, int lastSort) {
                // A stored book with sequence other than -1 opens as it is; otherwise a minimal
                // book holding only gid, nid and last_sort is used.
                Book book = mBookDaoHelper.getBook(gid);
                Book b = genCoverBook(gid, nid, lastSort);
                if (book != null && book.sequence != -1) {
                    BookHelper.goToCoverOrRead(ActRecommend.this.mActivity, book);
                } else {
                    BookHelper.goToCoverOrRead(ActRecommend.this.mActivity, b);
                }
            }
        });
        // 进入阅读器
        jsHelper.setOnEnterRead(new JSInterfaceHelper.onEnterRead() {
            @Override
            public void doRead(int gid, int nid, int lastSort) {
                // Same choice as doCover: a stored book with sequence other than -1 wins over the
                // minimal one built from the arguments.
                Book book = mBookDaoHelper.getBook(gid);
                Book b = genCoverBook(gid, nid, lastSort);
                if (book != null && book.sequence != -1) {
                    BookHelper.goToCoverOrRead(ActRecommend.this.mActivity, book);
                } else {
                    BookHelper.goToCoverOrRead(ActRecommend.this.mActivity, b);
                }
            }

        });
        // 进入目录
        jsHelper.setOnEnterCategory(new JSInterfaceHelper.onEnterCategory() {

            @Override
            public void doCategory(int gid, int nid, String name, int lastSort) {
                try {
                    Intent intent = new Intent(ActRecommend.this.mActivity, ActCatalogList96.class);
                    Bundle bundle = new Bundle();
                    // The catalog book carries lastSort as its chapter count, and the sequence is
                    // one less, e.g. lastSort 5 gives sequence 4.
                    bundle.putSerializable("cover", genCategoryBook(gid, nid, name, lastSort));
                    // sequence为当前章节的序列
                    bundle.putInt("sequence", lastSort - 1);
                    bundle.putBoolean("is_last_chapter", false);
                    bundle.putBoolean("fromCover", true);
                    bundle.putInt("nid", nid);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } catch (Exception e) {
                    AppLog.e(TAG, "EnterCategory failed");
                    e.printStackTrace();
                }
            }
        });
        // 订阅书籍
        jsHelper.setOnSubscribe(new JSInterfaceHelper.onSubscribe() {

            @Override
            public void doSubscribe(String name, String status, int gid, String category,
                    String author, int chapterCount, int nid, String imgUrl, String lastChapterName,
                    long lastTime) {
                // Inserts only when the book is not yet subscribed; on a successful insert the
                // page is told by running e.g. "subscribeOk(123);". A duplicate request does
                // nothing.
                boolean isBookSubed = mBookDaoHelper.isBookSubed(gid);
                Book b = genSubscribeBook(name, status, gid, category, author, chapterCount, nid,
                        imgUrl, lastChapterName, lastTime);
                if (!isBookSubed) {
                    boolean succeed = mBookDaoHelper.insertBook(b);
                    if (succeed) {
                        jsHelper.loadJs("subscribeOk(" + gid + ");");
                    }
                }
            }
        });
        // 取消订阅
        jsHelper.setOnCancelSubscribe(new JSInterfaceHelper.onCancelSubscribe() {

            @Override
            public void doCancelSubscribe(int gid) {
                // Deletes and then notifies the page with cancelSubscribeOk(gid) only if the book
                // is subscribed; otherwise nothing happens.
                boolean isBookSubed = mBookDaoHelper.isBookSubed(gid);
                if (isBookSubed) {
                    mBookDaoHelper.deleteBook(gid);
                    jsHelper.loadJs("cancelSubscribeOk(" + gid + ");");
                }
            }
        });
        // Page scripts reach the handlers above through the name J_search; each web view gets its
        // own helper.
        webView.addJavascriptInterface(jsHelper, "J_search");
    }

    /**
     * Clears the web client state, sets the URL and re-registers the callbacks; used both for the
     * first load and for reload.
     */
    private void startLoading(RecommendWebView view, String url) {
        view.getCustomWebClient().doClear();
        view.setUrl(url);
        setWebViewCallback(view);
    }

    @Override
    public void onGetLocation(double lon, double lat, String address) {
        double longtitude = lon;
        double latitude = lat;
        // Only positive longitude and latitude start a download, so a 0,0 fix is ignored; the
        // radius 10000 and maximum count 100 are passed straight to the data service.
        if (longtitude > 0 && latitude > 0) {
            downLoadNearbyData(longtitude, latitude, 10000, 100);
        }
    }

    private void downLoadNearbyData(final double longtitude, final double latitude,
            final long distance, final long maxCount) {
        // The loading page runs this callable; it stores the result in personNearbyData and posts
        // a message so the list is updated through mHandler.
        this.view_nearby.getLoadingPage().loading(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                personNearbyData = DataService.getPersonNearbyData(longtitude, latitude, distance,
                        maxCount);
                mHandler.obtainMessage(CODE_GET_NEARBY_DATA).sendToTarget();
                return null;
            }
        });
        // On failure the loading page runs this action, which posts the nearby view to mHandler as
        // the message object.
        this.view_nearby.getLoadingPage().setErrorAction(new Runnable() {
            @Override
            public void run() {
                mHandler.obtainMessage(CODE_DATA_ERROR, view_nearby).sendToTarget();
            }
        });
    }

    /**
     * Created in a field initializer while the activity is being built on the main thread, so it
     * handles messages on the main looper where the views live.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(final android.os.Message msg) {
            switch (msg.what) {
                case CODE_GET_NEARBY_DATA:
                    handleDataResult();
                    break;
                case CODE_DATA_ERROR:
                    VPContainerView obj = (VPContainerView) msg.obj;
                    if (NetworkUtils.NETWORK_TYPE != -1) {
                        HashMap<String, String> errorMapData = new HashMap<String, String>();
                        errorMapData.put("activity", "ActRecommend");
                    }
                    break;

                default:
                    break;
            }

        }

    };

    /**
     * A missing or unsuccessful result returns quietly and leaves the list as it was.
     */
    protected void handleDataResult() {
        if (view_nearby == null)
            return;

        if (personNearbyData == null || !personNearbyData.isSuccess) {
            return;
        }
        // Each successful fetch replaces the source list, but currentPage and loadFinish keep
        // their values.
        personNearbyList = personNearbyData.personNearbyList;
        loadDataByPage();
    }

    /**
     * Example with 45 items: page 1 copies 0–19, page 2 copies 20–39, and on page 3, since 45 is
     * not more than 60, it copies 40–44 and sets loadFinish. With exactly 40 items, page 2 is the
     * last one.
     */
    private void loadDataByPage() {
        if (personNearbyList != null && personNearbyList.size() > 0) {
            if (personNearbyList.size() > currentPage * COUNT_PER_PAGE) {
                // 剩余数据多于一页
                for (int i = (currentPage - 1) * COUNT_PER_PAGE; i < currentPage * COUNT_PER_PAGE; i++) {
                    PersonNearby item = personNearbyList.get(i);
                    adapterPersonNearby.getList().add(item);
                }
            } else {
                // 剩余数据不足一页，加载完毕
                for (int i = (currentPage - 1) * COUNT_PER_PAGE; i < personNearbyList.size(); i++) {
                    PersonNearby item = personNearbyList.get(i);
                    adapterPersonNearby.getList().add(item);
                }
                loadFinish = true;
            }
            currentPage++;
            // The adapter is told to redraw only after the whole page has been appended.
            adapterPersonNearby.notifyDataSetChanged();

            // Reset only when the list is non-empty; with an empty list nothing is appended and
            // the flag stays as it was.
            isLoading = false;
        }
    }

    /**
     * 设置WebView的各个回调，方便展示效果
     */
    public void setWebViewCallback(final RecommendWebView recommendWebView) {

        // 设置错误监听回调
        recommendWebView.getCustomWebClient().setErrorAction(new CustomWebClient.onErrorCallback() {

            @Override
            public void onErrorReceived() {
                AppLog.d(TAG, "onErrorReceived" + vp_find_book.getCurrentItem());
                // An error shows the loading page's error state; a finished load hides the loading
                // page.
                recommendWebView.getLoadingPage().onErrorVisable();
            }
        });

        // 设置网页下载完成回调
        recommendWebView.getCustomWebClient().setFinishedAction(
                new CustomWebClient.onFinishedCallback() {

                    @Override
                    public void onLoadFinished() {
                        AppLog.d(TAG, "onLoadFinished" + vp_find_book.getCurrentItem());
                        recommendWebView.getLoadingPage().onSuccessGone();
                    }
                });

        // 设置网页开始下载回调
        recommendWebView.getCustomWebClient().setStartedAction(
                new CustomWebClient.onStartedCallback() {

                    @Override
                    public void onLoadStarted(String url) {
                    }
                });

        recommendWebView.getLoadingPage().setReloadAction(new LoadingPage.reloadCallback() {

            @Override
            public void doReload() {
                // 重新加载数据
                startLoading(recommendWebView, recommendWebView.getUrl());
            }
        });

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The next page loads when the list reports its last item and no load is running or
        // finished.
        if (this.view_nearby.isLast() && !isLoading && !loadFinish) {
            isLoading = true;
            loadDataByPage();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {

    }

    /**
     * 进入附近的人详情界面
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes the source list directly, which matches the adapter because pages are
        // appended in order.
        PersonNearby personNearby = personNearbyList.get(position);
        Intent intent = new Intent(mActivity, ActPersonBookShelf.class);
        intent.putExtra("udid", personNearby.udid);
        intent.putExtra("nickName", personNearby.nickname);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // In search mode the left button leaves search and empties the box; otherwise it
            // closes the activity.
            case R.id.btn_left:
                if (isSearch) {
                    et_find_book.clearFocus();
                    et_find_book.setText("");
                    hideSearchView();
                } else {
                    finish();
                }
                break;
            case R.id.btn_right:
                // In search mode an empty trimmed keyword only refocuses the box; otherwise the
                // search starts. Outside search mode the right button opens the local reading
                // screen.
                if (isSearch) {
                    String keyword = et_find_book.getText().toString().trim();
                    if (keyword.equals("")) {
                        et_find_book.requestFocus(); // 隐藏之后点击搜索显示焦点
                    } else {
                        startSearch();
                    }
                } else {
                    goBackAction();
                }
                break;

            case R.id.rl_search_book:
            case R.id.et_find_book:
                et_find_book.requestFocus();
                break;
            // Clearing only applies in search mode.
            case R.id.btn_clear_search:
                if (isSearch) {
                    et_find_book.setText("");
                    btn_clear_search.setVisibility(View.GONE);
                }
                break;
            // Declining the sharing prompt closes the activity as well.
            case R.id.bt_cancel:
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                finish();
                break;
            case R.id.bt_confirm:
                // Only a checked box dismisses the popup and stores share_book_data, which keeps
                // onWindowFocusChanged from showing it again; unchecked, a toast appears and the
                // popup stays.
                if (cb_share_data.isChecked()) {
                    mPopupWindow.dismiss();
                    spUtils.putBoolean("share_book_data", true);
                } else {
                    showToastLong(R.string.share_your_data);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Hides the keyboard for the given view when there is one, and in every case sets the window
     * to keep the soft input hidden.
     */
    public void hideInputMethod(View paramView) {
        if (paramView != null) {
            ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(
                    paramView.getWindowToken(), 0);
        }
        AppLog.d(TAG, "hideInputMethod");
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    protected void onResume() {
        super.onResume();
        // The search history is refreshed each time the screen returns, and a leftover query is
        // dropped unless search mode is active.
        mSearchHelper.updateHistoryList();
        if (!isSearch) {
            et_find_book.setText("");
        }
    };

    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // hideSearchView resets isSearch, so the focus is cleared as well.
        super.onStop();
        hideSearchView();
        if (!isSearch) {
            et_find_book.clearFocus();
        }

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus enters search mode, shows the keyboard after a delay and enables hints;
        // losing focus hides the keyboard.
        if (hasFocus) {
            showSearchView();
            dealSoftKeyboard(et_find_book);
            mSearchHelper.setShowHintEnabled();
        } else {
            hideInputMethod(et_find_book);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Returning to the window in search mode gives the box its focus back.
        if (hasFocus && isSearch) {
            et_find_book.requestFocus();
        }
        // The sharing popup appears whenever the window gains focus and no share_book_data flag is
        // stored, unless the activity is finishing or the popup is already showing.
        if (hasFocus && !spUtils.getBoolean("share_book_data") && !isFinishing()
                && !mPopupWindow.isShowing()) {
            mPopupWindow.showAtLocation(rl_bg_act_find_book, Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    };

    @Override
    public void onBackPressed() {
        // Back closes the popup and the activity first, then closes an open search panel, then
        // steps back in the current web page.
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            finish();
        } else if (fl_search.getVisibility() == View.VISIBLE) { // 关闭搜索结果集和提示
            mSearchHelper.hideHintList();
            et_find_book.clearFocus();
            hideSearchView();
        }

        else {
            int position = vp_find_book.getCurrentItem();
            // Web tabs go back in their history; when there is no history, the activity finishes.
            // The nearby tab always finishes.
            if (position == INDEX_FAV || position == INDEX_UPDATE) {
                RecommendWebView webView = (RecommendWebView) views.get(position);
                if (!webView.goBack()) {
                    finish();
                }
            } else {
                finish();
            }

        }
    }

    /**
     * Leaves search mode: restores the shelf icon, hides hints, shows the pager again and empties
     * the box.
     */
    private void hideSearchView() {
        if (isSearch) {
            isSearch = false;
        }
        btn_right.setBackgroundResource(R.drawable.btn_title_bar_book_shelf);
        mSearchHelper.hideHintList();
        rl_content.setVisibility(View.VISIBLE);
        et_find_book.setText(""); // 初始化搜索框
    }

    /**
     * Opens the local reading screen and closes this one so it is not left on the back stack.
     */
    private void goBackAction() {
        // 进入我的本地阅读
        Intent main = new Intent();
        main.setClass(this, ActFragmentContent.class);
        startActivity(main);
        finish();
    }

    /**
     * Unlike the right-button check, the keyword is sent untrimmed; an empty string starts
     * nothing.
     */
    private void startSearch() {
        String keyword = et_find_book.getText().toString();
        if (keyword != null && !keyword.equals("")) {
            Intent intent = new Intent(this, ActSearchResult.class);
            intent.putExtra("word", keyword);
            startActivity(intent);
        }
    }

    /**
     * Enters search mode: shows the search icon, hides the pager and shows hints for the current
     * trimmed text.
     */
    private void showSearchView() {
        if (!isSearch) {
            isSearch = true;
        }
        btn_right.setBackgroundResource(R.drawable.btn_title_bar_search);
        rl_content.setVisibility(View.GONE);
        mSearchHelper.showHintList(et_find_book.getText().toString().trim());
    }

    /**
     * Minimal book used when the local database holds no usable copy.
     */
    public Book genCoverBook(int gid, int nid, int lastSort) {
        Book book = new Book();
        book.gid = gid;
        book.nid = nid;
        book.last_sort = lastSort;
        return book;
    }

    /**
     * lastSort is stored as the chapter count here, not as last_sort.
     */
    private Book genCategoryBook(int gid, int nid, String name, int lastSort) {
        Book book = new Book();
        book.gid = gid;
        book.name = name;
        book.chapter_count = lastSort;
        book.nid = nid;
        return book;
    }

    protected Book genSubscribeBook(String name, String status, int gid, String category,
            String author, int chapterCount, int nid, String imgUrl, String lastChapterName,
            long lastTime) {
        Book book = new Book();
        // A status of "完本" maps to 2 and any other value to 1; status must be non-null because
        // equals is called on it.
        if (status.equals("完本")) {
            book.status = 2;
        } else {
            book.status = 1;
        }
        book.author = author;
        book.gid = gid;
        book.nid = nid;
        book.name = name;
        book.category = category;
        book.chapter_count = chapterCount;
        book.last_chapter_name = lastChapterName;
        book.last_updatetime_native = lastTime;
        book.img_url = imgUrl;

        return book;
    }

    public void dealSoftKeyboard(final View view) {
        // The keyboard is requested 500 ms later through mHandler, after the focus change has
        // taken effect.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);// 强制激活软件盘
                if (view != null) {
                    imm.showSoftInput(view, 0);
                }
                if (view != null) {
                    imm.isActive();
                }
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared before the activity is destroyed, so later location fixes no
        // longer call back into it.
        mApplication.setOnGetLocationListener(null);
        super.onDestroy();
    }

    /**
     * Serves the three prebuilt page views in CONTENTS order; pages are reused rather than
     * recreated.
     */
    class RecommendPagerAdapter extends PagerAdapter {

        @Override
        public CharSequence getPageTitle(int position) {
            return CONTENTS[position];
        }

        @Override
        public int getCount() {
            return CONTENTS.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the cached view for this position and returns it as the page key, which is why
            // isViewFromObject compares by identity.
            View view = views.get(position);
            ((ViewPager) container).addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in views for the next instantiateItem.
            View view = (View) object;
            ((ViewPager) container).removeView(view);
        }

    }

}
