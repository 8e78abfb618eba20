// Stands in for FileDownloader (com.liulishuo.filedownloader): creates download tasks and pauses the running ones.
package com.liulishuo.filedownloader;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader {

    private static final FileDownloader INSTANCE = new FileDownloader();

    final Set<BaseDownloadTask> running = Collections.synchronizedSet(new HashSet<>());

    public static FileDownloader getImpl() {
        return INSTANCE;
    }

    /**
     * The task made here only takes a path; the library's task can also carry its own listener and
     * start itself.
     */
    public BaseDownloadTask create(String url) {
        return new BaseDownloadTask(url);
    }

    public void pauseAll() {
        synchronized (running) {
            for (BaseDownloadTask task : running) {
                task.paused = true;
            }
        }
    }
}
