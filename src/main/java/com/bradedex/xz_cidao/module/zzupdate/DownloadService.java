/*
 * Downloads an APK named by intent extras into the app's download directory, with resume support,
 * and shows progress and the result in a notification. onHandleIntent reads the URL, notification
 * id and title, records the id in the static runningId, builds the notification, then calls
 * downloadFile with the shared downloadCallback. downloadFile writes into a ".temp" file using an
 * HTTP Range request, renames it when the stream ends, and drives the callback. The callback
 * reuses the builder and notificationManager that onHandleIntent created. On completion it checks
 * the file and its signature before offering and launching the installer. On failure it shows a
 * retry action that restarts this service with the same extras.
 */
package com.bradedex.xz_cidao.module.zzupdate;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.HttpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class DownloadService extends IntentService {

    /**
     * Static so isRunning can be asked from outside the service; it holds the working notification
     * id during a download and is set to 0 after it or in onDestroy.
     */
    private static int runningId = -1; // 正在工作状态
    private String downloadUrl;
    private String notificationTitle;
    private String apkFileName; // 下载的apk 文件名
    private File downloadDir = null; // 下载的目录
    private int notificationId = 1;
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;

    /**
     * Called from downloadFile on the IntentService worker thread; each update reposts the same
     * notificationId, so one notification changes in place.
     */
    private DownloadCallback downloadCallback = new DownloadCallback() {
        @Override
        public void onDownloadComplete(File downloadedFile) {
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            // Both checks must pass before an install action is offered; either failure only
            // changes the notification text.
            if (ApkInstallUtils.isFileValid(downloadedFile)) {
                // 签名验证
                if (ApkInstallUtils.checkSignature(getApplicationContext(), downloadedFile.getPath())) {
                    Intent installIntent = new Intent(android.content.Intent.ACTION_VIEW);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), AppUtils.getFileProviderAuthority(), downloadedFile);
                        installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    } else {
                        installIntent.setDataAndType(Uri.fromFile(downloadedFile), "application/vnd.android.package-archive");
                    }
                    PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, installIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.setProgress(0, 0, false);
                    builder.setContentIntent(pendingIntent);
                    builder.setContentText("下载完成 , 点击安装");
                    notificationManager.notify(notificationId, builder.build());
                    // Besides the tap-to-install notification, the installer is also started
                    // directly.
                    ApkInstallUtils.installApk(getApplicationContext(), downloadedFile, true);
                } else {
                    builder.setContentText("安装包签名认证失败");
                    notificationManager.notify(notificationId, builder.build());
                }

            } else {
                builder.setContentText("安装包下载失败");
                notificationManager.notify(notificationId, builder.build());
            }
        }

        @Override
        public void onProgress(int percent) {
            // Max is fixed at 100, so percent is drawn directly as 0–100.
            builder.setProgress(100, percent, false);
            builder.setOngoing(true);
            notificationManager.notify(notificationId, builder.build());
        }

        @Override
        public void onDownloadFailed() {
            builder.setOngoing(false);
            builder.setContentText("安装包下载失败，点击重试");
            // Carries the same three extras that onHandleIntent reads, so tapping restarts the
            // download for the same URL and notification id.
            Intent downloadAgainIntent = new Intent(getApplicationContext(), DownloadService.class);
            downloadAgainIntent.putExtra("tag_notification_title", notificationTitle);
            downloadAgainIntent.putExtra("tag_download_url", downloadUrl);
            downloadAgainIntent.putExtra("tag_notification_id", notificationId);
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, downloadAgainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(pendingIntent);
            notificationManager.notify(notificationId, builder.build());
        }
    };

    public DownloadService() {
        super("DownloadService");
    }

    public static boolean isRunning(int notificationId) {
        // An id of 0 never counts as running, because 0 is the idle value written after each
        // download.
        return runningId != 0 && runningId == notificationId;
    }

    /**
     * With enableResume false, any existing target and ".temp" file are deleted first; with true,
     * the ".temp" length becomes the resume offset.
     */
    public void downloadFile(String url, File descFile, DownloadCallback fileDownloadCallback, boolean enableResume) {
        long localSize = 0L;
        // tmpFile 临时下载文件
        File tmpFile = new File(descFile.getAbsoluteFile() + ".temp");
        // localSize 临时文件大小，得到断点的位置
        if (!enableResume && descFile.exists() && descFile.isFile()) {
            descFile.delete();
        }
        if (!enableResume && tmpFile.exists() && tmpFile.isFile()) {
            tmpFile.delete();
        }
        if (enableResume && tmpFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(tmpFile);
                // available() is taken as the bytes already saved in the temp file.
                localSize = fis.available();
            } catch (IOException e) {
                e.printStackTrace();
                localSize = 0;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        long range = localSize;
        HttpURLConnection conn = null;
        FileOutputStream out = null;
        InputStream in = null;
        try {
            String downloadFileName = tmpFile.getAbsolutePath();
            conn = HttpUtils.openConnection(url);
            // Requests only the missing tail, for example "bytes=3000000-" when 3,000,000 bytes
            // are already on disk.
            conn.setRequestProperty("Range", "bytes=" + range + "-");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // 获取的内容总长度是未下载的内容长度，必须加上已下载的部分长度
            long contentLength = conn.getContentLength();
            int responseCode = conn.getResponseCode();
            // A plain 200 ignored the Range header and sends the whole file, which then replaces
            // the partial data.
            if (responseCode == 200) {
                range = 0;
            }
            // For a 206 with range 3,000,000 and contentLength 2,000,000, totalLength is
            // 5,000,000; after a 200, range is 0 and totalLength equals contentLength.
            long totalLength = range + contentLength;
            // Appends only when resuming; a 200 response set range to 0, so the temp file is
            // truncated and rewritten.
            out = new FileOutputStream(downloadFileName, range > 0);
            if (responseCode == 200 || responseCode == 206) {
                in = conn.getInputStream();
                byte[] buffer = new byte[8192];
                int len = -1;
                int lastPercent = 0;
                while ((len = in.read(buffer)) != -1) {
                    // When canDownload is false the download stops early and the partial
                    // ".temp" file is kept so a later attempt can resume from it.
                    if (!ApkInstallUtils.canDownload(getApplicationContext())) {
                        if (fileDownloadCallback != null) {
                            fileDownloadCallback.onDownloadFailed();
                        }
                        return;
                    }
                    out.write(buffer, 0, len);
                    range += len;
                    if (fileDownloadCallback != null) {
                        // A report is sent whenever percent is at least lastPercent, which rises
                        // by one per report. For example, when resuming at 60%, every chunk is
                        // reported until lastPercent catches up, and after that roughly one report
                        // per percent.
                        int percent = (int) ((range * 100) / totalLength);
                        if (percent >= lastPercent) {
                            ++lastPercent;
                            fileDownloadCallback.onProgress(percent);
                        }
                    }
                }
                // The rename result is not checked; onDownloadComplete gets descFile either way
                // and validates it there.
                tmpFile.renameTo(descFile);
                if (fileDownloadCallback != null) {
                    fileDownloadCallback.onDownloadComplete(descFile);
                }
            } else {
                // 安装包下载失败
                if (fileDownloadCallback != null) {
                    fileDownloadCallback.onDownloadFailed();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (fileDownloadCallback != null) {
                fileDownloadCallback.onDownloadFailed();
            }
        } finally {
            try {
                // Each close is attempted in order, but an IOException from out.close skips
                // closing in and disconnecting conn.
                if (null != out) {
                    out.close();
                }
                if (null != in) {
                    in.close();
                }
                if (null != conn) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        runningId = 0;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a URL nothing runs and runningId is not touched.
        if (intent == null || TextUtils.isEmpty(intent.getStringExtra("tag_download_url"))) {
            return;
        }
        downloadUrl = intent.getStringExtra("tag_download_url");
        notificationId = intent.getIntExtra("tag_notification_id", 1);
        notificationTitle = intent.getStringExtra("tag_notification_title");
        // Set before the download so isRunning(notificationId) is true for its whole length.
        runningId = notificationId;

        String sourceFileName = ApkInstallUtils.getFileNameFromUrl(downloadUrl);
        apkFileName = ApkInstallUtils.getApkBaseName(sourceFileName) + ".apk";
        downloadDir = new File(ApkInstallUtils.getDownloadDirPath());
        // If the directory does not exist, nothing is downloaded and runningId keeps this id until
        // onDestroy resets it.
        if (downloadDir.exists()) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String notificationLabel = String.format("下载 %s", notificationTitle);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android O and later require a channel before a notification can be posted;
                // IMPORTANCE_LOW keeps progress updates silent.
                NotificationChannel notificationChannel = new NotificationChannel("zuizui_download_notification", "apk_download", NotificationManager.IMPORTANCE_LOW);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                        android.app.PendingIntent.FLAG_CANCEL_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
                notificationManager.createNotificationChannel(notificationChannel);
                builder = new NotificationCompat.Builder(this, "zuizui_download_notification")
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(notificationLabel)
                        .setContentText("正在下载")
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);
            } else {
                builder = new NotificationCompat.Builder(this);
                builder.setSmallIcon(android.R.drawable.stat_sys_download);
                builder.setContentTitle(notificationLabel);
                builder.setContentText("正在下载");
            }
            File localFile = new File(downloadDir.getPath() + File.separator + apkFileName);
            // Resume is always enabled here, so a ".temp" left by an earlier stopped or failed
            // attempt is continued.
            downloadFile(downloadUrl, localFile, downloadCallback, true);
            // Reset after downloadFile returns, whether it succeeded or failed.
            runningId = 0;
        }
    }

}
