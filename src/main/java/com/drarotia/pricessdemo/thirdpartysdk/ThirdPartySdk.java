/*
 * Base class for platform SDK adapters. It provides no-op lifecycle hooks and JS-request handlers
 * that subclasses override, plus a public init-success flag. regInterfaceThirdparty binds eight JS
 * events to those handlers, and nothing reaches them before it is called. Each JS callback is
 * re-posted through MainActivity.runOnUiThread, so the handlers run on the main thread.
 */
package com.drarotia.pricessdemo.thirdpartysdk;

import android.content.Intent;
import android.os.Bundle;

import com.drarotia.pricessdemo.JsBridge.JsEvent;
import com.drarotia.pricessdemo.JsBridge.JsEventHelper;
import com.drarotia.pricessdemo.MainActivity;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

//第三方sdk的基类
public abstract class ThirdPartySdk
{
    /**
     * The flag is public and mutable so that subclass notifiers can set it. QuickAgent reads it to
     * answer the init-status check and to decide whether to start init.
     */
    public boolean flagSdkInitSuccess = false;
    /**
     * The lifecycle hooks do nothing here. QuickAgent's overrides call super first and then
     * forward to their SDK.
     */
    public void onCreate(Bundle savedInstanceState)
    {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    public void onNewIntent(Intent intent)
    {
    }

    public void onRestart()
    {
    }

    public void onStart()
    {
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onStop()
    {
    }

    public void onDestroy()
    {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result)
    {
    }

    /**
     * The default handlers send no reply, so a subclass that does not override one leaves that JS
     * request unanswered.
     */
    public void checkSdkInitStatus(String eventData)
    {
        //这里进行SDK初始化
    }

    public void login(String eventData)
    {
        //这里进行登录操作
    }

    public void updateRoleInfo(String eventData)
    {
        //这里进行角色信息上报
    }

    public void realNameAuth(String eventData)
    {
        //这里进行实名认证
    }

    public void realNameInfo(String eventData)
    {
        //这里处理实名信息
    }

    public void showFloatBtn(String eventData)
    {
        //这里显示悬浮按钮
    }


    public void pay(String eventData)
    {
        //这里进行支付操作
    }

    public void logout(String eventData)
    {
        //这里进行注销操作
    }

    /**
     * This handler is not bound to a JS event below. It takes the native Android instance instead
     * of an event string.
     */
    public void exitApp(EgretNativeAndroid nativeAndroid)
    {
        //退出游戏
    }

    /**
     * Registration is by event key, and each handler call is virtual, so the subclass override
     * runs. Each callback wraps the raw event string in a Runnable and hands it over unchanged.
     */
    public void regInterfaceThirdparty(EgretNativeAndroid nativeAndroid)
    {
        //注册JS消息回调, 在UI线程中处理
        JsEventHelper.regJ2NMsg(JsEvent.PLATFORM_LOGIN, new INativePlayer.INativeInterface() {//SDK登录
            // The Runnable captures eventData, so the string reaching login is exactly what JS
            // sent.
            public void callback(String eventData) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        login(eventData);
                    }
                });
            }
        });

        JsEventHelper.regJ2NMsg(JsEvent.UPDATE_ROLE_INFO, new INativePlayer.INativeInterface() {//更新角色信息
            public void callback(String eventData) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        updateRoleInfo(eventData);
                    }
                });
            }
        });

        JsEventHelper.regJ2NMsg(JsEvent.REAL_NAME_INFO, new INativePlayer.INativeInterface() {//实名信息
            public void callback(String eventData) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        realNameInfo(eventData);
                    }
                });
            }
        });

        JsEventHelper.regJ2NMsg(JsEvent.REAL_NAME_AUTH, new INativePlayer.INativeInterface() {//实名认证
            public void callback(String eventData) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        realNameAuth(eventData);
                    }
                });
            }
        });

        JsEventHelper.regJ2NMsg(JsEvent.SHOW_FLOAT_BTN, new INativePlayer.INativeInterface() {//显示悬浮按钮
            public void callback(String eventData) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        showFloatBtn(eventData);
                    }
                });
            }
        });

        JsEventHelper.regJ2NMsg(JsEvent.PLATFORM_PAY, new INativePlayer.INativeInterface(){//SDK支付
            public void callback(String eventData){
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        pay(eventData);
                    }
                });
            }
        });

        JsEventHelper.regJ2NMsg(JsEvent.PLATFORM_LOGOUT, new INativePlayer.INativeInterface() {//SDK账号注销
            public void callback(String eventData) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        logout(eventData);
                    }
                });
            }
        });

        // In QuickAgent this event is what starts SDK initialization, so JS must send it before
        // login or payment can work.
        JsEventHelper.regJ2NMsg(JsEvent.CHECK_SDK_INIT_STATUS, new INativePlayer.INativeInterface() {//检查SDK初始化状态
            public void callback(String eventData) {
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    public void run() {
                        checkSdkInitStatus(eventData);
                    }
                });
            }
        });
    }
}
