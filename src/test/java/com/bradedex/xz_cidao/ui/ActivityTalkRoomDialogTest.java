package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.misc.StringCipher;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityTalkRoomDialogTest {
    private static final String SCRIPT = "{\"event_id\": 2, \"talk_room_title\": \"挨拶\", \"talk_room_theme\": \"朝\","
            + " \"voice_url\": \"greeting.mp3\", \"content\": ["
            + line("太郎", "{お早|はや}う", "早上好", "00:00.0", "00:01.5") + ","
            + line("花子", "お{早|はよ}う", "早", "00:01.5", "00:03.0") + "]}";
    private StubServer server;

    private static String line(String role, String text, String translation, String start, String end) {
        return String.format("{\"role\": \"%s\", \"role_note\": \"\", \"role_avator_url\": \"%s.png\", \"content\": \"%s\","
                + " \"content_note\": \"%s\", \"translation\": \"%s\", \"start_time\": \"%s\", \"end_time\": \"%s\","
                + " \"bg_url\": \"bg.png\"}", role, role, text, text, translation, start, end);
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        signIn(PASSWORD);
        // a room is entered with a book chosen
        WordBooks.open(WordBooks.BOOK);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void opensAReviewRoomFromItsDataUrlWithItsRoles() throws Exception {
        ActivityTalkRoomDialog screen = openRoom();
        RecyclerView roles = screen.findViewById(R.id.completeRolesList);
        assertEquals(2, roles.getAdapter().getItemCount());
    }

    /** The user takes the first role and records its line; the kept take lets the room move on to the next role's line. */
    @Test
    public void recordsTheChosenRolesLine() throws Exception {
        ActivityTalkRoomDialog screen = openRoom();
        RecyclerView roles = screen.findViewById(R.id.completeRolesList);
        roles.layout(0, 0, 1000, 1000);
        roles.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        screen.findViewById(R.id.nextActionButton3).performClick();
        idle();
        recordTake(screen);
        screen.findViewById(R.id.nextActionButton3).performClick();
        idle();

        RecyclerView chat = screen.findViewById(R.id.chatListView);
        assertEquals(2, chat.getAdapter().getItemCount());
    }

    private static void recordTake(ActivityTalkRoomDialog screen) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppPreferences.setHint(true, "hint_first_use_match_talk_room_record_hint");
        // every recording reads back as 1 s long; the microphone gives silence at its own pace
        DataSource.setFileDescriptorTransform((fd, offset) -> "take");
        ShadowMediaMetadataRetriever.addMetadata("take", MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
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
        pump();
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        pump();
    }

    /** Lets the recorder thread run and hand its events to the main thread. */
    private static void pump() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private ActivityTalkRoomDialog openRoom() throws Exception {
        File data = File.createTempFile("dialog", ".txt");
        Files.write(data.toPath(), StringCipher.encrypt("", SCRIPT).getBytes(StandardCharsets.UTF_8));
        String url = server.getBaseUrl() + "/store/dialog/greeting.txt";
        FileDownloader.upload(url, data.getPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTalkRoomDialog.class)
                .putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", 2)
                .putExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG", "greeting")
                .putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_DATA_URL", url);
        ActivityTalkRoomDialog screen = Robolectric.buildActivity(ActivityTalkRoomDialog.class, intent).setup().get();
        idle();
        return screen;
    }
}
