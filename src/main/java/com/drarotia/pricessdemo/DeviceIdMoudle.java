package com.drarotia.pricessdemo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device ID is made on the first run and kept in the app's preferences after that.
 */
public class DeviceIdMoudle {
    private static String mDeviceID = "";
    private static boolean mNewDevice = false;

    static void init(Context context) {
        SharedPreferences sp = context.getSharedPreferences("bbg_device", Context.MODE_PRIVATE);
        mDeviceID = sp.getString("deviceID", null);
        mNewDevice = mDeviceID == null;
        if (mNewDevice) {
            mDeviceID = UUID.randomUUID().toString();
            sp.edit().putString("deviceID", mDeviceID).apply();
        }
    }

    public static String getDeviceID() {
        return mDeviceID;
    }

    // True only on the run that made the ID.
    public static boolean isNewDevice() {
        return mNewDevice;
    }
}
