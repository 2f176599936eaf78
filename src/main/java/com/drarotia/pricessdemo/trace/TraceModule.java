/*
 * Sends analytics events to the bbg backend as JSON posts, each made on its own background thread.
 * Game script reaches it through the J2N_TRACE_EVENT interface, whose callback parses the message
 * and calls traceEvent, which passes it to bbgEvent; bbgEvent drops names that
 * TRACE_EVENT.isBbgTraceEvent rejects and posts the rest to TRACE_BBG_URL. Video ad sessions run
 * separately: bbgVideoSessionEventStart keeps one push thread per session id in the shared
 * mSessionMap, and that thread posts the session state to TRACE_SESSION_BBG_URL about once a
 * second until bbgVideoSessionEventStop or an 80 second lifetime ends it. Every payload's
 * appVersion is read through mMainActivityContext, which initInMainActivity sets.
 */
package com.drarotia.pricessdemo.trace;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.drarotia.pricessdemo.AppConfig;
import com.drarotia.pricessdemo.DeviceIdMoudle;
import com.drarotia.pricessdemo.hotupdate.HotUpdate;
import com.drarotia.pricessdemo.utils.BbgUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONObject;

public class TraceModule {

    static String TAG = "TraceModule";
    protected Context mMainActivityContext;
    protected EgretNativeAndroid mNativeAndroid;
    protected Application mApp;
    /**
     * Running video sessions keyed by session id. The map is created lazily and touched only
     * inside the synchronized start and stop methods.
     */
    private HashMap<String, SessionEvent> mSessionMap = null;

    /**
     * Stores the context used for the appVersion field of every payload.
     */
    public void initInMainActivity(Context ctx) {
        mMainActivityContext = ctx;
    }

    public void setEgretNative(EgretNativeAndroid mNativeAndroid) {
        this.mNativeAndroid = mNativeAndroid;
    }

    public TraceModule(Application app) {
        mApp = app;
    }

    private static void initToutiaoSdk(Context context) {
    }

    public void initOnPremision() {
    }

