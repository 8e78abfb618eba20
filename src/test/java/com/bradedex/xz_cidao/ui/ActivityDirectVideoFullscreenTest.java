package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import analytics.CacheHolder;

/** The full-screen player, as the apply-class result page opens it for its join tutorial, and as video learning opens a lesson. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDirectVideoFullscreenTest {

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    /** Login, class service, the free batch's intro and application, then the result page's 加群教程 button. */
    private static ActivityDirectVideoFullscreen openTutorial() throws Exception {
        ActivityApplyClassResult result = AppStart.next(ActivityApplyClassTest.applyForTheFreeBatch(), ActivityApplyClassResult.class);
        RecyclerView messages = result.findViewById(R.id.messageRecyclerView);
        ActivityApplyClassTest.idleUntil(() -> messages.getAdapter().getItemCount() > 1);
        AppStart.tap(result.findViewById(R.id.joinWechatGroupGuide));
        ActivityDirectVideoFullscreen player = AppStart.next(result, ActivityDirectVideoFullscreen.class);
        idle();
        return player;
    }

    /** Login, the home list's first scene, its 跟老师学 label, then the first lesson: two videos, played by vdata id. */
    private static ActivityDirectVideoFullscreen openLesson() throws Exception {
        ActivityStage stage = AppStart.openStage(AppStart.loginToMain(), 0);
        AppStart.tap(stage.findViewById(R.id.lessonTextView));
        ActivityVideoLearn learn = AppStart.next(stage, ActivityVideoLearn.class);
        ((ListView) ((ViewGroup) learn.findViewById(R.id.headerList)).getChildAt(0)).performItemClick(null, 0, 0);
        return AppStart.next(learn, ActivityDirectVideoFullscreen.class);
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

    /** A video not downloaded (the lesson's, whose URL ends at the blank vdata_id) offers the download lines. */
    @Test
    public void switchingTheLineStoresTheChosenLine() throws Exception {
        ActivityDirectVideoFullscreen player = openLesson();
        shadowOf(player).clickMenuItem(R.id.action_change_video_host_node);
        ListView lines = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(2, lines.getAdapter().getCount());
        assertEquals("高速线路1 -（当前正在使用）", lines.getAdapter().getItem(0).toString());
        lines.performItemClick(null, 1, 1);
        assertEquals(1, AppPreferences.getVideoHostId());
    }

    @Test
    public void theSpeedButtonStoresTheChosenRate() throws Exception {
        ActivityDirectVideoFullscreen player = openTutorial();
        AppStart.tap(player.findViewById(R.id.changePlaybackRateButton));
        ListView speeds = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals(6, speeds.getAdapter().getCount());
        speeds.performItemClick(null, 4, 4);
        assertEquals(1.5f, AppPreferences.getPlaybackRate(), 0f);
    }

    @Test
    public void fixingTheVideoReloadsTheSameUrl() throws Exception {
        ActivityDirectVideoFullscreen player = openTutorial();
        // the first play's download is done, so a reload that kept the cache would play the cached file
        String url = AppStart.server().getBaseUrl() + "/push/class/join_tutorial.mp4";
        ActivityApplyClassTest.idleUntil(() -> CacheHolder.getArchiveFile(url).exists());
        shadowOf(player).clickMenuItem(R.id.action_fix_video);
        idle();
        AppStart.tap(((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE));
        idle();
        assertEquals("视频修复完成,正在尝试重新播放", ShadowToast.getTextOfLatestToast());
        assertEquals(url, shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());
    }

    /** The tutorial is the list's one item: no list button, and at its end next says all is played. */
    @Test
    public void aSingleVideoHasNoListButtonAndNextSaysAllDone() throws Exception {
        ActivityDirectVideoFullscreen single = openTutorial();
        assertEquals(View.GONE, single.findViewById(R.id.chooseVideoItemButton).getVisibility());
        // the 下一个 button's group never shows (no caller of updatePlayOptions): the video plays to its end
        shadowOf((VideoView) single.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        assertEquals("全部播放完毕", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void severalVideosShowTheListButtonAndItsList() throws Exception {
        ActivityDirectVideoFullscreen player = openLesson();
        assertEquals(View.VISIBLE, player.findViewById(R.id.chooseVideoItemButton).getVisibility());
        AppStart.tap(player.findViewById(R.id.chooseVideoItemButton));
        assertTrue(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }
}
