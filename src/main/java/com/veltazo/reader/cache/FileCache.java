/*
 * Decides whether a cached file is stale by comparing its age, taken from lastModified, with a
 * lifetime chosen from the cache type and the shared NetworkUtils.NETWORK_TYPE value. isExpired
 * always asks getExpiredTime for the per-type rule. That rule goes to getDifferentExpiredTime,
 * which sends types without their own row back to the general rule. Every lifetime comes from a
 * CacheTime constant, stored as minutes times 60,000. cacheKey turns a URL into a stable key
 * through the MD5 helper.
 */
package com.veltazo.reader.cache;

import com.veltazo.reader.util.AppLog;
import com.veltazo.reader.util.EasouUtil;
import com.veltazo.reader.util.MD5;
import com.veltazo.reader.util.NetworkUtils;

import java.io.File;

public class FileCache {

    private static String TAG = "FileCache";

    static final boolean isTest = false;

    /**
     * With isDifferent false, NO_EXPIRED gets the year-long lifetime and every other type gets the
     * general pair. Network type 0 gives DEFAULT_MOBILE (360 min, 21,600,000 ms), 1 gives
     * DEFAULT_WIFI (60 min, 3,600,000 ms), and any other value gives NO_EXPIRED_ALL.
     */
    public static long getExpiredTime(CacheType cacheType,boolean isDifferent) {
        long cacheTimeOut = 0;
        // Read once, so every branch below uses the same network type even if the shared field
        // changes meanwhile.
        int networtType = NetworkUtils.NETWORK_TYPE;
        if(!isDifferent) {
            switch(cacheType) {
            case NO_EXPIRED:
                cacheTimeOut = CacheTime.NO_EXPIRED_ALL.value;
                break;

            default:
                switch(networtType) {
                case 0: cacheTimeOut = CacheTime.DEFAULT_MOBILE.value; break;
                case 1: cacheTimeOut = CacheTime.DEFAULT_WIFI.value; break;
                default: cacheTimeOut = CacheTime.NO_EXPIRED_ALL.value; break;
                }
                break;
            }
        } else {
            cacheTimeOut = getDifferentExpiredTime(cacheType,networtType);
        }

        return cacheTimeOut;
    }

    /**
     * Per-type lifetime in milliseconds for the given network type, using the same 0/1/other rule.
     * Types without a case here (NO_EXPIRED, the image and find types) get the general lifetime.
     */
    protected static long getDifferentExpiredTime(CacheType cacheType,int networtType) {
        long cacheTimeOut = 0;

        // Each case applies the same 0/1/other pattern with its own pair, e.g. CACHE_CLASSIFY gets
        // 10 minutes (600,000 ms) on type 1 and 50 minutes on type 0.
        switch(cacheType) {
        case DEFAULT:
                switch(networtType) {
                case 0: cacheTimeOut = CacheTime.DEFAULT_MOBILE.value; break;
                case 1: cacheTimeOut = CacheTime.DEFAULT_WIFI.value; break;
                default: cacheTimeOut = CacheTime.NO_EXPIRED_ALL.value; break;
                }
                // Logging only; the result is already set.
                AppLog.d(TAG, "default：缓存有效时间："+EasouUtil.timeFormat(cacheTimeOut)+", 网络类型："+networtType);
            break;

        case CACHE_RANK:
            switch(networtType) {
            case 0: cacheTimeOut = CacheTime.RANK_MOBILE.value; break;
            case 1: cacheTimeOut = CacheTime.RANK_WIFI.value; break;
            default: cacheTimeOut = CacheTime.NO_EXPIRED_ALL.value; break;
            }

            AppLog.d(TAG, "排行：缓存有效时间："+EasouUtil.timeFormat(cacheTimeOut)+", 网络类型："+networtType);
            break;

        case CACHE_CLASSIFY:
            switch(networtType) {
            case 0: cacheTimeOut = CacheTime.CLASSIFY_MOBILE.value; break;
            case 1:
                cacheTimeOut = CacheTime.CLASSIFY_WIFI.value; break;
            default: cacheTimeOut = CacheTime.NO_EXPIRED_ALL.value; break;
            }

            AppLog.d(TAG, "分类：缓存有效时间："+EasouUtil.timeFormat(cacheTimeOut)+", 网络类型："+networtType);
            break;

        case CACHE_SUBJECT:
            switch(networtType) {
            case 0: cacheTimeOut = CacheTime.SUBJECT_MOBILE.value; break;
            case 1: cacheTimeOut = CacheTime.SUBJECT_WIFI.value; break;
            default: cacheTimeOut = CacheTime.NO_EXPIRED_ALL.value; break;
            }

            AppLog.d(TAG, "专题：缓存有效时间："+EasouUtil.timeFormat(cacheTimeOut)+", 网络类型："+networtType);
            break;

        case CACHE_LABEL:
            switch(networtType) {
            case 0: cacheTimeOut = CacheTime.LABEL_MOBILE.value; break;
            case 1: cacheTimeOut = CacheTime.LABEL_WIFI.value; break;
            default: cacheTimeOut = CacheTime.NO_EXPIRED_ALL.value; break;
            }

            AppLog.d(TAG, "标签：缓存有效时间："+EasouUtil.timeFormat(cacheTimeOut)+", 网络类型："+networtType);
            break;

        case CACHE_RESULT:
            switch(networtType) {
            case 0: cacheTimeOut = CacheTime.RESULT_MOBILE.value; break;
            case 1: cacheTimeOut = CacheTime.RESULT_WIFI.value; break;
            default: cacheTimeOut = CacheTime.NO_EXPIRED_ALL.value; break;
            }

            AppLog.d(TAG, "搜索结果页：缓存有效时间："+EasouUtil.timeFormat(cacheTimeOut)+", 网络类型："+networtType);
            break;

        case CACHE_WEBDATA:
            switch(networtType) {
            case 0: cacheTimeOut = CacheTime.WEBDATA_MOBILE.value; break;
            case 1: cacheTimeOut = CacheTime.WEBDATA_WIFI.value; break;
            default: cacheTimeOut = CacheTime.NO_EXPIRED_ALL.value; break;
            }

            AppLog.d(TAG, "WebView：缓存有效时间："+EasouUtil.timeFormat(cacheTimeOut)+", 网络类型："+networtType);
            break;
        // Passing false makes getExpiredTime use its general branch instead of calling back here;
        // passing true would recurse until the stack overflows.
        default :
            cacheTimeOut = getExpiredTime(cacheType,false);
            break;
        }

        return cacheTimeOut;
    }
    /**
     * A null URL yields a null key; otherwise the same URL always maps to the same key.
     */
    public static String cacheKey(String url) {
        if(url!=null) {
            return MD5.encodeMD5String(url);
        }
        return null;
    }
    
