package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The finish screen of a won challenge, back to the stage screen that opened it (scene 0, from the main screen). */
@RunWith(RobolectricTestRunner.class)
public class ActivityStageFinishTest {

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    /** Answers every question of the normal mode right: the cards of its kana (type 3) or romaji (type 4) tapped in order, then checked. */
    private static void answerAll(ActivityComplexChallenge challenge) {
        for (int question = 0; question < 40 && !challenge.isFinishing(); question++) {
            int type = challenge.getReciteSession().CurrentQuestionType();
            ActivityComplexChallengeTest.tapCards(challenge, type == 3 ? challenge.getReciteSession().GetSpellAnswerM() : challenge.getReciteSession().GetSpellAnswerR());
            for (int tap = 0; tap < 2; tap++) {
                AppStart.tap(challenge.findViewById(R.id.challengeActionButton));
                // the answer is spoken 400 ms after it is taken
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
        }
    }

    @Test
    public void theFinishScreensNextButtonShowsTheNextLesson() throws Exception {
        ActivityStage stage = AppStart.openStage(AppStart.loginToMain(), 0);
        ViewPager pager = stage.findViewById(R.id.stagePager);
        assertEquals(0, pager.getCurrentItem());
        // the normal mode (the hard one trains first, and a training gives no stars)
        if (AppPreferences.isHardChallengeMode()) {
            AppStart.tap(stage.findViewById(android.R.id.content).findViewWithTag("l1-switchChallengeModeView"));
        }
        AppStart.tap(stage.findViewById(android.R.id.content).findViewWithTag("l1-challengeBtnTag"));
        ActivityComplexChallenge challenge = AppStart.next(stage, ActivityComplexChallenge.class);
        answerAll(challenge);
        ActivityStageFinish finish = AppStart.next(challenge, ActivityStageFinish.class);
        // the stage went to the background under the challenge and comes back as the finish screen closes
        stage.onPause();
        AppStart.tap(finish.findViewById(R.id.stageFinishButton));
        shadowOf(Looper.getMainLooper()).idle();
        // on a phone-sized screen, where the pager has a width to scroll
        View screen = stage.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        stage.onResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, pager.getCurrentItem());
    }
}
