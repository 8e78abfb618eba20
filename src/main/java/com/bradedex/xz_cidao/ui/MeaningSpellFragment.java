/*
 * Runs one meaning-spelling question inside ActivityComplexChallenge. It shows the explanation
 * from the MixRecite session, and the user builds the spelling either by tapping up to eight kana
 * choice cards or by typing on one of three keyboards (default, nine-key or handwriting). Input
 * from both paths is stored in currentInput through updateInput. proceed() then dispatches on
 * stage: in stage 0 it grades that input in checkAnswer, and in stage 1 it advances the session.
 * Grading changes hearts, plays sounds, fills the explanation area and posts EventBus events, all
 * through the host activity obtained by casting getActivity(). The views must be initialised in
 * onCreateView before any question or keyboard callback runs.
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
import com.bradedex.xz_cidao.CiDaoApplication;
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

import analytics.ConfigHolder;
import analytics.AnalyticsReporterHolder;
import audio.AudioPlayer;
import de.greenrobot.event.EventBus;
import events.AppEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * 互动挑战：词义拼写题
 * 可以配备两种用户输入方式：
 * 键盘输入（默认键盘、九键、手写）
 * 从选项中选择假名作答
 */

public class MeaningSpellFragment extends Fragment implements View.OnClickListener,
        KeyboardViewListener, KeyboardInputListener, JpIOKeyboardView.JpIOKeyboardListener {
    //region Properties
    protected static int defaultCapacity = 8;
    /**
     * Flow container for the choice cards. showOrderedChoices empties it and re-adds cards in
     * answer order, and its layout transition is shortened to 175 ms before such changes.
     */
    protected FlowLayout choiceFlowGroup;
    protected ViewGroup choicesSpellGroup;  //选择与拼接
    protected TextView answerTextView;
    private FuriganaView answerFuriganaView;
    private TextPaint answerPaint;
    protected Button exitButton;
    protected ViewGroup mainColorGroup;
    private TextView resultTagTextView;
    private TextView answerStatTextView;  // 答案是

    protected TextView choiceTextView0;  //选择
    protected TextView choiceTextView1;
    protected TextView choiceTextView2;
    protected TextView choiceTextView3;
    protected TextView choiceTextView4;
    protected TextView choiceTextView5;
    protected TextView choiceTextView6;
    protected TextView choiceTextView7;
    /**
     * Parallel to choiceCards, so index i in both lists is the same option slot. showQuestion
     * writes the text of option i here and tags card i with i.
     */
    protected ArrayList<TextView> choiceTextViews;


    protected CardView choiceButton0;  //选择
    protected CardView choiceButton1;
    protected CardView choiceButton2;
    protected CardView choiceButton3;
    protected CardView choiceButton4;
    protected CardView choiceButton5;
    protected CardView choiceButton6;
    protected CardView choiceButton7;
    /**
     * Eight cards filled in showQuestion. Each card's tag is its index into spellChoices, which
     * choiceClickListener reads back to record a selection.
     */
    protected ArrayList<CardView> choiceCards;
    private KeyBoardView keyBoardView;
    private RelativeLayout keyboardContainer;
    private JpIOKeyboardView nineKeyKeyboard;
    private JpHandwritingKeyboardView handwritingKeyboard;
    private Button showRomajiKeyboardButton;

    protected ViewGroup listenButton;
    private String currentInput;  // 当前输入
    protected ViewGroup clearButton;
    protected int stage = 0;  //当前阶段 0：作答  1: 释义
    /**
     * Holds the return value of playNow from speakWord, and is reset to 0 at the start of each
     * question.
     */
    protected int speakResult = 0;
    private ViewGroup progressGroup;
    protected int answerResult = 0; //1 答对 2 答错
    /**
     * Indices into spellChoices in the order the user tapped them. Each index is present at most
     * once, because a second tap on a card removes it; buildSelectedText concatenates them into
     * the input.
     */
    protected ArrayList<Integer> selectedIndices;
    /**
     * Options of the current question. It starts as an empty array so that updateClearButton and
     * buildSelectedText work before the first question is shown.
     */
    protected String[] spellChoices;
    private int maxInputLength;
    /**
     * Posts the delayed re-checks and the delayed icon update. onDestroy removes all of its
     * callbacks, so none of them run after destruction.
     */
    private Handler handler = new Handler();

    //endregion

    //region System Override
    public static MeaningSpellFragment newInstance() {
        // The arguments are an empty bundle; the question data comes from the host activity's
        // session instead.
        MeaningSpellFragment fragment = new MeaningSpellFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Unchecked cast: the fragment works only when hosted by ActivityComplexChallenge, and most
     * methods below reach the session, notebook and dictionary through it.
     */
    public ActivityComplexChallenge getChallengeActivity() {
        return (ActivityComplexChallenge) getActivity();
    }

    public MixRecite getMixRecite() {
        return getChallengeActivity().reciteSession;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        currentInput = "";
        // initData touches only the selection state and the host activity, because no views exist
        // yet at this point.
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meaning_spell, container, false);
        // Without a session, the bare layout is returned, none of the view fields are initialised
        // and no question is started.
        if (getMixRecite() == null) return view;
        // startQuestion uses views found by initViews, so these two calls must stay in this order.
        initViews(view);
        startQuestion();
        getChallengeActivity().noOpHook();
        getChallengeActivity().keyboardHandler = this;

        // The hint preference is set before the toast, so the toast appears only the first time
        // this screen is opened.
        if (!AppPreferences.hasHint("meaning_spell_hint")) {
            AppPreferences.setHint(true, "meaning_spell_hint");
            AppUtils.showLongToast("现在，请根据词义拼写单词。");
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes only the callbacks posted on the field handler. The 400 ms speech callback in
        // checkAnswer uses its own Handler and relies on its lifecycle check instead.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is limited to the started state, so ShowSpellQuestionEvent is acted on only
        // between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    //endregion

    public void onEvent(AppEvents.ShowSpellQuestionEvent event) {
        // An external ShowSpellQuestionEvent acts like the submit or next key: it grades in stage
        // 0 and advances in stage 1.
        proceed();
    }

    private void initData() {
        selectedIndices = new ArrayList<>();
        spellChoices = new String[0];
        // In choice mode the host's hint state is refreshed right away; keyboard mode leaves it
        // untouched.
        if (!isKeyboardInput()) getChallengeActivity().refreshHintState();
    }

    private void startQuestion() {
        // An empty session leaves the screen as laid out, with nothing reset.
        if (getMixRecite().DataSize() == 0) {
            return;
        }
        hideAnswerStat();
        answerResult = 0;
        speakResult = 0;
        // Stage returns to 0 before updateClearButton runs, because that method hides the clear
        // button whenever stage is 1.
        resetStage();
        showQuestion();
        updateClearButton();
    }

    private void hideAnswerStat() {
        answerStatTextView.setVisibility(View.INVISIBLE);
    }

    private void resetStage() {
        stage = 0;
    }

    private void initViews(View view) {
        // Looks up the views and wires the click listeners. initKeyboards is called last, and
        // every later method that touches cards or the answer view depends on this having run.
        answerStatTextView = view.findViewById(R.id.answerStatTextView);
        resultTagTextView = view.findViewById(R.id.resultTagTextView);
        exitButton = view.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);
        mainColorGroup = view.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);
        answerTextView = view.findViewById(R.id.answerTextView);
        answerFuriganaView = view.findViewById(R.id.challenge_answerFuriganaView);
        progressGroup = view.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);


        choiceTextView0 = view.findViewById(R.id.choiceTextView0);
        choiceTextView1 = view.findViewById(R.id.choiceTextView1);
        choiceTextView2 = view.findViewById(R.id.choiceTextView2);
        choiceTextView3 = view.findViewById(R.id.choiceTextView3);
        choiceTextView4 = view.findViewById(R.id.choiceTextView4);
        choiceTextView5 = view.findViewById(R.id.choiceTextView5);
        choiceTextView6 = view.findViewById(R.id.choiceTextView6);
        choiceTextView7 = view.findViewById(R.id.choiceTextView7);
        choiceTextViews = new ArrayList<>(defaultCapacity);
        choiceTextViews.add(choiceTextView0);
        choiceTextViews.add(choiceTextView1);
        choiceTextViews.add(choiceTextView2);
        choiceTextViews.add(choiceTextView3);
        choiceTextViews.add(choiceTextView4);
        choiceTextViews.add(choiceTextView5);
        choiceTextViews.add(choiceTextView6);
        choiceTextViews.add(choiceTextView7);

        choiceButton0 = view.findViewById(R.id.choiceButton0);
        choiceButton1 = view.findViewById(R.id.choiceButton1);
        choiceButton2 = view.findViewById(R.id.choiceButton2);
        choiceButton3 = view.findViewById(R.id.choiceButton3);
        choiceButton4 = view.findViewById(R.id.choiceButton4);
        choiceButton5 = view.findViewById(R.id.choiceButton5);
        choiceButton6 = view.findViewById(R.id.choiceButton6);
        choiceButton7 = view.findViewById(R.id.choiceButton7);
        choiceCards = new ArrayList<>(defaultCapacity);
        choiceCards.add(choiceButton0);
        choiceCards.add(choiceButton1);
        choiceCards.add(choiceButton2);
        choiceCards.add(choiceButton3);
        choiceCards.add(choiceButton4);
        choiceCards.add(choiceButton5);
        choiceCards.add(choiceButton6);
        choiceCards.add(choiceButton7);
        // Each card gets both listeners. The touch listener animates elevation and returns false,
        // so the click listener still receives the tap.
        for (int i = 0; i < choiceCards.size(); i++) {
            choiceCards.get(i).setOnClickListener(choiceClickListener);
            choiceCards.get(i).setOnTouchListener(choiceTouchListener);
        }
        choicesSpellGroup = view.findViewById(R.id.choicesSpellGroup);
        choiceFlowGroup = view.findViewById(R.id.choiceFlowGroup);
        listenButton = view.findViewById(R.id.listenButton);
        listenButton.setOnClickListener(this);
        clearButton = view.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(this);

        choicesSpellGroup.setVisibility(View.VISIBLE);
        showRomajiKeyboardButton = view.findViewById(R.id.showRomajiKeyboardButton);
        showRomajiKeyboardButton.setOnClickListener(this);

        // A zero backgroundColorRes means no colour was chosen, so the layout's own background
        // stays.
        if (getChallengeActivity().backgroundColorRes != 0)
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().backgroundColorRes));

        // answerTextView stays hidden. Only its paint is kept and passed to answerFuriganaView, so
        // the rendered answer uses that text style.
        answerPaint = answerTextView.getPaint();
        answerTextView.setVisibility(View.GONE);
        // 键盘
        initKeyboards(view);
    }

    // region 等级互动

    private void setKeyboardAnswers() {
        // All three keyboards receive the same expected answer, so switching keyboards in the
        // middle of a question keeps hinting and checking consistent.
        String answer = getMixRecite().GetSpellAnswerM();
        keyBoardView.setRightAnswer(answer);
        nineKeyKeyboard.setAnswerText(answer);
        handwritingKeyboard.setHandwritingKeyboardRightAnswer(answer);
    }

    private void applyKeyboardMode() {
        // The saved type selects the keyboard: 0 is default, 1 is nine-key and 2 is handwriting.
        // Any other value leaves the current visibility unchanged.
        switch (AppPreferences.getLastKeyboardType()) {
            case 0:
                showDefaultKeyboard();
                break;
            case 1:
                showNineKeyKeyboard();
                break;
            case 2:
                showHandwritingKeyboard();
                break;
            default:
                break;
        }
    }

    private void switchKeyboardMode() {
        // Cycles to the next keyboard: 0 goes to 1, 1 goes to 2 and 2 goes back to 0. Each show
        // method saves the new type, so the next call continues the cycle.
        switch (AppPreferences.getLastKeyboardType()) {
            case 0:
                showNineKeyKeyboard();
                break;
            case 1:
                showHandwritingKeyboard();
                break;
            case 2:
                showDefaultKeyboard();
                break;
            default:
                break;
        }
    }
    // endregion

    // region 输入方式
    private void showDefaultKeyboard() {
        // Also clears the input of the two hidden keyboards, so their leftover text does not come
        // back when they are shown again.
        AppPreferences.setLastKeyboardType(0);
        answerTextView.setText("");
        keyboardContainer.setVisibility(View.VISIBLE);
        nineKeyKeyboard.setVisibility(View.GONE);
        nineKeyKeyboard.clearInput();
        handwritingKeyboard.setVisibility(View.GONE);
        handwritingKeyboard.clearInput();
    }

    private void showNineKeyKeyboard() {
        // Only the default keyboard's input is cleared here; the handwriting keyboard keeps its
        // state while hidden.
        AppPreferences.setLastKeyboardType(1);
        answerTextView.setText("");
        nineKeyKeyboard.setVisibility(View.VISIBLE);
        keyboardContainer.setVisibility(View.GONE);
        keyBoardView.clearInput();
        handwritingKeyboard.setVisibility(View.GONE);
    }

    private void showHandwritingKeyboard() {
        // The default and nine-key inputs are cleared, which leaves handwriting as the only source
        // of input.
        AppPreferences.setLastKeyboardType(2);
        keyboardContainer.setVisibility(View.GONE);
        keyBoardView.clearInput();
        nineKeyKeyboard.setVisibility(View.GONE);
        nineKeyKeyboard.clearInput();
        handwritingKeyboard.setVisibility(View.VISIBLE);
    }

    private void switchToKeyboardInput() {
        // Switching is refused during the explanation stage, so the graded answer on screen is not
        // wiped.
        if (stage == 1) return;
        resetSelection();
        AppPreferences.setKeyboardEnable(true);
        getChallengeActivity().updateChallengeIcon(0);
        applyKeyboardMode();
        choicesSpellGroup.setVisibility(View.GONE);
        showRomajiKeyboardButton.setVisibility(View.GONE);
    }

    // endregion

    // 选项
    protected void showQuestion() {
        // Clears the previous input and selection first, so the answer view is empty before the
        // new options are placed.
        clearInputText();
        selectedIndices.clear();
        resetChoiceCards();
        refreshInput();
        String explain = getMixRecite().GetRightExplainM();
        resultTagTextView.setText(explain);

        String[] options = getMixRecite().GetSpellChoicesM();
        // The layout has exactly eight cards, so more options cannot be shown. The challenge is
        // ended rather than showing a partial question.
        if (options.length > 8) {
            Toast.makeText(CiDaoApplication.getAppContext(), "Error Spell Choice", Toast.LENGTH_LONG).show();
            finishChallenge();
            return;
        }

        // Slot i shows option i and is tagged i. For example, with five options, cards 0 to 4 are
        // filled and the second loop hides cards 5 to 7.
        int i = 0;
        while (i < options.length) {  //拼写题 固定选择按钮(8个)中排放的是所有选项的拼读
            CardView optionView = (CardView) choiceCards.get(i);
            TextView optionText = (TextView) choiceTextViews.get(i);
            AppUtils.applyTextLocale(optionText, Locale.JAPANESE);
            optionText.setText(options[i]);
            optionView.setTag(i);
            optionView.setVisibility(View.VISIBLE);
            i++;
        }
        spellChoices = options;

        while (i < choiceCards.size()) {
            CardView optionView = (CardView) choiceCards.get(i);
            TextView optionText = (TextView) choiceTextViews.get(i);
            optionText.setText("");
            optionView.setVisibility(View.GONE);
            i++;
        }

        // 输入方式调节
        if (isKeyboardInput()) {
            getChallengeActivity().updateChallengeIcon(0);
            getChallengeActivity().resetRound();
            setKeyboardAnswers();
            applyKeyboardMode();
            choicesSpellGroup.setVisibility(View.INVISIBLE);
            showRomajiKeyboardButton.setVisibility(View.GONE);
        } else {
            setKeyboardAnswers();
            keyboardContainer.setVisibility(View.GONE);
            nineKeyKeyboard.setVisibility(View.GONE);
            choicesSpellGroup.setVisibility(View.VISIBLE);
            showRomajiKeyboardButton.setVisibility(View.GONE);
        }
    }

    private boolean isKeyboardInput() {
        return getChallengeActivity().isKeyboardEnabled();
    }

    protected void updateQuestionState() {
        getChallengeActivity().hideExplainArea();
    }

    // region 选择 & 选择展示 & 选择键响应

    private void enterExplainStage() {
        stage = 1; //进行到释义步骤，直到点击下一题
        // Runs only after grading. The choices are hidden, the explanation reflects answerResult,
        // and icon 2 marks the next-question state; from now on proceed advances instead of
        // grading.
        hideChoices();
        showExplain(answerResult == 1);
        getChallengeActivity().updateChallengeIcon(2);
    }


    // 拼写 显示结果
    private void showAnswerResult(int result) {
        // Result 1 shows 正确 and, when the word has a separate reading, shows that reading above
        // it. Result 2 shows the input struck through against the answer. Any other value does
        // nothing.
        switch (result) {
            case 1:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("正确");
                String rightWord = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxM());
                String hiragana = AppUtils.getFirstPart(rightWord);
                String kanji = AppUtils.getSecondPart(rightWord);
                // When hiragana equals the whole stored word, the furigana rendering is skipped
                // and the answer view keeps its current text.
                if (!hiragana.equals(rightWord)) {
                    // The first argument is the ratio of two dimension resources truncated to an
                    // int; for example, a ratio of 1.9 becomes 1.
                    String furiganaWord = FuriganaUtils.buildFurigana((int) (getChallengeActivity().getResources().getDimension(R.dimen.zz_material_display2_45)
                            / getChallengeActivity().getResources().getDimension(R.dimen.zz_material_headline_24)
                    ), kanji, hiragana);
                    // If the builder returns empty or non-markup text, a single {hiragana;kanji}
                    // group is used, so the view still receives markup in that form.
                    if (TextUtils.isEmpty(furiganaWord) || !FuriganaUtils.isFuriganaMarkup(furiganaWord)) {
                        furiganaWord = "{" + hiragana + ";" + kanji + "}";
                    }
                    answerFuriganaView.setFuriganaText(answerPaint, furiganaWord, -1, -1);
                }
                break;
            case 2:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("");
                showWrongAnswer();
                break;
            default:
                break;
        }
    }

    private void showWrongAnswer() {
        // compareSimple marks the differences between the expected spelling and the user's input
        // with strike-through, and the result replaces the answer view's text.
        String spellStr = getMixRecite().GetSpellAnswerM();
        String userAnswer = getInputText();
        SpannableStringBuilder stringBuilder = StringCompareTool.getInstance().compareSimple(spellStr, userAnswer, StringCompareTool.AttributeType.STRIKE_THROUGH, false);
        answerFuriganaView.setWrongAttributedString(answerPaint, stringBuilder);
    }





    // region 正确与否执行不同逻辑
    //释义
    private void showExplain(boolean isRight) {
        updateQuestionState();
        String kanji = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxM());
        String explain = getMixRecite().GetRightExplainM();
        String furigana = "", romaji = "";
        // Only a basic entry of exactly two lines is used, with the first line as furigana and the
        // second as romaji, for example "かな" then "kana". An empty entry or any other line count
        // leaves both values empty.
        String mainExplain = getChallengeActivity().dictionary.GetExplainBasic(kanji);
        String[] strings = mainExplain.split("\n");
        if (mainExplain.length() > 0 && strings.length == 2) {
            furigana = strings[0].trim();
            romaji = strings[1].trim();
        }
        getChallengeActivity().showExplanation(isRight, null, kanji, explain, furigana, romaji);
    }

    private void refreshInput() {
        // Rebuilds the input from the selected choices, so after any selection change the answer
        // view shows exactly the tapped options in tap order.
        String spell = buildSelectedText();
        updateInput(spell);
        checkInputLength();
    }
    //endregion

    private void checkInputLength() {
        getInputText().length();
    }

    protected void clearInputText() {
        currentInput = "";
        answerFuriganaView.setFuriganaText(answerPaint, "", -1, -1);
    }
    // endregion

    private String buildSelectedText() {
        // Concatenates choices in tap order. For example, spellChoices {か, さ, た} with selections
        // [2, 0] gives たか, and an empty selection gives an empty string.
        String text = "";
        for (int i = 0; i < selectedIndices.size(); i++) {
            int index = selectedIndices.get(i);
            text = text + spellChoices[index];
        }
        return text;
    }


    // region 其他操作


    private void speakWord() {
        // Unlike speakAnswer, this method stores the result of playNow in speakResult.
        String kanji = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxM());
        speakResult = getChallengeActivity().playNow(kanji);
    }

    private void speakAnswer() {
        // With reading speech off, the stored word is spoken. With it on, the furigana line of the
        // dictionary entry is preferred, and the word is used when that line is missing.
        if (!AppPreferences.isReadingSpeechEnabled()) {
            speakWord();
            return;
        }
        String kanji = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxM());
        String mainExplain = getChallengeActivity().dictionary.GetExplainBasic(kanji);
        String[] strings = mainExplain.split("\n");
        String furigana = "", romaji = "";
        if (mainExplain.length() > 0 && strings.length == 2) {
            furigana = strings[0].trim();
            romaji = strings[1].trim();
        }
        if (furigana.length() > 0)
            getChallengeActivity().playNow(furigana);
        else
            getChallengeActivity().playNow(kanji);
    }

    private void checkAnswer() {
        // Empty input is graded wrong without consulting the session.
        boolean isRight = false;
        String stringOn = getInputText();
        if (!TextUtils.isEmpty(stringOn)) isRight = getMixRecite().CheckChoiceMatchM(stringOn);

        // lastAnswerWrong is set before either branch, so the host already holds the outcome when
        // its callbacks below run.
        getChallengeActivity().lastAnswerWrong = !isRight;
        if (isRight) {
            getChallengeActivity().onAnswerRight();
            answerResult = 1;
            showAnswerResult(1);

            enterExplainStage(); //显示正确的输入 + 发音

            ConfigHolder.getInstance().playSound(1);
            // Posted on a new Handler rather than the field one, so onDestroy does not cancel it.
            // The lifecycle check stops it from speaking once the fragment has stopped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MeaningSpellFragment.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                        speakAnswer();
                    }
                }
            }, 400);
            EventBus.getDefault().post(new AppEvents.AnswerResultEvent(true));
        } else {
            getMixRecite().ResetWrongTime();
            if (isKeyboardInput()) {
                // In keyboard mode, the first wrong answer only shows the hint. If the hint is
                // already visible, the failure is a repeat: it goes to the explanation and records
                // the word, as a wrong answer in choice mode does.
                if (keyBoardView.getHintVisible()) {
                    //第二次失败
                    loseHeart();
                    if (getChallengeActivity().isTrainingFirst()) stage = 1;
                    answerResult = 2;
                    showAnswerResult(2);

                    enterExplainStage(); //显示正确的输入 + 罚
                    ConfigHolder.getInstance().playSound(2);
                    String word = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxM());
                    getChallengeActivity().recordAnswer(word, getMixRecite().CurrentQuestionType());  //显示错题

                    EventBus.getDefault().post(new AppEvents.AnswerResultEvent(false));

                } else {
                    //第一次失败
                    loseHeart();

                    // Outside training-first, stage 1 means the next proceed moves on without the
                    // explanation. In training-first the user stays in stage 0 and must retype the
                    // answer with the hint shown.
                    if (!getChallengeActivity().isTrainingFirst())
                        stage = 1;

                    getChallengeActivity().updateChallengeIcon(2);
                    keyBoardView.setHintVisible(true);
                    // Every visible keyboard switches to hint behaviour. The default keyboard
                    // shows the hint and resets to the answer, the nine-key keyboard reveals its
                    // hint, and handwriting enters help mode, which later blocks keyboard
                    // switching.
                    keyBoardView.resetToAnswer();
                    if (nineKeyKeyboard.getVisibility() == View.VISIBLE)
                        nineKeyKeyboard.revealHint();
                    if (handwritingKeyboard.getVisibility() == View.VISIBLE) {
                        handwritingKeyboard.setKeyboardHandwritingHelpMode(true);
                    }

                    answerResult = 2;
                    showAnswerResult(2);
                    String answer = getMixRecite().GetSpellAnswerM(); //显示正确答案
                    // Overwrites the empty status text set by showAnswerResult(2), so the correct
                    // answer is spelled out under the struck-through input.
                    answerStatTextView.setText("答案为：\n" + answer);

                    ConfigHolder.getInstance().playSound(2);
                    speakWord();   // 播放单词
                }
            } else {
                // Choice mode has no hint round: a single wrong answer costs a heart and goes
                // straight to the explanation.
                loseHeart();

                answerResult = 2;
                showAnswerResult(2);

                enterExplainStage(); //显示正确的输入 + 罚
                ConfigHolder.getInstance().playSound(2);
                String word = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxM());
                getChallengeActivity().recordAnswer(word, getMixRecite().CurrentQuestionType());  //显示错题

                EventBus.getDefault().post(new AppEvents.AnswerResultEvent(false));
            }


        }
    }

    private void loseHeart() {
        // Reverse mode never costs hearts, and the count never drops below zero.
        if (getChallengeActivity().isReverseMode()) return;
        if (getChallengeActivity().hearts > 0) {
            getChallengeActivity().hearts--;
            getChallengeActivity().animateBeanMove();
        }
    }


    public void proceed() {
        // All shared submit paths land here: the keyboard enter key, the space key, onInputSubmit
        // and ShowSpellQuestionEvent.
        switch (stage) {
            case 0:
                //当前阶段 0：作答
                checkAnswer();
                break;
            case 1:
                //当前阶段 1：释义
                moveToNextQuestion();
                break;
            default:
                break;
        }
    }

    private void moveToNextQuestion() {
        // A result is recorded only for a right answer without help. For example, a right answer
        // with hintUsed true outside training-first records false, while the same answer in
        // training-first records true.
        boolean recordToFile = (answerResult == 1);
        if (getChallengeActivity().hintUsed && !getChallengeActivity().isTrainingFirst())
            recordToFile = false;
        getMixRecite().MoveToNextQuestionM(recordToFile);

        // The host is told to show the next question unless this is reverse mode and nothing was
        // recorded; an emptied session forces the call. NextQuestionEvent2 is posted in every
        // case.
        Boolean isValid = (recordToFile || !getChallengeActivity().isReverseMode());
        if (getMixRecite().DataSize() != 0) {
            updateQuestionState();
        } else {  //本次学习已结束 无内容
            isValid = true;
        }

        if (isValid) {
            getChallengeActivity().nextQuestion();
        }
        EventBus.getDefault().post(new AppEvents.NextQuestionEvent2());

    }

    private void hideChoices() {
        choicesSpellGroup.setVisibility(View.INVISIBLE); // 选项隐藏
    }

    private void refreshChoiceVisibility() {
        // Selected cards have elevation 0, so a value below 0.001 marks a selected card. Selected
        // cards stay visible and unselected ones become invisible, and the loop covers only the
        // current options.
        choiceFlowGroup.getLayoutTransition().setDuration(175);
        String[] options = getMixRecite().GetSpellChoicesM();
        for (int i = 0; i < options.length; i++) {
            CardView optionView = choiceCards.get(i);
            if (optionView.getCardElevation() < 0.001) {
                optionView.setVisibility(View.VISIBLE);
            } else {
                optionView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showExitDialog() {
        // The negative button ends the challenge after reporting analytics. The positive button
        // and cancelling just close the dialog.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content("结束闯关");
        builder.negativeText("结束");
        builder.positiveText("继续");

        builder.callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
                // 报告统计
                AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_abort_lesson_distribute", getChallengeActivity().lessonIndex);
                // The abort statistics are split by whether any hearts are left, with the current
                // question type as the distributed value.
                if (getChallengeActivity().hearts == 0) {
                    AnalyticsReporterHolder.getInstance().trackNamedEvent("z2_challenge_abort_no_heart");
                    AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_abort_no_heart_qtype", getMixRecite().CurrentQuestionType());
                } else
                    AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_abort_has_heart_qtype", getMixRecite().CurrentQuestionType());
                AnalyticsReporterHolder.getInstance().trackNamedEvent("z1_challenge_abort");
                AnalyticsReporterHolder.getInstance().recordEndTime();
                AnalyticsReporterHolder.getInstance().trackLearnTime("z1_challenge_abort_time_cost", AnalyticsReporterHolder.getInstance().getElapsedSeconds());
                AnalyticsReporterHolder.getInstance().trackHeartNumber("z1_challenge_abort_heart_number", getChallengeActivity().hearts);
                // For example, a DataSize of 3 with 10 total questions gives (int)(0.3 × 100) =
                // 30.
                int percentage = (int) ((getMixRecite().DataSize() * 1.0f / getChallengeActivity().totalQuestions) * 100);
                AnalyticsReporterHolder.getInstance().trackAbortPercentage("z1_challenge_abort_passed_percentage", percentage);
                finishChallenge();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        builder.cancelable(true);
        builder.build().show();
    }


    private void updateInput(String spell) {
        // The single point where text enters the input, used by both the choices and the
        // keyboards.
        showInputText(spell);
    }
    //endregion

    private void handleKeyboardSubmit(String inputStr, String inputType) {
        // On the first finish tap with the first-click-submit preference set, a tip image is shown
        // and nothing is graded. Otherwise hintUsed mirrors whether the default keyboard's hint is
        // visible, which later decides recording in moveToNextQuestion.
        if (inputType.equals("finish") && AppPreferences.isChallengeFirstClickSubmit()) {
            AppUtils.showImageDialog(getChallengeActivity(), R.drawable.challenge_submit_tip_icon);
        } else {
            if (keyBoardView.getHintVisible()) {
                getChallengeActivity().hintUsed = true;
            } else
                getChallengeActivity().hintUsed = false;
            updateInput(inputStr);
            checkAnswer();
        }
    }

    private int getChoiceAreaWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen width in pixels, minus 136 dp converted to pixels with AppUtils.dpToPx.
        return metrics.widthPixels - AppUtils.dpToPx(getChallengeActivity(), 136f);
    }

    //region 选择 题
    private void exitActivity() {
        // Same as finishChallenge, but also finishes the host activity.
        stopAudio();
        getChallengeActivity().exitAndSave();
        getActivity().finish();
    }

    private void finishChallenge() {
        stopAudio();
        getChallengeActivity().exitAndSave();
    }

    @Override
    public void onDelete() {
        // A delete from an outside source is forwarded as the default keyboard's back key.
        keyBoardView.onSpecialKeyTap("", "back");
    }

    private void playWordAudio() {
        String word = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxM());
        AudioPlayer.getInstance().play(word);
    }

    private void stopAudio() {
        AudioPlayer.getInstance().stop();
    }

    private void checkChoiceAnswer() {
        // Runs for each added choice while the host's wrong flag is set. A full match locks the
        // default and nine-key keyboards, and after 200 ms the input is checked again; it is
        // graded only if it still matches and stage is still 0.
        String input = getInputText();
        String answer = getMixRecite().GetSpellAnswerM();
        if (getMixRecite().CheckChoiceMatchM(input)) {
            keyBoardView.setKeyboardInteractive(false);
            nineKeyKeyboard.setKeyboardInteractive(false);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (stage == 1) return;
                    String input = getInputText();
                    String answer = getMixRecite().GetSpellAnswerM();
                    if (getMixRecite().CheckChoiceMatchM(input)) {
                        checkAnswer();
                        keyBoardView.setKeyboardInteractive(false);
                        nineKeyKeyboard.setKeyboardInteractive(false);
                    } else {
                        keyBoardView.setKeyboardInteractive(true);
                        nineKeyKeyboard.setKeyboardInteractive(true);
                    }
                }
            }, 200);
        } else if (!getMixRecite().AnswerStartWithM2(input)) {
            getChallengeActivity().resetRound();
            updateClearButton();
        }
    }

    private void checkHandwritingAnswer() {
        // Handwriting is graded only if isWritingComplete holds now and again 200 ms later. If
        // writing is no longer complete by then, grading is skipped.
        if (handwritingKeyboard.isWritingComplete()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (handwritingKeyboard.isWritingComplete()) {
                        checkAnswer();
                    }
                }
            }, 200);
        }
    }

    private void resetChoiceCards() {
        // Returns every card to the unselected look, including hidden ones.
        for (int i = 0; i < choiceCards.size(); i++)
            setChoiceSelected(choiceCards.get(i), false);
    }

    protected void showInputText(String inputText) {
        // currentInput is the value graded in checkAnswer; the view only displays it.
        currentInput = inputText;
        answerFuriganaView.setFuriganaText(answerPaint, inputText, -1, -1);
    }

    protected String getInputText() {
        return currentInput;
    }

    private void resetSelection() {
        // Ignored in stage 1 so the graded answer stays on screen. Otherwise it clears both typing
        // keyboards and the choice selection, which leaves the input empty.
        if (stage == 1) return;

        keyBoardView.clearInput();
        nineKeyKeyboard.clearInput();
        for (int i = 0; i < choiceCards.size(); i++) {
            CardView optionView = choiceCards.get(i);
            if (optionView.getVisibility() == View.VISIBLE)
                setChoiceSelected(optionView, false);
        }
        selectedIndices.clear();
        refreshInput();
        getChallengeActivity().resetRound();
        updateClearButton();
    }

    private void switchToChoiceInput() {
        // Refused in stage 1 and whenever the host requires typing. The icon update is delayed 400
        // ms on the field handler, so onDestroy cancels it.
        if (stage == 1) return;
        if (getChallengeActivity().requiresTyping()) return;
        resetSelection();
        keyBoardView.clearInput();
        AppPreferences.setKeyboardEnable(false);
        getChallengeActivity().refreshHintState();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getChallengeActivity().updateChallengeIcon(0);
            }
        }, 400);

        keyboardContainer.setVisibility(View.GONE);
        nineKeyKeyboard.setVisibility(View.GONE);
        choicesSpellGroup.setVisibility(View.VISIBLE);
        showRomajiKeyboardButton.setVisibility(View.VISIBLE);
    }

    private void onChoiceAdded() {
        // While the host's wrong flag is set, each added choice is checked immediately; otherwise
        // only the clear button is updated.
        if (getChallengeActivity().isWrongFlagSet())
            checkChoiceAnswer();
        else
            updateClearButton();
    }

    private void updateClearButton() {
        if (stage == 1) {
            clearButton.setVisibility(View.GONE);
            return;
        }

        // The clear button shows only when every option has been used. For example, 4 options with
        // 4 selections show it, while 3 selections or no options hide it.
        if (spellChoices.length == 0 || spellChoices.length != selectedIndices.size())
            clearButton.setVisibility(View.GONE);
        else
            clearButton.setVisibility(View.VISIBLE);
    }

    //endregion
    private void clearInput() {
        clearInputText();
        selectedIndices.clear();
        resetChoiceCards();
        refreshInput();
    }

    private View.OnTouchListener choiceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Ignored in stage 1. The listener returns false in every case, so the card's click
            // listener still fires.
            if (stage == 1) return false;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    CardView cardView = (CardView) view;
                    // Pressing lowers the card to 1 dp and releasing restores 2 dp. The click that
                    // follows the release then calls setChoiceSelected, whose elevation wins for
                    // selected cards.
                    ViewCompat.setElevation(view, AppUtils.dpToPx(getActivity(), 1f));
                    cardView.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    CardView answerView = (CardView) view;
                    ViewCompat.setElevation(view, AppUtils.dpToPx(getActivity(), 2f));
                    answerView.invalidate();
                    break;
            }
            return false;
        }
    };

    private View.OnClickListener choiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Taps are ignored during the explanation stage.
            if (stage == 1) return;
            CardView optionView = (CardView) view;
            int optionTag = (int) optionView.getTag();
            int len = selectedIndices.size();
            // A tap on a card already in selectedIndices removes that entry and deselects the
            // card; otherwise the card is appended. Tapping therefore toggles membership.
            for (int i = selectedIndices.size() - 1; i >= 0; i--) {
                if (selectedIndices.get(i) == optionTag) {
                    setChoiceSelected(optionView, false);
                    selectedIndices.remove(i);
                    refreshInput();
                    // Removing a choice resets the host's round, while adding one goes through
                    // onChoiceAdded.
                    getChallengeActivity().resetRound();
                    updateClearButton();
                    return;
                }
            }
            setChoiceSelected(optionView, true);
            selectedIndices.add(optionTag);
            refreshInput();
            onChoiceAdded();
        }
    };


    private void setChoiceSelected(CardView word, boolean ifRemove) {
        // ifRemove true draws the selected look, a pressed colour with zero elevation, which
        // refreshChoiceVisibility reads back. false restores white at 2 dp.
        if (ifRemove) {
            word.setCardBackgroundColor(getResources().getColor(R.color.cardview_pressed_color));
            word.setCardElevation(0f);
        } else {
            word.setCardBackgroundColor(getResources().getColor(R.color.white));
            word.setCardElevation(AppUtils.dpToPx(getActivity(), 2f));
        }

    }

    //region 键盘输入
    private void showOrderedChoices() {
        String[] answer = getMixRecite().GetOrderedChoicesM();
        // Ordered choices numbering fewer than 1 or more than 8 are logged and ignored, since only
        // eight cards exist.
        if (answer.length <= 0 || answer.length > 8) {
            AppUtils.logDebug("error length");
            return;
        }

        // With one ordered choice, only the cards whose text equals it stay visible; the others
        // become invisible but keep their space.
        if (answer.length == 1) { //以按钮格式呈现
            int i = 0;
            while (i < spellChoices.length) {
                CardView optionView = (CardView) choiceCards.get(i);
                if (spellChoices[i].equals(answer[0]))
                    optionView.setVisibility(View.VISIBLE);
                else
                    optionView.setVisibility(View.INVISIBLE);
                i++;
            }
            return;
        }


        choiceFlowGroup.getLayoutTransition().setDuration(175);
        choiceFlowGroup.removeAllViews();
        // A sorted copy of the selected strings, so binarySearch can find them. Each match is
        // removed, so a repeated option is marked selected only as many times as it was chosen.
        ArrayList<String> stringArrayList = new ArrayList<>();
        for (int i = 0; i < selectedIndices.size(); i++) {
            int j = selectedIndices.get(i);
            String choice = spellChoices[j];
            stringArrayList.add(choice);
        }
        Collections.sort(stringArrayList);

        // Cards 0 to length − 1 are re-tagged and re-added to the flow group in ordered-answer
        // order. Cards beyond that are not re-added after removeAllViews.
        for (int j = 0; j < answer.length; j++) {
            CardView optionView = choiceCards.get(j);
            TextView textView = choiceTextViews.get(j);
            AppUtils.applyTextLocale(textView, Locale.JAPANESE);
            int result = Collections.binarySearch(stringArrayList, answer[j]);
            if (result >= 0) {  // Choice has been selected
                stringArrayList.remove(result);
                setChoiceSelected(optionView, true);
            } else {
                setChoiceSelected(optionView, false);
            }
            textView.setText(answer[j]);
            optionView.setTag(j);
            choiceFlowGroup.addView(optionView);
        }
    }

    //endregion
    @Override
    public void onInput(String key) {
        // A space acts as submit, strings made only of letters go to the default keyboard, and the
        // three dash variants become the long-vowel mark ー. Any other key is dropped.
        if (key.equals(" ")) {
            proceed();
        } else if (key.matches("[a-zA-Z]+")) {
            keyBoardView.onLetterInput(key);
        } else if (key.equals("－") || key.equals("——") || key.equals("-")) {
            keyBoardView.onLetterInput("ー");
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Only clear, listen and exit are handled here. Clicks from mainColorGroup and the romaji
        // button fall through to default and do nothing.
        switch (id) {
            case R.id.clearButton:
                resetSelection();
                break;
            case R.id.listenButton:
                speakWord();
                break;
            case R.id.exit_button:
                showExitDialog();
                return;
            default:
                break;
        }

    }

    // region KeyBoard
    private void initKeyboards(View view) {
        keyboardContainer = view.findViewById(R.id.keyboard);
        keyBoardView = view.findViewById(R.id.keyboard_layout);
        // initKeyboardParams needs keyBoardView to be assigned, so it runs after this lookup.
        keyBoardView.setKeyboardViewListener(this);
        initKeyboardParams();
        nineKeyKeyboard = view.findViewById(R.id.keyboard_jp_nine_key);
        nineKeyKeyboard.setJpIOKeyboardViewListener(this);
        handwritingKeyboard = view.findViewById(R.id.keyboard_jp_handwriting);
        handwritingKeyboard.setKeyboardViewListener(this);
    }

    private void initKeyboardParams() {
        Rect r = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        // The top of the window's visible display frame is passed to the default keyboard as its
        // height parameter.
        int screenVisibleHeight = r.top;

        keyBoardView.setKeyBroadParams(screenVisibleHeight);
        keyBoardView.hideSpaceKeyText();
        keyBoardView.hideHideKeyNow();
    }

    @Override
    public void onInputCleared(String action, String text) {
        // Only back actions update the input; all other actions are ignored.
        switch (action) {
            case "back":
                updateInput(text);
                break;
            default:
                break;
        }
    }

    @Override
    public void onButtonClick(String command, String text) {
        switch (command) {
            // Switching keyboards is refused while the default keyboard's hint or handwriting help
            // mode is active, so the hinted answer is finished on the keyboard showing it.
            case "nine_key":
                if (keyBoardView.getHintVisible()) {
                    Toast.makeText(getContext(), "无法切换键盘，请按提示输入。", Toast.LENGTH_SHORT).show();
                } else
                    switchKeyboardMode();
                break;
            case "change_mode":
                if (handwritingKeyboard.getKeyboardHandwritingHelpMode()) {
                    Toast.makeText(getContext(), "无法切换键盘，请按提示输入。", Toast.LENGTH_SHORT).show();
                } else
                    switchKeyboardMode();
                break;
            case "help":
                keyBoardView.showHelpDialog(getActivity());
                break;
            case "submit_mode":
                // Grades directly, bypassing both proceed and handleKeyboardSubmit.
                checkAnswer();
                break;
            case "textview":
            case "finish":
                handleKeyboardSubmit(text, command);
                break;
            case "back":
                updateInput(text);
                break;
        }

    }

    @Override
    public void onEnter() {
        proceed();
    }


    @Override
    public void onInputChanged(String action, String text) {
        // Every change updates the input. refresh_textview also starts the delayed handwriting
        // completeness check.
        updateInput(text);
        if (action != null && action.equals("refresh_textview")) {
            checkHandwritingAnswer();
        }
        if (action != null && action.equals("submit")) {
        }
    }

    @Override
    public void onInputSubmit(boolean showFinishKey, String inputText) {
        // Stores the submitted text before proceed, so checkAnswer grades that text.
        updateInput(inputText);
        proceed();
    }

    @Override
    public void onInputTextChanged(boolean showFinishKey, String inputText) {
        // Text changes are mirrored into the input only while the finish key is hidden.
        if (!showFinishKey)
            updateInput(inputText);
    }

    @Override
    public void onSwitchKeyboard(String imeOptions) {
        // Follows the same 0 to 1 to 2 to 0 cycle as the mode buttons, without their hint checks.
        switchKeyboardMode();
    }
    // endregion
}
