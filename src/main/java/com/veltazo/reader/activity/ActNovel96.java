/*
 * Shows one chapter of a book as pages of wrapped text lines and turns those pages by tap, fling,
 * page-curl drag or volume key. It also serves an option menu for font size, background mode,
 * brightness, orientation, bookmarks, source switching and offline download. Chapter content is
 * fetched on LoadingPage worker threads and posted back through mHandler, whose callbacks rotate
 * preChapter, currentChapter and nextChapter and move sequence. initTextContent splits the current
 * chapter into lineNum-line pages around offset; getContent returns one page and recomputes offset
 * from it. NovelDownloader prefetches the following chapters, and the reading position is written
 * to the book record in onPause and to the instance-state bundle.
 */
package com.veltazo.reader.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.veltazo.reader.activity.topic.ActTopicCircle;
import com.veltazo.reader.adapter.AdpDownloadManager;
import com.veltazo.reader.adapter.AdpSourceList;
import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.Bookmark;
import com.veltazo.reader.bean.Chapter;
import com.veltazo.reader.bean.GidTopic;
import com.veltazo.reader.bean.SearchChapter;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.db.BookChapterDao;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.service.DownloadService;
import com.veltazo.reader.service.bean.BookTask;
import com.veltazo.reader.service.bean.NullCallBack;
import com.veltazo.reader.tasks.BaseAsyncTask;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.BookHelper;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.util.ResourceUtil;
import com.veltazo.reader.util.Tools;
import com.veltazo.reader.view.BasePageView;
import com.veltazo.reader.view.BatteryView;
import com.veltazo.reader.view.CurlView;
import com.veltazo.reader.view.LoadingPage;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

