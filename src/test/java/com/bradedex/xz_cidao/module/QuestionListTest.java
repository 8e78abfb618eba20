/*
 * Builds a QuestionList from a JSON array holding one choice question and reads its type, its
 * choices, the set of correct choice indexes and the answer text.
 */
package com.bradedex.xz_cidao.module;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class QuestionListTest {

    @Test
    public void readsAQuestionOfAnExamPage() throws Exception {
        QuestionList list = new QuestionList(new JSONArray("[{\"question_type\":\"choice\",\"content\":{"
                + "\"question\":\"猫\",\"choices\":[\"ねこ\",\"いぬ\"],\"answer_array\":[0],\"answer\":\"ねこ\"}}]"));

        assertEquals("choice", list.getQuestionType(0));
        // Index 1 is past the end of the one-element array, and the type getter returns the empty
        // string instead of throwing.
        assertEquals("", list.getQuestionType(1));
        assertEquals(Arrays.asList("ねこ", "いぬ"), list.getChoices(0));
        // answer_array comes back as a set of choice indexes, so order and duplicates do not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList(0)), list.getAnswerSet(0));
        assertEquals("ねこ", list.getAnswer(0));
    }
}
