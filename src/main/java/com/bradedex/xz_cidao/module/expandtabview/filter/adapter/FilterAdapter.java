package com.bradedex.xz_cidao.module.expandtabview.filter.adapter;

import android.view.View;
import android.widget.FrameLayout;

/**
 * The tabs of a DropDownMenu: each tab's title and the view that drops down under it.
 */
public interface FilterAdapter {
    View getView(int position, FrameLayout parentContainer);

    String getItem(int position);

    int getCount();

    int getChildCount(int position);
}
