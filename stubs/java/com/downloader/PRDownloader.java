/*
 * Stand-in for PRDownloader, a file download library that no registry here serves (see README): a
 * small working replacement that downloads for real through OkHttp. Only the members that the app
 * calls. Listeners are called on the main thread.
 */
package com.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.downloader.request.DownloadRequest;
import com.downloader.request.DownloadRequestBuilder;

public class PRDownloader {
    private static Handler mainHandler;

    public static void initialize(Context context) {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /** Runs a listener call on the main thread. */
    public static void deliver(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    public static Status getStatus(int downloadId) {
        return DownloadRequest.getStatus(downloadId);
    }

    public static void cancelAll() {
        DownloadRequest.cancelAll();
    }
}
