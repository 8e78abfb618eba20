package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.click;
import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static com.bradedex.xz_cidao.ui.AccountScreens.text;
import static com.bradedex.xz_cidao.ui.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivitySurveyTest {
    private StubServer server;
    private final List<ActivityController<?>> started = new ArrayList<>();
    private ActivitySurvey survey;

    /** A fresh e-mail registration on the login screen, then the survey that the login opens. */
    @Before
    public void setUp() throws Exception {
        server = AccountScreens.startServer();
        AppPreferences.setGlobalHint(true, "hint_user_agreement");
        AppPreferences.setUserAgreement(true);
        AppPreferences.setSplashIntroShowed(true);
        AppPreferences.setDataEnsured(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityLogin login = build(ActivityLogin.class, new Intent());
        click(login, R.id.loginOrRegisterTextView);
        type(login, R.id.nameEditText, "new user");
        type(login, R.id.emailEditText, "new@test.example");
        type(login, R.id.passwordEditText, "pw1234");
        click(login, R.id.actionPostiveButton);
        idle();
        Dialog reward = ShadowDialog.getLatestDialog();
        reward.findViewById(R.id.btnOK).performClick();
        idle();
        Intent opened = shadowOf(login).getNextStartedActivity();
        assertEquals(ActivitySurvey.class.getName(), opened.getComponent().getClassName());
        survey = build(ActivitySurvey.class, opened);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        server.stop();
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        idle();
        return c.get();
    }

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
        assertEquals(ActivityCollectInfos.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void aBookChoiceTakesItsQuestAndOpensTheMainScreenWithIt() {
        click(survey, R.id.choiceBTextView);
        assertEquals(ActivityMainU1.class.getName(), next().getComponent().getClassName());
        assertEquals("新版标准日本语初级上", AppPreferences.getLastNotebookName());
    }
}