    /**
     * Expects a JSON message with string fields eventKey and userId and an object eventVal. For
     * example {"eventKey":"videoAdShow","userId":"42","eventVal":{"a":1}} becomes
     * traceEvent("videoAdShow", {a=1}, "42"). A missing field or bad JSON throws, and the message
     * is only logged.
     */
    public void regInterfaceTraceModule(EgretNativeAndroid nativeAndroid) {
        mNativeAndroid = nativeAndroid;
        mNativeAndroid.setExternalInterface("J2N_TRACE_EVENT", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String msg) {
                try {
                    Log.d(TAG, "J2N_TRACE_EVENT|msg:" + msg);
                    JSONObject json = new JSONObject(msg);
                    String eventKey = json.getString("eventKey");
                    String userId = json.getString("userId");
                    HashMap<String, Object> val = new HashMap<>();
                    JSONObject jObj = json.getJSONObject("eventVal");
                    // Copies each top-level eventVal entry unchanged, so nested values stay
                    // org.json objects.
                    Iterator<String> iterator = jObj.keys();
                    while (iterator.hasNext()) {
                        String jKey = iterator.next();
                        Object o = jObj.get(jKey);
                        val.put(jKey, o);
                    }
                    // Calls the three-argument overload, so only the bbg path runs here, not an
                    // override of the two-argument form.
                    traceEvent(eventKey, val, userId);
                } catch (Exception e) {
                    Log.d(TAG, "J2N_TRACE_EVENT|err:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Passes no raw JSON string, so the payload's jsonData comes from the map or defaults to "{}".
     */
    public void traceEvent(String eventKey, Map<String, Object> eventVal, String userId) {
        bbgEvent(eventKey, eventVal, null, userId);
    }

    /**
     * Sends userId "" instead of null, so the payload carries an empty userId rather than
     * "unknown".
     */
    public void traceEvent(String eventKey, Map<String, Object> eventVal) {
        bbgEvent(eventKey, eventVal, null, "");
    }

    /**
     * The empty map makes bbgEvent fall through to jsonData "{}".
     */
    public void traceEvent(String eventKey) {
        traceEvent(eventKey, new HashMap<>(), "");
    }

    public void reportCreateRole(String rolename) {

    }


    public void reportPay() {

    }

    public void reportLogin(String userId, String token) {

    }

    public void reportRegister(String userId, String token) {

    }


    /**
     * Filters by name before doing any work, then builds and posts the payload on a new thread so
     * the caller never waits on the network. Each call creates its own thread and OkHttpClient.
     * Failures are only logged and never retried.
     */
    public void bbgEvent(final String key, final Map<String, Object> value, final String jsonString, final String userId) {
        if (!TRACE_EVENT.isBbgTraceEvent(key)) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jObj = new JSONObject();
                    // 唯一的第三⽅⽤户id
                    jObj.put("openId", DeviceIdMoudle.getDeviceID());
                    // 第三⽅⽤户id类型 =deviceId
                    jObj.put("openIdType", "deviceId");
                    // 事件标识
                    jObj.put("eventType", key);
                    // 版本 =1
                    jObj.put("version", 1);
                    jObj.put("channelId", AppConfig.BBG_CHANNEL_ID);
                    jObj.put("packageId", AppConfig.BBG_SON_CHANNEL_ID);
                    // 包的user id（可选）
                    jObj.put("userId", userId == null ? "unknown" : userId);
                    // app版本
                    jObj.put("appVersion", BbgUtils.getAppVersionName(mMainActivityContext) + "_" + BbgUtils.getAppVersionCode(mMainActivityContext));
                    // 事件 当 前 游戏 版本 号 （可选）
                    if (HotUpdate.getFinalPackVer() > 0) {
                        jObj.put("gameVer", HotUpdate.getFinalPackVer() + "");
                    }
                    // 事件 数据
                    if (value != null && value.size() > 0) {
                        String jsonStringData = JSON.toJSONString(value);
                        jObj.put("jsonData", jsonStringData);
                    } else if (jsonString != null && jsonString.isEmpty() == false) {
                        jObj.put("jsonData", jsonString);
                    } else {
                        jObj.put("jsonData", "{}");
                    }

                    MediaType type = MediaType.parse("application/json; charset=utf-8");
                    RequestBody requestBody = RequestBody.create(type, jObj.toString());
                    Request request = new Request.Builder()
                            .post(requestBody)
                            .url(AppConfig.TRACE_BBG_URL)
                            .build();
                    // A blocking call is acceptable here because it runs on the worker thread.
                    Response response = new OkHttpClient().newCall(request).execute();
                    //判断请求是否成功
                    if (response.isSuccessful()) {
                        Log.d(TAG, "bbgEvent|success:" + key + "|" + jObj.toString());
                    } else {
                        Log.d(TAG, "bbgEvent|fail:" + key + "|" + jObj.toString());
                    }
                    // Closing the response releases its connection on both the success and the
                    // failure path.
                    response.close();
                } catch (Exception e) {
                    Log.d(TAG, "bbgEvent|err:" + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Per-session state shared between the starting thread, the push thread and
     * bbgVideoSessionEventStop.
     */
    private class SessionEvent {
        Thread pushThread = null;
        Date pushStart = new Date();
        String sessionId = "";
        String userId = "";
        String videoCode = "";
        String state = "";
        /**
         * Lifetime in milliseconds: 80 * 1000 = 80 seconds from pushStart.
         */
        long lifeTime = 80 * 1000;
        boolean stopFlag = false;
    }


    /**
     * Sends one session report on a new thread without registering a session, so nothing repeats
     * or needs stopping.
     */
    public void bbgVideoSessionEvent(String sessionId, String userId, String videoCode, String state) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                _bbgVideoSessionEvent(sessionId, userId, videoCode, state);
            }
        }).start();
    }

    /**
     * A duplicate sessionId only logs a message. The running session keeps its original userId,
     * videoCode and state, and the new arguments are ignored.
     */
    public synchronized void bbgVideoSessionEventStart(String sessionId, String userId, String videoCode, String state) {
        if (mSessionMap == null) {
            mSessionMap = new HashMap<String, SessionEvent>();
        }
        SessionEvent e = mSessionMap.get(sessionId);
        if (e != null) {//exist
            Log.i(TAG, "bbgVideoSessionEventStart session running|id:" + sessionId + "|" + e.pushStart.toString());
        } else {
            e = new SessionEvent();
            e.sessionId = sessionId;
            e.userId = userId;
            e.videoCode = videoCode;
            e.state = state;

            SessionEvent session = e;
            e.pushThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each pass checks the stop flag, then the session's age, then posts and
                    // sleeps. A session started at t=0 posts at about 0, 1, 2 s and onward, each
                    // gap growing by the request time, and ends itself on the first pass after 80
                    // s.
                    while (true) {
                        try {
                            if (session.stopFlag) {
                                break;
                            }
                            Date current = new Date();
                            long duration = current.getTime() - session.pushStart.getTime();
                            if (duration > session.lifeTime) {
                                //stop
                                bbgVideoSessionEventStop(session.sessionId);
                                break;
                            } else {
                                _bbgVideoSessionEvent(session.sessionId, session.userId, session.videoCode, session.state);
                            }
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            Log.i(TAG, "bbgVideoSessionEventLoop err|id:" + session.sessionId + "|" + e.getMessage());
                        }
                    }
                }
            });

            // Started while the lock is held, so a self-stop from this thread waits until the
            // entry is in the map.
            e.pushThread.start();

            mSessionMap.put(sessionId, e);
            Log.i(TAG, "bbgVideoSessionEventStart new session|id:" + sessionId);
        }
    }

    /**
     * An unknown id is ignored. Removing the entry lets the same id start a fresh session later.
     */
    public synchronized void bbgVideoSessionEventStop(String sessionId) {
        if (mSessionMap == null) {
            // Creates the map lazily, as start does, so stop works even before any session has
            // begun.
            mSessionMap = new HashMap<String, SessionEvent>();
        }
        SessionEvent e = mSessionMap.get(sessionId);
        if (e != null) {//exist
            Log.i(TAG, "bbgVideoSessionEventStart stop session|id:" + sessionId);
            e.stopFlag = true;
            // Wakes the push thread from its one second sleep so it sees stopFlag at once.
            e.pushThread.interrupt();
            mSessionMap.remove(e.sessionId);
        }
    }

    /**
     * Posts one session report synchronously on the calling thread, which is a worker thread for
     * every caller shown. Unlike bbgEvent, it skips the event-name filter.
     */
    private void _bbgVideoSessionEvent(String sessionId, String userId, String videoCode, String state) {
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("sessionId", sessionId);

            jObj.put("userId", userId);
            jObj.put("videoAdCode", videoCode);
            jObj.put("state", state);
            // Epoch milliseconds taken at send time, so each repeated push carries a fresh
            // timestamp.
            jObj.put("stateTime", new Date().getTime());

            jObj.put("channelId", AppConfig.BBG_CHANNEL_ID);
            jObj.put("packageId", AppConfig.BBG_SON_CHANNEL_ID);
            jObj.put("appVersion", BbgUtils.getAppVersionName(mMainActivityContext) + "_" + BbgUtils.getAppVersionCode(mMainActivityContext));

            MediaType type = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(type, jObj.toString());
            Request request = new Request.Builder()
                    .post(requestBody)
                    .url(AppConfig.TRACE_SESSION_BBG_URL)
                    .build();
            Response response = new OkHttpClient().newCall(request).execute();
            //判断请求是否成功
            if (response.isSuccessful()) {
                Log.d(TAG, "bbgVideoSessionEvent|success:" + videoCode + "|" + jObj.toString());
            } else {
                Log.d(TAG, "bbgVideoSessionEvent|fail:" + videoCode + "|" + jObj.toString());
            }
            response.close();
        } catch (Exception e) {
            Log.d(TAG, "bbgVideoSessionEvent|err:" + videoCode + "|" + state);
            Log.d(TAG, "bbgVideoSessionEvent|err:" + e.getMessage());
        }
    }


}
