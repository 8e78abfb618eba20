/*
 * Drives the main list of quest, scene and card rows and turns taps on it into dialogs, practice
 * activities and server calls. Taps arrive as EventBus events: handleSceneAction routes actions on
 * a whole quest, and dispatchQuestAction uses the step state and type to choose between
 * dispatchAction, which opens a step's handler by its main type code, and runAction, which claims
 * its reward. Completion comes back as events: QuestFinishedEvent moves a step from state 1 to 2,
 * and LessonProgressEvent or StepProgressEvent can also start ActionTask, which saves state 3.
 * Every ServerCommTask subclass repeats its manager call once when NetworkUtils reports error code
 * 2.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.BadgeCatalog;
import com.bradedex.xz_cidao.module.BadgeInfo;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.ExamAnswerManager;
import com.bradedex.xz_cidao.module.LessonBook;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.module.QuestionList;
import com.bradedex.xz_cidao.module.QuestionnaireUpgrader;
import com.bradedex.xz_cidao.module.TreasureCard;
import com.bradedex.xz_cidao.module.TreasureHelper;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.module.handwriting.HandwritingActionBuilder;
import com.bradedex.xz_cidao.module.handwriting.HandwritingDictionary;
import com.bradedex.xz_cidao.module.handwriting.HandwritingWordList;
import com.bradedex.xz_cidao.module.social.Utils;
import com.bradedex.xz_cidao.tool.AnalyticsReporter;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.CustomCardHelper;
import com.bradedex.xz_cidao.tool.QrCodeUtils;
import com.bradedex.xz_cidao.tool.RetryTask;
import com.bradedex.xz_cidao.tool.ShareImageBuilder;
import com.bradedex.xz_cidao.tool.SimilarityMatcher;
import com.bradedex.xz_cidao.ui.adapter.AnswerListHolder;
import com.bradedex.xz_cidao.ui.adapter.MainListAdapter;
import com.bradedex.xz_cidao.ui.adapter.QuestionAnswer;
import com.bradedex.xz_cidao.ui.dialog.PremiumDialog;
import com.bradedex.xz_cidao.ui.dialog.VoicePracticeDialog;
import analytics.AnalyticsReporterHolder;
import analytics.ConfigHolder;
import analytics.NoteBookVoiceHolder;
import analytics.PracticeHolder;
import analytics.SettingsHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fields questManager, adapter and layoutManager stay null until onCreateView runs, so the
 * handlers and tasks below rely on the view having been created and the fragment being attached to
 * its activity.
 */
public class FragmentSceneListNew extends Fragment implements View.OnClickListener {
    private RecyclerView recyclerView;

    /**
     * insertAdapterItem and updateAdapterItem turn a quest index into an adapter position by
     * adding getMissionCount() + 1; for example, with 3 missions, quest 0 maps to adapter position
     * 4.
     */
    private MainListAdapter adapter;

    /**
     * Kept so the ScenesVisibleEvent handler can read the range of visible positions and the
     * ClassJoinedEvent handler can scroll to the first quest row.
     */
    private LinearLayoutManager layoutManager;

    /**
     * Position of the question being asked inside the QuestionList of step currentIndex2. It is
     * set to 0 before a walk starts, grows by one on each accepted answer, and is compared with
     * the list size in advanceQuestion and isLastPage.
     */
    private int currentIndex = 0;

    /**
     * Step index whose questions are being walked. The question dialogs read it inside their
     * callbacks instead of capturing the step, so it must be set together with currentIndex before
     * advanceQuestion is first called.
     */
    private int currentIndex2 = 0;

    /**
     * Shared quest manager taken from SyncManagerHolder in onCreateView; the indexes into its
     * getQuests() list are the quest positions that handlers, events and tasks pass around.
     */
    private ClassQuestManager questManager;

    /**
     * True until the first onResume, which reloads the cards once and then clears it.
     */
    private boolean autoRefresh = true;

    /**
     * Static so the static submitRedeemCode can show progress; showProgress reuses it and
     * hideProgress sets it to null, so the next call builds a new dialog on the context passed at
     * that time.
     */
    public static ProgressDialog progressDialog;

    /**
     * getCodeType returns DEFAULT_VALUE (1) for word quests and SCENE_TYPE (2) for other quests;
     * the result is the daily free speed-up allowance compared with
     * AppPreferences.getTodayFreeSpeedUpCount.
     */
    public static final int DEFAULT_VALUE = 1;

    public static final int SCENE_TYPE = 2;

    public static final int STATE_THIRD = 3;

    public static final int MAX_DISPLAY_ITEMS = 4;

    /**
     * Base for the quest-manager tasks: shows a non-cancelable progress dialog before the
     * background work and dismisses it afterwards. Subclasses override doInBackground and call
     * super.onPostExecute first so the dialog goes away; the default doInBackground does no work
     * and returns true.
     */
    public class ServerCommTask extends AsyncTask<Integer, String, Boolean> {

        private ProgressDialog progressDialog = null;

        /**
         * Built with getActivity(), so a task must be created while the fragment is attached; a
         * detached fragment would hand a null context to the dialog.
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

    /**
     * Handler for NetworkCheckEvent: the add-mission picker opens only with network available,
     * since a choice there ends in ClaimRewardTask, a server call.
     */
    private void checkNetworkThenUnlock() {
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getInstance())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        showAddMissionDialog();
    }

/**
 * Shared one-button info dialog; used for step messages, the expired-quest notice and the first
 * explanation of the reward pool.
 */
private void showMessageDialog(String message) {
    new MaterialDialog.Builder(getActivity()).title("小胖情报").iconRes(R.drawable.ic_launcher).limitIconToDefaultSize().content(message).positiveText("关闭").show();
}

