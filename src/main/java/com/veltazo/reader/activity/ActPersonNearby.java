/*
 * Shows people near the device as a paged list and as map markers five at a time, plus a strip of
 * book covers for either the local user or a tapped person. onCreate asks the shared application
 * for a location. The first usable fix draws the user's marker and starts a background load that
 * reports through mHandler, which fills the list, places the first marker batch and zooms to fit
 * it. Scrolling advances the list pages and the change button advances the marker batches. Tapping
 * a marker fetches that person's books and address on worker threads, while tapping the user's own
 * marker restores the bookshelf read from the local database.
 */
package com.veltazo.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mobstat.StatService;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.veltazo.reader.adapter.AdpPersonNearby;
import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.bean.Book;
import com.veltazo.reader.bean.BookPersonNearby;
import com.veltazo.reader.bean.PersonNearby;
import com.veltazo.reader.bean.PersonNearbyGroup;
import com.veltazo.reader.data.DataService;
import com.veltazo.reader.db.BookDaoHelper;
import com.veltazo.reader.imagecache.ImageCacheManager;
import com.veltazo.reader.util.LoginUtils;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.util.SharedPreferencesUtils;
import com.veltazo.reader.view.MyItemizedOverlay;
import com.veltazo.reader.view.MyLocationLayer;
import com.veltazo.reader.view.MyMapView;
import com.veltazo.reader.view.VPContainerView;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Registers itself for toolbar and popup clicks, list scroll and row clicks, and the application's
 * location callback, so every UI event arrives in one of the methods below.
 */
