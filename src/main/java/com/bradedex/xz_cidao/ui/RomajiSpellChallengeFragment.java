/*
 * Runs one romaji spelling question inside ActivityComplexChallenge: it shows a word prompt and
 * lets the player build the romaji either by tapping up to eight choice cards, whose texts are
 * joined in tap order, or by typing on a KeyBoardView, then checks that input against the
 * MixRecite session. The current answer lives in selectedIndices, choiceTexts and inputText, while
 * inputState gates editing: NONE accepts edits, and SUBMITTED blocks them so that submitOrNext
 * advances instead. onCreateView binds the views and starts the first question. Enter, space or a
 * ShowListenQuestionEvent call submitOrNext, which either scores through checkAnswer (hearts,
 * sound, explanation) or moves on through moveToNextQuestion. EventBus registration is tied to
 * onStart/onStop, and delayed work on the handler field is cancelled in onDestroy.
 */
package com.bradedex.xz_cidao.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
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
import com.bradedex.xz_cidao.module.keyboard.KeyBoardView;
import com.bradedex.xz_cidao.module.keyboard.KeyboardInputListener;
import com.bradedex.xz_cidao.module.keyboard.KeyboardViewListener;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.wefika.flowlayout.FlowLayout;
import de.greenrobot.event.EventBus;
import events.AppEvents;
import audio.AudioPlayer;
import analytics.ConfigHolder;
import analytics.AnalyticsReporterHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Acts as click listener for its buttons and as both listener interfaces of the custom keyboard,
 * so key presses, button codes and text changes all come back into this fragment.
 */
public class RomajiSpellChallengeFragment extends Fragment implements View.OnClickListener, KeyboardViewListener, KeyboardInputListener {

    protected CardView choiceCard0;
    protected CardView choiceCard1;
    protected CardView choiceCard2;
    protected CardView choiceCard3;
    protected CardView choiceCard4;
    protected CardView choiceCard5;
    protected CardView choiceCard6;
    protected CardView choiceCard7;
    /**
     * Parallel to choiceTextViews and to choiceTexts by index: card i shows choiceTexts[i] in
     * choiceTextViews[i], and its tag holds Integer i so click handlers can map a card back to its
     * text.
     */
    protected ArrayList<CardView> choiceCards;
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
     * Matches the eight cards bound in initViews; a question whose spell choices exceed this count
     * makes showQuestion quit the challenge.
     */
    protected static int maxChoiceCount = 8;
    protected ArrayList<TextView> choiceTextViews;
    protected FlowLayout choiceFlowLayout;
    protected ViewGroup listenButton;
    protected ViewGroup clearButton;
    protected Button exitButton;

    protected ViewGroup mainColorGroup;
    protected TextView answerTextView;
    protected TextView smallAboveTextView;

    private TextView answerStatTextView;
    private TextView resultTagTextView;
    private ViewGroup progressGroup;

    /**
     * Receives the value returned by playNow in speakWord and is reset to 0 when a question
     * starts.
     */
    protected int currentProgress = 0;

    /**
     * Spell choices of the current question; an empty array until showQuestion fills it, and
     * updateClearButton hides the clear button while it is empty.
     */
    protected String[] choiceTexts;
    /**
     * Card indices in tap order; the input text is their texts concatenated in this order, e.g.
     * choices ["ka","ta","na"] tapped 2 then 0 gives "naka".
     */
    protected ArrayList<Integer> selectedIndices;

    private int spareValue;
    /**
     * Holds State.NONE or State.SUBMITTED; while SUBMITTED, card taps, clearing and keyboard
     * switching are ignored and submitOrNext moves to the next question.
     */
    protected int inputState;
    // 0: none, 1: right, 2: wrong
    protected int resultState = 0;
    /**
     * Kept equal to answerTextView's text by setInputText and clearInputText; scoring reads this
     * field, not the view.
     */
    private String inputText;
    private View errorLine2;
    private View errorLine1;
    private View errorLine0;
    private Button showKeyboardButton;
    private RelativeLayout keyboardContainer;
    private KeyBoardView keyboardView;
    /**
     * Pending runnables posted here are removed in onDestroy.
     */
    private Handler handler= new Handler();


