package com.bradedex.xz_cidao.module.keyboard;

/** What KeyBoardView and JpHandwritingKeyboardView report: a key's tag and the text typed so far. */
public interface KeyboardViewListener {
    void onButtonClick(String buttonName, String text);

    void onInputChanged(String buttonName, String text);

    void onInputCleared(String buttonName, String text);
}
