package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.player.PlayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import analytics.SyncManagerHolder;

/**
 * The walk from the start on a phone of 360x740 dp, by touch: the login, the main screen, its drawer and each
 * screen that a drawer entry opens, a scene's stage and what its 训练 and 闯关 open. On each screen every
 * control that the code listens to and shows has a size, lies on the screen once scrolled to, and a touch
 * at its centre reaches it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class PhoneWalkTest {
    private ServiceController<PlayerService> service;

    @After
    public void tearDown() {
        AppStart.finishAll();
        if (service != null) service.destroy();
    }

    @Test
    public void everyControlWithinThreeTouchesOfTheStartIsReachedByATouch() throws Exception {
        ActivityLogin login = AppStart.startLogin(AppStart.BOOK);
        assertControlsReached(login.getWindow().getDecorView());
        AccountScreens.type(login, R.id.passwordEditText, AccountScreens.PASSWORD);
        touch(login.findViewById(R.id.actionPostiveButton));
        ActivityMainU1 main = AppStart.next(login, ActivityMainU1.class);
        assertControlsReached(main.getWindow().getDecorView());
        // past the blank user-key format of the header's screen (ActivityUserInfoTest); the notebook's player service bound
        SyncManagerHolder.getInstance().setDisplayName("ID-1000");
        service = ActivityCollectBookTest.bindPlayerService();

        ViewGroup drawer = main.findViewById(R.id.navigation_drawer);
        AppStart.openDrawer(main);
        assertControlsReached(drawer);
        for (View entry : listened(drawer)) {
            AppStart.openDrawer(main);
            if (!entry.isShown()) continue;
            touchAndCheckWhatOpens(main, entry);
        }

        // a touch beside the open drawer closes it
        AppStart.openDrawer(main);
        press(main.getWindow().getDecorView(), new Rect(drawer.getWidth(), 0, main.getWindow().getDecorView().getWidth(), 200), MotionEvent.ACTION_UP);
        RecyclerView home = main.findViewById(R.id.main_list_view);
        touch(home.findViewWithTag(0));
        ActivityStage stage = AppStart.next(main, ActivityStage.class);
        assertControlsReached(stage.getWindow().getDecorView());
        for (int id : new int[] {R.id.stage_learn_btn, R.id.stage_challenge_btn}) {
            touchAndCheckWhatOpens(stage, stage.findViewById(id));
        }
    }

    /** Touches the control; the app's screen or the dialog that it opens passes the check, then closes. */
    private static void touchAndCheckWhatOpens(Activity from, View control) {
        Dialog before = ShadowDialog.getLatestDialog();
        touch(control);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (intent == null || intent.getComponent() == null) {
            if (dialog != before && dialog != null && dialog.isShowing()) {
                assertControlsReached(dialog.getWindow().getDecorView());
                dialog.dismiss();
            }
            return;
        }
        Activity screen;
        try {
            screen = AppStart.keep(Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        assertControlsReached(screen.getWindow().getDecorView());
        screen.finish();
        AccountScreens.idle();
    }

    private static void assertControlsReached(View root) {
        AppStart.assertShown(root);
        for (View control : listened(root)) {
            if (control.isShown()) assertReached(control);
        }
    }

    /** The control shows on the screen and a press at the centre of its visible part reaches it; returns that part. */
    private static Rect assertReached(View control) {
        AppStart.assertShown(control);
        Rect seen = new Rect();
        control.getGlobalVisibleRect(seen);
        assertTrue(AppStart.name(control) + " is not reached by a touch at " + seen, reached(control, seen));
        return seen;
    }

    private static List<View> listened(View v) {
        List<View> out = new ArrayList<>();
        if (v.hasOnClickListeners()) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View child = ((ViewGroup) v).getChildAt(i);
                // a pager's other pages are reached by a swipe: only the pages in its view count
                boolean paged = v instanceof ViewPager && (child.getRight() <= v.getScrollX() || child.getLeft() >= v.getScrollX() + v.getWidth());
                if (!paged) out.addAll(listened(child));
            }
        }
        return out;
    }

    /**
     * A press at the centre of the visible part goes to the control, not to a view lying over it (then it is
     * cancelled). A control that the code disables takes the press too; it is enabled while pressed.
     */
    private static boolean reached(View control, Rect seen) {
        Object listeners = ReflectionHelpers.getField(control, "mListenerInfo");
        View.OnTouchListener own = ReflectionHelpers.getField(listeners, "mOnTouchListener");
        boolean enabled = control.isEnabled();
        boolean[] got = {false};
        control.setOnTouchListener((v, event) -> got[0] = true);
        control.setEnabled(true);
        press(control.getRootView(), seen, MotionEvent.ACTION_CANCEL);
        control.setEnabled(enabled);
        control.setOnTouchListener(own);
        return got[0];
    }

    /** Taps as a user taps: the control shows on the screen and a touch down and up at its centre clicks it. */
    private static void touch(View control) {
        assertNotNull(control);
        press(control.getRootView(), assertReached(control), MotionEvent.ACTION_UP);
        AccountScreens.idle();
    }

    private static void press(View root, Rect seen, int end) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, seen.exactCenterX(), seen.exactCenterY(), 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, end, seen.exactCenterX(), seen.exactCenterY(), 0);
        root.dispatchTouchEvent(down);
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }
}
