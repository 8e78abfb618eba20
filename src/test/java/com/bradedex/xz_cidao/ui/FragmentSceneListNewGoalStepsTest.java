package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.QuestManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

/** The served days of class quests 40004 and 40005 whose steps check the user's own progress, from the home list. */
@RunWith(RobolectricTestRunner.class)
public class FragmentSceneListNewGoalStepsTest {
    private ActivityMainU1 main;
    private ClassQuestManager user;

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    /**
     * As the owner of good 9, the class quest taken, then each day up to `day` submitted early and sped up from its
     * card (two free speed-ups a day, then 30 coins), as the day would otherwise open on its date.
     */
    private void openOnDay(int questId, int day) throws Exception {
        main = AppStart.loginToMainOwning(new int[]{9}, "日语五十音", questId);
        user = SyncManagerHolder.getInstance();
        while (quest().getCurrentStep() < day) {
            // the day's share step ends at the WeChat stand-in's 未安装 answer, so its progress is posted as a share would
            int share = 0;
            while (!quest().getMainType(share).equals("tap") && !quest().getMainType(share).equals("share")) share++;
            EventBus.getDefault().post(new AppEvents.LessonProgressEvent(0, share));
            idle();
            main.findViewById(R.id.submitButton).performClick();
            idle();
            dialog().getActionButton(DialogAction.POSITIVE).performClick();
            idle();
            main.findViewById(R.id.actionButton).performClick();
            idle();
            dialog().getActionButton(DialogAction.POSITIVE).performClick();
            idle();
            if (quest().getQuestState() == QuestManager.STATE_DAILY_PENDING) {
                main.findViewById(R.id.actionButton).performClick();
                idle();
            }
        }
        assertEquals(QuestManager.STATE_IN_PROGRESS, quest().getQuestState());
    }

    private QuestManager quest() {
        return user.getQuests().get(0);
    }

    private void tapStep(int step) {
        RecyclerView list = main.findViewById(R.id.main_list_view);
        list.findViewWithTag("0-" + step).performClick();
        idle();
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String dialogText() {
        return collectText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static String collectText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(collectText(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    /**
     * The user's result in lesson あ行 (lesson 1 of scene 0) as a won challenge leaves it: its stars, then the scene's
     * rating as the stage screen recounts it. (The kana challenge is written by hand, which can't be judged here.)
     */
    private static void wonTheFirstLessonWith(int stars) {
        PracticeHolder.getNoteBook().ScheduleSetTurn(PracticeHolder.getNoteBook().LessonToIndex(1), stars);
        PracticeHolder.session.updateMetalLevel(0);
    }

    @Test
    public void theExamClassesThirdDayChecksTheLessonTheUserWonItsStarsAndTheScenesRating() throws Exception {
        openOnDay(40004, 2);
        int points = user.getCurrentPoint();
        tapStep(0);
        assertTrue(dialogText().contains("考试共两部分：文字词汇和听解，考前请复习あ行。"));
        assertEquals(2, quest().getStepState(0));
        tapStep(0);
        assertEquals(3, quest().getStepState(0));
        assertEquals(points + 1, user.getCurrentPoint());

        tapStep(1);
        assertEquals("您尚未闯过あ行", ShadowToast.getTextOfLatestToast());
        assertEquals(1, quest().getStepState(1));
        wonTheFirstLessonWith(2);
        tapStep(1);
        assertEquals(3, quest().getStepState(1));
        tapStep(2);
        assertEquals("あ行的あ行尚未获得3星", ShadowToast.getTextOfLatestToast());
        tapStep(3);
        assertEquals("您还没有达到评级，加油哦！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, quest().getStepState(3));
        wonTheFirstLessonWith(3);
        tapStep(2);
        tapStep(3);
        assertEquals(3, quest().getStepState(2));
        assertEquals(3, quest().getStepState(3));
        assertEquals(points + 1 + 2 + 3 + 3, user.getCurrentPoint());

        tapStep(4);
        assertTrue(dialogText().contains("微信分享"));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("您还未安装微信", AccountScreens.dialogTitle());
    }
}
