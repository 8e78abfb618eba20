package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import analytics.PracticeHolder;

@RunWith(RobolectricTestRunner.class)
public class ActivityBasementTest {

    @Test
    public void anEmptyReviewPoolStartsNothingAndTheWordSelectorOpens() {
        WordBooks.open(WordBooks.BOOK);
        ActivityBasement basement = Robolectric.buildActivity(ActivityBasement.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PracticeHolder.session.sceneNames.size());

        basement.findViewById(R.id.study_button).performClick();
        basement.findViewById(R.id.listen_write_button).performClick();
        assertNull(shadowOf(basement).getNextStartedActivity());

        basement.findViewById(R.id.select_word).performClick();
        assertEquals(ActivityPickWords.class.getName(),
                shadowOf(basement).getNextStartedActivity().getComponent().getClassName());
    }
}
