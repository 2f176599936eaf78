/*
 * Sets up process-wide services at start, in order: the device ID, then the hot update, then the
 * trace module and third-party SDK. The last two are held in static fields that other code reads
 * and the tests replace.
 */
package com.drarotia.pricessdemo;

import android.app.Application;

import com.drarotia.pricessdemo.hotupdate.HotUpdate;
import com.drarotia.pricessdemo.thirdpartysdk.QuickAgent;
import com.drarotia.pricessdemo.thirdpartysdk.ThirdPartySdk;
import com.drarotia.pricessdemo.trace.TraceModule;
import com.drarotia.pricessdemo.trace.YmTraceModule;

public class BbgApplication extends Application {
    public static TraceModule traceModule;
    public static ThirdPartySdk thirdPartySdk;

    @Override
    public void onCreate() {
        super.onCreate();
        DeviceIdMoudle.init(this);
        HotUpdate.initInApplication(this, this);
        traceModule = new YmTraceModule(this);
        thirdPartySdk = new QuickAgent();
    }

    /**
     * Runs on the UI thread once the hot update's permission step has ended.
     */
    public static void initOnGetPremision() {
        // Null until onCreate has run, so the check keeps an earlier call from throwing.
        if (traceModule != null)
            traceModule.initOnPremision();
    }
}
