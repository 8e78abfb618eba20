/*
 * Builds a vertical layout of a text line, a handwriting pad and a row of two keys, and keeps the
 * written answer in inputText. Each pad result goes through onKanaWritten. Every change of
 * inputText goes through setInputText, which updates the text line and tells the pad which kana of
 * rightAnswer to expect next. Listener calls always carry the text after the change.
 */
package com.bradedex.xz_cidao.module.JpKeyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradedex.xz_cidao.module.handwriting.HandWritingView;
import com.bradedex.xz_cidao.module.handwriting.HandwritingDictionary;
import com.bradedex.xz_cidao.module.keyboard.KeyboardViewListener;

/**
 * The handwriting keyboard of the spelling challenges: the answer is written kana by kana on a
 * HandWritingView, each recognised kana is appended and reported as "refresh_textview". In help
 * mode the pad shows the kana to write next.
 */
public class JpHandwritingKeyboardView extends LinearLayout {
    private final TextView inputTextView;
    private final HandWritingView handWritingView;
    private KeyboardViewListener listener;
    private String rightAnswer = "";
    private String inputText = "";
    private boolean helpMode = false;

    public JpHandwritingKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inputTextView = new TextView(context);
        addView(inputTextView);
        handWritingView = new HandWritingView(context, null);
        handWritingView.setKeyBoardView(true);
        handWritingView.setHandwritingKeyboardListener(new HandWritingView.KeyboardListener() {
            @Override
            public void onResult(String result) {
                onKanaWritten(result);
            }
        });
        addView(handWritingView, new LayoutParams(LayoutParams.MATCH_PARENT, context.getResources().getDisplayMetrics().widthPixels / 2));
        LinearLayout keys = new LinearLayout(context);
        addView(keys);
        addKey(keys, "删除", "back");
        addKey(keys, "切换", "change_mode");
    }

    private void addKey(LinearLayout keys, String label, final String tag) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back removes the last kana before the listener runs, so onButtonClick gets the
                // shortened text; other tags are only reported.
                if (tag.equals("back") && !inputText.isEmpty()) {
                    setInputText(inputText.substring(0, inputText.length() - 1));
                }
                if (listener != null) listener.onButtonClick(tag, inputText);
            }
        });
        keys.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    private void onKanaWritten(String kana) {
        // The pad is wiped after every result, so the next kana starts on a blank canvas.
        handWritingView.clearCanvas();
        // The "-" and "write_all_kana" results add nothing but still trigger the refresh report.
        if (!kana.equals("-") && !kana.equals("write_all_kana")) {
            setInputText(inputText + kana);
        }
        if (listener != null) listener.onInputChanged("refresh_textview", inputText);
    }

    private void setInputText(String text) {
        inputText = text;
        inputTextView.setText(text);
        prepareNextKana();
    }

    /** Tells the pad which kana of the answer comes next, for the recogniser and the help image. */
    private void prepareNextKana() {
        // The next kana sits at index inputText.length(): for answer "ねこ" and input "ね" the pad
        // gets "こ". Once the input is as long as the answer, or the kana has no dictionary entry,
        // the pad keeps its previous kana.
        if (inputText.length() < rightAnswer.length()) {
            HandwritingDictionary.HandwritingCharInfo info = HandwritingDictionary.getInstance()
                    .lookup(rightAnswer.substring(inputText.length(), inputText.length() + 1));
            if (info != null) {
                handWritingView.setCurrentKana(info);
            }
        }
        // Help mode is applied on every call, even when no new kana was set.
        handWritingView.setAnimationAnswerMode(helpMode);
    }

    public void setKeyboardViewListener(KeyboardViewListener listener) {
        this.listener = listener;
    }

    public void setHandwritingKeyboardRightAnswer(String answer) {
        rightAnswer = answer;
        // A new answer turns help off and empties the input, but leaves the canvas as it is.
        helpMode = false;
        setInputText("");
    }

    public void setKeyboardHandwritingHelpMode(boolean help) {
        helpMode = help;
        prepareNextKana();
    }

    public boolean getKeyboardHandwritingHelpMode() {
        return helpMode;
    }

    /** True once the written kana spell the whole answer. */
    public boolean isWritingComplete() {
        // An empty answer never counts as complete.
        return !rightAnswer.isEmpty() && inputText.equals(rightAnswer);
    }

    public void clearInput() {
        // Unlike a new answer, this also wipes the canvas.
        handWritingView.clearCanvas();
        setInputText("");
    }
}
