// Stands in for FileDownloader's FileDownloadQueueSet (com.liulishuo.filedownloader): downloads its tasks one after
// the other over HTTP on a background thread, retrying each as often as set, and reports to the listener on the
// main thread.
package com.liulishuo.filedownloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FileDownloadQueueSet {

    private final FileDownloadListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BaseDownloadTask> tasks = new ArrayList<>();
    private boolean progressCallbacks = true;
    private int autoRetryTimes;

    public FileDownloadQueueSet(FileDownloadListener listener) {
        this.listener = listener;
    }

    public FileDownloadQueueSet disableCallbackProgressTimes() {
        progressCallbacks = false;
        return this;
    }

    public FileDownloadQueueSet setAutoRetryTimes(int autoRetryTimes) {
        this.autoRetryTimes = autoRetryTimes;
        return this;
    }

    public FileDownloadQueueSet downloadSequentially(List<BaseDownloadTask> tasks) {
        this.tasks.clear();
        this.tasks.addAll(tasks);
        return this;
    }

    public void start() {
        final List<BaseDownloadTask> queue = new ArrayList<>(tasks);
        Thread thread = new Thread(() -> {
            for (BaseDownloadTask task : queue) {
                run(task);
            }
        }, "FileDownloadQueueSet");
        thread.setDaemon(true);
        thread.start();
    }

    private void run(final BaseDownloadTask task) {
        FileDownloader.getImpl().running.add(task);
        // Pending is always given 0 and 0 bytes here, and warn is never called, whereas the
        // library reports real sizes and warns about a task that is already running.
        mainHandler.post(() -> listener.pending(task, 0, 0));
        Throwable failure = null;
        for (int attempt = 0; attempt <= autoRetryTimes && !task.paused; attempt++) {
            try {
                download(task);
                failure = null;
                break;
            } catch (IOException e) {
                failure = e;
            }
        }
        FileDownloader.getImpl().running.remove(task);
        final Throwable error = failure;
        if (task.paused) {
            // Paused is given 0 and 0 here, where the library passes the bytes so far; a later
            // start fetches the file again from its first byte instead of resuming.
            mainHandler.post(() -> listener.paused(task, 0, 0));
        } else if (error != null) {
            mainHandler.post(() -> listener.error(task, error));
        } else {
            mainHandler.post(() -> listener.completed(task));
        }
    }

    private void download(final BaseDownloadTask task) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(task.url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            if (connection.getResponseCode() / 100 != 2) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + task.url);
            }
            final int total = connection.getContentLength();
            File target = new File(task.path);
            File temp = new File(task.path + ".temp");
            if (target.getParentFile() != null) target.getParentFile().mkdirs();
            int soFar = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (task.paused) return;
                    out.write(buffer, 0, n);
                    soFar += n;
                    if (progressCallbacks) {
                        final int done = soFar;
                        mainHandler.post(() -> listener.progress(task, done, total));
                    }
                }
            }
            if (!temp.renameTo(target)) {
                throw new IOException("cannot move " + temp + " to " + target);
            }
        } finally {
            connection.disconnect();
        }
    }
}
