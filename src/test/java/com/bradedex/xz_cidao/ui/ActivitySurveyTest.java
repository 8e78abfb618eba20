package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import analytics.SyncManagerHolder;

@RunWith(RobolectricTestRunner.class)
public class ActivitySurveyTest {

    @Test
    public void surveyEndsByChoosingACourse() {
        SyncManagerHolder.release();
        ActivityController<ActivitySurvey> c = Robolectric.buildActivity(ActivitySurvey.class).setup();
        ActivitySurvey survey = c.get();
        TextView choice = survey.findViewById(R.id.choiceATextView);
        choice.performClick();
        AccountScreens.idle();
        Intent next = shadowOf(survey).getNextStartedActivity();
        assertEquals(ActivityChooseBook.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("com.bradedex.xz_cidao.VAL_CHOOSE_BOOK_STAT", 0));
        c.pause().stop().destroy();
    }
}
