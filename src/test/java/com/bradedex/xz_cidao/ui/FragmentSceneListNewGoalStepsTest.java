package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static com.bradedex.xz_cidao.ui.FragmentSceneListNewTest.assertEarned;
import static com.bradedex.xz_cidao.ui.FragmentSceneListNewTest.dialog;
import static com.bradedex.xz_cidao.ui.FragmentSceneListNewTest.dialogText;
import static com.bradedex.xz_cidao.ui.FragmentSceneListNewTest.press;
import static com.bradedex.xz_cidao.ui.FragmentSceneListNewTest.tapStep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.QuestManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

/** The days that class quests 40001 (batch B20), 40004 (C21) and 40005 (D20) serve after their first ones: their steps from the home list and 任务回顾. */
@RunWith(RobolectricTestRunner.class)
public class FragmentSceneListNewGoalStepsTest {
    private ActivityMainU1 main;
    private ClassQuestManager user;

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    /** As the owner of good 9, the batch applied to from 报班学习, and its quest's days before `day` handed in from the home list. */
    private void openOnDay(String batch, int day) throws Exception {
        main = ActivityApplyClassTest.applyToBatch(AppStart.loginToMainOwning(new int[]{9}, "日语五十音"), batch);
        user = SyncManagerHolder.getInstance();
        ActivityApplyClassTest.onDay(main, day);
        assertEquals(QuestManager.STATE_IN_PROGRESS, quest().getQuestState());
    }

    private QuestManager quest() {
        return user.getQuests().get(0);
    }

    /**
     * The user's result in lesson あ行 (lesson 1 of scene 0) as a won challenge leaves it: its stars, then the scene's
     * rating as the stage screen recounts it. (The stage's kana challenge asks only 听音书写假名 (type 0), not the card
     * spelling of a class step's challenge (method 3): with the keyboard off its cards don't grade, and the handwriting
     * stand-in's model, raw/zz_model_v7, has no あ, う, え or お, so the lesson can't be won by taps.)
     */
    private static void wonTheFirstLessonWith(int stars) {
        PracticeHolder.getNoteBook().ScheduleSetTurn(PracticeHolder.getNoteBook().LessonToIndex(1), stars);
        PracticeHolder.session.updateMetalLevel(0);
    }

    /**
     * Class quest 40001's (batch B20) third day: its 单词挑战 (elem_reach, elem 2001) counts once a challenge is won today,
     * its row refuses before. The kana stage's challenge can't be won by taps (see wonTheFirstLessonWith), so the user
     * wins lesson 1 of another book, changed to from the drawer and back. Then the day is handed in.
     */
    @Test
    public void theIntroClassesThirdDaysWordChallengeCountsOnceAChallengeIsWonToday() throws Exception {
        openOnDay("B20", 2);
        tapStep(main, 0, 0);
        assertEquals("您还未达到要求哦~", ShadowToast.getTextOfLatestToast());
        main = ActivityChooseBookTest.changeBook(main, AppStart.BOOK);
        ActivityComplexChallenge challenge = ActivityComplexChallengeTest.fromChallengeButton(AppStart.openStage(main, 0), false);
        ActivityComplexChallengeTest.answerEveryQuestion(challenge);
        AppStart.next(challenge, ActivityStageFinish.class);
        main = ActivityChooseBookTest.changeBook(main, "日语五十音");
        tapStep(main, 0, 0);
        ActivityApplyClassTest.idleUntil(() -> quest().getStepState(0) == 3);
        assertEquals(3, quest().getStepState(0));
        ActivityApplyClassTest.nextDay(main);
    }

