package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.ExamAnswerManager;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.adapter.AnswerListHolder;
import com.bradedex.xz_cidao.ui.adapter.MainListAdapter;
import com.bradedex.xz_cidao.ui.adapter.QuestionAnswer;
import analytics.SyncManagerHolder;
import events.AppEvents;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the scene-list tasks. Each one runs a server call off the UI thread and then updates the
 * list, opens a screen or shows an error dialog.
 */
public class FragmentSceneListNew extends Fragment implements View.OnClickListener {
    public static final int SCENE_TYPE = 2;

    public static ProgressDialog progressDialog = null;

    private ClassQuestManager questManager = null;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MainListAdapter adapter;

    private boolean autoRefresh = true;

    private int currentIndex = 0;
    private int currentIndex2 = 0;

    /**
     * Base for quest server calls. The dialog is built in the constructor with getActivity(), so a
     * task must be created while the fragment is attached. Subclasses that override onPostExecute
     * must call super, or the dialog stays up.
     */
    public class ServerCommTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;

        public ServerCommTask() {
            super();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("服务器通信中");
            // Not cancelable, so the user cannot act on the list while a request is running.
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            AppUtils.dismissDialogSafely(progressDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    }

    public class CoinSpeedUpTask extends ServerCommTask {

        private int position;
        private boolean success = false;

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Callers pass the list position first and the speed-up type second. Position is kept
            // in a field so onPostExecute can use it on the UI thread.
            position = params[0];
            int speedupType = params[1];
            boolean result = false;
            // One-element out parameter. The return value tells whether the request went through.
            // bResult[0] tells whether the speed-up was applied, so a true return can still end in
            // the "not enough coins" dialog.
            boolean[] bResult = new boolean[1];

            result = questManager.moveQuestToNextDay(questManager.getQuests().get(position), speedupType, bResult);

            // Retry once on a network error
            if (result == false && NetworkUtils.getLastErrorCode() == 2) {
                result = questManager.moveQuestToNextDay(questManager.getQuests().get(position), speedupType, bResult);
            }

            // Read after the optional retry, so it reflects the last attempt.
            success = bResult[0];

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                if (success) {
                    insertAdapterItem(position);
                } else {
                    DialogUtils.showMessage("加速失败，可能是金币不足" , "", false, getActivity());
                }
            } else {
                String netError = NetworkUtils.getLastErrorMessage();
                String msg = AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), netError);
                DialogUtils.showMessage("通信错误，请稍候重试", msg, false , getActivity());
            }
        }
    }

    public class FreeSpeedUpTask extends ServerCommTask {

        private int position;
        private boolean success = false;

        @Override
        protected Boolean doInBackground(Integer... params) {
            position = params[0];

            boolean result = false;
            boolean[] bResult = new boolean[1];

            // Same two-level result as CoinSpeedUpTask, retried once on error code 2.
            result = questManager.moveQuestToNextDayFree(questManager.getQuests().get(position), bResult);

            if (result == false && NetworkUtils.getLastErrorCode() == 2) {
                result = questManager.moveQuestToNextDayFree(questManager.getQuests().get(position), bResult);
            }

            success = bResult[0];

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                if (success) {
                    // The free speed-up count is raised only after the server confirms the move,
                    // not when the request is sent.
                    AppPreferences.incrementFreeSpeedUpCount(questManager.getQuests().get(position).getCurrentQuestId());
                    insertAdapterItem(position);
                } else {
                    DialogUtils.showMessage("加速失败，可能是免金加速次数已经使用完毕。" , "", false, getActivity());
                }
            } else {
                String netError = NetworkUtils.getLastErrorMessage();
                String msg = AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), netError);
                DialogUtils.showMessage("通信错误，请稍候重试", msg, false , getActivity());
            }
        }
    }

    public class SpeedUpAnswerTask extends ServerCommTask {

        private int position;

        @Override
        protected Boolean doInBackground(Integer... params) {
            position = params[0];
            boolean result = false;
            QuestManager quest = questManager.getQuests().get(position);

            // Quests with an empty daily list sync by step, the others sync their daily list. Each
            // path retries once on error code 2.
            if (quest.getDailyListSize() == 0) {
                result = questManager.readPresetClassStep(quest.getCurrentQuestId(), quest.getCurrentStep(), quest);

                if (result == false && NetworkUtils.getLastErrorCode() == 2) {
                    result = questManager.readPresetClassStep(quest.getCurrentQuestId(), quest.getCurrentStep(), quest);
                }
            } else {
                result = questManager.readClassInfoAndStep(quest.getCurrentQuestId(), quest.getCurrentStep(), quest);

                if (result == false && NetworkUtils.getLastErrorCode() == 2) {
                    result = questManager.readClassInfoAndStep(quest.getCurrentQuestId(), quest.getCurrentStep(), quest);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                insertAdapterItem(position);
            } else {
                String netError = NetworkUtils.getLastErrorMessage();
                String msg = AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), netError);
                DialogUtils.showMessage("通信错误，请稍候重试", msg, false , getActivity());
            }
        }
    }

    public class TaskStatusSyncTask extends ServerCommTask {
        private JSONObject resultJson;
        private int position;

        @Override
        protected Boolean doInBackground(Integer... params) {
            position = params[0];

            boolean result = true;
            QuestManager quest = questManager.getQuests().get(this.position);
            List<JSONObject> resultList = new ArrayList<JSONObject>();

            // The first failure is retried once only for error code 2. Any other code, or a second
            // failure, makes the task fail.
            if (questManager.finishTodayQuest(quest, resultList) == false) {
                if (NetworkUtils.getLastErrorCode() == 2) {
                    if (questManager.finishTodayQuest(quest, resultList) == false) {
                        result = false;
                    }
                } else {
                    result = false;
                }
            }

            // The list can stay empty even on success. resultJson is then null when it is posted
            // below.
            if (resultList.size() > 0) {
                resultJson = resultList.get(0);
            }

            // The daily-list sync runs only after finishing succeeded. Its own outcome does not
            // change the task result.
            if (result) {
                if (QuestManager.isDailyQuest(quest.getCurrentQuestId())) {
                    if (questManager.readClassInfoAndStep(quest.getCurrentQuestId(), quest.getCurrentStep(), quest) == false) {
                        if (NetworkUtils.getLastErrorCode() == 2) {
                            questManager.readClassInfoAndStep(quest.getCurrentQuestId(), quest.getCurrentStep(), quest);
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                insertAdapterItem(position);

                postJsonEvent(resultJson);
            } else {
                String netError = NetworkUtils.getLastErrorMessage();
                int errorCode = NetworkUtils.getLastErrorCode();
                // Error code 110 gets its own dialog instead of the generic network message.
                if (errorCode == 110) {
                    DialogUtils.showMessage("任务状态错误", "重新启动最最日语，同步完成后。即可解决此问题", false , getActivity());
                } else {
                    String msg = AppUtils.formatErrorMessage(errorCode, netError);
                    DialogUtils.showMessage("通信错误，请稍候重试", msg, false , getActivity());
                }
            }
        }
    }

    /**
     * Callers set type, position and datPath before execute(). The execute parameters are not
     * read. datPath is the remote path of a .dat file.
     */
    public class DownloadDataTask extends AsyncTask<String, String, Boolean> {

        public int type;
        public int position;
        public String datPath;

        private ProgressDialog progressDialog = null;

        public DownloadDataTask() {
            super();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String path = AppUtils.getFilePath(datPath);
            Boolean result = FileDownloader.download(datPath, path);

            if (result) {
                String vfoPath = path + ".vfo";
                // Side files are fetched from the remote name with ".dat" replaced. They are
                // stored under the local path plus a suffix. For example, remote "x.dat" gives
                // remote "x.vfo", saved as the local .dat path followed by ".vfo".
                boolean vfoResult = FileDownloader.download(datPath.replace(".dat", ".vfo"), vfoPath);

                String vdxPath = path + ".vdx";
                boolean vdxResult = FileDownloader.download(datPath.replace(".dat", ".vdx"), vdxPath);

                String vdictPath = path + ".vdict";
                boolean vdictResult = FileDownloader.download(datPath.replace(".dat", ".vdict"), vdictPath);

                // Remove partial side files; the .dat file is removed in onPostExecute
                if (!vfoResult || !vdxResult || !vdictResult) {
                    AppUtils.deleteFileIfExists(new File(vfoPath));
                    AppUtils.deleteFileIfExists(new File(vdxPath));
                    AppUtils.deleteFileIfExists(new File(vdictPath));
                    return false;
                }
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean aVoid) {
            // The dialog is dismissed before branching, so it closes on both outcomes.
            AppUtils.dismissDialogSafely(progressDialog);

            String path = AppUtils.getFilePath(datPath);
            if (aVoid) {
                startChallenge(type, position, path);
            } else {

                // Covers both a failed .dat download and a failed side file. After a failed side
                // file, the .dat already on disk is removed here.
                AppUtils.deleteFileIfExists(new File(path));
                String netError = NetworkUtils.getLastErrorMessage();
                String msg = AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), netError);
                DialogUtils.showMessage("通信错误，请稍候重试", msg, false , getActivity());
            }
        }
    }

    /**
     * Loads a question page's saved user answers and opens ActivityQuestionPage. resultCode 0
     * opens the page, -1 shows the upgrade dialog, and any other value shows the parse-error
     * dialog.
     */
    public class LoadUserAnswerTask extends AsyncTask<String, String, Boolean> {

        private ProgressDialog progressDialog = null;

        public int resultCode = 0;
        private AnswerListHolder answerList;
        private int questIdx;
        private int questId = -1;
        private int dayCount = -1;
        public int scenePairId;
        private int stepItemIdx = -1;

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;

            return result;
        }

        public LoadUserAnswerTask() {
            super();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("获取数据中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPostExecute(Boolean aVoid) {
            super.onPostExecute(aVoid);
            AppUtils.dismissDialogSafely(progressDialog);

            if (aVoid) {
                if (resultCode == 0) {
                    try {
                        String content = AppPreferences.getQuestionPage(scenePairId);
                        // Saved content is JSON with a "user_answer_array" array. Nothing saved
                        // means the page opens with no restored answers.
                        if (!TextUtils.isEmpty(content)) {
                            JSONObject timeObj = new JSONObject(content);
                            JSONArray list = timeObj.getJSONArray("user_answer_array");
                            int i = 0;
                            for (i = 0; i < list.length(); i ++){
                                JSONObject answerObj = list.getJSONObject(i);
                                QuestionAnswer answer = new QuestionAnswer(answerObj);
                                answerList.answers.add(answer);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Set before startActivity so the new activity finds the list as current.
                    AnswerListHolder.setCurrent(answerList);
                    Intent intent = new Intent(getActivity(), ActivityQuestionPage.class);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", scenePairId);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIdx);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", questId);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", dayCount);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepItemIdx);
                    startActivity(intent);
                } else if (resultCode == -1) {
                    DialogUtils.showMessage("当前版本不支持" , "请升级到最新版本最最日语", false, getActivity());
                } else {
                    DialogUtils.showMessage("答题数据解析错误" , "", false, getActivity());
                }
            } else {
                String netError = NetworkUtils.getLastErrorMessage();
                DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), netError), false, getActivity());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is shown only while ActivityMainU1 is the current activity.
            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityMainU1) {
                progressDialog.show();
            }
        }
    }

    /**
     * Fetches a question page and loads it into ExamAnswerManager. Callers set scenePairId, mode,
     * unitName and source before execute().
     */
    public class QuestLoadTask extends AsyncTask<String, String, Boolean> {

        public int scenePairId;

        private ProgressDialog progressDialog = null;

        public int resultCode = 0;
        private int questId;
        private int questIdx = -1;
        private ExamAnswerManager questionStore;
        public String mode;
        public String unitName;
        public String source;

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;

            String[] scenePairAnswer = new String[1];
            // Starts as an empty string, so load() gets "" rather than null if the call leaves it
            // unset.
            scenePairAnswer[0] = "";
            ArrayList<String> questIdArray = new ArrayList<String>();
            ArrayList<String> questTextArray = new ArrayList<String>();

            Boolean success = SyncManagerHolder.getInstance().getQuestionPage(scenePairId, scenePairAnswer, questIdArray, questTextArray);

            if (success == false) {
                if (NetworkUtils.getLastErrorCode() == 2) {
                    success = SyncManagerHolder.getInstance().getQuestionPage(scenePairId, scenePairAnswer, questIdArray, questTextArray);
                }
            }

            if (success) {
                // Stored answers are reset only when source is null, empty or "read_answer". Any
                // other source, such as "lesson", keeps them.
                boolean reset = true;
                if(!TextUtils.isEmpty(source) && !source.equals("read_answer")) {
                    reset = false;
                }
                questionStore = ExamAnswerManager.getInstance();
                // resultCode from load() drives onPostExecute: 0 continues, -1 means unsupported
                // version, and any other value means a parse error.
                resultCode = questionStore.load(scenePairId, scenePairAnswer[0], questTextArray, questIdArray, AppPreferences.toHostUrl("http://download.example/quest/class-quest/question-data/"), reset);
                result = true;
            }

            return result;
        }

        public QuestLoadTask() {
            super();

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("获取数据中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPostExecute(Boolean aVoid) {
            super.onPostExecute(aVoid);
            AppUtils.dismissDialogSafely(progressDialog);

            if (aVoid) {
                if (resultCode == 0) {
                    ExamAnswerManager testStatus = questionStore;
                    // Exam mode has three cases. A submitted exam opens directly. An exam in the
                    // isAnswerStatOne state has its saved answer cleared and is marked submitted,
                    // then opens. Otherwise missing page files are downloaded first, or the notice
                    // dialog is shown if none are missing.
                    if ("exam".equals(mode)) {
                        if (testStatus.isSubmitted()) {
                            de.greenrobot.event.c_2.e().n(new AppEvents.LessonProgressEvent(questId, questIdx));
                            startSceneIntent(scenePairId, mode, questId, questIdx, unitName, source);
                        } else if (testStatus.isAnswerStatOne()) {
                            de.greenrobot.event.c_2.e().n(new AppEvents.LessonProgressEvent(questId, questIdx));
                            AppPreferences.setQuestionPageUserAnswer("", scenePairId);
                            testStatus.setStatus("submitted");
                            startSceneIntent(scenePairId, mode, questId, questIdx, unitName, source);
                        } else {
                            List<String> paths = AppUtils.filterMissingFiles(testStatus.getAllPageTexts());
                            if (paths.size() > 0) {
                                DownloadResourcesTask task = new DownloadResourcesTask();
                                // DownloadResourcesTask carries the launch arguments in its
                                // generic fields: taskId is scenePairId, courseName is mode,
                                // extraKey is unitName, extraValue is source, extraIntA is questId
                                // and extraIntB is questIdx.
                                task.filePaths = paths;
                                task.taskId = scenePairId;
                                task.courseName = mode;
                                task.extraKey = unitName;
                                task.extraValue = source;
                                task.extraIntA = questId;
                                task.extraIntB = questIdx;
                                task.execute();
                            } else {
                                showExamNoticeDialog(scenePairId, mode, questId, questIdx, unitName, source);
                            }
                        }
                    } else {
                        // Saved answers are restored only when the store holds none, so answers
                        // already in memory take precedence.
                        if (!testStatus.hasUserAnswers()) {
                            String lastTime = AppPreferences.getQuestionPageUserAnswer(scenePairId);
                            if (!TextUtils.isEmpty(lastTime)) {
                                testStatus.restoreUserAnswers(lastTime);
                            }
                        }
                        if (testStatus.isSubmitted()) {
                            de.greenrobot.event.c_2.e().n(new AppEvents.LessonProgressEvent(questId, questIdx));
                        }
                        startSceneIntent(scenePairId, mode, questId, questIdx, unitName, source);
                    }
                } else if (resultCode == -1) {
                    DialogUtils.showMessage("当前版本不支持" , "请升级到最新版本最最日语", false, getActivity());
                } else {
                    DialogUtils.showMessage("答题数据解析错误" , "", false, getActivity());
                }
            } else {
                String netError = NetworkUtils.getLastErrorMessage();
                DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), netError), false, getActivity());
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityMainU1) {
                progressDialog.show();
            }
        }
    }

    /**
     * Same download as DownloadDataTask, but a successful download leads to startPlayWords instead
     * of startChallenge. Failure handling is identical.
     */
    public class ReloadDataTask extends DownloadDataTask {

        @Override
        protected void onPostExecute(Boolean aVoid) {
            AppUtils.dismissDialogSafely(super.progressDialog);

            String path = AppUtils.getFilePath(datPath);
            if (aVoid) {
                startPlayWords(type, position, path);
            } else {
                AppUtils.deleteFileIfExists(new File(path));
                String netError = NetworkUtils.getLastErrorMessage();
                String msg = AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), netError);
                DialogUtils.showMessage("通信错误，请稍候重试", msg, false , getActivity());
            }
        }
    }
}
