/*
 * Declares an empty public class with no fields or methods.
 */
package com.bradedex.xz_cidao.tool;

public class UnusedHolder {
}
