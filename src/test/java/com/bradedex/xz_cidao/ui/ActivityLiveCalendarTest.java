/*
 * Drives the live-class calendar from a signed-in main screen. Each test opens the calendar, picks
 * an event card, follows it to the room-info screen and checks what that screen's enter button
 * does. Three outcomes are covered: a notice dialog that starts nothing, an offline dialog or a
 * QR-code dialog for future events, and a replay list handed to the fullscreen player, which
 * downloads each part into CacheHolder's archive. The main screen comes from AppStart.loginToMain
 * in setUp, and AppStart.finishAll closes every activity after each test.
 */
package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.VideoPlayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import analytics.CacheHolder;

@RunWith(RobolectricTestRunner.class)
public class ActivityLiveCalendarTest {
    /**
     * The main screen signed in by setUp; openCalendar clicks its drawer entry directly, so the
     * entry's hidden state does not matter.
     */
    private ActivityMainU1 main;

    @Before
    public void setUp() throws Exception {
        main = AppStart.loginToMain();
    }

    /**
     * The calendar from the drawer's entry, which the code keeps hidden (NavigationDrawerFragment.initViews): a user opens
     * it by the home list's 直播课安排 card that a quest day's finish pushes (FragmentSceneListNewTest), so the entry is
     * clicked. The schedule URL comes from the login's server config.
     */
    private ActivityLiveCalendar openCalendar() {
        main.findViewById(R.id.liveCalendarGroup).performClick();
        // AppStart.next returns the calendar activity that the click started.
        return AppStart.next(main, ActivityLiveCalendar.class);
    }

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    /**
     * Depth-first search of a view tree for a TextView whose text equals text exactly. A view that
     * is not a ViewGroup skips the loop, and the search stops at the first match. It is used on
     * dialog decor views, where the test does not know which child holds the message.
     */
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

    /**
     * Idles before the tap so tasks the room screen already posted have run and the button shows
     * its final label. Idles after the tap so the resulting dialog or activity start is in place
     * when the caller checks. Returns info so a call can wrap AppStart.next.
     */
    private static ActivityLiveRoomInfo enter(ActivityLiveRoomInfo info) {
        idle();
        AppStart.tap(info.findViewById(R.id.enterLiveRoomButton));
        idle();
        return info;
    }

