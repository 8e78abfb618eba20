/*
 * Builds one tab view per pager page in a horizontal strip and keeps the selected tab in step with
 * the pager both ways: a tap sets the pager's page, and a page change marks its tab.
 * setCustomTabView and setDistributeEvenly must come before setViewPager, since tabs are inflated
 * and sized there.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class SlidingTabLayout extends HorizontalScrollView {
    private final LinearLayout tabStrip;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private int[] indicatorColors;
    private boolean distributeEvenly;
    private ViewPager viewPager;
    private ColorStateList defaultTabTextColors;
    /**
     * Marks the tab of each newly selected page, including pages changed by swiping.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Fill viewport lets the strip stretch to the full width, which even distribution needs
        // when the tabs are narrower than the view.
        setFillViewport(true);
        tabStrip = new LinearLayout(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setSelectedIndicatorColors(int... colors) {
        indicatorColors = colors;
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        tabStrip.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Inflating with tabStrip as parent gives LinearLayout params, which the
            // distributeEvenly cast below relies on.
            View tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
            TextView title = tabView.findViewById(tabViewTextViewId);
            title.setText(adapter.getPageTitle(i));
            // Taken from each tab in turn, so the last tab's colors are the ones restored on
            // deselected tabs.
            defaultTabTextColors = title.getTextColors();
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SlidingTabLayout.this.viewPager.setCurrentItem(position);
                    // Selecting here as well covers a tap on the tab already shown, where the
                    // pager reports no page change.
                    selectTab(position);
                }
            });
            tabStrip.addView(tabView);
        }
        // Removing first keeps a second setViewPager call from registering the listener twice.
        viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager.addOnPageChangeListener(pageChangeListener);
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            TextView title = tabStrip.getChildAt(i).findViewById(tabViewTextViewId);
            title.setSelected(i == position);
            // Only the first indicator color is used, on the selected tab; the other tabs get the
            // stored default colors back.
            if (i == position && indicatorColors != null && indicatorColors.length > 0) {
                title.setTextColor(indicatorColors[0]);
            } else if (defaultTabTextColors != null) {
                title.setTextColor(defaultTabTextColors);
            }
        }
    }
}
