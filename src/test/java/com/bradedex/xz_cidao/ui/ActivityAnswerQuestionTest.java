package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;


import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import analytics.SyncManagerHolder;

/** One-to-one Q&A as the drawer opens it for a user who owns a course (stage four). */
@RunWith(RobolectricTestRunner.class)
public class ActivityAnswerQuestionTest {

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    /** Questions asked earlier, as from another device of the same account. */
    private static void askedElsewhere(int count) {
        ClassQuestManager other = new ClassQuestManager();
        other.saveEmail(AccountScreens.EMAIL);
        other.savePassword(AccountScreens.PASSWORD);
        for (int i = 0; i < count; i++) {
            AnswerQuestionItem item = new AnswerQuestionItem();
            item.getQuestionContent().setQuestion("别处的问题" + i);
            assertTrue(other.postQuizQuestion(item, 0, new boolean[1]));
        }
    }

    /** Logs in with a course owned and opens the question list with `earlier` questions asked before. */
    private static ActivityAnswerQuestion openList(int earlier) throws Exception {
        ActivityMainU1 main = AppStart.loginToMainOwning(69);
        askedElsewhere(earlier);
        AppStart.openDrawer(main);
        AppStart.tap(main.findViewById(R.id.answerQuestioNGroup));
        final ActivityAnswerQuestion list = AppStart.next(main, ActivityAnswerQuestion.class);
        // until the load is over: it stores the cost before the quiz_auth flag
        ActivityApplyClassTest.idleUntil(() -> list.getItems().size() == earlier && AppPreferences.getCostPoint() > 0
                && list.loadingView.getVisibility() == View.GONE);
        return list;
    }

    /** The ask menu to the ask screen with a typed question sent (no coin dialog: the screen read no cost before its first load). */
    private static ActivityAskQuestion ask(ActivityAnswerQuestion list, String question) throws Exception {
        shadowOf(list).clickMenuItem(R.id.action_ask_question);
        final ActivityAskQuestion screen = AppStart.next(list, ActivityAskQuestion.class);
        ((EditText) screen.findViewById(R.id.questionEditText)).setText(question);
        AppStart.tap(screen.findViewById(R.id.submitButton));
        ActivityApplyClassTest.idleUntil(() -> screen.isFinishing() || ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        return screen;
    }

    /** Opened offline, the list offers 重试, which loads it once the network is back. */
    @Test
    public void aListOpenedOfflineOffersRetryWhichLoadsItOnline() throws Exception {
        ActivityMainU1 main = AppStart.loginToMainOwning(69);
        askedElsewhere(1);
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        AppStart.openDrawer(main);
        AppStart.tap(main.findViewById(R.id.answerQuestioNGroup));
        ActivityAnswerQuestion list = AppStart.next(main, ActivityAnswerQuestion.class);
        View retry = list.findViewById(R.id.retry_btn);
        AppStart.assertShown(retry);

        shadowOf(network).setActiveNetworkInfo(online);
        AppStart.tap(retry);
        ActivityApplyClassTest.idleUntil(() -> list.getItems().size() == 1);
        assertFalse(retry.isShown());
    }

    @Test
    public void bannedUserIsToldAndCannotAsk() throws Exception {
        ActivityAnswerQuestion list = openList(0);
        // the list load brings the quiz_auth flag; the server stand-in then marks the user banned
        AppPreferences.setQuizAuth("ban");
        shadowOf(list).clickMenuItem(R.id.action_ask_question);

        assertEquals("你的提问功能已被关闭", AccountScreens.dialogMessage());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /** The asker's name is checked as loaded: no screen these taps reach shows it, and the question asked here is held as posted, without it. */
    @Test
    public void anAskedQuestionCostsItsCoinsAndCountsTowardTheLimitOfUnsolvedOnes() throws Exception {
        ActivityAnswerQuestion list = openList(2);
        ActivityAskQuestion asked = ask(list, "は和が的区别是什么？");
        assertTrue(asked.isFinishing());
        assertEquals(100 - AppPreferences.getCostPoint(), SyncManagerHolder.getInstance().getCurrentPoint());
        // the new question waits for an answer; one loaded from the server (asked elsewhere, as unanswered) has its asker's name
        assertEquals("待回答", ActivityClassServiceTest.text(list.findViewById(R.id.recyclerView), 0, R.id.item_question_state));
        assertEquals("Taro", list.getItems().get(1).getUserName());

        // the server's limit is 3 unsolved questions: the new one is the third
        shadowOf(list).clickMenuItem(R.id.action_ask_question);
        assertEquals("未解决的问题过多", AccountScreens.dialogTitle());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void aQuestionTheServerRefusesShowsTheRefusalAndCostsNothing() throws Exception {
        ActivityAnswerQuestion list = openList(2);
        // a third one asked elsewhere meanwhile reaches the server's limit
        askedElsewhere(1);
        ActivityAskQuestion refused = ask(list, "は和が的区别是什么？");

        assertFalse(refused.isFinishing());
        assertEquals("提问失败，可能是金币不足或未解决的问题过多", AccountScreens.dialogTitle());
        assertEquals(100, SyncManagerHolder.getInstance().getCurrentPoint());
    }
}
