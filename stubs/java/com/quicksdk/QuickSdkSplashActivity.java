/*
 * Stand-in for QuickSDK, a channel sign-in and billing service that can't be had here (see README).
 * Only the members that the app calls.
 */
package com.quicksdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Shows a plain view in getBackgroundColor() for a moment, then calls onSplashStop().
 */
public abstract class QuickSdkSplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = new View(this);
        view.setBackgroundColor(getBackgroundColor());
        setContentView(view);
        new Handler(Looper.getMainLooper()).postDelayed(this::onSplashStop, 500);
    }

    public abstract void onSplashStop();

    public abstract int getBackgroundColor();
}
