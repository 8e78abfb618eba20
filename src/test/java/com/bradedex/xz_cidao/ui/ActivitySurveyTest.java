/*
 * Registers a new e-mail account on the login screen against a stub server, then answers the
 * survey that the login opens and checks where each answer leads. setUp clears the sync-manager
 * holder, starts the server and reaches the survey through openFromRegistration. tearDown finishes
 * every activity before stopping the server. openFromRegistration is static and package-visible,
 * so other test classes in this package can call it too.
 */
package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.click;
import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static com.bradedex.xz_cidao.ui.AccountScreens.text;
import static com.bradedex.xz_cidao.ui.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivitySurveyTest {
    private StubServer server;
    private ActivitySurvey survey;

    @Before
    public void setUp() throws Exception {
        // Released first, so no sync state from an earlier test carries into this registration.
        SyncManagerHolder.release();
        server = AccountScreens.startServer();
        survey = openFromRegistration();
    }

    /** A fresh e-mail registration on the login screen, then the survey that the login opens. */
    static ActivitySurvey openFromRegistration() {
        // a first start: the app unpacks its data before the form shows
        AppStart.newProcess();
        // These preferences are set before the login activity is built, so its setup already reads
        // them.
        AppPreferences.setGlobalHint(true, "hint_user_agreement");
        AppPreferences.setUserAgreement(true);
        AppPreferences.setSplashIntroShowed(true);
        ActivityLogin login = AppStart.keep(Robolectric.buildActivity(ActivityLogin.class).setup());
        click(login, R.id.loginOrRegisterTextView);
        type(login, R.id.nameEditText, "new user");
        type(login, R.id.emailEditText, "new@test.example");
        type(login, R.id.passwordEditText, "pw1234");
        click(login, R.id.actionPostiveButton);
        idle();
        // The latest dialog after registration is the reward dialog; its OK is tapped before the
        // survey start is looked for.
        Dialog reward = ShadowDialog.getLatestDialog();
        AppStart.tap(reward.findViewById(R.id.btnOK));
        idle();
        // Reads the start that the login queued and checks that it is the survey.
        return AppStart.next(login, ActivitySurvey.class);
    }

    @After
    public void tearDown() {
        AppStart.finishAll();
        server.stop();
    }

    /**
     * Robolectric's getNextStartedActivity consumes the intent, so each call returns a later
     * start, or null once none are left.
     */
    private Intent next() {
        return shadowOf(survey).getNextStartedActivity();
    }

    @Test
    public void firstQuestionLeadsToTheContactForm() {
        assertEquals("你学过日语吗？", text(survey, R.id.questionTextView));
        click(survey, R.id.choiceATextView);
        assertEquals("想从哪里开始？", text(survey, R.id.questionTextView));
        assertEquals("请老师指导", text(survey, R.id.choiceBTextView));
        click(survey, R.id.choiceBTextView);
        // Choice A followed by choice B leads to the info-collection screen rather than the main
        // screen.
        assertEquals(ActivityCollectInfos.class.getName(), next().getComponent().getClassName());
    }

    /** A new account's survey answer stores a book and takes its quest; the main screen opens the book. */
    @Test
    public void aBookChoiceTakesItsQuestAndOpensTheMainScreenWithIt() {
        click(survey, R.id.choiceBTextView);
        AppStart.next(survey, ActivityMainU1.class);
        // The stored last notebook name, quest 5210 and the practice notebook must all follow
        // choice B on the first question.
        assertEquals("新版标准日本语初级上", AppPreferences.getLastNotebookName());
        assertNotNull(SyncManagerHolder.getInstance().findQuestById(5210));
        assertEquals("新版标准日本语初级上", PracticeHolder.getNoteBook().GetBookName());
    }

    /** The "main" choice opens its book's main screen and takes no quest. */
    @Test
    public void theMainChoiceOpensItsBooksMainScreenWithoutAQuest() throws Exception {
        click(survey, R.id.choiceATextView);
        assertEquals("自己学五十音", text(survey, R.id.choiceDTextView));
        click(survey, R.id.choiceDTextView);
        // The main screen is started later on this path, so the test idles until a start is
        // queued; peeking leaves it in place for AppStart.next.
        ActivityApplyClassTest.idleUntil(() -> shadowOf(survey).peekNextStartedActivity() != null);
        AppStart.next(survey, ActivityMainU1.class);
        assertEquals("日语五十音", PracticeHolder.getNoteBook().GetBookName());
        // Unlike the book choice, this path takes no quest, so the list stays empty.
        assertTrue(SyncManagerHolder.getInstance().getQuests().isEmpty());
    }
}
