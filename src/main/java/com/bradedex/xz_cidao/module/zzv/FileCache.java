package com.bradedex.xz_cidao.module.zzv;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The video and image cache. A URL is downloaded to "<file>.download" (its total size kept in
 * "<file>.download.size") and renamed to "<file>.zz" when complete; the bound screen is told the
 * progress in percent. A cached URL is read from its file, any other from the network.
 */
public class FileCache {
    private final FileLocator locator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CacheHost host;

    public FileCache(FileLocator locator) {
        this.locator = locator;
    }

    public void bindHost(CacheHost host) {
        this.host = host;
    }

    /** The file URL of the completed cache file, else the URL itself. */
    public String getCachedUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        File done = archive(url);
        return done.exists() ? Uri.fromFile(done).toString() : url;
    }

    /** Binds the screen and downloads the URL in the background unless it is cached already. */
    public void startDownload(CacheHost host, String url) {
        bindHost(host);
        if (TextUtils.isEmpty(url) || archive(url).exists()) {
            return;
        }
        new Thread(() -> download(url)).start();
    }

    private File archive(String url) {
        File f = locator.locate(url);
        return new File(f.getParentFile(), f.getName() + ".zz");
    }

    private void download(String url) {
        File f = locator.locate(url);
        File part = new File(f.getParentFile(), f.getName() + ".download");
        File size = new File(f.getParentFile(), f.getName() + ".download.size");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return;
            }
            long total = conn.getContentLengthLong();
            try (OutputStream out = new FileOutputStream(size)) {
                out.write(String.valueOf(total).getBytes());
            }
            long done = 0;
            int last = -1;
            byte[] buf = new byte[16384];
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    done += n;
                    int percent = total > 0 ? (int) (done * 100 / total) : 0;
                    if (percent != last) {
                        last = percent;
                        report(part, url, percent);
                    }
                }
            }
            if (part.renameTo(archive(url))) {
                size.delete();
                report(archive(url), url, 100);
            }
        } catch (Exception e) {
            part.delete();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void report(File file, String url, int percent) {
        handler.post(() -> {
            if (host != null) {
                host.onCacheProgress(file, url, percent);
            }
        });
    }
}
