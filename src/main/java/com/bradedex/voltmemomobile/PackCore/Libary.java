package com.bradedex.voltmemomobile.PackCore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The sentence library: for a word ("reading|spelling", or either part) its first example
 * sentence and the translation, as "sentence\ntranslation". The file has the lines of the
 * sentence dictionary that MixRecite reads.
 */
public class Libary {
    /** The directory of the library opened last; the other libraries lie beside it. */
    static String libDir = "";

    private final Map<String, String> explains = new HashMap<>();

    public void Initial() {
        explains.clear();
    }

    public void Dispose() {
        explains.clear();
    }

    public boolean OpenDict(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return false;
        }
        libDir = file.getParent();
        for (String[] f : NoteBook.readTable(path)) {
            if (f.length >= 3 && !explains.containsKey(f[0])) {
                explains.put(f[0], f[1].replace("[", "").replace("]", "") + "\n" + f[2]);
            }
        }
        return true;
    }

    public String GetExplainBasic(String word) {
        for (String key : new String[]{word, NoteBook.spelling(word), NoteBook.reading(word)}) {
            String explain = explains.get(key);
            if (explain != null) {
                return explain;
            }
        }
        return "";
    }
}
