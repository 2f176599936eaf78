/*
 * Checks native's reply to each game bridge message after the hot update has ended: echo, device
 * and channel info, screen info, vibration, clipboard and loading status. It also checks the
 * helper's rules for prefixes and the error field. Setup grants permissions and installs a trace
 * module that records role and register reports in a list before launch, so the app's reports
 * reach it.
 */
package com.drarotia.pricessdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Vibrator;

import com.drarotia.pricessdemo.JsBridge.JsEvent;
import com.drarotia.pricessdemo.JsBridge.JsEventHelper;
import com.drarotia.pricessdemo.trace.TraceModule;
import com.drarotia.pricessdemo.trace.HOT_UPDATE_STEP;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BridgeTest extends AppTestBase {
    private MainActivity activity;
    /**
     * Role and register reports, stored as "createRole name" or "register userId token".
     */
    private final List<String> reports = new CopyOnWriteArrayList<>();

    @Before
    public void launchPastHotUpdate() {
        grantPermissions();
        // Set after the application's onCreate has made its own module and before launch, so the
        // activity's reports go to this override.
        BbgApplication.traceModule = new TraceModule(RuntimeEnvironment.getApplication()) {
            @Override
            public void reportCreateRole(String rolename) {
                reports.add("createRole " + rolename);
            }

            @Override
            public void reportRegister(String userId, String token) {
                reports.add("register " + userId + " " + token);
            }
        };
        activity = launch();
        waitUntil(() -> tracedHotUpdateStep(HOT_UPDATE_STEP.END));
    }

    @Test
    public void echoesAndRunningStateReportsARoleForANewDevice() {
        fromJs("sendToNative", "hello");
        assertEquals("Native get message: hello", waitForJs("sendToJS"));
        // On a new device the running state leads to a createRole report for role1, and to a
        // register report carrying "device" and the device ID.
        waitUntil(() -> reports.contains("createRole role1"));
        assertTrue(reports.contains("register device " + DeviceIdMoudle.getDeviceID()));
    }

    @Test
    public void deviceIdRepliesWithDeviceChannelAndVersions() throws Exception {
        fromJs(JsEvent.J2N_DEVICE_ID, "");
        JSONObject reply = new JSONObject(waitForJs(JsEvent.N2J_DEVICE_ID));
        assertEquals(DeviceIdMoudle.getDeviceID(), reply.getString("deviceID"));
        assertTrue(reply.getString("deviceID").length() > 0);
        assertEquals("1000", reply.getString("channelID"));
        assertEquals("1001", reply.getString("packageID"));
        // packVer is 1 because the served base version equals the local one, so no update ran.
        assertEquals(1, reply.getInt("packVer"));
        assertEquals("1.0.0", reply.getString("VersionName"));
        assertEquals(1, reply.getInt("VersionCode"));
    }

    @Test
    public void screenInfoRepliesWithSizeNotchAndStatusBar() throws Exception {
        // The request goes out as J2N_ plus the constant, and the reply comes back under the
        // constant itself.
        fromJs("J2N_" + JsEvent.SCREEN_INFO, "");
        JSONObject reply = new JSONObject(waitForJs(JsEvent.SCREEN_INFO));
        assertTrue(reply.getInt("screenWidth") > 0);
        assertTrue(reply.getInt("screenHeight") > 0);
        assertTrue(reply.has("headerHeight") && reply.has("hasNotchScreen") && reply.has("statusBarHeight"));
        // error is present as JSON null on success, since the helper adds it when it is missing.
        assertTrue(reply.isNull("error"));
    }

    @Test
    public void vibratorRunsForTheGivenMilliseconds() {
        // The payload is the duration in milliseconds, as text.
        fromJs(JsEvent.J2N_DEVICE_Vibrator, "200");
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void channelInfoReplies() throws Exception {
        fromJs(JsEvent.J2N_CHANNEL_INFO, "");
        assertEquals("{\"channelApiVer\":\"1\",\"channelId\":\"1000\",\"sonChannelId\":\"1001\",\"channelName\":\"demo\"}",
                waitForJs(JsEvent.N2J_CHANNEL_INFO));
    }

    @Test
    public void clipboardGetsTheText() {
        fromJs(JsEvent.J2N_WRITE_CLIPBOARD, "邀请码 ABC123");
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 ABC123", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void h5LoadingStatusTellsTheHotUpdateHasEnded() throws Exception {
        fromJs("J2N_" + JsEvent.H5_LOADING_VIEW_STATUS, "");
        JSONObject reply = new JSONObject(waitForJs("N2J_" + JsEvent.H5_LOADING_VIEW_STATUS));
        assertEquals(false, reply.getBoolean("needReload"));
        assertEquals(true, reply.getBoolean("isHotfixEnd"));
        // Nothing was downloaded, so no reload is needed and the reload version stays "1" as text.
        assertEquals("1", reply.getString("reload_version"));
    }

    @Test
    public void helperAddsPrefixesAndTheErrorFieldOnlyWhenMissing() throws Exception {
        List<String> got = new CopyOnWriteArrayList<>();
        // Names with or without the J2N_ prefix both register under the prefixed name.
        JsEventHelper.regJ2NMsg("CUSTOM", got::add);
        JsEventHelper.regJ2NMsg("J2N_OTHER", got::add);
        assertTrue(EgretNativeAndroid.current.hasExternalInterface("J2N_CUSTOM"));
        assertTrue(EgretNativeAndroid.current.hasExternalInterface("J2N_OTHER"));

        // sendN2JMsg likewise adds N2J_ only when missing, and adds "error":null unless the object
        // already has an error; sendErrorMsg fills error with the given text.
        JsEventHelper.sendN2JMsg("CUSTOM", new JSONObject());
        assertEquals("{\"error\":null}", waitForJs("N2J_CUSTOM"));
        JsEventHelper.sendN2JMsg("N2J_OTHER", new JSONObject().put("error", "bad"));
        assertEquals("{\"error\":\"bad\"}", waitForJs("N2J_OTHER"));
        JsEventHelper.sendErrorMsg("THIRD", "oops");
        assertEquals("{\"error\":\"oops\"}", waitForJs("N2J_THIRD"));
    }
}
