/*
 * Declares an empty, final holder class that has no members.
 */
package com.bradedex.xz_cidao.module.AiDialog;

public final class AiDialogConstants {}
