/*
 * Drives the basement (review) screen under Robolectric, opened from the home list's base camp
 * circle. Most tests first call basementWithLearnedWords, which learns lesson 2 through the
 * engine's NoteBook and Recite, then rewrites the saved book's times so the words fall due. The
 * tests read the review pool from PracticeHolder.session and tap each launch button, checking the
 * started intent's extras. They also change the learn, challenge and review-range settings through
 * MaterialDialog lists, checking what AppPreferences stores and what the next launch carries.
 * JUnit runs the @After method after every test, passed or failed, so each test ends with
 * AppStart.finishAll.
 */
package com.bradedex.xz_cidao.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.PackCore.Recite;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.adapter.MainListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import analytics.NoteBookHolder;
import analytics.PracticeHolder;

@RunWith(RobolectricTestRunner.class)
public class ActivityBasementTest {

    @After
    public void finishAll() {
        AppStart.finishAll();
    }

    /** The home list's base camp circle opens the basement. */
    static ActivityBasement openBasement(ActivityMainU1 main) {
        // The circle is found by its tag, not an id, so this lookup depends on the adapter still
        // tagging it with BASE_CAMP_ID.
        RecyclerView home = main.findViewById(R.id.main_list_view);
        AppStart.tap(home.findViewWithTag(MainListAdapter.BASE_CAMP_ID));
        // AppStart.next hands back the ActivityBasement that the tap started, so callers work on
        // the live screen.
        return AppStart.next(main, ActivityBasement.class);
    }

    @Test
    public void anEmptyReviewPoolStartsNothing() throws Exception {
        ActivityBasement basement = openBasement(AppStart.loginToMain());
        // A fresh login has learned nothing, so the pool that PracticeHolder.session holds starts
        // at zero names.
        assertEquals(0, PracticeHolder.session.sceneNames.size());

        AppStart.tap(basement.findViewById(R.id.study_button));
        AppStart.tap(basement.findViewById(R.id.listen_write_button));
        // getNextStartedActivity returns the earliest unread started intent, so this single null
        // check covers both taps: if either button had launched anything, it would show up here.
        assertNull(shadowOf(basement).getNextStartedActivity());
    }

    /** Learns lesson 2 through the engine, then lets a day pass so its words fall due for review. */
    private static ActivityBasement basementWithLearnedWords() throws Exception {
        ActivityMainU1 main = AppStart.loginToMain();
        NoteBook book = PracticeHolder.getNoteBook();
        book.RestartShowEnd();
        book.SelectString(10, "C", false);
        book.ScheduleAct(new int[]{2}, 0);
        // Indexes every shown item: with ShowSize 15 this is {0, 1, …, 14}, so the recite covers
        // the whole selection.
        int[] words = new int[book.ShowSize()];
        for (int i = 0; i < words.length; i++) {
            words[i] = i;
        }
        Recite recite = new Recite();
        recite.Initial();
        recite.Set(book.GetPnb(), words, 1, 10, "", new int[]{2});
        // Answers each remaining item as right until the recite reports no data left, so every
        // word ends as learned rather than failed.
        while (recite.GetDataSize() > 0) {
            recite.ChooseRight();
        }
        // The answers are applied to the book before it is aged, so aDayPasses finds nonzero times
        // to move back.
        recite.ApplyChange();
        aDayPasses(book);
        return openBasement(main);
    }

