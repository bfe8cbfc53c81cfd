/*
 * Shows people near the device's location and their bookshelves, both as a paged list and as a map
 * of six avatar slots. Startup registers for location callbacks, and each fix with positive
 * coordinates reverse-geocodes the position and queries nearby people. The results come back
 * through mHandler, which fills the list one page of twenty at a time and the five other-user
 * slots five at a time. Tapping a slot highlights it and loads that person's bookshelf on a new
 * thread into a horizontal strip; the first slot shows the local bookshelf instead. A consent
 * popup appears whenever the window gains focus, until the user confirms sharing and that choice
 * is stored in preferences.
 */
package com.veltazo.reader.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.renren.Renren;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;
import com.android.volley.toolbox.NetworkImageView;
import com.baidu.location.LocationClient;
import com.baidu.mobstat.StatService;
import com.veltazo.reader.adapter.AdpPersonNearby;
import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.app.ProApplication.OnGetLocationListener;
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
import com.veltazo.reader.view.VPContainerView;
import com.pelretor.book.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

/**
 * The activity is its own listener for clicks, list scrolling, location fixes and list item taps,
 * so all these callbacks share the fields below.
 */
@SuppressWarnings("deprecation")
public class ActPersonNearbyBefore extends ActivityFrame implements OnClickListener, OnScrollListener, OnGetLocationListener,
        OnItemClickListener {
    /**
     * Shared client owned by the application; onCreate starts it or, if it is already running,
     * asks it for a fresh fix, and the result arrives through onGetLocation.
     */
    private LocationClient mLocationClient;

    private ProApplication mApplication;

    /**
     * Message codes for mHandler; background work posts its results with these codes so that views
     * are only touched on the handler's thread.
     */
    private static final int CODE_GET_NEARBY_DATA = 0;

    private static final int CODE_DATA_ERROR = 10;

    /**
     * Carries the reverse-geocoded address of this device as msg.obj.
     */
    private static final int CODE_GET_LOCATION_INFO = 5;

    /**
     * Carries the reverse-geocoded address of the selected nearby person, or null when the lookup
     * threw.
     */
    private static final int CODE_GET_USER_LOCATION = 25;

    /**
     * Carries the selected person's bookshelf list, or null when fetching it threw.
     */
    private static final int CODE_GET_BOOKSHELF = 15;

    private ImageView iv_back;
    private ImageView iv_change;
    private ImageView iv_clound;
    private TextView tv_list_map;

    private ImageView iv_user1;
    private ImageView iv_user2;
    private ImageView iv_user3;
    private ImageView iv_user4;
    private ImageView iv_user5;
    private ImageView iv_user6;

    private ImageView iv_avatar;
    private TextView tv_address;
    private TextView tv_nickname;
    private ImageView iv_my_avatar;
    private TextView tv_my_address;
    private TextView tv_my_book_num;
    private TextView tv_my_book_name;

    private LinearLayout ll_books;

    /**
     * ll_list and sv_map are swapped by changeListMap; ssv holds the list itself and its loading
     * page.
     */
    private VPContainerView ssv;
    private ScrollView sv_map;
    private LinearLayout ll_loading;
    private ProgressBar pb_loading;
    private TextView tv_loading;
    private HorizontalScrollView hsv;

    /**
     * Login profile values filled in by initUserInfo.
     */
    private String spImgUrl;
    private String spNickName;

    /**
     * Written by the loader callable in loadData and read by handleDataResult once
     * CODE_GET_NEARBY_DATA arrives.
     */
    private PersonNearbyGroup personNearbyData;
    /**
     * Local bookshelf converted for the strip, rebuilt on every getMyBooksData call.
     */
    private ArrayList<BookPersonNearby> myBooks;

    /**
     * Address of this device, set only by CODE_GET_LOCATION_INFO and empty until that first lookup
     * returns.
     */
    private String myLocation;

    private static final String SHARE_TYPE_QZONE = QZone.NAME;

    private static final String SHARE_TYPE_SINA_WEIBO = SinaWeibo.NAME;

    private static final String SHARE_TYPE_RENREN = Renren.NAME;

    /**
     * isLoading blocks a second page load while one is running; loadFinish stops paging once the
     * last, partial page has been added.
     */
    private boolean isLoading;
    private boolean loadFinish;

    private AdpPersonNearby adapterPersonNearby;
    /**
     * Full result of the last nearby query; the adapter's list holds a growing prefix of it, in
     * the same order.
     */
    private ArrayList<PersonNearby> personNearbyList;

    /**
     * One-based index of the next page to copy into the adapter.
     */
    private int currentPage = 1;

    /**
     * Page size for the list and batch size for the five other-user slots; the batch size equals
     * the length of ids.
     */
    private static final int COUNT_PER_PAGE = 20;
    private static final int COUNT_PER_CHANGE = 5;

    private SharedPreferences sp;
    private SharedPreferencesUtils spUtils;
    /**
     * Maps an avatar view id to the person currently shown in that slot; a slot keeps its previous
     * person when a batch is short.
     */
    private HashMap<Integer, PersonNearby> personMap;

    /**
     * currentChangeNum is the one-based index of the next batch of five; hasClickChange suppresses
     * the success toast on the first, automatic fill; isChangeFinish blocks further changes after
     * the last batch.
     */
    private int currentChangeNum = 1;
    private boolean hasClickChange;
    private boolean isChangeFinish;

    private int myBookCount;

    private Activity mActivity;

    private BookDaoHelper mBookDaoHelper;
    /**
     * Remembers the selected slot so that a refill of the slots or a resume can refresh its
     * details; selectedAvatarId is 0, matching no slot, until onCreate selects iv_user1.
     */
    private boolean hasClickAvatar;
    private int selectedAvatarId;

    /**
     * Slot view ids for the five other users, paired by index with their marker drawables in
     * idsValue; onCreate copies the pairs into idMap.
     */
    private int[] ids = new int[] {R.id.iv_user2, R.id.iv_user3, R.id.iv_user4, R.id.iv_user5, R.id.iv_user6 };
    private int[] idsValue = new int[] {R.drawable.map_user_2, R.drawable.map_user_3, R.drawable.map_user_4,
            R.drawable.map_user_5, R.drawable.map_user_6 };
    private HashMap<Integer, Integer> idMap = new HashMap<Integer, Integer>();

    /**
     * Consent dialog built in initPopupWindow and shown from onWindowFocusChanged.
     */
    private PopupWindow mPopupWindow;
    private CheckBox cb_share_data;
    private LinearLayout ll_list;
    private LinearLayout ll_enter_user_bookshelf;
    private LinearLayout ll_content;

    /**
     * Created with the activity on the main thread, so the background lookups hand their results
     * here before any view is changed.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case CODE_GET_NEARBY_DATA:
                    handleDataResult();
                    break;
                case CODE_DATA_ERROR:
                    if (NetworkUtils.NETWORK_TYPE != -1) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("activity", "ActRecommend");
                    }
                    break;
                // Both address views show the device's own location.
                case CODE_GET_LOCATION_INFO:
                    myLocation = (String) msg.obj;
                    if (!TextUtils.isEmpty(myLocation)) {
                        tv_my_address.setText(myLocation);
                        tv_address.setText(myLocation);
                    }
                    break;
                // The progress state is cleared first, then setBookShelfData chooses between the
                // book strip, the empty message and the error message.
                case CODE_GET_BOOKSHELF:
                    hideLoding();
                    ArrayList<BookPersonNearby> tempList = (ArrayList<BookPersonNearby>) msg.obj;
                    setBookShelfData(tempList);
                    break;
                // Used for another person's slot; a null or empty address shows the failure text
                // instead.
                case CODE_GET_USER_LOCATION:
                    String location = (String) msg.obj;
                    if (!TextUtils.isEmpty(location)) {
                        tv_address.setText(location);
                    } else {
                        tv_address.setText(R.string.get_location_fail);
                    }
                    break;
            }
        };
    };

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);

        mApplication = (ProApplication) getApplication();
        // The listener is registered before the client is started or asked for a fix, so it is in
        // place when a fix arrives; onDestroy clears it.
        mApplication.setOnGetLocationListener(this);
        mLocationClient = ((ProApplication) this.getApplication()).mLocationClient;
        mBookDaoHelper = BookDaoHelper.getInstance(this);

        // A stopped client is started; a running one is only asked for a new fix.
        if (!mLocationClient.isStarted()) {
            mLocationClient.start();
        } else {
            mLocationClient.requestLocation();
        }

        // Backs the stored share-consent flag that onWindowFocusChanged and the confirm button
        // use.
        sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        spUtils = new SharedPreferencesUtils(sp);

        // Builds the slot-id to drawable lookup that changeImageLocation uses.
        for (int i = 0; i < ids.length; i++) {
            idMap.put(ids[i], idsValue[i]);
        }

        setContentView(R.layout.act_person_nearby_before);

        mActivity = this;
        // The views must be bound before the popup, adapter and bookshelf steps below, because all
        // of them use these fields.
        initView();

        initPopupWindow();
        initData();

        // Shows the local bookshelf and selects the first slot before any nearby data has arrived.
        getMyBooks();
    }

    private void initView() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_change = (ImageView) findViewById(R.id.iv_change);
        iv_clound = (ImageView) findViewById(R.id.iv_clound);
        tv_list_map = (TextView) findViewById(R.id.tv_list_map);

        iv_user1 = (ImageView) findViewById(R.id.iv_user1);
        iv_user2 = (ImageView) findViewById(R.id.iv_user2);
        iv_user3 = (ImageView) findViewById(R.id.iv_user3);
        iv_user4 = (ImageView) findViewById(R.id.iv_user4);
        iv_user5 = (ImageView) findViewById(R.id.iv_user5);
        iv_user6 = (ImageView) findViewById(R.id.iv_user6);

        iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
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

        iv_back.setOnClickListener(this);
        iv_user1.setOnClickListener(this);
        iv_user2.setOnClickListener(this);
        iv_user3.setOnClickListener(this);
        iv_user4.setOnClickListener(this);
        iv_user5.setOnClickListener(this);
        iv_user6.setOnClickListener(this);
        iv_change.setOnClickListener(this);
        tv_list_map.setOnClickListener(this);

        ll_enter_user_bookshelf.setOnClickListener(this);

        // The container reports scroll state, which drives paging, and item taps, which open a
        // person's bookshelf.
        ssv.setOnScrollListener(this);
        ssv.setOnItemClickListener(this);
    }

    private void initPopupWindow() {
        View view = View.inflate(this, R.layout.popup_notify, null);

        // The popup fills the whole window, so the screen underneath cannot be used while it is
        // shown.
        mPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setOutsideTouchable(false);

        cb_share_data = (CheckBox) view.findViewById(R.id.cb_share_data);
        view.findViewById(R.id.bt_confirm).setOnClickListener(this);
        view.findViewById(R.id.bt_cancel).setOnClickListener(this);
    }

    private void initData() {
        initUserInfo();

        personMap = new HashMap<Integer, PersonNearby>();

        // Starts with an empty list; loadDataByPage appends to the adapter's own list.
        adapterPersonNearby = new AdpPersonNearby(mActivity, new ArrayList<PersonNearby>());

        ssv.setData(adapterPersonNearby);
    }

    /**
     * Runs both lookups in the container's loading page: first the device's address, then the
     * nearby query with the given distance and maxCount. Each result is posted to mHandler rather
     * than applied to views here.
     */
    private void loadData(final double lon, final double lat, final long distance, final long maxCount) {

        ssv.getLoadingPage().loading(new Callable<Void>() {
            public Void call() throws Exception {
                String location = DataService.getMyLocationInfo(lon, lat);
                mHandler.obtainMessage(CODE_GET_LOCATION_INFO, location).sendToTarget();

                personNearbyData = DataService.getPersonNearbyData(lon, lat, distance, maxCount);
                mHandler.obtainMessage(CODE_GET_NEARBY_DATA).sendToTarget();
                return null;
            }
        });
        // The error action only posts CODE_DATA_ERROR; no retry starts from here.
        ssv.getLoadingPage().setErrorAction(new Runnable() {
            public void run() {
                mHandler.obtainMessage(CODE_DATA_ERROR).sendToTarget();
            }
        });
    }

    /**
     * A failed or empty result leaves the list and the slots as they were.
     */
    protected void handleDataResult() {
        if (personNearbyData != null && personNearbyData.isSuccess) {
            personNearbyList = personNearbyData.personNearbyList;
            if (personNearbyList != null && personNearbyList.size() > 0) {

                // Fills the first page of the list and the first batch of slots.
                loadDataByPage();

                changePersonMap();
            }
        }
    }

    /**
     * Copies the next page of twenty from personNearbyList into the adapter. With 45 people, page
     * 1 copies 0–19 (45 > 20), page 2 copies 20–39 (45 > 40), and page 3 copies 40–44 and sets
     * loadFinish. With exactly 40 people, page 2 takes the else branch, copies 20–39 and finishes
     * at once.
     */
    private void loadDataByPage() {
        if (personNearbyList != null && personNearbyList.size() > 0) {
            if (personNearbyList.size() > currentPage * COUNT_PER_PAGE) {
                for (int i = (currentPage - 1) * COUNT_PER_PAGE; i < currentPage * COUNT_PER_PAGE; i++) {
                    PersonNearby item = personNearbyList.get(i);
                    adapterPersonNearby.getList().add(item);
                }
            } else {
                for (int i = (currentPage - 1) * COUNT_PER_PAGE; i < personNearbyList.size(); i++) {
                    PersonNearby item = personNearbyList.get(i);

                    adapterPersonNearby.getList().add(item);
                }
                loadFinish = true;
            }
            currentPage++;
            adapterPersonNearby.notifyDataSetChanged();
            // isLoading is cleared only here, so it stays set when the list is null or empty.
            isLoading = false;
        }
    }

    /**
     * Fills the five other-user slots with the next batch of five from personNearbyList; entry i
     * goes to ids[i % 5]. With 12 people, batch 1 fills 0–4 and batch 2 fills 5–9. Batch 3 puts 10
     * and 11 in the first two slots, leaves people 7–9 in the other three, and marks the scan as
     * finished.
     */
    public void changePersonMap() {
        if (NetworkUtils.NETWORK_TYPE == -1) {
            showToastLong(R.string.network_fail);
        } else if (personNearbyList != null) {
            if (personNearbyList.size() > currentChangeNum * COUNT_PER_CHANGE) {
                for (int i = (currentChangeNum - 1) * COUNT_PER_CHANGE; i < currentChangeNum * COUNT_PER_CHANGE; i++) {
                    personMap.put(ids[i % COUNT_PER_CHANGE], personNearbyList.get(i));
                }

                // False only on the first, automatic call from handleDataResult, so that fill
                // shows no toast.
                if (hasClickChange) {
                    Toast.makeText(getApplicationContext(), R.string.change_person_success, Toast.LENGTH_SHORT).show();
                }
            } else {
                for (int i = (currentChangeNum - 1) * COUNT_PER_CHANGE; i < personNearbyList.size(); i++) {
                    personMap.put(ids[i % COUNT_PER_CHANGE], personNearbyList.get(i));
                }

                Toast mToast = Toast.makeText(getApplicationContext(), R.string.person_scan_finish, Toast.LENGTH_LONG);
                mToast.show();

                isChangeFinish = true;
            }
            currentChangeNum++;
            hasClickChange = true;

            // Refreshes the selected slot, whose person may have changed with the new batch.
            if (hasClickAvatar) {
                if (selectedAvatarId == R.id.iv_user1) {
                    showMyBookShelf(selectedAvatarId);
                } else {
                    showUserBookShelf(selectedAvatarId);
                }
            }
        } else {
            showToastLong(R.string.network_fail);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_user1:
                showMyBookShelf(R.id.iv_user1);
                break;
            case R.id.tv_list_map:
                changeListMap();
                break;
            case R.id.iv_change:

                // After the last batch, the button only repeats the finished message.
                if (!isChangeFinish) {
                    changePersonMap();
                } else {
                    showToastLong(R.string.person_scan_finish);
                }
                break;
            case R.id.ll_enter_user_bookshelf:
                enterUserBookShelf();
                break;
            case R.id.iv_user6:
                showUserBookShelf(R.id.iv_user6);
                break;
            case R.id.iv_user5:
                showUserBookShelf(R.id.iv_user5);
                break;
            case R.id.iv_user4:
                showUserBookShelf(R.id.iv_user4);
                break;
            case R.id.iv_user3:
                showUserBookShelf(R.id.iv_user3);
                break;
            case R.id.iv_user2:
                showUserBookShelf(R.id.iv_user2);
                break;
            // Declining the consent popup closes the screen.
            case R.id.bt_cancel:
                if (mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                finish();
                break;
            case R.id.bt_confirm:
                // Only a checked box is accepted; the stored flag keeps onWindowFocusChanged from
                // showing the popup again.
                if (cb_share_data.isChecked()) {
                    mPopupWindow.dismiss();
                    spUtils.putBoolean("share_book_data", true);
                } else {
                    showToastLong(R.string.share_your_data);
                }
                break;

        }
    }

    /**
     * Opens the selected bookshelf in full: the app's own shelf for the first slot, otherwise the
     * other user's shelf screen keyed by udid. An empty slot does nothing.
     */
    private void enterUserBookShelf() {
        if (selectedAvatarId == R.id.iv_user1) {
            Intent intent = new Intent(mActivity, ActFragmentContent.class);
            startActivity(intent);
        } else {
            PersonNearby tempPerson = personMap.get(selectedAvatarId);
            if (tempPerson != null) {
                Intent intent = new Intent(mActivity, ActPersonBookShelf.class);
                intent.putExtra("udid", tempPerson.udid);
                intent.putExtra("nickName", tempPerson.nickname);
                startActivity(intent);
            }
        }
    }

    /**
     * null means the fetch failed and an empty list means the person has no books; each case shows
     * its own message in the loading area.
     */
    protected void setBookShelfData(ArrayList<BookPersonNearby> tempList) {

        if (tempList == null) {
            showErrorLoing(R.string.get_book_shelf_error);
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
     * Rebuilds the strip from scratch with one inflated item per book; each cover loads through
     * the shared image loader, and the default cover shows while it loads or after an error.
     */
    private void initHorizontalScrollView(ArrayList<BookPersonNearby> tempList) {
        hsv.setVisibility(View.VISIBLE);
        ll_books.removeAllViews();
        for (int i = 0; i < tempList.size(); i++) {

            View view = View.inflate(ActPersonNearbyBefore.this, R.layout.book_shelf_item, null);

            NetworkImageView niv_cover = (NetworkImageView) view.findViewById(R.id.niv_cover);
            TextView tv_book_name = (TextView) view.findViewById(R.id.tv_book_name);
            niv_cover.setDefaultImageResId(R.drawable.bg_default_cover);
            niv_cover.setErrorImageResId(R.drawable.bg_default_cover);

            final BookPersonNearby tempBook = tempList.get(i);
            if (!TextUtils.isEmpty(tempBook.name)) {
                tv_book_name.setText(tempBook.name);
            }

            niv_cover.setImageUrl(tempBook.image_url, ImageCacheManager.getInstance().getImageLoader());

            // Tapping an item opens the book cover screen with the book's gid and nid, cast to int
            // for the bundle.
            view.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(mActivity, ActBookCover.class);
                    Bundle bundle = new Bundle();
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
     * Highlights the slot, then loads that person's bookshelf and address. For an empty slot it
     * shows the network failure text if no data ever arrived, or the scan-finished text if data
     * exists but this slot was never filled.
     */
    public void showUserBookShelf(int id) {

        changeImageLocation(id);
        final PersonNearby person = personMap.get(id);

        if (person != null) {
            changeBookShelf(person.address, person.nickname, person.udid);
            changeLocationInfo(person);
        } else {
            if (personNearbyList == null) {
                showToastLong(R.string.network_fail);
            } else {
                showToastLong(R.string.person_scan_finish);
            }

            showErrorLoing(R.string.get_book_shelf_error);

            tv_address.setText(R.string.get_location_fail);
            tv_nickname.setText(R.string.anonymous_user);
        }
    }

    /**
     * Reverse-geocodes the person's coordinates on a new thread; any exception is reported as a
     * null address, which the handler turns into the failure text.
     */
    public void changeLocationInfo(final PersonNearby person) {

        new Thread(new Runnable() {
            public void run() {
                try {
                    String location = DataService.getMyLocationInfo(person.longitude, person.latitude);
                    mHandler.obtainMessage(CODE_GET_USER_LOCATION, location).sendToTarget();
                } catch (Exception e) {
                    mHandler.obtainMessage(CODE_GET_USER_LOCATION, null).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shows this device's own details: the cached address, the login nickname and the local
     * bookshelf from myBooks. Nothing is fetched here.
     */
    public void showMyBookShelf(int id) {
        if (!TextUtils.isEmpty(myLocation)) {
            tv_address.setText(myLocation);
        }

        if (!TextUtils.isEmpty(spNickName)) {
            tv_nickname.setText(spNickName);
        } else {
            tv_nickname.setText(R.string.anonymous_user);
        }

        changeImageLocation(id);

        setBookShelfData(myBooks);
    }

    /**
     * Records the selection for later refreshes, then shows only the selected slot's marker, which
     * is the first child of each avatar's parent layout, and puts the slot's drawable in the
     * detail avatar.
     */
    public void changeImageLocation(int id) {

        this.selectedAvatarId = id;
        this.hasClickAvatar = true;

        ((LinearLayout) iv_user1.getParent()).getChildAt(0).setVisibility(View.INVISIBLE);
        ((LinearLayout) iv_user2.getParent()).getChildAt(0).setVisibility(View.INVISIBLE);
        ((LinearLayout) iv_user3.getParent()).getChildAt(0).setVisibility(View.INVISIBLE);
        ((LinearLayout) iv_user4.getParent()).getChildAt(0).setVisibility(View.INVISIBLE);
        ((LinearLayout) iv_user5.getParent()).getChildAt(0).setVisibility(View.INVISIBLE);
        ((LinearLayout) iv_user6.getParent()).getChildAt(0).setVisibility(View.INVISIBLE);

        ((LinearLayout) findViewById(id).getParent()).getChildAt(0).setVisibility(View.VISIBLE);

        // The first slot has no entry in idMap, so its drawable is chosen here.
        if (id == R.id.iv_user1) {
            iv_avatar.setImageResource(R.drawable.map_user_1);
        } else {
            iv_avatar.setImageResource(idMap.get(id));
        }

    }

    /**
     * Shows the person's address and name at once, then fetches the bookshelf by udid on a new
     * thread. The progress state stays until CODE_GET_BOOKSHELF arrives, and that message carries
     * null if the fetch threw any exception.
     */
    private void changeBookShelf(String address, String nickName, final String udid) {
        showLoading();
        if (!TextUtils.isEmpty(address)) {
            tv_address.setText(address);
        }

        if (!TextUtils.isEmpty(nickName)) {
            tv_nickname.setText(nickName);
        } else {
            tv_nickname.setText(R.string.anonymous_user);
        }
        // 获取书架
        new Thread(new Runnable() {
            public void run() {
                try {
                    ArrayList<BookPersonNearby> books = DataService.getPersonBooks(udid);
                    mHandler.obtainMessage(CODE_GET_BOOKSHELF, books).sendToTarget();

                } catch (Exception e) {
                    mHandler.obtainMessage(CODE_GET_BOOKSHELF, null).sendToTarget();
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The loading area has three states: progress (showLoading), hidden with the strip shown
     * (hideLoding), and a message without progress (showErrorLoing). The strip is hidden whenever
     * the area is visible.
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
     * Switches between the list and the map; the label then names the view the next tap will open,
     * and each switch records a statistics event.
     */
    private void changeListMap() {

        if (sv_map.getVisibility() == View.GONE) {
            ll_list.setVisibility(View.GONE);
            sv_map.setVisibility(View.VISIBLE);
            tv_list_map.setText(R.string.person_list);

            StatService.onEvent(mActivity, "id_map_click", getString(R.string.id_map_click));
        } else {
            sv_map.setVisibility(View.GONE);
            ll_list.setVisibility(View.VISIBLE);
            tv_list_map.setText(R.string.person_map);

            StatService.onEvent(mActivity, "id_list_click", getString(R.string.id_list_click));
        }
    }

    /**
     * Loads the next page when the container reports its last item. isLoading keeps repeated
     * scroll events from adding the same page twice, and loadFinish stops paging.
     */
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (ssv.isLast() && !isLoading && !loadFinish) {
            isLoading = true;
            loadDataByPage();
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void onGetLocation(double lon, double lat, String address) {
        double longtitude = lon;
        double latitude =lat;
        // Only positive longitude and latitude start a query, so zero or negative coordinates
        // never load nearby people.
        if (longtitude > 0 && latitude > 0) {
            loadData(longtitude, latitude, 5000, 100);
        }

        if (!TextUtils.isEmpty(address)) {
            tv_my_address.setText(address);
        }
    }

    /**
     * The profile is the login LoginUtils keeps. If nobody is logged in, the previous values are
     * kept. This runs again on every resume.
     */
    @SuppressWarnings({"unchecked", "rawtypes" })
    private void initUserInfo() {
        // The login is read again on every call, including each resume.
        LoginUtils loginUtils = new LoginUtils(this);
        if (loginUtils.hasLogin()) {
            spNickName = loginUtils.getNickname();
            spImgUrl = loginUtils.getUserAvatrUrl();
        }

        // Volley's ImageLoader calls onResponse at once with a null bitmap when the image is not
        // cached, so the fallback avatar shows until the real one arrives.
        if (!TextUtils.isEmpty(spImgUrl)) {
            ImageCacheManager.getInstance().getImageLoader().get(spImgUrl, new ImageListener() {
                public void onErrorResponse(VolleyError error) {
                    iv_my_avatar.setImageResource(R.drawable.user_1);
                }

                public void onResponse(ImageContainer response, boolean isImmediate) {
                    if (response != null) {
                        Bitmap respBitmap = response.getBitmap();
                        if (respBitmap != null) {
                            iv_my_avatar.setImageBitmap(respBitmap);
                        } else {
                            iv_my_avatar.setImageResource(R.drawable.user_1);
                        }
                    } else {
                        iv_my_avatar.setImageResource(R.drawable.user_1);
                    }
                }
            });
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes personNearbyList directly; this lines up with the adapter because the
        // adapter holds the first entries of that list in the same order.
        PersonNearby personNearby = personNearbyList.get(position);

        Intent intent = new Intent(mActivity, ActPersonBookShelf.class);
        intent.putExtra("udid", personNearby.udid);
        intent.putExtra("nickName", personNearby.nickname);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the profile and the local bookshelf so that changes made while the screen was
        // away are shown.
        initUserInfo();

        getMyBooksData();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Shows the consent popup each time the window gains focus until the share flag is stored;
        // the isShowing check avoids showing it twice, and the isFinishing check skips a closing
        // screen.
        if (hasFocus && !spUtils.getBoolean("share_book_data") && !isFinishing() && !mPopupWindow.isShowing()) {
            mPopupWindow.showAtLocation(ll_content, Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Called once from onCreate: loads the local books, clears the loading area and selects the
     * user's own slot.
     */
    public void getMyBooks() {
        getMyBooksData();

        hideLoding();
        showMyBookShelf(R.id.iv_user1);
    }

    @Override
    public void onBackPressed() {
        // With the popup open, back dismisses it and closes the screen, as the cancel button does.
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            finish();
        }
        super.onBackPressed();
    }

    /**
     * Converts each local Book into a BookPersonNearby for the strip and wraps its title in
     * book-title marks. The summary shows the first title and appends " 等" when there is more than
     * one, so books A and B give 《A》 等.
     */
    public void getMyBooksData() {
        myBookCount = mBookDaoHelper.getBooksCount();
        tv_my_book_num.setText(myBookCount + "");

        ArrayList<Book> books = mBookDaoHelper.getBooksList();
        myBooks = new ArrayList<BookPersonNearby>();
        if (books.size() > 0) {
            BookPersonNearby book = null;
            for (Book b : books) {
                book = new BookPersonNearby();
                book.author = b.author;
                book.chapter_count = b.chapter_count;
                book.gid = b.gid;
                book.image_url = b.img_url;
                book.last_chapter_name = b.last_chapter_name;
                book.lasttime = b.last_updatetime_native;
                book.name = "《" + b.name + "》";
                book.nid = b.nid;
                myBooks.add(book);
            }
        }
        if (myBooks.size() == 0) {
            tv_my_book_name.setText(R.string.book_shelf_empty);
        } else {
            if (books.size() == 1) {
                tv_my_book_name.setText(myBooks.get(0).name);
            } else {
                tv_my_book_name.setText(myBooks.get(0).name + " 等");
            }
        }

        // When the user's own slot is selected, the name view follows a changed login.
        if (selectedAvatarId == R.id.iv_user1) {
            if (!TextUtils.isEmpty(spNickName)) {
                tv_nickname.setText(spNickName);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the listener so that later location fixes do not reach this finished screen.
        mApplication.setOnGetLocationListener(null);
        super.onDestroy();
    }
}
