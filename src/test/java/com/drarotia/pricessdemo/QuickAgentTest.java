/*
 * Tests the bridge between JS messages and QuickSDK. Each test sends a "J2N_" event from JS and
 * waits for the matching "N2J_" reply, or reads the QuickSDK log. They cover SDK init and its
 * permission gate, login, logout and account switch, role updates, real-name checks, the float
 * button and payment. Replies carry an "error" field that is null on success and holds a message
 * on refusal.
 */
package com.drarotia.pricessdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.drarotia.pricessdemo.JsBridge.JsEvent;
import com.quicksdk.QuickSDK;
import com.quicksdk.notifier.LoginNotifier;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

public class QuickAgentTest extends AppTestBase {
    /**
     * Role fields in the keys JS sends; tests add IsCreate or the order fields, and a role update
     * without IsCreate is refused.
     */
    private static final String ROLE = "\"ServerID\":\"s1\",\"ServerName\":\"一区\",\"GameRoleName\":\"r\",\"GameRoleID\":\"7\","
            + "\"GameUserLevel\":\"3\",\"VipLevel\":\"0\",\"GameBalance\":\"10\",\"PartyName\":\"p\",\"RoleCreateTime\":\"1700000000\"";

    private void launchGranted() {
        grantPermissions();
        launch();
    }

    /**
     * Counts "init|" entries in the QuickSDK log, that is, how many times SDK init was started.
     */
    private long inits() {
        return ShadowLog.getLogsForTag("QuickSDK").stream().filter(l -> l.msg.startsWith("init|")).count();
    }

