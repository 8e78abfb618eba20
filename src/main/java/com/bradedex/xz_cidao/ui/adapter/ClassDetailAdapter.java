/*
 * Backs a list of a good's detail sections plus one extra row for its validity period. The row
 * count is the section count, plus one when validDays is positive, and the position after the last
 * section maps to that period row.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.LessonGoodManager;

import java.util.List;

/**
 * The rows of a good's detail dialog: each section's title and text, then the validity period
 * when the good has one.
 */
public class ClassDetailAdapter extends BaseAdapter {

    private final Context context;
    private final List<LessonGoodManager.ClassInfoDetail> details;
    private final int validDays;

    public ClassDetailAdapter(Context context, List<LessonGoodManager.ClassInfoDetail> details, int validDays) {
        this.context = context;
        this.details = details;
        this.validDays = validDays;
    }

    /**
     * A null list counts as no sections, so the adapter then shows only the period row, or nothing
     * when validDays is 0 or less.
     */
    private int detailCount() {
        return details == null ? 0 : details.size();
    }

    @Override
    public int getCount() {
        // For example 3 sections and validDays 30 give 4 rows, the last one reading "30天".
        return detailCount() + (validDays > 0 ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return position < detailCount() ? details.get(position) : validDays;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.class_detail_item, parent, false);
        TextView title = view.findViewById(R.id.classDetailTitle);
        TextView content = view.findViewById(R.id.classDetailContent);
        // Both branches set the title and the content, so a recycled row never keeps text from its
        // last position.
        if (position < detailCount()) {
            title.setText(details.get(position).title);
            content.setText(details.get(position).content);
        } else {
            title.setText("有效期");
            content.setText(String.format("%d天", validDays));
        }
        return view;
    }
}
