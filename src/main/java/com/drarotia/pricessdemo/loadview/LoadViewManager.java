/*
 * Adds and removes the two overlays as separate windows through the Activity's WindowManager, and
 * forwards progress and messages to the loading view. Each show first removes its view, then adds
 * it with fresh layout params, so repeated calls do not stack windows. Failures, including a bad
 * cast or the removal of a view that is not attached, are caught and logged. initLoadViewManager
 * must run before progress is reported by step, since it fills LoadViewStep's table.
 */
package com.drarotia.pricessdemo.loadview;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.drarotia.pricessdemo.utils.BbgUtils;

/**
 * Holds one shared LoadView and one shared AgreementView. Each is created from the context
 * passed in and reused while that context is passed, so a new Activity gets new views. The context
 * must be an Activity; otherwise the cast fails and the error is only logged.
 */
public class LoadViewManager {
    static LoadView mLoadView;
    static AgreementView mAgreementView;
    static String TAG = "LoadViewManager";

    public static void showLoadView(Context context) {
        try {
            if (mLoadView == null || mLoadView.getContext() != context) {
                mLoadView = new LoadView(context);
            }
            WindowManager windowManager = ((Activity) context).getWindowManager();
            // Removing first keeps addView from failing on a view that is already attached; when
            // the view is not attached, removeView throws and hideLoadView only logs it.
            hideLoadView(context);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.format = PixelFormat.RGBA_8888;
            // The overlay window does not take key focus, so key events stay with the Activity's
            // own window.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.gravity = Gravity.TOP | Gravity.START;
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // The params start with systemUiVisibility at 0, so each XOR sets its flag;
                // together the three flags hide the navigation and status bars in sticky immersive
                // mode on the API levels that support them.
                layoutParams.systemUiVisibility ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                layoutParams.systemUiVisibility ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                layoutParams.systemUiVisibility ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 (P) on, the overlay may extend into a display cutout on the short
                // edges.
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            windowManager.addView(mLoadView, layoutParams);
            BbgUtils.hideBottomUIMenu((Activity)context);
        } catch (Exception err) {
            Log.d(TAG, "showLoadView: err" + err.getMessage());
        }
    }


    public static void hideLoadView(Context context) {
        try {
            // mLoadView stays set after removal, so progress and messages keep updating the hidden
            // view.
            if (mLoadView != null) {
                Activity mainActivity = (Activity) context;
                mainActivity.getWindowManager().removeView(mLoadView);
            }
        } catch (Exception err){
            Log.d(TAG, "hideLoadView: err " + err.getMessage());
        }
    }


    public static void showAgreementView(Context context, AgreementCallback callback) {
        try {
            if (mAgreementView == null || mAgreementView.getContext() != context) {
                mAgreementView = new AgreementView(context);
            }
            WindowManager windowManager = ((Activity) context).getWindowManager();
            // Same remove-then-add order as in showLoadView; the agreement window gets no system
            // UI flags.
            hideAgreementView(context);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.format = PixelFormat.RGBA_8888;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.gravity = Gravity.TOP | Gravity.START;
            // Each show replaces the previous callback on the shared view.
            mAgreementView.setCallback(callback);
            windowManager.addView(mAgreementView, layoutParams);
            BbgUtils.hideBottomUIMenu((Activity)context);
        } catch (Exception err) {
            Log.d(TAG, "showAgreementView: err" + err.getMessage());
        }
    }


    public static void hideAgreementView(Context context) {
        try {
            if (mAgreementView != null) {
                Activity mainActivity = (Activity) context;
                mainActivity.getWindowManager().removeView(mAgreementView);
            }
        } catch (Exception err){
            Log.d(TAG, "hideAgreementView: err " + err.getMessage());
        }
    }

    /**
     * Constructing LoadViewStep fills its static step table; without this call, progress reported
     * by step fails with a NullPointerException.
     */
    public static void initLoadViewManager() {
        new LoadViewStep();
    }

    /**
     * Does nothing until a loading view has been created by showLoadView.
     */
    public static void onPrgress(Integer max, Integer progress){
        if( mLoadView != null ){
            mLoadView.onPrgress( max, progress);
        }
    }

    public static void onPrgress( String step,  Integer max, Integer progress){
        if( mLoadView != null ){
            mLoadView.onPrgress(step, max, progress);
        }
    }

    public static void onMsg( String msg ){
        if( mLoadView != null ){
            mLoadView.onMsg(msg);
        }
    }

}
