/*
 * Decides whether an event name is sent to the bbg backend. Names containing "videoAd" or
 * "adDownload" pass, and so does any name found inside the four constants joined together.
 */
package com.drarotia.pricessdemo.trace;

public class TRACE_EVENT {

    public static String OPEN_GAME = "OPEN_GAME";
    public static String HOT_PATCH = "HOT_PATCH";
    public static String HOT_UPDATE = "HOT_UPDATE";
    public static String OPEN_EGRET = "OPEN_EGRET";
    private static String mask = "";

    public static boolean isBbgTraceEvent(String eventName) {
        if (mask.equals("")) {
            // Built once on first call; "HOT_PATCH" passes because it is a substring of the joined
            // text.
            mask = OPEN_GAME + HOT_PATCH + HOT_UPDATE + OPEN_EGRET;
        }
        if (eventName.contains("videoAd")) {
            return true;
        }
        if (eventName.contains("adDownload")) {
            return true;
        }
        return mask.contains(eventName);
    }
}
