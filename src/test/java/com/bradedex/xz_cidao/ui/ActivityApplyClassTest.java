package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassInfo;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.CustomCardHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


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
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** The free batch's questionnaire (from its intro page), answered and sent. */
    static ActivityApplyClass applyForTheFreeBatch() throws Exception {
        ActivityClassIntro intro = ActivityClassIntroTest.introOfTheFreeBatch();
        intro.findViewById(R.id.bottomButtonGroup).performClick();
        return answerAndSubmit(AppStart.next(intro, ActivityApplyClass.class));
    }

    /** The stand-in's questionnaire, answered and sent. */
    static ActivityApplyClass answerAndSubmit(ActivityApplyClass screen) throws Exception {
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.questionnaireRecyclerView);
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());

        row(list, 0).itemView.findViewById(R.id.singleChoice1).performClick();
        assertEquals(3, list.getAdapter().getItemCount());
        ((EditText) row(list, 1).itemView.findViewById(R.id.inputEditText)).setText("半年");
        ((EditText) row(list, 2).itemView.findViewById(R.id.inputEditText)).setText("wx-123");

        screen.findViewById(R.id.questionnaireSubmitGroup).performClick();
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return screen;
    }

    /**
     * From the main screen: 报班学习 → the batch's button → its questionnaire answered and sent → the result page
     * (the group's QR until the join deadline). The stand-in gives the class's quest on the application; the
     * app lists it at its next start, whose login reply names the user's quests: returns that main screen, where the
     * quest's card offers 领取 (its action button fetches today's steps).
     */
    static ActivityMainU1 applyToBatch(ActivityMainU1 main, String batchNickname) throws Exception {
        main.findViewById(R.id.classGroup).performClick();
        ActivityClassService service = AppStart.next(main, ActivityClassService.class);
        RecyclerView groups = service.findViewById(R.id.classServiceRecyclerView);
        TextView apply = null;
        for (int g = 0; apply == null && g < groups.getAdapter().getItemCount(); g++) {
            RecyclerView plans = row(groups, g).itemView.findViewById(R.id.classPlanRecyclerView);
            for (int p = 0; plans != null && p < plans.getAdapter().getItemCount(); p++) {
                if (batchNickname.equals(((TextView) row(plans, p).itemView.findViewById(R.id.batchNickname_TextView)).getText().toString())) {
                    apply = ActivityClassServiceTest.button(row(groups, g), p);
                }
            }
        }
        apply.performClick();
        AppStart.next(answerAndSubmit(AppStart.next(service, ActivityApplyClass.class)), ActivityApplyClassResult.class);
        AppStart.newProcess();
        return AppStart.next(AppStart.keep(Robolectric.buildActivity(ActivityLogin.class).setup()), ActivityMainU1.class);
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
        main.findViewById(R.id.classGroup).performClick();
        ActivityClassService service = AppStart.next(main, ActivityClassService.class);
        RecyclerView.ViewHolder batches = ActivityClassServiceTest.row((RecyclerView) service.findViewById(R.id.classServiceRecyclerView), 0);
        ActivityClassServiceTest.button(batches, 1).performClick();
        ActivityApplyClass screen = answerAndSubmit(AppStart.next(service, ActivityApplyClass.class));
        Intent next = shadowOf(screen).getNextStartedActivity();
        ClassInfo info = next.getParcelableExtra("com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT");
        assertEquals(40002, info.classId);

        // the result page once its join deadline (the device's clock, 2031 for B21) has passed
        info.deadline = "20200101-000000";
        ActivityApplyClassResult result = AppStart.keep(Robolectric.buildActivity(ActivityApplyClassResult.class,
                next.putExtra("com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT", info)).setup());
        assertEquals("领取班级任务", ((TextView) result.findViewById(R.id.qrCodeTextView)).getText().toString());
        result.findViewById(R.id.showQRCodeGroup).performClick();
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
        // the application's progress card, kept from the session that applied
        assertTrue(CustomCardHelper.hasCard(20, "tutor-apply"));
        assertEquals("C20期报名进度", ((TextView) home.findViewById(R.id.mainTitleTextView)).getText().toString());
        home.findViewById(R.id.darkerView).performClick();
        final TextView timer = AppStart.next(main, ActivityApplyClassResult.class).findViewById(R.id.timerTextView);
        idleUntil(() -> timer.getText().toString().startsWith("距离加群截止还有"));
        assertTrue(timer.getText().toString().startsWith("距离加群截止还有"));
    }
}
