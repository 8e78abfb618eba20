package com.bradedex.xz_cidao.module.handwriting;

/**
 * Judges a recogniser result list against the expected character.
 */
public class ResultMatcher {
    /**
     * True when the expected character is among the first topCount values.
     */
    public static boolean matches(String[] values, String[] scores, String expected, int topCount) {
        for (int i = 0; i < values.length && i < topCount; i++) {
            if (values[i].equals(expected)) {
                return true;
            }
        }
        return false;
    }
}
