/*
 * Drives the feedback screen under Robolectric: each test signs the app in, reaches the screen,
 * fills the contact and comment fields and submits, then reads the dialog or toast that results.
 * Resends made after the server stops show whether a comment that repeats the last one word for
 * word is sent again.
 */
package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.bradedex.xz_cidao.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityCommentTest {
    /**
     * Set either by open() or, in the tagged-appeal test, built straight from an intent; send()
     * reads it, so it must be assigned before any send.
     */
    private ActivityComment screen;

    @Before
    public void setUp() throws Exception {
        signTheApp();
    }

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    // the drawer's feedback entry opens it
    private void open() throws Exception {
        // The signed-in main screen comes first because the feedback entry lives in its drawer.
        ActivityMainU1 main = AppStart.loginToMain();
        AppStart.openDrawer(main);
        AppStart.tap(main.findViewById(R.id.commentGroup));
        // next() takes the activity the tap started, so this must follow the tap.
        screen = AppStart.next(main, ActivityComment.class);
    }

    private void send(String comment) {
        type(screen, R.id.contactEditText, EMAIL);
        type(screen, R.id.commentEditText, comment);
        click(screen, R.id.submitButton);
    }

    @Test
    public void sendsFeedbackAndSkipsAnIdenticalResend() throws Exception {
        open();
        send("背景音乐可以关掉吗");
        assertEquals("感谢您的反馈", dialogTitle());

        // With the server stopped any real request fails, so the same success title after this can
        // only come from the identical resend being skipped.
        AppStart.server().stop();
        send("背景音乐可以关掉吗");
        assertEquals("感谢您的反馈", dialogTitle());
        // A different text is no repeat, so it reaches the stopped server and the failure dialog
        // shows with its code message.
        send("还有一个问题");
        assertEquals("发送失败", dialogTitle());
        assertEquals("错误代码：200", dialogMessage());
    }

    @Test
    public void aShortTaggedAppealSentTwiceIsSkippedTheSecondTime() throws Exception {
        // the intent of ActivityTalkRoom.applyUnban: a ban is a state that only a test's call could give the stand-in
        StubServer server = startServer();
        signIn(PASSWORD);
        // Built directly with the tag and minimum-length extras rather than through the drawer;
        // the two-character comment below is still accepted.
        screen = Robolectric.buildActivity(ActivityComment.class, new Intent()
                .putExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA", "talkroom:deban;")
                .putExtra("com.bradedex.xz_cidao.VAL_COMMENT_MIN_LENGTH", 5)).setup().get();
        send("求解");
        assertEquals("感谢您的反馈", dialogTitle());
        server.stop();
        send("求解");
        assertEquals("感谢您的反馈", dialogTitle());
    }

    @Test
    public void anEmptyCommentIsNotSent() throws Exception {
        open();
        // Input of only spaces gets a toast instead of a dialog.
        send("   ");
        assertEquals("请输入您的意见", ShadowToast.getTextOfLatestToast());
    }
}