    /**
     * Arguments bundle is empty; all question data comes from the host activity's session.
     */
    public static RomajiSpellChallengeFragment newInstance() {
        RomajiSpellChallengeFragment fragment = new RomajiSpellChallengeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null session makes onCreateView return the bare layout without binding or starting a
     * question.
     */
    public MixRecite getMixRecite(){
        return getChallengeActivity().reciteSession;
    }

    /**
     * The host must be ActivityComplexChallenge or this cast throws ClassCastException.
     */
    public ActivityComplexChallenge getChallengeActivity(){
        return (ActivityComplexChallenge) this.getActivity();
    }

    /**
     * No heart is taken in reverse mode, and the count never drops below zero; the bean animation
     * runs only when a heart is actually removed.
     */
    private void loseHeart(){
    	if (getChallengeActivity().isReverseMode()) {
    		return;
    	}
        if (getChallengeActivity().hearts>0) {
            getChallengeActivity().hearts--;
            getChallengeActivity().animateBeanMove();
        }
    }

    /**
     * initData reaches the host activity, which is available because onCreate runs after the
     * fragment is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();
        inputText = "";
        initData();
    }

    /**
     * Starts with an empty selection and an empty choice array so buildSelectedText and
     * updateClearButton work before the first question; the hint state is refreshed only when the
     * keyboard is not enabled.
     */
    private void initData() {
        selectedIndices = new ArrayList<>();
        choiceTexts = new String[0];
        if (!isKeyboardMode()) {
            getChallengeActivity().refreshHintState();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_romaji_spell_challenge, container, false);

        if (getMixRecite() == null) return v;

        // Views must be bound before startQuestion, because showQuestion writes into them.
        initViews(v);
        startQuestion();

        getChallengeActivity().noOpHook();
        // Hands the activity this fragment as its keyboardHandler.
        getChallengeActivity().keyboardHandler=this;

        // The flag is stored before the toast, so the tip appears once and later creations skip
        // it.
        if (AppPreferences.hasHint("romaji_spell_hint")==false) {
            AppPreferences.setHint(true,"romaji_spell_hint");
            AppUtils.showLongToast("现在，请拼出假名的罗马音。");
        }

        return v;
    }

    /**
     * Binds every view, builds the card and text lists in matching order, wires listeners, applies
     * the activity's background colour when its resource id is non-zero, and finally sets up the
     * keyboard.
     */
    private void initViews(View v) {
        answerStatTextView = (TextView) v.findViewById(R.id.answerStatTextView);
        resultTagTextView = (TextView) v.findViewById(R.id.resultTagTextView);

        exitButton = (Button) v.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);
        mainColorGroup = (ViewGroup) v.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);
        errorLine2 = (View) v.findViewById(R.id.errorLine2);
        errorLine1 = (View) v.findViewById(R.id.errorLine1);
        errorLine0 = (View) v.findViewById(R.id.errorLine0);

        answerTextView = (TextView)v.findViewById(R.id.answerTextView);
        smallAboveTextView = (TextView)v.findViewById(R.id.smallAboveTextView);

