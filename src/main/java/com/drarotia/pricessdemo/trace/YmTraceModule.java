/*
 * Adds Umeng analytics on top of the bbg tracing. The constructor pre-initialises and then
 * initialises the Umeng SDK with the configured app key and channel. In test builds it also turns
 * on SDK logging and shows the device id and MAC. The two-argument traceEvent first runs the bbg
 * path through super and then forwards the same event to MobclickAgent on the UI thread.
 * mMainActivityContext must be an Activity, set by initInMainActivity, before that method is
 * called.
 */
package com.drarotia.pricessdemo.trace;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.drarotia.pricessdemo.AppConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.statistics.common.DeviceConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class YmTraceModule extends TraceModule {
    static String TAG = "TraceModuleYM";

    public YmTraceModule(Application application) {
        super(application);
        // preInit runs before init, using the same key and channel.
        UMConfigure.preInit(application, AppConfig.YOUMENG_APPKEY, AppConfig.YOUMENG_CHANNEL);
        UMConfigure.init(application, AppConfig.YOUMENG_APPKEY, AppConfig.YOUMENG_CHANNEL, UMConfigure.DEVICE_TYPE_PHONE, "");
        if (AppConfig.FLAG_TEST) {
            UMConfigure.setLogEnabled(true);
            getTestDeviceInfo(application);
        }
    }

    @Override
    public void traceEvent(String eventKey, Map<String, Object> eventVal) {
        super.traceEvent(eventKey, eventVal);
        ((Activity) mMainActivityContext).runOnUiThread(() -> {
            try {
                // An empty map sends the bare event. Otherwise each value is turned into a string,
                // e.g. {level=3} becomes {"level":"3"}. A null value throws, and the whole Umeng
                // event is dropped and logged.
                if (eventVal.size() == 0) {
                    MobclickAgent.onEvent(mMainActivityContext, eventKey);
                } else {
                    Map<String, String> val = new HashMap<>();
                    Set<String> keys = eventVal.keySet();
                    for (String key : keys) {
                        val.put(key, eventVal.get(key).toString());
                    }
                    MobclickAgent.onEvent(mMainActivityContext, eventKey, val);
                }
            } catch (Exception e) {
                Log.i(TAG, "traceEvent: err" + e.getMessage());
            }
        });
    }

    /**
     * Returns {deviceId, mac}. Both entries stay null when the context is null or a lookup throws,
     * since the exception is swallowed. The toast shows on the calling thread, which is the
     * constructor's thread here.
     */
    public static String[] getTestDeviceInfo(Context context) {
        String[] deviceInfo = new String[2];
        if (context != null) {
            try {
                String device_id = DeviceConfig.getDeviceIdForGeneral(context);
                String mac = DeviceConfig.getMac(context);
                deviceInfo[0] = device_id;
                deviceInfo[1] = mac;
                JSONObject json = new JSONObject();
                json.put("device_id", device_id);
                json.put("mac", mac);
                Log.d(TAG, "getTestDeviceInfo: "+json.toString());
                Toast.makeText(context, json.toString(), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
            }
        }
        return deviceInfo;
    }
}
