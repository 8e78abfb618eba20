package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.LessonBook;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.CustomCardHelper;
import com.bradedex.xz_cidao.ui.adapter.MainListAdapter;
import com.bradedex.xz_cidao.ui.dialog.PremiumDialog;
import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsReporterHolder;
import analytics.ConfigHolder;
import analytics.PracticeHolder;
import analytics.SettingsHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;
import org.json.JSONObject;

public class FragmentSceneListNew extends Fragment implements View.OnClickListener {
    public static ProgressDialog sharedProgressDialog;

    private RecyclerView recyclerView;
    private MainListAdapter adapter;
    private LinearLayoutManager layoutManager;

    private ClassQuestManager questManager;

    private boolean autoRefresh = true;

    private int currentIndex = 0;

    /**
     * EventBus delivers each posted event to the onEvent overload whose parameter type matches it.
     */
    public void onEvent(AppEvents.AccountRefreshEvent event) {
        if (adapter != null) {
            adapter.refreshAccountState();
        }
    }

    public void onEvent(AppEvents.UnlockClassEvent event) {
        showUnlockDialog(event.index);
    }

    public void onEvent(AppEvents.RefreshAllEvent event) {
        //刷新整个场景列表
        adapter.refreshAll();
    }

    public void onEvent(AppEvents.ReloadCardsEvent event) {
        adapter.reloadCards();
    }

    public void onEvent(AppEvents.ScenesVisibleEvent event) {
        //设置这些Scene要做动效
        ArrayList<Integer> sceneIndexList = event.sceneIds;

        LessonBook book = PracticeHolder.session;
        // A missing or empty lesson book leaves every scene without a pending animation.
        if (book == null || book.getCount() == 0) {
            AppUtils.logDebug("场景信息错误");
            return;
        }

        int begin = layoutManager.findFirstVisibleItemPosition();
        int end = layoutManager.findLastVisibleItemPosition();

        // Scene rows come after the mission items, which end at getMissionEndPosition(). Shifting
        // both bounds by that position plus one lets them be compared with the scene row numbers
        // computed below.
        int missionHeadSize = adapter.getMissionEndPosition() + 1;

        begin -= missionHeadSize;
        end -= missionHeadSize;

        // 每5个场景占3行，据此算出场景所在的行，只对可见行做动效
        int rowIndex;
        for (int i : sceneIndexList) {
            // Every 5 scenes fill 3 rows laid out as 1, 2 and 2 scenes. So i=0 gives row 0, i=1
            // and i=2 give row 1, i=3 and i=4 give row 2, and i=5 starts the next group at row 3.
            rowIndex = (i + 1) / 5 * 3 + (((i + 1) % 5 != 0) ? (int)Math.ceil((((i + 1) % 5) + 1) / 2.0) : 0) - 1;
            // A scene whose row falls outside the shifted bounds gets no pending animation. The
            // scene rows are still refreshed once after the loop.
            if (rowIndex < begin || rowIndex > end) {
                continue;
            }

            adapter.addPendingAnimation(i);
        }

        adapter.refreshSceneRows();
    }

    public void onEvent(AppEvents.ClaimRewardEvent event) {
        runClaimTask(event.position);
    }

    public void onEvent(AppEvents.StepProgressEvent event) {
        int sceneIndex = event.sceneIndex;
        // -1 marks an event with no scene, and such events are ignored.
        if (sceneIndex == -1) {
            return;
        }

        QuestManager scene = (QuestManager) questManager.getQuests().get(sceneIndex);
        // Steps of main type code 20 go straight to the action task without recording today or
        // changing the step state.
        if (scene.getMainTypeCode(event.stepIndex) == 20) {
            runActionTask(sceneIndex, event.stepIndex);
        } else {
            scene.recordToday();
            int stepIndex = event.stepIndex;
            // Only a step in state 1 is moved to state 2 and acted on. A repeated event for the
            // same step then finds state 2 and starts no second action task.
            if (scene.getStepState(stepIndex) == 1) {
                scene.saveStep(stepIndex, 2);
                runActionTask(sceneIndex, stepIndex);
            }

            updateAdapterItem(sceneIndex, stepIndex);
        }
    }

