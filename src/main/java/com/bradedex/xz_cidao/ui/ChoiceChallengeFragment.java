/*
 * Runs one multiple-choice vocabulary round inside ActivityComplexChallenge. It asks the shared
 * MixRecite session for a question, fills up to four choice rows with the meanings of notebook
 * entries, and turns taps or keyboard keys into a selection. The fragment moves between a question
 * stage and a result stage, held in stage. onConfirm is reached from Enter, space or a
 * RefreshEvent2: it submits in the question stage and advances in the result stage. Submission
 * compares the selected notebook id with the session's right id, updates hearts and the host's
 * flags, plays feedback and posts AnswerResultEvent. Most methods assume the fragment is attached
 * to that activity and that bindViews has run.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.keyboard.KeyboardInputListener;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;

import analytics.ConfigHolder;
import analytics.AnalyticsReporterHolder;
import audio.AudioPlayer;
import de.greenrobot.event.EventBus;
import events.AppEvents;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Serves as View.OnClickListener for the listen, main-area and exit views. It is also the
 * KeyboardInputListener that the host forwards key input to once onCreateView registers it as
 * keyboardHandler.
 */
public class ChoiceChallengeFragment extends Fragment implements View.OnClickListener, KeyboardInputListener {
    private int unusedCount;
    protected ViewGroup listenButton;

    protected Button exitButton;
    protected TextView answerTextView;
    protected TextView smallAboveTextView;
    protected ViewGroup choiceGroup;
    private ViewGroup progressGroup;
    protected TextView choiceLabel0;
    protected TextView choiceLabel1;
    protected TextView choiceLabel2;
    protected TextView choiceLabel3;
    protected ViewGroup sentenceGroup0;
    protected ViewGroup sentenceGroup1;
    protected ViewGroup sentenceGroup2;
    protected ViewGroup sentenceGroup3;
    protected TextView choiceText0;
    protected TextView choiceText1;
    protected TextView choiceText2;
    protected TextView choiceText3;
    /**
     * Error lines are hidden each time enterQuestionStage runs.
     */
    private View errorLine0;
    private View errorLine1;
    private View errorLine2;
    protected View choiceLine0;
    protected View choiceLine1;
    protected View choiceLine2;
    protected View choiceLine3;
    protected View choiceLine4;
    protected ViewGroup mainColorGroup;
    private TextView answerStatTextView;
    /**
     * Values of stage. In the question stage taps select and confirm submits. In the result stage
     * taps are ignored and confirm advances.
     */
    private final int E_QUESTION_TYPE = 0;
    private final int E_RESULT_TYPE = 1;
    private int questionMode; //0: question;  1: answered right;  2: answered wrong
    /**
     * Notebook ids of the current choices, in row order. GetRightIdxC indexes into this array, and
     * it stays null until loadQuestion fills it.
     */
    private int[] sentenceIds = null;

    /**
     * Set by loadQuestion from the right entry. word is its stripped form, translation the
     * formatJapaneseWord form shown on the right row once it is marked, and explanation its
     * decrypted meaning, used to match choices that carry an identical meaning.
     */
    private String word;
    private String translation;
    private String explanation;
    private int rightWordId;
    /**
     * Current selection. resetChoices and resetSession set the id and index to -1 and the text to
     * empty, meaning nothing is chosen.
     */
    private int selectedWordId;
    private String selectedText;
    public int selectedIndex;

    protected TextView resultTagTextView;
    /**
     * Starts at 0, the question stage.
     */
    protected int stage=0;
    /**
     * Parallel lists filled by bindViews. Index i in sentenceGroups, choiceLabels and choiceTexts
     * is row i, which matches sentenceIds[i].
     */
    protected ArrayList<ViewGroup> sentenceGroups;
    protected ArrayList<View> choiceLines;
    protected ArrayList<TextView> choiceLabels;
    protected ArrayList<TextView> choiceTexts;
    private void hideWithFade(View inView) {
        inView.setVisibility(View.INVISIBLE);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(175);
        alphaAnimation.setFillAfter(false);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        inView.startAnimation(alphaAnimation);
    }

