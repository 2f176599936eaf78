/*
 * Stand-in for QuickSDK, a channel sign-in and billing service that can't be had here (see README).
 * Only the members that the app calls.
 */
package com.quicksdk;

public interface BaseCallBack {
    void onSuccess(Object... params);

    void onFailed(Object... params);
}
