package com.bradedex.xz_cidao.module.handwriting;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * The words of a follow/listen writing step, read from its config's "words" array of
 * {"text": ...} objects.
 */
public class HandwritingWordList {

    public static class WordItem {
        public String text;

        public WordItem(String text) {
            this.text = text;
        }
    }

    private final List<WordItem> words = new ArrayList<>();

    public HandwritingWordList(JSONArray array) {
        for (int i = 0; i < array.length(); i++) {
            words.add(new WordItem(array.optJSONObject(i).optString("text")));
        }
    }

    public List<WordItem> getWords() {
        return words;
    }

    public int getCount() {
        return words.size();
    }
}
