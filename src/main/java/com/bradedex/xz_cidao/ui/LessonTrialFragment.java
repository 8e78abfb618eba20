/*
 * Lists a lesson's trial items as a single-choice list, with the current one checked. A tap posts
 * LessonPlayRequestEvent with the row position, and a LessonSwitchEvent moves the check. The
 * fragment subscribes to EventBus only between onCreateView and onDestroyView, so events arrive
 * only while listView belongs to a live view.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.LessonListData;

import analytics.LessonListDataHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

public class LessonTrialFragment extends Fragment {
    private ListView listView;

    public static LessonTrialFragment newInstance(int lessonIndex, int currentLesson) {
        LessonTrialFragment fragment = new LessonTrialFragment();
        Bundle args = new Bundle();
        args.putInt("lessonIndex", lessonIndex);
        // The row checked when the view is first built.
        args.putInt("currentLesson", currentLesson);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lesson_trial, container, false);
        LessonListData.Lesson lesson = LessonListDataHolder.getInstance().getLessons().get(getArguments().getInt("lessonIndex"));
        // Rows are name, two spaces, then duration, so name Intro with duration 5 reads "Intro
        // 5".
        ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_single_choice);
        for (LessonListData.TryItem item : lesson.tryItems) {
            adapter.add(item.itemName + "  " + item.duration);
        }
        listView = view.findViewById(R.id.trialList_ListView);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        // Choice mode is set just before this, because setItemChecked has no effect under
        // CHOICE_MODE_NONE.
        listView.setItemChecked(getArguments().getInt("currentLesson"), true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                AppEvents.LessonPlayRequestEvent event = new AppEvents.LessonPlayRequestEvent();
                // The row position equals the trial item index, since rows were added in tryItems
                // order.
                event.index = position;
                EventBus.getDefault().post(event);
            }
        });
        // Unregistered in onDestroyView, so the subscription lasts only as long as the view.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Moves the single check to event.index, which clears the previous row.
     */
    public void onEvent(AppEvents.LessonSwitchEvent event) {
        listView.setItemChecked(event.index, true);
    }
}
