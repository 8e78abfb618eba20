package com.bradedex.voltmemomobile.PackCore;

import java.util.HashMap;
import java.util.Map;

/**
 * Pitch accents of a book's words, from the ".mt" file beside its .cbk: lines "word\ttones" with
 * the accent numbers separated by commas.
 */
public class ToneLib {
    private final Map<String, String> tones = new HashMap<>();

    public void Initial() {
        tones.clear();
    }

    public void Dispose() {
        tones.clear();
    }

    public boolean openToneLib(NoteBook book) {
        tones.clear();
        for (String[] f : NoteBook.readTable(book.path() + ".mt")) {
            if (f.length >= 2) {
                tones.put(f[0], f[1]);
            }
        }
        return !tones.isEmpty();
    }

    public String ReadTone(String word) {
        String tone = tones.get(word);
        if (tone == null) {
            tone = tones.get(NoteBook.spelling(word));
        }
        return tone == null ? "" : tone;
    }
}
