package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AiDialog.AiDialogFragment;
import com.bradedex.xz_cidao.module.AiDialog.DialogLine;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.adapter.AiDialogChatListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

/** The AI role-play dialog, opened from ActivityTranslateQuiz against the server stand-in's seeded scripts. */
@RunWith(RobolectricTestRunner.class)
public class AiDialogFragmentTest {
    /** The AI's lines in the stand-in's script of scene brcj1_s1 (自我介绍). */
    private static final String[] S1 = {"はじめまして、田中です。", "李さんですね。学生ですか。",
            "そうですか。こちらこそ、よろしくお願いします。"};
    private ActivityMainU1 main;
    private ActivityStage stage;
    private ActivityTranslateQuiz screen;

    @Before
    public void setUp() throws Exception {
        // EventBus is static: earlier tests' screens stay subscribed unless the bus starts afresh
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        AppPreferences.setAiDialogInputType(1);
        main = AppStart.loginToMain();
        // what the app does at start
        AppUtils.createDataDirectories();
    }

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    /**
     * The stage's challenge menu on its practice page (scene 0, from its circle on the main screen): row 0
     * opens the translation round, row 1 the AI dialog (ActivityStage.startTranslateQuiz, startAiDialog).
     * The page shows its 挑战 only once the scene's lessons are won (StageScenePracticeFragment): the user
     * has won them (their turns as a won challenge leaves them) before turning to the page.
     */
    static ActivityTranslateQuiz fromStageMenu(ActivityStage stage, int row) {
        for (int lesson : PracticeHolder.session.getLessons(0)) {
            PracticeHolder.getNoteBook().ScheduleSetTurn(PracticeHolder.getNoteBook().LessonToIndex(lesson), 1);
        }
        ViewPager pager = stage.findViewById(R.id.stagePager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        idle();
        AppStart.tap(stage.findViewById(android.R.id.content).findViewWithTag("dialogPracticeChallengeBtnTag"));
        pickListItem(row);
        return AppStart.next(stage, ActivityTranslateQuiz.class);
    }

    /** The AI dialog of scene 0 of the book (brcj1_s1), from the stage's challenge menu. */
    private AiDialogFragment openScene() {
        if (stage == null) {
            stage = AppStart.openStage(main, 0);
        }
        screen = fromStageMenu(stage, 1);
        idle();
        idle();
        return screen.aiDialogFragment;
    }

    private View view(int id) {
        return screen.aiDialogFragment.getView().findViewById(id);
    }

    private AiDialogChatListAdapter chat() {
        return (AiDialogChatListAdapter) ((RecyclerView) view(R.id.tp_chatListView)).getAdapter();
    }

    private DialogLine last() {
        return chat().getMessage(chat().getItemCount() - 1);
    }

    /** The last line the user sent (not the AI's, not a placeholder). */
    private DialogLine lastOfMine() {
        for (int i = chat().getItemCount() - 1; i >= 0; i--) {
            DialogLine line = chat().getMessage(i);
            if (!line.isAi && line.isDialog) return line;
        }
        return null;
    }

    private int indexOf(DialogLine line) {
        for (int i = 0; i < chat().getItemCount(); i++) {
            if (chat().getMessage(i) == line) return i;
        }
        return -1;
    }

    private void sendTyped(String text) {
        ((EditText) view(R.id.tq_edit_text)).setText(text);
        AppStart.tap(view(R.id.send_button));
        idle();
        idle();
    }

    static void pickListItem(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = ActivityCollectBookTest.findList(dialog.getWindow().getDecorView());
        list.performItemClick(list.getChildAt(which), which, which);
        idle();
        idle();
    }

    private void clickOption(String label) {
        ViewGroup options = (ViewGroup) view(R.id.optionListGroup);
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView option = (TextView) options.getChildAt(i);
            if (option.getText().toString().equals(label)) {
                AppStart.tap(option);
                idle();
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    @Test
    public void opensTheSceneAndShowsTheAiOpeningReply() {
        AiDialogFragment fragment = openScene();
        assertNotNull(fragment);
        assertEquals(S1[0], last().text);
        assertTrue(last().isAi);
        assertFalse(last().flagged);
        // the reply is spoken: its audio comes from ai_text_tts
        assertTrue(last().voiceUrl.contains("/tts/"));
        // the scene dialog is saved and listed in the history as an AI dialog
        assertTrue(fragment.isInHistory());
        assertTrue(AppPreferences.getTranslateQuizDialogSummaryList().contains("\"is_ai_dialog\":true"));
    }

    /**
     * A new AI dialog at its level choice: the drawer's translate-quiz entry (where it reopens the last dialog,
     * its menu's 新建), then the service menu's AI对话 (service_key_list of the stand-in's translate_service).
     */
    private void openAtLevelChoice() {
        if (screen != null) {
            screen.onBackPressed();
        }
        AppStart.openDrawer(main);
        AppStart.tap(main.findViewById(R.id.translateQuizGroup));
        screen = AppStart.next(main, ActivityTranslateQuiz.class);
        if (screen.aiDialogFragment != null) {
            shadowOf(screen).clickMenuItem(R.id.action_add_dialog);
            idle();
            AppStart.tap(((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog())
                    .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE));
            idle();
        }
        ViewGroup services = screen.findViewById(R.id.optionListGroup);
        assertEquals("AI对话", ((TextView) services.getChildAt(0)).getText().toString());
        AppStart.tap(services.getChildAt(0));
        idle();
        idle();
    }

    /** A new dialog offers the levels, then the level's scene types, then their scripts; the picked one opens. */
    @Test
    public void aNewDialogPicksLevelSceneTypeAndScript() {
        openAtLevelChoice();
        clickOption("初级");
        clickOption("日常");
        pickListItem(0);
        assertEquals(S1[0], last().text);
        assertEquals("自我介绍", chat().getMessage(chat().getItemCount() - 3).text.split("\n")[2]);
    }

    private List<String> optionLabels() {
        List<String> labels = new ArrayList<>();
        ViewGroup options = (ViewGroup) view(R.id.optionListGroup);
        for (int i = 0; i < options.getChildCount(); i++) {
            labels.add(((TextView) options.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    /**
     * Every offered level, scene type and script runs: the hint's suggested lines are sent until the script
     * ends, the evaluation finds the three targets met, and the three coins it announces are credited.
     */
    @Test
    public void everyOfferedSceneRunsToItsEvaluationAndCreditsTheReward() {
        boolean[] paid = new boolean[1];
        SyncManagerHolder.getInstance().directCostPoint(0, paid);
        int coins = SyncManagerHolder.getInstance().getCurrentPoint();
        int dialogs = 0;
        openAtLevelChoice();
        List<String> levels = optionLabels();
        assertEquals(3, levels.size());
        for (String level : levels) {
            openAtLevelChoice();
            clickOption(level);
            List<String> types = optionLabels();
            assertFalse(level, types.isEmpty());
            for (String type : types) {
                for (int script = 0; ; script++) {
                    openAtLevelChoice();
                    clickOption(level);
                    clickOption(type);
                    ListView list = ActivityCollectBookTest.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
                    if (script >= list.getAdapter().getCount()) break;
                    pickListItem(script);
                    for (int turn = 0; turn < 3 && !"老师".equals(last().roleName); turn++) {
                        AppStart.tap(view(R.id.ai_dialog_hint_get_button));
                        idle();
                        idle();
                        view(R.id.ai_dialog_hint_send_button).performClick();
                        idle();
                        idle();
                    }
                    assertEquals("老师", last().roleName);
                    assertTrue(level + type + script, last().objectives.allTargetsMet());
                    dialogs++;
                    assertEquals(coins + 3 * dialogs, SyncManagerHolder.getInstance().getCurrentPoint());
                }
            }
        }
        assertEquals(6, dialogs);
    }

    /** Typed Japanese is improved first (role_play_improve: the scene's closest line), then the AI answers with its next line. */
    @Test
    public void sendsATypedLineAndGetsTheNextReply() {
        openScene();
        sendTyped("はじめまして、李。");
        DialogLine mine = lastOfMine();
        assertEquals("はじめまして、李。", mine.text);
        assertEquals("はじめまして。李です。", mine.improveText);
        assertEquals(S1[1], chat().getMessage(indexOf(mine) + 1).text);
    }

    /** Text without kana is translated (dialog_text_translate) into the hint bubble; its send button sends it. */
    @Test
    public void translatesChineseInputIntoTheHintAndSendsIt() {
        openScene();
        sendTyped("咖啡");
        assertEquals(View.VISIBLE, view(R.id.ai_dialog_hint_container_view).getVisibility());
        int before = chat().getItemCount();
        view(R.id.ai_dialog_hint_send_button).performClick();
        idle();
        idle();
        assertTrue(chat().getItemCount() > before);
        assertEquals(View.GONE, view(R.id.ai_dialog_hint_container_view).getVisibility());
    }

    /** The translated hint shows its send button, and tapping it sends the sentence as the user's line. */
    @Test
    public void aTranslatedHintIsSentWithItsShownSendButton() {
        openScene();
        sendTyped("我喝咖啡。");
        AppStart.tap(view(R.id.ai_dialog_hint_send_button));
        idle();
        idle();
        assertEquals("コーヒーを飲みます。", lastOfMine().text);
    }

    /** The hint button asks for the next line (role_play_hint_next) and shows it in the bubble. */
    @Test
    public void theHintButtonShowsASuggestedReply() {
        openScene();
        AppStart.tap(view(R.id.ai_dialog_hint_get_button));
        idle();
        idle();
        assertEquals(View.VISIBLE, view(R.id.ai_dialog_hint_bubble_view).getVisibility());
        assertEquals(View.GONE, view(R.id.ai_dialog_hint_get_button).getVisibility());
    }

    /** The take of turn `turn` (the recording read back as what was said), as the recorder leaves it when it stops. */
    private File speak(int turn, String said) throws Exception {
        File record = new File(AppUtils.getVcacheDir() + "user_record_voice_" + turn + ".mp3.zz");
        record.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(record)) {
            w.write(said);
        }
        // what the recorder posts when a recording ends
        EventBus.getDefault().post(new AppEvents.RecordStopEvent(0));
        for (int i = 0; i < 5; i++) {
            idle();
        }
        return record;
    }

    /**
     * A spoken turn: the recording is uploaded, recognised (talk_voice_asr, then polled) and answered. A Chinese
     * take is recognised as Chinese (the second recognition, the app's language being in double_voice_support),
     * translated into Japanese and sent as the user's line with the Chinese beside it.
     */
    @Test
    public void aSpokenTurnIsUploadedRecognisedAndAnswered() throws Exception {
        AppPreferences.setAiDialogInputType(0);
        openScene();
        File record = speak(0, "すみません、コーヒーをください。");
        DialogLine mine = lastOfMine();
        assertEquals("すみません、コーヒーをください。", mine.text);
        assertEquals(record, new File(mine.voicePath));
        assertEquals(S1[1], chat().getMessage(indexOf(mine) + 1).text);

        speak(1, "我是学生。");
        mine = lastOfMine();
        assertEquals("私は学生です。", mine.text);
        assertEquals("我是学生。", mine.translation);
        assertEquals(S1[2], chat().getMessage(indexOf(mine) + 1).text);
    }

    /** The chat row of the last line, laid out on a phone-sized screen. */
    private View lastRow() {
        return row(chat().getItemCount() - 1);
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) view(R.id.tp_chatListView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps the line of a chat row: the host measures text as zero wide, so x -1 picks its first segment and x 0 its last. */
    private void tapLine(View row, float x) {
        View text = row.findViewById(R.id.tp_message_textView);
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 0, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 0, 0));
        idle();
        idle();
    }

    /** The word and reading the dictionary bubble draws, then its explanation. */
    private String bubble() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1000, 200, Bitmap.Config.ARGB_8888));
        view(R.id.ai_dialog_dict_hanzi_text_view).draw(canvas);
        StringBuilder drawn = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            drawn.append(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        return drawn + "|" + ((TextView) view(R.id.ai_dialog_dict_explain_text_view)).getText();
    }

    /**
     * A tapped word of a line (marked by its break data) is looked up (dictV2) and shown with its own reading: the first
     * word of the AI's opening line, the last word (after other text) of the user's typed line and of the AI's reply.
     */
    @Test
    public void aTappedWordOfALineIsLookedUpWithItsOwnReading() {
        openScene();
        tapLine(lastRow(), -1);
        assertEquals("感動詞：初次见面", ((TextView) view(R.id.ai_dialog_dict_explain_text_view)).getText().toString());
        sendTyped("李です。北京の学生。");
        tapLine(row(indexOf(lastOfMine())), 0);
        assertEquals("学生がくせい|名詞：学生", bubble());
        sendTyped("はい、学生です。よろしくお願いします。");
        assertEquals(S1[2], chat().getMessage(indexOf(lastOfMine()) + 1).text);
        tapLine(row(indexOf(lastOfMine()) + 1), 0);
        assertEquals("お願いしますおねがいします|動詞：拜托了", bubble());
    }

    /** Translate a chat line into the native language; the result is kept and toggled. */
    @Test
    public void translatesAnAiLine() {
        openScene();
        AppStart.tap(lastRow().findViewById(R.id.ai_dialog_func_translate_button));
        idle();
        idle();
        assertEquals(S1[0], last().translation);
        assertEquals(last().translation, last().hint);
    }

    /** Ending the dialog from the menu asks for the evaluation (role_play_eval_all_v2) and marks it finished. */
    @Test
    public void endingTheDialogAddsTheEvaluation() {
        AiDialogFragment fragment = openScene();
        fragment.showEndDialog();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        AppStart.tap(((com.afollestad.materialdialogs.MaterialDialog) dialog)
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE));
        idle();
        idle();
        assertEquals("老师", last().roleName);
        assertNotNull(last().objectives);
        assertTrue(fragment.isFinished());
    }

    /** Reopening the scene restores the saved dialog instead of starting a new one. */
    @Test
    public void reopeningTheSceneRestoresTheSavedDialog() {
        openScene();
        int count = chat().getItemCount();
        screen.onBackPressed();
        openScene();
        assertEquals(count, chat().getItemCount());
        assertEquals(S1[0], last().text);
    }

    /** Voice input is open to all while the server keeps free voice chat open (is_close_free_voice_chat 0). */
    @Test
    public void voiceInputIsOfferedWhileFreeVoiceIsOpen() {
        openScene();
        AppStart.tap(view(R.id.bottom_switch_image_view));
        ListView menu = ActivityCollectBookTest.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertEquals("语音交流", String.valueOf(menu.getAdapter().getItem(0)));
        pickListItem(0);
        assertEquals(0, AppPreferences.getAiDialogInputType());
        assertEquals(View.VISIBLE, view(R.id.bottom_record_button).getVisibility());
    }

    /** The server's refusals: 124 expired, 128 login, 129 paid script, 130 monthly quota, each with its own answer. */
    @Test
    public void serverErrorCodesAreHandledAsTheCodeSays() {
        openScene();
        AppPreferences.setHostUrl("http://127.0.0.1:1");

        failHintWith(124);
        assertEquals("您的服务已过期，请续订。", dialogMessage());
        AppStart.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        idle();
        assertEquals("您的服务已过期，请续订。", ShadowToast.getTextOfLatestToast());

        failHintWith(128);
        AppStart.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        idle();
        assertEquals(ActivityLogin.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        failHintWith(129);
        assertTrue(ShadowDialog.getLatestDialog() instanceof com.afollestad.materialdialogs.MaterialDialog);

        failHintWith(130);
        AlertDialog quota = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("联系我们", quota.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        AppStart.tap(quota.getButton(AlertDialog.BUTTON_POSITIVE));
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Asks for a hint from a server that can't be reached, answered as if the server had refused with code. */
    private void failHintWith(int code) {
        AppStart.tap(view(R.id.ai_dialog_hint_get_button));
        NetworkUtils.setError("", code);
        idle();
    }

    /** The evaluation's targets decide the reward: all three met pays 3 and passes, none pays nothing. */
    @Test
    public void evaluationTargetsCountTowardsTheReward() {
        DialogLine.EvalTargets all = new DialogLine.EvalTargets("", "{\"target_1\":true,\"target_2\":true,\"target_3\":true}");
        assertEquals(3, all.countMetTargets());
        assertTrue(all.allTargetsMet());
        DialogLine.EvalTargets none = new DialogLine.EvalTargets("", "not json");
        assertEquals(0, none.countMetTargets());
        assertEquals(-1, new DialogLine.EvalTargets("", "").countMetTargets());
    }
}
