/*
 * Runs one kanji multiple-choice question inside ActivityComplexChallenge, using the host's
 * MixRecite session for question data and its NoteBook for word text. onCreateView binds the views
 * and calls loadQuestion, which shows up to four options and the reading of the right word, then
 * plays its audio. Taps, keyboard keys and EventBus events all lead to the same choice listener
 * and to confirmSelection. The state field drives the flow: in state 0 confirmSelection calls
 * submitChoice, which grades the pick and shows the result page; in state 1 it calls
 * advanceAfterAnswer. Selection, the loaded word and the answer verdict are kept in fields that
 * these steps share.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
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
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaView;

import de.greenrobot.event.EventBus;

import analytics.AnalyticsReporterHolder;
import analytics.ConfigHolder;
import events.AppEvents;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as the click listener for its own buttons and as the host activity's keyboard handler, so
 * keys and taps reach the same selection code.
 */
public class KanjiChoiceFragment extends Fragment implements View.OnClickListener, KeyboardInputListener {

    /**
     * Paint taken from answerView in bindViews; every furigana render uses it, so bindViews must
     * run before showSentence or showCorrectFurigana.
     */
    protected TextPaint answerPaint;
    protected Button exitButton;
    protected TextView smallAboveView;

    protected TextView resultTagView;

    protected ViewGroup listenButtonGroup;

    /**
     * Set by loadQuestion from the first part of the right word's NoteBook entry, and used again
     * when a selection is cleared to restore the prompt.
     */
    private String wordReading;//上处读音
    private String wordDisplay;//下处字
    /**
     * Decrypted explanation of the right word; the choice listener compares each tapped option's
     * explanation against it.
     */
    private String wordExplain;
    /**
     * NoteBook word id of the current right answer, matched against choiceWordIds to find the
     * green option on the result views.
     */
    private int rightWordId;
    protected TextView answerView;
    private TextView answerStatView;
    /**
     * Hidden by showChoosingState at the start of each question; nothing here shows them again.
     */
    private View errorLine0, errorLine1, errorLine2;
    private ViewGroup progressGroup;

    private int answerState; // 0: 选择状态,1:正确,2:错误

    protected FuriganaView furiganaView;

    protected ViewGroup choiceGroup;
    protected ViewGroup sentenceGroup0, sentenceGroup1, sentenceGroup2, sentenceGroup3;
    /**
     * Options in display order; index i here matches choiceLabels, choiceTexts, choiceLines and
     * choiceWordIds at the same index.
     */
    protected ArrayList<ViewGroup> sentenceGroups;
    /**
     * Position of the picked option, or -1 when nothing is picked; onDelete reads it to re-click
     * the same group.
     */
    public int selectedIndex;

    protected int state; // 0: 选择状态,1:开始答题，即结果页面

    protected View choiceLine0, choiceLine1, choiceLine2, choiceLine3, choiceLine4;
    /**
     * Holds choiceLine1 through choiceLine4 only, so entry i is the line below option i and entry
     * i-1 is the line above it; choiceLine0, above the first option, is handled on its own.
     */
    protected ArrayList<View> choiceLines;
    protected ArrayList<TextView> choiceLabels;
    protected ArrayList<TextView> choiceTexts;
    protected TextView choiceLabel0, choiceLabel1, choiceLabel2, choiceLabel3;
    protected TextView choiceText0, choiceText1, choiceText2, choiceText3;
    private int answerIndex;
    /**
     * Null until loadQuestion runs, then the word ids of the options in display order as returned
     * by GetKanjiChoicesKC.
     */
    private int[] choiceWordIds = null;

    // 已选择pressedWordId
    private String pressedText;
    /**
     * -1 means no pick; the choice listener compares a new tap to it to toggle the same option
     * off.
     */
    private int pressedWordId;

    protected ViewGroup mainColorGroup;

    /**
     * Carries the delayed auto-submit from checkPendingAnswer; onDestroy drops anything still
     * queued on it.
     */
    private Handler handler = new Handler();

    private void resetExplanation() {

    }

    /**
     * Only sets the small status text; state 0 leaves everything as is, state 1 also draws the
     * right word with furigana, and state 2 shows the view with empty text.
     */
    private void showResultTag(int answerState) {
        switch (answerState) {
            case 0:
                break;
            case 1:
                answerStatView.setVisibility(View.VISIBLE);
                answerStatView.setText("正确");
                showCorrectFurigana();

                break;
            case 2:
                answerStatView.setVisibility(View.VISIBLE);
                answerStatView.setText("");
                break;
        }
    }

