/*
 * Empty final class with no fields or methods, so it holds no state.
 */
package com.bradedex.xz_cidao.ui;

public final class UiPlaceholderOne {}
