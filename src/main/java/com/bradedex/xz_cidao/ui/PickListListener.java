package com.bradedex.xz_cidao.ui;

/** Told when the word-pick filter chose another list. */
public interface PickListListener {
    void onPickListChanged(int listType, String listName, String listDescription, boolean backToTop);
}