    /**
     * Reads the right word again from the NoteBook and renders reading over display form in
     * furiganaView.
     */
    private void showCorrectFurigana() {
        NoteBook noteBook = getChallengeActivity().getNoteBook();

        String word = noteBook.ReadWord(rightWordId);
        String wordReading = AppUtils.getFirstPart(word);
        String wordDisplay = AppUtils.getSecondPart(word);

        // A word whose second part equals the whole entry gets no furigana redraw here.
        if (!wordDisplay.equals(word)) {
            // Alphabetic words use a plain "{reading;display}" markup instead of going through
            // buildFurigana.
            if (AppUtils.isAlphabetic(wordDisplay))//英文单词
            {
                String encodedText = "{" + wordReading + ";" + wordDisplay + "}";
                furiganaView.setFuriganaText(answerPaint, encodedText, -1, -1);
            } else {

                // The ratio of two dimension resources is cut to an int before use, so a ratio
                // such as 1.8 is passed as 1.
                float rate = (float) getChallengeActivity().getResources().getDimension(R.dimen.zz_material_display2_45)
                        / (float) getChallengeActivity().getResources().getDimension(R.dimen.zz_material_headline_24);

                String encodedText = FuriganaUtils.buildFurigana((int) rate, wordReading, wordDisplay);
                // If buildFurigana yields nothing or no valid markup, falls back to
                // "{display;reading}", which lists the two parts in the opposite order to the
                // alphabetic branch.
                if (TextUtils.isEmpty(encodedText) || !FuriganaUtils.isFuriganaMarkup(encodedText)) {
                    encodedText = "{" + wordDisplay + ";" + wordReading + "}";
                }
                furiganaView.setFuriganaText(answerPaint, encodedText, -1, -1);
            }
        }
    }

    /**
     * Single entry point for Enter, Space and NextQuestionEvent: in state 0 it grades the current
     * pick, in state 1 it moves on.
     */
    public void confirmSelection() {
        switch (state) {
            case 0:
                submitChoice();
                break;
            case 1: { // next
                advanceAfterAnswer();
            }
        }
    }

    /**
     * Reports the finished choice to MixRecite and then decides whether the host loads another
     * question. Example: a wrong answer in reverse mode with items left gives canAdvance false, so
     * only resetMixState runs and nextQuestion is skipped; once DataSize is 0, nextQuestion is
     * called whatever the answer. QuestionAdvancedEvent is posted in every case.
     */
    private void advanceAfterAnswer() {
        int correctChoiceIdx = getMixRecite().GetRightIdxKC();//下标idx
        boolean answeredRight = answerState == 1;//true:正确
        // Must run before DataSize is checked, since removing the item can drop the count to zero.
        getMixRecite().RemoveOneChoiceKC(correctChoiceIdx, answeredRight);

        // 答错时仅在非练习模式下进入下一题
        boolean canAdvance = answeredRight || !getChallengeActivity().isReverseMode();
        // Stays true when the session is empty, so the host is still told to go on after the last
        // item.
        boolean nextQuestionNeedLoad = true;//true:需要load

        if (getMixRecite().DataSize() != 0) {
            resetMixState();
            nextQuestionNeedLoad = canAdvance;
        }

        if (nextQuestionNeedLoad) {
            getChallengeActivity().nextQuestion();
        }

        EventBus.getDefault().post(new AppEvents.QuestionAdvancedEvent());
    }

    /**
     * Hides the host explanation area, then asks the host to show the result with reading and
     * meaning taken from the dictionary's basic explanation.
     */
    private void showResult(boolean isAnswerRight) {
        resetMixState();

        NoteBook noteBook = getChallengeActivity().getNoteBook();
        String word = noteBook.ReadWord(rightWordId);
        String explain = wordExplain;

        String[] explainParts;

        String correctReading = "";
        String correctMeaning = "";
        String basicExplain = getChallengeActivity().dictionary.GetExplainBasic(word);
        // Only an explanation of exactly two lines is used: "a\nb" gives reading "a" and meaning
        // "b", while one line or three lines leave both empty.
        if (basicExplain.length() > 0) {
            explainParts = basicExplain.split("\n");
            if (explainParts.length == 2) {
                correctReading = explainParts[0].trim();
                correctMeaning = explainParts[1].trim();
            }
        }

        // 用词性和释义显示结果界面
        getChallengeActivity().showExplanation(isAnswerRight, null, word, explain, correctReading, correctMeaning);
    }

