/*
 * Stand-in for PRDownloader, a file download library that no registry here serves (see README): a
 * small working replacement that downloads for real through OkHttp. Only the members that the app
 * calls. Listeners are called on the main thread.
 */
package com.downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
