/*
 * Tests the password reset screen, which the first entry of the login screen's help sheet opens.
 * Its three step groups, for the account, the code and the new password, are shown in turn. The
 * StubServer issues the codes, which tests read through checkCodeFor, and serverTakes reports
 * which password logs in. Errors from the server arrive as dialog titles, while inputs refused by
 * the screen's own checks show toasts and stay on their step.
 */
package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityForgetPasswordTest {
    private StubServer server;
    private ActivityForgetPassword screen;

    @Before
    public void setUp() throws Exception {
        // the first entry of the login screen's help sheet opens it
        ActivityLogin login = AppStart.startLogin("");
        server = AppStart.server();
        click(login, R.id.cannotLoginTextView);
        // Depends on the sheet's layout: the first child of the content's first child is the first
        // entry.
        ViewGroup sheet = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        AppStart.tap(((ViewGroup) sheet.getChildAt(0)).getChildAt(0));
        screen = AppStart.next(login, ActivityForgetPassword.class);
    }

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    /**
     * Takes an email or a domestic phone number; the screen checks its format before anything is
     * sent.
     */
    private void sendCodeTo(String account) {
        type(screen, R.id.emailEditText, account);
        click(screen, R.id.nextStepButton);
    }

    /**
     * Only VISIBLE counts, so GONE and INVISIBLE both read as not shown.
     */
    private boolean shown(int group) {
        return screen.findViewById(group).getVisibility() == View.VISIBLE;
    }

    @Test
    public void resetsTheForgottenPasswordInThreeSteps() {
        sendCodeTo(EMAIL);
        assertTrue(shown(R.id.secondStepGroup));
        assertEquals("验证码已发送到：" + EMAIL, text(screen, R.id.sendInfoTextView));

        type(screen, R.id.checkCodeEditText, server.checkCodeFor(EMAIL));
        click(screen, R.id.codeSubmitButton);
        assertTrue(shown(R.id.thirdStepGroup));

        type(screen, R.id.passwordEditText, "newpw22");
        type(screen, R.id.passwordConfirmEditText, "newpw22");
        click(screen, R.id.confirmButton);
        assertEquals("修改密码成功, 请用新密码登陆", dialogTitle());
        // The new password logs in and the old one no longer does, so the change reached the
        // server.
        assertTrue(serverTakes("newpw22"));
        assertFalse(serverTakes(PASSWORD));
    }

    @Test
    public void aWrongCodeGetsTheAppsErrorAndStaysOnTheCodeStep() {
        sendCodeTo(EMAIL);
        // Picks a code that surely differs from the issued one: 654321 if the server issued
        // 123456, otherwise 123456.
        String wrong = server.checkCodeFor(EMAIL).equals("123456") ? "654321" : "123456";
        type(screen, R.id.checkCodeEditText, wrong);
        click(screen, R.id.codeSubmitButton);
        assertEquals("验证码错误", dialogTitle());
        assertTrue(shown(R.id.secondStepGroup));
        assertFalse(shown(R.id.thirdStepGroup));
    }

    @Test
    public void anUnknownAccountGetsTheAppsError() {
        sendCodeTo("nobody@test.example");
        assertEquals("该用户不存在", dialogTitle());
        // The server refused the account, so the screen stays on step one.
        assertTrue(shown(R.id.firstStepGroup));
    }

    @Test
    public void aPhoneNumberIsSentAsItsPhoneAccountAndShownAsTheNumber() {
        // The number is registered under its mapped phone account. Sending the bare number must
        // reach that account, while the info text still shows the number as typed.
        String phoneAccount = AppUtils.mapPhoneAddress("+86-13812345678@phone.account.example");
        register(phoneAccount, "pw5678");

        sendCodeTo("13812345678");
        assertEquals("验证码已发送到：13812345678", text(screen, R.id.sendInfoTextView));
        assertNotNull(server.checkCodeFor(phoneAccount));
    }

    @Test
    public void inputsThatBreakTheRulesStopBeforeTheServer() {
        // Each input here is refused by the screen's checks, with a toast and no move to the next
        // step.
        sendCodeTo("not an account");
        assertEquals("邮箱或国内手机号格式错误", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.firstStepGroup));

        sendCodeTo(EMAIL);
        type(screen, R.id.checkCodeEditText, "12a4");
        click(screen, R.id.codeSubmitButton);
        assertEquals("验证码为纯数字", ShadowToast.getTextOfLatestToast());
        // The right code moves the screen to the password step, where its own checks are tried
        // next.
        type(screen, R.id.checkCodeEditText, server.checkCodeFor(EMAIL));
        click(screen, R.id.codeSubmitButton);

        // Each row is the password, its confirmation and the expected toast: a mismatch, a
        // non-alphanumeric character, and only 5 characters.
        String[][] passwords = {{"abc123", "abc124", "新旧密码不一致"}, {"abc-12", "abc-12", "密码只能是字母和数字"},
                {"abc12", "abc12", "密码至少6位"}};
        for (String[] p : passwords) {
            type(screen, R.id.passwordEditText, p[0]);
            type(screen, R.id.passwordConfirmEditText, p[1]);
            click(screen, R.id.confirmButton);
            assertEquals(p[2], ShadowToast.getTextOfLatestToast());
        }
        // The original password still logs in, so none of the refused inputs changed it.
        assertTrue(serverTakes(PASSWORD));
    }
}
