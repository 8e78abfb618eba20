/*
 * Shows a lesson's teacher info, location and length, one per line, for the index passed to
 * newInstance.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.LessonListData;

import analytics.LessonListDataHolder;

public class LessonQualificationFragment extends Fragment {

    /**
     * Only lessonIndex goes into the arguments, which are read back in onCreateView, also after
     * recreation.
     */
    public static LessonQualificationFragment newInstance(int lessonIndex, int currentLesson) {
        LessonQualificationFragment fragment = new LessonQualificationFragment();
        Bundle args = new Bundle();
        args.putInt("lessonIndex", lessonIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesson_text, container, false);
        // The lesson is looked up each time the view is built, and an index past the end throws;
        // plain concatenation shows a null field as the word null.
        LessonListData.Lesson lesson = LessonListDataHolder.getInstance().getLessons().get(getArguments().getInt("lessonIndex"));
        ((TextView) view.findViewById(R.id.lessonText_TextView)).setText(
                lesson.teacherInfo + "\n" + lesson.location + "\n" + lesson.length);
        return view;
    }
}
