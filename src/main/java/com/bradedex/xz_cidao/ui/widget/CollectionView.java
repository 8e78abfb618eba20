/*
 * Rebuilds its whole content on each updateSections call: it clears the vertical column, then for
 * each item adds the header view and horizontal rows of cells. The adapter creates and binds every
 * view, so setCollectionAdapter must come before updateSections. Each cell is bound with the
 * item's stored index, the item's position in the section and the item itself.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

/**
 * A scrolling grid in groups: each CollectionItem of the section is an optional header and then
 * its indices laid out in rows of its column count, the cells made by the CollectionAdapter.
 */
public class CollectionView extends ScrollView {
    private final LinearLayout content;
    private CollectionAdapter adapter;

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setCollectionAdapter(CollectionAdapter adapter) {
        this.adapter = adapter;
    }

    public void updateSections(CollectionSection section, boolean animate) {
        // Old headers and rows are dropped, not reused, so every view is made anew.
        content.removeAllViews();
        Context context = getContext();
        for (int parentIndex = 0; parentIndex < section.items.size(); parentIndex++) {
            CollectionItem item = section.items.get(parentIndex);
            if (item.showHeader) {
                View header = adapter.newHeaderView(context, content);
                adapter.bindHeaderView(context, header, item.viewType, item.headerLabel);
                content.addView(header);
            }
            LinearLayout row = null;
            for (int i = 0; i < item.indices.size(); i++) {
                // A new row starts at each multiple of columnCount: 5 indices with columnCount 2
                // give rows of 2, 2 and 1 cells. The row is never null below, since index 0 always
                // starts one.
                if (i % item.columnCount == 0) {
                    row = new LinearLayout(context);
                    content.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
                // The row is passed as the parent so inflation has one, though the cell's layout
                // params are set again when it is added.
                View cell = adapter.newItemView(context, item.viewType, row);
                adapter.bindItemView(context, cell, item.viewType, parentIndex, item.indices.get(i), item);
                // Width 0 with weight 1 makes the cells in a row split its width evenly.
                row.addView(cell, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            }
        }
    }

    public static class CollectionSection {
        /**
         * The order of items here is the order in which their headers and rows appear on screen.
         */
        final ArrayList<CollectionItem> items = new ArrayList<CollectionItem>();

        public void addItem(CollectionItem item) {
            items.add(item);
        }
    }

    public static class CollectionItem {
        final int viewType;
        int columnCount = 1;
        boolean showHeader;
        String headerLabel = "";
        final ArrayList<Integer> indices = new ArrayList<Integer>();

        public CollectionItem(int viewType) {
            this.viewType = viewType;
        }

        public CollectionItem setColumnCount(int columnCount) {
            this.columnCount = columnCount;
            return this;
        }

        public CollectionItem setShowHeader(boolean showHeader) {
            this.showHeader = showHeader;
            return this;
        }

        public CollectionItem setHeaderLabel(String headerLabel) {
            this.headerLabel = headerLabel;
            return this;
        }

        public void addIndex(int index) {
            indices.add(index);
        }
    }
}
