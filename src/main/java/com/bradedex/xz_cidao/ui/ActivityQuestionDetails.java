/*
 * onItemClick reads the tapped view's id as the action; edit and delete ask first through a
 * dialog, while solved runs at once. ChangeTask runs the matching ClassQuestManager call off the
 * main thread. On failure it restores a failed edit and shows the network error; on success it
 * posts the event and then redraws or closes the page. The item is changed in place, so the
 * adapter and the posted events share the same object.
 */
package com.bradedex.xz_cidao.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.adapter.QuestionDetailAdapter;

import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

/**
 * One asked question with the replies on it, from the item in VAL_ANSWER_QUESTION_DETAIL. Its owner
 * edits (update_quiz_question), deletes (delete_quiz_question) or marks it solved (close_quiz_question),
 * and the question list hears of each change.
 */
public class ActivityQuestionDetails extends AppCompatActivity implements QuestionDetailAdapter.ItemClickListener {
    /**
     * The parceled question from the intent; an edit changes it before the server call.
     */
    private AnswerQuestionItem item;
    private QuestionDetailAdapter adapter;
    /**
     * Text before the last edit, kept so a failed update can restore it.
     */
    private String previousQuestion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_details);

        item = getIntent().getParcelableExtra("com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_DETAIL");
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.questionDetails_RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new QuestionDetailAdapter(this);
        adapter.setQuestionSilently(item);
        adapter.setItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The clicked view's id doubles as the action code passed to ChangeTask; other ids are
        // ignored.
        final int action = view.getId();
        if (action == R.id.item_edit_question) {
            // The input is prefilled with the current text, and with allowEmptyInput false it
            // cannot be submitted empty.
            new MaterialDialog.Builder(this)
                    .title("修改问题")
                    .input("", item.getQuestionContent().getQuestion(), false, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            // The old text must be saved before the change, because
                            // updateQuizQuestion receives the item itself.
                            previousQuestion = item.getQuestionContent().getQuestion();
                            item.getQuestionContent().setQuestion(input.toString().trim());
                            new ChangeTask().execute(action);
                        }
                    })
                    .positiveText("修改").negativeText("取消")
                    .show();
        } else if (action == R.id.item_delete_question) {
            new MaterialDialog.Builder(this)
                    .content("确定要删除这个问题吗？")
                    .positiveText("删除").negativeText("取消")
                    .onPositive((dialog, which) -> new ChangeTask().execute(action))
                    .show();
        } else if (action == R.id.item_solved_btn) {
            // Marking a question solved needs no confirmation.
            new ChangeTask().execute(action);
        }
    }

    /**
     * The action is stored in a field so that onPostExecute, which gets only the result, knows
     * which branch to take.
     */
    private class ChangeTask extends AsyncTask<Integer, Void, Boolean> {
        private int action;

        @Override
        protected Boolean doInBackground(Integer... actions) {
            action = actions[0];
            ClassQuestManager manager = SyncManagerHolder.getInstance();
            if (action == R.id.item_edit_question) {
                return manager.updateQuizQuestion(item);
            } else if (action == R.id.item_delete_question) {
                return manager.deleteQuizQuestion(item);
            }
            // Any action other than edit or delete closes the question; from onItemClick only the
            // solved button reaches here.
            return manager.closeQuizQuestion(item);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A failed delete or close leaves the item as it was, so only an edit needs undoing.
            if (!success) {
                if (action == R.id.item_edit_question) {
                    // Puts the item's text back to what it was before the failed edit.
                    item.getQuestionContent().setQuestion(previousQuestion);
                }
                DialogUtils.showMessage("通信错误，请稍候重试",
                        AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), NetworkUtils.getLastErrorMessage()), false, ActivityQuestionDetails.this);
            } else if (action == R.id.item_edit_question) {
                // The list hears of the new text through QuestionUpdatedEvent, and this page
                // redraws its own rows.
                EventBus.getDefault().post(new AppEvents.QuestionUpdatedEvent(item));
                adapter.notifyDataSetChanged();
            } else if (action == R.id.item_delete_question) {
                AppEvents.QuestionDeletedEvent event = new AppEvents.QuestionDeletedEvent();
                event.item = item;
                EventBus.getDefault().post(event);
                // After a delete or close the page finishes once the event is posted.
                finish();
            } else {
                AppEvents.QuestionClosedEvent event = new AppEvents.QuestionClosedEvent();
                event.item = item;
                EventBus.getDefault().post(event);
                finish();
            }
        }
    }
}
