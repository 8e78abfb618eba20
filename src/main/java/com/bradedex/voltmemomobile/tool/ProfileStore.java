package com.bradedex.voltmemomobile.tool;

import java.util.LinkedHashMap;
import java.util.Map;

/** The words the user tapped in the word lists, with how often each was tapped. */
public class ProfileStore {

    private final Map<String, Integer> tappedWords = new LinkedHashMap<>();

    public void selectWord(String word) {
        Integer count = tappedWords.get(word);
        tappedWords.put(word, count == null ? 1 : count + 1);
    }
}
