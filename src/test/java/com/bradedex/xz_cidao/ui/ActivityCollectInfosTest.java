/*
 * Tests the contact form opened from the registration survey: setUp releases the sync manager,
 * starts a stub server and picks survey choices A then B to reach ActivityCollectInfos, and
 * tearDown finishes the activities and stops the server. The tests cover a sent form that returns
 * "succ", a blank field that raises a toast, and a stopped server that shows an error dialog.
 */
package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import analytics.SyncManagerHolder;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityCollectInfosTest {
    private StubServer server;
    private ActivityCollectInfos screen;

    @Before
    public void setUp() throws Exception {
        SyncManagerHolder.release();
        server = startServer();
        // the survey's contact choice opens it; WeChat is not installed here, so the form shows
        ActivitySurvey survey = ActivitySurveyTest.openFromRegistration();
        click(survey, R.id.choiceATextView);
        click(survey, R.id.choiceBTextView);
        screen = AppStart.next(survey, ActivityCollectInfos.class);
    }

    @After
    public void tearDown() {
        AppStart.finishAll();
        server.stop();
    }

    private void submit(String name, String wechat) {
        type(screen, R.id.contactNameEditText, name);
        // The WeChat id goes into the field with the contactPhoneEditText id.
        type(screen, R.id.contactPhoneEditText, wechat);
        click(screen, R.id.submitButton);
    }

    @Test
    public void sendsTheNameAndWechatIdAndReturnsSuccess() {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.collectInfoViewGroup).getVisibility());
        submit("山田", "yamada_01");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The result is checked only after tapping the dialog's positive button and idling, so the
        // server's reply has arrived.
        AppStart.tap(dialog.getActionButton(DialogAction.POSITIVE));
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The screen ends with RESULT_OK, a "result" extra of "succ", and is finishing.
        assertEquals("succ", shadowOf(screen).getResultIntent().getStringExtra("result"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bothFieldsAreNeeded() {
        // A value of only spaces is refused with the same toast as an empty one.
        submit("山田", "  ");
        assertEquals("请输入你的姓名和微信号。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedSendStaysOnTheForm() {
        // With the server stopped before submitting, the send fails, and the form shows "通信出错"
        // with "错误码 20" instead of finishing.
        server.stop();
        submit("山田", "yamada_01");
        assertEquals("通信出错", dialogTitle());
        assertEquals("错误码 20", dialogMessage());
    }
}
