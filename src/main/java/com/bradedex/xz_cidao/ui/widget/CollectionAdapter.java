package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Makes and fills the header and cell views of a CollectionView.
 */
public interface CollectionAdapter {
    void bindHeaderView(Context context, View convertView, int viewType, String title);

    View newHeaderView(Context context, ViewGroup parent);

    void bindItemView(Context context, View convertView, int viewType, int parentIndex, int idx, Object item);

    View newItemView(Context context, int viewType, ViewGroup parent);
}
