/*
 * Backs a ListView with a replaceable list and builds each row as a padded, vertically centred
 * FilterCheckedTextView, reusing recycled rows. Subclasses supply the row text and a one-time
 * styling hook.
 */
package com.bradedex.xz_cidao.module.expandtabview.filter.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.bradedex.xz_cidao.module.expandtabview.filter.view.FilterCheckedTextView;

import java.util.List;

/**
 * A filter list: one FilterCheckedTextView per item, showing itemText(item).
 */
public abstract class CheckedListAdapter<T> extends BaseAdapter {
    private List<T> list;
    private final Context context;

    public CheckedListAdapter(List<T> list, Context context) {
        this.list = list;
        this.context = context;
    }

    public void setList(List<T> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public abstract String itemText(T item);

    protected abstract void initCheckedView(FilterCheckedTextView checkedTextView);

    @Override
    public int getCount() {
        // A null list counts as empty, so a ListView never asks getItem for a row.
        return list == null ? 0 : list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes every recycled view came from this adapter. initCheckedView runs only
        // when a row is created, so styling set there carries over on reuse, while the text is
        // reset on every call.
        FilterCheckedTextView view = (FilterCheckedTextView) convertView;
        if (view == null) {
            view = new FilterCheckedTextView(context);
            // This converts 12 dp to pixels: at a display density of 2 it is 24.
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
            view.setPadding(pad, pad, pad, pad);
            view.setGravity(Gravity.CENTER_VERTICAL);
            initCheckedView(view);
        }
        view.setText(itemText(getItem(position)));
        return view;
    }
}
