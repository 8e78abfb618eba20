package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityAnswerQuestionTest {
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

    @Test
    public void bannedUserIsToldAndCannotAsk() throws Exception {
        ActivityAnswerQuestion screen = Robolectric.buildActivity(ActivityAnswerQuestion.class).setup().get();
        // the list load brings the quiz_auth flag; the server stand-in then marks the user banned
        ActivityApplyClassTest.idleUntil(() -> !AppPreferences.getQuizAuth().isEmpty());
        AppPreferences.setQuizAuth("ban");
        shadowOf(screen).clickMenuItem(R.id.action_ask_question);

        assertEquals("你的提问功能已被关闭", AccountScreens.dialogMessage());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void askingStopsAtTheServersLimitOfUnsolvedQuestions() throws Exception {
        for (int i = 0; i < 3; i++) {
            AnswerQuestionItem item = new AnswerQuestionItem();
            item.getQuestionContent().setQuestion("问题" + i);
            assertTrue(manager.postQuizQuestion(item, 0, new boolean[1]));
        }
        final ActivityAnswerQuestion screen = Robolectric.buildActivity(ActivityAnswerQuestion.class).setup().get();
        ActivityApplyClassTest.idleUntil(() -> screen.getItems().size() == 3);
        shadowOf(screen).clickMenuItem(R.id.action_ask_question);

        assertEquals("未解决的问题过多", AccountScreens.dialogTitle());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void askedQuestionCostsItsCoinsAndIsListedAsOpen() throws Exception {
        AppPreferences.setCostPoint(30);
        final ActivityAskQuestion ask = Robolectric.buildActivity(ActivityAskQuestion.class).setup().get();
        ((EditText) ask.findViewById(R.id.questionEditText)).setText("は和が的区别是什么？");
        ask.findViewById(R.id.submitButton).performClick();
        ActivityApplyClassTest.idleUntil(ask::isFinishing);
        assertTrue(ask.isFinishing());
        assertEquals(70, manager.getCurrentPoint());

        List<AnswerQuestionItem> open = new ArrayList<>(), closed = new ArrayList<>();
        assertTrue(manager.fetchMyQuizQuestions(open, closed));
        assertEquals(1, open.size());
        assertEquals("は和が的区别是什么？", open.get(0).getQuestionContent().getQuestion());
    }
}
