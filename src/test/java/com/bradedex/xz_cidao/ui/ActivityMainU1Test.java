/*
 * Checks the main screen reached through AppStart.loginToMain: the opened book and first stage,
 * automatic sign-in after a restarted process, where each drawer entry leads, the daily clock-in
 * card, the premium gate on question answers and the teacher-review red dot. Drawer entries are
 * opened through open, which opens the drawer, taps the entry and idles. Entries kept GONE go
 * through openHidden instead. Both report the started activity's class name through started, and
 * AppStart.finishAll closes every activity after each test.
 */
package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.ui.adapter.MainListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainU1Test {
    private ActivityMainU1 main;

    @Before
    public void setUp() throws Exception {
        main = AppStart.loginToMain();
    }

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    /**
     * entry is a drawer view id; returns the class name of the activity started, or null.
     */
    private String open(int entry) {
        AppStart.openDrawer(main);
        AppStart.tap(main.findViewById(entry));
        idle();
        return started();
    }

    /** An entry that the drawer keeps hidden (GONE) for this user: no user reaches it, its handler is called directly. */
    private String openHidden(int entry) {
        // Fails if the drawer ever shows this entry, since performClick below runs the click
        // handler on a hidden view too.
        assertEquals(View.GONE, main.findViewById(entry).getVisibility());
        main.findViewById(entry).performClick();
        idle();
        return started();
    }

    private String started() {
        // The next started intent is consumed here, so each open sees only what its own tap
        // started; null when nothing started, as with the gated entry.
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void theLoginOpensTheChosenBookAndASceneCircleOpensItsStage() {
        assertEquals(AppStart.BOOK, PracticeHolder.getNoteBook().GetBookName());
        RecyclerView list = main.findViewById(R.id.main_list_view);
        // The base camp row is found by its tag, MainListAdapter.BASE_CAMP_ID.
        assertNotNull(list.findViewWithTag(MainListAdapter.BASE_CAMP_ID));
        ActivityStage stage = AppStart.openStage(main, 0);
        // Opening scene 0 passes index 0 to the stage in its intent; the -1 default would show
        // that the extra is missing.
        assertEquals(0, stage.getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", -1));
        assertFalse(stage.isFinishing());
        // the first lesson's page: its 训练 and 闯关
        AppStart.assertShown(stage.findViewById(R.id.stage_learn_btn), stage.findViewById(R.id.stage_challenge_btn));
    }

    /** The app started again (its holders empty) signs in by itself and opens the same book. */
    @Test
    public void theNextStartSignsInByItselfAndOpensTheBookAgain() {
        // Empties the holders as a restarted app would, so the login screen built next has to sign
        // in from saved state before main opens.
        AppStart.newProcess();
        ActivityLogin login = AppStart.keep(Robolectric.buildActivity(ActivityLogin.class).setup());
        AppStart.next(login, ActivityMainU1.class);
        assertEquals(AppStart.BOOK, PracticeHolder.getNoteBook().GetBookName());
    }

    @Test
    public void drawerEntriesOpenTheScreensTheirShowMethodsName() {
        assertEquals(ActivityUserInfo.class.getName(), open(R.id.navigationHeader));
        assertEquals(ActivityLesson.class.getName(), open(R.id.videoGroup));
        assertEquals(ActivityFiftyYin.class.getName(), open(R.id.fiftyYinGroup));
        assertEquals(ActivityTranslateQuiz.class.getName(), open(R.id.translateQuizGroup));
        // Both the hidden classServiceGroup and the visible classGroup start ActivityClassService.
        assertEquals(ActivityClassService.class.getName(), openHidden(R.id.classServiceGroup));
        assertEquals(ActivityLiveCalendar.class.getName(), openHidden(R.id.liveCalendarGroup));
        assertEquals(ActivityClassService.class.getName(), open(R.id.classGroup));
        assertEquals(ActivityChooseBook.class.getName(), open(R.id.changeBookGroup));
        assertEquals(ActivityCollectBook.class.getName(), open(R.id.collectBookGroup));
        assertEquals(ActivityComment.class.getName(), open(R.id.commentGroup));
        assertEquals(ActivityAbout.class.getName(), open(R.id.settingGroup));
        assertEquals(ActivityTeacherReview.class.getName(), openHidden(R.id.teacherReviewGroup));
    }

    /** The home list's 每日打卡 card clocks in on a tap (today kept as clocked in) and leaves today's list. */
    @Test
    public void theClockInCardClocksInAndLeavesTodaysList() {
        assertFalse(SyncManagerHolder.getInstance().isCheckedInToday());
        FragmentSceneListNewTest.tapCard(main, "每日打卡");
        // The tap marks today as clocked in and removes the card from the list at once.
        assertTrue(SyncManagerHolder.getInstance().isCheckedInToday());
        assertTrue(FragmentSceneListNewTest.cards(main, "每日打卡").isEmpty());
        // the list built again at the next start today leaves it out
        AppStart.newProcess();
        main = AppStart.next(AppStart.keep(Robolectric.buildActivity(ActivityLogin.class).setup()), ActivityMainU1.class);
        assertTrue(FragmentSceneListNewTest.cards(main, "每日打卡").isEmpty());
    }

    @Test
    public void questionAnswerEntryStaysGatedWithoutPremium() {
        // Without premium, the entry starts nothing and shows a dialog instead.
        assertNull(open(R.id.answerQuestioNGroup));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void teacherReviewRedDotFollowsTheSavedReviewHistory() {
        View redDot = main.findViewById(R.id.teacherReviewRed);
        assertEquals(View.GONE, redDot.getVisibility());
        AppPreferences.setContainReviewHistory(true);
        // Posting the event makes the screen read the saved flag again; toggling the flag both
        // ways shows that the dot follows it on each event.
        EventBus.getDefault().post(new AppEvents.NewReviewEvent());
        assertEquals(View.VISIBLE, redDot.getVisibility());
        AppPreferences.setContainReviewHistory(false);
        EventBus.getDefault().post(new AppEvents.NewReviewEvent());
        assertEquals(View.GONE, redDot.getVisibility());
    }
}
