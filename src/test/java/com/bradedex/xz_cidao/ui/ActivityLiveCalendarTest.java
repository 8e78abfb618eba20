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
import androidx.viewpager.widget.ViewPager;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.VideoPlayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import analytics.CacheHolder;

@RunWith(RobolectricTestRunner.class)
public class ActivityLiveCalendarTest {
    private ActivityMainU1 main;

    @Before
    public void setUp() throws Exception {
        main = AppStart.loginToMain();
    }

    @After
    public void tearDown() {
        AppStart.finishAll();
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

    private static ActivityLiveRoomInfo enter(ActivityLiveRoomInfo info) {
        idle();
        info.findViewById(R.id.enterLiveRoomButton).performClick();
        idle();
        return info;
    }

    @Test
    public void theCalendarShowsOneTabPerDayAndATapOpensTheRoomInfoWhoseNoticeBlocksEntry() {
        // the drawer's entry opens it: the schedule URL comes from the login's server config
        main.findViewById(R.id.liveCalendarGroup).performClick();
        ActivityLiveCalendar calendar = AppStart.next(main, ActivityLiveCalendar.class);
        // one tab per day: the first day's page holds its two events
        RecyclerView events = calendar.findViewById(R.id.recyclerView);
        assertEquals(2, events.getAdapter().getItemCount());
        assertEquals("五十音公开课", ((TextView) events.getChildAt(0).findViewById(R.id.item_live_calendar_title)).getText().toString());
        assertEquals("20:00-21:00", ((TextView) events.getChildAt(0).findViewById(R.id.item_live_calendar_time)).getText().toString());
        events.getChildAt(0).findViewById(R.id.item_live_calendar_card).performClick();
        ActivityLiveRoomInfo info = enter(AppStart.next(calendar, ActivityLiveRoomInfo.class));
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "每周一晚八点"));
        assertEquals(null, shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void aFutureEventsRoomInfoCountsDownToItsStart() {
        main.findViewById(R.id.liveCalendarGroup).performClick();
        ActivityLiveCalendar calendar = AppStart.next(main, ActivityLiveCalendar.class);
        ((ViewPager) calendar.findViewById(R.id.containerView)).setCurrentItem(1, false);
        idle();
        View card = null;
        for (View v : calendar.getWindow().getDecorView().getTouchables()) {
            if (v.getId() == R.id.item_live_calendar_card && hasText(v, "N5 语法直播")) card = v;
        }
        card.performClick();
        ActivityLiveRoomInfo info = AppStart.next(calendar, ActivityLiveRoomInfo.class);
        idle();
        String remain = ((TextView) info.findViewById(R.id.liveRemainTimeTextView)).getText().toString();
        assertTrue(remain, remain.matches("\\d\\d月\\d\\d日\\d\\d:\\d\\d开始"));
        assertEquals("进入直播间", ((TextView) info.findViewById(R.id.enterLiveRoomButton)).getText().toString());
    }

    @Test
    public void anEventWithoutNoticePlaysItsReplayFullScreen() throws Exception {
        main.findViewById(R.id.liveCalendarGroup).performClick();
        ActivityLiveCalendar calendar = AppStart.next(main, ActivityLiveCalendar.class);
        RecyclerView events = calendar.findViewById(R.id.recyclerView);
        // the first day's second row: lay the list out tall enough to hold it
        events.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        events.layout(0, 0, 1080, 4000);
        assertEquals("21:00-21:30", ((TextView) events.getChildAt(1).findViewById(R.id.item_live_calendar_time)).getText().toString());
        events.getChildAt(1).findViewById(R.id.item_live_calendar_card).performClick();

        ActivityLiveRoomInfo info = enter(AppStart.next(calendar, ActivityLiveRoomInfo.class));
        assertEquals("观看回放", ((TextView) info.findViewById(R.id.enterLiveRoomButton)).getText().toString());
        Intent play = shadowOf(info).peekNextStartedActivity();
        VideoPlayList list = play.getParcelableExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST");
        assertEquals(1, list.getItems().size());
        assertEquals("五十音复习课-1", list.getItems().get(0).getTitle());
        // the player downloads the served replay into its cache (an answer other than 200 leaves none)
        String url = AppStart.server().getBaseUrl() + "/video/fifty_intro.mp4";
        assertEquals(url, list.getItems().get(0).getThumbnail());
        AppStart.next(info, ActivityDirectVideoFullscreen.class);
        ActivityApplyClassTest.idleUntil(() -> CacheHolder.getArchiveFile(url).exists());
        assertTrue(CacheHolder.getArchiveFile(url).exists());
    }
}
