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
    private static int lastResponseCode = 0;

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

    static synchronized void setLastResponseCode(int code) {
        lastResponseCode = code;
    }

    /** The HTTP status of the last download (404 when the file is not on the server). */
    public static synchronized int getLastResponseCode() {
        return lastResponseCode;
    }

    public static void logError(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void logCode(int code) {
        Log.e(TAG, "code " + code);
    }
}