    /**
     * Looks up every view, groups the four option rows into parallel lists, and attaches
     * listeners; loadQuestion and all highlight methods depend on these lists.
     */
    private void bindViews(View rootView) {

        answerView = (TextView) rootView.findViewById(R.id.answerTextView);
        smallAboveView = (TextView) rootView
                .findViewById(R.id.smallAboveTextView);
        furiganaView = (FuriganaView) rootView
                .findViewById(R.id.challenge_answerFuriganaView);
        answerPaint = answerView.getPaint();
        // The small text above the answer and the progress group start hidden; nothing in this
        // class shows them.
        smallAboveView.setVisibility(View.INVISIBLE);

        listenButtonGroup = (ViewGroup) rootView.findViewById(R.id.listenButton);
        listenButtonGroup.setOnClickListener(this);

        choiceGroup = (ViewGroup) rootView.findViewById(R.id.choiceGroup);
        errorLine2 = rootView.findViewById(R.id.errorLine2);
        errorLine1 = rootView.findViewById(R.id.errorLine1);
        errorLine0 = rootView.findViewById(R.id.errorLine0);

        exitButton = (Button) rootView.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        resultTagView = (TextView) rootView
                .findViewById(R.id.resultTagTextView);//正确、错误等文字提示

        answerStatView = (TextView) rootView
                .findViewById(R.id.answerStatTextView);

        progressGroup = (ViewGroup) rootView.findViewById(R.id.progressGroup);
        progressGroup.setVisibility(View.INVISIBLE);

        mainColorGroup = (ViewGroup) rootView.findViewById(R.id.mainColorGroup);
        // The main colored area also acts as a replay button through onClick.
        mainColorGroup.setOnClickListener(this);

        choiceLine0 = rootView.findViewById(R.id.choiceLine0);
        choiceLine1 = (View) rootView.findViewById(R.id.choiceLine1);
        choiceLine2 = (View) rootView.findViewById(R.id.choiceLine2);
        choiceLine3 = (View) rootView.findViewById(R.id.choiceLine3);
        choiceLine4 = (View) rootView.findViewById(R.id.choiceLine4);
        choiceLines = new ArrayList<View>();
        // choiceLine0 is deliberately not added, so list indexes line up with the options as
        // described on choiceLines.
        choiceLines.add(choiceLine1);
        choiceLines.add(choiceLine2);
        choiceLines.add(choiceLine3);
        choiceLines.add(choiceLine4);

        choiceLabel0 = (TextView) rootView.findViewById(R.id.choiceLabel0);
        choiceLabel1 = (TextView) rootView.findViewById(R.id.choiceLabel1);
        choiceLabel2 = (TextView) rootView.findViewById(R.id.choiceLabel2);
        choiceLabel3 = (TextView) rootView.findViewById(R.id.choiceLabel3);
        choiceLabels = new ArrayList<TextView>();
        choiceLabels.add(choiceLabel0);
        choiceLabels.add(choiceLabel1);
        choiceLabels.add(choiceLabel2);
        choiceLabels.add(choiceLabel3);

        choiceText0 = (TextView) rootView.findViewById(R.id.choiceTextView0);
        choiceText1 = (TextView) rootView.findViewById(R.id.choiceTextView1);
        choiceText2 = (TextView) rootView.findViewById(R.id.choiceTextView2);
        choiceText3 = (TextView) rootView.findViewById(R.id.choiceTextView3);
        choiceTexts = new ArrayList<TextView>();
        choiceTexts.add(choiceText0);
        choiceTexts.add(choiceText1);
        choiceTexts.add(choiceText2);
        choiceTexts.add(choiceText3);

        sentenceGroup0 = (ViewGroup) rootView.findViewById(R.id.sentenceChoiceGroup0);
        sentenceGroup1 = (ViewGroup) rootView.findViewById(R.id.sentenceChoiceGroup1);
        sentenceGroup2 = (ViewGroup) rootView.findViewById(R.id.sentenceChoiceGroup2);
        sentenceGroup3 = (ViewGroup) rootView.findViewById(R.id.sentenceChoiceGroup3);

        sentenceGroups = new ArrayList<ViewGroup>();
        sentenceGroups.add(sentenceGroup0);
        sentenceGroups.add(sentenceGroup1);
        sentenceGroups.add(sentenceGroup2);
        sentenceGroups.add(sentenceGroup3);

        // All four groups share one listener, which tells them apart by the tag index set in
        // loadQuestion.
        for (int i = 0; i < sentenceGroups.size(); i++) {
            ViewGroup sentenceGroup = sentenceGroups.get(i);
            sentenceGroup.setOnClickListener(choiceClickListener);
        }

        // A resource id of 0 means no override, so the layout's own background stays.
        if (getChallengeActivity().backgroundColorRes != 0) {
            mainColorGroup
                    .setBackgroundColor(getResources().getColor(
                            getChallengeActivity().backgroundColorRes));
        }
    }

    // 选择状态做限制,过程中已选择状态上色
    private View.OnClickListener choiceClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Groups never tagged by loadQuestion (more groups than choices) are ignored, as are
            // taps while the result page is shown.
            ViewGroup vg = (ViewGroup) v;
            if (vg.getTag() == null) {
                return;
            }
            int index = (Integer) vg.getTag();//对应的索引
            // Bounds check against the loaded choices guards the choiceWordIds lookup below.
            if (index < 0 || index >= choiceWordIds.length) {
                return;
            }

