/*
 * Opens the live room directly with a LiveRoomInfo for room 1002 and a given state, the same way
 * the room-info screen starts it, and checks two outcomes. With state "2" the room tries to join,
 * cannot reach the live service, shows a toast and closes. With state "3" it shows the finished
 * hint and stays open. setUp signs in against a server from AccountScreens, and tearDown stops
 * that server.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.liveroom.model.LiveRoomInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import analytics.SyncManagerHolder;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityLiveRoomTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Drops any SyncManagerHolder instance left by an earlier test before the sign-in below
        // runs.
        SyncManagerHolder.release();
        server = AccountScreens.startServer();
        AccountScreens.signIn(AccountScreens.PASSWORD).setDisplayName("live");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Only the state field varies between tests. setup runs create, start, resume and visible;
     * idling the main looper then runs what the room posted, so its toast or hint is in place when
     * this returns.
     */
    private static ActivityLiveRoom open(String state) {
        LiveRoomInfo info = new LiveRoomInfo();
        info.roomId = 1002;
        info.title = "N5 语法直播";
        info.state = state;
        // the way ActivityLiveRoomInfo.enterLiveRoom starts it
        Intent intent = new Intent().putExtra("com.bradedex.xz_cidao.VAL_LIVE_ROOM_INFO", info);
        ActivityLiveRoom room = Robolectric.buildActivity(ActivityLiveRoom.class,
                intent.setClassName("com.bradedex.xz_cidao", ActivityLiveRoom.class.getName())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return room;
    }

    @Test
    public void aLiveRoomJoinsThroughTheLiveServiceWhichCannotBeReachedSoTheRoomCloses() {
        ActivityLiveRoom room = open("2");
        // A failed join shows this toast and finishes the room, and the message input stays
        // hidden.
        assertEquals("进入直播间失败，请退出重试", ShadowToast.getTextOfLatestToast());
        assertTrue(room.isFinishing());
        assertEquals(View.GONE, room.findViewById(R.id.inputMsgGroup).getVisibility());
    }

    @Test
    public void aFinishedRoomShowsItsEndWithoutJoining() {
        ActivityLiveRoom room = open("3");
        assertEquals("直播课已经结束啦", ((TextView) room.findViewById(R.id.liveHintTextView)).getText().toString());
        assertEquals(View.VISIBLE, room.findViewById(R.id.liveStateHintGroup).getVisibility());
        // Unlike a failed join, a finished room stays open so its hint can be seen.
        assertEquals(false, room.isFinishing());
        // the chat, as the joined room shows it (the stand-in's live service lets none join, so its message input is not reached)
        AppStart.assertShown(room.findViewById(R.id.chatMsgRecyclerView));
    }
}