    /**
     * Carries the delayed auto-submit from checkAnswer, so onDestroy can drop it.
     */
    private Handler handler = new Handler();
    /**
     * Shared by all four rows, and also reached through callOnClick from onInput and onDelete.
     * Rows get an Integer tag in loadQuestion. A row with no tag, or with a tag beyond the current
     * sentenceIds length, is ignored. For example, tag 3 left over from an earlier four-choice
     * question is rejected when there are only three choices.
     */
    private View.OnClickListener choiceClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ViewGroup vg = (ViewGroup) v;
            if (vg.getTag()==null)  return;
            int myIndex = (Integer) vg.getTag();
            if (myIndex < 0 || myIndex >= sentenceIds.length) {
                return;
            }
            // Taps in the result stage do nothing.
            if (stage == E_RESULT_TYPE) return;
            //read the chosen answer
            int answerId = sentenceIds[myIndex];
            String answerValue =  getChallengeActivity().getNoteBook().ReadWord(answerId);
            String answerExplain = getChallengeActivity().getNoteBook().ReadDecryptExplain(answerId);
            String answerText = AppUtils.stripWord(answerValue);
            // A distractor whose meaning text equals the right answer's is treated as the right
            // answer. Example: the right row is 2 and row 0 has the same meaning; tapping row 0
            // switches myIndex to 2, so the highlight and the selection land on row 2.
            if (answerExplain.equals(explanation)) {
                //same explanation as the right answer: use right answer
                myIndex = getMixRecite().GetRightIdxC() ;
                answerId = sentenceIds[myIndex];
                answerValue =  getChallengeActivity().getNoteBook().ReadWord(answerId);
                answerExplain = getChallengeActivity().getNoteBook().ReadDecryptExplain(answerId);
                answerText = AppUtils.stripWord(answerValue);
            }
            if (stage == E_RESULT_TYPE) return;

