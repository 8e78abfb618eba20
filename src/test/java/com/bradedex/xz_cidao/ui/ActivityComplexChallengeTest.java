package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.keyboard.RomajiConverter;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityComplexChallengeTest {

    /** Opens scene 0 of the shipped book and starts the challenge of its first lesson from the stage screen. */
    private static ActivityComplexChallenge startChallenge() {
        AppPreferences.setUserTag("1042");
        return startChallengeAfterSetup();
    }

    private static ActivityComplexChallenge startChallengeAfterSetup() {
        WordBooks.open(WordBooks.BOOK);
        Intent stageIntent = new Intent().putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0);
        ActivityStage stage = Robolectric.buildActivity(ActivityStage.class, stageIntent).setup().get();
        stage.routeStageChallenge(1, 0);
        Intent challengeIntent = shadowOf(stage).getNextStartedActivity();
        assertNotNull(challengeIntent);
        assertEquals(ActivityComplexChallenge.class.getName(), challengeIntent.getComponent().getClassName());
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
}
