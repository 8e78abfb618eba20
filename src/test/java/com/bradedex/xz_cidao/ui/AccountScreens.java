package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.TextView;

import com.bradedex.voltmemomobile.tool.NetHashUtil;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import analytics.SyncManagerHolder;
import server.StubServer;

/** What the account screen tests share: the server stand-in with one signed-up user, and the UI steps. */
public final class AccountScreens {
    public static final String EMAIL = "u1@test.example";
    public static final String PASSWORD = "pw1234";

    private AccountScreens() {
    }

    /** Starts the server stand-in, points the host setting at it and signs up EMAIL. */
    public static StubServer startServer() throws IOException {
        StubServer server = StubServer.start(0);
        AppPreferences.setHostUrl(server.getBaseUrl());
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        register(EMAIL, PASSWORD);
        return server;
    }

    /** Signs an account up on the server stand-in. */
    static void register(String email, String password) {
        register(email, password, "Taro");
    }

    static void register(String email, String password, String username) {
        Map<String, String> form = new HashMap<String, String>();
        form.put("cmd", "app_register_sync_account");
        form.put("email", email);
        form.put("password", password);
        form.put("username", username);
        NetHashUtil.postForm(form, new String[1]);
    }

    /** Signs in as another signed-up account, as the login screen would. */
    static ClassQuestManager signInAs(String email) {
        ClassQuestManager manager = SyncManagerHolder.getInstance();
        manager.saveEmail(email);
        manager.savePassword(PASSWORD);
        manager.offlineLogin();
        return manager;
    }

    /** An installed app is signed; the feedback form sends the hash of the signature. */
    static void signTheApp() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("30820101")};
    }

    /** What the login screen leaves behind: the account saved and signed in. */
    public static ClassQuestManager signIn(String password) {
        ClassQuestManager manager = SyncManagerHolder.getInstance();
        manager.saveEmail(EMAIL);
        manager.savePassword(password);
        assertTrue(manager.offlineLogin());
        return manager;
    }

    /** Whether the server takes this password for EMAIL now. */
    static boolean serverTakes(String password) {
        ClassQuestManager manager = new ClassQuestManager();
        manager.saveEmail(EMAIL);
        manager.savePassword(password);
        return manager.offlineLogin();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        AppStart.tap(activity.findViewById(id));
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String dialogTitle() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    static String dialogMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Grants the microphone; every recording reads back as durationMs long and the microphone gives silence at its own pace. */
    static void fakeMicrophone(String durationMs) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DataSource.setFileDescriptorTransform((fd, offset) -> "take");
        ShadowMediaMetadataRetriever.addMetadata("take", MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInShorts;
            }
        });
    }
}