            // Tapping the already-selected entry deselects it: rows return to their defaults and
            // the host round state is reset. Any other entry becomes the selection and is checked
            // at once.
            if (answerId == selectedWordId) {
                resetChoices();
                getChallengeActivity().resetRound();
            } else {
                //highlight the current choice
                highlightChoice(myIndex);

                selectedText = answerText;
                selectedWordId = answerId;
                selectedIndex = myIndex;
                checkAnswer();
            }
            noOpHook();
        }
    };

    private void noOpHook() {

    }

    /**
     * Hides the choices, shows the right word's detail and plays feedback unless voice effects are
     * off. A right answer (questionMode 1) plays sound 1 and then, 400 ms later, the word or its
     * reading. A wrong one plays sound 2.
     */
    private void enterResultStage() {
        stage = E_RESULT_TYPE;
        choiceGroup.setVisibility(View.GONE);
        clearResultState();
        showWordDetail(questionMode == 1);
        if (!AppPreferences.isCloseVoiceEffect()) {
            if (questionMode == 1) {
                ConfigHolder.getInstance().playSound(1);
                // This runnable goes through a fresh Handler rather than the field, so onDestroy
                // does not remove it. The lifecycle check keeps it from speaking once the fragment
                // is below STARTED.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                            playWordOrMeaning();
                        }
                    }
                }, 400);
            } else {
                ConfigHolder.getInstance().playSound(2);
            }
        }
        getChallengeActivity().updateChallengeIcon(2);

    }

    /**
     * Returns to the question stage: error lines hidden, choice area shown, host icon set to 0.
     * loadQuestion calls this as its last step.
     */
    private void enterQuestionStage() {
        errorLine0.setVisibility(View.GONE);
        errorLine1.setVisibility(View.GONE);
        errorLine2.setVisibility(View.GONE);
        stage = E_QUESTION_TYPE;
        choiceGroup.setVisibility(View.VISIBLE);
        getChallengeActivity().updateChallengeIcon(0);
    }

    /**
     * Clears the selection and restores every row's default background and colours. Row text and
     * visibility are left for loadQuestion to set.
     */
    private void resetChoices() {
        selectedWordId = -1;
        selectedText = "";
        selectedIndex = -1;

        setAnswerText("");
        for (int i = 0; i < sentenceGroups.size(); ++i) {
            AppUtils.setBackgroundRes(getActivity(), sentenceGroups.get(i), R.drawable.while_line_button_selector);
            choiceLabels.get(i).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));

            choiceTexts.get(i).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
        }
    }

    /**
     * Creates the fragment with an empty argument bundle. All of its data comes from the host
     * activity instead.
     */
    public static ChoiceChallengeFragment newInstance() {
        ChoiceChallengeFragment fragment = new ChoiceChallengeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs prepareQuestionData first, which hides the host's explain area, then passes the right
     * word and its details to showExplanation. GetExplainBasic output is used only when it splits
     * into exactly two newline-separated lines. "a\nb" gives pron "a" and mean "b"; one line or
     * three lines leave both empty.
     */
    private void showWordDetail(boolean hasUpdate) {
        prepareQuestionData();
        String word = getChallengeActivity().getNoteBook().ReadWord(rightWordId);
        String explain = this.explanation;

        String pron = "";
        String mean = "";
        String basicExplain = getChallengeActivity().dictionary.GetExplainBasic(word);
        if (basicExplain.length() > 0) {
            String[] substr = basicExplain.split("\n");
            if (substr.length == 2) {
                pron = substr[0].trim();
                mean = substr[1].trim();
            }
        }
        getChallengeActivity().showExplanation(
                hasUpdate, null, word, explain, pron, mean );
    }

    /**
     * Saves notebook changes before exitChallenge is called, while the host is still running.
     */
    private void leaveActivity() {
        getChallengeActivity().saveNotebookChanges();
        getChallengeActivity().exitChallenge();
    }

    /**
     * Returns the screen width in pixels minus the value AppUtils.dpToPx gives for 136 on this
     * activity.
     */
    private int getDisplayWidthMargin() {
        DisplayMetrics dm = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels - AppUtils.dpToPx(getChallengeActivity(), 136);
    }

    /**
     * A wrong answer costs a heart only outside reverse mode, and only while hearts is above zero,
     * so this never drives the count negative. animateBeanMove runs only when a heart is actually
     * taken.
     */
    private void useHeart() {
        if (getChallengeActivity().isReverseMode()) {
            return;
        }
        if (getChallengeActivity().hearts > 0) {
            getChallengeActivity().hearts -= 1;
            getChallengeActivity().animateBeanMove();
        }
    }

    /**
     * Called from onConfirm in the result stage. It removes the current question from the session,
     * passing whether it was answered right. The host's nextQuestion runs unless the answer was
     * wrong in reverse mode and questions remain. Example: reverse mode, wrong answer, DataSize 4
     * after removal, so only prepareQuestionData runs. With DataSize 0, nextQuestion runs anyway.
     */
    private void removeAnsweredChoice() {
        boolean checkRefill = false;
        int rightIdxC = getMixRecite().GetRightIdxC();
        boolean isRight = (questionMode == 1);
        getMixRecite().RemoveOneChoiceC(rightIdxC, questionMode == 1);

        if (isRight || !getChallengeActivity().isReverseMode())
            checkRefill = true;

        // when no question is left the next step is always triggered
        if (getMixRecite().DataSize() == 0) {
            checkRefill = true;
        } else {
            prepareQuestionData();
        }

        if (checkRefill) {
            getChallengeActivity().nextQuestion();
        }

        // NextQuestionEvent2 is posted in every case, after any nextQuestion call.
        EventBus.getDefault().post(new AppEvents.NextQuestionEvent2());
    }

    /**
     * Out-of-range indexes are ignored. Every other row gets the default selector and colours
     * back, so at most one row looks selected.
     */
    private void highlightChoice(int idx) {
        if (idx < 0 || idx >= sentenceGroups.size()) {
            return;
        }
        for (int i = 0; i < sentenceGroups.size() ; ++i) {
            if (i != idx) {
                AppUtils.setBackgroundRes(getActivity(), sentenceGroups.get(i), R.drawable.while_line_button_selector);
                choiceLabels.get(i).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
                choiceTexts.get(i).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
            }
        }

        // The selected row gets the pressed colour as a plain background colour. This replaces its
        // selector drawable until resetChoices or another highlight puts it back.
        sentenceGroups.get(idx).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));

        choiceLabels.get(idx).setTextColor(getResources().getColor(R.color.zz_main_color));
        choiceTexts.get(idx).setTextColor(getResources().getColor(R.color.zz_main_color));
    }

    private void clearResultState() {
    }

    /**
     * Reached when the wrong flag is set and the right entry is picked. It turns that row green
     * and replaces its meaning with translation under the Japanese locale. The length guard stops
     * early when there are fewer than four choices.
     */
    private void markRightChoice() {
        for(int i = 0; i < sentenceGroups.size(); ++i) {
            if( i>= sentenceIds.length) break;
            if (sentenceIds[i] == rightWordId) {
                choiceLabels.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceTexts.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));

                AppUtils.applyTextLocale(choiceTexts.get(i), Locale.JAPANESE);
                choiceTexts.get(i).setText(translation);
            }
        }
    }

    /**
     * Keeps only the right row visible, green on the pressed colour with translation, and shows
     * the choice lines around it. If rightWordId is not among the choices, rightIdx stays -1 and
     * every line, choiceLine0 included, ends up hidden.
     */
    private void revealAnswers() {
        int rightIdx = -1;
        for(int i = 0; i < sentenceGroups.size(); ++i) {
            if( i>= sentenceIds.length) break;
            if (sentenceIds[i] == rightWordId) {
                rightIdx = i;
                choiceLabels.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceTexts.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));

                AppUtils.applyTextLocale(choiceTexts.get(i), Locale.JAPANESE);
                choiceTexts.get(i).setText(translation);

                sentenceGroups.get(i).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
            } else {
                sentenceGroups.get(i).setVisibility(View.INVISIBLE);
            }
        }

        // choiceLines.get(i) is choiceLine(i+1). So for rightIdx 2, entries 1 and 2 show, that is
        // choiceLine2 and choiceLine3. choiceLine0 is not in the list and is shown only for row 0.
        for (int i = 0; i < choiceLines.size(); ++i ) {
            View vi = choiceLines.get(i);
            if (i == rightIdx || i == rightIdx - 1) {
                vi.setVisibility(View.VISIBLE);
            } else {
                vi.setVisibility(View.INVISIBLE);
            }
        }
        if (rightIdx == 0) {
            choiceLine0.setVisibility(View.VISIBLE);
        } else {
            choiceLine0.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Replays the question sentence only while the result stage is showing.
     */
    private void playIfResultStage() {
        if (stage == E_RESULT_TYPE) {
            playQuestionAudio();
        }
    }

    private void playQuestionAudio() {
        String question = getMixRecite().GetQuestionSentenceC();
        AudioPlayer.getInstance().play(question);
    }

    /**
     * Plays the right entry's word through the host, looked up by GetRightNoteBookIdxC.
     * loadQuestion calls it for each new question; the listen button and the main area replay it.
     */
    private void playWordAudio() {
        int rightId = getMixRecite().GetRightNoteBookIdxC();
        String word = getChallengeActivity().getNoteBook().ReadWord(rightId);
        getChallengeActivity().playNow(word);
    }

    /**
     * With reading speech off, this is just playWordAudio. Otherwise it plays the first line of a
     * two-line GetExplainBasic result. It falls back to the word when that line is missing, so a
     * one-line dictionary entry plays the word.
     */
    private void playWordOrMeaning() {
        if (!AppPreferences.isReadingSpeechEnabled()) {
            playWordAudio();
            return;
        }
        int rightId = getMixRecite().GetRightNoteBookIdxC();
        String word = getChallengeActivity().getNoteBook().ReadWord(rightId);
        String pron = "";
        String mean = "";
        String basicExplain = getChallengeActivity().dictionary.GetExplainBasic(word);
        if (basicExplain.length() > 0) {
            String[] substr = basicExplain.split("\n");
            if (substr.length == 2) {
                pron = substr[0].trim();
                mean = substr[1].trim();
            }
        }
        if (pron.length() > 0) {
            getChallengeActivity().playNow(pron);
        } else {
            getChallengeActivity().playNow(word);
        }

    }

    /**
     * Acts only while the host's wrong flag is set; otherwise a tap only selects, and scoring
     * waits for onConfirm. Picking the right row marks it green and schedules submitAnswer after
     * 350 ms. A wrong pick resets the host round instead.
     */
    private void checkAnswer() {
        if (getChallengeActivity().isWrongFlagSet()) {
            int idxInQuestionSentence = getMixRecite().GetRightIdxC();
            int answerId = sentenceIds[idxInQuestionSentence];
            if (selectedWordId ==  answerId) {
                markRightChoice();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Re-read when the runnable fires. It submits only if the fragment is
                        // still in the question stage and the selection still equals the current
                        // right id. A deselect, or a submit by confirm within those 350 ms, leaves
                        // it idle.
                        int latestIdxInQuestionSentence = getMixRecite().GetRightIdxC();
                        int latestAnswerId = sentenceIds[latestIdxInQuestionSentence];
                        if (stage == E_QUESTION_TYPE && selectedWordId ==  latestAnswerId) {
                            submitAnswer();
                        }
                    }
                }, 350);
            }else {
                getChallengeActivity().resetRound();
            }
        }
    }

    /**
     * Does nothing when the session is empty. Otherwise it resets the selection and asks MixRecite
     * to prepare a question; on failure it shows a toast and finishes the activity. With n
     * choices, rows 0 to n-1 get meanings, tags and visibility, and rows from n up to 3 are hidden
     * while their lines stay visible.
     */
    private void loadQuestion() {
        if (getMixRecite().DataSize() == 0) return;
        resultTagTextView.setVisibility(View.INVISIBLE);
        answerStatTextView.setVisibility(View.INVISIBLE);
        resetChoices();
        noOpHook();
        NoteBook noteBook = getChallengeActivity().getNoteBook();
        boolean isPrepareOK = getMixRecite().PrepareQuestion();
        if(isPrepareOK) {
            sentenceIds = getMixRecite().GetSentenceChoicesC();
            int viewGroupCount = sentenceGroups.size();
            int i;
            for(i = 0; i < viewGroupCount; ++i ) {
                if(i >= sentenceIds.length ) break;
                TextView text = choiceTexts.get(i);
                TextView label = choiceLabels.get(i);
                ViewGroup group = sentenceGroups.get(i);
                label.setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
                text.setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
                View vLine = choiceLines.get(i);
                int wordId = sentenceIds[i] ;

                String word = noteBook.ReadWord(wordId);
                String translation = noteBook.ReadDecryptExplain(wordId);
                // Meanings are shown under the default locale. markRightChoice and refreshChoices
                // switch a row to the Japanese locale when they replace its text.
                AppUtils.applyTextLocale(text, Locale.getDefault());
                text.setText(translation);
                group.setTag(Integer.valueOf(i));

                group.setVisibility(View.VISIBLE);
                vLine.setVisibility(View.VISIBLE);
            }
            for( ; i < viewGroupCount ; ++i) {
                ViewGroup group = sentenceGroups.get(i);
                View vLine = choiceLines.get(i);
                group.setVisibility(View.INVISIBLE);
                vLine.setVisibility(View.VISIBLE);
            }

            if( sentenceIds == null || sentenceIds.length == 0 ) {
                AppUtils.showLongToast("fail to load choice");
                getActivity().finish();
                return;
            }
            // Caches the right entry's id and forms in fields. The click listener,
            // markRightChoice, refreshChoices and showWordDetail read these fields rather than
            // asking the session again.
            int rightId = sentenceIds[ getMixRecite().GetRightIdxC() ];
            String rightWord = noteBook.ReadWord(rightId);
            String abbrWord = AppUtils.stripWord(rightWord);
            String abbrTranslation = AppUtils.formatJapaneseWord(rightWord);
            explanation = noteBook.ReadDecryptExplain(rightId);
            word = abbrWord;
            translation = abbrTranslation;
            rightWordId = rightId;

            setAnswerText("");
            // Speaks the new question's word right away, then resets questionMode and enters the
            // question stage.
            playWordAudio();

            questionMode = 0;
            enterQuestionStage();
        } else {
            AppUtils.showLongToast("Init Choice Fail");
            getActivity().finish();
            return;
        }
    }

    private void setAnswerText(String newAnswer) {
        answerTextView.setText(newAnswer);
    }

    /**
     * Only types 1 and 2 change the view. Both make answerStatTextView visible: type 1 with a
     * fixed label, type 2 with empty text. Any other value leaves it untouched.
     */
    private void setStatText(int type) {
        switch (type) {
            case 1:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("正确");
                break;
            case 2:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("");
                break;
        }
    }

    /**
     * Redraws rows after an answer. The right row turns green with translation, on the pressed
     * background if it was the selection. A wrong selection shows its own formatJapaneseWord form
     * on the pressed background. All other rows are hidden. The selected row's colours are then
     * overridden with the main colour, even when it is the right one.
     */
    private void refreshChoices() {
        for(int i = 0; i < sentenceGroups.size(); ++i) {
            if( i>= sentenceIds.length) break;
            int wordId = sentenceIds[i] ;
            if (wordId == rightWordId) {
                choiceLabels.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceTexts.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));

                AppUtils.applyTextLocale(choiceTexts.get(i), Locale.JAPANESE);
                choiceTexts.get(i).setText(translation);
                if (i == selectedIndex) {
                    sentenceGroups.get(i).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
                } else {
                    AppUtils.setBackgroundRes(getActivity(), sentenceGroups.get(i), R.drawable.while_line_button_selector);
                }
            } else {
                if (i == selectedIndex) {
                    String answerValue =  getChallengeActivity().getNoteBook().ReadWord(wordId);
                    String answerText =  AppUtils.formatJapaneseWord(answerValue);
                    AppUtils.applyTextLocale(choiceTexts.get(i), Locale.JAPANESE);
                    choiceTexts.get(i).setText(answerText);
                    sentenceGroups.get(i).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
                } else {
                    sentenceGroups.get(i).setVisibility(View.INVISIBLE);
                }
            }

            if (selectedIndex == i) {
                choiceLabels.get(i).setTextColor(getResources().getColor(R.color.zz_main_color));
                choiceTexts.get(i).setTextColor(getResources().getColor(R.color.zz_main_color));
            }
        }

        //choice line
        for (int i = 0; i < choiceLines.size(); ++i ) {
            View vi = choiceLines.get(i);
            if (i == selectedIndex || i == selectedIndex- 1) {
                vi.setVisibility(View.VISIBLE);
            } else {
                vi.setVisibility(View.INVISIBLE);
            }
        }
        if (selectedIndex == 0) {
            choiceLine0.setVisibility(View.VISIBLE);
        } else {
            choiceLine0.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Scores the selection against GetRightNoteBookIdxC. Confirming with nothing selected leaves
     * selectedWordId at -1, so it takes the wrong branch whenever the right id is not -1.
     */
    private void submitAnswer() {
        int rightId = getMixRecite().GetRightNoteBookIdxC() ;
        boolean hasError = (selectedWordId != rightId);

        if (!hasError) {
            getChallengeActivity().lastAnswerWrong = false;
            // questionMode must be set before enterResultStage, because it chooses the sound and
            // the update flag passed to showWordDetail.
            questionMode = 1;
            getChallengeActivity().onAnswerRight();
            String word =  getChallengeActivity().getNoteBook().ReadWord(selectedWordId);
            String answerText =  AppUtils.formatJapaneseWord(word);
            String explain = getChallengeActivity().getNoteBook().ReadDecryptExplain(selectedWordId);

            setStatText(questionMode);
            enterResultStage();

            EventBus.getDefault().post(new AppEvents.AnswerResultEvent(true));
        } else {
            // Wrong branch: it may cost a heart and sets questionMode 2 before enterResultStage,
            // so sound 2 plays. It then records the right entry's word with the current question
            // type and posts AnswerResultEvent(false).
            getChallengeActivity().lastAnswerWrong = true;

            useHeart();

            questionMode = 2;
            setStatText(2);
            enterResultStage();
            String scaryWord = getChallengeActivity().getNoteBook().ReadWord(rightId);
            getChallengeActivity().recordAnswer(scaryWord, getMixRecite().CurrentQuestionType());
            EventBus.getDefault().post(new AppEvents.AnswerResultEvent(false));
        }
    }

    /**
     * Must run before loadQuestion, since it fills the row lists that every redraw method indexes.
     * choiceLines leaves out choiceLine0, which the redraw methods handle separately.
     */
    private void bindViews(View rootView) {

        answerTextView = (TextView) rootView.findViewById(R.id.answerTextView);
        smallAboveTextView = rootView.findViewById(R.id.smallAboveTextView);
        smallAboveTextView.setVisibility(View.INVISIBLE);

        listenButton = rootView.findViewById(R.id.listenButton);
        listenButton.setOnClickListener(this);
        choiceGroup = (ViewGroup) rootView.findViewById(R.id.choiceGroup);

        errorLine2 = rootView.findViewById(R.id.errorLine2);
        errorLine1 = rootView.findViewById(R.id.errorLine1);
        errorLine0 = rootView.findViewById(R.id.errorLine0);

        exitButton = rootView.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        resultTagTextView = (TextView) rootView.findViewById(R.id.resultTagTextView);
        answerStatTextView = (TextView) rootView.findViewById(R.id.answerStatTextView);
        progressGroup = (ViewGroup) rootView.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);

        mainColorGroup = rootView.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);

        choiceLine0 = rootView.findViewById(R.id.choiceLine0);
        choiceLine1 = rootView.findViewById(R.id.choiceLine1);
        choiceLine2 = rootView.findViewById(R.id.choiceLine2);
        choiceLine3 = rootView.findViewById(R.id.choiceLine3);
        choiceLine4 = rootView.findViewById(R.id.choiceLine4);
        choiceLines = new ArrayList<>();
        choiceLines.add(choiceLine1);
        choiceLines.add(choiceLine2);
        choiceLines.add(choiceLine3);
        choiceLines.add(choiceLine4);

        choiceLabel0 = (TextView) rootView.findViewById(R.id.choiceLabel0);
        choiceLabel1 = (TextView) rootView.findViewById(R.id.choiceLabel1);
        choiceLabel2 = (TextView) rootView.findViewById(R.id.choiceLabel2);
        choiceLabel3 = (TextView) rootView.findViewById(R.id.choiceLabel3);
        choiceLabels = new ArrayList<>();
        choiceLabels.add(choiceLabel0);
        choiceLabels.add(choiceLabel1);
        choiceLabels.add(choiceLabel2);
        choiceLabels.add(choiceLabel3);

        choiceText0 = (TextView) rootView.findViewById(R.id.choiceTextView0);
        choiceText1 = (TextView) rootView.findViewById(R.id.choiceTextView1);
        choiceText2 = (TextView) rootView.findViewById(R.id.choiceTextView2);
        choiceText3 = (TextView) rootView.findViewById(R.id.choiceTextView3);
        choiceTexts = new ArrayList<>();
        choiceTexts.add(choiceText0);
        choiceTexts.add(choiceText1);
        choiceTexts.add(choiceText2);
        choiceTexts.add(choiceText3);

        sentenceGroup0 = (ViewGroup) rootView.findViewById(R.id.sentenceChoiceGroup0);
        sentenceGroup1 = (ViewGroup) rootView.findViewById(R.id.sentenceChoiceGroup1);
        sentenceGroup2 = (ViewGroup) rootView.findViewById(R.id.sentenceChoiceGroup2);
        sentenceGroup3 = (ViewGroup) rootView.findViewById(R.id.sentenceChoiceGroup3);
        sentenceGroups = new ArrayList<>();
        sentenceGroups.add(sentenceGroup0);
        sentenceGroups.add(sentenceGroup1);
        sentenceGroups.add(sentenceGroup2);
        sentenceGroups.add(sentenceGroup3);
        // Every row shares choiceClickListener, which identifies the row by its tag rather than
        // its view id.
        for(int i = 0; i < sentenceGroups.size(); ++i) {
            sentenceGroups.get(i).setOnClickListener(this.choiceClickListener);
        }

        // 0 is not a valid resource id, so the layout's own background stays when the host sets
        // none.
        if (getChallengeActivity().backgroundColorRes != 0) {
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().backgroundColorRes));
        }
    }

    /**
     * Clears the cached answer and selection, then asks the host to refresh hints. It is called
     * from onCreate, when the host activity is already attached.
     */
    private void resetSession() {
        word = "";
        translation = "";
        explanation = "";
        selectedWordId = -1;
        selectedText = "";
        selectedIndex = -1;
        getChallengeActivity().refreshHintState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetSession();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_choose_choice, container, false);
        // Without a session, the bare layout is returned. Views stay unbound, no question loads
        // and the fragment does not become the keyboard handler, so later calls that touch views
        // would fail.
        if( getMixRecite() == null ) {
            return rootView;
        }
        bindViews(rootView);

        loadQuestion();
        getChallengeActivity().noOpHook();
        // From here on, the host sends key input to onInput, onDelete and onEnter.
        getChallengeActivity().keyboardHandler = this;
        return rootView;
    }

    /**
     * EventBus delivers RefreshEvent2 only between onStart and onStop, while this fragment is
     * registered. It acts like Enter.
     */
    public void onEvent(AppEvents.RefreshEvent2 event) {
        onConfirm();
    }


    /**
     * The single confirm path for Enter, space and RefreshEvent2. Its effect depends only on the
     * current stage.
     */
    public void onConfirm() {
        switch (stage) {
            case E_QUESTION_TYPE:
                submitAnswer();
                break;
            case E_RESULT_TYPE:
                removeAnsweredChoice();
                break;
        }
    }

    protected void prepareQuestionData() {
        getChallengeActivity().hideExplainArea();
    }

    /**
     * The positive button only dismisses the dialog. The negative button reports abort analytics,
     * including heart count and question type, then saves and exits through leaveActivity.
     */
    public void showExitDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content("结束闯关");
        builder.negativeText("结束").positiveText("继续").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
                AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_abort_lesson_distribute", getChallengeActivity().lessonIndex);
                if (getChallengeActivity().hearts == 0) {
                    AnalyticsReporterHolder.getInstance().trackNamedEvent("z2_challenge_abort_no_heart");
                    AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_abort_no_heart_qtype", getMixRecite().CurrentQuestionType() );
                } else {
                    AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_abort_has_heart_qtype", getMixRecite().CurrentQuestionType() );
                }
                AnalyticsReporterHolder.getInstance().trackNamedEvent("z1_challenge_abort");
                AnalyticsReporterHolder.getInstance().recordEndTime();
                AnalyticsReporterHolder.getInstance().trackLearnTime("z1_challenge_abort_time_cost", AnalyticsReporterHolder.getInstance().getElapsedSeconds());
                AnalyticsReporterHolder.getInstance().trackLessonDistribute("z1_challenge_abort_heart_number", getChallengeActivity().hearts);
                // DataSize over totalQuestions as a truncated percent: 3 of 12 gives 25. With
                // totalQuestions 0, the float division yields Infinity or NaN, which the int cast
                // turns into Integer.MAX_VALUE or 0.
                int passPercentage = (int)(1.0f * getMixRecite().DataSize()/ getChallengeActivity().totalQuestions * 100);
                AnalyticsReporterHolder.getInstance().trackAbortPercentage("z1_challenge_abort_passed_percentage", passPercentage);
                leaveActivity();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        builder.cancelable(true);
        builder.build().show();
    }

    /**
     * The shared session held by the host. onCreateView checks it for null before binding
     * anything.
     */
    public MixRecite getMixRecite() {
        return getChallengeActivity().reciteSession;
    }

    /**
     * Casts the host. Every host-backed call here assumes the fragment sits in
     * ActivityComplexChallenge and is attached, since getActivity is null otherwise.
     */
    public ActivityComplexChallenge getChallengeActivity() {
        return (ActivityComplexChallenge) getActivity();
    }

    /**
     * Re-taps the selected row, so the click listener sees the same id and deselects it. With
     * nothing selected (-1), no case matches.
     */
    @Override
    public void onDelete() {
        switch (selectedIndex) {
            case 0: sentenceGroup0.callOnClick();break;
            case 1: sentenceGroup1.callOnClick();break;
            case 2: sentenceGroup2.callOnClick();break;
            case 3: sentenceGroup3.callOnClick();break;
        }
    }

    /**
     * Digits 1 to 4 and letters a to d in either case pick rows 0 to 3 through the same click path
     * as a tap. A space confirms like Enter, and other keys are ignored.
     */
    @Override
    public void onInput(String key) {
        if (key.equals("1") || key.equals("a") || key.equals("A")) {
            sentenceGroup0.callOnClick();
        } else if (key.equals("2") || key.equals("b") || key.equals("B")) {
            sentenceGroup1.callOnClick();
        } else if (key.equals("3") || key.equals("c") || key.equals("C")) {
            sentenceGroup2.callOnClick();
        } else if (key.equals("4") || key.equals("d") || key.equals("D")) {
            sentenceGroup3.callOnClick();
        } else if (key.equals(" ")) {
            onConfirm();
        }
    }

    @Override
    public void onEnter() {
        onConfirm();
    }



    /**
     * The listen button and the main colour area both replay the word; the exit button asks for
     * confirmation before leaving.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.listenButton:
            case R.id.mainColorGroup:
                playWordAudio();
                break;
            case R.id.ll_packman_container:
                getChallengeActivity().revealMainLayout();
                break;
            case R.id.exit_button:
                showExitDialog();
                break;
        }
    }

    /**
     * Registration is paired with onStop, so events reach this fragment only while it is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Drops the pending auto-submit from checkAnswer, so it cannot call submitAnswer after the
     * fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler!=null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
}