    @Test
    public void theExamClassesThirdDayChecksTheLessonTheUserWonItsStarsAndTheScenesRating() throws Exception {
        openOnDay("C21", 2);
        int points = user.getCurrentPoint();
        tapStep(main, 0, 0);
        assertTrue(dialogText().contains("考试共两部分：文字词汇和听解，考前请复习あ行。"));
        assertEquals(2, quest().getStepState(0));
        tapStep(main, 0, 0);
        assertEarned(main, 0, 5, points);

        tapStep(main, 0, 1);
        assertEquals("您尚未闯过あ行", ShadowToast.getTextOfLatestToast());
        assertEquals(1, quest().getStepState(1));
        wonTheFirstLessonWith(2);
        tapStep(main, 0, 1);
        assertEarned(main, 1, 2, points + 5);
        tapStep(main, 0, 2);
        assertEquals("あ行的あ行尚未获得3星", ShadowToast.getTextOfLatestToast());
        tapStep(main, 0, 3);
        assertEquals("您还没有达到评级，加油哦！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, quest().getStepState(3));
        wonTheFirstLessonWith(3);
        tapStep(main, 0, 2);
        tapStep(main, 0, 3);
        assertEquals(3, quest().getStepState(2));
        assertEquals(3, quest().getStepState(3));
        assertEquals(points + 5 + 2 + 3 + 3, user.getCurrentPoint());

        tapStep(main, 0, 4);
        assertTrue(dialogText().contains("微信分享"));
        press(DialogAction.POSITIVE);
        assertEquals("您还未安装微信", AccountScreens.dialogTitle());
    }

    /** The quest card's 任务回顾 (past days, newest first). */
    private ActivityMissionBack missionBack() {
        FragmentSceneListNewTest.tapOnList(main, R.id.mission_back_button);
        idle();
        return AppStart.next(main, ActivityMissionBack.class);
    }

    @Test
    public void theExamClassesFourthDayLinksThePronunciationQuestCountsItsOwnDaysAndReviewsTheDayBefore() throws Exception {
        openOnDay("C21", 3);
        int points = user.getCurrentPoint();
        // 挑战 takes the linked quest, which the home list then shows
        tapStep(main, 0, 0);
        assertTrue(dialogText().startsWith("五十音发音|考完练练发音：领取《日语五十音》发音任务|"));
        press(DialogAction.POSITIVE);
        assertEquals(5007, user.getQuests().get(1).getCurrentQuestId());
        assertTrue(FragmentSceneListNewTest.collectText(main.findViewById(R.id.main_list_view)).contains("|口语练习：あ行发音|"));
        assertEquals(2, quest().getStepState(0));
        tapStep(main, 0, 0);
        assertEarned(main, 0, 5, points);
        // the class itself has reached its 4th day
        tapStep(main, 0, 1);
        assertEarned(main, 1, 2, points + 5);

        // the day handed in (the fifth opens tomorrow), its share undone: in 任务回顾 its link, day-count and share steps are not reviewed;
        // the day before reopens its info, and its goal and share steps are not reviewed
        FragmentSceneListNewTest.tapOnList(main, R.id.submitButton);
        idle();
        press(DialogAction.POSITIVE);
        assertEquals(QuestManager.STATE_LOCKED_BY_TIME, quest().getQuestState());
        ActivityMissionBack back = missionBack();
        for (int step = 0; step < 2; step++) assertNotReviewed(back, 1, step);
        assertShareNotReviewed(back, 1, 2);
        AppStart.tap(ActivityMissionBackTest.card(back, 2).findViewWithTag("1-0"));
        idle();
        assertTrue(dialogText().startsWith("小胖情报|考试共两部分：文字词汇和听解，考前请复习あ行。|"));
        for (int step = 1; step < 4; step++) assertNotReviewed(back, 2, step);
        assertShareNotReviewed(back, 2, 4);
    }

    /** A tap on the step's row in the given card of 任务回顾 (card 1 the newest past day): the app's refusal. */
    private static void assertNotReviewed(ActivityMissionBack back, int card, int step) {
        ShadowToast.reset();
        AppStart.tap(ActivityMissionBackTest.card(back, card).findViewWithTag((card - 1) + "-" + step));
        idle();
        assertEquals("此任务不支持回顾", ShadowToast.getTextOfLatestToast());
    }

    /** A share step's row, which 任务回顾 hides (no user reaches it): its handler refuses it too. */
    private static void assertShareNotReviewed(ActivityMissionBack back, int card, int step) {
        View row = ActivityMissionBackTest.card(back, card).findViewWithTag((card - 1) + "-" + step);
        assertEquals(View.GONE, row.getVisibility());
        ShadowToast.reset();
        row.performClick();
        idle();
        assertEquals("此任务不支持回顾", ShadowToast.getTextOfLatestToast());
    }

    private static void writeOnThePad(String title) {
        assertEquals(title, AccountScreens.dialogTitle());
        AppStart.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        idle();
    }

    @Test
    public void theSpeakClassesLastDayEarnsAListenWritingAndASurveyByItsReceiptCodeReviewsThemAndGivesTheTreasure() throws Exception {
        openOnDay("D20", 1);
        int points = user.getCurrentPoint();
        // each word written once on the pad
        tapStep(main, 0, 0);
        for (int turn = 1; turn <= 3; turn++) writeOnThePad("听写 " + turn + "/3");
        assertEarned(main, 0, 5, points);

        // the served survey page, then its receipt code earns the step
        tapStep(main, 0, 1);
        ActivityWebPage page = AppStart.next(main, ActivityWebPage.class);
        WebView web = page.findViewById(R.id.webPage_WebView);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(AppStart.server().getBaseUrl() + "/quest/survey.html?"));
        page.finish();
        idle();
        assertEquals(2, quest().getStepState(1));
        tapStep(main, 0, 1);
        assertTrue(dialogText().startsWith("填写回执码得金|"));
        dialog().getInputEditText().setText("1234");
        assertFalse(dialog().getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog().getInputEditText().setText("5005");
        press(DialogAction.POSITIVE);
        assertEarned(main, 1, 5, points + 5);

        // the share step ends at the WeChat stand-in's 未安装 answer, so its progress is posted as a share would
        tapStep(main, 0, 2);
        assertTrue(dialogText().startsWith("微信分享|"));
        EventBus.getDefault().post(new AppEvents.LessonProgressEvent(0, 2));
        idle();
        // the last day's card's button reads 提交
        FragmentSceneListNewTest.tapOnList(main, R.id.actionButton);
        idle();
        press(DialogAction.POSITIVE);
        assertEquals(QuestManager.STATE_REWARD_PENDING, quest().getQuestState());

        // 任务回顾 reopens the pad and the survey page, with its bridge; the share step is not reviewed
        ActivityMissionBack back = missionBack();
        assertShareNotReviewed(back, 1, 2);
        View lastDay = ActivityMissionBackTest.card(back, 1);
        AppStart.tap(lastDay.findViewWithTag("0-0"));
        idle();
        writeOnThePad("听写 1/3");
        AppStart.tap(lastDay.findViewWithTag("0-1"));
        idle();
        Intent survey = shadowOf(back).getNextStartedActivity();
        assertTrue(survey.getStringExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL").endsWith("/quest/survey.html"));
        assertEquals("v1", survey.getStringExtra("com.bradedex.xz_cidao.VAL_WEBVIEW_HAS_JSBRIDGE"));
        back.finish();
        idle();

        // the quest's reward names its special mission (an echo stone badge), whose treasure card is given
        FragmentSceneListNewTest.tapOnList(main, R.id.actionButton);
        idle();
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals("铜制口语达人1段", ((TextView) done.findViewById(R.id.metalTextView)).getText().toString());
        assertEquals("1星回音石", ((TextView) done.findViewById(R.id.packageTextView)).getText().toString());
        assertTrue(ShadowToast.showedToast("获得宝物：1星回音石\n请进入“我的包裹”查看"));
    }
}
