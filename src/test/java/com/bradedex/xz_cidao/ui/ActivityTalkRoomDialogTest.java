package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.misc.StringCipher;
import com.bradedex.xz_cidao.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
        RecyclerView roles = screen.findViewById(R.id.completeRolesList);
        assertEquals(2, roles.getAdapter().getItemCount());
    }
}
