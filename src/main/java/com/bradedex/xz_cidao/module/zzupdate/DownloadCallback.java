package com.bradedex.xz_cidao.module.zzupdate;

import java.io.File;

/**
 * What DownloadService.downloadFile reports: progress in percent, then the finished file or a
 * failure.
 */
public interface DownloadCallback {
    void onDownloadComplete(File downloadedFile);

    void onProgress(int percent);

    void onDownloadFailed();
}
