/*
 * Robolectric tests of the kana chart screen, reached after a login through the main screen's
 * drawer entry. They cover the chart's rows and its display menu, the handwriting popup a tapped
 * kana opens, the picture that popup shares, and the tone a tap plays. A Posted subscriber on the
 * default EventBus records what the popup's buttons post. It is registered only around the taps it
 * should see and unregistered before the test ends, because the default bus is one shared
 * instance. After each test every screen is finished, so the next login starts from nothing.
 */
package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.module.handwriting.HandWritingView;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import analytics.PracticeHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

@RunWith(RobolectricTestRunner.class)
public class ActivityFiftyYinTest {
    /** The popup's button events, as the chart screen receives them. */
    public static class Posted {
        /**
         * View ids of the popup's buttons in the order their events arrive; the first test
         * compares the whole list, so an extra or reordered event fails it.
         */
        final List<Integer> buttons = new ArrayList<>();
        /**
         * Counts share events; the last one's bitmap is kept in shared so a test can read its
         * pixels.
         */
        int shares;
        Bitmap shared;

        /**
         * greenrobot EventBus 2 finds handlers by the public name onEvent and the parameter type,
         * so these methods must keep that name and signature.
         */
        public void onEvent(AppEvents.WritingButtonEvent event) {
            buttons.add(event.viewId);
        }

        public void onEvent(AppEvents.ShareEvent2 event) {
            shares++;
            shared = event.bitmap;
        }
    }

    @After
    public void finishAll() {
        AppStart.finishAll();
    }