public class ActPersonNearby extends ActivityFrame implements View.OnClickListener,
		AbsListView.OnScrollListener, ProApplication.OnGetLocationListener, AdapterView.OnItemClickListener {
	/**
	 * Message codes for mHandler. Worker code posts one of these so its result is applied on the
	 * handler's thread, and the values are distinct so the switch can tell them apart.
	 */
	private static final int CODE_DATA_ERROR = 10;
	private static final int CODE_GET_BOOKSHELF = 15;
	private static final int CODE_GET_NEARBY_DATA = 0;
	private static final int CODE_GET_LOCATION_INFO = 5;
	private static final int CODE_GET_USER_LOCATION = 25;
	/**
	 * Passed with a maximum count of 100 to the nearby-people request in onGetLocation.
	 */
	private static final int REQUEST_DISTANCE = 10000;
	/**
	 * Number of people placed on the map by each press of the change button.
	 */
	private static final int COUNT_PER_CHANGE = 5;
	/**
	 * Number of rows appended to the list each time the list is scrolled to its end.
	 */
	private static final int COUNT_PER_PAGE = 20;
	private static final String SHARE_TYPE_RENREN = Renren.NAME;
	private static final String SHARE_TYPE_QZONE = QZone.NAME;
	private static final String SHARE_TYPE_SINA_WEIBO = SinaWeibo.NAME;
	private ImageView iv_back;
	private ImageView iv_change;
	private TextView tv_list_map;
	private Activity mActivity;
	private LinearLayout ll_list;
	private LinearLayout ll_loading;
	private LinearLayout ll_content;
	private LinearLayout ll_enter_user_bookshelf;
	private TextView tv_loading;
	private ProgressBar pb_loading;
	private VPContainerView ssv;
	private HorizontalScrollView hsv;
	private ScrollView sv_map;
	private MyMapView mMapView;
	private MapController mMapController;
	private GeoPoint mGeoPoint;
	private MyLocationLayer myLocationOverlay;
	private LocationData data;
	/**
	 * People in the order the server returned them; list pages and onItemClick positions both
	 * index this list.
	 */
	private ArrayList<PersonNearby> personNearbyList;
	/**
	 * Copy of personNearbyList sorted by PersonNearby's own ordering; map batches are cut from
	 * this copy, so the list order is left unchanged.
	 */
	private ArrayList<PersonNearby> sortPersonNearbyList;
	private PersonNearbyGroup personNearbyData;
	private AdpPersonNearby adapterPersonNearby;
	/**
	 * Set when a page load starts and cleared when it ends, so repeated scroll events at the
	 * bottom add only one page.
	 */
	private boolean isLoading;
	/**
	 * Set once the last page has been appended; no further pages are loaded after that.
	 */
	private boolean loadFinish;
	private CheckBox cb_share_data;
	private PopupWindow mPopupWindow;
	/**
	 * True while the user's own marker shows its pressed drawable, so a later tap on another
	 * marker knows to restore the normal one.
	 */
	private boolean hasPressMyLocation;
	private ImageView iv_my_avatar;
	private ImageView iv_avatar;
	private TextView tv_nickname;
	private SharedPreferences sp;
	private int myBookCount;
	private TextView tv_my_book_num;
	private TextView tv_my_book_name;
	private LinearLayout ll_books;
	private TextView tv_address;
	private TextView tv_my_address;
	private String myLocation;
	private LocationClient mLocationClient;
	/**
	 * Only the first location callback is acted on; later fixes are ignored once this is set.
	 */
	private boolean hasGetLocation;
	private BookDaoHelper mBookDaoHelper;
	private ArrayList<BookPersonNearby> myBooks;
	private ProApplication mApplication;
	/**
	 * Stays false through the automatic first batch, so the success toast appears only for batches
	 * the user asked for.
	 */
	private boolean hasClickChange;
	/**
	 * True while the bookshelf panel shows the local user rather than a tapped person; it decides
	 * what the panel's entry button opens.
	 */
	private boolean clickMyLocation = true;
	private String spNickName;
	private String spImgUrl;
	private PersonNearby currentPerson;
	private SharedPreferencesUtils spUtils;
	private MyItemizedOverlay myItemizedOverlay;
	/**
	 * One-based number of the next list page to load.
	 */
	private int currentPage = 1;
	/**
	 * One-based number of the next map batch to show.
	 */
	private int currentChangeNum = 1;
	/**
	 * The batch of people currently on the map; it is cleared and refilled in place for each batch
	 * and handed to the marker overlay.
	 */
	private ArrayList<PersonNearby> tempPersonNearbyList = new ArrayList<PersonNearby>();
	/**
	 * Set when the final batch has been shown; the change button then only repeats the finished
	 * toast.
	 */
	private boolean isChangeFinish;
	/**
	 * Width in pixels that picks which zoom table refreshMap uses.
	 */
	private int screenWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before initBMapManager, which reads mApplication, and before getMyBooks, which
		// uses the database helper set here.
		requestLocation();
		initBMapManager();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		spUtils = new SharedPreferencesUtils(sp);
		// The layout must be set before initView looks up views and before initMapView finds the
		// map view.
		setContentView(R.layout.act_person_nearby);
		mActivity = this;
		initView();
		initMapView();
		initPopupWindow();
		initData();
		getMyBooks();
	}

	/**
	 * Registers this activity for location callbacks, then either starts the shared client or, if
	 * it is already running, asks it for a new fix so a fresh callback still arrives.
	 */
	private void requestLocation() {
		mApplication = (ProApplication) this.getApplication();
		mApplication.setOnGetLocationListener(this);
		mLocationClient = mApplication.mLocationClient;
		mBookDaoHelper = BookDaoHelper.getInstance(this);
		if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		} else {
			mLocationClient.requestLocation();
		}
	}

	/**
	 * Creates and initialises the map manager only when the application has none, so later screens
	 * reuse the same instance.
	 */
	public void initBMapManager() {
		if (mApplication.mBMapManager == null) {
			mApplication.mBMapManager = new BMapManager(this);
			mApplication.mBMapManager.init("YOUR_BAIDU_MAP_KEY",
					new ProApplication.MyGeneralListener());
		}
	}

	private void initView() {
		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_change = (ImageView) findViewById(R.id.iv_change);
		tv_list_map = (TextView) findViewById(R.id.tv_list_map);
		iv_my_avatar = (ImageView) findViewById(R.id.iv_my_avatar);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_nickname = (TextView) findViewById(R.id.tv_nickname);
		tv_my_address = (TextView) findViewById(R.id.tv_my_address);
		tv_my_book_num = (TextView) findViewById(R.id.tv_my_book_num);
		tv_my_book_name = (TextView) findViewById(R.id.tv_my_book_name);
		ssv = (VPContainerView) findViewById(R.id.ssv);
		sv_map = (ScrollView) findViewById(R.id.sv_map);
		ll_books = (LinearLayout) findViewById(R.id.ll_books);
		ll_list = (LinearLayout) findViewById(R.id.ll_list);
		ll_loading = (LinearLayout) findViewById(R.id.ll_loading);
		ll_content = (LinearLayout) findViewById(R.id.ll_content);
		ll_enter_user_bookshelf = (LinearLayout) findViewById(R.id.ll_enter_user_bookshelf);
		tv_loading = (TextView) findViewById(R.id.tv_loading);
		pb_loading = (ProgressBar) findViewById(R.id.pb_loading);
		hsv = (HorizontalScrollView) findViewById(R.id.hsv);
		iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
		iv_back.setOnClickListener(this);
		iv_change.setOnClickListener(this);
		tv_list_map.setOnClickListener(this);
		ll_enter_user_bookshelf.setOnClickListener(this);
		ssv.setOnScrollListener(this);
		ssv.setOnItemClickListener(this);
	}

	/**
	 * Adds a hidden placeholder image centred in the list's RelativeLayout parent and makes it the
	 * list's empty view, so it appears only while the adapter has no rows. It runs after a load
	 * result arrives, so the placeholder is not shown while loading.
	 */
	public void initEmetyView() {
		ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.map_nopeople_pic);
		iv.setVisibility(View.GONE);
		RelativeLayout rl = (RelativeLayout) ssv.getListView().getParent();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		rl.addView(iv, params);
		ssv.getListView().setEmptyView(iv);
	}

	/**
	 * Starts at zoom 17; refreshMap replaces this once the first batch of people is known.
	 */
	public void initMapView() {
		mMapView = (MyMapView) findViewById(R.id.mv);
		myItemizedOverlay = new MyItemizedOverlay(mActivity,
				getResources().getDrawable(R.drawable.icon_gcoding), mMapView);
		mMapController = mMapView.getController();
		mMapController.enableClick(true);
		mMapController.setZoom(17);
		mMapView.setBuiltInZoomControls(true); // 设置启用内置的缩放控件
	}

	private void initPopupWindow() {
		View view = View.inflate(this, R.layout.popup_notify, null);
		mPopupWindow = new PopupWindow(view, RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setOutsideTouchable(false);
		cb_share_data = (CheckBox) view.findViewById(R.id.cb_share_data);
		view.findViewById(R.id.bt_confirm).setOnClickListener(this);
		view.findViewById(R.id.bt_cancel).setOnClickListener(this);
	}

	/**
	 * The adapter starts with an empty list that loadDataByPage appends to in place.
	 */
	private void initData() {
		initUserInfo();
		adapterPersonNearby = new AdpPersonNearby(mActivity,
				new ArrayList<PersonNearby>());
		ssv.setData(adapterPersonNearby);
	}

	/**
	 * Runs the request through the list's loading page. The place name is fetched and posted
	 * first, so the address can appear before the people list is fetched. personNearbyData is
	 * written here and read in handleDataResult only after CODE_GET_NEARBY_DATA is posted.
	 */
	private void loadData(final double lon, final double lat,
			final long distance, final long maxCount) {
		ssv.getLoadingPage().loading(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				String location = DataService.getMyLocationInfo(lon, lat);
				mHandler.obtainMessage(CODE_GET_LOCATION_INFO, location)
						.sendToTarget();
				personNearbyData = DataService.getPersonNearbyData(lon, lat,
						distance, maxCount);
				mHandler.obtainMessage(CODE_GET_NEARBY_DATA).sendToTarget();
				return null;
			}

		});
		// On a loading failure the handler receives CODE_DATA_ERROR instead of a data message.
		ssv.getLoadingPage().setErrorAction(new Runnable() {
			@Override
			public void run() {
				mHandler.obtainMessage(CODE_DATA_ERROR).sendToTarget();
			}
		});
	}

	/**
	 * Does nothing with the data unless the response exists, reports success and holds at least
	 * one person. In that case it appends page one, shows map batch one and adds its markers. The
	 * empty view is attached in every case.
	 */
	protected void handleDataResult() {
		if (personNearbyData != null) {
			if (personNearbyData.isSuccess) {
				personNearbyList = personNearbyData.personNearbyList;
				if (personNearbyList != null && personNearbyList.size() > 0) {
					sortPersonNearbyList = new ArrayList<PersonNearby>(
							personNearbyList);
					Collections.sort(sortPersonNearbyList);
					loadDataByPage();
					changePersonMap();
					addFriendsLayer(true);
				}
			}
		}
		initEmetyView();
	}

	/**
	 * Appends one page from personNearbyList. With 45 people, page 1 adds indices 0–19 and page 2
	 * adds 20–39. Page 3 fails 45 > 60, so it adds 40–44 and sets loadFinish. With exactly 40
	 * people, page 2 fails 40 > 40, so it adds 20–39 and finishes at once.
	 */
	private void loadDataByPage() {
		if (personNearbyList != null && personNearbyList.size() > 0) {
			if (personNearbyList.size() > currentPage * COUNT_PER_PAGE) {
				for (int i = (currentPage - 1) * COUNT_PER_PAGE; i < currentPage
						* COUNT_PER_PAGE; i++) {
					PersonNearby item = personNearbyList.get(i);
					adapterPersonNearby.getList().add(item);
				}
			} else {
				for (int i = (currentPage - 1) * COUNT_PER_PAGE; i < personNearbyList
						.size(); i++) {
					PersonNearby item = personNearbyList.get(i);
					adapterPersonNearby.getList().add(item);
				}
				loadFinish = true;
			}
			currentPage += 1;
			adapterPersonNearby.notifyDataSetChanged();
			isLoading = false;
		}
	}

	/**
	 * Shows the next batch of the sorted people on the map. With 12 people, batch 1 takes 0–4 and
	 * batch 2 takes 5–9. Batch 3 fails 12 > 15, so it takes 10–11, shows the finished toast and
	 * sets isChangeFinish. A NETWORK_TYPE of -1 is treated as offline and nothing changes.
	 */
	public void changePersonMap() {
		if (NetworkUtils.NETWORK_TYPE == -1) {
			showToastLong(R.string.network_fail);
		} else {
			if (sortPersonNearbyList != null) {
				if (sortPersonNearbyList.size() > currentChangeNum
						* COUNT_PER_CHANGE) {
					tempPersonNearbyList.clear();
					for (int i = (currentChangeNum - 1) * COUNT_PER_CHANGE; i < currentChangeNum
							* COUNT_PER_CHANGE; i++) {
						tempPersonNearbyList.add(sortPersonNearbyList.get(i));
					}
					refreshMap();
					if (hasClickChange) {
						Toast.makeText(getApplicationContext(),
								R.string.change_person_success,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					tempPersonNearbyList.clear();
					for (int i = (currentChangeNum - 1) * COUNT_PER_CHANGE; i < sortPersonNearbyList
							.size(); i++) {
						tempPersonNearbyList.add(sortPersonNearbyList.get(i));
					}
					refreshMap();
					Toast.makeText(getApplicationContext(),
							R.string.person_scan_finish, Toast.LENGTH_LONG)
							.show();
					isChangeFinish = true;
				}
				// Re-centres on the user after each batch, because the zoom change alone leaves
				// the centre where it was.
				if (mGeoPoint != null) {
					mMapController.setCenter(mGeoPoint);
				}
				// Advanced for both branches, so the next call starts where this batch ended.
				currentChangeNum += 1;
				hasClickChange = true;
			} else {
				if (NetworkUtils.NETWORK_TYPE == -1) {
					showToastLong(R.string.network_fail);
				} else {
					showToastLong(R.string.no_person_nearby);
				}
			}
		}
	}

	/**
	 * Zooms the map to fit the current batch. The farthest distance is padded by 1.4, so a
	 * farthest person at 2500 gives 3500, which falls in the 3000 bucket: zoom 14 on screens up to
	 * 720 pixels wide and 15 on wider ones.
	 */
	private void refreshMap() {
		double maxDistance = getAccuracy(tempPersonNearbyList);
		double mAccuracy = maxDistance * 1.4;
		// zoom level chosen from the farthest shown person, per screen width
		if (screenWidth <= 720) {
			if (mAccuracy >= 12000) {
				setZoomLevel(12.3f);
			} else if (mAccuracy >= 11000) {
				setZoomLevel(12.2f);
			} else if (mAccuracy >= 9000) {
				setZoomLevel(12.5f);
			} else if (mAccuracy >= 8000) {
				setZoomLevel(12.8f);
			} else if (mAccuracy >= 7000) {
				setZoomLevel(12.7f);
			} else if (mAccuracy >= 6000) {
				setZoomLevel(13f);
			} else if (mAccuracy >= 5000) {
				setZoomLevel(13.3f);
			} else if (mAccuracy >= 4000) {
				setZoomLevel(13.8f);
			} else if (mAccuracy >= 3000) {
				setZoomLevel(14f);
			} else if (mAccuracy >= 2000) {
				setZoomLevel(14.5f);
			} else if (mAccuracy >= 1000) {
				setZoomLevel(15.3f);
			} else if (mAccuracy >= 500) {
				setZoomLevel(15.8f);
			} else {
				setZoomLevel(16.3f);
			}
		} else {
			if (mAccuracy >= 12000) {
				setZoomLevel(13.3f);
			} else if (mAccuracy >= 11000) {
				setZoomLevel(13.2f);
			} else if (mAccuracy >= 9000) {
				setZoomLevel(13.5f);
			} else if (mAccuracy >= 8000) {
				setZoomLevel(13.8f);
			} else if (mAccuracy >= 7000) {
				setZoomLevel(13.7f);
			} else if (mAccuracy >= 6000) {
				setZoomLevel(14f);
			} else if (mAccuracy >= 5000) {
				setZoomLevel(14.3f);
			} else if (mAccuracy >= 4000) {
				setZoomLevel(14.8f);
			} else if (mAccuracy >= 3000) {
				setZoomLevel(15f);
			} else if (mAccuracy >= 2000) {
				setZoomLevel(15.5f);
			} else if (mAccuracy >= 1000) {
				setZoomLevel(16.3f);
			} else if (mAccuracy >= 500) {
				setZoomLevel(17f);
			} else {
				setZoomLevel(17.5f);
			}
		}
		// Relies on drawMyLayer having created data and myLocationOverlay, which onGetLocation
		// does before starting the load. The location layer's accuracy then tracks the same padded
		// distance.
		data.accuracy = (float) mAccuracy;
		myLocationOverlay.setData(data);
		mMapView.refresh();// 执行刷新
	}

	/**
	 * Leaves the zoom unchanged while the controller is missing or the map reports no status yet.
	 */
	public void setZoomLevel(float level) {
		if (mMapController != null && mMapView.getMapStatus() != null) {
			mMapController.setZoom(level);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_list_map:
			changeListMap();
			break;
		// changePersonMap refills tempPersonNearbyList first, so addFriendsLayer hands the overlay
		// the new batch; false marks it as a later batch rather than the first.
		case R.id.iv_change:
			if (!isChangeFinish) {
				changePersonMap();
				addFriendsLayer(false);
			} else {
				showToastLong(R.string.person_scan_finish);
			}
			break;
		case R.id.ll_enter_user_bookshelf:
			enterUserBookShelf();
			break;
		// Declining the share prompt closes the screen as well as the popup.
		case R.id.bt_cancel:
			if (mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}
			finish();
			break;
		// Confirming works only with the box ticked. The stored flag stops onWindowFocusChanged
		// from showing the popup again.
		case R.id.bt_confirm:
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
	 * Opens the local bookshelf screen while the panel shows the user. Otherwise it opens the
	 * tapped person's shelf with their udid and nickname, and does nothing if no person has been
	 * tapped yet.
	 */
	private void enterUserBookShelf() {
		if (clickMyLocation) {
			Intent intent = new Intent(mActivity, ActFragmentContent.class);
			startActivity(intent);
		} else {
			if (currentPerson != null) {
				Intent intent = new Intent(mActivity, ActPersonBookShelf.class);
				intent.putExtra("udid", currentPerson.udid);
				intent.putExtra("nickName", currentPerson.nickname);
				startActivity(intent);
			}
		}
	}

	/**
	 * A null list means the fetch failed, since the worker posts null on an exception; the message
	 * then depends on whether the device is offline. A non-null empty list shows the empty-shelf
	 * text.
	 */
	protected void setBookShelfData(ArrayList<BookPersonNearby> tempList) {
		if (tempList == null) {
			if (NetworkUtils.NETWORK_TYPE == -1) {
				showErrorLoing(R.string.get_book_shelf_error);
			} else {
				showErrorLoing(R.string.user_book_shelf_empty);
			}
		} else {
			hideLoding();
			if (tempList.size() > 0) {
				initHorizontalScrollView(tempList);
			} else {
				showErrorLoing(R.string.book_shelf_empty);
			}
		}
	}

	/**
	 * Rebuilds the cover strip from scratch, one inflated item per book, so covers from a
	 * previously shown person do not remain.
	 */
	private void initHorizontalScrollView(ArrayList<BookPersonNearby> tempList) {
		hsv.setVisibility(View.VISIBLE);
		ll_books.removeAllViews();
		for (int i = 0; i < tempList.size(); i++) {
			View view = View.inflate(this, R.layout.book_shelf_item, null);
			final NetworkImageView niv_cover = (NetworkImageView) view
					.findViewById(R.id.niv_cover);
			TextView tv_book_name = (TextView) view
					.findViewById(R.id.tv_book_name);
			niv_cover.setDefaultImageResId(R.drawable.bg_default_cover);
			niv_cover.setErrorImageResId(R.drawable.bg_default_cover);
			final BookPersonNearby tempBook = tempList.get(i);
			if (!TextUtils.isEmpty(tempBook.name)) {
				tv_book_name.setText(tempBook.name);
			}
			niv_cover.setImageUrl(tempBook.image_url, ImageCacheManager
					.getInstance().getImageLoader());
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mActivity, ActBookCover.class);
					Bundle bundle = new Bundle();
					// gid and nid are passed as ints, so the cast keeps only the low 32 bits of
					// the values.
					bundle.putInt("gid", (int) tempBook.gid);
					bundle.putInt("nid", (int) tempBook.nid);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			ll_books.addView(view);
		}
	}

	/**
	 * Resolves the tapped person's coordinates to a place name on a plain thread. A failure posts
	 * null, which the handler turns into the location-failed text.
	 */
	public void changeLocationInfo(final PersonNearby person) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String location = DataService.getMyLocationInfo(
							person.longitude, person.latitude);
					mHandler.obtainMessage(CODE_GET_USER_LOCATION, location)
							.sendToTarget();
				} catch (Exception e) {
					mHandler.obtainMessage(CODE_GET_USER_LOCATION, null)
							.sendToTarget();
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * Restores the panel to the local user: the address from the first location lookup, the saved
	 * nickname or the anonymous label, and the books read from the database.
	 */
	public void showMyBookShelf() {
		if (!TextUtils.isEmpty(myLocation)) {
			tv_address.setText(myLocation);
		}
		if (!TextUtils.isEmpty(spNickName)) {
			tv_nickname.setText(spNickName);
		} else {
			tv_nickname.setText(R.string.anonymous_user);
		}
		setBookShelfData(myBooks);
	}

	/**
	 * Shows the loading state and the person's labels at once, then fetches their books off the
	 * main thread and delivers the result or null as CODE_GET_BOOKSHELF.
	 */
	private void changeBookShelf(String address, String nickName,
			final String udid) {
		showLoading();
		if (!TextUtils.isEmpty(address)) {
			tv_address.setText(address);
		}
		if (!TextUtils.isEmpty(nickName)) {
			tv_nickname.setText(nickName);
		} else {
			tv_nickname.setText(R.string.anonymous_user);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ArrayList<BookPersonNearby> books = DataService
							.getPersonBooks(udid);
					mHandler.obtainMessage(CODE_GET_BOOKSHELF, books)
							.sendToTarget();
				} catch (Exception e) {
					mHandler.obtainMessage(CODE_GET_BOOKSHELF, null)
							.sendToTarget();
					e.printStackTrace();
				}

			}
		}).start();
	}

	/**
	 * The panel has three states: loading (this method), books shown (hideLoding) and a text
	 * message (showErrorLoing). Each sets all four views so no state leaks into the next.
	 */
	public void showLoading() {
		ll_loading.setVisibility(View.VISIBLE);
		pb_loading.setVisibility(View.VISIBLE);
		tv_loading.setVisibility(View.VISIBLE);
		tv_loading.setText(R.string.loading_data);
		hsv.setVisibility(View.GONE);
	}

	public void hideLoding() {
		ll_loading.setVisibility(View.GONE);
		pb_loading.setVisibility(View.GONE);
		tv_loading.setVisibility(View.GONE);
		hsv.setVisibility(View.VISIBLE);
	}

	public void showErrorLoing(int id) {
		ll_loading.setVisibility(View.VISIBLE);
		pb_loading.setVisibility(View.GONE);
		tv_loading.setVisibility(View.VISIBLE);
		hsv.setVisibility(View.GONE);
		tv_loading.setText(id);
	}

	/**
	 * Uses the map's visibility as the current mode. The label is set to the view the button would
	 * switch to next, and each switch is logged as a statistics event.
	 */
	private void changeListMap() {
		if (sv_map.getVisibility() == View.GONE) {
			ll_list.setVisibility(View.GONE);
			sv_map.setVisibility(View.VISIBLE);
			tv_list_map.setText(R.string.person_list);
			if (mGeoPoint != null) {
				mMapController.setCenter(mGeoPoint);
			}
			StatService.onEvent(mActivity, "id_map_click", getString(R.string.id_map_click));
		} else {
			sv_map.setVisibility(View.GONE);
			ll_list.setVisibility(View.VISIBLE);
			tv_list_map.setText(R.string.person_map);
			StatService.onEvent(mActivity, "id_list_click", getString(R.string.id_list_click));
		}
	}

	/**
	 * Loads the next page when the list reports its last row, unless a page is already loading or
	 * all pages are in.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (ssv.isLast() && !isLoading && !loadFinish) {
			isLoading = true;
			loadDataByPage();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Only the first callback counts, and it is marked handled even when a coordinate is not
	 * positive. In that case no marker is drawn and no people are requested.
	 */
	@Override
	public void onGetLocation(double lon, double lat, String address) {
		if (!hasGetLocation) {
			double longtitude = lon;
			double latitude = lat;
			if (longtitude > 0 && latitude > 0) {
				drawMyLayer(latitude, longtitude);
				loadData(longtitude, latitude, REQUEST_DISTANCE, 100);
			}
			if (!TextUtils.isEmpty(address)) {
				tv_my_address.setText(address);
			}
			hasGetLocation = true;
		}
	}

	/**
	 * The profile is the login LoginUtils keeps. If nobody is logged in, the fields keep their
	 * earlier values. Called again in onResume so a new login shows up.
	 */
	private void initUserInfo() {
		LoginUtils loginUtils = new LoginUtils(this);
		if (loginUtils.hasLogin()) {
			spNickName = loginUtils.getNickname();
			spImgUrl = loginUtils.getUserAvatrUrl();
		}
		loadImagViewFromNet(iv_my_avatar, spImgUrl, R.drawable.user_1);
		// The panel's avatar and name are replaced only while it shows the local user, so a tapped
		// person's details stay in place on resume.
		if (clickMyLocation) {
			loadImagViewFromNet(iv_avatar, spImgUrl, R.drawable.map_user_1);
			if (!TextUtils.isEmpty(spNickName)) {
				tv_nickname.setText(spNickName);
			}
		}
	}

	/**
	 * An empty URL leaves the view as it is. Volley's ImageLoader can answer at once with a null
	 * bitmap before the real one arrives, so the default picture shows until a bitmap is
	 * delivered.
	 */
	public void loadImagViewFromNet(final ImageView iv, String imgUrl,
			final int defaultResId) {
		if (!TextUtils.isEmpty(imgUrl)) {
			ImageCacheManager.getInstance().getImageLoader()
					.get(imgUrl, new ImageLoader.ImageListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							iv.setImageResource(defaultResId);
						}

						@Override
						public void onResponse(ImageLoader.ImageContainer response,
								boolean isImmediate) {
							if (response != null) {
								Bitmap respBitmap = response.getBitmap();
								if (respBitmap != null) {
									iv.setImageBitmap(respBitmap);
								} else {
									iv.setImageResource(defaultResId);
								}
							} else {
								iv.setImageResource(defaultResId);
							}
						}

					});
		}
	}

	/**
	 * The adapter's rows are copied from personNearbyList in its own order, so the clicked
	 * position indexes the same person here.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		PersonNearby personNearby = personNearbyList.get(position);
		Intent intent = new Intent(mActivity, ActPersonBookShelf.class);
		intent.putExtra("udid", personNearby.udid);
		intent.putExtra("nickName", personNearby.nickname);
		startActivity(intent);
	}

	/**
	 * Reads the local shelf, clears any loading state and shows it, so the panel has content
	 * before any marker is tapped.
	 */
	public void getMyBooks() {
		getMyBooksData();
		hideLoding();
		showMyBookShelf();
	}

	/**
	 * With the popup open, Back dismisses it and closes the screen; otherwise it behaves as the
	 * normal Back.
	 */
	@Override
	public void onBackPressed() {
		if (mPopupWindow.isShowing()) {
			mPopupWindow.dismiss();
			finish();
		}
		super.onBackPressed();
	}

	/**
	 * The count label uses the helper's count query, while the titles come from the full book list
	 * mapped to the nearby-book shape. Names are wrapped in 《》 brackets.
	 */
	public void getMyBooksData() {
		myBookCount = mBookDaoHelper.getBooksCount();
		tv_my_book_num.setText(new StringBuilder().append(myBookCount)
				.toString());
		ArrayList<Book> books = mBookDaoHelper.getBooksList();
		myBooks = new ArrayList<BookPersonNearby>();
		if (books.size() > 0) {
			for (Book book : books) {
				BookPersonNearby bookPersonNearby = new BookPersonNearby();
				bookPersonNearby.author = book.author;
				bookPersonNearby.chapter_count = book.chapter_count;
				bookPersonNearby.gid = book.gid;
				bookPersonNearby.image_url = book.img_url;
				bookPersonNearby.last_chapter_name = book.last_chapter_name;
				bookPersonNearby.lasttime = book.last_updatetime_native;
				bookPersonNearby.name = "《" + book.name + "》";
				bookPersonNearby.nid = book.nid;
				myBooks.add(bookPersonNearby);
			}
		}
		// With no books the label shows the empty text, with one book its title, and with more the
		// first title followed by " 等".
		if (myBooks.size() == 0) {
			tv_my_book_name.setText(R.string.book_shelf_empty);
		} else if (books.size() == 1) {
			tv_my_book_name.setText(myBooks.get(0).name);
		} else {
			tv_my_book_name.setText(myBooks.get(0).name + " 等");
		}
	}

	/**
	 * Creates the user's marker layer, centres on it and stores the point for later re-centring.
	 */
	public void drawMyLayer(double latitude, double longtitude) {
		myLocationOverlay = new MyLocationLayer(mMapView);
		myLocationOverlay
				.setOnTapMyLocationListener(new MyLocationLayer.OnTapMyLocationListener() {
					@Override
					public void onTapMyLocation() {
						myLocationOverlay.setMarker(getResources()
								.getDrawable(R.drawable.my_location_press));
						myItemizedOverlay.setAllUnSelected();
						hasPressMyLocation = true;
						mMapView.refresh();
						clickMyLocation = true;
						showMyBookShelf();
						loadImagViewFromNet(iv_avatar, spImgUrl,
								R.drawable.map_user_1);
					}

				});
		myLocationOverlay.setMarker(getResources().getDrawable(
				R.drawable.my_location));
		// 设置位置数据
		data = new LocationData();
		data.latitude = latitude;
		data.longitude = longtitude;
		myLocationOverlay.setData(data);
		// 添加定位图层
		mGeoPoint = new GeoPoint((int) (latitude * 1E6),
				(int) (longtitude * 1E6));
		mMapController.setCenter(mGeoPoint);
		mMapView.getOverlays().add(myLocationOverlay);
		mMapView.refresh();
	}

	/**
	 * Adds the current batch to the person overlay, passing whether it is the first batch, and
	 * re-registers the tap listener.
	 */
	public void addFriendsLayer(boolean first) {
		myItemizedOverlay.addItems(tempPersonNearbyList, first);
		myItemizedOverlay
				.setListener(new MyItemizedOverlay.OnTapListener() {
					@Override
					public void onTapItem(PersonNearby person) {
						if (person != null) {
							clickMyLocation = false;
							currentPerson = person;
							// Puts the user's own marker back to its normal drawable if it was
							// shown pressed.
							if (hasPressMyLocation) {
								myLocationOverlay.setMarker(getResources()
										.getDrawable(R.drawable.my_location));
								hasPressMyLocation = false;
							}
							changeBookShelf(person.address, person.nickname,
									person.udid);
							changeLocationInfo(person);
							// The panel avatar shows the user's own picture only when a URL
							// exists, so only then does it need resetting to the default.
							if (!TextUtils.isEmpty(spImgUrl)) {
								iv_avatar.setImageResource(R.drawable.map_user_1);
							}
						}
					}
				});
	}

	/**
	 * Login details and the local book count can change while another screen is open, so both are
	 * reread here; the map view also needs the lifecycle call.
	 */
	@Override
	protected void onResume() {
		mMapView.onResume();
		initUserInfo();
		getMyBooksData();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	/**
	 * The share prompt reappears each time the window gains focus until the flag is stored. It is
	 * skipped while finishing or while already open.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			if (!spUtils.getBoolean("share_book_data")) {
				if (!isFinishing() && !mPopupWindow.isShowing()) {
					mPopupWindow.showAtLocation(ll_content, Gravity.CENTER_HORIZONTAL, 0,
							0);
				}
			}
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Created when the activity is built, so it uses the main looper and every case below runs on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CODE_GET_NEARBY_DATA:
				handleDataResult();
				break;
			case CODE_GET_LOCATION_INFO:
				// Kept for showMyBookShelf, which restores this address when the user taps their
				// own marker.
				myLocation = (String) msg.obj;
				if (!TextUtils.isEmpty(myLocation)) {
					tv_my_address.setText(myLocation);
					tv_address.setText(myLocation);
				}
				break;
			case CODE_GET_USER_LOCATION:
				String location = (String) msg.obj;
				if (!TextUtils.isEmpty(location)) {
					tv_address.setText(location);
				} else {
					tv_address.setText(R.string.get_location_fail);
				}
				break;
			case CODE_GET_BOOKSHELF:
				hideLoding();
				// The message object is null when the worker's fetch threw; setBookShelfData
				// handles that case.
				ArrayList<BookPersonNearby> tempList = ((ArrayList<BookPersonNearby>) msg.obj);
				setBookShelfData(tempList);
				break;
			case CODE_DATA_ERROR:
				if (NetworkUtils.NETWORK_TYPE != -1) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("activity", "ActRecommend");
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	protected void onDestroy() {
		mMapView.destroy();
		// Clears the listener so the application does not call back into a destroyed activity.
		mApplication.setOnGetLocationListener(null);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Returns the largest distance in the list, or 0 for an empty list, which puts refreshMap in
	 * its closest zoom bucket. For distances 300, 1200 and 800 it returns 1200.
	 */
	public double getAccuracy(ArrayList<PersonNearby> list) {
		double accuracy = 0;
		if (list.size() > 0) {
			List<Double> distances = new ArrayList<Double>();
			for (PersonNearby pn : list) {
				distances.add(pn.distance);
			}
			accuracy = Collections.max(distances);
		}
		return accuracy;
	}
}