public class ActNovel96 extends ActivityFrame implements
		View.OnClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener,
		SeekBar.OnSeekBarChangeListener {

	private static final int font_count = 50;
	/**
	 * Pattern for the status-bar clock: a 24-hour hour followed by two-digit minutes, so a quarter
	 * past three in the afternoon shows as 15:15.
	 */
	private static final String mFormat = "k:mm";
	/**
	 * Message codes for mHandler. Worker threads send the three load codes and MSG_JUMP_CHAPTER
	 * with the loaded Chapter as msg.obj, and the handler stores it before calling the matching
	 * callback.
	 */
	private static final int MSG_LOAD_CUR_CHAPTER = 0;
	private static final int MSG_LOAD_PRE_CHAPTER = 1;
	private static final int MSG_LOAD_NEXT_CHAPTER = 2;
	private static final int MSG_SEARCH_CHAPTER = 3;
	private static final int MSG_CHANGE_SOURCE = 4;
	private static final int MSG_JUMP_CHAPTER = 6;

	/**
	 * Sent by the retry action that loadingError installs on a LoadingPage.
	 */
	private static final int ERROR = 7;

    /**
     * Posted once, on the first opening of the settings panel in landscape, to show the
     * scroll-guide overlay.
     */
    private static final int MSG_SCROLL_GUIDE = 8;
	private int gid; // 书籍ID
	private int nid; // 小说id
	private Book mBook;
	/**
	 * Number of chapters used for bounds and the "x/y章" label. It is taken from chapterList.size()
	 * after a load and from mBook.chapter_count in onResume and onConfigurationChanged.
	 */
	private int mChapterCount; // 章节数目
	private SharedPreferences sp;
	private ListView mSourceListView;
	private TextView mFontTitle;
	private TextView mModeTitle;
	private TextView novel_bright_title;
	private TextView mModePage;
	private Button screen_mode_landscape;
	/**
	 * Every wrapped line of the current chapter in order. The lines before offset are padded with
	 * "" so that a page boundary falls exactly at offset.
	 */
	private ArrayList<String> mLineList; // 文本内容
	private ImageView mCatalogButton;
	private Button novelDecreaseBtn;
	private Button novelIncreaseBtn;
	private Button novel_bright_btn;
	private Button page_mode_slide;
	private Button page_mode_fangzhen;
	private LinearLayout feedBackBtn;

	private TextView novelFont;
	private ImageView novel_option_back;
	private ImageView novel_option_transcoding;
	private ImageView mCommentButton;
	private ImageView novel_option_night_image;
	private TextView novel_option_night_text;
	private LinearLayout novel_option_night;
	private TextView novel_option_mark;
	private RadioGroup mNovelModeRadioGroup;
	private BatteryView mBatteryImage;
	private TextView mTimeText;
	private TextView mPageText; // 当前页数
	private TextView mChapterText;
	private TextView novelContentTitle;
	private TextView sourceListHeadTitle;
	private TextView sourceListHeadText;
	private TextView source_title_site_text;
	private TextView source_title_time_text;
	private TextView source_title_count_text;
	private TextView book_topic_unread_tip;
	private View mSourceHead;
	private LinearLayout mSourceChangeButton;
	private LinearLayout mPrefetchButton;
	/**
	 * Prefetch task started by downloadNovel; any running instance is cancelled before a new one
	 * starts and again when leaving for the catalog or being destroyed.
	 */
	private NovelDownloader mNovelLoader;
	private LinearLayout mSetButton;

	/**
	 * Makes initContent show its error dialog or source-change toast only once per chapter; every
	 * chapter change resets it to false.
	 */
	private boolean isShown = false; // 防止被重复刷新
	/**
	 * Cleared when a neighbouring chapter has to be loaded asynchronously, so the page is redrawn
	 * without a turn animation when the load ends; showNextView and showPreviousView set it back
	 * to true.
	 */
	private boolean doAnimation = true;
	private RelativeLayout novel_jump_linear;
	private TextView novel_jump_next;
	private TextView novel_jump_previous;
	private LinearLayout novel_option_progress;
	private LinearLayout novel_bottom_menu;
	private SeekBar bright_manager_progressbar;
	private SeekBar jump_progressbar;
	private TextView novel_txtOverlay_chapter;
	private TextView novel_txtOverlay_sequence;
	private LinearLayout novel_txtOverlay_linear;
	private String TAG = "ActNovel96";
	/**
	 * Checked by dispatchKeyEvent; while true, volume keys are passed to the system instead of
	 * turning pages.
	 */
	private Boolean isLoading = false;
	private boolean isSetPanelShow;
	private boolean isSourceListShow;

	private Runnable mTicker;
	private Calendar mCalendar;
	/**
	 * Page total for the current chapter, including the blank-padded pages before offset; at least
	 * 1 once initTextContent has run.
	 */
	private int mPageCount; // 当前小说分页总数
	/**
	 * One-based index of the visible page within mLineList; page n covers lines (n-1)*lineNum up
	 * to n*lineNum.
	 */
	private int mCurrentPage = 1;
	private boolean isBookChangeSource = false;
	/**
	 * Set by the "previous chapter" button so that preCallBack opens the previous chapter on its
	 * first page instead of its last.
	 */
	private boolean toChapterStart = false;
	/**
	 * Chapter index picked on the jump seek bar, computed in onProgressChanged and loaded in
	 * onStopTrackingTouch.
	 */
	private int novel_progress = 0;
	/**
	 * Becomes true once the user switches orientation from the menu; setOrientation then stops
	 * applying the stored preference.
	 */
	private boolean screen_moding = false;
	private ArrayList<Chapter> chapterList;
	private BookChapterDao bookChapterDao;
	private ArrayList<SearchChapter> mSourceListData;
	private Chapter currentChapter;
	private Chapter preChapter;
	private Chapter nextChapter;
	private FrameLayout contain;
	private RelativeLayout mContentHeadOption;
	private LinearLayout mContentFootOption;
	private ImageView headShadow;
	private ImageView footShadow;

	private LinearLayout mContentSetPanel;
	private LinearLayout mContentPrefetchPanel;
	private Resources resources;

	private boolean isSubed;
	private Dialog dialog;

	private Animation popUpInAnimation;
	private Animation popDownOutAnimation;
	private Animation menuUpOutAnimation;
	private Animation menuDownInAnimation;
	private boolean isMenuShow = false;
	private BookDaoHelper mBookDaoHelper;
	private BasePageView basePageView;
	private GestureDetector mGestureDetector;
	private boolean mTimerStopped = false;
	private float screenDensity;
	private float screenScaledDensity;
	private int screenHeight;
	private int screenWidth;
	/**
	 * Character position, counted in the text that includes the text_tips prefix, at which the
	 * visible page starts; getContent recomputes it on each page read and bookmarks are keyed by
	 * it.
	 */
	private int offset;
	/**
	 * Zero-based index of the current chapter in chapterList.
	 */
	private int sequence;
	/**
	 * Lines that fit on one page, computed in initTextContent from the screen height and the
	 * font's line height.
	 */
	private int lineNum;
	private int topic_num;
	/**
	 * Time in milliseconds of the last page-mode switch or curl turn; both ignore input that comes
	 * within 500 ms of it.
	 */
	long time;
	private AlertDialog alertDialog;

	/**
	 * While true and landscape is set, onCreate and onResume skip their setup. onPause and the
	 * switch to landscape set it to false.
	 */
	private boolean isFromCover = true;
	private boolean fromCenter = false;
	private float startX;
	private float startY;
	/**
	 * Set when a backward curl drag starts on the first page of the book, so that the following
	 * moves are not passed on to the curl view.
	 */
	private boolean isFirstPage = false;
	private boolean autoBrightness;
	/**
	 * Guards against stacking a second speed-mode dialog while one is open; the dialog's button
	 * clears it.
	 */
	private boolean showDialog = false;
	/**
	 * Latest state of the checkbox in the speed-mode dialog, read when the dialog's button is
	 * pressed.
	 */
	private boolean checked;

	private SharedPreferences modeSp;

    private long topic_group_id = 0;

    private String topic_group_name = "";

	/**
	 * Updates the battery icon with level divided by scale, e.g. level 45 of scale 100 gives 0.45.
	 * Scale defaults to 100 when the extra is missing.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				if (mBatteryImage != null) {
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,
							0);
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE,
							100);
					mBatteryImage.setBattery((float) level / scale);
				}
			}
		}
	};

	/**
	 * Created on the main thread with the activity, so every callback here runs on the UI thread
	 * even though the messages come from LoadingPage workers. This is why the worker code only
	 * fetches data and leaves the view work to these cases.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_CUR_CHAPTER:
				// Initial or catalog-driven load: the chapter at sequence becomes current and is
				// paginated by initBookCallBack.
				currentChapter = (Chapter) msg.obj;
				initBookCallBack();
				break;
			case MSG_LOAD_PRE_CHAPTER:
				// Loaded previous chapter; preCallBack rotates it into place and shows its last
				// page, or its first page after the jump button.
				preChapter = (Chapter) msg.obj;
				preCallBack();
				break;
			case MSG_LOAD_NEXT_CHAPTER:
				// Loaded next chapter; nextCallBack rotates it into place and shows its first
				// page.
				nextChapter = (Chapter) msg.obj;
				nextCallBack();
				break;
			case MSG_SEARCH_CHAPTER:
				searchChapterCallBack();
				break;
			case MSG_CHANGE_SOURCE:
				changeSourceCallBack();
				break;
			case MSG_JUMP_CHAPTER:
				// 跳转到进度条选中的章节
				currentChapter = (Chapter) msg.obj;
				nextChapter = null;
				preChapter = null;
				// novel_progress holds the chapter picked on the seek bar. nextChapter and preChapter
				// are cleared because they belonged to the old position.
				sequence = novel_progress;
				offset = 0;
				isShown = false;
				if (sp.getInt("page_mode", 0) == 1) {
					basePageView.getCurlView().drawCur();
				}
				// Pagination runs after offset is reset to 0, so the chosen chapter opens at page
				// 1. In curl mode drawCur runs before and after so that both curl buffers hold the
				// new chapter.
				initContent();
				mCurrentPage = 1;
				basePageView.setTextContent(getContent());
				showNextView();
				if (sp.getInt("page_mode", 0) == 1) {
					basePageView.getCurlView().drawCur();
					basePageView.getCurlView().drawNext();
				}
				downloadNovel();
				break;
			case ERROR: {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("activity", "ActNovel96");
				map.put("GID", String.valueOf(mBook.gid));
				if (currentChapter != null) {
					map.put("NID", String.valueOf(currentChapter.nid));
					map.put("SORT", String.valueOf(currentChapter.sort));
					break;
				}
				map.put("NID", String.valueOf(mBook.nid));
				map.put("SORT", String.valueOf(mBook.last_sort));
				break;
			}
			case MSG_SCROLL_GUIDE: {
				// Looked up on demand because the overlay is needed only this once; the overlay
				// hides itself on the next tap.
				final RelativeLayout novel_scroll_guide = (RelativeLayout) findViewById(R.id.novel_scroll_guide);
				novel_scroll_guide.setVisibility(View.VISIBLE);
				novel_scroll_guide.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						novel_scroll_guide.setVisibility(View.GONE);
					}
				});
				break;
			}
			default:
				break;
			}
			return true;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    AppLog.d("onCreate", "onCreate");
        // In full-window reading the status bar is hidden and the layout may reach under it;
        // otherwise full screen is refused. full() switches between these states when the menu
        // opens and closes.
        if(!ProApplication.isFullWindowRead){
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        Log.e("lq", "ProApplication isReadNoStatusBar=" + ProApplication.isFullWindowRead);
		sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Orientation is applied first from the "screen_mode" preference so that a requested
		// rotation is decided before any layout is built.
		this.setOrientation();
		getSavedState(savedInstanceState);
        // When opened from the cover with landscape requested, the layout and loading are skipped
        // here; onConfigurationChanged carries out the same steps.
        if (!isFromCover || !Constants.IS_LANDSCAPE) {
            this.setContentView(R.layout.novel_content_page);
            mBookDaoHelper = BookDaoHelper.getInstance(this);
            gid = mBook.gid;
            // Subscribed books are read back from the database, so chapter_count and progress come
            // from stored data; otherwise the Book passed in the intent is used.
            isSubed = mBookDaoHelper.isBookSubed(gid);
            AppLog.d("isSubed", isSubed + "");
            bookChapterDao = new BookChapterDao(this, gid);
            // 已收藏的书，读数据库书籍；未收藏的，读Intent传过来的
            if (isSubed) {
                mBook = mBookDaoHelper.getBook(gid);
            }
            AppLog.e("lq", "onCreate num:" + topic_num);
            // Clamps the restored chapter index. With 120 chapters, a stored sequence of 130
            // becomes 119; the upper bound is applied only to subscribed books, whose count comes
            // from the database.
            if (sequence < 0) {
                sequence = 0;
            } else if (isSubed && sequence + 1 > mBook.chapter_count) {
                sequence = mBook.chapter_count - 1;
            }
            initWindow();
            initView();
            initPanel();
            initListener();
            setupGuide();
            boolean isSpeedMode = ProApplication.isSpeedMode;
            // 有网络且未开启加速模式时先询问是否加速，否则直接加载
            if (!isSpeedMode && NetworkUtils.NETWORK_TYPE != -1) {
                showSpeedDialog();
                basePageView.refreshCurrentPage();
            } else {
                initBook();
            }
            // Downloads started from this screen need the download service, so it is restarted
            // when the application holds none.
            if (ProApplication.getDownloadService() == null) {
                BookHelper.reStartDownloadService(this);
            }
            setNum();
        }
	}

    /**
     * 设置书友圈数目
     */
    private void setNum() {
        // Unread badge for the topic circle: 5 shows "5" on the small background, 42 shows "42" on
        // the wider one, and 1500 shows "999+". Zero or less hides the badge.
        if (topic_num > 0) {
            book_topic_unread_tip.setVisibility(View.VISIBLE);
            if (topic_num > 9) {
                book_topic_unread_tip
                        .setBackgroundResource(R.drawable.tips_newmsg_nums);
            } else {
                book_topic_unread_tip
                        .setBackgroundResource(R.drawable.remind_bg);
            }
            if (topic_num > 999) {
                book_topic_unread_tip.setText("999+");
            } else {
                book_topic_unread_tip.setText(String.valueOf(topic_num));
            }
        } else {
            book_topic_unread_tip.setVisibility(View.GONE);
        }
    }

	/**
	 * 横竖屏切换 1) 设置新layout 2) 添加控件操作 3) 刷新当前屏显
	 * */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 设置新容器
		setContentView(R.layout.novel_content_page);
        // A rotation rebuilds the layout, so every view, listener and loaded chapter is bound
        // again, repeating onCreate's sequence of steps.
        mBookDaoHelper = BookDaoHelper.getInstance(this);
        gid = mBook.gid;
        isSubed = mBookDaoHelper.isBookSubed(gid);
        AppLog.d("isSubed", isSubed + "");
        bookChapterDao = new BookChapterDao(this, gid);
        // 已收藏的书，读数据库书籍；未收藏的，读Intent传过来的
        if (isSubed) {
            mBook = mBookDaoHelper.getBook(gid);
        }
        AppLog.e("lq", "onConfigurationChanged num:" +
                topic_num);
		if (sequence < 0) {
			sequence = 0;
		} else if (isSubed
				&& (sequence + 1 > mBook.chapter_count)) {
			sequence = mBook.chapter_count - 1;
		}
        initWindow();
		initView();
		initPanel();
		initListener();
		setupGuide();
		boolean isSpeedMode = ProApplication.isSpeedMode;
		if (!isSpeedMode && NetworkUtils.NETWORK_TYPE != -1) {
			showSpeedDialog();
			basePageView.refreshCurrentPage();
		} else {
			initBook();
		}
		if (ProApplication.getDownloadService() == null) {
			BookHelper.reStartDownloadService(this);
		}
		// Reapplies the theme colours to the new views; background mode 25 forces the lowest
		// brightness again.
		this.setMode();
		if (sp.getInt("content_mode", 0) == 25) {
			setSystemLightLowest();
		}
		if (isSubed) {
			mBook = mBookDaoHelper.getBook(gid);
		}

        setNum();

        if (basePageView == null) {
            basePageView = new BasePageView(this);
        }

        mChapterCount = mBook.chapter_count;
        // For sequence 2 of 120 chapters the label reads "3/120章".
        mChapterText.setText(sequence + 1 + "/" + mChapterCount + "章");
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level as
        // soon as it is registered.
        this.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        super.onConfigurationChanged(newConfig);
	}

	/**
	 * 获取已保存状态以恢复页面
	 * */
	private void getSavedState(Bundle savedInstanceState) {
		// Saved instance state takes precedence over the intent extras. Both paths must supply a
		// non-null Book, because its topic_num is read right after.
		Bundle bundle = getIntent().getExtras();

		if (savedInstanceState != null) {
			sequence = savedInstanceState.getInt("sequence", 0);
			nid = savedInstanceState.getInt("nid", 0);
			offset = savedInstanceState.getInt("offset", 0);
			mBook = (Book) savedInstanceState.getSerializable("book");
            currentChapter = (Chapter) savedInstanceState.getSerializable("currentChapter");
            AppLog.e("lq", "savedInstanceState != null:" + mBook.topic_num);
		} else {
			sequence = bundle.getInt("sequence", 0);
			nid = bundle.getInt("nid", 0);
			offset = bundle.getInt("offset", 0);
			mBook = (Book) bundle.getSerializable("book");
            AppLog.e("lq", "savedInstanceState :" + mBook.topic_num);
		}
        topic_num = mBook.topic_num;
	}

	/**
	 * 根据已保存的屏幕设置确定竖屏还是横屏
	 * */
	private void setOrientation() {
		if (!screen_moding) {
			// "screen_mode" 1 forces portrait and 2 forces landscape; the default 3 leaves the
			// orientation as it is. In case 2, IS_LANDSCAPE is only set when a rotation is
			// actually requested.
			if (sp.getInt("screen_mode", 3) == 1) {
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				Constants.IS_LANDSCAPE = false;
			} else if (sp.getInt("screen_mode", 3) == 2) {
				if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
					this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					Constants.IS_LANDSCAPE = true;
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	private void initBook() {
		// Loading is asynchronous; the chapter comes back as MSG_LOAD_CUR_CHAPTER and continues in
		// initBookCallBack.
		getChapterByLoading(MSG_LOAD_CUR_CHAPTER, sequence);
	}

	private void initBookCallBack() {
		// A null list means the chapter list could not be obtained, and nothing is shown.
		// Pagination precedes refreshPage because refreshPage reads the line list, and prefetching
		// comes last so that it counts from the new sequence.
		if(chapterList != null){
			mChapterCount = chapterList.size();
			initPageMode();
			initShowCacheState();
			initTime();
			initContent(); // 加载正文内容
			// 刷新返回页面
			refreshPage();
			basePageView.refreshCurrentPage();
			downloadNovel();
		}
	}

	/**
	 * 基础显示参数初始化，读取亮度跟随设置
	 * */
	private void initWindow() {
		// 取得screen的width和height
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Screen size and densities stored here drive pagination in initTextContent and the tap
		// zones in onTouchEvent and the gesture listener.
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		screenDensity = dm.density;
		screenScaledDensity = dm.scaledDensity;

		modeSp = this.getSharedPreferences("config", 0);
		// The day/night theme name is kept in the "config" preferences, separate from the default
		// preferences used for reading settings.
		ResourceUtil.mode = modeSp.getString("mode", "light");
		boolean isAutoBrightness = sp.getBoolean("auto_brightness", true);
		if(isAutoBrightness){
			autoBrightness=true;
		}else{
			autoBrightness=false;
		}
	}

	/**
	 * 阅读控件初始化
	 * */
	private void initView() {
		// 设置阅读内容区域距离顶边的位置
		int novel_top_margin = getResources().getDimensionPixelOffset(R.dimen.novel_top_margin);
		int novel_top_height = getResources().getDimensionPixelOffset(R.dimen.novel_top_height);
		// 对应控件
		basePageView = (BasePageView) findViewById(R.id.novel_basePageView);
		mContentHeadOption = (RelativeLayout) findViewById(R.id.novel_head_options);

        // In full-window mode the header bar is pushed down by novel_top_margin so it does not sit
        // under the status bar when the menu shows it.
        if(ProApplication.isFullWindowRead){
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, novel_top_height);
            lp.setMargins(0, novel_top_margin, 0, 0);
            mContentHeadOption.setLayoutParams(lp);
        }
		mContentFootOption = (LinearLayout) findViewById(R.id.novel_foot_options);
		headShadow = (ImageView) findViewById(R.id.head_shadow);
		footShadow = (ImageView) findViewById(R.id.foot_shadow);
		mSourceListView = (ListView) findViewById(R.id.novel_source_listview);

		mFontTitle = (TextView) findViewById(R.id.novel_font_title);
		mModeTitle = (TextView) findViewById(R.id.novel_mode_title);
		novel_bright_title = (TextView) findViewById(R.id.novel_bright_title);
		mModePage = (TextView) findViewById(R.id.novel_page_mode);
		screen_mode_landscape = (Button) findViewById(R.id.screen_mode_landscape);
		novelFont = (TextView) findViewById(R.id.novel_font);
		mPageText = (TextView) findViewById(R.id.novel_content_page_view);
		mChapterText = (TextView) findViewById(R.id.novel_content_chapter_view);
		mTimeText = (TextView) findViewById(R.id.novel_content_time_view);
		mBatteryImage = (BatteryView) findViewById(R.id.novel_content_battery_view);
		novelContentTitle = (TextView) findViewById(R.id.novel_content_title);
		mSourceHead = LayoutInflater.from(this).inflate(
				R.layout.source_list_head, null);
		sourceListHeadTitle = (TextView) mSourceHead
				.findViewById(R.id.source_title_name_text);
		sourceListHeadText = (TextView) mSourceHead
				.findViewById(R.id.source_list_head_text);
		source_title_site_text = (TextView) mSourceHead
				.findViewById(R.id.source_title_site_text);
		source_title_time_text = (TextView) mSourceHead
				.findViewById(R.id.source_title_time_text);
		source_title_count_text = (TextView) mSourceHead
				.findViewById(R.id.source_title_count_text);
		// The header view takes list position 0, so onItemClick maps position p to mSourceListData
		// index p-1.
		mSourceListView.addHeaderView(mSourceHead);

		// 加载动画
		popUpInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.pop_up_in);
		popDownOutAnimation = AnimationUtils.loadAnimation(this,
				R.anim.pop_down_out);
		menuDownInAnimation = AnimationUtils.loadAnimation(this,
				R.anim.menu_push_down_in);
		menuUpOutAnimation = AnimationUtils.loadAnimation(this,
				R.anim.menu_push_up_out);

		mCatalogButton = (ImageView) findViewById(R.id.novel_option_catalog);
		mSourceChangeButton = (LinearLayout) findViewById(R.id.novel_option_source);
		mPrefetchButton = (LinearLayout) findViewById(R.id.novel_option_prefetch);
		mCommentButton = (ImageView) findViewById(R.id.novel_option_comment);
        book_topic_unread_tip = (TextView) findViewById(R.id.book_topic_unread_tip);
		mSetButton = (LinearLayout) findViewById(R.id.novel_option_set);
		feedBackBtn = (LinearLayout) findViewById(R.id.btn_feed_back);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			novel_option_progress = (LinearLayout) findViewById(R.id.novel_option_progress);
			novel_option_progress.setOnClickListener(this);
		}
		novel_bottom_menu = (LinearLayout) findViewById(R.id.novel_bottom_menu);
		novel_option_night = (LinearLayout) findViewById(R.id.novel_option_night);
		mNovelModeRadioGroup = (RadioGroup) findViewById(R.id.novel_mode);
		page_mode_slide = (Button) findViewById(R.id.page_mode_slide);
		page_mode_fangzhen = (Button) findViewById(R.id.page_mode_fangzhen);
		novelDecreaseBtn = (Button) findViewById(R.id.act_novel_decrease_btn);
		novelIncreaseBtn = (Button) findViewById(R.id.act_novel_increase_btn);
		novel_option_transcoding = (ImageView) findViewById(R.id.novel_option_transcoding);
		novel_option_mark = (TextView) findViewById(R.id.novel_option_mark);
		novel_bright_btn = (Button) findViewById(R.id.novel_bright_btn);
		novel_option_back = (ImageView) findViewById(R.id.novel_option_back);
		novel_txtOverlay_chapter = (TextView) findViewById(R.id.novel_txtOverlay_chapter);
		novel_txtOverlay_linear = (LinearLayout) findViewById(R.id.novel_txtOverlay_linear);
		novel_txtOverlay_sequence = (TextView) findViewById(R.id.novel_txtOverlay_sequence);
		novel_jump_linear = (RelativeLayout) findViewById(R.id.novel_jump_linear);
		novel_jump_next = (TextView) findViewById(R.id.novel_jump_next);
		novel_jump_previous = (TextView) findViewById(R.id.novel_jump_previous);
		novel_option_night_image = (ImageView) findViewById(R.id.novel_option_night_image);
		novel_option_night_text = (TextView) findViewById(R.id.novel_option_night_text);
		bright_manager_progressbar = (SeekBar) findViewById(R.id.bright_manager_progressbar);
		jump_progressbar = (SeekBar) findViewById(R.id.jump_progressbar);
		// The bar maps to window brightness by adding 20, so progress 0..235 gives 20..255;
		// progress 100 gives 120.
		bright_manager_progressbar.setMax(235);
		setAddSubButton(true);

		mContentFootOption.setVisibility(View.GONE);
		mContentHeadOption.setVisibility(View.GONE);
		headShadow.setVisibility(View.GONE);
		footShadow.setVisibility(View.GONE);

		mCatalogButton.setVisibility(View.GONE);

		if(autoBrightness){
			novel_bright_btn.setBackgroundResource(R.drawable.system_brightness_selector);
		}else{
			novel_bright_btn.setBackgroundResource(R.drawable.system_brightness_cannot);
		}

		// "screen_bright" holds the last bar position, with -1 meaning none saved. Without one,
		// the inherited mSystemBrightness is used, with 20 as the lowest applied value.
		int screenbright = sp.getInt("screen_bright", -1);
		if (screenbright >= 0) {
			bright_manager_progressbar.setProgress(screenbright);
			setScreenBrightness(ActNovel96.this, screenbright + 20);
		} else {
			if(mSystemBrightness >= 20){
				bright_manager_progressbar.setProgress(mSystemBrightness-20);
				setScreenBrightness(ActNovel96.this, mSystemBrightness);
			}else{
				bright_manager_progressbar.setProgress(5);
				setScreenBrightness(ActNovel96.this, 20);
			}
		}

		// 默认跟随系统
		if(autoBrightness){
			openSystemLight();
		}
	}

	private void setAddSubButton(boolean show) {
	}

	private void initPanel() {
		mContentSetPanel = (LinearLayout) findViewById(R.id.novel_set_panel);
	}

	private void initListener() {
		mCatalogButton.setOnClickListener(this);
		mSourceChangeButton.setOnClickListener(this);
		mPrefetchButton.setOnClickListener(this);
		mCommentButton.setOnClickListener(this);
		mSetButton.setOnClickListener(this);
		mNovelModeRadioGroup.setOnCheckedChangeListener(this);
		novel_option_transcoding.setOnClickListener(this);
		novel_option_mark.setOnClickListener(this);
		novel_option_night.setOnClickListener(this);
		novel_bright_btn.setOnClickListener(this);
		novel_option_back.setOnClickListener(this);
		novel_jump_previous.setOnClickListener(this);
		novel_jump_next.setOnClickListener(this);
		bright_manager_progressbar.setOnSeekBarChangeListener(this);
		jump_progressbar.setOnSeekBarChangeListener(this);
		novelIncreaseBtn.setOnClickListener(this);
		novelDecreaseBtn.setOnClickListener(this);
		mSourceListView.setOnItemClickListener(this);
		feedBackBtn.setOnClickListener(this);

        // 设置控件
        mGestureDetector = new GestureDetector(this, new NovelGestureListener());
        page_mode_slide.setOnClickListener(this);
        page_mode_fangzhen.setOnClickListener(this);

        screen_mode_landscape.setOnClickListener(this);
	}

	/**
	 * 引导页设置
	 * */
	private RelativeLayout mNovelGuide;

	/**
	 * On the first run the menu is opened under a guide overlay; the flag is written at once, so
	 * the guide appears only once even if the overlay is never tapped.
	 */
	private void setupGuide() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (preferences.getBoolean("first_novel_guide_1", true)) {
			showMenu(true);
			if (mNovelGuide == null) {
				mNovelGuide = (RelativeLayout) findViewById(R.id.novel_guide);
			}
			mNovelGuide.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mNovelGuide.setVisibility(View.GONE);
					showMenu(false);
				}
			});
			mNovelGuide.setVisibility(View.VISIBLE);
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(this).edit();
			editor.putBoolean("first_novel_guide_1", false);
			editor.commit();
		}
	}

	/**
	 * 初始化时间状态
	 * */
	private void initTime() {
		// The ticker redraws the clock and reschedules itself on the next whole second of the
		// uptime clock: at uptime 12345 ms it posts for 13000 ms. It stops once mTimerStopped is
		// true, which onDestroy sets.
		final Handler timeHandler = new Handler();
		mTimerStopped = false;
		if (mCalendar == null) {
			mCalendar = Calendar.getInstance();
		}
		mTicker = new Runnable() {
			@Override
			public void run() {
				if (!mTimerStopped && mTimeText != null) {
					mCalendar.setTimeInMillis(System.currentTimeMillis());
					mTimeText.setText(DateFormat.format(mFormat, mCalendar));
					long now = SystemClock.uptimeMillis();
					long next = now + (1000 - now % 1000);
					timeHandler.postAtTime(mTicker, next);
				}
			}
		};
		mTicker.run();
	}

	/**
	 * 获取已保存的翻页模式
	 */
	private void initPageMode() {
		// 0 = 平移， 1 = 仿真
		int page_mode = sp.getInt("page_mode", 0);
		if (page_mode == 0) {
			page_mode_slide.setSelected(true);
			page_mode_fangzhen.setSelected(false);
		} else if (page_mode == 1) {
			page_mode_slide.setSelected(false);
			page_mode_fangzhen.setSelected(true);
		}
	}

	/**
	 * 初始化：获取已保存的字体尺寸和阅读模式
	 */
	private void initShowCacheState() {
		// content_mode codes written by onCheckedChanged: 20 night, 21 kraft, 23 clean, 24 ondine,
		// 25 electricity. Checking a radio button fires onCheckedChanged, which applies the
		// colours and writes the preferences again.
		int content_mode = sp.getInt("content_mode", 0);
		if ("night".equals(ResourceUtil.mode)) {
			if (content_mode == 25) {
				mNovelModeRadioGroup.check(R.id.novel_mode_electricity);
			} else {
				mNovelModeRadioGroup.check(R.id.novel_mode_night);
			}
		} else {
			if (content_mode > 0) {
				switch (content_mode) {
				case 21:
					mNovelModeRadioGroup.check(R.id.novel_mode_kraft);
					break;
				case 23:
					mNovelModeRadioGroup.check(R.id.novel_mode_clean);
					break;
				case 24:
					mNovelModeRadioGroup.check(R.id.novel_mode_ondine);
					break;
				case 25:
					mNovelModeRadioGroup.check(R.id.novel_mode_electricity);
					break;
				default:
					mNovelModeRadioGroup.check(R.id.novel_mode_clean);
					break;
				}
			} else {
				// 按理说不会进此语句，防止读取错误，显示默认背景。
				mNovelModeRadioGroup.check(R.id.novel_mode_kraft);
			}
		}

		// Font size defaults to 20; the buttons move it in steps of 2 between 10 and 30.
		if (sp.contains("novel_font_size")) {
			Constants.FONT_SIZE = sp.getInt("novel_font_size", 20);
		} else {
			Constants.FONT_SIZE = 20;
		}

		novelFont.setText(Constants.FONT_SIZE + "号");
	}

	private void changeBottomMenuNight(boolean isNight) {
		// true shows the night icon and label, which is what the day backgrounds use; false shows
		// the day icon and label for the night backgrounds.
		if (isNight) {
			novel_option_night_image
					.setBackgroundResource(R.drawable.light_nightmode_normal);
			novel_option_night_text.setText(getString(R.string.night));
		} else {
			novel_option_night_image
					.setBackgroundResource(R.drawable.light_daymode_normal);
			novel_option_night_text.setText(getString(R.string.day));
		}
	}

	/**
	 * 初始化正文区域
	 * */
	private void initContent() {
		// Chapter types 0 and 1 mean the chapter has no readable content and 2 means it has.
		// Offline, only a toast is shown and mLineList keeps the previous chapter's lines. Online,
		// an empty chapter is paginated as empty text.
		int type = BookHelper.getChapterType(currentChapter);

		switch (type) {
		case 0:
		case 1:
			if (NetworkUtils.NETWORK_TYPE == -1) {
				showToastShort(R.string.err_no_net);
			} else {
				// Once per chapter, the failure is counted in StatService, split by speed mode,
				// and the feedback dialog is offered.
				if (!isShown) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("GID", String.valueOf(mBook.gid));
					if (currentChapter != null) {
						map.put("NID", String.valueOf(currentChapter.nid));
						map.put("SORT", String.valueOf(currentChapter.sort));
					} else {
						map.put("NID", String.valueOf(mBook.nid));
						map.put("SORT", String.valueOf(mBook.last_sort));
					}
	                if (ProApplication.isSpeedMode) {
	                    StatService.onEvent(this, "id_cuterror_acc",
	                            "切源失败（加速模式）");
	                } else {
	                    StatService.onEvent(this, "id_cuterror_noacc",
	                            "切源失败（非加速模式）");
	                }
					isShown = true;
					showTipDialog(getString(R.string.err_book_cant_read));
				}
				if (currentChapter != null) {
					AppLog.e("",
							"error chapter nid: " + currentChapter.nid
									+ " sort:" + currentChapter.sort);
				}
				initTextContent("");
			}
			break;
		case 2:
			// current_chapter非空且有内容,去文本书写页面
			if (!isShown) {
				isShown = true;
				// 如果是切源，需要显示切源的提示框
				if (currentChapter.flag == 1) {
					showToastShort(R.string.change_source_tips);
				}
			}
			initTextContent(currentChapter.content);
			break;
		default:
			break;
		}
	}

	/**
	 * 初始化正文内容
	 * */
	private void initTextContent(String content) {
		// Worked example: font 20 at scaledDensity 2 gives 40 px text. If descent minus ascent is
		// 47 px, a line is 47 + 20 = 67 px. On a 1920 px screen at density 2, 120 px go to title
		// and footer, leaving 1800 px, so lineNum = floor(1800 / 67) = 26 before any top margin is
		// removed.
		TextPaint mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(Constants.FONT_SIZE * screenScaledDensity);

		// 行高度 = getFontMetrics().descent - getFontMetrics().ascent
		// + 行间距(半个文字大小)
		float lineHeight = mTextPaint.getFontMetrics().descent
				- mTextPaint.getFontMetrics().ascent + 0.5f * Constants.FONT_SIZE
				* screenScaledDensity;
		// 总内容高度 = 屏幕高度 - 标题与页码区域及边距(共60dp)
		float height = screenHeight - 40 * screenDensity - 20 * screenDensity;
		// 非全屏阅读时再减去顶部边距
		if(!ProApplication.isFullWindowRead){
			height -= getResources().getDimensionPixelOffset(R.dimen.novel_top_margin);
		}
		// 可显示宽度换算为 宽度 - 边距(25 * 2)
		float width = screenWidth - 25 * 2 * screenDensity;
		if (Constants.IS_LANDSCAPE) {
			width = screenWidth - 20 * 2 * screenDensity;
		}
		lineNum = (int) Math.floor(height / lineHeight);
		mLineList = new ArrayList<String>();
		// 标题与正文内容之间需要空2格
		String text = getString(R.string.text_tips) + content;
		// 若offset超出，则归零
		if (offset > text.length()) {
			offset = 0;
		} else if (offset < 0) {
			offset = 0;
		}
		// The text is split at offset and each half is wrapped separately, so that a page begins
		// exactly at offset whatever the font size.
		String mPreText = text.substring(0, offset);
		String mNextText = text.substring(offset, text.length());
		ArrayList<String> mPreList = getNovelText(mTextPaint, mPreText, width);
		ArrayList<String> mNextList = getNovelText(mTextPaint, mNextText, width);

		// Lines before offset are padded up to whole pages. With lineNum 26 and 60 lines before
		// offset: 60/26 = 2 remainder 8, so there are 3 pages and 18 blank lines, and the reader
		// lands on page 4. If 100 lines follow, 100/26 = 3 remainder 22 adds 4 pages, for 7 in
		// all.
		if (mPreList.size() % lineNum == 0) {
			mPageCount = mPreList.size() / lineNum;
		} else {
			mPageCount = mPreList.size() / lineNum + 1;
			int length = lineNum - mPreList.size() % lineNum;
			for (int i = 0; i < length; i++) {
				mPreList.add("");
			}
		}
		mCurrentPage = mPageCount + 1;
		if (mNextList.size() % lineNum == 0) {
			mPageCount += mNextList.size() / lineNum;
			// Empty text would give zero pages; one page is kept so that page numbers stay at 1 or
			// more.
			if (mPageCount == 0) {
				mPageCount = 1;
			}
		} else {
			mPageCount += mNextList.size() / lineNum + 1;
		}

		mLineList.addAll(mPreList);
		mLineList.addAll(mNextList);
	}

	/**
	 * 按可显示宽度把文本拆分成行
	 */
	private ArrayList<String> getNovelText(TextPaint textPaint, String text,
			float width) {
		// Greedy line wrap. Each Chinese character is assumed to be as wide as the sample
		// character, which saves measuring them one by one; other characters are measured. A line
		// ends at a newline or before the character that would exceed width.
		ArrayList<String> list = new ArrayList<String>();
		char mChar;
		float w = 0;
		int istart = 0;
		float[] widths = new float[1];
		// 一个中文字的的宽度
		float[] chineseWidth = new float[1];
		textPaint.getTextWidths("正", chineseWidth);
		for (int i = 0; i < text.length(); i++) {
			mChar = text.charAt(i);
			if (mChar == '\n') {
				widths[0] = 0;
			} else if (Tools.isChinese(mChar)) {
				widths[0] = chineseWidth[0];
			} else {
				textPaint.getTextWidths(String.valueOf(mChar), widths);
			}

			if (mChar == '\n') {
				// The newline is replaced by a trailing space, so a line's length still equals the
				// characters it consumed. getContent relies on this when it sums line lengths back
				// into a character offset.
				list.add(text.substring(istart, i) + " ");
				istart = i + 1;
				w = 0;
			} else {
				w += widths[0];
				if (w > width) {
					list.add(text.substring(istart, i));
					// i--重新计算当前行宽度
					istart = i;
					i--;
					w = 0;
				} else if (i == text.length() - 1) {
					list.add(text.substring(istart, text.length()));
				}
			}
		}

		return list;
	}

	private void showTipDialog(String string) {
		// No dialog is shown once the activity is finishing, because it would need a window that
		// is going away.
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(string);
        builder.setTitle(R.string.feed_back_title);
        // 点击确定方法
        builder.setPositiveButton(R.string.feed_back_p, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ActNovel96.this, FeedbackActivity.class);
                intent.putExtra("gid", gid);
                if (currentChapter != null) {
                    intent.putExtra("nid", currentChapter.nid);
                    intent.putExtra("sort", currentChapter.sort);
                    intent.putExtra("gsort", currentChapter.gsort);
                }
                startActivity(intent);
                StatService.onEvent(ActNovel96.this, "id_feedback_click",
                        getString(R.string.feed_event));
            }
        });
        // 点击取消方法
        builder.setNegativeButton(R.string.feed_back_n, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openCategoryPage();
            }
        });
        builder.create().show();
	}

	/**
	 * Not cancelable, so the reader must use its only button. The button always continues with
	 * initBook and turns on speed mode, stored as "speed_mode", only while the checkbox is ticked.
	 * The display is counted even when showDialog blocks a second copy.
	 */
	private void showSpeedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActNovel96.this);
		builder.setCancelable(false);
		builder.setMessage(R.string.speed_mode_message);
		builder.setTitle(R.string.speed_mode_title);
		CheckBox view = new CheckBox(ActNovel96.this);
		checked = true;
		view.setText("立即加速");
		view.setChecked(true);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				checked = isChecked;
			}
		});
		FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.addView(view, lp);
		builder.setView(frameLayout);
		builder.setNegativeButton(R.string.speed_mode_n, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (checked) {
					ProApplication.isSpeedMode = true;
					SharedPreferences.Editor editor = sp.edit();
					editor.putBoolean("speed_mode", true);
					editor.commit();
					initBook();
					StatService.onEvent(ActNovel96.this, "id_accdisplay_on",
							getString(R.string.speed_mode_event_open));
				} else {
					dialog.dismiss();
					initBook();
					StatService.onEvent(ActNovel96.this, "id_accdisplay_off",
							getString(R.string.speed_mode_event_close));
				}
				showDialog = false;
			}
		});
		if (!showDialog) {
			showDialog = true;
			builder.create().show();
		}
		StatService.onEvent(this, "id_acc_display",
				getString(R.string.speed_mode_event_show));
	}

	private void refreshPage() {
		// getContent also moves offset to the page start, so this call keeps offset in step with
		// the page being shown.
		List<String> tempContent = getContent();
		// The font buttons are enabled only inside 10..30, matching the limits in onClick.
		if (Constants.FONT_SIZE > 10) {
			novelDecreaseBtn.setEnabled(true);
		} else {
			novelDecreaseBtn.setEnabled(false);
		}
		if (Constants.FONT_SIZE < 30) {
			novelIncreaseBtn.setEnabled(true);
		} else {
			novelIncreaseBtn.setEnabled(false);
		}

		basePageView.setContentType(false);
		// 设置正文内容
		basePageView.setTextContent(tempContent);
		if (currentChapter != null) {
			novelContentTitle.setText(currentChapter.chapter_name);
		}
		mChapterText.setText(sequence + 1 + "/" + mChapterCount + "章");
		// For page 2 of 7 the footer reads "本章第2/7页".
		mPageText.setText("本章第" + mCurrentPage + "/" + mPageCount + "页");
	}

	private List<String> getContent() {
		List<String> list = null;
		if (mLineList == null) {
			return null;
		}

		List<String> templist = new ArrayList<String>();
		// Page n is lines (n-1)*lineNum up to n*lineNum, cut at the end of the list. With lineNum
		// 26, page 3 and 70 lines, this is subList(52, 70), which is a view into mLineList.
		int i = mCurrentPage * lineNum < mLineList.size() ? mCurrentPage
				* lineNum : mLineList.size();
		templist = mLineList.subList((mCurrentPage - 1) * lineNum, i);
		offset = 0;
		// 获取小说偏移量前所有字符数
		for (int i1 = 0; i1 < (mCurrentPage - 1) * lineNum; i1++) {
			offset += mLineList.get(i1).length();
		}
		list = templist;

		return list;
	}

	/**
	 * A running prefetch is cancelled because it was counting from the old sequence.
	 */
	private void downloadNovel() {
		if (mNovelLoader != null
				&& mNovelLoader.getStatus() == AsyncTask.Status.RUNNING) {
			mNovelLoader.cancel(true);
		}
		// Prefetches up to 5 chapters after the current one: with 120 chapters at sequence 117
		// only 2 remain, so num is 2. On the last chapter nothing starts.
		int num = 5;
		int max = mChapterCount - 1 - sequence;
		if (max > 0) {
			if (max < num) {
				num = max;
			}

			mNovelLoader = new NovelDownloader();
			mNovelLoader
					.execute2(new Integer[] { num });
		}
	}

	private void searchChapterCallBack() {
		// A null list means the search returned nothing. The header shows the current chapter's
		// site, its update age and the chapters left, e.g. 120 chapters at sequence 9 gives
		// "剩余110章".
		if (mSourceListData != null) {
			AdpSourceList sourceListAdapter = new AdpSourceList(
					ActNovel96.this, mSourceListData);
			mSourceListView.setAdapter(sourceListAdapter);
			sourceListHeadTitle.setText(currentChapter.chapter_name);
			source_title_site_text.setText(currentChapter.site);
			source_title_time_text.setText(Tools.compareTime(
					EasouUtil.formatter, mBook.last_updatetime_native)+"更新");
			source_title_count_text.setText("剩余"
					+ ((mBook.chapter_count - sequence) - 1) + "章");
			mSourceListView.setVisibility(View.VISIBLE);
			isSourceListShow = true;
		} else {
			showToastShort("暂无其它来源");
		}
	}

	/**
	 * 跳转到目录页
	 * */
	private void openCategoryPage() {
		if (isMenuShow) {
			showMenu(false);
		}

		// 如果有线程正在缓存下载书籍，则立即销毁线程,减少流量
		if (mNovelLoader != null
				&& mNovelLoader.getStatus() == AsyncTask.Status.RUNNING) {
			mNovelLoader.cancel(true);
		}
		// Request code 1: onActivityResult reopens the book at the "sequence" and "offset" the
		// catalog returns.
		Intent intent = new Intent(ActNovel96.this, ActCatalogList96.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("cover", mBook);
		bundle.putInt("sequence", sequence);
		bundle.putBoolean("fromCover", false);
		bundle.putInt("nid", nid);
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
		overridePendingTransition(R.anim.default_fromleft, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_feed_back:
			showMenu(false);
			Intent intent = new Intent(this, FeedbackActivity.class);
			intent.putExtra("gid", gid);
			if (currentChapter != null) {
				intent.putExtra("nid", currentChapter.nid);
				intent.putExtra("sort", currentChapter.sort);
				intent.putExtra("gsort", currentChapter.gsort);
			}
			startActivity(intent);
			StatService.onEvent(this, "id_feedback_click", getString(R.string.feed_event));
			break;
		case R.id.novel_option_source:
			// A second press hides the source list. Otherwise the search runs on a LoadingPage
			// worker and its result is shown by searchChapterCallBack through MSG_SEARCH_CHAPTER;
			// currentChapter must already be loaded.
			if (isSourceListShow) {
				mSourceListView.setVisibility(View.GONE);
				isSourceListShow = false;
			} else {
                showMenu(false);
                LoadingPage loadingPage = getCustomLoadingPage();
                loadingPage.loading(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        mSourceListData = DataService.searchChapter(
                                "/api/bookapp/search_chapterrel.m", gid, currentChapter.nid,
                                currentChapter.chapter_name);
                        mHandler.obtainMessage(MSG_SEARCH_CHAPTER).sendToTarget();
                        return null;
                    }
                });
                loadingError(loadingPage);
			}
			break;
		case R.id.novel_option_prefetch:
			// Downloading needs the book on the shelf, so an unsubscribed book is inserted first;
			// if the insert fails the click does nothing more.
			if (!isSubed) {
				boolean succeed = mBookDaoHelper.insertBook(mBook);
				if (succeed) {
					isSubed = true;
				} else {
					break;
				}
			}
			if (NetworkUtils.NETWORK_TYPE == -1) {
				showToastShort("网络不给力，请稍后再试");
			} else {
				clickDownload();
			}
			break;
		case R.id.novel_option_set:
			// In landscape the settings panel replaces the bottom menu; in portrait it toggles
			// with the chapter jump bar.
			if (Constants.IS_LANDSCAPE) {
				novel_bottom_menu.setVisibility(View.INVISIBLE);
				mContentSetPanel.setVisibility(View.VISIBLE);
			} else {
				if (isSetPanelShow) {
					mContentSetPanel.setVisibility(View.GONE);
					isSetPanelShow = false;
					novel_jump_linear.setVisibility(View.VISIBLE);
				} else {
					novel_jump_linear.setVisibility(View.INVISIBLE);
					clearOtherPanel();
					mContentSetPanel.setVisibility(View.VISIBLE);
					isSetPanelShow = true;
				}

			}

			Boolean firstGuide = EasouUtil.getBooleanPreferences(ActNovel96.this,
					"novel_scroll_guide", true);
			if (Constants.IS_LANDSCAPE && firstGuide) {
				EasouUtil.setBooleanPreferences(ActNovel96.this,
						"novel_scroll_guide", false);
				mHandler.obtainMessage(MSG_SCROLL_GUIDE).sendToTarget();
			}
			break;
		case R.id.novel_option_progress:
			novel_bottom_menu.setVisibility(View.INVISIBLE);
			novel_jump_linear.setVisibility(View.VISIBLE);
			break;
		case R.id.novel_option_night:
			showMenu(false);
			// The button switches to the opposite theme by checking the stored radio button: day
			// modes come from "previous_read_mode" (Constants.Mode 0, 2, 3) and night modes from
			// "previous_read_mode_night" (1, 4). The actual switch happens in onCheckedChanged.
			if("night".equals(ResourceUtil.mode)){
				int previous_read_mode = sp.getInt("previous_read_mode", 0);
				changeBottomMenuNight(true);
				switch (previous_read_mode) {
				case 0:
					mNovelModeRadioGroup.check(R.id.novel_mode_kraft);
					break;
				case 2:
					mNovelModeRadioGroup.check(R.id.novel_mode_clean);
					break;
				case 3:
					mNovelModeRadioGroup.check(R.id.novel_mode_ondine);
					break;
				default:
					mNovelModeRadioGroup.check(R.id.novel_mode_kraft);
					break;
				}
			}else{
				int previous_read_mode_night = sp.getInt("previous_read_mode_night", 0);
				changeBottomMenuNight(false);
				switch (previous_read_mode_night) {
				case 1:
					mNovelModeRadioGroup.check(R.id.novel_mode_night);
					break;
				case 4:
					mNovelModeRadioGroup.check(R.id.novel_mode_electricity);
					break;
				default:
					mNovelModeRadioGroup.check(R.id.novel_mode_night);
					break;
				}
			}
			break;
		case R.id.novel_option_back:
			finish();
			break;
		case R.id.novel_option_transcoding:
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("activity", "ActNovel96");
			map.put("GID", String.valueOf(gid));
			map.put("NID", String.valueOf(nid));
			map.put("item", mBook.name);
			// Puts the current book on the shelf; success also marks it subscribed so onPause
			// starts saving the reading position.
			boolean succeed = mBookDaoHelper.insertBook(mBook);
			if (succeed) {
				showToastShort("成功添加到书架！");
				isSubed = true;
			}
			break;
		case R.id.novel_option_comment:
			showMenu(false);
            showTopicCircleActivity();
			break;
		case R.id.novel_option_mark:
			// Bookmarks are keyed by gid, sequence and offset, where offset is the start of the
			// visible page as set by getContent. The same button adds or removes the mark.
			if (!mBookDaoHelper.isBookMarkExist(gid, sequence, offset)) {
				if (!mBookDaoHelper.isBookSubed(mBook.gid)) {
					succeed = mBookDaoHelper.insertBook(mBook);
					if (!succeed) {
						showToastShort("书架已满");
						break;
					}
				}
				if (currentChapter == null || getContent() == null) {
					showToastShort(getString(R.string.and_mark_fail));
					break;
				} else {
					isSubed = true;
					novel_option_mark
							.setBackgroundResource(R.drawable.light_bookmark_press);
					Bookmark bookMark = new Bookmark();
					bookMark.gid = mBook.gid;
					bookMark.nid = nid;
					// A sequence past the end is stored as mChapterCount; otherwise sequence is
					// kept.
					bookMark.sequence = sequence + 1 > mChapterCount ? mChapterCount
							: sequence;
					bookMark.offset = offset;
					bookMark.sort = currentChapter.sort;
					bookMark.last_time = System.currentTimeMillis();
					bookMark.book_url = currentChapter.curl;
					bookMark.chapter_name = currentChapter.chapter_name;
					List<String> content = getContent();
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < content.size(); i++) {
						sb.append(content.get(i));
					}

					// The preview is the page text, trimmed, passed through deleteTextPoint and
					// cut to 50 characters.
					String content_text = sb.toString().trim();
					content_text = EasouUtil.deleteTextPoint(content_text.trim());
					if (content_text.length() > 50) {
						content_text = content_text.substring(0, 50);
					}
					bookMark.chapter_content = content_text;
					mBookDaoHelper.insertBookMark(bookMark);
					showToastShort("书签添加成功");
				}
			} else {
				novel_option_mark
						.setBackgroundResource(R.drawable.light_bookmark_selector);
				mBookDaoHelper.deleteBookMark(gid, sequence, offset);
				showToastShort("书签已删除");
			}
			break;

		case R.id.novel_jump_previous:
			isMenuShow = false;
			showMenu(false);
			// Page 1 makes previous() step to the previous chapter, and toChapterStart makes
			// preCallBack open it on its first page.
			mCurrentPage = 1;
			toChapterStart = true;
			previous();
			break;

		case R.id.novel_jump_next:
			isMenuShow = false;
			showMenu(false);
			// true skips the remaining pages and goes straight to the next chapter.
			next(true);
			break;
		case R.id.novel_option_catalog:
			openCategoryPage();
			break;
		case R.id.act_novel_decrease_btn:
			// Decreases by 2 down to 10, e.g. 12 becomes 10 and disables the button. The text is
			// paginated again from the current offset, so the new page starts with the same
			// character as before.
			if (Constants.FONT_SIZE > 10) {
				if (Constants.FONT_SIZE == 30) {
					novelIncreaseBtn.setEnabled(true);
				}
				Constants.FONT_SIZE -= 2;
				if (Constants.FONT_SIZE <= 10) {
					novelDecreaseBtn.setEnabled(false);
				}
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("novel_font_size", Constants.FONT_SIZE);
				editor.commit();
				novelFont.setText(Constants.FONT_SIZE + "号");
				initContent();
				refreshPage();
				basePageView.refreshCurrentPage();
				HashMap<String, String> id_search_subs = new HashMap<String, String>();
				id_search_subs.put("small-big", "small");
				StatService.onEvent(this, "id_font_setting_" + Constants.FONT_SIZE,
						"阅读字号设置_" + Constants.FONT_SIZE);

			}
			break;
		case R.id.act_novel_increase_btn:
			if (Constants.FONT_SIZE < 30) {
				if (Constants.FONT_SIZE == 10) {
					novelDecreaseBtn.setEnabled(true);
				}
				Constants.FONT_SIZE += 2;
				if (Constants.FONT_SIZE >= 30) {
					novelIncreaseBtn.setEnabled(false);
				}

				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("novel_font_size", Constants.FONT_SIZE);
				editor.commit();

				novelFont.setText(Constants.FONT_SIZE + "号");
				initContent();
				refreshPage();
				basePageView.refreshCurrentPage();
				HashMap<String, String> id_search_subs = new HashMap<String, String>();
				id_search_subs.put("small-big", "big");
				StatService.onEvent(this, "id_font_setting_" + Constants.FONT_SIZE,
						"阅读字号设置_" + Constants.FONT_SIZE);
			}
			break;
		case R.id.novel_bright_btn:
			changeSystemLight();
			break;
		case R.id.page_mode_slide:
			if(page_mode_slide.isSelected()){
				break;
			}
			// Presses within 500 ms of the last switch or curl turn are ignored, so the page view
			// is not rebuilt twice.
			if (System.currentTimeMillis() - time < 500) {
				break;
			}
            StatService.onEvent(this, "id_normpage_turn", "翻页_普通");
			time = System.currentTimeMillis();
			page_mode_fangzhen.setSelected(false);
			page_mode_slide.setSelected(true);

			SharedPreferences.Editor page_editor = sp.edit();
			page_editor.putInt("page_mode", 0);
			page_editor.commit();

			// The mode is read back from preferences and applied, then changeMode reapplies the
			// colours for the current background.
			changePageMode(sp.getInt("page_mode", 0));
			changeMode(Constants.Mode);
			break;
		case R.id.page_mode_fangzhen:
			if(page_mode_fangzhen.isSelected()){
				break;
			}
			if (System.currentTimeMillis() - time < 500) {
				break;
			}
            StatService.onEvent(this, "id_simpage_turn", "翻页_仿真");
			time = System.currentTimeMillis();
			page_mode_fangzhen.setSelected(true);
			page_mode_slide.setSelected(false);

			SharedPreferences.Editor fangzhen_editor = sp.edit();
			fangzhen_editor.putInt("page_mode", 1);
			fangzhen_editor.commit();

			changePageMode(sp.getInt("page_mode", 0));
			changeMode(Constants.Mode);
			break;
		case R.id.screen_mode_landscape:
			showMenu(false);
			// Marks that the user chose the orientation, so setOrientation leaves it alone
			// afterwards; the choice is stored as screen_mode 1 or 2.
			screen_moding = true;
			SharedPreferences.Editor screen_mode = sp.edit();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                StatService.onEvent(getApplicationContext(), "id_portrait",
                        this.getString(R.string.portrait));
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				screen_mode.putInt("screen_mode", 1);
				Constants.IS_LANDSCAPE = false;
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				StatService.onEvent(getApplicationContext(), "id_landscape",
						this.getString(R.string.landscape));
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				// Cleared so that onCreate and onResume run their setup after the rotation.
				isFromCover = false;
				screen_mode.putInt("screen_mode", 2);
				Constants.IS_LANDSCAPE = true;
			}
			screen_mode.commit();
			break;
		case R.id.transcoding_left:
			// Link clicks from the transcoding dialog: it is dismissed before the browser opens
			// the page.
			alertDialog.dismiss();
			Uri uri = Uri.parse("http://book.example/ta/copyright.m?esid=ESID_PLACEHOLDER&wver=t");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		case R.id.transcoding_right:
			alertDialog.dismiss();
			uri = Uri.parse("http://book.example/ta/transtatement.m?esid=ESID_PLACEHOLDER");
			it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			break;
		default:
			break;
		}
	}

    private void updateBookNum() {
        // Copies the unread topic count into the stored book record.
        mBook.topic_num = topic_num;
        mBookDaoHelper.updateBook(mBook);
    }

    private void showTopicCircleActivity() {
        StatService.onEvent(this, "id_reading_shuyou",
                "阅读页点击进入书友圈的次数");
        Intent i = new Intent(this, ActTopicCircle.class);
        i.putExtra("gid", mBook.gid);
        i.putExtra("reading_page", true);
        startActivityForResult(i, Constants.READING_PAGE);
    }

    private LoadingPage getCustomLoadingPage() {
        LoadingPage customLoadingPage = new LoadingPage(this);
        customLoadingPage.setCustomBackgroud();
        return customLoadingPage;
    }

	private void changeSystemLight() {
		// Switches between following the system brightness and the reader's own setting.
		if(autoBrightness){
			closeSystemLight();
		}else{
			openSystemLight();
		}
	}

	/**
	 * 从夜间模式切回普通模式，恢复上次的明暗程度
	 * */
	private void restoreBright(){
		if(autoBrightness){
			novel_bright_btn.setBackgroundResource(R.drawable.system_brightness_selector);
		}else{
			novel_bright_btn.setBackgroundResource(R.drawable.system_brightness_cannot);
		}

		int screenbright = sp.getInt("screen_bright", -1);
		if (screenbright >= 0) {
			bright_manager_progressbar.setProgress(screenbright);
			setScreenBrightness(ActNovel96.this, screenbright+20);
		} else {
			if(mSystemBrightness >= 20){
				bright_manager_progressbar.setProgress(mSystemBrightness-20);
				setScreenBrightness(ActNovel96.this, mSystemBrightness);
			}else{
				bright_manager_progressbar.setProgress(5);
				setScreenBrightness(ActNovel96.this, 20);
			}
		}
	}

	/**
	 * 打开系统亮度
	 * */
	private void openSystemLight() {
		// The flag is stored first, then the inherited restoreBrightness returns the window to the
		// system value. The bar shows the saved position, 10 when none is saved, only when above
		// 0.
		autoBrightness = true;
		novel_bright_btn.setBackgroundResource(R.drawable.system_brightness_selector);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("auto_brightness", true);
		edit.commit();

		// 设置系统亮度
		restoreBrightness();
		int screenbright = sp.getInt("screen_bright", 10);
		if (screenbright > 0) {
			bright_manager_progressbar.setProgress(screenbright);
		}
        StatService.onEvent(this, "id_read_bright_on", "跟随系统亮度设置_on");
	}

	/**
	 * 关闭系统亮度
	 */
	private void closeSystemLight(){
		// Turning off system brightness applies the reader's value. With nothing saved, the
		// default 10 gives a bar at 10 and a brightness of 30, so the branch below runs only for
		// negative saved values.
		autoBrightness = false;
		novel_bright_btn.setBackgroundResource(R.drawable.system_brightness_cannot);

		// 设置自定义亮度
		setReaderDisplayBrightness();
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("auto_brightness", false);
		edit.commit();

		int screenbright = sp.getInt("screen_bright", 10);
		if (screenbright >= 0) {
			bright_manager_progressbar.setProgress(screenbright);
			setScreenBrightness(ActNovel96.this, screenbright+20);
		} else {
			if (mSystemBrightness >= 20) {
				bright_manager_progressbar.setProgress(mSystemBrightness - 20);
				setScreenBrightness(ActNovel96.this, mSystemBrightness);
			} else {
				bright_manager_progressbar.setProgress(5);
				setScreenBrightness(ActNovel96.this, 20);
			}
		}
        StatService.onEvent(this, "id_read_bright_off", "跟随系统亮度设置_off");
	}

	private void clickDownload() {
		// An existing task with a start index above -1 is handled by its state. Otherwise the
		// reader chooses between the whole book and from the next chapter, e.g. sequence 9
		// downloads from index 10.
		BookTask bookTask = BookHelper.getDownBookTask(this, gid);
		// 下载队列已存在时按任务状态处理，否则让用户选择下载范围
		if ((bookTask != null) && (BookHelper.getStartDownIndex(this, gid) > -1)) {
			if (bookTask.state == AdpDownloadManager.DownloadState.DOWNLOADING) {
				showToastShort("请耐心等待，已存在下载队列");
				return;
			} else if (bookTask.state == AdpDownloadManager.DownloadState.WAITTING
					|| bookTask.state == AdpDownloadManager.DownloadState.NOSTART
					|| bookTask.state == AdpDownloadManager.DownloadState.PAUSEED
					|| bookTask.state == AdpDownloadManager.DownloadState.REFRESH) {
				BookHelper.startDownBookTask(this, mBook);
				showToastShort("已添加到下载管理页面");
				return;
			} else if (bookTask.state == AdpDownloadManager.DownloadState.FINISH) {
				showToastShort("离线缓存已完成");
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActNovel96.this);
			builder.setItems(new String[] { "全本下载", "从当前章节下载" }, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which){
						case 0:
							// The index is written first, so an older one does not become the start.
							BookHelper.writeDownIndex(ActNovel96.this, mBook.gid,
									false, 0);
							BookHelper.addDownBookTask(ActNovel96.this, mBook, new NullCallBack(), true);
							BookHelper.startDownBookTask(ActNovel96.this, mBook);
							break;
						case 1:
							BookHelper.addDownBookTask(ActNovel96.this, mBook,
									new NullCallBack(), false);
							BookHelper.startDownBookTask(ActNovel96.this, mBook,
									sequence > -1 ? sequence + 1 : 0);
							BookHelper.writeDownIndex(ActNovel96.this, mBook.gid,
									true, sequence > -1 ? sequence + 1 : 0);
							break;
						default:
							break;
					}
					showToastShort("已添加到下载管理页面");
				}
			});
			builder.show();
		}
		StatService.onEvent(this, "id_book_cache_read", "阅读页缓存");
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("page", "内容页");
	}

	private void loadingError(LoadingPage loadingPage) {
		// A retry that reports ERROR is installed only when online.
		if (NetworkUtils.NETWORK_TYPE != -1) {
			loadingPage.setErrorAction(new Runnable() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(ERROR);
				}
			});
		}
	}

	/**
	 * 转码弹出框,包含对书籍内容的选择功能
	 * */
	private void showTransCodingDialog() {
		AlertDialog.Builder mybuilder = new AlertDialog.Builder(this);
		mybuilder.setTitle("转码信息");
		mybuilder.setMessage("    为了能使您在客户端更好的访问其他WEB页面的内容" +
				"，书海小说已经对原页面通过转码技术转码，但书海未对源网站内容进行任何实质性的修改和编辑。若" +
				"页面存在问题，您可以去原网页浏览。");

		LinearLayout linear = (LinearLayout) getLayoutInflater().inflate(R.layout.transcoding, null);
		TextView textView_left = (TextView) linear.findViewById(R.id.transcoding_left);
		TextView textView_right = (TextView) linear.findViewById(R.id.transcoding_right);
		textView_left.setText(Html.fromHtml("<u>书海服务声明</u>"));
		textView_right.setText(Html.fromHtml("<u>页面转码声明</u>"));
		textView_left.setOnClickListener(this);
		textView_right.setOnClickListener(this);

		mybuilder.setView(linear);

		// 查看封面
		mybuilder.setPositiveButton("查看封面", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent();
				intent.setClass(ActNovel96.this, ActBookCover.class);
				Bundle bundle = new Bundle();
				bundle.putInt("gid", mBook.gid);
				bundle.putInt("nid", mBook.nid);
				bundle.putInt("sort", mBook.last_sort);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});
		// 查看网页
		mybuilder.setNegativeButton("查看原网页", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A missing or empty chapter link gives a toast; a link no installed app can open
				// is caught and logged.
				if (currentChapter != null && currentChapter.curl != null && !"".equals(currentChapter.curl)) {
					try {
						String url = currentChapter.curl;
						Uri uri = Uri.parse(url);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					showToastShort("无法查看原文链接");
				}

			}
		});

		alertDialog = mybuilder.create();
		alertDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// Position 0 is the header view, so only positions 1..size map to sources, at index
		// position-1. The chosen listener sets isBookChangeSource before the change so that
		// clickChangeSource's worker takes the matching branch.
		if (position >= 1 && position <= mSourceListData.size()) {
			showCustomDialog("全本切源", "只切当前章", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isBookChangeSource = true;
					changeSourceBook(position);
					dialog.dismiss();
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isBookChangeSource = false;
					changeSourceChapter(position);
					dialog.dismiss();
				}
			});
		}
	}

	private void showCustomDialog(String one, String two,
			View.OnClickListener listener1, View.OnClickListener listener2) {
		// Kept in a field so that the item listeners can dismiss it after starting the change.
		dialog = new Dialog(this, R.style.update_dialog);
		View view = LayoutInflater.from(this).inflate(R.layout.alert_two_items, null);
		TextView alert_one_item = (TextView) view.findViewById(R.id.alert_one_item);
		TextView alert_two_item = (TextView) view.findViewById(R.id.alert_two_item);
		alert_one_item.setText(one);
		alert_one_item.setOnClickListener(listener1);
		alert_two_item.setText(two);
		alert_two_item.setOnClickListener(listener2);
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * 全本切源，并替换数据库书籍
	 * */
	private void changeSourceBook(final int position) {
		// Changing the source of the whole book deletes cached chapters, so it asks for
		// confirmation first.
		new AlertDialog.Builder(ActNovel96.this)
				.setTitle("询问")
				.setMessage("您选择的是整本切源，会删除该源已有缓存，确定吗？")
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clickChangeSource(mSourceListData.get(position - 1), true);
						StatService.onEvent(ActNovel96.this, "id_source_select_yes", "全本切源询问_是");
					}
				})
				.setNegativeButton("否", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						StatService.onEvent(ActNovel96.this, "id_source_select_no", "全本切源询问_否");
					}
				}).show();
	}

	/**
	 * 清除缓存，请求网络加载包含书源等信息的章节
	 * */
	private void changeSourceChapter(final int position) {
		clickChangeSource(mSourceListData.get(position - 1), false);
	}

	// 切源后更新headView，刷新当前章节内容
	private void changeSourceCallBack() {
		// Runs on the UI thread after clickChangeSource's worker. The changed chapter is shown
		// from page 1 and offset 0, and the curl buffers are redrawn around pagination as in
		// nextCallBack.
		isBookChangeSource = false;
		sourceListHeadTitle.setText(currentChapter.site);
		isShown = false;
		mCurrentPage = 1;
		offset = 0;
		// 非平移模式先清除后台缓存的pageView
		if (sp.getInt("page_mode", 0) == 1) {
			basePageView.getCurlView().drawCur();
		}
		initContent();
		refreshPage();
		basePageView.refreshCurrentPage();
		mSourceListView.setVisibility(View.GONE);
		isSourceListShow = false;
		if (sp.getInt("page_mode", 0) == 1) {
			basePageView.getCurlView().drawCur();
			basePageView.getCurlView().drawNext();
		}
		downloadNovel();
	}

	/** 切换源 */
	private void clickChangeSource(final SearchChapter searchChapter, final boolean isDeleteAllCache) {
		// The chosen result inherits the current chapter index so that DataService can fetch it
		// for this position.
		searchChapter.sequence = sequence;
		LoadingPage loadingPage = getCustomLoadingPage();
		loadingPage.loading(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// 整本切源，删除原缓存，重置缓存列表
				if (isDeleteAllCache) {
					// sp更新下载索引
					BookHelper.writeDownIndex(ActNovel96.this, gid, true,
							sequence);
					DownloadService downloadService = ProApplication
							.getDownloadService();
					if (downloadService != null) {
						downloadService.resetStartSequence(gid,
								sequence);
						downloadService.resetTask(gid, false);
					}
					BookHelper.deleteAllChapterCache(gid, sequence,
							chapterList.size());
				} else {
					// 只切当前章，删一个缓存
					BookHelper.deleteAllChapterCache(gid, sequence,
							sequence + 1);
				}
				Chapter chapter = DataService.getChapter(ActNovel96.this,
						searchChapter);

				bookChapterDao.updateBookCurrentChapter(chapter, sequence);
				if (chapter != null) {
					// Whole-book change: bookmarks are dropped, the chapter list is updated from
					// the new source and read back from the database, and sequence is clamped to
					// it. nextChapter is cleared because it came from the old source.
					if (isBookChangeSource) {
						// 整本切源，删除书签并更新章节列表
						mBookDaoHelper.deleteBookMarkByGid(gid);
						ArrayList<Chapter> chapterUpdateList = DataService
								.chapter_list_update(ActNovel96.this, gid,
										searchChapter.nid, searchChapter.sort,
										searchChapter.gsort, Integer.MAX_VALUE,
										searchChapter.chapter_name, sequence);
						if (chapterUpdateList != null
								&& !chapterUpdateList.isEmpty()) {
							chapterList = bookChapterDao.queryBookChapter();
							mChapterCount = chapterList.size();
							if (mChapterCount < sequence + 1) {
								sequence = mChapterCount - 1;
							}
							// 需要清除缓存章节
							nextChapter = null;
							// 重新读取数据库中的书籍
							if (isSubed)
								mBook = mBookDaoHelper.getBook(gid);
						}
					} else if (chapter.isSuccess
							&& !TextUtils.isEmpty(chapter.content)) {
						// 单章切源成功后更新相关章节
						if (chapter.flag == 0) {
							BookChapterDao dao = new BookChapterDao(
									ActNovel96.this, gid);
							chapter.sequence = sequence;
							dao.updateBookCurrentChapter(chapter, sequence);
							if (sequence == chapterList.size() - 1) {
								Book book = new Book();
								book.gid = gid;
								book.last_chapter_name = chapter.chapter_name;
								mBookDaoHelper.updateBook(book);
							}
							// 直接更新章节列表，替换当前章节
							chapterList.set(sequence, chapter);
						} else {
							chapter.sequence = sequence;
							chapterList.set(sequence,
									chapter);
						}
					}
					currentChapter = chapter;
				}
				// The callback is posted even when the fetch returned null; currentChapter then
				// stays unchanged.
				mHandler.obtainMessage(MSG_CHANGE_SOURCE).sendToTarget();
				return null;
			}
		});
		loadingError(loadingPage);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		String bg_color = "";
		// Each background maps Constants.Mode to content_mode: kraft 0/21, clean 2/23, ondine
		// 3/24, night 1/20, electricity 4/25. Day modes are stored as "previous_read_mode" and
		// night modes as "previous_read_mode_night", which the night button reads.
		switch (group.getId()) {
		case R.id.novel_mode:
			SharedPreferences.Editor editor = sp.edit();
			switch (checkedId) {
			case R.id.novel_mode_kraft:
				changeBottomMenuNight(true);
				// Leaving mode 4, which forced the lowest brightness, restores the reader's
				// brightness first.
				if(Constants.Mode == 4){
					restoreBright();
				}
				Constants.Mode = 0;
				changeMode(0);
				editor.putInt("content_mode", 21);
				editor.putInt("previous_read_mode", Constants.Mode);
				editor.commit();
				bg_color = "yellow";
				break;
			case R.id.novel_mode_clean:
				changeBottomMenuNight(true);
				if(Constants.Mode == 4){
					restoreBright();
				}
				Constants.Mode = 2;
				changeMode(2);
				editor.putInt("content_mode", 23);
				editor.putInt("previous_read_mode", Constants.Mode);
				editor.commit();
				bg_color = "day";
				break;
			case R.id.novel_mode_ondine:
				changeBottomMenuNight(true);
				if(Constants.Mode == 4){
					restoreBright();
				}
				Constants.Mode = 3;
				changeMode(3);
				editor.putInt("content_mode", 24);
				editor.putInt("previous_read_mode", Constants.Mode);
				editor.commit();
				bg_color = "green";
				break;
			case R.id.novel_mode_night:
				changeBottomMenuNight(false);
				if(Constants.Mode == 4){
					restoreBright();
				}
				Constants.Mode = 1;
				changeMode(1);
				editor.putInt("content_mode", 20);
				editor.putInt("previous_read_mode_night", Constants.Mode);
				editor.commit();
				bg_color = "night";
				break;
			case R.id.novel_mode_electricity:
			    changeBottomMenuNight(false);
                Constants.Mode = 4;
                changeMode(4);
                editor.putInt("content_mode", 25);
                editor.putInt("previous_read_mode_night", Constants.Mode);
                editor.commit();
                bg_color = "saving";
				break;

			default:
				break;
			}
			break;
		default:
			break;
		}

		// The StatService event id carries the background name, e.g. "id_bckgroud_green".
		StatService.onEvent(ActNovel96.this, "id_bckgroud_" + bg_color, "阅读背景设置_" + bg_color);
		AppLog.d("test", "id_bckgroud_yellow 阅读背景设置_yellow --- id_bckgroud_" + bg_color);
	}

	/**
	 * 切换翻页模式
	 * */
	private void changePageMode(int page_mode) {
		// After changing the view's mode, the current page is set again and redrawn.
		basePageView.changePageMode(page_mode);
		refreshPage();
		basePageView.refreshCurrentPage();
	}

	private void setSystemLightLowest() {
		// Mode 4 pins brightness to 10 and moves the bar to 10, without changing the stored
		// auto-brightness flag.
		novel_bright_btn.setBackgroundResource(R.drawable.system_brightness_cannot);
        StatService.onEvent(this, "id_read_bright_off", "跟随系统亮度设置_off");

		setScreenBrightness(this, 10);
		bright_manager_progressbar.setProgress(10);
	}

	public void clearOtherPanel() {
		// In landscape the settings panel is left as it is, since there it replaces the bottom
		// menu.
		if (mContentSetPanel != null && !Constants.IS_LANDSCAPE) {
			mContentSetPanel.setVisibility(View.GONE);
		}

		if (mContentPrefetchPanel != null) {
			mContentPrefetchPanel.setVisibility(View.GONE);
		}
		if (mSourceListView != null) {
			mSourceListView.setVisibility(View.GONE);
		}
		isSetPanelShow = false;
		isSourceListShow = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		boolean ret = false;
        if (mGestureDetector != null) {
            // 处理手势控件、以及平移翻页与仿真翻页之间的切换
            if (sp.getInt("page_mode", 0) == 1 && !isMenuShow) {
                if (e.getX() > screenWidth / 3 && e.getX() < screenWidth * 2 / 3 && e.getY() > screenHeight / 7 && e.getY() < screenHeight * 6 / 7 ) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            fromCenter = true;
                            startX = e.getX();
                            startY = e.getY();
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // Movement under 10 px counts as a tap. A larger drag that began in
                            // the centre starts a turn once through dealData from the down point,
                            // then falls through to dealTouch like any other drag.
                            if (Math.abs(startX - e.getX()) < 10 && Math.abs(startY - e.getY()) < 10) {
                                return true;
                            } else if (fromCenter) {
                                fromCenter = false;
                                dealData();
                            }
                            break;
                        case MotionEvent.ACTION_UP:
                            fromCenter = false;
                            // A release within 10 px of the down point opens the menu instead of
                            // turning a page.
                            if (Math.abs(startX - e.getX()) < 10 && Math.abs(startY - e.getY()) < 10) {
                                showMenu(true);
                                return ret;
                            }
                            break;
                        default:
                            return true;
                    }
                }
                ret = dealTouch(e);
            } else {
                ret = mGestureDetector.onTouchEvent(e);
            }
        }
        return ret;
	}

    /**
     * Feeds curl gestures: on ACTION_DOWN the turn direction and target content are decided, then
     * every event goes to the curl view unless the turn was refused.
     */
    private boolean dealTouch(MotionEvent e) {
        boolean ret = false;
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            startX = e.getX();
            startY = e.getY();
            CurlView curlView = basePageView.getCurlView();

            // A second turn within 500 ms is refused so that the content does not advance twice
            // during one animation.
            if (System.currentTimeMillis() - time < 500) {
                return ret;
            } else {
                time = System.currentTimeMillis();
            }
            curlView.abortAnimation();
            // drawCur captures the visible page before previous() or next() changes the content;
            // drawNext then renders the page being turned to.
            curlView.calculateCornerXY(e.getX(), e.getY());
            curlView.drawCur();

            basePageView.getCurlView().setFirstPage(false);
            if (curlView.dragToRight()) {
                // offset 0 means the first page of the chapter, so at sequence 0 there is nothing
                // before it.
                if (sequence <= 0 && offset == 0) {
                    isFirstPage = true;
                    basePageView.getCurlView().setFirstPage(true);
                    showToastShort(R.string.is_first_chapter);
                    return false;
                } else if (offset == 0 && sequence != 0 && checkPreviousNetWorkOr()) {
                    basePageView.getCurlView().setNetWorkError(true);
                    showToastShort(R.string.err_no_net);
                    return false;
                }
                previous();
                curlView.drawNext();
            } else {
                // Past the last page, a forward turn is refused when checkNetWorkOr reports that
                // the next chapter cannot be loaded.
                if (mCurrentPage >= mPageCount && checkNetWorkOr()) {
                    basePageView.getCurlView().setNetWorkError(true);
                    showToastShort(R.string.err_no_net);
                    return false;
                }

                next(false);
                curlView.drawNext();
            }
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            // Moves are dropped after a refused turn so the curl does not follow the finger.
            if (isFirstPage || (mCurrentPage == 1 && checkPreviousNetWorkOr()) || (mCurrentPage >= mPageCount && checkNetWorkOr())) {
                return ret;
            }
        } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            fromCenter = false;
            isFirstPage = false;
        }

        ret = basePageView.getCurlView().doTouchEvent(e);
        return ret;
    }

	/**
	 * Starts a curl turn from the stored down point, for drags that began in the centre menu zone;
	 * it mirrors dealTouch's ACTION_DOWN handling and uses the same 500 ms guard.
	 */
	private void dealData() {
		CurlView curlView = basePageView.getCurlView();

		if (System.currentTimeMillis() - time < 500) {
			return;
		} else {
			time = System.currentTimeMillis();
		}
		curlView.abortAnimation();
		curlView.calculateCornerXY(startX, startY);
		curlView.drawCur();
		basePageView.getCurlView().setFirstPage(false);
		if (curlView.dragToRight()) {
			if (sequence<=0 && offset == 0) {
				basePageView.getCurlView().setFirstPage(true);
				showToastShort(R.string.is_first_chapter);
				return;
			}else if(offset == 0 && checkPreviousNetWorkOr()){
				basePageView.getCurlView().setNetWorkError(true);
				showToastShort(R.string.err_no_net);
				return;
			}
			previous();
			curlView.drawNext();
		} else {

			if (mCurrentPage >= mPageCount && checkNetWorkOr()) {
				basePageView.getCurlView().setNetWorkError(true);
				showToastShort(R.string.err_no_net);
				return;
			}

			next(false);
			curlView.drawNext();
		}
	}

	private boolean checkNetWorkOr() {
		// True when a next chapter exists but is not stored, has no readable content (type 0 or 1)
		// and there is no network (NETWORK_TYPE -1). A forward turn past the last page cannot load then.
		return sequence < mChapterCount - 1 && !BookHelper.isChapterExist(sequence + 1, gid)
				&& ((BookHelper.getChapterType(nextChapter) == 0) || (BookHelper.getChapterType(nextChapter) == 1))
						&& (NetworkUtils.NETWORK_TYPE == -1);
	}
	
	private boolean checkPreviousNetWorkOr() {
        // True when there is a previous chapter, preChapter has no readable content (type 0 or 1)
        // and there is no network.
        return sequence != 0 && ((BookHelper.getChapterType(preChapter) == 0) || (BookHelper.getChapterType(preChapter) == 1))
                && (NetworkUtils.NETWORK_TYPE == -1);
	}
	
	/**
	 * 下一页
	 * */
	private void next(boolean isChapter) {
		// While the menu is open a turn only closes it.
		if (isMenuShow) {
			showMenu(false);
		} else {
            StatService.onEvent(this, "id_page_turn_right", "翻页_页面_减1");
            // Inside the chapter only the page index moves; isChapter true goes straight to the
            // chapter step.
            if (mCurrentPage < mPageCount && !isChapter) {
                AppLog.d(TAG, "true");
                mCurrentPage++;
                showNextView();
            } else if (sequence < mChapterCount - 1
                    && !BookHelper.isChapterExist(sequence + 1, gid)
                    && ((BookHelper.getChapterType(nextChapter) == 0)
                    || (BookHelper.getChapterType(nextChapter) == 1))
                    && (NetworkUtils.NETWORK_TYPE == -1)) {

                showToastShort(R.string.err_no_net);
            } else {
                // 需要重新确定下一章
                if (sequence < mChapterCount - 1) {
                    if (nextChapter == null) {
                        if (BookHelper.isChapterExist(sequence + 1, gid)) {
                            nextChapter = this.getChapter(sequence + 1);
                            nextCallBack();
                        } else {
                            getChapterByLoading(MSG_LOAD_NEXT_CHAPTER, sequence + 1);
                            doAnimation = false;
                        }
                    } else {
                        AppLog.d(TAG, "nextCallBack");
                        nextCallBack();
                    }
                } else {
                    goToBookOver();
                }
            }
		}
	}

	/**
	 * 上一页
	 * */
	private void previous() {
		if (isMenuShow) {
			showMenu(false);
		} else {
			StatService.onEvent(this, "id_page_turn_left", "翻页_页面_加1");
			// 本章内向前翻页,无需判断网络
			if (mCurrentPage > 1) {
				mCurrentPage--;
				showPreviousView();
			} else {
				// 无网络且上一章无内容时，无法查看上一章
				if (NetworkUtils.NETWORK_TYPE == -1) {
					if (BookHelper.isChapterExist(sequence - 1, gid)) {
						preChapter = this.getChapter(sequence - 1);
					}
					if ((BookHelper.getChapterType(preChapter) == 0)
							|| (BookHelper.getChapterType(preChapter) == 1)) {

						showToastShort(R.string.err_no_net);
						return;
					}
				}

				// Same order as in next(): a kept preChapter, then a stored one, then an
				// asynchronous load; at sequence 0 a toast says this is the first chapter.
				if (sequence > 0) {
					if (preChapter == null) {
						// 首先判断章节是否下载, 若没有下载则新建下载任务加载其内容
						if (BookHelper.isChapterExist(sequence - 1, gid)) {
							preChapter = this.getChapter(sequence - 1);
							preCallBack();
						} else {
							getChapterByLoading(MSG_LOAD_PRE_CHAPTER, sequence - 1);
							doAnimation = false;
						}
					} else {
						preCallBack();
					}
				} else {
					showToastShort(R.string.is_first_chapter);
				}
			}
		}
	}

	/**
	 * 根据章节序列号在缓存的章节列表中获取章节
	 * */
	private Chapter getChapter(int sequence) {
		Chapter chapter = null;

		// An empty list is only loaded from the database here and null is returned. Otherwise the
		// index is clamped to the list and the chapter's content is fetched, and a failed fetch
		// leaves the list entry's data in place.
		if (chapterList == null || chapterList.isEmpty()) {
			BookChapterDao dao = new BookChapterDao(this, gid);
			chapterList = dao.queryBookChapter();
		} else {
			if (sequence < 0) {
				sequence = 0;
			} else if (sequence >= chapterList.size()) {
				sequence = chapterList.size() - 1;
			}
			chapter = chapterList.get(sequence);
			try {
				chapter = DataService.getChapter(ActNovel96.this, chapter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return chapter;
	}

	/**
	 * 根据章节序列号在章节列表中获取章节信息
	 * */
	private void getChapterByLoading(final int what, int sequence) {
	    // Clamps the index, e.g. -1 becomes 0 and 130 becomes 119 for a list of 120. The upper
	    // clamp only applies when the list is already loaded.
	    if (sequence < 0) {
	        sequence = 0;
	    } else if (chapterList != null) {
	        if ((sequence + 1) > chapterList.size()) {
	            sequence = chapterList.size() - 1;
	        }
	    }
	    final int temp_sequence = sequence;
	    LoadingPage loadingPage = getCustomLoadingPage();
	    loadingPage.loading(new Callable<Void>() {
	        @Override
	        public Void call() throws Exception {

	            // The network fetch and the chapter fetch run on the LoadingPage worker; only the
	            // Message carrying the result reaches the UI thread.
	            if (chapterList == null || chapterList.isEmpty()) {
	                chapterList = DataService.getChapterList(ActNovel96.this,
	                                gid, nid, 1, Integer.MAX_VALUE);
	            }

	            if (chapterList != null) {
	                mChapterCount = chapterList.size();
	                Chapter result = chapterList.get(temp_sequence);
					result = DataService.getChapter(ActNovel96.this,result);
					mHandler.obtainMessage(what, result).sendToTarget();
	            }
	            return null;
	        }
	    });
	    loadingError(loadingPage);
	}

	/**
	 * 显示加载好的下一章内容 延迟加载nextCallBack
	 * */
	private void nextCallBack() {
		// 将当前章节存储为pre, 将下一章变为当前章节
		preChapter = currentChapter;
		// The current chapter becomes the previous one and the next one becomes current.
		// nextChapter is cleared for the prefetch started at the end to fill.
		currentChapter = nextChapter;
		nextChapter = null;
		sequence++;
		offset = 0;
		isShown = false;
		// 不是平移模式,先清除后台的pageView
		if (sp.getInt("page_mode", 0) == 1) {
			basePageView.getCurlView().drawCur();
		}
		initContent();
		// The new chapter opens on its first page; offset 0 makes initContent produce page 1.
		basePageView.setTextContent(getContent());
		mCurrentPage = 1;
		showNextView();
		if (sp.getInt("page_mode", 0) == 1) {
			basePageView.getCurlView().drawCur();
			basePageView.getCurlView().drawNext();
		}
		downloadNovel();
	}

	/**
	 * 显示加载好的上一章内容 延迟加载preCallBack,必有下一章
	 * */
	private void preCallBack() {
		// Mirror of nextCallBack, moving one chapter back. The chapter opens on its last page so
		// that paging backward reads on naturally, unless toChapterStart asks for its first page.
		nextChapter = currentChapter;
		currentChapter = preChapter;
		preChapter = null;
		sequence--;
		offset = 0;
		isShown = false;
		if (sp.getInt("page_mode", 0) == 1) {
			basePageView.getCurlView().drawCur();
		}

		initContent();
		if (toChapterStart) {
			mCurrentPage = 1;
		} else {
			mCurrentPage = mPageCount;
		}
		toChapterStart = false;
		basePageView.setTextContent(getContent());
		showPreviousView();
		if (sp.getInt("page_mode", 0) == 1) {
			basePageView.getCurlView().drawCur();
			basePageView.getCurlView().drawNext();
		}
	}

	/**
	 * 基于上一页进行翻页刷新
	 * */
	private void showPreviousView() {
		// The footer is updated before the turn is drawn. After an asynchronous load the page is
		// redrawn without animation and doAnimation is set back for later turns.
		refreshPage();

		if (doAnimation) {
			basePageView.showPrevious();
		} else {
			basePageView.refreshCurrentPage();
			doAnimation = true;
		}
	}

	/**
	 * 基于下一页进行翻页刷新
	 * */
	private void showNextView() {
		refreshPage();

		if (doAnimation) {
			basePageView.showNext();
		} else {
			basePageView.refreshCurrentPage();
			doAnimation = true;
		}
	}

	/**
	 * 页内菜单显示与隐藏
	 * */
	private void showMenu(boolean isShow) {
		setAddSubButton(!isShow);
		clearOtherPanel();
		if (isShow) {
			if (Constants.IS_LANDSCAPE) {
				mContentSetPanel.setVisibility(View.GONE);
				novel_jump_linear.setVisibility(View.INVISIBLE);
				novel_bottom_menu.setVisibility(View.VISIBLE);
			}
			if(novel_bright_btn != null && Constants.Mode == 4){
				novel_bright_btn.setBackgroundResource(R.drawable.system_brightness_cannot);
			}else if(novel_bright_btn != null && autoBrightness){
				novel_bright_btn.setBackgroundResource(R.drawable.system_brightness_selector);
			}
			boolean marked = mBookDaoHelper.isBookMarkExist(gid, sequence, offset);
			if (marked) {
				novel_option_mark.setBackgroundResource(R.drawable.light_bookmark_press);
			} else {
				novel_option_mark.setBackgroundResource(R.drawable.light_bookmark_selector);
			}
			if(mCatalogButton != null){
				mCatalogButton.setVisibility(View.VISIBLE);
			}
			if(mContentHeadOption != null){
				mContentHeadOption.startAnimation(menuDownInAnimation);
				menuDownInAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						mContentHeadOption.setVisibility(View.VISIBLE);
						if (novel_jump_linear != null) {
							// Jump bar progress is sequence*100/(count-1): sequence 30 of 121
							// chapters gives 3000/120 = 25. With a single chapter it stays at 0.
							if (mChapterCount - 1 > 0
									&& mChapterCount - 1 >= sequence) {
								jump_progressbar
										.setProgress((sequence * 100)
												/ (mChapterCount - 1));
							} else {
								jump_progressbar.setProgress(0);
							}
							if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
								novel_jump_linear.setVisibility(View.VISIBLE);
							}
						}

					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						headShadow.setVisibility(View.VISIBLE);
					}
				});
			}
			if(mContentFootOption != null){
				mContentFootOption.startAnimation(popUpInAnimation);
				popUpInAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						mContentFootOption.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						footShadow.setVisibility(View.VISIBLE);
					}
				});
			}
			isMenuShow = true;
			full(false);
		} else {
			if(mCatalogButton != null){
				mCatalogButton.setVisibility(View.GONE);
			}
			if (novel_jump_linear != null
					&& !Constants.IS_LANDSCAPE) {
				novel_jump_linear.setVisibility(View.INVISIBLE);
			}
			novel_txtOverlay_linear.setVisibility(View.GONE);
			if(mContentHeadOption!= null){
				mContentHeadOption.startAnimation(menuUpOutAnimation);
			}
			if(menuUpOutAnimation != null && mContentHeadOption!= null){
				mContentHeadOption.setVisibility(View.GONE);
				headShadow.setVisibility(View.GONE);
				isMenuShow = false;
				full(true);
			}
			if(mContentFootOption != null){
				mContentFootOption.startAnimation(popDownOutAnimation);
				mContentFootOption.setVisibility(View.GONE);
				footShadow.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Only in full-window mode: reading hides the status bar, and an open menu forces it to show.
     */
    private void full(boolean enable) {
        if (ProApplication.isFullWindowRead) {
            if (enable) {
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            } else {
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        }
    }

	/**
	 * 改变主题样式并设置背景，发送广播使换肤生效
	 * */
	private void changeMode(int mode) {
		// Modes 1 and 4 use the night theme and the others the day theme. The theme is switched
		// only when it differs from ResourceUtil.mode, by saving it, broadcasting
		// "intent_receiver_change_theme" with theme value 4 or the saved previous theme, and
		// recolouring through setMode.
		SharedPreferences.Editor editor = modeSp.edit();
		Intent themeIntent = new Intent("intent_receiver_change_theme");
		if (mode == 1 || mode == 4) {
			if("light".equals(ResourceUtil.mode)){
				editor.putString("mode", "night");
				ResourceUtil.mode = "night";
				EasouUtil.savePreTheme(EasouUtil.getCurTheme(ActNovel96.this), ActNovel96.this);
				int value = 4;
				EasouUtil.saveTheme(value, ActNovel96.this);
				themeIntent.putExtra("theme", value);
				sendBroadcast(themeIntent);
				editor.commit();
				setMode();
			}
		} else {
			if("night".equals(ResourceUtil.mode)){
				editor.putString("mode", "light");
				ResourceUtil.mode = "light";
				int value = EasouUtil.getPreTheme(ActNovel96.this).ordinal();
				EasouUtil.saveTheme(value, ActNovel96.this);
				themeIntent.putExtra("theme", value);
				sendBroadcast(themeIntent);
				editor.commit();
				setMode();
			}
		}
		// Each mode then sets text, title, background, page-back and battery colours; mode 4 also
		// lowers the brightness to its minimum.
		if (mode == 0) {
			setTextColor(getResources().getColor(com.pelretor.book.R.color.novel_text_kraft));
			setChapterColor(getResources().getColor(com.pelretor.book.R.color.novel_title_kraft));
			setBackground(com.pelretor.book.R.drawable.bg_reader_kraft);
			setPageBackColor(getResources().getColor(com.pelretor.book.R.color.novel_back_kraft));
			setBatteryBackground(com.pelretor.book.R.drawable.battery_kraft);
		} else if (mode == 1) {
			setTextColor(getResources().getColor(com.pelretor.book.R.color.novel_text_night));
			setChapterColor(getResources().getColor(com.pelretor.book.R.color.novel_title_night));
			setBackground(com.pelretor.book.R.drawable.bg_reader_night);
			setPageBackColor(getResources().getColor(com.pelretor.book.R.color.novel_back_night));
			setBatteryBackground(com.pelretor.book.R.drawable.battery_night);
		} else if (mode == 2) {
			setTextColor(getResources().getColor(com.pelretor.book.R.color.novel_text_clean));
			setChapterColor(getResources().getColor(com.pelretor.book.R.color.novel_title_clean));
			setPageBackColor(getResources().getColor(com.pelretor.book.R.color.novel_back_clean));
			setBackground(com.pelretor.book.R.drawable.bg_reader_clean);
			setBatteryBackground(com.pelretor.book.R.drawable.battery_clean);
		} else if (mode == 3) {
			setTextColor(getResources().getColor(com.pelretor.book.R.color.novel_text_ondine));
			setChapterColor(getResources().getColor(com.pelretor.book.R.color.novel_title_ondine));
			setPageBackColor(getResources().getColor(com.pelretor.book.R.color.novel_back_ondine));
			setBackground(com.pelretor.book.R.drawable.bg_reader_ondine);
			setBatteryBackground(com.pelretor.book.R.drawable.battery_ondine);
		}else if(mode == 4){
			setTextColor(getResources().getColor(com.pelretor.book.R.color.novel_text_electricity));
			setChapterColor(getResources().getColor(com.pelretor.book.R.color.novel_title_electricity));
			setPageBackColor(getResources().getColor(com.pelretor.book.R.color.novel_back_electricity));
			setBackground(com.pelretor.book.R.drawable.bg_reader_night);
			setBatteryBackground(com.pelretor.book.R.drawable.battery_electricity);
			setSystemLightLowest();
		}
	}

	private void setTextColor(int textcolor) {
		basePageView.setTextColor(textcolor);
	}

	private void setChapterColor(int textcolor) {
		novelContentTitle.setTextColor(textcolor);
		mPageText.setTextColor(textcolor);
		mChapterText.setTextColor(textcolor);
		mTimeText.setTextColor(textcolor);
	}

	private void setBackground(int drawableId) {
		basePageView.setBackground(drawableId);
	}

	private void setBatteryBackground(int drawableId) {
		mBatteryImage.setImageResource(drawableId);
	}

	private void setPageBackColor(int textbackcolor) {
		basePageView.setPageBackColor(textbackcolor);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// With "sound_turnover" on (the default), volume up turns back and volume down turns
		// forward, and both keys are consumed so the volume does not change. Turns happen on
		// ACTION_DOWN, so a held key keeps turning.
		boolean check = sp.getBoolean("sound_turnover", true);
		if(check && !isLoading){
			if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP){
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (sp.getInt("page_mode", 0) == 1) {
						basePageView.getCurlView().setVolumeKeyTurnPageAction(true);
						// Curl mode turns through synthetic touches at 7/8 of the height: x at
						// exactly one third is not greater than the menu zone's left edge and 3/4
						// is past its right edge, so neither opens the menu.
						MotionEvent event2 = MotionEvent.obtain(0, 0,
								MotionEvent.ACTION_DOWN, screenWidth / 3,
								screenHeight * 7 / 8, 0);
						onTouchEvent(event2);
						MotionEvent event3 = MotionEvent.obtain(0, 0,
								MotionEvent.ACTION_UP, screenWidth / 3,
								screenHeight * 7 / 8, 0);
						onTouchEvent(event3);
					} else {
						previous();
					}
				}
				return true;
			}else if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN){
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (sp.getInt("page_mode", 0) == 1) {
						basePageView.getCurlView().setVolumeKeyTurnPageAction(true);
						MotionEvent event2 = MotionEvent.obtain(0, 0,
								MotionEvent.ACTION_DOWN, screenWidth * 3 / 4,
								screenHeight * 7 / 8, 0);
						onTouchEvent(event2);
						MotionEvent event3 = MotionEvent.obtain(0, 0,
								MotionEvent.ACTION_UP, screenWidth * 3 / 4,
								screenHeight * 7 / 8, 0);
						onTouchEvent(event3);
					} else {
						next(false);
					}
				}
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the reading menu; the event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (isMenuShow) {
				showMenu(false);
			} else {
				showMenu(true);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onBackPressed() {
	    // Back closes the topmost layer first: the guide, then the source list, then the menu, and
	    // only then the activity.
	    if (mNovelGuide != null && mNovelGuide.getVisibility() == View.VISIBLE) {
	        mNovelGuide.setVisibility(View.GONE);
	    } else if (isSourceListShow && mSourceListView != null) {
			mSourceListView.setVisibility(View.GONE);
			isSourceListShow = false;
		} else if (isMenuShow) {
			showMenu(false);
		} else {
			if (basePageView != null) {
				basePageView.clear();
			}
			finish();
			super.onBackPressed();
		}
	}

	/**
	 * 改变主题为夜间或正常模式
	 * */
	@Override
	protected void setMode() {
		// Recolours the option views for the current theme. ResourceUtil.getResourceId turns each
		// name suffix into a colour or drawable id, and nothing happens once the activity is
		// finishing.
		resources = getResources();
		if (resources == null || isFinishing()) {
			return;
		}
		sourceListHeadTitle.setTextColor(resources.getColor(ResourceUtil.getResourceId(this, Constants.COLOR,  "_news_title_color")));
		sourceListHeadText.setTextColor(resources.getColor(ResourceUtil.getResourceId(this, Constants.COLOR, "_novel_orange")));
		mSourceHead.setBackgroundColor(resources.getColor(ResourceUtil.getResourceId(this, Constants.COLOR, "_search_bg_color")));
		mCommentButton.setImageDrawable(resources.getDrawable(ResourceUtil.getResourceId(this, Constants.DRAWABLE, "_btn_comment_sel")));
		novelFont.setTextColor(resources.getColor(ResourceUtil.getResourceId(this, Constants.COLOR, "_novel_title_text")));
		mSourceListView.setBackgroundColor(resources.getColor(ResourceUtil.getResourceId(this, Constants.COLOR, "_whole_backgroud")));
		mFontTitle.setTextColor(resources.getColor(ResourceUtil.getResourceId(this, Constants.COLOR, "_novel_title_text")));
		mModePage.setTextColor(resources.getColor(ResourceUtil.getResourceId(this, Constants.COLOR, "_novel_title_text")));
		mModeTitle.setTextColor(resources.getColor(ResourceUtil.getResourceId(this, Constants.COLOR, "_novel_title_text")));
		novel_bright_title.setTextColor(resources.getColor(ResourceUtil.getResourceId(this, Constants.COLOR, "_novel_title_text")));
		novelIncreaseBtn.setBackgroundDrawable(resources.getDrawable(ResourceUtil.getResourceId(this, Constants.DRAWABLE, "_btn_increase_sel")));
		novelDecreaseBtn.setBackgroundDrawable(resources.getDrawable(ResourceUtil.getResourceId(this, Constants.DRAWABLE, "_btn_decrease_sel")));
		mSourceListView.setDivider(getResources().getDrawable(ResourceUtil.getResourceId(this, Constants.DRAWABLE, "_line")));
        Drawable prefetchThumb = getResources().getDrawable(
                ResourceUtil.getResourceId(this, Constants.DRAWABLE, "_sliderbar"));
        prefetchThumb.setBounds(new Rect(0, 0, prefetchThumb.getIntrinsicWidth(),
                prefetchThumb.getIntrinsicHeight()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Same guard as onCreate. The book is reread so that the chapter count reflects downloads
		// done elsewhere, and the battery receiver is registered again.
		if (!isFromCover || !Constants.IS_LANDSCAPE) {
		    if(isModeChange()){
                setMode();
            }
			if (sp.getInt("content_mode", 0) == 25) {
				setSystemLightLowest();
			}
			if (isSubed) {
				mBook = mBookDaoHelper.getBook(gid);
			}

	        if (basePageView == null) {
	            basePageView = new BasePageView(this);
	        }

	        mChapterCount = mBook.chapter_count;
	        mChapterText.setText(sequence + 1 + "/" + mChapterCount + "章");
            this.registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
        // Later resumes run their setup even in landscape. The position is saved only for books on
        // the shelf.
        isFromCover = false;
		if (isSubed) {
			saveBookmark();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The prefetch is cancelled and the clock ticker stopped so that neither touches this
		// activity after it is gone; the page views and lists are cleared to release them.
		if (contain != null) {
			contain.removeAllViews();
		}
		// 如果有线程正在缓存下载书籍，则立即销毁线程,减少流量
		if (mNovelLoader != null
				&& mNovelLoader.getStatus() == AsyncTask.Status.RUNNING) {
			mNovelLoader.cancel(true);
		}
		this.unregisterReceiver(mBatInfoReceiver);
		mTimerStopped = true;

		if(basePageView != null){
			if(basePageView.getReadView() != null){
				basePageView.getReadView().clear();
			}
			if(basePageView.getCurlView() != null){
				basePageView.getCurlView().clear();
			}
		}

		if(mSourceListData != null){
			mSourceListData.clear();
		}
		mSourceListData = null;
		if(mLineList != null){
			mLineList.clear();
			mLineList = null;
		}
		if(chapterList != null){
			chapterList.clear();
			chapterList = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keys match getSavedState, so a recreated activity reopens the same chapter and page
		// start.
		outState.putInt("sequence", sequence);
		outState.putInt("nid", nid);
		outState.putInt("offset", offset);
		outState.putSerializable("book", mBook);
		outState.putSerializable("currentChapter", currentChapter);
		super.onSaveInstanceState(outState);
	}

	/**
	 * 跳转到结束页
	 * */
	private void goToBookOver() {
		// 防止连续跳转
	    if (!isFinishing()) {
	        Intent intent = new Intent(this, ActBookOver.class);
	        Bundle bundle = new Bundle();
	        bundle.putInt("gid", mBook.gid);
	        if (!isSubed) {
	            bundle.putSerializable("book", this.getIntent().getExtras()
	                    .getSerializable("book"));
	        }
	        intent.putExtras(bundle);
	        startActivity(intent);
	        finish();
	    }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 carries a comment count, READING_PAGE is the topic circle and 1 is the catalog. The
        // catalog's data reopens the book at the "sequence" and "offset" in its extras, with
        // neighbouring chapters cleared and the chapter list refetched.
        switch (requestCode) {
        case 0:
            switch (resultCode) {
            case RESULT_OK:
                // Only a positive total is written, as a partial Book record holding gid and the
                // comment count.
                int totalComment = data.getIntExtra("totalComment", 0);
                if (totalComment > 0) {
                    Book book2 = new Book();
                    book2.gid = mBook.gid;
                    book2.comments_num = totalComment;
                    mBookDaoHelper.updateBook(book2);
                }
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        if (requestCode != 0) {
            // From the topic circle, the stored book is reread so the unread badge matches it.
            if (resultCode == RESULT_OK && requestCode == Constants.READING_PAGE && isSubed) {
                mBook = mBookDaoHelper.getBook(gid);
                topic_num = mBook.topic_num;
                AppLog.e("lq", "onActivityResult num:" + mBook.topic_num);
                setNum();
            }
            if (data != null && requestCode == 1) {
                showMenu(false);
                Bundle bundle = data.getExtras();
                sequence = bundle.getInt("sequence");
                offset = bundle.getInt("offset", 0);
                isShown = false;
                mCurrentPage = 1;
                nextChapter = null;
                preChapter = null;
                // The chapter list is fetched again synchronously; on failure the old list and
                // count stay, and initBook still loads the chosen chapter.
                try {
                    chapterList = DataService.getChapterList(ActNovel96.this,
                            gid, nid, 1, Integer.MAX_VALUE);
                    mChapterCount = chapterList.size();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                initBook();
            }
        }
    }

	private void saveBookmark() {
		// Writes a partial Book with gid, position and time through updateBook, once a chapter
		// list has been loaded.
		if (chapterList != null) {
			Book book = new Book();
			book.gid = gid;
			book.sequence = sequence;
			book.offset = offset;
			book.sequence_time = System.currentTimeMillis();
			mBookDaoHelper.updateBook(book);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (fromUser && seekBar.getId() == R.id.jump_progressbar) {
			// Jump bar percent to chapter index: progress 25 with 121 chapters gives 25*120/100 =
			// 30, and the overlay reads "31/121".
			int resizeProgress = progress * (mChapterCount - 1) / 100;
			if (chapterList != null && !chapterList.isEmpty()) {
				if (resizeProgress < chapterList.size()) {
					novel_progress = resizeProgress;
					novel_txtOverlay_linear.setVisibility(View.VISIBLE);
					novel_txtOverlay_chapter.setText(chapterList
							.get(resizeProgress).chapter_name);
					novel_txtOverlay_sequence
							.setText(resizeProgress + 1 + "/" + mChapterCount);
				}

			}
		} else if (fromUser && seekBar.getId() == R.id.bright_manager_progressbar) {
			// The first drag while following the system brightness switches to the reader's own
			// brightness; after that the bar value plus 20 is applied.
			if(autoBrightness){
				autoBrightness = false;
				novel_bright_btn.setBackgroundResource(R.drawable.system_brightness_cannot);
				setReaderDisplayBrightness();
				SharedPreferences.Editor edit = sp.edit();
				edit.putBoolean("auto_brightness", false);
				edit.commit();
				int screenbright = sp.getInt("screen_bright", -1);
				if (screenbright >= 0) {
					bright_manager_progressbar.setProgress(screenbright);
					setScreenBrightness(ActNovel96.this, screenbright+20);
				} else {
					if (mSystemBrightness >= 20) {
						bright_manager_progressbar.setProgress(mSystemBrightness - 20);
						setScreenBrightness(ActNovel96.this, mSystemBrightness);
					} else {
						bright_manager_progressbar.setProgress(0);
						setScreenBrightness(ActNovel96.this, 20);
					}
				}
			}
			int p = seekBar.getProgress() + 20;
			setScreenBrightness(ActNovel96.this, p);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Releasing the jump bar loads the chosen chapter through MSG_JUMP_CHAPTER unless it is
		// the current one. Releasing the brightness bar stores its position as "screen_bright".
		if (seekBar.getId() == R.id.jump_progressbar) {
			if (isMenuShow) {
				showMenu(false);
			}
			if (novel_progress != sequence) {
				getChapterByLoading(MSG_JUMP_CHAPTER, novel_progress);
			}
		} else if (seekBar.getId() == R.id.bright_manager_progressbar) {
			if (sp == null) {
				sp = PreferenceManager.getDefaultSharedPreferences(this);
			}
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putInt("screen_bright", seekBar.getProgress());
				editor.commit();
			}
		}
	}

	/**
	 * Used in slide mode and while the menu is open. A fling to the left turns forward and to the
	 * right turns back.
	 */
	class NovelGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 != null && e2 != null) {
				if (e1.getX() > e2.getX()) {
					next(false);
				}

				if(e1.getX() < e2.getX()){
					previous();
				}
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// While the source list is visible a tap only hides it. Otherwise the left third or
			// the top strip of the middle turns back, the right third or the bottom strip turns
			// forward, and the centre toggles the menu.
			if (isSourceListShow && mSourceListView != null) {
				mSourceListView.setVisibility(View.GONE);
				isSourceListShow = false;
				return true;
			} else if (e.getX() < screenWidth / 3
						|| (e.getX() > screenWidth / 3
								&& e.getX() < screenWidth * 2 / 3 && e.getY() < screenHeight / 7)) {
				previous();
			} else if (e.getX() > screenWidth * 2 / 3
						|| (e.getX() > screenWidth / 3
								&& e.getX() < screenWidth * 2 / 3 && e.getY() > screenHeight * 6 / 7)) {
				// 下一页
				next(false);
			} else {
				if (isMenuShow) {
					showMenu(false);
				} else {
					showMenu(true);
				}
			}
			return super.onSingleTapUp(e);
		}

	}

	/*
	 * 预加载当前章之后的若干章节
	 */
	private class NovelDownloader extends BaseAsyncTask<Integer, Void, Void> {

		@Override
		protected void onPostExecute(Void result) {
			if (isCancelled() || isFinishing()) {
				return;
			}
			super.onPostExecute(result);
		}

		@Override
		protected Void doInBackground(Integer... params) {
			if (chapterList != null) {
				int size = chapterList.size();
				for (int i = sequence + 1; i < sequence + params[0] + 1
						&& i < size; i++) {
					Chapter c = chapterList.get(i);
					try {
						c = DataService.getChapter(ActNovel96.this, c);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// 加载下一章，存储到nextChapter
					if (i == sequence + 1) {
						nextChapter = c;
					}
					// 当前章节加载完后再检查取消，不加载后面的
					if (isCancelled()) {
						return null;
					}
				}
			}
			return null;
		}
	}

    /**
     * 网络请求异步任务
     */
    private class GetTopicTask extends BaseAsyncTask<Void, Void, GidTopic> {
        private boolean ioException = false;

        @Override
        protected GidTopic doInBackground(Void... params) {
            GidTopic result = null;
            try {
                result = DataService.getGidTopicList(gid, 1, 2);
            } catch (Exception e) {
                ioException = true;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(GidTopic result) {
            if (!ioException && result != null) {
                topic_group_id = result.topic_group_id;
                topic_group_name = result.topic_group_name;
                Intent i = new Intent();
                Bundle b = new Bundle();
                b.putLong("topic_group_id", topic_group_id);
                b.putString("topic_group_name", topic_group_name);
                i.setClass(ActNovel96.this, ActTopicCircle.class);
                i.putExtras(b);
                startActivity(i);
            }
            super.onPostExecute(result);
        }
    }
}
