package com.bradedex.xz_cidao.ui;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.adapter.MainListAdapter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import analytics.ConfigHolder;
import analytics.AnalyticsReporterHolder;
import analytics.PracticeHolder;
import analytics.SyncManagerHolder;

import de.greenrobot.event.EventBus;

import events.AppEvents;

import org.json.JSONArray;
import org.json.JSONObject;
import androidx.annotation.NonNull;

/**
 * Fragment that lists class quests and routes quest taps into rewards, submissions, surveys and
 * word selection.
 */
public class FragmentSceneListNew extends Fragment implements
        View.OnClickListener {

    private RecyclerView recyclerView;
    private MainListAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ClassQuestManager questManager;
    private boolean firstLoad = true;
    private int currentIndex2 = 0;

    public static FragmentSceneListNew newInstance() {
        FragmentSceneListNew fragment = new FragmentSceneListNew();
        // An empty arguments bundle is attached even though nothing is read from it here.
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void initScheduleManager() {
        questManager = SyncManagerHolder.getInstance();
    }

    private void handleInfoList(JSONObject response, boolean autoPop) {
        if (response == null) return;
        // The info list is shown only when "infolist" is present and is not JSON null.
        if (!response.isNull("infolist")) {
            getMainActivity().showInfoList(response, autoPop);
        }
    }

    private void onRewardClick(final int index) {
        // For a quest that is behind or ahead, a compareProgress result of -1 offers the upgrade
        // dialog. Any other result tells the user to install a newer app version.
        if (questManager.getQuests().get(index).isBehindOrAhead()) {
            if (questManager.getQuests().get(index).compareProgress() == -1) {
                showUpgradeDialog(index);
            } else {
                new MaterialDialog.Builder(getActivity())
                        .title("请升级最新版软件")
                        .content("您的任务是在新版中添加的，当前版本无法支持，请下载最新版软件。")
                        .positiveText("确定")
                        .show();
            }
        } else {
            int questType = questManager.getQuests().get(index).getQuestType();
            // Quest type 11 deliberately has no reward action.
            if (questType == 11) {

            } else if (questType == 7) {
                syncRemote(index);
            } else if (questType == 8) {
                showMessageDialog(String.format("任务超期，无法获得勋章和奖池中的%d金币。", questManager.getQuests().get(index).getStepProgress()));
            } else {
                int progressNext = questManager.getQuests().get(index).getStepProgress();

                // The first reward tap shows a full dialog. Later taps only show a toast with the
                // same amount.
                if (!AppPreferences
                        .hasHint("hint_quest_reward_click_hint")) {
                    AppPreferences.setHint(true,
                            "hint_quest_reward_click_hint");
                    showMessageDialog(String.format("完成每日任务，在任务终点，可以获得奖池中的%d金币以及一枚勋章。勋章成色受奖池大小影响。", progressNext));
                } else {
                    AppUtils.showLongToast(String.format("任务终点可以领取到：\n奖池中%d金币以及一枚勋章。", progressNext));
                }
            }
        }
    }

    /**
     * 检查任务是否可被选择
     */
    private boolean canStartQuest(int i) {
        QuestManager nls = questManager.getQuests().get(i);
        boolean canStart = true;
        int index = SyncManagerHolder.getInstance().getQuestIndex(
                nls.getCurrentQuestId());
        boolean isQuestDownloaded = SyncManagerHolder.getInstance()
                .isQuestSynced(index);
        boolean mNeedDownload = (!isQuestDownloaded && !QuestManager
                .isRemoteQuest(nls.getCurrentQuestId()));
        boolean hasSpeedUpChance = false;
        int todaySpeedUpCount = AppPreferences
                .getTodayFreeSpeedUpCount(nls.getCurrentQuestId());
        // A speed-up chance exists while today's count is below the limit from getCodeType. For
        // example, a count of 2 against a limit of 3 allows a start, and 3 against 3 does not.
        if (todaySpeedUpCount < getCodeType(nls.getCurrentQuestId())) {
            hasSpeedUpChance = true;
        }
        // Quest 40003, quest 90010 and word quests skip the download check. For them only the
        // remaining free speed-up count decides.
        if (nls.getCurrentQuestId() == 40003) {
            return hasSpeedUpChance;
        }
        if (nls.getCurrentQuestId() == 90010) {
            return hasSpeedUpChance;
        }
        if (QuestManager.isWordQuest(nls.getCurrentQuestId())) {
            return hasSpeedUpChance;
        }
        // Every other quest needs both a speed-up chance and its data, either synced locally or
        // marked as remote.
        if (mNeedDownload || !hasSpeedUpChance) {
            canStart = false;
        }
        return canStart;
    }

    private void checkQuestData() {
        boolean dataValid = true;
        // The check stops at the first quest that canShowQuest rejects, so at most one toast is
        // shown.
        for (QuestManager nls : questManager.getQuests()) {
            if (!canShowQuest(nls)) {
                dataValid = false;
                break;
            }
        }
        if (!dataValid) {
            AppUtils.showLongToast("任务数据错误，请重启最最日语获取最新数据");
        }
    }

    private void submitQuestTask(int i) {
        TaskStatusSyncTask il = new TaskStatusSyncTask();
        il.execute(i);
    }

    private void submitQuestList(ArrayList<Integer> integerList) {
        String bookName = PracticeHolder
                .getNoteBook().GetBookName();
        // The formatted book name is the task's single parameter, and the quest ids are set before
        // execute().
        String[] params = {DialogUtils.normalizeBookName(bookName)};
        SubmitQuestListTask smt = new SubmitQuestListTask();
        smt.setQuestIds(integerList);
        smt.execute(params);
    }

    private void checkSubLineTask(int lessonCode, int index, int action) {
        List<ClassQuestManager.CourseUnit> lessons = questManager.getAvailableLessons();
        if (lessons.size() <= 0) {
            // QuestFinishedEvent is posted on every path, whether or not a claim is started.
            EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(index, action));
            AppUtils.showLongToast("支线任务已挑战");
            return;
        }
        for (ClassQuestManager.CourseUnit lessonUnit : lessons) {
            if (lessonUnit.lessonCode == lessonCode) {
                // The claim task runs asynchronously, so the event on the next line is posted
                // before the claim result is known.
                runClaimTask(lessonCode);
                EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(index, action));
                return;
            }
        }
        AppUtils.showLongToast("支线任务已挑战");
        EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(index, action));
    }

    private void finishQuestNormal(int index) {
        new ClearQuestTask().execute(index);
    }

    /**
     * 提交今日任务：需联网，并先请用户确认
     */
    private void confirmSubmitQuest(int index, boolean done) {
        // Each hint is shown only once, the first time. It is recorded even when the network check
        // below then stops the submission.
        if (!AppPreferences.hasHint("hint_quest_one_direction")) {
            AppPreferences.setHint(true, "hint_quest_one_direction");
            AppUtils.showLongToast("任务已提交，就无法重做任务。");
        }
        if (!AppPreferences.hasHint("hint_quest_finish_day_hint")) {
            AppPreferences.setHint(true, "hint_quest_finish_day_hint");
        }
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "",
                    false, getActivity());
            return;
        }
        // An unfinished day goes through submitQuestTask, while a finished day goes through
        // ClearQuestTask. Both paths log the current step and quest id first.
        if (!done) {
            MaterialDialog.Builder d = new MaterialDialog.Builder(
                    getActivity());
            d.content("您未完成所有任务，要提前提交今日任务吗？注意，未完成所有任务，会降低奖池的金币上限。可能会影响最终获得的勋章成色哦~");
            d.negativeText("取消")
                    .positiveText("提交")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialog.dismiss();
                            AnalyticsReporterHolder
                                    .getInstance()
                                    .U("early_finish_today",
                                            questManager
                                                    .getQuests()
                                                    .get(index)
                                                    .getCurrentStep(),
                                            999,
                                            questManager
                                                    .getQuests()
                                                    .get(index)
                                                    .getCurrentQuestId());
                            submitQuestTask(index);
                        }
                    });
            d.cancelable(true);
            d.build().show();
        } else {
            MaterialDialog.Builder d = new MaterialDialog.Builder(
                    getActivity());
            d.content("所有任务已完成，要提交任务吗？");
            d.negativeText("取消")
                    .positiveText("提交")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialog.dismiss();
                            AnalyticsReporterHolder
                                    .getInstance()
                                    .U("normal_finish_today",
                                            questManager
                                                    .getQuests()
                                                    .get(index)
                                                    .getCurrentStep(),
                                            999,
                                            questManager
                                                    .getQuests()
                                                    .get(index)
                                                    .getCurrentQuestId());
                            finishQuestNormal(index);
                        }
                    });
            d.cancelable(true);
            d.build().show();
        }
    }

    public class ClaimRewardTask extends ServerCommTask {
        private Integer questIndex;

        @Override
        protected Boolean doInBackground(Integer... params) {
            questIndex = params[0];

            // If the first call fails, it is retried exactly once, and only when
            // NetworkUtils.getLastErrorCode() returns 2. Otherwise the first result is final.
            boolean result = questManager.takeQuest(questIndex);
            if (!result) {
                if (NetworkUtils.getLastErrorCode() == 2) {
                    result = questManager.takeQuest(questIndex);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // The quest list is rebuilt before refreshAndPost() so that the refresh and the
                // adapter changes below see the claimed state.
                questManager.buildQuestList(getBookName());
                AppPreferences.setFoldMission(false);
                refreshAndPost();
                // The value passed to this task comes from runClaimTask(lessonCode) in
                // checkSubLineTask, so questIndex holds a lesson code here. That is why it is
                // compared with the quest id 40003 and not with a list position.
                if (questIndex == 40003) {
                    adapter.removeCardByTitle("class_quest_fifty_v5_40003");
                }
                adapter.notifyMissionSectionChanged();
            }
        }
    }

    private void runClaimTask(int questIndex) {
        ClaimRewardTask crt = new ClaimRewardTask();
        crt.execute(questIndex);
    }

    private void dispatchQuestAction(int index, int action) {
        // An index past the end is ignored, so a stale index from an earlier list does nothing.
        if (index >= questManager.getQuests().size()) return;
        int state = questManager.getQuests()
                .get(index).getStepState(action);
        int type = questManager.getQuests()
                .get(index).getMainTypeCode(action);
        // State 1 always dispatches. State 2 dispatches for types 15, 16 and 18, asks for a
        // receipt code for type 22, and runs the action for every other type. State 3 dispatches
        // only for the types listed below and otherwise does nothing.
        if (state == 1) {
            dispatchAction(index, action);
        } else if (state == 2) {
            if (type == 15 || type == 16 || type == 18) {
                dispatchAction(index, action);
            } else if (type == 22) {
                showRedeemCodeDialog(index, action);
            } else {
                runAction(index, action);
            }
        } else if (state == 3) {
            switch (type) {
                case 2:
                case 4:
                case 5:
                case 6:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 18:
                case 19:
                case 20:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 33:
                case 34:
                    dispatchAction(index, action);
                    break;
                default:
                    break;
            }
        }
    }

    private void showRedeemCodeDialog(final int questIndex, final int action) {
        String surveyCode = questManager.getQuests().get(questIndex).getSurveyCode(action);
        // With no survey code the reward action runs at once, without any dialog.
        if (TextUtils.isEmpty(surveyCode)) {
            runActionTask(questIndex, action);
        } else {
            MaterialDialog mDialog = new MaterialDialog.Builder(getActivity())
                    .title("填写回执码得金")
                    .negativeText("取消")
                    .neutralText("重新填写问卷")
                    .positiveText("得金")
                    .cancelable(false)
                    .alwaysCallInputCallback()
                    .input("请输入问卷回执码", "", false,
                            new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                    // The positive button is enabled only while the input exactly
                                    // matches the survey code. markShown(1) runs on every input
                                    // change that matches.
                                    if (surveyCode.equals(input.toString())) {
                                        ConfigHolder.getInstance().playSound(1);
                                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                                    } else {
                                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                                    }
                                }
                            }).onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog,
                                      @NonNull DialogAction which) {
                            runActionTask(questIndex, action);
                        }
                    }).onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog,
                                      @NonNull DialogAction which) {
                            showSurvey(questIndex, action);
                        }
                    }).build();
            if (mDialog.getInputEditText() != null) {
                mDialog.getInputEditText().setInputType(2);
            }
            mDialog.show();
        }
    }

    private void postHomeRefresh(int questIndex) {
        // The change event is posted only when a course is available for the current book.
        if (questManager.isCourseAvailable(getBookName())) {
            EventBus.getDefault().post(new AppEvents.QuestChangedEvent());
        }
    }

    private void showSurvey(final int questIndex, final int action) {
        QuestManager qm = questManager.getQuests().get(questIndex);
        // new Handler() binds to the calling thread's Looper, so this method must run on the main
        // thread. The event is posted after 1000 ms even when there is no survey URL to open.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(questIndex, action));
            }
        }, 1000);
        String surveyUrl = qm.getUrl(action);
        if (TextUtils.isEmpty(surveyUrl)) {
            return;
        }
        Intent intent = new Intent(getActivity(), ActivityWebPage.class);
        intent.putExtra(
                "com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", "问卷调查");
        intent.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", surveyUrl);
        startActivity(intent);
    }

    private boolean selectWordsFromList(ArrayList<Integer> list, String bookName) {
        if (list == null || list.isEmpty()) return false;
        if (TextUtils.isEmpty(bookName)) return false;
        int count = PracticeHolder.getNoteBook().ScheduleSize();
        if (count == 0) return false;
        // Only the part before the first dot names the raw resource. For example, "abc.json" looks
        // up "abc".
        String[] l2 = bookName.split("\\.");
        if (l2.length < 1) return false;
        int lineId = AppUtils.getRawResourceId(l2[0]);
        // A resource id of 0 means this build has no such word file, so the user is asked to
        // upgrade.
        if (lineId == 0) {
            DialogUtils.showMessage(
                    "当前版本太低，开启此任务需要升级到最新版本～",
                    "", false, getActivity());
            return false;
        }
        String originJson = AppUtils.readRawResource(lineId);
        if (TextUtils.isEmpty(originJson)) return false;
        List<String> wordList = new LinkedList<String>();
        JSONObject jo;
        try {
            jo = new JSONObject(originJson);
            JSONArray wordArray = jo.optJSONArray("wordlist");
            if (wordArray == null || wordArray.length() == 0)
                return false;
            for (int i = 0; i < list.size(); i++) {
                int index = list.get(i);
                // One out-of-range index rejects the whole list before the notebook is touched.
                if (index < 0 || index >= wordArray.length()) {
                    return false;
                }
                JSONArray t = wordArray.optJSONArray(index);
                for (int i1 = 0; i1 < t.length(); i1++) {
                    String tmp = t.optString(i1);
                    if (!TextUtils.isEmpty(tmp)) {
                        wordList.add(tmp);
                    }
                }
            }
            // The notebook is only changed after every index has been read. On any earlier return
            // it keeps its current selection.
            PracticeHolder.getNoteBook().RestartShowEnd();
            PracticeHolder.getNoteBook().SelectString(10, "C", false);
            String[] resultArray = new String[wordList.size()];
            wordList.toArray(resultArray);
            PracticeHolder.getNoteBook().SelectWithWordList(resultArray);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean selectWordsFromJson(JSONObject jsonObject) {
        try {
            List<String> wordList = new LinkedList<String>();
            // Each key is a book file name and its value is an array of word-group indices. Words
            // from all keys are merged into one selection.
            Iterator<String> keys = jsonObject.keys();
            // With an empty object the loop is skipped, and an empty word list is still applied
            // and reported as success.
            while (keys.hasNext()) {
                String key = keys.next();
                // getJSONArray throws when a value is not an array. The catch below turns that
                // into false.
                JSONArray ja = jsonObject.getJSONArray(key);
                List<Integer> list = new ArrayList<Integer>();
                if (ja != null) {
                    for (int i = 0; i < ja.length(); i++) {
                        list.add(ja.getInt(i));
                    }
                }
                // Any failing key aborts the whole call before the notebook is changed. Groups
                // gathered from earlier keys are then discarded.
                if (list.isEmpty()) return false;
                if (TextUtils.isEmpty(key)) return false;
                int count = PracticeHolder.getNoteBook().ScheduleSize();
                if (count == 0) return false;
                String[] l2 = key.split("\\.");
                if (l2.length < 1) return false;
                int lineId = AppUtils.getRawResourceId(l2[0]);
                if (lineId == 0) {
                    DialogUtils.showMessage(
                            "当前版本太低，开启此任务需要升级到最新版本～",
                            "", false, getActivity());
                    return false;
                }
                String originJson = AppUtils.readRawResource(lineId);
                if (TextUtils.isEmpty(originJson)) return false;
                JSONObject jo = new JSONObject(originJson);
                JSONArray wordArray = jo.optJSONArray("wordlist");
                if (wordArray == null || wordArray.length() == 0)
                    return false;
                for (int i = 0; i < list.size(); i++) {
                    int index = list.get(i);
                    if (index < 0 || index >= wordArray.length()) {
                        return false;
                    }
                    JSONArray t = wordArray.optJSONArray(index);
                    for (int i1 = 0; i1 < t.length(); i1++) {
                        String tmp = t.optString(i1);
                        if (!TextUtils.isEmpty(tmp)) {
                            wordList.add(tmp);
                        }
                    }
                }
            }
            PracticeHolder.getNoteBook().RestartShowEnd();
            PracticeHolder.getNoteBook().SelectString(10, "C", false);
            String[] resultArray = new String[wordList.size()];
            wordList.toArray(resultArray);
            PracticeHolder.getNoteBook().SelectWithWordList(resultArray);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


}
