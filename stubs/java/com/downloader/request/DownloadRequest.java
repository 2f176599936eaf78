/*
 * Stand-in for PRDownloader, a file download library that no registry here serves (see README): a
 * small working replacement that downloads for real through OkHttp. Only the members that the app
 * calls. Listeners are called on the main thread.
 */
package com.downloader.request;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadRequest {
    private static final AtomicInteger nextId = new AtomicInteger();
    private static final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();

    private final String url;
    private final File file;
    private int connectTimeoutSeconds = 20;
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnProgressListener onProgressListener;
    private OnCancelListener onCancelListener;
    private volatile Status status = Status.QUEUED;
    private volatile Call call;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.file = new File(dirPath, fileName);
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    /** Downloads are never paused here, so this listener is never called. */
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    /** In seconds. */
    public DownloadRequest setConnectTimeout(int connectTimeout) {
        connectTimeoutSeconds = connectTimeout;
        return this;
    }

    public int start(OnDownloadListener listener) {
        // Ids come from a running counter in this stub, whereas PRDownloader derives the id from
        // url, folder and file name, so starting the same download twice gives two different ids
        // here.
        int id = nextId.incrementAndGet();
        requests.put(id, this);
        new Thread(() -> run(listener), "PRDownloader-" + id).start();
        return id;
    }

    public static Status getStatus(int id) {
        DownloadRequest request = requests.get(id);
        return request == null ? Status.UNKNOWN : request.status;
    }

    public static void cancelAll() {
        for (DownloadRequest request : requests.values()) {
            request.cancel();
        }
    }

    private synchronized void cancel() {
        if (status != Status.QUEUED && status != Status.RUNNING) return;
        status = Status.CANCELLED;
        if (call != null) call.cancel();
        if (onCancelListener != null) PRDownloader.deliver(onCancelListener::onCancel);
    }

    private void run(OnDownloadListener listener) {
        synchronized (this) {
            if (status == Status.CANCELLED) return;
            status = Status.RUNNING;
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS).build();
            call = client.newCall(new Request.Builder().get().url(url).build());
        }
        if (onStartOrResumeListener != null) PRDownloader.deliver(onStartOrResumeListener::onStartOrResume);
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                fail(listener, response.code() + " " + response.message());
                return;
            }
            ResponseBody body = response.body();
            long total = body.contentLength();
            file.getParentFile().mkdirs();
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                long current = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    current += n;
                    if (onProgressListener != null) {
                        Progress progress = new Progress(current, total);
                        PRDownloader.deliver(() -> onProgressListener.onProgress(progress));
                    }
                }
            }
            synchronized (this) {
                if (status != Status.RUNNING) return;
                status = Status.COMPLETED;
            }
            PRDownloader.deliver(listener::onDownloadComplete);
        } catch (IOException e) {
            fail(listener, e.getMessage());
        }
    }

    private void fail(OnDownloadListener listener, String message) {
        synchronized (this) {
            if (status != Status.RUNNING) return;
            status = Status.FAILED;
        }
        file.delete();
        PRDownloader.deliver(() -> listener.onError(new Error(message)));
    }
}
