/*
 * Shows a book's detail page for the gid passed in the launching intent, and lets the user shelve,
 * read, download or browse it. initData reads the gid and calls getNetData. Its loader callable
 * fetches a BookCover into coverResult and posts DATA_OK to uiHandler, which fills the page in
 * setCoverData. coverResult is the state most actions share: onClick, getBook, setTopicItem and
 * onActivityResult all read it, so they expect the fetch to have completed. onResume starts a
 * thread that checks download progress and reports back through the same handler to toggle the
 * download button.
 */
package com.veltazo.reader.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.baidu.mobstat.StatService;
import com.veltazo.reader.activity.topic.ActPublishTopic;
import com.veltazo.reader.activity.topic.ActTopicCircle;
import com.veltazo.reader.adapter.AdpDownloadManager;
import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.BookCover;
import com.veltazo.reader.bean.RecommendItem;
import com.veltazo.reader.bean.TopicItems;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.imagecache.ImageCacheManager;
import com.veltazo.reader.service.DownloadService;
import com.veltazo.reader.service.bean.NullCallBack;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.BookHelper;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.util.Tools;
import com.veltazo.reader.view.LoadingPage;
import com.veltazo.reader.view.RecommendItemView;
import com.veltazo.reader.view.TopicItemView;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class ActBookCover extends ActivityFrame implements View.OnClickListener {

    private ImageView ivCoverGuide;

    private RelativeLayout rlCoverGuide;

    private LinearLayout lastchapter_layout;

    private TextView mDescriptionTextView;

    private TextView mUpdateTextView;

    private TextView mStatusTextView;

    private TextView tvBookName;

    private NetworkImageView ivCoverImage;

    private TextView mViewAllSitesTextView;

    private TextView mSourceSiteTextView;

    private TextView source_text;

    private TextView mLastChapterNameTextView;

    private Button mDownloadButton;

    private Button mBookshelfButton;

    private Button mReadNowButton;

    private BookDaoHelper mBookDaoHelper;

    /**
     * Message codes for uiHandler. DATA_OK (48), DATA_ERROR (64), DOWNLOADED (16) and
     * NO_DOWNLOADED (32) are distinct, so the handler's switch can tell them apart.
     */
    static final int DATA_OK = 48;

    /**
     * Result of the latest cover fetch. The loader callable writes it and the UI thread reads it
     * after DATA_OK arrives. It stays null when the fetch is skipped on first load, and the click
     * handlers that read it expect it to be filled.
     */
    private BookCover coverResult;

    /**
     * Novel id copied from coverResult in setCoverData. It stays 0 until a cover has been shown,
     * and getBook and the catalog screens pass it on.
     */
    private int mBookNid;

    /**
     * Book id from the intent. -1 is the value that makes getNetData skip the fetch, but initData
     * reads a missing extra as 0, not -1.
     */
    private int mBookGid = -1;

    private TextView tv_lookover_catalog;

    private TextView tv_all_topic;

    private TextView tvCategory;

    TextView title_set_btn;

    TextView title_find_btn;

    private LinearLayout mAuthorRecommendContainer;

    private TextView tvAuthorRecommemds;

    private LinearLayout mCategoryRecommendContainer;

    private TextView tvCategoryRecommends;

    private LinearLayout mRecommendContainer;

    private LinearLayout mAuthorRecommendLayout;

    private LinearLayout mCategoryRecommendLayout;

    private LinearLayout mRecommendLayout;

    private ScrollView mScrollView;

    private boolean isDownloading = false;

    /**
     * Shelf state cached by changeAddShellBookBtn. The onClick cases use a local of the same name
     * and re-query the database instead of reading this field.
     */
    private boolean isBookSubed = false;

    private LinearLayout ll_topic_view_parent;

    private TextView tv_no_topic_data;

    LinearLayout ll_topic_layout_book_cover;

    /**
     * Created on the first setTopicItem call and reused, so later refreshes, such as after posting
     * a topic, render through the same instance.
     */
    TopicItemView topicView;

    /**
     * Order matters here. initView must find every view before initListener attaches to them, and
     * initData queries the shelf state and starts the fetch, both of which touch those views. The
     * first-run guide is layered on last.
     */
    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_cover);

        initView();
        initListener();
        initData(getIntent());

        setupGuide();
    }

    /**
     * Looks up every view in activity_book_cover and sets the title-bar icons. The cover image
     * shows bg_default_cover while loading and bg_default_cover_fail if its URL fails to load.
     */
    protected void initView() {
        mScrollView = (ScrollView) findViewById(R.id.activity_book_cover_scrollview);

        ((TextView) findViewById(R.id.title_name_btn)).setText(R.string.title_book_cover);

        title_set_btn = (TextView) findViewById(R.id.title_set_btn);
        title_find_btn = (TextView) findViewById(R.id.title_find_btn);

        title_set_btn.setBackgroundResource(R.drawable.btn_title_bar_go_back);
        title_find_btn.setBackgroundResource(R.drawable.btn_title_bar_book_shelf);

        ivCoverImage = (NetworkImageView) findViewById(R.id.activity_book_cover_image);
        ivCoverImage.setDefaultImageResId(R.drawable.bg_default_cover);
        ivCoverImage.setErrorImageResId(R.drawable.bg_default_cover_fail);

        tvBookName = (TextView) findViewById(R.id.activity_book_cover_title);

        tvCategory = (TextView) findViewById(R.id.tv_book_category);
        tvAuthor = (TextView) findViewById(R.id.activity_book_cover_author);
        mStatusTextView = (TextView) findViewById(R.id.activity_book_cover_status);
        mUpdateTextView = (TextView) findViewById(R.id.activity_book_cover_update);
        mDescriptionTextView = (TextView) findViewById(R.id.activity_book_cover_description);

        source_text = (TextView) findViewById(R.id.source_text);

        mDownloadButton = (Button) findViewById(R.id.activity_book_cover_download);
        mDownloadButton.setBackgroundResource(R.drawable.button_bookcover_download_selector);
        mDownloadButton.setVisibility(View.VISIBLE);
        mBookshelfButton = (Button) findViewById(R.id.activity_book_cover_bookshelf);
        mReadNowButton = (Button) findViewById(R.id.activity_book_cover_readnow);

        lastchapter_layout = (LinearLayout)findViewById(R.id.activity_book_cover_lastchapter_layout);
        mLastChapterNameTextView = (TextView) findViewById(R.id.activity_book_cover_lastchapter_textview);
        mSourceSiteTextView = (TextView) findViewById(R.id.activity_book_cover_sourcesite_textview);

        mViewAllSitesTextView = (TextView) findViewById(R.id.activity_book_cover_viewallsites_textview);

        tv_lookover_catalog = (TextView)findViewById(R.id.activity_book_cover_catalog_textview);

        initRecommentView();
        initTopicView();
    }

    /**
     * Binds the three recommendation sections. Each has a container that receives the item views
     * and a layout that wraps it, and the layout stays hidden until setRecommendViewData finds
     * items for it.
     */
    protected void initRecommentView() {

        mAuthorRecommendContainer = (LinearLayout) findViewById(R.id.ll_author_recommends_container);
        mAuthorRecommendLayout = (LinearLayout) findViewById(R.id.ll_author_recommends_layout);
        mAuthorRecommendLayout.setVisibility(View.GONE);
        mCategoryRecommendContainer = (LinearLayout) findViewById(R.id.ll_category_recommends_container);
        mCategoryRecommendLayout = (LinearLayout) findViewById(R.id.ll_category_recommends_layout);
        mCategoryRecommendLayout.setVisibility(View.GONE);
        mRecommendContainer = (LinearLayout) findViewById(R.id.activity_book_cover_recommend_container);
        mRecommendLayout = (LinearLayout) findViewById(R.id.activity_book_cover_recommend_layout);
        mRecommendLayout.setVisibility(View.GONE);
        tvAuthorRecommemds = (TextView) findViewById(R.id.tv_author_recomends);
        tvCategoryRecommends = (TextView) findViewById(R.id.tv_category_recommends);
    }
    
    /**
     * Binds the topic section: the outer layout shown only for books with a topic group, the
     * parent that TopicItemView fills, the all-topics link and the empty-state tip.
     */
    protected void initTopicView(){
        ll_topic_layout_book_cover = (LinearLayout)findViewById(R.id.ll_topic_layout_book_cover);
        ll_topic_view_parent = (LinearLayout)findViewById(R.id.ll_topic_container_view_parent);
        tv_all_topic = (TextView)findViewById(R.id.tv_all_topic);
        tv_no_topic_data = (TextView)findViewById(R.id.tv_no_data);
    }

    /**
     * Reuses this instance for a new gid and reloads. setIntent is not called, so getIntent still
     * returns the intent that first created the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        initData(intent);
    }

    /**
     * Every clickable view routes to onClick, which dispatches on view id. Recommendation items
     * are added later in setRecommendItems with the same listener.
     */
    protected void initListener() {
        title_set_btn.setOnClickListener(this);
        title_find_btn.setOnClickListener(this);

        source_text.setOnClickListener(this);
        lastchapter_layout.setOnClickListener(this);
        tv_lookover_catalog.setOnClickListener(this);
        mDownloadButton.setOnClickListener(this);
        mBookshelfButton.setOnClickListener(this);
        mReadNowButton.setOnClickListener(this);
        tv_all_topic.setOnClickListener(this);
        findViewById(R.id.activity_book_cover_viewallcomments_textview).setOnClickListener(this);
    }

    /**
     * Reads the gid, which is 0 when the extra is absent. It then obtains the DAO before
     * changeAddShellBookBtn, which needs it to query the shelf, and finally starts the network
     * load.
     */
    protected void initData(Intent intent) {
        if (intent != null) {
            this.mBookGid = intent.getIntExtra("gid", 0);
        }
        mBookDaoHelper = BookDaoHelper.getInstance(this);
        changeAddShellBookBtn();
        getNetData();
    }

    /**
     * The callable given to LoadingPage posts DATA_OK whether or not a fetch happened, so
     * setCoverData runs even when mBookGid is -1 and sees whatever coverResult already held. It
     * also restarts the download service if the application has none, because startDownLoad does
     * nothing while that service is null. The error action posts DATA_ERROR to the same handler.
     */
    protected void getNetData() {

        LoadingPage loadingPage = new LoadingPage(this, (ViewGroup) findViewById(R.id.activity_cover_content));
        loadingPage.loading(new Callable<Void>() {

            @Override
            public Void call() throws Exception {
                if (mBookGid != -1) {
                    coverResult = DataService.getBookCover(mBookGid);
                }
                uiHandler.obtainMessage(DATA_OK).sendToTarget();
                if (ProApplication.getDownloadService() == null) {
                    BookHelper.reStartDownloadService(ActBookCover.this);
                }
                return null;
            }

        });
        loadingPage.setErrorAction(new Runnable() {

            @Override
            public void run() {
                uiHandler.obtainMessage(DATA_ERROR).sendToTarget();
            }
        });

    }

    /**
     * Fills the page from coverResult on the UI thread. Scrolling to the top first matters when
     * onNewIntent reloads a different book into a page that is already scrolled. A null result
     * shows a no-resource toast and closes the page, except when NetworkUtils.NETWORK_TYPE is -1,
     * which the code treats as offline so the page stays open.
     */
    private void setCoverData() {
        mScrollView.scrollTo(0, 0);
        if (coverResult != null) {
            mBookNid = coverResult.nid;
            mStatus = coverResult.status;
            tvBookName.setText(coverResult.name);
            tvCategory.setText(coverResult.category);
            tvAuthor.setText(coverResult.author);
            // Status 1 means the book is still being written. Any other value, including 0, shows
            // the finished label.
            if (mStatus == 1) {
                mStatusTextView.setText(getString(R.string.state_writting));
            } else {
                mStatusTextView.setText(getString(R.string.state_written));
            }
            String desc;
            // Null and empty descriptions both fall back to the no_des placeholder.
            if (TextUtils.isEmpty(coverResult.desc)) {
                desc = getString(R.string.no_des);
            } else {
                desc = coverResult.desc;
            }
            ivCoverImage.setImageUrl(coverResult.img_url, ImageCacheManager.getInstance().getImageLoader());
            mUpdateTextView.setText(Tools.compareTime(EasouUtil.formatter, coverResult.last_time));
            mDescriptionTextView.setText(desc);
            mLastChapterNameTextView.setText(coverResult.last_chapter_name);
            // The source line shows the site underlined through an HTML u tag, and tapping it
            // opens the site in a browser via onClick. mSourceSiteTextView shows the same text
            // without markup.
            source_text.setText(Html.fromHtml(getString(R.string.resource_text) + "<u>" + coverResult.site + "</u>"));
            mSourceSiteTextView.setText(getString(R.string.resource_text) + coverResult.site);
            // site_count is substituted into the resource_count format string.
            mViewAllSitesTextView.setText(String.format(getString(R.string.resource_count), coverResult.site_count));
            // 设置推荐栏标题
            tvCategoryRecommends.setText(Html.fromHtml("<font color=\"#fd9717\">" + coverResult.category + "</font>" + "<font color=\"#999999\"> 的小说还有...</font>"));
            tvAuthorRecommemds.setText(Html.fromHtml("<font color=\"#fd9717\">" + coverResult.author + "</font>" + "<font color=\"#999999\"> 还写过...</font>"));
            // 设置推荐列表
            ArrayList<RecommendItem> other_recommends = coverResult.usersbook_recommends;
            ArrayList<RecommendItem> author_recommends = coverResult.author_recommends;
            ArrayList<RecommendItem> category_recommends = coverResult.category_recommends;

            setRecommendViewData(mCategoryRecommendContainer, mCategoryRecommendLayout, category_recommends);
            setRecommendViewData(mAuthorRecommendContainer, mAuthorRecommendLayout, author_recommends);

            // The readers-also-read list is only a fallback, rendered when the author has no other
            // books. For example, an empty author_recommends with four usersbook_recommends shows
            // the first three of those four. Otherwise that section is left untouched.
            if (author_recommends == null || author_recommends.size() == 0) {
                setRecommendViewData(mRecommendContainer, mRecommendLayout, other_recommends);
            }
            
            // isReopen false makes the topic count come from the server's topic_num rather than
            // from the list length.
            setTopicItem(coverResult.topics, false);

        } else {
            showToastShort(R.string.no_resource);
            // 无网络时不结束activity
            if (NetworkUtils.NETWORK_TYPE != -1) {
                finish();
            }
        }
    }
    
    /**
     * Shows the topic section only when the book has a topic group; topic_group_id 0 hides it.
     * With no topics, the link becomes a publish-a-topic prompt; otherwise it reads look_all_topic
     * plus a count. isReopen picks that count: after onActivityResult prepends a new post, 3
     * fetched topics plus 1 new one shows 4. On first load the server's topic_num is used, which
     * can exceed the number of topics returned. coverResult must be non-null.
     */
    protected void setTopicItem(ArrayList<TopicItems> topics,boolean isReopen){
    	if(coverResult.topic_group_id == 0){
    		ll_topic_layout_book_cover.setVisibility(View.GONE);
    	}else{
    		ll_topic_layout_book_cover.setVisibility(View.VISIBLE);
    	}
    	
    	//处理帖子展示
    	if(topics == null || topics.size() == 0){
    		tv_no_topic_data.setVisibility(View.VISIBLE);
    		tv_all_topic.setVisibility(View.VISIBLE);
    		
    		tv_no_topic_data.setText(R.string.cover_no_topic_tips);
    		tv_all_topic.setText(R.string.cover_all_topic_release_topic);
    	}else{
    		tv_no_topic_data.setVisibility(View.GONE);
    		tv_all_topic.setVisibility(View.VISIBLE);
    		if(isReopen){
    			tv_all_topic.setText(getString(R.string.look_all_topic) + topics.size());
    		}else{
        		tv_all_topic.setText(getString(R.string.look_all_topic) + coverResult.topic_num);
    		}
    	}
    	
    	
    	if(topicView == null){
    		topicView = new TopicItemView(this);
    	}
    	if(topicView != null){
    		// A null list is passed through with a count of 0 rather than its size, which avoids
    		// dereferencing it here.
    		topicView.setTopicViewData(ll_topic_view_parent, topics, topics != null ? topics.size() : 0);
    	}
    }

    /**
     * Rebuilds one recommendation section. It clears the old item views and hides the section,
     * then shows it again only when there is at least one item, adding at most the first three.
     * For example, five items yield three views and one item yields one. Each element is cast to
     * RecommendItem, so a list holding any other type throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    protected void setRecommendViewData(ViewGroup parent, View layout, ArrayList<?> datas) {

        parent.removeAllViews();
        layout.setVisibility(View.GONE);
        if (datas != null && datas.size() > 0) {
            layout.setVisibility(View.VISIBLE);
            int size = datas.size();
            if (size > 0) {
                RecommendItem recommend = ((RecommendItem) datas.get(0));
                setRecommendItems(parent, recommend);

            }
            if (size > 1) {
                RecommendItem recommend = ((RecommendItem) datas.get(1));
                setRecommendItems(parent, recommend);

            }
            if (size > 2) {
                RecommendItem recommend = ((RecommendItem) datas.get(2));
                setRecommendItems(parent, recommend);
            }
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Adds one clickable item view for each non-null recommendation. Null entries are skipped, so
     * a section can show fewer than three items. The second line joins author and latest chapter
     * name with two spaces, and clicks go to onClick, which searches by the item's title.
     */
    protected void setRecommendItems(ViewGroup parent, RecommendItem recommend) {
        if (recommend != null) {
            RecommendItemView item = new RecommendItemView(this);
            item.setArgs(recommend.cover_url, recommend.novel_name, recommend.author + "  " + recommend.last_chapter_name, recommend.sub_count);
            item.setOnClickListener(this);
            parent.addView(item);
        }
    }

    /**
     * Re-checks download progress and shelf membership each time the page returns to the
     * foreground, since another screen may have changed either meanwhile. The progress check runs
     * on its own thread and reports through uiHandler.
     */
    @Override
    protected void onResume() {
        super.onResume();
        new Thread(checkBookState).start();
        changeAddShellBookBtn();
    }

    /**
     * Queries the shelf for mBookGid, keeps the answer in the isBookSubed field, and swaps the
     * button between the put-on-shelf and remove-from-shelf drawables. mBookDaoHelper must already
     * be set, which initData does before the first call.
     */
    @SuppressLint("HandlerLeak")
    private void changeAddShellBookBtn() {
        isBookSubed = mBookDaoHelper.isBookSubed(this.mBookGid);
        if (!isBookSubed) {
            mBookshelfButton.setBackgroundResource(R.drawable.button_bookcover_put_bookshelf_selector);

        } else {
            mBookshelfButton.setBackgroundResource(R.drawable.button_bookcover_remove_bookshelf_selector);

        }

    }

    /**
     * Recommendation items are matched by type first and open a search for their title; every
     * other view is dispatched by id. A local declared in one case stays in scope for the later
     * cases of this switch. So the assignments to isBookSubed in the read and download cases write
     * the bookshelf case's local, not the field.
     */
    @Override
    public void onClick(View view) {
        if (view instanceof RecommendItemView) {
            RecommendItemView item = (RecommendItemView) view;
            Intent intent = new Intent(ActBookCover.this, ActSearchResult.class);
            intent.putExtra("word", item.getTitle());
            startActivity(intent);
            

        } else {
            int id = view.getId();
            switch (id) {
            case R.id.source_text:

                String url = "";
                if (coverResult.site.indexOf("http://wwww.") == -1) {
                    url = "http://www." + coverResult.site;
                } else {
                    if (coverResult.site.indexOf("http://") == -1) {
                        url = "http://" + coverResult.site;
                    }
                }
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;

            // 添加书架
            case R.id.activity_book_cover_bookshelf:
                // Toggles shelf membership by querying the database, not the cached field. Adding
                // changes the button only if insertBook reports success. Removing also cancels any
                // queued download for this gid and shows the download button again, but only when
                // the download service exists.
                boolean isBookSubed = mBookDaoHelper.isBookSubed(this.mBookGid);
                if (!isBookSubed) {
                    boolean succeed = mBookDaoHelper.insertBook(getBook());
                    if (succeed) {
                        mBookshelfButton.setBackgroundResource(R.drawable.button_bookcover_remove_bookshelf_selector);
                        showToastShort(R.string.succeed_add);
                    }

                } else {
                    mBookDaoHelper.deleteBook(mBookGid);
                    mBookshelfButton.setBackgroundResource(R.drawable.button_bookcover_put_bookshelf_selector);
                    showToastShort(getString(R.string.succeed_remove));
                    DownloadService downloadService = ProApplication.getDownloadService();
                    if (downloadService != null) {
                        downloadService.cancelTask(mBookGid);
                        mDownloadButton.setVisibility(View.VISIBLE);
                    }
                }
                break;

            // 立即阅读
            case R.id.activity_book_cover_readnow:

                // A shelved book is loaded from the database so reading resumes at its saved
                // sequence and offset. A stored sequence of -1, or a book not on the shelf and
                // built by getBook, starts at sequence 0 with no offset. nid is read from the
                // chosen book, so for an unshelved book it is the mBookNid set in setCoverData.
                Intent intent1 = new Intent(this, ActNovel96.class);
                Bundle bundle1 = new Bundle();
                Book book;
                isBookSubed = mBookDaoHelper.isBookSubed(this.mBookGid);
                if (isBookSubed) {
                    book = mBookDaoHelper.getBook(this.mBookGid);
                } else {
                    book = getBook();
                }
                if (isBookSubed && book.sequence != -1) {
                    bundle1.putInt("sequence", book.sequence);
                    bundle1.putInt("offset", book.offset);
                } else {
                    bundle1.putInt("sequence", 0);
                }
                bundle1.putSerializable("book", book);
                bundle1.putInt("nid", book.nid);
                intent1.putExtras(bundle1);

                startActivity(intent1);
                break;

            // 下载全本
            case R.id.activity_book_cover_download:
                // Downloading requires the book to be on the shelf, so it is inserted first if
                // missing. If that insert fails, the break skips both the download and the
                // statistics event.
                isBookSubed = mBookDaoHelper.isBookSubed(this.mBookGid);
                AppLog.d("BookCover", "isBookSubed:" + isBookSubed);
                if (!isBookSubed) {
                    boolean succeed = mBookDaoHelper.insertBook(getBook());
                    if (succeed) {
                        mBookshelfButton.setBackgroundResource(R.drawable.button_bookcover_remove_bookshelf_selector);

                        showToastShort(getString(R.string.succeed_add));
                    } else {
                        break;
                    }
                }
                startDownLoad();
                // 数据收集
                dataCollect();
                break;

            // 最新章节
            case R.id.activity_book_cover_lastchapter_layout:
                // Opens the catalog at the newest chapter. lastSort is treated as a one-based
                // count, so a book with lastSort 120 opens at index 119.
                Intent intent2 = new Intent(this, ActCatalogList96.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("cover", getBook());
                bundle.putInt("sequence", coverResult.lastSort - 1);
                bundle.putBoolean("is_last_chapter", true);
                bundle.putBoolean("fromCover", true);
                bundle.putInt("nid", mBookNid);
                intent2.putExtras(bundle);
                startActivity(intent2);
                break;

            // Opens the same catalog screen at the first chapter, without the is_last_chapter
            // flag.
            case R.id.activity_book_cover_catalog_textview:
                Intent intent3 = new Intent(this, ActCatalogList96.class);
                Bundle bundle3 = new Bundle();
                bundle3.putSerializable("cover", getBook());
                bundle3.putInt("sequence", 0);
                bundle3.putBoolean("fromCover", true);
                bundle3.putInt("nid", mBookNid);
                intent3.putExtras(bundle3);
                startActivity(intent3);
                break;

            // Request code 0 has no handling in onActivityResult, so results from the comment
            // screen are ignored here.
            case R.id.activity_book_cover_viewallcomments_textview:
                Intent intentToComment = new Intent(this, ActViewComment.class);
                Bundle bundleData = new Bundle();
                // cover的数据
                bundleData.putInt("gid", getBook().gid);
                bundleData.putSerializable("share_data", getBook());
                bundleData.putString("parmter", null);
                bundleData.putInt("from", 0);
                bundleData.putInt("type", 1);
                intentToComment.putExtras(bundleData);
                startActivityForResult(intentToComment, 0);
                break;

            case R.id.title_set_btn:
                finish();
                break;

            // Opens the shelf screen and finishes this page, so back does not return to the cover.
            case R.id.title_find_btn:
                Intent intentShelf = new Intent(this, ActFragmentContent.class);
                startActivity(intentShelf);
                finish();
                break;
                
            // Both destinations use request code 12, so a topic published from either one comes
            // back through onActivityResult and is prepended to the list. With no topics, the user
            // is sent to publish the first one; otherwise to the full topic circle, which is also
            // logged as a statistics event.
            case R.id.tv_all_topic:
            	Intent intent4 = new Intent();
                Bundle bundle4 = new Bundle();
                bundle4.putLong("topic_group_id", coverResult.topic_group_id);
                bundle4.putString("topic_group_name",coverResult.topic_group_name);
                bundle4.putInt("gid", coverResult.gid);
                if(coverResult.topics == null || coverResult.topics.size() == 0){ //发布帖子
                	intent4.setClass(this, ActPublishTopic.class);
                }else{ //查看全部帖子
                	intent4.setClass(this, ActTopicCircle.class);
                	StatService.onEvent(this, "id_cover_shuyou", "封面页点击进入书友圈的次数");
                }
                intent4.putExtras(bundle4);
                startActivityForResult(intent4, 12);
            	break;
                
            }

        }

    }

    /**
     * Runs on a plain Thread started in onResume. A value above -1 from
     * BookHelper.getStartDownIndex for this gid counts as a started download, so the handler hides
     * the download button; otherwise it shows it. Only messages are sent from here, so views are
     * changed only on the UI thread.
     */
    Runnable checkBookState = new Runnable() {

        @SuppressLint("HandlerLeak")
        @Override
        public void run() {

            if (BookHelper.getStartDownIndex(ActBookCover.this, mBookGid) > -1) {

                Message message = uiHandler.obtainMessage();
                message.what = DOWNLOADED;
                message.sendToTarget();
            } else {

                Message message = uiHandler.obtainMessage();
                message.what = NO_DOWNLOADED;
                message.sendToTarget();

            }

        }

    };

    /**
     * Handles a topic screen's result (request 12, RESULT_OK). The returned title, content,
     * nickname and avatar become a new TopicItems stamped with the current time in milliseconds,
     * inserted at index 0 so it appears first. setTopicItem then runs with isReopen true, so the
     * count follows the local list. data and coverResult must both be non-null here.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		AppLog.e(TAG, "requestCode="+requestCode +" resultCode="+resultCode);
		
		if(resultCode == RESULT_OK && requestCode == 12){
			if(coverResult.topics == null){
				coverResult.topics = new ArrayList<TopicItems>();
			}
			TopicItems topic = new TopicItems();
			topic.title = data.getStringExtra("title");
			topic.content = data.getStringExtra("content");
			topic.nickname = data.getStringExtra("nickname");
			topic.create_time = System.currentTimeMillis();
			topic.user_image_url = data.getStringExtra("user_image");

			coverResult.topics.add(0, topic);
			setTopicItem(coverResult.topics,true);
		}
	}
    
	

    /**
     * Logs a statistics event each time a full download is started from the cover.
     */
    protected void dataCollect() {
        StatService.onEvent(getApplicationContext(), "id_book_cache_cover", "封面页缓存");
    }

    /**
     * Starts or resumes the full-book download through the application's DownloadService. An
     * existing task for the gid is just restarted. Otherwise a new task is built in NOSTART state
     * with a NullCallBack and then started. The download index is then written for the gid and the
     * button hidden. When the service is null, nothing happens and the button stays visible.
     */
    protected void startDownLoad() {
        if (isDownloading) {
            showToastShort(getString(R.string.have_been_in_downloading));
        } else {
            Book book = getBook();
            DownloadService downloadService = ProApplication.getDownloadService();

            if (downloadService != null) {
                if (downloadService.containTask(book.gid)) {
                    downloadService.startTask(book.gid);
                } else {
                    downloadService.addTask(BookHelper.getBookTask(ActBookCover.this, book, AdpDownloadManager.DownloadState.NOSTART, new NullCallBack(), true));
                    downloadService.startTask(book.gid);
                }
                BookHelper.writeDownIndex(ActBookCover.this, book.gid, false, 0);
                mDownloadButton.setVisibility(View.INVISIBLE);
            }
        }

    }

    
    /**
     * Builds a new Book on every call, so each caller gets its own object. gid is always set. The
     * other fields are filled only when coverResult exists, with chapter_count taken from lastSort
     * and nid and status from the values setCoverData stored.
     */
    private Book getBook() {
        Book book = new Book();
        book.gid = mBookGid;
        if (coverResult != null) {
            book.name = coverResult.name;
            book.category = coverResult.category;
            book.author = coverResult.author;
            book.chapter_count = coverResult.lastSort;
            book.last_chapter_name = coverResult.last_chapter_name;
            book.last_updatetime_native = coverResult.last_time;
            book.img_url = coverResult.img_url;
            book.nid = mBookNid;
            book.status = mStatus;
            book.comments_num = coverResult.commentsNum;
        }
        return book;
    }

    /**
     * Back first dismisses the first-run guide overlay if it is showing; only the next press
     * closes the page.
     */
    @Override
    public void onBackPressed() {
        if ((rlCoverGuide != null) && (rlCoverGuide.isShown())) {
            rlCoverGuide.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    /**
     * Shows the cover guide overlay only on the first visit recorded in the default shared
     * preferences. The flag defaults to true and is written false at once with a synchronous
     * commit; the overlay shows only if the flag was still true. Tapping the overlay or pressing
     * back hides it. On screens exactly 854 pixels tall, the guide image gets extra top padding
     * from cover_guide_image_top_height.
     */
    private void setupGuide() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences != null) {
            boolean firstGuide = preferences.getBoolean("first_cover_guide_1", true);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("first_cover_guide_1", false);
            editor.commit();
            if (firstGuide) {
                if (rlCoverGuide == null) {
                    rlCoverGuide = (RelativeLayout) findViewById(R.id.cover_guide);
                }
                if ((this.rlCoverGuide != null) && (ProApplication.getDisplayMetrics() != null)) {
                    ivCoverGuide = (ImageView) findViewById(R.id.cover_guide_image);
                    if (ivCoverGuide != null && ProApplication.getDisplayMetrics().heightPixels == 854) {
                        int top = (int) getResources().getDimension(R.dimen.cover_guide_image_top_height);
                        ivCoverGuide.setPadding(0, top, 0, 0);
                    }
                    this.rlCoverGuide.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            rlCoverGuide.setVisibility(View.GONE);
                        }
                    });
                    this.rlCoverGuide.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Created with the default constructor during activity construction on the UI thread, so it
     * binds to the main looper. Messages from the loader and from the download-check thread are
     * therefore handled where views may be changed.
     */
    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case DATA_OK:
                setCoverData();
                break;

            case DATA_ERROR:
                if (NetworkUtils.NETWORK_TYPE != -1) {
                    getIntent();
                }
                break;

            // Once a download has started the button is not needed; INVISIBLE keeps its space in
            // the layout.
            case DOWNLOADED:
                mDownloadButton.setVisibility(View.INVISIBLE);
                break;

            case NO_DOWNLOADED:
                mDownloadButton.setVisibility(View.VISIBLE);

                break;

            default:
                break;
            }
        }

    };

    static final int DATA_ERROR = 64;

    static final int DOWNLOADED = 0x00000010;

    static final int NO_DOWNLOADED = 0x00000020;

    /**
     * Book status copied from coverResult. 1 is shown as still being written, and the value is
     * passed on to the Book built by getBook.
     */
    private int mStatus;

    private TextView tvAuthor;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
