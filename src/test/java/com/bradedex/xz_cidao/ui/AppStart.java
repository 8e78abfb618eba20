package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import analytics.DictionaryHolder;
import analytics.NoteBookHolder;
import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import server.StubServer;

/** The app's own way in for the screen tests: ActivityLogin with the server stand-in, then the main screen. */
public final class AppStart {
    /** The book that the survey or the book list stored as the last one. */
    public static final String BOOK = "新版标准日本语初级上";

    private static final List<ActivityController<?>> built = new ArrayList<>();
    private static StubServer server;

    private AppStart() {
    }

    /** Signs AccountScreens.EMAIL in through the login form; returns the main screen that the login starts. */
    public static ActivityMainU1 loginToMain() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        server = AccountScreens.startServer();
        // an earlier session of the account chose BOOK (the survey and the book list store it under the account), then signed out
        AccountScreens.signIn(AccountScreens.PASSWORD);
        AppPreferences.setLastNotebookName(BOOK);
        SyncManagerHolder.getInstance().clearLocalAccount();
        // a new start of the app: the holders keep the books and the account of an earlier test
        PracticeHolder.release();
        NoteBookHolder.release();
        DictionaryHolder.release();
        SyncManagerHolder.release();
        AppPreferences.setGlobalHint(true, "hint_user_agreement");
        AppPreferences.setUserAgreement(true);
        AppPreferences.setSplashIntroShowed(true);
        ActivityLogin login = keep(Robolectric.buildActivity(ActivityLogin.class).setup());
        AccountScreens.type(login, R.id.passwordEditText, AccountScreens.PASSWORD);
        AccountScreens.click(login, R.id.actionPostiveButton);
        return next(login, ActivityMainU1.class);
    }

    /** The screen that `from` started, built and kept for finishAll. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return keep(Robolectric.buildActivity(expected, intent).setup());
    }

    /** Taps the circle of a scene in the home list. */
    public static ActivityStage openStage(ActivityMainU1 main, int sceneIdx) {
        RecyclerView list = main.findViewById(R.id.main_list_view);
        View circle = list.findViewWithTag(sceneIdx);
        assertNotNull("no circle for scene " + sceneIdx, circle);
        circle.performClick();
        AccountScreens.idle();
        return next(main, ActivityStage.class);
    }

    /** For @After: finishes every screen built here, the last first, and stops the server. */
    public static void finishAll() {
        for (int i = built.size() - 1; i >= 0; i--) {
            ActivityController<?> c = built.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        built.clear();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private static <T extends Activity> T keep(ActivityController<T> controller) {
        built.add(controller);
        AccountScreens.idle();
        return controller.get();
    }
}
