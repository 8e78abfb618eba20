package com.bradedex.voltmemomobile.PackCore;

import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.List;

/** A test's temporary folder and the notebooks it opens, disposed before the folder is removed. */
final class BookFolder extends TemporaryFolder {
    private final List<NoteBook> opened = new ArrayList<>();

    NoteBook open() {
        NoteBook nb = new NoteBook();
        nb.Initial();
        opened.add(nb);
        return nb;
    }

    @Override
    protected void after() {
        for (NoteBook nb : opened) {
            nb.Dispose();
        }
        super.after();
    }
}
