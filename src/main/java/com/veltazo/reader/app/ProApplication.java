/*
 * Application subclass that sets up location, the map engine, saved settings, caches and two
 * services once at process start. Most of its state is static so any code can read it through the
 * class: context, display metrics, UDID, version code, phone number and two reading flags.
 * Location fixes reach MyLocationListenner, which passes the coordinates to the one registered
 * OnGetLocationListener and then to LocationDataCollect, which only logs them. getDisplayMetrics
 * returns null until some activity has been passed to setActivity.
 */
package com.veltazo.reader.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.baidu.frontia.FrontiaApplication;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.veltazo.reader.activity.ActivityBase;
import com.veltazo.reader.bean.UploadBook;
import com.veltazo.reader.constants.Constants;
import com.veltazo.reader.imagecache.ImageCacheManager;
import com.veltazo.reader.imagecache.RequestManager;
import com.veltazo.reader.service.DownloadService;
import com.veltazo.reader.service.FeedbacksService;
import com.veltazo.reader.service.HotWordsService;
import com.veltazo.reader.tasks.BaseAsyncTask;
import com.veltazo.reader.util.AppHelper;
import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.DeviceHelper;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.NetworkUtils;
import com.veltazo.reader.util.OpenUDID;

import java.util.ArrayList;
import java.util.HashMap;

public class ProApplication extends FrontiaApplication
{

    /**
     * Shared static list; because UploadBook equality and hashing use only gid, contains and
     * remove on it match any entry with the same gid.
     */
    public static ArrayList<UploadBook> uploadBooks = new ArrayList<UploadBook>();
    static final String TAG = "ProApplication";
    /**
     * Assigned in init(), so getGlobalContext returns null until onCreate has reached init.
     */
    private static ProApplication g_context;
    /**
     * Holds whatever was last passed to setDownloadService and is null until then.
     */
    private static DownloadService downloadService;
    public static int versionCode;
    /**
     * Filled by setUdid during init, so getUdid returns null before onCreate has run that far.
     */
    private static String udid;
    // 是否省流模式
    public static boolean isSpeedMode;
    // 是否全屏 默认全屏
    public static boolean isFullWindowRead;
    /**
     * Read once in init from ActivityBase.getPhoneNumber and not refreshed afterwards.
     */
    public static String phoneNO;

    public static DownloadService getDownloadService()
    {
        return downloadService;
    }

    public static void setDownloadService(DownloadService downloadService)
    {
        ProApplication.downloadService = downloadService;
    }

    public static Context getGlobalContext()
    {
        return g_context;
    }

    @Override
    public void onCreate()
    {
        // Parent initialization runs before any of this class's own setup.
        super.onCreate();

        // Any exception from starting the task is logged and swallowed, so location, map and init
        // setup still run.
        try
        {
            new emptyAsynctask().execute2();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            AppLog.e(TAG, "Exception e" + e);
        }

        // 定位
        mLocationClient = new LocationClient(this);
        // 注册监听函数
        mLocationClient.registerLocationListener(myListener);
        // 设置定位参数
        setOptions();
        // The client is created and the listener registered before setOptions, because setOptions
        // calls setLocOption on mLocationClient and would fail while it is still null.
        mLocationClient.start();

        // 百度LBS模块
        initEngineManager(this);
        // init runs last; it sets g_context, which setUdid and the failure branch of
        // LocationDataCollect both read.
        init();
    }

    // 获取屏幕的宽度和高度
    private Activity activity;

    /**
     * Measures the activity's default display into the static dm and writes width and height to
     * the default preferences under screen_width and screen_height; commit writes synchronously,
     * and each call replaces the previous values.
     */
    public void setActivity(Activity activity)
    {
        this.activity = activity;
        dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt("screen_width", dm.widthPixels)
                .putInt("screen_height", dm.heightPixels).commit();
    }

    private static DisplayMetrics dm;

    /**
     * Returns null until setActivity has been called at least once.
     */
    public static DisplayMetrics getDisplayMetrics()
    {
        return dm;
    }

