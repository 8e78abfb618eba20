/*
 * Shows a list of live calendar events in a RecyclerView, scrolled so that the first event marked
 * as today sits at the top. Taps on an event card are passed to an optional listener. The events
 * travel through the arguments bundle and are read back in onCreate, while the listener is kept
 * only in a field.
 */
package com.bradedex.xz_cidao.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.livecalendar.LiveEventContentModel;
import com.bradedex.xz_cidao.ui.adapter.LiveCalendarAdapter;

import java.util.ArrayList;
import java.util.List;

public class LiveCalendarContentFragment extends Fragment implements LiveCalendarAdapter.OnItemClickListener{
    private RecyclerView recyclerView;
    private LiveCalendarAdapter adapter;
    /**
     * Replaced in onCreate by the list from the arguments, which is null if the key is missing.
     */
    private List<LiveEventContentModel> events = new ArrayList<>();
    @Nullable
    private OnEventClickListener listener;

    public LiveCalendarContentFragment() {

    }

    public static LiveCalendarContentFragment newInstance(@Nullable OnEventClickListener listener,
                                              @NonNull List<LiveEventContentModel> events) {
        LiveCalendarContentFragment fragment = new LiveCalendarContentFragment();
        fragment.listener = listener;
        Bundle bundle = new Bundle();
        // The cast requires events to be an ArrayList at runtime; any other List implementation
        // throws ClassCastException here.
        bundle.putParcelableArrayList("com.bradedex.xz_cidao.VAL_LIVE_EVENT_MODEL_LIST",
                (ArrayList) events);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void setupRecycler(@NonNull View view) {
        // With no events, the list view is left without an adapter or layout manager, and
        // recyclerView stays null.
        if (events == null || events.isEmpty()) {
            return;
        }

        recyclerView = view.findViewById(R.id.recyclerView);
        adapter = new LiveCalendarAdapter(getContext());
        adapter.setEventsSilently(events);
        adapter.setOnItemClickListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        scrollToSelected();
    }

    /**
     * Scrolls only to the first event of today.
     */
    private void scrollToSelected() {
        // Offset 0 places the first event of today at the top of the list. With no event for
        // today, the list stays at its start.
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).isToday) {
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
                llm.scrollToPositionWithOffset(i, 0);
                break;
            }
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onItemClick(View view, int position) {
        // Only taps on the event card reach the listener. The position indexes the same events
        // list that was given to the adapter.
        switch (view.getId()) {
            case R.id.item_live_calendar_card:
                if (listener == null) return;
                listener.onEventClicked(events.get(position));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        events = getArguments().getParcelableArrayList("com.bradedex.xz_cidao.VAL_LIVE_EVENT_MODEL_LIST");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_calendar_content, container, false);
        setupRecycler(view);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public interface OnEventClickListener {
        void onEventClicked(LiveEventContentModel eventContentModel);
    }
}
