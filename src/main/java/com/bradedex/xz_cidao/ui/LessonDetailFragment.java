/*
 * Shows one lesson from LessonListDataHolder as plain text: the detail text, then its item details
 * and lesson items, each on its own line.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.LessonListData;

import analytics.LessonListDataHolder;

public class LessonDetailFragment extends Fragment {

    /**
     * The index travels in the arguments rather than a field, so it survives fragment recreation.
     */
    public static LessonDetailFragment newInstance(int lessonIndex, int currentLesson) {
        LessonDetailFragment fragment = new LessonDetailFragment();
        Bundle args = new Bundle();
        args.putInt("lessonIndex", lessonIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesson_text, container, false);
        // The index must lie within getLessons(), or get throws.
        LessonListData.Lesson lesson = LessonListDataHolder.getInstance().getLessons().get(getArguments().getInt("lessonIndex"));
        // With text T, details [a, b] and items [c], this reads T, a, b, c on four lines; an empty
        // list leaves a blank line.
        String text = lesson.detail.text + "\n" + TextUtils.join("\n", lesson.detail.itemDetails)
                + "\n" + TextUtils.join("\n", lesson.lessonItems);
        ((TextView) view.findViewById(R.id.lessonText_TextView)).setText(text);
        return view;
    }
}
