/*
 * Runs one of several reward or status requests on a background thread and reports the outcome on
 * the UI thread through EventBus. The first execute argument selects the request type, which is
 * stored in taskType. The range fields must be set before execute, because doInBackground and
 * onPostExecute both read them. doInBackground leaves its outcome in resultCode and networkError.
 * onPostExecute either forwards the server count or computes a local count, adds it with
 * addCurrentPoint or addPoint, and posts an ErrorEvent or a ResultEvent.
 */
package com.bradedex.xz_cidao.tool;

import android.os.AsyncTask;

import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;

import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents.ErrorEvent;
import events.AppEvents.ResultEvent;

public class LoadStatusTask extends AsyncTask<Integer, String, Boolean> {

    /**
     * Holds count[0] from the selected request, or the level for type 9. It is posted only when
     * the request returned true.
     */
    public int resultCode = 0;
    /**
     * Set only when no network is available before any request is made. It sends onPostExecute
     * into the local fallback for the types that have one.
     */
    protected boolean networkError = false;
    public int taskType;
    /**
     * Range arguments for types 2 and 4. They are also reused by the local fallback, so they must
     * not change between execute and completion.
     */
    public int wordStart, wordEnd;
    /**
     * Range arguments for types 1 and 4, used the same way as the word range.
     */
    public int unitStart, unitEnd;
    /**
     * Set from the second execute argument for types 7 and 8. The fallback then passes it to
     * getStarCount.
     */
    public int extraId;

    @Override
    protected Boolean doInBackground(Integer... params) {
        boolean returnValue;
        // execute must pass at least one Integer; an empty call throws here before any other check
        // runs.
        taskType = params[0];
        // Without a user id (a guest), no lookup runs. onPostExecute then builds the count from
        // local data and ignores this result.
        if (SyncManagerHolder.getInstance().hasNoUserId()) {
            return true;
        }

        // Checked before any request, so an offline device never reaches the switch and resultCode
        // stays 0.
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            networkError = true;
            return false;
        }

        // A one-element array is passed into each call, and its first element is read back as
        // resultCode.
        final int[] count;
        switch (taskType) {
            case 0:
                count = new int[1];
                returnValue = SyncManagerHolder.getInstance().fetchDailyCheck(count);
                // When the call fails and the last error code is 2, it is repeated exactly once;
                // each case below repeats this pattern.
                if (!returnValue && (NetworkUtils.getLastErrorCode() == 2)) {
                    returnValue = SyncManagerHolder.getInstance().fetchDailyCheck(count);
                }
                // Copied whether or not the call succeeded; onPostExecute uses it only when the
                // result is true.
                resultCode = count[0];
                break;
            case 1:
                count = new int[1];
                returnValue = SyncManagerHolder.getInstance().fetchStarReward(unitStart, unitEnd, count);
                if (!returnValue && (NetworkUtils.getLastErrorCode() == 2)) {
                    returnValue = SyncManagerHolder.getInstance().fetchStarReward(unitStart, unitEnd, count);
                }
                resultCode = count[0];
                break;
            case 2:
                count = new int[1];
                returnValue = SyncManagerHolder.getInstance().fetchMetalReward(wordStart, wordEnd, count);
                if (!returnValue && (NetworkUtils.getLastErrorCode() == 2)) {
                    returnValue = SyncManagerHolder.getInstance().fetchMetalReward(wordStart, wordEnd, count);
                }
                resultCode = count[0];
                break;
            case 3:
                count = new int[1];
                returnValue = SyncManagerHolder.getInstance().fetchDailyKeepPromise(count);
                if (!returnValue && (NetworkUtils.getLastErrorCode() == 2)) {
                    returnValue = SyncManagerHolder.getInstance().fetchDailyKeepPromise(count);
                }
                resultCode = count[0];
                break;
            case 4:
                count = new int[1];
                returnValue = SyncManagerHolder.getInstance().fetchStarAndMetalReward(unitStart, unitEnd, wordStart, wordEnd, count);
                if (!returnValue && (NetworkUtils.getLastErrorCode() == 2)) {
                    returnValue = SyncManagerHolder.getInstance().fetchStarAndMetalReward(unitStart, unitEnd, wordStart, wordEnd, count);
                }
                resultCode = count[0];
                break;
            case 5:
                count = new int[1];
                returnValue = SyncManagerHolder.getInstance().fetchShareReward(count);
                if (!returnValue && (NetworkUtils.getLastErrorCode() == 2)) {
                    returnValue = SyncManagerHolder.getInstance().fetchShareReward(count);
                }
                resultCode = count[0];
                break;
            case 6:
                count = new int[1];
                returnValue = SyncManagerHolder.getInstance().fetchReviewReward(count);
                if (!returnValue && (NetworkUtils.getLastErrorCode() == 2)) {
                    returnValue = SyncManagerHolder.getInstance().fetchReviewReward(count);
                }
                resultCode = count[0];
                break;
            // Types 7 and 8 share one request and one fallback.
            case 7:
            case 8:
                count = new int[1];
                // Without exactly two arguments this returns false before extraId is set, so a
                // later fallback would use whatever extraId already held.
                if (params.length != 2) return false;
                extraId = params[1];
                returnValue = SyncManagerHolder.getInstance().claimMissionReward(extraId, count);
                if (!returnValue && (NetworkUtils.getLastErrorCode() == 2)) {
                    returnValue = SyncManagerHolder.getInstance().claimMissionReward(extraId, count);
                }
                resultCode = count[0];
                break;
            case 9:
                // Type 9 uses a fixed key and no count array; resultCode becomes the level
                // reported after the call.
                returnValue = SyncManagerHolder.getInstance().requestRewardAdvance("challenge_simulation");
                if (!returnValue && (NetworkUtils.getLastErrorCode() == 2)) {
                    returnValue = SyncManagerHolder.getInstance().requestRewardAdvance("challenge_simulation");
                }
                resultCode = SyncManagerHolder.getInstance().getLevel();
                break;
            // Unknown types fail, and onPostExecute posts nothing for them unless the user is
            // a guest.
            default:
                returnValue = false;
                break;
        }

