/*
 * Declares an empty final class with one no-op static method.
 */
package com.bradedex.xz_cidao.ui;

public final class EmptyHelper {

    public static void placeholder() {

    }

}
