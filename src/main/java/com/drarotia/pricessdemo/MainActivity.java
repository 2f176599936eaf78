/*
 * Hosts an Egret native game runtime inside an Android activity and connects it to JavaScript
 * through named message handlers. onCreate runs in a fixed order: tracing setup, device id, load
 * view, hot update (or an immediate 100/100 progress when hot update is off), third-party SDK
 * onCreate, and finally runtime creation. The runtime's JS handlers are registered before it is
 * initialized, and its root layout becomes the activity content only after initialize succeeds.
 * Lifecycle, intent, result and permission callbacks are forwarded to BbgApplication.thirdPartySdk
 * when it is set; pause and resume also go to the runtime. The static nativeAndroid field is
 * shared by the static regJ2NMsg and sendN2JMsg helpers, so those work only after initEgret has
 * assigned it.
 */
package com.drarotia.pricessdemo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.drarotia.pricessdemo.JsBridge.JsEvent;
import com.drarotia.pricessdemo.JsBridge.JsEventHelper;
import com.drarotia.pricessdemo.hotupdate.HotUpdate;
import com.drarotia.pricessdemo.hotupdate.HotUpdateCallback;
import com.drarotia.pricessdemo.loadview.LoadViewManager;
import com.drarotia.pricessdemo.loadview.LoadViewStep;
import com.drarotia.pricessdemo.trace.HOT_UPDATE_STEP;
import com.drarotia.pricessdemo.trace.TRACE_EVENT;
import com.drarotia.pricessdemo.utils.BbgUtils;
import com.gyf.immersionbar.ImmersionBar;

