package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.bradedex.xz_cidao.module.ClassQuestManager;

import analytics.SyncManagerHolder;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityTalkRoomTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // a room is entered from a taken quest's talk-room step, with a book chosen
        ClassQuestManager user = signIn(PASSWORD);
        user.takeQuest(40001);
        user.offlineLogin();
        // the day of the talk-room step, as the mission screen fetches a class day (class 301)
        user.downloadPresetClassStep(301, 1, user.getQuests().get(0), 0);
        WordBooks.open(WordBooks.BOOK);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The intent FragmentSceneListNew builds for a group voice room. */
    private Intent groupRoom(String tag) {
        return new Intent(RuntimeEnvironment.getApplication(), ActivityTalkRoom.class)
                .putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", 0)
                .putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", 0)
                .putExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", 40001)
                .putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", 1)
                .putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", 1)
                .putExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG", tag)
                .putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "问候")
                .putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME", "greeting")
                .putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE", 2);
    }

    @Test
    public void loadsTheGroupMessages() {
        SyncManagerHolder.getInstance().postGroupVoice(1, 3, "greeting", 0, "asr201022", 80f);

        ActivityTalkRoom screen = Robolectric.buildActivity(ActivityTalkRoom.class, groupRoom("greeting")).setup().get();
        idle();
        RecyclerView chat = screen.findViewById(R.id.chatListView);
        assertEquals(1, chat.getAdapter().getItemCount());
    }

    @Test
    public void aSecondVoiceInTheSameRoomIsRefusedButAFirstOneNeedsARecording() {
        ActivityTalkRoom screen = Robolectric.buildActivity(ActivityTalkRoom.class, groupRoom("greeting")).setup().get();
        idle();
        assertFalse(screen.checkCanSend());
        assertEquals("录音文件不存在", ShadowToast.getTextOfLatestToast());

        SyncManagerHolder.getInstance().postGroupVoice(1, 3, "greeting", 0, "asr201022", 80f);
        screen = Robolectric.buildActivity(ActivityTalkRoom.class, groupRoom("greeting")).setup().get();
        idle();
        assertFalse(screen.checkCanSend());
        assertEquals("您已经发过语音了", ShadowToast.getTextOfLatestToast());
    }
}
