/*
 * Shows a list of question items as clickable cards, each reporting how far its question has
 * progressed. onBindViewHolder reads the item's next-step code: codes 0, 2, 3 and 4 show one
 * coloured status line with the answer details hidden, and any other code shows the teacher's
 * answer, name and time instead. A badge appears when QuestionDialogs.hasTeacherUpdate reports an
 * update for the item. Card clicks go to the registered listener with the holder's current adapter
 * position.
 */
package com.bradedex.xz_cidao.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.ui.widget.QuestionDialogs;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the item list by reference: the setters store the caller's list rather than copying it, so
 * later changes to that list change what is displayed.
 */
public class AnswerQuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<AnswerQuestionItem> questions;
    private Context context;
    private OnQuestionClickListener listener;

    public AnswerQuestionAdapter(Context context){
        questions = new ArrayList<>();
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_card_answer_question, parent, false);
        return new QuestionViewHolder(view);
    }

    public void setQuestions(List<AnswerQuestionItem> items){
        questions = items;
        notifyDataSetChanged();
    }

    /**
     * Replaces the list without notifying the RecyclerView, so the caller must send a matching
     * notify call before the next layout; otherwise item counts and positions stay out of step
     * with the views.
     */
    public void setQuestionsSilently(List<AnswerQuestionItem> items){
        questions = items;
    }

    public void setOnQuestionClickListener(OnQuestionClickListener listener){
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list, as after setQuestions(null), counts as zero rows instead of throwing.
        if (questions != null) return questions.size();
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        QuestionViewHolder questionHolder = (QuestionViewHolder) holder;
        AnswerQuestionItem item = questions.get(position);

        questionHolder.questionContent.setText(item.getQuestionContent().getQuestion());

        // Every branch sets the visibility of both the status line and the answer details, because
        // recycled holders keep whatever state the previous item left.
        if (item.getNextStep() == 0) {
            questionHolder.questionState.setText("待回答");
            questionHolder.questionState.setTextColor(context.getResources().getColor(R.color.answer_queston_gray_text_color));
            questionHolder.hideAnswerDetails();
        } else if (item.getNextStep() == 2){
            // For step 2 the status line shows the answer's own content in orange, and falls back
            // to a fixed label when that content is empty.
            if (!TextUtils.isEmpty(item.getAnswer().getContent())) {
                questionHolder.questionState.setText(item.getAnswer().getContent());
            } else {
                questionHolder.questionState.setText("待完善");
            }
            questionHolder.questionState.setTextColor(context.getResources().getColor(R.color.answer_queston_orange_color));
            questionHolder.hideAnswerDetails();
        } else if (item.getNextStep() == 4) {
            questionHolder.questionState.setText("问题标记为已解决");
            questionHolder.questionState.setTextColor(context.getResources().getColor(R.color.answer_queston_gray_text_color));
            questionHolder.hideAnswerDetails();
        } else if (item.getNextStep() == 3) {
            questionHolder.hideAnswerDetails();
            questionHolder.questionState.setText("等待老师回复");
            questionHolder.questionState.setTextColor(context.getResources().getColor(R.color.answer_queston_gray_text_color));
        }
        else {
            // An empty teacher name is cleared explicitly so a recycled holder does not keep the
            // previous item's name.
            if (!TextUtils.isEmpty(item.getAnswer().getTeacherName())) {
                questionHolder.teacherName.setText(item.getAnswer().getTeacherName());
            } else {
                questionHolder.teacherName.setText("");
            }
            questionHolder.answerContent.setText(item.getAnswer().getContent());
            questionHolder.answerTime.setText(String.format("发表于%s", item.getAnswer().getTime()));
            questionHolder.showAnswerDetails();
        }


        // The badge is set in both directions on every bind for the same recycling reason.
        if (QuestionDialogs.hasTeacherUpdate(item)) {
            questionHolder.badgeView.setVisibility(View.VISIBLE);
        } else {
            questionHolder.badgeView.setVisibility(View.GONE);
        }
    }

    public AnswerQuestionAdapter(Context context, boolean flag){
        questions = new ArrayList<>();
        this.context = context;
    }

    public interface OnQuestionClickListener{
        void onItemClick(View view, int position);
    }

    public class QuestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private CardView card;
        private TextView questionContent;
        private TextView answerContent;
        private TextView teacherName;
        private TextView answerTime;
        private TextView questionState;
        private ImageView badgeView;
        private View hintLine;

        /**
         * Looks up the child views once per holder; only the card is wired to this holder's
         * onClick, so taps elsewhere in the row reach the listener only if they land on the card.
         */
        QuestionViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.item_question_card);
            card.setOnClickListener(this);

            questionContent = itemView.findViewById(R.id.item_question_content);
            answerContent = itemView.findViewById(R.id.item_answer_content);
            teacherName = itemView.findViewById(R.id.item_answer_teacher_name);
            answerTime = itemView.findViewById(R.id.item_answer_time);

            questionState = itemView.findViewById(R.id.item_question_state);
            badgeView = itemView.findViewById(R.id.item_badge_view);
            hintLine = itemView.findViewById(R.id.item_hint_line);
        }

        private void hideAnswerDetails(){
            answerContent.setVisibility(View.GONE);
            teacherName.setVisibility(View.GONE);
            answerTime.setVisibility(View.GONE);
            hintLine.setVisibility(View.GONE);
            questionState.setVisibility(View.VISIBLE);
        }

        private void showAnswerDetails(){
            answerContent.setVisibility(View.VISIBLE);
            teacherName.setVisibility(View.VISIBLE);
            answerTime.setVisibility(View.VISIBLE);
            hintLine.setVisibility(View.VISIBLE);
            questionState.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time, so the listener gets the row's current adapter
            // position rather than the position it had when it was bound.
            if (listener != null) listener.onItemClick(view, getAdapterPosition());
        }
    }
}
