package com.bradedex.xz_cidao.module.expandtabview.filter.view;

import android.content.Context;
import android.widget.CheckedTextView;

/**
 * One row of a filter list; checked while it is the chosen row.
 */
public class FilterCheckedTextView extends CheckedTextView {

    public FilterCheckedTextView(Context context) {
        super(context);
    }
}
