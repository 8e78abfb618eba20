package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import analytics.SyncManagerHolder;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityDirectVideoFullscreenTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        SyncManagerHolder.release();
        server = AccountScreens.startServer();
        AccountScreens.signIn(AccountScreens.PASSWORD);
        WordBooks.open(WordBooks.BOOK);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ActivityDirectVideoFullscreen open(VideoItem... list) {
        ArrayList<VideoItem> items = new ArrayList<>(Arrays.asList(list));
        // the intent ActivityLiveRoomInfo.playReplay and LessonGoodManager.playTrialVideo build
        Intent intent = new Intent().setClassName("com.bradedex.xz_cidao", ActivityDirectVideoFullscreen.class.getName())
                .putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", new VideoPlayList("五十音公开课", 0, items))
                .putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 0)
                .putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", 0)
                .putExtra("com.bradedex.xz_cidao.VAL_QUEST_LIST_POSITION", 0);
        ActivityDirectVideoFullscreen player = Robolectric.buildActivity(ActivityDirectVideoFullscreen.class, intent).setup().get();
        idle();
        return player;
    }

    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void switchingTheLineStoresTheChosenLine() {
        VideoItem replay = new VideoItem("五十音公开课-1", 0);
        replay.setThumbnail(server.getBaseUrl() + "/video/fifty_intro.mp4");
        ActivityDirectVideoFullscreen player = open(replay);
        shadowOf(player).clickMenuItem(R.id.action_change_video_host_node);
        ListView lines = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(2, lines.getAdapter().getCount());
        assertEquals("高速线路1 -（当前正在使用）", lines.getAdapter().getItem(0).toString());
        lines.performItemClick(null, 1, 1);
        assertEquals(1, AppPreferences.getVideoHostId());
    }

    private VideoItem replay(String title, String file) {
        VideoItem item = new VideoItem(title, 0);
        item.setThumbnail(server.getBaseUrl() + "/video/" + file);
        return item;
    }

    @Test
    public void theSpeedButtonStoresTheChosenRate() {
        ActivityDirectVideoFullscreen player = open(replay("五十音公开课-1", "fifty_intro.mp4"));
        player.findViewById(R.id.changePlaybackRateButton).performClick();
        ListView speeds = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(6, speeds.getAdapter().getCount());
        speeds.performItemClick(null, 4, 4);
        assertEquals(1.5f, AppPreferences.getPlaybackRate(), 0f);
    }

    @Test
    public void nextPlaysTheFollowingItemAndTheLastOneSaysAllDone() {
        String second = server.getBaseUrl() + "/video/fifty_intro.mp4";
        ActivityDirectVideoFullscreen player = open(replay("五十音公开课-1", "fifty_intro.mp4"), replay("五十音公开课-2", "fifty_intro.mp4?p=2"));
        VideoView video = player.findViewById(R.id.videoView);
        player.findViewById(R.id.playNext).performClick();
        idle();
        assertEquals(second + "?p=2", shadowOf(video).getVideoPath());
        player.findViewById(R.id.playNext).performClick();
        assertEquals("全部播放完毕", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theListButtonShowsOnlyForSeveralItems() {
        ActivityDirectVideoFullscreen single = open(replay("五十音公开课-1", "fifty_intro.mp4"));
        assertEquals(View.GONE, single.findViewById(R.id.chooseVideoItemButton).getVisibility());
        ActivityDirectVideoFullscreen player = open(replay("五十音公开课-1", "fifty_intro.mp4"), replay("五十音公开课-2", "fifty_intro.mp4?p=2"));
        assertEquals(View.VISIBLE, player.findViewById(R.id.chooseVideoItemButton).getVisibility());
        player.findViewById(R.id.chooseVideoItemButton).performClick();
        assertTrue(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void fixingTheVideoReloadsTheSameUrl() {
        String url = server.getBaseUrl() + "/video/fifty_intro.mp4";
        ActivityDirectVideoFullscreen player = open(replay("五十音公开课-1", "fifty_intro.mp4"));
        shadowOf(player).clickMenuItem(R.id.action_fix_video);
        ((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        idle();
        assertEquals("视频修复完成,正在尝试重新播放", ShadowToast.getTextOfLatestToast());
        assertEquals(url, shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());
    }
}
