/*
 * Names the messages passed between the page's JavaScript and native code, as plain public string
 * constants. Names starting J2N_ match what JsEventHelper.regJ2NMsg registers, and names starting
 * N2J_ match what JsEventHelper.sendN2JMsg sends, because both helpers add those prefixes when
 * they are missing.
 */
package com.drarotia.pricessdemo.JsBridge;

public class JsEvent {
    /**
     * These names carry neither prefix. Passed to JsEventHelper.regJ2NMsg, PLATFORM_LOGIN would be
     * registered as J2N_PLATFORM_LOGIN, and passed to sendN2JMsg it would be sent as
     * N2J_PLATFORM_LOGIN.
     */
    public static String SDK_LOGOUT_SUCCESS = "SDK_LOGOUT_SUCCESS";
    public static String PLATFORM_LOGIN = "PLATFORM_LOGIN";
    public static String PLATFORM_LOGOUT = "PLATFORM_LOGOUT";
    public static String PLATFORM_PAY = "PLATFORM_PAY";
    public static String REAL_NAME_AUTH = "REAL_NAME_AUTH";
    public static String REAL_NAME_INFO = "REAL_NAME_INFO";
    public static String UPDATE_ROLE_INFO = "UPDATE_ROLE_INFO";
    public static String SHOW_FLOAT_BTN = "SHOW_FLOAT_BTN";
    public static String CHECK_SDK_INIT_STATUS = "CHECK_SDK_INIT_STATUS";
    // loading页面
    public static String H5_LOADING_VIEW_STATUS = "H5_LOADING_VIEW_STATUS";

    // 原生加载提示
    public static String J2N_LOADMESSAGE = "J2N_LOADMESSAGE";
    public static String J2N_LOADPROGRESS = "J2N_LOADPROGRESS";
    public static String J2N_HIDE_LOADING = "J2N_HIDE_LOADING";



    /**
     * Paired names such as J2N_DEVICE_ID and N2J_DEVICE_ID differ only in prefix, one name for
     * each direction.
     */
    public static String J2N_DEVICE_ID = "J2N_DEVICE_ID";
    public static String N2J_DEVICE_ID = "N2J_DEVICE_ID";
    public static String J2N_INSTALL_APP = "J2N_INSTALL_APP";
    public static String N2J_INSTALL_APP = "N2J_INSTALL_APP";
    public static String J2N_DOWNLOAD_APP = "J2N_DOWNLOAD_APP";
    public static String N2J_DOWNLOAD_APP = "N2J_DOWNLOAD_APP";
    public static String J2N_CHECK_UPDATE_APP = "J2N_CHECK_UPDATE_APP";
    public static String N2J_CHECK_UPDATE_APP = "N2J_CHECK_UPDATE_APP";
    public static String J2N_WRITE_CLIPBOARD = "J2N_WRITE_CLIPBOARD";
    public static String J2N_CHANNEL_INFO = "J2N_CHANNEL_INFO";
    public static String N2J_CHANNEL_INFO = "N2J_CHANNEL_INFO";



    // 震动
    public static String J2N_DEVICE_Vibrator = "J2N_DEVICE_Vibrator";
    // 屏幕信息
    public static String SCREEN_INFO = "N2J_SCREEN_INFO";
}
