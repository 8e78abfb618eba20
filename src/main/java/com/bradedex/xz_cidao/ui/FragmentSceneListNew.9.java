package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import androidx.fragment.app.Fragment;
import analytics.ConfigHolder;
import analytics.SyncManagerHolder;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.module.BadgeCatalog;
import com.bradedex.xz_cidao.module.BadgeInfo;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.module.TreasureCard;
import com.bradedex.xz_cidao.module.TreasureHelper;
import com.bradedex.xz_cidao.module.ExamAnswerManager;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.QrCodeUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.xz_cidao.ui.adapter.MainListAdapter;
import de.greenrobot.event.EventBus;
import events.AppEvents;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class FragmentSceneListNew extends Fragment implements View.OnClickListener
{
    public static final int SCENE_TYPE = 2;
    public static final int DEFAULT_VALUE = 1;
    public static final int STATE_THIRD = 3;

    private MainListAdapter adapter;
    private boolean autoRefresh = true;
    public static ProgressDialog progressDialog;
    private int currentIndex = 0;
    private ClassQuestManager questManager;

    public class ReviveTask extends ServerCommTask {
        private int position;
        private boolean revived = false;

        /**
         * params[0] is the index into questManager.getQuests() and params[1] is the quest id. The
         * one-element array receives whether the quest was actually revived.
         */
        @Override
        protected Boolean doInBackground(Integer... params) {
            position = params[0];
            int questId = params[1];
            boolean [] isReviveQuest = new boolean[1];
            boolean success = questManager.reviveQuest(questManager.getQuests().get(position), questId, isReviveQuest);
            // Each server call in this file is retried exactly once, and only when the last error
            // code is 2. Any other failure is reported straight away.
            if (!success && NetworkUtils.getLastErrorCode() == 2) {
                success = questManager.reviveQuest(questManager.getQuests().get(position), questId, isReviveQuest);
            }
            revived = isReviveQuest[0];
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            boolean success = result;
            // A completed call can still leave the quest unrevived. That case is shown as the
            // not-enough-coins toast rather than as an error.
            if (success) {
                if (revived) {
                    insertAdapterItem(position);
                } else {
                    AppUtils.showLongToast("金币不足，无法复活");
                }
            } else {
                String errorDetail = NetworkUtils.getLastErrorMessage();
                int errorCode = NetworkUtils.getLastErrorCode();
                if (errorCode == 110) {
                    DialogUtils.showMessage("任务状态错误", "重新启动最最日语，同步完成后。即可解决此问题", false, getActivity());
                } else {
                    DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(errorCode, errorDetail), false, getActivity());
                }
            }
        }


    }

    public class CompleteTaskRewardTask extends ServerCommTask {
        private int position;
        private int rewardPool;
        private int mainBonus;
        private JSONObject rewardData;
        @Override
        protected Boolean doInBackground(Integer... params) {
            // bonuses receives two values: index 0 is the reward-pool amount and index 1 is the
            // main bonus id. Only the first info entry is kept, and rewardData stays null when the
            // list is empty.
            int[] bonuses = new int[2];
            position = params[0];
            List<JSONObject> info = new ArrayList<>();
            boolean success = questManager.finishQuestAndGetReward(questManager.getQuests().get(position), bonuses, info);
            if (!success && NetworkUtils.getLastErrorCode() == 2) {
                success = questManager.finishQuestAndGetReward(questManager.getQuests().get(position), bonuses, info);
            }
            if (info.size() > 0) {
                rewardData = info.get(0);
            }
            rewardPool = bonuses[0];
            mainBonus = bonuses[1];
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            boolean success = result;
            if (success) {
                String summary = String.format("任务完成！您获得了以下奖励：");
                String rewardText = String.format("+%d", rewardPool);
                String title = "";
                String itemDetail = "";
                // The badge name and the treasure lookup only happen when BadgeCatalog knows
                // mainBonus. The treasure toast needs both that check and a valid kind.
                if (BadgeCatalog.hasBadge(mainBonus)) {
                    BadgeInfo badge = BadgeCatalog.buildBadgeFor(mainBonus);
                    if (badge != null) {
                        title = String.format("%s", badge.name);
                    }
                    if (TreasureHelper.isValidKind(mainBonus)) {
                        TreasureCard card = TreasureHelper.getCardByGroup(mainBonus);
                        if (card != null) {
                            itemDetail = String.format("%s", card.title);
                            AppUtils.showLongToast(String.format("获得宝物：%s\n请进入“我的包裹”查看", card.title));
                        }
                    }
                }
                handleInfoList(rewardData, true);
                // Read before the dialog opens. Pending coins are claimed on dismissal only if
                // some were pending when the dialog was shown.
                final int coinsToClaim = getMainActivity().getPendingCoins();
                showQuestAchievedDialog(summary, rewardText, title, itemDetail, coinsToClaim, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (coinsToClaim > 0) {
                            getMainActivity().claimPendingCoins();
                        }
                    }
                });
                ConfigHolder.getInstance().playSound(9);
                // The list is refreshed before postHomeRefresh(position) is sent for the finished
                // quest.
                refreshAndPost();
                postHomeRefresh(position);
            } else {
                String errorDetail = NetworkUtils.getLastErrorMessage();
                DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), errorDetail), false, getActivity());
            }
        }
    }

    public class ClaimRewardTask extends ServerCommTask {
        private Integer questId;
        @Override
        protected Boolean doInBackground(Integer... params) {
            questId = params[0];
            boolean success = questManager.takeQuest(questId);
            if (!success && NetworkUtils.getLastErrorCode() == 2) {
                success = questManager.takeQuest(questId);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            boolean success = result;
            if (success) {
                questManager.buildQuestList(getBookName());
                // Taking a quest unfolds the mission section so the new quest is visible.
                AppPreferences.setFoldMission(false);
                refreshAndPost();
                // For quest 40003 the card key is the prefix plus the id,
                // "class_quest_fifty_v5_40003". That card is removed from the adapter.
                if (questId.intValue() == 40003) {
                    String cardKey = "class_quest_fifty_v5_" + questId;
                    adapter.removeCardByTitle(cardKey);
                }
                adapter.notifyMissionSectionChanged();
            }
        }
    }

    private class TeacherApplyTask extends AsyncTask<String, String, Boolean> {
        String qrCodeUrl;
        String detailCode;
        ProgressDialog progressDialog;
        int questPosition;
        String applyKey;
        int teacherId;
        /**
         * The caller must set applyKey, questPosition and teacherId before execute().
         * doInBackground ignores its params.
         */
        public TeacherApplyTask()
        {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("通信中...");
            progressDialog.setCancelable(false);
        }
        @Override
        protected Boolean doInBackground(String... params)
        {
            Map<String, String> commResult = new HashMap<>();
            boolean success = SyncManagerHolder.getInstance().submitQuestKey(applyKey, commResult);
            if (!success && NetworkUtils.getLastErrorCode() == 2) {
                success = SyncManagerHolder.getInstance().submitQuestKey(applyKey, commResult);
            }
            // All three response fields are optional. A QR URL is stored per quest id, current
            // step and teacher id. A returned quest_key replaces applyKey on this task.
            if (success) {
                if (commResult.containsKey("qr_code_url")) {
                    qrCodeUrl = commResult.get("qr_code_url");
                    QuestManager qm = questManager.getQuests().get(questPosition);
                    AppPreferences.setDoQuestDoneQRCodeUrl(qm.getCurrentQuestId(), qm.getCurrentStep(), teacherId, qrCodeUrl);
                }
                if (commResult.containsKey("quest_key")) {
                    applyKey = commResult.get("quest_key");
                }
                if(commResult.containsKey("detail")) {
                    detailCode = commResult.get("detail");
                }
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            AppUtils.dismissDialogSafely(progressDialog);
            boolean success = result;

            if (success) {
                // Posted on every successful submit, whether or not a QR URL came back.
                EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(questPosition, teacherId));

                // With a QR URL the code is shown. Without one, the detail value selects which
                // message is displayed.
                if (!TextUtils.isEmpty(qrCodeUrl)) {
                    QrCodeUtils.showQrDialog(getActivity(), qrCodeUrl);
                } else {
                    if (detailCode.equals("batch-class-end")) {
                        DialogUtils.showMessage("老师繁忙或休息，暂无老师可添加", "", false, CiDaoApplication.getCurrentActivity());
                    } else if (detailCode.equals("step incorrect;retry")) {
                        DialogUtils.showMessage("线路繁忙，请稍候重试", "", false, CiDaoApplication.getCurrentActivity());
                    } else {
                        DialogUtils.showMessage("申请失败，等待管理安排，请稍后再试", "", false, CiDaoApplication.getCurrentActivity());
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is only shown while ActivityMainU1 is the current activity. onPostExecute
            // still calls dismissDialogSafely either way.
            if (progressDialog != null) {
                if (CiDaoApplication.getCurrentActivity() instanceof ActivityMainU1) {
                    progressDialog.show();
                }
            }
        }


    }

    public class SyncQuestListTask extends ServerCommTask {
        @Override
        protected Boolean doInBackground(Integer ... params)
        {
            // The current quests are loaded into the existing list from getQuests(). The list is
            // rebuilt for the current book only after success.
            boolean success = questManager.loadCurrentQuests(questManager.getQuests());
            if (!success && NetworkUtils.getLastErrorCode() == 2) {
                success = questManager.loadCurrentQuests(questManager.getQuests());
            }

            return success;
        }
        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            boolean success = result.booleanValue();
            if (success) {
                questManager.buildQuestList(getBookName());
                postSyncEvent();
            } else {
                DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), NetworkUtils.getLastErrorMessage()), false, getActivity());
            }

        }
    }

    public class QuestStatusTask extends ServerCommTask {
        int position;
        @Override
        protected Boolean doInBackground(Integer ... params)
        {
            // params[0] is the quest index and params[1] is the state value passed to
            // updateQuestState.
            position = params[0];
            int done = params[1];
            boolean commResult = questManager.upgradeQuestVersion(questManager.getQuests().get(position), done);
            if (!commResult && NetworkUtils.getLastErrorCode() == 2) {
                commResult = questManager.upgradeQuestVersion(questManager.getQuests().get(position), done);
            }
            return commResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result.booleanValue()) {
                insertAdapterItem(position);
            } else {
                DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), NetworkUtils.getLastErrorMessage()), false, getActivity());
            }

        }
    }

    public class ClearQuestTask extends ServerCommTask {
        JSONObject rewardData;
        int position;
        @Override
        protected Boolean doInBackground(Integer ... params)
        {
            position = params[0];
            // The same quest object is used for both attempts and for markQuestDone.
            QuestManager quest = questManager.getQuests().get(position);
            List<JSONObject> info = new ArrayList<>();
            boolean commResult = questManager.finishTodayQuest2(quest, info);
            if (!commResult && NetworkUtils.getLastErrorCode() == 2) {
                commResult = questManager.finishTodayQuest2(quest, info);
            }
            if (info.size() > 0) {
                rewardData = info.get(0);
            }
            //如果是服务器任务
            if (commResult && QuestManager.isRemoteQuest(quest.getCurrentQuestId()))
            {
                //任务结束 状态更新
                if (!questManager.readClassInfoAndStep(quest.getCurrentQuestId(), quest.getCurrentStep(), quest) && NetworkUtils.getLastErrorCode() == 2) {
                    questManager.readClassInfoAndStep(quest.getCurrentQuestId(), quest.getCurrentStep(), quest);
                }
            }
            return commResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            boolean success = result;
            if (success) {
                insertAdapterItem(position);
                // The same amount is shown for coins and for the pool. For example, 30 gives
                // "我的金币+30，任务奖池+30".
                int convertCoins = questManager.getLevel();
                if(convertCoins > 0) {
                    ConfigHolder.getInstance().playSound(5);
                    String info = String.format("任务全清奖励\n我的金币+%d，任务奖池+%d", convertCoins, convertCoins);
                    AppUtils.showLongToast(info);
                }

                postJsonEvent(rewardData);
            } else {
                String errorDetail = NetworkUtils.getLastErrorMessage();
                int errorCode = NetworkUtils.getLastErrorCode();
                if (errorCode == 110) {
                    DialogUtils.showMessage("任务状态错误", "重新启动最最日语，同步完成后。即可解决此问题", false, getActivity());
                } else {
                    DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(errorCode, errorDetail), false, getActivity());
                }
            }
        }


    }

    /**
     * filePaths must be set before execute(), because onPreExecute reads its size. extraIntA
     * starts at 0 and extraIntB at -1. The extra fields are only handed on to the follow-up
     * dialogs.
     */
    public class DownloadResourcesTask extends AsyncTask<String, Integer, Boolean> {
        private int extraIntA;
        private int extraIntB = -1;
        public int taskId;
        public String courseName;
        public String extraKey;
        public String extraValue;
        public List<String> filePaths;
        private QuestReceiveDialog progressDialog;

        public DownloadResourcesTask()
        {
            progressDialog = new QuestReceiveDialog(getMainActivity());
            progressDialog.setCancelable(false);
        }
        @Override
        protected Boolean doInBackground(String ... params)
        {
            for (int index = 0; index < filePaths.size(); ++index) {
                String filePath = filePaths.get(index);
                final String localPath = AppUtils.getFilePath(filePath);
                // Each file gets up to three download attempts. Files are fetched in order, and
                // the first file that fails stops the rest.
                int retryCount = 3;
                boolean transferSuccess = false;
                //最多重试三次下载
                while(!transferSuccess && retryCount > 0) {
                    transferSuccess = FileDownloader.download(filePaths.get(index), localPath);
                    //文件找不到直接返回
                    if (NetworkUtils.getLastErrorCode() == 404) {
                        AppUtils.deleteFileIfExists(new File(localPath));
                        return Boolean.FALSE;
                    }
                    retryCount--;
                }
                if (transferSuccess) {
                    // Progress is the count of finished files against the max set in onPreExecute.
                    // For example, after the second of five files the dialog shows 2 of 5.
                    publishProgress(index + 1, filePaths.size());
                } else {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        }
        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            progressDialog.dismiss();
            boolean success = result;
            if (success) {
                showExamNoticeDialog(taskId, courseName, extraIntA, extraIntB, extraKey, extraValue);
            } else {
                String errorDetail = NetworkUtils.getLastErrorMessage();
                int errorCode = NetworkUtils.getLastErrorCode();
                // On error 85 the retry dialog gets the paths passed through
                // AppUtils.filterMissingFiles, along with the same task details.
                if (errorCode == 85)
                {
                    List<String> validFiles = AppUtils.filterMissingFiles(filePaths);
                    showRetryUploadDialog(validFiles, taskId, courseName, extraIntA, extraIntB, extraKey, extraValue);
                }
                else
                {
                    DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(errorCode, errorDetail), false, CiDaoApplication.getCurrentActivity());
                }
            }
        }
        @Override
        protected void onProgressUpdate(Integer... params)
        {
            progressDialog.setProgress(params[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                if (CiDaoApplication.getCurrentActivity() instanceof ActivityMainU1) {
                    progressDialog.setMax2(filePaths.size());
                    progressDialog.showDialog();
                }
            }
        }

    }

    /**
     * Each run creates a new random UUID as the auth key. A retry sends the same key. The key is
     * attached to the question page intent only after the server has accepted it.
     */
    public class QuestPageLaunchTask extends AsyncTask<String, String, Boolean>
    {
        private ProgressDialog progressDialog;
        private String authKey;
        private int mode;
        private int index = -1;
        public int targetId;
        public String targetKey;
        public String targetName;
        public String targetDesc;
        public int state;

        public QuestPageLaunchTask() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("通信中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String ... params)
        {
            authKey = UUID.randomUUID().toString();

            boolean success = SyncManagerHolder.getInstance().startAnswerQuestionPage(targetId, authKey, state);
            if (!success && NetworkUtils.getLastErrorCode() == 2) {
                success = SyncManagerHolder.getInstance().startAnswerQuestionPage(targetId, authKey, state);
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            AppUtils.dismissDialogSafely(progressDialog);
            boolean success = result;
            if (success) {
                Intent questPageIntent = createQuestionPageIntent(targetId, targetKey, mode, index, targetName, targetDesc);
                questPageIntent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ANSWER_AUTH_KEY", authKey);
                startActivity(questPageIntent);
            } else {
                String errorDetail = NetworkUtils.getLastErrorMessage();
                int errorCode = NetworkUtils.getLastErrorCode();
                // On error 119 the saved answer for targetId is cleared and the exam status is set
                // to "submitted". The scene is then opened with startSceneIntent instead of the
                // question page, with no auth key.
                if (errorCode == 119)
                {
                    AppPreferences.setQuestionPageUserAnswer("", targetId);
                    ExamAnswerManager.getInstance().setStatus("submitted");
                    startSceneIntent(targetId, targetKey, mode, index, targetName, targetDesc);
                }
                else
                {
                    DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(errorCode, errorDetail), false, getActivity());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressDialog != null) {
                if (CiDaoApplication.getCurrentActivity() instanceof ActivityMainU1) {
                    progressDialog.show();
                }
            }
        }
    }

    /**
     * Base for the quest server calls. It shows a non-cancelable "服务器通信中" dialog before the work
     * and dismisses it afterwards. The dialog is built from getActivity() in the constructor, so
     * tasks must be created while the fragment is attached.
     */
    public class ServerCommTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;
        public ServerCommTask() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }


        @Override
        protected Boolean doInBackground(Integer ... params) {
            return Boolean.TRUE;
        }

        /**
         * Every subclass calls this first, so the progress dialog is gone before any result dialog
         * or toast appears.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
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



}
