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
import com.bradedex.voltmemomobile.tool.NetHashUtil;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;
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
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.bradedex.xz_cidao.module.ClassQuestManager;

import analytics.SyncManagerHolder;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityTalkRoomTest {
    private static final String CLASSMATE = "u2@test.example";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // a classmate has sent a voice in the room
        Map<String, String> form = new HashMap<>();
        form.put("cmd", "app_register_sync_account");
        form.put("email", CLASSMATE);
        form.put("password", PASSWORD);
        form.put("username", "Hanako");
        NetHashUtil.postForm(form, new String[1]);
        signInAs(CLASSMATE).postGroupVoice(1, 3, "greeting", 0, "asr201022", 0.9f);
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
        assertEquals(2, chat.getAdapter().getItemCount());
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
        ActivityTalkRoom screen = Robolectric.buildActivity(ActivityTalkRoom.class, groupRoom("greeting")).setup().get();
        idle();
        recordSaying(screen, "おはようございます");

        assertTrue(screen.checkCanSend());
        click(screen, R.id.sendActionButton);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        RecyclerView chat = screen.findViewById(R.id.chatListView);
        await(() -> chat.getAdapter().getItemCount() == 2);
        assertEquals(2, chat.getAdapter().getItemCount());
    }

    @Test
    public void aLineScoredPoorlyIsNotSent() throws Exception {
        ActivityTalkRoom screen = Robolectric.buildActivity(ActivityTalkRoom.class, groupRoom("greeting")).setup().get();
        idle();
        recordSaying(screen, "こんばんは");

        assertFalse(screen.checkCanSend());
        assertEquals("请认真熟练朗读内容", dialogTitle());
    }

    /** In the review after one's own voice, a classmate's voice is liked; the like reaches the server. */
    @Test
    public void likesAClassmateInTheReview() throws Exception {
        ActivityTalkRoom screen = reviewAClassmate();
        screen.findViewById(R.id.likeVoiceGroup).performClick();
        assertEquals("你为 Hanako 送了一个赞！", text(screen, R.id.likeMessage_TextView));
        // the next voice in the review is one's own: skipped, which ends the review and sends the likes
        await(() -> "2/2".equals(text(screen, R.id.evalIndicator_TextView))
                && screen.findViewById(R.id.nextVoiceGroup).isEnabled());
        screen.findViewById(R.id.nextVoiceGroup).performClick();
        await(() -> AppPreferences.isEvalDone(40001, 1, 1));

        ClassQuestManager classmate = signInAs(CLASSMATE);
        assertTrue(classmate.fetchUserGroupLikeNum("greeting"));
        assertEquals(1, classmate.getUserTotalGroupLikeNum());
    }

    /** Reporting the voice under review costs 10 coins, paid at the server. */
    @Test
    public void reportsAClassmateForTenCoins() throws Exception {
        ActivityTalkRoom screen = reviewAClassmate();
        int coins = SyncManagerHolder.getInstance().getCurrentPoint();
        click(screen, R.id.banVoiceGroup);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> SyncManagerHolder.getInstance().getCurrentPoint() != coins);

        assertEquals(coins - ActivityTalkRoom.PENALTY_COINS, SyncManagerHolder.getInstance().getCurrentPoint());
    }

    /** After sending one's own voice, the user opens the room and begins the review. */
    private ActivityTalkRoom reviewAClassmate() throws Exception {
        SyncManagerHolder.getInstance().postGroupVoice(1, 3, "greeting", 0, "asr201022", 0.9f);

        ActivityTalkRoom screen = Robolectric.buildActivity(ActivityTalkRoom.class, groupRoom("greeting")).setup().get();
        idle();
        click(screen, R.id.evalBeginGroup);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // the classmate's voice downloads and plays, and the buttons come on after a second
        await(() -> screen.findViewById(R.id.evalGroup).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.likeVoiceGroup).isEnabled());
        return screen;
    }

    private static ClassQuestManager signInAs(String email) {
        ClassQuestManager manager = SyncManagerHolder.getInstance();
        manager.saveEmail(email);
        manager.savePassword(PASSWORD);
        manager.offlineLogin();
        return manager;
    }

    /**
     * Holds the record button for a take; the speech-recognition stand-in hears the scoring file
     * read back as text, so the take is written as what was said before it is uploaded.
     */
    private void recordSaying(ActivityTalkRoom screen, String said) throws Exception {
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
        View record = screen.findViewById(R.id.recordActionButton);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle();
        awaitMainThreadPost();
        idle();
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        awaitMainThreadPost();
        File take = new File(AppUtils.getVcacheDir()).listFiles((d, n) -> n.endsWith(".ogg.zz"))[0];
        Files.write(take.toPath(), said.getBytes(StandardCharsets.UTF_8));
        // the scoring file is dropped once its result is in
        await(() -> !take.exists());
    }

    /** Waits for the recorder thread to hand its event to the main thread. */
    private static void awaitMainThreadPost() throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
