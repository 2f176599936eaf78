/*
 * String constants posted as the STEP field of HOT_UPDATE trace events. The tests find a step by
 * searching posted trace bodies for its exact text, so each value must keep its spelling.
 */
package com.drarotia.pricessdemo.trace;

/**
 * Values of the STEP field in HOT_UPDATE trace events.
 */
public class HOT_UPDATE_STEP {
    public static String START = "START";
    public static String MAINLOOP = "MAINLOOP";
    public static String REMOTEVER = "REMOTEVER";
    public static String LOCALVER = "LOCALVER";
    public static String GET_ZIP = "GET_ZIP";
    public static String UNZIP = "UNZIP";
    public static String GET_PATCH = "GET_PATCH";
    public static String UNZIP_PATCH = "UNZIP_PATCH";
    public static String GET_CRC = "GET_CRC";
    public static String DOWN_FILE_START = "DOWN_FILE_START";
    public static String DOWN_FILE_END = "DOWN_FILE_END";
    public static String DOWN_VER_START = "DOWN_VER_START";
    public static String DOWN_VER_END = "DOWN_VER_END";
    /**
     * The AGREEMENT_* and PREMISION_* values record the agreement overlay and the permission
     * prompt; the tests wait for the success or fail value after the matching tap or answer.
     */
    public static String AGREEMENT_START = "AGREEMENT_START";
    public static String AGREEMENT_SUCCESSS = "AGREEMENT_SUCCESSS";
    public static String AGREEMENT_FAIL = "AGREEMENT_FAIL";
    public static String PREMISION_START = "PREMISION_START";
    public static String PREMISION_SUCCESS = "PREMISION_SUCCESS";
    public static String PREMISION_FAIL = "PREMISION_FAIL";
    public static String END = "END";
}