    /** The shown text view with the text; a kana cell (tagged with its romaji) when tagged is true. */
    private static TextView findText(View v, String text, boolean tagged) {
        // Depth-first search in child order that returns the first match, or null. The tag test
        // separates a kana cell from a heading or label with the same text, and hidden views never
        // match.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.getVisibility() == View.VISIBLE
                && (!tagged || v.getTag() != null)) {
            return (TextView) v;
        }
        // The instanceof check in the loop condition ends the loop at once for leaf views.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) v).getChildAt(i), text, tagged);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** One stroke from the top left to the middle of the pad; true when the pad takes it. */
    private static boolean stroke(View pad) {
        // All three events share the down time t and come 0, 10 and 20 ms after it. With a 400 px
        // pad the points are (100,100), (133.3,133.3) and (200,200), since y also uses the width.
        long t = SystemClock.uptimeMillis();
        float w = pad.getWidth();
        // A refused down returns false without sending the rest. The chained strokes stop at the
        // first refusal, and a refused fourth stroke shows up as false.
        if (!pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 4, w / 4, 0))) {
            return false;
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, w / 3, w / 3, 0));
        return pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, w / 2, w / 2, 0));
    }

    @Test
    public void theDrawersKanaChartShowsItsRowsAndThePopupTakesStrokesClearsClosesAndShares() throws Exception {
        ActivityMainU1 main = AppStart.loginToMain();
        AppStart.openDrawer(main);
        AppStart.tap(main.findViewById(R.id.fiftyYinGroup));
        ActivityFiftyYin screen = AppStart.next(main, ActivityFiftyYin.class);
        View chart = screen.findViewById(R.id.fiftyYinHeaderList);
        AppStart.assertShown(chart);
        // Both a column heading and a tagged kana cell must be on screen, not just in the view
        // tree.
        AppStart.assertShown(findText(chart, "あ段", false), findText(chart, "か", true));
        // the column titles, then あ行 as hiragana (its name's first line), katakana and romaji
        assertNotNull(findText(chart, "あ段", false));
        assertNotNull(findText(chart, "ア", false));
        assertNotNull(findText(chart, "a", false));
        // The hiragana-only mode shows the row names (あ行). show_all then restores the full chart
        // before a kana is tapped.
        shadowOf(screen).clickMenuItem(R.id.show_hiragana_only);
        idle();
        assertNotNull(findText(chart, "あ行", false));
        shadowOf(screen).clickMenuItem(R.id.show_all);
        idle();

        // a tapped kana opens the writing pad
        AppStart.tap(findText(chart, "か", true));
        // The pad is the application's latest popup window, opened by the tap on the か cell.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View pad = popup.getContentView();
        assertNotNull(findText(pad, "か", false));
        Posted posted = new Posted();
        // Registered before any popup button is tapped, so every button event from here on is
        // recorded.
        EventBus.getDefault().register(posted);
        // か takes its 3 strokes and refuses a fourth until 清除
        HandWritingView writing = (HandWritingView) ((ViewGroup) pad).getChildAt(1);
        // Idle before stroking, because stroke takes its coordinates from the pad's width.
        idle();
        // The && chain runs the three strokes in order and fails at the first one refused.
        assertTrue(stroke(writing) && stroke(writing) && stroke(writing));
        assertEquals(3, writing.getHandWriteCount());
        assertFalse(stroke(writing));
        // Clearing resets the count to 0 but leaves the popup open, and the pad then takes a
        // stroke again.
        AppStart.tap(pad.findViewById(R.id.clearButton_handwriting));
        assertTrue(popup.isShowing());
        assertEquals(0, writing.getHandWriteCount());
        assertTrue(stroke(writing));

        // the WeChat stand-in is not installed: no share starts, no daily reward
        AppStart.tap(pad.findViewById(R.id.shareButton_handwriting));
        // Exactly one share event comes from one tap, yet no progress dialog appears and the
        // stored writing share stays empty.
        assertEquals(1, posted.shares);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("", AppPreferences.getWritingShare());

        AppStart.tap(pad.findViewById(R.id.closeButton_handwriting));
        assertFalse(popup.isShowing());
        // The close button posts its event too, last, after clear and share.
        assertEquals(Arrays.asList(R.id.clearButton_handwriting, R.id.shareButton_handwriting, R.id.closeButton_handwriting),
                posted.buttons);
        // Unregistered so this subscriber does not get events in later tests.
        EventBus.getDefault().unregister(posted);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /**
     * Native graphics mode really draws into bitmaps, so getPixel on the shared picture can find
     * ink.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSharedPictureShowsAStrokeUpToItsLastMove() throws Exception {
        ActivityMainU1 main = AppStart.loginToMain();
        AppStart.openDrawer(main);
        AppStart.tap(main.findViewById(R.id.fiftyYinGroup));
        ActivityFiftyYin screen = AppStart.next(main, ActivityFiftyYin.class);
        AppStart.tap(findText(screen.findViewById(R.id.fiftyYinHeaderList), "か", true));
        View pad = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        HandWritingView writing = (HandWritingView) ((ViewGroup) pad).getChildAt(1);
        idle();
        // a level stroke: down, three moves and up, a sixth of the pad apart
        long t = SystemClock.uptimeMillis();
        // Points lie at x = w/6 through 5w/6, all at y = w/2. For w = 600 that is 100, 200, 300,
        // 400 and 500 at y 300, with events 10 ms apart.
        int w = writing.getWidth();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Every event, not only the down, must be consumed by the pad.
            assertTrue(writing.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], w * (i + 1) / 6f, w / 2f, 0)));
        }
        // Registered only around the share tap, so shared holds that tap's bitmap.
        Posted posted = new Posted();
        EventBus.getDefault().register(posted);
        AppStart.tap(pad.findViewById(R.id.shareButton_handwriting));
        EventBus.getDefault().unregister(posted);
        // ink between the second and the third move
        assertTrue(posted.shared.getPixel(w * 7 / 12, w / 2) != Color.WHITE);
    }

    @Test
    public void aTappedKanaPlaysItsShippedTone() throws Exception {
        ActivityMainU1 main = AppStart.loginToMain();
        List<DataSource> played = new ArrayList<>();
        // Records every data source handed to a MediaPlayer and reports 500 ms of media with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
        AppStart.openDrawer(main);
        AppStart.tap(main.findViewById(R.id.fiftyYinGroup));
        ActivityFiftyYin screen = AppStart.next(main, ActivityFiftyYin.class);
        View chart = screen.findViewById(R.id.fiftyYinHeaderList);
        // Each tap is expected to write its tone to this one cache file and play it by path.
        File voice = new File(CiDaoApplication.getAppContext().getCacheDir(), "word_voice.mp3");
        // Each pair is a cell's text and the notebook key "kana|romaji" for its tone.
        for (String[] kana : new String[][] {{"か", "か|ka"}, {"さ", "さ|sa"}}) {
            // Cleared so each pass sees only its own tap's playback.
            played.clear();
            AppStart.tap(findText(chart, kana[0], true));
            idle();
            // The tone must be non-empty, or comparing it with the file would prove nothing.
            byte[] tone = PracticeHolder.getNoteBook().GetVocData(kana[1]);
            assertTrue(tone.length > 0);
            assertEquals(Arrays.asList(DataSource.toDataSource(voice.getPath())), played);
            // For さ this also shows the file was overwritten after か.
            assertArrayEquals(tone, Files.readAllBytes(voice.toPath()));
        }
    }
}
