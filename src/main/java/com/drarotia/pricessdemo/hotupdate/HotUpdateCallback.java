/*
 * Receives progress as max and current value, text messages, and success or failure.
 */
package com.drarotia.pricessdemo.hotupdate;

public interface HotUpdateCallback {
    void onPrgress(Integer max, Integer curP);
    void onMsg(String msg);
    void onSuccess();
    void onFail();
}
