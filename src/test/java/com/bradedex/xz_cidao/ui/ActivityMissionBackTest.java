/*
 * Robolectric tests for the screen that lists a class quest's past days, which each test reaches
 * by signing in, applying to a batch, moving the quest on some days and tapping the home list
 * card's button through missionBack. The static helpers open, card, examNotice and confirm are
 * shared with ActivityQuestionPageV2Test, which uses them to reach the same past-day steps. State
 * shared across a test sits in singletons, namely the quest manager from SyncManagerHolder,
 * ExamAnswerManager and the server from AppStart.server(). Tests call these directly to act as
 * another device of the same account, and tearDown calls AppStart.finishAll after each test.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ExamAnswerManager;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.tool.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import analytics.SyncManagerHolder;

/** The mission back page of a class quest, opened from its home-list card's past-days button. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMissionBackTest {
    /**
     * JUnit runs this after every test, whether it passed or failed, so screens one test opened
     * are not left for the next.
     */
    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    /** Signs in as the owner of good 9, applies to the batch, goes on passedDays of its quest, then taps its card's past-days button. */
    static ActivityMissionBack open(String batch, int passedDays) throws Exception {
        ActivityMainU1 main = ActivityApplyClassTest.applyToBatch(AppStart.loginToMainOwning(new int[]{9}, "日语五十音"), batch);
        // onDay runs before the list is opened, so the screen has passedDays past days to list.
        ActivityApplyClassTest.onDay(main, passedDays);
        return missionBack(main);
    }

    /** The quest card's past-days button. */
    private static ActivityMissionBack missionBack(ActivityMainU1 main) {
        FragmentSceneListNewTest.tapOnList(main, R.id.mission_back_button);
        // Idling lets the tap's queued work run, so the ActivityMissionBack start that
        // AppStart.next looks for has been issued.
        AccountScreens.idle();
        return AppStart.next(main, ActivityMissionBack.class);
    }

    private static QuestManager quest() {
        // Each test here applies to a single batch, so the manager's first quest is read as that
        // batch's quest.
        return SyncManagerHolder.getInstance().getQuests().get(0);
    }

    /** The card at this position of the list (at phone size), scrolled to as a user scrolls. */
    static View card(ActivityMissionBack screen, int position) {
        // ActivityClassServiceTest.row returns the holder at the position; its itemView is the
        // whole card, so callers search it by id or by tag.
        return ActivityClassServiceTest.row(screen.findViewById(R.id.main_list_view_back), position).itemView;
    }

    @Test
    public void pastDaysAreListedNewestFirstAndTheFirstDaysQuizReopensTheQuestionPage() throws Exception {
        ActivityMissionBack screen = open("B20", 2);
        // Two passed days give three rows in the list.
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.main_list_view_back)).getAdapter().getItemCount());
        // Row 1 carries day 2 and row 2 carries day 1, so the newer day sits above the older; row
        // 0 is not checked.
        assertEquals("2", ((TextView) card(screen, 1).findViewById(R.id.mission_day)).getText().toString());
        View day1 = card(screen, 2);
        assertEquals("1", ((TextView) day1.findViewById(R.id.mission_day)).getText().toString());

        // findViewWithTag finds the step view tagged 1-1 inside day 1's card, and tapping it is
        // expected to start the question page.
        AppStart.tap(day1.findViewWithTag("1-1"));
        // peekNextStartedActivity only looks at the start request and does not consume it, so
        // getNextStartedActivity below still returns it.
        ActivityApplyClassTest.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityQuestionPageV2.class.getName(), page.getComponent().getClassName());
        // The extras carry the paper id 7001 and step index 1; the default of -1 makes a missing
        // extra fail the check.
        assertEquals(7001, page.getIntExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", -1));
        assertEquals(1, page.getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", -1));
    }

    @Test
    public void dayWithoutStepsIsFetchedAgainFromItsCard() throws Exception {
        // The main screen is built by hand rather than through open, because the days must be
        // handed in through the manager and the process restarted before the list is shown.
        ActivityMainU1 main = ActivityApplyClassTest.applyToBatch(AppStart.loginToMainOwning(new int[]{9}, "日语五十音"), "B20");
        ActivityApplyClassTest.fetchToday(main);
        // the first two days handed in on another device (as the client does): this one never fetched the second's steps
        for (int day = 0; day < 2; day++) assertTrue(SyncManagerHolder.getInstance().finishTodayQuest(quest(), new ArrayList<JSONObject>()));
        // the app's next start lists the quest as it now stands
        AppStart.newProcess();
        // After newProcess the login screen is built and set up again, and AppStart.next waits for
        // the ActivityMainU1 that it starts.
        main = AppStart.next(AppStart.keep(Robolectric.buildActivity(ActivityLogin.class).setup()), ActivityMainU1.class);
        ActivityApplyClassTest.fetchToday(main);
        ActivityMissionBack screen = missionBack(main);
        // Row 1 is day 2, whose steps this device never fetched, so its card must show
        // hintContainer.
        View day2 = card(screen, 1);
        assertEquals(View.VISIBLE, day2.findViewById(R.id.hintContainer).getVisibility());

        // The hint's tap fetches that day's steps; idleUntil polls until getStepsList(1, true) is
        // non-null, index 1 being the second day handed in by the loop above.
        AppStart.tap(day2.findViewById(R.id.hintContainer));
        ActivityApplyClassTest.idleUntil(() -> quest().getStepsList(1, true) != null);

        assertEquals("跟读", quest().getStepsList(1, true).get(0).stepName);
        // The card is looked up again rather than reused, so the check reads the row as the list
        // now shows it, with the hint hidden.
        assertEquals(View.GONE, card(screen, 1).findViewById(R.id.hintContainer).getVisibility());
    }

    /** Taps the past day's exam step of class quest 40004 and returns the exam notice that it opens. */
    static MaterialDialog examNotice(ActivityMissionBack screen) throws Exception {
        // Row 1 is the single past day when open is called with 1, and the tag 0-0 picks the step
        // view within it.
        AppStart.tap(card(screen, 1).findViewWithTag("0-0"));
        // The poll waits until the newest dialog is a MaterialDialog, because the download dialog
        // is shown first and the notice only after it.
        ActivityApplyClassTest.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The notice's positive button is enabled only when this text equals
     * R.string.exam_notice_read_and_confirm_text, as the timed exam test checks.
     */
    static void confirm(MaterialDialog notice, String typed) {
        ((TextView) notice.findViewById(R.id.examConfirmEditText)).setText(typed);
    }

    @Test
    public void timedExamStartsOnlyAfterTheTypedConfirmationWithItsTimeLimit() throws Exception {
        ActivityMissionBack screen = open("C21", 1);
        MaterialDialog notice = examNotice(screen);
        // the notice came after the paper's one image was downloaded under the download dialog
        DialogFragment download = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("QuestReceiveDialog");
        // After the notice opens, the download dialog can still be found under the tag
        // QuestReceiveDialog, so its progress bar can be read.
        ProgressBar progress = download.getDialog().findViewById(R.id.progressBar);
        // A max of 1 with progress at 1 means one file was to be fetched and it was fetched.
        assertEquals(1, progress.getMax());
        assertEquals(1, progress.getProgress());
        // The paper's first page text is the image's address; it must end with the paper's image
        // path, and AppUtils.getFilePath must map it to a file that exists.
        String image = ExamAnswerManager.getInstance().getAllPageTexts().get(0);
        assertTrue(image.endsWith("/quest/class-quest/question-data/7002/ku.png"));
        assertTrue(new File(AppUtils.getFilePath(image)).exists());
        assertTrue(((TextView) notice.findViewById(R.id.examHintTextView)).getText().toString()
                .contains("本次考试时间为20分钟，第1部分：文字词汇；第2部分：听解。"));

        // A phrase other than the resource string leaves the positive button disabled.
        confirm(notice, "我遵守纪律");
        assertFalse(notice.getActionButton(DialogAction.POSITIVE).isEnabled());
        confirm(notice, screen.getString(R.string.exam_notice_read_and_confirm_text));
        assertTrue(notice.getActionButton(DialogAction.POSITIVE).isEnabled());
        AppStart.tap(notice.getActionButton(DialogAction.POSITIVE));
        ActivityApplyClassTest.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityQuestionPageV2.class.getName(), page.getComponent().getClassName());
        // The page opens as type exam and carries an answer auth key.
        assertEquals("exam", page.getStringExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_TYPE"));
        assertTrue(page.hasExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ANSWER_AUTH_KEY"));
        // The server recorded 20 * 60 = 1200 seconds for this account and paper 7002, which
        // matches the notice's time.
        assertEquals(20 * 60, AppStart.server().examTimeLimit(AccountScreens.EMAIL, 7002));
    }

    @Test
    public void examHandedInElsewhereMeanwhileOpensAsSubmitted() throws Exception {
        ActivityMissionBack screen = open("C21", 1);
        MaterialDialog notice = examNotice(screen);
        // the same account hands the paper in from another device while the notice is open
        assertTrue(SyncManagerHolder.getInstance().startAnswerQuestionPage(7002, "other-device", 60));
        // startAnswerQuestionPage opened paper 7002 under the key other-device with 60; this
        // submit hands it in under that same key, and both calls must succeed.
        assertTrue(SyncManagerHolder.getInstance().submitAutoGradedAnswer(quest(), 0, 7002, "{}", 0, "exam", "other-device", "",
                new ArrayList<String>(), new AtomicReference<JSONObject>()));

        // The user still confirms the notice on this device after the paper was handed in
        // elsewhere.
        confirm(notice, screen.getString(R.string.exam_notice_read_and_confirm_text));
        AppStart.tap(notice.getActionButton(DialogAction.POSITIVE));
        ActivityApplyClassTest.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent page = shadowOf(screen).getNextStartedActivity();
        // No auth key is sent with the page, the manager reports the paper submitted, and the
        // server keeps the other device's limit of 60 instead of 1200.
        assertNull(page.getStringExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ANSWER_AUTH_KEY"));
        assertTrue(ExamAnswerManager.getInstance().isSubmitted());
        assertEquals(60, AppStart.server().examTimeLimit(AccountScreens.EMAIL, 7002));
    }
}
