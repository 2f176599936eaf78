/*
 * Stand-in for PRDownloader, a file download library that no registry here serves (see README): a
 * small working replacement that downloads for real through OkHttp. Only the members that the app
 * calls. Listeners are called on the main thread.
 */
package com.downloader.request;

public class DownloadRequestBuilder {
    private final String url;
    private final String dirPath;
    private final String fileName;

    public DownloadRequestBuilder(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest build() {
        return new DownloadRequest(url, dirPath, fileName);
    }
}
