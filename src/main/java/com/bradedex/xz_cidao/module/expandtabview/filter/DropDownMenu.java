/*
 * Builds a vertical layout with a tab row above a container that takes the remaining height. Each
 * time an adapter is set, the tab row is rebuilt with one equal-width TextView per adapter entry.
 * A tab tap is decided through shownPosition: tapping the shown tab closes it, and tapping any
 * other tab opens it through show(), but only while dropping down is enabled. show() puts the
 * adapter's view for that position in the container and notifies the listeners; close() empties
 * the container and notifies them the other way. setMenuAdapter must come before any tap, because
 * show() asks the stored adapter for its view.
 */
package com.bradedex.xz_cidao.module.expandtabview.filter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradedex.xz_cidao.module.expandtabview.ExpandCallback;
import com.bradedex.xz_cidao.module.expandtabview.filter.adapter.FilterAdapter;

import java.util.ArrayList;

/**
 * A bar of filter tabs; tapping a tab drops its view down below the bar, tapping it again or
 * close() takes it away. The listeners hear onCollapse when a view drops down (the bar folds into
 * it) and onExpand when it goes.
 */
public class DropDownMenu extends LinearLayout {
    private final LinearLayout tabBar;
    private final FrameLayout container;
    private final ArrayList<ExpandCallback> listeners = new ArrayList<ExpandCallback>();
    private FilterAdapter adapter;
    private boolean enabled = true;
    /**
     * Index of the tab whose view is in the container, or -1 when none is; close() relies on -1 so
     * that a second close does nothing.
     */
    private int shownPosition = -1;

    public DropDownMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        tabBar = new LinearLayout(context);
        container = new FrameLayout(context);
        addView(tabBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // A height of 0 with weight 1 makes the container take whatever height the tab bar leaves.
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public void setDropDownMenuShownListener(ExpandCallback listener) {
        listeners.add(listener);
    }

    public void removeListener(ExpandCallback listener) {
        listeners.remove(listener);
    }

    public void setDropDownEnable(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMenuAdapter(FilterAdapter adapter) {
        this.adapter = adapter;
        tabBar.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(adapter.getItem(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The open tab can always be closed, even while disabled; the enabled flag
                    // only gates opening.
                    if (shownPosition == position) {
                        close();
                    } else if (enabled) {
                        show(position);
                    }
                }
            });
            tabBar.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private void show(int position) {
        container.removeAllViews();
        container.addView(adapter.getView(position, container));
        shownPosition = position;
        // The loop runs over a copy, so a listener that removes itself during the callback does
        // not break it. Opening a second tab while one is shown replaces the view and fires
        // onCollapse again, with no onExpand in between.
        for (ExpandCallback listener : new ArrayList<ExpandCallback>(listeners)) {
            listener.onCollapse();
        }
    }

    public void close() {
        if (shownPosition < 0) {
            return;
        }
        container.removeAllViews();
        shownPosition = -1;
        for (ExpandCallback listener : new ArrayList<ExpandCallback>(listeners)) {
            listener.onExpand();
        }
    }

    public void setPositionIndicatorText(String text, String detail) {
        // Only the first tab's title changes; with no tabs there is nothing to set.
        if (tabBar.getChildCount() > 0) {
            ((TextView) tabBar.getChildAt(0)).setText(text);
        }
    }
}
