/*
 * Handles the result of one speech-recognition query started by a RecognizeTask and decides what
 * the fragment does next with the user's spoken line.
 */
package com.bradedex.xz_cidao.module.AiDialog;

import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.Map;

class RecognitionCallback implements AiDialogFragment.ResultCallback {
    final RecognizeTask task;

    RecognitionCallback(RecognizeTask recognizeTask) {
        this.task = recognizeTask;
    }

    @Override
    public void onResult(Map<String, Object> object) {
        // An empty result map means there is nothing to use, so the else branch removes the
        // pending message.
        if (!object.isEmpty()) {
            String action = (String) object.get("action");
            String asrText = (String) object.get("asr_text");
            String asrText2 = (String) object.get("asr_text2");
            String resp = (String) object.get("break_data");
            // A retry action polls again with the same task data and retryCount plus one. A task
            // already at 3 stops and drops the pending message, so a chain that starts at 0 gets
            // at most three retries.
            if (action != null && action.equals("retry")) {
                AppUtils.logDebug("重新识别");
                if (task.retryCount < 3) {
                    task.fragment.pollAsrResult(task.targetSentence, task.answerText, task.audioFile,
                            task.refText, task.tag, task.extra, task.retryCount + 1);
                } else {
                    AppUtils.logDebug("无法识别");
                    task.fragment.removePendingMessage();
                }
            } else if (!AppUtils.isBlank(asrText) && task.fragment.isMostlyKana(asrText)) {
                if (task.fragment.isCorrecting) {
                    task.fragment.showSendCorrection(asrText, resp);
                } else {
                    task.fragment.replaceLastUserMessage(asrText, "", resp, task.tag, "");
                }
            } else if (!AppUtils.isBlank(asrText2)) {
                AiDialogFragment fragment = task.fragment;
                String transContext = task.refText;
                fragment.requestSpeechOrTranslate("translate", asrText2, transContext, "ja", false,
                        new TranslateCallback(this, asrText2));
            } else {
                AppUtils.logDebug("识别失败");
                AppUtils.showLongToast("您所说的语言无法被识别。");
                task.fragment.removePendingMessage();
            }
        } else {
            task.fragment.removePendingMessage();
        }
    }

}
