/*
 * Wraps JpKeyboardView and acts as its InputCallback, so key events come back here as commits,
 * backspaces and modifiers that edit the StringBuilder inputText. Every edit is reported through
 * onInputTextChanged. Confirm and the aux key report onInputSubmit, and the candidate key reports
 * onSwitchKeyboard. answerText decides both the script that showKeyboard picks and the hint text
 * that getSpelling hands to the keyboard.
 */
package com.bradedex.xz_cidao.module.JpKeyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * The nine-key kana keyboard of the spelling challenges: JpKeyboardView plus the kana typed on it.
 * 确定 and 提交 submit the text, 候选 asks to switch keyboards; the hint walks the answer key by key.
 */
public class JpIOKeyboardView extends FrameLayout implements JpKeyboardView.InputCallback {

    public interface JpIOKeyboardListener {
        void onInputTextChanged(boolean showFinishKey, String inputText);

        void onInputSubmit(boolean showFinishKey, String inputText);

        void onSwitchKeyboard(String imeOptions);
    }

    private final JpKeyboardView keyboardView;
    private JpIOKeyboardListener listener;
    private final StringBuilder inputText = new StringBuilder();
    private String answerText = "";

    public JpIOKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        keyboardView = new JpKeyboardView(context, null);
        keyboardView.setListener(this);
        addView(keyboardView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setJpIOKeyboardViewListener(JpIOKeyboardListener listener) {
        this.listener = listener;
    }

    public void setKeyboardInteractive(boolean interactive) {
        keyboardView.setInputEnabled(interactive);
    }

    /** Each spelling question hands its answer here; the keys are laid out for it. */
    public void setAnswerText(String answer) {
        answerText = answer;
        showKeyboard();
    }

    /** Lays out the keys for the view's width, in the script of the answer's first kana. */
    public void showKeyboard() {
        // Before layout getWidth() is 0, so the screen width is used instead. The keys take four
        // fifths of the width in height, so 1080 px wide gives 864 px.
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        keyboardView.createKeyboards(width, width * 4 / 5);
        // Only the answer's first character decides the script, and an empty answer gets hiragana.
        boolean katakana = !answerText.isEmpty()
                && KanaTool.of(answerText.charAt(0)).withContext(getContext()).getKanaType() == KanaTool.KanaScript.KATAKANA;
        keyboardView.setKeyboardType(katakana ? JpKeyboardView.KeyboardType.KATAKANA : JpKeyboardView.KeyboardType.HIRAGANA);
    }

    public void clearInput() {
        // Clears the text without notifying the listener.
        inputText.setLength(0);
        keyboardView.clearExtendedMode();
    }

    /** Highlights, key by key, how to type the rest of the answer. */
    public void revealHint() {
        // The hint cycle needs a built keyboard, so one is laid out first if none exists.
        if (keyboardView.getKeyboard() == null) {
            showKeyboard();
        }
        keyboardView.startCandidateCycle();
    }

    public void refreshDisplay() {
        keyboardView.invalidate();
    }

    @Override
    public boolean onBackspace(boolean isLongPress) {
        // Returns false when there is nothing to delete. A long press empties the text, and a
        // short one drops the last kana.
        if (inputText.length() == 0) {
            return false;
        }
        if (isLongPress) {
            inputText.setLength(0);
        } else {
            inputText.deleteCharAt(inputText.length() - 1);
        }
        notifyChanged();
        return true;
    }

    @Override
    public void onModifier(JpKeyboardView.ModifierType type) {
        if (inputText.length() == 0) {
            return;
        }
        // An explicit modifier tries only its own sound type; any other type cycles through
        // CODE_OFFSETS.
        int[] soundTypes;
        switch (type) {
            case VOICED_SOUND:
                soundTypes = new int[]{KanaTool.SoundTypeFlags.VOICED_SOUND};
                break;
            case SEMI_VOICED_SOUND:
                soundTypes = new int[]{KanaTool.SoundTypeFlags.SEMI_VOICED_SOUND};
                break;
            case PROMOTED_SOUND:
                soundTypes = new int[]{KanaTool.SoundTypeFlags.PROMOTED_SOUND};
                break;
            case VOICELESS_SOUND:
                soundTypes = new int[]{KanaTool.SoundTypeFlags.VOICELESS_SOUND};
                break;
            default:
                soundTypes = JpKeyboardView.CODE_OFFSETS;
                break;
        }
        int last = inputText.length() - 1;
        char current = inputText.charAt(last);
        KanaTool.KanaCharacter kana = KanaTool.of(current).withContext(getContext());
        // AUTO takes the next form after the current one, in the keyboard's order of sound types.
        int start = 0;
        // If the kana's sound type is not in the list, start stays 0 and the cycle begins at the
        // first entry.
        if (soundTypes.length > 1) {
            for (int i = 0; i < soundTypes.length; i++) {
                if (soundTypes[i] == kana.getSoundType()) {
                    start = i + 1;
                }
            }
        }
        // Tries each type once, wrapping around: with three types and the current one at index 1,
        // the order is 2, 0, 1. The first form that exists and differs from the kana replaces it.
        // If none does, the text is unchanged and nothing is reported.
        for (int i = 0; i < soundTypes.length; i++) {
            Character next = kana.getSoundCharacter(soundTypes[(start + i) % soundTypes.length]);
            if (next != null && next != current) {
                inputText.setCharAt(last, next);
                notifyChanged();
                return;
            }
        }
    }

    @Override
    public void onCommitCandidate() {
        // Asks the owner to switch keyboards with empty imeOptions and leaves the text as it is.
        if (listener != null) listener.onSwitchKeyboard("");
    }

    @Override
    public void onCommitAux() {
        onConfirm();
    }

    @Override
    public void onConfirm() {
        // Submits the text as typed, with showFinishKey always false; the aux key takes the same
        // path.
        if (listener != null) listener.onInputSubmit(false, inputText.toString());
    }

    @Override
    public String getSpelling() {
        // The keyboard's hint covers what is left of the answer. Answer "さくら" with input "さ" gives
        // "くら", while input "す", which is not a prefix, gives the whole "さくら".
        return answerText.startsWith(inputText.toString()) ? answerText.substring(inputText.length()) : answerText;
    }

    @Override
    public void onCandidatesDone(boolean playFeedback) {
        keyboardView.invalidate();
    }

    @Override
    public void onCharacterCommit(Character kanaCharacter, Character baseCharacter, ArrayList<Character> candidates) {
        // Only the committed kana is appended.
        inputText.append(kanaCharacter);
        notifyChanged();
    }

    private void notifyChanged() {
        if (listener != null) listener.onInputTextChanged(false, inputText.toString());
    }
}
