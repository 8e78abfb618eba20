/*
 * Runs one user sync in the background and reports its outcome as EventBus events. startSync marks
 * the controller as running, registers a new SyncTask as the sync manager's progress delegate and
 * executes it. The task runs step 3 (login, bookname, start sync), which falls through into step
 * 4. After result 8 or 9 the task fetches the class plan, and after 9 it runs step 5 to continue
 * the sync. Progress from the task and from the sync manager reaches the listener on the UI
 * thread; onPostExecute clears running and passes the final code to handleResult.
 */
package com.bradedex.xz_cidao.tool;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.bradedex.voltmemomobile.PackCore.SyncManager;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.UserSyncManager;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

public class SyncController {
    /**
     * onSyncPrepare is called from onPreExecute and onProgress from onProgressUpdate, both on the
     * UI thread, with percent from 0 to 100.
     */
    public interface SyncListener{
        void onSyncPrepare();

        void onProgress(int percent, String text);

        void onSyncEnd();
    }

    private SyncTask syncTask;
    /**
     * Set in startSync and cleared in onPostExecute.
     */
    protected boolean running  = false;

    /**
     * Turns the task's result code into a SyncResultEvent: failures 4, 6, 7 and 10 carry the last
     * network error code and message, and successes 8 and 11 carry code 0 with "direct" or "sync".
     */
    private void handleResult(int step) {
        switch(step){
            case 4:
            {
                String message = NetworkUtils.getLastErrorMessage();
                int errorCode = NetworkUtils.getLastErrorCode();

                // error code 18 is reported as a login failure
                if (errorCode == 18) {
                    // Both branches post the same event; only the logged key differs.
                    AppUtils.logDebug("s_login_fail");
                    EventBus.getDefault().post(new AppEvents.SyncResultEvent(errorCode, message));
                } else {
                    AppUtils.logDebug("s_error_code_msg");
                    EventBus.getDefault().post(new AppEvents.SyncResultEvent(errorCode, message));
                }
            }
                break;
            case 6:
            case 7:
            {
                String message = NetworkUtils.getLastErrorMessage();
                int errorCode = NetworkUtils.getLastErrorCode();
                AppUtils.logDebug("s_error_code_msg");
                EventBus.getDefault().post(new AppEvents.SyncResultEvent(errorCode, message));
            }
                break;
            case 8:
                AppUtils.logDebug("s_sync_succ");
                EventBus.getDefault().post(new AppEvents.SyncResultEvent(0, "direct"));
                break;
            case 9:
                // Posts nothing; SyncTask never returns 9 because it replaces it with the step-5
                // result.
                break;
            case 10:
            {
                AppUtils.logDebug("s_error_code_msg");
                String message = NetworkUtils.getLastErrorMessage();
                int errorCode = NetworkUtils.getLastErrorCode();
                EventBus.getDefault().post(new AppEvents.SyncResultEvent(errorCode, message));
            }
                break;
            case 11:
            {
                AppUtils.logDebug("s_sync_succ");
                EventBus.getDefault().post(new AppEvents.SyncResultEvent(0, "sync"));
            }
            break;
            // Any other code, including 12, posts no event.
            default:
                String.format("Error, incorrect answer %d", step);
                break;
        }
    }

    /**
     * Runs one sync step and returns its result code:
     * 4 login failed, 6 no bookname, 7 sync failed, 8 synced, 9 cloud inconsistent,
     * 10 continued sync failed, 11 continued sync done, 12 unknown step.
     */
    public int runSyncStep(int step, UserSyncManager syncManager) {
        switch(step){
            case 3:
                // A failed login returns 4 before any bookname or sync call is made.
                if (!syncManager.Login(syncManager.getNotebookName(), syncManager.getNotebookPath(), AppPreferences.getOfflineUserPassword(), AppPreferences.getIdentifyMkey(), "il")) {
                    String.format("Fail to Login! %s", syncManager.ErrorMsg());
                    return 4;
                }

                String bookname = syncManager.SyncBookname();
                if (bookname == null) {
                    String.format("Fail to get bookname! %s", syncManager.ErrorMsg());
                    return 6;
                }
                // after logging in, the sync starts as in step 4
            case 4:
                // Maps StartSync's reply: 0 gives 7; 1 gives 8 after the bookname is recorded; any
                // other reply gives 8 if the cloud is consistent, else 9. Example: reply 2 with
                // IsCloudConsist false gives 9, which SyncTask follows with step 5.
                int answer;
                int response = syncManager.StartSync();
                if (response == 0){
                    answer = 7;
                }else if (response == 1) {
                    syncManager.UpdateRecentBookname();
                    answer = 8;
                }else if (syncManager.IsCloudConsist()) {
                    syncManager.UpdateRecentBookname();
                    answer = 8;
                }else {
                    answer = 9;
                }
                return answer;
            case 5:
                syncManager.ConvertWaitCode();
                // Runs after ConvertWaitCode; a reply of 0 gives 10 and any other reply gives 11.
                int sync_code = syncManager.ContinueSync();
                return sync_code == 0 ? 10 : 11;
            default:
                return 12;
        }
    }

