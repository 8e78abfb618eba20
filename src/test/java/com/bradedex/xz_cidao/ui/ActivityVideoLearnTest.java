package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bradedex.xz_cidao.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import analytics.CourseBookHolder;

@RunWith(RobolectricTestRunner.class)
public class ActivityVideoLearnTest {

    @Test
    public void theSceneVideoLessonsShowWithTheBookWords() {
        WordBooks.open(WordBooks.BOOK);
        // the intent ActivityStage.openVideoLearn builds for the first scene
        Intent intent = new Intent().setClassName("com.bradedex.xz_cidao", ActivityVideoLearn.class.getName())
                .putExtra("com.bradedex.xz_cidao.VAL_GOOD_GROUP_INDEX", CourseBookHolder.getInstance().getGoodIndexForScene(0))
                .putExtra("com.bradedex.xz_cidao.VAL_GOOD_ITEM_INDEX", 0)
                .putExtra("com.bradedex.xz_cidao.VAL_IS_DISPLAY_WORDS", true);
        ActivityVideoLearn learn = Robolectric.buildActivity(ActivityVideoLearn.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView lessons = (ListView) ((ViewGroup) learn.findViewById(R.id.headerList)).getChildAt(0);
        assertTrue(lessons.getAdapter().getCount() > 0);
        ListView words = learn.findViewById(R.id.wordListView);
        assertTrue(words.getAdapter().getCount() > 0);
    }
}
