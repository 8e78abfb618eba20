package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.ExamAnswerManager;
import com.bradedex.xz_cidao.tool.AudioPlayer2;
import com.bradedex.xz_cidao.module.Question;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;

import analytics.SyncManagerHolder;

@RunWith(RobolectricTestRunner.class)
public class ActivityQuestionPageV2Test {
    private ClassQuestManager manager;
    private ActivityMissionBack back;

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    private static ActivityQuestionPageV2 opened(Activity from) throws Exception {
        ActivityApplyClassTest.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return AppStart.next(from, ActivityQuestionPageV2.class);
    }

    private static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 4000);
    }

    /** Turns the pager to the page and returns the view shown there. */
    private static View turnTo(ActivityQuestionPageV2 screen, int page) {
        ViewPager pager = screen.findViewById(R.id.questionPage_ViewPager);
        pager.setCurrentItem(page);
        AccountScreens.idle();
        layout(screen.getWindow().getDecorView());
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        return null;
    }

    @Test
    public void pagesAnsweredOneByOneAreSubmittedAndGraded() throws Exception {
        // the quiz of class quest 40001's past day, from mission back
        ActivityMissionBack back = ActivityMissionBackTest.open("B20", 1);
        manager = SyncManagerHolder.getInstance();
        AppStart.tap(ActivityMissionBackTest.card(back, 1).findViewWithTag("0-1"));
        final ActivityQuestionPageV2 screen = opened(back);
        int before = manager.getCurrentPoint();
        // 跳转 lists the pages (the multi-window overlay is an exam's only) and opens the one picked
        shadowOf(screen).clickMenuItem(R.id.action_navigation_to);
        ActivityCollectBookTest.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 2, 2);
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.questionPage_ViewPager)).getCurrentItem());

        AppStart.tap(turnTo(screen, 0).findViewWithTag("choiceItem-single_choice-0-0"));
        AppStart.tap(turnTo(screen, 1).findViewWithTag("choiceItem-single_choice-0-1"));
        AppStart.tap(turnTo(screen, 2).findViewById(R.id.submitButton));
        ActivityApplyClassTest.idleUntil(() -> ExamAnswerManager.getInstance().isSubmitted() && manager.getCurrentPoint() != before);

        assertEquals(2, ExamAnswerManager.getInstance().getRoundedScore());
        assertEquals(before + 2, manager.getCurrentPoint());
        assertEquals("试卷完成奖励\n我的金币+2，任务奖池+2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aHandedInPaperReopenedFromMissionBackShowsTheUsersAnswersAndGrade() throws Exception {
        back = ActivityMissionBackTest.open("B20", 1);
        AppStart.tap(ActivityMissionBackTest.card(back, 1).findViewWithTag("0-1"));
        ActivityQuestionPageV2 screen = opened(back);
        AppStart.tap(turnTo(screen, 0).findViewWithTag("choiceItem-single_choice-0-1"));
        AppStart.tap(turnTo(screen, 1).findViewWithTag("choiceItem-single_choice-0-1"));
        AppStart.tap(turnTo(screen, 2).findViewById(R.id.submitButton));
        ActivityApplyClassTest.idleUntil(() -> ExamAnswerManager.getInstance().isSubmitted());
        // graded on the same screen, then again reopened
        assertEquals(Color.RED, ((TextView) turnTo(screen, 0).findViewWithTag("choiceItem-single_choice-0-1")).getCurrentTextColor());

        screen = reopen(screen, "0-1");
        assertEquals("总分2分，得分1分", ((TextView) turnTo(screen, 2).findViewById(R.id.hint1_TextView)).getText().toString());
        // the wrong pick on the first page is marked red, the right one on the second green
        assertEquals(Color.RED, ((TextView) turnTo(screen, 0).findViewWithTag("choiceItem-single_choice-0-1")).getCurrentTextColor());
        assertEquals(0xff49bc4f, ((TextView) turnTo(screen, 1).findViewWithTag("choiceItem-single_choice-0-1")).getCurrentTextColor());
    }

    /** Finishes the paper's screen and opens its step (by tag) in mission back again. */
    private ActivityQuestionPageV2 reopen(ActivityQuestionPageV2 screen, String step) throws Exception {
        screen.finish();
        AccountScreens.idle();
        AppStart.tap(ActivityMissionBackTest.card(back, 1).findViewWithTag(step));
        return opened(back);
    }

    /** Opens timed paper 7002, class quest 40004's past-day step in mission back, after the exam notice. */
    private ActivityQuestionPageV2 openExam() throws Exception {
        back = ActivityMissionBackTest.open("C21", 1);
        manager = SyncManagerHolder.getInstance();
        MaterialDialog notice = ActivityMissionBackTest.examNotice(back);
        ActivityMissionBackTest.confirm(notice, back.getString(R.string.exam_notice_read_and_confirm_text));
        AppStart.tap(notice.getActionButton(DialogAction.POSITIVE));
        return opened(back);
    }

    private static String state(View page) {
        return ((TextView) page.findViewById(R.id.state_TextView)).getText().toString();
    }

    private static void minutesPass(int minutes) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    /** The screen's own bottom-bar view; each question page holds record views of its own under the same ids. */
    private static View bar(ActivityQuestionPageV2 screen, int id) {
        ViewGroup record = screen.findViewById(R.id.recordGroup);
        if (record.findViewById(id) != null) return record.findViewById(id);
        ViewGroup bar = (ViewGroup) screen.findViewById(R.id.questionPageOptionsGroup).getParent();
        for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i).getId() == id) return bar.getChildAt(i);
        return null;
    }

    /** Leaving a running exam hands it in early once confirmed. */
    private static void handInEarly(ActivityQuestionPageV2 screen) {
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        AppStart.tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        AccountScreens.idle();
    }

    @Test
    public void timedExamRunsItsSectionsAndIsHandedInWhenTimeIsUp() throws Exception {
        ActivityQuestionPageV2 screen = openExam();
        ViewPager pager = screen.findViewById(R.id.questionPage_ViewPager);

        AppStart.tap(turnTo(screen, 0).findViewWithTag("choiceItem-single_choice-0-0"));
        AppStart.tap(turnTo(screen, 1).findViewWithTag("choiceItem-single_choice-0-1"));
        View listening = turnTo(screen, 3);
        assertEquals(2, pager.getCurrentItem());
        assertEquals("当前状态：考试中", state(listening));
        // the next section's page shows the running one's state, its hand-in time and the hint, at phone size
        AppStart.assertShown(listening.findViewById(R.id.state_TextView), listening.findViewById(R.id.time_TextView),
                listening.findViewById(R.id.answerHint_TextView));

        minutesPass(10);
        assertEquals("请保持APP开启，否则可能0分。", state(turnTo(screen, 0)));
        assertEquals(2, pager.getCurrentItem());

        minutesPass(5);
        // the 听解 question shows its image and plays its voice (served under the paper's base_url); no decipher while answering
        View question = ActivityClassServiceTest.row(turnTo(screen, 2).findViewById(R.id.questionList_RecyclerView), 1).itemView;
        ActivityApplyClassResultTest.assertShownColour(0xff40a060, question.findViewById(R.id.questionImage_DraweeView));
        AppStart.tap(question.findViewById(R.id.voicePlayGroup));
        ActivityApplyClassTest.idleUntil(() -> AudioPlayer2.getInstance().isPlayingId(2));
        assertTrue(AudioPlayer2.getInstance().isPlayingId(2));
        assertEquals(View.GONE, question.findViewById(R.id.deciperTextContainer).getVisibility());
        AppStart.tap(turnTo(screen, 2).findViewWithTag("choiceItem-single_choice-0-2"));
        assertEquals(View.GONE, turnTo(screen, 2).findViewById(R.id.stateGroup).getVisibility());
        // in the last section the state page offers 提前交卷
        Button handIn = turnTo(screen, 3).findViewById(R.id.nextGroupButton);
        assertEquals("提前交卷", handIn.getText().toString());
        AppStart.assertShown(handIn);

        minutesPass(5);
        ActivityApplyClassTest.idleUntil(() -> ExamAnswerManager.getInstance().isSubmitted());
        assertEquals(3, pager.getCurrentItem());
        assertEquals(3, ExamAnswerManager.getInstance().getRoundedScore());
        assertEquals("考试结果：合格", AccountScreens.text(screen, R.id.gradeResultTextView));
        AppStart.assertShown(screen.findViewById(R.id.questionPageTitleTextView), screen.findViewById(R.id.gradeResultTextView),
                screen.findViewById(R.id.checkAnswerResultButton), screen.findViewById(R.id.examAgainButton2));
        // handed in, on the same screen and reopened from 任务回顾: the 听解 question shows its decipher, and the page its voice text
        RecyclerView answered = turnTo(screen, 2).findViewById(R.id.questionList_RecyclerView);
        assertEquals("录音读的是「く」，读作 ku。", ActivityClassServiceTest.text(answered, 1, R.id.deciperText_TextView));
        assertEquals("听力原文：く", ActivityClassServiceTest.text(answered, 2, R.id.voiceText_TextView));
        answered = turnTo(reopen(screen, "0-0"), 2).findViewById(R.id.questionList_RecyclerView);
        assertEquals("录音读的是「く」，读作 ku。", ActivityClassServiceTest.text(answered, 1, R.id.deciperText_TextView));
        assertEquals("听力原文：く", ActivityClassServiceTest.text(answered, 2, R.id.voiceText_TextView));
    }

    @Test
    public void examRestartedElsewhereIsRefusedAsTaskStateError() throws Exception {
        ActivityQuestionPageV2 screen = openExam();
        assertTrue(manager.startAnswerQuestionPage(7002, "key-2", 1200));

        handInEarly(screen);

        assertEquals("任务状态错误", AccountScreens.dialogTitle());
        assertEquals("当前状态：考试结束-数据上传失败！", state(turnTo(screen, 3)));
    }

    @Test
    public void handedInExamIsRetakenAsAPracticeRunThatSendsNothing() throws Exception {
        ActivityQuestionPageV2 screen = openExam();
        handInEarly(screen);
        assertTrue(ExamAnswerManager.getInstance().isSubmitted());
        AppStart.tap(turnTo(screen, 3).findViewById(R.id.examAgainButton2));
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog notice = (MaterialDialog) ShadowDialog.getLatestDialog();
        ActivityMissionBackTest.confirm(notice, screen.getString(R.string.exam_notice_read_and_confirm_text));
        AppStart.tap(notice.getActionButton(DialogAction.POSITIVE));

        AppStart.tap(turnTo(screen, 0).findViewWithTag("choiceItem-single_choice-0-0"));
        turnTo(screen, 3);
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.questionPage_ViewPager)).getCurrentItem());
        minutesPass(10);
        minutesPass(10);

        // handed in locally: sent again, the server would refuse it and the paper would go back to answering
        assertTrue(ExamAnswerManager.getInstance().isSubmitted());
        assertEquals(1, ExamAnswerManager.getInstance().getRoundedScore());
        assertEquals("考试结果：不合格", AccountScreens.text(screen, R.id.gradeResultTextView));
    }

    /** Class quest 40004's fifth day: a page_submit paper without read_answer, each page submitted on its own. */
    @Test
    public void aPageSubmitPaperWithoutReadAnswerGradesEachPageAndShowsItsResultAfterTheLast() throws Exception {
        ActivityMainU1 main = ActivityApplyClassTest.applyToBatch(AppStart.loginToMainOwning(new int[]{9}, "日语五十音"), "C21");
        ActivityApplyClassTest.onDay(main, 4);
        AppStart.tap(((RecyclerView) main.findViewById(R.id.main_list_view)).findViewWithTag("0-0"));
        ActivityQuestionPageV2 screen = opened(main);
        int before = SyncManagerHolder.getInstance().getCurrentPoint();

        AppStart.tap(turnTo(screen, 0).findViewWithTag("choiceItem-single_choice-0-0"));
        AppStart.tap(screen.findViewById(R.id.questionPageActionGroup));
        ActivityApplyClassTest.idleUntil(() -> ExamAnswerManager.getInstance().isPageFinished(0));
        assertEquals("下一题", AccountScreens.text(screen, R.id.questionPageActionHint));
        AppStart.assertShown(screen.findViewById(R.id.questionPageActionHint));
        AppStart.tap(screen.findViewById(R.id.questionPageActionGroup));
        AppStart.tap(turnTo(screen, 1).findViewWithTag("choiceItem-single_choice-0-0"));
        AppStart.tap(screen.findViewById(R.id.questionPageActionGroup));
        ActivityApplyClassTest.idleUntil(() -> ExamAnswerManager.getInstance().isSubmitted());

        assertEquals("总分2分，得分1分", ((TextView) turnTo(screen, 2).findViewById(R.id.hint1_TextView)).getText().toString());
        assertEquals(before + 1, SyncManagerHolder.getInstance().getCurrentPoint());
    }

    /** An empty answer is not sent: the recording bar, and its submit, show only after the text is in. */
    @Test
    public void anEmptyReadAnswerShowsTheHintAndNoRecordingSubmit() throws Exception {
        ActivityMainU1 main = ActivityApplyClassTest.applyToBatch(AppStart.loginToMain("日语五十音"), "D21");
        ActivityApplyClassTest.fetchToday(main);
        AppStart.tap(((RecyclerView) main.findViewById(R.id.main_list_view)).findViewWithTag("0-0"));
        ActivityQuestionPageV2 screen = opened(main);
        turnTo(screen, 0);
        AppStart.tap(screen.findViewById(R.id.questionPageActionGroup));
        AccountScreens.idle();
        assertEquals("请完成作业后提交哦~", ShadowToast.getTextOfLatestToast());
        assertFalse(bar(screen, R.id.submitActionButton).isShown());
        assertTrue(screen.findViewById(R.id.questionPageActionGroup).isShown());
    }

    /** Class quest 40006's read-aloud page, from its home-list step, answered, with its recording bar up. */
    private static ActivityQuestionPageV2 answeredReadAloudPage() throws Exception {
        ActivityMainU1 main = ActivityApplyClassTest.applyToBatch(AppStart.loginToMain("日语五十音"), "D21");
        ActivityApplyClassTest.fetchToday(main);
        AccountScreens.fakeMicrophone("2000");
        AppStart.tap(((RecyclerView) main.findViewById(R.id.main_list_view)).findViewWithTag("0-0"));
        ActivityQuestionPageV2 screen = opened(main);
        ((TextView) turnTo(screen, 0).findViewWithTag("empty-bg")).setText("おはよう");
        AppStart.tap(screen.findViewById(R.id.questionPageActionGroup));
        AccountScreens.idle();
        return screen;
    }

    @Test
    public void readAnswerRecordingSentAfterItsUploadLinkRanOutAsksToReenter() throws Exception {
        ActivityQuestionPageV2 screen = answeredReadAloudPage();
        AppStart.tap(bar(screen, R.id.recordActionButton));
        ActivityApplyClassTest.idleUntil(() -> bar(screen, R.id.recordStateHintGroup).getVisibility() == View.VISIBLE);
        AppStart.assertShown(bar(screen, R.id.recordStateHintGroup).findViewById(R.id.record_hint_TextView));
        AppStart.tap(bar(screen, R.id.recordActionButton));
        ActivityApplyClassTest.idleUntil(() -> bar(screen, R.id.recordStateHintGroup).getVisibility() == View.GONE);

        AppStart.server().expireUploadLinks();
        AppStart.tap(bar(screen, R.id.submitActionButton));
        AccountScreens.idle();

        assertEquals("答题时间过长，请重新进入", AccountScreens.dialogTitle());
        assertFalse(ExamAnswerManager.getInstance().isPageFinished(0));
    }

    /** Held, slid up off the record button to 松开取消 and let go: the take is dropped, not played or offered to send. */
    @Test
    public void aRecordingReleasedAfterSlidingUpIsCancelled() throws Exception {
        ActivityQuestionPageV2 screen = answeredReadAloudPage();
        View record = bar(screen, R.id.recordActionButton);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        ActivityApplyClassTest.idleUntil(() -> bar(screen, R.id.recordStateHintGroup).getVisibility() == View.VISIBLE);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, -40, 0));
        assertEquals("松开取消", ((TextView) bar(screen, R.id.recordStateHintGroup).findViewById(R.id.record_hint_TextView)).getText().toString());
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, -40, 0));
        ActivityApplyClassTest.idleUntil(() -> bar(screen, R.id.recordStateHintGroup).getVisibility() == View.GONE);

        assertFalse(AudioPlayer2.getInstance().isPlaying());
        assertFalse(bar(screen, R.id.submitActionButton).isEnabled());
    }

    /**
     * Class quest 40001's fourth day (batch B20, as the owner of good 9): its first step (an info) read, which opens the
     * others, then the step's row opens the step's paper.
     */
    private ActivityQuestionPageV2 fourthDaysPaper(int step) throws Exception {
        ActivityMainU1 main = ActivityApplyClassTest.applyToBatch(AppStart.loginToMainOwning(new int[]{9}, "日语五十音"), "B20");
        ActivityApplyClassTest.onDay(main, 3);
        manager = SyncManagerHolder.getInstance();
        FragmentSceneListNewTest.tapStep(main, 0, 0);
        // the screens that the days before started (their videos) are left behind
        while (shadowOf(main).getNextStartedActivity() != null) continue;
        FragmentSceneListNewTest.tapStep(main, 0, step);
        return opened(main);
    }

    /** Hands the paper in from its state page and waits for the stand-in's reply. */
    private void handIn(ActivityQuestionPageV2 screen, int statePage) throws Exception {
        AppStart.tap(turnTo(screen, statePage).findViewById(R.id.submitButton));
        ActivityApplyClassTest.idleUntil(() -> ExamAnswerManager.getInstance().isSubmitted());
    }

    /** multi_choice is right with its set of choices, select_choice with its choices in order; a paper with one left open isn't handed in. */
    @Test
    public void choicesAreGradedAndAPaperWithAnOpenQuestionIsNotHandedIn() throws Exception {
        ActivityQuestionPageV2 screen = fourthDaysPaper(3);
        int before = manager.getCurrentPoint();
        AppStart.tap(turnTo(screen, 0).findViewWithTag("choiceItem-multi_choice-0-2"));
        AppStart.tap(turnTo(screen, 0).findViewWithTag("choiceItem-multi_choice-0-0"));

        View state = turnTo(screen, 2);
        assertEquals("第2页未完成", ((TextView) state.findViewById(R.id.hint2_TextView)).getText().toString());
        assertFalse(state.findViewById(R.id.submitButton).isShown());

        AppStart.tap(turnTo(screen, 1).findViewWithTag("choiceItem-select_choice-0-1"));
        View select = turnTo(screen, 1);
        AppStart.tap(select.findViewWithTag("choiceItem-select_choice-0-0"));
        assertEquals("（おはよう）ございます。（おやすみ）なさい。", ((TextView) select.findViewById(R.id.questionTitle_TextView)).getText().toString());
        handIn(screen, 2);

        assertEquals(2, ExamAnswerManager.getInstance().getRoundedScore());
        assertEquals(before + 2, manager.getCurrentPoint());
    }

    /** Holds the page's record button down until the take starts (the fake microphone's), then lets go. */
    private static void recordOn(View page) throws Exception {
        View record = page.findViewById(R.id.recordActionButton);
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        ActivityApplyClassTest.idleUntil(() -> page.findViewById(R.id.recordStateHintGroup).getVisibility() == View.VISIBLE);
        AppStart.assertShown(page.findViewById(R.id.record_hint_TextView));
        record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        ActivityApplyClassTest.idleUntil(() -> page.findViewById(R.id.recordStateHintGroup).getVisibility() == View.GONE);
    }

    /** record's take is uploaded to the paper's upload link, record_speak's kept on the device; the spoken one is graded. */
    @Test
    public void recordingsAreTakenByHoldingTheButtonAndRecordsTakeIsUploaded() throws Exception {
        AccountScreens.fakeMicrophone("2000");
        ActivityQuestionPageV2 screen = fourthDaysPaper(1);
        int before = manager.getCurrentPoint();
        recordOn(turnTo(screen, 0));
        ActivityApplyClassTest.idleUntil(() -> ExamAnswerManager.getInstance().isPageComplete(0));
        String sent = ((Question.VoiceQuestion) ExamAnswerManager.getInstance().getUserAnswerPage(0).getAnswer(0)).getVoicePath();
        assertTrue(sent.startsWith(AppStart.server().getBaseUrl() + "/store/mp3/"));
        try (InputStream in = new URL(sent).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }

        View speak = turnTo(screen, 1);
        recordOn(speak);
        assertEquals("2\u2033", ((TextView) speak.findViewById(R.id.voiceDuration_TextView)).getText().toString());
        assertEquals(QuestionPageFragment.RECORD_SPEAK_VOICE_KEY, ((Question.VoiceQuestion) ExamAnswerManager.getInstance().getUserAnswerPage(1).getAnswer(0)).getVoicePath());
        handIn(screen, 2);

        assertEquals(1, ExamAnswerManager.getInstance().getRoundedScore());
        assertEquals(before + 1, manager.getCurrentPoint());
    }

    /** The device's camera app, for ACTION_IMAGE_CAPTURE, with the camera and storage granted. */
    private static void camera(Activity screen) {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * The page's add-photo cell opens the camera, which writes its shot (one colour) to the uri the app gives and
     * returns; the photo is then saved to the album, shown and uploaded: returns the answer's photo, its upload link.
     */
    private static String takePhoto(ActivityQuestionPageV2 screen, int page, int colour) throws Exception {
        RecyclerView photos = turnTo(screen, page).findViewById(R.id.photoList_RecyclerView);
        AppStart.tap(photos.getChildAt(0));
        Intent capture = shadowOf(screen).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap shot = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        shot.eraseColor(colour);
        try (OutputStream out = screen.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        layout(screen.getWindow().getDecorView());
        ActivityApplyClassTest.idleUntil(() -> ExamAnswerManager.getInstance().isPageComplete(page));
        return ((Question.PhotoQuestion) ExamAnswerManager.getInstance().getUserAnswerPage(page).getAnswer(0)).getImagePath(0);
    }

    /** The photo at the upload link, as the stand-in keeps it. */
    private static Bitmap uploaded(String link) throws Exception {
        assertTrue(link.startsWith(AppStart.server().getBaseUrl() + "/store/img/"));
        try (InputStream in = new URL(link).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** take_photo and photo_review are answered with the camera's shots, each uploaded to its link; photo_review is graded. */
    @Test
    public void photosTakenWithTheCameraAreUploadedAndThePhotoReviewIsGraded() throws Exception {
        ActivityQuestionPageV2 screen = fourthDaysPaper(2);
        camera(screen);
        int before = manager.getCurrentPoint();
        Bitmap writing = uploaded(takePhoto(screen, 0, Color.RED));
        String reviewLink = takePhoto(screen, 1, Color.BLUE);
        assertTrue(Color.red(writing.getPixel(32, 32)) > 200 && Color.blue(uploaded(reviewLink).getPixel(32, 32)) > 200);
        handIn(screen, 2);

        assertEquals(1, ExamAnswerManager.getInstance().getRoundedScore());
        assertEquals(before + 1, manager.getCurrentPoint());
        // the review went to the teachers as a question of the photo: its 人工批改 link opens that question's details,
        // which show the uploaded photo and no edit or delete, as it is not a question the user asked
        TextView link = turnTo(screen, 1).findViewById(R.id.deciperReviewTextView);
        assertTrue(link.isShown());
        Spanned text = (Spanned) link.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        ActivityApplyClassTest.idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        View top = ActivityClassServiceTest.row(AppStart.next(screen, ActivityQuestionDetails.class).findViewById(R.id.questionDetails_RecyclerView), 0).itemView;
        assertFalse(top.findViewById(R.id.item_edit_question).isShown() || top.findViewById(R.id.item_delete_question).isShown());
        AppStart.tap(ActivityClassServiceTest.row(top.findViewById(R.id.photoList_RecyclerView), 0).itemView.findViewById(R.id.photoImageView));
        assertEquals(Collections.singletonList(reviewLink), ActivityQuestionImageFullscreen.imagePaths);
    }
}
