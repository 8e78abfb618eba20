/*
 * Exercises SimilarityMatcher.findBestMatch with typed answers against a list of accepted
 * alternatives, checking both the pass result and the bestMatch field it leaves behind.
 */
package com.bradedex.xz_cidao.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The answer check of the in-dialog quiz before a video step: one of the "|" alternatives must
 * reach the threshold.
 */
@RunWith(RobolectricTestRunner.class)
public class SimilarityMatcherTest {

    @Test
    public void aTypedAnswerPassesWhenOneAlternativeIsCloseEnough() {
        SimilarityMatcher matcher = new SimilarityMatcher();
        // The bar is escaped because split takes a regular expression, where a bare bar would
        // match the empty string and split between every character.
        String[] answers = "わたしは学生です|学生です".split("\\|");

        assertTrue(matcher.findBestMatch("わたしは学生です。", answers, 0.75));
        assertEquals("わたしは学生です", matcher.bestMatch);
        assertFalse(matcher.findBestMatch("先生", answers, 0.75));
        assertFalse(matcher.findBestMatch("。", answers, 0.75));
    }

    @Test
    public void aFullThresholdAsksForTheSameTextWithoutPunctuation() {
        SimilarityMatcher matcher = new SimilarityMatcher();

        // At threshold 1.0 the comma and space are ignored, yet one missing letter fails.
        assertTrue(matcher.findBestMatch("Hello, world", new String[]{"Helloworld"}, 1.0));
        assertFalse(matcher.findBestMatch("Hello, word", new String[]{"Helloworld"}, 1.0));
    }
}
