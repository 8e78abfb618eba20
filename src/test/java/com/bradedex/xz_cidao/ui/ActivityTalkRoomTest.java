package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer2;
import com.bradedex.xz_cidao.ui.adapter.TeacherReviewAdapter;
import com.bradedex.xz_cidao.module.SortedEntry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.module.VideoPlayList;

import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

@RunWith(RobolectricTestRunner.class)
public class ActivityTalkRoomTest {
    private static final String CLASSMATE = "u2@test.example";
    /** The room of quest 40001's talk-room step: class 301, tag 1, named as QuestManager.getTalkGroupName names it. */
    private static final String GROUP = "G40301001";
    /** The room of class quest 40007's first step of today: class 307, tag 1. */
    private static final String TODAY = "G40307001";
    private final List<ActivityTalkRoom> rooms = new ArrayList<>();
    private ActivityMainU1 main;

    @After
    public void tearDown() {
        // a room left open stays subscribed to the app's event bus, and would take the next test's recordings
        for (ActivityTalkRoom room : rooms) {
            room.finish();
        }
        AppStart.finishAll();
    }

    /**
     * Logs in with class quest 40007 applied for (batch E20) and today fetched, a classmate's voice in its room and
     * one's own sent earlier in each room of sentIn, then opens today's room from its 跟读 step in the home list.
     */
    private ActivityTalkRoom todaysRoom(String... sentIn) throws Exception {
        main = ActivityApplyClassTest.applyToBatch(AppStart.loginToMain("日语五十音"), "E20");
        ActivityApplyClassTest.onDay(main, 0);
        register(CLASSMATE, PASSWORD, "Hanako");
        signInAs(CLASSMATE).postGroupVoice(1, 3, TODAY, 0, "asr201022", 0.9f);
        ClassQuestManager user = signIn(PASSWORD);
        for (String room : sentIn) user.postGroupVoice(1, 3, room, 0, "asr201022", 0.9f);
        return reopen();
    }

    /** Taps the first step of the home list's quest (today's 跟读 of 40007): the room that it opens. */
    private ActivityTalkRoom reopen() {
        RecyclerView home = main.findViewById(R.id.main_list_view);
        row(home, 0);
        AppStart.tap(home.findViewWithTag("0-0"));
        idle();
        ActivityTalkRoom screen = AppStart.next(main, ActivityTalkRoom.class);
        rooms.add(screen);
        idle();
        return screen;
    }

    /** After applying to batch E20, the given day of its class quest 40007 on the home list: its first step's room. */
    private ActivityTalkRoom classRoomOnDay(int day) throws Exception {
        main = ActivityApplyClassTest.applyToBatch(AppStart.loginToMainOwning(new int[]{9}, "日语五十音"), "E20");
        ActivityApplyClassTest.onDay(main, day);
        return reopen();
    }

