/*
 * Robolectric tests for the recite screen. Two tests reach it from the main screen: one through
 * the home list's quest and upgrade dialogs, one through a stage's learn menu. The stage test
 * steps through a whole lesson with learnOn until the results dialog replaces the menu dialog. A
 * third test checks FuriganaUtils conversions on their own. The tests read the shared
 * PracticeHolder and NoteBookHolder notebooks and post on the default EventBus, so
 * AppStart.finishAll runs after each one.
 */
package com.bradedex.xz_cidao.ui;

import static com.bradedex.xz_cidao.ui.AccountScreens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import analytics.NoteBookHolder;
import analytics.PracticeHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

@RunWith(RobolectricTestRunner.class)
public class ActivityReciteTest {

    /**
     * Runs after every test, so the screens one test opens are closed by AppStart.finishAll before
     * the next test starts.
     */
    @After
    public void finishAll() {
        AppStart.finishAll();
    }

    /** One tap of learning on: 我知道, the right one of two meanings, or next; then two seconds pass. */
    static void learnOn(ActivityRecite screen) {
        // The groups are checked in this order, and whatever is visible decides the tap. The right
        // meaning is read from explanationTextView and matched against the first choice. For
        // example, if both read "student", firstGroup is tapped; otherwise secondGroup is.
        if (screen.findViewById(R.id.knowGroup).getVisibility() == View.VISIBLE) {
            AppStart.tap(screen.findViewById(R.id.iknowTextView));
        } else if (screen.findViewById(R.id.choiceGroup).getVisibility() == View.VISIBLE) {
            String right = ((TextView) screen.findViewById(R.id.explanationTextView)).getText().toString();
            String firstChoice = ((TextView) screen.findViewById(R.id.firstExplanation)).getText().toString();
            AppStart.tap(screen.findViewById(right.equals(firstChoice) ? R.id.firstGroup : R.id.secondGroup));
        } else {
            AppStart.tap(screen.findViewById(R.id.nextTextView));
        }
        // Moves the main looper's clock forward, so delayed work posted by the tap runs before the
        // next call inspects the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * The home list's learn step of the book's word quest (5210, taken in the add dialog, whose
     * NetworkCheckEvent nothing in the first commit posts) opens the recite screen on lesson 1.
     */
    @Test
    public void theHomeListLearnStepOpensTheLessonsWords() throws Exception {
        ActivityMainU1 main = AppStart.loginToMain();
        // The quest dialog only appears after this event, so the test posts it itself.
        EventBus.getDefault().post(new AppEvents.NetworkCheckEvent());
        idle();
        ListView quests = ActivityCollectBookTest.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Picks the first quest in the dialog's list; the positive button below then takes it.
        quests.performItemClick(quests.getChildAt(0), 0, 0);
        idle();
        AppStart.tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        idle();
        // the stand-in serves 5210 older than the app's file: its card offers 升级 before its steps show
        RecyclerView home = main.findViewById(R.id.main_list_view);
        FragmentSceneListNewTest.tapOnList(main, R.id.actionButton);
        idle();
        // Confirms the dialog opened by the card's action button; the step views are only tappable
        // after this.
        AppStart.tap(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
        idle();
        AppStart.tap(home.findViewWithTag("0-0"));
        idle();
        ActivityRecite screen = AppStart.next(main, ActivityRecite.class);
        // The practice notebook now holds the lesson's seven words. Entries are stored as fields
        // joined by "|", and the first field is the word shown. The pipe is escaped because split
        // takes a regex.
        assertEquals(7, PracticeHolder.getNoteBook().ShowSize());
        assertEquals(PracticeHolder.getNoteBook().ReadWord(0).split("\\|")[0],
                ((TextView) screen.findViewById(R.id.wordTextView)).getText().toString());
    }

    /** The stage's 训练 → 单词轻记 learns the lesson's words. */
    @Test
    public void theStagesLessonWordsAreLearnedOneAddedToTheNotebookAndTheScreenFinishes() throws Exception {
        ActivityStage stage = AppStart.openStage(AppStart.loginToMain(), 0);
        AppStart.tap(stage.findViewById(R.id.stage_learn_btn));
        ListView menu = ActivityCollectBookTest.findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Index 1 in the stage's learn menu is 单词轻记.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        idle();
        ActivityRecite screen = AppStart.next(stage, ActivityRecite.class);

        TextView word = screen.findViewById(R.id.wordTextView);
        String first = word.getText().toString();
        assertTrue(first.length() > 0);
        // each step at phone size: the word with 不认识 and 认识
        AppStart.assertShown(word, screen.findViewById(R.id.idontknowTextView), screen.findViewById(R.id.iknowTextView));
        // Tapping the collect button must grow the notebook by exactly one.
        int before = NoteBookHolder.getNoteBook().Size();
        AppStart.tap(screen.findViewById(R.id.collectFloatButton));
        assertEquals(before + 1, NoteBookHolder.getNoteBook().Size());
        // 认识: its two meanings to choose from
        AppStart.tap(screen.findViewById(R.id.iknowTextView));
        AppStart.assertShown(screen.findViewById(R.id.firstExplanation), screen.findViewById(R.id.secondExplanation));
        // Here the choice group is showing, so learnOn taps the correct meaning.
        learnOn(screen);
        // the next word, 不认识: its reading, meaning and 下一个
        AppStart.tap(screen.findViewById(R.id.idontknowTextView));
        AppStart.assertShown(screen.findViewById(R.id.kanjiTextView), screen.findViewById(R.id.explanationTextView),
                screen.findViewById(R.id.nextTextView));

        Set<String> seen = new HashSet<>();
        seen.add(first);
        boolean sawSentence = false;
        // The loop runs until a new dialog (the results) replaces the menu dialog. The cap of 200
        // stops a screen that never finishes from looping forever.
        Dialog menuDialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == menuDialog; i++) {
            seen.add(word.getText().toString());
            sawSentence |= screen.findViewById(R.id.sentence_furiganaView).getVisibility() == View.VISIBLE;
            learnOn(screen);
        }
        // the results: all learnt, then back
        MaterialDialog done = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(done.isShowing());
        // Tapping the negative button on the results dialog finishes the screen with RESULT_OK.
        AppStart.tap(done.getActionButton(DialogAction.NEGATIVE));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_RECITE_IS_END", false));
        // lesson 1's seven words
        assertEquals(7, seen.size());
        assertTrue(sawSentence);
    }

    @Test
    public void rubyMarkupIsConvertedAndTheWordIsFoundInTheSentence() {
        // Markup pairs each kanji run with its reading as {kanji|reading}.
        String marked = "{私|わたし}は{学生|がくせい}です。";
        assertTrue(FuriganaUtils.isFuriganaMarkup(marked));
        assertEquals("{私;わたし}は{学生;がくせい}です。", FuriganaUtils.toFuriganaText(marked));
        assertEquals("私は学生です。", FuriganaUtils.toPlainText(marked));
        // The word 学生 starts at index 2 of the plain sentence 私は学生です。. When the word is absent,
        // the result is -1.
        assertEquals(2, FuriganaUtils.findBoldRange("がくせい", "学生", "私は[学生]です。", marked)[0]);
        assertEquals(-1, FuriganaUtils.findBoldRange("とり", "鳥", "", marked)[0]);
        // The kana ending that word and reading share (べる) stays outside the braces. A kana-only
        // word comes back unchanged.
        assertEquals("{食;た}べる", FuriganaUtils.buildFurigana(2, "たべる", "食べる"));
        assertEquals("ほん", FuriganaUtils.buildFurigana(2, "ほん", "ほん"));
    }
}
