/*
 * Connects the game's JS layer to the QuickSDK platform library. It passes the activity lifecycle
 * callbacks on to the SDK, registers the SDK result notifiers, and answers JS requests by calling
 * SDK login, role reporting, payment, logout, real-name and exit functions. Replies go back to JS
 * through JsEventHelper.sendN2JMsg or sendErrorMsg. Two flags coordinate initialization:
 * waittingInitMethod is set just before Sdk.init and cleared by the init notifier, and the
 * inherited flagSdkInitSuccess holds the outcome. A JS init-status check starts init, either
 * directly when two permissions are already granted or after the permission result arrives.
 */
package com.drarotia.pricessdemo.thirdpartysdk;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drarotia.pricessdemo.AppConfig;
import com.drarotia.pricessdemo.JsBridge.JsEvent;
import com.drarotia.pricessdemo.JsBridge.JsEventHelper;
import com.drarotia.pricessdemo.MainActivity;
import com.quicksdk.BaseCallBack;
import com.quicksdk.Extend;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickAgent extends ThirdPartySdk
{
    /**
     * True from the moment Sdk.init is called until InitNotifier reports success or failure.
     * Together with flagSdkInitSuccess it guards both init call sites, so a second init is not
     * started while one is still pending.
     */
    private boolean waittingInitMethod = false;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing false tells the SDK the game is not in landscape orientation.
        QuickSDK.getInstance().setIsLandScape(false);
        // The notifiers are registered before the SDK receives onCreate and long before init is
        // requested, so no init, login or pay result can arrive without a listener.
        this.initQkNotifiers();
        Sdk.getInstance().onCreate(MainActivity.getInstance());
    }

    /**
     * Like the other lifecycle overrides, this runs the base no-op first and then hands the
     * MainActivity singleton to the matching Sdk hook.
     */
    public void onStart() {
        super.onStart();
        Sdk.getInstance().onStart(MainActivity.getInstance());
    }

    public void onRestart() {
        super.onRestart();
        Sdk.getInstance().onRestart(MainActivity.getInstance());
    }

    public void onPause() {
        super.onPause();
        Sdk.getInstance().onPause(MainActivity.getInstance());
    }

    public void onResume() {
        super.onResume();
        Sdk.getInstance().onResume(MainActivity.getInstance());
    }

    public void onStop() {
        super.onStop();
        Sdk.getInstance().onStop(MainActivity.getInstance());
    }

    public void onDestroy() {
        super.onDestroy();
        Sdk.getInstance().onDestroy(MainActivity.getInstance());
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Sdk.getInstance().onNewIntent(intent);
    }

    /**
     * Activity results are passed on unfiltered, so the SDK sees results for every request code,
     * including ones it did not start.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Sdk.getInstance().onActivityResult(
                MainActivity.getInstance(),
                requestCode,
                resultCode,
                data);
    }

    /**
     * Neither requestCode nor the permission grant results are inspected. Any permission result,
     * including code 1 sent from checkSdkInitStatus, starts init unless init is already pending or
     * has succeeded.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
        super.onRequestPermissionsResult(requestCode, permissions,result);
        // 无论授权结果如何都尝试初始化SDK
        if (!this.waittingInitMethod && !this.flagSdkInitSuccess) {
            // The pending flag is set before the call, so another check that arrives before the
            // notifier fires does not start a second init.
            this.waittingInitMethod = true;
            Sdk.getInstance().init(MainActivity.getInstance(), AppConfig.QuickProductCode, AppConfig.QuickProductKey);
        }
    }

    /**
     * Each setter on the QuickSDK singleton returns the singleton, which lets one chained
     * statement register every notifier.
     */
    private void initQkNotifiers() {
        //在QuickSDK_init之前调用这些Notifier的回调
        QuickSDK.getInstance()
                .setInitNotifier(new InitNotifier() {
                    @Override
                    public void onSuccess() {
                        // Clearing the pending flag and setting success makes later
                        // checkSdkInitStatus calls report true and skip init. Nothing is sent to
                        // JS here, so JS learns the result only on its next check.
                        waittingInitMethod = false;
                        flagSdkInitSuccess = true;
                    }

                    @Override
                    public void onFailed(String code, String message) {
                        // Both flags end false, so the next checkSdkInitStatus call starts
                        // initialization again.
                        waittingInitMethod = false;
                        flagSdkInitSuccess = false;
                        // 初始化失败时的逻辑处理.
                    }
                })
                .setLoginNotifier(new LoginNotifier() {
                    // A non-null user produces a reply such as
                    // {"status":0,"uid":"u1","token":"t","time":1700000000000}, where time is
                    // epoch milliseconds. A null user, a cancel or a failure reopens the SDK login
                    // UI instead of replying, so JS gets no reply until a login succeeds.
                    @Override
                    public void onSuccess(UserInfo user) {
                        //登录成功后的回调逻辑
                        if (user != null) {
                            //将uid和token传给JS层
                            JSONObject jsonData = new JSONObject();
                            try {
                                jsonData.put("status", 0);
                                jsonData.put("uid", user.getUID());
                                jsonData.put("token", user.getToken());
                                jsonData.put("time", System.currentTimeMillis());
                                JsEventHelper.sendN2JMsg(JsEvent.PLATFORM_LOGIN, jsonData);
                            } catch (JSONException e) {
                                JsEventHelper.sendErrorMsg(JsEvent.PLATFORM_LOGIN, "用户登陆结果解析失败");
                            }
                        } else {
                            //登录失败时的逻辑处理.
                            User.getInstance().login(MainActivity.getInstance());
                        }
                    }

                    // Reopening login on cancel means the player cannot dismiss the login UI and
                    // continue without an account.
                    @Override
                    public void onCancel() {
                        //取消登录后的逻辑处理
                        User.getInstance().login(MainActivity.getInstance());
                    }

                    @Override
                    public void onFailed(String code, String message) {
                        //登录认证失败时的逻辑处理
                        User.getInstance().login(MainActivity.getInstance());
                    }

                })
                .setLogoutNotifier(new LogoutNotifier() {
                    // The logout result is delivered here asynchronously, separate from the
                    // immediate PLATFORM_LOGOUT reply sent by logout().
                    @Override
                    public void onSuccess() {
                        JsEventHelper.sendN2JMsg(JsEvent.SDK_LOGOUT_SUCCESS, new JSONObject());
                    }

                    @Override
                    public void onFailed(String code, String message) {
                        // The failure uses the same SDK_LOGOUT_SUCCESS event key as the success,
                        // so JS tells the two apart only by the error path of JsEventHelper.
                        JsEventHelper.sendErrorMsg(JsEvent.SDK_LOGOUT_SUCCESS, "注销失败!");
                    }
                })
                .setSwitchAccountNotifier(new SwitchAccountNotifier() {
                    // A successful account switch is reported to JS as SDK_LOGOUT_SUCCESS with an
                    // empty payload, so JS handles it as a logout. When userInfo is null, and on
                    // cancel or failure, nothing is sent.
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        //切换账号成功的逻辑处理
                        if (userInfo != null) {
                            JsEventHelper.sendN2JMsg(JsEvent.SDK_LOGOUT_SUCCESS, new JSONObject());
                        }
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onFailed(String code, String message) {
                    }
                })
                .setPayNotifier(new PayNotifier() {
                    // The payment notifiers only write to the log under the tag "quick" and send
                    // nothing to JS. The PLATFORM_PAY reply comes from pay() as soon as the
                    // request is handed to the SDK.
                    @Override
                    public void onSuccess(String sdkOrderID, String cpOrderID,
                                          String extrasParams) {
                        Log.d("quick", "支付成功，sdkOrderID:" + sdkOrderID + ",cpOrderID:"
                                + cpOrderID);
                    }

                    @Override
                    public void onCancel(String cpOrderID) {
                        Log.d("quick", "支付取消，cpOrderID:" + cpOrderID);
                    }

                    @Override
                    public void onFailed(String cpOrderID, String message,
                                         String extrasParams) {
                        Log.d("quick", "支付失败:pay failed,cpOrderID:" + cpOrderID
                                + ",message:" + message);
                    }
                })
                .setExitNotifier(new ExitNotifier() {

                    // A successful SDK exit ends the whole process with status 0. A failed exit is
                    // ignored and the game keeps running.
                    @Override
                    public void onSuccess() {
                        System.exit(0);
                    }

                    @Override
                    public void onFailed(String code, String message) {

                    }
                });
    }

    /**
     * The reply carries the flag value read before any init starts. The first call therefore
     * reports false, and JS must call again to see the result. Example: first call replies
     * {"flagSdkInitSuccess":false} and starts init; after InitNotifier.onSuccess, the next call
     * replies true and skips init.
     */
    @Override
    public void checkSdkInitStatus(String eventData)
    {
        super.checkSdkInitStatus(eventData);
        try{
            JSONObject jsonData = new JSONObject();
            jsonData.put("flagSdkInitSuccess", this.flagSdkInitSuccess);
            JsEventHelper.sendN2JMsg(JsEvent.CHECK_SDK_INIT_STATUS, jsonData);

            if (!this.waittingInitMethod && !this.flagSdkInitSuccess) {
                try {

                    // Init runs directly only when both READ_PHONE_STATE and
                    // WRITE_EXTERNAL_STORAGE are granted. Otherwise both are requested with
                    // request code 1, and init continues in onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(MainActivity.getInstance(), Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED &&
                            ContextCompat.checkSelfPermission(MainActivity.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    == PackageManager.PERMISSION_GRANTED) {

                        this.waittingInitMethod = true;
                        Sdk.getInstance().init(MainActivity.getInstance(), AppConfig.QuickProductCode, AppConfig.QuickProductKey);
                    } else {
                        ActivityCompat.requestPermissions(MainActivity.getInstance(),
                                new String[]{
                                        Manifest.permission.READ_PHONE_STATE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
                    }
                } catch (Exception e) {
                    // Any exception from the permission check falls back to the same permission
                    // request, so init can still follow from the permission result.
                    ActivityCompat.requestPermissions(MainActivity.getInstance(),
                            new String[]{
                                    Manifest.permission.READ_PHONE_STATE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
                }
            }
        } catch(JSONException ex){
            // Only put can throw JSONException here. In that case no status reply is sent and JS
            // receives this error instead.
            JsEventHelper.sendErrorMsg(JsEvent.CHECK_SDK_INIT_STATUS,"检查SDK初始化状态错误");
            ex.printStackTrace();
        }

    }

    /**
     * This only opens the SDK login UI. The uid and token reach JS later through LoginNotifier.
     */
    @Override
    public void login(String eventData)
    {
        super.login(eventData);
        User.getInstance().login(MainActivity.getInstance());
    }

    /**
     * The eventData JSON must contain nine string keys (ServerID through RoleCreateTime) and a
     * boolean IsCreate. If any key is missing or IsCreate is not a boolean, a JSONException is
     * thrown, nothing is reported to the SDK, and JS gets the error reply.
     */
    @Override
    public void updateRoleInfo(String eventData)
    {
        super.updateRoleInfo(eventData);
        //上报角色数据
        try {
            JSONObject jsonObj = new JSONObject(eventData);

            String sid = jsonObj.getString("ServerID");
            String sname = jsonObj.getString("ServerName");
            String rolename = jsonObj.getString("GameRoleName");
            String roleid = jsonObj.getString("GameRoleID");
            String gamerolelevel = jsonObj.getString("GameUserLevel");
            String vipLevel = jsonObj.getString("VipLevel");
            String rolemoney = jsonObj.getString("GameBalance");
            String sunionname = jsonObj.getString("PartyName");
            String rolectime = jsonObj.getString("RoleCreateTime");
            boolean iscreate = jsonObj.getBoolean("IsCreate");

            GameRoleInfo roleInfo = new GameRoleInfo();
            roleInfo.setServerID(sid);
            roleInfo.setServerName(sname);
            roleInfo.setGameRoleName(rolename);
            roleInfo.setGameRoleID(roleid);
            roleInfo.setGameUserLevel(gamerolelevel);
            roleInfo.setVipLevel(vipLevel);
            roleInfo.setGameBalance(rolemoney);
            roleInfo.setPartyName(sunionname);
            roleInfo.setRoleCreateTime(rolectime);

            // GameRoleInfo fields that the JS payload does not carry are all set to the fixed
            // string 无 rather than left unset.
            roleInfo.setPartyId("无");
            roleInfo.setGameRoleGender("无");
            roleInfo.setGameRolePower("无");
            roleInfo.setPartyRoleId("无");
            roleInfo.setPartyRoleName("无");
            roleInfo.setProfessionId("无");
            roleInfo.setProfession("无");
            roleInfo.setFriendlist("无");

            // IsCreate from the payload is passed unchanged as the third argument. The empty
            // UPDATE_ROLE_INFO reply follows right after this call returns, without waiting for
            // any SDK confirmation.
            User.getInstance().setGameRoleInfo(MainActivity.getInstance(),
                roleInfo, iscreate);
            JsEventHelper.sendN2JMsg(JsEvent.UPDATE_ROLE_INFO, new JSONObject());
        } catch (JSONException e) {
            JsEventHelper.sendErrorMsg(JsEvent.UPDATE_ROLE_INFO, "设置角色信息错误");
            e.printStackTrace();
        }
    }

    /**
     * Without function 105, JS receives a fixed result: uid "-1", age 18, realName true,
     * resumeGame true, other "". This lets the game carry on. With function 105, the SDK callback
     * supplies the values. The numeric suffixes 1 to 4 in the error texts show which path failed.
     */
    @Override
    public void realNameAuth(String eventData) {
        //不支持实名认证
        if (!Extend.getInstance().isFunctionSupported(105)) {
            try{
                JSONObject result = new JSONObject();
                result.put("uid", "-1");
                result.put("age", 18);
                result.put("realName", true);
                result.put("resumeGame", true);
                result.put("other", "");
                JsEventHelper.sendN2JMsg(JsEvent.REAL_NAME_AUTH, result);
            } catch (JSONException ex){
                JsEventHelper.sendErrorMsg(JsEvent.REAL_NAME_AUTH,"实名认证结果解析失败4!");
            }

            return;
        }
        boolean isSupported = Extend.getInstance().isFunctionSupported(
                105);

        Log.i("QuickAgent","realNameAuth "+(isSupported?"enable":"disable"));

        if (isSupported) {
            Log.i("QuickAgent","realNameAuth start");
            // The SDK runs function 105 and reports back through this callback, either onSuccess
            // or onFailed.
            Extend.getInstance().callFunctionWithParamsCallBack(MainActivity.getInstance(), 105, new BaseCallBack() {
                @Override
                public void onSuccess(Object... params) {
                    // When params is null or empty, no reply of any kind is sent to JS.
                    Log.i("QuickAgent","realNameAuth get result");

                    // 防沉迷参数说明
                    // Integer age : 年龄
                    // boolean realName : 是否已实名认证
                    // boolean resumeGame : 是否可以继续游戏
                    // String other : 扩展属性
                    if (params != null && params.length > 0) {
                        try{
                            // The first parameter is cast to JSONObject. Any of its five keys
                            // missing, or of the wrong type, leads to error 2.
                            JSONObject json = (JSONObject) params[0];
                            Log.i("json","=========="+json.toString());
                            String uid = json.getString("uid");
                            int age = json.getInt("age");
                            boolean realName = json.getBoolean("realName");
                            boolean resumeGame = json.getBoolean("resumeGame");
                            String other = json.getString("other");

                            try{
                                // The result is rebuilt with the same five keys as the fallback
                                // reply, so JS sees one shape on both paths.
                                JSONObject result = new JSONObject();
                                result.put("uid", uid);
                                result.put("age", age);
                                result.put("realName", realName);
                                result.put("resumeGame", resumeGame);
                                result.put("other", other);
                                JsEventHelper.sendN2JMsg(JsEvent.REAL_NAME_AUTH, result);
                            } catch (JSONException ex){
                                JsEventHelper.sendErrorMsg(JsEvent.REAL_NAME_AUTH,"实名认证结果解析失败1!");
                            }
                        } catch (JSONException ex){
                            JsEventHelper.sendErrorMsg(JsEvent.REAL_NAME_AUTH,"实名认证结果解析失败2!");
                        }
                    }
                }

                @Override
                public void onFailed(Object... params) {
                    // The SDK's failure parameters are dropped and only a fixed message is sent.
                    JsEventHelper.sendErrorMsg(JsEvent.REAL_NAME_AUTH,"实名认证失败3!");
                }
            });
        }
    }

    /**
     * Unlike the other handlers, this override does not call super and sends no reply, so a
     * REAL_NAME_INFO request from JS goes unanswered.
     */
    @Override
    public void realNameInfo(String eventData)
    {

    }

    @Override
    public void showFloatBtn(String eventData)
    {
        super.showFloatBtn(eventData);

        // The button is shown only when the SDK supports function 103.
        if (Extend.getInstance().isFunctionSupported(103)) {
            // 显示SDK悬浮按钮
            Extend.getInstance().callFunction(MainActivity.getInstance(), 103);
        }

        // The SHOW_FLOAT_BTN reply is sent whether or not the button could be shown.
        JsEventHelper.sendN2JMsg(JsEvent.SHOW_FLOAT_BTN, new JSONObject());
    }

    /**
     * The eventData must hold the same nine role string keys as updateRoleInfo plus the order
     * keys. Count is read as an int, Amount and Price as doubles (an input of 6 becomes 6.0), and
     * the rest as strings. A missing key throws before Payment.pay is reached.
     */
    @Override
    public void pay(String eventData)
    {
        super.pay(eventData);
        try {
            JSONObject jsonObj = new JSONObject(eventData);

            String sid = jsonObj.getString("ServerID");
            String sname = jsonObj.getString("ServerName");
            String rolename = jsonObj.getString("GameRoleName");
            String roleid = jsonObj.getString("GameRoleID");
            String gamerolelevel = jsonObj.getString("GameUserLevel");
            String vipLevel = jsonObj.getString("VipLevel");
            String rolemoney = jsonObj.getString("GameBalance");
            String sunionname = jsonObj.getString("PartyName");
            String rolectime = jsonObj.getString("RoleCreateTime");

            String sorderId = jsonObj.getString("CpOrderID");
            String sProName = jsonObj.getString("GoodsName");
            Integer iCount = jsonObj.getInt("Count");
            Double amount = jsonObj.getDouble("Amount");
            String sproductId = jsonObj.getString("GoodsID");
            String goodsDesc = jsonObj.getString("GoodsDesc");
            Double price = jsonObj.getDouble("Price");
            String extrasParams = jsonObj.getString("ExtrasParams");
            String callbackUrl = jsonObj.getString("CallbackUrl");

            // Only the nine role fields from the payload are set here. The extra fields that
            // updateRoleInfo fills with 无 are left untouched.
            GameRoleInfo roleInfo = new GameRoleInfo();
            roleInfo.setServerID(sid);
            roleInfo.setServerName(sname);
            roleInfo.setGameRoleName(rolename);
            roleInfo.setGameRoleID(roleid);
            roleInfo.setGameUserLevel(gamerolelevel);
            roleInfo.setVipLevel(vipLevel);
            roleInfo.setGameBalance(rolemoney);
            roleInfo.setPartyName(sunionname);//帮派
            roleInfo.setRoleCreateTime(rolectime);//创建角色时间
            //orderinfo
            OrderInfo orderInfo = new OrderInfo();
            orderInfo.setCpOrderID(sorderId);
            orderInfo.setGoodsName(sProName);
            orderInfo.setCount(iCount);
            orderInfo.setAmount(amount);
            orderInfo.setGoodsID(sproductId);
            orderInfo.setGoodsDesc(goodsDesc);
            orderInfo.setPrice(price);
            orderInfo.setExtrasParams(extrasParams);
            orderInfo.setCallbackUrl(callbackUrl);
            // Payment runs asynchronously. Its outcome goes only to PayNotifier, which logs it.
            Payment.getInstance().pay(MainActivity.getInstance(), orderInfo, roleInfo);



            // This reply means the request was handed to the SDK, not that the payment succeeded.
            JsEventHelper.sendN2JMsg(JsEvent.PLATFORM_PAY, new JSONObject());
        } catch (JSONException e) {
            e.printStackTrace();
            // A payload that fails to parse gets an error reply, and no payment is started.
            JsEventHelper.sendErrorMsg(JsEvent.PLATFORM_PAY, "支付参数解析失败");
        }
    }

    /**
     * PLATFORM_LOGOUT is sent immediately, and LogoutNotifier later sends SDK_LOGOUT_SUCCESS or an
     * error. JS can therefore receive two messages for one logout.
     */
    @Override
    public void logout(String eventData)
    {
        super.logout(eventData);
        User.getInstance().logout(MainActivity.getInstance());//注销动作
        JsEventHelper.sendN2JMsg(JsEvent.PLATFORM_LOGOUT, new JSONObject());
    }

    @Override
    public void exitApp(EgretNativeAndroid nativeAndroid)
    {
        super.exitApp(nativeAndroid);

        // When the SDK shows its own exit dialog, exit is called directly. Otherwise a local
        // confirm dialog asks first. Both paths end in Sdk.exit, whose success ends the process
        // through ExitNotifier.
        if (QuickSDK.getInstance().isShowExitDialog()) {
            Sdk.getInstance().exit(MainActivity.getInstance());
        } else {
            new AlertDialog.Builder(MainActivity.getInstance())
                    .setTitle("退出")
                    .setMessage("是否退出游戏?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Sdk.getInstance().exit(MainActivity.getInstance());
                        }
                    }).setNegativeButton("取消", null)
                    .show();
        }
    }

}
