package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.JpKeyboard.JpIOKeyboardView;
import com.bradedex.xz_cidao.module.keyboard.RomajiConverter;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import analytics.SyncManagerHolder;

@RunWith(RobolectricTestRunner.class)
public class ActivityComplexChallengeTest {
    private ActivityMainU1 main;

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stage screen of scene 0, from its circle on the main screen that the login opened. */
    private ActivityStage stage() throws IOException {
        if (main == null) {
            main = AppStart.loginToMain();
        }
        return AppStart.openStage(main, 0);
    }

    private static ActivityComplexChallenge started(ActivityStage stage) {
        ActivityComplexChallenge challenge = AppStart.next(stage, ActivityComplexChallenge.class);
        idle();
        return challenge;
    }

    private ActivityComplexChallenge fromChallengeButton(boolean hard) throws IOException {
        return fromChallengeButton(stage(), hard);
    }

    /** Taps lesson 1's 闯关 button, first setting the stage's mode switch to hard or normal. */
    static ActivityComplexChallenge fromChallengeButton(ActivityStage stage, boolean hard) {
        if (AppPreferences.isHardChallengeMode() != hard) {
            AppStart.tap(stage.findViewById(android.R.id.content).findViewWithTag("l1-switchChallengeModeView"));
        }
        AppStart.tap(stage.findViewById(android.R.id.content).findViewWithTag("l1-challengeBtnTag"));
        return started(stage);
    }

    private static ListView listOf(Dialog dialog) {
        return ActivityCollectBookTest.findList(dialog.getWindow().getDecorView());
    }

    private static void tapRow(ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
    }

    /** Lesson 1's 训练 → 模拟闯关 → 自选题型闯关, with only the given row of the type menu ticked. */
    private ActivityComplexChallenge fromTypeMenu(int row) throws IOException {
        ActivityStage stage = stage();
        AppStart.tap(stage.findViewById(android.R.id.content).findViewWithTag("l1-learnBtnTag"));
        tapRow(listOf(ShadowDialog.getLatestDialog()), 2);
        tapRow(listOf(ShadowDialog.getLatestDialog()), 2);
        MaterialDialog types = (MaterialDialog) ShadowDialog.getLatestDialog();
        for (int ticked : types.getSelectedIndices()) {
            tapRow(listOf(types), ticked);
        }
        tapRow(listOf(types), row);
        AppStart.tap(types.getActionButton(DialogAction.POSITIVE));
        return started(stage);
    }

    /** Types a string on the hardware keyboard, the way the capture field hands keys to the screen. */
    private static void type(ActivityComplexChallenge challenge, String keys) {
        for (char key : keys.toCharArray()) {
            challenge.onKeyCaptured(String.valueOf(key));
        }
        challenge.onKeyCaptured("ENTER");
        idle();
    }

    private static void tapCheck(ActivityComplexChallenge challenge) {
        AppStart.tap(challenge.findViewById(R.id.challengeActionButton));
        idle();
    }

