/*
 * Writes one debug log line for each JPush tag, tag-check or alias result, through a single shared
 * instance. The three public handlers differ only in the operation word they pass to the shared
 * formatter, and none of them reads the context.
 */
package com.bradedex.xz_cidao.ui.widget.jpush;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.api.JPushMessage;

/**
 * Logs the results of the JPush tag and alias operations that MyJPushMessageReceiver passes on.
 */
public class PushResultHandler {

    private static final String TAG = "PushResultHandler";
    private static final PushResultHandler INSTANCE = new PushResultHandler();

    public static PushResultHandler getInstance() {
        return INSTANCE;
    }

    public void handleTagOperatorResult(Context context, JPushMessage message) {
        log("tag", message);
    }

    public void handleCheckTagOperatorResult(Context context, JPushMessage message) {
        log("check tag", message);
    }

    public void handleAliasOperatorResult(Context context, JPushMessage message) {
        log("alias", message);
    }

    /**
     * Example: a tag result with sequence 5 and error code 0 logs "tag operation 5 ended with code
     * 0" under the class's tag.
     */
    private void log(String operation, JPushMessage message) {
        Log.d(TAG, operation + " operation " + message.getSequence() + " ended with code " + message.getErrorCode());
    }
}