    /** Moves the book's times (appear, wrong, right) back 25 hours in its saved file, and reopens it. */
    private static void aDayPasses(NoteBook book) throws IOException {
        // Saves first, so the file on disk holds the times the recite just set; the edit below
        // works on the file, not on memory.
        book.jBookSave();
        Path file = Paths.get(AppUtils.getCurrentBookPath());
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            // The -1 limit keeps trailing empty fields, so the later join rebuilds a line with the
            // same column count.
            String[] f = line.split("\t", -1);
            // Comment lines starting with # and lines too short to have a column 9 are written
            // back untouched.
            if (!line.startsWith("#") && f.length > 9) {
                for (int col = 7; col <= 9; col++) {
                    // Empty or non-positive times are left alone, so unset times stay unset and
                    // aren't pushed negative.
                    if (!f[col].isEmpty() && Integer.parseInt(f[col]) > 0) {
                        // Moves a time back 25 × 60 × 60 = 90000: a value of 100000 becomes 10000,
                        // more than a day earlier, so the word counts as due.
                        f[col] = String.valueOf(Integer.parseInt(f[col]) - 25 * 60 * 60);
                    }
                }
                line = String.join("\t", f);
            }
            lines.add(line);
        }
        Files.write(file, lines);
        // BinaryRead reloads the edited file into the same NoteBook object the app holds, and the
        // assertion fails the test if the reload fails.
        assertTrue(book.BinaryRead(file.toString()));
    }

    private static ListView listOf(MaterialDialog dialog) {
        // The dialog's item list is searched for in its decor view, since the list isn't reachable
        // by a known id.
        return ActivityCollectBookTest.findList(dialog.getWindow().getDecorView());
    }

    private static Intent clickAndGetStarted(ActivityBasement basement, int button) {
        AppStart.tap(basement.findViewById(button));
        // Gives null when the tap started nothing, which the empty-pool tests rely on.
        return shadowOf(basement).getNextStartedActivity();
    }

    @Test
    public void theReviewPoolHoldsLearnedWordsAndEachButtonOpensItsScreen() throws Exception {
        ActivityBasement basement = basementWithLearnedWords();
        int pool = PracticeHolder.session.sceneNames.size();
        // The pool must hold at least one learned word but no more than 15.
        assertTrue(pool > 0 && pool <= 15);
        // The count label must agree with the pool's size, shown as plain digits.
        assertEquals(String.valueOf(pool), ((TextView) basement.findViewById(R.id.logged_word_number)).getText().toString());

        Intent study = clickAndGetStarted(basement, R.id.study_button);
        assertEquals(ActivityRecite.class.getName(), study.getComponent().getClassName());
        // The default passed is true, so a missing extra fails the check instead of passing as
        // false.
        assertFalse(study.getBooleanExtra("com.bradedex.xz_cidao.VAL_UPDATE_REVIEW_LOGIC", true));
        // Studying loads the pool into the practice notebook: its shown size equals the pool's
        // size.
        assertEquals(pool, PracticeHolder.getNoteBook().ShowSize());

        Intent challenge = clickAndGetStarted(basement, R.id.challenge_virtual_button);
        assertEquals(ActivityComplexChallenge.class.getName(), challenge.getComponent().getClassName());
        // the default type is the composite one: learn first, then test
        assertEquals(Arrays.asList(0, 2), challenge.getIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST"));

        assertEquals(ActivityPlayWords.class.getName(),
                clickAndGetStarted(basement, R.id.listen_write_button).getComponent().getClassName());

        // review studies by default, and reports the launch as a review
        Intent review = clickAndGetStarted(basement, R.id.review_button);
        assertEquals(ActivityRecite.class.getName(), review.getComponent().getClassName());
        // The default passed is false here, so the review flag must really be set on the intent.
        assertTrue(review.getBooleanExtra("com.bradedex.xz_cidao.VAL_UPDATE_REVIEW_LOGIC", false));
    }

    @Test
    public void theSettingsAreSavedAndUsedByTheNextLaunch() throws Exception {
        ActivityBasement basement = basementWithLearnedWords();

        AppStart.tap(basement.findViewById(R.id.study_setting));
        AccountScreens.idle();
        MaterialDialog learn = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView levels = listOf(learn);
        // Picks position 1 of the learn dialog; after confirming, it is stored as 2 and carried on
        // the next study intent as VAL_RECITE_REPEAT_TIMES 2.
        levels.performItemClick(levels.getChildAt(1), 1, 1);
        AppStart.tap(learn.getActionButton(DialogAction.POSITIVE));
        assertEquals(2, AppPreferences.getBasementLearnStatList());
        assertEquals(2, clickAndGetStarted(basement, R.id.study_button)
                .getIntExtra("com.bradedex.xz_cidao.VAL_RECITE_REPEAT_TIMES", 0));

        // the composite type can't be mixed with others: only it is kept
        AppStart.tap(basement.findViewById(R.id.challenge_setting));
        AccountScreens.idle();
        MaterialDialog types = (MaterialDialog) ShadowDialog.getLatestDialog();
        ListView list = listOf(types);
        // Picking position 2 with the default composite type still selected saves the list [8].
        list.performItemClick(list.getChildAt(2), 2, 2);
        AppStart.tap(types.getActionButton(DialogAction.POSITIVE));
        assertEquals(Arrays.asList(8), AppPreferences.getBasementChallengeStatList());

        AppStart.tap(basement.findViewById(R.id.challenge_setting));
        AccountScreens.idle();
        types = (MaterialDialog) ShadowDialog.getLatestDialog();
        list = listOf(types);
        // Taps position 8 and then position 0; after confirming, the saved list is [0].
        list.performItemClick(list.getChildAt(8), 8, 8);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppStart.tap(types.getActionButton(DialogAction.POSITIVE));
        assertEquals(Arrays.asList(0), AppPreferences.getBasementChallengeStatList());
        // Stored and launched values differ: a saved [0] reaches ActivityComplexChallenge as
        // VAL_METHOD_LIST [3].
        assertEquals(Arrays.asList(3), clickAndGetStarted(basement, R.id.challenge_virtual_button)
                .getIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST"));
    }

    @Test
    public void linkingTheNotebookLimitsTheReviewPoolToItsWords() throws Exception {
        ActivityBasement basement = basementWithLearnedWords();
        String word = PracticeHolder.session.sceneNames.get(0);
        // Adds the pool's first word to the user's notebook, which NoteBookHolder keeps apart from
        // the practice book, and saves it so the range change can read it.
        NoteBookHolder.getNoteBook().Add(word, "");
        NoteBookHolder.getNoteBook().jBookSave();

        chooseRange(basement, DialogAction.POSITIVE);
        assertTrue(AppPreferences.isBasementReviewBaseCollect());
        // With the notebook linked, the pool narrows to exactly that one word, and the label reads
        // 1.
        assertEquals(Arrays.asList(word), PracticeHolder.session.sceneNames);
        assertEquals("1", ((TextView) basement.findViewById(R.id.logged_word_number)).getText().toString());

        chooseRange(basement, DialogAction.NEGATIVE);
        assertFalse(AppPreferences.isBasementReviewBaseCollect());
        // Unlinking restores the full pool of learned words, more than one.
        assertTrue(PracticeHolder.session.sceneNames.size() > 1);
    }

    /** A review tapped while the linked notebook leaves the pool empty starts nothing, and the study after it is no review. */
    @Test
    public void aReviewThatStartsNothingLeavesTheNextStudyAPlainOne() throws Exception {
        ActivityBasement basement = basementWithLearnedWords();
        chooseRange(basement, DialogAction.POSITIVE);
        // The notebook is left empty here, so linking it leaves no word in the pool.
        assertEquals(0, PracticeHolder.session.sceneNames.size());
        assertNull(clickAndGetStarted(basement, R.id.review_button));

        chooseRange(basement, DialogAction.NEGATIVE);
        // A study after the review that started nothing must come out as a plain study: the review
        // flag is not left set.
        Intent study = clickAndGetStarted(basement, R.id.study_button);
        assertEquals(ActivityRecite.class.getName(), study.getComponent().getClassName());
        assertFalse(study.getBooleanExtra("com.bradedex.xz_cidao.VAL_UPDATE_REVIEW_LOGIC", true));
    }

    private static void chooseRange(ActivityBasement basement, DialogAction which) {
        // Opens the review-range menu, and its item 1 opens a second dialog; each idle lets a
        // dialog show before it is read, and which decides whether the notebook is linked
        // (POSITIVE) or not (NEGATIVE).
        AppStart.tap(basement.findViewById(R.id.review_setting));
        AccountScreens.idle();
        ListView menu = listOf((MaterialDialog) ShadowDialog.getLatestDialog());
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        AccountScreens.idle();
        AppStart.tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(which));
    }
}
