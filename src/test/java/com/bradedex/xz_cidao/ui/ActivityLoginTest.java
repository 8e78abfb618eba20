/*
 * Tests the login screen end to end under Robolectric: first-run agreement and intro pages, email
 * registration, login, auto-login with a saved account, empty-field checks, data repair, social
 * buttons and the help sheet. Each test runs against a StubServer on a free port, with
 * AppPreferences pointed at it, external storage mounted and AsyncTasks run inline. agreed sets
 * the preferences that skip the first-run steps. Every login screen is built through start, and
 * any other activity a test builds is added to started, so tearDown can pause, stop and destroy
 * them all before stopping the server.
 */
package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.EMAIL;
import static com.bradedex.xz_cidao.ui.AccountScreens.dialogTitle;
import static com.bradedex.xz_cidao.ui.AccountScreens.register;
import static com.bradedex.xz_cidao.ui.AccountScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import analytics.SyncManagerHolder;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest {
    private StubServer server;
    /**
     * Controllers to tear down after the test; start adds each login screen, and a test adds any
     * other activity it builds.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; getBaseUrl then gives the address the app is
        // told to use.
        server = StubServer.start(0);
        AppPreferences.setHostUrl(server.getBaseUrl());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs each AsyncTask's background work on the calling thread, so work a click starts
        // completes during that click's idle.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        server.stop();
    }

    private ActivityLogin start() {
        ActivityController<ActivityLogin> c = Robolectric.buildActivity(ActivityLogin.class).setup();
        started.add(c);
        idle();
        return c.get();
    }

    private static void idle() {
        // Advances the paused main looper by two seconds, which runs posted tasks, including those
        // delayed up to that long; a shorter window would leave later delayed steps unrun.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Sets the agreement, intro and data flags so that start gets past the first-run steps;
     * firstRunShowsTheAgreementThenTheIntroPages shows what appears when they are unset.
     */
    private static void agreed() {
        AppPreferences.setGlobalHint(true, "hint_user_agreement");
        AppPreferences.setUserAgreement(true);
        AppPreferences.setSplashIntroShowed(true);
        AppPreferences.setDataEnsured(true);
    }

    private static void click(ActivityLogin a, int id) {
        AppStart.tap(a.findViewById(id));
        idle();
    }

    private static Intent next(ActivityLogin a) {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // start, or null when nothing more was started.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsTheAgreementThenTheIntroPages() {
        ActivityLogin login = start();
        MaterialDialog agreement = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(agreement.isShowing());
        AppStart.tap(agreement.getActionButton(DialogAction.POSITIVE));
        idle();
        // Accepting stores the agreement hint, and the intro guide is the next screen started.
        assertTrue(AppPreferences.hasGlobalHint("hint_user_agreement"));
        Intent intro = next(login);
        assertEquals(ActivityIntroGuide.class.getName(), intro.getComponent().getClassName());

        ActivityController<ActivityIntroGuide> guide = Robolectric.buildActivity(ActivityIntroGuide.class, intro).setup();
        started.add(guide);
        androidx.viewpager.widget.ViewPager pager = guide.get().findViewById(R.id.introPager);
        // Three intro pages; the finish button is pressed on the last one, index 2.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        idle();
        AppStart.tap(guide.get().findViewById(R.id.finishButton));
        assertTrue(guide.get().isFinishing());
    }

    @Test
    public void freshEmailRegistrationGivesTheRewardThenTheSurvey() {
        agreed();
        ActivityLogin login = start();
        // Switches the form to registration before the name, email and password fields are filled.
        click(login, R.id.loginOrRegisterTextView);
        type(login, R.id.nameEditText, "new user");
        type(login, R.id.emailEditText, "new@test.example");
        type(login, R.id.passwordEditText, "pw1234");
        click(login, R.id.actionPostiveButton);

        Dialog reward = ShadowDialog.getLatestDialog();
        // The reward dialog's message mentions 200, and closing it with OK leads to the survey.
        assertTrue(((TextView) reward.findViewById(R.id.messageTextView)).getText().toString().contains("200"));
        AppStart.tap(reward.findViewById(R.id.btnOK));
        idle();
        assertEquals(ActivitySurvey.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void loginWithEmailSyncsThenOpensTheMainScreen() throws Exception {
        // The account must exist on the server before the app logs in with it.
        register(EMAIL, "pw1234");
        agreed();
        AppPreferences.setLastNotebookName("日语五十音");
        AppPreferences.setLastUserEmail(EMAIL);
        ActivityLogin login = start();
        // Only the password is typed, because the email field is filled from the last-user email
        // saved above.
        type(login, R.id.passwordEditText, "pw1234");
        click(login, R.id.actionPostiveButton);
        // A successful login gives the account to the sync manager before the main screen opens.
        assertEquals(EMAIL, SyncManagerHolder.getInstance().getEmail());
        assertEquals(ActivityMainU1.class.getName(), next(login).getComponent().getClassName());
        // the app declares each permission that its code checks or asks for: a device denies an undeclared one
        List<String> declared = Arrays.asList(login.getPackageManager().getPackageInfo(login.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        assertTrue(declared.containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WAKE_LOCK, Manifest.permission.READ_PHONE_STATE)));
    }

    @Test
    public void wrongPasswordShowsTheAppsErrorAndStays() {
        register(EMAIL, "pw1234");
        agreed();
        AppPreferences.setLastUserEmail(EMAIL);
        ActivityLogin login = start();
        type(login, R.id.passwordEditText, "wrong1");
        click(login, R.id.actionPostiveButton);
        // A rejected password shows an alert dialog and, as checked last, starts nothing.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(null, next(login));
    }

    @Test
    public void emptyFieldsAreRefusedInTheOrderTheCodeChecks() {
        agreed();
        AppPreferences.setLastUserEmail(EMAIL);
        ActivityLogin login = start();
        // Typing an empty string clears the prefilled email, so the first check fails.
        type(login, R.id.emailEditText, "");
        click(login, R.id.actionPostiveButton);
        assertEquals("请输入您的邮箱或国内手机号", ShadowToast.getTextOfLatestToast());
        type(login, R.id.emailEditText, EMAIL);
        click(login, R.id.actionPostiveButton);
        assertEquals("请输入您的密码", ShadowToast.getTextOfLatestToast());
        // This text passes both empty checks but fails the format check; the password is set here
        // so that its own check is passed first.
        type(login, R.id.emailEditText, "not-an-account");
        type(login, R.id.passwordEditText, "pw1234");
        click(login, R.id.actionPostiveButton);
        assertEquals("邮箱或国内手机号格式错误", ShadowToast.getTextOfLatestToast());
        assertEquals(null, next(login));
    }

    @Test
    public void nextStartLogsInWithTheSavedAccount() {
        register(EMAIL, "pw1234");
        agreed();
        AppPreferences.setLastNotebookName("日语五十音");
        // Stores the account as already synced, so start logs in with it without any typing.
        SyncManagerHolder.getInstance().restoreSyncInfo(EMAIL, "u1", "pw1234", "u1");
        ActivityLogin login = start();
        assertEquals(ActivityMainU1.class.getName(), next(login).getComponent().getClassName());
    }

    @Test
    public void anUpdateRepairsABrokenWordBook() throws Exception {
        agreed();
        // Copies the default books, then overwrites the chosen book's file with bytes that are not
        // a valid book.
        AppUtils.copyDefaultFiles();
        String book = AppUtils.getNotebookDir() + WordBooks.BOOK + ".cbk";
        java.nio.file.Files.write(new java.io.File(book).toPath(), "broken".getBytes());
        // The repair flag makes the next start restore the book; BinaryRead returning true below
        // shows the file parses again.
        AppPreferences.setNeedDataRepair(true);
        start();
        assertTrue(new NoteBook().BinaryRead(book));
    }

    @Test
    public void socialButtonsEndInTheNotInstalledMessage() {
        agreed();
        ActivityLogin login = start();
        // the start screen's agreement row, under the social buttons
        AppStart.assertShown(login.findViewById(R.id.user_agreement_checkbox), login.findViewById(R.id.agreementPrefix),
                login.findViewById(R.id.user_agreement_text), login.findViewById(R.id.privacy_policy_text));
        click(login, R.id.wechatButton);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("您还未安装微信", dialogTitle());
        // Dismissed so the next getLatestAlertDialog check sees the dialog the QQ button opens.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(login, R.id.qqButton);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(null, next(login));
    }

    @Test
    public void helpSheetOpensForgetPasswordAndFeedback() {
        agreed();
        AppPreferences.setLastUserEmail(EMAIL);
        ActivityLogin login = start();
        click(login, R.id.cannotLoginTextView);
        // The sheet's first button opens password recovery and its second opens feedback; the
        // sheet is opened again before the second button is pressed.
        AppStart.tap(helpSheetButton(0));
        assertEquals(ActivityForgetPassword.class.getName(), next(login).getComponent().getClassName());
        click(login, R.id.cannotLoginTextView);
        AppStart.tap(helpSheetButton(1));
        Intent feedback = next(login);
        assertEquals(ActivityComment.class.getName(), feedback.getComponent().getClassName());
        // Only the start of the feedback text, login:notset, is checked.
        assertTrue(feedback.getStringExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA").startsWith("login:notset"));
    }

    /**
     * The sheet's buttons are the children of the first child of the latest dialog's content view,
     * in layout order, so index 0 is the top button. A change to the sheet's layout shifts these
     * indexes.
     */
    private static android.view.View helpSheetButton(int index) {
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }
}
