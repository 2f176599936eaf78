/*
 * Shows the QuickSdk splash screen on a white background; when the splash stops, it starts
 * MainActivity and finishes itself.
 */
package com.drarotia.pricessdemo;

import android.content.Intent;
import android.graphics.Color;

import com.quicksdk.QuickSdkSplashActivity;

public class SplashActivity extends QuickSdkSplashActivity {

    @Override
    public void onSplashStop() {
        //闪屏界面关闭时调用
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public int getBackgroundColor(){
        //background color
        return Color.WHITE;
    }
}
