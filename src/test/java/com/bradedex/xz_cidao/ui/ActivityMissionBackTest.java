package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.QuestManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import server.StubServer;

/** The mission back page of class quest 40001, opened as FragmentSceneListNew.showQuestState opens it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMissionBackTest {
    private StubServer server;
    private ClassQuestManager manager;
    private QuestManager quest;

    @Before
    public void setUp() throws Exception {
        server = AccountScreens.startServer();
        manager = AccountScreens.signIn(AccountScreens.PASSWORD);
        assertTrue(manager.takeQuest(40001));
        quest = manager.getQuests().get(manager.getQuests().size() - 1);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityMissionBack open(int passedDays) throws Exception {
        for (int i = 0; i < passedDays; i++) assertTrue(manager.finishTodayQuest(quest, new ArrayList<JSONObject>()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMissionBack.class)
                .putExtra("com.bradedex.xz_cidao.VAL_QUEST_LIST_POSITION", manager.getQuests().indexOf(quest));
        ActivityMissionBack screen = Robolectric.buildActivity(ActivityMissionBack.class, intent).setup().get();
        AccountScreens.idle();
        return screen;
    }

    private static View card(ActivityMissionBack screen, int position) {
        RecyclerView list = screen.findViewById(R.id.main_list_view_back);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void pastDayIsListedAndItsQuizReopensTheQuestionPage() throws Exception {
        ActivityMissionBack screen = open(1);
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.main_list_view_back)).getAdapter().getItemCount());
        View day1 = card(screen, 1);
        assertEquals("1", AccountScreens.text(screen, R.id.mission_day));

        day1.findViewWithTag("0-2").performClick();
        ActivityApplyClassTest.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityQuestionPageV2.class.getName(), page.getComponent().getClassName());
        assertEquals(7001, page.getIntExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", -1));
        assertEquals(2, page.getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", -1));
    }

    @Test
    public void dayWithoutStepsIsFetchedAgainFromItsCard() throws Exception {
        ActivityMissionBack screen = open(2);
        View day2 = card(screen, 1);
        assertEquals(View.VISIBLE, day2.findViewById(R.id.hintContainer).getVisibility());

        day2.findViewById(R.id.hintContainer).performClick();
        ActivityApplyClassTest.idleUntil(() -> quest.getStepsList(1, true) != null);

        assertEquals("跟读", quest.getStepsList(1, true).get(1).stepName);
        assertEquals(View.GONE, card(screen, 1).findViewById(R.id.hintContainer).getVisibility());
    }
}
