/*
 * Adapts a list of strings to list rows, each showing one string in the bookname text view of the
 * choose_book_item layout. Items can be replaced after construction, and the row count follows
 * whatever list is currently held.
 */
package com.bradedex.xz_cidao.module.expandtabview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;

import java.util.ArrayList;
import java.util.List;

public class ExpandTabAdapter extends BaseAdapter {

    private Context context;
    private List<String> items = new ArrayList<String>();

    public ExpandTabAdapter(Context context, List<String> items) {
        this.items = items;
        this.context = context;
    }

    /**
     * Swaps the list reference only; the caller still has to notify the view that the data
     * changed.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null or empty list gives zero rows, so getView is not asked for any.
        if (null != items && !items.isEmpty()) {
            return items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position rather than the string, so the text is read through items directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so the layout's own root parameters are not applied here.
            convertView = inflater.inflate(R.layout.choose_book_item, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The lookup runs on every bind, so a recycled holder's view is found again rather than
        // reused.
        holder.nameView = (TextView) convertView.findViewById(R.id.bookname);
        holder.nameView.setText(items.get(position));
        return convertView;
    }

    static class ViewHolder {
        TextView nameView;
    }

}
