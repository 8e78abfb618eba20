package com.bradedex.xz_cidao.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;

import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

/**
 * Asks the teachers a question (post_quiz_question, paying the ask cost) and hands the posted
 * question to the list.
 */
public class ActivityAskQuestion extends AppCompatActivity {
    private EditText questionEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_question);

        questionEditText = (EditText) findViewById(R.id.questionEditText);
        findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = questionEditText.getText().toString().trim();
                if (TextUtils.isEmpty(text)) {
                    AppUtils.showLongToast("请输入问题");
                    return;
                }
                AnswerQuestionItem item = new AnswerQuestionItem();
                item.getQuestionContent().setQuestion(text);
                new PostTask().execute(item);
            }
        });
    }

    private class PostTask extends AsyncTask<AnswerQuestionItem, Void, Boolean> {
        private AnswerQuestionItem item;
        // Set when the server answers post_result "fail": the question was not taken.
        private final boolean[] refused = new boolean[1];

        @Override
        protected Boolean doInBackground(AnswerQuestionItem... items) {
            item = items[0];
            return SyncManagerHolder.getInstance().postQuizQuestion(item, AppPreferences.getCostPoint(), refused);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success && refused[0]) {
                DialogUtils.showMessage("提问失败，可能是金币不足或未解决的问题过多", "", false, ActivityAskQuestion.this);
            } else if (success) {
                AppEvents.QuestionPostedEvent event = new AppEvents.QuestionPostedEvent();
                event.item = item;
                EventBus.getDefault().post(event);
                finish();
            } else {
                DialogUtils.showMessage("通信错误，请稍候重试",
                        AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), NetworkUtils.getLastErrorMessage()), false, ActivityAskQuestion.this);
            }
        }
    }
}
