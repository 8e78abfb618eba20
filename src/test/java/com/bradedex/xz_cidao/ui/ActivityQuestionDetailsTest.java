/*
 * Robolectric tests of the details screen for a question the user asked. setUp signs in owning
 * good 69 and sets the cost point to 0. Each test asks one question through ask, lets
 * AppStart.server() reply where needed, and opens the question with openDetails. The list field
 * keeps the Q&A screen that openDetails used, so its card can be checked after acting on the
 * details. open() reads the open questions straight from the manager, which lets tests check state
 * apart from the screens.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.huantansheng.easyphotos.models.album.entity.Photo;
import com.huantansheng.easyphotos.ui.EasyPhotosActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import analytics.SyncManagerHolder;

/** A question asked from the Q&A screen (from the main screen, behind its premium gate), then opened from its list card. */
@RunWith(RobolectricTestRunner.class)
public class ActivityQuestionDetailsTest {
    /**
     * Set in setUp, and used by questions() each time the drawer opens the Q&A screen.
     */
    private ActivityMainU1 main;
    private ClassQuestManager manager;
    /** The Q&A list that openDetails opened the question from. */
    private ActivityAnswerQuestion list;

    @Before
    public void setUp() throws Exception {
        // the one-to-one Q&A good (69) opens the drawer's premium gate, as in ActivityAnswerQuestionTest
        main = AppStart.loginToMainOwning(69);
        manager = SyncManagerHolder.getInstance();
        // Reset in every setUp, so each test starts from a cost point of 0.
        AppPreferences.setCostPoint(0);
    }

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    /** The Q&A screen from the drawer's entry, which its premium gate lets the user through. */
    private ActivityAnswerQuestion questions() {
        AppStart.openDrawer(main);
        AppStart.tap(main.findViewById(R.id.answerQuestioNGroup));
        return AppStart.next(main, ActivityAnswerQuestion.class);
    }

