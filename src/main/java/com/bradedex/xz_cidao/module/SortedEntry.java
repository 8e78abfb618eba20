/*
 * Holds one sortable list row: text fields, several counters, and optional tag or extra fields
 * filled by whichever constructor is used. Ordering and equality both depend only on sortOrder, so
 * an instance can also serve as the Comparator for a list of entries.
 */
package com.bradedex.xz_cidao.module;

import java.util.Comparator;

public class SortedEntry implements Comparator<SortedEntry>{
    public int status;
    public int count;
    public int total;
    public String title;
    public String subtitle;
    public int tagCode;
    public String tag;
    public int level;
    public int sortOrder;
    public int extraCode;
    public String extraTag;
    public int extraIndex;

    public SortedEntry(String title, int level, int sortOrder, int total, int status, String subtitle, int count) {
        this.level = level;
        this.total = total;
        this.sortOrder = sortOrder;
        this.title = title;
        this.status = status;
        this.subtitle = subtitle;
        this.count = count;
    }

    /**
     * Orders by sortOrder ascending: 1 against 3 gives -1, and equal values give 0. Other fields
     * never break a tie.
     */
    @Override
    public int compare(SortedEntry lhs, SortedEntry rhs) {
        if (lhs.sortOrder < rhs.sortOrder) {
            return -1;
        } else if (lhs.sortOrder == rhs.sortOrder) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Two entries with the same sortOrder are equal even if every other field differs, which
     * matches compare returning 0.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof SortedEntry) {
            SortedEntry e = (SortedEntry) o;
            return this.sortOrder == e.sortOrder;
        } else return  false;
    }

    /**
     * Same as the base constructor plus tag and tagCode. extraCode, extraTag and extraIndex stay
     * at 0 or null.
     */
    public SortedEntry(String title, int level, int sortOrder, int total, int status, String subtitle, int count, String tag, int tagCode) {
        this.level = level;
        this.total = total;
        this.sortOrder = sortOrder;
        this.title = title;
        this.status = status;
        this.subtitle = subtitle;
        this.count = count;
        this.tag = tag;
        this.tagCode = tagCode;
    }

    /**
     * Variant that also sets extraCode, while the tag fields keep their defaults.
     */
    public SortedEntry(String title, int level, int sortOrder, int total, int status, String subtitle, int count, int extraCode) {
        this.level = level;
        this.total = total;
        this.sortOrder = sortOrder;
        this.title = title;
        this.status = status;
        this.subtitle = subtitle;
        this.count = count;
        this.extraCode = extraCode;
    }

    /**
     * Variant that also sets extraTag. No constructor here sets extraIndex.
     */
    public SortedEntry(String title, int level, int sortOrder, int total, int status, String subtitle, int count, String extraTag) {
        this.level = level;
        this.total = total;
        this.sortOrder = sortOrder;
        this.title = title;
        this.status = status;
        this.subtitle = subtitle;
        this.count = count;
        this.extraTag = extraTag;
    }
}
