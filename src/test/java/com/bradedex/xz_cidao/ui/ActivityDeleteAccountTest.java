/*
 * Covers the account-deletion screen reached from the settings page menu: its delete button opens
 * a dialog whose text field must hold the confirmation phrase before the positive action sends the
 * request. Each test then checks the toast, the stored email and the next started activity, for a
 * confirmed request, a wrong phrase and a request made while the server is stopped.
 */
package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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

@RunWith(RobolectricTestRunner.class)
public class ActivityDeleteAccountTest {
    /**
     * Opened fresh in setUp for every test, after the app is signed in.
     */
    private ActivityDeleteAccount screen;

    @Before
    public void setUp() throws Exception {
        signTheApp();
        // the settings page's menu opens it
        ActivityAbout about = ActivityAboutTest.open();
        // The menu click starts the screen, and next() picks up that started activity.
        shadowOf(about).clickMenuItem(R.id.action_DeleteAccount);
        screen = AppStart.next(about, ActivityDeleteAccount.class);
    }

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    /**
     * Depth-first over the view tree, returning the first EditText in child order, or null when
     * the tree holds none; the dialog's field is reached through its decor view rather than by an
     * id.
     */
    private static EditText editTextIn(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editTextIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns the field so a test can check whether it was cleared.
     */
    private EditText confirmWith(String phrase) {
        click(screen, R.id.btn_delete_account);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText field = editTextIn(dialog.getWindow().getDecorView());
        field.setText(phrase);
        AppStart.tap(dialog.getActionButton(DialogAction.POSITIVE));
        // Runs queued main-looper work so the toast, the request result and any started activity
        // exist before the asserts.
        idle();
        return field;
    }

    @Test
    public void theConfirmedRequestSignsOutAndGoesBackToLogin() {
        confirmWith("我愿意注销账号");
        assertEquals("申请注销成功", ShadowToast.getTextOfLatestToast());
        // An empty stored email shows the user was signed out.
        assertEquals("", SyncManagerHolder.getInstance().getEmail());
        Intent login = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        // The flags must be exactly these two, so login starts in a new task with the old task
        // cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }

    @Test
    public void aWrongPhraseIsClearedAndSendsNothing() {
        // A prefix of the accepted phrase is rejected.
        EditText field = confirmWith("我愿意注销");
        assertEquals("验证失败，请重新输入", ShadowToast.getTextOfLatestToast());
        assertEquals("", field.getText().toString());
        assertEquals(EMAIL, SyncManagerHolder.getInstance().getEmail());
        // No activity was started, so the screen stays.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void aFailedRequestKeepsTheAccount() {
        AppStart.server().stop();
        confirmWith("我愿意注销账号");
        assertEquals("抱歉，申请注销失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        // The email is still set, so sign-out happens only after the request succeeds.
        assertEquals(EMAIL, SyncManagerHolder.getInstance().getEmail());
    }
}
