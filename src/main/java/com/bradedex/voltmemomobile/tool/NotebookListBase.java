/*
 * Keeps three lists of book entries. scannedEntries comes from the subclass's scan or catalogue
 * load, entries is the filtered and sorted copy, and displayedEntries is what the index-based
 * getters read. refresh() must run after a scan for the getters to see the new books; until then
 * they index the previous displayed list.
 */
package com.bradedex.voltmemomobile.tool;

import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The book list: scanFiles fills scannedEntries, refresh shows them sorted by path, without the
 * vocabulary notebook (collect.cbk), which is no word book. An entry's path is its file's base
 * name in the notebook directory.
 */
public abstract class NotebookListBase {
    static final String CATALOGUE_NAME = "notebooks.ccbk";

    protected boolean cbkMode;
    protected ArrayList<NotebookEntry> entries = new ArrayList<NotebookEntry>();
    protected ArrayList<NotebookEntry> scannedEntries = new ArrayList<NotebookEntry>();
    protected ArrayList<NotebookEntry> displayedEntries = new ArrayList<NotebookEntry>();

    public void clearAll() {
        entries.clear();
        scannedEntries.clear();
        displayedEntries.clear();
    }

    public int getCount() {
        return displayedEntries.size();
    }

    public String getName(int index) {
        return displayedEntries.get(index).getName();
    }

    public String getTag(int index) {
        return displayedEntries.get(index).getTag();
    }

    public boolean isHidden(int index) {
        // An entry whose tag is empty, as is the case for every entry built by CbkParser, counts
        // as hidden.
        return displayedEntries.get(index).getTag().length() == 0;
    }

    public String getPath(int index) {
        return displayedEntries.get(index).getPath();
    }

    protected void prepareScan() {
        scannedEntries.clear();
    }

    protected String getSteadyPath(String fullName) {
        return DialogUtils.getBaseName(fullName);
    }

    protected String getCcbkPath() {
        // The catalogue name is appended to the directory with no separator added.
        return AppUtils.getNotebookDir() + CATALOGUE_NAME;
    }

    protected boolean finishLoading(String ccbkPath) {
        // The default ignores the path and reports success; subclasses can override it.
        return true;
    }

    protected abstract boolean loadCatalog();

    public void refresh() {
        entries.clear();
        // The vocabulary notebook is matched by base name, the same form scanned paths take
        // through getSteadyPath.
        String collect = DialogUtils.getBaseName(AppUtils.getCollectFilePath());
        for (NotebookEntry entry : scannedEntries) {
            if (!entry.getPath().equals(collect)) {
                entries.add(entry);
            }
        }
        Collections.sort(entries, new Comparator<NotebookEntry>() {
            @Override
            public int compare(NotebookEntry a, NotebookEntry b) {
                // Plain String order, so it is case-sensitive and compares UTF-16 code units:
                // "Zoo" sorts before "apple".
                return a.getPath().compareTo(b.getPath());
            }
        });
        displayedEntries.clear();
        displayedEntries.addAll(entries);
    }
}