    private void init()
    {
        // Must come first, because setUdid passes g_context to OpenUDID.syncContext.
        g_context = this;
        // 初始化默认配置文件
        Constants.init(this);
        // 从配置文件中恢复相关设置
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Missing keys give false for speed_mode and true for read_fullwindow.
        isSpeedMode = sp.getBoolean("speed_mode", false);
        isFullWindowRead = sp.getBoolean("read_fullwindow", true);
        setUdid();
        // 初始化版本号
        versionCode = ActivityBase.getVersionCode(this);
        phoneNO = ActivityBase.getPhoneNumber(this);
        // 初始化定位信息
        initBDLocation();

        // Runs after Constants.init, because it reads Constants.APP_PATH_IMAGE.
        initCache();

        DeviceHelper.setContext(this);
        AppHelper.setContext(this);
        // 热词服务
        Intent intent = new Intent(this, HotWordsService.class);
        // The two services are started last, once the context, settings and cache setup have run.
        startService(intent);
        // 意见反馈服务
        Intent intent1 = new Intent(this, FeedbacksService.class);
        startService(intent1);
    }

    public void initBDLocation()
    {
    }

    // 初始化UDID
    private void setUdid()
    {
        // OpenUDID is synced with the context before the id is read from it.
        OpenUDID.syncContext(g_context);
        udid = OpenUDID.getCorpUDID("com.easou");
    }

    public static String getUdid()
    {
        return udid;

    }

    /**
     * 1024 * 1024 = 1048576, passed to ImageCacheManager as the disk cache size.
     */
    private static int DISK_IMAGECACHE_SIZE = 1024 * 1024;

    private void initCache()
    {
        // RequestManager is initialized before the image cache manager is set up with the same
        // context.
        RequestManager.init(this);
        ImageCacheManager.getInstance().init(this, Constants.APP_PATH_IMAGE,
                DISK_IMAGECACHE_SIZE, ImageCacheManager.ImageCacheType.COMPLEX);
    }

    /**
     * Only one listener is kept; a new call replaces the old one, and null stops forwarding.
     */
    private OnGetLocationListener mOnGetLocationListener;
    public static LocationClient mLocationClient = null;
    /**
     * Created in initEngineManager only on ARM CPUs; it stays null on any other CPU.
     */
    public BMapManager mBMapManager;
    /**
     * Field initializers run when the instance is constructed, so this exists before onCreate
     * registers it.
     */
    public MyLocationListenner myListener = new MyLocationListenner();
    public SparseArray<Integer> searchTotalPage;

    public void setOnGetLocationListener(OnGetLocationListener listener)
    {
        mOnGetLocationListener = listener;
    }

    /**
     * 实现定位回调监听
     */

    public class MyLocationListenner implements BDLocationListener
    {
        @Override
        public void onReceiveLocation(BDLocation location)
        {
            // Null results are ignored: nothing is forwarded or logged.
            if (location != null)
            {
                double la = location.getLatitude();
                double lo = location.getLongitude();

                String address = location.getAddrStr();
                if (mOnGetLocationListener != null)
                {
                    // The listener receives longitude before latitude, while LocationDataCollect
                    // takes latitude first.
                    mOnGetLocationListener.onGetLocation(lo, la, address);
                }
                LocationDataCollect(location, la, lo);
            }

        }

        @Override
        public void onReceivePoi(BDLocation poiLocation)
        {
            if (poiLocation != null)
            {
                double Poila = poiLocation.getLatitude();
                double Poilo = poiLocation.getLongitude();
                String address = poiLocation.getAddrStr();
                if (mOnGetLocationListener != null)
                {
                    mOnGetLocationListener.onGetLocation(Poilo, Poila, address);
                }
                // POI results take the same path as plain location results.
                LocationDataCollect(poiLocation, Poila, Poilo);
            }
        }
    }

    /**
     * 定位结果回调
     */

    public interface OnGetLocationListener
    {
        void onGetLocation(double lo, double la, String address);
    }