        progressGroup= (ViewGroup) v.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);

        choiceTextView0 = (TextView)v.findViewById(R.id.choiceTextView0);
        choiceTextView1 = (TextView)v.findViewById(R.id.choiceTextView1);
        choiceTextView2 = (TextView)v.findViewById(R.id.choiceTextView2);
        choiceTextView3 = (TextView)v.findViewById(R.id.choiceTextView3);
        choiceTextView4 = (TextView)v.findViewById(R.id.choiceTextView4);
        choiceTextView5 = (TextView)v.findViewById(R.id.choiceTextView5);
        choiceTextView6 = (TextView)v.findViewById(R.id.choiceTextView6);
        choiceTextView7 = (TextView)v.findViewById(R.id.choiceTextView7);
        choiceTextViews = new ArrayList<TextView>(maxChoiceCount);
        choiceTextViews.add(choiceTextView0);
        choiceTextViews.add(choiceTextView1);
        choiceTextViews.add(choiceTextView2);
        choiceTextViews.add(choiceTextView3);
        choiceTextViews.add(choiceTextView4);
        choiceTextViews.add(choiceTextView5);
        choiceTextViews.add(choiceTextView6);
        choiceTextViews.add(choiceTextView7);

        choiceCard0 = (CardView)v.findViewById(R.id.choiceButton0);
        choiceCard1 = (CardView)v.findViewById(R.id.choiceButton1);
        choiceCard2 = (CardView)v.findViewById(R.id.choiceButton2);
        choiceCard3 = (CardView)v.findViewById(R.id.choiceButton3);
        choiceCard4 = (CardView)v.findViewById(R.id.choiceButton4);
        choiceCard5 = (CardView)v.findViewById(R.id.choiceButton5);
        choiceCard6 = (CardView)v.findViewById(R.id.choiceButton6);
        choiceCard7 = (CardView)v.findViewById(R.id.choiceButton7);
        choiceCards = new ArrayList<CardView>(maxChoiceCount);
        choiceCards.add(choiceCard0);
        choiceCards.add(choiceCard1);
        choiceCards.add(choiceCard2);
        choiceCards.add(choiceCard3);
        choiceCards.add(choiceCard4);
        choiceCards.add(choiceCard5);
        choiceCards.add(choiceCard6);
        choiceCards.add(choiceCard7);
        // All cards share the same two listeners; which card was tapped is read from the tag set
        // when choices are shown.
        for (int i=0;i<choiceCards.size();i++){
            choiceCards.get(i).setOnClickListener(cardClickListener);
            choiceCards.get(i).setOnTouchListener(cardTouchListener);
        }
        choicesSpellGroup = (ViewGroup)v.findViewById(R.id.choicesSpellGroup);
        choiceFlowLayout = (FlowLayout) v.findViewById(R.id.choiceFlowGroup);
        listenButton = (ViewGroup)v.findViewById(R.id.listenButton);
        listenButton.setOnClickListener(this);
        clearButton = (ViewGroup)v.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(this);
        choicesSpellGroup.setVisibility(View.VISIBLE);

        showKeyboardButton = (Button) v.findViewById((R.id.showRomajiKeyboardButton));
        showKeyboardButton.setOnClickListener((this));

        if (getChallengeActivity().backgroundColorRes!=0) {
            mainColorGroup.setBackgroundColor(getResources().getColor(getChallengeActivity().backgroundColorRes));
        }
        smallAboveTextView.setVisibility(View.GONE);
        this.initKeyboard(v);
    }

    /**
     * Registers this fragment for keyboard button callbacks before sizing the keyboard from the
     * window frame.
     */
    private void initKeyboard(View v) {
        keyboardContainer = (RelativeLayout) v.findViewById(R.id.keyboard);
        keyboardView = (KeyBoardView) v.findViewById(R.id.keyboard_layout);
        keyboardView.setKeyboardViewListener(this);
        setupKeyboardParams();
    }

    /**
     * Gives pressed feedback by lowering elevation to 1dp on press and restoring 2dp on release or
     * cancel; it returns false so the click listener still fires, and does nothing once the answer
     * is submitted.
     */
    private View.OnTouchListener cardTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (inputState == State.SUBMITTED) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    CardView card = (CardView) v;
                    ViewCompat.setElevation(v,AppUtils.dpToPx(getActivity(),1.0f));
                    card.invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    CardView card2 = (CardView) v;
                    ViewCompat.setElevation(v,AppUtils.dpToPx(getActivity(),2.0f));
                    card2.invalidate();
            }
            return false;
        }
    };

    /**
     * Toggles the tapped card. It searches selectedIndices from the end for the card's index: if
     * found, the card is deselected, removed, the input rebuilt and the activity's round reset;
     * otherwise it is selected and appended. Example: with [0,2], tapping card 2 gives [0], while
     * tapping card 1 gives [0,2,1] and then runs onSelectionChanged.
     */
    private View.OnClickListener cardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (inputState == State.SUBMITTED) {
                return;
            }

            CardView card = (CardView) v;
            // The tag is the Integer set in showQuestion, and the comparison below unboxes it.
            final Integer cardIndex = (Integer) card.getTag();
            int length = selectedIndices.size();
            boolean find = false;
            for(int i=selectedIndices.size()-1;i>=0;i--){
                if (selectedIndices.get(i).intValue() == cardIndex){
                    find = true;

                    setCardSelected(card,false);
                    selectedIndices.remove(i);
                    updateInputFromSelection();
                    getChallengeActivity().resetRound();
                    updateClearButton();
                    break;
                }
            }
            if (!find){
                setCardSelected(card, true);
                selectedIndices.add((Integer)cardIndex);
                updateInputFromSelection();
                onSelectionChanged();
            }
        }

    };

    /**
     * Selected cards get the pressed colour and zero elevation, unselected ones white with 2dp;
     * showUnselectedChoices relies on that zero elevation to recognise selection.
     */
    private void setCardSelected(CardView card,boolean selected) {
        if (selected) {
            card.setCardBackgroundColor(getResources().getColor(R.color.cardview_pressed_color));
            card.setCardElevation(0.0f);
        } else {
            card.setCardBackgroundColor(getResources().getColor(R.color.white));
            card.setCardElevation(AppUtils.dpToPx(this.getActivity(),2.0f));
        }
    }

    /**
     * Rebuilds the whole text from the selection instead of appending, so removing a card from the
     * middle yields the right string.
     */
    private void updateInputFromSelection() {
        String newText = buildSelectedText();
        setInputText(newText);
        measureInput();
    }

    /**
     * Joins choice texts in tap order; an empty selection yields "". Example: indices [1,0] over
     * ["ra","sa"] give "sara".
     */
    private String buildSelectedText() {
        String ret = "";
        for(int i=0;i<selectedIndices.size();i++)
        {
            int index = selectedIndices.get(i);
            ret = ret + choiceTexts[index];
        }
        return ret;
    }

    /**
     * The clear button shows only before submission, when choices exist and every choice is
     * selected. Example: 3 choices with 3 selected show it; with 2 selected it stays hidden.
     */
    private void updateClearButton() {
        if (inputState == State.SUBMITTED) {
            clearButton.setVisibility(View.GONE);
        } else{
            if (choiceTexts.length==0) {
                clearButton.setVisibility(View.GONE);
            }else if (choiceTexts.length==selectedIndices.size()) {
                clearButton.setVisibility(View.VISIBLE);
            }else {
                clearButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When the activity's wrong flag is set, each new selection is checked at once so a full match
     * submits itself; otherwise only the clear button is refreshed.
     */
    private void onSelectionChanged() {
    	if (getChallengeActivity().isWrongFlagSet()) {
            checkSpellInput();
        } else{
            updateClearButton();
        }
	}

    /**
     * The top of the visible window frame is passed to the keyboard as the status bar height; the
     * hide key is removed when the activity requires typing, so the player cannot switch back to
     * cards.
     */
    private void setupKeyboardParams() {
        Rect r = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        int statusBarHeight = r.top;
        keyboardView.setKeyBroadParams(statusBarHeight);
        keyboardView.hideSpaceKeyText();
        if (getChallengeActivity().requiresTyping()) {
    		keyboardView.hideHideKeyNow();
    	}
        keyboardView.hideSpaceKeyText();
    }

    private int getSpareWidth(){
        DisplayMetrics dm = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels-AppUtils.dpToPx(getChallengeActivity(),136.0f);
    }

    private void measureInput() {
        int length = getInputText().length();
    }

    /**
     * Values for inputState: NONE accepts input, SUBMITTED means the current answer has been
     * scored.
     */
    private class State {
        public static final int NONE = 0;
        ;
        public static final int SUBMITTED = 1;

        ;
    }

    /**
     * Delivered only between onStart and onStop, while registered; it behaves like pressing enter.
     */
    public void onEvent(AppEvents.ShowListenQuestionEvent e) {
        submitOrNext();
    }

    /**
     * inputState is set first so listeners ignore further input while the choices are hidden and
     * the explanation is shown with the result.
     */
    private void onSubmitted() {
        inputState = State.SUBMITTED;
        hideChoices();
        showAnswerDetail(resultState == 1);
        getChallengeActivity().updateChallengeIcon(2);
    }

    /**
     * Hides the wrong-answer underlines and reopens input for a new question.
     */
    private void resetResultState() {
        errorLine0.setVisibility(View.GONE);
        errorLine1.setVisibility(View.GONE);
        errorLine2.setVisibility(View.GONE);

        inputState = State.NONE;
        getChallengeActivity().updateChallengeIcon(0);
    }

    private void clearInput() {
        clearInputText();
        selectedIndices.clear();
        resetAllCards();
        updateInputFromSelection();
    }

    /**
     * Only visible cards are repainted, but the whole selection is cleared; the activity's round
     * is reset too, and nothing happens after submission.
     */
    private void clearSelection() {
        if (inputState == State.SUBMITTED) {
            return;
        }
        for (int i = 0; i < choiceCards.size(); i++) {
            CardView card = choiceCards.get(i);
            if (card.getVisibility() == View.VISIBLE) {
                setCardSelected(card,false);
            }
        }
        selectedIndices.clear();
        updateInputFromSelection();
        getChallengeActivity().resetRound();
        updateClearButton();
    }

    private void resetAllCards() {
        for (int i=0;i<choiceCards.size();i++) {
            setCardSelected(choiceCards.get(i),false);
        }
   	}

	/**
	 * Registration pairs with the unregister in onStop, so events reach this fragment only while
	 * it is started.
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

    private void exitChallenge() {
        stopAudio();
        getChallengeActivity().exitAndSave();
        this.getActivity().finish();
    }

    /**
     * Ignored after submission or when typing is required. It clears both the card selection and
     * the keyboard input, records that cards were last used, then swaps the keyboard for the card
     * group.
     */
    private void hideKeyboard(){
        if (inputState == State.SUBMITTED) {
            return;
        }
        if (getChallengeActivity().requiresTyping()) {
            return;
        }
        clearSelection();
        keyboardView.clearInput();
        AppPreferences.setLastKeyboardTypeFlag(false);
        getChallengeActivity().refreshHintState();
        // Posted on the fragment's handler, so onDestroy cancels it. The game state is reset 400 ms
        // after the keyboard collapses.
        handler.postDelayed(new Runnable() {
        	@Override
			public void run() {
				getChallengeActivity().updateChallengeIcon(0);
			}
		}, 400);
        keyboardContainer.setVisibility(View.GONE);
        choicesSpellGroup.setVisibility(View.VISIBLE);
        showKeyboardButton.setVisibility(View.VISIBLE);
    }

    /**
     * Stops playback and lets the activity save and exit; it does not finish the activity itself.
     */
    private void quitChallenge() {
    	stopAudio();
    	getChallengeActivity().exitAndSave();
	}

	/**
	 * Routes clicks by view id; mainColorGroup also uses this listener but has no case, so its
	 * taps do nothing.
	 */
	@Override
    public void onClick(View v) {
        switch (v.getId()) {
        	case R.id.exit_button:
        		this.showExitDialog();
        		break;
        	case R.id.clearButton:
        		clearSelection();
        		break;
        	case R.id.listenButton:
        		playWordAudio();
        		break;
            case R.id.showRomajiKeyboardButton:
            	showRomajiKeyboard();
                break;
        }
    }

    /**
     * Two-step control: the first press scores the input, the next press after submission
     * advances.
     */
    public void submitOrNext(){
        switch (inputState) {
            case State.NONE:
                checkAnswer();
                break;
            case State.SUBMITTED:
                moveToNextQuestion();
                break;
        }
    }

    /**
     * The answer counts as right only when resultState is 1 and not (hint used while not in
     * training-first), so a correct answer after a hint outside training is reported as wrong. The
     * next question is requested if the answer counted or the mode is not reverse, and also when
     * the session has no data left; NextQuestionEvent2 is posted in every case.
     */
    private void moveToNextQuestion(){
        final boolean rightAnswer = (resultState == 1&&!(getChallengeActivity().hintUsed&&!getChallengeActivity().isTrainingFirst()));
        getMixRecite().MoveToNextQuestionR(rightAnswer);
        boolean nextButtonEnabled = rightAnswer||!getChallengeActivity().isReverseMode();
        if (getMixRecite().DataSize()!=0) {
            hideResult();
        } else{
            nextButtonEnabled=true;
        }
        if (nextButtonEnabled) {
            getChallengeActivity().nextQuestion();
        }
        EventBus.getDefault().post(new AppEvents.NextQuestionEvent2());
    }

    /**
     * INVISIBLE keeps the group's space, so the layout does not jump after submission.
     */
    private void hideChoices(){
        choicesSpellGroup.setVisibility(View.INVISIBLE);
    }

    /**
     * The negative button ends the challenge and the positive one dismisses the dialog. Before
     * quitting it reports lesson, heart and timing data; the percentage is DataSize over
     * totalQuestions, truncated, e.g. 3 of 12 gives 25.
     */
    public void showExitDialog() {
    	MaterialDialog.Builder dialog = new MaterialDialog.Builder(this.getActivity());
    	dialog.content("结束闯关");
        dialog.negativeText("结束").positiveText("继续")
                .callback(new MaterialDialog.ButtonCallback() {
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
                        AnalyticsReporterHolder.getInstance().trackLoginTime("z1_challenge_abort_time_cost", AnalyticsReporterHolder.getInstance().getElapsedSeconds());
                        AnalyticsReporterHolder.getInstance().trackLessonDistribute("z1_challenge_abort_heart_number", getChallengeActivity().hearts);
                        int percent = (int) (getMixRecite().DataSize() * 1.0f / getChallengeActivity().totalQuestions * 100.0f);
                        AnalyticsReporterHolder.getInstance().trackLessonDistribute("z1_challenge_abort_passed_percentage", percent);
                        quitChallenge();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                });
        dialog.cancelable(true);
        dialog.build().show();
    }

    /**
     * On a full match the keyboard is locked and the match is rechecked 200 ms later, submitting
     * if it still holds and unlocking otherwise. If the input is not a prefix of the expected
     * answer the round is reset; a proper prefix waits. Example: for "sakura", "saku" waits and
     * "sako" resets.
     */
    private void checkSpellInput() {
        String answer = getInputText();
        String match = getMixRecite().GetSpellAnswerR();
        if (getMixRecite().CheckChoiceMatchR(answer)) {

            keyboardView.setKeyboardInteractive(false);
            // 延迟触发选择完毕事件
            handler.postDelayed(new Runnable() {
                public void run() {
                    // An answer submitted during the 200 ms window must not be scored twice.
                    if (inputState == State.SUBMITTED) return;
                    String answer = getInputText();
                    String match = getMixRecite().GetSpellAnswerR();
                    if (getMixRecite().CheckChoiceMatchR(answer)) {
                        checkAnswer();
                        keyboardView.setKeyboardInteractive(false);
                    } else {
                        keyboardView.setKeyboardInteractive(true);
                    }
                }
            }, 200);
        } else if (!match.startsWith(answer)) {
            getChallengeActivity().resetRound();
            updateClearButton();
            return;
        }
        return;
    }

    /**
     * Empty input counts as wrong without asking the session. A right answer marks the result,
     * submits, plays sound and speaks after 400 ms. In keyboard mode the first wrong answer costs
     * a heart, reveals the hint and the expected text but skips onSubmitted and recording, while a
     * wrong answer with the hint already visible is final. In card mode a wrong answer is final at
     * once.
     */
    private void checkAnswer() {
        String answer = getInputText();
        boolean matched = false;
        if (!TextUtils.isEmpty(answer)) {
            matched = getMixRecite().CheckChoiceMatchR(answer);
        }
        // Set before branching, so the activity sees the outcome even on the keyboard hint branch.
        getChallengeActivity().lastAnswerWrong = !matched;
        if (matched) {
        	getChallengeActivity().onAnswerRight();

            resultState = 1;
            showResultState(1);
            onSubmitted();
            ConfigHolder.getInstance().playSound(1);

            // This handler is not the field one, so onDestroy does not cancel it; the lifecycle
            // check keeps speech from starting once the fragment is no longer started.
            new Handler().postDelayed(new Runnable() {
    			@Override
    			public void run() {
    			    if (RomajiSpellChallengeFragment.this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) speakExplainOrWord();
    			}
    		}, 400);

            EventBus.getDefault().post(new AppEvents.AnswerResultEvent(true));
        }
        else if (isKeyboardMode()) {
            if(keyboardView.getHintVisible()) {
                loseHeart();
                resultState = 2;
                showResultState(2);
                onSubmitted();

                ConfigHolder.getInstance().playSound(2);

                String questionPromt = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxR());
                getChallengeActivity().recordAnswer(questionPromt, getMixRecite().CurrentQuestionType());
                EventBus.getDefault().post(new AppEvents.AnswerResultEvent(false));
            }
            else {
                // wrong without hint yet: show the hint and the answer
                loseHeart();

                // Marking submitted here means the next enter advances to the next question even
                // though the choices are not hidden.
                inputState = State.SUBMITTED;
                getChallengeActivity().updateChallengeIcon(2);
                keyboardView.setHintVisible(true);

                keyboardView.resetToAnswer();

                resultState = 2;
                showResultState(2);

                String correctAnswer = getMixRecite().GetSpellAnswerR();
                answerStatTextView.setText("答案为：\n" + correctAnswer);
                ConfigHolder.getInstance().playSound(2);

                speakWord();
            }
        }
        else {
            loseHeart();

            resultState = 2;
            showResultState(2);
            onSubmitted();

            ConfigHolder.getInstance().playSound(2);

            String questionPromt = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxR());
            getChallengeActivity().recordAnswer(questionPromt, getMixRecite().CurrentQuestionType());
            EventBus.getDefault().post(new AppEvents.AnswerResultEvent(false));
        }
    }

    /**
     * Builds the explanation panel from the right word, the session's explanation and the
     * dictionary's basic explanation. Example: "a\nb" gives "a" and "b", while one or three lines
     * leave both empty.
     */
    private void showAnswerDetail(boolean right) {
        hideResult();
        String questionPromt = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxR());
        String rightExplain = getMixRecite().GetRightExplainR();
        String explainBasic = getChallengeActivity().dictionary.GetExplainBasic(questionPromt);
        String[] explainLines;
        String secondLine;
        String firstLine;
        // the basic explanation is used only when it has exactly two lines
        if (explainBasic.length() > 0 && (explainLines = explainBasic.split("\n")).length == 2) {
            firstLine = explainLines[0].trim();
            secondLine = explainLines[1].trim();
        } else {
            firstLine = "";
            secondLine = "";
        }
        getChallengeActivity().showExplanation(right, null, questionPromt, rightExplain, firstLine, secondLine);
    }

    /**
     * Speaks only the word when reading speech is off; otherwise it speaks the first line of a
     * two-line basic explanation, falling back to the word when that line is empty or the text has
     * another line count.
     */
    private void speakExplainOrWord() {
        if (!AppPreferences.isReadingSpeechEnabled()) {
            speakWord();
            return;
        }
        String questionPromt = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxR());
        String explainBasic = getChallengeActivity().dictionary.GetExplainBasic(questionPromt);
        String[] explainLines;
        String questionExplain;
        if (explainBasic.length() > 0 && (explainLines = explainBasic.split("\n")).length == 2) {
            questionExplain = explainLines[0].trim();
            explainLines[1].trim();
        } else {
            questionExplain = "";
        }
        if (questionExplain.length() > 0) {
            getChallengeActivity().playNow(questionExplain);
        } else {
            getChallengeActivity().playNow(questionPromt);
        }
    }

    /**
     * Unlike playWordAudio, this goes through the activity's playNow and keeps its return value.
     */
    private void speakWord() {
        String questionPromt = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxR());
        currentProgress = getChallengeActivity().playNow(questionPromt);
    }

    /**
     * Removes every pending runnable on the handler field, including the delayed checks and icon
     * resets.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(handler!=null){
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Choice counts outside 1 to 8 are logged and ignored. A single choice keeps only the card
     * whose current text equals it visible. Otherwise the flow layout is rebuilt in the given
     * order, and a card is marked selected when its text is found among the sorted selected texts;
     * each hit is removed, so duplicate texts are matched once each.
     */
    private void showOrderedChoices() {
        String[] choices = getMixRecite().GetOrderedChoicesR();
        if (choices.length <= 0 || choices.length > 8) {
            AppUtils.logDebug("error length");
            return;
        }
        if (choices.length==1) {
            for (int i=0;i<choiceTexts.length;i++){
                CardView card = (CardView) choiceCards.get(i);
                String choice = choiceTexts[i];
                if (choice.equals(choices[0])) {
                    card.setVisibility(View.VISIBLE);
                } else {
                    card.setVisibility(View.INVISIBLE);
                }
            }
            return;
        }
        choiceFlowLayout.getLayoutTransition().setDuration(175);
        choiceFlowLayout.removeAllViews();
        ArrayList<String> sortedChoices = new ArrayList();
        for(int i=0;i<selectedIndices.size();i++) {
            int index = selectedIndices.get(i);
            sortedChoices.add(choiceTexts[index]);
        }
        Collections.sort(sortedChoices);

        for (int i=0;i<choices.length;i++) {
            CardView card = (CardView) choiceCards.get(i);
            TextView tv = (TextView) choiceTextViews.get(i);
            AppUtils.applyTextLocale(tv, Locale.JAPANESE);
            String choice = choices[i];
            int find = Collections.binarySearch(sortedChoices, choice);
            if (find>=0) {
                sortedChoices.remove(find);
                setCardSelected(card,true);
            } else{
                setCardSelected(card,false);
            }
            tv.setText(choices[i]);
            card.setTag(Integer.valueOf(i));
            choiceFlowLayout.addView(card);
        }
    }

    /**
     * Shows cards whose elevation is about zero, which setCardSelected gives only to selected
     * cards, and hides the rest.
     */
    private void showUnselectedChoices() {
        choiceFlowLayout.getLayoutTransition().setDuration(175);
        String[] choices = getMixRecite().GetSpellChoicesR();
        for (int i = 0; i < choices.length; i++) {
            CardView card = choiceCards.get(i);
            // selected cards have no elevation
            if (card.getCardElevation() < 0.001) {
                card.setVisibility(View.VISIBLE);
            } else {
                card.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Resets input and selection, shows the prompt's first part, and fills one card per spell
     * choice. More than 8 choices show an error toast and quit. Leftover cards are cleared and
     * GONE, and choiceTexts is replaced only after the cards are filled. Then either the keyboard
     * or the card group is shown, depending on keyboard mode.
     */
    protected void showQuestion() {
        clearInputText();
        selectedIndices.clear();
        resetAllCards();
        updateInputFromSelection();

        String questionPromt = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxR());
        questionPromt = AppUtils.getFirstPart(questionPromt);
        resultTagTextView.setText(questionPromt);

        String[] choices = getMixRecite().GetSpellChoicesR();
        if (choices.length > 8) {
            Toast.makeText(CiDaoApplication.getAppContext(), "Error Spell Choice", Toast.LENGTH_LONG).show();
            quitChallenge();
            return;
        }
        int i = 0;
        for (; i < choices.length; i++) {
            final CardView card = (CardView) choiceCards.get(i);
            TextView tv = (TextView) choiceTextViews.get(i);
            tv.setText(choices[i]);
            card.setTag(Integer.valueOf(i));
            card.setVisibility(View.VISIBLE);
        }

        choiceTexts = choices;
        for (; i < choiceCards.size(); i++) {
            final CardView card = (CardView) choiceCards.get(i);
            TextView tv = (TextView) choiceTextViews.get(i);
            tv.setText("");
            card.setVisibility(View.GONE);
        }

        if (isKeyboardMode()) {
            getChallengeActivity().updateChallengeIcon(0);
            getChallengeActivity().resetRound();
            setKeyboardAnswer();
            keyboardContainer.setVisibility(View.VISIBLE);
            choicesSpellGroup.setVisibility(View.INVISIBLE);
            showKeyboardButton.setVisibility(View.GONE);
        } else{
            setKeyboardAnswer();
            keyboardContainer.setVisibility(View.GONE);
            choicesSpellGroup.setVisibility(View.VISIBLE);
            showKeyboardButton.setVisibility(View.VISIBLE);

            if (getChallengeActivity().requiresTyping()) {
                showKeyboardButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the activity on each call, so the mode can change between questions.
     */
    private boolean isKeyboardMode() {
        return getChallengeActivity().isKeyboardEnabled();
    }

    protected void hideResult() {
        getChallengeActivity().hideExplainArea();
    }

    protected void clearInputText() {
        inputText = "";
        answerTextView.setText("");
    }

    /**
     * Gives the keyboard the prompt's first and second parts as the expected answer; showQuestion
     * calls it in both modes so the keyboard is ready if the player switches to it later.
     */
    private void setKeyboardAnswer() {
        String markedPromt = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxR());
        String leftColorPromt = AppUtils.getFirstPart(markedPromt);
        String rightColorPromt = AppUtils.getSecondPart(markedPromt);
        keyboardView.setRightAnswer(leftColorPromt, rightColorPromt);
    }

    protected String getInputText() {
        return inputText;
    }

    /**
     * The field and the answer view are updated together so they never disagree.
     */
    protected void setInputText(String cacheKey) {
        inputText = cacheKey;
        answerTextView.setText(cacheKey);
    }

    /**
     * Does nothing when the session has no data. Result state is reset before the question is
     * shown, and the clear button is refreshed last because it depends on the new choiceTexts.
     */
    private void startQuestion() {
        if (getMixRecite().DataSize()==0) return;
        this.hideAnswerStat();
        resultState = 0;
        currentProgress = 0;
		resetResultState();
		showQuestion();
		updateClearButton();
    }

    private void hideAnswerStat() {
        answerStatTextView.setVisibility(View.INVISIBLE);
    }

    /**
     * Ignored after submission; the card selection is cleared and the keyboard choice stored
     * before the card group is replaced by the keyboard.
     */
    private void showRomajiKeyboard() {
    	if (inputState==State.SUBMITTED) return;

        clearSelection();
        AppPreferences.setLastKeyboardTypeFlag(true);
        getChallengeActivity().updateChallengeIcon(0);
        keyboardContainer.setVisibility(View.VISIBLE);
        choicesSpellGroup.setVisibility(View.GONE);
        showKeyboardButton.setVisibility(View.GONE);
    }

    /**
     * Result 1 shows "正确" and, when the prompt's second part differs from the whole prompt, puts
     * the kana-only part in the small line above and the other part in the answer view. Result 2
     * shows one underline per line of the answer text, up to three; other line counts leave the
     * underlines unchanged.
     */
    private void showResultState(int result) {
        switch (result) {
            case 1:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("正确");
                String questionPromt = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxR());
                String colorQuestionPromt = AppUtils.getSecondPart(questionPromt);
                String promt = AppUtils.getFirstPart(questionPromt);
                if (!colorQuestionPromt.equals(questionPromt)) {
                    if (AppUtils.isKanaOnly(colorQuestionPromt)) {
                        smallAboveTextView.setVisibility(View.VISIBLE);
                        smallAboveTextView.setText(colorQuestionPromt);
                        answerTextView.setText(promt);
                    } else {
                        smallAboveTextView.setVisibility(View.VISIBLE);
                        smallAboveTextView.setText(promt);
                        answerTextView.setText(colorQuestionPromt);
                    }
                }
                break;
            case 2:
                answerStatTextView.setVisibility(View.VISIBLE);
                answerStatTextView.setText("");
                int lineCount = answerTextView.getLineCount();
                switch (lineCount) {
                    case 1:
                        errorLine0.setVisibility(View.VISIBLE);
                        errorLine1.setVisibility(View.GONE);
                        errorLine2.setVisibility(View.GONE);
                        break;
                    case 2:
                        errorLine0.setVisibility(View.VISIBLE);
                        errorLine1.setVisibility(View.VISIBLE);
                        errorLine2.setVisibility(View.GONE);
                        break;
                    case 3:
                        errorLine0.setVisibility(View.VISIBLE);
                        errorLine1.setVisibility(View.VISIBLE);
                        errorLine2.setVisibility(View.VISIBLE);
                        break;
                }
                break;
        }
    }

    /**
     * Plays the raw prompt through the shared AudioPlayer.
     */
    private void playWordAudio() {
        String promt = getChallengeActivity().getNoteBook().ReadWord(getMixRecite().GetRightNoteBookIdxR());
        AudioPlayer.getInstance().play(promt);
    }

    private void stopAudio() {
        AudioPlayer.getInstance().stop();
    }

    /**
     * The keyboard's enter key has the same two-step meaning as the submit control.
     */
    @Override
    public void onEnter() {
        submitOrNext();
    }

    /**
     * Forwarded as the keyboard's own back key, so deletion follows the keyboard's input logic.
     */
    @Override
    public void onDelete() {
        keyboardView.onSpecialKeyTap("", "back");
    }

    /**
     * Space submits, letters go to the keyboard, and the dash forms "－", "——" and "-" become the
     * long vowel mark "ー"; any other text is ignored.
     */
    @Override
    public void onInput(String mixText) {
        if (mixText.equals(" ")) {
            submitOrNext();
        } else if (mixText.matches("[a-zA-Z]+")) {
            keyboardView.onLetterInput(mixText);
        } else if (mixText.equals("－")||mixText.equals("——")||mixText.equals("-")) {
            keyboardView.onLetterInput("ー");
        }
    }

    /**
     * Only a cleared "back" input updates the shown text.
     */
    @Override
    public void onInputCleared(String textType, String text) {
        switch(textType) {
            case "back":
                showInput(text);
                break;
        }
    }

    /**
     * The first argument is the key code and the second the text to display; "finish" and
     * "textview" both submit the displayed text.
     */
    @Override
    public void onButtonClick(String text, String displayName) {
        switch (text) {
            case "finish":
            case "textview":
                onFinishInput(displayName, text);
                break;

            case "help":
                keyboardView.showHelpDialog(getActivity());
                break;

            case "hide":
                hideKeyboard();
                break;

            case "back":
                showInput(displayName);
                break;
        }
    }

    /**
     * Any edit hides the wrong-answer underlines, since they describe a previous answer.
     */
    private void showInput(String text) {
        setInputText(text);

        errorLine0.setVisibility(View.GONE);
        errorLine1.setVisibility(View.GONE);
        errorLine2.setVisibility(View.GONE);
    }

    /**
     * When "finish" is pressed while the first-click-submit preference is true, only a tip image
     * is shown and nothing is scored. Otherwise hintUsed records whether the keyboard hint is
     * visible, which later decides whether a right answer counts in moveToNextQuestion.
     */
    private void onFinishInput(String text, String textType) {
        if (textType.equals("finish") && AppPreferences.isChallengeFirstClickSubmit() == true) {
            AppUtils.showImageDialog(getActivity(), R.drawable.challenge_submit_tip_icon);
        } else {
            if (keyboardView.getHintVisible() == true)
                getChallengeActivity().hintUsed = true;
            else
                getChallengeActivity().hintUsed = false;

            showInput(text);
            checkAnswer();
        }
    }

    /**
     * The displayed text is always shown; a "submit" signal runs checkSpellInput, which submits on
     * a full match.
     */
    @Override
    public void onInputChanged(final String text, String displayName) {
        showInput(displayName);

        if (text != null) {
            if (text.equals("submit")) {
                checkSpellInput();
            }
        }
    }
}
