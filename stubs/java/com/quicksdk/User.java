/*
 * Stand-in for QuickSDK, a channel sign-in and billing service that can't be had here (see README).
 * Only the members that the app calls.
 */
package com.quicksdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;

import java.util.UUID;

/**
 * Signs in a local guest: the uid is made once on this device, the token anew at each login. A
 * login while signed in switches to a new session of the guest (the switch-account notifier).
 */
public class User {
    private static final User instance = new User();
    private UserInfo current;

    public static User getInstance() {
        return instance;
    }

    public void login(Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("quicksdk_guest", Context.MODE_PRIVATE);
        String uid = sp.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("uid", uid).apply();
        }
        boolean switching = current != null;
        current = new UserInfo(uid, UUID.randomUUID().toString());
        if (switching) {
            QuickSDK.getInstance().switchAccountNotifier.onSuccess(current);
        } else {
            QuickSDK.getInstance().loginNotifier.onSuccess(current);
        }
    }

    public void logout(Activity activity) {
        current = null;
        QuickSDK.getInstance().logoutNotifier.onSuccess();
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo roleInfo, boolean isCreate) {
        Log.i("QuickSDK", "setGameRoleInfo|" + roleInfo.getGameRoleID() + "|create:" + isCreate);
    }
}
