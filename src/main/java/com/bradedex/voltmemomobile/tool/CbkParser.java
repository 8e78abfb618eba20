package com.bradedex.voltmemomobile.tool;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads the book catalogue: one UTF-8 line per book with the tab-separated fields path, name
 * ("name|description"), categories, title, notes, file list, page bounds, dict bases, base path
 * and section defs (missing trailing fields are empty).
 */
public class CbkParser {
    private final String path;

    public CbkParser(String path) {
        this.path = path;
    }

    public ArrayList<NotebookEntry> parse() throws IOException {
        ArrayList<NotebookEntry> list = new ArrayList<NotebookEntry>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = java.util.Arrays.copyOf(line.split("\t", -1), 10);
                for (int i = 0; i < f.length; i++) {
                    if (f[i] == null) {
                        f[i] = "";
                    }
                }
                if (f[0].isEmpty()) {
                    continue;
                }
                NotebookEntry entry = new NotebookEntry(f[1], f[0], "", f[2]);
                entry.setTitle(f[3]);
                entry.setNotes(f[4]);
                entry.setFileList(f[5]);
                entry.setPageBounds(f[6]);
                entry.setDictBases(f[7]);
                entry.setBasePath(f[8]);
                entry.setSectionDefs(f[9]);
                list.add(entry);
            }
        }
        return list;
    }
}
