/*
 * Runs a sentence-building quiz: it shows a translation, lays out up to eight choice cards, and
 * the user taps cards in order to assemble the sentence. Each tap updates selectedIndexes, from
 * which two strings are rebuilt: the raw answer from choiceTexts, which is graded by the host
 * activity's reciteSession, and the display answer from displayChoiceTexts, which may carry
 * furigana. answerState switches between input (0) and result (1). A confirm from the keyboard, an
 * EventBus ConfirmEvent or a delayed auto-submit drives submitAnswer, and a second confirm drives
 * submitNextQuestion. The fragment must be hosted by ActivityComplexChallenge, and it receives
 * events only between onStart and onStop.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.keyboard.KeyboardInputListener;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaSegment;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;
import com.wefika.flowlayout.FlowLayout;
import audio.AudioPlayer;
import de.greenrobot.event.EventBus;
import events.AppEvents;
import analytics.ConfigHolder;
import analytics.ExpDictionaryHolder;
import analytics.AnalyticsReporterHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Acts as both the on-screen button listener and the activity's keyboard handler, so both routes
 * end in the same onConfirm.
 */
public class MeaningCombineSentenceFragment extends Fragment implements View.OnClickListener, KeyboardInputListener {
    /**
     * Matches the eight card views bound in bindViews; loadQuestion quits the challenge when a
     * question has more choices than this.
     */
    protected static int MAX_CHOICE_COUNT = 8;
    /**
     * Position i holds card i, pairs with choiceTextViews position i, and card i carries tag i,
     * which indexes choiceTexts.
     */
    protected ArrayList<CardView> choiceButtons;
    protected CardView choiceButton5;
    protected CardView choiceButton6;
    protected CardView choiceButton7;
    protected ViewGroup listenButtonGroup;
    protected ViewGroup clearButtonGroup;
    // answerState: 0 input, 1 result; questionResult: 0 none, 1 correct, 2 wrong
    protected int answerState, questionResult;
    private String userAnswer;
    /**
     * Holds choice indexes in tap order. Because tapping a selected card removes its entry, an
     * index appears at most once.
     */
    protected ArrayList<Integer> selectedIndexes;
    /**
     * Starts as an empty array in initChallengeData and is replaced by the session's choices in
     * loadQuestion.
     */
    protected String[] choiceTexts;
    /** Display texts for choices with furigana (kanji→reading), same index as choiceTexts */
    protected String[] displayChoiceTexts;
    protected FlowLayout choiceFlowLayout;
    protected ViewGroup choicesSpellGroup;
    protected TextView answerTextView;
    protected SentenceFuriganaView sentenceFuriganaView;
    private ScrollView sentenceScrollView;
    protected Button exitButton;
    private String sentenceText;
    protected ViewGroup mainColorGroup;
    private int pendingValue;
    private TextView resultTagTextView;
    private ViewGroup progressGroup;
    private TextView answerStatTextView;
    private View errorLine0;
    private View errorLine1;
    private View errorLine2;
    protected TextView choiceTextView0;
    protected TextView choiceTextView1;
    protected TextView choiceTextView2;
    protected TextView choiceTextView3;
    protected TextView choiceTextView4;
    protected TextView choiceTextView5;
    protected TextView choiceTextView6;
    protected TextView choiceTextView7;
    protected ArrayList<TextView> choiceTextViews;
    protected CardView choiceButton0;
    protected CardView choiceButton1;
    protected CardView choiceButton2;
    protected CardView choiceButton3;
    protected CardView choiceButton4;
    /**
     * Holds the value returned by AudioPlayer.play in playAnswerSound; loadChallenge resets it to
     * 0.
     */
    protected int lastScore = 0;
    /**
     * Created with the looper of the thread that constructs the fragment; onDestroy clears its
     * pending auto-submit callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Drops a card's elevation to 1dp while pressed and restores 2dp on release or cancel.
     * Returning false lets the click still fire, and the click listener's setChoiceHighlight runs
     * after ACTION_UP, so the selection's elevation of 0 or 2dp wins.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (answerState == 1) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    CardView button = (CardView) v;
                    ViewCompat.setElevation(v, AppUtils.dpToPx(getActivity(), 1.0f));
                    button.invalidate();
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    CardView button = (CardView) v;
                    ViewCompat.setElevation(v, AppUtils.dpToPx(getActivity(), 2.0f));
                    button.invalidate();
                    break;
                }
            }
            return false;
        }
    };
    /**
     * Toggles a card: the tag gives its choice index, and the list is scanned from the end for
     * that index. Example: with selectedIndexes [2, 0, 3], tapping card 0 removes the middle entry
     * and leaves [2, 3], so a word can be pulled out of the middle. A deselect also resets the
     * round on the activity; a new selection is appended and then checked.
     */
    private View.OnClickListener choiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (answerState == 1) {
                return;
            }
            CardView button = (CardView) v;
            Integer indexTag = (Integer) button.getTag();
            int index = indexTag;
            int size = selectedIndexes.size();
            for (int i = selectedIndexes.size() - 1; i >= 0; --i) {
                Integer selectedIndex = selectedIndexes.get(i);
                if (selectedIndex == index) {
                    setChoiceHighlight(button, false);
                    selectedIndexes.remove(i);
                    refreshAnswerDisplay();
                    getChallengeActivity().resetRound();
                    showChoiceView();
                    return;
                }
            }
            setChoiceHighlight(button, true);
            selectedIndexes.add(indexTag);
            refreshAnswerDisplay();
            checkChoice();
        }
    };

    /**
     * Runs in onCreate, before any views exist; the empty choiceTexts keeps buildUserAnswer valid
     * while nothing is selected.
     */
    private void initChallengeData() {
        selectedIndexes = new ArrayList<Integer>();
        choiceTexts = new String[0];
        getChallengeActivity().animateBeanMove();
    }

    private void measureAnswer() {
        String answer = getUserAnswer();
        int len = answer.length();
    }

    /**
     * answerState must become 1 before anything else so the touch and click listeners ignore
     * further taps. showQuestionResult reads questionResult, so callers must set it first, as
     * submitAnswer does.
     */
    private void enterResultState() {
        answerState = 1;;
        hideSpellGroup();
        showQuestionResult(questionResult == 1);
        getChallengeActivity().updateChallengeIcon(2);
    }

    /**
     * Clears the three error markers and shows the choices again for a new question.
     */
    private void enterInputState() {
        errorLine0.setVisibility(View.GONE);
        errorLine1.setVisibility(View.GONE);
        errorLine2.setVisibility(View.GONE);
        answerState = 0;
        choicesSpellGroup.setVisibility(View.VISIBLE);


        getChallengeActivity().updateChallengeIcon(0);
    }

    /**
     * Unhighlights all eight cards, hidden ones included, rather than only the selected ones.
     */
    private void clearSelection() {
        selectedIndexes.clear();
        resetChoiceViews();
        refreshAnswerDisplay();
    }

    /**
     * Ignored in the result state and before bindViews has filled choiceButtons. Only visible
     * cards are unhighlighted, and then the same round reset as a single deselect follows.
     */
    private void clearAllSelections() {
        if (answerState == 1) {
            return;
        }
        if (choiceButtons.size() == 0) {
            return;
        }
        for (int i = 0; i < choiceButtons.size(); ++i) {
            CardView button = choiceButtons.get(i);
            if (button.getVisibility() == View.VISIBLE) {
                setChoiceHighlight(button,false);
            }
        }
        selectedIndexes.clear();
        refreshAnswerDisplay();
        getChallengeActivity().resetRound();
        showChoiceView();
    }

    /**
     * An empty session leaves the screen unchanged. If PrepareQuestion fails, the user gets a long
     * toast and the host activity finishes. enterInputState runs before loadQuestion so the state
     * is 0 and the choices are visible when the cards are filled.
     */
    private void loadChallenge(){
        if(getMixRecite().DataSize() == 0){
            return;
        }
            hideAnswerStat();
            questionResult = 0;

        lastScore = 0;
        if(getMixRecite().PrepareQuestion()) {
            enterInputState();
            loadQuestion();
            showChoiceView();
        }
        else{
            AppUtils.showLongToast("无法开启例句闯关，可能是找不到例句。");
            getActivity().finish();
        }
    }

    /**
     * Unlike quitChallenge, this finishes the activity directly instead of calling exitChallenge.
     */
    private void abortChallenge(){
        stopSpeech();
        getChallengeActivity().saveNotebookChanges();
        getActivity().finish();
    }

    /**
     * The cast throws if the host is another activity; before attach or after detach it yields
     * null, so every caller needs an attached fragment.
     */
    public ActivityComplexChallenge getChallengeActivity(){
        return (ActivityComplexChallenge)getActivity();
    }

    /**
     * The arguments bundle is empty; all question data comes from the host activity's
     * reciteSession.
     */
    public static MeaningCombineSentenceFragment newInstance() {
        MeaningCombineSentenceFragment fragment = new MeaningCombineSentenceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * userAnswer is rebuilt first so that checkChoice, which runs right after this from the click
     * listener, sees the current selection. The scroll is posted so it runs after the new text has
     * been laid out, keeping the newest words in view.
     */
    private void refreshAnswerDisplay() {
        userAnswer = buildUserAnswer();

        String displayText = buildDisplayAnswer();
        showSentence(displayText);
        measureAnswer();
        if (sentenceScrollView != null) {
            sentenceScrollView.post(new Runnable() {
                @Override
                public void run() {
                    sentenceScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
    }

    private void showChoiceView() {
        clearButtonGroup.setVisibility(View.GONE);
        listenButtonGroup.setVisibility(View.VISIBLE);
    }

    /**
     * When the answer has furigana, builds displayChoiceTexts with the reading of each choice.
     */
    private void prepareChoices(String[] rawChoices) {
        // Falls back to the raw choices, sharing the same array, when the looked-up expression has
        // no furigana markup.
        String answer = ExpDictionaryHolder.lookupExpression(getMixRecite().GetCombineAnswerM());
        if (!FuriganaUtils.isFuriganaMarkup(answer)) {
            displayChoiceTexts = rawChoices;
            return;
        }
        String reading = FuriganaUtils.toFuriganaText(answer);
        ArrayList<FuriganaSegment> segments;
        // Segments are parsed from the converted reading when that is still markup, otherwise from
        // the original expression.
        if (FuriganaUtils.isFuriganaMarkup(reading)) {
            segments = FuriganaUtils.parseSegments(reading);
        } else {
            segments = FuriganaUtils.parseSegments(answer);
        }
        if (segments == null || segments.size() <= 0) {
            displayChoiceTexts = rawChoices;
            return;
        }
        // Keeps the same length as rawChoices so buildDisplayAnswer can use indexes into
        // choiceTexts directly.
        displayChoiceTexts = new String[rawChoices.length];
        for (int i = 0; i < rawChoices.length; i++) {
            // Kana-only choices need no reading; for the others, an empty applyFurigana result
            // falls back to the raw text.
            if (AppUtils.isKanaOnly(rawChoices[i])) {
                displayChoiceTexts[i] = rawChoices[i];
            } else {
                String choiceReading = FuriganaUtils.applyFurigana(rawChoices[i], segments);
                displayChoiceTexts[i] = TextUtils.isEmpty(choiceReading) ? rawChoices[i] : choiceReading;
            }
        }
    }

    /**
     * Hides the explanation area, then passes the notebook word, explanation, answer and
     * translation for the current question to the activity's explanation view.
     */
    private void showQuestionResult(boolean correct) {
        refreshLessonState();
        String wordInfo = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxCombineM());
        String cn = getMixRecite().GetRightExplainCombineM();
        String answer = getMixRecite().GetCombineAnswerM();
        String sentence = getMixRecite().GetCombineAnswerTranslationM();
        getChallengeActivity().showExplanation(correct, null, wordInfo, cn, answer, sentence);
    }
    /**
     * Build the displayed answer from the display texts (e.g. furigana) of the selected choices
     * @return full display answer
     */
    private String buildDisplayAnswer() {
        // Concatenates display texts in tap order with no separator. Before the first
        // prepareChoices, displayChoiceTexts is null, but an empty selection never indexes it.
        String result = "";
        for(int i = 0; i < selectedIndexes.size(); ++i){
            int choiceIndex = selectedIndexes.get(i);
            result += displayChoiceTexts[choiceIndex];
        }
        return result;
    }

    /**
     * Build user answer using original choice texts for correctness checking
     * @return full user answer
     */
    private String buildUserAnswer() {
        // Example: choiceTexts {"A", "B", "C"} with selectedIndexes [2, 0] gives "CA". This raw
        // string, not the display text, is what the session grades.
        String result = "";
        for(int i = 0; i < selectedIndexes.size(); ++i){
            int choiceIndex = selectedIndexes.get(i);
            result += choiceTexts[choiceIndex];
        }
        return result;
    }

    /**
     * Stops audio and saves notebook changes before asking the activity to exit.
     */
    private void quitChallenge(){
        stopSpeech();
        getChallengeActivity().saveNotebookChanges();
        getChallengeActivity().exitChallenge();
    }

    /**
     * Returns the screen width in pixels minus the pixel value of 136dp.
     */
    private int getDisplayWidth() {
    	DisplayMetrics dm = new DisplayMetrics();  
    	getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);  
    	int screenWidth = dm.widthPixels;
    	return screenWidth - AppUtils.dpToPx(getChallengeActivity(), 136.0f);
    }

    /**
     * Reverse mode never costs a heart, hearts never drop below zero, and animateBeanMove runs
     * only when a heart is actually removed.
     */
    private void loseHeart(){
        if(getChallengeActivity().isReverseMode()){
            return;
        }
    	if(getChallengeActivity().hearts > 0){
    		getChallengeActivity().hearts--;
    		getChallengeActivity().animateBeanMove();
    	}
    }

    /**
     * Advances the session with the result of the answer. The progress bar moves when the answer
     * was correct or the mode is not reverse, so a wrong answer in reverse mode leaves it
     * unchanged. When the session is empty, the bar always moves. This method does not load the
     * next question itself; it only posts NextQuestionEvent2.
     */
    private void submitNextQuestion() {   	
        boolean bCorrect = (questionResult == 1);
        getMixRecite().MoveToNextQuestionCombineM(bCorrect);
        boolean bSuccess = bCorrect || !getChallengeActivity().isReverseMode();
        if(getMixRecite().DataSize() != 0){
            refreshLessonState();
        }
        else{
            bSuccess = true;
        }

        if(bSuccess) {
            getChallengeActivity().updateProgressBar();
        }
        EventBus.getDefault().post(new AppEvents.NextQuestionEvent2());
    }

    private void hideSpellGroup(){
        // INVISIBLE keeps the group's layout space, so the screen does not shift while the result
        // is shown.
        choicesSpellGroup.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // mainColorGroup replays the answer only in the result state (see playAnswerSound), while
        // the listen button plays it in any state.
        int id = v.getId();
        switch(id){
            case R.id.exit_button: {
                showAbortDialog();
                break;
            }

            case R.id.listenButton:{
                playListenAudio();
                break;
            }
            case R.id.clearButton:{
                clearAllSelections();
                break;
            }
            case R.id.mainColorGroup:{
                playAnswerSound();
                break;
            }
            default:
                break;
        }

    }

    private void showChoicesAnimated() {
        // Requires choiceFlowLayout to have a LayoutTransition. Among the first choices.length
        // cards, the selected ones (elevation 0) become visible and the rest become INVISIBLE, so
        // the cards keep their places.
        choiceFlowLayout.getLayoutTransition().setDuration(175);
        String[] choices = getMixRecite().GetCombineChoicesM();
        for (int i = 0; i < choices.length; ++i) {
            CardView button = choiceButtons.get(i);
            if(button.getCardElevation() < 0.001){
                button.setVisibility(View.VISIBLE);
            }
            else{
                button.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Plays the answer sentence; only while the result is shown
     */
    private void playAnswerSound(){
        // In the input state a tap on the main area does nothing, so the answer is not played
        // before it is submitted.
        if(answerState != 1){
            return;
        }
        int iBonus = AudioPlayer.getInstance().play(
                getMixRecite().GetCombineAnswerM());
        lastScore = iBonus;
    }

    private void playListenAudio(){
        AudioPlayer.getInstance().play(getMixRecite().GetCombineAnswerM());
    }

    private void stopSpeech(){
        AudioPlayer.getInstance().stop();
    }

    /**
     * With the activity's wrong flag set, a full match schedules a submit 200 ms later. At that
     * point the state and the answer are checked again, because the user may have deselected a
     * card or confirmed by hand in the meantime. A selection that is no longer a valid start of
     * the answer resets the round, and a valid partial one is left alone. Without the flag,
     * submission waits for a confirm.
     */
    private void checkChoice(){
        if(getChallengeActivity().isWrongFlagSet()) {
            String answer = getUserAnswer();
            if (getMixRecite().CheckCombineChoiceMatchM(answer)) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String answer = getUserAnswer();
                        if (answerState == 0 && getMixRecite().CheckCombineChoiceMatchM(answer)) {
                            submitAnswer();
                        }
                    }
                }, 200);
            } else if (!getMixRecite().AnswerStartWithM(answer)) {
                getChallengeActivity().resetRound();
                showChoiceView();
            }
        }
        else{
            showChoiceView();
        }
    }

    /**
     * Covers all eight cards, so hidden cards from a previous question are reset too.
     */
    private void resetChoiceViews() {
        for (int i = 0; i < choiceButtons.size(); ++i) {
            CardView button = choiceButtons.get(i);
            setChoiceHighlight(button, false);
        }
    }

    private void hideAnswerStat(){
        answerStatTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * sentenceText keeps the display string that highlightCorrectPart later marks. The hidden
     * answerTextView only supplies the paint used to style the furigana view.
     */
    private void showSentence(String sentence) {
        sentenceText = sentence;
        answerTextView.setVisibility(View.GONE);
        sentenceFuriganaView.setVisibility(View.VISIBLE);
        TextPaint pt = answerTextView.getPaint();
        sentenceFuriganaView.setTextWithSpan(pt, sentence, -1, -1);
    }

    /**
     * Elevation 0 marks a selected card, and showChoicesAnimated reads it back; the 2dp used when
     * unselected matches the value touchListener restores.
     */
    private void setChoiceHighlight(CardView button, boolean highlight) {
        if (highlight) {
            button.setCardBackgroundColor(getResources().getColor(R.color.cardview_pressed_color));
            button.setCardElevation(0.0f);
        } else {
            button.setCardBackgroundColor(getResources().getColor(R.color.white));
            button.setCardElevation(AppUtils.dpToPx(getActivity(), 2.0f));
        }
    }

    private void highlightCorrectPart() {
        TextPaint pt = answerTextView.getPaint();
        String correctAnswer = getMixRecite().GetCombineAnswerM();
        String userText = getUserAnswer();
        // The range is computed from the raw choice texts but is applied to sentenceText, the
        // display string.
        int[] range = FuriganaUtils.findErrorRange(choiceTexts, selectedIndexes, correctAnswer, userText);
        // The range is used only if both ends are non-negative, ordered and within sentenceText.
        // Example: with a length of 10, [3, 6] marks 3 to 6, while [4, 12] fails the check and the
        // whole 0 to 10 is marked.
        if (range != null && range[0] >= 0 && range[1] >= 0 && range[0] <= range[1]
                && range[1] <= sentenceText.length() && range[0] <= sentenceText.length()) {
            sentenceFuriganaView.setTextWithSpan(pt, sentenceText, range[0], range[1]);
        } else {
            sentenceFuriganaView.setTextWithSpan(pt, sentenceText, 0, sentenceText.length());
        }
    }

    /**
     * Code 1 shows the stat text, code 2 shows it blank and marks the wrong part of the sentence,
     * and any other code changes nothing.
     */
    private void showAnswerStat(int resultCode) {
        if (resultCode == 1) {
            answerStatTextView.setVisibility(View.VISIBLE);
            answerStatTextView.setText("正确");
        } else if (resultCode == 2) {
            answerStatTextView.setVisibility(View.VISIBLE);
            answerStatTextView.setText("");
            highlightCorrectPart();
        }
    }

    private void showOrderedChoices(){
        String[] orderedChoices = getMixRecite().GetOrderedCombineChoicesM();
        // An empty list or one longer than the card count is logged and ignored.
        if (orderedChoices.length <= 0 || orderedChoices.length > MAX_CHOICE_COUNT) {
            AppUtils.logDebug("error length");
            return;
        }
        // With one ordered choice, only cards whose raw text equals it stay visible; the others
        // become INVISIBLE.
        if (orderedChoices.length == 1) {
        	
            for (int i = 0; i < choiceTexts.length; ++i) {
                CardView button = (CardView) choiceButtons.get(i);
                if(choiceTexts[i].equals(orderedChoices[0])) {
                    button.setVisibility(View.VISIBLE);
                }
                else{
                    button.setVisibility(View.INVISIBLE);
                }
            }
            return;
        }
        choiceFlowLayout.getLayoutTransition().setDuration(175);
        choiceFlowLayout.removeAllViews();
        // The selected texts are kept as a sorted multiset so binarySearch works. Removing each
        // match keeps the list sorted and counts duplicates once each. Example: selected {"の",
        // "の"} and ordered ["の", "が", "の"] highlight cards 0 and 2 but not card 1.
        ArrayList<String> selectedContent = new ArrayList<String>();
        for (int i = 0; i < selectedIndexes.size(); ++i) {
            int choiceIndex = selectedIndexes.get(i);
            selectedContent.add(choiceTexts[choiceIndex]);
        }
        Collections.sort(selectedContent);

        for (int i = 0; i < orderedChoices.length; ++i) {
            CardView button = choiceButtons.get(i);
            TextView textView = choiceTextViews.get(i);
            AppUtils.applyTextLocale(textView, Locale.JAPANESE);

            int selectStateIdx = Collections.binarySearch(selectedContent, orderedChoices[i]);
            if (selectStateIdx >= 0) {
                selectedContent.remove(selectStateIdx);
                setChoiceHighlight(button, true);
            } else {
                setChoiceHighlight(button, false);
            }
            textView.setText(orderedChoices[i]);
            // The tags are renumbered to ordered positions because the cards are re-added to the
            // flow layout in that order.
            button.setTag(i);
            choiceFlowLayout.addView(button);
        }
    }

    @Override
    public void onInput(String keyString) {
        // Only a space key confirms; every other key is ignored.
        if (keyString.equals(" ")) {
            onConfirm();
        }
    }

    @Override
    public void onEnter() {
        onConfirm();

    }

    public void onConfirm() {
        // State 0 grades the current selection, state 1 moves to the next question, and any other
        // value does nothing.
        switch (answerState) {
            case 0:
                submitAnswer();
                break;

            case 1:
                submitNextQuestion();
                break;

            default:
                break;
        }
    }

    private void submitAnswer() {
        String ans = getUserAnswer();
    	// The activity's animateFlag is set to the opposite of the result before either branch
    	// runs.
    	boolean bCorrect = getMixRecite().CheckCombineChoiceMatchM(ans);
    	getChallengeActivity().animateFlag = !bCorrect;
        if (bCorrect) {
            getChallengeActivity().onAnswerRight();
            questionResult = 1;
            showAnswerStat(1);
            enterResultState();
            ConfigHolder.getInstance().playSound(1);
            // Uses its own Handler, not the field that onDestroy clears, so the STARTED check is
            // what stops playback after the fragment has stopped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED))
                    playAnswerSound();
                }
            }, 400);
            EventBus.getDefault().post(new AppEvents.AnswerResultEvent(true));
        } else {
    		// The heart is taken before the result state is entered. The wrong word and its
    		// question type are then recorded on the activity.
    		loseHeart();
            questionResult = 2;
            showAnswerStat(2);
            enterResultState();
            String wordInfo = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxCombineM());
            getChallengeActivity().recordAnswer(wordInfo, getMixRecite().CurrentQuestionType());
            EventBus.getDefault().post(new AppEvents.AnswerResultEvent(false));
        }
    }

    /**
     * EventBus delivers ConfirmEvent to this onEvent method by its name, only while the fragment
     * is registered between onStart and onStop.
     */
    public void onEvent(AppEvents.ConfirmEvent event) {
        onConfirm();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        // Starting from an empty string means getUserAnswer never returns null before the first
        // refreshAnswerDisplay.
        this.userAnswer = "";
        initChallengeData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meaning_combine_sentecne_challenge, container, false);
        // Without a session, the layout is returned unbound and no question is loaded.
        if(getMixRecite() == null){
            return view;
        }
        bindViews(view);
        loadChallenge();
        getChallengeActivity().noOpHook();
        // Makes the activity send key input to onInput, onEnter and onDelete.
        getChallengeActivity().keyboardHandler = this;
        // The hint flag is saved before the toast, so the hint appears only on the first visit.
        if (!AppPreferences.hasHint("sentence_meaning_spell_hint")) {
            AppPreferences.setHint(true, "sentence_meaning_spell_hint");
            AppUtils.showLongToast("现在，请根据翻译组合句子。");
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending delayed submits so they cannot run against a destroyed fragment.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void bindViews(View parent) {
        this.answerStatTextView = (TextView) parent.findViewById(R.id.answerStatTextView);
        resultTagTextView = (TextView) parent.findViewById(R.id.resultTagTextView);
        exitButton = (Button) parent.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);
        mainColorGroup = (ViewGroup) parent.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);
        errorLine2 = parent.findViewById(R.id.errorLine2);
        errorLine1 = parent.findViewById(R.id.errorLine1);
        errorLine0 = parent.findViewById(R.id.errorLine0);
        answerTextView = (TextView) parent.findViewById(R.id.answerTextView);
        sentenceFuriganaView = parent.findViewById(R.id.sentence_furiganaView);
        sentenceScrollView = parent.findViewById(R.id.sentence_scrollView);
        sentenceScrollView.setFocusableInTouchMode(false);
        sentenceScrollView.setFocusable(false);
        progressGroup = (ViewGroup) parent.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);
        choiceTextView0 = (TextView) parent.findViewById(R.id.choiceTextView0);
        choiceTextView1 = (TextView) parent.findViewById(R.id.choiceTextView1);
        choiceTextView2 = (TextView) parent.findViewById(R.id.choiceTextView2);
        choiceTextView3 = (TextView) parent.findViewById(R.id.choiceTextView3);
        choiceTextView4 = (TextView) parent.findViewById(R.id.choiceTextView4);
        choiceTextView5 = (TextView) parent.findViewById(R.id.choiceTextView5);
        choiceTextView6 = (TextView) parent.findViewById(R.id.choiceTextView6);
        choiceTextView7 = (TextView) parent.findViewById(R.id.choiceTextView7);
        // Both lists are filled in the same order, from 0 to 7, so one index addresses a card and
        // its text view together.
        choiceTextViews = new ArrayList<TextView>(MAX_CHOICE_COUNT);
        choiceTextViews.add(choiceTextView0);
        choiceTextViews.add(choiceTextView1);
        choiceTextViews.add(choiceTextView2);
        choiceTextViews.add(choiceTextView3);
        choiceTextViews.add(choiceTextView4);
        choiceTextViews.add(choiceTextView5);
        choiceTextViews.add(choiceTextView6);
        choiceTextViews.add(choiceTextView7);
        choiceButton0 = (CardView) parent.findViewById(R.id.choiceButton0);
        choiceButton1 = (CardView) parent.findViewById(R.id.choiceButton1);
        choiceButton2 = (CardView) parent.findViewById(R.id.choiceButton2);
        choiceButton3 = (CardView) parent.findViewById(R.id.choiceButton3);
        choiceButton4 = (CardView) parent.findViewById(R.id.choiceButton4);
        choiceButton5 = (CardView) parent.findViewById(R.id.choiceButton5);
        choiceButton6 = (CardView) parent.findViewById(R.id.choiceButton6);
        choiceButton7 = (CardView) parent.findViewById(R.id.choiceButton7);
        choiceButtons = new ArrayList<CardView>(MAX_CHOICE_COUNT);
        choiceButtons.add(choiceButton0);
        choiceButtons.add(choiceButton1);
        choiceButtons.add(choiceButton2);
        choiceButtons.add(choiceButton3);
        choiceButtons.add(choiceButton4);
        choiceButtons.add(choiceButton5);
        choiceButtons.add(choiceButton6);
        choiceButtons.add(choiceButton7);
        for (int i  = 0; i < choiceButtons.size(); ++i) {
            choiceButtons.get(i).setOnClickListener(choiceClickListener);
            choiceButtons.get(i).setOnTouchListener(touchListener);
        }
        choicesSpellGroup = (ViewGroup) parent.findViewById(R.id.choicesSpellGroup);


        choiceFlowLayout = (FlowLayout) parent.findViewById(R.id.choiceFlowGroup);

        listenButtonGroup = (ViewGroup) parent.findViewById(R.id.listenButton);
        listenButtonGroup.setOnClickListener(this);

        clearButtonGroup = (ViewGroup) parent.findViewById(R.id.clearButton);
        clearButtonGroup.setOnClickListener(this);

        choicesSpellGroup.setVisibility(View.VISIBLE);
        // A background colour resource of 0 leaves the layout's own background.
        if (getChallengeActivity().backgroundColorRes != 0) {
            mainColorGroup.setBackgroundColor(
                    getResources().getColor(getChallengeActivity().backgroundColorRes));
        }
    }

    /**
     * The delete key does nothing on this screen.
     */
    @Override
    public void onDelete() {

    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, mirroring the registration done after super.onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    protected void loadQuestion() {
        // Clears the selection before the arrays are replaced, so the refresh shows an empty
        // sentence and indexes neither array.
        selectedIndexes.clear();
        resetChoiceViews();
        refreshAnswerDisplay();
        String wordTranslation = getMixRecite().GetCombineAnswerTranslationM();
        resultTagTextView.setText(wordTranslation);
        String[] choices = getMixRecite().GetCombineChoicesM();
        if (choices.length > MAX_CHOICE_COUNT) {
            Toast.makeText(CiDaoApplication.getAppContext(), "Error Combine Choice", Toast.LENGTH_LONG).show();
            quitChallenge();
            return;
        }
        int i = 0;
        // Card i gets choice i and tag i; after the loop, i is the number of choices, and the
        // remaining cards are cleared from that point on.
        for (i = 0; i < choices.length; ++i) {
            CardView button = (CardView) choiceButtons.get(i);
            TextView textView = choiceTextViews.get(i);
            AppUtils.applyTextLocale(textView, Locale.JAPANESE);
            textView.setText(choices[i]);
            button.setTag(i);
            button.setVisibility(View.VISIBLE);
        }
        // choiceTexts must be set before prepareChoices so both arrays describe the same question.
        choiceTexts = choices;
        prepareChoices(choices);
        for (; i < choiceButtons.size(); ++i) {
            CardView button = (CardView) choiceButtons.get(i);
            TextView textView = (TextView)choiceTextViews.get(i);

            textView.setText("");
            // GONE rather than INVISIBLE removes unused cards from the flow layout's space.
            button.setVisibility(View.GONE);
        }
    }

    protected void refreshLessonState() {
        getChallengeActivity().hideExplainArea();
    }

    public void showAbortDialog(){
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content("结束闯关");
        // The negative button ends the challenge after sending the analytics events; the positive
        // button only closes the dialog.
        builder.negativeText("结束")
                .positiveText("继续").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
                int lessonIndex = getChallengeActivity().lessonIndex;
                AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_abort_lesson_distribute", lessonIndex);

                if (getChallengeActivity().hearts == 0) {
                    AnalyticsReporterHolder.getInstance().trackNamedEvent("z2_challenge_abort_no_heart");
                    AnalyticsReporterHolder.getInstance().trackLessonDistribute(
                            "z2_challenge_abort_no_heart_qtype", getMixRecite().CurrentQuestionType());
                } else {
                    AnalyticsReporterHolder.getInstance().trackLessonDistribute(
                            "z2_challenge_abort_has_heart_qtype", getMixRecite().CurrentQuestionType());
                }
                AnalyticsReporterHolder.getInstance().trackNamedEvent("z1_challenge_abort");
                AnalyticsReporterHolder.getInstance().recordEndTime();
                AnalyticsReporterHolder.getInstance().trackLearnTime(
                        "z1_challenge_abort_time_cost", AnalyticsReporterHolder.getInstance().getElapsedSeconds());
                AnalyticsReporterHolder.getInstance().trackLessonDistribute("z1_challenge_abort_heart_number",
                        getChallengeActivity().hearts);

                // Float division; example: DataSize 6 and totalQuestions 20 give 0.3 and report
                // 30. With totalQuestions 0, the cast turns Infinity into Integer.MAX_VALUE and
                // NaN into 0.
                float percentage = 1.0f*getMixRecite().DataSize()/getChallengeActivity().totalQuestions;
                int passPercent = (int)(percentage*100);
                AnalyticsReporterHolder.getInstance().trackAbortPercentage(
                        "z1_challenge_abort_passed_percentage", passPercent);
                quitChallenge();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        builder.cancelable(true);
        MaterialDialog md = builder.build();
        md.show();

    }


    /**
     * Returns the value cached by the last refreshAnswerDisplay, not one rebuilt from the current
     * selection.
     */
    protected String getUserAnswer() {
        return userAnswer;
    }

    /**
     * A null session here makes onCreateView skip binding and loading.
     */
    public MixRecite getMixRecite() {
        return getChallengeActivity().reciteSession;
    }
}
