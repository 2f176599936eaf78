/*
 * Downloads a group of files with PRDownloader and reports the group's outcome to one callback.
 * Callers run resetTasks, then addTask for each url and destination path, then startDownload with
 * the callback. Each finish or error leads to checkGroupCmp, which counts the ended items and
 * reports progress as item counts until all have ended. Then any error clears the flags and calls
 * onFail, keeping the tasks and their taskIds so startDownload can run again; otherwise resetTasks
 * runs and onSuccess is called.
 */
package com.drarotia.pricessdemo.hotupdate;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;
import com.downloader.request.DownloadRequest;

import java.io.File;
import java.util.HashMap;

public class PRDownloadHelper {
    String TAG = "PRDownloadHelper";
    /**
     * Keyed by url, so adding the same url twice keeps only the later destination. It stays null
     * until resetTasks runs, so resetTasks must come before the first addTask.
     */
    private HashMap<String, DownloadTaskItem> mDownloadTackMap;
    /**
     * Set by startDownload and read by checkGroupCmp; while it is null, an ended group reports
     * nothing.
     */
    private DownloadCallback downloadCallback = null;
    /**
     * Per-file state: taskId stays -1 until a request starts, over marks a finished download and
     * getErr a failed one, and checkGroupCmp counts an item as ended only when start is also true.
     */
    private class DownloadTaskItem{
        String  url;
        String  dist;
        int     taskId;
        boolean start;
        boolean over;
        boolean getErr;
        DownloadTaskItem(){
            taskId = -1;
            start = false;
            over = false;
            getErr = false;
        }
    }

    public interface DownloadCallback{
        public void onSuccess();
        public void onFail();
        public void onPrgress(Integer max, Integer prgress);
    }

    /**
     * Replaces the map rather than clearing it, and PRDownloader.cancelAll stops every request of
     * the library, not only this group's.
     */
    void resetTasks() {
        mDownloadTackMap = new HashMap<>();
        downloadCallback = null;
        PRDownloader.cancelAll();
    }

    void addTask(String url, String dist) {
        DownloadTaskItem item = new DownloadTaskItem();
        item.url = url;
        item.dist = dist;
        mDownloadTackMap.put(item.url, item);
    }

    void startDownload(DownloadCallback cb) {
        // An empty group succeeds at once, and cb is not stored, so no later progress reaches it.
        if (mDownloadTackMap.isEmpty()) {
            cb.onSuccess();
            return;
        }
        downloadCallback = cb;
        for (DownloadTaskItem item : mDownloadTackMap.values()) {
            try {
                // On a retry after onFail, taskIds are kept, so items whose earlier request
                // completed are not requested again; they count as ended.
                if( item.taskId != -1 && PRDownloader.getStatus(item.taskId) == Status.COMPLETED){
                    item.start = true;
                    item.over = true;
                    continue;
                }
                File file = new File(item.dist);
                // The destination path is split into a parent directory and a file name. A path
                // with no parent directory throws here, and the item ends as failed.
                DownloadRequest req = PRDownloader.download(item.url, file.getParentFile().getPath(), file.getName())
                        .build()
                        .setOnStartOrResumeListener(new OnStartOrResumeListener() {
                            @Override
                            public void onStartOrResume() {
                                item.start = true;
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
                        });
                req.setConnectTimeout(30);
                item.start = true;
                // The id returned by start is what the completed-status check above looks up on a
                // retry. The listeners update this same item object, which checkGroupCmp reaches
                // again through the map.
                item.taskId = req.start(new OnDownloadListener() {
                    @Override
                    public void onDownloadComplete() {
                        item.start = true;
                        item.over = true;
                        checkGroupCmp(item);
                    }

                    @Override
                    public void onError(com.downloader.Error error) {
                        item.start = true;
                        item.getErr = true;
                        checkGroupCmp(item);
                    }
                });
            }catch (Exception err){
                Log.d(TAG, "startDownload err url:" + item.url);
                err.printStackTrace();
                item.start = true;
                item.getErr = true;
                // reported on the main thread, as the download callbacks are
                new Handler(Looper.getMainLooper()).post(() -> checkGroupCmp(item));
            }
        }

    }


    /**
     * Runs after each item ends. Example with three items: one finished gives onPrgress(3, 1);
     * when two have finished and the third fails, all have ended with an error, so the flags are
     * reset and onFail is called.
     */
    private void checkGroupCmp( DownloadTaskItem item ){
        Log.d(TAG, "checkGroupCmp " + item.url + "|over:" + item.over + "|err:" + item.getErr);
        String url = item.url;
        // Items from a map that resetTasks has since replaced are ignored, unless the same url was
        // added to the new map.
        if( mDownloadTackMap.containsKey( url ) == false ){
            Log.d(TAG, "checkGroupCmp delay: " + url);
            return;
        }

        boolean isAllOver = true;
        boolean isGetFail = false;
        int overNum = 0;
        for( DownloadTaskItem task :
                mDownloadTackMap.values() ){
            // An item that has not started, or has started but neither finished nor failed, keeps
            // the group open.
            if( task.start ){
                if( task.over ){
                    overNum += 1;
                    continue;
                }
                if( task.getErr ){
                    overNum += 1;
                    isGetFail = true;
                    continue;
                }
            }
            isAllOver = false;
        }
        if( isAllOver ){
            if( isGetFail ){
                if( downloadCallback != null ){
                    PRDownloader.cancelAll();
                    for( DownloadTaskItem task:
                            mDownloadTackMap.values() ){
                        // Clearing the three flags makes every item count as pending again, while
                        // taskIds are kept for the completed-status check in startDownload.
                        task.getErr = false;
                        task.start = false;
                        task.over = false;
                    }
                    downloadCallback.onFail();
                }
            }else{
                // resetTasks() clears the field, so keep the callback locally
                DownloadCallback callback = downloadCallback;
                if( callback != null ){
                    resetTasks();
                    callback.onSuccess();
                }
            }
        }else {
            if( downloadCallback != null ){
                // Progress is counted in items, not bytes: max is the group size and the value is
                // the number of ended items, failed ones included.
                downloadCallback.onPrgress( mDownloadTackMap.size(), overNum );
            }
        }
    }

    public void downloadFile() {

    }

}
