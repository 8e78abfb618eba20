package com.bradedex.xz_cidao.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.handwriting.HandwritingDictionary;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.ActivityApplyClassTest;

import de.greenrobot.event.EventBus;
import events.AppEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VoicePracticeDialogTest {

    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, 1, 1, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void recordsAKanaAndShowsItAsDone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        AppUtils.ensureInit();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ArrayList<HandwritingDictionary.HandwritingCharInfo> kanas =
                HandwritingDictionary.getInstance().lookup(new ArrayList<>(Arrays.asList("あ")));
        VoicePracticeDialog practice = new VoicePracticeDialog(host, kanas, false);
        practice.setIds(1, 2, 3, 4);
        practice.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View hint = dialog.findViewById(R.id.recordStateHint_TextView);
        View record = dialog.findViewById(R.id.recordProgress_wheel);

        touch(record, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
        ActivityApplyClassTest.idleUntil(() -> hint.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, hint.getVisibility());

        touch(record, MotionEvent.ACTION_UP);
        ActivityApplyClassTest.idleUntil(() -> hint.getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, hint.getVisibility());

        EventBus.getDefault().register(this);
        practice.onCloseRequested();
        EventBus.getDefault().unregister(this);
        assertEquals(1, progress.size());
        assertEquals(1, progress.get(0).sceneIndex);
        assertEquals(4, progress.get(0).stepIndex);
    }

    private final ArrayList<AppEvents.LessonProgressEvent> progress = new ArrayList<>();

    public void onEvent(AppEvents.LessonProgressEvent event) {
        progress.add(event);
    }
}
