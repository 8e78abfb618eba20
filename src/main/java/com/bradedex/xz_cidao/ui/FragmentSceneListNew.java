package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.QrCodeUtils;
import com.bradedex.xz_cidao.tool.RetryTask;
import com.bradedex.xz_cidao.ui.adapter.MainListAdapter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import analytics.AnalyticsReporterHolder;
import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

/**
 * Quest list screen. Each quest action reads its QuestManager by list position from questManager,
 * so every position passed in must be a valid index into getQuests().
 */
public class FragmentSceneListNew extends Fragment implements View.OnClickListener {

    private RecyclerView missionListView;
    private MainListAdapter adapter;

    private LinearLayoutManager layoutManager;

    private int currentIndex = 0;
    private int currentIndex2 = 0;

    private ClassQuestManager questManager;

    private boolean autoRefresh = true;

    public static ProgressDialog progressDialog;

    public static final int DEFAULT_VALUE = 1;
    public static final int SCENE_TYPE = 2;
    public static final int STATE_THIRD = 3;
    public static final int MAX_DISPLAY_ITEMS = 4;



    public class ServerCommTask extends AsyncTask<Integer, String, Boolean> {

        private ProgressDialog progressDialog = null;

        /**
         * The dialog is built in the constructor through getActivity, so the task must be created
         * while the fragment is attached.
         */
        public ServerCommTask() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Dismissal goes through the helper, and no result value changes what happens here.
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

    private void checkNetworkThenUnlock() {
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getInstance())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        startUnlock();
    }

private void showMessageDialog(String message) {
    new MaterialDialog.Builder(getActivity()).title("小胖情报").iconRes(R.drawable.ic_launcher).limitIconToDefaultSize().content(message).positiveText("关闭").show();
}

