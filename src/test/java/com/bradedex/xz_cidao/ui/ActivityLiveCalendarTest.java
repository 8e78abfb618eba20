package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.module.livecalendar.LiveEventContentModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import analytics.SyncManagerHolder;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityLiveCalendarTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        SyncManagerHolder.release();
        server = AccountScreens.startServer();
        AccountScreens.signIn(AccountScreens.PASSWORD);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static ActivityLiveRoomInfo openInfo(Intent intent) {
        ActivityLiveRoomInfo info = Robolectric.buildActivity(ActivityLiveRoomInfo.class, intent).setup().get();
        idle();
        info.findViewById(R.id.enterLiveRoomButton).performClick();
        idle();
        return info;
    }

    @Test
    public void theCalendarShowsOneTabPerDayAndATapOpensTheRoomInfoWhoseNoticeBlocksEntry() {
        // the way ActivityMainU1 opens it: the schedule URL comes from the login's server config
        ActivityLiveCalendar calendar = Robolectric.buildActivity(ActivityLiveCalendar.class).setup().get();
        idle();
        // one tab per day: the first day's page holds its one event
        RecyclerView events = calendar.findViewById(R.id.recyclerView);
        assertEquals(1, events.getAdapter().getItemCount());
        assertEquals("五十音公开课", ((TextView) events.getChildAt(0).findViewById(R.id.item_live_calendar_title)).getText().toString());
        events.getChildAt(0).findViewById(R.id.item_live_calendar_card).performClick();
        Intent intent = shadowOf(calendar).getNextStartedActivity();
        assertEquals(ActivityLiveRoomInfo.class.getName(), intent.getComponent().getClassName());

        ActivityLiveRoomInfo info = openInfo(intent);
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "每周一晚八点"));
        assertEquals(null, shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void anEventWithoutNoticePlaysItsReplayFullScreen() {
        LiveEventContentModel event = new LiveEventContentModel();
        event.id = 1;
        event.hash = "e1";
        event.title = "五十音公开课";
        event.type = LiveEventContentModel.LiveEventKey.VIDEO_PLAY;
        event.startTime = "1767225600";
        event.videoUrls.add("video/fifty_intro.mp4");
        Intent intent = new Intent().setClassName("com.bradedex.xz_cidao", ActivityLiveRoomInfo.class.getName())
                .putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", "live-calendar-v1")
                .putExtra("com.bradedex.xz_cidao.VAL_LIVE_EVENT_MODEL", event);

        ActivityLiveRoomInfo info = openInfo(intent);
        Intent play = shadowOf(info).getNextStartedActivity();
        assertEquals(ActivityDirectVideoFullscreen.class.getName(), play.getComponent().getClassName());
        VideoPlayList list = play.getParcelableExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST");
        assertEquals(1, list.getItems().size());
        assertEquals("五十音公开课-1", list.getItems().get(0).getTitle());
        assertEquals("video/fifty_intro.mp4", list.getItems().get(0).getThumbnail());
    }
}