    @Test
    public void sdkInitStartsOnceAndTheStatusThenSaysSo() throws Exception {
        launchGranted();
        EgretNativeAndroid.current.sendToNative("J2N_" + JsEvent.CHECK_SDK_INIT_STATUS, "");
        // a permission result and a second check while init is pending start nothing
        main.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        EgretNativeAndroid.current.sendToNative("J2N_" + JsEvent.CHECK_SDK_INIT_STATUS, "");
        // Init is still pending, so the first reply says false; the second check also gets a
        // reply, read next. After idling, init has finished and the third check says true.
        assertEquals(false, new JSONObject(waitForJs("N2J_" + JsEvent.CHECK_SDK_INIT_STATUS)).getBoolean("flagSdkInitSuccess"));
        waitForJs("N2J_" + JsEvent.CHECK_SDK_INIT_STATUS);
        idle();
        fromJs("J2N_" + JsEvent.CHECK_SDK_INIT_STATUS, "");
        assertEquals(true, new JSONObject(waitForJs("N2J_" + JsEvent.CHECK_SDK_INIT_STATUS)).getBoolean("flagSdkInitSuccess"));
        // A further permission result after init starts nothing, so the count stays at one.
        main.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{0});
        assertEquals(1, inits());
    }

    @Test
    public void withoutPermissionsSdkInitWaitsForThePermissionResult() {
        launch();
        fromJs("J2N_" + JsEvent.CHECK_SDK_INIT_STATUS, "");
        waitForJs("N2J_" + JsEvent.CHECK_SDK_INIT_STATUS);
        assertEquals(0, inits());
        // Without granted permissions a check only requests them, with request code 1, whose
        // result is what starts init.
        assertEquals(1, shadowOf(main.get()).getLastRequestedPermission().requestCode);
        // an interrupted request brings no results
        main.get().onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals(1, inits());
    }

    @Test
    public void loginLogoutAndSwitchReachTheGame() throws Exception {
        launchGranted();
        fromJs("J2N_" + JsEvent.PLATFORM_LOGIN, "");
        JSONObject login = new JSONObject(waitForJs("N2J_" + JsEvent.PLATFORM_LOGIN));
        assertEquals(0, login.getInt("status"));
        assertTrue(login.getString("uid").length() > 0);
        assertTrue(login.getString("token").length() > 0);

        // A second login while already signed in is answered with SDK_LOGOUT_SUCCESS instead of a
        // new login reply.
        fromJs("J2N_" + JsEvent.PLATFORM_LOGIN, "");
        assertEquals("{\"error\":null}", waitForJs("N2J_" + JsEvent.SDK_LOGOUT_SUCCESS));

        fromJs("J2N_" + JsEvent.PLATFORM_LOGOUT, "");
        assertEquals("{\"error\":null}", waitForJs("N2J_" + JsEvent.PLATFORM_LOGOUT));
        assertEquals("{\"error\":null}", waitForJs("N2J_" + JsEvent.SDK_LOGOUT_SUCCESS));

        // a login that brings no user signs in again
        Field f = QuickSDK.class.getDeclaredField("loginNotifier");
        f.setAccessible(true);
        ((LoginNotifier) f.get(QuickSDK.getInstance())).onSuccess(null);
        JSONObject again = new JSONObject(waitForJs("N2J_" + JsEvent.PLATFORM_LOGIN));
        // The repeated sign-in keeps the uid but issues a fresh token.
        assertEquals(login.getString("uid"), again.getString("uid"));
        assertNotEquals(login.getString("token"), again.getString("token"));
    }

    @Test
    public void roleInfoIsHandedOnOrRefused() {
        launchGranted();
        fromJs("J2N_" + JsEvent.UPDATE_ROLE_INFO, "{" + ROLE + ",\"IsCreate\":\"true\"}");
        assertEquals("{\"error\":null}", waitForJs("N2J_" + JsEvent.UPDATE_ROLE_INFO));
        // GameRoleID 7 and IsCreate "true" reach setGameRoleInfo; the second update, without
        // IsCreate, gets the error reply.
        assertTrue(ShadowLog.getLogsForTag("QuickSDK").stream().anyMatch(l -> l.msg.equals("setGameRoleInfo|7|create:true")));
        fromJs("J2N_" + JsEvent.UPDATE_ROLE_INFO, "{" + ROLE + "}");
        assertEquals("{\"error\":\"设置角色信息错误\"}", waitForJs("N2J_" + JsEvent.UPDATE_ROLE_INFO));
    }

    @Test
    public void realNameFallsBackAndInfoIsUnanswered() {
        launchGranted();
        fromJs("J2N_" + JsEvent.REAL_NAME_INFO, "");
        fromJs("J2N_" + JsEvent.REAL_NAME_AUTH, "");
        assertEquals("{\"uid\":\"-1\",\"age\":18,\"realName\":true,\"resumeGame\":true,\"other\":\"\",\"error\":null}",
                waitForJs("N2J_" + JsEvent.REAL_NAME_AUTH));
        // REAL_NAME_INFO gets no reply at all, while REAL_NAME_AUTH gets the fixed fallback: uid
        // -1, age 18, realName and resumeGame true.
        assertTrue(toJs.stream().noneMatch(m -> m.startsWith("N2J_" + JsEvent.REAL_NAME_INFO)));
    }

    @Test
    public void floatButtonReplies() {
        launchGranted();
        fromJs("J2N_" + JsEvent.SHOW_FLOAT_BTN, "");
        assertEquals("{\"error\":null}", waitForJs("N2J_" + JsEvent.SHOW_FLOAT_BTN));
    }

    @Test
    public void payHandsTheOrderToTheSdkWhichAnswersUnpaid() {
        launchGranted();
        fromJs("J2N_" + JsEvent.PLATFORM_PAY, "{" + ROLE + ",\"CpOrderID\":\"o1\",\"GoodsName\":\"钻石\",\"Count\":1,"
                + "\"Amount\":6,\"GoodsID\":\"g1\",\"GoodsDesc\":\"d\",\"Price\":6,\"ExtrasParams\":\"x\",\"CallbackUrl\":\"\"}");
        assertEquals("{\"error\":null}", waitForJs("N2J_" + JsEvent.PLATFORM_PAY));
        // The SDK answers the order through the "quick" log tag, carrying the order id and
        // "unpaid".
        assertTrue(ShadowLog.getLogsForTag("quick").stream().anyMatch(l -> l.msg.contains("cpOrderID:o1,message:unpaid")));

        ShadowLog.clear();
        // With no order fields the payload fails to parse: the error reply comes and nothing
        // reaches the SDK's pay log.
        fromJs("J2N_" + JsEvent.PLATFORM_PAY, "{" + ROLE + "}");
        assertEquals("{\"error\":\"支付参数解析失败\"}", waitForJs("N2J_" + JsEvent.PLATFORM_PAY));
        assertTrue(ShadowLog.getLogsForTag("quick").isEmpty());
    }
}