            // 禁止在结果页面修改选择
            if (KanjiChoiceFragment.this.state == 1) {
                return;
            }

            int wordId = choiceWordIds[index];
            String word = getChallengeActivity().getNoteBook().ReadWord(wordId);
            String explain = getChallengeActivity().getNoteBook().ReadDecryptExplain(
                    wordId);

            String repWord = AppUtils.getFirstPart(word);
            // When the tapped option carries the same explanation as the right word, the selection
            // is moved to the right answer's index, so two options with equal explanations count
            // as the right one.
            if (explain.equals(wordExplain)) {
                index = getMixRecite().GetRightIdxKC();
                wordId = choiceWordIds[index];
                word = getChallengeActivity().getNoteBook().ReadWord(wordId);
                explain = getChallengeActivity().getNoteBook().ReadDecryptExplain(
                        wordId);
                repWord = AppUtils.getFirstPart(word);
            }

            if (state == 1) {
                // 禁止在结果页面修改选择
                return;
            }

            // Tapping the picked option again clears all highlights, puts the reading back as
            // prompt and resets the host round; any other tap highlights the new option and
            // records it before checkPendingAnswer runs.
            if (wordId == pressedWordId) { // 再次选择同一个,直接清除选择
                clearChoiceHighlights();
                showSentence(wordReading);
                KanjiChoiceFragment.this.getChallengeActivity()
                        .resetRound();
            } else {
                highlightChoice(index);
                KanjiChoiceFragment.this.pressedText = repWord;
                KanjiChoiceFragment.this.pressedWordId = wordId;
                KanjiChoiceFragment.this.selectedIndex = index;

                checkPendingAnswer();

            }