    public void onEvent(AppEvents.QuestFinishedEvent event) {
        int sceneIndex = event.sceneIndex;
        int stepIndex = event.stepIndex;

        QuestManager scene = (QuestManager) questManager.getQuests().get(sceneIndex);
        if (scene.getStepState(stepIndex) == 1) {
            scene.saveStep(stepIndex, 2);
        }

        updateAdapterItem(sceneIndex, stepIndex);
    }

    public void onEvent(AppEvents.LessonProgressEvent event) {
        int sceneIndex = event.sceneIndex;
        int stepIndex = event.stepIndex;
        // Negative indexes are ignored. Indexes past the end of the quest list are not checked
        // here.
        if (sceneIndex < 0) {
            return;
        }

        QuestManager scene = (QuestManager) questManager.getQuests().get(sceneIndex);
        // A scene whose current quest id is 0 is left untouched.
        if (scene.getCurrentQuestId() == 0) {
            return;
        }
        if (scene.getStepState(stepIndex) == 1) {
            scene.saveStep(stepIndex, 2);
            runActionTask(event.sceneIndex, stepIndex);
        }

        updateAdapterItem(sceneIndex, stepIndex);
    }

    public void onEvent(AppEvents.ItemUpdateEvent event) {
        updateAdapterItem(event.sceneIndex, event.stepIndex);
    }

    public void onEvent(AppEvents.NetworkCheckEvent event) {
        ensureNetwork();
    }

    public void onEvent(AppEvents.CardLimitEvent event) {
        if (CustomCardHelper.hasEnoughMissionCards()) {
            AppUtils.showShortCenteredToast("卡片数量已达添加上限~");
        } else {
            checkNetworkBeforeRevive();
        }
    }

    public void onEvent(AppEvents.SceneActionEvent event) {
        handleSceneAction(event.sceneIndex, event.actionType);
    }

    public void onEvent(AppEvents.QuestActionEvent event) {
        dispatchQuestAction(event.sceneIndex, event.actionType);
    }

    public void onEvent(AppEvents.CustomCardEvent event) {
        try {
            JSONObject extras = event.extras;
            // optString gives an empty string for a missing key. getJSONObject, by contrast,
            // throws when extraData is absent or not an object, and the catch below then drops the
            // card.
            String cardTag = extras.optString("card_tag");
            String cardType = extras.optString("card_type");
            String mainTitle = extras.optString("main_title");
            String subTitle = extras.optString("sub_title");

            int itemType = CustomCardHelper.cardTypeToItemType(cardType);

            AppEvents.CardAddedEvent addedEvent = new AppEvents.CardAddedEvent();
            addedEvent.cardType = itemType;
            addedEvent.title = mainTitle;
            addedEvent.subtitle = subTitle;
            addedEvent.extra = extras.getJSONObject("extraData");
            addedEvent.key = cardTag;
            adapter.onCardAdded(addedEvent);
        } catch (Exception e) {
            AppUtils.logDebug("Unexpected: extras is not a valid json" + e.getMessage());
        }
    }

    public void onEvent(AppEvents.CardAddedEvent event) {
        adapter.onCardAdded(event);
    }

    public void onEvent(AppEvents.RemoveCardEvent event) {
        adapter.handleCardRemoved(event, true);
    }

    public void onEvent(AppEvents.ClassListRefreshEvent event) {
        // Missions are unfolded before the list is rebuilt.
        AppPreferences.setFoldMission(false);
        refreshAndPost();
    }

    public void onEvent(AppEvents.ClassJoinedEvent event) {
        layoutManager.scrollToPositionWithOffset(adapter.getMissionCount(), 0);
    }

    @Override
    public void onClick(View view) {
    }

