package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityComplexChallengeTest {

    /** Opens scene 0 of the shipped book and starts the challenge of its first lesson from the stage screen. */
    private static ActivityComplexChallenge startChallenge() {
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
        Fragment question = challenge.getSupportFragmentManager().findFragmentById(R.id.challengeArea);
        assertNotNull(question);
        assertTrue(challenge.hearts > 0);
    }
}