        return returnValue;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        int count;
        // The guest path always posts an ErrorEvent with an empty message and a locally
        // computed count, whatever the result. Types 3 and 5 to 8 get 0.
        if (SyncManagerHolder.getInstance().hasNoUserId()) {
            switch (taskType) {
                case 0:
                    count = SyncManagerHolder.getInstance().getRewardByLevel(0);
                    break;
                case 1:
                    count = SyncManagerHolder.getInstance().calcPointDelta(unitStart, unitEnd);
                    break;
                case 2:
                    count = SyncManagerHolder.getInstance().calcPointDeltaAlt(wordStart, wordEnd);
                    break;
                case 4:
                    count = SyncManagerHolder.getInstance().calcPointDelta(unitStart, unitEnd) + SyncManagerHolder.getInstance().calcPointDeltaAlt(wordStart, wordEnd);
                    break;
                case 9:
                    // The guest count for type 9 is the same fixed 2 that the networked fallback
                    // uses.
                    count = 2;
                    break;
                default:
                    count = 0;
            }
            // The local count is added before the event is posted, so subscribers see the updated
            // points.
            SyncManagerHolder.getInstance().addCurrentPoint(count);
            ErrorEvent e = new ErrorEvent(count, "", taskType);
            EventBus.getDefault().post(e);
            return;
        }

