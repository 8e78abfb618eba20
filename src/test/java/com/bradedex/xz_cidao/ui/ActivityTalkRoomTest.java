package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.bradedex.xz_cidao.module.ClassQuestManager;

import analytics.SyncManagerHolder;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityTalkRoomTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // a room is entered from a taken quest's talk-room step, with a book chosen
        ClassQuestManager user = signIn(PASSWORD);
        user.takeQuest(40001);
        user.offlineLogin();
        // the day of the talk-room step, as the mission screen fetches a class day (by its quest id)
        user.downloadPresetClassStep(40001, 1, user.getQuests().get(0), 0);
        WordBooks.open(WordBooks.BOOK);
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
                .putExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", 40001)
                .putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", 1)
                .putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", 1)
                .putExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG", tag)
                .putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "问候")
                .putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME", "greeting")
                .putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE", 2);
    }

    @Test
    public void loadsTheGroupMessages() {
        SyncManagerHolder.getInstance().postGroupVoice(1, 3, "greeting", 0, "asr201022", 80f);

        ActivityTalkRoom screen = Robolectric.buildActivity(ActivityTalkRoom.class, groupRoom("greeting")).setup().get();
        idle();
        RecyclerView chat = screen.findViewById(R.id.chatListView);
        assertEquals(1, chat.getAdapter().getItemCount());
    }

    @Test
    public void aSecondVoiceInTheSameRoomIsRefusedButAFirstOneNeedsARecording() {
        ActivityTalkRoom screen = Robolectric.buildActivity(ActivityTalkRoom.class, groupRoom("greeting")).setup().get();
        idle();
        assertFalse(screen.checkCanSend());
        assertEquals("录音文件不存在", ShadowToast.getTextOfLatestToast());

        SyncManagerHolder.getInstance().postGroupVoice(1, 3, "greeting", 0, "asr201022", 80f);
        screen = Robolectric.buildActivity(ActivityTalkRoom.class, groupRoom("greeting")).setup().get();
        idle();
        assertFalse(screen.checkCanSend());
        assertEquals("您已经发过语音了", ShadowToast.getTextOfLatestToast());
    }

    /** Record a line by holding the record button, have it scored from the upload, and send it. */
    @Test
    public void recordsALineHasItScoredAndSendsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // every recording reads back as 4 s long; the microphone gives silence at its own pace
        DataSource.setFileDescriptorTransform((fd, offset) -> "take");
        ShadowMediaMetadataRetriever.addMetadata("take", MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInShorts;
            }
        });
        ActivityTalkRoom screen = Robolectric.buildActivity(ActivityTalkRoom.class, groupRoom("greeting")).setup().get();
        idle();

        View record = screen.findViewById(R.id.recordActionButton);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle();
        awaitMainThreadPost();
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        awaitMainThreadPost();
        // what the speech-recognition stand-in hears: the scoring file read back as text
        File[] takes = new File(AppUtils.getVcacheDir()).listFiles((d, n) -> n.endsWith(".ogg.zz"));
        Files.write(takes[0].toPath(), "おはようございます".getBytes(StandardCharsets.UTF_8));
        idle();
        awaitMainThreadPost();
        idle();

        assertTrue(screen.checkCanSend());
        click(screen, R.id.sendActionButton);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        awaitMainThreadPost();
        idle();
        RecyclerView chat = screen.findViewById(R.id.chatListView);
        System.out.println("DBG toast=" + ShadowToast.getTextOfLatestToast() + " dlg=" + ShadowDialog.getLatestDialog() + " err=" + com.bradedex.voltmemomobile.tool.NetworkUtils.getLastErrorMessage());
        assertEquals(1, chat.getAdapter().getItemCount());
    }

    /** Waits for a background thread (recorder, upload) to hand its result to the main thread. */
    private static void awaitMainThreadPost() throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
    }
}