    /** Asks from the Q&A screen's menu; a photo, when given, is picked in the gallery picker. */
    private void ask(String text, File photo) throws Exception {
        ActivityAnswerQuestion list = questions();
        // The test waits until AppPreferences.getQuizAuth is non-empty before it uses the ask
        // menu.
        ActivityApplyClassTest.idleUntil(() -> !AppPreferences.getQuizAuth().isEmpty());
        shadowOf(list).clickMenuItem(R.id.action_ask_question);
        ActivityAskQuestion ask = AppStart.next(list, ActivityAskQuestion.class);
        if (photo != null) {
            AppStart.tap(ask.findViewById(R.id.addPhotoButton));
            // getNextStartedActivity consumes the gallery request, which is then answered with
            // RESULT_OK and a one-Photo list under keyOfEasyPhotosResult.
            Intent picker = shadowOf(ask).getNextStartedActivity();
            assertEquals(EasyPhotosActivity.class.getName(), picker.getComponent().getClassName());
            ArrayList<Photo> picked = new ArrayList<>();
            picked.add(new Photo(photo.getName(), Uri.fromFile(photo), photo.getPath()));
            shadowOf(ask).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("keyOfEasyPhotosResult", picked));
        }
        AppStart.assertShown(ask.findViewById(R.id.addPhotoButton), ask.findViewById(R.id.submitButton));
        ((EditText) ask.findViewById(R.id.questionEditText)).setText(text);
        AppStart.tap(ask.findViewById(R.id.submitButton));
        // The ask screen finishes once the question is sent, and the test waits for that.
        ActivityApplyClassTest.idleUntil(ask::isFinishing);
    }

    /** Opens the first open question from its card in the Q&A list. */
    private ActivityQuestionDetails openDetails() throws Exception {
        list = questions();
        // Each test asks exactly one question, so row 0 of the loaded list is that question.
        ActivityApplyClassTest.idleUntil(() -> list.getItems().size() > 0);
        AppStart.tap(ActivityClassServiceTest.row(list.findViewById(R.id.recyclerView), 0).itemView.findViewById(R.id.item_question_card));
        ActivityApplyClassTest.idleUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
        return AppStart.next(list, ActivityQuestionDetails.class);
    }

    /** The question's own row, as the screen lays it out (ActivityClassServiceTest.row lays the list out by hand, wider). */
    private static View top(ActivityQuestionDetails details) {
        RecyclerView list = details.findViewById(R.id.questionDetails_RecyclerView);
        // Without a fresh layout the holder at position 0 may not exist, and
        // findViewHolderForAdapterPosition would return null.
        list.requestLayout();
        AccountScreens.idle();
        return list.findViewHolderForAdapterPosition(0).itemView;
    }

    private List<AnswerQuestionItem> open() {
        List<AnswerQuestionItem> open = new ArrayList<>(), closed = new ArrayList<>();
        // fetchMyQuizQuestions fills both lists and must return true; only the open list is
        // returned, and the closed one is dropped.
        assertTrue(manager.fetchMyQuizQuestions(open, closed));
        return open;
    }

    @Test
    public void aPhotoAskedWithTheQuestionOpensFullscreenFromItsDetails() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
        // An 8 by 8 PNG is written into the app's files directory to be picked as the question's
        // photo.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ask("这个字怎么读？", photo);
        // One picked photo gives the first open question one entry in getOptions.
        assertEquals(1, open().get(0).getQuestionContent().getOptions().size());

        ActivityQuestionDetails details = openDetails();
        RecyclerView photos = top(details).findViewById(R.id.photoList_RecyclerView);
        // The wait lasts until the photo list has bound its one item, and a further idle settles
        // it before the tap.
        ActivityApplyClassTest.idleUntil(() -> photos.getAdapter().getItemCount() == 1);
        AccountScreens.idle();
        AppStart.tap(ActivityClassServiceTest.row(photos, 0).itemView.findViewById(R.id.photoImageView));
        ActivityQuestionImageFullscreen viewer = AppStart.next(details, ActivityQuestionImageFullscreen.class);
        AppStart.assertShown(viewer.findViewById(R.id.ppt_indicator));
    }

    @Test
    public void theOwnerCompletesAQuestionTheTeacherAskedMoreOfThenDeletesIt() throws Exception {
        ask("は和が的区别？", null);
        // The reply of type reject asks the owner for more; its text then shows on the list card
        // and in row 1 of the details.
        AppStart.server().replyToQuestion(open().get(0).getQuestionId(), "李老师", "reject", "请写出例句");
        ActivityQuestionDetails details = openDetails();
        // the list card shows the teacher's request (待完善), the details show it as the teacher's
        assertEquals("请写出例句", ActivityClassServiceTest.text(list.findViewById(R.id.recyclerView), 0, R.id.item_question_state));
        assertEquals("请写出例句", ActivityClassServiceTest.text(details.findViewById(R.id.questionDetails_RecyclerView), 1, R.id.item_body_content));
        assertEquals("李老师", ActivityClassServiceTest.text(details.findViewById(R.id.questionDetails_RecyclerView), 1, R.id.item_body_user_name));
        // The question row's edit button opens a MaterialDialog with an input field, and its
        // positive button saves the new text.
        AppStart.tap(top(details).findViewById(R.id.item_edit_question));
        AccountScreens.idle();
        MaterialDialog edit = (MaterialDialog) ShadowDialog.getLatestDialog();
        edit.getInputEditText().setText("は和が的区别是什么？");
        AppStart.tap(edit.getActionButton(DialogAction.POSITIVE));
        // The manager is polled until the question's text has the edit's new ending, and then the
        // whole text is compared.
        ActivityApplyClassTest.idleUntil(() -> open().get(0).getQuestionContent().getQuestion().endsWith("什么？"));
        assertEquals("は和が的区别是什么？", open().get(0).getQuestionContent().getQuestion());
        // completed, it waits for the teacher again
        ActivityApplyClassTest.idleUntil(() -> ActivityClassServiceTest.text(list.findViewById(R.id.recyclerView), 0, R.id.item_question_state).equals("等待老师回复"));

        // Delete asks for confirmation; its positive button finishes the details screen, after
        // which no open question remains.
        AppStart.tap(top(details).findViewById(R.id.item_delete_question));
        AccountScreens.idle();
        AppStart.tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        ActivityApplyClassTest.idleUntil(details::isFinishing);
        assertTrue(open().isEmpty());
    }

    @Test
    public void aRepliedQuestionShowsTheReplyAndIsMarkedSolved() throws Exception {
        ask("请问这句话对吗？", null);
        // This reply has type answer, so it is shown as the teacher's answer on the card and in
        // the details.
        AppStart.server().replyToQuestion(open().get(0).getQuestionId(), "李老师", "answer", "对的。");

        ActivityQuestionDetails details = openDetails();
        assertEquals("对的。", ActivityClassServiceTest.text(list.findViewById(R.id.recyclerView), 0, R.id.item_answer_content));
        assertEquals("李老师", ActivityClassServiceTest.text(list.findViewById(R.id.recyclerView), 0, R.id.item_answer_teacher_name));
        assertEquals("对的。", ActivityClassServiceTest.text(details.findViewById(R.id.questionDetails_RecyclerView), 1, R.id.item_body_content));
        assertEquals("李老师", ActivityClassServiceTest.text(details.findViewById(R.id.questionDetails_RecyclerView), 1, R.id.item_body_user_name));
        View solved = top(details).findViewById(R.id.item_solved_btn);
        // The solved button shows on the question row, and tapping it finishes the details screen.
        assertEquals(View.VISIBLE, solved.getVisibility());
        AppStart.tap(solved);
        ActivityApplyClassTest.idleUntil(details::isFinishing);
        List<AnswerQuestionItem> open = new ArrayList<>(), closed = new ArrayList<>();
        assertTrue(manager.fetchMyQuizQuestions(open, closed));
        // Fetched again, the question has moved to the closed list under the user name Taro, and
        // the list card shows the solved state.
        assertEquals(1, closed.size());
        assertEquals("Taro", closed.get(0).getUserName());
        assertEquals("问题标记为已解决", ActivityClassServiceTest.text(list.findViewById(R.id.recyclerView), 0, R.id.item_question_state));
    }
}
