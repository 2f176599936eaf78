/*
 * Downloads and applies resource updates for an Egret-based game at startup, and lets the game's
 * JavaScript check for, download and install a newer APK. startUpdate starts a thread that checks
 * the shared static mHotUpdateStep every 300 ms. Each step method starts at most one worker,
 * guarded by its own static flag. The worker either moves the step forward or clears its flag so a
 * later poll retries. The normal path fetches the remote version JSON, compares it with the cached
 * or bundled version, then downloads either a full package zip or a version-to-version patch zip
 * and extracts it into a cache folder derived from the Egret base URL; at END the callback gets
 * success once required permissions are in place. initHotUpdate must run before startHotUpdate
 * because the steps call mCallback and use mMainActivity, and regInterfaceHotUpdate wires the
 * JavaScript messages for the APK update and for the H5 loading view status.
 */
package com.drarotia.pricessdemo.hotupdate;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.drarotia.pricessdemo.AppConfig;
import com.drarotia.pricessdemo.BbgApplication;
import com.drarotia.pricessdemo.JsBridge.JsEvent;
import com.drarotia.pricessdemo.JsBridge.JsEventHelper;
import com.drarotia.pricessdemo.MainActivity;
import com.drarotia.pricessdemo.loadview.AgreementCallback;
import com.drarotia.pricessdemo.loadview.LoadViewManager;
import com.drarotia.pricessdemo.trace.HOT_UPDATE_STEP;
import com.drarotia.pricessdemo.trace.TRACE_EVENT;
import com.drarotia.pricessdemo.utils.BbgUtils;
import com.drarotia.pricessdemo.utils.CrcTest;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.github.dfqin.grantor.PermissionListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.RandomStringUtils;
import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能: 热更新入口
 */
public class HotUpdate {

    private static String TAG = "HotUpdate";
    /**
     * Set by initHotUpdate and used by every step to report progress out of 100; if it is still
     * null, startUpdate throws at its first progress call before any thread starts.
     */
    private static HotUpdateCallback mCallback;
    private static Activity mMainActivity;
    /**
     * Stored by initInApplication; checkAppUpdate reads the app version name and code from it to
     * build its lookup key.
     */
    private static Application mApplication;
    /**
     * Set to true once a full package has extracted; while the step is UNZIP and this is false,
     * the polling loop keeps calling hotupdateUnzip.
     */
    private static boolean mUnzipSuccess;
    /**
     * The state the polling loop reads on each tick; worker threads and download listeners write
     * it, and startUpdate resets it to GET_GAMEVER.
     */
    private static HotUpdateStep mHotUpdateStep = HotUpdateStep.GET_GAMEVER;
    /**
     * Becomes true only after a full package is extracted, and is reported to the H5 loading view
     * as needReload.
     */
    private static Boolean h5NeedReload = false;
    /**
     * The final basepackVer as text, copied by the polling loop on every tick while the step is
     * END, and reported to the H5 loading view as reload_version.
     */
    private static String h5ReloadVersion = "";
    /**
     * Set by the polling loop as soon as it sees END, even while it is still waiting for
     * permissions.
     */
    private static Boolean h5IsHotfixEnd = false;
    /**
     * Returns the basepackVer of the version in effect after the update decision; before
     * getLocalVer sets mFinalVer, or if the key is missing, the thrown exception yields -1.
     */
    public static int getFinalPackVer() {
        try {
            return mFinalVer.getInt("basepackVer");
        } catch (Exception ex) {
            return  -1;
        }
    }

    //following variables is for egret
    static EgretNativeAndroid mNativeAndroid;

    /**
     * PRDownloader must be initialized here before downloadZip, downloadPatch or downloadApp start
     * a transfer.
     */
    public static void initInApplication(Application application, Context context) {
        mApplication = application;
        PRDownloader.initialize(context);
    }

    /**
     * When FLAG_HOTUPDATE is off this returns early and leaves the callback and activity null;
     * startHotUpdate checks the same flag, so startUpdate never runs with them unset in that case.
     */
    public static void initHotUpdate(Activity activity, HotUpdateCallback callback) {
        if (AppConfig.FLAG_HOTUPDATE == false) return;
        mMainActivity = activity;
        mCallback = callback;
    }

    public static void startHotUpdate() {
        if (AppConfig.FLAG_HOTUPDATE == false) return;
        startUpdate();
    }

    /**
     * Reports the start of the update, resets the step to GET_GAMEVER and launches the polling
     * thread that drives the step methods until END.
     */
    private static void startUpdate() {

        if (BbgApplication.traceModule != null) {
            BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE, new HashMap<String, Object>(){
                {
                    put("STEP", HOT_UPDATE_STEP.MAINLOOP);
                }
            });
        }

        //初始化
        mHotUpdateStep = HotUpdateStep.GET_GAMEVER;
        // The first progress value is 10 of 100; each later stage raises or lowers it.
        mCallback.onPrgress(100, 10);

