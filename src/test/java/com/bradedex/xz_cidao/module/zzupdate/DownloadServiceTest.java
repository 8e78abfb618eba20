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

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.AccountScreens;
import com.bradedex.xz_cidao.ui.ActivityAbout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    private static final File SERVED_APK = new File("stubs/server/seed/files/app/cidao-update.apk");
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AccountScreens.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String notificationText(int id) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(id);
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void run(Intent intent) {
        DownloadService service = Robolectric.buildService(DownloadService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    /** The unsigned stand-in APK lands in full and is refused by the signature check. */
    @Test
    public void theAboutPagesUpdateButtonDownloadsTheNewerApk() throws Exception {
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, new Intent()).setup().get();
        idle();
        about.findViewById(R.id.update_button).performClick();
        idle();
        Intent intent = shadowOf(about).getNextStartedService();
        String url = intent.getStringExtra("tag_download_url");
        assertEquals(server.getBaseUrl() + "/app/cidao-update.apk", url);

        run(intent);
        File apk = new File(ApkInstallUtils.getApkPath(url));
        assertArrayEquals(Files.readAllBytes(SERVED_APK.toPath()), Files.readAllBytes(apk.toPath()));
        assertTrue(ApkInstallUtils.isApkFileReady(apk));
        assertEquals("安装包签名认证失败", notificationText(1));
    }

    @Test
    public void aWholeFileReplyReplacesALeftoverPartialDownload() throws Exception {
        String url = server.getBaseUrl() + "/app/cidao-update.apk";
        File apk = new File(ApkInstallUtils.getApkPath(url));
        apk.delete();
        try (FileOutputStream partial = new FileOutputStream(apk.getPath() + ".temp")) {
            partial.write(new byte[]{'P', 'K', 1, 2});
        }
        run(new Intent().putExtra("tag_download_url", url).putExtra("tag_notification_id", 2));
        assertArrayEquals(Files.readAllBytes(SERVED_APK.toPath()), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void aFailedDownloadOffersARetryUnderItsOwnNotification() {
        String url = server.getBaseUrl() + "/app/missing.apk";
        run(new Intent().putExtra("tag_download_url", url).putExtra("tag_notification_id", 2)
                .putExtra("tag_notification_title", "词道"));
        assertEquals("安装包下载失败，点击重试", notificationText(2));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent retry = shadowOf(shadowOf(nm).getNotification(2).contentIntent).getSavedIntent();
        assertEquals(url, retry.getStringExtra("tag_download_url"));
        assertEquals(2, retry.getIntExtra("tag_notification_id", 1));
        assertFalse(ApkInstallUtils.isApkFileReady(new File(ApkInstallUtils.getApkPath(url))));
    }
}
