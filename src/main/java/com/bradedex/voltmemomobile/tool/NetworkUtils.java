package com.bradedex.voltmemomobile.tool;

import android.util.Log;

/**
 * The last network or server error: the sync and download code sets it, and the screens read the
 * code (2 asks for a retry after a new login) and the text to show.
 */
public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    private static String lastErrorMessage = "";
    private static int lastErrorCode = 0;
    private static int lastSubErrorCode = 0;

    public static synchronized void setError(String message, int code) {
        lastErrorMessage = message == null ? "" : message;
        lastErrorCode = code;
    }

    public static synchronized int getLastErrorCode() {
        return lastErrorCode;
    }

    public static synchronized String getLastErrorMessage() {
        return lastErrorMessage;
    }

    /** The notebook engine's code behind the last sync error 30 (see logCode). */
    public static synchronized int getLastSubErrorCode() {
        return lastSubErrorCode;
    }

    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static synchronized void logCode(int code) {
        lastSubErrorCode = code;
        Log.e(TAG, "code " + code);
    }
}
