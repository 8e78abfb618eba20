package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityChangePasswordTest {
    private StubServer server;
    private ActivityChangePassword screen;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        signIn(PASSWORD);
        // nothing in the app opens this screen; it is started as an activity would be
        screen = Robolectric.buildActivity(ActivityChangePassword.class, new Intent()).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void change(String old, String now, String again) {
        type(screen, R.id.originPasswordEditText, old);
        type(screen, R.id.newPasswordEditText, now);
        type(screen, R.id.repeatNewPasswordEditText, again);
        click(screen, R.id.confirmButton);
    }

    /**
     * The server changes the password, but the app reads its XML answer through the blank XPath strings
     * of UserSyncManager.parseAnswerXml: the job ends there, reported as error 22 and not saved.
     */
    @Test
    public void changesThePasswordOnTheServerAndEndsAtTheBlankAnswerPaths() {
        change(PASSWORD, "newpw22", "newpw22");
        assertEquals("修改失败", dialogTitle());
        assertEquals(AppUtils.formatErrorMessage(22, ""), dialogMessage());
        assertTrue(serverTakes("newpw22"));
    }

    /** A wrong old password is refused by the server (code 18); the app can't read the code, as above. */
    @Test
    public void aWrongOldPasswordLeavesThePasswordAsItWas() {
        change("wrong1", "newpw22", "newpw22");
        assertEquals("修改失败", dialogTitle());
        assertTrue(serverTakes(PASSWORD));
    }

    @Test
    public void newPasswordsThatBreakTheRulesStopBeforeTheServer() {
        String[][] cases = {{PASSWORD, PASSWORD, "新密码不能和旧密码相同"}, {"abc123", "abc124", "两次输入密码不一致"},
                {"abc_12", "abc_12", "密码只能是字母和数字"}, {"abc12", "abc12", "密码至少6位"}};
        for (String[] c : cases) {
            change(PASSWORD, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(serverTakes(PASSWORD));
    }
}
