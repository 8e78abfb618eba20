/*
 * Tests DownloadService with the intent that the About page's update button starts, served by the
 * server that AppStart provides. run builds the service and calls onHandleIntent directly, so each
 * download finishes on the test thread before the assertions. The outcome is read from the file at
 * ApkInstallUtils.getApkPath and from the text of notification id 1, and all activities are
 * finished after each test.
 */
package com.bradedex.xz_cidao.module.zzupdate;

import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.ActivityAbout;
import com.bradedex.xz_cidao.ui.ActivityAboutTest;
import com.bradedex.xz_cidao.ui.AppStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * The server's seed copy, taken relative to the working directory, against which every
     * downloaded file is compared byte for byte.
     */
    private static final File SERVED_APK = new File("stubs/server/seed/files/app/cidao-update.apk");

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    private static String notificationText(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        // String.valueOf turns a missing text into the string null, so the comparison fails
        // instead of throwing on the text.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void run(Intent intent) {
        // create runs the service's onCreate so that it is set up before onHandleIntent is called
        // directly instead of being started.
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    /** The service intent that the settings page's update button starts for the newer version. */
    private static Intent updateIntent() throws Exception {
        ActivityAbout about = ActivityAboutTest.open();
        // Idling after the tap lets the click handling finish, and the intent for the service that
        // the activity started is then taken from its shadow.
        AppStart.tap(about.findViewById(R.id.update_button));
        idle();
        return shadowOf(about).getNextStartedService();
    }

    /** The unsigned stand-in APK lands in full and is refused by the signature check. */
    @Test
    public void theAboutPagesUpdateButtonDownloadsTheNewerApk() throws Exception {
        Intent intent = updateIntent();
        String url = intent.getStringExtra("tag_download_url");
        // The download URL is the server's base URL plus the path of the update APK.
        assertEquals(AppStart.server().getBaseUrl() + "/app/cidao-update.apk", url);

        run(intent);
        File apk = new File(ApkInstallUtils.getApkPath(url));
        assertArrayEquals(Files.readAllBytes(SERVED_APK.toPath()), Files.readAllBytes(apk.toPath()));
        // The file counts as ready even though the signature check fails, and the notification
        // shows the signature failure text.
        assertTrue(ApkInstallUtils.isApkFileReady(apk));
        assertEquals("安装包签名认证失败", notificationText(1));
    }

    @Test
    public void aWholeFileReplyReplacesALeftoverPartialDownload() throws Exception {
        Intent intent = updateIntent();
        File apk = new File(ApkInstallUtils.getApkPath(intent.getStringExtra("tag_download_url")));
        // The complete APK is removed so that only the partial file is present when the service
        // runs.
        apk.delete();
        // The partial download sits beside the APK path with a .temp suffix, and here it holds
        // four bytes starting with PK.
        try (FileOutputStream partial = new FileOutputStream(apk.getPath() + ".temp")) {
            partial.write(new byte[]{'P', 'K', 1, 2});
        }
        run(intent);
        // The result equals the served file exactly, so the leftover bytes were replaced rather
        // than kept in front of the reply.
        assertArrayEquals(Files.readAllBytes(SERVED_APK.toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void aFailedDownloadOffersARetryUnderItsOwnNotification() throws Exception {
        Intent intent = updateIntent();
        String url = intent.getStringExtra("tag_download_url");
        new File(ApkInstallUtils.getApkPath(url)).delete();
        // With the server stopped the download cannot connect.
        AppStart.server().stop();
        run(intent);
        assertEquals("安装包下载失败，点击重试", notificationText(1));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent carries the same URL and notification id 1, so tapping
        // it repeats the download under the same notification.
        Intent retry = shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(url, retry.getStringExtra("tag_download_url"));
        assertEquals(1, retry.getIntExtra("tag_notification_id", 0));
        assertFalse(ApkInstallUtils.isApkFileReady(new File(ApkInstallUtils.getApkPath(url))));
    }

    /** A download that the lost network cuts off is offered again, not handed in as the APK. */
    @Test
    public void aDownloadCutOffByTheNetworkIsOfferedForRetry() throws Exception {
        Intent intent = updateIntent();
        File apk = new File(ApkInstallUtils.getApkPath(intent.getStringExtra("tag_download_url")));
        apk.delete();
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the device look offline, and online is kept so it can be
        // restored later.
        shadowOf(network).setActiveNetworkInfo(null);
        run(intent);
        assertEquals("安装包下载失败，点击重试", notificationText(1));
        // The interrupted download leaves no APK behind.
        assertFalse(apk.exists());

        shadowOf(network).setActiveNetworkInfo(online);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // With the network restored, the retry intent saved in the notification downloads the
        // complete APK.
        run(shadowOf(shadowOf(nm).getNotification(1).contentIntent).getSavedIntent());
        assertArrayEquals(Files.readAllBytes(SERVED_APK.toPath()), Files.readAllBytes(apk.toPath()));
    }
}
