package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.ExamAnswerManager;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityQuestionPageV2Test {
    private StubServer server;
    private ClassQuestManager manager;

    @Before
    public void setUp() throws Exception {
        server = AccountScreens.startServer();
        manager = AccountScreens.signIn(AccountScreens.PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    /** Turns the pager to the page and returns the view shown there. */
    private static View turnTo(ActivityQuestionPageV2 screen, int page) {
        ViewPager pager = screen.findViewById(R.id.questionPage_ViewPager);
        pager.setCurrentItem(page);
        AccountScreens.idle();
        layout(screen.getWindow().getDecorView());
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        return null;
    }

    @Test
    public void pagesAnsweredOneByOneAreSubmittedAndGraded() throws Exception {
        // what FragmentSceneListNew.QuestLoadTask does for the class quiz step before it opens the page
        manager.takeQuest(40001);
        int questIdx = manager.getQuests().size() - 1;
        String[] data = {""};
        ArrayList<String> img = new ArrayList<>(), mp3 = new ArrayList<>();
        manager.getQuestionPage(7001, data, img, mp3);
        assertEquals(0, ExamAnswerManager.getInstance().load(7001, data[0], mp3, img,
                AppPreferences.toHostUrl("http://download.example/quest/class-quest/question-data/"), true));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityQuestionPageV2.class)
                .putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", 7001)
                .putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_TYPE", "normal")
                .putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIdx)
                .putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", 2)
                .putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "小测验")
                .putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_SUBMIT_REQUIRE", "");
        final ActivityQuestionPageV2 screen = Robolectric.buildActivity(ActivityQuestionPageV2.class, intent).setup().get();
        int before = manager.getCurrentPoint();

        turnTo(screen, 0).findViewWithTag("choiceItem-single_choice-0-0").performClick();
        turnTo(screen, 1).findViewWithTag("choiceItem-single_choice-0-1").performClick();
        turnTo(screen, 2).findViewById(R.id.submitButton).performClick();
        ActivityApplyClassTest.idleUntil(() -> ExamAnswerManager.getInstance().isSubmitted() && manager.getCurrentPoint() != before);

        assertEquals(2, ExamAnswerManager.getInstance().getRoundedScore());
        assertEquals(before + 2, manager.getCurrentPoint());
        assertEquals("试卷完成奖励\n我的金币+2，任务奖池+2", ShadowToast.getTextOfLatestToast());
    }
}