        // Read here on the UI thread, after the request has finished, and sent with every success
        // event.
        final String message = NetworkUtils.getLastErrorMessage();
        // A one-element flag passed into addPoint and forwarded as the third ResultEvent argument.
        final boolean[] checkTimes = new boolean[]{false};
        switch (taskType) {
            case 0:
                // On success, the server count and the last error message are posted as an
                // ErrorEvent with the task type.
                if (result) {
                    ErrorEvent e = new ErrorEvent(resultCode, message, taskType);
                    EventBus.getDefault().post(e);
                } else if (networkError || (NetworkUtils.getLastErrorCode() == 23)) {
                    count = SyncManagerHolder.getInstance().getRewardByLevel(0);
                    SyncManagerHolder.getInstance().addPoint(count, checkTimes);
                    ResultEvent e = new ResultEvent(count, taskType, checkTimes[0]);
                    EventBus.getDefault().post(e);
                }
                break;
            case 1:
                if (result) {
                    ErrorEvent e = new ErrorEvent(resultCode, message, taskType);
                    EventBus.getDefault().post(e);
                } else if (networkError || (NetworkUtils.getLastErrorCode() == 23)) {
                    count = SyncManagerHolder.getInstance().calcPointDelta(unitStart, unitEnd);
                    SyncManagerHolder.getInstance().addPoint(count, checkTimes);
                    ResultEvent e = new ResultEvent(count, taskType, checkTimes[0]);
                    EventBus.getDefault().post(e);
                }
                break;
            case 2:
                if (result) {
                    ErrorEvent e = new ErrorEvent(resultCode, message, taskType);
                    EventBus.getDefault().post(e);
                } else if (networkError || (NetworkUtils.getLastErrorCode() == 23)) {
                    count = SyncManagerHolder.getInstance().calcPointDeltaAlt(wordStart, wordEnd);
                    SyncManagerHolder.getInstance().addPoint(count, checkTimes);
                    ResultEvent e = new ResultEvent(count, taskType, checkTimes[0]);
                    EventBus.getDefault().post(e);
                }
                break;
            // Type 3 has no fallback, so a failed type 3 request posts no event.
            case 3:
                if (result) {
                    ErrorEvent e = new ErrorEvent(resultCode, message, taskType);
                    EventBus.getDefault().post(e);
                }
                break;
            case 4:
                if (result) {
                    ErrorEvent e = new ErrorEvent(resultCode, message, taskType);
                    EventBus.getDefault().post(e);
                } else if (networkError || (NetworkUtils.getLastErrorCode() == 23)) {
                    // Type 4 adds both partial counts, the same sum the guest path uses.
                    count = SyncManagerHolder.getInstance().calcPointDelta(unitStart, unitEnd) + SyncManagerHolder.getInstance().calcPointDeltaAlt(wordStart, wordEnd);
                    SyncManagerHolder.getInstance().addPoint(count, checkTimes);
                    ResultEvent e = new ResultEvent(count, taskType, checkTimes[0]);
                    EventBus.getDefault().post(e);
                }
                break;
            // Like type 3, type 5 posts only on success.
            case 5:
                if (result) {
                    ErrorEvent e = new ErrorEvent(resultCode, message, taskType);
                    EventBus.getDefault().post(e);
                }
                break;
            case 6:
                if (result) {
                    ErrorEvent e = new ErrorEvent(resultCode, message, taskType);
                    EventBus.getDefault().post(e);
                } else if (networkError || (NetworkUtils.getLastErrorCode() == 23)) {
                    // Type 6 asks getRewardByLevel for 6, while type 0 asks for 0.
                    count = SyncManagerHolder.getInstance().getRewardByLevel(6);
                    SyncManagerHolder.getInstance().addPoint(count, checkTimes);
                    ResultEvent e = new ResultEvent(count, taskType, checkTimes[0]);
                    EventBus.getDefault().post(e);
                }
                break;
            case 7:
            case 8:
                if (result) {
                    ErrorEvent e = new ErrorEvent(resultCode, message, taskType);
                    EventBus.getDefault().post(e);
                } else if (networkError || (NetworkUtils.getLastErrorCode() == 23)) {
                    // The fallback count for types 7 and 8 depends on the mission id taken from
                    // the second argument.
                    count = SyncManagerHolder.getInstance().getStarCount(extraId);
                    SyncManagerHolder.getInstance().addPoint(count, checkTimes);
                    ResultEvent e = new ResultEvent(count, taskType, checkTimes[0]);
                    EventBus.getDefault().post(e);
                }
                break;
            case 9:
                if (result) {
                    ErrorEvent e = new ErrorEvent(resultCode, message, taskType);
                    EventBus.getDefault().post(e);
                } else if (networkError || (NetworkUtils.getLastErrorCode() == 23)) {
                    count = 2;
                    SyncManagerHolder.getInstance().addPoint(count, checkTimes);
                    ResultEvent e = new ResultEvent(count, taskType, checkTimes[0]);
                    EventBus.getDefault().post(e);
                }
                break;
        }
    }

}
