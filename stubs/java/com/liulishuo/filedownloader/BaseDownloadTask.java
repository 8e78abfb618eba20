// Stands in for FileDownloader's BaseDownloadTask (com.liulishuo.filedownloader): one URL to download to a path.
package com.liulishuo.filedownloader;

public class BaseDownloadTask {

    final String url;
    String path;
    volatile boolean paused;

    BaseDownloadTask(String url) {
        this.url = url;
    }

    public BaseDownloadTask setPath(String path) {
        this.path = path;
        return this;
    }
}
