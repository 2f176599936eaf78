/*
 * Wraps MainActivity's message bridge so callers can use short message names: registering adds a
 * J2N_ prefix and sending adds an N2J_ prefix when it is absent. Outgoing JSON is given an error
 * key when it lacks one, so the JavaScript side can test that key on each message. Failures while
 * preparing a message are reported back under the same message name through sendErrorMsg.
 */
package com.drarotia.pricessdemo.JsBridge;

import android.util.Log;

import com.drarotia.pricessdemo.MainActivity;

import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

public class JsEventHelper {
    /**
     * 接收JS端消息回调
     *
     * @param cmd 消息名, 缺少J2N_前缀时自动补上
     * @param callBack 消息回调
     */
    public static void regJ2NMsg(String cmd, INativePlayer.INativeInterface callBack) {
        String msgName = cmd;
        // The check is case-sensitive, so "DEVICE_ID" becomes "J2N_DEVICE_ID", while "j2n_x"
        // becomes "J2N_j2n_x".
        if( msgName.startsWith("J2N_") == false){
            msgName = "J2N_" + msgName;
        }
        MainActivity.getInstance().regJ2NMsg(msgName, callBack);
    }

    /**
     * 主动发送消息给JS端
     *
     * @param cmd 消息名, 缺少N2J_前缀时自动补上
     * @param data json数据, 缺少error字段时自动加入
     */
    public static void sendN2JMsg(String cmd, JSONObject data) {
        String msgName = cmd;
        if( msgName.startsWith("N2J_") == false){
            msgName = "N2J_" + msgName;
        }
        try {
            // An error value already set by the caller is kept; otherwise JSON null is stored, so
            // a success message serializes with "error":null.
            if( data.has("error") == false ){
                data.put("error", JSONObject.NULL);
            }
        } catch (JSONException e) {
            // The unprefixed cmd is passed on because sendErrorMsg adds the prefix itself, and the
            // original data is not sent.
            sendErrorMsg(cmd, "json数据解析错误, 步骤:加入error字段");
            return;
        }
        MainActivity.getInstance().sendN2JMsg(msgName, data.toString());
    }

    public static void sendErrorMsg( String msgName, String error ){
        try {
            String msg = msgName;
            if( msgName.startsWith("N2J_") == false){
                msg = "N2J_" + msgName;
            }
            JSONObject data = new JSONObject();
            data.put("error", error);
            MainActivity.getInstance().sendN2JMsg(msg, data.toString());
        } catch (JSONException e) {
            // If even the error object cannot be built, nothing reaches JavaScript; the failure is
            // only logged.
            Log.d("JsEvent", "sendError fail:" + msgName + "|" + error);
        }
    }
}