        //指定执行顺序
        try {
            // Polls until END and, if permissions are required, until
            // hotUpdateGetNecessaryPermision is true; the thread then reports success and returns.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            // The 300 ms pause sets the polling rate, and the step methods are
                            // called again on every tick; each step method returns at once while
                            // its flag shows work in progress, so repeat calls start no duplicate
                            // threads.
                            Thread.sleep(300);
                            // hotUpdateGetPermision sets its own flag on entry, so calling it from
                            // both checks in one tick starts only one request.
                            if (AppConfig.FLAG_GET_PERMISSION && hotUpdateGetNecessaryPermision == false) {
                                hotUpdateGetPermision();
                            }
                            if (AppConfig.FLAG_TRY_GET_PERMISSION && hotUpdateGetNecessaryPermision == false) {
                                hotUpdateGetPermision();
                            }
                            // In the END branch, the H5 status fields are updated on every tick,
                            // even while success still waits for permission.
                            if (mHotUpdateStep == HotUpdateStep.END) {
                                h5IsHotfixEnd = true;
                                if (mFinalVer != null) {
                                    h5ReloadVersion = mFinalVer.getInt("basepackVer") + "";
                                }
                                // While a required permission is missing, continue skips the
                                // success report; the loop keeps sleeping and polling until
                                // callPremisionInit sets the flag.
                                if (AppConfig.FLAG_GET_PERMISSION && hotUpdateGetNecessaryPermision == false) {
                                    continue;
                                }
                                if (AppConfig.FLAG_TRY_GET_PERMISSION && hotUpdateGetNecessaryPermision == false) {
                                    continue;
                                }
                                // onSuccess fires once, because the return that follows ends the
                                // polling thread.
                                mCallback.onPrgress(100, 100);
                                mCallback.onSuccess();
                                return;
                            }
                            // Each check pairs the step with the field that the step fills in, so
                            // a step whose result is already set is not entered again.
                            if (mHotUpdateStep == HotUpdateStep.GET_GAMEVER && mRemoteVer == null) {
                                queryRemoteVer();
                            }
                            // getLocalVer runs on the polling thread itself rather than on a
                            // worker, so the loop waits for it to finish.
                            if (mHotUpdateStep == HotUpdateStep.GET_LOCALVER && mLocalVer == null) {
                                getLocalVer();
                            }
                            // mUpdateZip is set before the transfer finishes, which stops this
                            // check from starting a second download during it.
                            if (mHotUpdateStep == HotUpdateStep.GET_ZIP && mUpdateZip == null) {
                                downloadZip();
                            }
                            if (mHotUpdateStep == HotUpdateStep.UNZIP && mUnzipSuccess == false) {
                                hotupdateUnzip();
                            }
                            // Like the full zip, mPatchZip is assigned before the patch download
                            // starts, which blocks a repeat call.
                            if (mHotUpdateStep == HotUpdateStep.GET_PATCH && mPatchZip == null) {
                                downloadPatch();
                            }
                            // UNZIP_PATCH has no result field here; hotupdateUnzipPatch's own flag
                            // stops it from being entered twice.
                            if (mHotUpdateStep == HotUpdateStep.UNZIP_PATCH) {
                                hotupdateUnzipPatch();
                            }
                        } catch (Exception ex) {
                            // Any exception in a tick, such as a JSONException from getInt, is
                            // logged and the loop goes on, so the same step is tried again on the
                            // next tick.
                            Log.d(TAG,"hotUpdate|err:" + ex.getMessage());
                            ex.printStackTrace();
                        }
                    }
                }
            }).start();
        } catch (Exception ex) {
            // If creating or starting the thread throws, startUpdate calls itself again to retry.
            Log.i(TAG, "startUpdate: thread err:");
            ex.printStackTrace();
            if (null != mUpdateLoop) {
                mUpdateLoop.stop();
                mUpdateLoop = null;
            }
            startUpdate();
        }
    }

    //down remote ver

    private static Thread mUpdateLoop = null;
    /**
     * True while a version request is in flight; it is cleared on success, on HTTP failure and on
     * exceptions so the loop can ask again.
     */
    private static boolean queryUpdateInfoFlag = false;
    /**
     * The parsed remote version JSON; later steps read basepackVer and basepackMin from it, and
     * the file-map path also reads crcMap.
     */
    private static JSONObject mRemoteVer;
    /**
     * Fetches the remote version JSON on a worker thread and moves the step to GET_LOCALVER when
     * the response parses.
     */
    private static void queryRemoteVer() {
        if (queryUpdateInfoFlag) return;
        queryUpdateInfoFlag = true;
        mCallback.onPrgress(100, 10);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = AppConfig.BBG_HOTUPDATE_BASE_PACKAGE_VER_JSON;
                    // When no URL is configured, the method returns with the request flag still
                    // set, so later polls return at once and the step stays GET_GAMEVER.
                    if (url == null) return;

                    // Appending the current time in milliseconds makes every request URL distinct,
                    // so HTTP caches cannot serve an older version file.
                    url += ("?t=" + System.currentTimeMillis());
                    Request request = new Request.Builder().get().url(url).build();
                    final Call call = new OkHttpClient().newCall(request);
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String info = response.body().string();
                        Log.d(TAG,"queryUpdateInfo|info:" + info);
                        // The result is applied only if the step is still GET_GAMEVER, so a late
                        // reply cannot pull the state back after it has moved on.
                        if (mHotUpdateStep == HotUpdateStep.GET_GAMEVER) {
                            mRemoteVer = new JSONObject(info);
                            mHotUpdateStep = HotUpdateStep.GET_LOCALVER;
                            // The flag is cleared only after the step has moved on, so the polling
                            // loop's null check on mRemoteVer also blocks a new request.
                            queryUpdateInfoFlag = false;
                            mCallback.onPrgress(100, 25);

                            if (BbgApplication.traceModule != null) {
                                BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE, new HashMap<String, Object>(){
                                    {
                                        put("STEP", HOT_UPDATE_STEP.REMOTEVER);
                                    }
                                });
                            }
                        }
                    } else {
                        // A non-success response is closed and the flag cleared, so the next poll
                        // sends a new request; progress falls back to 15.
                        response.close();
                        Log.d(TAG,"queryUpdateInfo|fail:");
                        queryUpdateInfoFlag = false;
                        mCallback.onPrgress(100, 15);
                    }
                } catch (Exception ex) {
                    // A network error or unparseable JSON takes the same retry path as an HTTP
                    // failure.
                    Log.d(TAG,"queryUpdateInfo|err:" + ex.getMessage());

                    queryUpdateInfoFlag = false;
                    mCallback.onPrgress(100, 15);
                }
            }
        }).start();
    }

    //check local ver

    private static JSONObject mLocalVer;
    /**
     * The version that will be in effect once the update finishes; getFinalPackVer and the END
     * branch of the polling loop read basepackVer from it.
     */
    private static JSONObject mFinalVer;

    /**
     * Chooses the next step by comparing versions. For example, with remote basepackVer 12 and
     * basepackMin 10: local 12 or higher gives END, local 11 gives a v11_v12 patch, and local 9
     * gives a full package because 10 is greater than 9.
     */
    private static void getLocalVer() {
        try {
            // Cleared first, so a retry reads the version files again rather than keeping a stale
            // value.
            mLocalVer = null;
            JSONObject localCacheVer = null;
            // getHotUpdateDir creates the cache folder if it is missing, so the version file is
            // looked up only after that check.
            if (getHotUpdateDir() != null && getCacheVerFile().exists()) {
                String localVerStr = readFile(getCacheVerFile().getAbsolutePath());
                try {
                    // localCacheVer keeps the cached copy separate so that it can be compared with
                    // the bundled version below, even after mLocalVer has been replaced.
                    localCacheVer = mLocalVer = new JSONObject(localVerStr);
                } catch (JSONException e) {
                    // 缓存的ver损坏, 同样清空游戏资源, 使用安装包的资源
                    Log.d(TAG,"getLocalVer|cache ver err:" + e.getMessage());
                    // A cached version file that does not parse means the cached base files are
                    // dropped; mLocalVer stays null and falls back to the assets.
                    clearBasepackageFiles();
                }
            }
            // The bundled version is always read, both as a fallback and as a lower bound for the
            // cached version.
            String index = readAssetFile(mMainActivity, "game/" + AppConfig.BBG_HOTUPDATE_VER_JSON);
            JSONObject assetVer = new JSONObject(index);
            if (mLocalVer == null) mLocalVer = assetVer;

            // 上报本地版本检查步骤
            if (BbgApplication.traceModule != null) {
                BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE, new HashMap<String, Object>(){
                    {
                        put("STEP", HOT_UPDATE_STEP.LOCALVER);
                    }
                });
            }

            //如果新的资源ver比安装包的ver还低, 则清空游戏资源, 使用安装包的资源
            if (localCacheVer != null
                    && localCacheVer.getInt("basepackVer") < assetVer.getInt("basepackVer")) {
                // For example, a cache at version 5 with assets at 7 means a newer APK was
                // installed, so the cached base files are removed and the bundled files are used.
                clearBasepackageFiles();
                mLocalVer = assetVer;
            }

            // mRemoteVer is non-null here, because the step becomes GET_LOCALVER only after
            // queryRemoteVer has assigned it.
            Log.d(TAG,"remoteVer |v:" + mRemoteVer.getInt("basepackVer") + "|min:" + mRemoteVer.getInt("basepackMin"));
            Log.d(TAG,"localVer  |v:" + mLocalVer.getInt("basepackVer") + "|min:" + mLocalVer.getInt("basepackMin"));
            if (mRemoteVer.getInt("basepackVer") <= mLocalVer.getInt("basepackVer")) {
                mFinalVer = mLocalVer;
                mHotUpdateStep = HotUpdateStep.END;
                mCallback.onPrgress(100, 100);
            } else if (mRemoteVer.getInt("basepackMin") > mLocalVer.getInt("basepackVer")) {
                mFinalVer = mRemoteVer;
                mHotUpdateStep = HotUpdateStep.GET_ZIP;
                mCallback.onPrgress(100, 30);
            } else {
                mFinalVer = mRemoteVer;
                mHotUpdateStep = HotUpdateStep.GET_PATCH;
                mCallback.onPrgress(100, 30);
            }
        } catch (Exception ex) {
            // Errors such as missing keys are logged and the step is left unchanged.
            Log.d(TAG,"getLocalVer|err:" + ex.getMessage());
        }
    }

    //down load patch & apply patch

    private static File mPatchZip = null;
    private static boolean downloadPatchFlag = false;
    /**
     * Checks that a patch from the local version to the remote one is enabled, then downloads it;
     * a disabled patch, an unmatched tag or a failed check switches to the full package instead.
     */
    private static void downloadPatch() {
        if (downloadPatchFlag) return;
        downloadPatchFlag = true;
        mCallback.onPrgress(100, 35);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mCallback.onPrgress(100, 40);

                    // Without a patch root configured, the method returns with downloadPatchFlag
                    // still set, so later polls return at once.
                    if (AppConfig.BBG_HOTUPDATE_BASE_PATCH_ROOT == null) return;
                    Integer localVer = mLocalVer.getInt("basepackVer");
                    Integer remoteVer = mRemoteVer.getInt("basepackVer");
                    // Local 11 and remote 12 give patchName v11_v12; the check reads root plus
                    // v11_v12.json and the download fetches root plus v11_v12.zip.
                    String patchName = "v" + localVer + "_" + "v" + remoteVer;
                    String url = AppConfig.BBG_HOTUPDATE_BASE_PATCH_ROOT + patchName;

                    //判断patch是否有效
                    try {
                        // The query string adds five random digits and the current time, so each
                        // check bypasses HTTP caches.
                        String testUrl = new URL(url + ".json" + "?v="
                                + RandomStringUtils.randomNumeric(5)
                                + new Date().getTime()).toString();
                        Request request = new Request.Builder().get().url(testUrl).build();
                        final Call call = new OkHttpClient().newCall(request);

                        Response response = call.execute();
                        if (response.isSuccessful()) {
                            String info = response.body().string();
                            Log.d(TAG,"downloadPatch|getFlag|info:" + info);

                            JSONObject testFlag = new JSONObject(info);
                            String tag = testFlag.getString("tag");
                            Boolean flag = testFlag.getBoolean("enable");
                            // The patch is used only when enable is true and the tag contains
                            // BBG_HOTUPDATE_BASE_PATCH_TAG; either failing sends the step to
                            // GET_ZIP for the full package.
                            if (flag) {
                                if (tag.contains(AppConfig.BBG_HOTUPDATE_BASE_PATCH_TAG) == false) {
                                    mHotUpdateStep = HotUpdateStep.GET_ZIP;
                                    downloadPatchFlag = false;
                                    return;
                                }
                            } else {
                                mHotUpdateStep = HotUpdateStep.GET_ZIP;
                                downloadPatchFlag = false;
                                return;
                            }
                        } else {
                            // A non-success response to the check also falls back to the full
                            // package rather than retrying the check.
                            response.close();
                            Log.d(TAG,"downloadPatch|getFlag|fail:");
                            mCallback.onPrgress(100, 40);
                            mHotUpdateStep = HotUpdateStep.GET_ZIP;
                            downloadPatchFlag = false;
                            return;
                        }
                    } catch (Exception ex) {
                        // A check that throws does not redirect to the full package; the flag is
                        // cleared and the method goes on to download the patch zip below.
                        Log.d(TAG,"downloadPatch|getFlag|err:" + ex.getMessage());

                        downloadPatchFlag = false;
                        mCallback.onPrgress(100, 40);
                    }
                    //下载patch的zip
                    url += ".zip";

                    // Running the string through URL rejects a malformed address with an
                    // exception, which the outer catch handles.
                    url = new URL(url).toString();

                    // Assigning mPatchZip before the transfer starts stops the loop's GET_PATCH
                    // check from calling this method again meanwhile.
                    mPatchZip = getPatchZip(patchName);

                    //传输前先清空一波
                    clearDir(mPatchZip.getParentFile());

                    PRDownloader.download(url,
                            mPatchZip.getParentFile().getPath(), mPatchZip.getName())
                            .build()
                            .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                                @Override
                                public void onStartOrResume() {
                                }
                            })
                            .setOnPauseListener(new OnPauseListener() {
                                @Override
                                public void onPause() {
                                }
                            })
                            .setOnCancelListener(new OnCancelListener() {
                                @Override
                                public void onCancel() {
                                }
                            })
                            .setOnProgressListener(new OnProgressListener() {
                                @Override
                                public void onProgress(Progress progress) {
                                    // The download maps to progress 45 to 70; for example, half
                                    // the bytes gives advance 12 and progress 57.
                                    float fraction = (float)progress.currentBytes/progress.totalBytes;
                                    int advance = (int)(fraction * 25);
                                    mCallback.onPrgress(100, 45 + advance);
                                }
                            })
                            .start(new OnDownloadListener() {
                                @Override
                                public void onDownloadComplete() {
                                    // Completion moves to UNZIP_PATCH, and the polling loop then
                                    // starts the extraction.
                                    mHotUpdateStep = HotUpdateStep.UNZIP_PATCH;
                                    mCallback.onPrgress(100, 60);

                                    // 下载patch包完毕需要报告服务器
                                    if (BbgApplication.traceModule != null) {
                                        BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE, new HashMap<String, Object>(){
                                            {
                                                put("STEP", HOT_UPDATE_STEP.GET_PATCH);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(com.downloader.Error error) {
                                    Log.d(TAG,"downloadPatch|err:" + error.getServerErrorMessage());
                                    mCallback.onMsg("解压资源中...");
                                    // Clearing both the file and the flag makes the next poll at
                                    // GET_PATCH start the download over.
                                    mPatchZip = null;
                                    downloadPatchFlag = false;
                                    mCallback.onPrgress(100, 35);
                                }
                            });
                } catch (Exception e) {
                    Log.d(TAG,"downloadPatch|err:" + e.getMessage());

                    downloadPatchFlag = false;
                    mCallback.onPrgress(100, 35);
                }
            }
        }).start();
    }

    private static boolean hotupdateUnzipPatchFlag = false;
    /**
     * Extracts the patch zip on top of the existing cache folder without clearing it first, so the
     * patch adds or replaces only the files it contains.
     */
    private static void hotupdateUnzipPatch() {
        if (hotupdateUnzipPatchFlag) return;
        hotupdateUnzipPatchFlag = true;
        mCallback.onPrgress(100, 85);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File hotupdateDir = getHotUpdateDir();
                    try {
                        // zip4j's extractAll writes every entry under the folder and replaces
                        // files that are already there.
                        new ZipFile(mPatchZip).extractAll(hotupdateDir.getAbsolutePath());

                        mCallback.onPrgress(100, 95);
                        mHotUpdateStep = HotUpdateStep.END;

                        // 解压patch完毕需要上报服务器
                        if (BbgApplication.traceModule != null) {
                            BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE, new HashMap<String, Object>(){
                                {
                                    put("STEP", HOT_UPDATE_STEP.UNZIP_PATCH);
                                }
                            });
                        }
                    } catch (ZipException e) {
                        // A corrupt patch archive resets the file, the download flag and the step
                        // to GET_PATCH, so the patch is downloaded again.
                        e.printStackTrace();
                        Log.d(TAG,"hotupdateUnzipPatch|err:" + e.getMessage());
                        // a bad archive is fetched again
                        mPatchZip = null;
                        downloadPatchFlag = false;
                        mHotUpdateStep = HotUpdateStep.GET_PATCH;
                        hotupdateUnzipPatchFlag = false;
                    }
                } catch (Exception ex) {
                    // Any other error clears only this flag; the step stays UNZIP_PATCH, so the
                    // next poll tries the extraction again.
                    Log.d(TAG,"hotupdateUnzipPatch|err:" + ex.getMessage());
                    hotupdateUnzipPatchFlag = false;
                    mCallback.onPrgress(100, 80);
                }
            }
        }).start();
    }

    //down load zip

    private static File mUpdateZip = null;
    private static boolean downloadZipFlag = false;
    /**
     * Downloads the full package for the remote version, such as root plus v12.zip, into
     * bbgDownload, then sets the step to UNZIP.
     */
    private static void downloadZip() {
        if (downloadZipFlag) return;
        downloadZipFlag = true;
        mCallback.onPrgress(100, 35);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mCallback.onPrgress(100, 40);
                    String url = AppConfig.BBG_HOTUPDATE_BASE_PACKAGE_ROOT;
                    // A null package root returns with downloadZipFlag still set, so later polls
                    // at GET_ZIP return at once.
                    if (url == null) return;

                    Integer remoteVer = mRemoteVer.getInt("basepackVer");
                    url += "v" + remoteVer + ".zip";
                    url = new URL(url).toString();

                    // For remote version 12 the target is cacheDir/bbgDownload/v12.zip; the
                    // assignment also blocks the loop from starting this again.
                    mUpdateZip = getUpdateZip("" + remoteVer);

                    //传输前先清空一波
                    clearDir(mUpdateZip.getParentFile());

                    PRDownloader.download(url,
                            mUpdateZip.getParentFile().getPath(), mUpdateZip.getName())
                            .build()
                            .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                                @Override
                                public void onStartOrResume() {
                                }
                            })
                            .setOnPauseListener(new OnPauseListener() {
                                @Override
                                public void onPause() {
                                }
                            })
                            .setOnCancelListener(new OnCancelListener() {
                                @Override
                                public void onCancel() {
                                }
                            })
                            .setOnProgressListener(new OnProgressListener() {
                                @Override
                                public void onProgress(Progress progress) {
                                    // The full download maps to progress 30 to 60; for example, 40
                                    // percent of the bytes gives 30 plus 12, which is 42.
                                    float fraction = (float)progress.currentBytes/progress.totalBytes;
                                    int advance = (int)(fraction * 30);
                                    mCallback.onPrgress(100, 30 + advance);
                                }
                            })
                            .start(new OnDownloadListener() {
                                @Override
                                public void onDownloadComplete() {
                                    mHotUpdateStep = HotUpdateStep.UNZIP;
                                    mCallback.onPrgress(100, 60);

                                    // 下载zip完毕需要报告服务器
                                    if (BbgApplication.traceModule != null) {
                                        BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE, new HashMap<String, Object>(){
                                            {
                                                put("STEP", HOT_UPDATE_STEP.GET_ZIP);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(com.downloader.Error error) {
                                    Log.d(TAG,"downloadZip|err:" + error.getServerErrorMessage());
                                    mCallback.onMsg("解压资源中...");
                                    // After a failed transfer the file and flag are cleared so the
                                    // next poll at GET_ZIP starts the download again.
                                    mUpdateZip = null;
                                    downloadZipFlag = false;
                                    mCallback.onPrgress(100, 35);
                                }
                            });
                } catch (Exception e) {
                    Log.d(TAG,"downloadZip|err:" + e.getMessage());

                    downloadZipFlag = false;
                    mCallback.onPrgress(100, 35);
                }
            }
        }).start();
    }

    //unzip package

    private static boolean hotupdateUnzipFlag = false;
    /**
     * Replaces the base package in the cache folder with the full package: the known base entries
     * are removed first, then the zip is extracted.
     */
    private static void hotupdateUnzip() {
        if (hotupdateUnzipFlag) return;
        hotupdateUnzipFlag = true;
        mCallback.onPrgress(100, 85);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File hotupdateDir = getHotUpdateDir();
                    try {
                        // Clearing first makes sure old copies of js, subpack0, the version file,
                        // manifest.json and index.html don't survive next to the new package.
                        clearBasepackageFiles();
                        new ZipFile(mUpdateZip).extractAll(hotupdateDir.getAbsolutePath());

                        mCallback.onPrgress(100, 95);
                        // mUnzipSuccess stops the polling loop from calling this again while the
                        // step changes to END.
                        mUnzipSuccess = true;
                        mHotUpdateStep = HotUpdateStep.END;

                        // 解压zip完毕需要上报服务器
                        if (BbgApplication.traceModule != null) {
                            BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE, new HashMap<String, Object>(){
                                {
                                    put("STEP", HOT_UPDATE_STEP.UNZIP);
                                }
                            });
                        }
                        //h5通知
                        h5NeedReload = true;
                    } catch (ZipException e) {
                        // A corrupt package archive sends the step back to GET_ZIP with the file
                        // and flags cleared, so it is downloaded again.
                        e.printStackTrace();
                        Log.d(TAG,"hotupdateUnzip|err:" + e.getMessage());
                        // a bad archive is fetched again
                        mUpdateZip = null;
                        downloadZipFlag = false;
                        mHotUpdateStep = HotUpdateStep.GET_ZIP;
                        hotupdateUnzipFlag = false;
                    }
                } catch (Exception ex) {
                    Log.d(TAG,"hotupdateUnzip|err:" + ex.getMessage());

                    // Other errors clear only this flag, so the step stays UNZIP and the next poll
                    // retries.
                    hotupdateUnzipFlag = false;
                    mCallback.onPrgress(100, 80);
                }
            }
        }).start();
    }

    //check crc
    private static boolean hotupdateQueryCrcMap = false;
    /**
     * The remote version's packFileMap.json; its keys are file paths relative to the game folder.
     */
    private static JSONObject mRemoteCrcMap;

    /**
     * While the step is TEST_CRC, fetches the remote file map, builds the download and clear
     * lists, and moves the step to UPDATE_FILE.
     */
    private static void hotUpdateCheckCrc() {
        if (hotupdateQueryCrcMap) return;
        hotupdateQueryCrcMap = true;
        mCallback.onPrgress(100, 40);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mCallback.onPrgress(100, 45);
                    // For remote version 12 the map comes from the package root plus
                    // v12/packFileMap.json.
                    String crcMapUrl = AppConfig.BBG_HOTUPDATE_BASE_PACKAGE_ROOT + "v" + mRemoteVer.getInt("basepackVer") +"/packFileMap.json";
                    if (crcMapUrl == null) return;

                    Request request = new Request.Builder().get().url(crcMapUrl).build();
                    final Call call = new OkHttpClient().newCall(request);
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        String info = response.body().string();
                        Log.d(TAG,"hotUpdateCheckCrc|info:" + info);
                        // The result is applied only while the step is still TEST_CRC, so a late
                        // reply cannot change a later state.
                        if (mHotUpdateStep == HotUpdateStep.TEST_CRC) {
                            mRemoteCrcMap = new JSONObject(info);
                            initDownloadList();
                            mHotUpdateStep = HotUpdateStep.UPDATE_FILE;
                            hotupdateQueryCrcMap = false;
                            mCallback.onPrgress(100, 60);

                            if (BbgApplication.traceModule != null) {
                                BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE, new HashMap<String, Object>(){
                                    {
                                        put("STEP", HOT_UPDATE_STEP.GET_CRC);
                                    }
                                });
                            }
                        }
                    } else {
                        response.close();
                        Log.d(TAG,"hotUpdateCheckCrc|fail:");
                        hotupdateQueryCrcMap = false;
                        mCallback.onPrgress(100, 40);
                    }
                } catch (Exception e) {
                    Log.d(TAG,"hotUpdateCheckCrc|err:" + e.getMessage());
                    e.printStackTrace();

                    hotupdateQueryCrcMap = false;
                    mCallback.onPrgress(100, 40);
                }
            }
        }).start();
    }

    //update files

    private static List<String> mDownloadList;
    /**
     * Relative paths in the local file map that the remote map no longer lists.
     */
    private static List<String> mClearList;

    private static JSONObject mLocalCrcMap;
    /**
     * Rebuilds both lists from nothing on each call, so a retry never adds to entries from an
     * earlier attempt.
     */
    private static void initDownloadList() throws JSONException {
        mDownloadList = new ArrayList<>();
        mClearList = new ArrayList<>();

        checkIndexFile();
        checkOtherFile();
    }

    /**
     * Compares each entry of the remote version's crcMap with the CRC of the cached file, or of
     * the bundled asset when no cached copy exists; a mismatch, or a CRC that cannot be read,
     * queues the file.
     */
    private static void checkIndexFile() throws JSONException {
        JSONObject crcMap = mRemoteVer.getJSONObject("crcMap");
        Iterator<String> iterator = crcMap.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = crcMap.getString(key);

            // getCacheFileCrc returns null when reading fails, and the null test sends that file
            // to the download list.
            String crc = getCacheFileCrc(mMainActivity, key);
            if (crc != null && value.equals(crc)) {
                continue;
            }

            mDownloadList.add(key);
        }
    }

    private static void checkOtherFile() throws JSONException {
        //需要下载的列表
        String f = readFile(getHotUpdateDir().getAbsolutePath() + "/packFileMap.json");
        if (f.isEmpty()) {
            f = readAssetFile(mMainActivity, "game/packFileMap.json");
        }
        mLocalCrcMap = new JSONObject(f);

        // Paths that are new in the remote map are queued even without a CRC entry.
        Iterator<String> iterator = mRemoteCrcMap.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (!mLocalCrcMap.has(key)) {
                mDownloadList.add(key);
            }
        }

        // Paths that exist only locally go to mClearList.
        iterator = mLocalCrcMap.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (mRemoteCrcMap.has(key)) {
                continue;
            }

            mClearList.add(key);
        }
    }

    private static boolean hotUpdateUpdateFilesStart = false;
    /**
     * Created once and reused; hotUpdateUpdateClearFile needs it too, so it calls the instance
     * this method creates.
     */
    private static PRDownloadHelper prDownloadHelper = null;
    private static PRDownloadHelper.DownloadCallback prDownloadCallback = null;
    /**
     * Makes sure the file tasks are added only once, even when this method runs again after an
     * exception.
     */
    private static boolean initDownloadTask = false;
    /**
     * Downloads every queued file into the cache folder through PRDownloadHelper, retrying on
     * failure until all succeed, then moves the step to CLEAR_FILE.
     */
    private static void hotUpdateUpdateFiles() {
        if (hotUpdateUpdateFilesStart) return;
        hotUpdateUpdateFilesStart = true;

        if (BbgApplication.traceModule != null) {
            BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE, new HashMap<String, Object>(){
                {
                    put("STEP", HOT_UPDATE_STEP.DOWN_FILE_START);
                }
            });
        }

        // With nothing to fetch the step jumps straight to END, so CLEAR_FILE and its version-file
        // download are skipped.
        if (mDownloadList.isEmpty()) {
            //不需要下载的情况下, 直接完成进度条
            mCallback.onPrgress(100, 100);
            mHotUpdateStep = HotUpdateStep.END;
            return;
        }

        prDownloadCallback = new PRDownloadHelper.DownloadCallback() {
            @Override
            public void onPrgress(Integer max, Integer value) {
                // Integer arithmetic maps the helper's count to progress 60 to 90; for example, 10
                // of 20 gives 15, so progress is 75.
                int p = value * 30 / max;
                mCallback.onPrgress(100, 60 + p);
            }

            @Override
            public void onSuccess() {
                mHotUpdateStep = HotUpdateStep.CLEAR_FILE;

                if (BbgApplication.traceModule != null) {
                    BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE, new HashMap<String, Object>(){
                        {
                            put("STEP", HOT_UPDATE_STEP.DOWN_FILE_END);
                        }
                    });
                }
            }

            @Override
            public void onFail() {
                mCallback.onMsg("网络慢, 请耐心等待...");
                prDownloadHelper.startDownload(prDownloadCallback);
            }
        };

        try {
            // This is the same folder that getHotUpdateDir returns, so downloaded files land where
            // the extracted package lives.
            String savePath = mMainActivity.getCacheDir().getAbsolutePath() + "/" + getFileDirByUrl(AppConfig.EGRET_BASE_URL);
            if (prDownloadHelper == null) {
                prDownloadHelper = new PRDownloadHelper();
                prDownloadHelper.resetTasks();
            }
            if (initDownloadTask == false) {
                for (String value : mDownloadList) {
                    // For version 12 and the path js/main.js, the file comes from root plus
                    // v12/js/main.js and is saved as savePath/js/main.js.
                    String url = AppConfig.BBG_HOTUPDATE_BASE_PACKAGE_ROOT + "v" + mRemoteVer.getString("basepackVer") + "/" + value;
                    prDownloadHelper.addTask(url,savePath + "/" + value);
                }
                initDownloadTask = true;
            }
            prDownloadHelper.startDownload(prDownloadCallback);
        } catch (Exception ex) {
            // Clearing the start flag after an exception lets a later call build the tasks and
            // start again.
            hotUpdateUpdateFilesStart = false;
            Log.d(TAG, "hotUpdateUpdateFiles: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    private static boolean hotUpdateUpdateClearFileFlag = false;
    /**
     * Downloads packCrcInfo.json and packFileMap.json of the new version into the cache folder,
     * then sets the step to END, so a later file-map check compares against this version's map.
     */
    private static void hotUpdateUpdateClearFile() {
        if (hotUpdateUpdateClearFileFlag) return;
        hotUpdateUpdateClearFileFlag = true;

        if (BbgApplication.traceModule != null) {
            BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE, new HashMap<String, Object>(){
                {
                    put("STEP", HOT_UPDATE_STEP.DOWN_VER_START);
                }
            });
        }

        prDownloadCallback = new PRDownloadHelper.DownloadCallback() {
            @Override
            public void onPrgress(Integer max, Integer value) {
                // Integer arithmetic maps the helper's count to progress 90 to 100; for example, 1
                // of 2 gives 95.
                int p = value * 10 / max;
                mCallback.onPrgress(100, 90 + p);
            }

            @Override
            public void onSuccess() {
                mHotUpdateStep = HotUpdateStep.END;

                if (BbgApplication.traceModule != null) {
                    BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE, new HashMap<String, Object>(){
                        {
                            put("STEP", HOT_UPDATE_STEP.DOWN_VER_END);
                        }
                    });
                }
            }

            @Override
            public void onFail() {
                mCallback.onMsg("检验文件中...");
                prDownloadHelper.startDownload(prDownloadCallback);
            }
        };

        //下载清理文件列表和版本文件
        try {
            String savePath = mMainActivity.getCacheDir().getAbsolutePath() + "/" + getFileDirByUrl(AppConfig.EGRET_BASE_URL);
            String url = AppConfig.BBG_HOTUPDATE_BASE_PACKAGE_ROOT + "v" + mRemoteVer.getString("basepackVer") + "/packCrcInfo.json";
            String fileMapUrl = AppConfig.BBG_HOTUPDATE_BASE_PACKAGE_ROOT + "v" + mRemoteVer.getString("basepackVer") + "/packFileMap.json";
            // Resetting the tasks drops the finished file downloads, so only the two metadata
            // files are fetched.
            prDownloadHelper.resetTasks();
            prDownloadHelper.addTask(url,savePath + "/packCrcInfo.json");
            prDownloadHelper.addTask(fileMapUrl,savePath + "/packFileMap.json");
            prDownloadHelper.startDownload(prDownloadCallback);
        } catch (Exception ex) {
            // An exception here, such as a helper that was never created, clears the flag so the
            // next call tries again.
            hotUpdateUpdateClearFileFlag = false;
            Log.d(TAG, "hotUpdateUpdateClearFile: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    //get necessary permision

    private static boolean hotUpdateGetPermisionFlag = false;
    /**
     * Set only by callPremisionInit; when a permission flag is on, the polling loop's END branch
     * waits for it.
     */
    private static boolean hotUpdateGetNecessaryPermision = false;
    /**
     * Starts the permission flow once. Depending on FLAG_AGREEMENT_VIEW, the agreement view may be
     * shown first when permissions are not yet held.
     */
    private static void hotUpdateGetPermision() {
        if (hotUpdateGetPermisionFlag) {
            return;
        }
        hotUpdateGetPermisionFlag = true;
        // Each permission maps to false before the check; BbgUtils receives this map for both the
        // check and the runtime request.
        mPermisionMap = new HashMap<String, Boolean>(){{
            put(Manifest.permission.READ_PHONE_STATE, false);
            put(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        }};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mPermisionMap = new HashMap<String, Boolean>(){{
                put(Manifest.permission.READ_PHONE_STATE, false);
                put(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
            }};
        }

        // Without the agreement view, permissions are queried right away from the polling thread.
        if (!AppConfig.FLAG_AGREEMENT_VIEW) {
            queryPermision();
        } else {
            if (!BbgUtils.checkPermision(mMainActivity, mPermisionMap)) {
                // The agreement view is shown on the UI thread, because this method runs on the
                // polling thread.
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (BbgApplication.traceModule != null) {
                            BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE, new HashMap<String, Object>(){
                                {
                                    put("STEP", HOT_UPDATE_STEP.AGREEMENT_START);
                                }
                            });
                        }
                        LoadViewManager.showAgreementView(mMainActivity, new AgreementCallback() {
                            @Override
                            public void onResult(boolean isAgree) {
                                // Agreeing and declining differ only in the trace event; both go
                                // on to query permissions.
                                if (isAgree) {
                                    if (BbgApplication.traceModule != null) {
                                        BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE, new HashMap<String, Object>(){
                                            {
                                                put("STEP", HOT_UPDATE_STEP.AGREEMENT_SUCCESSS);
                                            }
                                        });
                                    }
                                }else {
                                    if (BbgApplication.traceModule != null) {
                                        BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE, new HashMap<String, Object>(){
                                            {
                                                put("STEP", HOT_UPDATE_STEP.AGREEMENT_FAIL);
                                            }
                                        });
                                    }
                                }
                                queryPermision();
                            }
                        });
                    }
                });
            } else {
                queryPermision();
            }
        }
    }

    private static HashMap<String, Boolean> mPermisionMap = null;
    /**
     * Reports the start of the permission query, then either initializes at once when all mapped
     * permissions are held or asks for them at runtime and waits for the result.
     */
    private static void queryPermision() {
        if (BbgApplication.traceModule != null) {
            BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE, new HashMap<String, Object>(){
                {
                    put("STEP", HOT_UPDATE_STEP.PREMISION_START);
                }
            });
        }
        if (BbgUtils.checkPermision(mMainActivity, mPermisionMap)) {
            if (BbgApplication.traceModule != null) {
                BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE, new HashMap<String, Object>(){
                    {
                        put("STEP", HOT_UPDATE_STEP.PREMISION_SUCCESS);
                    }
                });
            }
            
            callPremisionInit();
        } else {
            BbgUtils.requestRunTimePermission(mMainActivity, mPermisionMap, new PermissionListener() {
                @Override
                public void permissionGranted(String[] permission) {
                    Log.i(TAG, "permissionGranted: ");
                    if (BbgApplication.traceModule != null) {
                        BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE, new HashMap<String, Object>(){
                            {
                                put("STEP", HOT_UPDATE_STEP.PREMISION_SUCCESS);
                            }
                        });
                    }
                    callPremisionInit();
                }

                @Override
                public void permissionDenied(String[] permission) {

                    Log.i(TAG, "permissionDenied: ");

                    if (BbgApplication.traceModule != null) {

                        BbgApplication.traceModule.traceEvent(TRACE_EVENT.HOT_UPDATE, new HashMap<String, Object>() {
                            {
                                put("STEP", HOT_UPDATE_STEP.PREMISION_FAIL);
                            }
                        });
                    }

                    // With FLAG_TRY_GET_PERMISSION on, a denial still leads to initialization;
                    // otherwise the flag is cleared, so the polling loop asks again on its next
                    // tick.
                    if (AppConfig.FLAG_TRY_GET_PERMISSION) {
                        callPremisionInit();
                    } else {
                        hotUpdateGetPermisionFlag = false;
                    }
                }
            });
        }
    }

    /**
     * Runs the application's permission-dependent initialization on the UI thread, and only after
     * it returns sets the flags that let the polling loop finish.
     */
    private static void callPremisionInit() {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BbgApplication.initOnGetPremision();
                hotUpdateGetPermisionFlag = true;
                hotUpdateGetNecessaryPermision = true;
            }
        });
    }

    //check update app 检查app更新

    private static boolean checkAppUpdateFlag = false;
    /**
     * The APK file name that checkAppUpdate found for this build; downloadApp appends it to the
     * app root URL.
     */
    private static String updateApkName = null;
    /**
     * Registers the JavaScript messages that check for a new APK, download it, install it, and
     * read the hot update status; each reply goes back as a native-to-JS message.
     */
    public static void regInterfaceHotUpdate(EgretNativeAndroid nativeAndroid) {
        mNativeAndroid = nativeAndroid;

        //check update app
        //获取是否有新的app版本
        //通过回调返回, 带返回参数
        MainActivity.regJ2NMsg(JsEvent.J2N_CHECK_UPDATE_APP, new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                try {
                    Log.d(TAG, "J2N_CHECK_UPDATE_APP|msg:" + s);
                    checkAppUpdate();
                } catch (Exception ex) {
                    Log.d(TAG, "J2N_CHECK_UPDATE_APP|err:" + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        });

        //下载新版本app
        //通过回调返回, 带返回参数
        MainActivity.regJ2NMsg(JsEvent.J2N_DOWNLOAD_APP, new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                try {
                    Log.d(TAG, "J2N_DOWNLOAD_APP|msg:" + s);
                    downloadApp();
                } catch (Exception ex) {
                    Log.d(TAG, "J2N_DOWNLOAD_APP|err:" + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        });

        //安装新版本app
        MainActivity.regJ2NMsg(JsEvent.J2N_INSTALL_APP, new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                try {
                    Log.d(TAG, "J2N_INSTALL_APP|msg:" + s);
                    // Install is attempted only after a download has recorded an APK file that
                    // still exists; otherwise the message is ignored.
                    if (mUpdateApk != null && mUpdateApk.exists()) {
                        install(mMainActivity, mUpdateApk);
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "J2N_INSTALL_APP|err:" + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        });

        // for h5LoadingView
        JsEventHelper.regJ2NMsg(JsEvent.H5_LOADING_VIEW_STATUS, new INativePlayer.INativeInterface() {
            @Override
            public void callback(String s) {
                // The reply is built and sent on the UI thread, with the three status values as
                // they stand at that moment.
                MainActivity.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("needReload",h5NeedReload);
                            obj.put("isHotfixEnd",h5IsHotfixEnd);
                            obj.put("reload_version",h5ReloadVersion);
                            JsEventHelper.sendN2JMsg(JsEvent.H5_LOADING_VIEW_STATUS,obj);
                        } catch (JSONException e) {
                            JsEventHelper.sendErrorMsg(JsEvent.H5_LOADING_VIEW_STATUS,"热更登陆页面数据解析失败");
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends canUpdate, true when this build's key is in the app version JSON, and getErr, true
     * only when the check threw.
     */
    private static void n2jCheckUpdateApp(boolean canUpdate, boolean getErr) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("canUpdate", canUpdate);
            obj.put("getErr", getErr);
            Log.i(TAG, "n2jCheckUpdateApp:" + obj.toString());
            MainActivity.sendN2JMsg(JsEvent.N2J_CHECK_UPDATE_APP, obj.toString());
        } catch (Exception ex) {
            Log.i(TAG, "n2jCheckUpdateApp err:");
            ex.printStackTrace();
        }
    }

    /**
     * Sends whether the APK download succeeded, or whether an APK already on disk was reused.
     */
    private static void n2jDownloadApp(boolean success) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("success", success);
            Log.i(TAG, "n2jDownloadApp:" + obj.toString());
            MainActivity.sendN2JMsg(JsEvent.N2J_DOWNLOAD_APP, obj.toString());
        } catch (Exception ex) {
            Log.i(TAG, "n2jDownloadApp err:");
            ex.printStackTrace();
        }
    }
    /**
     * Fetches the app version JSON and looks up a key made of version name, version code, channel
     * id and sub-channel id; for example, 1.0, 3, A and B give 1.0_3_A_B, and the value found
     * there is the APK file name.
     */
    private static void checkAppUpdate() {
        if (checkAppUpdateFlag) return;
        checkAppUpdateFlag = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = AppConfig.BBG_HOTUPDATE_BASE_APP_VER_JSON;
                    Request request = new Request.Builder().get().url(url).build();
                    final Call call = new OkHttpClient().newCall(request);
                    Response response = call.execute();
                    if (response.isSuccessful()) {
                        // The flag is cleared before parsing, and every exit path clears it too,
                        // so JavaScript can ask again.
                        checkAppUpdateFlag = false;
                        String appInfo = response.body().string();
                        Log.d(TAG,"checkAppUpdate|info:" + appInfo);

                        String key = BbgUtils.getAppVersionName(mApplication) + "_" + BbgUtils.getAppVersionCode(mApplication) + "_" + AppConfig.BBG_CHANNEL_ID + "_" + AppConfig.BBG_SON_CHANNEL_ID;
                        JSONObject appVer = new JSONObject(appInfo);
                        // Having the key means this exact build and channel has an update; a
                        // missing key reports canUpdate false without an error.
                        if (appVer.has(key)) {
                            updateApkName = appVer.getString(key);
                            n2jCheckUpdateApp(true, false);
                        } else {
                            n2jCheckUpdateApp(false, false);
                        }
                    } else {
                        checkAppUpdateFlag = false;
                        response.close();
                        Log.d(TAG,"checkAppUpdate|fail:");
                        n2jCheckUpdateApp(false, false);
                    }
                } catch (Exception e) {
                    checkAppUpdateFlag = false;
                    Log.d(TAG,"checkAppUpdate|err:" + e.getMessage());
                    e.printStackTrace();
                    n2jCheckUpdateApp(false, true);
                }
            }
        }).start();
    }

    private static boolean downloadAppFlag = false;
    private static File mUpdateApk = null;
    /**
     * Downloads the APK named by the last check, reusing a file already on disk, and reports the
     * outcome to JavaScript.
     */
    private static void downloadApp() {
        if (downloadAppFlag) return;
        downloadAppFlag = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File updateApkFile = null;
                try {
                    if (AppConfig.BBG_HOTUPDATE_BASE_APP_ROOT == null) return;
                    // Without a prior successful check the name is null; the method then returns
                    // with no reply and with downloadAppFlag still set.
                    if (updateApkName == null) return;
                    if (updateApkName.isEmpty()) return;

                    String url = AppConfig.BBG_HOTUPDATE_BASE_APP_ROOT + updateApkName;
                    url = new URL(url).toString();

                    // The APK goes into the cache folder on Android 7.0 and later, and into the
                    // app's external files folder on older versions.
                    final File apk = getUpdateApk(updateApkName);
                    updateApkFile = apk;

                    // An APK already there is reported as downloaded without fetching it again.
                    if (apk.exists()) {
                        mUpdateApk = apk;
                        n2jDownloadApp(true);
                        return;
                    }

                    //传输前先清空一波
                    clearDir(apk.getParentFile());

                    PRDownloader.download(url,
                            apk.getParentFile().getPath(), apk.getName())
                            .build()
                            .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                                @Override
                                public void onStartOrResume() {
                                }
                            })
                            .setOnPauseListener(new OnPauseListener() {
                                @Override
                                public void onPause() {
                                }
                            })
                            .setOnCancelListener(new OnCancelListener() {
                                @Override
                                public void onCancel() {
                                }
                            })
                            .setOnProgressListener(new OnProgressListener() {
                                @Override
                                public void onProgress(Progress progress) {
                                }
                            })
                            .start(new OnDownloadListener() {
                                @Override
                                public void onDownloadComplete() {
                                    // On success downloadAppFlag stays true, so further download
                                    // requests are ignored; the saved file is installed through
                                    // J2N_INSTALL_APP.
                                    mUpdateApk = apk;
                                    n2jDownloadApp(true);
                                }

                                @Override
                                public void onError(com.downloader.Error error) {
                                    Log.d(TAG,"downloadApp|err:" + error.getServerErrorMessage());
                                    // A failed transfer clears the flag and empties the folder so
                                    // that a partial file is not reused as finished.
                                    downloadAppFlag = false;
                                    if (apk != null) {
                                        clearDir(apk.getParentFile());
                                    }
                                    n2jDownloadApp(false);
                                }
                            });
                } catch (Exception e) {
                    Log.d(TAG,"downloadApp|err:" + e.getMessage());
                    downloadAppFlag = false;
                    if (updateApkFile != null) {
                        clearDir(updateApkFile.getParentFile());
                    }
                    n2jDownloadApp(false);
                }
            }
        }).start();
    }

    /**
     * Opens the system installer with the APK MIME type. On Android 7.0 and later a file URI
     * cannot be shared with another app, so a content URI from FileProvider is used with a read
     * grant; its authority must match a provider declared for packageName plus .BBGFileprovider.
     */
    private static void install(Context context, File apk) {

        Intent install = new Intent(Intent.ACTION_VIEW);
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//如果在Android7.0以上,使用FileProvider获取Uri
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider
                    .getUriForFile(context
                            ,context.getApplicationInfo().packageName+".BBGFileprovider"
                            ,apk);
            install.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {//否则使用Uri.fromFile(file)方法获取Uri
            install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        }
        context.startActivity(install);
    }

    //tools

    private static String getCacheFileCrc(Context context, String name) {
        // Prefers the cached copy in the update folder and falls back to the bundled asset under
        // game/; an IOException gives null, and checkIndexFile then queues the file.
        File file = new File(mMainActivity.getCacheDir().getAbsolutePath() + "/" + getFileDirByUrl(AppConfig.EGRET_BASE_URL) + "/" + name);
        try {
            if (file.exists()) {
                return CrcTest.getFileCRC32(file.getAbsolutePath());
            } else {
                return CrcTest.getAssetsFileCRC32(context, "game/" + name);
            }
        } catch (IOException e) {
            return null;
        }
    }
    /**
     * Returns the cache folder named by getFileDirByUrl and creates it when missing; mkdir creates
     * only the last level and reports failure by return value, so null comes back only if an
     * exception is thrown.
     */
    private static File getHotUpdateDir() {
        File file = new File(mMainActivity.getCacheDir().getAbsolutePath() + "/" + getFileDirByUrl(AppConfig.EGRET_BASE_URL));
        try {
            if (!file.exists()) {
                file.mkdir();
            }
            return file;
        } catch (Exception ex) {
            Log.d(TAG, "getHotUpdateDir:" + ex.getMessage());
            return null;
        }
    }
    /**
     * The cached version file has the same name as the bundled version JSON, so getLocalVer can
     * compare the two.
     */
    private static File getCacheVerFile() {
        File dir = getHotUpdateDir();
        return new File(dir.getAbsolutePath() + "/" + AppConfig.BBG_HOTUPDATE_VER_JSON);
    }

    /**
     * Removes the base package entries from the cache folder: the js and subpack0 folders are
     * emptied but kept, and the version file, manifest.json and index.html are deleted.
     */
    private static void clearBasepackageFiles() {
        File dir = getHotUpdateDir();
        File jsDir = new File(dir, "js");
        File subpackDir = new File(dir, "subpack0");
        File verFile = getCacheVerFile();
        File manifestFile = new File(dir, "manifest.json");
        File indexFile = new File(dir, "index.html");
        File[] lst = {jsDir, subpackDir, verFile, manifestFile, indexFile};
        for (File f : lst) {
            if (f.exists()) {
                if (f.isDirectory()) {
                    clearDir(f);
                }
                if (f.isFile()) {
                    delFile(f);
                }
            }
        }
    }

    /**
     * For version 12 this returns cacheDir/bbgDownload/v12.zip, creating bbgDownload if needed.
     */
    private static File getUpdateZip(String ver) {
        File dir = new File(mMainActivity.getCacheDir().getAbsolutePath() + "/bbgDownload/");
        try {
            if (!dir.exists()) {
                dir.mkdir();
            }
        } catch (Exception ex) {
            Log.d(TAG, "getUpdateZip err:" + ex.getMessage());
        }
        return new File(mMainActivity.getCacheDir().getAbsolutePath() + "/bbgDownload/v" + ver + ".zip");
    }

    /**
     * Chooses the APK folder by API level, so that install can use a FileProvider URI for the
     * cache path on Android 7.0 and later, and a plain file URI on external storage below that.
     */
    private static File getUpdateApk(String apkName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File dir = new File(mMainActivity.getCacheDir().getAbsolutePath() + "/bbgDownload/");
            try {
                if (!dir.exists()) {
                    dir.mkdir();
                }
            } catch (Exception ex) {
                Log.d(TAG, "getUpdateApp err:" + ex.getMessage());
            }
            return new File(mMainActivity.getCacheDir().getAbsolutePath() + "/bbgDownload/" + apkName);
        } else {
            File dir = new File(mMainActivity.getExternalFilesDir("").getAbsolutePath() + "/bbgDownload/");
            try {
                if (!dir.exists()) {
                    dir.mkdir();
                }
            } catch (Exception ex) {
                Log.d(TAG, "bbgAdApk err:" + ex.getMessage());
            }
            return new File(mMainActivity.getExternalFilesDir("").getAbsolutePath() + "/bbgDownload/" +  apkName);
        }
    }

    /**
     * Same layout as getUpdateApk, but in a bbgAdApk folder.
     */
    private static File getAdApk(String apkName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File dir = new File(mMainActivity.getCacheDir().getAbsolutePath() + "/bbgAdApk/");
            try {
                if (!dir.exists()) {
                    dir.mkdir();
                }
            } catch (Exception ex) {
                Log.d(TAG, "bbgAdApk err:" + ex.getMessage());
            }
            return new File(mMainActivity.getCacheDir().getAbsolutePath() + "/bbgAdApk/" + apkName);
        } else {
            File dir = new File(mMainActivity.getExternalFilesDir("").getAbsolutePath() + "/bbgAdApk/");
            try {
                if (!dir.exists()) {
                    dir.mkdir();
                }
            } catch (Exception ex) {
                Log.d(TAG, "bbgAdApk err:" + ex.getMessage());
            }
            return new File(mMainActivity.getExternalFilesDir("").getAbsolutePath() + "/bbgAdApk/" +  apkName);
        }
    }

    /**
     * For patch v11_v12 this returns cacheDir/bbgDownload/v11_v12.zip, in the folder shared with
     * the full package.
     */
    private static File getPatchZip(String name) {
        File dir = new File(mMainActivity.getCacheDir().getAbsolutePath() + "/bbgDownload/");
        try {
            if (!dir.exists()) {
                dir.mkdir();
            }
        } catch (Exception ex) {
            Log.d(TAG, "getUpdateZip err:" + ex.getMessage());
        }
        return new File(mMainActivity.getCacheDir().getAbsolutePath() + "/bbgDownload/" + name + ".zip");
    }

    /**
     * Logs every path under the cache folder, recursively, with the tip as a label.
     */
    private static void printCache(String tip) {
        File cache = new File(mMainActivity.getCacheDir().getAbsolutePath());
        Log.d(TAG, "printCache|" + tip + "|" +cache.getAbsolutePath());
        printDir(cache);
    }

    /**
     * Folders are logged and then walked; listFiles returns null for plain files, so the recursive
     * call on them lists nothing, and every exception is ignored.
     */
    private static void printDir(File dir) {

        try {
            File[] lst = dir.listFiles();
            if (lst != null) {
                for (File f : lst) {
                    if (f.isDirectory()) {
                        Log.d(TAG, "    |" + f.getAbsolutePath());
                        printDir(f);
                    } else {
                        if (f.exists()) {
                            Log.d(TAG, "    |" + f.getAbsoluteFile());
                            printDir(f);
                        }
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Joins the lines without separators, which keeps JSON valid. An IOException leaves an empty
     * or partial string, which the JSON parser then rejects.
     */
    private static String readAssetFile(Context context, String path) {
        StringBuilder str = new StringBuilder();
        AssetManager am = context.getAssets();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(am.open(path),"utf-8"))) {
            String tmpStr = "";
            while ((tmpStr = reader.readLine()) != null) {
                str.append(tmpStr);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str.toString();
    }

    /**
     * A missing file throws FileNotFoundException, which is an IOException, so the method returns
     * an empty string; checkOtherFile depends on this for its fallback.
     */
    private static String readFile(String filePath) {
        StringBuilder str = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath),"utf-8"))) {
            String tmpStr = "";
            while ((tmpStr = reader.readLine()) != null) {
                str.append(tmpStr);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str.toString();
    }

    /**
     * Deletes only plain files; folders are left to clearDir.
     */
    private static void delFile(File f) {
        if (f.exists() && f.isDirectory() == false) {
            try {
                f.delete();
            } catch (Exception ex) {
                Log.d(TAG, "delFile: " + ex.getMessage());
            }
        }
    }

    /**
     * Deletes everything under the folder, depth first, but keeps the folder itself; a folder that
     * does not exist is left alone.
     */
    private static void clearDir(File dir) {
        if (dir.exists() == false) {
            return;
        }

        File[] lst = dir.listFiles();
        if (lst != null) {
            for (File f : lst) {
                if (f.isDirectory()) {
                    clearDir(f);
                    try {
                        f.delete();
                    } catch (Exception ex) {
                    }
                } else {
                    if (f.exists()) {
                        // Calling clearDir on a plain file lists nothing, so only the delete that
                        // follows does anything.
                        clearDir(f);
                        try {
                            f.delete();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
    }

    // 将url的目录部分转换为本地缓存目录名
    private static String getFileDirByUrl(String url) {
        int index = url.lastIndexOf('/');
        String str = url.substring(0, index + 1);
        str = str.replaceFirst("://", "/");
        str = str.replace(":", "#0A");
        return str;
    }
}
