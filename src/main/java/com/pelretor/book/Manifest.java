package com.pelretor.book;

/** Automatically generated file. DO NOT MODIFY. */
public final class Manifest {
  public static final class permission {
    /**
     * Generated from the manifest's permission declaration; change the manifest, not this
     * constant.
     */
    public static final String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
}
}
