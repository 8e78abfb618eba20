/*
 * Runs one fill-in-the-blank sentence question with up to four word choices, drawing the question,
 * choices and answer from the host ActivityComplexChallenge's MixRecite session and NoteBook.
 * onCreateView binds the views. loadQuestion then prepares the question and fills the choices, and
 * showSentence renders the sentence with a blank, either in the furigana view or as HTML in a
 * plain TextView. Taps and keyboard keys select a choice, which previews that word in the blank.
 * onConfirm submits while answerPhase is 0, and in phase 1 removes the question and posts
 * NextQuestionEvent2. Several methods share selectedWordId, selectedIndex, answerState,
 * sentenceChoices and rightIdx, so loadQuestion must run before any submit, because submitChoice
 * indexes sentenceChoices.
 */
package com.bradedex.xz_cidao.ui;

import android.text.TextUtils;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextPaint;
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
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;

import analytics.AnalyticsReporterHolder;
import analytics.ConfigHolder;
import analytics.ExpDictionaryHolder;
import audio.AudioPlayer;
import de.greenrobot.event.EventBus;
import events.AppEvents;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChallengeSentenceFragment extends Fragment implements View.OnClickListener, KeyboardInputListener {
    /**
     * Start and end offsets of the answer word inside the furigana text, produced by
     * FuriganaUtils.findBoldRange; {-1, -1} until buildFurigana succeeds.
     */
    private int[] furiganaRange = {-1, -1};
    /**
     * Set by buildFurigana during loadQuestion; showSentence and showResultTag use it to choose
     * between the furigana view and the plain sentence TextView.
     */
    private boolean hasFurigana = false;

    protected ViewGroup sentenceGroup;
    protected ViewGroup mainColorGroup;
    protected ViewGroup choiceGroup0, choiceGroup1, choiceGroup2, choiceGroup3;
    protected ViewGroup choiceContainer;
    /**
     * Holds choiceGroup0..3 in order, so list index i matches the group's tag and position i in
     * sentenceChoices.
     */
    protected ArrayList<ViewGroup> choiceGroups;

    private ViewGroup progressGroup;
    protected View choiceLine0, choiceLine1, choiceLine2, choiceLine3, choiceLine4;
    /**
     * Holds only choiceLine1..4, so list index i is the line after choice i and i - 1 is the line
     * before it; choiceLine0, above choice 0, is toggled separately.
     */
    protected ArrayList<View> choiceLines;
    protected TextView choiceLabel0, choiceLabel1, choiceLabel2, choiceLabel3;
    protected ArrayList<TextView> choiceLabels;
    protected TextView choiceText0, choiceText1, choiceText2, choiceText3;
    protected ArrayList<TextView> choiceTexts;
    protected TextView sentenceTextView;
    protected SentenceFuriganaView furiganaView;
    protected TextView translationTextView;
    private View errorLine0, errorLine1, errorLine2;

    protected TextView resultTag;
    protected Button exitButton;

    /**
     * 0 while unanswered, 1 after a right submit, 2 after a wrong one; showSentence reads it to
     * pick the markup, and removeCurrentQuestion treats 1 as a perfect round.
     */
    private int answerState;
    private int[] sentenceChoices = null; // 四个选项对应的单词在notebook中的序号
    protected int answerPhase; // 0 answering, 1 answer shown，初始状态为0
    private int rightIdx; // 当前题目正确答案在notebook中的序号
    private String rightWord;
    private String rightReading;
    private String rightExplain;
    private String selectedWord;
    private String blankSentence; // 挖掉答案的句子
    /**
     * Sentence in FuriganaUtils text form; blankSentence is derived from it and it is shown whole
     * once the right reading is submitted.
     */
    private String furiganaText;
    /**
     * Notebook id of the selected choice, or -1 when nothing is selected; compared against the
     * right word id to grade the answer.
     */
    private int selectedWordId;
    /**
     * Position 0..3 of the selected choice, or -1; onEnter re-clicks the group at this position.
     */
    public int selectedIndex;
    /**
     * Paint of the plain sentence TextView, captured so the furigana view measures text with the
     * same paint.
     */
    private TextPaint sentencePaint;

    /**
     * Runs the delayed auto-submit from checkAutoAdvance; onDestroy clears all of its pending
     * callbacks so none run after the fragment is gone.
     */
    private Handler handler = new Handler();

    /**
     * The arguments Bundle is empty; the question data comes from the host activity, not from
     * arguments.
     */
    public static ChallengeSentenceFragment newInstance() {
        ChallengeSentenceFragment fragment = new ChallengeSentenceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the previous answer and selection and has the activity refresh its hint state;
        // the activity is already attached by onCreate.
        resetState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.fragment_sentence_challenge_u2, container, false);
        // Without a recite session the layout is returned unbound: no listeners are set, no
        // question loads, and this fragment is not made the keyboard handler.
        if (getMixRecite() == null) return v;

        bindViews(v);
        loadQuestion();
        getChallengeActivity().noOpHook();
        // From here the activity routes key input to onInput, onEnter and onDelete of this
        // fragment.
        getChallengeActivity().keyboardHandler = this;
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }


    @Override
    public void onEnter() {
        // Re-clicks the selected choice; with selectedIndex -1 no case matches and Enter does
        // nothing. Clicking the selected choice again is handled as a replay in
        // choiceClickListener.
        switch (selectedIndex) {
            case 0:
                choiceGroup0.callOnClick();
                break;
            case 1:
                choiceGroup1.callOnClick();
                break;
            case 2:
                choiceGroup2.callOnClick();
                break;
            case 3:
                choiceGroup3.callOnClick();
                break;
        }
    }

    @Override
    public void onInput(String key) {
        // Keys 1-4 and a-d (either case) click choices 0-3, and space confirms; any other key is
        // ignored. callOnClick runs the listener even when a group is invisible.
        if (key.equals("1") || key.equals("a") || key.equals("A")) {
            choiceGroup0.callOnClick();
        } else if (key.equals("2") || key.equals("b") || key.equals("B")) {
            choiceGroup1.callOnClick();
        } else if (key.equals("3") || key.equals("c") || key.equals("C")) {
            choiceGroup2.callOnClick();
        } else if (key.equals("4") || key.equals("d") || key.equals("D")) {
            choiceGroup3.callOnClick();
        } else if (key.equals(" ")) {
            onConfirm();
        }
    }

    @Override
    public void onClick(View v) {
        // Taps on the sentence area or the colored background only play audio, and only once the
        // answer is shown (see onSentenceClick).
        switch (v.getId()) {
            case R.id.exit_button:
                showExitDialog();
                break;
            case R.id.ll_packman_container:
                getChallengeActivity().buyHeart();
                break;
            case R.id.sentenceGroup:
            case R.id.mainColorGroup:
                onSentenceClick();
                break;
        }
    }

    /**
     * Also runs from onCreate, before any view exists, so it touches only fields and the activity.
     */
    private void resetState() {
        rightWord = "";
        rightReading = "";
        rightExplain = "";
        selectedWordId = -1;
        selectedWord = "";
        selectedIndex = -1;
        getChallengeActivity().refreshHintState();
    }

    /**  事件订阅  */
    public void onEvent(AppEvents.ShowTranslationQuestionEvent event) {
        // The event works like a confirm: it submits in the answering phase and advances in the
        // answer phase.
        onConfirm();
    }

    private View.OnClickListener choiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Groups get a tag only in loadQuestion, and the tag is checked against
            // sentenceChoices, so a group with no word ignores the click.
            ViewGroup group = (ViewGroup) view;
            if (group.getTag() == null) {
                return;
            }

            int idx = (int) (group.getTag());
            if (idx < 0 || idx >= sentenceChoices.length) {
                return;
            }

            int wordId = sentenceChoices[idx];
            NoteBook nb = getChallengeActivity().getNoteBook();
            String rawWord = nb.ReadWord(wordId);
            String word = AppUtils.getFirstPart(rawWord);
            // The word is read before this check, but nothing changes once the answer is shown.
            if (answerPhase == 1) {
                // 已经显示正确答案了，不能再点了
                return;
            }

            //如果点重了，说明是想听发音。
            if (wordId == selectedWordId) {
                // A second tap on the selected word clears the selection (selectedWordId becomes
                // -1), re-blanks the sentence and plays the word's audio, so a third tap selects
                // it again.
                resetChoiceColors();
                getChallengeActivity().resetRound();
                AudioPlayer.getInstance().play(rawWord);
            } else {
                // 高亮新的选择，取消之前的高亮状态
                highlightChoice(idx);

                selectedWord = word;
                selectedWordId = wordId;
                selectedIndex = idx;

                // Previews the tapped word in the blank. In furigana mode it falls into
                // showSentence's third case, because the first part of the word is passed here
                // rather than the reading.
                showSentence(word);

                // Once the activity's wrong flag is set, choosing the right word submits
                // automatically (see checkAutoAdvance).
                checkAutoAdvance();
            }
            refreshFeedback();
        }
    };

    /**
     * Saves notebook changes through the activity; called after each answer and after removing a
     * question while others remain.
     */
    protected void notifyChallengeUpdated() {
        getChallengeActivity().saveNotebookChanges();
    }


    public void showExitDialog() {
        // The negative button ("结束") ends the challenge after reporting analytics. The positive
        // button ("继续") and cancelling only close the dialog.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content("结束闯关");
        builder.negativeText("结束").positiveText("继续");
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
                AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_abort_lesson_distribute", getChallengeActivity().lessonIndex);
                if (getChallengeActivity().hearts == 0) {
                    AnalyticsReporterHolder.getInstance().trackNamedEvent("z2_challenge_abort_no_heart");
                    AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_abort_no_heart_qtype", getMixRecite().CurrentQuestionType());
                } else {
                    AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_abort_has_heart_qtype", getMixRecite().CurrentQuestionType());
                }
                AnalyticsReporterHolder.getInstance().trackNamedEvent("z1_challenge_abort");
                AnalyticsReporterHolder.getInstance().recordEndTime();
                AnalyticsReporterHolder.getInstance().trackLearnTime("z1_challenge_abort_time_cost", AnalyticsReporterHolder.getInstance().getElapsedSeconds());
                AnalyticsReporterHolder.getInstance().trackLessonDistribute("z1_challenge_abort_heart_number", getChallengeActivity().hearts);
                // Ratio of DataSize to totalQuestions as a truncated percent, e.g. 5 and 20 give
                // 25. If totalQuestions is 0, float division gives infinity or NaN, which the int
                // cast turns into Integer.MAX_VALUE or 0.
                int progressPercent = (int) ((float) getMixRecite().DataSize() / (float) getChallengeActivity().totalQuestions * 100.0f);
                AnalyticsReporterHolder.getInstance().trackAbortPercentage("z1_challenge_abort_passed_percentage", progressPercent);


                // Saves the notebook first, then asks the activity to exit.
                leaveChallenge();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        builder.cancelable(true);

        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    public MixRecite getMixRecite() {
        return getChallengeActivity().reciteSession;
    }

    public ActivityComplexChallenge getChallengeActivity() {
        // Casts the host activity; throws ClassCastException under any other host and returns null
        // while the fragment is detached.
        return ((ActivityComplexChallenge) getActivity());
    }

    private void leaveChallenge() {
        getChallengeActivity().saveNotebookChanges();
        getChallengeActivity().exitChallenge();
    }

    private void reportAnswer(boolean isRight) {
        // Saves before showing the explanation. rightIdx here is the right word's notebook id, not
        // its choice position.
        notifyChallengeUpdated();
        NoteBook nb = getChallengeActivity().getNoteBook();
        String rawWord = nb.ReadWord(rightIdx);
        String answerText = rightExplain;
        String questionText = getMixRecite().GetQuestionSentence();
        String translation = getMixRecite().GetQuestionTranslation();
        getChallengeActivity().showExplanation(isRight, null, rawWord, answerText, questionText, translation);
    }

    private int getChoiceWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen width in pixels less 136dp converted to pixels, e.g. 1080px at 3x density leaves
        // 1080 - 408 = 672.
        return metrics.widthPixels - AppUtils.dpToPx(getChallengeActivity(), 136.0f);
    }

    private void consumeHeart() {
        // Reverse mode never costs a heart, and the count never goes below zero.
        if (getChallengeActivity().isReverseMode()) return;

        if (getChallengeActivity().hearts > 0) {
            getChallengeActivity().hearts--;
            getChallengeActivity().animateBeanMove();
        }
    }

    private void removeCurrentQuestion() {
        // GetRightIdx gives the right answer's choice position, which RemoveOneChoice takes along
        // with whether the round was answered right.
        int idx = getMixRecite().GetRightIdx();
        boolean perfectRound;

        if (answerState == 1) {
            perfectRound = true;
        } else {
            perfectRound = false;
        }

        getMixRecite().RemoveOneChoice(idx, perfectRound);

        // Progress moves on a right answer, or on any answer outside reverse mode. For example, a
        // wrong answer in reverse mode with questions left leaves the bar alone but still saves
        // the notebook.
        boolean updateProgress = perfectRound || !getChallengeActivity().isReverseMode();
        // With no questions left the progress bar always updates, and no save happens here.
        if (getMixRecite().DataSize() == 0) {
            // 没有剩余题目时总是更新
            updateProgress = true;
        } else {
            notifyChallengeUpdated();
        }

        if (updateProgress)
            getChallengeActivity().updateProgressBar();

        // The next question is not loaded here; whichever listener handles NextQuestionEvent2
        // moves on.
        EventBus.getDefault().post(new AppEvents.NextQuestionEvent2());
    }

    private void highlightChoice(int idx) {
        // An index outside 0..3 changes nothing. Otherwise every other group is reset to the
        // selector drawable and the chosen one gets the pressed color and the main text color.
        if (idx >= 0 && idx < choiceGroups.size()) {
            for (int i = 0; i < choiceGroups.size(); ++i) {
                if (i == idx) continue;
                AppUtils.setBackgroundRes(getActivity(), choiceGroups.get(i), R.drawable.while_line_button_selector);
                choiceLabels.get(i).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
                choiceTexts.get(i).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
            }

            choiceGroups.get(idx).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
            choiceLabels.get(idx).setTextColor(getResources().getColor(R.color.zz_main_color));
            choiceTexts.get(idx).setTextColor(getResources().getColor(R.color.zz_main_color));
        }
    }

    private void clearAnswerStatus() {
    }

    private void highlightRightChoices() {
        // 高亮显示正确的选项
        for (int i = 0; i < choiceGroups.size(); ++i) {
            if (i >= sentenceChoices.length) {
                break;
            }
            int thisChoice = sentenceChoices[i];
            if (thisChoice == rightIdx) {
                choiceLabels.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceTexts.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
            }
        }
    }

    private void showInstantResult() {
        // 显示选项和选择结果
        int lastGroup = -1;
        for (int i = 0; i < choiceGroups.size(); ++i) {
            if (i >= sentenceChoices.length) {
                break;
            }
            int thisChoice = sentenceChoices[i];
            if (thisChoice == rightIdx) {
                choiceLabels.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceTexts.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                AppUtils.applyTextLocale(choiceTexts.get(i), Locale.JAPANESE);
                choiceTexts.get(i).setText(rightReading);

                choiceGroups.get(i).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
                lastGroup = i;
            } else {
                // INVISIBLE keeps the other groups' space, so the right choice does not shift
                // position.
                choiceGroups.get(i).setVisibility(View.INVISIBLE);
            }
        }

        for (int i = 0; i < choiceLines.size(); ++i) {
            View line = choiceLines.get(i);
            // Shows list indices lastGroup and lastGroup - 1, the lines below and above the right
            // choice. For example, lastGroup 2 shows choiceLine3 and choiceLine2 and hides the
            // rest.
            if (i != lastGroup && i != lastGroup - 1) {
                line.setVisibility(View.INVISIBLE);
            } else {
                line.setVisibility(View.VISIBLE);
            }
        }

        if (lastGroup == 0) {
            choiceLine0.setVisibility(View.VISIBLE);
        } else {
            choiceLine0.setVisibility(View.INVISIBLE);
        }
    }

    private void onSentenceClick() {
        // During answering, sentence taps do nothing.
        if (answerPhase == 1) { // 显示了正确答案的时候
            speakQuestion();
        }
    }

    private void speakQuestion() {
        AudioPlayer.getInstance().play(getMixRecite().GetQuestionSentence());
    }

    private void checkAutoAdvance() {
        // Acts only after the activity has recorded a wrong key. The local rightIdx is a choice
        // position and hides the field of the same name, which holds a word id.
        if (getChallengeActivity().isWrongFlagSet()) { // 做过错误按键
            int rightIdx = getMixRecite().GetRightIdx();
            int rightWordId = sentenceChoices[rightIdx];

            // 正确选项已经选择了
            if (selectedWordId == rightWordId) {
                highlightRightChoices();

                // 自动进入下一题
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int rightIdx = getMixRecite().GetRightIdx();
                        int rightWordId = sentenceChoices[rightIdx];
                        if (answerPhase == 0 && selectedWordId == rightWordId) {
                            submitChoice();
                        }
                    }
                }, 200);
            } else {
                // Picking a wrong word after the flag is set makes the activity reset its round.
                getChallengeActivity().resetRound();
            }
        }
    }

    private boolean buildFurigana() {
        // Returns true only when the dictionary has a furigana form of the sentence and the answer
        // word's range is found both in the source and in the converted text; otherwise plain
        // rendering is used.
        String sentence = getMixRecite().GetQuestionSentence();
        String furisentence = ExpDictionaryHolder.lookupExpression(sentence);
        if (TextUtils.isEmpty(furisentence)) {
            return false;
        }

        furiganaText = FuriganaUtils.toFuriganaText(furisentence);
        furiganaRange = FuriganaUtils.findBoldRange(rightWord, rightReading, sentence, furisentence);
        int[] range = FuriganaUtils.findRangeIn(furiganaRange, furiganaText);
        // Both the range from findBoldRange and the range mapped into furiganaText must be
        // non-empty (end greater than start), or the method gives up.
        if (TextUtils.isEmpty(furiganaText) || furiganaRange[0] < 0 || furiganaRange[1] <= furiganaRange[0]
                || range[0] < 0 || range[1] <= range[0]) {
            return false;
        }

        // The paint must be captured before any furigana rendering, because showSentence passes it
        // to the furigana view.
        sentencePaint = sentenceTextView.getPaint();

        String word = furiganaText.substring(range[0], range[1]);
        String word1 = FuriganaUtils.toPlainText(word);
        // Strips "～" from the spelling; if that leaves nothing (e.g. a spelling of just "～") the
        // original spelling is kept.
        String correctWord = rightWord.replace("～", "");
        if (correctWord.length() == 0) {
            correctWord = rightWord;
        }
        String correctReading = rightReading.replace("～", "");

        // 处理例句中的读音和假名
        if (word1 == null || word1.equals(correctReading) || word1.equals(correctWord)) {
            // The blank is exactly three characters; showSentence relies on this when it
            // highlights furiganaRange[0] to furiganaRange[0] + 3.
            blankSentence = furiganaText.replace(word, "　　　"); // double bytes
        } else {
            String replacedText = furiganaText.replace(word, word1);
            range = FuriganaUtils.findRangeIn(furiganaRange, replacedText);
            String word2 = replacedText.substring(range[0], range[1]);
            blankSentence = replacedText.replace(word2, "　　　");
        }

        return true;
    }

    private void loadQuestion() {  // 呈现一个题目
        // An empty session leaves the view as it is.
        if (getMixRecite().DataSize() == 0) {
            return;
        }

        resultTag.setVisibility(View.INVISIBLE);
        resetChoiceColors();
        refreshFeedback();

        NoteBook nb = getChallengeActivity().getNoteBook();

        // PrepareQuestion must run before the choices, answer position, sentence and translation
        // are read from the session; if it fails the activity is closed.
        boolean prepOK = getMixRecite().PrepareQuestion();
        if (!prepOK) {
            AppUtils.showLongToast("无法开启例句闯关，可能是找不到例句。");
            getActivity().finish();
            return;
        }

        sentenceChoices = getMixRecite().GetSentenceChoices();

        int i;
        for (i = 0; i < choiceGroups.size(); ++i) {
            // Fills one group per choice and stops at four groups or at the end of
            // sentenceChoices; a null array fills none and is caught after the loop.
            if (sentenceChoices == null || i >= sentenceChoices.length)
                break;
            TextView readingView = choiceTexts.get(i);
            TextView labelView = choiceLabels.get(i);
            ViewGroup groupView = choiceGroups.get(i);
            labelView.setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
            readingView.setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
            View lineView = choiceLines.get(i);
            int wordId = sentenceChoices[i];
            String choiceWord = nb.ReadWord(wordId);
            String reading = AppUtils.getFirstPart(choiceWord);
            AppUtils.applyTextLocale(readingView, Locale.JAPANESE);
            readingView.setText(reading);
            // The tag is the choice position that choiceClickListener uses to index
            // sentenceChoices.
            groupView.setTag(i);
            groupView.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
        }
        // Groups without a choice are hidden but keep their space, and their lines stay visible.
        for(; i < choiceGroups.size(); ++i) {
            ViewGroup groupView = choiceGroups.get(i);
            View lineView = choiceLines.get(i);
            groupView.setVisibility(View.INVISIBLE);
            lineView.setVisibility(View.VISIBLE);
        }
        if (sentenceChoices == null || sentenceChoices.length == 0) {
            AppUtils.showLongToast("fail to load choice");
            getActivity().finish();
            return;
        }

        int rightIdx2 = getMixRecite().GetRightIdx();
        // GetRightIdx is a position within sentenceChoices; the word id at that position is the
        // right answer.
        int rightWordId = sentenceChoices[rightIdx2];
        String wholeWord = nb.ReadWord(rightWordId);
        String spelling = AppUtils.getFirstPart(wholeWord);
        String reading = AppUtils.getSecondPart(wholeWord);
        String explain = nb.ReadDecryptExplain(rightWordId);

        rightWord = spelling;
        rightReading = reading;
        rightExplain = explain;

        // From here rightIdx holds the right word's notebook id, which the answer-display methods
        // compare with sentenceChoices entries.
        rightIdx = rightWordId;

        // rightWord and rightReading must be set before this, because buildFurigana locates and
        // blanks them in the sentence.
        hasFurigana = buildFurigana();

        showSentence("");

        translationTextView.setText(getMixRecite().GetQuestionTranslation());

        // answerState is reset before rendering starts, so showSentence sees the unanswered state
        // until a submit.
        answerState = 0;
        enterQuestionState();
    }


    private void showSentence(String selectedSentence) {
        // 显示例句。确保既能做到显示高亮显示，又能不被遮挡，还能挖空。
        // 1. 有高亮文字，没有选择文字，挖空。 2. 有选择文字，不挖空。 3. 显示正确答案，全部高亮。

        if (hasFurigana) {
            sentenceTextView.setVisibility(View.GONE);
            furiganaView.setVisibility(View.VISIBLE);
            furiganaView.setStrikeThruText(false);

            if (selectedSentence.length() == 0 /* 刚开始 */) {
                // Highlights the three blank characters that buildFurigana inserted at
                // furiganaRange[0].
                furiganaView.setTextWithSpan(sentencePaint, blankSentence, furiganaRange[0], furiganaRange[0] + 3);
            } else if (selectedSentence.equals(rightReading)) {
                furiganaView.setTextWithSpan(sentencePaint, furiganaText, furiganaRange[0], furiganaRange[1]);
            } else {
                // animateFlag is set true by a wrong submit and false by a right one, so a wrong
                // answer's word is shown struck through.
                if (getChallengeActivity().animateFlag) {
                    furiganaView.setStrikeThruText(true);
                }
                String activeSentence = blankSentence.replace("　　　", selectedSentence);
                // The highlight covers the substituted word, e.g. a two-character selection spans
                // furiganaRange[0] to furiganaRange[0] + 2.
                furiganaView.setTextWithSpan(sentencePaint, activeSentence, furiganaRange[0], furiganaRange[0] + selectedSentence.length());
            }
        } else {
            sentenceTextView.setVisibility(View.VISIBLE);
            furiganaView.setVisibility(View.GONE);

            String oldSentence = getMixRecite().GetQuestionSentence();

            // Finds the first bracketed run, non-greedily. Only one with text inside counts: "[]"
            // has length 2 and leaves found false.
            Pattern regP = Pattern.compile("\\[.*?\\]");
            Matcher regM = regP.matcher(oldSentence);

            boolean found = false;
            String rawWord = "";
            String correctAnswer = "";

            if (regM.find()) {
                rawWord = regM.group(0); // 正常应该返回[おとしごら]
                if (rawWord.length() > 2) {
                    correctAnswer = rawWord.substring(1, rawWord.length() - 1);
                    found = true;
                }
            }

            String strToShow;
            // An empty selection renders a white underscore blank; otherwise "～" is removed and
            // the text is underlined in white. answerState must already be set, because a right
            // answer in state 1 shows the bracketed text instead of the selection.
            if (selectedSentence.length() == 0) { // 什么都还没开始
                strToShow = "<font color='#ffffff'>______</font>"; //白色横线
            } else {
                selectedSentence = selectedSentence.replace("～", "");
                switch (answerState) {
                    case 0:
                        strToShow = "<u><font color='#ffffff'>" + selectedSentence + "</font></u>";
                        break;
                    case 1: // 正确答案
                        if (!found) {
                            strToShow = "<u><font color='#ffffff'>" + selectedSentence + "</font></u>";
                        } else {
                            strToShow = "<u><font color='#ffffff'>" + correctAnswer + "</font></u>";
                        }
                        break;
                    case 2: // 错误
                        strToShow = "<u><font color='#ffffff'>" + selectedSentence + "</font></u>";
                        break;
                    default:
                        strToShow = selectedSentence;
                        break;
                }
            }


            // Without a bracketed answer the sentence is searched for the reading (with "～"
            // removed), then for the spelling, and otherwise a data-error message is shown. Every
            // occurrence is replaced, not just the first.
            if (!found) {
                String readCorrectWord = rightReading.replace("～", "");
                if (oldSentence.length() > 0 && readCorrectWord.length() > 0 &&
                        oldSentence.contains(readCorrectWord)) {
                    String fakeString = oldSentence.replace(readCorrectWord, strToShow);
                    sentenceTextView.setText(Html.fromHtml(fakeString));
                } else if (oldSentence.length() > 0 && oldSentence.contains(rightWord)) {
                    String fakeString = oldSentence.replace(rightWord, strToShow);
                    sentenceTextView.setText(Html.fromHtml(fakeString));
                } else {
                    String fakeString = "数据出错，请选择： " + rightWord + ", " + strToShow;
                    sentenceTextView.setText(Html.fromHtml(fakeString));
                }
            } else { // 正常情况，不会出错
                // For example, "A[xy]B" with selection "z" in state 0 becomes "A<u><font
                // color='#ffffff'>z</font></u>B" before HTML parsing.
                sentenceTextView.setText(Html.fromHtml(oldSentence.replace(rawWord, strToShow)));
            }
        }
    }


    private void showResultTag(int isRight) {
        // The tag is made visible for any value; values other than 1 and 2 keep whatever text it
        // had.
        resultTag.setVisibility(View.VISIBLE);

        switch (isRight) {
            case 1: // 答对了
                resultTag.setText("正确");
                break;
            case 2: // 答错了
                resultTag.setText("");
                if (!hasFurigana) {
                    // Wrong-answer lines match the plain sentence's line count of 1 to 3. Other
                    // counts, and furigana mode, leave the lines as enterQuestionState set them
                    // (GONE).
                    int lineCount = sentenceTextView.getLineCount();
                    switch (lineCount) {
                        case 3:
                            errorLine0.setVisibility(View.VISIBLE);
                            errorLine1.setVisibility(View.VISIBLE);
                            errorLine2.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            errorLine0.setVisibility(View.VISIBLE);
                            errorLine1.setVisibility(View.VISIBLE);
                            errorLine2.setVisibility(View.GONE);
                            break;
                        case 1:
                            errorLine0.setVisibility(View.VISIBLE);
                            errorLine1.setVisibility(View.GONE);
                            errorLine2.setVisibility(View.GONE);
                            break;
                    }
                }
                break;
        }
    }

    private void fadeOutView(final View v) {
        // The view is marked invisible at once; the animation draws a 175 ms fade from full to
        // zero alpha, and because fillAfter is false the view simply stays invisible afterwards.
        v.setVisibility(View.INVISIBLE);
        AlphaAnimation fadeOutAnimation = new AlphaAnimation(1, 0);
        fadeOutAnimation.setDuration(175);
        fadeOutAnimation.setFillAfter(false);

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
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
        v.startAnimation(fadeOutAnimation);
    }

    private void refreshFeedback() {
    }

    private void enterAnswerState() {
        // Phase 1 makes further choice taps return early and turns onConfirm into "next question".
        answerPhase = 1;
        choiceContainer.setVisibility(View.GONE);
        clearAnswerStatus();
        // Shows the explanation through the activity, passing whether the answer was right.
        reportAnswer(answerState == 1);

        if (answerState == 1) {
            ConfigHolder.getInstance().playSound(1);
            // sound
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                        speakQuestion();
                    }
                }
            }, 400);
        } else {
            ConfigHolder.getInstance().playSound(2);
        }

        getChallengeActivity().updateChallengeIcon(2);
    }

    private void enterQuestionState() {
        // Hides wrong-answer lines that showResultTag may have shown for the previous answer.
        errorLine0.setVisibility(View.GONE);
        errorLine1.setVisibility(View.GONE);
        errorLine2.setVisibility(View.GONE);
        answerPhase = 0;
        choiceContainer.setVisibility(View.VISIBLE);
        getChallengeActivity().updateChallengeIcon(0);
    }

    private void resetChoiceColors() {
        // Besides resetting colors this clears the selection and re-blanks the sentence, so it
        // undoes a preview.
        selectedWordId = -1;
        selectedWord = "";
        selectedIndex = -1;
        showSentence("");
        for (int i = 0; i < choiceGroups.size(); ++i) {
            AppUtils.setBackgroundRes(getActivity(), choiceGroups.get(i), R.drawable.while_line_button_selector);
            choiceLabels.get(i).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
            choiceTexts.get(i).setTextColor(getResources().getColor(R.color.sentence_choice_text_color));
        }
    }

    private void updateChoicesAfterWrong() {
        //改变正确答案颜色，隐藏其他未选的选项
        for (int i = 0; i < choiceGroups.size(); ++i) {
            if (i >= sentenceChoices.length)
                break;
            int rid = sentenceChoices[i];
            // rid is a notebook word id, compared with rightIdx, which holds the right word's id.
            if (rid == rightIdx) {
                choiceLabels.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                choiceTexts.get(i).setTextColor(getResources().getColor(R.color.instant_right_green));
                AppUtils.applyTextLocale(choiceTexts.get(i), Locale.JAPANESE);
                //显示正确读音
                choiceTexts.get(i).setText(rightReading);
                // The right choice keeps the pressed background only if it was also the one
                // selected.
                if (i == selectedIndex) {
                    choiceGroups.get(i).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
                } else {
                    AppUtils.setBackgroundRes(getActivity(), choiceGroups.get(i), R.drawable.while_line_button_selector);
                }
            } else if (i == selectedIndex) { // 错误选择显示读音
                // A wrong pick shows its reading, the second part of its notebook entry, instead
                // of its first part.
                String reading = AppUtils.getSecondPart(getChallengeActivity().getNoteBook().ReadWord(rid));
                AppUtils.applyTextLocale(choiceTexts.get(i), Locale.JAPANESE);
                choiceTexts.get(i).setText(reading);
                choiceGroups.get(i).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
            } else {
                choiceGroups.get(i).setVisibility(View.INVISIBLE);
            }

            // The selected choice always ends in the main color, even when it is the right one
            // already colored green above.
            if (selectedIndex == i) {
                choiceLabels.get(i).setTextColor(getResources().getColor(R.color.zz_main_color));
                choiceTexts.get(i).setTextColor(getResources().getColor(R.color.zz_main_color));
            }
        }
        // 只显示选中项两侧的横线
        for (int i = 0; i < choiceLines.size(); ++i) {
            View line = choiceLines.get(i);
            // Keeps only the lines on either side of the selected choice. With selectedIndex -1,
            // list index -1 never occurs and only index -2 is excluded, so all lines hide.
            if (i != selectedIndex && i != selectedIndex - 1) {
                line.setVisibility(View.INVISIBLE);
            } else {
                line.setVisibility(View.VISIBLE);
            }
        }

        if (selectedIndex == 0) {
            choiceLine0.setVisibility(View.VISIBLE);
        } else {
            choiceLine0.setVisibility(View.INVISIBLE);
        }
    }

    private void submitChoice() {
        int rightIdx2 = getMixRecite().GetRightIdx();
        // Grading compares word ids. With nothing selected, selectedWordId is -1, which only
        // matches a choice whose id is -1.
        int rightWordID = sentenceChoices[rightIdx2];

        if (selectedWordId == rightWordID) {
            getChallengeActivity().animateFlag = false;
            answerState = 1;
            getChallengeActivity().onAnswerRight();

            // Passing the reading makes showSentence show the whole furigana sentence with the
            // answer highlighted.
            String reading = AppUtils.getSecondPart(getChallengeActivity().getNoteBook().ReadWord(selectedWordId));
            showSentence(reading);
            showResultTag(answerState);
            enterAnswerState();
            EventBus.getDefault().post(new AppEvents.AnswerResultEvent(true));
        } else {
            // 记录错误
            getChallengeActivity().animateFlag = true;
            // The heart is taken before answerState changes; consumeHeart itself skips reverse
            // mode and zero hearts.
            consumeHeart();

            answerState = 2;
            // The wrong word stays in the blank, struck through in furigana mode because
            // animateFlag was just set.
            showSentence(selectedWord);
            showResultTag(answerState);
            enterAnswerState();

            String rawRightWord = getChallengeActivity().getNoteBook().ReadWord(rightWordID);
            // The right word's raw notebook entry is recorded with the current question type.
            getChallengeActivity().recordAnswer(rawRightWord, getMixRecite().CurrentQuestionType());
            EventBus.getDefault().post(new AppEvents.AnswerResultEvent(false));
        }

    }


    private void bindViews(View v) {
        choiceContainer = (ViewGroup)v.findViewById(R.id.choiceGroup);
        errorLine2 = v.findViewById(R.id.errorLine2);
        errorLine1 = v.findViewById(R.id.errorLine1);
        errorLine0 = v.findViewById(R.id.errorLine0);
        exitButton = (Button) v.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        resultTag = ((TextView)v.findViewById(R.id.resultTagTextView));

        progressGroup = (ViewGroup) v.findViewById(R.id.progressGroup);
        // The progress group is always hidden in this fragment.
        progressGroup.setVisibility(View.INVISIBLE);

        sentenceGroup = (ViewGroup)v.findViewById(R.id.sentenceGroup);
        sentenceGroup.setOnClickListener(this);
        mainColorGroup = (ViewGroup) v.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);

        //4 choices
        choiceLine0 = v.findViewById(R.id.choiceLine0);
        choiceLine1 = v.findViewById(R.id.choiceLine1);
        choiceLine2 = v.findViewById(R.id.choiceLine2);
        choiceLine3 = v.findViewById(R.id.choiceLine3);
        choiceLine4 = v.findViewById(R.id.choiceLine4);
        // choiceLine0 is left out of this list; methods that show lines around a choice set it on
        // their own.
        choiceLines = new ArrayList<>();
        choiceLines.add(choiceLine1);
        choiceLines.add(choiceLine2);
        choiceLines.add(choiceLine3);
        choiceLines.add(choiceLine4);

        choiceLabel0 = (TextView)v.findViewById(R.id.choiceLabel0);
        choiceLabel1 = (TextView)v.findViewById(R.id.choiceLabel1);
        choiceLabel2 = (TextView)v.findViewById(R.id.choiceLabel2);
        choiceLabel3 = (TextView)v.findViewById(R.id.choiceLabel3);
        choiceLabels = new ArrayList<>();
        choiceLabels.add(choiceLabel0);
        choiceLabels.add(choiceLabel1);
        choiceLabels.add(choiceLabel2);
        choiceLabels.add(choiceLabel3);

        choiceText0= (TextView)v.findViewById(R.id.choiceTextView0);
        choiceText1= (TextView)v.findViewById(R.id.choiceTextView1);
        choiceText2= (TextView)v.findViewById(R.id.choiceTextView2);
        choiceText3= (TextView)v.findViewById(R.id.choiceTextView3);
        choiceTexts = new ArrayList<>();
        choiceTexts.add(choiceText0);
        choiceTexts.add(choiceText1);
        choiceTexts.add(choiceText2);
        choiceTexts.add(choiceText3);

        choiceGroup0 = (ViewGroup) v.findViewById(R.id.sentenceChoiceGroup0);
        choiceGroup1 = (ViewGroup) v.findViewById(R.id.sentenceChoiceGroup1);
        choiceGroup2 = (ViewGroup) v.findViewById(R.id.sentenceChoiceGroup2);
        choiceGroup3 = (ViewGroup) v.findViewById(R.id.sentenceChoiceGroup3);

        choiceGroups = new ArrayList<>();
        choiceGroups.add(choiceGroup0);
        choiceGroups.add(choiceGroup1);
        choiceGroups.add(choiceGroup2);
        choiceGroups.add(choiceGroup3);
        // All four groups share one listener, which tells them apart by tag.
        for(int i = 0; i < choiceGroups.size(); i++) {
            choiceGroups.get(i).setOnClickListener(choiceClickListener);
        }

        sentenceTextView = (TextView)v.findViewById(R.id.sentenceTextView);
        furiganaView = (SentenceFuriganaView) v.findViewById(R.id.sentence_furiganaView);
        translationTextView = (TextView)v.findViewById(R.id.sentenceTranslationTextView);
        // The plain sentence view gets the Japanese text locale.
        AppUtils.applyTextLocale(sentenceTextView, Locale.JAPANESE);

        // A backgroundColorRes of 0 means none was given, so the layout's own background is kept.
        if (getChallengeActivity().backgroundColorRes != 0) {
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().backgroundColorRes));
        }
    }

    // 作答阶段提交选择，显示答案阶段进入下一题
    public void onConfirm() {
        // Any other phase value does nothing.
        if (answerPhase == 0) {
            submitChoice();
        } else if (answerPhase == 1) {
            // The second confirm after the answer is shown removes this question and posts
            // NextQuestionEvent2.
            removeCurrentQuestion();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so onEvent(ShowTranslationQuestionEvent) is delivered
        // only in that window; the de.greenrobot EventBus finds handler methods by the name
        // onEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, pairing with the register in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDelete() {
        // Delete from the keyboard acts as confirm, the same as space.
        onConfirm();
    }
}
