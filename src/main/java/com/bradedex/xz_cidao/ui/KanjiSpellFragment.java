/*
 * Runs one kanji-spelling question at a time for the host ActivityComplexChallenge. The learner
 * either types on one of three keyboards (a KeyBoardView, a nine-key view or a handwriting view,
 * chosen from a stored preference) or taps choice cards whose labels are joined into the spelled
 * text. All input goes through onInputChanged, which draws the text in the furigana answer view
 * and switches to a strike-through diff once the text stops being a prefix of the answer. It then
 * goes to submitAnswer, which grades the text against the MixRecite session and reports to the
 * activity (hearts, icons, explanation, audio) and over EventBus. The int field state controls the
 * flow: 0 accepts input and makes onConfirm grade, and 1 locks input and makes onConfirm advance
 * through moveToNextQuestion.
 */
package com.bradedex.xz_cidao.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.JpKeyboard.JpHandwritingKeyboardView;
import com.bradedex.xz_cidao.module.JpKeyboard.JpIOKeyboardView;
import com.bradedex.xz_cidao.module.keyboard.KeyBoardView;
import com.bradedex.xz_cidao.module.keyboard.KeyboardViewListener;
import com.bradedex.xz_cidao.module.keyboard.KeyboardInputListener;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.StringCompareTool;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaView;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Locale;

import analytics.ConfigHolder;
import analytics.AnalyticsReporterHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;


/**
 * Receives clicks from the views wired in bindViews and callbacks from all three keyboards, so
 * every input source ends in the same onInputChanged and onConfirm paths; onClick acts only on the
 * exit, clear and listen ids.
 */
public class KanjiSpellFragment extends Fragment implements View.OnClickListener, KeyboardViewListener, KeyboardInputListener, JpIOKeyboardView.JpIOKeyboardListener {
    // ── 常量 ────────────────────────────────────────────────────
    private static final int STAGE_NULL = 0;
    private static final int STAGE_RIGHT = 1;
    private static final int STAGE_WRONG = 2;

    // ── 状态字段 ────────────────────────────────────────────────
    protected int state;
    /**
     * Result of the current question, read by finishQuestion and moveToNextQuestion; submitAnswer
     * sets it to right or wrong and only initQuestions puts it back to STAGE_NULL.
     */
    protected int stage;
    /**
     * Holds the value returned by the activity's playNow for the current word, written by
     * updateCurrentWordScore.
     */
    protected int spellScore = 0;
    private int hintCount;

    // ── 题目相关字段 ────────────────────────────────────────────
    private String spelledText;
    /**
     * Paint taken from the hidden answerTextView and passed to answerFuriganaView for every piece
     * of answer text it draws.
     */
    private android.text.TextPaint answerPaint;
    /**
     * Created with the fragment, so its runnables run on the thread that built it; it carries the
     * 200 ms submit checks and the delayed icon reset, and onDestroy clears it.
     */
    private Handler handler = new Handler();

    // ── Keyboard ────────────────────────────────────────────────
    private RelativeLayout keyboardContainer;
    private KeyBoardView keyboardView;
    private JpIOKeyboardView jpNineKeyKeyboard;
    private JpHandwritingKeyboardView jpHandwritingKeyboard;

    protected Button exitButton;
    private FuriganaView answerFuriganaView;

    // ── Views ───────────────────────────────────────────────────
    private ViewGroup progressGroup;
    protected ViewGroup choicesSpellGroup;
    protected ViewGroup mainColorGroup;
    protected ViewGroup listenButtonGroup;
    protected ViewGroup clearButtonGroup;


    protected TextView answerTextView;
    private TextView answerStatTextView;
    private TextView resultTagTextView;

    private Button romajiKeyboardButton;

    /**
     * Number of card slots wired in bindViews; setupQuestion shows only the first choices.length
     * of them for a question.
     */
    protected static int choiceCount = 8;
    protected TextView choiceTextView0, choiceTextView1, choiceTextView2, choiceTextView3,
            choiceTextView4, choiceTextView5, choiceTextView6, choiceTextView7;
    protected ArrayList<TextView> choiceTextViews;
    protected CardView choiceCard0, choiceCard1, choiceCard2, choiceCard3, choiceCard4, choiceCard5, choiceCard6, choiceCard7;
    protected ArrayList<CardView> choiceCards;

    /**
     * Labels indexed by card tag; buildSpelledText looks up each selected tag here, so this array
     * needs an entry for every tag that can be selected.
     */
    protected String[] choiceLabels;
    /**
     * Card tags in tap order. A tag appears at most once, because tapping a selected card removes
     * its tag instead of adding it again.
     */
    protected ArrayList<Integer> selectedIndexes;
    protected FlowLayout choiceFlowLayout;

