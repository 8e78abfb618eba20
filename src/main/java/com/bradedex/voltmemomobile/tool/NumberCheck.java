/*
 * Reports whether the given integer is exactly nine.
 */
package com.bradedex.voltmemomobile.tool;

public class NumberCheck {
    public static boolean isNine(int checknum) {
        return 9==checknum;
    }
}
