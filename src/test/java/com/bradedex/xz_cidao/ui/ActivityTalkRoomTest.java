package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;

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

import analytics.SyncManagerHolder;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityTalkRoomTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        signIn(PASSWORD);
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
                .putExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", 1)
                .putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", 0)
                .putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", 0)
                .putExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG", tag)
                .putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "五十音")
                .putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME", "あ行")
                .putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE", 2);
    }

    @Test
    public void loadsTheGroupMessages() {
        SyncManagerHolder.getInstance().postGroupVoice(1, 3, "fifty_a", 0, "asr201022", 80f);

        ActivityTalkRoom screen = Robolectric.buildActivity(ActivityTalkRoom.class, groupRoom("fifty_a")).setup().get();
        idle();
        RecyclerView chat = screen.findViewById(R.id.chatListView);
        assertEquals(1, chat.getAdapter().getItemCount());
    }
}