    private void showApplyTutorDialog(final int questListPos, final int tutorId) {
        final QuestManager quest = questManager.getQuests().get(questListPos);
        String tutorName = quest.getDisplayName(tutorId);
        String dialogMessage = quest.getDescription(tutorId);
        final String applyKey = quest.getQuestKey(tutorId);
        final int lockedProgress = quest.getGainPointLimit(tutorId);
        final int totalProgress = quest.getStepProgress();

        // A stored QR code URL for this quest, step and tutor takes priority: the QR dialog is
        // shown and the apply dialog is skipped.
        String rewardQRUrl = AppPreferences.getDoQuestDoneQRCodeUrl(quest.getCurrentQuestId(), quest.getCurrentStep(), tutorId);
        if (!TextUtils.isEmpty(rewardQRUrl)) {
            QrCodeUtils.showQrDialog(getActivity(), rewardQRUrl);
            return;
        }

        new MaterialDialog.Builder(getActivity())
                .title(tutorName)
                .content(dialogMessage)
                .cancelable(true)
                .positiveText("申请")
                .negativeText("取消")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        // Compares values captured when the dialog was built, so progress made
                        // while the dialog is open is not counted.
                        if (totalProgress < lockedProgress) {
                            DialogUtils.showMessage("完成的任务太少啦，无法申请辅导老师，再做几个任务吧。（点击得金，才能完成任务）", "", false, CiDaoApplication.getAppContext());
                        } else {
                            ApplyTutorTask applyTutorTask = new ApplyTutorTask();
                            applyTutorTask.questPosition = questListPos;
                            applyTutorTask.teacherId = tutorId;
                            applyTutorTask.applyKey = applyKey;
                            applyTutorTask.execute();
                        }
                    }
                }).show();
    }

    /**
     * Returns the reciprocal of a count built from the lesson count plus one per method equal to
     * 4, 5 or 6; a single lesson counts as zero. An empty method list or a final count of zero
     * gives 1.0. For 3 lessons and methods [4, 1, 5] the count is 3 + 2 = 5, so the ratio is 0.2.
     * For 1 lesson and methods [1, 2] the count is 0, so the ratio is 1.0.
     */
    private double computeSentenceRatio(int wordGroupCount, ArrayList<Integer> challengeMethods) {
        if (challengeMethods.size() == 0) {
            return 1.0;
        }
        if (wordGroupCount == 1) {
            wordGroupCount = 0;
        }
        for (int i = 0; i < challengeMethods.size(); i++) {
            int method = challengeMethods.get(i);
            if (method == 4 || method == 5 || method == 6) {
                wordGroupCount++;
            }
        }

        if (wordGroupCount == 0) {
            return 1.0;
        } else {
            double ratio = 1.0/wordGroupCount;
            return ratio;
        }
    }

    private void refreshAndPost() {
        adapter.refreshAll();
        postSyncEvent();
    }

    private void postSyncEvent() {
        EventBus.getDefault().post(new AppEvents.SyncEvent());
    }

    private void showPurchaseDialog(int question_pos, int QuestStepItemIdx) {
        final QuestManager quest = questManager.getQuests().get(question_pos);
        final String saleMessage = quest.getSaleMsg(QuestStepItemIdx);
        final int questId = quest.getCurrentQuestId();
        final int pkgId = quest.getGoodId(QuestStepItemIdx);
        if (LessonGoodManager.getGoodType(pkgId) == 0) {
            AppUtils.logDebug("Call single good");
        }
        AppUtils.logInfo(String.format("MS POP"));
        // One sale event is logged when the dialog opens and a second one on purchase, both keyed
        // by package id and quest id.
        AnalyticsReporterHolder.getInstance().trackCustomEvent("ztk_sale_log", String.format("m-sale-%d-%d", pkgId, questId));
        new MaterialDialog.Builder(getActivity())
                .title("课程情报").iconRes(R.drawable.ic_launcher).limitIconToDefaultSize().content(saleMessage).positiveText("购买").negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                        AnalyticsReporterHolder.getInstance().trackCustomEvent("ztk_sale_log", String.format("m-sale-start-%d-%d", pkgId, questId));
                        AppUtils.openPackageActivity(getMainActivity(), pkgId, 0);
                    }
                }).show();
    }

    private String getBookName() {
        String bookName = DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName());
        return bookName;
    }

    private void startChallenge(final int questListPos, final int desiredStep) {
        QuestManager quest = questManager.getQuests().get(questListPos);
        final int wordsMode = quest.getWordMode(desiredStep);
        if (wordsMode == 0) {
            // Required levels are checked only when the word mode is 0; other modes skip the
            // check.
            if (!checkRequiredLevels(questListPos, desiredStep)) {
                return;
            }
        }
        ArrayList<Integer> methodList = quest.getMethodList(desiredStep);
        // A null or empty method list stops the start before any words are scheduled or filtered.
        if (methodList == null || methodList.isEmpty()) {
            AppUtils.showLongToast("闯关类型错误");
            return;
        }
        ArrayList<Integer> challengeLessonIds = quest.getLessonIds(desiredStep);
        if (!scheduleLevels(challengeLessonIds)) {
            return;
        }
        String qChallengeConfig = quest.getRequire(desiredStep);
        NoteBook book = PracticeHolder.getNoteBook();
        // The kanji filter runs before the emptiness check and the sort. It can empty the visible
        // list, and that ends the start here.
        if (qChallengeConfig.contains("contain_kanji")) {
            book.AdvanceFilter("pick_kanji");
            if (PracticeHolder.getNoteBook().ShowSize() == 0) {
                AppUtils.showLongToast("无法启动：单词均不含汉字");
                return;
            }
        }
        if (qChallengeConfig.contains("training_first")) {
            // Sorting covers only the visible range left after the optional kanji filter.
            book.SortReverse(0, book.ShowSize(), 8);
        }

        double sentenceRatio = computeSentenceRatio(challengeLessonIds.size(), methodList);
        if (PracticeHolder.getNoteBook().ShowSize() != 0) {
            // move the temporary selection into the locked list
            book.AllTmpToRockAndUpdateModifiedTime();

            int color = AppUtils.getDailyColor();
            PracticeHolder.session.changed = true;

            Intent intentGo = new Intent(getActivity(), ActivityComplexChallenge.class);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_COLOR", color);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", wordsMode);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questListPos);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", desiredStep);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_SETENCE_RATIO", sentenceRatio);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG", qChallengeConfig);
            intentGo.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST", methodList);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);
            intentGo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentGo);
            getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
            // For quest 5000 at step 0, the finished event is posted right after the challenge
            // activity is launched, without waiting for its result.
            if (quest.getCurrentStep() == 0 && quest.getCurrentQuestId() == 5000) {
                EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(questListPos, desiredStep));
            }
        } else {
            AppUtils.showLongToast("No words");
        }
    }

    private void startWordGroupChallenge(final int questListPos, final int desiredStep) {
        QuestManager quest = questManager.getQuests().get(questListPos);
        final int wordsMode = quest.getWordMode(desiredStep);
        if (wordsMode == 0) {
            if (!checkRequiredLevels(questListPos, desiredStep)) {
                return;
            }
        }
        ArrayList<Integer> methodList = quest.getMethodList(desiredStep);
        if (methodList == null || methodList.isEmpty()) {
            AppUtils.showLongToast("闯关类型错误");
            return;
        }
        // Word groups are picked here in place of scheduleLevels, and a failed pick stops the
        // start with a toast.
        if (!selectWordGroups(quest.getNoteGroups(desiredStep), quest.getQuestBase(desiredStep))) {
            AppUtils.showLongToast("单词准备失败");
            return;
        }
        String qChallengeConfig = quest.getRequire(desiredStep);
        NoteBook book = PracticeHolder.getNoteBook();
        if (qChallengeConfig.contains("contain_kanji")) {
            book.AdvanceFilter("pick_kanji");
            if (PracticeHolder.getNoteBook().ShowSize() == 0) {
                AppUtils.showLongToast("无法启动：单词均不含汉字");
                return;
            }
        }
        if (qChallengeConfig.contains("training_first")) {
            book.SortReverse(0, book.ShowSize(), 8);
        }

        if (PracticeHolder.getNoteBook().ShowSize() != 0) {
            // move the temporary selection into the locked list
            book.AllTmpToRockAndUpdateModifiedTime();

            int color = AppUtils.getDailyColor();
            PracticeHolder.session.changed = true;

            Intent intentGo = new Intent(getActivity(), ActivityComplexChallenge.class);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_COLOR", color);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", wordsMode);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questListPos);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", desiredStep);
            // Word group challenges always pass a ratio of 1.0 and never call
            // computeSentenceRatio.
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_SETENCE_RATIO", 1.0);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG", qChallengeConfig);
            intentGo.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST", methodList);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);
            intentGo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentGo);
            getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
            if (quest.getCurrentStep() == 0 && quest.getCurrentQuestId() == 5000) {
                EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(questListPos, desiredStep));
            }
        } else {
            AppUtils.showLongToast("No words");
        }
    }



    /**
     * The dialog is static and built once with the context of the first call. Later calls only
     * change the message and show it again, whatever context they pass.
     */
    private static void showProgress(Context context, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void showRemainingTime(final int questListPos) {
        QuestManager quest = questManager.getQuests().get(questListPos);
        // Status 8 shows a toast in place of the time dialog.
        if (quest.getStatus() != 8) {
            StringBuilder msg = new StringBuilder();

            msg.append("你还有").append(questManager.getQuests().get(questListPos).getRemainingTimeText()).append("提交任务。");
            msg.append("超时则任务失败。");
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.title("剩余时间")
                    .content(msg.toString())
                    .positiveText("知道了")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                            showPostponeDialog(questListPos);
                        }
                    })
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                            dialog.dismiss();
                        }
                    });
            // The postpone button appears only when no whole days remain. Its click opens the
            // postpone dialog, which checks the network again.
            if (quest.getRemainingDays() <= 0) {
                builder.negativeText("延期");
            }
            builder.cancelable(true);
            builder.build().show();
        } else {
            AppUtils.showLongToast("任务失败，请先复活任务。");
        }
    }

    private void postContinueEvent() {
        EventBus.getDefault().post(new AppEvents.ContinueEvent());
    }

    private int toPoints(int cyoa) {
        // Turns a count into points at 100 each, so 3 gives 300.
        return cyoa * 100;
    }

    private void showPostponeDialog(final int pos_questions) {
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        final int myMoney = SyncManagerHolder.getInstance().getCurrentPoint();

        // Any balance of 150 or less, including zero or below, adds the coin purchase button
        // further down.
        final boolean needMore = myMoney > 150 ? false : true;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        // The balance line is left out when the balance is 0 or below, so the dialog then shows
        // only the fixed price title.
        if (myMoney > 0) {
            builder.content(String.format("您拥有%d金币。", myMoney));
        }
        builder.title(String.format("延期一天需要%d金币", 100));
        builder.negativeText("取消").positiveText("延期").onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                dialog.dismiss();
            }
        }).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                dialog.dismiss();

                // Only a balance strictly between 0 and 100 is stopped here. A balance of 0 or
                // below goes on to the postpone log and load.
                if (myMoney > 0 && myMoney < 100) {
                    DialogUtils.showMessage(getResources().getString(R.string.s_your_need_more_money), "", false, getActivity());
                    return;
                }
                AnalyticsReporterHolder.getInstance().logQuestEvent("postpone_deadline", questManager.getQuests().get(pos_questions).getCurrentStep(), 999, questManager.getQuests().get(pos_questions).getCurrentQuestId());
                prepareAndLoad(pos_questions, 1);
            }
        }).onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                postContinueEvent();
            }
        });

        // offer buying coins when the balance is low
        if (needMore) {
            builder.neutralText("购买金币");
        }

        builder.cancelable(true);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    private void syncRemote(int byPass) {
        // The network is checked before the reward task starts; byPass is passed through unchanged
        // as the task parameter.
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        new CompleteTaskRewardTask().execute(byPass);
    }

    private void redeemCode(int fillQuestPos, int desiredStep) {
        QuestManager quest = questManager.getQuests().get(fillQuestPos);
        // A null quest ends the call quietly.
        if (quest == null) {
            return;
        }
        final String baseUrl = quest.getNbkBaseUrl(desiredStep);
        // A missing local file is downloaded first; DownloadDataTask carries the page and step so
        // the start can follow later. An existing file starts the challenge at once.
        if (!AppUtils.hasLocalFile(baseUrl)) {
            DownloadDataTask dataTask = new DownloadDataTask();
            dataTask.datPath = baseUrl;
            dataTask.pageId = fillQuestPos;
            dataTask.questIdx = desiredStep;
            dataTask.execute();
        } else {
            startChallengeWithFile(fillQuestPos, desiredStep, AppUtils.getFilePath(baseUrl));
        }
    }

    private int getCodeType(int saleCodeProduct) {
        // Products 40003 and 90010 return 1, the same value as DEFAULT_VALUE for word quests.
        // Every other product returns SCENE_TYPE.
        if (saleCodeProduct == 40003) {
            return 1;
        }
        if (saleCodeProduct == 90010) {
            return 1;
        } else if (QuestManager.isWordQuest(saleCodeProduct)) {
            return DEFAULT_VALUE;
        } else {
            return SCENE_TYPE;
        }
    }

    private void openVideo(VideoPlayList playList, final int pageId, final int questIdx) {
        // A null or empty play list opens nothing and posts no event.
        if (playList == null || playList.getItems() == null || playList.getItems().size() == 0) {
            return;
        }
        QuestManager quest = questManager.getQuests().get(pageId);
        int mainTypeCode = quest.getMainTypeCode(questIdx);
        // For these main type codes, the finished event is posted one second after the video
        // activity starts. The Handler runs on the looper of the calling thread.
        if (mainTypeCode == 12 || mainTypeCode == 16
                || mainTypeCode == 4 || mainTypeCode == 15
                || mainTypeCode == 18) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(pageId, questIdx));

                }
            }, 1000);
        }

        AppUtils.logInfo(String.format("QT C VF "));
        Intent intentGo = new Intent(getActivity(), ActivityDirectVideoFullscreen.class);
        intentGo.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", playList);
        intentGo.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 1);
        intentGo.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", questIdx);
        intentGo.putExtra("com.bradedex.xz_cidao.VAL_QUEST_LIST_POSITION", pageId);
        startActivity(intentGo);
    }


    public static void submitRedeemCode(final Context context, final String code) {
        showProgress(context, "通信中");
        new RetryTask(new RetryTask.RetryListener() {
            // checkCard fills this map, and onFinished reads card_type, card_alias and card_data
            // from it. It is one map shared by every attempt.
            Map<String, String> params = new HashMap<String, String>();

            @Override
            public boolean runAttempt() {
                boolean executeOK = SyncManagerHolder.getInstance().resolveCardName(code, params);
                //tolerate errors here caused by network
                if (!executeOK) {
                    // The check is repeated at most once inside an attempt, and only when the
                    // network type is 2. RetryTask decides any further retries.
                    if (NetworkUtils.getLastErrorCode() == 2) {
                        executeOK = SyncManagerHolder.getInstance().resolveCardName(code, params);
                    }
                }
                return executeOK;
            }

            @Override
            public void onFinished(boolean result) {
                dismissProgress();
                if (result) {
                    String cardType = params.get("card_type");
                    // card_type "1" needs both alias and data to be non-empty. It is posted only
                    // once per alias, keyed as "mission_card-<alias>". Type "2" is posted with no
                    // such checks.
                    if (cardType.equals("0")) {
                        AppUtils.showLongToast("数据不存在，请输入正确的口令。");
                    } else if (cardType.equals("1")) {
                        String alias = params.get("card_alias");
                        String schedule = params.get("card_data");
                        if (!alias.equals("") && !schedule.equals("")) {
                            if (AppPreferences.isSmallCardPushed(String.format("mission_card-%s", alias))) {
                                AppUtils.showLongToast("卡片已添加，请勿重复获取。");
                            } else {
                                EventBus.getDefault().post(new AppEvents.MissionCardEvent(params));
                            }
                        } else {
                            AppUtils.showLongToast("口令数据存在错误。");
                        }
                    } else if (cardType.equals("2")) {
                        EventBus.getDefault().post(new AppEvents.MissionCardEvent(params));
                    } else {
                        AppUtils.showLongToast("暂不支持此口令，请升级到最新版。");
                    }
                } else {
                    String err = NetworkUtils.getLastErrorMessage();
                    String title = "通信错误，请稍候重试";
                    String msg = AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), err);
                    DialogUtils.showMessage(title, msg, false, CiDaoApplication.getAppContext());
                }
            }

            @Override
            public void onStart() {

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void insertAdapterItem(int index) {
        // Quest rows sit after the mission rows plus one extra row. With 3 missions, quest index 0
        // maps to adapter position 4.
        adapter.refreshMissionAt(adapter.getMissionCount() + 1 + index);
    }

    private void updateAdapterItem(int page, int questionIndex) {
        // Uses the same offset as insertAdapterItem, so both must change together if the list
        // layout changes.
        adapter.updateStepProgress(adapter.getMissionCount() + 1 + page, questionIndex);
    }

    private void checkUnlock(final int questPage, final int questId) {
        QuestManager quest = questManager.getQuests().get(questPage);
        int elm = quest.getElem(questId);
        // Unlocks by posting a lesson progress event. When unlocking is refused, the quest's fail
        // message is shown, or a default toast when that message is empty.
        if (SyncManagerHolder.getInstance().isStepUnlocked(elm)) {
            EventBus.getDefault().post(new AppEvents.LessonProgressEvent(questPage, questId));
        } else {
            QuestManager currentQuest = questManager.getQuests().get(questPage);
            String message = currentQuest.getFailMsg(questId);
            if (TextUtils.isEmpty(message)) {
                AppUtils.showLongToast("您还未达到要求哦~");
            } else {
                AppUtils.showLongToast(message);
            }
        }
    }
}
