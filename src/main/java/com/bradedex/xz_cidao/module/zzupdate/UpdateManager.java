/*
 * Fetches the server's update info off the main thread and acts on it in one of two modes.
 * checkUpdate only reports whether the server's version code is above the installed one, through
 * an UpdateCheckEvent on the EventBus. startUpdate instead starts DownloadService with the
 * resolved download URL and a notification title. Both run a new UpdateInfoTask: its background
 * step returns the parsed JSON or null, and its onPostExecute decides on the main thread what to
 * show.
 */
package com.bradedex.xz_cidao.module.zzupdate;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.social.Utils;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.HttpUtils;
import com.bradedex.xz_cidao.tool.ServerApi;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import de.greenrobot.event.EventBus;
import events.AppEvents;

/**
 * Reads the update info ({"version_code", "version_name", "download_url"}) from the server. A check
 * posts UpdateCheckEvent; an update downloads the newer APK through DownloadService.
 */
public class UpdateManager {
    private final Activity activity;
    /**
     * Read only in download mode, where it makes a failed check or an up-to-date app end in a
     * toast; a plain check never toasts.
     */
    private final boolean showResult;

    private UpdateManager(Activity activity, boolean showResult) {
        this.activity = activity;
        this.showResult = showResult;
    }

    /** With showResult the user is told when there is nothing to download. */
    public static UpdateManager create(Activity activity, boolean showResult) {
        return new UpdateManager(activity, showResult);
    }

    public void checkUpdate() {
        new UpdateInfoTask(false).execute();
    }

    public void startUpdate() {
        new UpdateInfoTask(true).execute();
    }

    private class UpdateInfoTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Chooses the branch in onPostExecute: false posts the check event, true starts the
         * download.
         */
        private final boolean download;

        UpdateInfoTask(boolean download) {
            this.download = download;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            // Declared outside the try so the finally block can disconnect it whether reading
            // succeeded or not.
            HttpURLConnection conn = null;
            try {
                conn = HttpUtils.openConnection(AppPreferences.toHostUrl(ServerApi.updateInfoUrl));
                conn.setConnectTimeout(ServerApi.connectTimeout);
                conn.setReadTimeout(ServerApi.connectTimeout);
                InputStream in = conn.getInputStream();
                String text = new String(Utils.readAll(in), "UTF-8");
                in.close();
                return new JSONObject(text);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(JSONObject info) {
            // A missing version_code reads as 0 and so never counts as newer; a server code of 12
            // against an installed 11 is a new version, 11 against 11 is not.
            boolean hasNewVersion = info != null
                    && info.optInt("version_code") > AppPreferences.getAppVersionCode();
            if (!download) {
                // A failed fetch posts no event at all, so listeners hear only from checks that
                // reached the server.
                if (info != null) {
                    AppEvents.UpdateCheckEvent event = new AppEvents.UpdateCheckEvent();
                    event.hasNewVersion = hasNewVersion;
                    EventBus.getDefault().post(event);
                }
                return;
            }
            if (hasNewVersion) {
                Intent intent = new Intent(activity, DownloadService.class);
                // The download URL goes through the same host resolution as the info URL before
                // DownloadService receives it.
                intent.putExtra("tag_download_url", AppPreferences.toHostUrl(info.optString("download_url")));
                intent.putExtra("tag_notification_title", activity.getString(R.string.app_name) + " " + info.optString("version_name"));
                activity.startService(intent);
                AppUtils.showLongToast("开始下载新版");
            } else if (showResult) {
                AppUtils.showLongToast(info == null ? "检查更新失败，请稍后重试" : "已是最新版");
            }
        }
    }
}
