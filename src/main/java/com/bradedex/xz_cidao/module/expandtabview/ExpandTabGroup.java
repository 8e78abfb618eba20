/*
 * Plain holder pairing a group title with a list of integer indexes. The fields are public as well
 * as reachable through accessors, and setIndexes stores the given list reference as is.
 */
package com.bradedex.xz_cidao.module.expandtabview;

import java.util.List;

public class ExpandTabGroup {
    public String title;
    public List<Integer> indexes;

    public String getTitle() {
        return title;
    }

    public List<Integer> getIndexes() {
        return indexes;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIndexes(List<Integer> indexes) {
        this.indexes = indexes;
    }
}
