/*
 * Carries the arguments of one recognition attempt and, when run, queries the fragment with a
 * RecognitionCallback that reads these fields back to retry or to update messages.
 */
package com.bradedex.xz_cidao.module.AiDialog;

class RecognizeTask implements Runnable {
    final AiDialogFragment fragment;
    final String targetSentence;
    final String answerText;
    final String audioFile;
    final String refText;
    final int retryCount;
    final String tag;
    final String extra;

    RecognizeTask(AiDialogFragment fragment, String targetSentence, String answerText, String audioFile, String refText, int retryCount, String tag, String extra) {
        this.fragment = fragment;
        this.targetSentence = targetSentence;
        this.answerText = answerText;
        this.audioFile = audioFile;
        this.refText = refText;
        this.retryCount = retryCount;
        this.tag = tag;
        this.extra = extra;
    }

    /**
     * run only starts the query; the outcome is handled in RecognitionCallback.onResult.
     */
    @Override
    public void run() {
        fragment.queryAsrResult(targetSentence, answerText, audioFile, refText, new RecognitionCallback(this));
    }
}
