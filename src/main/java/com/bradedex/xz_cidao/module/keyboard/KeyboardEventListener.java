package com.bradedex.xz_cidao.module.keyboard;

/** The touches a KeyboardButton reports to its keyboard. */
public interface KeyboardEventListener {
    void onSpecialKeyTap(String key, String buttonName);

    void onLetterInput(String text);

    void onKeyPressStart(String text, int x, int y);

    void onBackKey(String buttonName);
}
