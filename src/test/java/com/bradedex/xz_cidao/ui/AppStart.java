package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsReporterHolder;
import analytics.CacheHolder;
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
    private static int[] goodsBought = new int[0];

    private AppStart() {
    }

    /** Signs AccountScreens.EMAIL in through the login form; returns the main screen that the login starts. */
    public static ActivityMainU1 loginToMain() throws IOException {
        return loginToMain(BOOK);
    }

    /** As loginToMain, after a session that chose book and took quests (as the survey does). */
    public static ActivityMainU1 loginToMain(String book, int... quests) throws IOException {
        ActivityLogin login = startLogin(book, quests);
        AccountScreens.type(login, R.id.passwordEditText, AccountScreens.PASSWORD);
        AccountScreens.click(login, R.id.actionPostiveButton);
        return next(login, ActivityMainU1.class);
    }

    /** The login screen of the next start, after a session of AccountScreens.EMAIL that chose book and took quests, then signed out. */
    public static ActivityLogin startLogin(String book, int... quests) throws IOException {
        newProcess();
        server = AccountScreens.startServer();
        for (int good : goodsBought) server.grantGood(AccountScreens.EMAIL, good);
        // an earlier session of the account chose the book (the survey and the book list store it under the account), then signed out
        AccountScreens.signIn(AccountScreens.PASSWORD);
        AppPreferences.setLastNotebookName(book);
        for (int quest : quests) assertTrue(SyncManagerHolder.getInstance().takeQuest(quest));
        SyncManagerHolder.getInstance().clearLocalAccount();
        newProcess();
        AppPreferences.setGlobalHint(true, "hint_user_agreement");
        AppPreferences.setUserAgreement(true);
        AppPreferences.setSplashIntroShowed(true);
        return keep(Robolectric.buildActivity(ActivityLogin.class).setup());
    }

    /** As loginToMain, for an account that bought these goods before (the stand-in grants them). */
    public static ActivityMainU1 loginToMainOwning(int... goods) throws IOException {
        return loginToMainOwning(goods, BOOK);
    }

    /** As loginToMain(book, quests), for an account that bought these goods before. */
    public static ActivityMainU1 loginToMainOwning(int[] goods, String book, int... quests) throws IOException {
        goodsBought = goods;
        try {
            return loginToMain(book, quests);
        } finally {
            goodsBought = new int[0];
        }
    }

    /** The server stand-in that loginToMain started. */
    public static StubServer server() {
        return server;
    }

    /** A new start of the app: storage mounted, media readable, and the holders that keep an earlier test's books and account emptied. */
    static void newProcess() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        PracticeHolder.release();
        NoteBookHolder.release();
        DictionaryHolder.release();
        SyncManagerHolder.release();
        AnalyticsReporterHolder.clear();
        // the video cache keeps the folder of the process that first used it
        ReflectionHelpers.setStaticField(CacheHolder.class, "fileCache", null);
    }

    /** The screen that `from` started, built and kept for finishAll. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // the framework finishes the screen that is started again, and the screens above it
            for (int i = 0; i < built.size(); i++) {
                if (built.get(i).get().getClass() == expected) {
                    finishFrom(i);
                    break;
                }
            }
        }
        return keep(Robolectric.buildActivity(expected, intent).setup());
    }

    /** Taps the circle of a scene in the home list. */
    public static ActivityStage openStage(ActivityMainU1 main, int sceneIdx) {
        RecyclerView list = main.findViewById(R.id.main_list_view);
        View circle = list.findViewWithTag(sceneIdx);
        // rows further down are bound once scrolled to
        for (int row = 0; circle == null && row < list.getAdapter().getItemCount(); row++) {
            list.scrollToPosition(row);
            AccountScreens.idle();
            circle = list.findViewWithTag(sceneIdx);
        }
        assertNotNull("no circle for scene " + sceneIdx, circle);
        tap(circle);
        AccountScreens.idle();
        return next(main, ActivityStage.class);
    }

    /** Opens the main screen's drawer as a user does, by the toolbar's navigation button (unless it is open still). */
    public static void openDrawer(Activity main) {
        if (((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START)) return;
        android.widget.Toolbar bar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == bar.getNavigationIcon()) {
                tap(child);
                AccountScreens.idle();
                return;
            }
        }
        throw new AssertionError("the toolbar has no navigation button");
    }

    /**
     * Lays the window of each view out at phone size (the display of robolectric.properties' qualifiers,
     * 720x1280 px; a dialog as StartScreenshot draws it, at most that high) and asserts that the view
     * shows at a non-zero size inside the screen, once scrolled to as a user scrolls.
     */
    public static void assertShown(View... views) {
        for (View v : views) {
            View root = v.getRootView();
            DisplayMetrics screen = root.getResources().getDisplayMetrics();
            assertEquals("phone size", 720, screen.widthPixels);
            boolean dialog = root.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) root.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
            int margin = dialog ? screen.widthPixels / 12 : 0;
            // a layout done by hand at another size is not kept
            v.requestLayout();
            root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels - 2 * margin, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.heightPixels - 2 * margin,
                            dialog ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            String name = name(v);
            assertTrue(name + " has no size: " + v.getWidth() + "x" + v.getHeight(), v.getWidth() > 0 && v.getHeight() > 0);
            // the part of it that its parents and the window leave visible
            assertTrue(name + " is not on the screen", v.isShown() && v.getGlobalVisibleRect(new Rect()));
        }
    }

    /**
     * Taps as a user taps: the view shows at phone size (assertShown) with a word, an image or a background
     * on it or on a child (a view of the app's or a library's own class draws itself), then it is clicked.
     */
    public static void tap(View v) {
        assertShown(v);
        String name = name(v);
        assertTrue(name + " shows nothing to tap", draws(v));
        v.performClick();
    }

    /** The view's id name, for messages. */
    static String name(View v) {
        return v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.toString();
    }

    private static boolean draws(View v) {
        if (v.getVisibility() != View.VISIBLE || v.getWidth() == 0 || v.getHeight() == 0) return false;
        if (!v.getClass().getName().startsWith("android.")) return true;
        Drawable bg = v.getBackground();
        if (bg != null && !(bg instanceof ColorDrawable && ((ColorDrawable) bg).getAlpha() == 0)) return true;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) return true;
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (draws(((ViewGroup) v).getChildAt(i))) return true;
        }
        return false;
    }

    /** For @After: finishes every screen built here, the last first, and stops the server. */
    public static void finishAll() {
        finishFrom(0);
        AnalyticsReporterHolder.clear();
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private static void finishFrom(int first) {
        for (int i = built.size() - 1; i >= first; i--) {
            ActivityController<?> c = built.remove(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    /** Keeps a screen that the test starts itself (the app's first one) for finishAll. */
    static <T extends Activity> T keep(ActivityController<T> controller) {
        built.add(controller);
        AccountScreens.idle();
        return controller.get();
    }
}
