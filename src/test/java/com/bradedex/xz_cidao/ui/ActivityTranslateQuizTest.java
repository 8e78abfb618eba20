package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.adapter.TranslateQuizChatListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import analytics.CourseBookHolder;
import app.chat.ChatMessage;
import server.StubServer;

/** The translation quiz of a scene (quest mode, local quiz script) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTranslateQuizTest {
    private StubServer server;
    private ActivityTranslateQuiz screen;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        signIn(PASSWORD);
        // the app keeps its files on external storage, mounted on a device
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // what the app does at start
        AppUtils.createDataDirectories();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private TranslateQuizChatListAdapter chat() {
        return (TranslateQuizChatListAdapter) ((RecyclerView) screen.findViewById(R.id.tp_chatListView)).getAdapter();
    }

    private ChatMessage last() {
        return chat().getMessage(chat().getItemCount() - 1);
    }

    /** What the scene page sends (ActivityStage.startTranslateQuiz): the book, the scene and its quiz lines. */
    private void openRound() {
        Intent intent = new Intent()
                .putExtra("com.bradedex.xz_cidao.VAL_TRANSLATE_BOOK_TAG", "brcj1")
                .putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 1)
                .putStringArrayListExtra("com.bradedex.xz_cidao.VAL_TRANSLATE_QUIZ_DATA", new ArrayList<>(Arrays.asList("我喝咖啡。")));
        screen = Robolectric.buildActivity(ActivityTranslateQuiz.class, intent).setup().get();
        idle();
    }

    @Test
    public void playsARoundAndGetsTheAnswerEvaluated() {
        openRound();
        assertTrue(last().isAi);
        assertTrue(last().text.startsWith("请翻译"));
        assertTrue(last().text.endsWith("我喝咖啡。"));
        int before = chat().getItemCount();
        type(screen, R.id.tq_edit_text, "コーヒーを飲みます。");
        click(screen, R.id.send_button);
        idle();
        // the answer is echoed, then the AI's evaluation (v2_eval) follows
        assertEquals("コーヒーを飲みます。", chat().getMessage(before).text);
        assertTrue(chat().getItemCount() > before + 1);
        assertTrue(chat().getMessage(before + 1).evalText.startsWith("评分：100分"));
    }

    @Test
    public void anAnswerWithoutKanaIsRefusedBeforeTheServer() {
        openRound();
        int before = chat().getItemCount();
        type(screen, R.id.tq_edit_text, "coffee");
        click(screen, R.id.send_button);
        assertEquals(before, chat().getItemCount());
    }

    /** A linked lesson in a reply asks first, then opens the video overview only where the course may be opened. */
    @Test
    public void aLessonLinkOpensTheVideoOverviewWhereTheCourseAllows() {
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
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        boolean allowed = CourseBookHolder.getInstance().isSelectableBook(AppUtils.getCourseName("brcj1"));
        assertEquals(allowed, started != null && started.getComponent().getClassName().equals(ActivityVideoOverview.class.getName()));
    }
}
