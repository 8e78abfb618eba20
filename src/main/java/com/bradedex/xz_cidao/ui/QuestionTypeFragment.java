/*
 * Shows the answer-question list inside ActivityAnswerQuestion and keeps it in step with EventBus
 * events. setupRecyclerView, run from onViewCreated, builds this fragment's own question list and
 * hands it to the adapter. Load, post, update, close and delete events then edit that list, the
 * host's question count and its loading, empty and error views. The fragment stays registered from
 * onCreate to onDestroy, while activity, questions and adapter are set only once the view exists,
 * so the handlers assume onViewCreated has run. Tapping a card marks any teacher update as seen
 * and asks the host to open that question.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.ui.adapter.AnswerQuestionAdapter;
import com.bradedex.xz_cidao.ui.widget.QuestionDialogs;
import de.greenrobot.event.EventBus;
import events.AppEvents;

import java.util.ArrayList;
import java.util.List;

public class QuestionTypeFragment extends Fragment implements AnswerQuestionAdapter.OnQuestionClickListener {

    /**
     * These fields are assigned in setupRecyclerView, not in onCreate.
     */
    private RecyclerView recyclerView;
    private AnswerQuestionAdapter adapter;
    /**
     * The adapter is given this very list, so edits made here show up after the matching notify
     * call.
     */
    private List<AnswerQuestionItem> questions;
    private ActivityAnswerQuestion activity;


    /**
     * Hides the loading view and, on success, appends the host's items to the local list. For
     * example, if the host returns 0 items, the empty view is shown. On failure only the error
     * view is shown, and the empty view keeps its current state.
     */
    public void onEvent(final AppEvents.QuestionsLoadedEvent e) {
        activity.loadingView.setVisibility(View.GONE);
        if (e.success) {
            questions.addAll(activity.getItems());
            if (questions.size() == 0) {
                activity.emptyView.setVisibility(View.VISIBLE);
                activity.loadErrorView.setVisibility(View.GONE);
            } else {
                activity.emptyView.setVisibility(View.GONE);
                activity.loadErrorView.setVisibility(View.GONE);
                RecyclerView.Adapter adapter = this.adapter;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            activity.loadErrorView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_question_type,
                container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Replaces the cached item that has the same question id and redraws that one row; an id not
     * in the list is ignored. onItemClick posts this event itself to refresh a clicked card.
     */
    public void onEvent(final AppEvents.QuestionUpdatedEvent e) {
        AnswerQuestionItem item = e.item;
        if (item != null) {
            final int position = activity.indexOfItem(questions, item.getQuestionId());
            if (position >= 0) {
                questions.set(position, e.item);
                adapter.notifyItemChanged(position);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRecyclerView(view);
    }

    private void setupRecyclerView(View view) {
        this.recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // The host must be an ActivityAnswerQuestion, since its views, items and counters are used
        // directly.
        activity = (ActivityAnswerQuestion) getActivity();

        // A fresh list is made each time a view is created, so earlier entries do not carry over
        // into a new view.
        questions = new ArrayList<AnswerQuestionItem>();
        adapter = new AnswerQuestionAdapter(getContext());
        adapter.setOnQuestionClickListener(this);
        adapter.setQuestionsSilently(questions);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Only taps on the card view count. When the item has a teacher update, its last reply time,
     * if non-empty, is saved as the last checked time for that question, and the update event
     * redraws the card before the host opens it.
     */
    @Override
    public void onItemClick(View view, int position) {
        if (view.getId() == R.id.item_question_card) {
            AnswerQuestionItem item = questions.get(position);
            if (QuestionDialogs.hasTeacherUpdate(item)) {
                if (!TextUtils.isEmpty(item.getLastReplyTime())) {
                    AppPreferences.setLastCheckTeacherUpdateTime(item.getQuestionId(), item.getLastReplyTime());
                }

                EventBus.getDefault().post(new AppEvents.QuestionUpdatedEvent(item));
            }
            activity.openQuestion(item, position);
        }
    }

    /**
     * An id not yet listed raises the host count by one, is prepended to both the host's items and
     * the local list, hides the empty view and scrolls to the top. A known id is moved from its
     * old place to index 0, so the list size stays the same.
     */
    public void onEvent(final AppEvents.QuestionPostedEvent e) {
        final AnswerQuestionItem item = e.item;
        if (item != null) {
            final int position = activity.indexOfItem(questions, item.getQuestionId());
            if (position < 0) {
                activity.setQuestionCount(activity.getQuestionCount() + 1);
                // The screen counts its unsolved questions in its own items.
                activity.getItems().add(0, e.item);
                questions.add(0, e.item);
                adapter.setQuestions(questions);
                if (activity.emptyView.getVisibility() == View.VISIBLE) {
                    activity.emptyView.setVisibility(View.GONE);
                }
                recyclerView.scrollToPosition(0);
            } else {
                questions.remove(position);
                questions.add(0, e.item);
                adapter.notifyDataSetChanged();
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * The closed item replaces its row in place and stays visible; only the count changes.
     */
    public void onEvent(final AppEvents.QuestionClosedEvent e) {
        if (e.item != null) {
            // The count is lowered only when the item is in the list.
            final int position = activity.indexOfItem(questions, e.item.getQuestionId());
            if (position >= 0) {
                activity.setQuestionCount(activity.getQuestionCount() - 1);
                questions.set(position, e.item);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The count drops by one before the lookup, so it falls even when the id is not in the list.
     * Only the local list loses the item; the host's items are not edited here. When the last row
     * goes, the empty view shows and the error view is hidden.
     */
    public void onEvent(final AppEvents.QuestionDeletedEvent e) {
        if (e.item != null) {
            activity.setQuestionCount(activity.getQuestionCount() - 1);
            final int position = activity.indexOfItem(questions, e.item.getQuestionId());
            if (position >= 0) {
                questions.remove(position);
                adapter.notifyDataSetChanged();
            }

            adapter.setQuestions(questions);
            if (questions.size() == 0) {
                activity.emptyView.setVisibility(View.VISIBLE);
                activity.loadErrorView.setVisibility(View.GONE);
            }
        }
    }
}
