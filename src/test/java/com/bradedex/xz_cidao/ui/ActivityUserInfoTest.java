package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import analytics.SyncManagerHolder;

@RunWith(RobolectricTestRunner.class)
public class ActivityUserInfoTest {
    private ActivityMainU1 main;
    private ActivityUserInfo screen;

    @Before
    public void setUp() throws Exception {
        main = AppStart.loginToMain();
    }

    // the drawer's header opens it
    private void open() {
        AppStart.openDrawer(main);
        AppStart.tap(main.findViewById(R.id.navigationHeader));
        screen = AppStart.next(main, ActivityUserInfo.class);
    }

    /**
     * The ID line reads getDisplayName, which without a set name builds the user key through the blank
     * format strings of UserSyncManager.generateUserKey: the screen stops there as it opens.
     */
    @Test
    public void openingStopsAtTheBlankUserKeyFormat() {
        SyncManagerHolder.getInstance().setDisplayName("");
        assertThrows(StringIndexOutOfBoundsException.class, this::open);
    }

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    /**
     * With the ID given by a test (past the blank above), shows the name and gender that the login saved; the account line reads "微信: name" because the
     * account-type suffixes in UserSyncManager.getSuffixIndex are blank. Saving sends set_user_info and
     * the server stores it, but its XML answer goes through the blank XPath strings of parseAnswerXml:
     * the job ends there with the app's communication error (code 22).
     */
    @Test
    public void showsAndEditsTheNameAndGender() {
        SyncManagerHolder.getInstance().setDisplayName("ID-1000");
        open();
        assertEquals("ID-1000", text(screen, R.id.userIDEditText));
        assertEquals("Taro", text(screen, R.id.usernameEditText));
        assertEquals(ActivityUserInfo.GENDER_FEMALE, screen.gender);
        assertEquals("微信: Taro", text(screen, R.id.userEmailEditText));

        type(screen, R.id.usernameEditText, "Jiro");
        click(screen, R.id.maleGroup);
        click(screen, R.id.saveButton);
        assertEquals("通信错误", dialogTitle());

        ClassQuestManager again = new ClassQuestManager();
        again.saveEmail(EMAIL);
        again.savePassword(PASSWORD);
        again.offlineLogin();
        assertEquals("Jiro", again.getLocalTag());
        assertEquals(ActivityUserInfo.GENDER_MALE, again.getLocalVersion());
    }

    @Test
    public void namesThatBreakTheRulesStopBeforeTheServer() {
        SyncManagerHolder.getInstance().setDisplayName("ID-1000");
        open();
        String[][] cases = {{"   ", "名字不能为空"}, {"Ta\nro", "名字中不能换行"},
                {new String(new char[71]).replace('\0', 'x'), "您的名字过长"}};
        for (String[] c : cases) {
            type(screen, R.id.usernameEditText, c[0]);
            click(screen, R.id.saveButton);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
    }
}
