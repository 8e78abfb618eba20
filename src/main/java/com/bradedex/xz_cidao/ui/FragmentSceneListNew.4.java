package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.module.QuestionList;
import com.bradedex.xz_cidao.module.QuestionnaireUpgrader;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.module.social.Utils;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.SimilarityMatcher;
import com.bradedex.xz_cidao.ui.adapter.MainListAdapter;

import java.io.File;
import java.util.ArrayList;

import analytics.ConfigHolder;
import analytics.AnalyticsReporterHolder;
import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;
import org.json.JSONException;

/**
 * Fragment for the scene list. It runs question dialogs, talk rooms, recite sessions and sharing
 * for the quests held by questManager.
 */
public class FragmentSceneListNew extends Fragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private MainListAdapter adapter;
    private ClassQuestManager questManager;

    private boolean autoRefresh = true;

    /**
     * currentIndex is the position of the question being asked within the question list of step
     * item currentIndex2. advanceQuestion reads both fields, and the dialog callbacks change them.
     */
    private int currentIndex = 0, currentIndex2 = 0;


    public class ServerCommTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;

        /**
         * The progress dialog is built from getActivity() in the constructor, so the task must be
         * created while the fragment is attached. It cannot be cancelled by the user, and it is
         * dismissed in onPostExecute.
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
            if (null != progressDialog) {
                progressDialog.show();
            }
        }
    }


    private void showInputQuestion(String question, String answer, int questIdx) {
        QuestManager manager = questManager.getQuests().get(questIdx);
        // The last question's button says 得金 for steps in state 2 and 解锁 otherwise. Every earlier
        // question says 下一题.
        final String posBtn = manager.getStepState(currentIndex2) == 2 ? "得金" : "解锁";
        final String nextBtn = !isLastPage(questIdx) ? "下一题" : posBtn;
        final QuestManager quest = manager;
        // The backslash is needed because split takes a regex, and a bare "|" matches the empty
        // string and would split between every character. Each piece is one accepted alternative,
        // so "a|b" accepts either a or b.
        final String[] answerTxt = answer.split("\\|");

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .content(question)
                .positiveText("没答对")
                .neutralText("听课")
                .negativeText("放弃")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        // The quest and currentIndex2 are read again when the button is clicked,
                        // not captured when the dialog was built. Type 16 goes back to the choice
                        // list with courseLearned false; other types open the learn video.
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
                        // The event above is tracked with the index of the question just answered.
                        // The increment must come before advanceQuestion, which either shows the
                        // next question or finishes the step.
                        currentIndex++;
                        advanceQuestion(questIdx);
                    }
                })
                .cancelable(false)
                .alwaysCallInputCallback()
                .input("请填入括号内的文字", "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // A typed answer passes if SimilarityMatcher finds one of the alternatives
                        // at the 0.75 threshold. The positive button is re-labelled and enabled on
                        // a match, and reset to 没答对 and disabled otherwise.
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

    private void startRecite2(int questIdx, int stepItemIdx) {
        QuestManager manager = questManager.getQuests().get(questIdx);

        ArrayList<Integer> levelIds = manager.getListIds(stepItemIdx);
        String baseType = manager.getListBase(stepItemIdx);

        // Word selection and the size check both come before AllTmpToRockAndUpdateModifiedTime. A
        // failed or empty selection therefore returns before the notebook is updated and before
        // the session is marked started.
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

                            // The parent dialog is closed only once the claim task has started.
                            // When the scene is not usable, the hint is shown and the parent stays
                            // open. A null parent is allowed.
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


    private void advanceQuestion(int questIdx) {
        QuestManager manager = questManager.getQuests().get(questIdx);
        QuestionList list = manager.getQuestions(currentIndex2);

        // Using >= means an empty question list counts as finished at once. The step then goes
        // straight to the gain action or the unlock event without asking anything.
        if (currentIndex >= list.size()) {
            // successfully finished all tests
            int step = manager.getStepState(currentIndex2);
            // A step in state 2 runs the gain action instead of posting QuestFinishedEvent. This
            // mirrors the 得金 label chosen for the last question in showInputQuestion.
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
                // Only "input" and "choice" open a dialog. Any other type, or a JSONException,
                // shows nothing, so the question chain stops here with currentIndex left where it
                // is.
                if (type.equals("input")) {
                    showInputQuestion(list.getQuestion(currentIndex), list.getAnswer(currentIndex), questIdx);
                } else if (type.equals("choice")) {
                    showMultiChoiceDialog(list.getQuestion(currentIndex), list.getChoices(currentIndex), list.getAnswerSet(currentIndex), questIdx);
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    private void openTalkRoom(int questIdx, int stepItemIdx) {
        QuestManager quest = questManager.getQuests().get(questIdx);
        if (null == quest) {
            return;
        }
        String groupTag;
        // Local quests use the talk group tag and remote ones use the group code. Either way, an
        // empty value stops the launch with a toast.
        if (!quest.isCurrentRemote()) {
            groupTag = quest.getTalkGroupTag(stepItemIdx);
        } else {
            groupTag = quest.getTalkGroupCode(stepItemIdx);
        }
        if (TextUtils.isEmpty(groupTag)) {
            AppUtils.showLongToast("group_tag 错误，无法启动");
            return;
        }
        String chatId = String.format("%s%s", "", groupTag);
        String title = String.format("语音室：%s", quest.getTitlePart(stepItemIdx));
        String theme = quest.getThemeName(stepItemIdx);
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
        // The average length extra is put only when it is positive, so the receiver sees it as
        // absent otherwise.
        if (averageLength > 0) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_RECORD_AVERAGE_LENGTH", averageLength);
        }

        String voice = quest.getVoiceUrl(stepItemIdx);
        if (!TextUtils.isEmpty(voice)) {
            String url = buildQuestUrl(voice);
            intent.putExtra("com.bradedex.xz_cidao.VAL_VOICE_URL", url);
        }

        // Content type codes are video 0, voice 1 and text 2. Any other type leaves the extra
        // unset. For video, the play list is put even when buildPlayList returned null; it is only
        // named when non-null.
        String type = quest.getTalkRoomType(stepItemIdx);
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

        type = quest.getTalkRoomMessageType(stepItemIdx);
        // The message type is 1 only for "text" and 0 for every other value.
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

    private void openTalkRoomDialog(int questIdx, int stepItemIdx) {
        QuestManager quest = questManager.getQuests().get(questIdx);
        if (null == quest) {
            return;
        }
        String groupTag;
        // The group tag is chosen the same way as in openTalkRoom, but it is passed as is.
        if (!quest.isCurrentRemote()) {
            groupTag = quest.getTalkGroupTag(stepItemIdx);
        } else {
            groupTag = quest.getTalkGroupCode(stepItemIdx);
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


    private void shareWorks(int questIdx, int stepItemIdx) {
        String[] files = collectWritingFiles(questIdx);
        // With no writing files, the user gets a toast and no picker.
        if (files.length <= 0) {
            AppUtils.showLongToast("还没有可以分享的作品");
            return;
        }

        new MaterialDialog.Builder(getActivity())
                .items(files)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // The list entry is turned back into a path at selection time. A null path
                        // shows the same toast as an empty list. The share always goes with
                        // toGroup false.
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
     * Here currentIndex is the step item index parameter and hides the field. If the user has
     * already clocked in today, the step finishes without a network check.
     */
    private void requestStart(int questIdx, int currentIndex) {
        boolean clocked = SyncManagerHolder.getInstance().isCheckedInToday();
        if (clocked) {
            EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(questIdx, currentIndex));
            return;
        }

        boolean connected = DialogUtils.isNetworkAvailable(getActivity());
        // With no network, the user only sees a message and no QuestFinishedEvent is posted.
        if (!connected) {
            DialogUtils.showMessage("需要联网才可打卡", "", false, getActivity());
            return;
        }

        // The clock-in event is posted before the finish event, so subscribers see it first.
        EventBus.getDefault().post(new AppEvents.ClockInEvent());

        EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(questIdx, currentIndex));
    }

    private void showUpgradeDialog(final int questIdx) {
        // The network check runs before the dialog, so an offline user never reaches the upgrade
        // button.
        boolean connected = DialogUtils.isNetworkAvailable(getActivity());
        if (!connected) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        QuestManager quest = questManager.getQuests().get(questIdx);
        // The old id, step and completed count are captured when the dialog opens. upgradeAcross
        // therefore works from these values, with getVersionCode as the target id. The status it
        // returns goes to QuestStatusTask together with questIdx.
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
                        int status = QuestionnaireUpgrader.getInstance().upgradeAcross(oldId, oldStat, newId, oldStep);
                        new QuestStatusTask().execute(questIdx, status);
                    }
                })
                .show();
    }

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

    private void resumeStep(int questIdx, int currentIndex) {
        startLearnVideo(questIdx, currentIndex);
    }

    private void prepareAndLoad(int questIdx, int stepItemIdx) {
        int points = toPoints(stepItemIdx);
        LeaveRequestTask task = new LeaveRequestTask();
        task.execute(questIdx, stepItemIdx, points);
    }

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
                int courseId = quest.getGoodId(currentIndex);
                boolean ret = SyncManagerHolder.getInstance().isCourseInfoRead(courseId);
                if (ret != true) {
                    String string = "课程情报：必读";
                    list.add(string);
                }
            }
        }

        boolean blockMode = false;
        // The gain button is added only when the caller reports the course as learned and the step
        // is in state 2. Type 16 steps get the 答题得金 label.
        if (true == courseLearned && quest.getStepState(currentIndex) == 2) {
            blockMode = true;
        }

        final boolean gain = blockMode;
        final String[] choices = list.toArray(new String[list.size()]);
        String hint = quest.getLearnHint(currentIndex);
        String name = quest.getDisplayName(currentIndex);
        // An empty learn hint falls back to the display name as the dialog title.
        hint = TextUtils.isEmpty(hint) ? name : hint;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .title(hint)
                .items(choices)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // Positions below the id count are videos, passed by position to
                        // startLearnVideoAt. Anything past them is an appended entry and is
                        // matched by its text.
                        if (which < quest.getVdataIds(currentIndex).size()) {
                            // The parameter currentIndex shadows the field and holds the step item
                            // index. The tracking calls deliberately pass the field, the question
                            // position.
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


    private boolean scheduleLevels(ArrayList<Integer> levelIds) {
        int[] ids = new int[levelIds.size()];
        // Every id is checked before the notebook is touched. One id of zero or less shows that id
        // in a toast and schedules nothing. An empty list passes this loop.
        for (int i = 0; i < levelIds.size(); i++) {
            int id = levelIds.get(i);
            if (id <= 0) {
                AppUtils.showLongToast(String.format("关卡数据错误: %d", id));
                return false;
            }
            ids[i] = id;
        }


        // An empty schedule fails without calling ScheduleAct.
        boolean ret = (0 != PracticeHolder.getNoteBook().ScheduleSize());
        if (!ret) {
            AppUtils.showLongToast("No schedule found");
            return false;
        }

        int unit = AppPreferences.getZeroInt();
        PracticeHolder.getNoteBook().ScheduleAct(ids, unit);

        return true;
    }


}
