/*
 * Holds an optional listener that receives lists of selected row positions, either to play them or
 * to pick them.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class SelectableAdapter extends BaseAdapter {

    public interface SelectionListener
    {
        void onPlaySelection(ArrayList<Integer> integers);

        void onPickSelection(ArrayList<Integer> integers);
    }

    public SelectionListener selectionListener = null;
}
