/*
 * Stand-in for QuickSDK, a channel sign-in and billing service that can't be had here (see README).
 * Only the members that the app calls.
 */
package com.quicksdk;

import android.app.Activity;

/**
 * Supports no extended function.
 */
public class Extend {
    private static final Extend instance = new Extend();

    public static Extend getInstance() {
        return instance;
    }

    public boolean isFunctionSupported(int functionType) {
        return false;
    }

    public void callFunction(Activity activity, int functionType) {
    }

    public void callFunctionWithParamsCallBack(Activity activity, int functionType, BaseCallBack callBack) {
        callBack.onFailed("unsupported");
    }
}