    /**
     * Press feedback: the card drops to 1 dp on press and goes back to 2 dp on release or cancel.
     * Returning false lets the card go on handling the touch and fire its click; the listener does
     * nothing while state is 1.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            if(state == 1) return false;
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    final CardView pressedCard = (CardView) v;
                    ViewCompat.setElevation(v, AppUtils.dpToPx(getActivity(), 1));
                    pressedCard.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    final CardView releasedCard = (CardView) v;
                    ViewCompat.setElevation(v, AppUtils.dpToPx(getActivity(), 2));
                    releasedCard.invalidate();
                    break;
            }
            return false;
        }
    };
    /**
     * Toggles a card in or out of the selection. Removing a card resets the activity's round and
     * the clear button, and adding one may submit through checkAnswerIfEnabled. Example: tapping
     * card 1 and then card 0 gives selectedIndexes [1, 0] and the spelled text choiceLabels[1] +
     * choiceLabels[0].
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (state == 1) return;
            final CardView cardView = (CardView) view;
            Integer integer = (Integer) cardView.getTag();

            Integer tapedKey = integer.intValue();
            // -1 means the tapped tag is not selected yet; otherwise this is its position in
            // selectedIndexes, which remove(int) below uses as a list position rather than as a
            // value.
            int selectedIndex = -1;
            for (int i = 0; i < selectedIndexes.size(); i++) {
                if (selectedIndexes.get(i).intValue() == tapedKey) {
                    selectedIndex = i;
                }
            }
            if (selectedIndex >= 0) {
                setCardSelected(cardView, false);
                selectedIndexes.remove(selectedIndex);
                refreshSelection();
                getChallengeActivity().resetRound();
                updateClearButton();
            } else {
                setCardSelected(cardView, true);
                selectedIndexes.add(tapedKey);
                refreshSelection();
                checkAnswerIfEnabled();
            }
        }
    };



    private void hideAnswerStat() {
        answerStatTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Gives each of the three keyboards the session's expected spelling so they can check input
     * and show hints against it; setupQuestion calls this for every question.
     */
    private void applyRightAnswer() {
        String rightAnswer = getChallengeActivity().reciteSession.GetSpellAnswerKS();
        keyboardView.setRightAnswer(rightAnswer);
        jpNineKeyKeyboard.setAnswerText(rightAnswer);
        jpHandwritingKeyboard.setHandwritingKeyboardRightAnswer(rightAnswer);
    }

    /**
     * Passes the top offset of the window's visible display frame to the keyboard for its
     * placement, then hides the space key label and the hide key.
     */
    private void setupKeyboardParams() {
        Rect r = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int screenTop = r.top;
        keyboardView.setKeyBroadParams(screenTop);
        keyboardView.hideSpaceKeyText();
        keyboardView.hideHideKeyNow();
    }

    /**
     * A selected card gets the pressed colour and zero elevation. An unselected card gets white
     * and 2 dp, the same elevation touchListener restores on release.
     */
    private void setCardSelected(CardView cardView, boolean selected) {
        if (selected) {
            cardView.setCardBackgroundColor(getResources().getColor(R.color.cardview_pressed_color));
            cardView.setCardElevation(0f);
        } else {
            cardView.setCardBackgroundColor(getResources().getColor(R.color.white));
            cardView.setCardElevation(AppUtils.dpToPx(getActivity(), 2));
        }
    }

    /**
     * Builds a strike-through comparison of the expected and the given text and draws it in the
     * answer view; isSpelled is passed to compareSimple unchanged.
     */
    private void showDiff(String rightAnswer, String spelledText,boolean isSpelled) {
        SpannableStringBuilder spellDiffText = StringCompareTool.getInstance().compareSimple(rightAnswer, spelledText, StringCompareTool.AttributeType.STRIKE_THROUGH,isSpelled);
        answerFuriganaView.setWrongAttributedString(answerPaint, spellDiffText);
    }

    /**
     * Used after a wrong submit: compares the current spelled text with the session's answer, with
     * isSpelled false.
     */
    private void showDiffForCurrent() {
        showDiff(getChallengeActivity().reciteSession.GetSpellAnswerKS(),getSpelledText(),false);
    }

    /**
     * Keyboard type 2: saves the type, then hides the KeyBoardView container and the nine-key view
     * and clears both inputs before showing the handwriting view.
     */
    private void switchToHandwriting() {
        AppPreferences.setLastKeyboardType(2);
        keyboardContainer.setVisibility(View.GONE);
        keyboardView.clearInput();
        jpNineKeyKeyboard.setVisibility(View.GONE);
        jpNineKeyKeyboard.clearInput();
        jpHandwritingKeyboard.setVisibility(View.VISIBLE);
    }

    /**
     * Keyboard type 0: saves the type, empties answerTextView, shows the KeyBoardView container,
     * and hides and clears the nine-key and handwriting views.
     */
    private void switchToChoiceMode() {
        AppPreferences.setLastKeyboardType(0);
        answerTextView.setText("");
        keyboardContainer.setVisibility(View.VISIBLE);
        jpNineKeyKeyboard.setVisibility(View.GONE);
        jpNineKeyKeyboard.clearInput();
        jpHandwritingKeyboard.setVisibility(View.GONE);
        jpHandwritingKeyboard.clearInput();
    }

    /**
     * Brings back the saved keyboard on each question or retry; a stored value other than 0, 1 or
     * 2 leaves every keyboard as it is.
     */
    private void restoreKeyboardMode() {
        int type = AppPreferences.getLastKeyboardType();
        switch (type) {
            case 0:  switchToChoiceMode(); break;
            case 1:  switchToNineKey(); break;
            case 2:  switchToHandwriting(); break;
        }
    }

    /**
     * Cycles 0 to 1 to 2 and back to 0, and each step saves the new type. Example: with 1 stored,
     * this shows handwriting and saves 2, so the next toggle returns to type 0.
     */
    private void toggleKeyboardMode() {
        int type = AppPreferences.getLastKeyboardType();
        switch (type) {
            case 0:  switchToNineKey(); break;
            case 1:  switchToHandwriting(); break;
            case 2:  switchToChoiceMode(); break;
        }
    }

    /**
     * Keyboard type 1: shows the nine-key view and clears the KeyBoardView input; the handwriting
     * view is hidden but its input is kept.
     */
    private void switchToNineKey() {
        AppPreferences.setLastKeyboardType(1);
        answerTextView.setText("");
        jpNineKeyKeyboard.setVisibility(View.VISIBLE);
        keyboardContainer.setVisibility(View.GONE);
        keyboardView.clearInput();
        jpHandwritingKeyboard.setVisibility(View.GONE);
    }

