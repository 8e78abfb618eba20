package com.bradedex.voltmemomobile.PackCore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The expression library: a sentence's text with ruby, as lines "sentence\tmarked text" in
 * encode_sentence_note_lib.ifo beside the library Libary opened last. The marked text writes each
 * word with a reading as {spelling|reading}.
 */
public class ExpEncodeLibary {
    static final String FILE_NAME = "encode_sentence_note_lib.ifo";

    private final Map<String, String> expressions = new HashMap<>();

    public void Initial() {
        expressions.clear();
        File file = new File(Libary.libDir, FILE_NAME);
        for (String[] f : NoteBook.readTable(file.getPath())) {
            if (f.length >= 2) {
                expressions.put(f[0], f[1]);
            }
        }
    }

    public void Dispose() {
        expressions.clear();
    }

    public String GetExplainBasic(String expression) {
        String marked = expressions.get(expression);
        return marked == null ? "" : marked;
    }
}