    @Test
    public void theCalendarShowsOneTabPerDayAndATapOpensTheRoomInfoWithItsRowsWhoseNoticeBlocksEntry() {
        ActivityLiveCalendar calendar = openCalendar();
        // one tab per day: the first day's page holds its two events
        RecyclerView events = calendar.findViewById(R.id.recyclerView);
        // Two items: the first page's adapter holds only the first day's events.
        assertEquals(2, events.getAdapter().getItemCount());
        assertEquals("五十音公开课", ((TextView) events.getChildAt(0).findViewById(R.id.item_live_calendar_title)).getText().toString());
        assertEquals("20:00-21:00", ((TextView) events.getChildAt(0).findViewById(R.id.item_live_calendar_time)).getText().toString());
        AppStart.tap(events.getChildAt(0).findViewById(R.id.item_live_calendar_card));
        ActivityLiveRoomInfo info = AppStart.next(calendar, ActivityLiveRoomInfo.class);
        // laid out at screen size: the header picture, then the event's info rows
        RecyclerView rows = info.findViewById(R.id.liveRoomInfoRecyclerView);
        AppStart.assertShown(rows);
        // A RecyclerView creates child views only during layout, so measuring and laying it out at
        // an exact 1080 by 1920 gives it rows to count; three children are the header plus two
        // info rows.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        assertEquals(3, rows.getChildCount());
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.headerDraweeView).getVisibility());
        // A positive height shows that the header picture takes space, not only that it is marked
        // visible.
        assertTrue(rows.getChildAt(0).getHeight() > 0);
        assertEquals("课程介绍", ((TextView) rows.getChildAt(1).findViewById(R.id.mainTitleTextView)).getText().toString());
        assertEquals("最最老师", ((TextView) rows.getChildAt(2).findViewById(R.id.subTitleTextView)).getText().toString());
        enter(info);
        // This event has a notice: entering shows it in a dialog and, as checked next, starts no
        // activity.
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "每周一晚八点"));
        assertEquals(null, shadowOf(info).getNextStartedActivity());
    }

    /** The calendar's second day: the card of the event titled title. */
    private static View futureCard(ActivityLiveCalendar calendar, String title) {
        ViewPager days = calendar.findViewById(R.id.containerView);
        // Passing false jumps to the second day without a scroll animation, so one idle settles
        // the page.
        days.setCurrentItem(1, false);
        idle();
        // the days' rows: their lists laid out tall enough to hold them
        for (int i = 0; i < days.getChildCount(); i++) {
            View list = days.getChildAt(i).findViewById(R.id.recyclerView);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
        }
        // getTouchables collects clickable views across the whole window; the method returns the
        // first card whose subtree holds title, or null when no card matches.
        for (View v : calendar.getWindow().getDecorView().getTouchables()) {
            if (v.getId() == R.id.item_live_calendar_card && hasText(v, title)) return v;
        }
        return null;
    }

    @Test
    public void aFutureAppLiveEventCountsDownAndIsOfflineAndAWechatEventSavesItsQrCode() throws Exception {
        ActivityLiveCalendar calendar = openCalendar();
        AppStart.tap(futureCard(calendar, "N5 语法直播"));
        ActivityLiveRoomInfo info = AppStart.next(calendar, ActivityLiveRoomInfo.class);
        idle();
        String remain = ((TextView) info.findViewById(R.id.liveRemainTimeTextView)).getText().toString();
        // The countdown text is a two-digit month, day, hour and minute followed by 开始, with no
        // year; the message argument shows the actual text if the match fails.
        assertTrue(remain, remain.matches("\\d\\d月\\d\\d日\\d\\d:\\d\\d开始"));
        assertEquals("进入直播间", ((TextView) info.findViewById(R.id.enterLiveRoomButton)).getText().toString());
        enter(info);
        // An in-app event still labels its button 进入直播间, but entering only reports that in-app
        // live is offline.
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "APP内直播已下线"));

        AppStart.tap(futureCard(calendar, "N5 微信直播"));
        info = AppStart.next(calendar, ActivityLiveRoomInfo.class);
        idle();
        // A WeChat event relabels the button, and entering opens a MaterialDialog naming the event
        // in 《》.
        assertEquals("获取直播通道", ((TextView) info.findViewById(R.id.enterLiveRoomButton)).getText().toString());
        enter(info);
        MaterialDialog qr = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(hasText(qr.getWindow().getDecorView(), "《N5 微信直播》"));
        // Taken before the tap so the test knows which file the positive button writes;
        // ActivityApplyClassResultTest.album gives that location for info.
        File album = ActivityApplyClassResultTest.album(info);
        AppStart.tap(qr.getActionButton(DialogAction.POSITIVE));
        idle();
        byte[] saved = Files.readAllBytes(album.toPath());
        // decodeByteArray returns null for data it cannot decode, so a file that is not an image
        // fails here, and a width above zero shows a real picture was saved.
        assertTrue(BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth() > 0);
    }

    @Test
    public void anEventWithoutNoticePlaysItsReplayFullScreen() throws Exception {
        ActivityLiveCalendar calendar = openCalendar();
        RecyclerView events = calendar.findViewById(R.id.recyclerView);
        // the first day's second row: lay the list out tall enough to hold it
        events.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        events.layout(0, 0, 1080, 4000);
        // The time confirms that the tap reaches the second event, the one without a notice.
        assertEquals("21:00-21:30", ((TextView) events.getChildAt(1).findViewById(R.id.item_live_calendar_time)).getText().toString());
        AppStart.tap(events.getChildAt(1).findViewById(R.id.item_live_calendar_card));

        // enter returns the same info, so this line both takes the started screen and presses its
        // button.
        ActivityLiveRoomInfo info = enter(AppStart.next(calendar, ActivityLiveRoomInfo.class));
        assertEquals("观看回放", ((TextView) info.findViewById(R.id.enterLiveRoomButton)).getText().toString());
        // Peeking leaves the intent queued, so AppStart.next below can still build the player from
        // it.
        Intent play = shadowOf(info).peekNextStartedActivity();
        VideoPlayList list = play.getParcelableExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST");
        // The replay list has two parts, and the first part's thumbnail is the served video URL
        // checked below.
        assertEquals(2, list.getItems().size());
        assertEquals("五十音复习课-1", list.getItems().get(0).getTitle());
        // the player downloads the served replay into its cache (an answer other than 200 leaves none)
        String url = AppStart.server().getBaseUrl() + "/video/fifty_intro.mp4";
        assertEquals(url, list.getItems().get(0).getThumbnail());
        ActivityDirectVideoFullscreen player = AppStart.next(info, ActivityDirectVideoFullscreen.class);
        // The download does not finish within a single idle, so idleUntil keeps idling until the
        // archive file appears.
        ActivityApplyClassTest.idleUntil(() -> CacheHolder.getArchiveFile(url).exists());
        assertTrue(CacheHolder.getArchiveFile(url).exists());
        // 选集 lists both parts; the first played to its end, the next downloads the second
        AppStart.tap(player.findViewById(R.id.chooseVideoItemButton));
        PopupWindow parts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(2, ((ListView) parts.getContentView().findViewById(R.id.popup_videoLearnList)).getAdapter().getCount());
        // Dismissed so the popup is not left open over the player during the completion step.
        parts.dismiss();
        // Calls the VideoView's completion listener directly, as if the first part had played to
        // its end; the player then has to fetch the second part, whose archive file is awaited
        // next.
        shadowOf((VideoView) player.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        String second = AppStart.server().getBaseUrl() + "/video/fifty_review_2.mp4";
        ActivityApplyClassTest.idleUntil(() -> CacheHolder.getArchiveFile(second).exists());
        assertTrue(CacheHolder.getArchiveFile(second).exists());
    }
}