    public void showUnlockDialog(int position) {
        if (SyncManagerHolder.getInstance().hasNoUserId()) {
            String content = String.format("登录后才能解锁新课");
            DialogUtils.showMessage(content, "", false, getActivity());
            return;
        }

        ArrayList<Integer> unlockedClassIdList = new ArrayList<>();
        // The list holds at most the one requested position and stays empty when that scene is
        // already unlocked.
        if (!PracticeHolder.session.isUnlocked(position)) {
            unlockedClassIdList.add(position);
        }
        if (unlockedClassIdList.size() == 0) {
            AppUtils.showLongToast("Error: 未发现需解锁关卡");
            return;
        }

        // Network is checked before sync state, so an offline user sees the network message even
        // during a sync.
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        if (SettingsHolder.getInstance().isRunning()) {
            DialogUtils.showMessage(getResources().getString(R.string.s_is_syncing), "", false, getActivity());
            return;
        }

        int SCENE_PRICE = 60;
        int needCost = unlockedClassIdList.size() * SCENE_PRICE;
        int hasCoin = SyncManagerHolder.getInstance().getCurrentPoint();
        // The buy-coins button is offered while the balance is at most 1.5 times the cost. For one
        // scene the cost is 60, so 90 coins still show it and 91 do not.
        boolean isPointInsufficient = hasCoin <= needCost * 1.5;

        // Cost and balance are captured when the dialog opens, so the unlock handler checks these
        // values, not the balance at the time of the click.
        final int finalCost = needCost;
        final int finalHasCoin = hasCoin;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        String msgContent = String.format("解锁需要%d金币。", needCost);
        if (hasCoin > 0) {
            msgContent += String.format("您还有%d金币。", hasCoin);
        }
        msgContent += "\n(重复解锁，金币自动返还)";
        builder.title("解锁" + PracticeHolder.session.getDisplayName(position));
        builder.content(msgContent);
        builder.negativeText("取消")
                .positiveText("解锁")

                .callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
                //购买金币
                postContinueEvent();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                //直接解锁
                dialog.dismiss();
                if ((finalHasCoin > 0) && (finalHasCoin < finalCost)) {
                    DialogUtils.showMessage(getResources().getString(R.string.s_your_need_more_money), "", false, getActivity());
                    return;
                }

                submitQuestList(unlockedClassIdList);
            }
        });
        if (isPointInsufficient) {
            builder.neutralText("购买金币");
        }

        builder.cancelable(true);
        builder.build().show();
    }

    public void handleSceneAction(int position, int actionType) {
        // Positions past the end of the quest list are ignored, and action types other than 1 to 4
        // do nothing.
        if (position >= questManager.getQuests().size()) {
            return;
        }

        switch (actionType) {
            case 1:
                showRemainingTime(position);
                break;
            case 2:
                onQuestTypeClick(position);
                break;
            case 3:
                onRewardClick(position);
                break;
            case 4:
                runReportTask(position);
                break;
        }
    }

    public class UnlockSceneTask extends AsyncTask<String, String, Boolean> {
        protected String unlockKey;
        protected boolean unlocked;
        private ProgressDialog dialog = null;
        protected int sceneIndex;
        protected ArrayList<Integer> unlockedIds;

        public UnlockSceneTask() {
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("服务器通信中");
            dialog.setCancelable(false);
            this.sceneIndex = 0;
            this.unlockedIds = new ArrayList<>();
        }

        @Override
        protected Boolean doInBackground(String... arg) {
            //网络通信
            boolean result;

            String checkKey = arg[0];
            this.unlockKey = checkKey;
            boolean[] unlocked = new boolean[1];

            // unlocked[0] carries the server's decision back out. The call is repeated once, and
            // only once, when the last error code is 2.
            result = SyncManagerHolder.getInstance().openSceneList(unlockedIds, checkKey, unlocked);
            if (result == false) {
                if (NetworkUtils.getLastErrorCode() == 2) {
                    result = SyncManagerHolder.getInstance().openSceneList(unlockedIds, checkKey, unlocked);
                }
            }

            // result reports whether the request went through, while unlocked reports whether the
            // server granted it. onPostExecute handles the two separately.
            this.unlocked = unlocked[0];

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            AppUtils.dismissDialogSafely(dialog);

            if (result) {
                if (this.unlocked) {
                    EventBus.getDefault().post(new AppEvents.UnlockedIdsEvent(unlockedIds));
                    adapter.refreshAll();

                    // The completion event is posted only when the cost point reads 0 after the
                    // unlock.
                    if (SyncManagerHolder.getInstance().getCostPoint() == 0) {
                        EventBus.getDefault().post(new AppEvents.UnlockCompleteEvent());
                    }
                } else {
                    DialogUtils.showMessage("解锁失败", "", false, getActivity());
                }
            } else {
                String message = NetworkUtils.getLastErrorMessage();
                DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), message), false, getActivity());
            }

            return;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // The progress value must be a decimal integer string, or parseInt throws
            // NumberFormatException on the UI thread.
            dialog.setProgress(Integer.parseInt(progress[0]));
        }

        /**
         * doInBackground sends whatever list is set here, so this must be called before execute().
         * Otherwise the empty list from the constructor is sent.
         */
        public void setUnlockedIds(ArrayList<Integer> unlockIds) {
            this.unlockedIds = unlockIds;
        }

        @Override
        protected void onPreExecute() {
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    /**
     * Shows a progress dialog while the task runs; subclasses do the server call.
     */
    public class ServerCommTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;

        public ServerCommTask() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... arg) {
            return true;
        }

        /**
         * Subclasses must call super.onPostExecute so the progress dialog is dismissed before
         * their own messages appear.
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

    public class LeaveRequestTask extends ServerCommTask {
        private int sceneIndex;
        private boolean success = false;

        public LeaveRequestTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... arg) {
            // Expects three arguments in this order: scene index, question and leave days. Fewer
            // throws ArrayIndexOutOfBoundsException.
            this.sceneIndex = arg[0];
            int question = arg[1];
            int leaveDays = arg[2];
            boolean result;

            boolean[] postponed = new boolean[1];

            result = questManager.postponeQuestDeadline((QuestManager) questManager.getQuests().get(sceneIndex), question, leaveDays, postponed);
            // Retried once, only when the last error code is 2. postponed[0] holds the outcome of
            // whichever call ran last.
            if (result == false && NetworkUtils.getLastErrorCode() == 2) {
                result = questManager.postponeQuestDeadline((QuestManager) questManager.getQuests().get(sceneIndex), question, leaveDays, postponed);
            }

            this.success = postponed[0];

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (result) {
                if (this.success) {
                    insertAdapterItem(sceneIndex);
                } else {
                    DialogUtils.showMessage("请假失败，可能是金币不足", "", false, getActivity());
                }
            } else {
                String errString = NetworkUtils.getLastErrorMessage();
                DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), errString), false, getActivity());
            }
        }
    }

    public class ActionTask extends ServerCommTask {
        private QuestManager scene = null;
        private int sceneIndex = 0;
        private int stepIndex = 0;
        private int stepState = 0;

        public ActionTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... arg) {
            sceneIndex = arg[0];
            stepIndex = arg[1];
            boolean result;

            scene = (QuestManager) questManager.getQuests().get(sceneIndex);
            stepState = scene.getStepState(stepIndex);

            // Only a step in state 2 reaches the server. A step with a zero reward, or in any
            // other state, returns true without a network call.
            if (stepState == 2) {
                String actionKey = scene.getMainType(stepIndex);
                if (scene.getRewardPointOf(stepIndex) == 0) {
                    return true;
                }

                result = questManager.gainQuestStepReward(scene, stepIndex, actionKey);
                if (result == false) {
                    if (NetworkUtils.getLastErrorCode() == 2) {
                        result = questManager.gainQuestStepReward(scene, stepIndex, actionKey);
                    }
                }

                return result;
            } else {
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Any true result marks the step as state 3. This includes steps that doInBackground
            // skipped without contacting the server.
            if (result) {
                int point = questManager.getLevel();

                scene.saveStep(stepIndex, 3);
                updateAdapterItem(sceneIndex, stepIndex);

                if (point > 0) {
                    ConfigHolder.getInstance().playSound(5);
                    AppUtils.showLongToast(String.format("我的金币+%d，任务奖池+%d", point, point));
                }
            } else {
                String message = NetworkUtils.getLastErrorMessage();
                int code = NetworkUtils.getLastErrorCode();
                // Error code 110 gets its own dialog asking the user to restart and let sync
                // finish. Every other code shows the generic communication error.
                if (code == 110) {
                    DialogUtils.showMessage("任务状态错误", "重新启动最最日语，同步完成后。即可解决此问题", false, getActivity());
                } else {
                    DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(code, message), false, getActivity());
                }
            }
        }
    }

    public void showFreeSpeedUpDialog(final int questionIndex) {
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        QuestManager quest = (QuestManager) questManager.getQuests().get(questionIndex);
        int todayCount = getCodeType(quest.getCurrentQuestId());
        // Clamped at zero so uses beyond today's allowance never show a negative count. An
        // allowance of 3 with 5 already used shows 0.
        int remaining = Math.max(0, todayCount - AppPreferences.getTodayFreeSpeedUpCount(quest.getCurrentQuestId()));

        String content = String.format("立即学习明天的任务。今天还能免金加速%d次。", remaining);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title("加速任务");
        builder.content(content);
        builder.negativeText("取消")
                .positiveText("免金加速")

                .onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
                // The action is recorded before the task starts, with 999 in the third position as
                // in the paid speed-up.
                AnalyticsReporterHolder.getInstance().logQuestEvent("free_speed_up", quest.getCurrentStep(), 999, quest.getCurrentQuestId());
                runFreeSpeedUpTask(questionIndex);
            }
        })

                .cancelable(true);
        builder.build()
                .show();
    }

    public void showSpeedUpDialog(final int questionIndex) {
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        // The price and the balance are read once when the dialog opens, and the button handlers
        // use these snapshots.
        final int boostCost = ((QuestManager) questManager.getQuests().get(questionIndex)).getRewardPoints();
        final int currentCoins = SyncManagerHolder.getInstance().getCurrentPoint();

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

        String content = "今日任务已全部完成，明天自动刷新获取新的任务。您也可以选择手动加速任务。";
        if (currentCoins > 0) {
            content += String.format("您拥有%d金币。", currentCoins);
        }

        builder.content(content);
        builder.title(String.format("加速任务需要%d金币", boostCost));
        builder.negativeText("取消")
                .positiveText("加速")
                .neutralText("免金加速")

                .callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                //取消
                dialog.dismiss();
            }

            // This handler opens the premium dialog without dismissing the speed-up dialog.
            @Override
            public void onNeutral(MaterialDialog dialog) {
                //VIP
                PremiumDialog.show(requireActivity(), "免金加速");
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                //加速
                dialog.dismiss();
                boolean warning = (currentCoins > 0) && (currentCoins < boostCost);
                if (warning) {
                    DialogUtils.showMessage(getResources().getString(R.string.s_your_need_more_money), "", false, getActivity());
                    return;
                }

                QuestManager quest = (QuestManager) questManager.getQuests().get(questionIndex);
                AnalyticsReporterHolder.getInstance().logQuestEvent("move_to_next", quest.getCurrentStep(), 999, quest.getCurrentQuestId());
                runQuestTask(questionIndex, boostCost);
            }
        })

                .cancelable(true);
        builder.build()
                .show();
    }

    public void showRetryUploadDialog(List<String> fPath, int taskId, String courseName
            , int extraIntA, int extraIntB, String extraKey, String extraValue) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext())
                .content("考试资料有部分未传送成功，请重试")
                .positiveText("重试")
                .negativeText("取消")
                .negativeColor(getResources().getColor(R.color.negative_text_color))
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // A new task is built on every retry because an AsyncTask instance can be
                        // executed only once.
                        DownloadResourcesTask task = new DownloadResourcesTask();
                        task.filePaths = fPath;
                        task.taskId = taskId;
                        task.courseName = courseName;
                        task.extraKey = extraKey;
                        task.extraValue = extraValue;
                        task.extraIntA = extraIntA;
                        task.extraIntB = extraIntB;
                        task.execute();
                    }
                });
        builder.show();
    }

    public void postJsonMessage(JSONObject object) {
        // Null messages are dropped without posting.
        if (object != null) {
            EventBus.getDefault().post(new AppEvents.JsonMessageEvent(object));
        }
    }
}
