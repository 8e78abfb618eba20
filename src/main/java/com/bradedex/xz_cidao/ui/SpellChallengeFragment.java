/*
 * Runs one spelling question inside ActivityComplexChallenge. The fragment plays the word, and the
 * learner answers by tapping up to eight choice cards, by typing on the romaji, nine-key or
 * handwriting keyboard, or, in word-prompt mode, by writing one kana on the handwriting canvas.
 * Every input path ends up in currentInput through showInputText, and submitAnswer grades it
 * against the MixRecite session, sets lastResultType and locks answerState at 1. handleNextStep
 * then grades while the state is 0 and advances once it is 1. The keyboard choice persists in
 * AppPreferences as 0, 1 or 2, and handwriting results arrive as EventBus events, which are
 * received between onStart and onStop.
 */
package com.bradedex.xz_cidao.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.JpKanaClassifier.KanaClassifier;
import com.bradedex.xz_cidao.module.JpKeyboard.JpHandwritingKeyboardView;
import com.bradedex.xz_cidao.module.JpKeyboard.JpIOKeyboardView;
import com.bradedex.xz_cidao.module.handwriting.HandWritingView;
import com.bradedex.xz_cidao.module.handwriting.HandwritingDictionary;
import com.bradedex.xz_cidao.module.keyboard.KeyBoardView;
import com.bradedex.xz_cidao.module.keyboard.KeyboardViewListener;
import com.bradedex.xz_cidao.module.keyboard.KeyboardInputListener;
import com.bradedex.xz_cidao.tool.AnalyticsReporter;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.StringCompareTool;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaView;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import analytics.ConfigHolder;
import analytics.AnalyticsReporterHolder;
import audio.AudioPlayer;
import de.greenrobot.event.EventBus;
import events.AppEvents;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SpellChallengeFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SpellChallengeFragment extends Fragment implements View.OnClickListener, KeyboardViewListener, KeyboardInputListener, JpIOKeyboardView.JpIOKeyboardListener {
    /**
     * Kana of the most recent handwriting result. It is static, so it outlives this fragment
     * instance, and only clearHandwritingCache resets it.
     */
    private static String handwritingText;
    /**
     * Strokes of the most recent handwriting result. The field is static and package-visible so
     * HandwritingUploadListener can read it without holding a fragment.
     */
    static ArrayList<ArrayList<int[]>> handwritingStrokes;
    protected Button freshHandwritingButton;

    /**
     * Created lazily on the first appeal in showHandwritingAppeal and reused for later appeals.
     */
    private KanaClassifier kanaClassifier;
    // 0: not graded yet, 1: graded
    protected int answerState;
    private TextView resultTagText;

    protected ViewGroup mainColorGroup;

    // 0: no result yet, 1: right, 2: wrong
    protected int lastResultType;
    protected TextView answerText;
    protected ViewGroup choicesSpellGroup;
    private Button showRomajiButton;

    protected TextView questionText;
    protected TextView choiceText0;
    protected TextView choiceText1;
    protected TextView choiceText2;
    protected TextView choiceText3;
    protected TextView choiceText4;
    protected TextView choiceText5;
    protected TextView choiceText6;
    protected TextView choiceText7;
    /**
     * Filled in the same slot order as choiceCards, so index i in either list refers to the same
     * card; bindViews puts maxChoiceCount entries in each.
     */
    protected ArrayList<TextView> choiceTextViews;

    /**
     * Indices into choiceTexts in the order they were tapped, and their concatenation is the card
     * answer. An index appears at most once, because a second tap on the same card removes it.
     */
    protected ArrayList<Integer> selectedIndices;
    /**
     * Starts as an empty array so that buildSelectedText and refreshKeyboardVisibility work before
     * the first question has loaded.
     */
    protected String[] choiceTexts;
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
     * Number of card slots. loadNextQuestion aborts the challenge when a question has more spell
     * choices than this.
     */
    protected static int maxChoiceCount = 8;

    protected ViewGroup listenButton;

    private ViewGroup progressGroup;



    /**
     * True while the delay after a correct handwriting attempt is running, so handleNextStep
     * ignores calls until the delayed advance fires.
     */
    protected boolean isAnimating;
    protected ViewGroup handwritingGroup;
    protected HandWritingView handwritingView;

    /**
     * Return value of the last playNow or playDelayed call. initializeQuestion treats 0 as a
     * failed playback.
     */
    protected int playbackStatus = 0;


    /**
     * Main-thread handler for the delayed checks; onDestroy removes every callback still pending
     * on it.
     */
    private Handler handler = new Handler();
    protected boolean isHiraganaMode;
    private TextView answerStatText;

    protected ImageView handwritingBackground;

    protected FlowLayout choiceFlowLayout;
    private RelativeLayout keyboardContainer;
    private KeyBoardView keyboardView;
    private JpIOKeyboardView jpIoKeyboardView;
    private JpHandwritingKeyboardView jpHandwritingKeyboardView;
    protected ViewGroup clearButton;

    private FuriganaView furiganaView;


    /**
     * The answer text currently displayed. Every input path writes it through showInputText or
     * clearAnswerText, and submitAnswer grades exactly this value.
     */
    private String currentInput;
    private Button handwritingAppealButton;

    // Lowers the card while it is pressed
    private View.OnTouchListener choiceTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // After grading, presses no longer change the elevation. Returning false in every case
            // lets the click listener still receive the tap.
            if (answerState == 1) {
                return false;
            }
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                CardView cardView = (CardView) view;
                // Lowers the card to 1dp while pressed. ACTION_UP or ACTION_CANCEL restores 2dp,
                // the elevation updateChoiceCardState gives an unselected card.
                ViewCompat.setElevation(view, AppUtils.dpToPx(getActivity(), 1.0F));
                cardView.invalidate();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                CardView cardView = (CardView) view;
                ViewCompat.setElevation(view, AppUtils.dpToPx(getActivity(), 2.0F));
                cardView.invalidate();
            }
            return false;
        }
    };

    // Toggles the tapped choice in or out of the current answer
    private View.OnClickListener choiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (answerState == 1) {
                return;
            }
            CardView cardView = (CardView) view;
            // The tag is the card's slot index, set by loadNextQuestion or updateChoiceButtons,
            // and it indexes choiceTexts.
            Integer tag = (Integer) cardView.getTag();
            int choiceIndex = tag;
            // A tapped index that is already selected is deselected; the answer text is rebuilt
            // and the round reset without grading. For example, selections [2,0] followed by a tap
            // on card 2 leave [0].
            for (int i = selectedIndices.size() - 1; i >= 0; --i) {
                if (selectedIndices.get(i) == choiceIndex) {
                    updateChoiceCardState(cardView, false);
                    selectedIndices.remove(i);
                    refreshInputDisplay();
                    getChallengeActivity().resetRound();
                    refreshKeyboardVisibility();
                    return;
                }
            }
            // A new selection is appended, so the answer reads in tap order, and
            // checkSpellOrUpdate then decides whether to grade.
            updateChoiceCardState(cardView, true);
            selectedIndices.add(tag);
            refreshInputDisplay();
            checkSpellOrUpdate();
        }
    };

    /**
     * The argument bundle stays empty; all question data is read from the hosting activity's
     * reciteSession.
     */
    public static SpellChallengeFragment newInstance() {
        SpellChallengeFragment fragment = new SpellChallengeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private TextPaint answerPaint;
    protected Button exitButton;

    public SpellChallengeFragment() {
        // Required empty public constructor
    }

    /**
     * Called from handleNextStep once answerState is 1. It reports the result to the session and
     * decides whether the activity moves to the next page. Word-prompt mode always moves on.
     * Otherwise a wrong answer stays on this page in reverse mode.
     */
    private void advanceToNextQuestion() {
        boolean isRight = (lastResultType == 1) ? true : false;
        boolean showNextPage = false;
        if (getChallengeActivity().shouldShowWordPrompt()) {
            getQuestion().MoveToNextQuestion(isRight);
            showNextPage = true;
        } else {
            // A hint used outside the first training round turns a correct answer into a wrong one
            // for the session.
            if (getChallengeActivity().hintUsed && !getChallengeActivity().isTrainingFirst()) {
                isRight = false;
            }
            getQuestion().MoveToNextQuestion(isRight);
            if (isRight || !getChallengeActivity().isReverseMode()) {
                showNextPage = true;
            }
        }
        // With questions left, the explanation area is hidden for the next one. When DataSize
        // reaches 0, the activity advances whatever the result was.
        if (getQuestion().DataSize() != 0) {
            resetAnswerCache();
        } else {
            showNextPage = true;
        }
        if (showNextPage) {
            getChallengeActivity().nextQuestion();
        }
        EventBus.getDefault().post(new AppEvents.NextQuestionEvent());
    }

    private void hideSpellGroup() {
        choicesSpellGroup.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows a card only when its elevation is near 0, the value updateChoiceCardState sets for a
     * selected card, and hides the others. It assumes there are no more spell choices than cards.
     */
    private void updateSpellChoiceVisibility() {
        choiceFlowLayout.getLayoutTransition().setDuration(175);
        String[] choices = getQuestion().GetSpellChoices();
        for (int i = 0; i < choices.length; ++i) {
            CardView cardView = choiceCards.get(i);
            if (cardView.getCardElevation() < .001) {
                cardView.setVisibility(View.VISIBLE);
            } else {
                cardView.setVisibility(View.INVISIBLE);

            }
        }
    }

    /**
     * Plays the correct word through playDelayed and keeps the returned status;
     * loadPlainWordStatus does the same with playNow.
     */
    private void loadJudgedWordStatus() {
        String rightWord = getChallengeActivity().getNoteBook().ReadWord(getQuestion().GetRightNoteBookIdx());
        playbackStatus = getChallengeActivity().playDelayed(rightWord);


    }

    private void loadPlainWordStatus() {
        String rightWord = getChallengeActivity().getNoteBook().ReadWord(getQuestion().GetRightNoteBookIdx());
        playbackStatus = getChallengeActivity().playNow(rightWord);

    }

    /**
     * In sentence mode it plays the first line of a two-line basic explanation instead of the bare
     * word. In that branch playbackStatus is left unchanged.
     */
    private void loadWordStatusWithExplain() {

        if (!com.bradedex.xz_cidao.tool.AppPreferences.isRightPlaySentenceMode()) {
            loadPlainWordStatus();
        } else {
            String rightWord = getChallengeActivity().getNoteBook().ReadWord(getQuestion().GetRightNoteBookIdx());
            String rightExplain = getChallengeActivity().dictionary.GetExplainBasic(rightWord);
            String rightExplainWord = "";
            if (rightExplain.length() > 0) {
                // Example: an explanation of a word line, a newline and a sentence splits into two
                // parts, and the trimmed first part is played. An empty explanation, or one with
                // three lines, falls back to playing the word.
                String[] results = rightExplain.split("\n");
                if (results.length == 2) {
                    String wordWithMeta = results[0].trim();
                    String examSentence = results[1].trim();
                    rightExplainWord = wordWithMeta;
                }
            }
            if (rightExplainWord.length() > 0) {
                getChallengeActivity().playNow(rightExplainWord);
            } else {
                getChallengeActivity().playNow(rightWord);
            }
        }
    }

    /**
     * Replays the correct word without storing a playback status; it is used for replays after
     * grading and for the keyboard's space key.
     */
    private void loadSpaceWordStatus() {
        String rightWord = getChallengeActivity().getNoteBook().ReadWord(getQuestion().GetRightNoteBookIdx());
        getChallengeActivity().playNow(rightWord);


    }


    private void stopAudioPlayback() {
        AudioPlayer.getInstance().stop();
    }

    /**
     * Runs after each card tap while the activity reports the keyboard as enabled. On a full match
     * it disables both typed keyboards and checks again 200 ms later. It submits only if the input
     * still matches and the question has not been graded in the meantime, so a quick extra tap
     * cancels the auto-submit. Input that no longer starts a valid answer resets the round.
     */
    private void checkChoiceAnswer() {


        String answer = currentInputText();
        String rightStr = getQuestion().GetSpellAnswer();
        if (getQuestion().CheckChoiceMatch(answer)) {
            keyboardView.setKeyboardInteractive(false);
            jpIoKeyboardView.setKeyboardInteractive(false);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Prevents a second submit if the question was graded by another path during
                    // the delay.
                    if (answerState == 1) return;
                    String answer = currentInputText();
                    String rightStr = getQuestion().GetSpellAnswer();
                    if (getQuestion().CheckChoiceMatch(answer)) {
                        submitAnswer();
                        keyboardView.setKeyboardInteractive(false);
                        jpIoKeyboardView.setKeyboardInteractive(false);
                    } else {
                        keyboardView.setKeyboardInteractive(true);
                        jpIoKeyboardView.setKeyboardInteractive(true);
                    }
                }
            }, 200);

        } else if (!getQuestion().AnswerStartWithS(answer)) {
            getChallengeActivity().resetRound();
            refreshKeyboardVisibility();
        }
    }

    /**
     * The same delayed double-check for the handwriting keyboard: it submits only if the writing
     * is still complete 200 ms after the refresh event.
     */
    private void checkHandwritingRefresh() {


        if (jpHandwritingKeyboardView.isWritingComplete()) {
            handler.postDelayed(new Runnable(){

                @Override
                public void run() {

                    if (jpHandwritingKeyboardView.isWritingComplete()) {
                        submitAnswer();
                    }
                }
            }, 200);

        }
    }


    /**
     * When the activity reports the keyboard as disabled, card answers are never auto-graded here.
     * Only the listen and clear buttons are updated, and grading waits for handleNextStep.
     */
    private void checkSpellOrUpdate() {
        if (getChallengeActivity().isKeyboardEnabled()) {
            checkChoiceAnswer();
        } else {
            refreshKeyboardVisibility();
        }
    }

    /**
     * Returns every slot to the unselected look, whether the card is visible or not.
     */
    private void resetChoiceCards() {
        for (int i = 0; i < choiceCards.size(); ++i) {
            CardView cardView = choiceCards.get(i);
            updateChoiceCardState(cardView, false);

        }
    }

    private void showResultTag() {
        answerStatText.setVisibility(View.INVISIBLE);
        resultTagText.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the image the appeal dialog shows. The learner's strokes are exported at 4/5 of the
     * background size. A white card is scaled to that size plus 10 px, and the reference kana is
     * scaled to the stroke height minus 48 dp. mergeBitmaps centres the kana on the card and then
     * the strokes on top. For a 500×500 background the strokes are 400×400 on a 410×410 card,
     * offset by 5,5. The result is written to getWrongHandwritingPath.
     */
    private void saveWrongHandwritingImage() {
        int height = handwritingBackground.getMeasuredHeight() * 4 / 5;
        int width = handwritingBackground.getMeasuredWidth() * 4 / 5;
        String wrongPath = getWrongHandwritingPath();
        Bitmap bitmap = handwritingView.exportBitmap(width, height, 0);
        Drawable kanaDrawable = ContextCompat.getDrawable(getActivity(), handwritingView.getKanaImageId());
        // The cast requires the kana image resource to be a bitmap drawable.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) kanaDrawable;
        Bitmap kanaBitmap = bitmapDrawable.getBitmap();

        Bitmap kanaSmall = scaleBitmap(kanaBitmap, kanaBitmap.getWidth(), kanaBitmap.getHeight(), height - AppUtils.dpToPx(getChallengeActivity(), 48), height - AppUtils.dpToPx(getChallengeActivity(), 48));


        Bitmap cardBackground = BitmapFactory.decodeResource(getChallengeActivity().getResources(), R.drawable.appeal_white_bg);
        Bitmap cardBackgroundSmall = scaleBitmap(cardBackground, cardBackground.getWidth(), cardBackground.getHeight(), width + 10, height + 10);
        Bitmap bitmapCombine = mergeBitmaps(kanaSmall, cardBackgroundSmall);
        Bitmap bitmapAll = mergeBitmaps(bitmap, bitmapCombine);
        File f = new File(wrongPath);

        // A write failure is only printed; the caller still goes on to show the appeal button.
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(f);
            bitmapAll.compress(Bitmap.CompressFormat.JPEG, 100, fos);

            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Called from onCreateView only in the first training round. It sets the prompt, shows the
     * listen button, strips bracketed notes from the explanation, plays the word according to the
     * play-once preference, and prepares whichever keyboard was used last.
     */
    private void setupKeyboardLayout() {
        questionText.setText("请根据提示拼写单词");
        listenButton.setVisibility(View.VISIBLE);
        getChallengeActivity().updateChallengeIcon(2);
        mainColorGroup.setClickable(true);
        String rightExplain = getQuestion().GetRightExplain();
        // Every bracket style is first turned into ASCII parentheses so that one non-greedy
        // pattern can remove every bracketed note. For example, apple【fruit】 red becomes
        // apple(fruit) red and then apple red.
        rightExplain = rightExplain.replaceAll("\\[|（|〔|【|［", "(");
        rightExplain = rightExplain.replaceAll("\\]|）|〕|】|］", ")");
        rightExplain = rightExplain.replaceAll("\\((.*?)\\)", "");
        rightExplain = rightExplain.trim();
        resultTagText.setText(rightExplain);
        updateListenButtonIcon();
        if (com.bradedex.xz_cidao.tool.AppPreferences.isSpellChallengeTrainingModePlayOnce()) {

            loadPlainWordStatus();
        } else {
            loadJudgedWordStatus();
        }

        // keyboard types: 0 romaji keyboard, 1 nine-key keyboard, 2 handwriting keyboard
        int lastKeyboardType = com.bradedex.xz_cidao.tool.AppPreferences.getLastKeyboardType();
        switch (lastKeyboardType) {
            case 0:
                break;
            case 1:
                // Showing the nine-key keyboard is deferred with post so it runs after the current
                // message, once the view hierarchy is in place.
                jpIoKeyboardView.post(new Runnable() {
                    @Override
                    public void run() {
                        jpIoKeyboardView.showKeyboard();
                    }
                });

                break;
            case 2:
                jpHandwritingKeyboardView.setKeyboardHandwritingHelpMode(true);
                break;
        }

        // For the romaji keyboard, the hint is shown and the keyboard is reset to the answer.
        if (lastKeyboardType == 0) {
            keyboardView.setHintVisible(true);
            keyboardView.resetToAnswer();
        }
    }

    private void measureCurrentInput() {
        String userAnswer = currentInputText();
        int textAnswerLength = userAnswer.length();

    }

    /**
     * Passes the correct spelling to all three keyboards. loadNextQuestion calls this before it
     * opens a keyboard for a pending hint.
     */
    private void showRightAnswerOnKeyboards() {
        String correctAnswer = getQuestion().GetSpellAnswer();
        keyboardView.setRightAnswer(correctAnswer);
        jpIoKeyboardView.setAnswerText(correctAnswer);
        jpHandwritingKeyboardView.setHandwritingKeyboardRightAnswer(correctAnswer);


    }


    /**
     * The top of the visible display frame gives the status bar height, which is handed to the
     * romaji keyboard. When typing is required, the hide key is removed, matching
     * hideKeyboardCommand, which does nothing in that case.
     */
    private void setupKeyboardParams() {
        Rect rectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = rectangle.top;
        keyboardView.setKeyBroadParams(statusBarHeight);
        if (getChallengeActivity().requiresTyping()) {
            keyboardView.hideHideKeyNow();

        }
        keyboardView.hideSpaceKeyText();

    }


    /**
     * Marks the question as graded, hides the card area and passes the result to the activity's
     * explanation panel. lastResultType must be set before this call, because the result is read
     * from it here.
     */
    private void lockAnswerState() {
        answerState = 1;
        hideSpellGroup();

        boolean isRight = (lastResultType == 1) ? true : false;
        sendQuestionToActivity(isRight);

        getChallengeActivity().updateChallengeIcon(2);
    }

    /**
     * A selected card gets the pressed colour and zero elevation, an unselected one white and 2dp.
     * updateSpellChoiceVisibility tells the two states apart by this elevation.
     */
    private void updateChoiceCardState(CardView cardView, boolean selected) {
        if (selected) {
            cardView.setCardBackgroundColor(getResources().getColor(R.color.cardview_pressed_color));
            cardView.setCardElevation(.0f);

        } else {
            cardView.setCardBackgroundColor(getResources().getColor(R.color.white));
            cardView.setCardElevation(AppUtils.dpToPx(getActivity(), 2));
        }
    }

    private void unlockAnswerState() {
        answerState = 0;
        getChallengeActivity().updateChallengeIcon(0);
    }

    /**
     * The icon reflects the play-once preference, which the listen button toggles during first
     * training.
     */
    private void updateListenButtonIcon() {

        if (com.bradedex.xz_cidao.tool.AppPreferences.isSpellChallengeTrainingModePlayOnce()) {
            listenButton.setBackground(getResources().getDrawable(R.drawable.challenge_voice_button_selector));
        } else {
            listenButton.setBackground(getResources().getDrawable(R.drawable.ic_volume_up_white_48dp_loop_v1));
        }


    }

    /**
     * In word-prompt mode, moving on without an answer counts as a failed handwriting attempt.
     * Otherwise the current input is graded.
     */
    private void retryOrShowAnswer() {
        if (getChallengeActivity().shouldShowWordPrompt()) {
            startHandwritingChallenge();
        } else {
            submitAnswer();
        }

    }

    /**
     * Renders the target against the input with StringCompareTool, striking through the
     * differences. showCursor is true while the learner is typing and false for the final diff
     * after grading.
     */
    private void showWrongCharDiff(String targetAnswer, String inputAnswer, boolean showCursor) {
        SpannableStringBuilder sb = StringCompareTool.getInstance().compareSimple(targetAnswer, inputAnswer, StringCompareTool.AttributeType.STRIKE_THROUGH, showCursor);
        furiganaView.setWrongAttributedString(answerPaint, sb);
    }

    private void skipWord() {
        getChallengeActivity().resetAnswerFlag();
        getChallengeActivity().setAutoArrange(false);
        getChallengeActivity().nextQuestion();
    }

    /**
     * Both items first turn training-only mode off. Item 0 grades the question or fails it; item 1
     * skips the word and moves on.
     */
    private void showAnswerOptionsDialog() {
        String titles[] = {"显示卡片", "跳过单词训练"};
        new MaterialDialog.Builder(getChallengeActivity())
                .items(titles)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        getChallengeActivity().setTrainingOnly(false);
                        switch (which) {
                            case 0: {
                                retryOrShowAnswer();
                                break;
                            }
                            case 1: {

                                skipWord();
                                break;
                            }
                        }
                    }
                }).show();

    }

    private void resetInputChoices() {
        clearAnswerText();
        selectedIndices.clear();
        resetChoiceCards();
        refreshInputDisplay();
    }

    private void showCorrectAnswerDiff() {
        String correctAnswer = getQuestion().GetSpellAnswer();
        String userAnswer = currentInputText();
        showWrongCharDiff(correctAnswer, userAnswer, false);

    }

    /**
     * Does nothing after grading. It clears both typed keyboards and deselects only the visible
     * cards, but empties the whole selection list, then resets the round and the button
     * visibility.
     */
    private void clearInput() {
        if (answerState == 1) {
            return;
        }
        keyboardView.clearInput();
        jpIoKeyboardView.clearInput();
        for (int i = 0; i < choiceCards.size(); ++i) {
            CardView cardView = choiceCards.get(i);
            boolean visible = (cardView.getVisibility() == View.VISIBLE) ? true : false;
            if (visible) {
                updateChoiceCardState(cardView, false);
            }
        }
        selectedIndices.clear();
        refreshInputDisplay();
        getChallengeActivity().resetRound();
        refreshKeyboardVisibility();
    }

    /**
     * Each switch method stores its keyboard type (0 romaji, 1 nine-key, 2 handwriting), so later
     * questions and setupKeyboardLayout reopen the same keyboard. Keyboards being hidden are
     * cleared so their input does not carry over.
     */
    private void switchToHandwritingKeyboard() {
        com.bradedex.xz_cidao.tool.AppPreferences.setLastKeyboardType(2);
        keyboardContainer.setVisibility(View.GONE);
        keyboardView.clearInput();
        jpIoKeyboardView.setVisibility(View.GONE);
        jpIoKeyboardView.clearInput();
        jpHandwritingKeyboardView.setVisibility(View.VISIBLE);
        boolean isFirstTrying = getChallengeActivity().isTrainingFirst();
        if (isFirstTrying) {
            jpHandwritingKeyboardView.setKeyboardHandwritingHelpMode(true);
        }
    }

    /**
     * Stores type 0 and shows keyboardContainer, which holds the romaji keyboard. During first
     * training the hint is shown and the keyboard is reset to the answer.
     */
    private void switchToJpNineKey() {
        com.bradedex.xz_cidao.tool.AppPreferences.setLastKeyboardType(0);
        answerText.setText("");
        keyboardContainer.setVisibility(View.VISIBLE);
        jpIoKeyboardView.setVisibility(View.GONE);
        jpIoKeyboardView.clearInput();
        jpHandwritingKeyboardView.setVisibility(View.GONE);
        jpHandwritingKeyboardView.clearInput();
        boolean isFirstTrying = getChallengeActivity().isTrainingFirst();
        if (isFirstTrying) {
            keyboardView.setHintVisible(true);
            keyboardView.resetToAnswer();
        }

    }

    private void finishChallengeActivity() {
        stopAudioPlayback();
        getChallengeActivity().saveNotebookChanges();
        getActivity().finish();
    }

    /**
     * Reopens the stored keyboard type; a value other than 0, 1 or 2 leaves the keyboards
     * unchanged.
     */
    private void switchKeyboardByMode() {
        int mode = com.bradedex.xz_cidao.tool.AppPreferences.getLastKeyboardType();
        switch (mode) {
            case 0: {
                switchToJpNineKey();
                break;
            }
            case 2: {
                switchToHandwritingKeyboard();
                break;
            }
            case 1: {
                showNineKeyKeyboard();
                break;
            }
        }

    }


    /**
     * Cycles the stored type from 0 to 1, 1 to 2 and 2 back to 0: romaji, then nine-key, then
     * handwriting.
     */
    private void toggleKeyboardMode() {
        int mode = com.bradedex.xz_cidao.tool.AppPreferences.getLastKeyboardType();
        switch (mode) {
            case 0: {
                showNineKeyKeyboard();
                break;
            }
            case 2: {
                switchToJpNineKey();
                break;
            }
            case 1: {
                switchToHandwritingKeyboard();
                break;
            }
        }

    }

    /**
     * In first training the romaji hint is turned off and the nine-key keyboard is opened through
     * post, after the current message.
     */
    private void showNineKeyKeyboard() {
        com.bradedex.xz_cidao.tool.AppPreferences.setLastKeyboardType(1);
        answerText.setText("");
        jpIoKeyboardView.setVisibility(View.VISIBLE);
        keyboardContainer.setVisibility(View.GONE);
        keyboardView.clearInput();

        jpHandwritingKeyboardView.setVisibility(View.GONE);

        boolean isFirstTrying = getChallengeActivity().isTrainingFirst();
        if (isFirstTrying) {
            keyboardView.setHintVisible(false);
            jpIoKeyboardView.post(new Runnable() {
                @Override
                public void run() {
                    jpIoKeyboardView.showKeyboard();
                }
            });
        }
    }

    /**
     * For a right answer, the word is shown with furigana when its second part differs from the
     * whole stored word. If the second part is kana only, the markup is {first;second}. Otherwise
     * FuriganaUtils builds the markup, and {second;first} is used when the result is empty or is
     * not markup. A wrong answer shows the strike-through diff.
     */
    private void showResultText(int resultType) {

        if (resultType == 1) {


            answerStatText.setVisibility(View.VISIBLE);
            answerStatText.setText("正确");
            String rightCorpus = getChallengeActivity().getNoteBook().ReadWord(getQuestion().GetRightNoteBookIdx());
            String rightExplain = getQuestion().GetRightExplain();
            String kanaInitStr = AppUtils.getFirstPart(rightCorpus);
            String kanjiStr = AppUtils.getSecondPart(rightCorpus);
            if (!kanjiStr.equals(rightCorpus)) {

                if (AppUtils.isKanaOnly(kanjiStr)) {
                    furiganaView.setFuriganaText(answerPaint,"{" + kanaInitStr + ";" + kanjiStr + "}", -1, -1);
                } else {
                    // The ratio of the two text dimensions is truncated to int before it is used,
                    // so a ratio of 1.875 becomes 1.
                    float targetFuriganaProportion = getChallengeActivity().getResources().getDimension(R.dimen.zz_material_display2_45) / getChallengeActivity().getResources().getDimension(R.dimen.zz_material_headline_24);
                    String validFurigana = FuriganaUtils.buildFurigana((int) targetFuriganaProportion, kanaInitStr, kanjiStr);
                    if (TextUtils.isEmpty(validFurigana) || !FuriganaUtils.isFuriganaMarkup(validFurigana)) {
                        validFurigana = "{" + kanjiStr + ";" + kanaInitStr + "}";
                    }
                    furiganaView.setFuriganaText(answerPaint,validFurigana, -1, -1);
                }
            }

        } else if (resultType == 2) {
            answerStatText.setVisibility(View.VISIBLE);
            answerStatText.setText("");
            showCorrectAnswerDiff();
        }


    }

    /**
     * Refills the cards from GetOrderedChoices while keeping the current selections. Zero choices,
     * or more than eight, are only logged. With exactly one choice, the only change is that just
     * the card whose text equals it stays visible.
     */
    private void updateChoiceButtons() {
        String[] nextChoices = getQuestion().GetOrderedChoices();
        if (nextChoices.length == 0 || nextChoices.length > 8) {
            AppUtils.logDebug("error length");
            return;
        }

        // This loop walks choiceTexts but indexes choiceCards, so it relies on choiceTexts having
        // at most eight entries.
        if (nextChoices.length == 1) {
            for (int i = 0; i < choiceTexts.length; ++i) {
                CardView cardView = choiceCards.get(i);
                if (choiceTexts[i].equals(nextChoices[0])) {
                    cardView.setVisibility(View.VISIBLE);
                } else {
                    cardView.setVisibility(View.INVISIBLE);
                }
            }
            return;
        }

        choiceFlowLayout.getLayoutTransition().setDuration(175);
        choiceFlowLayout.removeAllViews();
        ArrayList<String> selected = new ArrayList<>();
        for (int i = 0; i < selectedIndices.size(); ++i) {
            int index = selectedIndices.get(i);
            String selectedStr = choiceTexts[index];
            selected.add(selectedStr);
        }
        Collections.sort(selected);

        for (int i = 0; i < nextChoices.length; ++i) {
            CardView cardView = choiceCards.get(i);
            TextView textView = choiceTextViews.get(i);
            AppUtils.applyTextLocale(textView, Locale.JAPANESE);
            String choiceStr = nextChoices[i];
            // The selected strings are sorted, and each match is removed once it is found. This
            // keeps the list sorted for the next binary search and lets one selection mark only
            // one card. Two selected copies of the same string therefore mark two matching cards.
            int binarySearchRet = Collections.binarySearch(selected, choiceStr);
            if (binarySearchRet >= 0) {
                selected.remove(binarySearchRet);
                updateChoiceCardState(cardView,true);
            } else {
                updateChoiceCardState(cardView,false);
            }
            textView.setText(choiceStr);
            cardView.setTag(i);
            choiceFlowLayout.addView(cardView);
        }
    }

    /**
     * Handler for the romaji button. It clears the card input, turns the keyboard preference on
     * and opens the stored keyboard in place of the cards.
     */
    private void startSpellFlow() {
        if (answerState == 1) {
            return;
        }
        clearInput();
        com.bradedex.xz_cidao.tool.AppPreferences.setKeyboardEnable(true);
        getChallengeActivity().updateChallengeIcon(0);
        switchKeyboardByMode();
        choicesSpellGroup.setVisibility(View.GONE);
        showRomajiButton.setVisibility(View.GONE);


    }


    /**
     * Rebuilds the displayed answer from the selected cards, which replaces any text typed on a
     * keyboard.
     */
    private void refreshInputDisplay(){
        String inputText = buildSelectedText();
        showInputText(inputText);
        measureCurrentInput();
    }
    /**
     * Does nothing when the session is empty. Otherwise it resets the result and playback state,
     * loads the question and plays the word. A failed playback increments the activity's
     * reviveCount, and the warning toast appears only while that count is at most 3.
     */
    private void initializeQuestion() {
        if (getQuestion().DataSize() == 0) {
            return;
        }
        showResultTag();
        lastResultType = 0;
        playbackStatus = 0;
        unlockAnswerState();

        loadNextQuestion();
        refreshKeyboardVisibility();
        loadPlainWordStatus();
        if (playbackStatus == 0) {
            getChallengeActivity().reviveCount++;

            if (getChallengeActivity().reviveCount <= 3) {
                AppUtils.showLongToast("无法播放发音，请确保联网或已下载离线语音。");
            }
        }
    }

    /**
     * The clear button replaces the listen button only when every choice is selected. With 3
     * choices, 3 selections show clear and 2 show listen; with zero choices listen is always
     * shown.
     */
    private void refreshKeyboardVisibility() {
        if (answerState == 1) {
            clearButton.setVisibility(View.GONE);
            return;
        }
        boolean hasChoice = choiceTexts.length != 0 && choiceTexts.length == selectedIndices.size();
        if (hasChoice) {
            listenButton.setVisibility(View.GONE);
            clearButton.setVisibility(View.VISIBLE);

        } else {
            listenButton.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.GONE);

        }
    }

    /**
     * Grades currentInput, and empty input counts as wrong. A right answer is recorded, the word
     * is shown, the question locked and the right sound played; for non-Japanese books the word is
     * also replayed with its explanation after 400 ms. For a wrong answer the path depends on
     * whether a hint is pending and whether the romaji hint is already visible.
     */
    private void submitAnswer() {
        if (getChallengeActivity().isTrainingFirst()) {
            stopAudioPlayback();
        }
        boolean isRight;
        String answer = currentInputText();
        if (!TextUtils.isEmpty(answer)) {
            isRight = getQuestion().CheckChoiceMatch(answer);
        } else {

            isRight = false;
        }
        getChallengeActivity().animateFlag = !isRight;
        if (isRight) {
            getChallengeActivity().onAnswerRight();
            lastResultType = 1;
            showResultText(1);
            lockAnswerState();
            if (getChallengeActivity().isJapaneseBook == true) {
                ConfigHolder.getInstance().playSound(1);
            } else {
                ConfigHolder.getInstance().playSound(1);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed replay is skipped if the fragment is no longer started. This
                        // local handler is not the field that onDestroy clears.
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                            loadWordStatusWithExplain();
                        }
                    }
                }, 400);
            }
            EventBus.getDefault().post(new AppEvents.AnswerResultEvent(true));

        } else {
            getQuestion().ResetWrongTime();

            if (isHintPending()) {
                // The romaji keyboard's hint visibility decides between the two pending-hint
                // branches.
                boolean isMemorizing = keyboardView.getHintVisible();

                if (isMemorizing) {
                    // Miss while the hint is showing: it costs a heart, the question is graded
                    // wrong and locked, and the word is recorded through recordAnswer.
                    consumeHeart();
                    if (getChallengeActivity().isTrainingFirst()){
                        answerState = 1;
                    }
                    lastResultType = 2;
                    showResultText(2);
                    lockAnswerState();

                    ConfigHolder.getInstance().playSound(2);

                    String rightStr = getChallengeActivity().getNoteBook().ReadWord(getQuestion().GetRightNoteBookIdx());
                    getChallengeActivity().recordAnswer(rightStr, getQuestion().CurrentQuestionType());
                    EventBus.getDefault().post(new AppEvents.AnswerResultEvent(false));

                } else {
                    // Miss while the hint is hidden: it costs a heart and reveals the answer on
                    // the open keyboards without locking. Outside first training answerState
                    // becomes 1; in first training it stays 0, so the learner can type again.
                    consumeHeart();
                    if (!getChallengeActivity().isTrainingFirst()){
                        answerState = 1;
                    }

                    getChallengeActivity().updateChallengeIcon(2);
                    keyboardView.setHintVisible(true);
                    keyboardView.resetToAnswer();
                    boolean jpNineKeyVisible = (jpIoKeyboardView.getVisibility() == View.VISIBLE);
                    if (jpNineKeyVisible) {
                        if (getChallengeActivity().isTrainingFirst()){
                            jpIoKeyboardView.revealHint();
                        }
                        jpIoKeyboardView.refreshDisplay();
                    }
                    boolean handwritingVisible = (jpHandwritingKeyboardView.getVisibility() == View.VISIBLE);
                    if (handwritingVisible) {
                        jpHandwritingKeyboardView.setKeyboardHandwritingHelpMode(true);
                    }

                    lastResultType = 2;
                    showResultText(2);
                    String rightStr = getQuestion().GetSpellAnswer();
                    // Replaces the empty status text set by showResultText(2) with the correct
                    // spelling.
                    answerStatText.setText("答案为：\n" + rightStr);

                    ConfigHolder.getInstance().playSound(2);

                    loadPlainWordStatus();

                }

            } else {

                // With no hint pending, one miss is final, handled like the miss with the hint
                // showing.
                consumeHeart();
                lastResultType = 2;
                showResultText(2);
                lockAnswerState();

                ConfigHolder.getInstance().playSound(2);
                String rightStr = getChallengeActivity().getNoteBook().ReadWord(getQuestion().GetRightNoteBookIdx());
                getChallengeActivity().recordAnswer(rightStr, getQuestion().CurrentQuestionType());
                EventBus.getDefault().post(new AppEvents.AnswerResultEvent(false));

            }
        }
    }

    /**
     * Handler for the refresh button: clears the strokes and replays the word.
     */
    private void refreshHandwritingCanvas() {
        handwritingView.clearCanvas();
        loadPlainWordStatus();


    }

    /**
     * Does nothing in word-prompt mode. Otherwise it hides the previous explanation and shows the
     * word with the session explanation. When the basic explanation has exactly two lines, its
     * first line is passed as the word and the second as the example sentence; otherwise both are
     * empty.
     */
    private void sendQuestionToActivity(boolean isReviewRight) {
        if (getChallengeActivity().shouldShowWordPrompt()) {
            return;
        }
        resetAnswerCache();
        String targetStr = getChallengeActivity().getNoteBook().ReadWord(getQuestion().GetRightNoteBookIdx());
        String rightExplain = getQuestion().GetRightExplain();
        String rightExplainWord = "", rightExplainSentence = "";
        String basicExplain = getChallengeActivity().dictionary.GetExplainBasic(targetStr);
        if (basicExplain.length() > 0) {
            String[] results = basicExplain.split("\n");
            if (results.length == 2) {
                String wordWithMeta = results[0].trim();
                String examSentence = results[1].trim();
                rightExplainWord = wordWithMeta;
                rightExplainSentence = examSentence;
            }
        }
        getChallengeActivity().showExplanation(isReviewRight, null, targetStr, rightExplain, rightExplainWord, rightExplainSentence);

    }

    /**
     * Looks up every view, registers this fragment as click handler and sets the starting
     * visibility: cards shown, handwriting hidden. It must run before initializeQuestion, which
     * uses these fields.
     */
    private void bindViews(View contentView) {
        answerStatText = (TextView) contentView.findViewById(R.id.answerStatTextView);
        resultTagText = (TextView) contentView.findViewById(R.id.resultTagTextView);
        exitButton = (Button) contentView.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);
        resultTagText.setText("");
        handwritingAppealButton = (Button) contentView.findViewById(R.id.handwritingAppealButton);
        handwritingAppealButton.setOnClickListener(this);
        mainColorGroup = (ViewGroup) contentView.findViewById(R.id.mainColorGroup);
        mainColorGroup.setOnClickListener(this);

        answerText = (TextView) contentView.findViewById(R.id.answerTextView);
        furiganaView = (FuriganaView) contentView.findViewById(R.id.challenge_answerFuriganaView);

        progressGroup = (ViewGroup) contentView.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);

        handwritingGroup = (ViewGroup) contentView.findViewById(R.id.handwritingGroup);

        freshHandwritingButton = (Button) contentView.findViewById(R.id.freshHandWritingButton);
        handwritingView = (HandWritingView) contentView.findViewById(R.id.handwritingView);


        freshHandwritingButton.setOnClickListener(this);

        freshHandwritingButton.bringToFront();
        handwritingBackground = (ImageView) contentView.findViewById(R.id.handwritingBackgroundImageView);


        questionText = (TextView) contentView.findViewById(R.id.questionTextView);
        choiceText0 = (TextView) contentView.findViewById(R.id.choiceTextView0);
        choiceText1 = (TextView) contentView.findViewById(R.id.choiceTextView1);
        choiceText2 = (TextView) contentView.findViewById(R.id.choiceTextView2);
        choiceText3 = (TextView) contentView.findViewById(R.id.choiceTextView3);
        choiceText4 = (TextView) contentView.findViewById(R.id.choiceTextView4);
        choiceText5 = (TextView) contentView.findViewById(R.id.choiceTextView5);
        choiceText6 = (TextView) contentView.findViewById(R.id.choiceTextView6);
        choiceText7 = (TextView) contentView.findViewById(R.id.choiceTextView7);
        // Both lists are filled in slot order 0 to 7, so a card's tag indexes either list.
        choiceTextViews = new ArrayList<>(maxChoiceCount);
        choiceTextViews.add(choiceText0);
        choiceTextViews.add(choiceText1);
        choiceTextViews.add(choiceText2);
        choiceTextViews.add(choiceText3);
        choiceTextViews.add(choiceText4);
        choiceTextViews.add(choiceText5);
        choiceTextViews.add(choiceText6);
        choiceTextViews.add(choiceText7);

        choiceCard0 = (CardView) contentView.findViewById(R.id.choiceButton0);
        choiceCard1 = (CardView) contentView.findViewById(R.id.choiceButton1);
        choiceCard2 = (CardView) contentView.findViewById(R.id.choiceButton2);

        choiceCard3 = (CardView) contentView.findViewById(R.id.choiceButton3);
        choiceCard4 = (CardView) contentView.findViewById(R.id.choiceButton4);
        choiceCard5 = (CardView) contentView.findViewById(R.id.choiceButton5);
        choiceCard6 = (CardView) contentView.findViewById(R.id.choiceButton6);
        choiceCard7 = (CardView) contentView.findViewById(R.id.choiceButton7);
        choiceCards = new ArrayList<>(maxChoiceCount);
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
            choiceCards.get(i).setOnTouchListener(choiceTouchListener);
        }

        choicesSpellGroup = (ViewGroup) contentView.findViewById(R.id.choicesSpellGroup);
        choiceFlowLayout = (FlowLayout) contentView.findViewById(R.id.choiceFlowGroup);


        listenButton = (ViewGroup) contentView.findViewById(R.id.listenButton);
        listenButton.setOnClickListener(this);

        clearButton = (ViewGroup) contentView.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(this);

        choicesSpellGroup.setVisibility(View.VISIBLE);

        showRomajiButton = (Button) contentView.findViewById(R.id.showRomajiKeyboardButton);
        showRomajiButton.setOnClickListener(this);
        showRomajiButton.setVisibility(View.GONE);
        // A background colour resource of 0 leaves the layout's own colour.
        int mainColor = getChallengeActivity().backgroundColorRes;
        if (mainColor != 0) {
            mainColorGroup.setBackgroundColor(getResources().getColor(mainColor));
        }

        // answerText is hidden; it only supplies the paint passed to every furigana render.
        answerPaint = answerText.getPaint();
        answerText.setVisibility(View.GONE);
        choicesSpellGroup.setVisibility(View.VISIBLE);
        handwritingGroup.setVisibility(View.INVISIBLE);
        if (getChallengeActivity().isJapaneseBook){
            questionText.setText("听音书写假名");

        }

        bindKeyboards(contentView);
    }

    /**
     * Runs in onCreate, before any view exists, and gives selectedIndices and choiceTexts non-null
     * empty values. The hint state is refreshed only when no hint is pending and word-prompt mode
     * is off.
     */
    private void initState() {
        selectedIndices = new ArrayList<>();
        choiceTexts = new String[0];
        if (!isHintPending() && !getChallengeActivity().shouldShowWordPrompt()) {
            getChallengeActivity().refreshHintState();
        }

        isAnimating = false;
    }

    /**
     * Concatenates the selected choices in tap order. For example, choices [ab, c, d] with
     * selections [2,0] give dab.
     */
    private String buildSelectedText() {
        String text = "";
        for (int i = 0; i < selectedIndices.size(); ++i) {
            int choiceIndex = selectedIndices.get(i);
            String choiceText = choiceTexts[choiceIndex];
            text += choiceText;
        }
        return text;
    }

    private int commonPrefixIndex(String a, String b) {
        int common = 0;
        int len = a.length();
        len = Math.min(len, b.length());
        for (int i = 0; i < len; ++i) {
            char aC = a.charAt(i);
            char bC = b.charAt(i);
            if (aC != bC) {
                return i;
            }
        }
        return common;
    }
    private boolean isHintPending() {
        return getChallengeActivity().isWrongFlagSet();
    }

    /**
     * Judges the last handwriting result again with KanaClassifier and shows the verdict above the
     * saved image. Nothing is shown when kana or strokes are missing, or when the judge returns
     * code 7. An accepted result can still be flagged for stroke order in Japanese books when the
     * kana supports that check. Codes 3, 4 and 8 have their own messages, and any other code gets
     * a generic one.
     */
    public void showHandwritingAppeal() {
        String kanaText = handwritingText;
        String strokes = AnalyticsReporter.buildStrokeData(kanaText, handwritingStrokes);
        if (!TextUtils.isEmpty(kanaText) && !TextUtils.isEmpty(strokes)) {
            LinearLayout ll = new LinearLayout(getChallengeActivity());
            ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ll.setOrientation(LinearLayout.VERTICAL);
            ImageView imageView = new ImageView(getChallengeActivity());
            ll.addView(imageView);
            TextView textView = new TextView(getChallengeActivity());
            ll.addView(textView);
            imageView.setImageBitmap(BitmapFactory.decodeFile(getWrongHandwritingPath()));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);


            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.spToPx(getContext(), 14));
            // The cast holds because the text view has just been added to a LinearLayout, which
            // gives it LinearLayout params.
            ViewGroup.MarginLayoutParams margin = (LinearLayout.LayoutParams) textView.getLayoutParams();
            int px18 = AppUtils.dpToPx(getContext(), 18);
            margin.setMargins(px18, AppUtils.dpToPx(getContext(), 12), px18, 0);
            textView.setLayoutParams(margin);



            MaterialDialog.Builder builder = new MaterialDialog.Builder(getChallengeActivity())
                    .customView(ll , false)
                    .cancelable(true);

            if (kanaClassifier == null) {
                kanaClassifier = new KanaClassifier(getContext());
            }

            KanaClassifier classifier = kanaClassifier;
            // The same stroke string is classified twice: with classifyBlack for the shape verdict
            // here, and with classifyColor for the stroke-order check below.
            KanaClassifier.ClassifyResult result = classifier.judge(kanaText, classifier.classifyBlack(strokes));
            int resultCode = result.code;
            if (resultCode == 7) {
                AppUtils.showLongToast("没有数据需要查看");
                return;
            }

            boolean isRight = kanaClassifier.isAcceptedResult(resultCode);
            String hintText = "";
            String dialogStr;
            if (isRight) {
                boolean isJapaneseBook = getChallengeActivity().isJapaneseBook;
                dialogStr = "您的书写是正确的";

                if (isJapaneseBook && AppUtils.supportsStrokeOrderCheck(kanaText)) {
                    KanaClassifier colorClassifier = kanaClassifier;
                    if (colorClassifier.judgeWithXPrefix(kanaText, colorClassifier.classifyColor(strokes)).code == 5) {
                        dialogStr = "请注意下笔顺序，您的顺序不对";
                    }
                }
            } else if (resultCode == 3) {
                dialogStr = "书写不规范。";
            } else if (resultCode == 4) {
                // Code 4 carries the kana the strokes resemble, and one kana with two particular
                // look-alikes gets an extra hint line.
                dialogStr = String.format("书写错误，写得更像是 %s。", result.text);
                if ("え".equals(kanaText)) {
                    if ("う".equals(result.text) || "ラ".equals(result.text)) {
                        hintText = "提示：“え”必须【两笔】写完。";
                    }
                }
            } else if (resultCode == 8) {
                dialogStr = "书写过于潦草。";
            } else {
                dialogStr = "书写错误。";
            }

            textView.setText(hintText);
            builder.title(dialogStr).show();
        } else {
            AppUtils.showLongToast("暂无书写记录");
        }
    }

    /**
     * Marks a handwriting attempt as failed. It costs a heart, shows the reference kana behind the
     * canvas, clears the strokes after 300 ms, and grades the question wrong and locks it.
     */
    private void startHandwritingChallenge() {
        getChallengeActivity().animateFlag = true;
        consumeHeart();
        showKanaImage(true);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handwritingView.clearCanvas();
            }
        }, 300);
        lastResultType = 2;
        showResultText(2);
        lockAnswerState();

        ConfigHolder.getInstance().playSound(2);
    }

    /**
     * Does nothing after grading or when typing is required. It clears the input, turns the
     * keyboard preference off and brings back the cards and the romaji button. The icon update
     * waits 400 ms.
     */
    private void hideKeyboardCommand() {
        if (answerState == 1) return;
        if (getChallengeActivity().requiresTyping()) {
            return;
        }
        clearInput();
        keyboardView.clearInput();
        com.bradedex.xz_cidao.tool.AppPreferences.setKeyboardEnable(false);
        getChallengeActivity().refreshHintState();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getChallengeActivity().updateChallengeIcon(0);
            }
        }, 400);
        keyboardContainer.setVisibility(View.GONE);
        jpIoKeyboardView.setVisibility(View.GONE);
        choicesSpellGroup.setVisibility(View.VISIBLE);
        showRomajiButton.setVisibility(View.VISIBLE);

    }

    /**
     * Stops audio and saves the notebook before the activity ends through finishWithResult;
     * finishChallengeActivity does the same steps but calls finish instead.
     */
    private void abandonChallenge() {
        stopAudioPlayback();
        getChallengeActivity().saveNotebookChanges();
        getChallengeActivity().finishWithResult();
    }

    /**
     * Registers this fragment as listener on all three keyboards. setupKeyboardParams uses
     * keyboardView, so it runs after that lookup.
     */
    private void bindKeyboards(View contentView) {
        keyboardContainer = (RelativeLayout) contentView.findViewById(R.id.keyboard);

        keyboardView = (KeyBoardView) contentView.findViewById(R.id.keyboard_layout);
        keyboardView.setKeyboardViewListener(this);
        jpIoKeyboardView = (JpIOKeyboardView) contentView.findViewById(R.id.keyboard_jp_nine_key);
        jpIoKeyboardView.setJpIOKeyboardViewListener(this);
        setupKeyboardParams();

        jpHandwritingKeyboardView = (JpHandwritingKeyboardView) contentView.findViewById(R.id.keyboard_jp_handwriting);
        jpHandwritingKeyboardView.setKeyboardViewListener(this);
    }

    /**
     * Displays the input and colours it. Lower-case letters are stripped before the prefix check,
     * so kana followed by an unfinished romaji letter is checked as the kana alone. A valid prefix
     * is shown plainly; otherwise a diff against the answer with a cursor is shown. currentInput
     * is read after showInputText has set it.
     */
    private void handleInput(String inputStr) {
        String correctAnswer = getQuestion().GetSpellAnswer();
        if (inputStr.length() == 0) {
            showInputText(inputStr);
        } else {
            showInputText(inputStr);
            String strAlpha = inputStr.replaceAll("[a-z]", "");
            boolean isMatch = getQuestion().AnswerStartWithS(strAlpha);
            if (isMatch) {
                furiganaView.setFuriganaText(answerPaint,currentInput, -1, -1);
            } else {
                showWrongCharDiff(correctAnswer, currentInput, true);
            }
        }
    }

    /**
     * On a finish press while the first-click preference is set, only a tip image is shown and
     * nothing is graded. Otherwise the romaji hint's visibility is stored as hintUsed, which
     * advanceToNextQuestion reads, before grading.
     */
    private void onSubmitInput(String inputStr, String buttonType) {

        if (buttonType.equals("finish") && com.bradedex.xz_cidao.tool.AppPreferences.isChallengeFirstClickSubmit()) {
            AppUtils.showImageDialog(getActivity(), R.drawable.challenge_submit_tip_icon);
        } else {
            if (keyboardView.getHintVisible()) {
                getChallengeActivity().hintUsed = true;
            } else {
                getChallengeActivity().hintUsed = false;
            }
            handleInput(inputStr);
            submitAnswer();

        }
    }

    private int computeKeyWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int keyWidth = displayMetrics.widthPixels - AppUtils.dpToPx(getChallengeActivity(), 136);
        return keyWidth;
    }

    /**
     * Reverse mode never costs hearts. Otherwise one heart is removed and the activity animates
     * the loss; at 0 nothing changes, so the count does not go below zero.
     */
    private void consumeHeart() {
        boolean isReverseMode = getChallengeActivity().isReverseMode();
        if (isReverseMode) {
            return;
        }
        boolean hasHearts = getChallengeActivity().hearts > 0;
        if (hasHearts) {

            getChallengeActivity().hearts--;

            getChallengeActivity().animateBeanMove();
        }
    }


    /**
     * Scales the full width × height source by newWidth/width and newHeight/height with filtering.
     * For example, 200×100 scaled to 100×100 halves x and keeps y.
     */
    public Bitmap scaleBitmap(Bitmap bitmap, int width, int height, int newWidth, int newHeight) {
        Matrix matrix = new Matrix();
        matrix.postScale((float) newWidth / width, (float) newHeight / height);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * Apart from onCreate and clearAnswerText, this is the only writer of currentInput, so the
     * text shown here is the text submitAnswer grades.
     */
    protected void showInputText(String questionText) {
        currentInput = questionText;
        furiganaView.setFuriganaText(answerPaint,questionText, -1, -1);
    }

    /**
     * The shared next-step action for Enter, the space input, keyboard submits and
     * ShowWordQuestionEvent. State 0 grades or gives up, state 1 advances, and calls are ignored
     * while the handwriting success delay is running.
     */
    public void handleNextStep() {
        if (isAnimating) {
            return;
        }
        switch (answerState) {
            case 0: {
                retryOrShowAnswer();
                break;
            }
            case 1: {
                advanceToNextQuestion();
                break;
            }
        }
    }

    public void clearHandwritingCache() {
        handwritingText = null;
        handwritingStrokes = null;
    }

    /**
     * true shows the reference kana behind the canvas after a failure; false shows the dotted-line
     * guide for a new question.
     */
    public void showKanaImage(boolean showKana) {
        if (showKana) {
            Drawable imageDrawable = ContextCompat.getDrawable(getActivity(), handwritingView.getKanaImageId());
            handwritingBackground.setImageDrawable(imageDrawable);
        } else {
            Drawable imageDrawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_cross_dotted_line);
            handwritingBackground.setImageDrawable(imageDrawable);
        }
    }

    /**
     * The result has bitmap2's size, and bitmap1 is placed at integer halves of the size
     * difference. For example, 100×100 over 110×110 lands at 5,5. A bitmap1 larger than bitmap2
     * gets a negative offset and is cropped.
     */
    public Bitmap mergeBitmaps(Bitmap bitmap1, Bitmap bitmap2) {
        Bitmap mergedBitmap = Bitmap.createBitmap(bitmap2.getWidth(), bitmap2.getHeight(), Bitmap.Config.ARGB_8888); // Create a blank bitmap with the same dimensions as bitmap2
        Canvas canvas = new Canvas(mergedBitmap);
        canvas.drawBitmap(bitmap2, 0, 0, null); // Draw bitmap2 on the canvas
        int xPos = (bitmap2.getWidth() - bitmap1.getWidth()) / 2; // Calculate the x position for bitmap1 to center it horizontally
        int yPos = (bitmap2.getHeight() - bitmap1.getHeight()) / 2; // Calculate the y position for bitmap1 to center it vertically
        canvas.drawBitmap(bitmap1, xPos, yPos, null); // Draw bitmap1 on the canvas, overlaying it on top of bitmap2
        canvas.save();
        canvas.restore();
        return mergedBitmap;
    }


    protected void resetAnswerCache() {

        getChallengeActivity().hideExplainArea();
    }

    /**
     * Clears the input and fills the cards from GetSpellChoices; more than eight choices aborts
     * the challenge. Unused slots are hidden. Then it picks the input mode: word-prompt mode sets
     * up the canvas for the answer kana, a pending hint opens the stored keyboard with the answer
     * loaded, and otherwise the cards and the romaji button are shown.
     */
    protected void loadNextQuestion() {

        clearAnswerText();
        selectedIndices.clear();
        resetChoiceCards();
        refreshInputDisplay();

        String rightExplain = getQuestion().GetRightExplain();
        resultTagText.setText(rightExplain);
        String[] spellChoices = getQuestion().GetSpellChoices();
        if (spellChoices.length > 8) {
            Toast.makeText(CiDaoApplication.getAppContext(), "Error Spell Choice", Toast.LENGTH_LONG).show();
            abandonChallenge();
            return;
        }

        for (int i = 0; i < spellChoices.length; ++i) {
            CardView cardView = choiceCards.get(i);
            TextView textView = choiceTextViews.get(i);
            AppUtils.applyTextLocale(textView, Locale.JAPANESE);
            textView.setText(spellChoices[i]);
            cardView.setTag(i);
            cardView.setVisibility(View.VISIBLE);
        }
        // choiceTexts is replaced only after the cards are filled; tags 0 to n-1 index into it.
        choiceTexts = spellChoices;

        for (int i = spellChoices.length; i < choiceCards.size(); ++i) {
            CardView cardView = choiceCards.get(i);
            TextView textView = choiceTextViews.get(i);
            textView.setText("");
            cardView.setVisibility(View.GONE);
        }
        getChallengeActivity().noOpHook();
        if (getChallengeActivity().shouldShowWordPrompt()) {
            String sb = getQuestion().GetSpellAnswer();
            String resultTag = getQuestion().GetRightExplain();
            // Without a dictionary entry, or when the canvas rejects it, the handwriting view
            // stays hidden, the cards are shown and HandwritingRejectEvent is posted.
            HandwritingDictionary.HandwritingCharInfo charInfo = HandwritingDictionary.getInstance().lookup(sb);

            handwritingView.clearCanvas();
            if (charInfo != null && handwritingView.setCurrentKana(charInfo)) {
                handwritingGroup.setVisibility(View.VISIBLE);
                choicesSpellGroup.setVisibility(View.INVISIBLE);
                getChallengeActivity().updateChallengeIcon(0);
                getChallengeActivity().resetRound();
                showKanaImage(false);
                // Hiragana or katakana is decided from the first character only.
                isHiraganaMode = AppUtils.isHiragana(sb.charAt(0));
                String kanaName = isHiraganaMode ? "平假名" : "片假名";
                String hint = "";
                // Extra hint text for the listed kana, such as same-sounding pairs and two
                // compound kana; any other kana gets none.
                switch (sb) {
                    case "お":
                        hint = "罗马音是o。";
                        break;
                    case "じ":
                        hint = "不是ぢ。";
                        break;
                    case "ず":
                        hint = "不是づ。";
                        break;
                    case "ぢ":
                        hint = "不是じ。";
                        break;
                    case "づ":
                        hint = "不是ず。";
                        break;
                    case "を":
                        hint = "罗马音是wo。";
                        break;
                    case "オ":
                        hint = "罗马音是o。";
                        break;
                    case "ジ":
                        hint = "不是ヂ。";
                        break;
                    case "ズ":
                        hint = "不是ヅ。";
                        break;
                    case "ヂ":
                        hint = "不是ジ。";
                        break;
                    case "ヅ":
                        hint = "不是ズ。";
                        break;
                    case "ヲ":
                        hint = "罗马音是wo。";
                        break;
                    case "りゅ":
                        hint = "注意，平假名。";
                        break;
                    case "リュ":
                        hint = "注意，片假名。";
                        break;
                }
                // A compound kana shows the first character's strokes plus the rest. If the whole
                // needs 5 strokes and the first character 3, the label reads 3+2. When the first
                // character has no entry, or has at least as many strokes as the whole, only the
                // total is shown.
                int strokesTotal = charInfo.strokeCount;
                String strokesText = "";
                boolean isCompound = sb.length() > 1;
                if (!isCompound) {
                    strokesText = String.format("共%d划", strokesTotal);
                } else {

                    String headStr = sb.substring(0, 1);
                    HandwritingDictionary.HandwritingCharInfo headInfo = HandwritingDictionary.getInstance().lookup(headStr);
                    boolean hasHead = headInfo != null;
                    if (hasHead) {
                        int headStrokes = headInfo.strokeCount;
                        boolean displayHeadStrokes = strokesTotal > headStrokes;
                        if (displayHeadStrokes) {
                            strokesText = String.format("共%d+%d划", headStrokes, strokesTotal - headStrokes);
                        } else {
                            strokesText = String.format("共%d划", strokesTotal);
                        }
                    } else {
                        strokesText = String.format("共%d划", strokesTotal);
                    }
                }
                resultTagText.setText(String.format("%s，%s。%s", kanaName, strokesText, hint));
            } else {
                handwritingGroup.setVisibility(View.INVISIBLE);
                keyboardContainer.setVisibility(View.GONE);
                jpIoKeyboardView.setVisibility(View.GONE);
                choicesSpellGroup.setVisibility(View.VISIBLE);
                EventBus.getDefault().post(new AppEvents.HandwritingRejectEvent());
            }
            showRomajiButton.setVisibility(View.GONE);
        } else if (isHintPending()) {
            getChallengeActivity().updateChallengeIcon(0);
            getChallengeActivity().resetRound();
            showRightAnswerOnKeyboards();
            handwritingGroup.setVisibility(View.INVISIBLE);
            switchKeyboardByMode();
            choicesSpellGroup.setVisibility(View.INVISIBLE);
            showRomajiButton.setVisibility(View.GONE);

        } else {
            showRightAnswerOnKeyboards();

            handwritingGroup.setVisibility(View.INVISIBLE);
            keyboardContainer.setVisibility(View.GONE);
            jpIoKeyboardView.setVisibility(View.GONE);
            choicesSpellGroup.setVisibility(View.VISIBLE);
            showRomajiButton.setVisibility(View.VISIBLE);

            if (getChallengeActivity().requiresTyping()) {
                showRomajiButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One fixed file in the cache directory, overwritten by each handwriting result and read back
     * by the appeal dialog. The directory string is joined directly, so it must end with a
     * separator.
     */
    protected String getWrongHandwritingPath() {
        String wrongHandwritingPath = AppUtils.getCacheDir() + "wrong-handwriting.png";

        return wrongHandwritingPath;
    }


    /**
     * Forwards delete to the romaji keyboard as a back key, except in word-prompt mode.
     */
    @Override
    public void onDelete() {
        if (getChallengeActivity().shouldShowWordPrompt()) {
            return;
        }
        keyboardView.onSpecialKeyTap("", "back");
    }

    protected void clearAnswerText() {
        currentInput = "";
        furiganaView.setFuriganaText(answerPaint,"", -1, -1);
    }

    /**
     * The negative button logs abort analytics and ends the challenge; the positive button only
     * closes the dialog.
     */
    public void showAbortDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content("结束闯关");
        builder.negativeText("结束").positiveText("继续").callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onNegative(MaterialDialog dialog) {

                dialog.dismiss();

                AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_abort_lesson_distribute", getChallengeActivity().lessonIndex);


                if (getChallengeActivity().hearts == 0) {
                    AnalyticsReporterHolder.getInstance().trackNamedEvent("z2_challenge_abort_no_heart");

                    AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_abort_no_heart_qtype", getQuestion().CurrentQuestionType());
                } else {

                    AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_abort_has_heart_qtype", getQuestion().CurrentQuestionType());
                }
                AnalyticsReporterHolder.getInstance().trackNamedEvent("z1_challenge_abort");

                AnalyticsReporterHolder.getInstance().recordEndTime();
                AnalyticsReporterHolder.getInstance().trackLearnTime("z1_challenge_abort_time_cost", AnalyticsReporterHolder.getInstance().getElapsedSeconds());


                AnalyticsReporterHolder.getInstance().trackLessonDistribute("z1_challenge_abort_heart_number", getChallengeActivity().hearts);
                // DataSize divided by totalQuestions times 100, truncated: 5 of 20 gives 25.
                float passedPercentage = getQuestion().DataSize() * 1.0f / getChallengeActivity().totalQuestions * 100;
                int passedRounded = (int) passedPercentage;
                AnalyticsReporterHolder.getInstance().trackAbortPercentage("z1_challenge_abort_passed_percentage", passedRounded);

                abandonChallenge();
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
     * Dispatches the keyboards' function keys. Switching keyboards is refused while a hint is
     * showing outside first training. finish and textview submit, back only re-renders, and space
     * replays the word.
     */
    @Override
    public void onButtonClick(String functionKey, String functionValue) {
        switch (functionKey) {
            case "change_mode": {
                if (jpHandwritingKeyboardView.getKeyboardHandwritingHelpMode() && !getChallengeActivity().isTrainingFirst()) {
                    Toast.makeText(getContext(), "无法切换键盘，请按提示输入。", Toast.LENGTH_SHORT).show();
                    break;
                }
                toggleKeyboardMode();
                break;
            }
            case "finish":
            case "textview": {
                onSubmitInput(functionValue, functionKey);
                break;
            }
            case "back":

                handleInput(functionValue);
                break;
            case "help": {
                keyboardView.showHelpDialog(getActivity());
                break;
            }
            case "hide": {
                hideKeyboardCommand();
                break;
            }
            case "submit_mode": {
                submitAnswer();
                break;
            }

            case "space": {
                loadSpaceWordStatus();
                break;
            }
            case "nine_key": {
                if (keyboardView.getHintVisible() && !getChallengeActivity().isTrainingFirst()) {
                    Toast.makeText(getContext(), "无法切换键盘，请按提示输入。", Toast.LENGTH_SHORT).show();
                    break;
                }
                toggleKeyboardMode();
                break;
            }
        }
    }


    /**
     * Shows the given keyboard and hides the other typed one; any other view is ignored.
     */
    public void switchKeyboardVisibility(View focusView) {
        if (focusView == keyboardView) {
            focusView.setVisibility(View.VISIBLE);
            jpIoKeyboardView.setVisibility(View.GONE);

        } else if (focusView == jpIoKeyboardView) {
            focusView.setVisibility(View.VISIBLE);
            keyboardContainer.setVisibility(View.GONE);
        }
    }

    /**
     * External text input: a space acts as next, letters go to the romaji keyboard, and the three
     * dash variants become the long vowel mark.
     */
    @Override
    public void onInput(String inputStr) {
        if (getChallengeActivity().shouldShowWordPrompt()) {
            return;
        }
        if (inputStr.equals(" ")) {
            handleNextStep();
        } else if (inputStr.matches("[a-zA-Z]+")) {
            keyboardView.onLetterInput(inputStr);
        } else if (inputStr.equals("－") || inputStr.equals("——") || inputStr.equals("-")) {
            keyboardView.onLetterInput("ー");
        }
    }

    protected String currentInputText() {

        return currentInput;
    }

    @Override
    public void onEnter() {
        if (getChallengeActivity().shouldShowWordPrompt()) {
            return;
        }
        handleNextStep();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exit_button:
                showAbortDialog();

                break;
            case R.id.showRomajiKeyboardButton: {
                startSpellFlow();
                break;
            }
            case R.id.freshHandWritingButton: {
                refreshHandwritingCanvas();
                break;
            }
            case R.id.handwritingAppealButton: {
                showHandwritingAppeal();
                break;
            }
            case R.id.listenButton: {
                // In first training before grading, the listen button toggles between play-once
                // and repeated playback, then falls through to play with the new setting.
                if (getChallengeActivity().isTrainingFirst() && answerState == 0) {
                    com.bradedex.xz_cidao.tool.AppPreferences.setSpellChallengeTrainingModePlayOnce(!com.bradedex.xz_cidao.tool.AppPreferences.isSpellChallengeTrainingModePlayOnce());
                    updateListenButtonIcon();
                }
            }
            // falls through: the listen button also plays the word
            case R.id.mainColorGroup: {
                // Outside first training, or after grading, a tap only replays the word, without
                // storing a playback status.
                if (getChallengeActivity().isTrainingFirst() && answerState == 0) {
                    if (com.bradedex.xz_cidao.tool.AppPreferences.isSpellChallengeTrainingModePlayOnce()) {
                        loadPlainWordStatus();
                    } else {
                        loadJudgedWordStatus();
                    }
                } else {
                    loadSpaceWordStatus();
                }
                break;
            }
            case R.id.clearButton: {
                clearInput();
                break;
            }
        }
    }


    /**
     * State is set up here, before onCreateView, so selectedIndices and choiceTexts are non-null
     * when the views are bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.gc();
        currentInput = "";
        initState();

    }


    /**
     * Without a session, the bare layout is returned and no views are bound. Otherwise the views
     * are bound, the first question is loaded and this fragment becomes the activity's
     * keyboardHandler. First training also sets up the keyboard layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_spell_challenge_u2, container, false);
        if (getQuestion() == null) {
            return rootView;
        }

        bindViews(rootView);

        initializeQuestion();

        getChallengeActivity().noOpHook();
        getChallengeActivity().keyboardHandler = this;

        if (getChallengeActivity().isTrainingFirst()) {
            setupKeyboardLayout();
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * EventBus callback, received only between onStart and onStop; treated like Enter.
     */
    public void onEvent(AppEvents.ShowWordQuestionEvent event) {
        handleNextStep();

    }


    /**
     * Events posted while the fragment is stopped are not delivered, because it unregisters in
     * onStop.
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
     * Every question read goes through the activity's reciteSession, which onCreateView checks for
     * null. getChallengeActivity requires the host to be ActivityComplexChallenge.
     */
    public MixRecite getQuestion() {
        return getChallengeActivity().reciteSession;
    }
    public ActivityComplexChallenge getChallengeActivity(){
        return (ActivityComplexChallenge) getActivity();
    }


    /**
     * Every change re-renders the input; a refresh_textview change also starts the delayed
     * handwriting auto-submit check.
     */
    @Override
    public void onInputChanged(String buttonType, String inputStr) {
        handleInput(inputStr);
        if (buttonType != null && buttonType.equals("refresh_textview")) {
            checkHandwritingRefresh();
        }
    }

    @Override
    public void onSwitchKeyboard(String questionType) {
        toggleKeyboardMode();
    }

    /**
     * Re-renders only when isEnoughStrokes is false.
     */
    @Override
    public void onInputTextChanged(boolean isEnoughStrokes, String currentText) {

        if (!isEnoughStrokes) {
            handleInput(currentText);
        }
    }

    /**
     * Renders the final text, then grades or advances through handleNextStep.
     */
    @Override
    public void onInputSubmit(boolean isEnoughStrokes, String currentText) {
        handleInput(currentText);
        handleNextStep();
    }

    @Override
    public void onInputCleared(String buttonType, String inputStr) {
        if (buttonType.equals("back")) {
            handleInput(inputStr);
        }
    }

    /**
     * Handles a graded handwriting attempt. It stores the kana and strokes for the appeal and
     * upload paths, saves the composite image and shows the appeal button. A correct attempt is
     * graded right, and after 800 ms isAnimating is cleared and handleNextStep advances. A wrong
     * attempt shows a tip at most once, then fails through startHandwritingChallenge.
     */
    public void onEvent(AppEvents.HandwritingResultEvent event) {
        handwritingText = event.kana;
        handwritingStrokes = event.strokes;
        saveWrongHandwritingImage();
        handwritingAppealButton.setVisibility(View.VISIBLE);
        if (event.isCorrect) {
            lastResultType = 1;
            showResultText(1);
            lockAnswerState();
            ConfigHolder.getInstance().playSound(1);
            isAnimating = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isAnimating = false;
                    handleNextStep();
                }
            }, 800);
        } else {
            // The hint key records that the tip was shown, so it appears only on the first wrong
            // attempt.
            if (!com.bradedex.xz_cidao.tool.AppPreferences.hasHint("hint_first_handwriting_wrong")) {
                com.bradedex.xz_cidao.tool.AppPreferences.setHint(true, "hint_first_handwriting_wrong");
                AppUtils.showLongToast("请严格按照标准轨迹进行书写，点击小旗可以看到错误说明。");
            }
            startHandwritingChallenge();
        }
    }


}
