package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.misc.StringCipher;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.RecorderEvents;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.ui.adapter.MatchChatListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class ActivityTalkRoomDialogTest {
    private static final String CLASSMATE = "u2@test.example";
    private static final String SCRIPT = "{\"event_id\": 2, \"talk_room_title\": \"挨拶\", \"talk_room_theme\": \"朝\","
            + " \"voice_url\": \"greeting.mp3\", \"content\": ["
            + line("太郎", "{お早|はや}う", "早上好", "00:00.0", "00:01.5") + ","
            + line("花子", "お{早|はよ}う", "早", "00:01.5", "00:03.0") + "]}";
    private ActivityStage stage;
    private ActivityController<ActivityTalkRoomDialog> reviewRoom;

    private static String line(String role, String text, String translation, String start, String end) {
        return String.format("{\"role\": \"%s\", \"role_note\": \"\", \"role_avator_url\": \"%s.png\", \"content\": \"%s\","
                + " \"content_note\": \"%s\", \"translation\": \"%s\", \"start_time\": \"%s\", \"end_time\": \"%s\","
                + " \"bg_url\": \"bg.png\"}", role, role, text, text, translation, start, end);
    }

    @After
    public void tearDown() {
        // a room left open stays subscribed to the app's event bus, and would take the next test's recordings
        if (reviewRoom != null) {
            reviewRoom.pause().stop().destroy();
        }
        AppStart.finishAll();
    }

    /** Stays direct: no screen of the app starts the review room (type 2 with a data URL). */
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
        chooseRole(screen, 0);
        recordTake(screen);
        click(screen, R.id.nextActionButton3);

        RecyclerView chat = screen.findViewById(R.id.chatListView);
        assertEquals(2, chat.getAdapter().getItemCount());
    }

    /** A tap on the recorded line plays the take back. */
    @Test
    public void playsBackTheRecordedLine() throws Exception {
        ActivityTalkRoomDialog screen = openLessonRoom();
        chooseRole(screen, 0);
        recordTake(screen);
        RecyclerView chat = screen.findViewById(R.id.chatListView);
        AppStart.assertShown(chat);
        chat.layout(0, 0, 1000, 2000);
        AppStart.tap(chat.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.msgContentGroup));

        assertTrue(AudioPlayer.getInstance().isPlayingId(3));
    }

    /** The user takes the second role: the first role's line comes up; a tap on its speaker replays it with its translation. */
    @Test
    public void playsTheScriptLinesWithFuriganaAndTranslation() throws Exception {
        ActivityTalkRoomDialog screen = openLessonRoom();
        chooseRole(screen, 1);
        RecyclerView chat = screen.findViewById(R.id.chatListView);
        chat.layout(0, 0, 1000, 2000);
        AppStart.tap(chat.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.userAvatar_ImageView));
        idle();
        chat.layout(0, 0, 1000, 2000);
        View row = chat.findViewHolderForAdapterPosition(0).itemView;
        Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 200, Bitmap.Config.ARGB_8888));
        row.findViewById(R.id.chatMessage_FuriganaView).draw(canvas);
        StringBuilder drawn = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            drawn.append(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        // the kanji with their reading drawn above them
        assertEquals("今日は。こんにち", drawn.toString());
        assertEquals("你好。", ((TextView) row.findViewById(R.id.translationText_TextView)).getText().toString());
    }

    /** The room shows its scene's background and each role's avatar as served (brcj1/greeting.png, taro.png, hanako.png). */
    @Test
    public void showsTheScenesBackgroundAndTheRolesAvatars() throws Exception {
        ActivityTalkRoomDialog screen = openLessonRoom();
        ImageView background = screen.findViewById(R.id.chatBackgroundDraweeView);
        ActivityApplyClassResultTest.assertShownColour(0xff3090e0, background);
        RecyclerView roles = screen.findViewById(R.id.completeRolesList);
        // the roles to choose from show in it, side by side
        AppStart.assertShown(roles);
        assertTrue("fewer than two roles show", roles.getChildCount() >= 2);
        View first = roles.getChildAt(0), second = roles.getChildAt(1);
        AppStart.assertShown(first, second);
        assertEquals(first.getTop(), second.getTop());
        assertTrue("the roles are not side by side", second.getLeft() >= first.getRight());
        int[] avatars = {0xffe03030, 0xffe060b0};
        for (int role = 0; role < avatars.length; role++) {
            roles.scrollToPosition(role);
            roles.layout(0, 0, 1000, 1000);
            ImageView avatar = roles.findViewHolderForAdapterPosition(role).itemView.findViewById(R.id.roleAvatarImageView);
            int served = avatars[role];
            ActivityApplyClassResultTest.assertShownColour(served, avatar);
        }
    }

    /**
     * The user records both lines of the first role; the lesson's closing scene follows on its own background (the
     * bundled picture its background_name names): the narrator's line, the all-roles line and a line's own image,
     * none of them a role to take. Going on from the last line submits the part, so the room opened again shows the
     * role done.
     */
    @Test
    public void submitsTheRecordedPart() throws Exception {
        ActivityTalkRoomDialog screen = playFirstRole(openLessonRoom());
        RecyclerView chat = screen.findViewById(R.id.chatListView);
        MatchChatListAdapter lines = (MatchChatListAdapter) chat.getAdapter();
        assertEquals("旁白君 {二人|ふたり}は{教室|きょうしつ}に{入|はい}りました。", lines.getMessage(3).roleName + " " + lines.getMessage(3).text);
        assertEquals("全员 よろしくお{願|ねが}いします。", lines.getMessage(4).roleName + " " + lines.getMessage(4).text);
        chat.layout(0, 0, 1000, 4000);
        ImageView image = chat.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.imageMessage_DraweeView);
        ActivityApplyClassResultTest.assertShownColour(0xff208040, image);
        ImageView background = screen.findViewById(R.id.chatBackgroundDraweeView);
        ActivityApplyClassResultTest.assertShownColour(0xffc08030, background);
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.completeRolesList)).getAdapter().getItemCount());
        click(screen, R.id.nextActionButton3);

        RecyclerView roles = openLessonRoom().findViewById(R.id.completeRolesList);
        roles.layout(0, 0, 1000, 1000);
        assertEquals(View.VISIBLE, roles.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.roleCheckMarkImageView).getVisibility());
    }

    /** With the server gone the takes can't be sent: the last take shows its send error and the room won't close the part. */
    @Test
    public void keepsThePartOpenWhenATakeFailsToSend() throws Exception {
        ActivityTalkRoomDialog screen = openLessonRoom();
        AppStart.server().stop();
        playFirstRole(screen);
        RecyclerView chat = screen.findViewById(R.id.chatListView);
        chat.scrollToPosition(2);
        chat.layout(0, 0, 1000, 3000);
        assertEquals(View.VISIBLE, chat.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.msgSendError).getVisibility());

        // going on from the last line
        click(screen, R.id.nextActionButton3);
        assertEquals("未完成当前角色，请检查是否有语音上传失败", ShadowToast.getTextOfLatestToast());
    }

    /** A classmate has played the second role; after the user's part the grid offers the classmate's take for evaluation. */
    @Test
    public void showsTheEvaluationGridOfClassmatesParts() throws Exception {
        ActivityTalkRoomDialog screen = playAgainstClassmate();
        GridView grid = screen.findViewById(R.id.evaluateGridView);
        assertEquals(1, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Hanako 饰", ((TextView) cell.findViewById(R.id.userNameTextView)).getText().toString());
        assertEquals("花子", ((TextView) cell.findViewById(R.id.roleNameTextView)).getText().toString());
    }

    /** The user likes the classmate's take in the grid; the classmate's room then lists who liked them. */
    @Test
    public void likesAClassmateWhoThenSeesTheLike() throws Exception {
        ActivityTalkRoomDialog screen = playAgainstClassmate();
        GridView grid = screen.findViewById(R.id.evaluateGridView);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle();

        signInAs(CLASSMATE);
        click(openLessonRoom(), R.id.likeNumberGroup);
        assertTrue(shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Taro等同学"));
    }

    /** The classmate's part (the second role's line) is on the server; the user plays the first role up to the grid. */
    private ActivityTalkRoomDialog playAgainstClassmate() throws Exception {
        stage = AppStart.openStage(AppStart.loginToMain(), 0);
        register(CLASSMATE, PASSWORD, "Hanako");
        ArrayList<ArrayList<Number>> lines = new ArrayList<>();
        lines.add(new ArrayList<>(Arrays.asList(1, 2.5f)));
        assertTrue(signInAs(CLASSMATE).postGroupMatchVoice(-1, 1, false, lines, new ArrayList<>(), "QB05_dialog_talk_group_v1_01"));
        signIn(PASSWORD);

        ActivityTalkRoomDialog screen = playFirstRole(openLessonRoom());
        // going on from the last line offers the classmates' parts to evaluate
        click(screen, R.id.nextActionButton3);
        click(screen, R.id.evaluateView);
        return screen;
    }

    /** Records the first role's two lines, letting the second role's line play between them, then plays on to the last line. */
    static ActivityTalkRoomDialog playFirstRole(ActivityTalkRoomDialog screen) throws Exception {
        chooseRole(screen, 0);
        recordTake(screen);
        click(screen, R.id.nextActionButton3);
        click(screen, R.id.nextActionButton3);
        recordTake(screen);
        for (int closing = 0; closing < 3; closing++) {
            click(screen, R.id.nextActionButton3);
        }
        return screen;
    }

    private static String shownText(View v) {
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            b.append(shownText(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    private static void chooseRole(ActivityTalkRoomDialog screen, int role) {
        RecyclerView roles = screen.findViewById(R.id.completeRolesList);
        roles.scrollToPosition(role);
        roles.layout(0, 0, 1000, 1000);
        AppStart.tap(roles.findViewHolderForAdapterPosition(role).itemView);
        idle();
        click(screen, R.id.startRolePlayView);
    }

    /** The lesson room that the scene's practice page, its last, opens (练习 → 对话练习) for the book's first lesson. */
    private ActivityTalkRoomDialog openLessonRoom() throws Exception {
        if (stage == null) {
            stage = AppStart.openStage(AppStart.loginToMain(), 0);
        }
        ViewPager pager = stage.findViewById(R.id.stagePager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        idle();
        View practicePage = (View) pager.findViewWithTag("dialogPracticeChallengeBtnTag").getParent();
        AppStart.tap(practicePage.findViewById(R.id.stage_learn_btn));
        AiDialogFragmentTest.pickListItem(1);
        return AppStart.next(stage, ActivityTalkRoomDialog.class);
    }

    private static void recordTake(ActivityTalkRoomDialog screen) throws Exception {
        AppPreferences.setHint(true, "hint_first_use_match_talk_room_record_hint");
        fakeMicrophone("1000");
        View record = screen.findViewById(R.id.recordActionButton);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pump();
        RecorderEvents events = new RecorderEvents();
        EventBus.getDefault().register(events);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // the recorder thread ends the take with a stop event, which keeps the take
        ActivityApplyClassTest.idleUntil(() -> events.stops > 0);
        EventBus.getDefault().unregister(events);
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
        AppStart.loginToMain();
        File data = File.createTempFile("dialog", ".txt");
        Files.write(data.toPath(), StringCipher.encrypt("", SCRIPT).getBytes(StandardCharsets.UTF_8));
        String url = AppStart.server().getBaseUrl() + "/store/dialog/greeting.txt";
        FileDownloader.upload(url, data.getPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTalkRoomDialog.class)
                .putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", 2)
                .putExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG", "greeting")
                .putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_DATA_URL", url);
        reviewRoom = Robolectric.buildActivity(ActivityTalkRoomDialog.class, intent).setup();
        idle();
        return reviewRoom.get();
    }
}
