/*
 * Robolectric tests of MixRecite, a mixed quiz over a notebook. Each test opens a shipped book
 * with its explanation library and filters its show list, then builds a MixRecite whose
 * PrepareData loads the kanji, sentence and combine libraries. The quiz loop runs in order.
 * ArrangeData or ArrangeDataWithMethodsV2 picks words and question types. GenerageQuestionType
 * advances to the next question and returns false when none is left. PrepareQuestion fills the
 * choices, and MoveToNextQuestion takes the answer as right or wrong.
 */
package com.bradedex.voltmemomobile.PackCore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MixReciteTest {
    @Rule
    public BookFolder tmp = new BookFolder();

    private NoteBook nb;
    private String lib;

    @Before
    public void openBook() throws Exception {
        String books = tmp.newFolder("notebooks").getPath() + "/";
        lib = tmp.newFolder("data").getPath() + "/";
        DialogUtils.extractRawResource(R.raw.all_nbk, books);
        DialogUtils.extractRawResource(R.raw.encode_notebook_lib, lib);
        DialogUtils.extractRawResource(R.raw.sentence_lib, lib);
        DialogUtils.extractRawResource(R.raw.sentence_combine_lib, lib);
        DialogUtils.extractRawResource(R.raw.kanji_voc_lib, lib);
        nb = tmp.open();
        assertTrue(nb.EncodeBookOpen(books + "新版标准日本语初级上.cbk", lib + "brcj1-v7.63-376.ifo"));
        // The show list is reset and filtered before any test takes indexes from it; ShowSize and
        // ReadWord below refer to this filtered list.
        nb.RestartShowEnd();
        nb.SelectString(10, "C", false);
    }

    private MixRecite prepared() {
        MixRecite mr = new MixRecite();
        mr.Initial();
        assertTrue(mr.PrepareData(lib + "kanji_voc_lib.ifo", lib + "sentence_lib.ifo", lib + "sentence_combine.ifo"));
        return mr;
    }

    /**
     * Builds the indexes 0..n-1, so every word of the show list takes part.
     */
    private static int[] all(int n) {
        int[] idx = new int[n];
        for (int i = 0; i < n; i++) {
            idx[i] = i;
        }
        return idx;
    }

    @Test
    public void arrangesQuestionsOfEveryTypeTheDataAllows() {
        MixRecite mr = prepared();
        mr.SetRemoveWrong(true);
        int[] words = all(nb.ShowSize());
        // The last array asks for all nine question types, 0 to 8. With remove-wrong on and every
        // answer right, each item is asked once.
        assertTrue(mr.ArrangeDataWithMethodsV2(nb.GetPnb(), words, words, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8}));

        TreeSet<Integer> types = new TreeSet<>();
        int total = mr.DataSize();
        // Runs until GenerageQuestionType reports nothing left; each pass prepares the question,
        // checks the right answer for its type and moves on.
        while (mr.GenerageQuestionType()) {
            int type = mr.CurrentQuestionType();
            types.add(type);
            assertTrue(mr.PrepareQuestion());
            String word = nb.ReadWord(mr.GetRightNoteBookIdx());
            switch (type) {
                case 0:
                    assertTrue(mr.CheckChoiceMatch(NoteBook.reading(word)));
                    assertTrue(mr.GetSpellChoices().length <= 8);
                    // The ordered choices that form the answer must all be among the spelling
                    // choices offered, of which there are at most eight.
                    assertTrue(Arrays.asList(mr.GetSpellChoices()).containsAll(Arrays.asList(mr.GetOrderedChoices())));
                    break;
                case 1:
                    assertTrue(mr.GetQuestionSentence().contains("["));
                    // For a sentence question, the choice at the right index is the notebook index
                    // of the word asked.
                    assertEquals(mr.GetRightNoteBookIdx(), mr.GetSentenceChoices()[mr.GetRightIdx()]);
                    break;
                case 2:
                    StringBuilder sb = new StringBuilder();
                    for (String p : mr.GetOrderedCombineChoices()) {
                        sb.append(p);
                    }
                    assertTrue(mr.CheckCombineChoiceMatch(sb.toString()));
                    break;
                case 4:
                    assertTrue(mr.CheckChoiceMatchR(ToolKit.kanatoromaji(NoteBook.reading(word))));
                    break;
                case 7:
                    assertEquals(mr.GetRightNoteBookIdxKC(), mr.GetKanjiChoicesKC()[mr.GetRightIdxKC()]);
                    break;
                case 8:
                    assertTrue(mr.CheckChoiceMatchKS(NoteBook.reading(word)));
                    assertFalse(mr.CheckChoiceMatchKS(NoteBook.spelling(word)));
                    break;
                default:
                    break;
            }
            mr.MoveToNextQuestion(true);
            // Every answer here is given as right, and each one takes one item off DataSize.
            assertEquals(--total, mr.DataSize());
        }
        // Fails unless the arranged data produced at least one question of each of the nine types.
        assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8)), types);
        // Answering updated the notebook itself: the first word now reads a nonzero ReadAnyTimeT.
        assertTrue(nb.ReadAnyTimeT(0) > 0);
    }

    @Test
    public void aWrongAnswerComesBackUnlessRemoveWrongIsOn() {
        MixRecite mr = prepared();
        mr.SetRemoveWrong(false);
        // One word, index 0, with question type 0. With remove-wrong off, a wrong answer leaves it
        // in the data.
        assertTrue(mr.ArrangeData(nb.GetPnb(), new int[]{0}, 1, 0));
        assertTrue(mr.GenerageQuestionType());
        assertEquals(0, mr.CurrentQuestionType());
        mr.MoveToNextQuestion(false);
        assertEquals(1, mr.DataSize());
        // After AllTmpToRockAndUpdateModifiedTime, ReadRock(0) is expected to read 1 for the
        // missed word.
        nb.AllTmpToRockAndUpdateModifiedTime();
        assertEquals(1, nb.ReadRock(0));

        // Remove-wrong is switched on mid-quiz, so the same word comes up again and a wrong answer
        // now removes it, leaving nothing to ask.
        mr.SetRemoveWrong(true);
        assertTrue(mr.GenerageQuestionType());
        mr.MoveToNextQuestion(false);
        assertEquals(0, mr.DataSize());
        assertFalse(mr.GenerageQuestionType());
    }

    @Test
    public void aCombineQuestionNeverTakesASentenceOfMoreThanEightPieces() {
        MixRecite mr = prepared();
        String word = nb.ReadWord(0);
        // The second sentence has ten '/'-separated pieces, more than the eight a combine question
        // may show.
        mr.addSentence(word, "これは本です。", "这是书。", "これは/本/です。");
        mr.addSentence(word, "あいうえおかきくけこ", "十个假名", "あ/い/う/え/お/か/き/く/け/こ");
        // Repeated thirty times with Clear() in between, so whichever sentence an arrangement
        // picks, the combine choices must stay at eight or fewer.
        for (int i = 0; i < 30; i++) {
            mr.Clear();
            assertTrue(mr.ArrangeData(nb.GetPnb(), new int[]{0}, 1, 2));
            assertTrue(mr.GenerageQuestionType());
            assertEquals(2, mr.CurrentQuestionType());
            assertTrue(mr.PrepareQuestion());
            assertTrue(mr.GetCombineChoices().length <= 8);
        }
    }

    @Test
    public void aTypeTheWordCannotTakeFallsBackToSpelling() {
        MixRecite mr = prepared();
        // "あなた" has no kanji, so the kanji writing type falls back to spelling.
        assertTrue(mr.ArrangeData(nb.GetPnb(), new int[]{1}, 1, 8));
        assertTrue(mr.GenerageQuestionType());
        // Type 8 was asked for, but the question comes back as type 0.
        assertEquals(0, mr.CurrentQuestionType());
        assertEquals("あなた", mr.GetSpellAnswer());
    }
}
