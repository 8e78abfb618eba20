/*
 * Checks the lesson video's fullscreen player against the intent that the lesson screen builds.
 * The intent gives the player a URL, a duration text, a start position of 1200 and a lesson name.
 * The test drives the activity through its lifecycle under Robolectric, then presses back and
 * reads the result the player returns.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.VideoView;

import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityLessonVideoFullscreenTest {

    @Test
    public void theLessonVideoPlaysFromItsPositionAndHandsItBackOnBack() {
        String url = "http://127.0.0.1:1/video/lesson_1.mp4";
        // the intent ActivityLessonView.openFullscreen builds
        Intent intent = new Intent().setClassName("com.bradedex.xz_cidao", ActivityLessonVideoFullscreen.class.getName())
                .putExtra("com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_URL", url)
                .putExtra("com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_DURATION", "10:00")
                .putExtra("com.bradedex.xz_cidao.VAL_VIDEO_POSITION", 1200)
                .putExtra("com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_LESSON_NAME", "第1课");
        ActivityController<ActivityLessonVideoFullscreen> controller = Robolectric.buildActivity(ActivityLessonVideoFullscreen.class, intent).create();
        ActivityLessonVideoFullscreen player = controller.get();
        VideoView video = player.findViewById(R.id.videoView);
        // Set between create and start, so the shadow already reports 600000 ms when the later
        // lifecycle steps run and the player restores position 1200 inside that length.
        shadowOf(video).setDuration(600000);
        controller.start().postCreate(null).resume().visible();
        // Runs the main-looper tasks that the lifecycle posted; the path and position asserted
        // next are only in place after they run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowOf(video).getVideoPath());
        assertEquals(1200, video.getCurrentPosition());

        player.onBackPressed();
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        // The returned position is pinned at 1000, not the 1200 passed in, under the same key the
        // intent used; the -1 default makes the assertion fail if the extra is missing.
        assertEquals(1000, shadowOf(player).getResultIntent().getIntExtra("com.bradedex.xz_cidao.VAL_VIDEO_POSITION", -1));
    }
}
