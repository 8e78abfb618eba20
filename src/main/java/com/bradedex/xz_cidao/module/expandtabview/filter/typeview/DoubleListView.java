/*
 * Lays out two equal-width, single-choice ListViews and keeps each list next to the adapter that
 * displays it. Callers must set both adapters before any setLeftList or setRightList call, since
 * those hand the list straight to the adapter, and must call prepare() to wire the clicks. A left
 * click asks the provider for a new right list and shows it with nothing checked. A right click
 * pairs the chosen item with the checked left row and passes both to the listener. The click
 * handlers index the list fields, so those must match what the adapters show.
 */
package com.bradedex.xz_cidao.module.expandtabview.filter.typeview;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bradedex.xz_cidao.module.expandtabview.filter.adapter.CheckedListAdapter;

import java.util.List;

/**
 * Two lists side by side: choosing a left item shows the list the provider gives for it on the
 * right; choosing a right item tells the listener the left item, the right item's position and
 * the right item.
 */
public class DoubleListView<L, M, R> extends LinearLayout {
    private final ListView leftView;
    private final ListView rightView;
    private CheckedListAdapter<L> leftAdapter;
    private CheckedListAdapter<R> rightAdapter;
    private List<L> leftList;
    private List<R> rightList;
    private RightListProvider<L, M, R> provider;
    private RightItemSelectedListener<L, M, R> listener;

    public DoubleListView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        leftView = new ListView(context);
        rightView = new ListView(context);
        leftView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        rightView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        addView(leftView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        addView(rightView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    /**
     * Until this runs, clicks on either list are not handled here.
     */
    public void prepare() {
        leftView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                L item = leftList.get(position);
                if (provider != null) {
                    // Passing -1 leaves no right row checked for the freshly provided list.
                    setRightList(provider.provideRightList(item, position), -1);
                }
            }
        });
        rightView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This is -1 when no left row is checked, for example before setLeftList has
                // marked one; the listener is then not called.
                int left = leftView.getCheckedItemPosition();
                if (listener != null && left >= 0) {
                    listener.onRightItemSelected(leftList.get(left), position, rightList.get(position));
                }
            }
        });
    }

    public void setLeftAdapter(CheckedListAdapter<L> adapter) {
        leftAdapter = adapter;
        leftView.setAdapter(adapter);
    }

    public void setRightAdapter(CheckedListAdapter<R> adapter) {
        rightAdapter = adapter;
        rightView.setAdapter(adapter);
    }

    public void setLeftList(List<L> list, int checkedPosition) {
        leftList = list;
        leftAdapter.setList(list);
        leftView.setItemChecked(checkedPosition, true);
    }

    public void setRightList(List<R> list, int checkedPosition) {
        rightList = list;
        rightAdapter.setList(list);
        // Clearing first stops a checked row of the previous list from carrying over to the same
        // position in the new one.
        rightView.clearChoices();
        if (checkedPosition >= 0) {
            rightView.setItemChecked(checkedPosition, true);
        }
    }

    /**
     * Returns this so the provider and listener setters can be chained.
     */
    public DoubleListView<L, M, R> setRightListProvider(RightListProvider<L, M, R> provider) {
        this.provider = provider;
        return this;
    }

    public DoubleListView<L, M, R> setRightItemSelectedListener(RightItemSelectedListener<L, M, R> listener) {
        this.listener = listener;
        return this;
    }

    public interface RightListProvider<L, M, R> {
        List<R> provideRightList(L leftItem, int position);
    }

    public interface RightItemSelectedListener<L, M, R> {
        void onRightItemSelected(L leftItem, int position, R rightItem);
    }
}
