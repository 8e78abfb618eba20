/*
 * Checks the book picker. changeBook goes from the main screen's drawer into ActivityChooseBook,
 * and choose taps the named book's cell and the choose button, then returns the main screen that
 * starts. collectNames walks the picker's view tree first, so the list can be counted before a
 * pick. The second test builds a CbkNotebookList straight from WordBooks' installed data to check
 * the count, the category filter and the parsed name, without any screen.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.bradedex.voltmemomobile.tool.CbkNotebookList;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;

import analytics.PracticeHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityChooseBookTest {

    /**
     * A depth-first walk: a TextView with the notebook-name id is recorded and not searched
     * further, and any other ViewGroup has its children visited in order. Names therefore come out
     * in layout order, and views of other kinds add nothing.
     */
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

    @After
    public void tearDown() {
        AppStart.finishAll();
    }

    /** Changes the book from the main screen's drawer; returns the main screen that the chosen book starts. */
    static ActivityMainU1 changeBook(ActivityMainU1 main, String name) {
        AppStart.openDrawer(main);
        AppStart.tap(main.findViewById(R.id.changeBookGroup));
        AccountScreens.idle();
        return choose(AppStart.next(main, ActivityChooseBook.class), name);
    }

    /** Picks a book in the book list; returns the main screen that it starts. */
    static ActivityMainU1 choose(ActivityChooseBook books, String name) {
        List<String> names = new ArrayList<>();
        collectNames(books.findViewById(R.id.notebookCollectionView), names);
        // The picker must list exactly three books, the same count the CbkNotebookList test finds.
        assertEquals(3, names.size());
        // The cell is located by its book name, and the tap goes to its darkerView, which selects
        // that book before the choose button is pressed.
        AppStart.tap(WordBooks.findBookCell(books.findViewById(R.id.notebookCollectionView), name).findViewById(R.id.darkerView));
        AppStart.tap(books.findViewById(R.id.chooseButton));
        AccountScreens.idle();
        // Choosing finishes the picker, so the new main screen replaces it.
        assertTrue(books.isFinishing());
        return AppStart.next(books, ActivityMainU1.class);
    }

    @Test
    public void changingTheBookFromTheDrawerOpensItOnTheNewMainScreen() throws Exception {
        ActivityMainU1 main = AppStart.loginToMain();
        main = changeBook(main, "日语五十音");
        assertEquals("日语五十音", AppPreferences.getLastNotebookName());
        assertEquals("日语五十音", PracticeHolder.getNoteBook().GetBookName());
        // The practice session is filled from the new book, so it isn't empty after the switch.
        assertTrue(PracticeHolder.session.getCount() > 0);
    }

    @Test
    public void theBookListLeavesTheVocabularyNotebookOutAndFiltersByCategory() {
        WordBooks.installData();
        CbkNotebookList list = new CbkNotebookList();
        // clearAll, scanFiles and refresh run in this order, so the list is rebuilt from the
        // installed files before it is counted.
        list.clearAll();
        list.scanFiles();
        list.refresh();
        assertEquals(3, list.getCount());
        assertEquals("N2考试基础词汇", list.getPath(0));
        list.applyFilter("Book");
        // Filtering by the "Book" category keeps all three entries.
        assertEquals(3, list.getCount());
        assertTrue(list.isDictReady(0, 1));
        assertEquals("N2考试基础词汇", ActivityChooseBook.parseBookName(list.getName(0), list.getPath(0)));
    }
}
