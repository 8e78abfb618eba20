package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.keyboard.RomajiConverter;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityComplexChallengeTest {
    private StubServer host;

    /**
     * The stage and the challenge send a stat to the host when they open; a refused one is retried by the
     * HTTP client, whose retry pause moves the test clock at any moment and fires the screens' delayed steps.
     */
    @Before
    public void setUp() throws Exception {
        host = StubServer.start(0);
        AppPreferences.setHostUrl(host.getBaseUrl());
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Opens scene 0 of the shipped book and starts the challenge of its first lesson from the stage screen. */
    private static ActivityComplexChallenge startChallenge() {
        AppPreferences.setUserTag("1042");
        return startChallengeAfterSetup();
    }

    private static ActivityComplexChallenge startChallengeAfterSetup() {
        return startChallengeWithMethods();
    }

    /** Starts the stage's challenge with the given question types, the way the scene list specifies them. */
    private static ActivityComplexChallenge startChallengeWithMethods(Integer... methods) {
        // a challenge started earlier in the test ends its delayed work (a right answer plays its
        // word 400 ms on) before its book is reopened under it
        idle();
        WordBooks.open(WordBooks.BOOK);
        Intent stageIntent = new Intent().putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0);
        ActivityStage stage = Robolectric.buildActivity(ActivityStage.class, stageIntent).setup().get();
        stage.routeStageChallenge(1, 0);
        Intent challengeIntent = shadowOf(stage).getNextStartedActivity();
        assertNotNull(challengeIntent);
        assertEquals(ActivityComplexChallenge.class.getName(), challengeIntent.getComponent().getClassName());
        if (methods.length > 0) {
            challengeIntent.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG", "method_specify");
            challengeIntent.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST", new ArrayList<>(Arrays.asList(methods)));
        }
        ActivityComplexChallenge challenge = Robolectric.buildActivity(ActivityComplexChallenge.class, challengeIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return challenge;
    }

    @Test
    public void stageStartsAChallengeWithAQuestion() {
        ActivityComplexChallenge challenge = startChallenge();
        assertTrue(((ViewGroup) challenge.findViewById(R.id.challengeArea)).getChildCount() > 0);
        assertTrue(challenge.hearts > 0);
    }

    /** Types a string on the hardware keyboard, the way the capture field hands keys to the screen. */
    private static void type(ActivityComplexChallenge challenge, String keys) {
        for (char key : keys.toCharArray()) {
            challenge.onKeyCaptured(String.valueOf(key));
        }
        challenge.onKeyCaptured("ENTER");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSpellQuestionTypedRightOnTheHardwareKeyboardCostsNoHeart() {
        ActivityComplexChallenge challenge = startChallenge();
        assertEquals(0, challenge.getReciteSession().CurrentQuestionType());
        int hearts = challenge.hearts;
        int left = challenge.getReciteSession().DataSize();
        type(challenge, RomajiConverter.getInstance().toRomaji(challenge.getReciteSession().GetSpellAnswer()));
        assertEquals(hearts, challenge.hearts);
        assertEquals(View.VISIBLE, challenge.findViewById(R.id.explainGroup).getVisibility());
        challenge.onKeyCaptured("ENTER");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(left - 1, challenge.getReciteSession().DataSize());
    }

    @Test
    public void aWrongSpellingInTrainingModeIsFreeAndShowsTheHint() {
        ActivityComplexChallenge challenge = startChallenge();
        int hearts = challenge.hearts;
        type(challenge, "qqq");
        assertEquals(hearts, challenge.hearts);
        TextView inputHint = challenge.findViewById(R.id.inputHintTextTextView);
        assertEquals(View.VISIBLE, inputHint.getVisibility());
    }

    /** Taps the cards of a combine question in the order of the answer, by their texts. */
    private static void combine(ActivityComplexChallenge challenge) {
        String answer = challenge.getReciteSession().GetCombineAnswer();
        int[] cards = {R.id.choiceButton0, R.id.choiceButton1, R.id.choiceButton2, R.id.choiceButton3,
                R.id.choiceButton4, R.id.choiceButton5, R.id.choiceButton6, R.id.choiceButton7};
        int[] texts = {R.id.choiceTextView0, R.id.choiceTextView1, R.id.choiceTextView2, R.id.choiceTextView3,
                R.id.choiceTextView4, R.id.choiceTextView5, R.id.choiceTextView6, R.id.choiceTextView7};
        boolean[] used = new boolean[cards.length];
        int position = 0;
        while (position < answer.length()) {
            int before = position;
            for (int i = 0; i < cards.length && position == before; i++) {
                String text = ((TextView) challenge.findViewById(texts[i])).getText().toString();
                if (!used[i] && !text.isEmpty() && answer.startsWith(text, position)) {
                    used[i] = true;
                    position += text.length();
                    challenge.findViewById(cards[i]).performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            assertTrue("no card continues " + answer.substring(position), position > before);
        }
        challenge.onKeyCaptured("ENTER");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answeringEveryQuestionRightReachesTheFinishScreen() {
        ActivityComplexChallenge challenge = startChallenge();
        for (int i = 0; i < 80 && !challenge.isFinishing(); i++) {
            int questionType = challenge.getReciteSession().CurrentQuestionType();
            if (questionType == 0) {
                type(challenge, RomajiConverter.getInstance().toRomaji(challenge.getReciteSession().GetSpellAnswer()));
            } else {
                assertEquals(2, questionType);
                combine(challenge);
            }
            challenge.onKeyCaptured("ENTER");
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent finish = shadowOf(challenge).getNextStartedActivity();
        assertNotNull(finish);
        assertEquals(ActivityStageFinish.class.getName(), finish.getComponent().getClassName());
        Robolectric.buildActivity(ActivityStageFinish.class, finish).setup();
    }

    @Test
    public void losingEveryHeartInTheNormalModeReachesTheFailScreen() {
        AppPreferences.setUserTag("1042");
        AppPreferences.setHardChallengeMode(false);
        AppPreferences.setKeyboardEnable(true);
        ActivityComplexChallenge challenge = startChallengeAfterSetup();
        for (int i = 0; i < 40 && !challenge.isFinishing(); i++) {
            type(challenge, "qqq");
            challenge.onKeyCaptured("ENTER");
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(0, challenge.hearts);
        Intent fail = shadowOf(challenge).getNextStartedActivity();
        assertNotNull(fail);
        assertEquals(ActivityStageFinishFail.class.getName(), fail.getComponent().getClassName());
        Robolectric.buildActivity(ActivityStageFinishFail.class, fail).setup();
    }

    private static final int[] CHOICE_GROUPS = {R.id.sentenceChoiceGroup0, R.id.sentenceChoiceGroup1,
            R.id.sentenceChoiceGroup2, R.id.sentenceChoiceGroup3};

    /** Starts a normal-mode challenge of one question type and answers its first question by a choice row and the check button. */
    private static void assertAnswered(int type, boolean right) {
        AppPreferences.setUserTag("1042");
        AppPreferences.setHardChallengeMode(false);
        ActivityComplexChallenge challenge = startChallengeWithMethods(type);
        assertEquals(type, challenge.getReciteSession().CurrentQuestionType());
        int hearts = challenge.hearts;
        int rightIdx = type == 1 ? challenge.getReciteSession().GetRightIdx()
                : type == 7 ? challenge.getReciteSession().GetRightIdxKC() : challenge.getReciteSession().GetRightIdxC();
        challenge.findViewById(CHOICE_GROUPS[right ? rightIdx : (rightIdx + 1) % 2]).performClick();
        challenge.findViewById(R.id.challengeActionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(right ? hearts : hearts - 1, challenge.hearts);
        assertEquals(View.VISIBLE, challenge.findViewById(R.id.explainGroup).getVisibility());
    }

    @Test
    public void aMeaningChoiceCostsAHeartOnlyWhenWrong() {
        assertAnswered(6, true);
        assertAnswered(6, false);
    }

    @Test
    public void aKanjiChoiceCostsAHeartOnlyWhenWrong() {
        assertAnswered(7, true);
        assertAnswered(7, false);
    }

    @Test
    public void aSentenceBlankChoiceCostsAHeartOnlyWhenWrong() {
        assertAnswered(1, true);
        assertAnswered(1, false);
    }

    @Test
    public void aMeaningCombineSentencePutTogetherRightCostsNoHeart() {
        AppPreferences.setUserTag("1042");
        ActivityComplexChallenge challenge = startChallengeWithMethods(5);
        assertEquals(5, challenge.getReciteSession().CurrentQuestionType());
        int hearts = challenge.hearts;
        int left = challenge.getReciteSession().DataSize();
        combine(challenge);
        assertEquals(hearts, challenge.hearts);
        challenge.onKeyCaptured("ENTER");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(left - 1, challenge.getReciteSession().DataSize());
    }

    /** Starts a normal-mode kanji spell challenge and submits an answer the way its kana keyboard hands one over. */
    private static void assertKanjiSpelled(boolean right) {
        AppPreferences.setUserTag("1042");
        AppPreferences.setHardChallengeMode(false);
        ActivityComplexChallenge challenge = startChallengeWithMethods(8);
        assertEquals(8, challenge.getReciteSession().CurrentQuestionType());
        int hearts = challenge.hearts;
        String answer = challenge.getReciteSession().GetSpellAnswerKS();
        challenge.questionFragment8.onInputSubmit(right, right ? answer : "qqq");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(right ? hearts : hearts - 1, challenge.hearts);
        assertEquals(View.VISIBLE, challenge.findViewById(R.id.explainGroup).getVisibility());
    }

    @Test
    public void aKanjiSpellingCostsAHeartOnlyWhenWrong() {
        assertKanjiSpelled(true);
        assertKanjiSpelled(false);
    }

    @Test
    public void backThenConfirmInTheExitDialogEndsTheChallenge() {
        ActivityComplexChallenge challenge = startChallenge();
        challenge.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MaterialDialog);
        ((MaterialDialog) dialog).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(challenge.isFinishing());
    }

    /**
     * The signed-in user's coins are read on sign-in; confirming the price asks the server stand-in for
     * increase_heart, whose XML answer the app reads through the blank answer paths of UserSyncManager:
     * the job ends there with the error dialog and no heart.
     */
    @Test
    public void buyingAHeartAsksTheServerAndEndsAtTheBlankAnswerPaths() throws Exception {
        StubServer server = AccountScreens.startServer();
        try {
            AccountScreens.signIn(AccountScreens.PASSWORD);
            AppPreferences.setHardChallengeMode(false);
            ActivityComplexChallenge challenge = startChallengeAfterSetup();
            type(challenge, "qqq");
            int hearts = challenge.hearts;
            assertTrue(hearts < challenge.maxHearts);
            challenge.buyHeart();
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            AccountScreens.idle();
            assertEquals("通信错误，请稍候重试", AccountScreens.dialogTitle());
            assertEquals(hearts, challenge.hearts);
        } finally {
            server.stop();
        }
    }
}
