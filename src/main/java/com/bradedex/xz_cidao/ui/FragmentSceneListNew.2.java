package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.LessonBook;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.module.QuestionList;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.module.handwriting.HandwritingActionBuilder;
import com.bradedex.xz_cidao.module.handwriting.HandwritingDictionary;
import com.bradedex.xz_cidao.module.handwriting.HandwritingWordList;
import com.bradedex.xz_cidao.tool.AnalyticsReporter;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.ShareImageBuilder;
import com.bradedex.xz_cidao.ui.dialog.VoicePracticeDialog;
import de.greenrobot.event.EventBus;
import analytics.AnalyticsReporterHolder;
import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import events.AppEvents;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handlers take a quest index into questManager.getQuests() and a step item index within that
 * quest. Neither index is range-checked here.
 */
public class FragmentSceneListNew extends Fragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private ClassQuestManager questManager;

    private boolean autoRefresh = true;

    /**
     * The progress dialog is built in the constructor from getActivity(), so the task must be
     * created while the fragment is attached. The dialog cannot be cancelled by the user. It is
     * shown in onPreExecute and dismissed in onPostExecute.
     */
    public class ServerCommTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;


        public ServerCommTask() {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {


            // No background work is done; the result is always true.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean answer) {
            super.onPostExecute(answer);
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

    private int currentIndex = 0;
    private int currentIndex2 = 0;


    private void showFollowWriting(int b, int c) {
        QuestManager quest = (QuestManager) questManager.getQuests().get(b);
        HandwritingWordList words = quest.getHandwritingWords(c);
        int step = quest.getCurrentStep();

        int repeat = quest.getRepeat(c);
        // A non-positive repeat defaults to 3 for follow writing (mode 0). Listen writing defaults
        // to 1 (mode 1).
        if (repeat <= 0) {
            repeat = 3;
        }

        new HandwritingActionBuilder.Builder(getActivity())
                .setMode(0, repeat)
                .setWords(words.getWords())
                .setPosition(b, step, c)
                .show();
    }

    private String buildQuestUrl(String url) {
        return String.format("%s%s", AppPreferences.toHostUrl("http://download.example/files/quest/"), url);
    }

    private void runActionTask(int b, int c) {
        ActionTask task = new ActionTask();
        task.execute(b, c);
    }

    private Bitmap createShareBitmap(int b, int c, boolean isSess) {
        QuestManager quest = (QuestManager) questManager.getQuests().get(b);
        if (quest.hasCustomShare(c)) {
            if (isSess) {
                // The reach event is tracked before the bitmap is built, so a share is counted
                // even if building the image fails.
                AnalyticsReporterHolder.getInstance().trackReachEvent("z6_reach_quest_share_session", quest.getShareTag(c));
            } else {
                AnalyticsReporterHolder.getInstance().trackReachEvent("z6_reach_quest_share", quest.getShareTag(c));
            }
            return ShareImageBuilder.getInstance(getActivity()).createTitledBitmap(quest.getShareUrl(c, isSess), quest.getCustomShareTag(c));
        } else {
            boolean isLastDay = quest.isLastDay();
            String tag;

            if (isLastDay) {
                // Share tags follow "book_share_v1_<questId>_<day>", or "_final" on the last day.
                // For example, quest 12 on day 4 gives "book_share_v1_12_4".
                tag = String.format("book_share_v1_%s_final", quest.getCurrentQuestId());
            } else {
                // The day count comes from the SyncManagerHolder quest list at the same index b,
                // not from questManager, so both lists must line up by index. The cast to int
                // drops any fraction.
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
                // A session share changes only the channel: "abc" becomes "abc:session". The share
                // tag and the user index stay the same.
                channel += ":session";
            }

            String tpl = AppPreferences.toHostUrl("http://sync.example/redir.php?g=erweiAppDownload&s={share_tag}&channel={channel}&user_id={user_id}");

            String url = tpl.replace("{channel}", channel).replace("{user_id}", String.format("%s", SyncManagerHolder.getInstance().getUserIndex())).replace("{share_tag}", tag);
            int commId = quest.getCurrentQuestId();

            if (isLastDay) {
                return ShareImageBuilder.getInstance(getActivity()).createShareBitmap(commId, url);
            } else {
                int days = (int) ((QuestManager) SyncManagerHolder.getInstance().getQuests().get(b)).getDaysSinceStart();
                return ShareImageBuilder.getInstance(getActivity()).createQuestBitmap(commId, days, url);
            }
        }
    }

    private void startLearnVideo(int b, int c) {
        QuestManager quest = (QuestManager) questManager.getQuests().get(b);
        VideoPlayList list = quest.buildPlayList(c, 0);

        // A null play list means nothing to play, so no video opens.
        if (list == null)
            return;

        openVideo(list, b, c);
    }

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

    private void startLearnVideoAt(int b, int c, int startAt) {
        QuestManager quest = (QuestManager) questManager.getQuests().get(b);
        // Same as startLearnVideo, but playback starts at startAt instead of 0.
        VideoPlayList list = quest.buildPlayList(c, startAt);
        if (list == null)
            return;
        openVideo(list, b, c);
    }

    private android.net.Uri buildQuestUri(int questIdx, int itemIdx) {
        QuestManager quest = (QuestManager) questManager.getQuests().get(questIdx);
        if (quest == null)
            return null;

        int step = quest.getCurrentStep();
        // Only step 0 tries a bundled drawable by image name. An id of 0 means no such drawable,
        // so it falls back to the remote address. Later steps always use the remote address.
        if (step >= 0 && step < 1) {
            String name = quest.getTalkRoomImageName(itemIdx);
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


    private void showInfoView(int b, int c) {
        QuestManager quest = (QuestManager) questManager.getQuests().get(b);
        showMessageDialog(quest.getMsg(c));
        // The finished event is posted right after the dialog is shown, without waiting for it to
        // close.
        EventBus.getDefault().post(new AppEvents.QuestFinishedEvent(b, c));
    }

    // logs the step and opens the action that matches its type code
    private void dispatchAction(int b, int c) {
        QuestManager quest = (QuestManager) questManager.getQuests().get(b);
        // This gate comes before any logging, so a quest with no time left logs nothing and opens
        // nothing.
        if (!quest.hasTimeLeft()) {
            AppUtils.showLongToast("任务状态错误，重新启动最最日语，同步完成即可解决。");
            return;
        }

        // Type codes without a case fall to default, which asks the user to upgrade. A new code
        // needs a case here. Logging comes before the action, so the event is recorded even when
        // the action returns early.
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
                startWordChallenge(b, c);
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
            // Codes 30 and 26 open their action without logging an event. Code 7 does nothing.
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
     * Gathers the words of every step with type code 13 and keeps only those with a cached writing
     * file, in step order. A word used in several steps appears once per step. The result is an
     * empty array when nothing matches.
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

    private void runAction(int b, int c) {
        // Codes 12 and 16 go to the answer-gain dialog. Every other code runs an ActionTask with
        // the same two indexes.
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

    private void runSyncTask(int b, int c) {
        // Network is checked before the quest lookup. A null quest returns without any message.
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        QuestManager quest = (QuestManager) questManager.getQuests().get(b);
        if (quest == null)
            return;

        int pageId = quest.getQuestionPageId(c);

        LoadUserAnswerTask answerTask = new LoadUserAnswerTask();
        // The task receives the quest id and step as they are at call time, not as they are when
        // it runs.
        answerTask.pageId = pageId;
        answerTask.questIdx = b;
        answerTask.questId = quest.getCurrentQuestId();
        answerTask.dayCount = quest.getCurrentStep();
        answerTask.stepItemIdx = c;
        answerTask.execute(new String[0]);
    }


    /**
     * This is static, so it is shared by every instance of this fragment. hideProgress always
     * drops the reference, so a second call does nothing.
     */
    public static ProgressDialog progressDialog;

    private static void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.hide();
        progressDialog = null;
    }


    private void showKanaRead(int b, int c) {
        QuestManager quest = (QuestManager) questManager.getQuests().get(b);
        if (quest == null)
            return;

        ArrayList<String> kanas = quest.getKanas(c);
        if (kanas == null || kanas.isEmpty())
            return;

        ArrayList<HandwritingDictionary.HandwritingCharInfo> chars = HandwritingDictionary.getInstance().lookup(kanas);
        // Recording is enabled only when the step state is 3.
        boolean enableRecord = quest.getStepState(c) == 3;
        if (chars == null || chars.isEmpty())
            return;

        VoicePracticeDialog dlg = new VoicePracticeDialog(getActivity(), chars, enableRecord);
        dlg.setIds(b, quest.getCurrentQuestId(), quest.getCurrentStep(), c);
        dlg.show();
    }

    private boolean isLastPage(int questIdx) {
        // Uses the fields currentIndex2 as the page and currentIndex as the position. For an empty
        // page the last index is -1, so no non-negative position counts as last.
        QuestionList page = ((QuestManager) questManager.getQuests().get(questIdx)).getQuestions(currentIndex2);
        return currentIndex == page.size() - 1;
    }


    private void showLessonReach(int questIdx, int stepIdx) {
        // The progress event is posted only when all required scenes are unlocked and all lessons
        // have been passed.
        if (!checkLessonsPassed(questIdx, stepIdx))
            return;
        EventBus.getDefault().post(new AppEvents.LessonProgressEvent(questIdx, stepIdx));
    }

    /**
     * Required scenes are checked first. Then each lesson must have a non-zero ScheduleTurn. It
     * stops at the first failing lesson and names it in a toast.
     */
    private boolean checkLessonsPassed(int b, int c) {
        if (!checkRequiredLevels(b, c))
            return false;

        NoteBook book = PracticeHolder.getNoteBook();
        ArrayList<Integer> lessonIds = ((QuestManager) questManager.getQuests().get(b)).getLessonIds(c);
        for (int i = 0; i < lessonIds.size(); ++i) {
            int lessonId = lessonIds.get(i);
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


    private void showStarReach(int b, int c) {
        // The progress event is posted only when all lessons meet the star requirement.
        if (!checkStarRequirement(b, c))
            return;
        EventBus.getDefault().post(new AppEvents.LessonProgressEvent(b, c));
    }

    private void showListenWriting(int b, int c) {
        QuestManager quest = (QuestManager) questManager.getQuests().get(b);
        HandwritingWordList words = quest.getHandwritingWords(c);
        int step = quest.getCurrentStep();

        int repeat = quest.getRepeat(c);
        // Listen writing falls back to one repeat, unlike the 3 used for follow writing.
        if (repeat <= 0) {
            repeat = 1;
        }

        new HandwritingActionBuilder.Builder(getActivity())
                .setMode(1, repeat)
                .setPosition(b, step, c)
                .setWords(words.getWords()).show();
    }

    private boolean checkRequiredLevels(int b, int c) {
        // A null scene list means there is no requirement. Otherwise it stops at the first locked
        // scene.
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
     * Every listed lesson needs at least getStar(c) from ScheduleTurn. For example, with 3
     * required and a lesson at 2, it stops and shows "...尚未获得3星". An empty lesson list passes
     * after the scene check.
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

    private void showQuestDayReach(int b, int c) {
        QuestManager quest = ((QuestManager) questManager.getQuests().get(b));

        int questId = quest.getQuestId(c);
        int reqDays = quest.getQuestDay(c);
        String questName = questManager.getUnitById(questId).name;

        // A quest id that is already contained passes at once, whatever the required day.
        if (questManager.containsQuestId(questId)) {
            EventBus.getDefault().post(new AppEvents.LessonProgressEvent(b, c));
            return;
        }

        // A required day of 999 never compares days. It passes only when the quest id is
        // contained; otherwise it shows the not-finished toast.
        if (reqDays == 999) {
            if (questManager.containsQuestId(questId)) {
                EventBus.getDefault().post(new AppEvents.LessonProgressEvent(b, c));
            } else {
                AppUtils.showLongToast(String.format("%s还未完成", questName, reqDays));
            }
            return;
        }

        // The stored quest day is zero-based, hence the +1. For example, stored 2 means day 3,
        // which passes any requirement of 3 or less.
        int currentDay = AppPreferences.getQuestValueQuestDay(questId) + 1;

        if (currentDay >= reqDays) {
            EventBus.getDefault().post(new AppEvents.LessonProgressEvent(b, c));
        } else {
            AppUtils.showLongToast(String.format("%s还没有达到第%d天", questName, reqDays));
        }

    }

    private void runUnlockTask(int b) {
        // Unlocking needs a network connection, so the task is never started offline.
        if (!DialogUtils.isNetworkAvailable(getActivity())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        new SpeedUpAnswerTask().execute(b);
    }

    private void showQuestLink(final int b, final int c) {
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, getActivity());
            return;
        }

        String title = ((QuestManager) questManager.getQuests().get(b)).getMsg(c);
        // The quest id is read when the dialog is built, so the positive button uses that value
        // even if the quest changes while the dialog is open.
        final int questId = ((QuestManager) questManager.getQuests().get(b)).getQuestId(c);
        String content = ((QuestManager) questManager.getQuests().get(b)).getDisplayName(c);

        // The dialog is not cancelable, so only the two buttons close it.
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

    private void showQuestState(int b) {
        int state = ((QuestManager) questManager.getQuests().get(b)).getState();
        // States 8, 9, 10 and 11 stop here with a toast. Every other state opens
        // ActivityMissionBack with the list position as an extra.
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

    private void handleQuestClick(int b) {
        // When canStartQuest is true it shows the free speed-up dialog; otherwise it shows the
        // speed-up dialog.
        if (canStartQuest(b)) {
            showFreeSpeedUpDialog(b);
        } else {
            showSpeedUpDialog(b);
        }
    }

    private void runQuestTask(int b, int c) {
        CoinSpeedUpTask task = new CoinSpeedUpTask();
        task.execute(b, c);
    }

    private void showQuestGain(int questIdx, int c) {
        final QuestManager quest = (QuestManager) questManager.getQuests().get(questIdx);
        final int entIdx = questIdx;

        // The detail events log the field currentIndex, not the step item index c.
        AnalyticsReporterHolder.getInstance().logEventDetail(quest.getCurrentStep(), currentIndex, "question_gain_base");

        // Only states 1 and 3 react. State 1 asks first and shows the hint only when it is
        // non-empty. State 3 starts the video directly. Any other state does nothing.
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

    private void runQuestSyncTask(int b) {
        new QuestSyncTask().execute(b);
    }

}
