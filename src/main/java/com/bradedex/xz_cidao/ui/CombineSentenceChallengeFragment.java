/*
 * Runs one sentence-assembly question at a time inside ActivityComplexChallenge. loadQuestion
 * fills up to eight word cards from the MixRecite session, and the player taps cards in order. The
 * tapped order is joined into a sentence that is shown with furigana. The selection lives in
 * selectedIndices, which indexes both choices and the parallel displayChoices array, so those
 * arrays must be replaced together and the list cleared first. The field state gates input: in
 * state 0 taps and submissions are accepted, in state 1 the result is shown, and onSubmitPressed
 * either grades the answer or moves on. Keyboard keys, ShowFillQuestionEvent (received only
 * between onStart and onStop) and, when the activity's wrong flag is set, a delayed automatic
 * submission all lead into the same grading path.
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

import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.keyboard.KeyboardInputListener;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaSegment;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.wefika.flowlayout.FlowLayout;

import analytics.ConfigHolder;
import analytics.ExpDictionaryHolder;
import analytics.AnalyticsReporterHolder;
import audio.AudioPlayer;
import de.greenrobot.event.EventBus;
import events.AppEvents.AnswerResultEvent;
import events.AppEvents.NextQuestionEvent2;
import events.AppEvents.ShowFillQuestionEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CombineSentenceChallengeFragment extends Fragment implements
        View.OnClickListener, KeyboardInputListener {

    /**
     * Raw concatenation of the selected choices in tap order. This is the text graded against the
     * answer, so refreshSentence must rebuild it after every change to selectedIndices.
     */
    private String selectedText;
    /**
     * 0 while answering, 1 once the result is shown. The tap, touch and clear handlers return
     * early on 1, and onSubmitPressed uses it to choose between grading and advancing.
     */
    protected  int state;
    /**
     * 0 before grading, 1 for a right answer, 2 for a wrong one. advanceQuestion reads it to tell
     * the session whether the question was passed.
     */
    protected int answerResult;
    /**
     * Return value of the last AudioPlayer.play for the question audio; startQuestion treats 0 as
     * a failed play.
     */
    protected int playResult = 0;

    /**
     * Plain text of each card for the current question, indexed by card position. It is an empty
     * array until the first question loads.
     */
    protected String[] choices;
    /**
     * Same length and indices as choices, but with furigana markup wherever it could be applied.
     * It is used only for the sentence shown on screen, never for grading.
     */
    protected String[] displayChoices;
    /**
     * Card indices in the order they were tapped. A card appears at most once, because tapping a
     * selected card removes it.
     */
    protected ArrayList<Integer> selectedIndices;
    protected Button exitButton;
    protected ViewGroup mainColorGroup;
    private ViewGroup progressGroup;
    protected FlowLayout choiceFlowLayout;

    private View errorLine2;
    private View errorLine1;
    private View errorLine0;
    private String sentenceText;
    protected TextView answerTextView;
    protected SentenceFuriganaView sentenceView;
    private ScrollView sentenceScrollView;
    private TextView resultTagTextView;
    private TextView answerStatTextView;
    protected ViewGroup listenGroup;
    protected ViewGroup clearGroup;
    protected ViewGroup choicesSpellGroup;
    protected TextView choiceTextView0;
    protected TextView choiceTextView1;
    protected TextView choiceTextView2;
    protected TextView choiceTextView3;
    protected TextView choiceTextView4;
    protected TextView choiceTextView5;
    protected TextView choiceTextView6;
    protected TextView choiceTextView7;
    /**
     * Filled by bindViews in card order, so position i here matches position i in choiceCards and
     * the index stored as that card's tag.
     */
    protected ArrayList<TextView> choiceTextViews;
    protected CardView choiceCard0;
    protected CardView choiceCard1;
    protected CardView choiceCard2;
    protected CardView choiceCard3;
    protected CardView choiceCard4;
    protected CardView choiceCard5;
    protected CardView choiceCard6;
    protected CardView choiceCard7;
    protected ArrayList<CardView> choiceCards;
    /**
     * Number of card views in the layout; loadQuestion rejects any question with more choices than
     * this.
     */
    protected static int maxChoiceCount = 8;

    /**
     * Posts the delayed automatic submission from checkAnswer; onDestroy removes its pending
     * callbacks.
     */
    private Handler handler = new Handler();

    private int retryCount;

    /**
     * Called from onCreate, before any views exist, so that selectedIndices and choices are never
     * null when the first question loads.
     */
    private void resetState(){
        selectedIndices = new ArrayList<>();
        choices = new String[0];
        getChallengeActivity().refreshHintState();
    }

    private void measureAnswer(){

        int ed =   getSelectedText().length();
    }
    private void showAnswerResult(){
        // Setting state to 1 first makes the card, clear and touch handlers ignore input while the
        // result is displayed.
        state = 1;
        hideSpellGroup();
        showResultPanel(answerResult == 1);
        getChallengeActivity().updateChallengeIcon(2);
    }

    /**
     * Returns the screen to input mode: the error lines are hidden, the cards are shown and state
     * is 0.
     */
    private void enterAnsweringState(){
        errorLine2.setVisibility(View.GONE);
        errorLine1.setVisibility(View.GONE);
        errorLine0.setVisibility(View.GONE);
        state = 0;
        choicesSpellGroup.setVisibility(View.VISIBLE);
        getChallengeActivity().updateChallengeIcon(0);
    }

    private void clearSelection(){
        selectedIndices.clear();
        deselectAllChoices();
        refreshSentence();
    }

    /**
     * Ignored while a result is shown. Only visible cards are unhighlighted, but the whole
     * selection is dropped, so the sentence is rebuilt empty and the activity's round is reset, as
     * for a deselection.
     */
    private void onClearPressed(){
        if (state == 1) return; // answer result
        if (choiceCards.size() == 0) return;

        for (int i = 0; i < choiceCards.size(); i++) {
            CardView card = choiceCards.get(i);
            if (card.getVisibility() == View.VISIBLE){
                setChoiceHighlight(card, false);
            }
        }
        selectedIndices.clear();

        refreshSentence();
        getChallengeActivity().resetRound();
        showChoicesView();
    }

    public MixRecite getMixRecite(){
        return getChallengeActivity().reciteSession;
    }

    /**
     * The fragment must be hosted by ActivityComplexChallenge, since the activity is cast without
     * a check.
     */
    public ActivityComplexChallenge getChallengeActivity(){
        return (ActivityComplexChallenge) getActivity();
    }

    private void startQuestion(){

        // With no questions left there is nothing to prepare, so the screen is left as it is.
        if (getMixRecite().DataSize() == 0) return;

        hideAnswerViews();
        answerResult = 0;
        playResult = 0;
        // When PrepareQuestion returns false no question could be built, so a toast is shown and
        // the activity is closed.
        if (getMixRecite().PrepareQuestion()) {
            enterAnsweringState();
            loadQuestion();
            showChoicesView();
            playAnswerAudio();
            // retryCount lives on the activity, so it counts failed plays across all questions.
            // The toast appears only at counts 1, 2 and 3, and later failures are silent.
            if (playResult == 0){
                // Pseudo audio might not have been downloaded
                getChallengeActivity().retryCount++;
                if (getChallengeActivity().retryCount <= 3)
                    AppUtils.showLongToast("无法播放发音，请确保联网或已下载离线语音。");
            }
        }
        else{
            AppUtils.showLongToast("无法开启例句闯关，可能是找不到例句。");
            getActivity().finish();
        }
    }

    private void exitChallenge() {
        stopAudio();
        getChallengeActivity().saveNotebookChanges();
        getActivity().finish();
    }

    /**
     * The arguments bundle is empty; all question data comes from the activity's session.
     */
    public static CombineSentenceChallengeFragment newInstance() {
        CombineSentenceChallengeFragment fragment = new
                CombineSentenceChallengeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public CombineSentenceChallengeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        selectedText = "";
        resetState();
    }

    /**
     * Rebuilds both the graded text and the displayed sentence from selectedIndices. The scroll is
     * posted so that it runs after the new text is laid out, which keeps the last tapped word in
     * view.
     */
    private void refreshSentence(){
        selectedText = buildSelectedChoices();
        String text = buildSelectedDisplay();
        showSentence(text);
        measureAnswer();
        if(sentenceScrollView != null){
            sentenceScrollView.post(new Runnable() {
                public void run() {
                    sentenceScrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }

    }

    /**
     * Swaps the listen button for the clear button once the player can build an answer.
     */
    private void showChoicesView(){
        listenGroup.setVisibility(View.GONE);
        clearGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Fills displayChoices from the furigana markup of the answer. If the looked-up answer has no
     * markup, or no segments can be parsed from it, displayChoices becomes the choices array
     * itself. Segments are taken from the shortened form when it still carries markup, and
     * otherwise from the full markup.
     */
    private void buildDisplayChoices(String[] choices) {
        String ansStr = getMixRecite().GetCombineAnswer();
        ansStr = ExpDictionaryHolder.lookupExpression(ansStr);
        if (!FuriganaUtils.isFuriganaMarkup(ansStr)) {
            displayChoices = choices;
            return;
        }
        // simplify choices
        String ansStrShort = FuriganaUtils.toFuriganaText(ansStr);
        ArrayList<FuriganaSegment> furiganaSegments;
        if (FuriganaUtils.isFuriganaMarkup(ansStrShort)) {
            furiganaSegments = FuriganaUtils.parseSegments(ansStrShort);
        } else {
            furiganaSegments = FuriganaUtils.parseSegments(ansStr);
        }
        if (furiganaSegments == null || furiganaSegments.size() <= 0) {
            displayChoices = choices;
            return;
        }
        // A new array the same length as choices, so every index valid in choices is also valid
        // here.
        displayChoices = new String[choices.length];
        for (int i = 0; i < choices.length; ++i) {
            // Kana-only choices need no reading and keep their text. So does any choice for which
            // applyFurigana returns an empty string.
            if (AppUtils.isKanaOnly(choices[i])) {
                displayChoices[i] = choices[i];
            } else {
                String newStr = FuriganaUtils.applyFurigana(choices[i], furiganaSegments);
                if (TextUtils.isEmpty(newStr)) {
                    displayChoices[i] = choices[i];
                } else {
                    displayChoices[i] = newStr;
                }
            }
        }

    }

    private void layoutChoices() {

        String[] groupChoices = getMixRecite().GetOrderedCombineChoices();
        if(groupChoices.length<=0 || groupChoices.length>8){
            AppUtils.logDebug("error length");
            return;
        }
        else if(groupChoices.length == 1){
            for (int i = 0; i < choices.length; ++i) {
                CardView card0 = choiceCards.get(i);
                if(choices[i].equals(groupChoices[0])){
                    card0.setVisibility(View.VISIBLE);
                }
                else{
                    card0.setVisibility(View.INVISIBLE);
                }
            }
            return;
        }

        choiceFlowLayout.getLayoutTransition().setDuration(175);
        choiceFlowLayout.removeAllViews();
        List<String> boxChoices = new ArrayList<String>();
        for (int i = 0; i < selectedIndices.size(); ++i) {
            int index = selectedIndices.get(i);
            boxChoices.add(choices[index]);
        }
        Collections.sort(boxChoices);

        for (int i = 0; i < groupChoices.length; ++i) {
            CardView card0 = choiceCards.get(i);
            TextView choiceText0 = choiceTextViews.get(i);
            AppUtils.applyTextLocale(choiceText0, Locale.JAPANESE);
            int k = java.util.Collections.binarySearch(boxChoices, groupChoices[i]);
            if (k >= 0) { // Selected
                boxChoices.remove(k);
                setChoiceHighlight(card0, true);
            } else {
                setChoiceHighlight(card0, false);
            }
            choiceText0.setText(groupChoices[i]);
            card0.setTag(Integer.valueOf(i));
            choiceFlowLayout.addView(card0);
        }
    }

    private int getChoiceAreaWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int width = screenWidth - AppUtils.dpToPx(getChallengeActivity(), 136.0F);
        return width;
    }

    protected String getSelectedText(){
        return selectedText;
    }

    /**
     * Hides the explanation area first, then hands the word, collocation, sentence and translation
     * to the activity's panel. The word is read from the notebook at the index the session gives
     * for the correct answer.
     */
    private void showResultPanel(boolean isAnswerRight) {
        resetQuestionState();
        String word = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxCombine());
        String collocation = getMixRecite().GetRightExplainCombine();
        String sentence = getMixRecite().GetCombineAnswer();
        String sentenceExplanation = getMixRecite().GetCombineAnswerTranslation();
        getChallengeActivity().showExplanation(isAnswerRight, null, word, collocation, sentence, sentenceExplanation);
    }

    /**
     * Joins the choices at each selected index, in tap order. For choices {"私は","学生","です"} and
     * selectedIndices [0,2], the result is "私はです". An empty selection gives "".
     */
    private String buildSelectedChoices(){
        String answer = "";

        for (int j = 0; j < selectedIndices.size(); ++j){
            int index = selectedIndices.get(j);
            answer = answer + choices[index];
        }
        return answer;
    }

    /**
     * Same walk as buildSelectedChoices but over displayChoices, so the shown sentence may carry
     * furigana while the graded text does not.
     */
    private String buildSelectedDisplay(){
        String answer = "";

        for (int j = 0; j < selectedIndices.size(); ++j){
            int index = selectedIndices.get(j);
            answer = answer + displayChoices[index];
        }
        return answer;
    }

    /**
     * Stops audio and saves notebook changes before the activity exits and saves.
     */
    private void resetSession(){
        stopAudio();
        getChallengeActivity().saveNotebookChanges();
        getChallengeActivity().exitAndSave();
    }

    /**
     * No heart is lost in reverse mode, and hearts never go below zero. The animation plays only
     * when a heart is actually taken.
     */
    private void decreaseHeart(){
        if (getChallengeActivity().isReverseMode()) return;

        if (getChallengeActivity().hearts > 0) {
            getChallengeActivity().hearts--;
            getChallengeActivity().animateBeanMove();
        }


    }

    /**
     * Tells the session whether the question was passed, refreshes progress when needed, then
     * posts NextQuestionEvent2 to move on.
     */
    private void advanceQuestion(){
        boolean nextRound = (answerResult == 1);
        getMixRecite().MoveToNextQuestionCombine(nextRound);
        boolean questionLooped = false;
        // The progress bar is refreshed after a right answer, or after any answer outside reverse
        // mode. For example, a wrong answer in reverse mode with questions left leaves it
        // unchanged.
        if (nextRound || getChallengeActivity().isReverseMode() == false) {
            questionLooped = true;
        }
        if (getMixRecite().DataSize() == 0) {
            // No questions left: always refresh the progress bar
            questionLooped = true;
        }
        else{
            // The explanation area is hidden only when another question follows.
            resetQuestionState();
        }
        if (questionLooped){
            getChallengeActivity().updateProgressBar();
        }
        EventBus.getDefault().post(new NextQuestionEvent2());
    }

    private void hideSpellGroup(){
        choicesSpellGroup.setVisibility(View.INVISIBLE);
    }

    private void updateChoiceVisibility(){
        choiceFlowLayout.getLayoutTransition().setDuration(175);
        String[] groupChoices = getMixRecite().GetCombineChoices();
        for (int i = 0; i < groupChoices.length; ++i) {

            CardView card0 = choiceCards.get(i);
            if(card0.getCardElevation()<0.001){
                card0.setVisibility(View.VISIBLE);
            }
            else{
                card0.setVisibility(View.INVISIBLE);
            }

        }
    }

    /**
     * Keeps the play result for the failure check in startQuestion; replayAudio discards it.
     */
    private void playAnswerAudio(){
        playResult = AudioPlayer.getInstance().play(getMixRecite().GetCombineAnswer());
    }

    private void replayAudio(){
        AudioPlayer.getInstance().play(getMixRecite().GetCombineAnswer());
    }

    private void stopAudio(){
        AudioPlayer.getInstance().stop();
    }

    /**
     * Runs after each new selection. Without the activity's wrong flag it only restores the clear
     * button. With the flag, a complete match schedules a submission 200 ms later, and a selection
     * that is no longer a prefix of the answer resets the activity's round.
     */
    private void checkAnswer(){

        if(getChallengeActivity().isWrongFlagSet()){
            String current = getSelectedText();
            if(getMixRecite().CheckCombineChoiceMatch(current)){
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String current = getSelectedText();
                        // Checked again after the delay because the player may have changed the
                        // selection or submitted in the meantime. Without this, a stale match
                        // could grade twice or grade a changed sentence.
                        if(state == 0 && getMixRecite().CheckCombineChoiceMatch(current)){
                            onAnswerSubmitted();
                        }
                    }
                }, 200);
            }
            else if(!getMixRecite().AnswerStartWith(current)){
                getChallengeActivity().resetRound();
                showChoicesView();
            }
        }
        else{
            showChoicesView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(
                R.layout.fragment_combine_sentence_challenge_u2, container,
                false);

        // Without a session, the inflated layout is returned unbound and no question starts.
        if (getMixRecite() == null) return root;

        bindViews(root);
        startQuestion();
        getChallengeActivity().noOpHook();
        // Routes keyboard input to this fragment's onInput and onEnter.
        getChallengeActivity().keyboardHandler = this;

        return root;
    }

    /**
     * Resets every card, hidden ones included, to white with 2 dp elevation.
     */
    private void deselectAllChoices() {
        for (int i = 0; i < choiceCards.size(); ++i) {
            CardView card = choiceCards.get(i);
            setChoiceHighlight(card, false);
        }
    }

    private void hideAnswerViews(){
        resultTagTextView.setVisibility(View.INVISIBLE);
        answerStatTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * answerTextView stays hidden, but its paint supplies the text styling for the furigana view.
     * The -1, -1 pair is passed where highlightAnswerSpan passes an error range.
     */
    private void showSentence(String sentence){
        sentenceText = sentence;
        answerTextView.setVisibility(View.GONE);
        sentenceView.setVisibility(View.VISIBLE);
        TextPaint tp = answerTextView.getPaint();
        sentenceView.setTextWithSpan(tp, sentenceText, -1, -1);
    }

    private void bindViews(View rootView){
        answerStatTextView = (TextView) rootView.findViewById(R.id.answerStatTextView);
        resultTagTextView = (TextView) rootView.findViewById(R.id.resultTagTextView);

        exitButton = (Button) rootView.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        mainColorGroup = (ViewGroup) rootView.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);

        errorLine2 = rootView.findViewById(R.id.errorLine2);
        errorLine1 = rootView.findViewById(R.id.errorLine1);
        errorLine0 = rootView.findViewById(R.id.errorLine0);

        answerTextView = (TextView) rootView.findViewById(R.id.answerTextView);
        sentenceView = (SentenceFuriganaView) rootView.findViewById(R.id.sentence_furiganaView);
        sentenceScrollView = (ScrollView) rootView.findViewById(R.id.sentence_scrollView);
        // The scroll view is made unable to take focus.
        sentenceScrollView.setFocusableInTouchMode(false);
        sentenceScrollView.setFocusable(false);
        progressGroup = (ViewGroup) rootView.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);

        choiceTextView0 = (TextView) rootView.findViewById(R.id.choiceTextView0);
        choiceTextView1 = (TextView) rootView.findViewById(R.id.choiceTextView1);
        choiceTextView2 = (TextView) rootView.findViewById(R.id.choiceTextView2);
        choiceTextView3 = (TextView) rootView.findViewById(R.id.choiceTextView3);
        choiceTextView4 = (TextView) rootView.findViewById(R.id.choiceTextView4);
        choiceTextView5 = (TextView) rootView.findViewById(R.id.choiceTextView5);
        choiceTextView6 = (TextView) rootView.findViewById(R.id.choiceTextView6);
        choiceTextView7 = (TextView) rootView.findViewById(R.id.choiceTextView7);

        choiceTextViews = new ArrayList<TextView>(maxChoiceCount);
        choiceTextViews.add(choiceTextView0);
        choiceTextViews.add(choiceTextView1);
        choiceTextViews.add(choiceTextView2);
        choiceTextViews.add(choiceTextView3);
        choiceTextViews.add(choiceTextView4);
        choiceTextViews.add(choiceTextView5);
        choiceTextViews.add(choiceTextView6);
        choiceTextViews.add(choiceTextView7);


        choiceCard0 = (CardView) rootView.findViewById(R.id.choiceButton0);
        choiceCard1 = (CardView) rootView.findViewById(R.id.choiceButton1);
        choiceCard2 = (CardView) rootView.findViewById(R.id.choiceButton2);
        choiceCard3 = (CardView) rootView.findViewById(R.id.choiceButton3);
        choiceCard4 = (CardView) rootView.findViewById(R.id.choiceButton4);
        choiceCard5 = (CardView) rootView.findViewById(R.id.choiceButton5);
        choiceCard6 = (CardView) rootView.findViewById(R.id.choiceButton6);
        choiceCard7 = (CardView) rootView.findViewById(R.id.choiceButton7);

        choiceCards = new ArrayList<CardView>(maxChoiceCount);
        choiceCards.add(choiceCard0);
        choiceCards.add(choiceCard1);
        choiceCards.add(choiceCard2);
        choiceCards.add(choiceCard3);
        choiceCards.add(choiceCard4);
        choiceCards.add(choiceCard5);
        choiceCards.add(choiceCard6);
        choiceCards.add(choiceCard7);

        for (int i = 0; i < choiceCards.size(); ++i) {
            choiceCards.get(i).setOnClickListener(choiceClickListener);
            choiceCards.get(i).setOnTouchListener(touchListener);
        }

        choicesSpellGroup = (ViewGroup) rootView.findViewById(R.id.choicesSpellGroup);
        choiceFlowLayout = (FlowLayout) rootView.findViewById(R.id.choiceFlowGroup);

        listenGroup = (ViewGroup) rootView.findViewById(R.id.listenButton);
        listenGroup.setOnClickListener(this);
        clearGroup = (ViewGroup) rootView.findViewById(R.id.clearButton);
        clearGroup.setOnClickListener(this);

        choicesSpellGroup.setVisibility(View.VISIBLE);

        // A resource id of 0 keeps the layout's own background.
        if (getChallengeActivity().backgroundColorRes != 0)
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().backgroundColorRes));
    }

    /**
     * Lowers a card to 1 dp while it is pressed and raises it back to 2 dp on release or cancel.
     * It returns false so the click listener still receives the tap.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(state==1) return false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    CardView card0 = (CardView)v;
                    ViewCompat.setElevation(v, AppUtils.dpToPx(getActivity(),1));
                    card0.invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    CardView card1 = (CardView)v;
                    ViewCompat.setElevation(v, AppUtils.dpToPx(getActivity(),2));
                    card1.invalidate();
                    break;
            }
            return false;
        }

    };

    /**
     * Selection is shown by both colour and elevation: a selected card gets the pressed colour and
     * 0 elevation, an unselected one white and 2 dp.
     */
    private void setChoiceHighlight(CardView card0, boolean select){
        if(select){
            card0.setCardBackgroundColor(getResources().getColor(R.color.cardview_pressed_color));
            card0.setCardElevation(0);
        }
        else{
            card0.setCardBackgroundColor(getResources().getColor(R.color.white));
            card0.setCardElevation(AppUtils.dpToPx(getActivity(),2));
        }
    }

    private View.OnClickListener choiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(state==1) return;
            CardView card0 = (CardView)v;

            // The tag is the card's index, set by loadQuestion, and is unboxed directly.
            Integer buttonIndex = (Integer)card0.getTag();
            int buttonValue = buttonIndex;

            int count = selectedIndices.size();
            // A card already in the list is deselected and removed, which also resets the
            // activity's round. Otherwise it is appended and the new selection is checked.
            for (int i = selectedIndices.size() - 1; i >= 0; --i) {
                if (selectedIndices.get(i).intValue() == buttonValue) { // Already selected: deselect
                    setChoiceHighlight(card0, false);
                    selectedIndices.remove(i);
                    refreshSentence();
                    getChallengeActivity().resetRound();
                    showChoicesView();
                    return;
                }
            } // Not selected yet: select
            setChoiceHighlight(card0, true);
            selectedIndices.add(buttonIndex);
            refreshSentence();
            checkAnswer();
        }
    };

    /**
     * Grades the current selectedText against the session. The right and wrong branches both show
     * the result, play a sound and post an AnswerResultEvent.
     */
    private void onAnswerSubmitted(){

        String input = getSelectedText();
        boolean isRight = getMixRecite().CheckCombineChoiceMatch(input);
        // animateFlag ends up true after a wrong answer and false after a right one.
        getChallengeActivity().animateFlag = !isRight;
        if (isRight) {
            getChallengeActivity().onAnswerRight();
            answerResult = 1;
            showResultStatus(1);
            showAnswerResult();
            ConfigHolder.getInstance().playSound(1);
            // Short delay before audio play
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                        playAnswerAudio();
                    }
                }
            }, 400);
            EventBus.getDefault().post(new AnswerResultEvent(true));
        } else {
            // On a wrong answer a heart is taken, and the correct word is recorded with the
            // question type before the result event is posted.
            decreaseHeart();
            answerResult = 2;
            showResultStatus(2);
            showAnswerResult();
            ConfigHolder.getInstance().playSound(2);
            String answerWord = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxCombine());
            getChallengeActivity().recordAnswer(answerWord, getMixRecite().CurrentQuestionType());
            EventBus.getDefault().post(new AnswerResultEvent(false));
        }
    }

    /**
     * Status 1 shows "正确", status 2 clears the label and marks the wrong part of the sentence, and
     * any other value changes nothing.
     */
    private void showResultStatus(int answerResult){
        switch (answerResult) {
            case 1:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("正确");
                break;
            case 2:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("");
                highlightAnswerSpan();
                break;
            default:
                break;
        }
    }

    /**
     * Marks the range that FuriganaUtils reports as wrong. The range is used only if both ends are
     * non-negative, in order and within sentenceText; otherwise the whole sentence is marked. For
     * example, with a 10-character sentence, [3, 6] is marked as given, while [3, 12] falls back
     * to 0 through 10.
     */
    private void highlightAnswerSpan() {
        TextPaint tp = answerTextView.getPaint();
        String answerStr = getMixRecite().GetCombineAnswer();
        String mySelectedText = getSelectedText();
        int[] range = FuriganaUtils.findErrorRange(choices, selectedIndices, answerStr, mySelectedText);
        if (range != null && range[0] >= 0 && range[1] >= 0
                && range[0] <= range[1] && range[1] <= sentenceText.length()
                && range[0] <= sentenceText.length()) {
            sentenceView.setTextWithSpan(tp, sentenceText, range[0], range[1]);
        } else {
            sentenceView.setTextWithSpan(tp, sentenceText, 0, sentenceText.length());
        }
    }

    /**
     * Shared entry for the keyboard, ShowFillQuestionEvent and the automatic submission. In state
     * 0 it grades the answer, and in state 1 it moves to the next question.
     */
    public void onSubmitPressed(){
        switch (state) {
            case 0:
                onAnswerSubmitted();
                break;
            case 1:
                advanceQuestion();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.clearButton:
                onClearPressed();
                break;
            case R.id.exit_button:
                showExitDialog();
                break;
            case R.id.listenButton:
            // Tapping the background replays the audio, just like the listen button.
            case R.id.mainColorGroup:
                replayAudio();
                break;
            default:
                break;
        }
    }

    /**
     * Clearing the selection before the new arrays are set keeps old indices from being applied to
     * the new choices. A question with more than maxChoiceCount choices ends the session instead.
     */
    protected void loadQuestion() {
        selectedIndices.clear();
        deselectAllChoices();
        refreshSentence();

        String[] groupChoices = getMixRecite().GetCombineChoices();
        if (groupChoices.length > maxChoiceCount) {
            Toast.makeText(CiDaoApplication.getAppContext(),
                    "Error Combine Choice", Toast.LENGTH_LONG).show();
            resetSession();
            return;
        }

        int i = 0;
        for (; i < groupChoices.length; ++i) {
            CardView card0 = choiceCards.get(i);
            TextView choiceText0 = choiceTextViews.get(i);
            AppUtils.applyTextLocale(choiceText0, Locale.JAPANESE);
            choiceText0.setText(groupChoices[i]);
            card0.setTag(Integer.valueOf(i));
            card0.setVisibility(View.VISIBLE);
        }
        // choices must be assigned before buildDisplayChoices, which may reuse this same array.
        choices = groupChoices;
        // Generate display choices
        buildDisplayChoices(groupChoices);
        // Unused cards are GONE rather than INVISIBLE, so they take no space in the flow layout.
        for (; i < choiceCards.size(); ++i) {
            CardView card0 = choiceCards.get(i);
            TextView choiceText0 = choiceTextViews.get(i);
            choiceText0.setText("");
            card0.setVisibility(View.GONE);
        }

    }

    protected void resetQuestionState() {
        getChallengeActivity().hideExplainArea();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(handler != null){
            handler.removeCallbacksAndMessages(null);
        }

    }

    /**
     * "结束" aborts the challenge after reporting analytics, then calls resetSession. "继续" only
     * closes the dialog.
     */
    public void showExitDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content("结束闯关");
        builder.negativeText("结束").positiveText("继续").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();

                AnalyticsReporterHolder.getInstance().trackLessonDistribute(
                        "z2_challenge_abort_lesson_distribute",
                        getChallengeActivity().lessonIndex);
                if (getChallengeActivity().hearts == 0) {
                    AnalyticsReporterHolder.getInstance().trackNamedEvent("z2_challenge_abort_no_heart");
                    AnalyticsReporterHolder.getInstance().trackLessonDistribute(
                            "z2_challenge_abort_no_heart_qtype",
                            getMixRecite().CurrentQuestionType());
                } else {
                    AnalyticsReporterHolder.getInstance().trackLessonDistribute(
                            "z2_challenge_abort_has_heart_qtype",
                            getMixRecite().CurrentQuestionType());
                }
                AnalyticsReporterHolder.getInstance().trackNamedEvent("z1_challenge_abort");
                AnalyticsReporterHolder.getInstance().recordEndTime();
                AnalyticsReporterHolder.getInstance().trackLearnTime("z1_challenge_abort_time_cost", AnalyticsReporterHolder.getInstance().getElapsedSeconds());
                AnalyticsReporterHolder.getInstance().trackLessonDistribute("z1_challenge_abort_heart_number", getChallengeActivity().hearts);
                // With 3 questions left out of 12, this is (int)(0.25 * 100) = 25. Because the
                // division is done in float, a zero total does not throw.
                int progress = (int) (getMixRecite().DataSize() * 1.0f
                        / getChallengeActivity().totalQuestions * 100.0f);
                AnalyticsReporterHolder.getInstance().trackAbortPercentage("z1_challenge_abort_passed_percentage", progress);
                resetSession();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        builder.cancelable(true);
        builder.build().show();
    }

    public void onEvent(ShowFillQuestionEvent event) {
        onSubmitPressed();
    }

    @Override
    public void onDelete() {
    }

    @Override
    public void onInput(String character) {
        // Only a space submits; every other character is ignored.
        if (character.equals(" ")) {
            onSubmitPressed();
        }
    }

    @Override
    public void onEnter() {
        onSubmitPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while the fragment is started, so ShowFillQuestionEvent is not handled
        // while it is stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
