package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassInfo;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.CustomCardHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;


@RunWith(RobolectricTestRunner.class)
public class ActivityApplyClassTest {

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    public static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        return ActivityClassServiceTest.row(list, position);
    }

    /** The free batch's questionnaire (from its intro page), answered and sent. */
    static ActivityApplyClass applyForTheFreeBatch() throws Exception {
        ActivityClassIntro intro = ActivityClassIntroTest.introOfTheFreeBatch();
        AppStart.tap(intro.findViewById(R.id.bottomButtonGroup));
        return answerAndSubmit(AppStart.next(intro, ActivityApplyClass.class));
    }

    /** The stand-in's questionnaire, answered and sent. */
    static ActivityApplyClass answerAndSubmit(ActivityApplyClass screen) throws Exception {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.questionnaireRecyclerView);
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());

        AppStart.tap(row(list, 0).itemView.findViewById(R.id.singleChoice1));
        assertEquals(3, list.getAdapter().getItemCount());
        ((EditText) row(list, 1).itemView.findViewById(R.id.inputEditText)).setText("半年");
        ((EditText) row(list, 2).itemView.findViewById(R.id.inputEditText)).setText("wx-123");

        AppStart.tap(screen.findViewById(R.id.questionnaireSubmitGroup));
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return screen;
    }

    /**
     * From the main screen: 报班学习 → the batch's button (its intro page's 立即报名 where it has one) → its questionnaire answered and sent → the result page
     * (the group's QR until the join deadline). The stand-in gives the class's quest on the application; the
     * app lists it at its next start, whose login reply names the user's quests: returns that main screen, where the
     * quest's card offers 领取 (its action button fetches today's steps).
     */
    static ActivityMainU1 applyToBatch(ActivityMainU1 main, String batchNickname) throws Exception {
        ActivityClassService service = ActivityClassIntroTest.classes(main);
        AppStart.tap(ActivityClassServiceTest.batchButton(service, batchNickname));
        android.app.Activity from = service;
        if (ActivityClassIntro.class.getName().equals(shadowOf(service).peekNextStartedActivity().getComponent().getClassName())) {
            // a batch applied for from its intro page: its 立即报名 opens the questionnaire
            from = ActivityClassIntroTest.opened(service);
            AppStart.tap(from.findViewById(R.id.bottomButtonGroup));
        }
        AppStart.next(answerAndSubmit(AppStart.next(from, ActivityApplyClass.class)), ActivityApplyClassResult.class);
        AppStart.newProcess();
        return AppStart.next(AppStart.keep(Robolectric.buildActivity(ActivityLogin.class).setup()), ActivityMainU1.class);
    }

    private static QuestManager classQuest() {
        return SyncManagerHolder.getInstance().getQuests().get(0);
    }

    /** The class quest card's button fetches the day's steps where it asks for them (请先领取今日任务). */
    static void fetchToday(ActivityMainU1 main) throws Exception {
        if (classQuest().getQuestState() != QuestManager.STATE_DAILY_PENDING) return;
        FragmentSceneListNewTest.tapOnList(main, R.id.actionButton);
        idleUntil(() -> classQuest().getQuestState() != QuestManager.STATE_DAILY_PENDING);
    }

    /**
     * Starts the day's first step by a tap (its dialog confirmed, the video that it starts waited for), which lets the
     * day be handed in.
     */
    static void startTheFirstStep(ActivityMainU1 main) throws Exception {
        FragmentSceneListNewTest.tapStep(main, 0, 0);
        if (ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()) FragmentSceneListNewTest.press(DialogAction.POSITIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idleUntil(() -> classQuest().getStepState(0) == 2);
    }

    /**
     * Hands today in (提前提交), which a day of more steps allows once its first step is started, then speeds the next
     * day up from the card (the user owns good 9: two free a day, then the quest's reward_point in coins) and fetches it.
     */
    static void nextDay(ActivityMainU1 main) throws Exception {
        QuestManager quest = classQuest();
        int day = quest.getCurrentStep();
        if (quest.getStepCount() > 1 && quest.getStepState(1) == 0) {
            if (quest.getMainType(0).matches("voice_talk_room.*|question_page|direct_challenge|elem_reach|quest_link")) {
                // a room's, a paper's, a challenge's or a quest link's step starts only from the work done on its screen or the quest it
                // takes, a word challenge's (elem_reach) from its row after a challenge won today, which the kana book's handwriting doesn't
                // allow by taps (FragmentSceneListNewGoalStepsTest#theIntroClassesThirdDaysWordChallengeCountsOnceAChallengeIsWonToday wins
                // one in another book); each is tested on its own day, not redone here: the client hands the day in, and the
                // home list reloads its cards as it does on that event
                assertTrue(SyncManagerHolder.getInstance().finishTodayQuest(quest, new ArrayList<>()));
                EventBus.getDefault().post(new AppEvents.ReloadCardsEvent());
            } else {
                startTheFirstStep(main);
            }
        }
        if (quest.getCurrentStep() == day) {
            FragmentSceneListNewTest.tapOnList(main, R.id.submitButton);
            idle();
            FragmentSceneListNewTest.press(DialogAction.POSITIVE);
        }
        idleUntil(() -> quest.getQuestState() == QuestManager.STATE_LOCKED_BY_TIME || quest.getQuestState() == QuestManager.STATE_DAILY_PENDING);
        fetchToday(main);
        assertEquals(QuestManager.STATE_LOCKED_BY_TIME, quest.getQuestState());
        // the waiting day's hint takes the speed-up; before 3 a.m., where the app's day ends, a day begun today is
        // already behind the pace, and the card shows its 加速 button instead of the hint's arrow
        FragmentSceneListNewTest.tapOnList(main, quest.isTimeUp() ? R.id.actionButton : R.id.hintContainer);
        idle();
        FragmentSceneListNewTest.press(DialogAction.POSITIVE);
        idleUntil(() -> quest.getQuestState() != QuestManager.STATE_LOCKED_BY_TIME);
        fetchToday(main);
        assertEquals(day + 1, quest.getCurrentStep());
    }

    /**
     * The home list on the given day of its class quest (after applyToBatch): today fetched, then each day before
     * handed in and the next sped up.
     */
    static void onDay(ActivityMainU1 main, int day) throws Exception {
        fetchToday(main);
        for (int i = 0; i < day; i++) nextDay(main);
    }

    @Test
    public void triggerOptionAddsItsSubQuestionAndTheApplicationGetsTheBatchsClass() throws Exception {
        Intent result = shadowOf(applyForTheFreeBatch()).getNextStartedActivity();
        assertEquals(ActivityApplyClassResult.class.getName(), result.getComponent().getClassName());
        ClassInfo info = result.getParcelableExtra("com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT");
        assertTrue(info.success);
        assertEquals("入门会话班", info.name);
        assertEquals(40001, info.classId);
        assertEquals("20310101-085959", info.deadline);
        assertTrue(info.questionnaireResult.contains("wx-123"));
    }

    @Test
    public void thePaidBatchsQuestIsClaimedFromTheApplyResultOnceTheJoinDeadlineHasPassed() throws Exception {
        ActivityMainU1 main = AppStart.loginToMainOwning(500);
        ActivityClassService service = ActivityClassIntroTest.classes(main);
        AppStart.tap(ActivityClassServiceTest.batchButton(service, "B21"));
        ActivityApplyClass screen = answerAndSubmit(AppStart.next(service, ActivityApplyClass.class));
        Intent next = shadowOf(screen).getNextStartedActivity();
        ClassInfo info = next.getParcelableExtra("com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT");
        assertEquals(40002, info.classId);

        // the result page once its join deadline (the device's clock, 2031 for B21) has passed
        info.deadline = "20200101-000000";
        ActivityApplyClassResult result = AppStart.keep(Robolectric.buildActivity(ActivityApplyClassResult.class,
                next.putExtra("com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT", info)).setup());
        assertEquals("领取班级任务", ((TextView) result.findViewById(R.id.qrCodeTextView)).getText().toString());
        AppStart.tap(result.findViewById(R.id.showQRCodeGroup));
        idleUntil(result::isFinishing);
        assertTrue(ShadowToast.showedToast("班级任务已领取"));
        assertEquals("日语五十音", AppPreferences.getLastNotebookName());
        RecyclerView home = main.findViewById(R.id.main_list_view);
        assertEquals("直播小班课 1/1", ((TextView) home.findViewById(R.id.quest_title)).getText().toString());
    }

    @Test
    public void aClassBatchsQuestAndProgressCardShowOnTheHomeListFromTheNextStartAfterApplyingAndTheCardOpensTheResult() throws Exception {
        ActivityMainU1 main = applyToBatch(AppStart.loginToMain("日语五十音"), "C20");
        RecyclerView home = main.findViewById(R.id.main_list_view);
        assertEquals("辅导班 1/1", ((TextView) home.findViewById(R.id.quest_title)).getText().toString());
        AppStart.assertShown(home.findViewById(R.id.quest_title));
        // the application's progress card, kept from the session that applied
        assertTrue(CustomCardHelper.hasCard(20, "tutor-apply"));
        assertEquals("C20期报名进度", ((TextView) home.findViewById(R.id.mainTitleTextView)).getText().toString());
        FragmentSceneListNewTest.tapCard(main, "C20期报名进度");
        ActivityApplyClassResult result = AppStart.next(main, ActivityApplyClassResult.class);
        final TextView timer = result.findViewById(R.id.timerTextView);
        idleUntil(() -> timer.getText().toString().startsWith("距离加群截止还有"));
        assertTrue(timer.getText().toString().startsWith("距离加群截止还有"));
        // the batch's group QR (qr_40003.png)
        RecyclerView messages = result.findViewById(R.id.messageRecyclerView);
        ActivityApplyClassResultTest.assertShownColour(0xff208040, (ImageView) row(messages, 0).itemView.findViewById(R.id.draweeView));
    }
}
