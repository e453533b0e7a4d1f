package com.talderex.daily;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "m-Xiaomi_Market";
    public static final String BUILD_TIME = "2014-07-24 14:17:18";
    public static final String GIT_SHA = "cb090ea";
    public static final int VERSION_CODE = 100;
    public static final String VERSION_NAME = "1.0.0";
    public static final String PACKAGE_NAME = "com.talderex.daily.hd";
}