    public void checkRunning(){
        isRunning();
    }

    /**
     * True only for 9, the code after which SyncTask continues with step 5.
     */
    public boolean isSyncDone(int step){
        return step == 9;
    }

    public boolean isRunning() {
        return running;
    }

    public void startSync(boolean autosync, SyncListener listener){
        SyncManager syncManager = SyncManagerHolder.getInstance();
        // Set before the task starts, so isRunning is true as soon as this returns; each call
        // makes a new SyncTask because an AsyncTask runs only once.
        running = true;
        syncTask = new SyncTask();
        syncTask.setListener(listener);
        syncTask.setAutoSync(autosync);
        syncManager.setProgressReport(syncTask);
        syncTask.execute();
    }

    /**
     * The login reply names the class plan (server_config class_plan_data). It is downloaded and
     * parsed after each login, so the class service lists its classes and study plans.
     */
    private void loadClassPlan(ClassQuestManager syncManager) {
        // Saves the file in the cache directory under the URL's file name; an empty URL skips the
        // download, and a failed download skips parsing.
        String url = syncManager.getClassPlanUrl();
        String path = AppUtils.getCacheDir() + DialogUtils.getFileName(url);
        if (!TextUtils.isEmpty(url) && FileDownloader.download(url, path)) {
            syncManager.parseClassData(path);
        }
    }

    public class SyncTask extends AsyncTask<Void, String, Integer> implements SyncManager.ProgressReportDelegate {
        protected SyncListener listener = null;
        protected boolean autoSync = false;

        @Override
        protected Integer doInBackground(Void... params) {
            ClassQuestManager syncManager = SyncManagerHolder.getInstance();
            // Progress travels as a decimal string because this task publishes Strings;
            // onProgressUpdate parses it back.
            String message = String.format("%d", 0);
            publishProgress(message, "同步启动");
            int answer = runSyncStep(3, syncManager);
            // After a failed step the listener reads the last network error, which a download
            // would overwrite, so the class plan is fetched only once the login went through.
            if (answer == 8 || answer == 9) {
                loadClassPlan(syncManager);
            }
            // When step 3 ends with 9, the task result becomes step 5's 10 or 11; any other step-3
            // result is returned unchanged.
            boolean bDirectSyncFinished = isSyncDone(answer);
            if (bDirectSyncFinished) {
                if (!syncManager.CanAutoSync()) {
                    answer = runSyncStep(5, syncManager);
                    message = String.format("%d", 100);
                    publishProgress(message, "同步结束");
                    return answer;
                }
                answer = runSyncStep(5, syncManager);
                message = String.format("%d", 100);
                publishProgress(message, "同步结束");
                return answer;
            }
            // 100 is published on every path, so the listener sees progress finish even when the
            // sync fails.
            message = String.format("%d", 100);
            publishProgress(message, "同步结束");
            return answer;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Cleared before handleResult posts, so a subscriber that checks isRunning sees false.
            running = false;
            handleResult(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            int progress = Integer.parseInt(values[0]);
            String text = values[1];
            if (TextUtils.isEmpty(text)) {
                // An empty notice is shown with a default label.
                text = "正在通信";
            }
            if (listener != null) {
                listener.onProgress(progress, text);
            }
        }

        public void setAutoSync(boolean autoSync) {
            this.autoSync = autoSync;
        }

        public void setListener(SyncListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onSyncPrepare();
            }
        }

        @Override
        public void reportProgress(int progress, String notice) {
            String.format("%d %s", progress, notice);

            String message = String.format("%d", progress);
            // publishProgress hands the manager's report to onProgressUpdate on the UI thread.
            publishProgress(message, notice);
        }
    }
}