    /**
     * Day 1's room is a video room: its content card opens the room's video (vdata 1) full screen, whose URL is
     * asked for with the user key of generateUserKey's blank format strings: playing stops there.
     */
    @Test
    public void aVideoRoomsContentCardOpensItsVideoWhoseUrlStopsAtTheBlankUserKey() throws Exception {
        ActivityTalkRoom screen = classRoomOnDay(1);
        assertEquals("G40307002", screen.getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG"));
        click(screen, R.id.talkContentGroup);
        VideoPlayList video = shadowOf(screen).peekNextStartedActivity().getParcelableExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST");
        assertEquals(1, video.getItems().get(0).getDuration());
        RuntimeException stopped = assertThrows(RuntimeException.class, () -> {
            AppStart.next(screen, ActivityDirectVideoFullscreen.class);
            ActivityApplyClassTest.idleUntil(() -> false);
        });
        assertTrue(stopped.getCause() instanceof StringIndexOutOfBoundsException);
    }

    /**
     * Day 2's room is a text room: it shows its text and no learn button. A banned account's send is refused;
     * otherwise the room's message is sent, listed, stored by the stand-in and counted as the step's progress,
     * and the room offers no second send.
     * The room has no typed input: its send button sends the room's own message_text, so no empty one can be refused.
     */
    @Test
    public void aTextRoomShowsItsTextAndSendsItsMessageOnce() throws Exception {
        ActivityTalkRoom screen = classRoomOnDay(2);
        assertEquals("早上好：おはようございます", text(screen, R.id.talkTheme_TextView));
        assertEquals(View.GONE, screen.findViewById(R.id.talkContentShowButton_FrameLayout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.recordActionButton).getVisibility());

        AppStart.server().setReputation(EMAIL, 80);
        click(screen, R.id.messageSendActionButton);
        assertAppliesToBeUnbanned(screen);
        AppStart.server().setReputation(EMAIL, 100);
        click(screen, R.id.messageSendActionButton);
        RecyclerView chat = screen.findViewById(R.id.chatListView);
        await(() -> chat.getAdapter().getItemCount() == 1);
        assertEquals("おはようございます", ((TextView) row(chat, 0).findViewById(R.id.chatMessage_TextView)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.messageSendActionButton).getVisibility());
        ArrayList<SortedEntry> stored = new ArrayList<>();
        assertTrue(SyncManagerHolder.getInstance().loadGroupMessages("G40307003", 0, stored, new AtomicReference<>()));
        assertEquals(1, stored.size());
        assertEquals(3, SyncManagerHolder.getInstance().getQuests().get(0).getStepState(0));
        assertEquals(View.GONE, reopen().findViewById(R.id.messageSendActionButton).getVisibility());
    }

    /** Quest 40001's 跟读 step of a past day, opened from the home list's past-days card, opens its group room. */
    @Test
    public void aPastDaysFollowReadStepOpensTheGroupRoom() throws Exception {
        main = AppStart.loginToMainOwning(new int[]{9});
        // class quests show in the home list of the 五十音 book, chosen from the drawer
        main = ActivityChooseBookTest.changeBook(main, "日语五十音");
        // the quest was applied for (batch B20) and two of its days passed
        main = ActivityApplyClassTest.applyToBatch(main, "B20");
        ActivityApplyClassTest.onDay(main, 2);
        RecyclerView home = main.findViewById(R.id.main_list_view);
        row(home, 0);
        AppStart.tap(home.findViewById(R.id.mission_back_button));
        idle();
        ActivityMissionBack back = AppStart.next(main, ActivityMissionBack.class);
        RecyclerView days = back.findViewById(R.id.main_list_view_back);
        // the card's first step of the past day
        AppStart.tap(row(days, 1).findViewWithTag("0-0"));
        ActivityApplyClassTest.idleUntil(() -> shadowOf(back).peekNextStartedActivity() != null);
        ActivityTalkRoom screen = AppStart.next(back, ActivityTalkRoom.class);
        rooms.add(screen);
        assertEquals(GROUP, screen.getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG"));
    }

    /**
     * Today's 跟读 step of class quest 40007 comes before its share step: its room opens from the home list.
     * A send without a take, a poor take and a banned account are refused; a good take is sent, and a classmate's
     * voice is liked in the review; the teacher reviews the take by its score, as good.
     */
    @Test
    public void todaysFollowReadStepOpensItsRoomWhereATakeIsSentAndAClassmateLiked() throws Exception {
        ActivityTalkRoom screen = todaysRoom();
        assertEquals(TODAY, screen.getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG"));

        // no send before a take, and a poor take is refused
        assertEquals(View.VISIBLE, screen.findViewById(R.id.recordActionButton).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.sendActionButton).getVisibility());
        // no user taps the hidden button: the code's own check behind it still refuses
        screen.findViewById(R.id.sendActionButton).performClick();
        idle();
        assertEquals("录音文件不存在", ShadowToast.getTextOfLatestToast());
        recordSaying(screen, "こんばんは");
        click(screen, R.id.sendActionButton);
        assertEquals("请认真熟练朗读内容", dialogTitle());
        // below 90 the stand-in refuses the voice with the app's ban
        recordSaying(screen, "おはようございます");
        AppStart.server().setReputation(EMAIL, 80);
        click(screen, R.id.sendActionButton);
        AppStart.tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        idle();
        assertAppliesToBeUnbanned(screen);

        AppStart.server().setReputation(EMAIL, 100);
        click(screen, R.id.sendActionButton);
        AppStart.tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        RecyclerView chat = screen.findViewById(R.id.chatListView);
        await(() -> chat.getAdapter().getItemCount() == 2);
        assertEquals(2, chat.getAdapter().getItemCount());
        // both voices show at once
        AppStart.assertShown(chat);
        assertEquals(2, chat.getChildCount());
        ArrayList<SortedEntry> sent = new ArrayList<>();
        assertTrue(SyncManagerHolder.getInstance().loadGroupMessages(TODAY, 0, sent, new AtomicReference<>()));
        assertEquals(2, sent.size());

        // the review of the classmate's voice: a like, then one's own voice ends it and sends the likes
        click(screen, R.id.evalBeginGroup);
        AppStart.tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        await(() -> screen.findViewById(R.id.evalGroup).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.likeVoiceGroup).isEnabled());
        AppStart.tap(screen.findViewById(R.id.likeVoice_ActionButton));
        assertEquals("你为 Hanako 送了一个赞！", text(screen, R.id.likeMessage_TextView));
        // the voice under review: its play times, the like and the count of voices reviewed
        AppStart.assertShown(screen.findViewById(R.id.currentTimeTextView), screen.findViewById(R.id.totalTimeTextView),
                screen.findViewById(R.id.likeMessage_TextView), screen.findViewById(R.id.evalIndicator_TextView));
        await(() -> "2/2".equals(text(screen, R.id.evalIndicator_TextView))
                && screen.findViewById(R.id.nextVoiceGroup).isEnabled());
        AppStart.tap(screen.findViewById(R.id.nextVoice_ActionButton));
        await(() -> AppPreferences.isEvalDone(40007, 0, 0));
        assertTrue(AppPreferences.isEvalDone(40007, 0, 0));
        ClassQuestManager classmate = signInAs(CLASSMATE);
        assertTrue(classmate.fetchUserGroupLikeNum(TODAY));
        assertEquals(1, classmate.getUserTotalGroupLikeNum());
        signIn(PASSWORD);
        click(screen, R.id.teacherEvalSwitchButton_SwitchCompat);
        // per voice: one's own voice, then the teacher's review, whose tag is its recording
        assertEquals("teacher/good.wav", ((TeacherReviewAdapter) chat.getAdapter()).getMessage(1).tag);
    }

    /** Back in today's room after one's voice was sent: both voices are listed, and a second send is refused. */
    @Test
    public void todaysRoomListsTheSentVoicesAndRefusesASecondOne() throws Exception {
        ActivityTalkRoom screen = todaysRoom(TODAY);
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.chatListView)).getAdapter().getItemCount());
        // the room offers no send once one's voice is sent; the code's own check behind the hidden button refuses too
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.sendActionButton).getVisibility());
        screen.findViewById(R.id.sendActionButton).performClick();
        idle();
        assertEquals("您已经发过语音了", ShadowToast.getTextOfLatestToast());
    }

    /** Reporting the voice under review costs 10 coins, paid at the server, which bans the voice: it leaves the room. */
    @Test
    public void reportsAClassmateForTenCoinsAndTheBannedVoiceLeavesTheRoom() throws Exception {
        ActivityTalkRoom screen = todaysRoom(TODAY);
        click(screen, R.id.evalBeginGroup);
        AppStart.tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        // the classmate's voice downloads and plays, and the buttons come on after a second
        await(() -> screen.findViewById(R.id.evalGroup).getVisibility() == View.VISIBLE
                && screen.findViewById(R.id.likeVoiceGroup).isEnabled());
        int coins = SyncManagerHolder.getInstance().getCurrentPoint();
        click(screen, R.id.banVoice_ActionButton);
        AppStart.tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        await(() -> SyncManagerHolder.getInstance().getCurrentPoint() != coins);

        assertEquals(coins - ActivityTalkRoom.PENALTY_COINS, SyncManagerHolder.getInstance().getCurrentPoint());
        assertEquals(1, ((RecyclerView) reopen().findViewById(R.id.chatListView)).getAdapter().getItemCount());
    }

    /** A user banned by the administrators (reputation below 90) cannot send where scoring is off, and may apply to be unbanned. */
    @Test
    public void aBannedUserMayApplyToBeUnbannedInsteadOfSending() throws Exception {
        // quest 5007's first day opens the unscored fifty_a room
        main = AppStart.loginToMain("日语五十音", 5007);
        AppStart.server().setReputation(EMAIL, 80);
        ActivityTalkRoom screen = reopen();
        // send shows once a take is recorded
        recordSaying(screen, null);
        click(screen, R.id.sendActionButton);
        assertAppliesToBeUnbanned(screen);
    }

    /** Where scoring is off, as in quest 5007's fifty_a room, a take is sent with no score: the teacher asks for it again. */
    @Test
    public void aTakeSentWhereScoringIsOffIsReviewedAsToReadAgain() throws Exception {
        main = AppStart.loginToMain("日语五十音", 5007);
        ActivityTalkRoom screen = reopen();
        // the picture of the home list's card (buildQuestUri, passed to the room), served by the stand-in
        assertEquals("/files/quest/fifty_a.png", ((Uri) screen.getIntent().getParcelableExtra("com.bradedex.xz_cidao.VAL_IMAGE_URI")).getPath());
        ImageView picture = screen.findViewById(R.id.talkContentImage_DraweeView);
        ActivityApplyClassResultTest.assertShownColour(0xffff9800, picture);
        // a tap on the picture plays the room's reading, downloaded
        click(screen, R.id.talkContentDraweeViewContainer);
        File reading = new File(AudioPlayer2.getCachePath(screen.getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_VOICE_URL")));
        ActivityApplyClassTest.idleUntil(reading::exists);
        assertTrue(reading.exists());
        recordSaying(screen, null);
        click(screen, R.id.sendActionButton);
        AppStart.tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        RecyclerView chat = screen.findViewById(R.id.chatListView);
        await(() -> chat.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.teacherEvalContainer_RelativeLayout).getVisibility());
        click(screen, R.id.teacherEvalSwitchButton_SwitchCompat);
        assertEquals("teacher/again.wav", ((TeacherReviewAdapter) chat.getAdapter()).getMessage(1).tag);
        // every file that the room asked for was served
        assertEquals(new ArrayList<String>(), AppStart.server().notFound());
    }

    /** The ban dialog's "申请解封" opens the comment form for an unban request. */
    private static void assertAppliesToBeUnbanned(ActivityTalkRoom screen) {
        AppStart.tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        Intent comment = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityComment.class.getName(), comment.getComponent().getClassName());
        assertEquals("talkroom:deban;", comment.getStringExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA"));
    }

    /** The teacher-review switch lists one's voices with the teachers' reviews; playing a review clears its unread dot. */
    @Test
    public void listsTheTeacherReviewsAndPlayingOneClearsItsUnreadDot() throws Exception {
        RecyclerView list = openTeacherReviews(TODAY, "fifty_a");
        TeacherReviewAdapter reviews = (TeacherReviewAdapter) list.getAdapter();
        // per voice: one's own voice, then the teacher's review; then the subscription offer
        assertEquals(5, reviews.getItemCount());
        String first = String.valueOf(reviews.getMessage(1).sortOrder);
        String second = String.valueOf(reviews.getMessage(3).sortOrder);
        // what a review notice leaves: both reviews unread
        AppPreferences.markReviewHistory(first);
        AppPreferences.markReviewHistory(second);
        AppPreferences.setContainReviewHistory(true);
        reviews.notifyDataSetChanged();
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.circle_red).getVisibility());

        // the user scrolls the list to each review
        AppStart.tap(ActivityClassServiceTest.row(list, 1).itemView.findViewById(R.id.msgContentGroup));
        await(() -> !AppPreferences.hasReviewHistory(first));
        assertFalse(AppPreferences.hasReviewHistory(first));
        assertTrue(AppPreferences.isContainReviewHistory());
        AppStart.tap(ActivityClassServiceTest.row(list, 3).itemView.findViewById(R.id.msgContentGroup));
        await(() -> !AppPreferences.isContainReviewHistory());
        assertFalse(AppPreferences.isContainReviewHistory());
    }

    /** Unpaid, the offer under the reviews stays a gate: subscribing goes to the server's price check, which refuses. */
    @Test
    public void theReviewSubscriptionOfferStaysAGate() throws Exception {
        RecyclerView list = openTeacherReviews(TODAY);
        AppStart.tap(ActivityClassServiceTest.row(list, list.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.subscribe_button));
        idle();
        AppStart.tap(ShadowDialog.getLatestDialog().findViewById(R.id.subscribe_textView));
        idle();

        assertEquals("通信错误，请稍候重试", dialogTitle());
        assertFalse(SyncManagerHolder.getInstance().hasGoodId(215));
    }

    /** A teacher's review pushed while the room's reviews are shown and still empty shows as their first row. */
    @Test
    public void aReviewPushedToTheEmptyReviewsShows() throws Exception {
        RecyclerView list = openTeacherReviews();
        AppEvents.TeacherEvalEvent pushed = new AppEvents.TeacherEvalEvent();
        pushed.data = new JSONObject("{\"teacher_id\":1,\"msg_id\":7,\"voice_length\":3,\"eval_path\":\"teacher/good.wav\"}");
        EventBus.getDefault().post(pushed);
        idle();
        assertEquals("teacher/good.wav", ((TeacherReviewAdapter) list.getAdapter()).getMessage(0).tag);
    }

    /** After sending one's own voices in the rooms of sentIn, the user opens today's room and turns on the teacher reviews. */
    private RecyclerView openTeacherReviews(String... sentIn) throws Exception {
        ActivityTalkRoom screen = todaysRoom(sentIn);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.teacherEvalContainer_RelativeLayout).getVisibility());
        click(screen, R.id.teacherEvalSwitchButton_SwitchCompat);
        return screen.findViewById(R.id.chatListView);
    }

    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Holds the record button for a take; the speech-recognition stand-in hears the scoring file
     * read back as text, so the take is written as what was said before it is uploaded (said null: a room without scoring).
     */
    private void recordSaying(ActivityTalkRoom screen, String said) throws Exception {
        fakeMicrophone("4000");
        View record = screen.findViewById(R.id.recordActionButton);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idle();
        // the recorder thread's start event shows the record hint
        ActivityApplyClassTest.idleUntil(() -> screen.findViewById(R.id.recordStateHintGroup).getVisibility() == View.VISIBLE);
        idle();
        AppStart.assertShown(screen.findViewById(R.id.record_hint_TextView));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        File take = new File(AppUtils.getVcacheDir()).listFiles((d, n) -> n.endsWith(".ogg.zz"))[0];
        // the recorder writes the take's header last, field by field, then posts its finish event;
        // the take is rewritten once the header's last field is in, and before the main looper
        // runs that event, or the upload would read the take
        for (int i = 0; i < 3000 && !headerWritten(take); i++) {
            Thread.sleep(10);
        }
        if (said != null) Files.write(take.toPath(), said.getBytes(StandardCharsets.UTF_8));
        // the scoring file is dropped once its result is in; where scoring is off (nothing said) it stays, and the take may be sent
        await(() -> said == null ? screen.findViewById(R.id.sendActionButton).getVisibility() == View.VISIBLE : !take.exists());
    }

    /** Whether the WAV header's last field, the data size, has been written. */
    private static boolean headerWritten(File take) throws IOException {
        byte[] wav = Files.readAllBytes(take.toPath());
        return wav.length > 44 && ByteBuffer.wrap(wav, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() == wav.length - 44;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
