/*
 * Maps video URLs onto one of two download hosts, called lines, and remembers which line the user
 * picked. The lines sit in an immutable map ordered by id, and the chosen id is stored through
 * AppPreferences. resolveDownloadUrl rewrites a URL to the current line's host without notifying
 * anyone. showLineDialog lists the lines, or shows a notice when the video is already cached. When
 * a line is picked, the URL is rewritten, a UrlChangedEvent is posted and the id is saved.
 * indexOfLine tells which line a URL is on by comparing only its scheme and authority.
 */
package com.bradedex.xz_cidao.module;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import analytics.CacheHolder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.tool.AppPreferences;

import de.greenrobot.event.EventBus;

import events.AppEvents;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DownloadLineChooser {
    private static final String PRIMARY_HOST = "http://download.example";
    private static final String QCLOUD_HOST = "http://mirror.example";
    public static final int LINE_UNSET = -1;
    public static final int LINE_FIRST = 0;
    public static final int LINE_SECOND = 1;
    /**
     * TreeMap keeps ascending id order, so getLineList, and with it the dialog, lists LINE_FIRST
     * before LINE_SECOND.
     */
    private static Map<Integer, DownloadLine> lineMap;

    static {
        Map<Integer,DownloadLine> lines = new TreeMap<>();
        lines.put(LINE_FIRST, new DownloadLine(LINE_FIRST, "高速线路1", PRIMARY_HOST));
        lines.put(LINE_SECOND, new DownloadLine(LINE_SECOND, "高速线路2", QCLOUD_HOST));
        lineMap = Collections.unmodifiableMap(lines);
    }

    /**
     * An empty URL counts as not cached; otherwise the video is cached only when CacheHolder
     * returns an archive file that exists on disk.
     */
    private static boolean isCached(String videoUrl) {
        if(TextUtils.isEmpty(videoUrl)) {
            return false;
        }

        CacheHolder.getCache();
        File file = CacheHolder.getArchiveFile(videoUrl);
        return file!=null && file.exists();
    }

    /**
     * Returns the URL unchanged when the line id is unknown or the URL is already on that line's
     * host. Otherwise it returns the host-swapped URL and, if that is non-empty, saves the line id
     * and optionally posts it.
     */
    private static String switchHost(String videoUrl, int lineId, boolean postAfterSwitch) {
        if(TextUtils.isEmpty(videoUrl)) {
            return "";
        }

        if(isValidLine(lineId)) {
            DownloadLine downloadLine = lineMap.get(lineId);
            // indexOfLine gives -1 for a URL on neither host, so such a URL is always rewritten to
            // the chosen line.
            if (indexOfLine(getBaseUrl(videoUrl)) == downloadLine.id) {
                return videoUrl;
            } else {
                String newUrl = replaceHost(videoUrl, downloadLine.host);
                // An empty rewrite result posts nothing and leaves the stored line id as it was.
                if (!TextUtils.isEmpty(newUrl)) {
                    if(postAfterSwitch) {
                        EventBus.getDefault().post(new AppEvents.UrlChangedEvent(newUrl));
                    }
                    AppPreferences.setVideoHostId(lineId);
                }
                return newUrl;
            }
        }else {
            return videoUrl;
        }
    }

    private static List<Integer> getLineKeys() {
        List<Integer> ids = new ArrayList<>();
        for (Integer key: lineMap.keySet()) {
            ids.add(key);
        }
        return ids;
    }

    private static List<DownloadLine> getLineList() {
        List<DownloadLine> lines = new ArrayList<>();
        for (DownloadLine line: lineMap.values()) {
            lines.add(line);
        }
        return lines;
    }

    private static String stripTrailingSlash(String path) {
        if(TextUtils.isEmpty(path)) {
            return "";
        }else {
            if(path.lastIndexOf("/") == (path.length() -1)) {
                return path.substring(0, path.lastIndexOf("/"));
            } else {
                return path;
            }
        }
    }

    /**
     * Keeps only scheme, "://" and authority (host plus any port), dropping path and query; a
     * malformed URL is returned whole, so callers still get a non-empty string.
     */
    private static String getBaseUrl(String url) {
        try {
            URL location = new URL(url);
            return String.format("%s://%s", location.getProtocol(), location.getAuthority());
        }catch (MalformedURLException e) {
            e.printStackTrace();
            return url;
        }
    }

    /**
     * Both sides go through getBaseUrl, so only scheme and authority decide the match, never the
     * path.
     */
    public static int indexOfLine(String url) {
        String baseUrl = getBaseUrl(url);
        // Exact match with a line's host as the host setting gives it. https, another host or a
        // malformed URL all give -1.
        if (baseUrl.equals(getBaseUrl(AppPreferences.toHostUrl(PRIMARY_HOST)))) return 0;
        if (baseUrl.equals(getBaseUrl(AppPreferences.toHostUrl(QCLOUD_HOST)))) return 1;
        return -1;
    }

    /**
     * Builds names in the same order as lines, so an item position in the dialog is also an index
     * into that list; the current line gets a suffix.
     */
    private static String[] getLineNames(List<DownloadLine> lines) {
        int selectedId = getCurrentLine();
        String[] lineArr = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            lineArr[i] = lines.get(i).name;
            if(selectedId == lines.get(i).id) {
                lineArr[i] = lineArr[i] + " -（当前正在使用）";
            }
        }
        return lineArr;
    }

    public static DownloadLine getLine(int lineId) {
        return lineMap.get(lineId);
    }

    private static String getUrlPath(String url) {
        if(TextUtils.isEmpty(url)) {
            return "";
        }
        try {
            URL location = new URL(url);
            return location.getPath();
        }catch (MalformedURLException e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * 从偏好设置中取出当前选择线路
     */
    public static int getCurrentLine() {
        int lineId = AppPreferences.getVideoHostId();
        // A stored id that is not a key, such as LINE_UNSET (-1), falls back to LINE_FIRST.
        return lineMap.containsKey(lineId) ? lineId : LINE_FIRST;
    }

    /**
     * 获取下载地址
     */
    public static String resolveDownloadUrl(String videoUrl) {
        // Rewrites without posting an event; if the rewrite comes back empty, the caller gets the
        // original URL.
        String newUrl = switchHost(videoUrl, getCurrentLine(), false);
        return !TextUtils.isEmpty(newUrl) ? newUrl : videoUrl;
    }

    private static boolean isValidLine(int lineId) {
        return lineMap.containsKey(lineId);
    }

    /**
     * Stores the id only when it names an existing line and reports whether it did.
     */
    private static boolean selectLine(int lineId) {
        if(isValidLine(lineId)) {
            AppPreferences.setVideoHostId(lineId);
            return true;
        }else {
            return false;
        }
    }

    /**
     * The old base is swapped for the base of the host as toHostUrl gives it. String.replace swaps
     * every occurrence of the base text, not only the leading one.
     */
    private static String replaceHost(String url, String host) {
        String baseUrl = getBaseUrl(url);
        if(TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(host)) {
            return "";
        }
        return url.replace(baseUrl, getBaseUrl(AppPreferences.toHostUrl(host)));
    }

    /**
     * 显示选择线路对话框
     */
    public static void showLineDialog(final Context context, final String videoUrl) {
        // A cached video gets the notice dialog instead of the line list.
        if(isCached(videoUrl)) {
            showLocalDialog(context);
        }else {
            final List<DownloadLine> lines = getLineList();
            String[] lineArr = getLineNames(lines);
            new MaterialDialog.Builder(context)
                    .title("选择视频下载线路")
                    .items(lineArr)
                    .cancelable(true)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                            int lineId = lines.get(which).id;
                            // Re-checked when the item is tapped. An empty or by-then cached URL
                            // only stores the chosen line, with no URL rewrite and no event.
                            if (!TextUtils.isEmpty(videoUrl) && !isCached(videoUrl)) {
                                DownloadLineChooser.switchHost(videoUrl, lineId, true);
                            } else {
                                DownloadLineChooser.selectLine(lineId);
                            }
                        }
                    })
                    .show();
        }
    }

    public static void showLocalDialog(Context context) {
        new MaterialDialog.Builder(context)
                .title("本地线路")
                .content("视频已经下载，可直接播放。")
                .cancelable(true)
                .positiveText("我知道了")
                .show();
    }
}
