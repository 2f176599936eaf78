package com.drarotia.pricessdemo.hotupdate;

/**
 * Steps of the hot update loop.
 */
public enum HotUpdateStep {
    GET_GAMEVER,
    GET_LOCALVER,
    GET_ZIP,
    UNZIP,
    GET_PATCH,
    UNZIP_PATCH,
    TEST_CRC,
    UPDATE_FILE,
    CLEAR_FILE,
    END
}