    /**
     * Right: shows the success label and, when the word splits into two parts, redraws the answer
     * as furigana markup. Wrong: empties the label and draws the diff. STAGE_NULL changes nothing.
     */
    private void updateAnswerStat(int stage) {
        switch (stage) {
            case STAGE_NULL:
                break;
            case STAGE_RIGHT:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("正确");
                String targetWord = getChallengeActivity().getNoteBook().ReadWord(getChallengeActivity().reciteSession.GetRightNoteBookIdxKS());
                String kanjiFc = AppUtils.getSecondPart(targetWord);
                String kanaFc = AppUtils.getFirstPart(targetWord);
                // When getSecondPart returns the whole word, the word is treated as having no
                // kana/kanji split and the answer view keeps the text already shown.
                if (!kanjiFc.equals(targetWord)) {
                    float kanjiHeadLineSize = getChallengeActivity().getResources().getDimension(R.dimen.zz_material_display2_45);
                    float normalHeadLineSize = getChallengeActivity().getResources().getDimension(R.dimen.zz_material_headline_24);
                    // Ratio of two dimension resources cut down to an int; for example, 30 px over
                    // 20 px gives 1.5, stored as 1.
                    int defaultTextSizeInSp = (int) (kanjiHeadLineSize / normalHeadLineSize);
                    String furigana = FuriganaUtils.buildFurigana(defaultTextSizeInSp, kanaFc, kanjiFc);
                    // Falls back to plain {kanji;kana} markup when the builder returns nothing
                    // usable, so the right answer is still shown with its reading.
                    if (TextUtils.isEmpty(furigana) || !FuriganaUtils.isFuriganaMarkup(furigana)) {
                        furigana = "{" + kanjiFc + ";" + kanaFc + "}";
                    }
                    answerFuriganaView.setFuriganaText(answerPaint, furigana, -1, -1);
                }
                break;
            case STAGE_WRONG:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("");
                showDiffForCurrent();
                break;
        }
    }

    /**
     * Goes from the choice cards back to keyboard input: clears the round, stores the keyboard as
     * enabled, resets the icon, restores the saved keyboard and hides the cards. Ignored once the
     * question is closed.
     */
    private void onRetry() {
        if (state == 1) return;
        clearRound();
        AppPreferences.setKeyboardEnable(true);
        getChallengeActivity().updateChallengeIcon(0);
        restoreKeyboardMode();
        choicesSpellGroup.setVisibility(View.GONE);
        romajiKeyboardButton.setVisibility(View.GONE);
    }

    private void logSpelledLength() {
        getSpelledText().length();
    }

    /**
     * Sets up the first question. When the session holds no data, it returns before any state or
     * view is set.
     */
    private void initQuestions() {
        if (getChallengeActivity().reciteSession.DataSize() == 0)
            return;
        hideAnswerStat();
        stage = STAGE_NULL;
        spellScore = 0;
        resetState();
        setupQuestion();
        updateClearButton();
    }

