package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityApplyClassResultTest {

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    @Test
    public void openJoinCountsDownAndTheJoinTutorialPlaysThroughThePlayersCache() throws Exception {
        final ActivityApplyClassResult screen = AppStart.next(ActivityApplyClassTest.applyForTheFreeBatch(), ActivityApplyClassResult.class);
        final TextView timer = (TextView) screen.findViewById(R.id.timerTextView);
        ActivityApplyClassTest.idleUntil(() -> timer.getText().toString().startsWith("距离加群截止还有"));
        assertTrue(timer.getText().toString().startsWith("距离加群截止还有"));

        // the tutorial link comes with the questionnaire, which loads on its own thread
        RecyclerView messages = screen.findViewById(R.id.messageRecyclerView);
        ActivityApplyClassTest.idleUntil(() -> messages.getAdapter().getItemCount() > 1);
        screen.findViewById(R.id.joinWechatGroupGuide).performClick();
        ActivityDirectVideoFullscreen player = AppStart.next(screen, ActivityDirectVideoFullscreen.class);
        SeekBar seek = player.findViewById(R.id.playStatSeekbar);
        ActivityApplyClassTest.idleUntil(() -> seek.getSecondaryProgress() == 100);
        assertEquals(100, seek.getSecondaryProgress());
        VideoView video = player.findViewById(R.id.videoView);
        assertEquals(AppStart.server().getBaseUrl() + "/push/class/join_tutorial.mp4", shadowOf(video).getVideoPath());
        player.findViewById(R.id.displayButton).performClick();
        assertFalse(video.isPlaying());
    }

    /** The result page as ActivityApplyClass opens it after user_apply_class, with another deadline. */
    private ActivityApplyClassResult open(String deadline) throws Exception {
        AppStart.loginToMain();
        StubServer server = AppStart.server();
        ClassInfo info = new ClassInfo("{\"success\":true,\"class_id\":1,\"name\":\"新版标准日本语初级上\","
                + "\"qr_code_url\":\"" + server.getBaseUrl() + "/push/class/qr.png\",\"deadline\":\"" + deadline + "\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityApplyClassResult.class)
                .putExtra("com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT", info)
                .putExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL", server.getBaseUrl() + "/push/class/apply_40002.json")
                .putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", "live-apply");
        return Robolectric.buildActivity(ActivityApplyClassResult.class, intent).setup().get();
    }

    @Test
    public void closedJoinOffersToClaimTheClassTask() throws Exception {
        ActivityApplyClassResult screen = open("20200101-000000");
        assertEquals(View.GONE, screen.findViewById(R.id.timerTextView).getVisibility());
        assertEquals("领取班级任务", ((TextView) screen.findViewById(R.id.qrCodeTextView)).getText().toString());
    }
}