            refreshState();
        }
    };

    /**
     * Runs only when the host's wrong flag is set. A correct pick is shown in green and submitted
     * 200 ms later; a wrong pick resets the host round instead.
     */
    private void checkPendingAnswer() {
        boolean bFullAnswer = getChallengeActivity().isWrongFlagSet();

        if (bFullAnswer) {
            int correctIdx = getMixRecite().GetRightIdxKC();
            int correctWordId = choiceWordIds[correctIdx];
            if (KanjiChoiceFragment.this.pressedWordId == correctWordId) {
                highlightCorrectChoice();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Checked again when the runnable fires, so a changed pick or an answer
                        // already submitted in the meantime cancels the auto-submit.
                        int correctIdx = getMixRecite().GetRightIdxKC();
                        int correctWordId = choiceWordIds[correctIdx];
                        if (KanjiChoiceFragment.this.state == 0
                                && KanjiChoiceFragment.this.pressedWordId == correctWordId) {
                            KanjiChoiceFragment.this.submitChoice();
                        }
                    }
                }, 200);
            } else {
                KanjiChoiceFragment.this.getChallengeActivity()
                        .resetRound();
            }
        }
    }

    /**
     * Returns whatever session the host holds; onCreateView treats null as nothing to show.
     */
    public MixRecite getMixRecite() {
        return getChallengeActivity().reciteSession;
    }

    /**
     * Fills the options for the next question from MixRecite and resets the page to the choosing
     * state. Does nothing when the session is empty, and closes the activity if PrepareQuestion
     * fails or yields no choices.
     */
    private void loadQuestion() {
        if (getMixRecite().DataSize() == 0) {
            return;
        }
        resultTagView.setVisibility(View.INVISIBLE);
        answerStatView.setVisibility(View.INVISIBLE);
        // Clears the previous pick before the options are refilled, so no highlight from the last
        // question carries over.
        clearChoiceHighlights();
        refreshState();

        NoteBook noteBook = getChallengeActivity().getNoteBook();
        if (!getMixRecite().PrepareQuestion()) {
            AppUtils.showLongToast("Init Choice Fail");
            getActivity().finish();
            return;
        }

        choiceWordIds = getMixRecite().GetKanjiChoicesKC();

        String word;
        int i = 0;
        // Fills at most four rows; with three choices rows 0 to 2 are filled and the loop stops
        // with i at 3.
        for (i = 0; i < sentenceGroups.size(); i++) {
            if (i >= choiceWordIds.length) {
                break;
            }

            TextView textView = choiceTexts.get(i);
            TextView labelView = choiceLabels.get(i);
            ViewGroup vg = (ViewGroup) sentenceGroups.get(i);
            labelView.setTextColor(getResources().getColor(
                    R.color.sentence_choice_text_color));
            textView.setTextColor(getResources().getColor(
                    R.color.sentence_choice_text_color));

            View line = choiceLines.get(i);

            word = noteBook.ReadWord(choiceWordIds[i]);
            String wordDisplay = AppUtils.getSecondPart(word);

            AppUtils.applyTextLocale(choiceTexts.get(i), Locale.JAPANESE);
            textView.setText(wordDisplay);
            // The tag is the index the click listener uses to look up choiceWordIds.
            vg.setTag(i);
            vg.setVisibility(View.VISIBLE);

            line.setVisibility(View.VISIBLE);
        }

        // Rows past the last choice are hidden, but their lines stay visible.
        for (int j = i; j < sentenceGroups.size(); j++) {
            ViewGroup vg = (ViewGroup) sentenceGroups.get(j);
            View line = choiceLines.get(j);
            vg.setVisibility(View.INVISIBLE);
            line.setVisibility(View.VISIBLE);
        }

        if (choiceWordIds == null || choiceWordIds.length == 0) {
            AppUtils.showLongToast("fail to load choice");
            getActivity().finish();
            return;
        }

        // The right answer's position comes from the session, and its word id becomes rightWordId
        // for later grading and coloring.
        int correctChoiceIdx = getMixRecite().GetRightIdxKC();
        int wordId = choiceWordIds[correctChoiceIdx];
        String read = noteBook.ReadWord(wordId);
        wordReading = AppUtils.getFirstPart(read);
        wordDisplay = AppUtils.getSecondPart(read);
        wordExplain = noteBook.ReadDecryptExplain(wordId);

        rightWordId = wordId;

        AppUtils.applyTextLocale(answerView, Locale.JAPANESE);

        // The prompt first shows only the reading; the written form appears in green once the
        // answer is shown.
        showSentence(wordReading);

        playWordAudio();

        answerState = 0;
        showChoosingState();
    }

    /**
     * Plays the entry at the session's right notebook index through the host; used on load, on
     * replay taps and after a correct answer.
     */
    private void playWordAudio() {
        NoteBook noteBook = getChallengeActivity().getNoteBook();
        String word = noteBook.ReadWord(getMixRecite().GetRightNoteBookIdxKC());
        getChallengeActivity().playNow(word);
    }

    // 正确时调用
    private void highlightCorrectChoice() {
        // Turns only the right option's label and text green and rewrites its text with the stored
        // display form; other rows keep their look.
        for (int i = 0; i < sentenceGroups.size(); i++) {
            if (i >= choiceWordIds.length) {
                break;
            }
            if (choiceWordIds[i] == rightWordId) {
                choiceLabels.get(i).setTextColor(
                        getResources().getColor(R.color.instant_right_green));
                choiceTexts.get(i).setTextColor(
                        getResources().getColor(R.color.instant_right_green));

                AppUtils.applyTextLocale(choiceTexts.get(i), Locale.JAPANESE);
                choiceTexts.get(i).setText(wordDisplay);
            }
        }
    }

    // 公布答案
    private void revealAnswers() {
        // Keeps only the right option visible with a pressed background. Lines are shown only
        // around that row: for correctIdx 2, list entries 1 and 2 (choiceLine2 and choiceLine3)
        // stay visible. If no row matches, correctIdx stays -1 and every line is hidden.
        int correctIdx = -1;
        for (int i = 0; i < sentenceGroups.size(); i++) {
            if (i >= choiceWordIds.length) {
                break;
            }
            if (choiceWordIds[i] == rightWordId) {
                choiceLabels.get(i).setTextColor(
                        getResources().getColor(R.color.instant_right_green));
                choiceTexts.get(i).setTextColor(
                        getResources().getColor(R.color.instant_right_green));
                AppUtils.applyTextLocale(choiceTexts.get(i), Locale.JAPANESE);
                choiceTexts.get(i).setText(wordDisplay);
                sentenceGroups.get(i).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
                correctIdx = i;
            } else {
                sentenceGroups.get(i).setVisibility(View.INVISIBLE);
            }
        }

        for (int i = 0; i < choiceLines.size(); i++) {
            View v = choiceLines.get(i);
            if (i == correctIdx || i == correctIdx - 1) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
        }

        if (correctIdx == 0) {
            choiceLine0.setVisibility(View.VISIBLE);
        } else {
            choiceLine0.setVisibility(View.INVISIBLE);
        }
    }

    // 公布答案，同时保留已选择的选项
    private void showAnswerWithSelection() {
        // Like revealAnswers, but also keeps the picked row visible. The right row is green, and
        // the picked row is drawn in the main color even when it is also the right one, since the
        // last check overrides the green. Lines are shown around selectedIndex rather than around
        // the right row.
        for (int i = 0; i < sentenceGroups.size(); i++) {
            if (i >= choiceWordIds.length) {
                break;
            }
            int wordId = choiceWordIds[i];
            if (wordId == rightWordId) {
                choiceLabels.get(i).setTextColor(
                        getResources().getColor(R.color.instant_right_green));
                choiceTexts.get(i).setTextColor(
                        getResources().getColor(R.color.instant_right_green));
                AppUtils.applyTextLocale(choiceTexts.get(i), Locale.JAPANESE);
                choiceTexts.get(i).setText(wordDisplay);
                if (i == selectedIndex) {
                    sentenceGroups.get(i).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
                } else {
                    AppUtils.setBackgroundRes(getActivity(), sentenceGroups.get(i),
                            R.drawable.while_line_button_selector);
                }
            } else if (i == selectedIndex) {
                String selectedDisplay = AppUtils.getSecondPart(
                        getChallengeActivity().getNoteBook().ReadWord(wordId));
                AppUtils.applyTextLocale(choiceTexts.get(i), Locale.JAPANESE);
                choiceTexts.get(i).setText(selectedDisplay);
                sentenceGroups.get(i).setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
            } else {
                sentenceGroups.get(i).setVisibility(View.INVISIBLE);
            }
            if (selectedIndex == i) {
                choiceLabels.get(i).setTextColor(getResources().getColor(R.color.zz_main_color));
                choiceTexts.get(i).setTextColor(getResources().getColor(R.color.zz_main_color));
            }
        }

        for (int i = 0; i < choiceLines.size(); i++) {
            View v = choiceLines.get(i);
            if (i == selectedIndex || i == selectedIndex - 1) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }
        }

        if (selectedIndex == 0) {
            choiceLine0.setVisibility(View.VISIBLE);
        } else {
            choiceLine0.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the view at once and then runs a 175 ms fade from opaque to clear; setFillAfter(false)
     * leaves no alpha change behind once the fade ends.
     */
    private void fadeOutView(View view) {
        view.setVisibility(View.INVISIBLE);
        AlphaAnimation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(175);
        anim.setFillAfter(false);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
        view.startAnimation(anim);
    }

    /**
     * Hides the plain answer text so only the furigana view shows the prompt; an empty string
     * blanks it.
     */
    private void showSentence(String sentence) {
        answerView.setVisibility(View.GONE);
        furiganaView.setFuriganaText(answerPaint, sentence, -1, -1);
    }

    // 选择时清除所有选择
    private void clearChoiceHighlights() {
        // Resets every selection field to its no-pick value before the rows are repainted in the
        // default colors.
        pressedWordId = -1;
        pressedText = "";
        selectedIndex = -1;
        String sentenceWord = "";
        showSentence(sentenceWord);

        int bgRes = R.drawable.while_line_button_selector;
        int textColor0 = getResources().getColor(R.color.sentence_choice_text_color);
        for (int i = 0; i < sentenceGroups.size(); i++) {
            ViewGroup vg = sentenceGroups.get(i);

            AppUtils.setBackgroundRes(getActivity(), vg, bgRes);
            choiceLabels.get(i).setTextColor(textColor0);
            choiceTexts.get(i).setTextColor(textColor0);
        }
    }

    // 选择时调用
    private void highlightChoice(int index) {
        // An index outside the four rows is ignored; otherwise every other row returns to default
        // and the chosen one gets the pressed background and main color.
        if (index < 0 || index >= sentenceGroups.size()) {
            return;
        }
        int bgRes = R.drawable.while_line_button_selector;
        int textColor0 = getResources().getColor(R.color.sentence_choice_text_color);
        int textColor1 = getResources().getColor(R.color.zz_main_color);
        for (int i = 0; i < sentenceGroups.size(); i++) {
            if (i == index) {
                continue;
            }
            ViewGroup vg = sentenceGroups.get(i);

            AppUtils.setBackgroundRes(getActivity(), vg, bgRes);
            choiceLabels.get(i).setTextColor(textColor0);
            choiceTexts.get(i).setTextColor(textColor0);

        }

        ViewGroup otherVg = sentenceGroups.get(index);
        otherVg.setBackgroundColor(getResources().getColor(R.color.line_button_pressed_color));
        choiceLabels.get(index).setTextColor(textColor1);
        choiceTexts.get(index).setTextColor(textColor1);
    }

    /**
     * 答题之后调用，切换到结果页面
     */
    private void finishQuestion() {
        // Switching state to 1 first makes the choice listener and the delayed auto-submit ignore
        // further picks.
        state = 1;
        choiceGroup.setVisibility(View.GONE);
        resetExplanation();
        showResult(answerState == 1 ? true : false);

        // Sound 1 on a right answer and sound 2 on a wrong one, skipped when voice effects are
        // off.
        if (!AppPreferences.isCloseVoiceEffect()) {
            if (answerState == 1) {
                ConfigHolder.getInstance().playSound(1);

                // 答对后延迟播放读音
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                            playListening();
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
     * Puts the page back in the choosing state and shows the options; loadQuestion calls it last,
     * after the new choices are in place.
     */
    private void showChoosingState() {
        errorLine0.setVisibility(View.GONE);
        errorLine1.setVisibility(View.GONE);
        errorLine2.setVisibility(View.GONE);

        state = 0;
        choiceGroup.setVisibility(View.VISIBLE);
        getChallengeActivity().updateChallengeIcon(0);
    }

    private void refreshState() {
    }

    // 只在结果页调用
    private void playListening() {
        // Unless sentence mode is on, this is plain word audio. In sentence mode it plays the
        // first line of a two-line basic explanation and falls back to the word when that line is
        // missing or empty.
        if (!AppPreferences.isRightPlaySentenceMode()) {
            playWordAudio();
            return;
        }

        NoteBook noteBook = getChallengeActivity().getNoteBook();
        String word = noteBook.ReadWord(getMixRecite().GetRightNoteBookIdxKC());

        String sentenceJp = "";
        String sentenceZh = "";
        String basicExplain = getChallengeActivity().dictionary.GetExplainBasic(word);
        if (basicExplain.length() > 0) {
            String[] explainParts = basicExplain.split("\n");
            if (explainParts.length == 2) {
                sentenceJp = explainParts[0].trim();
                sentenceZh = explainParts[1].trim();
            }
        }

        if (sentenceJp.length() > 0) {
            getChallengeActivity().playNow(sentenceJp);
        } else {
            getChallengeActivity().playNow(word);
        }
    }

    /**
     * Screen width in pixels minus 136 dp: with 1080 px and a density factor of 3 this gives 1080
     * - 408 = 672.
     */
    private int getContentWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getChallengeActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels - AppUtils.dpToPx(getChallengeActivity(), 136f);

    }

    /**
     * Casts the host activity, so the fragment must live in ActivityComplexChallenge; before
     * attach or after detach getActivity returns null.
     */
    public ActivityComplexChallenge getChallengeActivity() {
        return (ActivityComplexChallenge) getActivity();
    }

    // 答错红心减一
    private void consumeHeart() {
        // No heart is taken in reverse mode, and the count never drops below zero; the bean
        // animation runs only when a heart is actually taken.
        if (getChallengeActivity().isReverseMode()) {
            return;
        }

        // 减掉一血
        if (getChallengeActivity().hearts > 0) {
            getChallengeActivity().hearts--;

            getChallengeActivity().animateBeanMove();
        }
    }

    @Override
    public void onClick(View v) {
        // The listen button and the main colored area both replay the word.
        switch (v.getId()) {
            case R.id.listenButton:
            case R.id.mainColorGroup:
                playWordAudio();
                break;
            case R.id.exit_button:
                showExitDialog();
                break;
            case R.id.ll_packman_container: {
                // 购买红心
                getChallengeActivity().buyHeart();
                break;
            }
            default:
                break;
        }
    }

    public void showExitDialog() {

        // Negative button ends the challenge after the abort analytics; positive just closes the
        // dialog.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

        builder.content("结束闯关");
        builder.negativeText("结束");
        builder.positiveText("继续");
        builder.callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
                AnalyticsReporterHolder.getInstance().trackLessonDistribute(
                        "z2_challenge_abort_lesson_distribute",
                        getChallengeActivity().lessonIndex);

                // Tracks abort events that differ by whether hearts are used up, with the current
                // question type.
                if (getChallengeActivity().hearts == 0) {
                    AnalyticsReporterHolder.getInstance().trackNamedEvent("z2_challenge_abort_no_heart");

                    AnalyticsReporterHolder.getInstance().trackLessonDistribute(
                            "z2_challenge_abort_no_heart_qtype",
                            getMixRecite().CurrentQuestionType());
                } else {
                    AnalyticsReporterHolder
                            .getInstance()
                            .trackLessonDistribute("z2_challenge_abort_has_heart_qtype",
                                    getMixRecite().CurrentQuestionType());
                }

                AnalyticsReporterHolder.getInstance().trackNamedEvent("z1_challenge_abort");
                AnalyticsReporterHolder.getInstance().recordEndTime();
                AnalyticsReporterHolder.getInstance().trackLearnTime("z1_challenge_abort_time_cost",
                        AnalyticsReporterHolder.getInstance().getElapsedSeconds());

                AnalyticsReporterHolder.getInstance().trackLessonDistribute("z1_challenge_abort_heart_number",
                        getChallengeActivity().hearts);

                // Share of the session still in DataSize, as a whole percent: 3 left of 10 gives
                // 0.3 and then 30. If totalQuestions were 0, float division gives Infinity (or NaN
                // for 0/0), which the cast turns into Integer.MAX_VALUE (or 0).
                float pass_percent = getMixRecite().DataSize() * 1.0f
                        / getChallengeActivity().totalQuestions;
                int pass_percent_int = (int) (pass_percent * 100);

                AnalyticsReporterHolder.getInstance().trackAbortPercentage(
                        "z1_challenge_abort_passed_percentage",
                        pass_percent_int);

                // Runs only after every analytics call above, so the abort data is recorded before
                // the host saves and exits.
                exitChallenge();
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

    private void exitChallenge() {
        // Notebook changes are saved before exitAndSave.
        getChallengeActivity().saveNotebookChanges();
        getChallengeActivity().exitAndSave();
    }

    protected void resetMixState() {
        getChallengeActivity().hideExplainArea();
    }

    /**
     * Clears word and selection fields to their empty values and refreshes the host hint; onCreate
     * calls it before any views exist.
     */
    private void resetSession() {
        wordReading = "";
        wordDisplay = "";
        wordExplain = "";
        pressedWordId = -1;
        pressedText = "";
        selectedIndex = -1;
        getChallengeActivity().refreshHintState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resetSession();

    }

    /**
     * Arguments bundle is empty; all question data comes from the host activity at view creation.
     */
    public static KanjiChoiceFragment newInstance() {
        KanjiChoiceFragment fragment = new KanjiChoiceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Grades the pick by comparing pressedWordId with the session's GetRightNoteBookIdxKC value.
     * answerState is set before showResultTag and finishQuestion because both read it to choose
     * text, result page and sound. A wrong answer also takes a heart first and records the right
     * word with the question type.
     */
    private void submitChoice() {
        int correctNoteIndex = getMixRecite().GetRightNoteBookIdxKC();
        boolean isAnswerCorrect = pressedWordId == correctNoteIndex;

        if (isAnswerCorrect) {
            getChallengeActivity().lastAnswerWrong = false;
            answerState = 1;
            getChallengeActivity().onAnswerRight();
            String pressedWord = AppUtils.getSecondPart(getChallengeActivity()
                    .getNoteBook().ReadWord(pressedWordId));
            String pressedExplain = getChallengeActivity().getNoteBook()
                    .ReadDecryptExplain(pressedWordId);

            showResultTag(answerState);
            finishQuestion();
            EventBus.getDefault().post(new AppEvents.AnswerResultEvent(true));
        } else {
            getChallengeActivity().lastAnswerWrong = true;
            consumeHeart();
            answerState = 2;
            showResultTag(answerState);
            finishQuestion();
            NoteBook noteBook = getChallengeActivity().getNoteBook();
            String correctWord = noteBook.ReadWord(correctNoteIndex);
            getChallengeActivity().recordAnswer(correctWord,
                    getMixRecite().CurrentQuestionType());

            EventBus.getDefault().post(new AppEvents.AnswerResultEvent(false));
        }
    }

    /**
     * Binding and loading happen only when the host already has a session; otherwise the bare
     * layout is returned, the fields stay null, and this fragment is not set as keyboard handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_choose_kanji_choice,
                container, false);
        if (getMixRecite() == null) {
            return rootView;
        }
        bindViews(rootView);
        loadQuestion();
        getChallengeActivity().noOpHook();
        // Registers this fragment to get the host's keyboard input, which reaches onInput,
        // onDelete and onEnter.
        getChallengeActivity().keyboardHandler = this;
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops the pending auto-submit so it cannot touch views after destruction.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * EventBus delivers NextQuestionEvent here by the onEvent method name, only while registered
     * between onStart and onStop.
     */
    public void onEvent(AppEvents.NextQuestionEvent event) {
        confirmSelection();
    }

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

    @Override
    public void onDelete() {
        // Re-clicks the picked group, which normally takes the listener's same-word branch and
        // clears the pick; with nothing picked (-1) no case matches.
        switch (selectedIndex) {
            case 0: {
                sentenceGroup0.callOnClick();
                break;
            }
            case 1: {
                sentenceGroup1.callOnClick();
                break;
            }
            case 2: {
                sentenceGroup2.callOnClick();
                break;
            }
            case 3: {
                sentenceGroup3.callOnClick();
                break;
            }
        }
    }

    @Override
    public void onInput(String inputText) {
        // Keys 1 to 4 and letters a to d in either case pick option 0 to 3; a single space
        // confirms like Enter; any other text is ignored.
        if (inputText.equals("1") || inputText.equals("a") || inputText.equals("A")) {
            sentenceGroup0.callOnClick();
        } else if (inputText.equals("2") || inputText.equals("b") || inputText.equals("B")) {
            sentenceGroup1.callOnClick();
        } else if (inputText.equals("3") || inputText.equals("c") || inputText.equals("C")) {
            sentenceGroup2.callOnClick();
        } else if (inputText.equals("4") || inputText.equals("d") || inputText.equals("D")) {
            sentenceGroup3.callOnClick();
        } else if (inputText.equals(" ")) {
            confirmSelection();
        }
    }

    @Override
    public void onEnter() {
        confirmSelection();
    }
}