    /**
     * Grades the spelled text and follows one of three paths: right; wrong in keyboard mode, where
     * a first miss shows the hint and a miss with the hint already shown ends the question; and
     * wrong in choice mode, which ends the question at once. Empty text counts as wrong without
     * asking the session.
     */
    private void submitAnswer() {

        final String spelledText = getSpelledText();
        boolean bRight = false;
        if (!TextUtils.isEmpty(spelledText)) {
            bRight = getChallengeActivity().reciteSession.CheckChoiceMatchKS(spelledText);
        }

        // Tells the activity to animate only after a wrong answer.
        getChallengeActivity().animateFlag = !bRight;

        if (bRight)//答对了
        {
            getChallengeActivity().onAnswerRight();
            stage = STAGE_RIGHT;
            updateAnswerStat(STAGE_RIGHT);

            finishQuestion();

            ConfigHolder.getInstance().playSound(STAGE_RIGHT);

            // The lifecycle check skips the audio when the fragment has dropped below STARTED
            // during the 400 ms wait.
            Handler h = new Handler();
            final Runnable r = new Runnable() {
                public void run() {
                    if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                        scoreExplanation();
                    }
                }
            };
            h.postDelayed(r, 400);

            EventBus.getDefault().post(new AppEvents.AnswerResultEvent(true));
        } else {
            getChallengeActivity().reciteSession.ResetWrongTime();

            if (isChallengeMode()) {
                // When the hint is already showing, this is at least the second miss on the
                // question: the question is closed, recorded as wrong and announced.
                if (keyboardView.getHintVisible()) {
                    consumeHeart();

                    if (getChallengeActivity().isTrainingFirst()) {
                        state = 1;
                    }
                    stage = STAGE_WRONG;
                    updateAnswerStat(STAGE_WRONG);

                    finishQuestion();

                    ConfigHolder.getInstance().playSound(STAGE_WRONG);

                    String word = getChallengeActivity().getNoteBook().ReadWord(getChallengeActivity().reciteSession.GetRightNoteBookIdxKS());
                    getChallengeActivity().recordAnswer(word, getChallengeActivity().reciteSession.CurrentQuestionType());


                    EventBus.getDefault().post(new AppEvents.AnswerResultEvent(false));
                } else {
                    // First miss in keyboard mode: costs a heart and shows the answer on the
                    // keyboards, but finishQuestion is not called, so no explanation appears. When
                    // the activity trains first, state stays 0 and the learner types the word
                    // again; otherwise state 1 makes the next confirm move on.
                    consumeHeart();

                    if (!getChallengeActivity().isTrainingFirst()) {
                        state = 1;
                    }

                    getChallengeActivity().updateChallengeIcon(2);
                    keyboardView.setHintVisible(true);
                    keyboardView.resetToAnswer();
                    if(jpNineKeyKeyboard.getVisibility()==View.VISIBLE){
                        jpNineKeyKeyboard.revealHint();
                    }
                    if(jpHandwritingKeyboard.getVisibility()==View.VISIBLE){
                        jpHandwritingKeyboard.setKeyboardHandwritingHelpMode(true);
                    }

                    stage = STAGE_WRONG;
                    updateAnswerStat(STAGE_WRONG);

                    String rightAnswer = getChallengeActivity().reciteSession.GetSpellAnswerKS();
                    // Replaces the empty label set by updateAnswerStat with the answer text.
                    answerStatTextView.setText("答案为：\n" + rightAnswer);

                    ConfigHolder.getInstance().playSound(STAGE_WRONG);

                    // Plays the word's audio so the shown answer is also heard.
                    updateCurrentWordScore();
                }
            } else {
                // Choice mode has no hint step, so a single wrong submit closes the question.
                consumeHeart();
                stage = STAGE_WRONG;
                updateAnswerStat(STAGE_WRONG);

                finishQuestion();

                ConfigHolder.getInstance().playSound(STAGE_WRONG);

                String wrongWord = getChallengeActivity().getNoteBook().ReadWord(getChallengeActivity().reciteSession.GetRightNoteBookIdxKS());
                getChallengeActivity().recordAnswer(wrongWord, getChallengeActivity().reciteSession.CurrentQuestionType());

                EventBus.getDefault().post(new AppEvents.AnswerResultEvent(false));
            }
        }

    }

    /**
     * Locks input, hides the choice area and opens the explanation, marked right or wrong from
     * stage, which callers set before calling this.
     */
    private void finishQuestion() {
        state = 1;

        hideChoiceSpell();
        showExplanation(stage == STAGE_RIGHT);
        getChallengeActivity().updateChallengeIcon(2);
    }


    /**
     * Keeps the field and the shown text in step; the -1 arguments are passed to setFuriganaText
     * unchanged.
     */
    protected void setSpelledText(String s) {
        spelledText = s;
        answerFuriganaView.setFuriganaText(answerPaint, s,-1,-1);
    }

    /**
     * Finds and wires every view. It needs an attached activity because it reads
     * backgroundColorRes, and bindKeyboards runs last, after answerPaint is set.
     */
    private void bindViews(View rootView) {
        answerStatTextView = (TextView) rootView.findViewById(R.id.answerStatTextView);
        resultTagTextView = (TextView) rootView.findViewById(R.id.resultTagTextView);


        exitButton = (Button) rootView.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        mainColorGroup = (ViewGroup) rootView.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);

        answerTextView = (TextView) rootView.findViewById(R.id.answerTextView);
        answerFuriganaView =  (FuriganaView) rootView.findViewById(R.id.challenge_answerFuriganaView);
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

        // Both lists are filled in slot order 0 to 7, so a card and its text view share an index.
        choiceTextViews = new ArrayList<TextView>(choiceCount);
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

        choiceCards = new ArrayList<CardView>(choiceCount);
        choiceCards.add(choiceCard0);
        choiceCards.add(choiceCard1);
        choiceCards.add(choiceCard2);
        choiceCards.add(choiceCard3);
        choiceCards.add(choiceCard4);
        choiceCards.add(choiceCard5);
        choiceCards.add(choiceCard6);
        choiceCards.add(choiceCard7);

        // Every slot gets the same two listeners; the tag set in setupQuestion tells the click
        // handler which slot was tapped.
        for (int i = 0; i < choiceCards.size(); ++i) {
            choiceCards.get(i).setOnClickListener(clickListener);
            choiceCards.get(i).setOnTouchListener(touchListener);
        }

        choicesSpellGroup = (ViewGroup) rootView.findViewById(R.id.choicesSpellGroup);
        choiceFlowLayout = (FlowLayout) rootView.findViewById(R.id.choiceFlowGroup);

        listenButtonGroup = (ViewGroup) rootView.findViewById(R.id.listenButton);
        listenButtonGroup.setOnClickListener(this);
        clearButtonGroup = (ViewGroup) rootView.findViewById(R.id.clearButton);
        clearButtonGroup.setOnClickListener(this);

        choicesSpellGroup.setVisibility(View.VISIBLE);

        romajiKeyboardButton = (Button)rootView.findViewById(R.id.showRomajiKeyboardButton);
        romajiKeyboardButton.setOnClickListener(this);

        if (getChallengeActivity().backgroundColorRes != 0) {
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().backgroundColorRes));
        }

        // answerTextView is hidden right after this line and only supplies the paint for the
        // furigana view.
        answerPaint = answerTextView.getPaint();

        answerTextView.setVisibility(View.GONE);


        bindKeyboards(rootView);
    }

    /**
     * Opens the question for input and resets the challenge icon.
     */
    private void resetState() {
        state = 0;
        getChallengeActivity().updateChallengeIcon(0);
    }

    /**
     * Clears the last selection, shows the word's second part as the prompt, and fills two slots
     * with a placeholder label while hiding slots 2 to 7. In keyboard mode the choice area becomes
     * invisible and the saved keyboard comes back; otherwise the KeyBoardView and nine-key view
     * are hidden and the cards shown.
     */
    protected void setupQuestion() {
        clearSpelledText();
        selectedIndexes.clear();
        resetAllChoiceStyles();
        refreshSelection();
        String targetWord = getChallengeActivity().getNoteBook().ReadWord(getChallengeActivity().reciteSession.GetRightNoteBookIdxKS());
        String questionMainText = AppUtils.getSecondPart(targetWord);

        resultTagTextView.setText(String.format("%s", questionMainText));
        AppUtils.applyTextLocale(resultTagTextView, Locale.JAPANESE);

        // Two slots, each with the placeholder label; the tag equals the slot index, so
        // buildSpelledText can look up choiceLabels by tag.
        String choices[] = new String[2];
        for (int i = 0; i < choices.length; ++i) {
            choices[i] = "-";
        }
        for (int i = 0; i < choices.length; ++i) {
            CardView cardView = (CardView)choiceCards.get(i);
            TextView textView = choiceTextViews.get(i);
            AppUtils.applyTextLocale(textView, Locale.JAPANESE);
            textView.setText(choices[i]);
            cardView.setTag(Integer.valueOf(i));
            cardView.setVisibility(View.VISIBLE);
        }

        choiceLabels = choices;

        // Blanks and hides the remaining slots so they cannot be tapped on this question.
        for (int i = choices.length; i < choiceCards.size(); ++i) {
            CardView cardView = (CardView)choiceCards.get(i);
            TextView textView = choiceTextViews.get(i);
            textView.setText("");
            cardView.setVisibility(View.GONE);
        }


        if (isChallengeMode()) {
            getChallengeActivity().updateChallengeIcon(0);
            getChallengeActivity().resetRound();
            applyRightAnswer();
            restoreKeyboardMode();
            choicesSpellGroup.setVisibility(View.INVISIBLE);
            romajiKeyboardButton.setVisibility(View.GONE);
        } else {
            applyRightAnswer();
            keyboardContainer.setVisibility(View.GONE);
            jpNineKeyKeyboard.setVisibility(View.GONE);
            choicesSpellGroup.setVisibility(View.VISIBLE);
            romajiKeyboardButton.setVisibility(View.GONE);
        }
    }

    /**
     * Gives selectedIndexes and choiceLabels their first values. These must exist before
     * setupQuestion or a card tap reads them, so onCreate calls this.
     */
    private void resetChoices() {
        selectedIndexes = new ArrayList<Integer>();
        choiceLabels = new String[]{};
        if (!isChallengeMode()) {
            getChallengeActivity().hideExplainArea();
        }
    }

    protected void prepareData() {
        getChallengeActivity().hideExplainArea();
    }

    protected void clearSpelledText() {
        spelledText = "";
        answerFuriganaView.setFuriganaText(answerPaint, "", -1, -1);

    }

    private void clearSelection() {
        clearSpelledText();
        selectedIndexes.clear();
        resetAllChoiceStyles();
        refreshSelection();
    }

    /**
     * Undoes the learner's input while the question is open: clears the KeyBoardView and nine-key
     * input, deselects visible cards and resets the activity's round. The handwriting input is not
     * touched, and nothing happens once state is 1.
     */
    private void clearRound() {
        if (state == 1) return;
        keyboardView.clearInput();
        jpNineKeyKeyboard.clearInput();

        for (int i = 0; i < choiceCards.size(); ++i) {
            CardView cardView = (CardView)choiceCards.get(i);
            if (cardView.getVisibility() != View.VISIBLE) continue;

            setCardSelected(cardView, false);
        }

        selectedIndexes.clear();
        refreshSelection();

        getChallengeActivity().resetRound();
        updateClearButton();
    }

    /**
     * Stops timing, saves notebook changes and finishes the host activity directly, whereas
     * finishChallenge leaves the exit to the activity.
     */
    private void finishAndClose() {
        endRecording();
        getChallengeActivity().saveNotebookChanges();
        getActivity().finish();
    }

    /**
     * Only the negative button ends the challenge: it reports abort analytics (lesson, hearts,
     * question type, elapsed time, passed percentage) and then calls finishChallenge. The positive
     * button and cancelling only close the dialog.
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
                    AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_abort_no_heart_qtype", getChallengeActivity().reciteSession.CurrentQuestionType());
                } else {
                    AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_abort_has_heart_qtype", getChallengeActivity().reciteSession.CurrentQuestionType());
                }

                AnalyticsReporterHolder.getInstance().trackNamedEvent("z1_challenge_abort");
                AnalyticsReporterHolder.getInstance().recordEndTime();
                AnalyticsReporterHolder.getInstance().trackLearnTime("z1_challenge_abort_time_cost", AnalyticsReporterHolder.getInstance().getElapsedSeconds());
                AnalyticsReporterHolder.getInstance().trackLessonDistribute("z1_challenge_abort_heart_number", getChallengeActivity().hearts);
                // DataSize over totalQuestions as a whole percent; for example, 6 of 24 gives 25.
                // With totalQuestions at 0 the float division gives infinity or NaN, which the int
                // cast turns into Integer.MAX_VALUE or 0.
                int passPercentage = (int)(1f * getChallengeActivity().reciteSession.DataSize() / getChallengeActivity().totalQuestions * 100f);
                AnalyticsReporterHolder.getInstance().trackAbortPercentage("z1_challenge_abort_passed_percentage", passPercentage);

                finishChallenge();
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

    /**
     * Rebuilds spelledText from the selected cards after every change to the selection.
     */
    private void refreshSelection() {
        setSpelledText(buildSpelledText());
        logSpelledLength();
    }

    /**
     * The clear button shows only while the question is open and every label has been picked; for
     * example, 2 labels with 2 selected show it and 1 selected hides it. An empty label array
     * always hides it.
     */
    private void updateClearButton() {
        if (state == 1) {
            clearButtonGroup.setVisibility(View.GONE);
        } else {
            if (choiceLabels.length == 0 || choiceLabels.length != selectedIndexes.size()) {
                clearButtonGroup.setVisibility(View.GONE);
            } else {
                clearButtonGroup.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stops timing and saves before asking the activity to exit.
     */
    private void finishChallenge() {
        endRecording();
        getChallengeActivity().saveNotebookChanges();

        getChallengeActivity().exitChallenge();
    }

    // Show explanation panel with data from MixRecite
    private void showExplanation(boolean isRight) {
        prepareData();

        String word = getChallengeActivity().getNoteBook().ReadWord(getChallengeActivity().reciteSession.GetRightNoteBookIdxKS());
        String explain = getChallengeActivity().getNoteBook().ReadDecryptExplain(getChallengeActivity().reciteSession.GetRightNoteBookIdxKS());
        String source = getChallengeActivity().dictionary.GetExplainBasic(word);

        String kanji = "";
        String reading = "";
        // Only a basic entry of exactly two lines is used, the first as kanji and the second as
        // reading; for example, "A\nB" gives kanji A and reading B, while one or three lines leave
        // both empty.
        if (source.length() > 0) {
            String[] split = source.split("\n");
            if (split.length == 2) {
                kanji = split[0].trim();
                reading = split[1].trim();
            }
        }
        getChallengeActivity().showExplanation(isRight, null, word, explain, kanji, reading);
    }

    /**
     * Joins the labels in tap order; an empty selection gives an empty string.
     */
    private String buildSpelledText() {
        String result = "";
        for (int i = 0; i < selectedIndexes.size(); ++i) {
            Integer choiceIndexInteger = selectedIndexes.get(i);
            int choiceIndex = choiceIndexInteger.intValue();
            result += choiceLabels[choiceIndex];
        }
        return result;
    }

    protected String getSpelledText() {
        return spelledText;
    }

    // Index of the first differing character, or 0 if none differs within the shorter length
    private int commonPrefixLength(String userStr, String rightStr) {
        // Example: "abx" and "abc" give 2; "ab" and "abc" give 0, because no character differs
        // within the first two.
        for (int i = 0; i < userStr.length() && i < rightStr.length(); i++) {
            if (userStr.charAt(i) != rightStr.charAt(i)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Keyboard mode is on exactly when the activity reports its keyboard enabled; otherwise the
     * choice cards are used.
     */
    private boolean isChallengeMode() {
        return getChallengeActivity().isKeyboardEnabled();
    }

    /**
     * The arguments are an empty Bundle; all question data comes from the host activity's session.
     */
    public static KanjiSpellFragment newInstance() {
        KanjiSpellFragment fragment = new KanjiSpellFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MixRecite getMixRecite() {
        return getChallengeActivity().reciteSession;
    }

    /**
     * Casts the host, so the fragment must be attached to an ActivityComplexChallenge; the cast
     * fails for any other host.
     */
    public ActivityComplexChallenge getChallengeActivity() {
        return (ActivityComplexChallenge) getActivity();
    }

    /**
     * Runs before onCreateView, so the selection state exists by the time bindViews and
     * initQuestions use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        spelledText = "";
        resetChoices();
    }

    // Switch from keyboard input back to the choice buttons
    private void skipQuestion() {
        if (state == 1) return;
        // Refused when the activity requires typing, so the learner cannot leave keyboard input
        // then.
        if (getChallengeActivity().requiresTyping()) return;

        clearRound();
        keyboardView.clearInput();
        AppPreferences.setKeyboardEnable(false);
        getChallengeActivity().hideExplainArea();
        // The icon reset waits 400 ms on the field handler, so onDestroy cancels it if the
        // fragment is destroyed first.
        final Runnable r = new Runnable() {
            public void run() {
                getChallengeActivity().updateChallengeIcon(0);
            }
        };
        handler.postDelayed(r, 400);

        keyboardContainer.setVisibility(View.GONE);
        jpNineKeyKeyboard.setVisibility(View.GONE);
        choicesSpellGroup.setVisibility(View.VISIBLE);
        romajiKeyboardButton.setVisibility(View.VISIBLE);
    }

    // Common submit handler
    public void onConfirm() {
        // State 0 grades the input and state 1 advances. The same entry point serves the space
        // key, enter, keyboard submit and ShowSentenceQuestionEvent.
        switch (state) {
            case 0:
                submitAnswer();
                break;
            case 1:
                moveToNextQuestion();
                break;
            case 2:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_kanji_spell, container, false);
        if (getMixRecite() == null) return rootView;
        bindViews(rootView);
        initQuestions();
        getChallengeActivity().noOpHook();
        getChallengeActivity().keyboardHandler = this;

        if (!AppPreferences.hasHint("kanji_spell_hint")) {
            AppPreferences.setHint(true, "kanji_spell_hint");
            AppUtils.showLongToast("现在，请拼写出对应的汉字表记。");
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This clears only posts on this field handler, the 200 ms debounce runnables and the
        // skipQuestion icon reset; the Handler created locally in submitAnswer is separate.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Plays the current word through the activity and keeps the returned value in spellScore; the
     * listen button also calls this.
     */
    private void updateCurrentWordScore() {
        String word = getChallengeActivity().getNoteBook().ReadWord(getChallengeActivity().reciteSession.GetRightNoteBookIdxKS());
        spellScore = getChallengeActivity().playNow(word);
    }

    // After a right answer: use the basic explanation's first line when sentence mode is on
    private void scoreExplanation() {
        // Without sentence mode the word itself is played; with it, the kanji line of a two-line
        // basic entry is played, or the word when that line is empty. Only the first path updates
        // spellScore.
        if (!AppPreferences.isRightPlaySentenceMode()) {
            updateCurrentWordScore();
            return;
        }
        String word = getChallengeActivity().getNoteBook().ReadWord(getChallengeActivity().reciteSession.GetRightNoteBookIdxKS());
        String basicExplain = getChallengeActivity().dictionary.GetExplainBasic(word);

        String kanji = "";
        String reading = "";
        if (basicExplain.length() > 0) {
            String[] split = basicExplain.split("\n");
            if (split.length == 2) {
                kanji = split[0].trim();
                reading = split[1].trim();
            }
        }

        if (kanji.length() > 0) {
            getChallengeActivity().playNow(kanji);
        } else {
            getChallengeActivity().playNow(word);
        }
    }

    // Start tracking the current word
    private void recordWordStart() {
        String word = getChallengeActivity().getNoteBook().ReadWord(getChallengeActivity().reciteSession.GetRightNoteBookIdxKS());
        AnalyticsReporterHolder.getInstance().recordStartTime();
    }

    // Stop tracking the current word
    private void endRecording() {
        AnalyticsReporterHolder.getInstance().recordEndTime();
    }

    /**
     * Card selections are checked against the answer only while the activity's wrong flag is set;
     * otherwise only the clear button is refreshed.
     */
    private void checkAnswerIfEnabled() {
        if (getChallengeActivity().isWrongFlagSet()) {
            checkChoiceMatch();
        } else {
            updateClearButton();
        }
    }

    // Submit automatically once the spelled text matches the answer
    private void checkChoiceMatch() {
        final String spelledText = getSpelledText();
        String rightAnswer = getChallengeActivity().reciteSession.GetSpellAnswerKS();
        boolean isRight = getChallengeActivity().reciteSession.CheckChoiceMatchKS(spelledText);
        // On a match, the KeyBoardView and nine-key view are locked and a 200 ms runnable checks
        // again. It submits only if the question is still open and the text still matches, and
        // unlocks them otherwise, so a quick further change cancels the submit.
        if(isRight){
            keyboardView.setKeyboardInteractive(false);
            jpNineKeyKeyboard.setKeyboardInteractive(false);
            final Runnable r = new Runnable() {
                public void run() {
                    if (state != 0) return;
                    final String spelledText = getSpelledText();
                    String rightAnswer = getChallengeActivity().reciteSession.GetSpellAnswerKS();
                    if(getChallengeActivity().reciteSession.CheckChoiceMatchKS(spelledText)){
                        submitAnswer();
                        keyboardView.setKeyboardInteractive(false);
                        jpNineKeyKeyboard.setKeyboardInteractive(false);
                    }else{
                        keyboardView.setKeyboardInteractive(true);
                        jpNineKeyKeyboard.setKeyboardInteractive(true);
                    }
                }
            };
            //防抖
            handler.postDelayed(r, 200);
        }else{
            // Text that is no longer a prefix of the answer resets the round; a correct prefix is
            // left alone so the learner can go on.
            if (!getChallengeActivity().reciteSession.AnswerStartWithKS(spelledText)){
                getChallengeActivity().resetRound();
                updateClearButton();
            }
        }
    }

    // Move to next question and reset state
    private void moveToNextQuestion() {
        // wrongFlag decides what the session records. When a review is pending and the activity
        // does not train first, the question counts as wrong even if answered right; otherwise it
        // follows stage. The progress bar is skipped after a wrong answer in reverse mode, unless
        // the session is now empty.
        final boolean isRight = (stage == STAGE_RIGHT) ? true : false;

        boolean wrongFlag = false;
        if (getChallengeActivity().reviewPending && !getChallengeActivity().isTrainingFirst()) {
            wrongFlag = true;
        } else {
            wrongFlag = isRight == false;
        }

        getChallengeActivity().reciteSession.MoveToNextQuestionKS(!wrongFlag);

        boolean needsUpdate = true;
        if (wrongFlag && getChallengeActivity().isReverseMode()) {
            needsUpdate = false;
        }

        // prepareData only hides the explanation area while questions remain.
        if (getChallengeActivity().reciteSession.DataSize() != 0) {
            prepareData();
        } else {
            needsUpdate = true;
        }

        if (needsUpdate) {
            getChallengeActivity().updateProgressBar();
        }

        EventBus.getDefault().post(new AppEvents.NextQuestionEvent2());
    }

    // Hide the choice spelling area
    private void hideChoiceSpell() {
        choicesSpellGroup.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows input from any keyboard. Lowercase ASCII letters are dropped before the prefix test,
     * so letters still in the input do not count against it; for example, "かn" is tested as "か". A
     * prefix of the answer is drawn plain and anything else as a strike-through diff that keeps
     * the letters.
     */
    private void onInputChanged(String userInput) {
        String rightAnswer = getChallengeActivity().reciteSession.GetSpellAnswerKS();
        String userInputStripEnglish = userInput.replaceAll("[a-z]", "");
        if (userInput.length() == 0) {
            setSpelledText(userInput);
        } else {
            setSpelledText(userInput);

            if (getChallengeActivity().reciteSession.AnswerStartWithKS(userInputStripEnglish)) {
                answerFuriganaView.setFuriganaText(answerPaint, spelledText, -1, -1);
            } else {
                showDiff(rightAnswer, spelledText,true);
            }
        }
    }

    /**
     * A "finish" tap with the first-click tip preference on shows the tip image and does not
     * submit. Otherwise reviewPending records whether the keyboard hint was showing, for
     * moveToNextQuestion to read, and the text is shown and graded.
     */
    private void onFinishInput(String input,String source) {
        if (source.equals("finish") && AppPreferences.isChallengeFirstClickSubmit()) {
            AppUtils.showImageDialog(getActivity(), R.drawable.challenge_submit_tip_icon);
        } else {
            if (keyboardView.getHintVisible()) {
                getChallengeActivity().reviewPending = true;
            } else {
                getChallengeActivity().reviewPending = false;
            }
            onInputChanged(input);
            submitAnswer();
        }
    }

    /**
     * No heart is taken in reverse mode, and the count never drops below zero; the animation plays
     * only when a heart is taken.
     */
    private void consumeHeart() {
        if (getChallengeActivity().isReverseMode()) return;
        if (getChallengeActivity().hearts > 0) {
            getChallengeActivity().hearts -= 1;
            getChallengeActivity().animateBeanMove();
        }
    }

    /**
     * Screen width minus 136 dp of fixed margins; for example, 1080 px minus 408 px (136 dp at 3
     * px per dp) gives 672.
     */
    private int calculateChoiceWidth() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        screenWidth -= AppUtils.dpToPx(getChallengeActivity(), 40 + 24 + 16 + 24 + 32);
        return screenWidth;
    }

    /**
     * Restores unselected styling on all eight slots, hidden ones included.
     */
    private void resetAllChoiceStyles() {
        for (int i = 0; i < choiceCards.size(); ++i) {
            setCardSelected(choiceCards.get(i), false);
        }
    }

    // Submit handwriting input once it matches, after a short delay
    private void refreshTextAfterDelay() {
        // Checks at once and again after 200 ms on the field handler, and submits only if the
        // writing is still complete then.
        if(jpHandwritingKeyboard.isWritingComplete()){
            final Runnable r = new Runnable() {
                public void run() {
                    if(jpHandwritingKeyboard.isWritingComplete()){
                        submitAnswer();
                    }
                }
            };
            //防抖
            handler.postDelayed(r, 200);
        }
    }

    @Override
    public void onClick(android.view.View view) {
        final int id = view.getId();
        switch (id) {
            case R.id.exit_button:
                showExitDialog();
                break;
            case R.id.clearButton:
                clearRound();
                break;
            case R.id.listenButton:
                updateCurrentWordScore();
                break;
        }
    }

    /**
     * EventBus delivers this only while the fragment is registered between onStart and onStop; it
     * confirms as if the learner pressed enter.
     */
    public void onEvent(AppEvents.ShowSentenceQuestionEvent event) {
        onConfirm();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop so events do not reach a stopped fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onInputChanged(String source,String inputText) {
        onInputChanged(inputText);
        if(source!=null){
            if(source.equals("refresh_textview")){
                refreshTextAfterDelay();
            }else if(source.equals("submit")){
            }
        }
    }

    // --- Keyboard ---
    private void bindKeyboards(View rootView) {
        keyboardContainer = (RelativeLayout) rootView.findViewById(R.id.keyboard);
        keyboardView = (KeyBoardView) rootView.findViewById(R.id.keyboard_layout);
        keyboardView.setKeyboardViewListener(this);
        setupKeyboardParams();

        jpNineKeyKeyboard = (JpIOKeyboardView) rootView.findViewById(R.id.keyboard_jp_nine_key);
        jpNineKeyKeyboard.setJpIOKeyboardViewListener(this);
        jpHandwritingKeyboard = (JpHandwritingKeyboardView) rootView.findViewById(R.id.keyboard_jp_handwriting);
        jpHandwritingKeyboard.setKeyboardViewListener(this);
    }

    @Override
    public void onDelete() {
        keyboardView.onSpecialKeyTap("", "back");
    }

    @Override
    public void onButtonClick(String action, String msg) {
        switch (action) {
            case "submit_mode":
                submitAnswer();
                break;
            case "back":
                onInputChanged(msg);
                break;
            case "finish":
            case "textview":
                onFinishInput(msg,action);
                break;
            case "nine_key":
                // Switching is refused while the hint shows, so the learner stays on the keyboard
                // that displays the answer.
                if (keyboardView.getHintVisible()) {
                    Toast.makeText(getContext(),"无法切换键盘，请按提示输入。", Toast.LENGTH_SHORT).show();
                } else {
                    toggleKeyboardMode();
                }
                break;
            case "change_mode":
                if(jpHandwritingKeyboard.getKeyboardHandwritingHelpMode()){
                    Toast.makeText(getContext(),"无法切换键盘，请按提示输入。", Toast.LENGTH_SHORT).show();
                }else{
                    toggleKeyboardMode();
                }
                break;
            case "help":
                keyboardView.showHelpDialog(getActivity());
                break;
        }
    }

    @Override
    public void onInputTextChanged(boolean isCorrect, String resultStr) {
        if (!isCorrect) {
            onInputChanged(resultStr);
        }
    }

    @Override
    public void onInputCleared(String source, String input) {
        if (source.equals("back")) {
            onInputChanged(input);
        }
    }

    @Override
    public void onInputSubmit(boolean isCorrect, String input) {
        onInputChanged(input);
        onConfirm();
    }

    @Override
    public void onSwitchKeyboard(String targetMode) {
        toggleKeyboardMode();
    }

    @Override
    public void onInput(String resultStr) {
        if (resultStr.equals(" ")) {
            onConfirm();
        }else{
            if(resultStr.matches("[a-zA-Z]+")){
                keyboardView.onLetterInput(resultStr);
            }else{
                if(resultStr.equals("－")||resultStr.equals("——")||resultStr.equals("-")){
                    keyboardView.onLetterInput("ー");
                }
            }
        }
    }

    @Override
    public void onEnter() {
        onConfirm();
    }
}
