// Stand-in for com.google.android.material.tabs.TabLayout (Material Components): one tab per page of a
// ViewPager, titled by the adapter, the current page's tab selected; a tapped tab pages the pager.
// app:tabBackground gives each tab's background.
package com.google.android.material.tabs;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Draws no selection indicator and reads no indicator, mode or gravity attributes, unlike
 * Material's TabLayout, which also scrolls when tabs overflow.
 */
public class TabLayout extends LinearLayout {
    private int mTabBackground;
    private ViewPager mPager;
    private PagerAdapter mAdapter;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }
    };
    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            select(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            // Only a tabBackground written on the tag itself is found; one set by a style or
            // theme, which the library resolves, is missed.
            if ("tabBackground".equals(attrs.getAttributeName(i))) mTabBackground = attrs.getAttributeResourceValue(i, 0);
        }
    }

    public void setupWithViewPager(ViewPager viewPager, boolean autoRefresh) {
        if (mPager != null) mPager.removeOnPageChangeListener(mPageListener);
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
        mPager = viewPager;
        mAdapter = viewPager == null ? null : viewPager.getAdapter();
        if (viewPager != null) viewPager.addOnPageChangeListener(mPageListener);
        if (mAdapter != null && autoRefresh) mAdapter.registerDataSetObserver(mObserver);
        populate();
    }

    private void populate() {
        removeAllViews();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(mAdapter.getPageTitle(i));
            if (mTabBackground != 0) tab.setBackgroundResource(mTabBackground);
            tab.setOnClickListener(v -> mPager.setCurrentItem(position));
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        if (count > 0) select(mPager.getCurrentItem());
    }

    private void select(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            tab.setSelected(i == position);
        }
    }
}
