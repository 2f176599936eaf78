/*
 * Static helpers for activities: immersive full screen, the app's own version name and code, and
 * runtime permission checks and requests. Permissions are passed as a map from permission name to
 * granted flag. checkPermision fills in the flags, and requestRunTimePermission asks the grantor
 * library for every key.
 */
package com.drarotia.pricessdemo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.github.dfqin.grantor.PermissionListener;
import com.github.dfqin.grantor.PermissionsUtil;

import java.util.HashMap;
import java.util.Map;

public class BbgUtils {

    /**
     * 隐藏虚拟按键, 并且全屏 (immersive)
     */
    public static void hideBottomUIMenu(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * Any lookup failure becomes null, which the two callers turn into an empty name or a code of
     * 0.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Records in the map whether each permission is granted; true when all of them are.
     */
    public static boolean checkPermision(Activity activity, HashMap<String, Boolean> permisionMap) {
        // Starts true, so an empty map counts as all granted.
        boolean all = true;
        for (Map.Entry<String, Boolean> entry : permisionMap.entrySet()) {
            boolean granted = ContextCompat.checkSelfPermission(activity, entry.getKey())
                    == PackageManager.PERMISSION_GRANTED;
            // Values are overwritten in place, so after the call the caller's map shows which
            // permissions are missing.
            entry.setValue(granted);
            all &= granted;
        }
        return all;
    }

    public static void requestRunTimePermission(Activity activity, HashMap<String, Boolean> permisionMap, PermissionListener listener) {
        // Asks for every key whatever its current flag, including ones already granted.
        PermissionsUtil.requestPermission(activity, listener, permisionMap.keySet().toArray(new String[0]));
    }
}
