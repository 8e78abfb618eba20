/*
 * Checks each step that class quest batch D21 serves on days 1 to 3. Each test logs in through
 * openDay, taps a step on the home list with tapStep, and follows the dialog or started screen
 * until assertEarned sees the step done and the points grown by its coins, counted from the total
 * read just before. tapYesterdaysStep then moves to the next day and taps the same step in 任务回顾,
 * and assertReopens checks which screen it starts. The field main, set by openDay, is shared by
 * every helper that reads the main screen, so openDay must run first; tearDown ends each test's
 * screens and server.
 */
package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static com.bradedex.xz_cidao.ui.FragmentSceneListNewTest.dialog;
import static com.bradedex.xz_cidao.ui.FragmentSceneListNewTest.dialogText;
import static com.bradedex.xz_cidao.ui.FragmentSceneListNewTest.press;
import static com.bradedex.xz_cidao.ui.FragmentSceneListNewTest.tapStep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.QuestManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import analytics.NoteBookVoiceHolder;
import analytics.PracticeHolder;
import analytics.SyncManagerHolder;

/**
 * The days of class quest 40006 (batch D21) that serve a step of each kind: each step opens its screen in quest mode
 * from the home list, finishing it earns the step's coins from the stand-in, and the next day 任务回顾 reopens it.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassQuestDaysTest {
    /**
     * Null until openDay sets it; list, assertPlays, started and tapYesterdaysStep all read it.
     */
    private ActivityMainU1 main;

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    private static QuestManager quest() {
        // The first quest the sync manager holds; in these tests that is the one applied to in
        // openDay.
        return SyncManagerHolder.getInstance().getQuests().get(0);
    }

    private static int points() {
        // Read before a step so assertEarned can compare the total after it.
        return SyncManagerHolder.getInstance().getCurrentPoint();
    }

    private static void pickItem(String name) throws Exception {
        // The item list inside the window of the dialog currently showing.
        ListView items = ActivityCollectBookTest.findList(dialog().getWindow().getDecorView());
        for (int i = 0; i < items.getChildCount(); i++) {
            // The name must be the row's whole first text: for "上课", a row reading "上课1|…" fails,
            // because the character after the name is not "|".
            if (FragmentSceneListNewTest.collectText(items.getChildAt(i)).startsWith(name + "|")) {
                // The child index serves as both position and id, which matches the adapter
                // position only while the list shows its first row at the top.
                items.performItemClick(items.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        // Fails the test rather than tapping nothing and going on.
        throw new AssertionError("no item " + name);
    }

    private RecyclerView list() {
        return main.findViewById(R.id.main_list_view);
    }

    /** Waits for the video that the step started (its finished event follows a second later). */
    private void afterTheVideo() {
        // Advances the main looper's clock, so delayed posts within two seconds run; the
        // step-state checks that follow depend on them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * The video that the step started, for its quest step (not built: a video played by its vdata id ends at the
     * blank generateUserKey formats, see README).
     */
    private void assertPlays(int step) throws Exception {
        // Consumes the intent without building the video screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityDirectVideoFullscreen.class.getName(), next.getComponent().getClassName());
        // The default of -1 fails against any real step index when the extra is missing.
        assertEquals(step, next.getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", -1));
    }

    /** The screen that the step started, in quest mode for it. */
    private <T extends android.app.Activity> T started(Class<T> screen, int step) throws Exception {
        // The screen may start only after asynchronous work; peeking leaves the intent for
        // AppStart.next.
        ActivityApplyClassTest.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).peekNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(step, next.getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", -1));
        // Rechecks the class, then builds the screen and keeps it for finishAll.
        return AppStart.next(main, screen);
    }

    /** The step's progress reached the stand-in: the step is done and its coins are added, as its row shows. */
    private void assertEarned(int step, int coins, int before) throws Exception {
        // Callers add coins earned elsewhere during the step to before, for example before + 6 for
        // two right translations.
        FragmentSceneListNewTest.assertEarned(main, step, coins, before);
    }

    /** Applies to batch D21 (quest 40006) from the main screen, as the owner of good 9, then goes on to the day. */
    private void openDay(int day) throws Exception {
        // The book 日语五十音 and good 9 are set up for the account before the batch is applied to.
        main = ActivityApplyClassTest.applyToBatch(AppStart.loginToMainOwning(new int[]{9}, "日语五十音"), "D21");
        ActivityApplyClassTest.onDay(main, day);
    }

    /** The next day, 任务回顾's card of the day before: a tap on the step. */
    private ActivityMissionBack tapYesterdaysStep(int step) throws Exception {
        // Makes the day just finished a past day, so 任务回顾 lists it.
        ActivityApplyClassTest.nextDay(main);
        AppStart.tap(list().findViewById(R.id.mission_back_button));
        idle();
        ActivityMissionBack back = AppStart.next(main, ActivityMissionBack.class);
        // Card 1 holds the newest past day, and its rows carry tags whose prefix 0 is that card's
        // index minus one.
        AppStart.tap(ActivityMissionBackTest.card(back, 1).findViewWithTag("0-" + step));
        idle();
        return back;
    }

    private static void assertReopens(ActivityMissionBack back, Class<?> screen) throws Exception {
        // Only the class of the started screen is checked, not its extras.
        ActivityApplyClassTest.idleUntil(() -> shadowOf(back).peekNextStartedActivity() != null);
        assertEquals(screen.getName(), shadowOf(back).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void questionGainVideoIsWatchedThenAnsweredForItsCoins() throws Exception {
        openDay(1);
        int before = points();
        tapStep(main, 0, 0);
        assertTrue(dialogText().contains("看完视频，答题得金"));
        press(DialogAction.POSITIVE);
        assertPlays(0);
        afterTheVideo();
        // The step stays at state 2 after the video; only the second tap and the answer earn it.
        assertEquals(2, quest().getStepState(0));
        tapStep(main, 0, 0);
        assertTrue(dialogText().contains("答题得金"));
        press(DialogAction.POSITIVE);
        dialog().getInputEditText().setText("おはよう");
        // Lets the typed text be processed before the positive button is pressed.
        idle();
        press(DialogAction.POSITIVE);
        assertEarned(0, 5, before);

        // The review starts with the same video-then-answer dialog as the first tap did.
        ActivityMissionBack back = tapYesterdaysStep(0);
        assertTrue(dialogText().contains("看完视频，答题得金"));
        press(DialogAction.POSITIVE);
        assertReopens(back, ActivityDirectVideoFullscreen.class);
    }

    @Test
    public void questionGainVideoListPlaysThePickedVideoThenIsAnsweredForItsCoins() throws Exception {
        openDay(1);
        // The other steps of the day are tapped only after its first step is started.
        ActivityApplyClassTest.startTheFirstStep(main);
        int before = points();
        tapStep(main, 0, 1);
        pickItem("上课");
        assertPlays(1);
        afterTheVideo();
        assertEquals(2, quest().getStepState(1));
        tapStep(main, 0, 1);
        // This step shows an extra dialog before the question dialog, unlike step 0.
        press(DialogAction.POSITIVE);
        assertTrue(dialogText().contains("答对所有问题，就能得到金币"));
        press(DialogAction.POSITIVE);
        dialog().getInputEditText().setText("おはよう");
        idle();
        press(DialogAction.POSITIVE);
        assertEarned(1, 5, before);

        ActivityMissionBack back = tapYesterdaysStep(1);
        pickItem("上课");
        assertReopens(back, ActivityDirectVideoFullscreen.class);
    }

    @Test
    public void resVideoListPlaysThePickedVideoThenGainsItsCoins() throws Exception {
        openDay(1);
        ActivityApplyClassTest.startTheFirstStep(main);
        int before = points();
        tapStep(main, 0, 2);
        pickItem("问候");
        assertPlays(2);
        afterTheVideo();
        tapStep(main, 0, 2);
        // The button reads 得金 once the video has played: the second tap only collects.
        assertEquals("得金", dialog().getActionButton(DialogAction.POSITIVE).getText().toString());
        press(DialogAction.POSITIVE);
        assertEarned(2, 5, before);

        ActivityMissionBack back = tapYesterdaysStep(2);
        pickItem("问候");
        assertReopens(back, ActivityDirectVideoFullscreen.class);
    }

    @Test
    public void wordPlayPlaysTheLessonsWordsThenGainsItsCoins() throws Exception {
        openDay(2);
        int before = points();
        tapStep(main, 0, 0);
        // Consumes the intent, so the words screen is never built; the notebook it would play is
        // checked instead.
        assertEquals(ActivityPlayWords.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // lesson 1 of the book: あ行
        assertEquals(5, PracticeHolder.getNoteBook().ShowSize());
        // Opening the words screen is enough to bring the step to state 2.
        assertEquals(2, quest().getStepState(0));
        tapStep(main, 0, 0);
        assertEarned(0, 5, before);

        assertReopens(tapYesterdaysStep(0), ActivityPlayWords.class);
    }

    @Test
    public void directLearnListLearnsTheListsWordsForItsCoins() throws Exception {
        openDay(2);
        ActivityApplyClassTest.startTheFirstStep(main);
        int before = points();
        tapStep(main, 0, 1);
        ActivityRecite screen = started(ActivityRecite.class, 1);
        assertEquals("あ|あ", PracticeHolder.getNoteBook().ReadWord(0));
        // Capped at 100 rounds, so a screen that never finishes fails on the toast assertion
        // instead of looping forever.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            ActivityReciteTest.learnOn(screen);
        }
        assertTrue(ShadowToast.showedToast("学习完成"));
        assertEarned(1, 3, before);

        assertReopens(tapYesterdaysStep(1), ActivityRecite.class);
    }

    @Test
    public void customDirectChallengeListRunsTheServedNotebooksChallengeForItsCoins() throws Exception {
        openDay(2);
        ActivityApplyClassTest.startTheFirstStep(main);
        int before = points();
        tapStep(main, 0, 2);
        // Losing every heart still finishes the challenge, and the step is earned anyway.
        ActivityComplexChallengeTest.loseEveryHeart(started(ActivityComplexChallenge.class, 2));
        assertEarned(2, 5, before);

        assertReopens(tapYesterdaysStep(2), ActivityComplexChallenge.class);
    }

    @Test
    public void customWordPlayPlaysTheServedNotebookThenGainsItsCoins() throws Exception {
        openDay(3);
        int before = points();
        tapStep(main, 0, 0);
        ActivityApplyClassTest.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPlayWords.class.getName(), play.getComponent().getClassName());
        // The default of true makes a missing extra fail.
        assertFalse(play.getBooleanExtra("com.bradedex.xz_cidao.VAL_USE_DEFAULT_NOTEBOOK", true));
        // the served notebook's あ行
        assertEquals("あ|あ", NoteBookVoiceHolder.getNoteBook().ReadWord(0));
        assertEquals(2, quest().getStepState(0));
        tapStep(main, 0, 0);
        assertEarned(0, 5, before);

        assertReopens(tapYesterdaysStep(0), ActivityPlayWords.class);
    }

    @Test
    public void translateChallengeAsksTheStepsSentencesAndARightRoundEarnsItsCoins() throws Exception {
        openDay(3);
        ActivityApplyClassTest.startTheFirstStep(main);
        int before = points();
        tapStep(main, 0, 1);
        ActivityTranslateQuiz screen = started(ActivityTranslateQuiz.class, 1);
        // Runs posts due within a second before the first answer is typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String[] answers = {"私は学生です。", "これは本です。"};
        for (String answer : answers) {
            AccountScreens.type(screen, R.id.tq_edit_text, answer);
            AccountScreens.click(screen, R.id.send_button);
            idle();
            ViewGroup options = screen.findViewById(R.id.optionListGroup);
            for (int i = 0; i < options.getChildCount(); i++) {
                // Taps only the option whose text is 下一题, moving on to the next sentence.
                if ("下一题".equals(((TextView) options.getChildAt(i)).getText().toString())) AppStart.tap(options.getChildAt(i));
            }
            idle();
        }
        // each right answer's 3 coins, then the step's
        assertEarned(1, 5, before + 6);

        assertReopens(tapYesterdaysStep(1), ActivityTranslateQuiz.class);
    }

    @Test
    public void voiceTalkRoomDialogRecordsTheFirstRoleOfTheLessonsDialogForItsCoins() throws Exception {
        openDay(3);
        ActivityApplyClassTest.startTheFirstStep(main);
        int before = points();
        tapStep(main, 0, 2);
        // The helper returns the room once the first role's lines are recorded.
        ActivityTalkRoomDialog room = ActivityTalkRoomDialogTest.playFirstRole(started(ActivityTalkRoomDialog.class, 2));
        // going on from the last line (the closing scene's, no role's) submits the part
        AccountScreens.click(room, R.id.nextActionButton3);
        // the room's own reward for the part (the stand-in's reward_match_group_like_gain_point, 2), then the step's
        assertEarned(2, 5, before + 2);

        // The review starts the talk room again, not a dialog.
        assertReopens(tapYesterdaysStep(2), ActivityTalkRoomDialog.class);
    }
}
