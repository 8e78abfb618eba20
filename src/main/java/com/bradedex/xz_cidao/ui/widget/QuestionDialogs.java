/*
 * Wraps the sync manager's quiz-question server calls for the question screens and returns their
 * results through callbacks. Each fetch starts a new thread, fills the result lists there and
 * posts the callback to a main-looper handler, so callers may update views inside it.
 * hasTeacherUpdate runs on the caller's thread and compares against a per-question time kept in
 * app preferences.
 */
package com.bradedex.xz_cidao.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.module.AnswerQuestionItem;
import com.bradedex.xz_cidao.tool.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import analytics.SyncManagerHolder;

/**
 * The teacher Q&A calls of the question screens: each runs its server call off the main thread,
 * retries once when the session had expired (code 2), and reports on the main thread.
 */
public class QuestionDialogs {
    /**
     * Called on the main thread with the success flag and the fetched value.
     */
    public interface FetchCallback<T> {
        void onFetched(boolean success, T result);
    }

    public interface PairFetchCallback<T> {
        void onFetched(boolean success, T first, T second);
    }

    public static void showBannedDialog(Activity activity) {
        DialogUtils.showMessage("提示", "你的提问功能已被关闭", false, activity);
    }

    /**
     * The result is null when the server no longer holds the question.
     */
    public static void fetchQuestion(Context context, final int questionId, final FetchCallback<AnswerQuestionItem> callback) {
        // Built on the main looper so the callback lands on the UI thread whatever thread called
        // fetchQuestion.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<AnswerQuestionItem> items = new ArrayList<AnswerQuestionItem>();
                boolean success = SyncManagerHolder.getInstance().fetchQuizQuestion(questionId, items);
                // Only a failure with error code 2 is retried, and only once; other failures go
                // straight to the callback.
                if (!success && NetworkUtils.getLastErrorCode() == 2) {
                    success = SyncManagerHolder.getInstance().fetchQuizQuestion(questionId, items);
                }
                // Copied into a final local because success is reassigned and the posted runnable
                // can only capture final values.
                final boolean result = success;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first fetched item is passed on; an empty list gives null even
                        // when the call succeeded.
                        callback.onFetched(result, items.isEmpty() ? null : items.get(0));
                    }
                });
            }
        }).start();
    }

    /**
     * Reports the open questions first and the closed ones second.
     */
    public static void fetchQuestions(final PairFetchCallback<List<AnswerQuestionItem>> callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<AnswerQuestionItem> unclosed = new ArrayList<AnswerQuestionItem>();
                final List<AnswerQuestionItem> closed = new ArrayList<AnswerQuestionItem>();
                boolean success = SyncManagerHolder.getInstance().fetchMyQuizQuestions(unclosed, closed);
                if (!success && NetworkUtils.getLastErrorCode() == 2) {
                    success = SyncManagerHolder.getInstance().fetchMyQuizQuestions(unclosed, closed);
                }
                final boolean result = success;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Both lists are passed even on failure, holding whatever was added to
                        // them.
                        callback.onFetched(result, unclosed, closed);
                    }
                });
            }
        }).start();
    }

    /**
     * True when the question was updated after the time last seen for it.
     */
    public static boolean hasTeacherUpdate(AnswerQuestionItem item) {
        String updateTime = item.getLastReplyTime();
        String checkTime = AppPreferences.getLastCheckTeacherUpdateTime(item.getQuestionId());
        // The times are compared as strings, so this relies on their text order following time
        // order; an empty reply time never counts as an update.
        return !TextUtils.isEmpty(updateTime) && updateTime.compareTo(checkTime) > 0;
    }
}
