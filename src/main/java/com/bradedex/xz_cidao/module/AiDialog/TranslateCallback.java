/*
 * Completes a recognition whose transcript needed translation. On a non-empty result it replaces
 * the last user message with the translated text and keeps asrText2 alongside it; otherwise it
 * removes the pending message.
 */
package com.bradedex.xz_cidao.module.AiDialog;

import com.bradedex.xz_cidao.tool.AppUtils;

import java.util.Map;

class TranslateCallback implements AiDialogFragment.ResultCallback {
    final RecognitionCallback recognitionCallback;
    final String asrText2;

    TranslateCallback(RecognitionCallback recognitionCallback, String asrText2) {
        this.recognitionCallback = recognitionCallback;
        this.asrText2 = asrText2;
    }

    @Override
    public void onResult(Map<String, Object> object) {
        if (!object.isEmpty()) {
            String aiResp = (String) object.get("ai_resp");
            String breakData = (String) object.get("break_data");
            // The task is reached through the RecognitionCallback, so the tag comes from the
            // RecognizeTask that started the chain.
            RecognizeTask recognizeTask = recognitionCallback.task;
            recognizeTask.fragment.replaceLastUserMessage(aiResp, asrText2, breakData, recognizeTask.tag, "");
        } else {
            AppUtils.logDebug("翻译失败");
            recognitionCallback.task.fragment.removePendingMessage();
        }

    }
}
