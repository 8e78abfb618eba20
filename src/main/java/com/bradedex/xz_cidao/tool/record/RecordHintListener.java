/*
 * Hint operations that a recording presenter drives to show, update and hide recording state,
 * volume level and countdown text.
 */
package com.bradedex.xz_cidao.tool.record;

public interface RecordHintListener {
    void showTimeoutHint();
    void showRecordingHint();
    void showCancelSendHint();
    void setVolumeLevel(int level);
    void showSlideCancelHint();
    void hideHint();
    void showSlideCancelTextHint(String hint);
    void updateTimerHint(String hint);
}
