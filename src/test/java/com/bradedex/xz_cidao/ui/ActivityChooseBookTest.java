package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.bradedex.voltmemomobile.tool.CbkNotebookList;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;

import analytics.PracticeHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityChooseBookTest {

    private static void collectNames(View v, List<String> out) {
        if (v instanceof TextView && v.getId() == R.id.notebookNameTextView) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectNames(g.getChildAt(i), out);
            }
        }
    }

    @Test
    public void listsTheShippedBooksAndGoesToTheMainScreenWithTheChosenOne() {
        WordBooks.installData();
        Intent intent = new Intent().putExtra("com.bradedex.xz_cidao.VAL_CHOOSE_BOOK_STAT", 2);
        ActivityController<ActivityChooseBook> c = Robolectric.buildActivity(ActivityChooseBook.class, intent).setup();
        ActivityChooseBook screen = c.get();

        List<String> names = new ArrayList<>();
        collectNames(screen.findViewById(R.id.notebookCollectionView), names);
        assertEquals(3, names.size());
        assertTrue(names.contains("新版标准日本语初级上"));

        int pick = names.indexOf("日语五十音");
        View grid = screen.findViewById(R.id.notebookCollectionView);
        ((View) grid.findViewWithTag("n" + pick + "-checkMakeImageView").getParent()).findViewById(R.id.darkerView).performClick();
        screen.findViewById(R.id.chooseButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityMainU1.class.getName(), next.getComponent().getClassName());
        assertEquals("日语五十音", AppPreferences.getLastNotebookName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void opensTheChosenBookForPractice() {
        ActivityChooseBook screen = WordBooks.open(WordBooks.BOOK);
        assertEquals(WordBooks.BOOK, PracticeHolder.getNoteBook().GetBookName());
        assertTrue(PracticeHolder.session.getCount() > 0);
        assertEquals(WordBooks.BOOK, AppPreferences.getLastNotebookName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theBookListLeavesTheVocabularyNotebookOutAndFiltersByCategory() {
        WordBooks.installData();
        CbkNotebookList list = new CbkNotebookList();
        list.clearAll();
        list.scanFiles();
        list.refresh();
        assertEquals(3, list.getCount());
        assertEquals("N2考试基础词汇", list.getPath2(0));
        list.applyFilter("Book");
        assertEquals(3, list.getCount());
        assertTrue(list.isDictReady(0, 1));
        assertEquals("N2考试基础词汇", ActivityChooseBook.parseBookName(list.getName(0), list.getPath2(0)));
    }
}
