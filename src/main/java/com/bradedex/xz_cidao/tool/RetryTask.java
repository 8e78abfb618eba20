/*
 * Runs a caller-supplied attempt on a background thread up to a set number of times, then reports
 * the outcome on the main thread. RetryListener supplies the attempt and receives onStart before
 * the run and onFinished after it, and the task waits until at least delayMillis has passed since
 * it began.
 */
package com.bradedex.xz_cidao.tool;

import android.os.AsyncTask;

import com.bradedex.voltmemomobile.tool.NetworkUtils;

public class RetryTask extends AsyncTask<Void, Void, Boolean> {
    private int retryCount = 1;
    private long delayMillis = 0;
    private RetryListener callback;

    public RetryTask(RetryListener callback) {
        this.callback = callback;
        retryCount = 1;
        delayMillis = 0;
    }

    public RetryTask(int retryCount, RetryListener callback) {
        this.callback = callback;
        // A count of zero or less still makes one attempt.
        this.retryCount = Math.max(1, retryCount);
        this.delayMillis = 0;
    }

    public RetryTask(int retryCount, long delayMillis, RetryListener callback) {
        this.callback = callback;
        this.retryCount = Math.max(1, retryCount);
        // A negative delay is treated as no minimum.
        this.delayMillis = Math.max(0, delayMillis);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        long start = System.currentTimeMillis();
        boolean success = false;
        int remainingCount = retryCount;

        // Stop retrying on success or when the resource does not exist.
        while(remainingCount > 0) {
            success = callback.runAttempt();
            if(success || (NetworkUtils.getLastErrorCode() == 404)) break;
            remainingCount--;
        }

        // Make the task last at least delayMillis.
        long elapsed = System.currentTimeMillis() - start;
        // For example, with delayMillis at 1500 and attempts taking 400 ms, the thread sleeps
        // another 1100 ms; an interrupt cuts the wait short but leaves the result unchanged.
        if(elapsed < delayMillis) {
            long delay = delayMillis - elapsed;
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the main thread with the result of the last attempt.
        this.callback.onFinished(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        this.callback.onStart();
    }

    public interface RetryListener {
        public boolean runAttempt();
        public void onStart();
        public void onFinished(boolean success);
    }
}