    /**
     * A missing path or a directory counts as expired, so callers refetch.
     */
    public static  boolean isExpired(File f,CacheType cacheType) {
        boolean isExpired = true;

        if(f.exists() && f.isFile()) {
            AppLog.d(TAG, "currentTimeMillis "+System.currentTimeMillis());
            AppLog.d(TAG, "lastModified "+f.lastModified());
            // Age in milliseconds. For example, a DEFAULT file modified 90 minutes ago on type 1
            // has age 5,400,000, which is greater than 3,600,000, so it is expired. An age exactly
            // equal to the lifetime still counts as fresh because the test is strict. A
            // lastModified later than the clock gives a negative age, which also stays fresh.
            long expiredTime = System.currentTimeMillis()-f.lastModified();
            AppLog.d(TAG, "expiredTime "+expiredTime);
            long cacheTimeOut = getExpiredTime(cacheType,true);
            AppLog.d(TAG, "cacheTimeOut "+cacheTimeOut);

            // Logging only; the same comparison is repeated on the next line.
            AppLog.d(TAG, "缓存是否有效？"+((expiredTime > cacheTimeOut) ? "否" : "是"));
            isExpired = expiredTime > cacheTimeOut ? true : false;
        }

        return isExpired;
    }

    /**
     * 缓存时间枚举，毫秒数
     */
    public enum CacheTime {

        /**
         * Arguments are minutes, which the constructor converts. 60*1 becomes 3,600,000 ms, and
         * NO_EXPIRED_ALL's 525,600 minutes becomes 31,536,000,000 ms, which needs the long field.
         */
        DEFAULT_WIFI(60*1),
        DEFAULT_MOBILE(60*6),
        NO_EXPIRED_ALL(60*24*365),

        RANK_WIFI(60*1),
        CLASSIFY_WIFI(10*1),
        SUBJECT_WIFI(10*1),
        LABEL_WIFI(60*1),
        RESULT_WIFI(60*1),
        WEBDATA_WIFI(60*24),

        RANK_MOBILE(60*5),
        CLASSIFY_MOBILE(50*1),
        SUBJECT_MOBILE(50*1),
        LABEL_MOBILE(60*5),
        RESULT_MOBILE(60*5),
        WEBDATA_MOBILE(60*24),
        
        /**
         * The TEST_ constants are not chosen by either lifetime method in this class.
         */
        TEST_RANK_WIFI(3*1),
        TEST_CLASSIFY_WIFI(1*1),
        TEST_SUBJECT_WIFI(1*1),
        TEST_LABEL_WIFI(3*1),
        TEST_RESULT_WIFI(3*1),
        TEST_WEBDATA_WIFI(1*1),

        TEST_RANK_MOBILE(5*1),
        TEST_CLASSIFY_MOBILE(2*1),
        TEST_SUBJECT_MOBILE(2*1),
        TEST_LABEL_MOBILE(5*1),
        TEST_RESULT_MOBILE(5*1),
        TEST_WEBDATA_MOBILE(5*1);

        /**
         * The time parameter is a long, so time*MINUE is computed in long arithmetic.
         */
        public static final int MINUE = 60*1000; // 毫秒
        public final long value;
        private CacheTime(long time) {
            this.value = time*MINUE;
        }
    }

    /**
     * 缓存类型枚举
     */
    public enum CacheType {
        /**
         * Each type carries a suffix string in extension; the lifetime methods switch on the
         * constant itself, never on this string.
         */
        NO_EXPIRED(""),
        DEFAULT(".cache"),
        IMAGE_COVER(".image_cover"),
        IMAGE_USER(".image_user"),
        FIND_LIST(".find_list"),
        FIND_DETAIL_LIST(".find_detail_list"),
        CACHE_RANK(".rank_cache"),
        CACHE_CLASSIFY(".classify_cache"),
        CACHE_SUBJECT(".subject_cache"),
        CACHE_LABEL(".label_cache"),
        CACHE_RESULT(".result_cache"),
        CACHE_WEBDATA(".web_titles_cache");

        public final String extension;
        CacheType(String extension) {
            this.extension = extension;
        }
    }
}
