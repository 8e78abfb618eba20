package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;


import de.greenrobot.event.EventBus;
import events.AppEvents;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainU1Test {
    private StubServer server;
    private ActivityController<ActivityMainU1> controller;
    private ActivityMainU1 main;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
        AppPreferences.setHostUrl(server.getBaseUrl());
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        AppPreferences.setLastNotebookName("日语五十音");
        // the way ActivityLogin opens it
        Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        controller = Robolectric.buildActivity(ActivityMainU1.class, intent).setup();
        main = controller.get();
        idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
    }

    private String open(int entry) {
        main.findViewById(entry).performClick();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void drawerEntriesOpenTheScreensTheirShowMethodsName() {
        assertEquals(ActivityUserInfo.class.getName(), open(R.id.navigationHeader));
        assertEquals(ActivityLesson.class.getName(), open(R.id.videoGroup));
        assertEquals(ActivityFiftyYin.class.getName(), open(R.id.fiftyYinGroup));
        assertEquals(ActivityTranslateQuiz.class.getName(), open(R.id.translateQuizGroup));
        assertEquals(ActivityClassService.class.getName(), open(R.id.classServiceGroup));
        assertEquals(ActivityLiveCalendar.class.getName(), open(R.id.liveCalendarGroup));
        assertEquals(ActivityApplyClass.class.getName(), open(R.id.classGroup));
        assertEquals(ActivityChooseBook.class.getName(), open(R.id.changeBookGroup));
        assertEquals(ActivityCollectBook.class.getName(), open(R.id.collectBookGroup));
        assertEquals(ActivityComment.class.getName(), open(R.id.commentGroup));
        assertEquals(ActivityAbout.class.getName(), open(R.id.settingGroup));
        assertEquals(ActivityTeacherReview.class.getName(), open(R.id.teacherReviewGroup));
    }

    @Test
    public void questionAnswerEntryStaysGatedWithoutPremium() {
        assertNull(open(R.id.answerQuestioNGroup));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void teacherReviewRedDotFollowsTheSavedReviewHistory() {
        View redDot = main.findViewById(R.id.teacherReviewRed);
        assertEquals(View.GONE, redDot.getVisibility());
        AppPreferences.setContainReviewHistory(true);
        EventBus.getDefault().post(new AppEvents.NewReviewEvent());
        assertEquals(View.VISIBLE, redDot.getVisibility());
        AppPreferences.setContainReviewHistory(false);
        controller.pause().resume();
        assertEquals(View.GONE, redDot.getVisibility());
    }
}
