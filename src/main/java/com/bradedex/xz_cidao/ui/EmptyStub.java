/*
 * An empty final class that holds no state and no behaviour.
 */
package com.bradedex.xz_cidao.ui;

public final class EmptyStub {

}