    /**
     * Handles type 28 steps. The parameter named tutorId is the step index: it goes to the quest
     * getters, to the saved QR-code key and later to QuestFinishedEvent, so each step of a quest
     * day has its own saved QR code.
     */
    private void showApplyTutorDialog(final int questListPos, final int tutorId) {
        final QuestManager quest = questManager.getQuests().get(questListPos);
        String tutorName = quest.getDisplayName(tutorId);
        String dialogMessage = quest.getDescription(tutorId);
        final String applyKey = quest.getQuestKey(tutorId);
        // The progress limit is only compared with getStepProgress() when the apply button is
        // pressed, not before the dialog opens.
        final int lockedProgress = quest.getGainPointLimit(tutorId);
        final int totalProgress = quest.getStepProgress();

        // A QR URL saved by an earlier successful TeacherApplyTask for this quest, current step
        // and step index skips the dialog and shows that code again without a server call.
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
                        // Example: with getStepProgress() at 40 and a limit of 50 the request is
                        // refused with a message; at 50 or more TeacherApplyTask sends it to the
                        // server.
                        if (totalProgress < lockedProgress) {
                            DialogUtils.showMessage("完成的任务太少啦，无法申请辅导老师，再做几个任务吧。（点击得金，才能完成任务）", "", false, CiDaoApplication.getAppContext());
                        } else {
                            // The task reads these fields in doInBackground and onPostExecute, so
                            // they are set before execute().
                            TeacherApplyTask applyTutorTask = new TeacherApplyTask();
                            applyTutorTask.questPosition = questListPos;
                            applyTutorTask.teacherId = tutorId;
                            applyTutorTask.applyKey = applyKey;
                            applyTutorTask.execute();
                        }
                    }
                }).show();
    }

    /**
     * Gives the sentence share sent to the challenge activity as 1 / n, where n counts the lessons
     * (a single lesson counts as 0) plus each method equal to 4, 5 or 6; n of 0 yields 1.0.
     * Example: 3 lessons and methods [4, 5, 1] give n = 5 and 0.2; 1 lesson and methods [4] give n
     * = 1 and 1.0; 1 lesson and methods [1, 2] give n = 0 and 1.0.
     */
    private double computeSentenceRatio(int wordGroupCount, ArrayList<Integer> challengeMethods) {
        if (challengeMethods.size() == 0) {
            return 1.0;
        }
        // A single lesson adds nothing, so a one-lesson challenge without methods 4 to 6 keeps a
        // ratio of 1.0 and the division below never sees zero.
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

    /**
     * Reloads the mission rows in the adapter first, then posts SyncEvent so listeners elsewhere
     * see the updated list.
     */
    private void refreshAndPost() {
        adapter.reloadMissions();
        postSyncEvent();
    }

    private void postSyncEvent() {
        EventBus.getDefault().post(new AppEvents.SyncEvent());
    }

    /**
     * Sale dialog for the course attached to a step; the purchase button logs a start event and
     * opens the package screen for the step's good id, with no server call made here.
     */
    private void showPurchaseDialog(int question_pos, int QuestStepItemIdx) {
        final QuestManager quest = questManager.getQuests().get(question_pos);
        final String saleMessage = quest.getSaleMsg(QuestStepItemIdx);
        final int questId = quest.getCurrentQuestId();
        final int pkgId = quest.getGoodId(QuestStepItemIdx);
        // isSingleGood only changes the debug log; single and bundled goods take the same path
        // below.
        if (LessonGoodManager.isSingleGood(pkgId)) {
            AppUtils.logDebug("Call single good");
        }
        AppUtils.logInfo(String.format("MS POP"));
        // The event label embeds the good id and quest id, e.g. good 7 of quest 12 logs
        // m-sale-7-12, and the purchase button logs m-sale-start-7-12.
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

    /**
     * Book name of the practice NoteBook in the normalized form that buildQuestList and
     * isCourseAvailable receive.
     */
    private String getBookName() {
        String bookName = DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName());
        return bookName;
    }

    /**
     * Handles type 6 steps: prepares the shared PracticeHolder NoteBook from the step's lessons,
     * applies the step's require flags and opens ActivityComplexChallenge. Each failed check shows
     * a toast and returns before the notebook's temporary selection is committed.
     */
    private void startChallenge(final int questListPos, final int desiredStep) {
        QuestManager quest = questManager.getQuests().get(questListPos);
        // In this method only words mode 0 requires the step's auth scenes to be unlocked first;
        // other modes skip that check.
        final int wordsMode = quest.getChallengeMode(desiredStep);
        if (wordsMode == 0) {
            if (!checkRequiredLevels(questListPos, desiredStep)) {
                return;
            }
        }
        ArrayList<Integer> methodList = quest.getChallengeMethods(desiredStep);
        if (methodList == null || methodList.isEmpty()) {
            AppUtils.showLongToast("闯关类型错误");
            return;
        }
        ArrayList<Integer> challengeLessonIds = quest.getLessonIds(desiredStep);
        // scheduleLevels puts the step's lessons into the notebook selection; it fails on any id
        // of 0 or less and on an empty schedule, each with its own toast.
        if (!scheduleLevels(challengeLessonIds)) {
            return;
        }
        // The require string holds flags matched by substring: contain_kanji keeps only the words
        // passed by the pick_kanji filter and stops when none remain, and training_first calls
        // SortReverse over the whole shown range with argument 8.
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

        // Computed from the lesson count and method list, not from the number of words left after
        // filtering.
        double sentenceRatio = computeSentenceRatio(challengeLessonIds.size(), methodList);
        // Committing with AllTmpToRockAndUpdateModifiedTime and marking the session changed happen
        // only when words remain, so an empty selection is never committed.
        if (PracticeHolder.getNoteBook().ShowSize() != 0) {
            // move the temporary selection into the locked list
            book.AllTmpToRockAndUpdateModifiedTime();

            // The daily color is passed as an extra so the challenge screen uses the same color
            // for the whole day.
            int color = AppUtils.getDailyColor();
            PracticeHolder.session.changed = true;

            // The activity reads its setup from these extras; VAL_SETENCE_RATIO carries
            // computeSentenceRatio's result and VAL_METHOD_LIST the step's challenge methods.
            Intent intentGo = new Intent(getActivity(), ActivityComplexChallenge.class);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_COLOR", color);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", wordsMode);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questListPos);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", desiredStep);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_SETENCE_RATIO", sentenceRatio);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG", qChallengeConfig);
            intentGo.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST", methodList);
            intentGo.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);
            // FLAG_ACTIVITY_CLEAR_TOP closes any activities above a running
            // ActivityComplexChallenge in the task, so a second copy is not stacked on top.
            intentGo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentGo);
            // overridePendingTransition is called right after startActivity, which is when Android
            // applies the custom enter animation.
            getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
            // Quest 5000 at its first step counts as finished as soon as the challenge opens;
            // QuestFinishedEvent only moves the step from state 1 to 2 and makes no reward call.
            if (quest.getCurrentStep() == 0 && quest.getCurrentQuestId() == 5000) {
                EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(questListPos, desiredStep));
            }
        } else {
            AppUtils.showLongToast("No words");
        }
    }

    /**
     * Handles type 27 steps. It differs from startChallenge in how words are chosen:
     * selectWordsFromList picks them from a bundled word list by the step's list ids and list base
     * name, no lesson schedule is used, and the sentence ratio is fixed at 1.0.
     */
    private void startWordGroupChallenge(final int questListPos, final int desiredStep) {
        QuestManager quest = questManager.getQuests().get(questListPos);
        final int wordsMode = quest.getChallengeMode(desiredStep);
        if (wordsMode == 0) {
            if (!checkRequiredLevels(questListPos, desiredStep)) {
                return;
            }
        }
        ArrayList<Integer> methodList = quest.getChallengeMethods(desiredStep);
        if (methodList == null || methodList.isEmpty()) {
            AppUtils.showLongToast("闯关类型错误");
            return;
        }
        if (!selectWordsFromList(quest.getListIds(desiredStep), quest.getListBase(desiredStep))) {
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
            // Word-list challenges always send a ratio of 1.0, whatever methods the step lists.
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
     * Reuses the static dialog when present and only replaces its message; the first call after
     * hideProgress creates a new non-cancelable dialog on the given context.
     */
    private static void showProgress(Context context, String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Action 1 of handleSceneAction. State 8 only shows a toast; any other state shows the
     * remaining time, and when getRemainingDays() is 0 or less a postpone button is added that
     * leads to showPostponeDialog.
     */
    private void showRemainingTime(final int questListPos) {
        QuestManager quest = questManager.getQuests().get(questListPos);
        if (quest.getQuestState() != 8) {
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
            // The onNegative callback is registered for every dialog, but the button only appears
            // when negativeText is set, so postponing is offered only on the last day or later.
            if (quest.getRemainingDays() <= 0) {
                builder.negativeText("延期");
            }
            builder.cancelable(true);
            builder.build().show();
        } else {
            AppUtils.showLongToast("任务失败，请先复活任务。");
        }
    }

    /**
     * Posted by the buy-coins neutral buttons of the postpone, revive and unlock dialogs.
     */
    private void postContinueEvent() {
        EventBus.getDefault().post(new AppEvents.ContinueEvent());
    }

    /**
     * Converts a count to coins at 100 each; prepareAndLoad(pos, 1) therefore sends 100.
     */
    private int toPoints(int cyoa) {
        return cyoa * 100;
    }

    /**
     * Postpones a quest deadline for a fee. The title always states 100 coins and the buy-coins
     * button appears when the balance is 150 or less. Pressing postpone with a balance from 1 to
     * 99 shows the not-enough-coins message, while 0 or 100 and above goes on to LeaveRequestTask.
     */
    private void showPostponeDialog(final int pos_questions) {
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        final int myMoney = SyncManagerHolder.getInstance().getCurrentPoint();

        final boolean needMore = myMoney > 150 ? false : true;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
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

                // myMoney is the balance read when the dialog was built, not a fresh value at the
                // time of the click.
                if (myMoney > 0 && myMoney < 100) {
                    DialogUtils.showMessage(getResources().getString(R.string.s_your_need_more_money), "", false, getActivity());
                    return;
                }
                AnalyticsReporterHolder.getInstance().logQuestEvent("postpone_deadline", questManager.getQuests().get(pos_questions).getCurrentStep(), 999, questManager.getQuests().get(pos_questions).getCurrentQuestId());
                // prepareAndLoad hands LeaveRequestTask the quest index, 1 and toPoints(1) = 100
                // as its three arguments.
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

    /**
     * Action for quest state 7: after a network check, CompleteTaskRewardTask finishes the quest
     * on the server and shows the achievement dialog.
     */
    private void syncRemote(int byPass) {
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        new CompleteTaskRewardTask().execute(byPass);
    }

    /**
     * Handles type 30 steps. The step's data file is named by getNbkBaseUrl; when it is not stored
     * locally DownloadDataTask fetches it with its side files and then calls the three-argument
     * startChallenge, otherwise that method runs at once with the local path.
     */
    private void redeemCode(int fillQuestPos, int desiredStep) {
        QuestManager quest = questManager.getQuests().get(fillQuestPos);
        if (quest == null) {
            return;
        }
        final String baseUrl = quest.getNbkBaseUrl(desiredStep);
        if (!AppUtils.hasLocalFile(baseUrl)) {
            DownloadDataTask dataTask = new DownloadDataTask();
            dataTask.datPath = baseUrl;
            dataTask.pageId = fillQuestPos;
            dataTask.questIdx = desiredStep;
            dataTask.execute();
        } else {
            startChallenge(fillQuestPos, desiredStep, AppUtils.getFilePath(baseUrl));
        }
    }

    /**
     * Daily free speed-up allowance by quest id: quests 40003 and 90010 and word quests get 1, all
     * others get SCENE_TYPE (2). Example: a non-word quest used once today still has 2 - 1 = 1
     * free speed-up left.
     */
    private int getCodeType(int saleCodeProduct) {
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

    /**
     * Opens the fullscreen player for a non-empty play list. For main types 12, 16, 4, 15 and 18
     * the step is also marked finished one second later through QuestFinishedEvent, posted by a
     * Handler on the calling thread's looper while the video activity starts.
     */
    private void openVideo(VideoPlayList playList, final int pageId, final int questIdx) {
        if (playList == null || playList.getItems() == null || playList.getItems().size() == 0) {
            return;
        }
        QuestManager quest = questManager.getQuests().get(pageId);
        int mainTypeCode = quest.getMainTypeCode(questIdx);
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

    /**
     * Resolves a redeem code on the thread-pool executor and reacts by card_type: 0 means no such
     * code, 1 needs non-empty card_alias and card_data and is refused if that alias was already
     * pushed, 2 posts MissionCardEvent directly, and any other value asks for an app update. Being
     * static, it uses the static progress dialog and the application context for error messages.
     */
    public static void submitRedeemCode(final Context context, final String code) {
        showProgress(context, "通信中");
        new RetryTask(new RetryTask.RetryListener() {
            // Filled by resolveCardName in runAttempt and read in onFinished; it lives in the
            // listener so both callbacks see the same map.
            Map<String, String> params = new HashMap<String, String>();

            @Override
            public boolean runAttempt() {
                // The second attempt happens only when the first fails with NetworkUtils error
                // code 2; any other error ends the attempt with the first result.
                boolean executeOK = SyncManagerHolder.getInstance().resolveCardName(code, params);
                //tolerate errors here caused by network
                if (!executeOK) {
                    if (NetworkUtils.getLastErrorCode() == 2) {
                        executeOK = SyncManagerHolder.getInstance().resolveCardName(code, params);
                    }
                }
                return executeOK;
            }

            @Override
            public void onFinished(boolean result) {
                // The progress dialog is hidden before any result message, so the toasts and
                // dialogs below never appear under the spinner.
                hideProgress();
                if (result) {
                    String cardType = params.get("card_type");
                    if (cardType.equals("0")) {
                        AppUtils.showLongToast("数据不存在，请输入正确的口令。");
                    } else if (cardType.equals("1")) {
                        String alias = params.get("card_alias");
                        String schedule = params.get("card_data");
                        if (!alias.equals("") && !schedule.equals("")) {
                            // The already-pushed check uses the key mission_card-<alias>; for
                            // example, alias abc checks mission_card-abc.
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
                    // On failure the last NetworkUtils code and message are formatted into the
                    // error dialog shown on the application context.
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

    /**
     * Refreshes the adapter row of a quest after a server change; the quest index is shifted by
     * getMissionCount() + 1 to reach its adapter position.
     */
    private void insertAdapterItem(int index) {
        adapter.refreshMissionAt(adapter.getMissionCount() + 1 + index);
    }

    /**
     * Same position shift as insertAdapterItem, but only the progress of one step in that row is
     * updated.
     */
    private void updateAdapterItem(int page, int questionIndex) {
        adapter.updateStepProgress(adapter.getMissionCount() + 1 + page, questionIndex);
    }

    /**
     * Handles type 8 steps: when SyncManagerHolder.isStepUnlocked reports the step's element id
     * unlocked, LessonProgressEvent marks the step done and claims its reward; otherwise the
     * step's fail message, or a default toast when it is empty, is shown.
     */
    private void checkUnlock(final int questPage, final int questId) {
        QuestManager quest = questManager.getQuests().get(questPage);
        int elm = quest.getElem(questId);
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

    /**
     * Handles type 13 steps with HandwritingActionBuilder in mode 0; a repeat count of 0 or less
     * falls back to 3.
     */
    private void showFollowWriting(int b, int c) {
        QuestManager quest = (QuestManager) questManager.getQuests().get(b);
        HandwritingWordList words = quest.getHandwritingWords(c);
        int step = quest.getCurrentStep();

        int repeat = quest.getRepeat(c);
        if (repeat <= 0) {
            repeat = 3;
        }

        new HandwritingActionBuilder.Builder(getActivity())
                .setMode(0, repeat)
                .setWords(words.getWords())
                .setPosition(b, step, c)
                .show();
    }

    /**
     * Prefixes a quest-relative path with the host-mapped quest file base; used for talk-room
     * images and voice files.
     */
    private String buildQuestUrl(String url) {
        return String.format("%s%s", AppPreferences.toHostUrl("http://download.example/files/quest/"), url);
    }

    /**
     * ActionTask claims the reward of a step in state 2 and then saves state 3; the step and quest
     * indexes are its two parameters.
     */
    private void runActionTask(int b, int c) {
        ActionTask task = new ActionTask();
        task.execute(b, c);
    }

    /**
     * Builds the share image for a step. Steps with a custom share use the quest's own URL and
     * tag; others get the tag book_share_v1_<questId>_final on the last day or
     * book_share_v1_<questId>_<days> otherwise, and a download link whose channel gains :session
     * when isSess is true. Example: quest 12 on day 3 gives book_share_v1_12_3.
     */
    private Bitmap createShareBitmap(int b, int c, boolean isSess) {
        QuestManager quest = (QuestManager) questManager.getQuests().get(b);
        if (quest.hasCustomShare(c)) {
            if (isSess) {
                AnalyticsReporterHolder.getInstance().trackReachEvent("z6_reach_quest_share_session", quest.getShareTag(c));
            } else {
                AnalyticsReporterHolder.getInstance().trackReachEvent("z6_reach_quest_share", quest.getShareTag(c));
            }
            return ShareImageBuilder.getInstance(getActivity()).createTitledBitmap(quest.getShareUrl(c, isSess), quest.getCustomShareTag(c));
        } else {
            boolean isLastDay = quest.isLastDay();
            String tag;

            if (isLastDay) {
                tag = String.format("book_share_v1_%s_final", quest.getCurrentQuestId());
            } else {
                // The day count is read from SyncManagerHolder's own quest list at the same index
                // b.
                int days = (int) ((QuestManager) SyncManagerHolder.getInstance().getQuests().get(b)).getDaysSinceStart();
                tag = String.format("book_share_v1_%s_%s", quest.getCurrentQuestId(), days);
            }


            if (isSess) {
                AnalyticsReporterHolder.getInstance().trackReachEvent("z6_reach_quest_share_session", tag);
            } else {
                AnalyticsReporterHolder.getInstance().trackReachEvent("z6_reach_quest_share", tag);
            }


            String channel = AnalyticsReporter.channel;
            if (isSess) {
                channel += ":session";
            }

            String tpl = AppPreferences.toHostUrl("http://sync.example/redir.php?g=erweiAppDownload&s={share_tag}&channel={channel}&user_id={user_id}");

            // The template placeholders {channel}, {user_id} and {share_tag} are filled by plain
            // string replacement, in that order.
            String url = tpl.replace("{channel}", channel).replace("{user_id}", String.format("%s", SyncManagerHolder.getInstance().getUserIndex())).replace("{share_tag}", tag);
            int commId = quest.getCurrentQuestId();

            // The final day uses createShareBitmap without a day count; other days pass the days
            // since start to createQuestBitmap.
            if (isLastDay) {
                return ShareImageBuilder.getInstance(getActivity()).createShareBitmap(commId, url);
            } else {
                int days = (int) ((QuestManager) SyncManagerHolder.getInstance().getQuests().get(b)).getDaysSinceStart();
                return ShareImageBuilder.getInstance(getActivity()).createQuestBitmap(commId, days, url);
            }
        }
    }

    /**
     * Plays a step's videos from the first item; buildPlayList returning null ends the call
     * without a message.
     */
    private void startLearnVideo(int b, int c) {
        QuestManager quest = (QuestManager) questManager.getQuests().get(b);
        VideoPlayList list = quest.buildPlayList(c, 0);

        if (list == null)
            return;

        openVideo(list, b, c);
    }

    /**
     * Looks up the cached handwriting image for a word as zz-writing-<word>.dat in the video cache
     * directory; the absolute path is returned, or null when the file does not exist.
     */
    private String findWritingFile(String word) //find cached writing file, if not found return null
    {
        String fileName = String.format("zz-writing-%s.dat", word);
        File file = new File(AppUtils.getVcacheDir(), fileName);

        if (file.exists()) {
            return file.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Like startLearnVideo, but the play list starts at startAt, the row chosen in
     * showChoiceDialog.
     */
    private void startLearnVideoAt(int b, int c, int startAt) {
        QuestManager quest = (QuestManager) questManager.getQuests().get(b);
        VideoPlayList list = quest.buildPlayList(c, startAt);
        if (list == null)
            return;
        openVideo(list, b, c);
    }

    /**
     * Picks the talk-room image. At step 0 a bundled drawable named by the step is preferred, with
     * its URL as fallback; at later steps only the URL is used. Returns null for a null quest or
     * an empty URL.
     */
    private android.net.Uri buildQuestUri(int questIdx, int itemIdx) {
        QuestManager quest = (QuestManager) questManager.getQuests().get(questIdx);
        if (quest == null)
            return null;

        int step = quest.getCurrentStep();
        // step >= 0 && step < 1 holds only for step 0.
        if (step >= 0 && step < 1) {
            String name = quest.getTalkRoomImageName(itemIdx);
            // A drawable id of 0 sends it to the URL fallback.
            int id = AppUtils.getDrawableId(name);
            if (id != 0) {
                return AppUtils.resIdToUri(id);
            } else {
                String url = buildQuestUrl(quest.getTalkRoomImageUrl(itemIdx));
                if (!TextUtils.isEmpty(url)) {
                    return Uri.parse(url);
                }
            }
        } else {
            String url = buildQuestUrl(quest.getTalkRoomImageUrl(itemIdx));
            if (!TextUtils.isEmpty(url)) {
                return Uri.parse(url);
            }
        }
        return null;
    }

    /**
     * Handles type 11 steps: shows the step message and marks the step finished immediately,
     * before the user closes the dialog.
     */
    private void showInfoView(int b, int c) {
        QuestManager quest = (QuestManager) questManager.getQuests().get(b);
        showMessageDialog(quest.getMsg(c));
        EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(b, c));
    }

    // logs the step and opens the action that matches its type code
    private void dispatchAction(int b, int c) {
        QuestManager quest = (QuestManager) questManager.getQuests().get(b);
        // A quest with no time left blocks every step type, with a toast asking for a restart and
        // sync.
        if (!quest.hasTimeLeft()) {
            AppUtils.showLongToast("任务状态错误，重新启动最最日语，同步完成即可解决。");
            return;
        }

        // Types 31, 33, 30 and 26 are dispatched without an analytics event, type 7 does nothing,
        // and an unknown type code asks the user to update the app.
        switch (quest.getMainTypeCode(c)) {
            case 31:
                openScene(b, c);
                break;
            case 5:
                AnalyticsReporterHolder.getInstance().logQuestEvent("learn", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                startRecite(b, c);
                break;
            case 33:
                startRecite2(b, c);
                break;
            case 1:
                AnalyticsReporterHolder.getInstance().logQuestEvent("tap", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                requestStart(b, c);
                break;
            case 2:
                AnalyticsReporterHolder.getInstance().logQuestEvent("pop_share", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                showShareDialog(b, c);
                break;
            case 15:
                AnalyticsReporterHolder.getInstance().logQuestEvent("video_list_learn", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                showChoiceDialog(b, c, true);
                break;
            case 18:
                AnalyticsReporterHolder.getInstance().logQuestEvent("sale_video_list_learn", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                showChoiceDialog(b, c, true);
                break;
            case 16:
                AnalyticsReporterHolder.getInstance().logQuestEvent("video_list_question_learn", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                showChoiceDialog(b, c, true);
                break;
            case 4:
                AnalyticsReporterHolder.getInstance().logQuestEvent("video_view", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                resumeStep(b, c);
                break;
            case 21:
                AnalyticsReporterHolder.getInstance().logQuestEvent("quest_link", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                showQuestLink(b, c);
                break;
            case 3:
                AnalyticsReporterHolder.getInstance().logQuestEvent("stat_reach", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                checkRatingAndPost(b, c);
                break;
            case 8:
                AnalyticsReporterHolder.getInstance().logQuestEvent("elem_check", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                checkUnlock(b, c);
                break;
            case 9:
                AnalyticsReporterHolder.getInstance().logQuestEvent("lesson_reach_check", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                showLessonReach(b, c);
                break;
            case 17:
                AnalyticsReporterHolder.getInstance().logQuestEvent("star_reach", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                showStarReach(b, c);
                break;
            case 10:
                AnalyticsReporterHolder.getInstance().logQuestEvent("question_video_learn", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                handleQuestStep(b, c);
                break;
            case 27:
                AnalyticsReporterHolder.getInstance().logQuestEvent("challenge_list", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                startWordGroupChallenge(b, c);
                break;
            case 6:
                AnalyticsReporterHolder.getInstance().logQuestEvent("challenge", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                startChallenge(b, c);
                break;
            case 11: //info-view
                AnalyticsReporterHolder.getInstance().logQuestEvent("info_view", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                showInfoView(b, c);
                break;
            case 12: //question-gain-video
                AnalyticsReporterHolder.getInstance().logQuestEvent("question_gain_video", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                showQuestGain(b, c);
                break;

            case 13: //lesson-follow-writing
                AnalyticsReporterHolder.getInstance().logQuestEvent("lesson_follow_writing", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                showFollowWriting(b, c);
                break;
            case 14: //lesson-listen-writing
                AnalyticsReporterHolder.getInstance().logQuestEvent("lesson_listen_writing", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                showListenWriting(b, c);
                break;
            case 19:
                AnalyticsReporterHolder.getInstance().logQuestEvent("kana_read", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                showKanaRead(b, c);
                break;
            case 20:
                AnalyticsReporterHolder.getInstance().logQuestEvent("talk_room", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                openTalkRoom(b, c);
                break;
            case 24:
                AnalyticsReporterHolder.getInstance().logQuestEvent("match_talk_room", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                openTalkRoomDialog(b, c);
                break;
            case 34:
                AnalyticsReporterHolder.getInstance().logQuestEvent("translate_challenge", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                startTranslateQuiz(b, c);
                break;
            case 29:
                AnalyticsReporterHolder.getInstance().logQuestEvent("word_play", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                startQuestWords(b, c);
                break;
            case 22:
                AnalyticsReporterHolder.getInstance().logQuestEvent("web_survey", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                showSurvey(b, c);
                break;
            case 23:
                AnalyticsReporterHolder.getInstance().logQuestEvent("quest_day_reach", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                showQuestDayReach(b, c);
                break;
            case 30:
                redeemCode(b, c);
                break;
            case 25:
                AnalyticsReporterHolder.getInstance().logQuestEvent("question_page", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                startQuest(b, c);
                break;
            case 26:
                showDebugQuestionDialog(b, c);
                break;
            case 7:
                break;
            case 28:
                AnalyticsReporterHolder.getInstance().logQuestEvent("do_quest_action", quest.getCurrentStep(), c, quest.getCurrentQuestId());
                showApplyTutorDialog(b, c);
                break;
            default:
                DialogUtils.showMessage("当前版本太低，开启此任务需要升级到最新版本～", "", false, getActivity());
                break;
        }
    }

    /**
     * Collects the words of all type 13 steps of a quest whose handwriting image is cached; it
     * returns words, not paths, and shareWorks resolves the path again when one is chosen.
     */
    private String[] collectWritingFiles(int b) {
        QuestManager quest = (QuestManager) questManager.getQuests().get(b);

        int itemCount = quest.getStepCount();
        QuestManager manager = (QuestManager) questManager.getQuests().get(b);

        List<HandwritingWordList.WordItem> items = new ArrayList<>();
        for (int i = 0; i < itemCount; ++i) {
            int typeCode = manager.getMainTypeCode(i);
            if (typeCode == 13) {
                HandwritingWordList list = manager.getHandwritingWords(i);
                if (list.getCount() >= 0) {
                    items.addAll(list.getWords());
                }
            }
        }

        List<String> words = new ArrayList<>();
        for (int j = 0; j < items.size(); ++j) {
            String word = items.get(j).text;
            if (findWritingFile(word) != null) {
                words.add(word);
            }
        }

        return words.toArray(new String[words.size()]);
    }

    /**
     * Claims the reward of a finished step: types 12 and 16 first make the user answer the step's
     * questions through showAnswerGainDialog, other types go straight to ActionTask.
     */
    private void runAction(int b, int c) {
        int typeCode = ((QuestManager) questManager.getQuests().get(b)).getMainTypeCode(c);
        switch (typeCode) {
            case 12:
            case 16:
                showAnswerGainDialog(b, c);
                break;
            default:
                runActionTask(b, c);
                break;
        }
    }

    /**
     * Requires network, then fills LoadUserAnswerTask with the step's question page and the
     * quest's id and current step before execute().
     */
    private void runSyncTask(int b, int c) {
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        QuestManager quest = (QuestManager) questManager.getQuests().get(b);
        if (quest == null)
            return;

        int pageId = quest.getQuestionPageId(c);

        LoadUserAnswerTask answerTask = new LoadUserAnswerTask();
        answerTask.pageId = pageId;
        answerTask.questIdx = b;
        answerTask.questId = quest.getCurrentQuestId();
        answerTask.dayCount = quest.getCurrentStep();
        answerTask.stepItemIdx = c;
        answerTask.execute(new String[0]);
    }

    /**
     * Dismisses only a showing dialog but always drops the reference, so the next showProgress
     * creates a fresh one.
     */
    private static void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Handles type 19 steps: maps the step's kana to handwriting dictionary entries and opens
     * VoicePracticeDialog, with recording enabled only when the step is in state 3. Null or empty
     * kana or lookup results end the call silently.
     */
    private void showKanaRead(int b, int c) {
        QuestManager quest = (QuestManager) questManager.getQuests().get(b);
        if (quest == null)
            return;

        ArrayList<String> kanas = quest.getKanas(c);
        if (kanas == null || kanas.isEmpty())
            return;

        ArrayList<HandwritingDictionary.HandwritingCharInfo> chars = HandwritingDictionary.getInstance().lookup(kanas);
        boolean enableRecord = quest.getStepState(c) == 3;
        if (chars == null || chars.isEmpty())
            return;

        VoicePracticeDialog dlg = new VoicePracticeDialog(getActivity(), chars, enableRecord);
        dlg.setIds(b, quest.getCurrentQuestId(), quest.getCurrentStep(), c);
        dlg.show();
    }

    /**
     * True when currentIndex is the last question of step currentIndex2; used to label the
     * positive button of the question dialogs.
     */
    private boolean isLastPage(int questIdx) {
        QuestionList page = ((QuestManager) questManager.getQuests().get(questIdx)).getQuestions(currentIndex2);
        return currentIndex == page.size() - 1;
    }

    /**
     * Handles type 9 steps: every lesson of the step must have been passed before
     * LessonProgressEvent marks it done and claims the reward.
     */
    private void showLessonReach(int questIdx, int stepIdx) {
        if (!checkLessonsPassed(questIdx, stepIdx))
            return;
        EventBus.getDefault().post(new AppEvents.LessonProgressEvent(questIdx, stepIdx));
    }

    /**
     * Checks the required scenes first, then each lesson of the step; a ScheduleTurn of 0 for a
     * lesson stops with a toast naming that lesson.
     */
    private boolean checkLessonsPassed(int b, int c) {
        if (!checkRequiredLevels(b, c))
            return false;

        NoteBook book = PracticeHolder.getNoteBook();
        ArrayList<Integer> lessonIds = ((QuestManager) questManager.getQuests().get(b)).getLessonIds(c);
        for (int i = 0; i < lessonIds.size(); ++i) {
            int lessonId = lessonIds.get(i);
            // LessonToIndex turns the lesson id into the schedule index that ScheduleTurn reads,
            // while ScheduleLessonName takes the id itself.
            int lessonIdx = book.LessonToIndex(lessonId);
            int state = book.ScheduleTurn(lessonIdx);

            if (state == 0) {
                String lessonName = book.ScheduleLessonName(lessonId);
                AppUtils.showLongToast(String.format("您尚未闯过%s", lessonName));
                return false;
            }

        }

        return true;
    }

    /**
     * Handles type 17 steps; like showLessonReach, but with the star threshold from
     * checkStarRequirement.
     */
    private void showStarReach(int b, int c) {
        if (!checkStarRequirement(b, c))
            return;
        EventBus.getDefault().post(new AppEvents.LessonProgressEvent(b, c));
    }

    /**
     * Handles type 14 steps with HandwritingActionBuilder in mode 1; a repeat count of 0 or less
     * falls back to 1, unlike the 3 used for follow writing.
     */
    private void showListenWriting(int b, int c) {
        QuestManager quest = (QuestManager) questManager.getQuests().get(b);
        HandwritingWordList words = quest.getHandwritingWords(c);
        int step = quest.getCurrentStep();

        int repeat = quest.getRepeat(c);
        if (repeat <= 0) {
            repeat = 1;
        }

        new HandwritingActionBuilder.Builder(getActivity())
                .setMode(1, repeat)
                .setPosition(b, step, c)
                .setWords(words.getWords()).show();
    }

    /**
     * Returns true when the step lists no auth scenes; otherwise each listed scene must be
     * unlocked in the PracticeHolder session, and the first locked one is named in a toast that
     * says where to unlock it.
     */
    private boolean checkRequiredLevels(int b, int c) {
        ArrayList<Integer> requireScenes = ((QuestManager) questManager.getQuests().get(b)).getAuthScenes(c);
        if (requireScenes == null)
            return true;

        LessonBook book = PracticeHolder.session;
        for (int i = 0; i < requireScenes.size(); ++i) {
            int sceneId = requireScenes.get(i);
            if (!book.isUnlocked(sceneId)) {
                String sceneName = book.getDisplayName(sceneId);
                AppUtils.showLongToast(String.format("下滑到自由闯关，找到【%s】，点击关卡解锁，才能开始任务。", sceneName));
                return false;
            }
        }

        return true;
    }

    /**
     * Each lesson's ScheduleTurn must reach the step's getStar value. Example: with getStar 2, a
     * lesson at 1 stops with a toast naming its scene and lesson, while 2 or 3 passes.
     */
    private boolean checkStarRequirement(int b, int c) {
        if (!checkRequiredLevels(b, c))
            return false;

        NoteBook book = PracticeHolder.getNoteBook();
        ArrayList<Integer> lessonIds = ((QuestManager) questManager.getQuests().get(b)).getLessonIds(c);
        int reqStarCount = ((QuestManager) questManager.getQuests().get(b)).getStar(c);
        for (int i = 0; i < lessonIds.size(); ++i) {
            int lessonId = lessonIds.get(i);
            int lessonIdx = book.LessonToIndex(lessonId);
            int state = book.ScheduleTurn(lessonIdx);

            if (state < reqStarCount) {
                String lessonName = book.ScheduleLessonName(lessonId);
                String sceneName = PracticeHolder.session.findSceneByLesson(lessonId);
                AppUtils.showLongToast(String.format("%s的%s尚未获得%s星", sceneName, lessonName, reqStarCount));
                return false;
            }
        }

        return true;
    }

    /**
     * Handles type 23 steps: passes at once when containsQuestId holds the linked quest; otherwise
     * the linked quest's stored day plus one is compared with the required day. Example: a stored
     * day of 4 gives day 5, which meets a requirement of 5.
     */
    private void showQuestDayReach(int b, int c) {
        QuestManager quest = ((QuestManager) questManager.getQuests().get(b));

        int questId = quest.getStepQuestId(c);
        int reqDays = quest.getQuestDay(c);
        // The linked unit's subtitle is read before any check, so getUnitById has to return a unit
        // for every quest id reaching this step.
        String questName = questManager.getUnitById(questId).subtitle;

        if (questManager.containsQuestId(questId)) {
            EventBus.getDefault().post(new AppEvents.LessonProgressEvent(b, c));
            return;
        }

        // A required day of 999 is never met by counting days; the toast then reports the linked
        // quest as not finished.
        if (reqDays == 999) {
            if (questManager.containsQuestId(questId)) {
                EventBus.getDefault().post(new AppEvents.LessonProgressEvent(b, c));
            } else {
                AppUtils.showLongToast(String.format("%s还未完成", questName, reqDays));
            }
            return;
        }

        int currentDay = AppPreferences.getQuestValueQuestDay(questId) + 1;

        if (currentDay >= reqDays) {
            EventBus.getDefault().post(new AppEvents.LessonProgressEvent(b, c));
        } else {
            AppUtils.showLongToast(String.format("%s还没有达到第%d天", questName, reqDays));
        }

    }

    /**
     * Action for quest state 11: after a network check, SpeedUpAnswerTask reads the current step's
     * data from the server and refreshes the row.
     */
    private void runUnlockTask(int b) {
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        new SpeedUpAnswerTask().execute(b);
    }

    /**
     * Handles type 21 steps: confirms a linked side quest, and on confirm checkSubLineTask claims
     * it if it is still available; the step is marked finished either way.
     */
    private void showQuestLink(final int b, final int c) {
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        String title = ((QuestManager) questManager.getQuests().get(b)).getMsg(c);
        // getStepQuestId gives the linked side quest's code, which checkSubLineTask compares with
        // the available units' lessonCode.
        final int questId = ((QuestManager) questManager.getQuests().get(b)).getStepQuestId(c);
        String content = ((QuestManager) questManager.getQuests().get(b)).getDisplayName(c);

        new MaterialDialog.Builder(getActivity()).title(content).iconRes(R.drawable.ic_launcher)
                .limitIconToDefaultSize().content(title).positiveText("挑战").negativeText("取消").cancelable(false).callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                checkSubLineTask(questId, b, c);
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

        }).show();
    }

    /**
     * Action 4 of handleSceneAction: states 8, 9, 10 and 11 only show a toast; any other state
     * opens ActivityMissionBack for the quest position.
     */
    private void showQuestState(int b) {
        int state = ((QuestManager) questManager.getQuests().get(b)).getQuestState();
        switch (state) {
            case 8:
                AppUtils.showLongToast(String.format("任务已过期，请先复活任务"));
                return;
            case 9:
            case 10:
                AppUtils.showLongToast(String.format("请升级到最新版最最日语"));
                return;
            case 11:
                AppUtils.showLongToast(String.format("请先领取今日任务"));
                return;
            default: {
                Intent intent = new Intent(getMainActivity(), ActivityMissionBack.class);
                intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_LIST_POSITION", b);
                startActivity(intent);
            }
            return;
        }
    }

    /**
     * Speed-up entry for quest state 6: the free dialog is offered while canStartQuest allows a
     * free speed-up, the coin dialog otherwise.
     */
    private void handleQuestClick(int b) {
        if (canStartQuest(b)) {
            showFreeSpeedUpDialog(b);
        } else {
            showSpeedUpDialog(b);
        }
    }

    /**
     * The arguments are the quest index and the coin cost taken from showSpeedUpDialog.
     */
    private void runQuestTask(int b, int c) {
        CoinSpeedUpTask task = new CoinSpeedUpTask();
        task.execute(b, c);
    }

    /**
     * Handles type 12 steps. State 1 shows a dialog whose start button plays the step's videos;
     * state 3 plays them directly; state 2 does nothing here, because dispatchQuestAction sends
     * state 2 of this type to runAction instead.
     */
    private void showQuestGain(int questIdx, int c) {
        final QuestManager quest = (QuestManager) questManager.getQuests().get(questIdx);
        final int entIdx = questIdx;

        AnalyticsReporterHolder.getInstance().logEventDetail(quest.getCurrentStep(), currentIndex, "question_gain_base");

        int state = quest.getStepState(c);
        switch (state) {
            case 1: {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());

                String title = quest.getDisplayName(c);
                String hint = quest.getLearnHint(c);
                builder.title(title);
                if (!TextUtils.isEmpty(hint)) {
                    builder.content(hint);
                }
                builder.positiveText("开始学习").callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        AnalyticsReporterHolder.getInstance().logEventDetail(quest.getCurrentStep(), currentIndex, "question_start_learn");
                        startLearnVideo(entIdx, c);
                    }
                });
                builder.cancelable(true);
                MaterialDialog dlg = builder.build();
                dlg.show();
            }
            break;
            case 3:
                AnalyticsReporterHolder.getInstance().logEventDetail(quest.getCurrentStep(), currentIndex, "end_learn");
                startLearnVideo(entIdx, c);
                break;
        }

    }

    /**
     * Reloads the current quests from the server and rebuilds the list for the current book.
     */
    private void runQuestSyncTask(int b) {
        new SyncQuestListTask().execute(b);
    }

    /**
     * 用于生成题目Intent
     * @param questionId 题目ID
     * @param pageType  页面类型
     * @param questIdx 课程下标
     * @param stepIdx 任务步骤下标
     * @param toolbarTitle Actionbar的标题
     * @param subRequire 提交要求
     * @return intent
     */
    private Intent createQuestionPageIntent(int questionId, String pageType, int questIdx, int stepIdx, String toolbarTitle,String subRequire) {
        Intent intent = new Intent(getActivity(), ActivityQuestionPageV2.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", questionId);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_TYPE", pageType);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", toolbarTitle);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_SUBMIT_REQUIRE", subRequire);
        return intent;
    }

    /**
     * do the presetup for every practice startup
     * @param questIdx  the id of quest
     * @param stepIdx   the index in quest
     */
    private void startQuest(int questIdx, int stepIdx) {
        // 网络不好无法进入任务
        if (!(DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext()))) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        // A null quest entry ends the call without a message.
        QuestManager quest_manager = (QuestManager) questManager.getQuests().get(questIdx);
        if (quest_manager == null) return;
        int questionId = quest_manager.getQuestionPageId(stepIdx);
        String pageType = quest_manager.getQuestionPageType(stepIdx);
        String submitRequire = quest_manager.getSubmitRequire(stepIdx);
        String questName = quest_manager.getDisplayName(stepIdx);
        String passRate = quest_manager.getInputPassRate(stepIdx);
        // An empty pass rate falls back to 0.75; otherwise the string is parsed, e.g. "0.8" gives
        // 0.8. It is stored in the shared SimilarityMatcher before the page loads, so later
        // matches that use the matcher's threshold see it.
        SimilarityMatcher.getInstance().threshold = passRate.isEmpty() ? 0.75 : Double.valueOf(passRate);

        // QuestLoadTask reads these fields in doInBackground and onPostExecute, so all are set
        // before execute().
        QuestLoadTask questLoadTask = new QuestLoadTask();
        questLoadTask.pageId = questionId;
        questLoadTask.pageType = pageType;
        questLoadTask.submitRequire = submitRequire;
        questLoadTask.title = questName;
        questLoadTask.questIdx = questIdx;
        questLoadTask.stepIdx = stepIdx;
        questLoadTask.execute();


    }

    /**
     * Redeem-code dialog: the positive button is enabled only while the input is non-empty, the
     * keyboard's Go key presses it, and both the neutral button and a link in the message open the
     * shared-code picker.
     */
    private void showPasswordDialog() {
        final MaterialDialog passwordDialog = new MaterialDialog.Builder(getContext())
                .title("最最口令")
                .positiveText("获取")
                .alwaysCallInputCallback()
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("输入口令", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // Enable buttons(positive: OK) only when there is text in the input
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(!TextUtils.isEmpty(input));
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The input is trimmed and converted to half-width characters before
                        // submitRedeemCode, so full-width input resolves like its half-width form.
                        EditText input = dialog.getInputEditText();
                        if (null != input && !TextUtils.isEmpty(input.getText())) {
                            String code = input.getText().toString().trim();
                            code = AppUtils.toHalfWidth(code);
                            submitRedeemCode(getContext(), code);
                        } else {
                            AppUtils.showLongToast("输入不可为空");
                        }

                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    }
                })
                .neutralText("免费口令")
                .neutralColor(getResources().getColor(R.color.add_mission_card_word_color))
                .positiveColor(getResources().getColor(R.color.add_mission_card_word_color))
                .build();
        // Set after build() because the listener refers to passwordDialog's input field, which
        // only exists once the dialog is built.
        passwordDialog.getActionButton(DialogAction.NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareCodeDialog(passwordDialog.getInputEditText());
            }
        });

        EditText edittext = passwordDialog.getInputEditText();
        // The keyboard shows a Go action; the listener below treats it as pressing the positive
        // button and reports it handled.
        edittext.setImeOptions(EditorInfo.IME_ACTION_GO);
        passwordDialog.getInputEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //按下前往键时触发确定
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    passwordDialog.getActionButton(DialogAction.POSITIVE).performClick();
                    return true;
                }

                return false;
            }
        });

        // 可以点击输入
        String[] keywords =  {"こそあど", "にで练习", "动词ます形"};
        // The message lists the keywords joined by the divider, so three keywords become one
        // string with two dividers.
        String divier = "、";
        String dialog_content = keywords[0];
        for (int i = 1; i < keywords.length; i++) {
            dialog_content += divier + keywords[i];
        }


        String dialog_info = String.format("输入最最口令，获取专项习题。您可以输入如：%s等口令，获取练习题。我们也开放了一批%s，点击即可选取。", dialog_content, "免费口令");
        SpannableString ss = new SpannableString(dialog_info);
        List<String> keywordList = new ArrayList<>();
        keywordList.addAll(Arrays.asList(keywords));
        keywordList.add("免费口令");

        //设置消息文本中 可点击事件 的 文字部分
        for (int i = 0; i < keywordList.size(); i++) {
            final String option = keywordList.get(i);
            // Each clickable span covers the first occurrence of its keyword in the message text;
            // each keyword appears there once.
            int start = dialog_info.indexOf(option);
            int end = start + option.length();
            ss.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    if(option.equals("【最最日语】")){
                        QrCodeUtils.showSaveQrDialog(getActivity(), R.drawable.zz_wechat_official_account);

                        return;
                    }
                    else if((option.equals("免费口令"))){
                        showShareCodeDialog(edittext);
                        return;
                    }
                    else if (Arrays.asList(keywords).contains(option)){
                        edittext.setText(option);
                        edittext.setSelection(option.length());
                    }
                }
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    ds.setColor(getResources().getColor(R.color.add_mission_card_word_color));
                    ds.setUnderlineText(true);      //设置下划线
                }

            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        }
        passwordDialog.setContent(ss);

        passwordDialog.show();
    }

    /**
     * Handles type 26 steps: loads any question page by id for testing. The input is a number
     * followed by an optional mode: none is a normal test, t and tr are page-submit modes with tr
     * also requiring read_answer, and m is an exam; submitRequire is none unless the mode is tr.
     */
    private void showDebugQuestionDialog(int questIdx, int stepIdx) {
        // 网络不好无法进入任务
        if (!(DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext()))) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }
        QuestManager questManager = (QuestManager) this.questManager.getQuests().get(questIdx);
        if (null == questManager)
            return;

        String passRate = questManager.getInputPassRate(stepIdx);
        // Debug loads set the matcher threshold from the step's pass rate the same way startQuest
        // does.
        SimilarityMatcher.getInstance().threshold = passRate.isEmpty() ? 0.75 : Double.parseDouble(passRate);

        new MaterialDialog.Builder(getContext())
                .title("调试试题")
                .positiveText("确定")
                .alwaysCallInputCallback()
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input("idmode，mode省略则为测试", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                        // Enable buttons(positive: OK) only when there is text in the input
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(!TextUtils.isEmpty(input));
                    }
                })
                .content("输入格式：数字加字母，字母不填默认test模式。\n\n模式示例：\n 20/20m/20t/20tr\n分别为\n测试/模拟测试/逐页提交/逐页提交并录音")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        EditText input = dialog.getInputEditText();
                        if (null != input && !TextUtils.isEmpty(input.getText())) {
                            String code = input.getText().toString();
                            // Example: 20tr yields id 20 and mode tr. The pattern is
                            // case-insensitive but the switch below compares exact lowercase
                            // strings, so 20T reaches the unsupported-mode toast.
                            Pattern pattern = Pattern.compile("^(\\d+)([a-z]*)$", Pattern.CASE_INSENSITIVE);
                            Matcher matcher = pattern.matcher(code);
                            if (matcher.find() && matcher.groupCount() == 2) {
                                String stringId = matcher.group(1);
                                String stringMode = matcher.group(2);

                                QuestLoadTask questLoadTask = new QuestLoadTask();
                                questLoadTask.pageId = Integer.parseInt(stringId);
                                questLoadTask.title = stringId + " - ";
                                questLoadTask.questIdx = questIdx;
                                questLoadTask.stepIdx = stepIdx;
                                questLoadTask.submitRequire = "none"; // 调试模式默认无提交要求

                                // Mode letters map to page types: empty to normal, t and tr to
                                // page_submit, m to exam, and the title gets a matching suffix
                                // after "<id> - ".
                                switch (stringMode) {
                                    case "":
                                        questLoadTask.title += "测试";
                                        questLoadTask.pageType = "normal";
                                        break;
                                    case "t":
                                        questLoadTask.title += "句型练习";
                                        questLoadTask.pageType = "page_submit";
                                        break;
                                    case "tr":
                                        questLoadTask.title += "句型练习-录音";
                                        questLoadTask.pageType = "page_submit";
                                        questLoadTask.submitRequire = "read_answer"; // 句型逐页录音提交
                                        break;
                                    case "m":
                                        questLoadTask.title += "模拟考试";
                                        questLoadTask.pageType = "exam";
                                        break;
                                    default:
                                        AppUtils.showLongToast("该模式不支持");
                                        return;
                                }

                                questLoadTask.execute();
                            } else {
                                AppUtils.showLongToast("输入格式不合法");
                            }
                        } else {
                            AppUtils.showLongToast("输入不可为空");
                        }

                    }
                })
                .show();
    }

    /**
     * Mission picker for NetworkCheckEvent. With more than one available unit, the list is
     * narrowed and ordered by the bundled local_quest_list: units follow the file's order and
     * units not named there are dropped. An empty match or a read or parse error keeps the full
     * list. Example: units with codes 10, 20 and 30 and a file listing 30, 10 give the list 30,
     * 10.
     */
    private void showAddMissionDialog() {
        List<ClassQuestManager.CourseUnit> lessonUnitList = questManager.getAvailableLessons();
        if (lessonUnitList.size() <= 0) {
            return;
        }
        List<ClassQuestManager.CourseUnit> lessonUnitList_partly = null;
        //有多个任务时，按本地任务列表筛选并排序
        if(lessonUnitList.size()>1){
            try{
                String local_quest_list = AppUtils.readRawResource(R.raw.local_quest_list);
                JSONObject questList = new JSONObject(local_quest_list);
                JSONArray questList_partly = questList.getJSONArray("quest_list");
                List<ClassQuestManager.CourseUnit> matchedList = new ArrayList<>();

                for(int j=0; j<questList_partly.length(); j++){
                    JSONObject questJSONObject = questList_partly.getJSONObject(j);
                    int quest_id = questJSONObject.getInt("quest_id");
                    //看看在当前的lesson_list列表中有没有
                    for(int i=0;i<lessonUnitList.size();i++){
                        ClassQuestManager.CourseUnit lesson = lessonUnitList.get(i);
                        // The inner loop stops at the first match, so each file entry adds at most
                        // one unit.
                        if(quest_id==lesson.lessonCode.intValue()){
                            matchedList.add(lesson);
                            break;
                        }
                    }
                }
                lessonUnitList_partly = matchedList;
            }catch(Exception ex){
                // 读取失败时使用全部任务
            }

        }

        if(lessonUnitList_partly!=null&&!lessonUnitList_partly.isEmpty()){
            lessonUnitList=lessonUnitList_partly;
        }

        int size = lessonUnitList.size();
        String[] nameArray = new String[size];
        // Both bounds equal the list size here; the subtitles become the picker's items in list
        // order, so item positions match unitList indexes.
        for (int i = 0; i < size && i < lessonUnitList.size(); i++) {
            nameArray[i] = lessonUnitList.get(i).subtitle;
        }

        final List<ClassQuestManager.CourseUnit> unitList = lessonUnitList;
        // autoDismiss(false) keeps the picker open after a choice; showChallengeDialog closes it
        // only when a claim starts.
        new MaterialDialog.Builder(getActivity())
                .title("添加任务")
                .items(nameArray)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        ClassQuestManager.CourseUnit lessonUnit = unitList.get(which);
                        showChallengeDialog(dialog, lessonUnit);

                    }
                })
                .autoDismiss(false)
                .show();
    }

    /**
     * Handles type 10 steps. State 1 offers either playing the videos or answering the step's
     * questions, which starts the walk at question 0; state 3 plays the videos; other states do
     * nothing here.
     */
    private void handleQuestStep(final int questIdx, final int stepIdx) {
        final QuestManager questManager = (QuestManager) this.questManager.getQuests().get(questIdx);
        //记录练习内容
        AnalyticsReporterHolder.getInstance().logEventDetail(questManager.getCurrentStep(),currentIndex,"base");
        int state = questManager.getStepState(stepIdx);
        switch (state) {
            case 1: {
                String buttonText = "开始听课";
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
                builder.title("解锁任务");
                builder.content("要想解锁任务，你需要答对所有的问题。问题的答案都在课程里面。你是答题还是听课呢？");
                builder.positiveText(buttonText).neutralText("开始答题").callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        dialog.dismiss();
                        // show choices dialog
                        currentIndex = 0;
                        // advanceQuestion and the question dialogs read currentIndex2, so both
                        // indexes are set before the walk begins.
                        currentIndex2 = stepIdx;
                        advanceQuestion(questIdx);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        AnalyticsReporterHolder.getInstance().logEventDetail(questManager.getCurrentStep(),currentIndex,"action_learn");
                        startLearnVideo(questIdx, stepIdx);
                    }
                });
                builder.cancelable(true);
                MaterialDialog dialog = builder.build();
                dialog.show();
            }
            break;
            case 3: {
                AnalyticsReporterHolder.getInstance().logEventDetail(questManager.getCurrentStep(),currentIndex,"end_learn");
                startLearnVideo(questIdx, stepIdx);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Multiple-choice question of the walk. The positive button is enabled only when the checked
     * items equal the answer set exactly. Example: with answers {0, 2}, checking 0 and 2 enables
     * it, checking only 0 fails the size test, and checking 0 and 1 fails because 1 is not an
     * answer.
     */
    private void showMultiChoiceDialog(String title,
                                       ArrayList<String> candidates,
                                       final Set<Integer> selectedList,
                                       final int questIdx) {
        final QuestManager questManager = (QuestManager) this.questManager.getQuests().get(questIdx);

        int state = questManager.getStepState(currentIndex2);
        // On the last question the positive label is the step's finish action, gain coins for a
        // step in state 2 and unlock otherwise; earlier questions are labeled next.
        final String action_custom = (state == 2) ? "得金" : "解锁";
        final String nextButtonText = (isLastPage(questIdx)) ? action_custom : "下一题";
        String[] cs = candidates.toArray(new String[candidates.size()]);
        // The chained call at the end disables the positive button once the dialog is shown, so
        // nothing can be confirmed before a selection.
        new MaterialDialog.Builder(getActivity())
                .title(title)
                .items(cs)
                .alwaysCallInputCallback()
                .itemsCallbackMultiChoice(new Integer[]{}, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // Only the exact set of correct choices enables the positive button
                        if (selectedList.size() != which.length) {
                            dialog.getActionButton(DialogAction.POSITIVE).setText("没答对");
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);                     // disabling ok button
                        } else {
                            boolean allSelected = true;
                            for (int i = 0; i < which.length; i++) {
                                if (!selectedList.contains(which[i])) {
                                    allSelected = false;
                                    break;
                                }
                            }
                            if (allSelected) {
                                ConfigHolder.getInstance().playSound(6);
                                dialog.getActionButton(DialogAction.POSITIVE).setText(nextButtonText);
                                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);                     // enabling ok button
                            } else {
                                dialog.getActionButton(DialogAction.POSITIVE).setText("没答对");
                                dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);                     // disabling ok button
                            }
                        }
                        return true;
                    }
                })
                .positiveText("没答对")
                .neutralText("听课")
                .negativeText("放弃")
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // For type 16 steps the listen button reopens the video choice list
                        // without the gain button; other types play the videos from the start.
                        if((((QuestManager) FragmentSceneListNew.this.questManager.getQuests().get(questIdx)).getMainTypeCode(currentIndex2)==16)){
                            showChoiceDialog(questIdx, currentIndex2, false);
                        }
                        else{
                            AnalyticsReporterHolder.getInstance().logEventDetail(questManager.getCurrentStep(),currentIndex,"choice_dlg_learn");
                            startLearnVideo(questIdx, currentIndex2);
                        }
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        AnalyticsReporterHolder.getInstance().logEventDetail(questManager.getCurrentStep(),currentIndex,"choice_ans");
                        // Accepting moves to the next question; advanceQuestion ends the walk when
                        // the index reaches the list size.
                        currentIndex = currentIndex + 1;
                        advanceQuestion(questIdx);
                    }
                })
                .alwaysCallMultiChoiceCallback()
                .cancelable(false)
                .show()
                .getActionButton(DialogAction.POSITIVE).setEnabled(false);
    }

    /**
     * Handles type 3 steps: the step names an evaluation scene whose getMetalLevel must be 3 or
     * more before LessonProgressEvent marks it done and claims the reward. An index at or past the
     * session's scene count shows an error toast instead.
     */
    private void checkRatingAndPost(int questIdx, int stepIdx) {
        QuestManager qm = (QuestManager) questManager.getQuests().get(questIdx);
        int s_scene_idx = qm.getEvalSceneIdx(stepIdx);

        if (s_scene_idx >= PracticeHolder.session.getCount()) {
            AppUtils.logDebug("Error s_scene_idx: " + String.valueOf(s_scene_idx));
            AppUtils.showLongToast("检测标准错误");
            return;
        }

        int s_score = PracticeHolder.session.getMetalLevel(s_scene_idx);
        if (s_score >= 3) {
            EventBus.getDefault().post(new AppEvents.LessonProgressEvent(questIdx, stepIdx));
        } else {
            AppUtils.showLongToast("您还没有达到评级，加油哦！");
        }
    }

    /**
     * Reward dialog for types 12 and 16 in state 2: answering starts the question walk at question
     * 0 of this step, and listening returns to the videos.
     */
    private void showAnswerGainDialog(int questIndex, int stepIdx) {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
        dialogBuilder.title("答题得金");
        dialogBuilder.content("刚才的课程好好学习了吗，答案都在课程里。答对所有问题，就能得到金币哦。");
        dialogBuilder.positiveText("答题").neutralText("听课").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNeutral(MaterialDialog dialog) {
                dialog.dismiss();
                // Type 16 returns to the video choice list without the gain button; other types
                // replay the videos from the first item.
                if((((QuestManager) questManager.getQuests().get(questIndex)).getMainTypeCode(stepIdx)==16)){
                    showChoiceDialog(questIndex, stepIdx, false);
                }
                else{
                    AnalyticsReporterHolder.getInstance().logEventDetail(((QuestManager) questManager.getQuests().get(questIndex)).getCurrentStep(),currentIndex,"question_gain_learn");
                    startLearnVideo(questIndex, stepIdx);
                }
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                currentIndex = 0;
                currentIndex2 = stepIdx;
                advanceQuestion(questIndex);
            }
        });
        dialogBuilder.cancelable(true);
        MaterialDialog dialog = dialogBuilder.build();
        dialog.show();
    }

    /**
     * Handles type 5 steps: after the auth-scene and lesson checks, the committed selection opens
     * ActivityRecite in words mode 0; an empty selection shows a toast and commits nothing.
     */
    private void startRecite(int questIdx, int stepIdx) {
        if (!checkRequiredLevels(questIdx, stepIdx)) {
            return;
        }
        QuestManager qm = (QuestManager) questManager.getQuests().get(questIdx);
        ArrayList<Integer> lessonIds = qm.getLessonIds(stepIdx);
        if (!scheduleLevels(lessonIds)) {
            return;
        }
        if (PracticeHolder.getNoteBook().ShowSize() != 0) {
            PracticeHolder.getNoteBook().AllTmpToRockAndUpdateModifiedTime();
            int color = AppUtils.getDailyColor();
            PracticeHolder.session.changed = true;
            Intent intent = new Intent(getActivity(), ActivityRecite.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", color);
            intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 0);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIdx);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepIdx);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        } else {
            AppUtils.showLongToast("No words");
        }
    }

    /**
     * Fill-in question of the walk. The answer may list alternatives separated by |, so a|b
     * accepts a close match to either; every input change is checked with SimilarityMatcher at
     * 0.75 and enables the positive button on a match.
     */
    private void showInputQuestion(String question, String answer, int questIdx) {
        QuestManager manager = questManager.getQuests().get(questIdx);
        final String posBtn = manager.getStepState(currentIndex2) == 2 ? "得金" : "解锁";
        final String nextBtn = !isLastPage(questIdx) ? "下一题" : posBtn;
        final QuestManager quest = manager;
        // split takes a regex, so the bar is escaped; an answer without a bar becomes a
        // one-element array.
        final String[] answerTxt = answer.split("\\|");

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .content(question)
                .positiveText("没答对")
                .neutralText("听课")
                .negativeText("放弃")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        QuestManager manager = FragmentSceneListNew.this.questManager.getQuests().get(questIdx);
                        int type = manager.getMainTypeCode(currentIndex2);
                        if (16 == type) {
                            FragmentSceneListNew.this.showChoiceDialog(questIdx, currentIndex2, false);
                        } else {
                            AnalyticsReporterHolder.getInstance().logEventDetail(quest.getCurrentStep(), currentIndex, "input_dlg_learn");
                            startLearnVideo(questIdx, currentIndex2);
                        }
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        AnalyticsReporterHolder.getInstance().logEventDetail(quest.getCurrentStep(), currentIndex, "input_ans");
                        currentIndex++;
                        advanceQuestion(questIdx);
                    }
                })
                .cancelable(false)
                .alwaysCallInputCallback()
                .input("请填入括号内的文字", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        if (SimilarityMatcher.getInstance().findBestMatch(input.toString(), answerTxt, 0.75)) {
                            ConfigHolder.getInstance().playSound(6);
                            dialog.getActionButton(DialogAction.POSITIVE).setText(nextBtn);
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        } else {
                            dialog.getActionButton(DialogAction.POSITIVE).setText("没答对");
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        }
                    }
                })
                .show();

        // the positive button stays locked until a matching answer is typed
        dialog.getActionButton(DialogAction.POSITIVE).setText("没答对");
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
    }

    /**
     * Handles type 33 steps: like startRecite, but the words come from selectWordsFromList instead
     * of the lesson schedule and no auth-scene check is made.
     */
    private void startRecite2(int questIdx, int stepItemIdx) {
        QuestManager manager = questManager.getQuests().get(questIdx);

        ArrayList<Integer> levelIds = manager.getListIds(stepItemIdx);
        String baseType = manager.getListBase(stepItemIdx);

        if (false == selectWordsFromList(levelIds, baseType)) {
            AppUtils.showLongToast("单词准备失败");
            return;
        }

        boolean ret = (0 != PracticeHolder.getNoteBook().ShowSize());
        if (true != ret) {
            AppUtils.showLongToast("No words");
            return;
        }

        PracticeHolder.getNoteBook().AllTmpToRockAndUpdateModifiedTime();

        int color = AppUtils.getDailyColor();
        PracticeHolder.session.changed = true;
        {
            Intent intent = new Intent(getActivity(), ActivityRecite.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", color);
            intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 0);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIdx);
            intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepItemIdx);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        }
    }

    /**
     * Confirms one picked mission: its pre-auth scene must be unlocked, then ClaimRewardTask
     * starts with the unit's lessonCode and the picker closes; otherwise the scene's hint explains
     * what to unlock first.
     */
    private void showChallengeDialog(final MaterialDialog parentDialog, final ClassQuestManager.CourseUnit unit) {
        new MaterialDialog.Builder(getActivity())
                .title(unit.subtitle)
                .content(unit.category)
                .positiveText("挑战")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        int scene = unit.getPreAuthScene();
                        if (PracticeHolder.session.isUnlocked(scene)) {
                            runClaimTask(unit.lessonCode);

                            if (null != parentDialog && parentDialog.isShowing()) {
                                parentDialog.dismiss();
                            }
                        } else {
                            showEnableHint(PracticeHolder.session.getHint(scene));
                        }
                    }
                })
                .show();
    }

    /**
     * Shares a step's image; toGroup becomes the session flag of createShareBitmap, which picks
     * the analytics event and the link channel.
     */
    private void shareWork(int questIdx, int stepItemIdx, boolean toGroup) {
        QuestManager quest = questManager.getQuests().get(questIdx);
        if (5004 != quest.getCurrentQuestId()) {
            Bitmap bitmap = createShareBitmap(questIdx, stepItemIdx, toGroup);
            Utils.UMAdapt.ImageMedia media =
                    new Utils.UMAdapt.ImageMedia(getActivity(), bitmap);
            EventBus.getDefault().post(new AppEvents.ShareEvent(questIdx, stepItemIdx, media, toGroup));
        } else {
            // quest 5004 lets the user pick one of the saved works instead
            shareWorks(questIdx, stepItemIdx);
        }
    }

    /**
     * Central step of the question walk: shows question currentIndex of step currentIndex2, or
     * ends the walk once the index reaches the list size. At the end a step in state 2 claims its
     * reward through ActionTask; any other state is marked finished with QuestFinishedEvent and a
     * sound, with no reward call.
     */
    private void advanceQuestion(int questIdx) {
        QuestManager manager = questManager.getQuests().get(questIdx);
        QuestionList list = manager.getQuestions(currentIndex2);

        if (currentIndex >= list.size()) {
            // successfully finished all tests
            int step = manager.getStepState(currentIndex2);
            if (step == 2) {
                runActionTask(questIdx, currentIndex2);
            } else {
                EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(questIdx, currentIndex2));
                ConfigHolder.getInstance().playSound(8);
                AnalyticsReporterHolder.getInstance().logEventDetail(manager.getCurrentStep(), currentIndex, "unlock");
            }
        } else {
            AnalyticsReporterHolder.getInstance().logEventDetail(manager.getCurrentStep(), currentIndex, "question");
            try {
                String type = list.getQuestionType(currentIndex);
                // Only the input and choice types are shown; any other type shows nothing and the
                // walk stops there.
                if (type.equals("input")) {
                    showInputQuestion(list.getQuestion(currentIndex), list.getAnswer(currentIndex), questIdx);
                } else if (type.equals("choice")) {
                    showMultiChoiceDialog(list.getQuestion(currentIndex), list.getChoices(currentIndex), list.getAnswerSet(currentIndex), questIdx);
                }

            } catch (JSONException e1) {
                // A JSON error while reading the question leaves the walk stopped with only a
                // stack trace.
                e1.printStackTrace();
            }
        }
    }

    /**
     * Handles type 20 steps by opening ActivityTalkRoom. Local quests use getTalkGroupTag and
     * remote ones getTalkGroupName, and an empty tag stops with a toast. Content type is 0 for
     * video, 1 for voice and 2 for text; other values put no content extra.
     */
    private void openTalkRoom(int questIdx, int stepItemIdx) {
        QuestManager quest = questManager.getQuests().get(questIdx);
        if (null == quest) {
            return;
        }
        String groupTag;
        if (!quest.isCurrentRemote()) {
            groupTag = quest.getTalkGroupTag(stepItemIdx);
        } else {
            groupTag = quest.getTalkGroupName(stepItemIdx);
        }
        if (TextUtils.isEmpty(groupTag)) {
            AppUtils.showLongToast("group_tag 错误，无法启动");
            return;
        }
        // The format joins an empty prefix with the tag, so chatId equals groupTag.
        String chatId = String.format("%s%s", "", groupTag);
        String title = String.format("语音室：%s", quest.getTitlePart(stepItemIdx));
        String theme = quest.getThemeName(stepItemIdx);
        // The image URI may be null when buildQuestUri finds no image or URL.
        Uri imageUri = buildQuestUri(questIdx, stepItemIdx);
        int averageLength = quest.getRecordAverageLength(stepItemIdx);
        Intent intent = new Intent(getActivity(), ActivityTalkRoom.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", quest.getCurrentQuestId());
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", quest.getCurrentStep());
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepItemIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG", chatId);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", title);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME", theme);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_URI", imageUri);
        // The average record length extra is added only when it is positive.
        if (averageLength > 0) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_RECORD_AVERAGE_LENGTH", averageLength);
        }

        // A step voice path becomes a full URL through buildQuestUrl; an empty path puts no voice
        // extra.
        String voice = quest.getVoiceUrl(stepItemIdx);
        if (!TextUtils.isEmpty(voice)) {
            String url = buildQuestUrl(voice);
            intent.putExtra("com.bradedex.xz_cidao.VAL_VOICE_URL", url);
        }

        String type = quest.getTalkRoomType(stepItemIdx);
        // For video rooms the play list is renamed to the theme; a null play list is still put as
        // the extra.
        if (type.equals("video")) {
            VideoPlayList playList = quest.buildPlayList(stepItemIdx, 0);
            if (null != playList) {
                playList.setName(quest.getThemeName(stepItemIdx));
            }
            intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", playList);
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE", 0);
        } else if (type.equals("voice")) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE", 1);
        } else if (type.equals("text")) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE", 2);
        }

        // Message type text maps to 1; any other value, including empty, maps to 0.
        type = quest.getTalkRoomMessageType(stepItemIdx);
        if (type.equals("text")) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_MESSAGE_TYPE", 1);
        } else {
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_MESSAGE_TYPE", 0);
        }
        startActivity(intent);
    }

    private void showEnableHint(String typeName) {
        String hint = String.format("请先开启%s,才能进行该任务。", typeName);
        new MaterialDialog.Builder(getActivity())
                .title("提示")
                .content(hint)
                .positiveText("知道了")
                .cancelable(true)
                .show();
    }

    /**
     * Handles type 24 steps: opens ActivityTalkRoomDialog with the same group-tag choice as
     * openTalkRoom, plus the step's dialog data path and lesson number.
     */
    private void openTalkRoomDialog(int questIdx, int stepItemIdx) {
        QuestManager quest = questManager.getQuests().get(questIdx);
        if (null == quest) {
            return;
        }
        String groupTag;
        if (!quest.isCurrentRemote()) {
            groupTag = quest.getTalkGroupTag(stepItemIdx);
        } else {
            groupTag = quest.getTalkGroupName(stepItemIdx);
        }
        if (TextUtils.isEmpty(groupTag)) {
            AppUtils.showLongToast("group_tag 错误，无法启动");
            return;
        }
        String title = String.format("语音室：%s", quest.getTitlePart(stepItemIdx));
        String theme = quest.getThemeName(stepItemIdx);
        String dialogPath = quest.getTalkRoomDataPath(stepItemIdx);
        int lessonNo = quest.getLessonNo(stepItemIdx);

        Intent intent = new Intent(getActivity(), ActivityTalkRoomDialog.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", quest.getCurrentQuestId());
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", quest.getCurrentStep());
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepItemIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG", groupTag);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", title);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME", theme);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_DATA_PATH ", dialogPath);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_LESSON_NO", lessonNo);
        startActivity(intent);
    }

    /**
     * Share path for quest 5004: lists the words that have a cached handwriting image and shares
     * the chosen image file; when none are cached a toast is shown.
     */
    private void shareWorks(int questIdx, int stepItemIdx) {
        String[] files = collectWritingFiles(questIdx);
        if (files.length <= 0) {
            AppUtils.showLongToast("还没有可以分享的作品");
            return;
        }

        new MaterialDialog.Builder(getActivity())
                .items(files)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // The path is resolved again at selection time; a null result shows the
                        // no-works toast instead of sharing.
                        String fileName = files[position];
                        String path = findWritingFile(fileName);
                        if (null != path) {
                            Utils.UMAdapt.ImageMedia media = new Utils.UMAdapt.ImageMedia(FragmentSceneListNew.this.getActivity(), new File(path));
                            EventBus.getDefault().post(new AppEvents.ShareEvent(questIdx, stepItemIdx, media, false));
                        } else {
                            AppUtils.showLongToast("还没有可以分享的作品");
                        }
                    }
                })
                .show();
    }

    /**
     * Handles type 1 steps: an existing check-in today marks the step finished at once; otherwise,
     * with network, ClockInEvent is posted and the step is marked finished right after it, without
     * waiting for the check-in result.
     */
    private void requestStart(int questIdx, int currentIndex) {
        boolean clocked = SyncManagerHolder.getInstance().isCheckedInToday();
        if (clocked) {
            EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(questIdx, currentIndex));
            return;
        }

        boolean connected = DialogUtils.isNetworkAvailable(getActivity());
        if (!connected) {
            DialogUtils.showMessage("需要联网才可打卡", "", false, getActivity());
            return;
        }

        EventBus.getDefault().post(new AppEvents.ClockInEvent());

        EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(questIdx, currentIndex));
    }

    /**
     * Action for quest state 9, and for onRewardClick when compareProgress is -1: moves the quest
     * to the id from getVersionCode(). QuestionnaireUpgrader.upgradeAcross maps the old id,
     * completed count and step to a status that QuestStatusTask sends to the server.
     */
    private void showUpgradeDialog(final int questIdx) {
        boolean connected = DialogUtils.isNetworkAvailable(getActivity());
        if (!connected) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        QuestManager quest = questManager.getQuests().get(questIdx);
        // The old id, step and completed count are captured when the dialog is built, so the
        // upgrade uses the values current at that moment.
        final int oldId = quest.getCurrentQuestId();
        final int oldStep = quest.getCurrentStep();
        final int oldStat = quest.getCompletedCount();
        final int newId = quest.getVersionCode();

        new MaterialDialog.Builder(getActivity())
                .cancelable(true)
                .title("任务整体升级")
                .content("新版任务做了较大改变，需要您升级任务，才能继续使用。注意：在新的任务安排中，您的任务进度会发生一些变化。")
                .positiveText("升级")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // upgradeAcross runs on the main thread when the button is pressed; only
                        // the server call runs in QuestStatusTask.
                        int status = QuestionnaireUpgrader.getInstance().upgradeAcross(oldId, oldStat, newId, oldStep);
                        new QuestStatusTask().execute(questIdx, status);
                    }
                })
                .show();
    }

    /**
     * Handles type 34 steps: passes the step's quiz data and quest identifiers to
     * ActivityTranslateQuiz.
     */
    private void startTranslateQuiz(int questIdx, int stepItemIdx) {
        QuestManager quest = questManager.getQuests().get(questIdx);
        Intent intent = new Intent(getMainActivity(), ActivityTranslateQuiz.class);
        intent.putStringArrayListExtra("com.bradedex.xz_cidao.VAL_TRANSLATE_QUIZ_DATA", quest.getQuizData(stepItemIdx));
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", quest.getCurrentQuestId());
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", quest.getCurrentStep());
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", stepItemIdx);
        startActivity(intent);
    }

    /**
     * Handles type 2 steps: the positive button shares with the session flag false and the neutral
     * one with true; neutral does not dismiss the dialog itself.
     */
    private void showShareDialog(final int questIdx, final int stepItemIdx) {
        new MaterialDialog.Builder(getContext())
                .title("微信分享")
                .content("分享我的日语学习进展。")
                .positiveText("分享到朋友圈")
                .negativeText("取消")
                .neutralText("分享到微信群")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        shareWork(questIdx, stepItemIdx, false);
                        dialog.dismiss();
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        shareWork(questIdx, stepItemIdx, true);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Handles type 4 steps by playing the step's videos from the first item.
     */
    private void resumeStep(int questIdx, int currentIndex) {
        startLearnVideo(questIdx, currentIndex);
    }

    /**
     * The arguments become LeaveRequestTask's quest index, second value and coin amount; the only
     * caller passes 1, which gives 100.
     */
    private void prepareAndLoad(int questIdx, int stepItemIdx) {
        int points = toPoints(stepItemIdx);
        LeaveRequestTask task = new LeaveRequestTask();
        task.execute(questIdx, stepItemIdx, points);
    }

    /**
     * Video choice list for types 15, 16 and 18 and for the listen buttons of type 16 questions.
     * Rows map to the step's videos; for a type 18 step past state 1 whose good is not owned, one
     * more row opens the sale dialog. When courseLearned is true and the step is in state 2 a
     * positive button claims the reward through runAction.
     */
    private void showChoiceDialog(final int questIdx, final int currentIndex, boolean courseLearned) {
        final QuestManager quest = questManager.getQuests().get(questIdx);
        ArrayList<String> list = quest.getVdataNames(currentIndex);
        if (list.size() <= 0) {
            return;
        }

        int coureType = quest.getMainTypeCode(currentIndex);
        // course steps (type 18) offer the unread course info as an extra entry
        if (quest.getStepState(currentIndex) != 1) {
            if (18 == coureType) {
                // The sale row appears only when SyncManagerHolder reports the step's good id as
                // not owned.
                int courseId = quest.getGoodId(currentIndex);
                boolean ret = SyncManagerHolder.getInstance().hasGoodId(courseId);
                if (ret != true) {
                    String string = "课程情报：必读";
                    list.add(string);
                }
            }
        }

        boolean blockMode = false;
        // Gain mode needs courseLearned, which dispatchAction passes as true and the type 16
        // listen buttons of the question dialogs pass as false.
        if (true == courseLearned && quest.getStepState(currentIndex) == 2) {
            blockMode = true;
        }

        final boolean gain = blockMode;
        final String[] choices = list.toArray(new String[list.size()]);
        String hint = quest.getLearnHint(currentIndex);
        String name = quest.getDisplayName(currentIndex);
        hint = TextUtils.isEmpty(hint) ? name : hint;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(hint)
                .items(choices)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Rows with an index below the video id count play from that video; the
                        // extra sale row lies after them.
                        if (which < quest.getVdataIds(currentIndex).size()) {
                            AnalyticsReporterHolder.getInstance().logEventDetail(quest.getCurrentStep(), FragmentSceneListNew.this.currentIndex, "question_gain_base");

                            int state = quest.getStepState(currentIndex);
                            if (state == 1) {
                                AnalyticsReporterHolder.getInstance().logEventDetail(quest.getCurrentStep(), FragmentSceneListNew.this.currentIndex, "question_start_learn");
                            } else if (state == 3) {
                                AnalyticsReporterHolder.getInstance().logEventDetail(quest.getCurrentStep(), FragmentSceneListNew.this.currentIndex, "end_learn");
                            }
                            startLearnVideoAt(questIdx, currentIndex, which);
                        } else {
                            String select = text.toString();
                            switch (select) {
                                case "课程情报：必读":
                                    showPurchaseDialog(questIdx, currentIndex);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                })
                .cancelable(true);

        if (true == gain) {
            // Type 16 labels the button as answering for coins, since runAction sends it to the
            // question dialog first; other types claim directly.
            if (16 == coureType) {
                builder.positiveText("答题得金");
            } else {
                builder.positiveText("得金");
            }
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    dialog.dismiss();
                    runAction(questIdx, currentIndex);
                }
            });
        }
        builder.show();
    }

    /**
     * Loads the given lessons into the PracticeHolder NoteBook schedule. Every id must be positive
     * and the notebook must have a schedule; any failure toasts and returns false before
     * ScheduleAct runs.
     */
    private boolean scheduleLevels(ArrayList<Integer> levelIds) {
        int[] ids = new int[levelIds.size()];
        for (int i = 0; i < levelIds.size(); i++) {
            int id = levelIds.get(i);
            if (id <= 0) {
                AppUtils.showLongToast(String.format("关卡数据错误: %d", id));
                return false;
            }
            ids[i] = id;
        }


        boolean ret = (0 != PracticeHolder.getNoteBook().ScheduleSize());
        if (!ret) {
            AppUtils.showLongToast("No schedule found");
            return false;
        }

        // getZeroInt() supplies the second ScheduleAct argument, the same value used for the
        // downloaded-notebook schedules.
        int unit = AppPreferences.getZeroInt();
        PracticeHolder.getNoteBook().ScheduleAct(ids, unit);

        return true;
    }

    /**
     * Creates the fragment with an empty arguments bundle; its state comes from the shared
     * holders, not from arguments.
     */
    public static FragmentSceneListNew newInstance() {
        FragmentSceneListNew fragment = new FragmentSceneListNew();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must run before anything reads questManager; onCreateView calls it first.
     */
    private void initScheduleManager() {
        questManager = SyncManagerHolder.getInstance();
    }

    /**
     * Hands the reward response to the main activity only when it has a non-null infolist entry; a
     * null response is ignored.
     */
    private void handleInfoList(JSONObject response, boolean autoPop) {
        if (response == null) return;
        if (!response.isNull("infolist")) {
            getMainActivity().showInfoList(response, autoPop);
        }
    }

    /**
     * Action 3 of handleSceneAction. A quest behind or ahead of this app's quest data asks for a
     * quest upgrade or an app update. Otherwise state 7 completes the quest, state 8 explains the
     * lost reward, state 11 does nothing, and any other state explains the reward pool, as a
     * dialog the first time and as a toast afterwards.
     */
    private void onRewardClick(final int index) {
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
            int questType = questManager.getQuests().get(index).getQuestState();
            if (questType == 11) {

            } else if (questType == 7) {
                syncRemote(index);
            } else if (questType == 8) {
                showMessageDialog(String.format("任务超期，无法获得勋章和奖池中的%d金币。", questManager.getQuests().get(index).getStepProgress()));
            } else {
                int progressNext = questManager.getQuests().get(index).getStepProgress();

                // The hint flag is set before the dialog shows, so the full explanation appears
                // only once and later clicks get the short toast.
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
        // Decides between the free and the coin speed-up. Quests 40003 and 90010 and word quests
        // need only a free chance left today; other quests also need their data synced unless the
        // quest is remote. Example: an unsynced local quest with free chances left still returns
        // false.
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
        // Example: quest 40003 with an allowance of 1 and one free speed-up used today has no
        // chance left and returns false.
        if (todaySpeedUpCount < getCodeType(nls.getCurrentQuestId())) {
            hasSpeedUpChance = true;
        }
        if (nls.getCurrentQuestId() == 40003) {
            return hasSpeedUpChance;
        }
        if (nls.getCurrentQuestId() == 90010) {
            return hasSpeedUpChance;
        }
        if (QuestManager.isWordQuest(nls.getCurrentQuestId())) {
            return hasSpeedUpChance;
        }
        if (mNeedDownload || !hasSpeedUpChance) {
            canStart = false;
        }
        return canStart;
    }

    /**
     * Checks all quests once after view creation; the first quest failing isQuestEnabled shows a
     * single toast asking for a restart.
     */
    private void checkQuestData() {
        boolean dataValid = true;
        for (QuestManager nls : questManager.getQuests()) {
            if (!isQuestEnabled(nls)) {
                dataValid = false;
                break;
            }
        }
        if (!dataValid) {
            AppUtils.showLongToast("任务数据错误，请重启最最日语获取最新数据");
        }
    }

    /**
     * Submits today's quest when not every step is done, through TaskStatusSyncTask.
     */
    private void submitQuestTask(int i) {
        TaskStatusSyncTask il = new TaskStatusSyncTask();
        il.execute(i);
    }

    /**
     * Unlocks the given scenes on the server, passing the normalized book name as the task's only
     * parameter.
     */
    private void submitQuestList(ArrayList<Integer> integerList) {
        String bookName = PracticeHolder
                .getNoteBook().GetBookName();
        String[] params = {DialogUtils.normalizeBookName(bookName)};
        UnlockSceneTask smt = new UnlockSceneTask();
        smt.unlockedIds = integerList;
        smt.execute(params);
    }

    /**
     * Claims a linked side quest when its code is still in the available list. The step is marked
     * finished in every branch, so a side quest already taken, or an empty list, also completes
     * the step.
     */
    private void checkSubLineTask(int lessonCode, int index, int action) {
        List<ClassQuestManager.CourseUnit> lessons = questManager.getAvailableLessons();
        if (lessons.size() <= 0) {
            EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(index, action));
            AppUtils.showLongToast("支线任务已挑战");
            return;
        }
        for (ClassQuestManager.CourseUnit lessonUnit : lessons) {
            if (lessonUnit.lessonCode == lessonCode) {
                runClaimTask(lessonCode);
                EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(index, action));
                return;
            }
        }
        AppUtils.showLongToast("支线任务已挑战");
        EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(index, action));
    }

    /**
     * Submits today's quest when every step is done, through ClearQuestTask.
     */
    private void finishQuestNormal(int index) {
        new ClearQuestTask().execute(index);
    }

    /**
     * 提交今日任务：需联网，并先请用户确认
     */
    private void confirmSubmitQuest(int index, boolean done) {
        // Both hint flags are set on first use; only the first shows a toast, and it appears
        // before the network check.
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
        // done picks the message: false warns that an early submit lowers the coin pool and leads
        // to TaskStatusSyncTask, true leads to ClearQuestTask.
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
                                    .logQuestEvent("early_finish_today",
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
                                    .logQuestEvent("normal_finish_today",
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

    /**
     * Claims a mission on the server; the single parameter is what runClaimTask receives, a unit's
     * lessonCode from the pickers or the position of a ClaimRewardEvent.
     */
    public class ClaimRewardTask extends ServerCommTask {
        private Integer questIndex;

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Kept in a field so onPostExecute can compare it with 40003.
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
                // After a successful take the quest list is rebuilt for the current book, missions
                // are unfolded and reloaded, and SyncEvent is posted before the adapter is told
                // the section changed.
                questManager.buildQuestList(getBookName());
                AppPreferences.setFoldMission(false);
                refreshAndPost();
                // Taking 40003 also removes the card keyed class_quest_fifty_v5_40003 from the
                // list.
                if (questIndex == 40003) {
                    adapter.removeCardByKey("class_quest_fifty_v5_40003");
                }
                adapter.notifyMissionSectionChanged();
            }
        }
    }

    private void runClaimTask(int questIndex) {
        ClaimRewardTask crt = new ClaimRewardTask();
        crt.execute(questIndex);
    }

    /**
     * Routes a tap on a step by its state and type. State 1 opens the step. State 2 reopens types
     * 15, 16 and 18, asks for the survey code for type 22 and claims the reward for others. State
     * 3 reopens only the listed types; types such as 1, 3, 8 and 9 ignore the tap. Quest indexes
     * past the list end are ignored.
     */
    private void dispatchQuestAction(int index, int action) {
        if (index >= questManager.getQuests().size()) return;
        int state = questManager.getQuests()
                .get(index).getStepState(action);
        int type = questManager.getQuests()
                .get(index).getMainTypeCode(action);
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

    /**
     * Type 22 in state 2: with no survey code the reward is claimed directly; otherwise the
     * positive button is enabled only while the input equals the code exactly, and the neutral
     * button reopens the survey.
     */
    private void showRedeemCodeDialog(final int questIndex, final int action) {
        String surveyCode = questManager.getQuests().get(questIndex).getSurveyCode(action);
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
                // 2 is InputType.TYPE_CLASS_NUMBER, giving a numeric keyboard for the code.
                mDialog.getInputEditText().setInputType(2);
            }
            mDialog.show();
        }
    }

    /**
     * Posts QuestChangedEvent only when the current book still has an available course.
     */
    private void postHomeRefresh(int questIndex) {
        if (questManager.isCourseAvailable(getBookName())) {
            EventBus.getDefault().post(new AppEvents.QuestChangedEvent());
        }
    }

    /**
     * Handles type 22 steps: the step is marked finished one second after the call, even when the
     * URL is empty and no page opens.
     */
    private void showSurvey(final int questIndex, final int action) {
        QuestManager qm = questManager.getQuests().get(questIndex);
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

    /**
     * Selects words from a bundled word list. bookName is a file name whose part before the first
     * dot names a raw resource; its JSON wordlist is an array of word groups, and list holds group
     * indexes. Example: list [0, 2] over [[a, b], [c], [d, ""]] selects a, b and d. An index out
     * of range, an unknown resource or a parse error returns false.
     */
    private boolean selectWordsFromList(ArrayList<Integer> list, String bookName) {
        if (list == null || list.isEmpty()) return false;
        if (TextUtils.isEmpty(bookName)) return false;
        int count = PracticeHolder.getNoteBook().ScheduleSize();
        if (count == 0) return false;
        String[] nameParts = bookName.split("\\.");
        if (nameParts.length < 1) return false;
        int lineId = AppUtils.getRawResourceId(nameParts[0]);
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
                if (index < 0 || index >= wordArray.length()) {
                    return false;
                }
                JSONArray t = wordArray.optJSONArray(index);
                for (int j = 0; j < t.length(); j++) {
                    String tmp = t.optString(j);
                    if (!TextUtils.isEmpty(tmp)) {
                        wordList.add(tmp);
                    }
                }
            }
            // The three NoteBook calls run only after every index was read, so a failure above
            // leaves the notebook selection unchanged.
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

    /**
     * Multi-book form of selectWordsFromList: each key is a book file name and its value the group
     * indexes for that book. Words from all keys are collected first and selected together, so a
     * failing key, including one with an empty index list, returns false before any selection
     * change.
     */
    private boolean selectWordsFromJson(JSONObject jsonObject) {
        try {
            List<String> wordList = new LinkedList<String>();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray ja = jsonObject.getJSONArray(key);
                List<Integer> list = new ArrayList<Integer>();
                if (ja != null) {
                    for (int i = 0; i < ja.length(); i++) {
                        list.add(ja.getInt(i));
                    }
                }
                if (list.isEmpty()) return false;
                if (TextUtils.isEmpty(key)) return false;
                int count = PracticeHolder.getNoteBook().ScheduleSize();
                if (count == 0) return false;
                String[] nameParts = key.split("\\.");
                if (nameParts.length < 1) return false;
                int lineId = AppUtils.getRawResourceId(nameParts[0]);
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
                    for (int j = 0; j < t.length(); j++) {
                        String tmp = t.optString(j);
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

    /**
     * CardLimitEvent path when another card is allowed: opens the redeem-code dialog only with
     * network.
     */
    private void checkNetworkBeforeRevive(){
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
        }
        else{
            showPasswordDialog();
        }
    }

    /**
     * Handles type 29 steps: lesson ids, when present, go through scheduleLevels; otherwise the
     * step's lesson-list JSON goes through selectWordsFromJson. The step is marked finished as
     * soon as ActivityPlayWords is started.
     */
    public void startQuestWords(int pageId, int questIdx){
        QuestManager questManager1 = questManager.getQuests().get(pageId);
        if (questManager1 == null) return ;

        PracticeHolder.getNoteBook();
        ArrayList<Integer> lessonIdList = questManager1.getLessonIds(questIdx);
        if (null != lessonIdList) {
            if(!scheduleLevels(lessonIdList)) {
                AppUtils.showLongToast("单词准备失败");
                return ;
            }
        }
        else{
            if (questManager1.getLessonList(questIdx) != null) {
                if (!selectWordsFromJson(questManager1.getLessonList(questIdx))) {
                    AppUtils.showLongToast("单词准备失败");
                    return;
                }
            }
            else{
                AppUtils.showLongToast("获取任务失败");
                return;
            }
        }
        Intent intent = new Intent(getActivity(), ActivityPlayWords.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(pageId, questIdx));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume reloads the cards once; every resume then refreshes the account state.
        if (autoRefresh) {
            autoRefresh = false;
            adapter.reloadCards();
        }
        if (adapter != null) {
            adapter.refreshAccountState();
        }
    }

    /**
     * Order matters: questManager is set before checkQuestData reads it, and EventBus registration
     * comes after the adapter exists, since handlers such as RefreshAllEvent use it immediately.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_new, container, false);
        initScheduleManager();
        recyclerView = (RecyclerView) view.findViewById(R.id.main_list_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MainListAdapter(getActivity(), recyclerView);
        recyclerView.setAdapter(adapter);

        checkQuestData();

        // Paired with unregister in onDestroyView; EventBus 2 calls the public onEvent methods by
        // event type on the posting thread.
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Refreshes the adapter's account state; the adapter is checked for null first.
     */
    public void onEvent(AppEvents.RefreshEvent event) {
        if (adapter != null) {
            adapter.refreshAccountState();
        }
    }

    /**
     * Lists scene indexes from 1 through start that the session reports locked. Example: start 3
     * with only scene 2 locked gives [2]; start 0 gives an empty list.
     */
    public ArrayList<Integer> getLockedIndexes(int start){
        ArrayList<Integer> result = new ArrayList<>();
        for (int i=1; i<=start; i++){
            if (!PracticeHolder.session.isUnlocked(i)){
                result.add(i);
            }
        }
        return result;
    }

    /**
     * A quest the manager knows must also be configured; ids the manager does not know pass.
     */
    public boolean isQuestEnabled(QuestManager quest) {
        if (questManager.hasQuest(quest.getCurrentQuestId())) {
            return quest.isConfigured();
        }
        return true;
    }

    public ActivityMainU1 getMainActivity() {
        return (ActivityMainU1) getActivity();
    }

    /**
     * Action 2 of handleSceneAction, chosen by quest state: 3 and 4 submit early, 5 submits a
     * completed day, 6 speeds up, 7 completes the quest, 8 revives, 9 upgrades and 11 loads the
     * day's steps; other states do nothing.
     */
    public void onQuestTypeClick(int page){
        switch (questManager.getQuests().get(page).getQuestState()){
            case 3:
            case 4:
                confirmSubmitQuest(page, false);
                break;
            case 5:
                confirmSubmitQuest(page, true);
                break;
            case 6:
                handleQuestClick(page);
                break;
            case 7:
                syncRemote(page);
                break;
            case 8:
                showReviveDialog(page);
                break;
            case 9:
                showUpgradeDialog(page);
                break;
            case 11:
                runUnlockTask(page);
                break;
            default:
                break;
        }
    }

    /**
     * Download task for type 31 steps: on success it plays the words instead of starting a
     * challenge; on failure the partial .dat file is deleted before the error is shown.
     */
    public class ReloadDataTask extends DownloadDataTask {
        @Override
        protected void onPostExecute(Boolean succeed) {
            AppUtils.dismissDialogSafely(loadingDialog);
            String filePath = AppUtils.getFilePath(datPath);
            if (succeed) {
                startPlayWords(pageId, questIdx, filePath);
            } else {
                AppUtils.deleteFileIfExists(new File(filePath));
                String errorDetail = NetworkUtils.getLastErrorMessage();
                DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(),
                        errorDetail), false, getActivity());
            }
        }
    }

    /**
     * Challenge from a downloaded notebook file, used by type 30. It loads the file into the
     * NoteBookVoiceHolder notebook, opens the .vfo voice data next to it, applies the require
     * flags, schedules the step's lessons or restores the whole book, and opens
     * ActivityComplexChallenge with ratio 1.0. Any read or data failure toasts and returns.
     */
    private void startChallenge(int pageId, int questIdx, String nbkLocalFilePath){
        QuestManager questManager1 = questManager.getQuests().get(pageId);
        final int challengeMode = questManager1.getChallengeMode(questIdx);
        final ArrayList<Integer> methods = questManager1.getChallengeMethods(questIdx);
        if (null == methods || methods.isEmpty()) {
            AppUtils.showLongToast("闯关类型错误");
            return ;
        }

        NoteBook noteBook = NoteBookVoiceHolder.getNoteBook();
        // BookClear empties the shared voice notebook before reading, so words from an earlier
        // file do not remain.
        noteBook.BookClear();
        if (!noteBook.BinaryRead(nbkLocalFilePath)) {
            AppUtils.showLongToast("数据读取失败");
            return ;
        }

        // The voice data sits next to the notebook file with .vfo appended, the same place
        // DownloadDataTask saves it.
        boolean open = NoteBookVoiceHolder.getVoice().OpenVocData(nbkLocalFilePath + ".vfo");
        if (!open){
            AppUtils.showLongToast("数据读取失败");
            return ;
        }
        String require = questManager1.getRequire(questIdx);
        // The kanji filter and training_first sort run on the freshly read book before the lesson
        // schedule below is applied.
        if (require.contains("contain_kanji")) {
            noteBook.AdvanceFilter("pick_kanji");
            if (noteBook.ShowSize() == 0) {
                AppUtils.showLongToast("无法启动：单词均不含汉字");
                return ;
            }
        }
        if (require.contains("training_first")) {
            noteBook.SortReverse(0, noteBook.ShowSize(), 8);
        }
       
        // custom_notebook is added when absent, so contain_kanji becomes
        // contain_kanji|custom_notebook; the flag reaches the activity through
        // VAL_REQUIRE_CHALLENGE_CONFIG.
        if (!require.contains("custom_notebook")) {
            require = require +"|custom_notebook";
        }

        ArrayList<Integer> lessonIdList = questManager1.getLessonIdList(questIdx);
        // With lesson ids the schedule selects those lessons and each id must be positive; with no
        // ids RestartShowEnd is called on the whole book instead.
        if (lessonIdList.size() > 0) {
            int[] lessonIdArray = new int[lessonIdList.size()];
            for (int i = 0; i < lessonIdList.size(); i++) {
                int lessonId = lessonIdList.get(i);
                if (lessonId <= 0) {
                    AppUtils.showLongToast(String.format("数据错误: %d", lessonId));
                    return ;
                }
                lessonIdArray[i] = lessonId;
            }
            noteBook.ScheduleAct(lessonIdArray, AppPreferences.getZeroInt());
        }
        else{
            noteBook.RestartShowEnd();
        }
        if (noteBook.ShowSize() == 0) {
            AppUtils.showLongToast("No words");
            return ;
        }

        noteBook.AllTmpToRockAndUpdateModifiedTime();
        int colorIndex = AppUtils.getDailyColor();

        PracticeHolder.session.changed = true;
        Intent intent = new Intent(getActivity(), ActivityComplexChallenge.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", colorIndex);
        intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", challengeMode);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", pageId);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", questIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SETENCE_RATIO", 1.0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG", require);
        intent.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST", methods);
        intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
    }

    /**
     * Exam notice before the timed answer page. Callers pass the page type, quest index, step
     * index, title and submitRequire in the second to sixth positions, and they travel through
     * QuestPageLaunchTask back into createQuestionPageIntent in that order. The start button stays
     * disabled until the typed text equals exam_notice_read_and_confirm_text.
     */
    private void showExamNoticeDialog(int pageId, String nbkLocalFilePath, int colorIndex, int challengeMode,
                                      String className, String text){
        String noteString = ExamAnswerManager.getInstance().buildInstructions(true);
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_exam_notice, null,false);
        final TextView textView = (TextView) customView.findViewById(R.id.examHintTextView);
        final AppCompatEditText editText = (AppCompatEditText) customView.findViewById(R.id.examConfirmEditText);
        textView.setText(Html.fromHtml(noteString));
        final TextView textView_got_it = (TextView) customView.findViewById(R.id.textView_got_it_hint);
        String textGotItHint = "请输入“<b>我遵守纪律并已排除干扰</b>”以确认开始模拟考试";
        textView_got_it.setText(Html.fromHtml(textGotItHint));

        final MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .title("注意事项：")
                .customView(customView, false)
                .positiveText("准备好啦！开始答题")
                .negativeText("取消")
                .positiveColor(getResources().getColor(R.color.question_page_main_color))
                .negativeColor(getResources().getColor(R.color.negative_text_color))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Example: a 30-minute exam gives a state of 1800, which
                        // startAnswerQuestionPage receives.
                        QuestPageLaunchTask task = new QuestPageLaunchTask();
                        // exam length is configured in minutes
                        task.state = ExamAnswerManager.getInstance().getTotalMinutes() * 60;
                        task.targetId = pageId;
                        task.targetKey = nbkLocalFilePath;
                        task.targetName = className;
                        task.targetDesc = text;
                        task.mode = colorIndex;
                        task.index = challengeMode;
                        task.execute(new String[0]);
                    }
                })
                .build();
        dialog.show();

        // Disabled after show(); the text watcher below enables it only on an exact match and
        // disables it again on any change away from it.
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                String string = getResources().getString(R.string.exam_notice_read_and_confirm_text);
                if (string.equals(editable.toString())){
                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                }
                else{
                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                }
            }
        });
    }

    /**
     * Opens the question page without an answer key; the arguments keep createQuestionPageIntent's
     * order.
     */
    private void startSceneIntent(int pageId, String nbkLocalFilePath, int colorIndex, int challengeMode,
                                  String className, String text){
        Intent intent = createQuestionPageIntent(pageId, nbkLocalFilePath, colorIndex, challengeMode, className, text);
        startActivity(intent);
    }

    /**
     * Action for quest state 8: revive for a coin cost from getStepLimit(coins). The buy-coins
     * button shows when the balance is at most 1.5 times the cost, e.g. 150 coins for a cost of
     * 100. A balance from 1 to cost minus one is refused, while 0 or enough goes to ReviveTask.
     */
    private void showReviveDialog(int pageId) {
        if (!DialogUtils.isNetworkAvailable(getActivity())){
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return ;
        }
        int coins = SyncManagerHolder.getInstance().getCurrentPoint();
        final QuestManager questManager1 = questManager.getQuests().get(pageId);
        final int neededCoins = questManager1.getStepLimit(coins);
        final int pageIdx = pageId;
        boolean enoughToShowChargeMessage = coins > neededCoins *1.5?false: true;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.content(
                String.format("您未在规定期限内完成任务，任务失败！您一共拥有%d金币，要花费%d金币复活吗？", coins, neededCoins));
        builder.negativeText("取消");
        builder.positiveText("复活");
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
                postContinueEvent();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                if (coins > 0 && coins < neededCoins) {
                    DialogUtils.showMessage(getResources().getString(R.string.s_your_need_more_money),"", false, getActivity());
                } else {
                    AnalyticsReporterHolder.getInstance().logQuestEvent("revive_quest",
                            questManager.getQuests().get(pageIdx).getCurrentStep(), 999,
                            questManager.getQuests().get(pageIdx).getCurrentQuestId());
                    ReviveTask reviveTask = new ReviveTask();
                    reviveTask.execute(pageIdx, neededCoins);
                }
            }
        });
        if (enoughToShowChargeMessage)builder.neutralText("购买金币");
        builder.cancelable(true);
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Reward summary dialog built on CiDaoApplication.getCurrentActivity() rather than this
     * fragment's activity, and skipped when there is none. The package, badge and message rows are
     * hidden when their value is empty or zero.
     */
    public void showQuestAchievedDialog(String title, String coinCount, String metalName, String packageName,
                                        int messageCount, DialogInterface.OnDismissListener listener) {

        if (CiDaoApplication.getCurrentActivity() == null) {
            return;
        }
        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_quest_achieved_new);
        // A transparent window background lets the layout draw its own background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final TextView metalTextView = (TextView)dialog.findViewById(R.id.metalTextView);
        final TextView coinTextView = (TextView)dialog.findViewById(R.id.coinTextView);
        final TextView packageTextView = (TextView)dialog.findViewById(R.id.packageTextView);
        final ViewGroup packageViewGroup = (ViewGroup) dialog.findViewById(R.id.packageViewGroup);
        final ViewGroup metalViewGroup = (ViewGroup) dialog.findViewById(R.id.metalViewGroup);
        final ViewGroup messageGroup = (ViewGroup) dialog.findViewById(R.id.messageGroup);
        final TextView messageCountTextView = (TextView) dialog.findViewById(R.id.messageCountTextView);

        coinTextView.setText(coinCount);

        if (!TextUtils.isEmpty(packageName)){
            packageViewGroup.setVisibility(View.VISIBLE);
            packageTextView.setText(packageName);
        }
        else{
            packageViewGroup.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(metalName)){
            metalViewGroup.setVisibility(View.VISIBLE);
            // The badge name is shown with every occurrence of 勋章 removed.
            metalTextView.setText(metalName.replace("勋章",""));
        }
        else{
            metalViewGroup.setVisibility(View.GONE);
        }

        if (messageCount > 0){
            messageGroup.setVisibility(View.VISIBLE);
            messageCountTextView.setText(String.format("+%d", messageCount));
        }
        else{
            messageGroup.setVisibility(View.GONE);
        }

        FrameLayout button = (FrameLayout) dialog.findViewById(R.id.okButtonFrame);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(listener);

        // Not cancelable, so back does not close it; the OK frame calls dismiss, which runs the
        // given dismiss listener.
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Handles type 31 steps: like redeemCode, but ends in startPlayWords, either after
     * ReloadDataTask downloads the file or at once when it is stored.
     */
    public void openScene(final int pageId, final int questIndex) {
        QuestManager questManager1 = questManager.getQuests().get(pageId);
        if (questManager1 == null) return ;

        String nbkLocalPath = questManager1.getNbkBaseUrl(questIndex);
        if (!AppUtils.hasLocalFile(nbkLocalPath)) {
            final ReloadDataTask task = new ReloadDataTask();
            task.datPath = nbkLocalPath;
            task.pageId = pageId;
            task.questIdx = questIndex;
            task.execute();
        } else {
            final String nbkFilePath = AppUtils.getFilePath(nbkLocalPath);
            startPlayWords(pageId, questIndex, nbkFilePath);
        }
    }

    /**
     * Loads the step's notebook file into the voice notebook, schedules its lessons or restores
     * the whole book, and opens ActivityPlayWords. Read or data errors toast and return; otherwise
     * the step is marked finished as the activity starts.
     */
    private void startPlayWords(int pageId, int questIndex, String nbkFilePath) {
        QuestManager questManager1 = questManager.getQuests().get(pageId);

        NoteBook noteBook = NoteBookVoiceHolder.getNoteBook();
        noteBook.BookClear();
        if (!noteBook.BinaryRead(nbkFilePath)) {
            AppUtils.showLongToast("数据读取失败");
            return ;
        }
        // The voice data is expected next to the notebook file with .vfo appended, where
        // DownloadDataTask saves it.
        boolean open = NoteBookVoiceHolder.getVoice().OpenVocData(nbkFilePath + ".vfo");
        if (!open){
            AppUtils.showLongToast("数据读取失败");
            return ;
        }

        ArrayList<Integer> lessonIdList = questManager1.getLessonIdList(questIndex);
        if (lessonIdList.size() > 0) {
            int[] lessonIdArray = new int[lessonIdList.size()];
            for (int i = 0; i < lessonIdList.size(); i++) {
                int lessonId = lessonIdList.get(i);
                if (lessonId <= 0) {
                    AppUtils.showLongToast(String.format("数据错误: %d", lessonId));
                    return ;
                }
                lessonIdArray[i] = lessonId;
            }
            noteBook.ScheduleAct(lessonIdArray, AppPreferences.getZeroInt());
            // Both branches sort the shown words with Sort(0, size, 6) after selecting them.
            noteBook.Sort(0, noteBook.ShowSize(), 6);
        }
        else{
            noteBook.RestartShowEnd();
            noteBook.Sort(0, noteBook.ShowSize(), 6);
        }
        Intent intent = new Intent(getActivity(), ActivityPlayWords.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Passed as false after the voice notebook was loaded here; startQuestWords opens the same
        // activity without this extra.
        intent.putExtra("com.bradedex.xz_cidao.VAL_USE_DEFAULT_NOTEBOOK", false);
        startActivity(intent);

        EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(pageId, questIndex));
    }

    /**
     * Two-level picker of shared codes from the bundled local_zuizui_share_code_list: code_list
     * entries give category names, and each entry's list gives the codes. Choosing a code puts it
     * into the given input; a JSON error shows nothing.
     */
    private void showShareCodeDialog(final EditText editTextAnswer0) {
        String jsonStr = AppUtils.readRawResource(R.raw.local_zuizui_share_code_list);
        final ArrayList<String> classList = new ArrayList<>();
        final ArrayList<JSONObject> jsonList = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(jsonStr);
            JSONArray codeList = root.getJSONArray("code_list");
            for (int i = 0; i < codeList.length(); i++) {
                JSONObject classObj = codeList.getJSONObject(i);
                classList.add(classObj.getString("code_list_name"));
                jsonList.add(classObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return ;
        }
        String[] classArray = classList.toArray(new String[classList.size()]);

        final MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.items(classArray);
        builder.title("口令分类");
        builder.itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                JSONObject classObj = jsonList.get(which);
                final ArrayList<String> teacherList = new ArrayList<>();
                try {
                    JSONArray tObjArray = classObj.getJSONArray("list");
                    for (int i = 0; i < tObjArray.length(); i++) {
                        teacherList.add(tObjArray.getString(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return ;
                }
                String[] teacherArray = teacherList.toArray(new String[teacherList.size()]);

                MaterialDialog.Builder builder2 = new MaterialDialog.Builder(getActivity());
                builder2.items(teacherArray);
                builder2.title("口令列表");
                builder2.itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        editTextAnswer0.setText(teacherList.get(which));
                    }
                }).show();
            }
        }).show();
    }

    public void onEvent(AppEvents.AccountRefreshEvent event) {
        if (adapter != null) {
            adapter.refreshAccountState();
        }
    }

    /**
     * Opens the unlock dialog for the scene index carried by the event.
     */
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

    /**
     * Queues unlock animations only for scenes whose row is on screen, then redraws. Visible
     * positions are shifted past the mission rows so they count scene rows. Each group of five
     * scenes fills three rows holding 1, 2 and 2 scenes: scene 0 is row 0, scenes 1 and 2 row 1,
     * scenes 3 and 4 row 2, scene 5 row 3.
     */
    public void onEvent(AppEvents.ScenesVisibleEvent event) {
        //设置这些Scene要做动效
        ArrayList<Integer> sceneIndexList = event.sceneIds;

        LessonBook book = PracticeHolder.session;
        if (book == null || book.getCount() == 0) {
            AppUtils.logDebug("场景信息错误");
            return;
        }

        int begin = layoutManager.findFirstVisibleItemPosition();
        int end = layoutManager.findLastVisibleItemPosition();

        // getMissionEndPosition() + 1 is subtracted from both ends of the visible range.
        int missionHeadSize = adapter.getMissionEndPosition() + 1;

        begin -= missionHeadSize;
        end -= missionHeadSize;

        // 每5个场景占3行，据此算出场景所在的行，只对可见行做动效
        int rowIndex;
        for (int i : sceneIndexList) {
            // Worked example: i = 6 gives 7 / 5 * 3 = 3, plus ceil((2 + 1) / 2.0) = 2, minus 1, so
            // row 4; i = 4 gives 3 + 0 - 1 = 2.
            rowIndex = (i + 1) / 5 * 3 + (((i + 1) % 5 != 0) ? (int)Math.ceil((((i + 1) % 5) + 1) / 2.0) : 0) - 1;
            if (rowIndex < begin || rowIndex > end) {
                continue;
            }

            adapter.addPendingAnimation(i);
        }

        adapter.refreshAll();
    }

    public void onEvent(AppEvents.ClaimRewardEvent event) {
        runClaimTask(event.position);
    }

    /**
     * Type 20 steps claim through ActionTask at once, whatever their state. Other steps record
     * today's completion, move from state 1 to 2 with a reward claim, and refresh their row. A
     * scene index of -1 is ignored.
     */
    public void onEvent(AppEvents.StepProgressEvent event) {
        int sceneIndex = event.sceneIndex;
        if (sceneIndex == -1) {
            return;
        }

        QuestManager scene = (QuestManager) questManager.getQuests().get(sceneIndex);
        if (scene.getMainTypeCode(event.stepIndex) == 20) {
            runActionTask(sceneIndex, event.stepIndex);
        } else {
            scene.markTodayCompleted();
            int stepIndex = event.stepIndex;
            if (scene.getStepState(stepIndex) == 1) {
                scene.saveStep(stepIndex, 2);
                runActionTask(sceneIndex, stepIndex);
            }

            updateAdapterItem(sceneIndex, stepIndex);
        }
    }

    /**
     * Marks a step finished without a reward: only state 1 moves to 2, other states are kept, and
     * the row is refreshed either way.
     */
    public void onEvent(AppEvents.QuestFinishedEvent event) {
        int sceneIndex = event.sceneIndex;
        int stepIndex = event.stepIndex;

        QuestManager scene = (QuestManager) questManager.getQuests().get(sceneIndex);
        if (scene.getStepState(stepIndex) == 1) {
            scene.saveStep(stepIndex, 2);
        }

        updateAdapterItem(sceneIndex, stepIndex);
    }

    /**
     * Like QuestFinishedEvent, but a step moved from state 1 to 2 also claims its reward through
     * ActionTask. Negative indexes and quests with id 0 are ignored.
     */
    public void onEvent(AppEvents.LessonProgressEvent event) {
        int sceneIndex = event.sceneIndex;
        int stepIndex = event.stepIndex;
        if (sceneIndex < 0) {
            return;
        }

        QuestManager scene = (QuestManager) questManager.getQuests().get(sceneIndex);
        if (scene.getCurrentQuestId() == 0) {
            return;
        }
        if (scene.getStepState(stepIndex) == 1) {
            scene.saveStep(stepIndex, 2);
            runActionTask(event.sceneIndex, stepIndex);
        }

        updateAdapterItem(sceneIndex, stepIndex);
    }

    /**
     * Refreshes one step's row without changing its state.
     */
    public void onEvent(AppEvents.ItemUpdateEvent event) {
        updateAdapterItem(event.sceneIndex, event.stepIndex);
    }

    /**
     * Opens the add-mission picker after a network check.
     */
    public void onEvent(AppEvents.NetworkCheckEvent event) {
        checkNetworkThenUnlock();
    }

    /**
     * Adding a card is refused at the card limit; otherwise the redeem-code dialog opens after a
     * network check.
     */
    public void onEvent(AppEvents.CardLimitEvent event) {
        if (CustomCardHelper.hasEnoughMissionCards()) {
            AppUtils.showShortCenteredToast("卡片数量已达添加上限~");
        } else {
            checkNetworkBeforeRevive();
        }
    }

    /**
     * Quest-level action event; see handleSceneAction for the action codes.
     */
    public void onEvent(AppEvents.SceneActionEvent event) {
        handleSceneAction(event.sceneIndex, event.actionType);
    }

    /**
     * Step tap event; see dispatchQuestAction for how state and type are routed.
     */
    public void onEvent(AppEvents.QuestActionEvent event) {
        dispatchQuestAction(event.sceneIndex, event.actionType);
    }

    /**
     * Turns card JSON into a CardAddedEvent: card_type is mapped to an item type and extraData is
     * required, so an absent extraData or any other JSON error is only logged and no card is
     * added.
     */
    public void onEvent(AppEvents.CustomCardEvent event) {
        try {
            JSONObject extras = event.extras;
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

    // An application's progress card (type 20), as ActivityApplyClass saves it when opened from the register page.
    public void onEvent(AppEvents.ProgressRecordEvent event) {
        // Copies the record's type, name, tag and extra into a CardAddedEvent for the adapter.
        AppEvents.CardAddedEvent addedEvent = new AppEvents.CardAddedEvent();
        addedEvent.cardType = event.type;
        addedEvent.title = event.name;
        addedEvent.key = event.cardTag;
        addedEvent.extra = event.extra;
        adapter.onCardAdded(addedEvent);
    }

    public void onEvent(AppEvents.RemoveCardEvent event) {
        adapter.handleCardRemoved(event, true);
    }

    /**
     * Unfolds and reloads the mission rows, then posts SyncEvent.
     */
    public void onEvent(AppEvents.ClassListRefreshEvent event) {
        AppPreferences.setFoldMission(false);
        refreshAndPost();
    }

    /**
     * Scrolls so the row at position getMissionCount() sits at the top.
     */
    public void onEvent(AppEvents.ClassJoinedEvent event) {
        layoutManager.scrollToPositionWithOffset(adapter.getMissionCount(), 0);
    }

    /**
     * Required by View.OnClickListener; it does nothing.
     */
    @Override
    public void onClick(View view) {
    }

    /**
     * Unlock flow for one scene: requires a user id, a locked scene, network and no sync running.
     * The price is 60 coins per scene; the buy-coins button shows when the balance is at most 1.5
     * times the cost, 90 for one scene. A balance from 1 to 59 is refused, while 0 or enough goes
     * to UnlockSceneTask.
     */
    public void showUnlockDialog(int position) {
        if (SyncManagerHolder.getInstance().hasNoUserId()) {
            String content = String.format("登录后才能解锁新课");
            DialogUtils.showMessage(content, "", false, getActivity());
            return;
        }

        // The list holds at most this one scene; an already unlocked scene stops with an error
        // toast.
        ArrayList<Integer> unlockedClassIdList = new ArrayList<>();
        if (!PracticeHolder.session.isUnlocked(position)) {
            unlockedClassIdList.add(position);
        }
        if (unlockedClassIdList.size() == 0) {
            AppUtils.showLongToast("Error: 未发现需解锁关卡");
            return;
        }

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
        boolean isPointInsufficient = hasCoin <= needCost * 1.5;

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
                // Uses the balance captured when the dialog was built, not a fresh value.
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

    /**
     * Dispatches quest-level actions 1 to 4; positions past the list end and other action types
     * are ignored.
     */
    public void handleSceneAction(int position, int actionType) {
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
                showQuestState(position);
                break;
        }
    }

    /**
     * Unlocks scenes on the server. The first parameter is the check key, the normalized book name
     * from submitQuestList, and unlockedIds is set before execute(). The call reports success and,
     * separately, whether the scenes were unlocked.
     */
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

            // openSceneList writes the unlocked flag into unlocked[0]; the retry reuses the same
            // array.
            result = SyncManagerHolder.getInstance().openSceneList(unlockedIds, checkKey, unlocked);
            if (result == false) {
                if (NetworkUtils.getLastErrorCode() == 2) {
                    result = SyncManagerHolder.getInstance().openSceneList(unlockedIds, checkKey, unlocked);
                }
            }

            // Read after both attempts, so it holds what the last call wrote.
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

                    // A getCostPoint() of 0 after an unlock also posts UnlockCompleteEvent.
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
            dialog.setProgress(Integer.parseInt(progress[0]));
        }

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
     * Postpones the quest deadline on the server. The parameters are the quest index, a second
     * value passed on as question, and the coin amount passed as leaveDays. The result tells
     * whether the call went through and postponed[0] whether the postponement was granted.
     */
    public class LeaveRequestTask extends ServerCommTask {
        private int sceneIndex;
        private boolean success = false;

        public LeaveRequestTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Integer... arg) {
            this.sceneIndex = arg[0];
            int question = arg[1];
            int leaveDays = arg[2];
            boolean result;

            boolean[] postponed = new boolean[1];

            result = questManager.postponeQuestDeadline((QuestManager) questManager.getQuests().get(sceneIndex), question, leaveDays, postponed);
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

    /**
     * Claims a step's reward. Only a step in state 2 with a non-zero reward point goes to
     * gainQuestStepReward; state 2 with zero points, and any other state, succeed without a server
     * call. On success the step is saved as state 3 whatever its state was.
     */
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

            if (result) {
                // getLevel() is read after the call; when positive it is shown twice in the toast,
                // for the user's coins and for the pool.
                int point = questManager.getLevel();

                // saveStep runs before the row refresh so the row draws the new state.
                scene.saveStep(stepIndex, 3);
                updateAdapterItem(sceneIndex, stepIndex);

                if (point > 0) {
                    ConfigHolder.getInstance().playSound(5);
                    AppUtils.showLongToast(String.format("我的金币+%d，任务奖池+%d", point, point));
                }
            } else {
                String message = NetworkUtils.getLastErrorMessage();
                int code = NetworkUtils.getLastErrorCode();
                // Code 110 gets the state-error message asking for a restart and sync; other codes
                // show the generic communication error.
                if (code == 110) {
                    DialogUtils.showMessage("任务状态错误", "重新启动最最日语，同步完成后。即可解决此问题", false, getActivity());
                } else {
                    DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(code, message), false, getActivity());
                }
            }
        }
    }

    /**
     * Free speed-up dialog: shows how many free uses remain today as max(0, allowance - used), so
     * an allowance of 2 with 1 used leaves 1; confirming runs FreeSpeedUpTask.
     */
    public void showFreeSpeedUpDialog(final int questionIndex) {
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        QuestManager quest = (QuestManager) questManager.getQuests().get(questionIndex);
        int todayCount = getCodeType(quest.getCurrentQuestId());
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
                AnalyticsReporterHolder.getInstance().logQuestEvent("free_speed_up", quest.getCurrentStep(), 999, quest.getCurrentQuestId());
                new FreeSpeedUpTask().execute(questionIndex);
            }
        })

                .cancelable(true);
        builder.build()
                .show();
    }

    /**
     * Coin speed-up dialog: the cost is the quest's getRewardPoints(). A balance from 1 to cost
     * minus one is refused, while 0 or enough runs CoinSpeedUpTask. The neutral button opens the
     * premium popup instead of a free speed-up.
     */
    public void showSpeedUpDialog(final int questionIndex) {
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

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

            @Override
            public void onNeutral(MaterialDialog dialog) {
                //VIP
                PremiumDialog.showPremiumPopup(requireActivity(), "免金加速");
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                //加速
                dialog.dismiss();
                // currentCoins is the balance read when the dialog was built.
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

    /**
     * Restarts the exam file download with the given paths and the launch arguments carried in
     * DownloadResourcesTask's fields.
     */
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

    /**
     * Posts the reward JSON for other listeners; null is ignored.
     */
    public void postJsonMessage(JSONObject object) {
        if (object != null) {
            EventBus.getDefault().post(new AppEvents.JsonMessageEvent(object));
        }
    }

    /**
     * Moves a quest to its next day for coins; the parameters are the quest index and the cost.
     * bResult[0] reports whether the move was granted, which chooses between refreshing the row
     * and the not-enough-coins message.
     */
    public class CoinSpeedUpTask extends ServerCommTask {

        private int position;
        private boolean success = false;

        @Override
        protected Boolean doInBackground(Integer... params) {
            position = params[0];
            int speedupType = params[1];
            boolean result = false;
            boolean[] bResult = new boolean[1];

            result = questManager.moveQuestToNextDay(questManager.getQuests().get(position), speedupType, bResult);

            // Retry once on a network error
            if (result == false && NetworkUtils.getLastErrorCode() == 2) {
                result = questManager.moveQuestToNextDay(questManager.getQuests().get(position), speedupType, bResult);
            }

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

    /**
     * Free variant of CoinSpeedUpTask; the local free-use counter is incremented only after the
     * server grants the move, so refused attempts do not use up the daily allowance.
     */
    public class FreeSpeedUpTask extends ServerCommTask {

        private int position;
        private boolean success = false;

        @Override
        protected Boolean doInBackground(Integer... params) {
            position = params[0];

            boolean result = false;
            boolean[] bResult = new boolean[1];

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

    /**
     * Loads the current day's steps: quests with an empty daily list read the preset step, others
     * read class info and step, each repeated once on error code 2.
     */
    public class SpeedUpAnswerTask extends ServerCommTask {

        private int position;

        @Override
        protected Boolean doInBackground(Integer... params) {
            position = params[0];
            boolean result = false;
            QuestManager quest = questManager.getQuests().get(position);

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

    /**
     * Submits today's quest early. A failed finishTodayQuest fails the task; for remote quests the
     * class info is then re-read, and a failed re-read does not change the result. On success the
     * first JSON in resultList is posted for other listeners.
     */
    public class TaskStatusSyncTask extends ServerCommTask {
        private JSONObject resultJson;
        private int position;

        @Override
        protected Boolean doInBackground(Integer... params) {
            position = params[0];

            boolean result = true;
            QuestManager quest = questManager.getQuests().get(this.position);
            List<JSONObject> resultList = new ArrayList<JSONObject>();

            if (questManager.finishTodayQuest(quest, resultList) == false) {
                if (NetworkUtils.getLastErrorCode() == 2) {
                    if (questManager.finishTodayQuest(quest, resultList) == false) {
                        result = false;
                    }
                } else {
                    result = false;
                }
            }

            // Taken whether or not the submit succeeded, but posted only on success.
            if (resultList.size() > 0) {
                resultJson = resultList.get(0);
            }

            if (result) {
                if (QuestManager.isRemoteQuest(quest.getCurrentQuestId())) {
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

                postJsonMessage(resultJson);
            } else {
                String netError = NetworkUtils.getLastErrorMessage();
                int errorCode = NetworkUtils.getLastErrorCode();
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
     * Callers set pageId, questIdx and datPath before execute(). The execute parameters are not
     * read. datPath is the remote path of a .dat file.
     */
    public class DownloadDataTask extends AsyncTask<String, String, Boolean> {

        public int pageId;
        public int questIdx;
        public String datPath;

        /**
         * Protected so ReloadDataTask can dismiss it in its own onPostExecute.
         */
        protected ProgressDialog loadingDialog = null;

        public DownloadDataTask() {
            super();

            loadingDialog = new ProgressDialog(getActivity());
            loadingDialog.setMessage("服务器通信中");
            loadingDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The .dat file is stored at getFilePath(datPath); its three side files go next to it
            // with .vfo, .vdx and .vdict appended, downloaded from the remote path with .dat
            // replaced. Example: remote x/y.dat also fetches x/y.vfo into <path>.vfo.
            String path = AppUtils.getFilePath(datPath);
            Boolean result = FileDownloader.download(datPath, path);

            if (result) {
                String vfoPath = path + ".vfo";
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
            if (loadingDialog != null) {
                loadingDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean aVoid) {
            // On success the three-argument startChallenge runs with the local path; on failure
            // the .dat file is deleted, because redeemCode only downloads when the file is absent
            // and would otherwise use a partial file.
            AppUtils.dismissDialogSafely(loadingDialog);

            String path = AppUtils.getFilePath(datPath);
            if (aVoid) {
                startChallenge(pageId, questIdx, path);
            } else {

                AppUtils.deleteFileIfExists(new File(path));
                String netError = NetworkUtils.getLastErrorMessage();
                String msg = AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), netError);
                DialogUtils.showMessage("通信错误，请稍候重试", msg, false , getActivity());
            }
        }
    }

    /**
     * Task for a question page with stored user answers; runSyncTask sets pageId and the private
     * fields before execute().
     */
    public class LoadUserAnswerTask extends AsyncTask<String, String, Boolean> {

        private ProgressDialog progressDialog = null;

        public int resultCode = 0;
        private AnswerListHolder answerList;
        private int questIdx;
        private int questId = -1;
        private int dayCount = -1;
        public int pageId;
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
                        String content = AppPreferences.getQuestionPage(pageId);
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

                    AnswerListHolder.setCurrent(answerList);
                    Intent intent = new Intent(getActivity(), ActivityQuestionPageV2.class);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", pageId);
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
     * Fetches a question page and loads it into ExamAnswerManager. Callers set pageId, pageType,
     * title, submitRequire, questIdx and stepIdx before execute().
     */
    public class QuestLoadTask extends AsyncTask<String, String, Boolean> {

        public int pageId;

        private ProgressDialog progressDialog = null;

        public int resultCode = 0;
        private int questIdx;
        private int stepIdx = -1;
        /**
         * Set in doInBackground and read in onPostExecute; it is the shared ExamAnswerManager
         * instance.
         */
        private ExamAnswerManager questionStore;
        public String pageType;
        public String title;
        public String submitRequire;

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;

            // getQuestionPage fills these out parameters with the answer string, the question ids
            // and the question texts, which load() then receives.
            String[] scenePairAnswer = new String[1];
            scenePairAnswer[0] = "";
            ArrayList<String> questIdArray = new ArrayList<String>();
            ArrayList<String> questTextArray = new ArrayList<String>();

            Boolean success = SyncManagerHolder.getInstance().getQuestionPage(pageId, scenePairAnswer, questIdArray, questTextArray);

            if (success == false) {
                if (NetworkUtils.getLastErrorCode() == 2) {
                    success = SyncManagerHolder.getInstance().getQuestionPage(pageId, scenePairAnswer, questIdArray, questTextArray);
                }
            }

            if (success) {
                // Stored answers are reset only when submitRequire is null, empty or "read_answer". Any
                // other submitRequire, such as "lesson", keeps them.
                boolean reset = true;
                if(!TextUtils.isEmpty(submitRequire) && !submitRequire.equals("read_answer")) {
                    reset = false;
                }
                questionStore = ExamAnswerManager.getInstance();
                // load() returns the result code checked in onPostExecute: 0 continues, -1 asks
                // for an app update, other values report a parse error.
                resultCode = questionStore.load(pageId, scenePairAnswer[0], questTextArray, questIdArray, AppPreferences.toHostUrl("http://download.example/quest/class-quest/question-data/"), reset);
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
                    // Exam pageType has three cases. A submitted exam opens directly. An exam in the
                    // isAnswerStatOne state has its saved answer cleared and is marked submitted,
                    // then opens. Otherwise missing page files are downloaded first, or the notice
                    // dialog is shown if none are missing.
                    if ("exam".equals(pageType)) {
                        if (testStatus.isSubmitted()) {
                            EventBus.getDefault().post(new AppEvents.LessonProgressEvent(questIdx, stepIdx));
                            startSceneIntent(pageId, pageType, questIdx, stepIdx, title, submitRequire);
                        } else if (testStatus.isAnswerStatOne()) {
                            EventBus.getDefault().post(new AppEvents.LessonProgressEvent(questIdx, stepIdx));
                            AppPreferences.setQuestionPageUserAnswer("", pageId);
                            testStatus.setStatus("submitted");
                            startSceneIntent(pageId, pageType, questIdx, stepIdx, title, submitRequire);
                        } else {
                            List<String> paths = AppUtils.filterMissingFiles(testStatus.getAllPageTexts());
                            if (paths.size() > 0) {
                                DownloadResourcesTask task = new DownloadResourcesTask();
                                // DownloadResourcesTask carries the launch arguments in its
                                // generic fields: taskId is pageId, courseName is pageType,
                                // extraKey is title, extraValue is submitRequire, extraIntA is questIdx
                                // and extraIntB is stepIdx.
                                task.filePaths = paths;
                                task.taskId = pageId;
                                task.courseName = pageType;
                                task.extraKey = title;
                                task.extraValue = submitRequire;
                                task.extraIntA = questIdx;
                                task.extraIntB = stepIdx;
                                task.execute();
                            } else {
                                showExamNoticeDialog(pageId, pageType, questIdx, stepIdx, title, submitRequire);
                            }
                        }
                    } else {
                        // Non-exam pages restore the answers saved for the page when the store has
                        // none, then open the page; a page already submitted also marks the step
                        // done through LessonProgressEvent.
                        if (!testStatus.hasUserAnswers()) {
                            String lastTime = AppPreferences.getQuestionPageUserAnswer(pageId);
                            if (!TextUtils.isEmpty(lastTime)) {
                                testStatus.restoreUserAnswers(lastTime);
                            }
                        }
                        if (testStatus.isSubmitted()) {
                            EventBus.getDefault().post(new AppEvents.LessonProgressEvent(questIdx, stepIdx));
                        }
                        startSceneIntent(pageId, pageType, questIdx, stepIdx, title, submitRequire);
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

            // Shown only while ActivityMainU1 is the current activity.
            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityMainU1) {
                progressDialog.show();
            }
        }
    }

    /**
     * Revives a failed quest. The second parameter is the coin cost that showReviveDialog passes,
     * named questId here; isReviveQuest[0] reports whether the revive was granted, and otherwise a
     * not-enough-coins toast is shown.
     */
    public class ReviveTask extends ServerCommTask {
        private int position;
        private boolean revived = false;

        @Override
        protected Boolean doInBackground(Integer... params) {
            position = params[0];
            int questId = params[1];
            boolean [] isReviveQuest = new boolean[1];
            boolean success = questManager.reviveQuest(questManager.getQuests().get(position), questId, isReviveQuest);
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

    /**
     * Finishes a quest and collects its reward. bonuses[0] is the coin pool shown as +N, and
     * bonuses[1] is an id checked against BadgeCatalog and TreasureHelper for the badge and
     * treasure names.
     */
    public class CompleteTaskRewardTask extends ServerCommTask {
        private int position;
        private int rewardPool;
        private int mainBonus;
        private JSONObject rewardData;
        @Override
        protected Boolean doInBackground(Integer... params) {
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
                // Pending coins are read before the dialog shows and claimed from the main
                // activity only when the dialog is dismissed and the count is positive.
                final int coinsToClaim = getMainActivity().getPendingCoins();
                showQuestAchievedDialog(summary, rewardText, title, itemDetail, coinsToClaim, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (coinsToClaim > 0) {
                            getMainActivity().claimPendingCoins();
                        }
                    }
                });
                // After the dialog is shown the mission rows are reloaded and QuestChangedEvent
                // may be posted for the current book.
                ConfigHolder.getInstance().playSound(9);
                refreshAndPost();
                postHomeRefresh(position);
            } else {
                String errorDetail = NetworkUtils.getLastErrorMessage();
                DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), errorDetail), false, getActivity());
            }
        }
    }

    /**
     * Sends the step's quest key. On success it may save a QR URL for the quest, current step and
     * step index, replace applyKey and read a detail code; the step is then marked finished and
     * the QR code or a message chosen by detail is shown. A failed call only closes the progress
     * dialog.
     */
    private class TeacherApplyTask extends AsyncTask<String, String, Boolean> {
        String qrCodeUrl;
        String detailCode;
        ProgressDialog progressDialog;
        int questPosition;
        String applyKey;
        int teacherId;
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
            // submitQuestKey fills commResult; the keys qr_code_url, quest_key and detail are read
            // only after a successful call.
            boolean success = SyncManagerHolder.getInstance().submitQuestKey(applyKey, commResult);
            if (!success && NetworkUtils.getLastErrorCode() == 2) {
                success = SyncManagerHolder.getInstance().submitQuestKey(applyKey, commResult);
            }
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
                // The step is marked finished on any successful call, whether or not a QR code
                // came back.
                EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(questPosition, teacherId));

                if (!TextUtils.isEmpty(qrCodeUrl)) {
                    QrCodeUtils.showQrDialog(getActivity(), qrCodeUrl);
                } else {
                    // The detail values batch-class-end and step incorrect;retry get their own
                    // messages; any other value gets the generic wait message.
                    if ("batch-class-end".equals(detailCode)) {
                        DialogUtils.showMessage("老师繁忙或休息，暂无老师可添加", "", false, CiDaoApplication.getCurrentActivity());
                    } else if ("step incorrect;retry".equals(detailCode)) {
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
            if (progressDialog != null) {
                if (CiDaoApplication.getCurrentActivity() instanceof ActivityMainU1) {
                    progressDialog.show();
                }
            }
        }


    }

    /**
     * Reloads all current quests; on success it rebuilds the list for the current book and posts
     * SyncEvent.
     */
    public class SyncQuestListTask extends ServerCommTask {
        @Override
        protected Boolean doInBackground(Integer ... params)
        {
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

    /**
     * Sends a quest upgrade; the second parameter is the status from
     * QuestionnaireUpgrader.upgradeAcross.
     */
    public class QuestStatusTask extends ServerCommTask {
        int position;
        @Override
        protected Boolean doInBackground(Integer ... params)
        {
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

    /**
     * Submits a completed day through finishTodayQuest2. For remote quests the class info is
     * re-read after success; the first returned JSON is posted, and a positive getLevel()
     * afterwards gives the all-clear coin toast.
     */
    public class ClearQuestTask extends ServerCommTask {
        JSONObject rewardData;
        int position;
        @Override
        protected Boolean doInBackground(Integer ... params)
        {
            position = params[0];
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
                int convertCoins = questManager.getLevel();
                if(convertCoins > 0) {
                    ConfigHolder.getInstance().playSound(5);
                    String info = String.format("任务全清奖励\n我的金币+%d，任务奖池+%d", convertCoins, convertCoins);
                    AppUtils.showLongToast(info);
                }

                postJsonMessage(rewardData);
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
     * Downloads exam page files with a progress dialog counting files. Each file gets up to three
     * attempts, and a 404 deletes the partial file and fails at once. Success leads to the exam
     * notice; error code 85 offers the retry dialog with the paths filterMissingFiles still
     * reports; other errors show a message.
     */
    public class DownloadResourcesTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * extraIntA and extraIntB carry the quest and step indexes between QuestLoadTask and
         * showExamNoticeDialog; extraIntB starts at -1.
         */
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
            // QuestReceiveDialog is built on the main activity; onPreExecute shows it only when
            // ActivityMainU1 is current, with its maximum set to the file count.
            progressDialog = new QuestReceiveDialog(getMainActivity());
            progressDialog.setCancelable(false);
        }
        @Override
        protected Boolean doInBackground(String ... params)
        {
            for (int index = 0; index < filePaths.size(); ++index) {
                String filePath = filePaths.get(index);
                final String localPath = AppUtils.getFilePath(filePath);
                // Three attempts per file; a 404 after any attempt ends the whole task instead of
                // moving to the next file.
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
                    // Progress reports the number of files done, e.g. 2 after the second file.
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
                    progressDialog.setMax(filePaths.size());
                    progressDialog.showDialog();
                }
            }
        }

    }

    /**
     * Opens a timed exam page once the server starts an answer session. A fresh random UUID
     * authKey and the time in state are sent; on success the page intent also carries the key.
     * Error code 119 instead clears the saved answer, marks the page submitted and opens it
     * without a key.
     */
    public class QuestPageLaunchTask extends AsyncTask<String, String, Boolean>
    {
        private ProgressDialog progressDialog;
        /**
         * mode and index carry the quest and step indexes and targetKey the page type; they reach
         * createQuestionPageIntent in that order.
         */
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

            // state is the exam length in seconds, set by showExamNoticeDialog.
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
                // The same key sent to startAnswerQuestionPage is handed to the page.
                questPageIntent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ANSWER_AUTH_KEY", authKey);
                startActivity(questPageIntent);
            } else {
                String errorDetail = NetworkUtils.getLastErrorMessage();
                int errorCode = NetworkUtils.getLastErrorCode();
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
}
