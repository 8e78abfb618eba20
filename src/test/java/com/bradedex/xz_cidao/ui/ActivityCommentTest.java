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
    private StubServer server;
    private ActivityComment screen;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        signIn(PASSWORD);
        signTheApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void open(Intent intent) {
        screen = Robolectric.buildActivity(ActivityComment.class, intent).setup().get();
    }

    private void send(String comment) {
        type(screen, R.id.contactEditText, EMAIL);
        type(screen, R.id.commentEditText, comment);
        click(screen, R.id.submitButton);
    }

    @Test
    public void sendsFeedbackAndSkipsAnIdenticalResend() {
        // the way ActivityMainU1.showComment opens it
        open(new Intent());
        send("背景音乐可以关掉吗");
        assertEquals("感谢您的反馈", dialogTitle());

        server.stop();
        send("背景音乐可以关掉吗");
        assertEquals("感谢您的反馈", dialogTitle());
        send("还有一个问题");
        assertEquals("发送失败", dialogTitle());
        assertEquals("错误代码：200", dialogMessage());
    }

    @Test
    public void aShortTaggedAppealSentTwiceIsSkippedTheSecondTime() {
        // the way the talk room opens it for an unban appeal
        open(new Intent().putExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA", "talkroom:deban;")
                .putExtra("com.bradedex.xz_cidao.VAL_COMMENT_MIN_LENGTH", 5));
        send("求解");
        assertEquals("感谢您的反馈", dialogTitle());
        server.stop();
        send("求解");
        assertEquals("感谢您的反馈", dialogTitle());
    }

    @Test
    public void anEmptyCommentIsNotSent() {
        open(new Intent());
        send("   ");
        assertEquals("请输入您的意见", ShadowToast.getTextOfLatestToast());
    }
}
