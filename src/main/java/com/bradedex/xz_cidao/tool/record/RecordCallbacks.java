/*
 * Static attach and detach hooks for a record callback; both ignore their argument and do nothing.
 */
package com.bradedex.xz_cidao.tool.record;

public final class RecordCallbacks {

    public static void attachCallback(RecordPresenter.RecordCallback callback) {
        // no-op
    }

    public static void detachCallback(RecordPresenter.RecordCallback callback) {
        // no-op
    }
}
