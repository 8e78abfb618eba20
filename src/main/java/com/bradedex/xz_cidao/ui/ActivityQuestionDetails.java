package com.bradedex.xz_cidao.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.ui.adapter.QuestionDetailAdapter;

/**
 * One asked question with the replies on it, from the item in VAL_ANSWER_QUESTION_DETAIL.
 */
public class ActivityQuestionDetails extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_details);

        AnswerQuestionItem item = getIntent().getParcelableExtra("com.bradedex.xz_cidao.VAL_ANSWER_QUESTION_DETAIL");
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.questionDetails_RecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        QuestionDetailAdapter adapter = new QuestionDetailAdapter(this);
        adapter.setQuestionSilently(item);
        recyclerView.setAdapter(adapter);
    }
}
