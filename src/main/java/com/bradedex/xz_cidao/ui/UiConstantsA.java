/*
 * Declares an empty final class with no fields or methods.
 */
package com.bradedex.xz_cidao.ui;

public final class UiConstantsA {
}
