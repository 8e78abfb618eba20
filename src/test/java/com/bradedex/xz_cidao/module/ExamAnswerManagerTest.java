/*
 * Loads a two-page paper into the shared ExamAnswerManager before each test. Page 0 holds two
 * single-choice questions whose correct answers are choice 0 and choice 1, and page 1 holds one
 * multi-choice question whose correct answers are choices 0 and 2. The tests record answers
 * through per-page AnswerSheets, then read back the grading or the questions that are still open.
 */
package com.bradedex.xz_cidao.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ExamAnswerManagerTest {
    private static final String PAPER = "{\"question_page\":["
            + "{\"type\":\"single_choice\",\"title\":\"p1\",\"questions\":["
            + "{\"question\":\"あ\",\"choices\":[\"a\",\"i\"],\"correct_answer\":[0]},"
            + "{\"question\":\"い\",\"choices\":[\"a\",\"i\"],\"correct_answer\":[1]}]},"
            + "{\"type\":\"multi_choice\",\"title\":\"p2\",\"questions\":["
            + "{\"question\":\"vowels\",\"choices\":[\"a\",\"k\",\"u\"],\"correct_answer\":[0,2]}]}]}";

    private ExamAnswerManager paper;

    @Before
    public void setUp() {
        paper = ExamAnswerManager.getInstance();
        // A return value of 0 is what a successful load of this paper is expected to give.
        assertEquals(0, paper.load(7002, PAPER, null, null, "", true));
    }

    @Test
    public void gradesOneRightAnswerAPointWithMultiChoiceOrderIgnored() {
        AnswerSheet first = paper.createUserAnswerPage(0);
        // Question 0 is answered with choice 0, which is right, and question 1 with choice 0,
        // which is wrong because its answer is 1.
        first.recordChoice(0, 0, true, "single_choice");
        first.recordChoice(1, 0, true, "single_choice");
        AnswerSheet second = paper.createUserAnswerPage(1);
        // Choices are recorded as 2 and then 0, yet they still have to match the answer set [0,
        // 2].
        second.recordChoice(0, 2, true, "multi_choice");
        second.recordChoice(0, 0, true, "multi_choice");
        assertTrue(paper.isAllAnswered());

        paper.grade();

        // Two of the three questions are right, one on each page, and the wrong answer adds
        // nothing, so the rounded score is 2.
        assertEquals(2, paper.getRoundedScore());
        assertEquals(3, paper.countQuestions());
        assertTrue(paper.isPageFinished(0));
        assertTrue(paper.isPageFinished(1));
    }

    @Test
    public void listsTheQuestionsLeftOpenPerPage() {
        // Only question 1 of page 0 is answered, so question 0 of page 0 and the single question
        // of page 1 are left open.
        paper.createUserAnswerPage(0).recordChoice(1, 1, true, "single_choice");

        assertFalse(paper.isAllAnswered());
        assertEquals(Collections.singletonList(0), paper.getPageIdsBySection().get(0));
        assertEquals(Arrays.asList(0), paper.getPageIdsBySection().get(1));
    }
}