    /** Taps the cards of a spelling or combine question in the order of the answer, by their texts. */
    static void tapCards(ActivityComplexChallenge challenge, String answer) {
        int[] cards = {R.id.choiceButton0, R.id.choiceButton1, R.id.choiceButton2, R.id.choiceButton3,
                R.id.choiceButton4, R.id.choiceButton5, R.id.choiceButton6, R.id.choiceButton7};
        int[] texts = {R.id.choiceTextView0, R.id.choiceTextView1, R.id.choiceTextView2, R.id.choiceTextView3,
                R.id.choiceTextView4, R.id.choiceTextView5, R.id.choiceTextView6, R.id.choiceTextView7};
        boolean[] used = new boolean[cards.length];
        int position = 0;
        while (position < answer.length()) {
            String best = "";
            int bestCard = -1;
            for (int i = 0; i < cards.length; i++) {
                String text = ((TextView) challenge.findViewById(texts[i])).getText().toString();
                if (!used[i] && text.length() > best.length() && answer.startsWith(text, position)) {
                    best = text;
                    bestCard = i;
                }
            }
            assertTrue("no card continues " + answer.substring(position), bestCard >= 0);
            used[bestCard] = true;
            position += best.length();
            AppStart.tap(challenge.findViewById(cards[bestCard]));
            idle();
        }
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Taps (direction 0) or flicks a key of the nine-key kana keyboard: 1 left, 2 up, 3 right, 4 down. The
     * keyboard times a flick and ignores a second key within 40 ms on the wall clock.
     */
    private static void press(KeyboardView keys, Keyboard.Key key, int direction) {
        float x = key.x + key.width / 2f;
        float y = key.y + key.height / 2f;
        float reach = Math.max(key.width, key.height) * 0.45f;
        float[][] moves = {{0, 0}, {-reach, 0}, {0, -reach}, {reach, 0}, {0, reach}};
        touch(keys, MotionEvent.ACTION_DOWN, x, y);
        pause(60);
        if (direction != 0) {
            touch(keys, MotionEvent.ACTION_MOVE, x + moves[direction][0], y + moves[direction][1]);
        }
        touch(keys, MotionEvent.ACTION_UP, x + moves[direction][0], y + moves[direction][1]);
        pause(45);
        idle();
    }

    /** Presses the key that holds the code, in its direction; false when no key holds it. */
    private static boolean pressCode(KeyboardView keys, int code) {
        for (Keyboard.Key key : keys.getKeyboard().getKeys()) {
            for (int direction = 0; direction < key.codes.length; direction++) {
                if (key.codes[direction] == code) {
                    press(keys, key, direction);
                    return true;
                }
            }
        }
        return false;
    }

    /** Types kana on the nine-key keyboard: a small, semi-voiced or voiced kana is its plain kana, then a flick of ゛゜小. */
    private static void typeKana(KeyboardView keys, String kana) {
        for (char c : kana.toCharArray()) {
            if (pressCode(keys, c)) {
                continue;
            }
            int flick = "ぁぃぅぇぉっゃゅょゎ".indexOf(c) >= 0 ? 2 : "ぱぴぷぺぽ".indexOf(c) >= 0 ? 3 : 1;
            assertTrue("no key types " + c, pressCode(keys, flick == 2 ? c + 1 : flick == 3 ? c - 2 : c - 1));
            for (Keyboard.Key key : keys.getKeyboard().getKeys()) {
                if (key.codes[0] == -1000) {
                    press(keys, key, flick);
                }
            }
        }
    }

    /** Checks each question unanswered, a wrong answer, and moves on until the last heart is lost. */
    static void loseEveryHeart(ActivityComplexChallenge challenge) {
        while (challenge.hearts > 0) {
            tapCheck(challenge);
            tapCheck(challenge);
        }
        assertTrue(challenge.isFinishing());
    }

    @Test
    public void theChallengeButtonRunsANormalChallengeAnsweredRightToTheFinishScreen() throws Exception {
        ActivityComplexChallenge challenge = fromChallengeButton(false);
        MixRecite session = challenge.getReciteSession();
        int hearts = challenge.hearts;
        for (int i = 0; i < 40 && !challenge.isFinishing(); i++) {
            int questionType = session.CurrentQuestionType();
            assertTrue(questionType == 3 || questionType == 4);
            tapCards(challenge, questionType == 3 ? session.GetSpellAnswerM() : session.GetSpellAnswerR());
            tapCheck(challenge);

            assertEquals(View.VISIBLE, challenge.findViewById(R.id.explainGroup).getVisibility());
            // the answer is spoken 400 ms after it is taken
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            tapCheck(challenge);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(hearts, challenge.hearts);
        AppStart.next(challenge, ActivityStageFinish.class);
    }

    /**
     * Checking with no card put together is a wrong answer: it costs a heart and shows the explanation,
     * the next tap moves on, and the question after the last heart opens the fail screen.
     */
    @Test
    public void wrongAnswersInANormalChallengeEndAtTheFailScreen() throws Exception {
        ActivityComplexChallenge challenge = fromChallengeButton(false);
        MixRecite session = challenge.getReciteSession();
        for (int hearts = challenge.hearts; hearts > 0; hearts--) {
            int left = session.DataSize();
            tapCheck(challenge);
            assertEquals(hearts - 1, challenge.hearts);
            assertEquals(View.VISIBLE, challenge.findViewById(R.id.explainGroup).getVisibility());
            tapCheck(challenge);
            assertEquals(left - 1, session.DataSize());
        }
        assertTrue(challenge.isFinishing());
        AppStart.next(challenge, ActivityStageFinishFail.class);
    }

    @Test
    public void theHardChallengeAnsweredRightReachesTheFinishScreen() throws Exception {
        ActivityComplexChallenge challenge = fromChallengeButton(true);
        MixRecite session = challenge.getReciteSession();
        for (int i = 0; i < 80 && !challenge.isFinishing(); i++) {
            int questionType = session.CurrentQuestionType();
            if (questionType == 0) {
                type(challenge, RomajiConverter.getInstance().toRomaji(session.GetSpellAnswer()));
            } else {
                assertEquals(2, questionType);
                tapCards(challenge, session.GetCombineAnswer());
                challenge.onKeyCaptured("ENTER");
                idle();
            }
            // next is tapped before the answer is spoken, 400 ms after it is taken; the end comes 300 ms after the tap
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            challenge.onKeyCaptured("ENTER");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        // the training is followed by the challenge over every word
        assertTrue(ShadowToast.showedToast("学习结束、闯关开始"));
        AppStart.next(challenge, ActivityStageFinish.class);
    }

    @Test
    public void aWrongSpellingInTheHardChallengesTrainingIsFreeAndShowsTheHint() throws Exception {
        ActivityComplexChallenge challenge = fromChallengeButton(true);
        assertEquals(0, challenge.getReciteSession().CurrentQuestionType());
        int hearts = challenge.hearts;
        type(challenge, "qqq");
        assertEquals(hearts, challenge.hearts);
        TextView inputHint = challenge.findViewById(R.id.inputHintTextTextView);
        assertEquals(View.VISIBLE, inputHint.getVisibility());
    }

    /** The type menu's rows, by question type (the menu offers no row for type 1). */
    private static final int[] TYPE_MENU_ROW = {2, -1, 3, 0, 5, 6, 7, 1, 4};

    private static final int[] CHOICE_GROUPS = {R.id.sentenceChoiceGroup0, R.id.sentenceChoiceGroup1,
            R.id.sentenceChoiceGroup2, R.id.sentenceChoiceGroup3};

    private static void choose(ActivityComplexChallenge challenge, int type, boolean right) {
        MixRecite session = challenge.getReciteSession();
        int rightIdx = type == 1 ? session.GetRightIdx() : type == 7 ? session.GetRightIdxKC() : session.GetRightIdxC();
        AppStart.tap(challenge.findViewById(CHOICE_GROUPS[right ? rightIdx : (rightIdx + 1) % 2]));
        tapCheck(challenge);
    }

    /** Answers the question on screen, right or wrong, the way its type takes answers from the type menu (keyboard on). */
    private static void answer(ActivityComplexChallenge challenge, int type, boolean right) {
        MixRecite session = challenge.getReciteSession();
        switch (type) {
            case 0:
                type(challenge, right ? RomajiConverter.getInstance().toRomaji(session.GetSpellAnswer()) : "qqq");
                break;
            case 3:
                type(challenge, right ? RomajiConverter.getInstance().toRomaji(session.GetSpellAnswerM()) : "qqq");
                break;
            case 4:
                type(challenge, right ? session.GetSpellAnswerR() : "qqq");
                break;
            case 2:
            case 5:
                // a wrong one: checked with no card put together
                if (right) {
                    tapCards(challenge, type == 2 ? session.GetCombineAnswer() : session.GetCombineAnswerM());
                }
                tapCheck(challenge);
                break;
            case 8:
                JpIOKeyboardView nineKey = challenge.findViewById(R.id.keyboard_jp_nine_key);
                if (nineKey.getVisibility() != View.VISIBLE) {
                    AppStart.tap(challenge.findViewById(R.id.nine_key));
                    idle();
                }
                assertEquals(View.VISIBLE, nineKey.getVisibility());
                KeyboardView keys = (KeyboardView) nineKey.getChildAt(0);
                typeKana(keys, right ? session.GetSpellAnswerKS() : "ぬ");
                pressCode(keys, Keyboard.KEYCODE_DONE);
                break;
            default:
                choose(challenge, type, right);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * The question as its type shows it at phone size, with its 退出: what it asks (a choice or combine
     * question asks by the sound), the choice rows, the cards with the answer put together, or the
     * keyboard with its answer line.
     */
    private static void assertQuestionShown(ActivityComplexChallenge challenge, int type) {
        View question = challenge.findViewById(R.id.challengeArea);
        View exit = question.findViewById(R.id.exit_button);
        switch (type) {
            case 0:
                AppStart.assertShown(question.findViewById(R.id.resultTagTextView), question.findViewById(R.id.challenge_answerFuriganaView),
                        question.findViewById(R.id.choiceButton0), question.findViewById(R.id.choiceTextView0), exit);
                break;
            case 1:
                // this sentence shows with its furigana
                AppStart.assertShown(question.findViewById(R.id.sentence_furiganaView), question.findViewById(R.id.sentenceTranslationTextView),
                        question.findViewById(R.id.sentenceChoiceGroup0), question.findViewById(R.id.choiceTextView0),
                        question.findViewById(R.id.choiceTextView1), exit);
                break;
            case 2:
                AppStart.assertShown(question.findViewById(R.id.sentence_furiganaView),
                        question.findViewById(R.id.choiceButton0), question.findViewById(R.id.choiceTextView0), exit);
                break;
            case 5:
                AppStart.assertShown(question.findViewById(R.id.resultTagTextView), question.findViewById(R.id.sentence_furiganaView),
                        question.findViewById(R.id.choiceButton0), question.findViewById(R.id.choiceTextView0), exit);
                break;
            case 8:
                // the keyboard last chosen: the kana keyboard once it has been, the romaji one before
                int keys = AppPreferences.getLastKeyboardType() == 1 ? R.id.keyboard_jp_nine_key : R.id.keyboard_layout;
                AppStart.assertShown(question.findViewById(R.id.resultTagTextView), question.findViewById(R.id.challenge_answerFuriganaView),
                        question.findViewById(keys), exit);
                break;
            case 3:
            case 4:
                AppStart.assertShown(question.findViewById(R.id.resultTagTextView), question.findViewById(R.id.keyboard_layout),
                        question.findViewById(R.id.inputTextTextView), exit);
                break;
            default:
                AppStart.assertShown(question.findViewById(R.id.sentenceChoiceGroup0), question.findViewById(R.id.choiceTextView0),
                        question.findViewById(R.id.choiceTextView1), question.findViewById(R.id.choiceTextView2),
                        question.findViewById(R.id.choiceTextView3), exit);
        }
    }

    /**
     * A practice round of one type from the type menu keeps its hearts; after the next tap a right answer has
     * taken the word off the round and a wrong one has put it back.
     */
    private void assertPracticed(int type, boolean right) throws IOException {
        ActivityComplexChallenge challenge = fromTypeMenu(TYPE_MENU_ROW[type]);
        MixRecite session = challenge.getReciteSession();
        assertEquals(type, session.CurrentQuestionType());
        assertQuestionShown(challenge, type);
        int hearts = challenge.hearts;
        int left = session.DataSize();
        answer(challenge, type, right);
        tapCheck(challenge);
        assertEquals(hearts, challenge.hearts);
        assertEquals(right ? left - 1 : left, session.DataSize());
    }

    @Test
    public void choiceQuestionsFromTheTypeMenuCountRightAndWrongAnswers() throws Exception {
        for (int type : new int[]{6, 7}) {
            assertPracticed(type, true);
            assertPracticed(type, false);
        }
    }

    @Test
    public void cardQuestionsFromTheTypeMenuCountRightAndWrongAnswers() throws Exception {
        for (int type : new int[]{2, 5}) {
            assertPracticed(type, true);
            assertPracticed(type, false);
        }
    }

    @Test
    public void typedQuestionsFromTheTypeMenuCountRightAndWrongAnswers() throws Exception {
        for (int type : new int[]{0, 3, 4}) {
            assertPracticed(type, true);
            assertPracticed(type, false);
        }
    }

    /** With the wrong-answer hint on, cards put together right are taken at once, as a right answer: no fail is counted. */
    @Test
    public void aRightCombineTakenByTheWrongAnswerHintCountsNoFail() throws Exception {
        main = AppStart.loginToMain();
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(AppPreferences.getUserTag() + "wrongHintTag", true).apply();
        ActivityComplexChallenge challenge = fromTypeMenu(TYPE_MENU_ROW[2]);
        tapCards(challenge, challenge.getReciteSession().GetCombineAnswer());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, challenge.findViewById(R.id.explainGroup).getVisibility());
        assertEquals(0, challenge.consecutiveFails);
    }

    /** The text that a view draws, as laid out at phone size. */
    private static String drawnText(View view) {
        AppStart.assertShown(view);
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        StringBuilder drawn = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++) {
            drawn.append(shadowOf(canvas).getDrawnTextEvent(i).text);
        }
        return drawn.toString();
    }

    /** The kanji choice asks by the word's reading: a choice tapped twice is cleared, and the reading still shows. */
    @Test
    public void aKanjiChoiceTappedAgainIsClearedAndItsQuestionStillShows() throws Exception {
        ActivityComplexChallenge challenge = fromTypeMenu(TYPE_MENU_ROW[7]);
        MixRecite session = challenge.getReciteSession();
        assertEquals(7, session.CurrentQuestionType());
        View reading = challenge.findViewById(R.id.challengeArea).findViewById(R.id.challenge_answerFuriganaView);
        String asked = drawnText(reading);
        assertFalse(asked.isEmpty());

        View right = challenge.findViewById(CHOICE_GROUPS[session.GetRightIdxKC()]);
        AppStart.tap(right);
        AppStart.tap(right);
        idle();
        assertEquals(asked, drawnText(reading));
    }

    /** The kanji spelling shows the word and takes its reading, typed here on the nine-key kana keyboard. */
    @Test
    public void aKanjiSpellingTypedOnTheKanaKeyboardCountsRightAndWrongAnswers() throws Exception {
        assertPracticed(8, true);
        assertPracticed(8, false);
    }

    /**
     * No stage menu offers the sentence blank (type 1): quests name it in their method lists, so the 闯关
     * intent carries one here.
     */
    private void assertSentenceBlankAnswered(boolean right) throws IOException {
        ActivityStage stage = stage();
        AppPreferences.setHardChallengeMode(false);
        AppStart.tap(stage.findViewById(android.R.id.content).findViewWithTag("l1-challengeBtnTag"));
        Intent challengeIntent = shadowOf(stage).peekNextStartedActivity();
        challengeIntent.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG", "method_specify");
        challengeIntent.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST", new ArrayList<>(Arrays.asList(1)));
        ActivityComplexChallenge challenge = started(stage);
        assertEquals(1, challenge.getReciteSession().CurrentQuestionType());
        assertQuestionShown(challenge, 1);
        int hearts = challenge.hearts;
        choose(challenge, 1, right);
        assertEquals(right ? hearts : hearts - 1, challenge.hearts);
        assertEquals(View.VISIBLE, challenge.findViewById(R.id.explainGroup).getVisibility());
    }

    @Test
    public void aSentenceBlankChoiceCostsAHeartOnlyWhenWrong() throws Exception {
        assertSentenceBlankAnswered(true);
        assertSentenceBlankAnswered(false);
    }

    /** After applying to batch E20, the given day of its class quest 40007 on the home list: its first step's challenge. */
    private ActivityComplexChallenge fromClassStep(int day) throws Exception {
        if (main == null) {
            main = ActivityApplyClassTest.applyToBatch(AppStart.loginToMainOwning(new int[]{9}, "日语五十音"), "E20");
            ActivityApplyClassTest.onDay(main, day);
        }
        RecyclerView home = main.findViewById(R.id.main_list_view);
        AppStart.tap(home.findViewWithTag("0-0"));
        idle();
        ActivityComplexChallenge challenge = AppStart.next(main, ActivityComplexChallenge.class);
        idle();
        return challenge;
    }

    /** Answers each spelling question (of the word, or of its reading) right with its cards, checked, then moved on from, until the run ends. */
    static void answerEveryQuestion(ActivityComplexChallenge challenge) {
        MixRecite session = challenge.getReciteSession();
        for (int i = 0; i < 40 && !challenge.isFinishing(); i++) {
            tapCards(challenge, session.CurrentQuestionType() == 4 ? session.GetSpellAnswerR() : session.GetSpellAnswerM());
            tapCheck(challenge);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            tapCheck(challenge);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(challenge.isFinishing());
    }

    private static int firstStepsState() {
        return SyncManagerHolder.getInstance().getQuests().get(0).getStepState(0);
    }

    /**
     * Day 3's step (challenge_mode 1) runs review turns: with every heart lost the run goes on over the words
     * left, and its end posts the step's progress, which the server rewards.
     */
    @Test
    public void aClassStepsReviewTurnRunGoesOnWithNoHeartsAndItsEndCounts() throws Exception {
        ActivityComplexChallenge challenge = fromClassStep(3);
        MixRecite session = challenge.getReciteSession();
        while (challenge.hearts > 0) {
            tapCheck(challenge);
            tapCheck(challenge);
        }
        assertTrue(session.DataSize() > 0);
        assertFalse(challenge.isFinishing());
        assertEquals(1, firstStepsState());
        answerEveryQuestion(challenge);
        AppStart.next(challenge, ActivityStageFinishFail.class);
        idle();
        assertEquals(3, firstStepsState());
    }

    /** Day 4's step requires challenge_succ: a run that loses every heart doesn't count, one answered right does. */
    @Test
    public void aClassStepRequiringSuccessCountsOnlyASucceededRun() throws Exception {
        ActivityComplexChallenge failed = fromClassStep(4);
        loseEveryHeart(failed);
        AppStart.next(failed, ActivityStageFinishFail.class);
        idle();
        assertEquals(1, firstStepsState());
        ActivityComplexChallenge succeeded = fromClassStep(4);
        answerEveryQuestion(succeeded);
        AppStart.next(succeeded, ActivityStageFinish.class);
        idle();
        assertEquals(3, firstStepsState());
    }

    @Test
    public void backThenConfirmInTheExitDialogEndsTheChallenge() throws Exception {
        ActivityComplexChallenge challenge = fromChallengeButton(true);
        challenge.onBackPressed();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog);
        AppStart.tap(((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE));
        idle();
        assertTrue(challenge.isFinishing());
    }

    /**
     * The signed-in user's coins are read on sign-in; confirming the price asks the server stand-in for
     * increase_heart, whose XML answer the app reads through the blank answer paths of UserSyncManager:
     * the job ends there with the error dialog and no heart.
     */
    @Test
    public void buyingAHeartAsksTheServerAndEndsAtTheBlankAnswerPaths() throws Exception {
        ActivityComplexChallenge challenge = fromChallengeButton(false);
        tapCheck(challenge);
        int hearts = challenge.hearts;
        assertTrue(hearts < challenge.maxHearts);
        challenge.buyHeart();
        idle();
        AppStart.tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        AccountScreens.idle();
        assertEquals("通信错误，请稍候重试", AccountScreens.dialogTitle());
        assertEquals(hearts, challenge.hearts);
    }
}
