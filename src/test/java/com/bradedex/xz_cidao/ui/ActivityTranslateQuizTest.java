package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.adapter.MainListAdapter;
import com.bradedex.xz_cidao.ui.adapter.TranslateQuizChatListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import analytics.CourseBookHolder;
import analytics.SyncManagerHolder;
import app.chat.ChatMessage;

/**
 * The translation round of a scene (quest mode, local quiz script) from the stage, and the translate game (free mode,
 * served script) from the home list, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityTranslateQuizTest {
    private ActivityTranslateQuiz screen;

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    private TranslateQuizChatListAdapter chat() {
        return (TranslateQuizChatListAdapter) ((RecyclerView) screen.findViewById(R.id.tp_chatListView)).getAdapter();
    }

    private ChatMessage last() {
        return chat().getMessage(chat().getItemCount() - 1);
    }

    /** The translation round of scene 0 (its shipped sentences), from the stage's challenge menu. */
    private void openRound() throws Exception {
        screen = AiDialogFragmentTest.fromStageMenu(AppStart.openStage(AppStart.loginToMain(), 0), 0);
        idle();
    }

    private void send(String answer) {
        type(screen, R.id.tq_edit_text, answer);
        click(screen, R.id.send_button);
        idle();
    }

    private void choose(String label) {
        ViewGroup options = screen.findViewById(R.id.optionListGroup);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (((TextView) options.getChildAt(i)).getText().toString().equals(label)) {
                AppStart.tap(options.getChildAt(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    @Test
    public void playsARoundAndGetsTheAnswerEvaluated() throws Exception {
        openRound();
        assertTrue(last().isAi);
        assertTrue(last().text.startsWith("请翻译"));
        assertTrue(last().text.endsWith("我是学生。"));
        int before = chat().getItemCount();
        send("私は学生です。");
        // the answer is echoed, then the AI's evaluation (v2_eval) against the reference translation
        assertEquals("私は学生です。", chat().getMessage(before).text);
        assertTrue(chat().getMessage(before + 1).evalText.startsWith("评分：100分"));
    }

    /**
     * A right answer earns its three coins and counts; a 0-point answer, a hint and the teacher's translation
     * earn nothing and count for nothing (the round's rule in local_ai_quiz_logic).
     */
    @Test
    public void onlyRightAnswersCountAndEarnCoins() throws Exception {
        openRound();
        int coins = SyncManagerHolder.getInstance().getCurrentPoint();
        send("私は学生です。");
        assertEquals(coins + 3, SyncManagerHolder.getInstance().getCurrentPoint());
        choose("下一题");
        send("あ");
        assertTrue(last().evalText.startsWith("评分：0分"));
        choose("下一题");
        choose("看提示");
        choose("看老师翻译");
        choose("下一题");
        assertTrue(last().text, last().text.contains("总共3题，答对1题"));
        assertEquals(coins + 3, SyncManagerHolder.getInstance().getCurrentPoint());
    }

    /** 看提示 and 看老师翻译 guide each sentence from its own reference translation; a word of the reply is tapped and looked up. */
    @Test
    public void theGuideFollowsEachSentencesReferenceAndAWordOfItIsLookedUp() throws Exception {
        openRound();
        choose("看提示");
        assertEquals("翻译提示：参考翻译共7个字，读音以「わ」开头", last().evalText);
        choose("看老师翻译");
        assertTrue(last().hintText, last().hintText.contains("学生（がくせい，名詞）：学生"));
        assertTrue(last().hintText, last().hintText.contains("わたしはがくせいです。"));
        // the reference's word 学生, marked by the reply's break data: the host measures the line a few pixels
        // wide, and a touch inside it falls on the word or the plain text after it, which leads back to the word
        RecyclerView list = screen.findViewById(R.id.tp_chatListView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View reply = list.findViewHolderForAdapterPosition(chat().getItemCount() - 1).itemView.findViewById(R.id.tp_message_furiganaView);
        reply.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        reply.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        assertEquals("名詞：学生", text(screen, R.id.tq_dict_explain_text_view));

        choose("下一题");
        choose("看提示");
        assertEquals("翻译提示：参考翻译共7个字，读音以「こ」开头", last().evalText);
        choose("看老师翻译");
        assertTrue(last().hintText, last().hintText.contains("これはほんです。"));
        assertFalse(last().hintText, last().hintText.contains("学生"));
    }

    /**
     * The home list's translate circle, then the served translate_game script: a level, a quiz file of it, one right
     * and one wrong answer with their scores, 换一题 to the other quiz file, and 点评 opening feedback on the quiz evaluated.
     */
    @Test
    public void playsTheServedTranslateGameFromTheHomeCircle() throws Exception {
        ActivityMainU1 main = AppStart.loginToMain();
        RecyclerView list = main.findViewById(R.id.main_list_view);
        View circle = list.findViewWithTag(MainListAdapter.TRANSLATE_QUIZ_ID);
        for (int row = 0; circle == null && row < list.getAdapter().getItemCount(); row++) {
            list.scrollToPosition(row);
            idle();
            circle = list.findViewWithTag(MainListAdapter.TRANSLATE_QUIZ_ID);
        }
        AppStart.tap(circle);
        screen = AppStart.next(main, ActivityTranslateQuiz.class);
        idle();
        choose("翻译游戏");
        choose("初级");
        choose("brcj1-1");
        idle();
        assertEquals("请翻译（1/2）：我是学生。", last().text);
        int coins = SyncManagerHolder.getInstance().getCurrentPoint();
        send("私は学生です。");
        assertTrue(chat().getMessage(chat().getItemCount() - 2).evalText.startsWith("评分：100分"));
        assertEquals(coins + 3, SyncManagerHolder.getInstance().getCurrentPoint());
        choose("下一题");
        assertEquals("请翻译（2/2）：我是公司职员。", last().text);
        send("あ");
        assertTrue(last().evalText.startsWith("评分：0分"));
        assertEquals(coins + 3, SyncManagerHolder.getInstance().getCurrentPoint());

        choose("换一题");
        choose("brcj1-2");
        idle();
        assertEquals("请翻译（1/2）：这是书。", last().text);
        send("これは本です。");
        choose("点评");
        Intent feedback = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityComment.class.getName(), feedback.getComponent().getClassName());
        assertEquals("eval;text:这是书。;trans:これは本です。;", feedback.getStringExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA"));
    }

    @Test
    public void anAnswerWithoutKanaIsRefusedBeforeTheServer() throws Exception {
        openRound();
        int before = chat().getItemCount();
        type(screen, R.id.tq_edit_text, "coffee");
        click(screen, R.id.send_button);
        assertEquals(before, chat().getItemCount());
    }

    /** A linked lesson in a reply asks first, then opens the video overview only where the course may be opened. */
    @Test
    public void aLessonLinkOpensTheVideoOverviewWhereTheCourseAllows() throws Exception {
        openRound();
        ChatMessage message = new ChatMessage();
        message.setAiText("看<动词>(brcj1-3:12)的讲解");
        TranslateQuizChatListAdapter adapter = new TranslateQuizChatListAdapter(screen, new ArrayList<>(Arrays.asList(message)));
        RecyclerView parent = new RecyclerView(screen);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        TextView text = holder.itemView.findViewById(R.id.tp_message_textView);
        Spanned spanned = (Spanned) text.getText();
        assertEquals("看动词的讲解", spanned.toString());
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(text);
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        AppStart.tap(dialog.getActionButton(DialogAction.POSITIVE));
        Intent started = shadowOf(screen).getNextStartedActivity();
        boolean allowed = CourseBookHolder.getInstance().isSelectableBook(AppUtils.getCourseName("brcj1"));
        assertEquals(allowed, started != null && started.getComponent().getClassName().equals(ActivityVideoOverview.class.getName()));
    }
}
