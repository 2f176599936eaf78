/*
 * Build-wide settings kept as mutable public statics that other classes read at run time. The
 * tests rewrite each String field that starts with the local-host prefix so it points at their own
 * server's port.
 */
package com.drarotia.pricessdemo;

/**
 * Build settings: feature flags, server addresses and channel/SDK keys. Every server address points
 * at http://localhost:8765/, where the stub server (stubs/start, serving stubs/served) answers.
 */
public class AppConfig {
    public static boolean FLAG_TEST = false;
    public static boolean FLAG_HOTUPDATE = true;
    public static boolean FLAG_AGREEMENT_VIEW = true;
    public static boolean FLAG_GET_PERMISSION = false;
    public static boolean FLAG_TRY_GET_PERMISSION = true;

    public static String EGRET_BASE_URL = "http://localhost:8765/game/index.html";
    public static String TRACE_BBG_URL = "http://localhost:8765/trace/event";
    public static String TRACE_SESSION_BBG_URL = "http://localhost:8765/trace/session";

    // 热更新: 版本文件名 (assets/game/ 与缓存目录中)
    public static String BBG_HOTUPDATE_VER_JSON = "version.json";
    public static String BBG_HOTUPDATE_BASE_PACKAGE_VER_JSON = "http://localhost:8765/hotupdate/version.json";
    /**
     * Full packages are fetched under this root as v<remote basepackVer>.zip, such as v3.zip.
     */
    public static String BBG_HOTUPDATE_BASE_PACKAGE_ROOT = "http://localhost:8765/hotupdate/package/";
    /**
     * Patches sit here as v<local>_v<remote>.json, which holds an enable flag and comma-separated
     * tags, beside a .zip of the same name.
     */
    public static String BBG_HOTUPDATE_BASE_PATCH_ROOT = "http://localhost:8765/hotupdate/patch/";
    /**
     * A patch applies only if its tags include this one: "release,beta" matches, while "beta"
     * alone makes the update fetch the full package instead.
     */
    public static String BBG_HOTUPDATE_BASE_PATCH_TAG = "release";
    public static String BBG_HOTUPDATE_BASE_APP_VER_JSON = "http://localhost:8765/app/appVer.json";
    public static String BBG_HOTUPDATE_BASE_APP_ROOT = "http://localhost:8765/app/";

    // 渠道
    public static String BBG_CHANNEL_ID = "1000";
    public static String BBG_SON_CHANNEL_ID = "1001";
    public static String BBG_CHANNEL_NAME = "demo";

    public static String QuickProductCode = "quick-product-code";
    public static String QuickProductKey = "quick-product-key";

    public static String YOUMENG_APPKEY = "youmeng-app-key";
    public static String YOUMENG_CHANNEL = "demo";
}
