package com.bradedex.xz_cidao.module.keyboard;

/** The challenge question in front, as ActivityComplexChallenge hands it the hardware and soft keys. */
public interface KeyboardInputListener {
    void onInput(String key);

    void onEnter();

    void onDelete();
}
