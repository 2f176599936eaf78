/*
 * Robolectric tests of launching the main activity and of how its lifecycle reaches the QuickSDK
 * log and the Egret runtime. The first test launches and then checks four things: the loading
 * overlay's progress bar is in a window, the bridge handlers are registered on the current
 * runtime, the SDK logged onCreate, and trace posts were sent for game opening and hot update
 * steps 1 and 2. The last test answers the quit dialog and catches the process exit.
 */
package com.drarotia.pricessdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.drarotia.pricessdemo.JsBridge.JsEvent;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;

public class LaunchTest extends AppTestBase {
    @Test
    public void launcherTapShowsOverlayStartsRuntimeAndTraces() {
        launch();
        assertNotNull(findInWindows(R.id.CircularBar));
        assertTrue(EgretNativeAndroid.current.hasExternalInterface(JsEvent.J2N_DEVICE_ID));
        // Handlers for JS calls are registered under the event name with a "J2N_" prefix; the
        // device id constant is already a full handler name.
        assertTrue(EgretNativeAndroid.current.hasExternalInterface("J2N_" + JsEvent.PLATFORM_LOGIN));
        assertTrue(ShadowLog.getLogsForTag("QuickSDK").stream().anyMatch(l -> l.msg.equals("onCreate")));
        waitUntil(() -> posted("/trace/event", "\"eventType\":\"OPEN_GAME\""));
        // The step number sits inside a JSON string nested in the posted body, so its quotes
        // arrive escaped, hence the triple backslashes.
        waitUntil(() -> posted("/trace/event", "\\\"STEP\\\":1"));
        waitUntil(() -> posted("/trace/event", "\\\"STEP\\\":2"));
    }

    @Test
    public void lifecycleIsForwardedToTheSdkAndPausesTheRuntime() {
        launch();
        // Clearing first leaves only the calls made below, which the final string lists in order.
        ShadowLog.clear();
        main.pause();
        assertTrue(EgretNativeAndroid.current.isPaused());
        main.stop().restart().resume();
        assertFalse(EgretNativeAndroid.current.isPaused());
        main.newIntent(new Intent());
        main.get().onActivityResult(2, 0, new Intent());
        main.get().onRequestPermissionsResult(1, new String[]{"p"}, new int[]{0});
        main.pause().stop().destroy();
        StringBuilder calls = new StringBuilder();
        // A QuickSDK log entry holds the method name, optionally followed by "|" and arguments;
        // the split keeps only the name.
        ShadowLog.getLogsForTag("QuickSDK").forEach(l -> calls.append(l.msg.split("\\|")[0]).append(' '));
        // "init" stands where the permission result was delivered: that result starts SDK init,
        // and no entry names onRequestPermissionsResult itself.
        assertEquals("onPause onStop onRestart onStart onResume onNewIntent onActivityResult "
                + "init onPause onStop onDestroy ", calls.toString());
    }

    @Test
    public void backAsksToQuitAndOkEndsTheProcessThroughTheSdk() {
        launch();
        main.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否退出游戏?", shadowOf(dialog).getMessage().toString());
        SecurityManager before = System.getSecurityManager();
        int[] status = {-1};
        // This manager allows everything except exit, where it records the code and throws, so the
        // exit that OK triggers is observed and the JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(0, status[0]);
    }
}
