/*
 * Robolectric test of the word picker opened from the basement. It adds two words to the notebook
 * and narrows the picker to the notebook's words through the drop-down's two-list filter. It then
 * picks them and hands the picker's result back to the basement by hand. findFilter and choose
 * drive the drop-down menu, and finishAll calls AppStart.finishAll after the test.
 */
package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.expandtabview.filter.typeview.DoubleListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import analytics.NoteBookHolder;
import analytics.PracticeHolder;

@RunWith(RobolectricTestRunner.class)
public class ActivityPickWordsTest {

    /**
     * Depth-first search of the view tree that returns the first DoubleListView found, or null if
     * there is none.
     */
    private static DoubleListView<?, ?, ?> findFilter(View v) {
        if (v instanceof DoubleListView) {
            return (DoubleListView<?, ?, ?>) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                DoubleListView<?, ?, ?> found = findFilter(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void choose(ActivityPickWords screen, int left, int right) {
        // The drop-down's first child is taken as its tab row; its first tab is tapped before the
        // search so that the filter is present.
        LinearLayout tabs = (LinearLayout) ((ViewGroup) screen.findViewById(R.id.dropDownMenu)).getChildAt(0);
        AppStart.tap(tabs.getChildAt(0));
        DoubleListView<?, ?, ?> filter = findFilter(screen.findViewById(R.id.dropDownMenu));
        // Child 0 of the filter is used as the left list and child 1 as the right;
        // performItemClick passes the index as both the position and the id.
        ListView lefts = (ListView) filter.getChildAt(0);
        ListView rights = (ListView) filter.getChildAt(1);
        lefts.performItemClick(null, left, left);
        rights.performItemClick(null, right, right);
        // Idling applies the choice to the content list before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void finishAll() {
        AppStart.finishAll();
    }

    /** The basement's word selector: the notebook's words, picked, become the basement's review pool. */
    @Test
    public void theBasementsWordSelectorPicksTheNotebookWordsIntoTheReviewPool() throws Exception {
        ActivityMainU1 main = AppStart.loginToMain();
        NoteBook notebook = NoteBookHolder.getNoteBook();
        notebook.Add("ほん|本", "书");
        notebook.Add("ねこ|猫", "猫");
        // jBookSave runs before the basement opens, so the picker can see both added entries.
        notebook.jBookSave();

        ActivityBasement basement = ActivityBasementTest.openBasement(main);
        AppStart.tap(basement.findViewById(R.id.select_word));
        // Robolectric does not route results between activities by itself, so the basement's
        // request is kept here with peek for receiveResult below.
        Intent request = shadowOf(basement).peekNextStartedActivity();
        ActivityPickWords screen = AppStart.next(basement, ActivityPickWords.class);

        // 生词本收录 - 全部选择: the book's words that are in the notebook
        choose(screen, 3, 0);
        // choose(screen, 3, 0) above takes left entry 3 and right entry 0, which leaves the two
        // notebook words.
        ListView list = screen.findViewById(R.id.contentListView);
        assertEquals(2, list.getAdapter().getCount());
        AppStart.assertShown(list);
        AppStart.assertShown(list.getChildAt(0));

        // The action button finishes the picker and stores the picks in
        // PracticeHolder.session.pickedWords.
        AppStart.tap(screen.findViewById(R.id.pickWordsActionButton));
        idle();
        assertTrue(screen.isFinishing());
        List<String> picked = Arrays.asList("ほん|本", "ねこ|猫");
        assertTrue(PracticeHolder.session.pickedWords.containsAll(picked));
        // The picker's result code and intent are delivered as the reply to the saved request;
        // after that the session's sceneNames hold exactly the two words and the count reads 2.
        shadowOf(basement).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        assertEquals(2, PracticeHolder.session.sceneNames.size());
        assertTrue(PracticeHolder.session.sceneNames.containsAll(picked));
        assertEquals("2", ((TextView) basement.findViewById(R.id.logged_word_number)).getText().toString());
    }
}
