/*
 * Drives the kana-reading dialog of the first lesson step. The test logs into the 五十音 book, taps
 * the first home cell and checks that the kana rows lie side by side. It then records every kana
 * and closes the dialog while registered on the default EventBus, expecting exactly one
 * LessonProgressEvent for scene 0, step 0. recordEveryKana is public so other tests can use it on
 * such a dialog.
 */
package com.bradedex.xz_cidao.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.AccountScreens;
import com.bradedex.xz_cidao.ui.ActivityApplyClassTest;
import com.bradedex.xz_cidao.ui.ActivityMainU1;
import com.bradedex.xz_cidao.ui.AppStart;

import de.greenrobot.event.EventBus;
import events.AppEvents;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class VoicePracticeDialogTest {

    /**
     * Sends one event at (1,1) in the view's own coordinates straight to the view, with no hit
     * testing from the root. Down and up are separate calls so that time can pass between them.
     */
    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, 1, 1, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    /** Records each kana of a kana-read step's dialog, holding the record wheel (the user allowed recording). */
    public static void recordEveryKana(Dialog dialog) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View hint = dialog.findViewById(R.id.recordStateHint_TextView);
        View record = dialog.findViewById(R.id.recordProgress_wheel);
        RecyclerView kanas = dialog.findViewById(R.id.kanaList_RecyclerView);
        for (int i = 0; i < kanas.getAdapter().getItemCount(); i++) {
            // Scrolling and idling first lay out row i, because findViewHolderForAdapterPosition
            // gives null for a row that is not laid out.
            kanas.scrollToPosition(i);
            AccountScreens.idle();
            AppStart.tap(kanas.findViewHolderForAdapterPosition(i).itemView);
            touch(record, MotionEvent.ACTION_DOWN);
            // Moves the main looper's clock 10 ms past the long-press timeout while the wheel is
            // still held down, before the hint is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
            ActivityApplyClassTest.idleUntil(() -> hint.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, hint.getVisibility());

            touch(record, MotionEvent.ACTION_UP);
            ActivityApplyClassTest.idleUntil(() -> hint.getVisibility() != View.VISIBLE);
            // Up must hide the hint as GONE, not INVISIBLE, before the next kana is tapped.
            assertEquals(View.GONE, hint.getVisibility());
        }
    }

    @Test
    public void recordsAKanaAndShowsItAsDone() throws Exception {
        // the 五十音 quest, which the survey takes with its book; its first step reads kana
        ActivityMainU1 main = AppStart.loginToMain("日语五十音", 5000);
        AppStart.tap(((RecyclerView) main.findViewById(R.id.main_list_view)).findViewWithTag("0-0"));
        AccountScreens.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView kanas = dialog.findViewById(R.id.kanaList_RecyclerView);
        AppStart.assertShown(kanas, dialog.findViewById(R.id.hiragana_TextView), dialog.findViewById(R.id.recordProgress_wheel));
        // a horizontal list: two or more rows side by side
        assertTrue(kanas.getChildCount() >= 2);
        AppStart.assertShown(kanas.getChildAt(0), kanas.getChildAt(1));
        assertEquals(kanas.getChildAt(0).getTop(), kanas.getChildAt(1).getTop());
        assertTrue(kanas.getChildAt(0).getRight() <= kanas.getChildAt(1).getLeft());
        recordEveryKana(dialog);

        // The test is registered only around the close tap, so only events posted during that tap
        // land in progress. EventBus finds onEvent by its name.
        EventBus.getDefault().register(this);
        AppStart.tap(dialog.findViewById(R.id.closeButton_FrameLayout));
        EventBus.getDefault().unregister(this);
        assertEquals(1, progress.size());
        assertEquals(0, progress.get(0).sceneIndex);
        assertEquals(0, progress.get(0).stepIndex);
    }

    private final ArrayList<AppEvents.LessonProgressEvent> progress = new ArrayList<>();

    public void onEvent(AppEvents.LessonProgressEvent event) {
        progress.add(event);
    }
}