import java.util.HashMap;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Static runtime handle used by regJ2NMsg and sendN2JMsg; null until initEgret runs, then
     * replaced each time an activity runs onCreate.
     */
    private static EgretNativeAndroid nativeAndroid;
    private static String TAG = "MainActivity";
    /**
     * Most recently created activity, set at the start of onCreate and returned by getInstance.
     */
    static MainActivity instance;
    /**
     * Read once in initDeviceInfo and returned to JS by the J2N_DEVICE_ID handler.
     */
    private String mDeviceID;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first so getInstance already returns this activity while the rest of onCreate
        // runs.
        instance = this;
        this.initTraceModule();
        if(BbgApplication.traceModule!=null)
            BbgApplication.traceModule.traceEvent(TRACE_EVENT.OPEN_GAME);
        initDeviceInfo();
        LoadViewManager.initLoadViewManager();
        // Shown before hot update starts, because the hot update callbacks and onHotUpdateEnd post
        // progress to this view.
        LoadViewManager.showLoadView(this);
        // With FLAG_HOTUPDATE off, this only posts a finished HOT_UPDATE progress; otherwise it
        // starts HotUpdate and waits on its callbacks.
        this.initHotUpdate();
        if(BbgApplication.thirdPartySdk!=null)
            BbgApplication.thirdPartySdk.onCreate(savedInstanceState);
        this.initEgret();
    }


    @Override
    protected void onStart() {
        super.onStart();
        if(BbgApplication.thirdPartySdk!=null)
            BbgApplication.thirdPartySdk.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(BbgApplication.thirdPartySdk!=null)
            BbgApplication.thirdPartySdk.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // initEgret assigns nativeAndroid even when the GL check or initialize fails, so the null
        // check only matters before the first onCreate has reached it.
        if(nativeAndroid != null){
            nativeAndroid.pause();
        }
        if(BbgApplication.thirdPartySdk!=null)
            BbgApplication.thirdPartySdk.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(nativeAndroid != null){
            nativeAndroid.resume();
        }
        if(BbgApplication.thirdPartySdk!=null)
            BbgApplication.thirdPartySdk.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(BbgApplication.thirdPartySdk!=null)
            BbgApplication.thirdPartySdk.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Super is not called for the back key, so the activity's default back handling is
        // bypassed; exit is left to the SDK's exitApp, and nothing happens when no SDK is set.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (BbgApplication.thirdPartySdk != null) {
                BbgApplication.thirdPartySdk.exitApp(nativeAndroid);
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(BbgApplication.thirdPartySdk!=null)
            BbgApplication.thirdPartySdk.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(BbgApplication.thirdPartySdk!=null)
            BbgApplication.thirdPartySdk.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(BbgApplication.thirdPartySdk!=null)
            BbgApplication.thirdPartySdk.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(BbgApplication.thirdPartySdk!=null)
            BbgApplication.thirdPartySdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Called when JS reports the "running" state. A background thread waits one second, then, if
     * tracing is enabled, reports a role creation for a new device and, when FLAG_TEST is set, a
     * payment.
     */
    private void onEgretRunning(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    if(BbgApplication.traceModule!=null) {
                        if(DeviceIdMoudle.isNewDevice())
                            BbgApplication.traceModule.reportCreateRole("role1");

                        if(AppConfig.FLAG_TEST)
                            BbgApplication.traceModule.reportPay();
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Called by initEgret before the runtime is initialized, so every handler exists before game
     * scripts can call it. The base handlers go first, then tracing, hot update (only with
     * FLAG_HOTUPDATE) and the third-party SDK.
     */
    private void initJsBridge() {
        this.regInterfaceBaseModule();

        if(BbgApplication.traceModule!=null)
            BbgApplication.traceModule.regInterfaceTraceModule(nativeAndroid);

        if(AppConfig.FLAG_HOTUPDATE)
            HotUpdate.regInterfaceHotUpdate(nativeAndroid);

        if(BbgApplication.thirdPartySdk!=null)
            BbgApplication.thirdPartySdk.regInterfaceThirdparty(nativeAndroid);
    }

    private void regInterfaceBaseModule() {
        Log.d(TAG, "setExternalInterfaces");

        // Echo handler: "hi" comes back to JS under "sendToJS" as "Native get message: hi".
        MainActivity.regJ2NMsg("sendToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                String text = "Native get message: " + message;
                Log.d(TAG, text);
                nativeAndroid.callExternalInterface("sendToJS", text);
            }
        });

        // The payload is compared as an exact string, so only {"state":"running"} with no spaces
        // triggers onEgretRunning; "starting" and any other text are only logged.
        MainActivity.regJ2NMsg("@onState", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                String text = "Native get onState message: " + s;
                Log.e(TAG, text);
                if(s.equals("{\"state\":\"starting\"}")){
                }else if(s.equals("{\"state\":\"running\"}")){
                    onEgretRunning();
                }
            }
        });

        MainActivity.regJ2NMsg("@onError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                String text = "Native get onError message: " + s;
                Log.e(TAG, text);
            }
        });

        MainActivity.regJ2NMsg("@onJSError", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                String text = "Native get onJSError message: " + s;
                Log.e(TAG, text);
            }
        });

        MainActivity.regJ2NMsg("@egretGameStarted", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                String text = "Native get egretGameStarted message: " + s;
                Log.e(TAG, text);
            }
        });

        // The handler posts its work with runOnUiThread because it hides a view and changes the
        // system UI.
        MainActivity.regJ2NMsg(JsEvent.J2N_HIDE_LOADING, new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadViewManager.hideLoadView(MainActivity.this);
                        BbgUtils.hideBottomUIMenu(MainActivity.this);
                    }
                });
            }
        });



        MainActivity.regJ2NMsg(JsEvent.J2N_LOADMESSAGE, new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Log.d(TAG,"J2N_LOADMESSAGE|msg:"+s);
                            // Expects a JSON object with a "msg" string; malformed input or a
                            // missing key is logged and the load view is left unchanged.
                            JSONObject jo = new JSONObject(s);
                            String msg = jo.getString("msg");
                            LoadViewManager.onMsg(msg);
                        }catch (Exception e){
                            Log.d(TAG,"J2N_LOADMESSAGE|err:"+e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        MainActivity.regJ2NMsg(JsEvent.J2N_LOADPROGRESS, new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Log.d(TAG,"J2N_LOADPROGRESS|msg:"+s);
                            JSONObject jo = new JSONObject(s);

                            // "current" and "total" are both required; if either is missing, a
                            // JSONException is caught below and no progress is shown.
                            Integer curVal = jo.getInt("current");
                            Integer totalVal = jo.getInt("total");

                            // Defaults to EGRET_INIT when the payload has no "step". For example,
                            // {"current":3,"total":10} leads to onPrgress(EGRET_INIT, 10, 3), with
                            // total passed before current.
                            String step =  LoadViewStep.EGRET_INIT;
                            if(jo.has("step"))
                                step = jo.getString("step");

                            LoadViewManager.onPrgress(step,totalVal,curVal);

                        }catch (Exception e){
                            Log.d(TAG,"J2N_LOADPROGRESS|err:"+e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // Registered through JsEventHelper rather than regJ2NMsg. It replies under the same
        // SCREEN_INFO name, or through sendErrorMsg if any lookup throws. It reads the window on
        // the calling thread.
        JsEventHelper.regJ2NMsg(JsEvent.SCREEN_INFO, new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                JSONObject jo = new JSONObject();
                try {

                    WindowManager manager = MainActivity.this.getWindowManager();
                    //获取屏幕信息
                    DisplayMetrics outMetrics = new DisplayMetrics();
                    manager.getDefaultDisplay().getMetrics(outMetrics);
                    jo.put("screenWidth", outMetrics.widthPixels);
                    jo.put("screenHeight", outMetrics.heightPixels);
                    // Notch and status bar values come from ImmersionBar for this activity.
                    jo.put("headerHeight", ImmersionBar.getNotchHeight(MainActivity.this));
                    jo.put("hasNotchScreen", ImmersionBar.hasNotchScreen(MainActivity.this));
                    jo.put("statusBarHeight", ImmersionBar.getStatusBarHeight(MainActivity.this));
                    JsEventHelper.sendN2JMsg(JsEvent.SCREEN_INFO, jo);
                } catch (Exception e) {
                    JsEventHelper.sendErrorMsg(JsEvent.SCREEN_INFO, e.getMessage());
                }
            }
        });

        // Replies with ids and app version info. If a put throws, the partly filled object is
        // still sent, so JS always gets a reply under N2J_DEVICE_ID. IMEI is always an empty
        // string.
        MainActivity.regJ2NMsg(JsEvent.J2N_DEVICE_ID, new INativePlayer.INativeInterface()    {
            @Override
            public void callback(String msg) {
                Log.d(TAG,"J2N_DEVICE_ID:"+mDeviceID);
                JSONObject jo = new JSONObject();
                try {
                    jo.put("deviceID",mDeviceID);
                    jo.put("channelID", AppConfig.BBG_CHANNEL_ID);
                    jo.put("packageID", AppConfig.BBG_SON_CHANNEL_ID);
                    jo.put("packVer", HotUpdate.getFinalPackVer());
                    jo.put("VersionName", BbgUtils.getAppVersionName(MainActivity.this));
                    jo.put("VersionCode", BbgUtils.getAppVersionCode(MainActivity.this));
                    jo.put("IMEI", "");
                    nativeAndroid.callExternalInterface(JsEvent.N2J_DEVICE_ID, jo.toString());
                } catch (Exception e) {
                    nativeAndroid.callExternalInterface(JsEvent.N2J_DEVICE_ID, jo.toString());
                }
            }
        });

        MainActivity.regJ2NMsg(JsEvent.J2N_DEVICE_Vibrator, new INativePlayer.INativeInterface() {
            @Override
            public void callback(String msg) {
                Log.d(TAG,"J2N_DEVICE_Vibrator:"+msg);
                // The message is parsed as a decimal number of milliseconds for vibrate, so "200"
                // vibrates for 200 ms.
                int val = Integer.valueOf(msg);
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                vibrator.vibrate(val);
            }
        });

        MainActivity.regJ2NMsg(JsEvent.J2N_CHANNEL_INFO, new INativePlayer.INativeInterface() {
            @Override
            public void callback(String msg) {
                Log.d(TAG,"J2N_CHANNEL_INFO:"+msg);

                JSONObject jo = new JSONObject();
                try {
                    // channelApiVer is the fixed string "1"; the channel fields sent to JS come
                    // from AppConfig.
                    jo.put("channelApiVer", "1");
                    jo.put("channelId", null);
                    jo.put("sonChannelId", null);
                    jo.put("channelName", null);

                    jo.put("channelId", AppConfig.BBG_CHANNEL_ID);
                    jo.put("sonChannelId", AppConfig.BBG_SON_CHANNEL_ID);
                    jo.put("channelName", AppConfig.BBG_CHANNEL_NAME);
                    nativeAndroid.callExternalInterface(JsEvent.N2J_CHANNEL_INFO, jo.toString());
                } catch (Exception e) {
                    nativeAndroid.callExternalInterface(JsEvent.N2J_CHANNEL_INFO, jo.toString());
                }

            }
        });
        // Copies the raw message to the clipboard as plain text labelled "Label"; any failure is
        // only logged.
        MainActivity.regJ2NMsg(JsEvent.J2N_WRITE_CLIPBOARD, new INativePlayer.INativeInterface() {
            @Override
            public void callback(String msg) {
                Log.d(TAG,"J2N_WRITE_CLIPBOARD:"+msg);
                try {
                    ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("Label", msg);
                    cm.setPrimaryClip(clipData);

                }catch (Exception e){
                    Log.d(TAG,"J2N_WRITE_CLIPBOARD ERROR:"+e.getMessage());
                }
            }
        });
    }


    /**
     * Binds one listener to a message name on the shared runtime; nativeAndroid must already be
     * created by initEgret.
     */
    public static void regJ2NMsg(String name, INativePlayer.INativeInterface listener){
        nativeAndroid.setExternalInterface(name, listener);
    }

    /**
     * Logs the message, then sends it to JS on the shared runtime; the same precondition as
     * regJ2NMsg applies.
     */
    public static void sendN2JMsg(final String msgName, String msgData){
        Log.d(TAG,"sendN2JMsg|"+msgName+"|"+msgData);
        nativeAndroid.callExternalInterface(msgName, msgData);
    }

    /**
     * Traces OPEN_EGRET STEP 1 before creating the runtime and STEP 2 after a successful
     * initialize. If the GL ES 2.0 check fails, it returns early with a toast, before the handlers
     * are registered. If initialize fails, it also returns early with a toast, after the handlers
     * are registered. In both cases no content view is set and STEP 2 is not traced.
     */
    private void initEgret() {
        if(BbgApplication.traceModule!=null)
            BbgApplication.traceModule.traceEvent(TRACE_EVENT.OPEN_EGRET,new HashMap<String, Object>(){{put("STEP", 1);}});

        // Create a EgretRuntime instance.
        nativeAndroid = new EgretNativeAndroid(this);

        // Check the current device whether support OpenGL ES 2.0 or not.
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.", Toast.LENGTH_LONG).show();
            return;
        }

        // Configuring egret native android runtime config.
        nativeAndroid.config.showFPS = false;
        // Runtime options are set on the config before initialize is called.
        nativeAndroid.config.fpsLogTime = 30;
        nativeAndroid.config.disableNativeRender = true;
        nativeAndroid.config.clearCache = false;
        nativeAndroid.config.loadingTimeout = 0;
        nativeAndroid.config.immersiveMode = true;
        nativeAndroid.config.useCutout = false;
        Log.i(TAG, "hotupdate|CacheDir:"+getCacheDir().getAbsolutePath());
        // Adding the trailing slash gives a directory path such as <cacheDir>/.
        nativeAndroid.config.preloadPath = getCacheDir().getAbsolutePath()+"/";

        // Handlers must be registered before initialize.
        this.initJsBridge();

        // Initialize the egret native android runtime.
        if (!nativeAndroid.initialize(AppConfig.EGRET_BASE_URL)) {
            Toast.makeText(this, "Initialize native failed.", Toast.LENGTH_LONG).show();
            return;
        }

        // The runtime's root layout becomes the visible content only once initialize has
        // succeeded.
        setContentView(nativeAndroid.getRootFrameLayout());

        if(BbgApplication.traceModule!=null)
            BbgApplication.traceModule.traceEvent(TRACE_EVENT.OPEN_EGRET,new HashMap<String, Object>(){{put("STEP", 2);}});

    }

    /**
     * Takes the id from DeviceIdMoudle once per onCreate.
     */
    private void initDeviceInfo(){
        this.mDeviceID =  DeviceIdMoudle.getDeviceID();
    }

    private void initTraceModule(){
        if(BbgApplication.traceModule!=null)
            BbgApplication.traceModule.initInMainActivity(this);
    }

    /**
     * If hot update is disabled, the HOT_UPDATE step is marked finished at once. Otherwise it
     * traces START, registers callbacks and then calls startHotUpdate. Progress and message
     * callbacks are posted to the UI thread before reaching the load view.
     */
    private void initHotUpdate() {

        if(!AppConfig.FLAG_HOTUPDATE) {
            this.onHotUpdateEnd();
            return;
        }

        if(BbgApplication.traceModule!=null)
            BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE,new HashMap<String, Object>(){{put("STEP", HOT_UPDATE_STEP.START);}});

        HotUpdate.initHotUpdate(this, new HotUpdateCallback() {
            @Override
            public void onPrgress(final Integer max, final Integer curP) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadViewManager.onPrgress(LoadViewStep.HOT_UPDATE, max, curP);
                    }
                });
            }

            @Override
            public void onMsg(final String msg) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadViewManager.onMsg(msg);
                    }
                });
            }

            @Override
            public void onSuccess() {
                if(BbgApplication.traceModule!=null)
                    BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE,new HashMap<String, Object>(){{put("STEP", HOT_UPDATE_STEP.END);}});

                // Marks the HOT_UPDATE progress complete before the register or login report.
                MainActivity.this.onHotUpdateEnd();

                if(BbgApplication.traceModule!=null) {

                    // A new device is reported as a register, and any other device as a login,
                    // both with the "device" type and the current device id.
                    if(DeviceIdMoudle.isNewDevice())
                        BbgApplication.traceModule.reportRegister("device",DeviceIdMoudle.getDeviceID());
                    else
                        BbgApplication.traceModule.reportLogin("device",DeviceIdMoudle.getDeviceID());
                }
            }

            @Override
            public void onFail() {
            }
        });
        HotUpdate.startHotUpdate();
    }

    /**
     * Posts a 100 of 100 HOT_UPDATE progress to the UI thread, so any thread can call it.
     */
    private void onHotUpdateEnd(){
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadViewManager.onPrgress(LoadViewStep.HOT_UPDATE, 100, 100);
            }
        });
    }
}
