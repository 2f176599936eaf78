package com.drarotia.pricessdemo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.drarotia.pricessdemo.JsBridge.JsEvent;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;

public class LaunchTest extends AppTestBase {
    @Test
    public void launcherTapStartsTheGameWithOverlayBridgeAndTraces() {
        MainActivity activity = launch();
        assertTrue(EgretNativeAndroid.current.hasExternalInterface(JsEvent.J2N_DEVICE_ID));
        assertNotNull(activity.getWindowManager());
        waitUntil(() -> posted("/trace/event", "\"eventType\":\"OPEN_GAME\""));
        waitUntil(() -> posted("/trace/event", "\\\"STEP\\\":2"));
    }
}