    /**
     * Only logs. A success code logs the coordinates at debug level. Any other code builds flags
     * for GPS permission and network state and logs them as an error.
     */
    protected void LocationDataCollect(BDLocation location, double la,
            double lo)
    {
        int locType = location.getLocType();
        // 61、65、66、161 为定位成功的返回码
        if (locType == 161
                || locType == 61
                || locType == 66
                || locType == 65)
        {
            String ESlongitude = "";
            String ESlatitude = "";
            ESlongitude = String.valueOf(lo);
            ESlatitude = String.valueOf(la);
            HashMap<String, String> id_lbs = new HashMap<String, String>();
            id_lbs.put("longitude", ESlongitude);
            id_lbs.put("latitude", ESlatitude);
            id_lbs.put("loctype ", String.valueOf(locType));
            AppLog.d(TAG, "esLocation lo===========>" + lo
                    + "esLocation la===============>" + la);

        }
        else
        {
            // 1.Gps状态变量,0为关闭,1为打开
            int esGpsFlag = 0;
            if (EasouUtil.isPermissionOk(g_context, "gps"))
                esGpsFlag = 1;
            // 2.网络状态码,0为关闭,1为打开
            int esNetWorkStateFlag = 0;
            // A NETWORK_TYPE of -1 leaves the network flag at 0. For example, TYPE_WIFI gives
            // network=1, wifi=1 and 2g3g=0.
            if (NetworkUtils.NETWORK_TYPE != -1)
                esNetWorkStateFlag = 1;
            // 2.1WIFI网络状态码
            int esWIFIFlag = 0;
            if (NetworkUtils.NETWORK_TYPE == ConnectivityManager.TYPE_WIFI)
                esWIFIFlag = 1;
            // 2.2 2g3g网络状态码
            int esmobileFlag = 0;
            if (NetworkUtils.NETWORK_TYPE == ConnectivityManager.TYPE_MOBILE)
                esmobileFlag = 1;
            HashMap<String, String> id_lbs_fail = new HashMap<String, String>();
            id_lbs_fail.put("localType", String.valueOf(locType));
            id_lbs_fail.put("gps", String.valueOf(esGpsFlag));
            id_lbs_fail.put("wifi", String.valueOf(esWIFIFlag));
            id_lbs_fail.put("2g3g", String.valueOf(esmobileFlag));
            id_lbs_fail.put("network", String.valueOf(esNetWorkStateFlag));
            AppLog.e(TAG, "LocationReceived error" + id_lbs_fail);
        }
    }

    /**
     * 设置相关参数
     */
    public void setOptions()
    {
        // onCreate calls this after creating mLocationClient, which is dereferenced at the end of
        // this method.
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(false);
        option.setCoorType("bd09ll"); // 设置定位结果类型
        option.setServiceName("com.baidu.location.service_v2.9");// 设置发起请求的Service
        option.setPoiExtraInfo(true);
        option.setAddrType("all"); // 设置返回值的地址信息类型
        option.setScanSpan(0); // 设置发起定位请求的间隔时间为0ms
        option.setPriority(LocationClientOption.NetWorkFirst);// 设置定位优先级
        option.setPoiNumber(10); // 最多返回POI个数
        option.disableCache(true);// 禁止启用缓存定位
        mLocationClient.setLocOption(option);
    }

    /**
     * 初始化百度地图引擎
     */
    public void initEngineManager(Context context)
    {
        // The map manager is set up only when the CPU info string contains ARM or arm.
        String strCPUInfo = DeviceHelper.getCpuInfo();
        if (strCPUInfo.contains("ARM") || strCPUInfo.contains("arm"))
        {
            // An existing manager is reused, but init is called again on every call to this
            // method.
            if (mBMapManager == null)
            {
                mBMapManager = new BMapManager(context);
            }

            // A failed init is only logged; mBMapManager stays assigned.
            if (!mBMapManager.init("YOUR_BAIDU_MAP_KEY",
                    new MyGeneralListener()))
            {
                AppLog.e(TAG, "baiduMap init error");
            }
        }
    }

    public static class MyGeneralListener implements MKGeneralListener
    {

        @Override
        public void onGetNetworkState(int iError)
        {
            // 2 表示网络连接错误
            if (iError == 2)
            {
                AppLog.e(TAG, "network error");
            }
        }

        @Override
        public void onGetPermissionState(int iError)
        {
            // Any nonzero state is logged as a key error and zero as success.
            if (iError != 0)
            {
                AppLog.e(TAG, "baiduMap key error");
            }
            else
            {
                AppLog.d(TAG, "baiduMap key success");
            }
        }
    }

    /**
     * Logs and returns an empty string; onCreate starts it through execute2.
     */
    class emptyAsynctask extends BaseAsyncTask<Object, Integer, String>
    {
        @Override
        protected String doInBackground(Object... params)
        {
            AppLog.d(TAG, "emptyAsynctask");
            return "";
        }
    }
}
