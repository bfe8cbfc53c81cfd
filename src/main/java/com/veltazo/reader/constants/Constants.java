/*
 * Holds app-wide settings: fixed web address parts, storage paths rooted at the external storage
 * directory, mutable display and state flags, and integer codes for share kinds, share targets and
 * messages. init needs a Context. It records whether external storage is mounted, creates the app
 * directory tree and then initialises the network type in NetworkUtils.
 */
package com.veltazo.reader.constants;

import android.content.Context;
import android.os.Environment;

import com.veltazo.reader.util.NetworkUtils;

import java.io.File;

public class Constants {

    public static final boolean DEVELOPER_MODE = false;

    /**
     * Scheme, host and paths are kept as separate parts.
     */
    public static final String WEB_SCHEME = "http";

    public static final String WEB_HOST = "portal.example";

    public static final String WEB_PATH_MAIN = "/t/veltazo_main.m";

    public static final String WEB_PATH_DOWNLOAD = "/t/veltazo_download.m";

    /**
     * Stays false until init runs.
     */
    public static boolean isSdCard = false;

    public static String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Built once at class load from the value SDCARD_PATH had then; each subdirectory path below
     * extends it and ends with a slash.
     */
    public static String APP_PATH = SDCARD_PATH+"/easou_book";

    public static String APP_PATH_BOOK = APP_PATH+"/book/";

    public static String APP_PATH_CACHE = APP_PATH+"/cache/";

    public static String APP_PATH_DOWNLOAD = APP_PATH+"/download/";

    public static String APP_PATH_IMAGE = APP_PATH+"/image/";

    public static String CHARSET = "UTF-8";

    /**
     * Mutable defaults that other code may overwrite at runtime.
     */
    public static int Mode = 0;

    public static int FONT_SIZE = 20;

    public static boolean IS_LANDSCAPE = false;

    public static boolean IS_EASOU_COUNT = false;

    public static void init(Context context) {
        // "mounted" is the state string Environment reports for usable external storage.
        isSdCard = "mounted".equals(Environment.getExternalStorageState());
        if(!isSdCard){SDCARD_PATH = "mnt/sdcard";};

        // Each directory is made only if absent; mkdirs also creates missing parents.
        File f = new File(APP_PATH);
        if(!f.exists()) f.mkdirs();

        f = new File(APP_PATH_BOOK);
        if(!f.exists()) f.mkdirs();

        f = new File(APP_PATH_CACHE);
        if(!f.exists()) f.mkdirs();

        f = new File(APP_PATH_DOWNLOAD);
        if(!f.exists()) f.mkdirs();

        f = new File(APP_PATH_IMAGE);
        if(!f.exists()) f.mkdirs();

        NetworkUtils.initAPNType(context);
    }


    /**
     * Share content kinds use codes 1 to 7.
     */
    public static final int SHARE_TYPE_NEWS = 1;//新闻

    public static final int SHARE_TYPE_PIC = 2;//图片

    public static final int SHARE_TYPE_NOVEL = 3;//小说

    public static final int SHARE_TYPE_COLLECTION = 4;//收藏

    public static final int SHARE_TYPE_SELF = 5;//自建书

    public static final int SHARE_TYPE_SHOPPING = 6;//购物

    public static final int SHARE_TYPE_AMUSE = 7; //娱乐

    /**
     * Share target codes 1 to 8 overlap the content kind codes, so a value's meaning depends on
     * which group it is compared with.
     */
    public static final int SHARE_TO_SINA = 1;

    public static final int SHARE_TO_RENREN = 2;

    public static final int SHARE_TO_TENC = 3;

    public static final int SHARE_TO_QZONE = 4;

    public static final int SHARE_TO_WEIXIN = 5;

    public static final int SHARE_TO_WEIXIN_FRIEND = 6;

    public static final int SHARE_TO_SMS = 7;


    public static final int SHARE_TO_MAIL = 8;

    /**
     * Message codes continue from 9 to 14, after the share target codes, so they do not collide
     * with them.
     */
    public static final int BAIDU_UPDATE_SUCCESS = 9;

    public static final int BAIDU_UPDATE_FAIL = 10;

    public static final int EASOU_UPDATE_SUCCESS = 11;

    public static final int OPEN_TOPIC_LIST = 12;

    public static final int UPDATE_MIXTURE = 13;

    public static final int READING_PAGE = 14;

    public static final String INTENT_RECEIVER_THEME = "intent_receiver_change_theme";

    public static final String APPID="YOUR_APP_ID";//appid

    public static final String BannerPosID = "YOUR_BANNER_POS_ID";//banner广告位ID

    public static final String SplashPosID = "YOUR_SPLASH_POS_ID";//开屏页

    public static final String APPWallPosID = "YOUR_APP_WALL_POS_ID";//应用墙

    /**
     * Codes 1 to 3 distinguish drawable, colour and style values.
     */
    public static final int DRAWABLE = 1;

    public static final int COLOR = 2;

    public static final int STYLE = 3;

}
