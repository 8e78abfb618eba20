/*
 * Review screen for one quest's earlier days: it shows the days' task items in a list and, when
 * one is picked, opens the matching practice for that task item. onCreate takes the quest from the
 * shared SyncManagerHolder quest list at the position given in the intent, and initViews builds
 * the list adapter and the toolbar colors from it. A StepResultEvent goes through
 * handleStepResult, which maps the picked row to a day index, and then to showDayTaskByType, which
 * starts the right flow from the task item's main-type code. Network and file work runs in the
 * inner AsyncTask classes; their onPostExecute carries the flow on, on the UI thread. The word
 * flows fill a shared NoteBook (from PracticeHolder or NoteBookVoiceHolder) before they start the
 * next activity.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ExamAnswerManager;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.module.QuestionList;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.module.handwriting.HandwritingActionBuilder;
import com.bradedex.xz_cidao.module.handwriting.HandwritingDictionary;
import com.bradedex.xz_cidao.module.handwriting.HandwritingWordList;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.SimilarityMatcher;
import com.bradedex.xz_cidao.ui.adapter.MissionBacktrackAdapter;
import com.bradedex.xz_cidao.ui.dialog.PremiumDialog;
import com.bradedex.xz_cidao.ui.dialog.VoicePracticeDialog;

import analytics.ConfigHolder;
import analytics.CourseBookHolder;
import analytics.NoteBookVoiceHolder;
import analytics.PracticeHolder;
import analytics.SyncManagerHolder;

import de.greenrobot.event.EventBus;
import events.AppEvents;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMissionBack extends AppCompatActivity {

    /**
     * Relative paths from the quest data are appended to this base by buildDownloadUrl with
     * nothing in between, so "img/a.png" becomes the base followed directly by "img/a.png".
     */
    private static final String LESSON_DOWNLOAD_BASE_URL = AppPreferences.toHostUrl("http://download.example/app/quest/");
    /**
     * Intent extra that may be null. When it is set, downloads go to a cache path for this alias
     * (getDataPath and LoadQuestionTask). For offline pages, the exam paper key is also built from
     * it.
     */
    private String missionAlias;

    /**
     * Read once in onCreate. It is forwarded unchanged as the quest index or list position extra
     * to the question, recite, talk room and video activities, so they can find the same entry in
     * the shared quest list.
     */
    private int questListPosition = 0; // position of this quest in the quest list

    // UI Views
    private CollapsingToolbarLayout collapsingToolbar;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ImageView backgroundImageView;
    private Toolbar toolbar;

    /**
     * The QuestManager at questListPosition in the shared quest list, fetched once in onCreate.
     * Every lookup of a day, step, word list or video goes through this object, and the adapter is
     * built on it too.
     */
    private QuestManager questionPage;

    /**
     * Set to the quest's current step plus one each time a StepResultEvent arrives.
     */
    private int stepCount;
    /**
     * Reset to 0 by the unlock dialog. Each positive button press in a question dialog adds one to
     * it before showNextStep runs again; the loop ends once it reaches the size of the question
     * list.
     */
    private int stepIndex = 0;  // current question index in some step
    /**
     * Task item index whose question list showNextStep reads. Set by the neutral button of
     * showUnlockDialog, and passed on as the task item index when a question dialog's neutral
     * button opens lessons.
     */
    private int activeQuestIdx = 0;

    public String pendingLabel = null;

    /**
     * Replaced with a new instance on AdapterRefreshEvent and LessonUpdateEvent. Reloaded in
     * onResume, and asked by handleStepResult whether a day can be practised.
     */
    private MissionBacktrackAdapter missionAdapter;

    /**
     * Position from the last HintClickEvent. RefreshQuestTask subtracts it from the current step
     * to choose which step to download; for example, current step 6 with position 2 downloads step
     * 4.
     */
    private int refreshOffset = 0;
    /**
     * Intent extra. It selects the fixed mission-card backgrounds and makes handleStepResult count
     * days from the daily list size. It also makes onDestroy remove the quest from the shared
     * list.
     */
    private boolean isMissionCard = false;

    /**
     * Drawable ids chosen in initViews. The top one fills the header image. The bottom one is
     * passed to every adapter instance and is sampled by Palette for the collapsed toolbar color.
     */
    private int missionTopBgRes;
    private int missionBottomBgRes;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_mission_backtracking);
        // The extras must be read before questionPage is looked up and before initViews runs,
        // because both the lookup and the view setup depend on questListPosition and
        // isMissionCard.
        questListPosition = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_LIST_POSITION", 0);
        isMissionCard = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_IS_MISSION_CARD_QUEST", false);
        missionAlias = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_MISSION_CARD_ALIAS");
        // The cast assumes the entry at this position is a QuestManager; every later lookup in
        // this class relies on this single reference.
        questionPage = (QuestManager) SyncManagerHolder.getInstance().getQuests().get(questListPosition);
        initViews();
        // Registration comes after initViews, so the onEvent handlers that use missionAdapter and
        // recyclerView never run before those exist. onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (isMissionCard) {
            // For a mission card, the quest object is dropped from the shared quest list when this
            // screen is destroyed; other quests stay in the list.
            SyncManagerHolder.getInstance().getQuests().remove(questionPage);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow is enabled through setDisplayHomeAsUpEnabled in initViews and
        // reports android.R.id.home. The screen closes, and the event is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tasks' onPreExecute methods check this registration before they show a progress
        // dialog, so dialogs appear only while this screen is the registered activity.
        CiDaoApplication.setCurrentActivity(this);
        // The adapter's data is read again each time the screen comes to the front, for example
        // when a practice activity started from here finishes.
        missionAdapter.reload();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Shows question number stepIndex from the active task item's question list, as a free-text
     * "input" dialog or a multi-choice "choice" dialog; any other type shows nothing. Both
     * dialogs' positive buttons increment stepIndex and call back here, which forms a loop. With
     * three questions, indexes 0, 1 and 2 are shown, and the fourth call, with stepIndex 3, ends
     * it. A JSONException while reading a question is printed and nothing is shown.
     */
    private void showNextStep(int offset, int taskItemIdx, int itemIdx)
    {
        QuestionList questList = questionPage.getQuestions(activeQuestIdx);
        if (stepIndex >= questList.size()) {
            // End of the list: sound 8 plays only when the step state of the active task item is
            // not 2; in both cases no further dialog opens.
            if (questionPage.getStepState(activeQuestIdx) != 2) {
                ConfigHolder.getInstance().playSound(8);
            }
        } else {
            try {
                String questionType = questList.getQuestionType(stepIndex);
                if (questionType.equals("input")) {
                    showInputQuestion(questList.getQuestion(stepIndex),
                            questList.getAnswer(stepIndex), offset, taskItemIdx, itemIdx);
                } else if (questionType.equals("choice")) {
                    showChoiceQuestion(questList.getQuestion(stepIndex),
                            questList.getChoices(stepIndex),
                            questList.getAnswerSet(stepIndex), offset, taskItemIdx, itemIdx);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initViews() {

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.ctl_collapsing);

        // Mission cards always use one fixed pair of backgrounds. Any other quest gets the top and
        // bottom drawables that match its quest id, from the two lookup tables below.
        if (isMissionCard) {
            missionTopBgRes = R.drawable.ic_task_mission_card_bg_top;
            missionBottomBgRes = R.drawable.ic_task_mission_card_bottom;
        } else {
            missionTopBgRes = getTopBgRes(questionPage.getCurrentQuestId());
            missionBottomBgRes = getBottomBgRes(questionPage.getCurrentQuestId());
        }
        // 设置列表
        recyclerView = (RecyclerView) findViewById(R.id.main_list_view_back);
        // 设置背景
        backgroundImageView = (ImageView) findViewById(R.id.iv_image);
        backgroundImageView.setBackground(getResources().getDrawable(missionTopBgRes));


        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter receives the RecyclerView, the quest, the bottom background and the
        // mission-card flag; the same arguments are used again when the onEvent handlers rebuild
        // it.
        missionAdapter = new MissionBacktrackAdapter(this, recyclerView, questionPage, missionBottomBgRes, isMissionCard);
        recyclerView.setAdapter(missionAdapter);

        // 设置 toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.jpush_ic_richpush_actionbar_back));
        toolbar.setTitleTextColor(getResources().getColor(R.color.white));

        String label = questionPage.getTitle();
        toolbar.setTitle(label);

        //设置折叠后的背景
        Bitmap bmDraw = BitmapFactory.decodeResource(getResources(), missionBottomBgRes);
        // The palette is computed on the main thread from the decoded bottom background and only
        // sets the collapsed toolbar scrim color.
        Palette palette = Palette.from(bmDraw).generate();

        Palette.Swatch swatch = palette.getVibrantSwatch();
        // A vibrant swatch is preferred. If the bitmap has none, the dominant color is used, and
        // white is the fallback when Palette finds no dominant color either.
        if (swatch == null)
        {
            collapsingToolbar.setContentScrimColor(palette.getDominantColor(getResources().getColor(R.color.white)));
        }
        else
        {
            collapsingToolbar.setContentScrimColor(swatch.getRgb());
        }

        // 用 toolbar 代替 action bar
        setSupportActionBar(toolbar);

        // setSupportActionBar must run first; until then getSupportActionBar has no toolbar to
        // return, and the back arrow could not be enabled.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    // check whether is the last step of a quest
    private boolean isLastStep(int offset, int taskItemIdx, int itemIdx) {
        // True only when stepIndex is the last index of this task item's question list: a list of
        // 3 questions is on its last step at stepIndex 2. For an empty list, size minus one is -1,
        // which never equals stepIndex, so the result is false.
        QuestionList questList = questionPage.getQuestions(offset, taskItemIdx);
        return stepIndex == questList.size() - 1;
    }

    /**
     * Base task for server calls. The constructor creates a non-cancelable progress dialog bound
     * to this activity, so instances must be created on the UI thread. doInBackground only returns
     * true, and onPostExecute dismisses the dialog; subclasses replace the background work and
     * call super to get the dismissal.
     */
    public class NetworkProgressTask extends AsyncTask<Integer, String, Boolean> {

        private ProgressDialog progressDialog = null;

        public NetworkProgressTask() {
            progressDialog = new ProgressDialog(ActivityMissionBack.this);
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
        }
    }

    /**
     * Downloads one preset class step for the current quest in the background, then refreshes the
     * adapter row at questListPosition on success or shows the last network error on failure.
     */
    public class RefreshQuestTask extends NetworkProgressTask {
        @Override
        protected Boolean doInBackground(Integer... params) {
            // The step number is the current step minus refreshOffset, and refreshOffset is passed
            // as well; questionPage is handed over for the download to fill. The execute parameter
            // is not read here.
            return SyncManagerHolder.getInstance()
                    .downloadPresetClassStep(questionPage.getCurrentQuestId(), questionPage.getCurrentStep() - refreshOffset, questionPage, refreshOffset);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // super dismisses the progress dialog before the result is handled, so a failure
            // dialog never appears on top of it.
            super.onPostExecute(result);

            if (result) {
                refreshItem(questListPosition);
            } else {
                String netErrorInfo = NetworkUtils.getLastErrorMessage();
                DialogUtils.showMessage(
                        "通信错误，请稍候重试",
                        AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), netErrorInfo), false, ActivityMissionBack.this);
            }
        }
    }

    /**
     * Loads one question page and its answer data into the ExamAnswerManager singleton, then
     * decides in onPostExecute how to open it. The caller must set pageId, pageType, questId
     * (which receives the day offset), stepItemIdx and the other public fields before execute.
     * resultCode stays 0 when loading worked; -1 shows the upgrade message and any other non-zero
     * value shows a parse error.
     */
    public class LoadQuestionTask extends AsyncTask<String, String, Boolean> {
        private ProgressDialog progressDialog = null;
        private int questId;
        public int resultCode = 0;
        public int pageId;
        public String pageType;
        public String answerText;
        private int stepItemIdx = -1;
        public String extraMode;
        public String pageUrl;
        private ExamAnswerManager dataStore;

        public LoadQuestionTask() {
            progressDialog = new ProgressDialog(ActivityMissionBack.this);
            progressDialog.setMessage("获取数据中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // One-element array: the loaded page text is read back from dataStr[0] after the call,
            // so the callee writes the text there; resList and mathList are filled the same way.
            String[] dataStr = new String[]{""};
            ArrayList<String> resList = new ArrayList<String>();
            ArrayList<String> mathList = new ArrayList<String>();
            boolean success = false;
            // An offline page is read from a local cache file for this alias. It is downloaded
            // only when that file does not exist yet, so a page fetched once is never fetched
            // again here.
            if ("offline_page".equals(pageType)) {
                String filePath = AppUtils.getCacheFilePath(pageUrl, missionAlias);

                if (new File(filePath).exists()) {
                    success = true;
                } else {
                    success = FileDownloader.download(pageUrl, filePath);
                }

                if (success) {
                    dataStr[0] = AppUtils.readTextFile(filePath);
                }
            } else {
                // Pages that are not offline come from the sync manager by page id.
                success = SyncManagerHolder.getInstance().getQuestionPage(pageId, dataStr, resList, mathList);
                // retry once on error code 2
                if (!success && NetworkUtils.getLastErrorCode() == 2) {
                    // Only error code 2 earns a second attempt; any other failure, or a second
                    // failure, returns false and leads to the network error dialog.
                    success = SyncManagerHolder.getInstance().getQuestionPage(pageId, dataStr, resList, mathList);
                }
            }

            if (success) {
                // Read-answer mode is on when extraMode is null, empty or "read_answer". The debug
                // dialog's "none" turns it off.
                boolean readAnswerMode = TextUtils.isEmpty(extraMode) || "read_answer".equals(extraMode);
                dataStore = ExamAnswerManager.getInstance();
                // For offline pages, the exam id is the cache file path and the paper key is alias
                // and questId joined by an underscore: alias "abc" with questId 3 gives "abc_3".
                if (pageType.equals("offline_page")) {
                    dataStore.setExamId(AppUtils.getCacheFilePath(pageUrl, missionAlias));
                    dataStore.setPaperKey(String.format("%s_%d", missionAlias, questId));
                }
                // true is returned whenever the data arrived, even if parsing failed; the parse
                // outcome travels separately in resultCode for onPostExecute.
                resultCode = dataStore.load(pageId, dataStr[0], mathList, resList,
                        AppPreferences.toHostUrl("http://download.example/app/quest/class-quest/question-data/"), readAnswerMode);

                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            AppUtils.dismissDialogSafely(progressDialog);
            // A successful fetch with resultCode 0 splits three ways. An exam already submitted
            // opens directly. An exam whose answer status check passes is cleared of saved
            // answers, marked submitted, then opened. Any other exam first needs its missing
            // resource files and a confirmed notice. Non-exam pages open after any saved answers
            // are restored.
            if (result) {
                if (resultCode != 0) {
                    if (resultCode == -1) {
                        DialogUtils.showMessage(
                                "当前版本不支持",
                                "请升级到最新版本最最日语", false, ActivityMissionBack.this);
                    } else {
                        DialogUtils.showMessage(
                                "答题数据解析错误",
                                "", false, ActivityMissionBack.this);
                    }
                } else {
                    if ("exam".equals(pageType)) {
                        if (dataStore.isSubmitted()) {
                            launchQuestionPage(pageId, pageType, questId, stepItemIdx,
                                    answerText, extraMode);
                        } else if (dataStore.isAnswerStatOne()) {
                            // The saved answer for this page id is replaced with an empty string
                            // before the page opens in submitted state.
                            AppPreferences.setQuestionPageUserAnswer("", pageId);
                            dataStore.setStatus("submitted");
                            launchQuestionPage(pageId, pageType, questId, stepItemIdx,
                                    answerText, extraMode);
                        } else {
                            // Only files that are not yet on the device are downloaded. When none
                            // are missing, the exam notice is shown at once.
                            List<String> resToDownload = AppUtils.filterMissingFiles(dataStore.getAllPageTexts());
                            if (resToDownload.size() > 0) {
                                DownloadResourcesTask downloadTask = new DownloadResourcesTask();
                                downloadTask.wordList = resToDownload;
                                downloadTask.pageId = pageId;
                                downloadTask.pageType = pageType;
                                downloadTask.extraA = answerText;
                                downloadTask.extraB = extraMode;
                                // The day offset held in questId becomes the download task's
                                // stepIdx, and the step item index becomes its itemIdx; both are
                                // passed on to showExamNotice.
                                downloadTask.stepIdx = questId;
                                downloadTask.itemIdx = stepItemIdx;
                                downloadTask.execute();
                            } else {
                                showExamNotice(pageId, pageType, questId, stepItemIdx, answerText, extraMode);
                            }
                        }
                    } else {

                        // Saved answers are restored only when the store holds no user answers
                        // yet. Page id 0 reads them from the store's own loadAnswers; any other
                        // page id reads them from preferences keyed by that id.
                        if (!dataStore.hasUserAnswers()) {
                            String savedAnswers;
                            if (pageId == 0) {
                                savedAnswers = dataStore.loadAnswers();
                            } else {
                                savedAnswers = AppPreferences.getQuestionPageUserAnswer(pageId);
                            }

                            if (!TextUtils.isEmpty(savedAnswers)) {
                                dataStore.restoreUserAnswers(savedAnswers);
                            }
                        }

                        launchQuestionPage(pageId, pageType, questId, stepItemIdx,
                                answerText, extraMode);
                    }
                }
            } else {
                String netErrorInfo = NetworkUtils.getLastErrorMessage();
                DialogUtils.showMessage(
                        "通信错误，请稍候重试",
                        AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), netErrorInfo), false, ActivityMissionBack.this);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is shown only while this activity is the one registered in onResume. The
            // dismissDialogSafely call in onPostExecute covers both cases.
            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityMissionBack) {
                progressDialog.show();
            }
        }
    }

    /**
     * Downloads the same data file and companion files as DownloadDataTask, using the inherited
     * constructor and doInBackground. On success it opens the word player instead of a challenge.
     * It does not call super.onPostExecute, so the parent's challenge launch never runs for this
     * task.
     */
    public class ReloadDataTask extends DownloadDataTask {

        public ReloadDataTask() {
            super();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            AppUtils.dismissDialogSafely(super.progressDialog);

            // The same path as the download target, so a failed download deletes the main data
            // file it may have left behind.
            String filePath = getDataPath(remoteUrl);
            if (result) {
                startPlayWordsFromData(dayCount, itemIdx, filePath);
            } else {
                AppUtils.deleteFileIfExists(new File(filePath));
                String netErrorInfo = NetworkUtils.getLastErrorMessage();
                DialogUtils.showMessage(
                        "通信错误，请稍候重试",
                        AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), netErrorInfo), false, ActivityMissionBack.this);
            }
        }

    }

    /**
     * The same URL always maps to the same local path for a given alias. loadWordsData and
     * prepareDataFile rely on this when they skip the download if the file already exists.
     */
    private String getDataPath(String url)
    {
        if (missionAlias == null) {
            return AppUtils.getFilePath(url);
        } else {
            return AppUtils.getCacheFilePath(url, missionAlias);
        }
    }

    /**
     * Downloads a data file together with three companion files that share its URL and path. The
     * caller sets remoteUrl, dayCount (a day offset) and itemIdx (a task item index) before
     * execute. The result is true only if all four downloads succeed.
     */
    public class DownloadDataTask extends AsyncTask<String, String, Boolean> {
        public String remoteUrl;
        private ProgressDialog progressDialog = null;
        public int dayCount;
        public int itemIdx;

        public DownloadDataTask() {
            progressDialog = new ProgressDialog(ActivityMissionBack.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        /**
         * If the main download fails, the companions are not attempted. Each companion URL comes
         * from replacing ".dat" in the remote URL, and each companion path from appending the
         * suffix to the main path. For a URL ending "x.dat" saved to P, the .vfo companion comes
         * from "x.vfo" and goes to "P.vfo". String.replace changes every ".dat" in the URL, not
         * only the last one.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            String filePath = getDataPath(remoteUrl);
            Boolean success = FileDownloader.download(remoteUrl, filePath);
            if (success) {
                // also fetch the companion .vfo, .vdx and .vdict files
                String subFileUrl = remoteUrl.replace(".dat", ".vfo");
                String subFilePath = filePath + ".vfo";
                Boolean vfoSuccess = FileDownloader.download(subFileUrl, subFilePath);
                subFileUrl = remoteUrl.replace(".dat", ".vdx");
                subFilePath = filePath + ".vdx";
                Boolean vdxSuccess = FileDownloader.download(subFileUrl, subFilePath);
                subFileUrl = remoteUrl.replace(".dat", ".vdict");
                subFilePath = filePath + ".vdict";
                Boolean vdictSuccess = FileDownloader.download(subFileUrl, subFilePath);
                // Any companion failure deletes all three companions and reports failure;
                // onPostExecute then deletes the main file as well, so no partial set stays on
                // disk.
                if (!(vfoSuccess && vdxSuccess && vdictSuccess)) {
                    AppUtils.deleteFileIfExists(new File(filePath + ".vfo"));
                    AppUtils.deleteFileIfExists(new File(filePath + ".vdx"));
                    AppUtils.deleteFileIfExists(new File(filePath + ".vdict"));
                    success = false;
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            AppUtils.dismissDialogSafely(progressDialog);

            // On success, the challenge starts from the main file path. The .vfo companion is
            // opened later by startChallengeFromData.
            String filePath = getDataPath(remoteUrl);
            if (result) {
                startChallengeFromData(dayCount, itemIdx, filePath);
            } else {
                AppUtils.deleteFileIfExists(new File(filePath));
                String netErrorInfo = NetworkUtils.getLastErrorMessage();
                DialogUtils.showMessage(
                        "通信错误，请稍候重试",
                        AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), netErrorInfo), false, ActivityMissionBack.this);
            }
        }

        @Override
        protected void onPreExecute() {
            // Unlike the other tasks, this one shows its dialog without checking which activity is
            // current.
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    }

    /**
     * Asks the server to start a timed answering session for a question page under a freshly
     * generated key, then opens the question page with that key. The caller sets pageId, pageType,
     * timeoutSeconds, the submit texts and the indexes; showExamNotice sets the timeout to total
     * minutes times 60, so 90 minutes gives 5400.
     */
    public class AuthorizeQuestionTask extends AsyncTask<String, String, Boolean>{
        private ProgressDialog progressDialog;
        public int timeoutSeconds;
        private String authKey;
        public int pageId;
        public String pageType;
        public String submitText;
        public String submitExtra;
        private int stepItemIdx = -1;
        private int stepIdx;

        public AuthorizeQuestionTask() {
            progressDialog = new ProgressDialog(ActivityMissionBack.this);
            progressDialog.setMessage("通信中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // A new random key is made for each run. The retry below reuses the same key.
            authKey = UUID.randomUUID().toString();
            boolean result = SyncManagerHolder.getInstance().startAnswerQuestionPage(pageId,authKey,timeoutSeconds);
            // Error code 2 gets exactly one more attempt, as in LoadQuestionTask.
            if(!result && NetworkUtils.getLastErrorCode() == 2){
                result = SyncManagerHolder.getInstance().startAnswerQuestionPage(pageId,authKey,timeoutSeconds);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            AppUtils.dismissDialogSafely(progressDialog);

            if (aBoolean) {
                Intent intent = buildQuestionIntent(pageId, pageType, stepIdx, stepItemIdx,
                        submitText, submitExtra);
                // Only a successful start carries the auth key to the question page; the other
                // launches in this class pass no key.
                intent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ANSWER_AUTH_KEY", authKey);
                startActivity(intent);
            } else {
                String netErrorInfo = NetworkUtils.getLastErrorMessage();
                int errorCode = NetworkUtils.getLastErrorCode();
                // Error code 119 does not count as a failure. The saved answer is cleared, the
                // shared answer store is marked submitted, and the page opens without an auth key.
                // Other codes show the network error dialog.
                if (errorCode == 119) {
                    AppPreferences.setQuestionPageUserAnswer("", pageId);
                    ExamAnswerManager.getInstance().setStatus("submitted");
                    launchQuestionPage(pageId, pageType, stepIdx, stepItemIdx, submitText,
                            submitExtra);
                } else {
                    DialogUtils.showMessage(
                            "通信错误，请稍候重试",
                            AppUtils.formatErrorMessage(errorCode, netErrorInfo), false, ActivityMissionBack.this);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityMissionBack) {
                progressDialog.show();
            }
        }
    }



    /**
     * Downloads each URL in wordList to its local file path and shows progress in a non-cancelable
     * dialog, then shows the exam notice. The caller sets wordList and the page fields before
     * execute. An empty list returns true at once, so the notice appears without any download.
     */
    public class DownloadResourcesTask extends AsyncTask<String, Integer, Boolean> {
        public List<String> wordList;
        public int pageId;
        public String pageType;
        public String extraA;
        public String extraB;
        private int stepIdx;
        private int itemIdx = -1;
        /**
         * The dialog is created when the task is constructed, so the task must be created on the
         * UI thread, as the callers do.
         */
        private QuestReceiveDialog downloadDialog = new QuestReceiveDialog(ActivityMissionBack.this);

        public DownloadResourcesTask() {
            downloadDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success;
            for (int i = 0; i < wordList.size(); ++i) {
                success = false;
                // Each file goes to the path AppUtils gives for its URL. filterMissingFiles, used
                // by the callers, checks the same list before and after.
                String filePath = AppUtils.getFilePath(wordList.get(i));
                // up to three attempts per file
                for (int time = 3; !success && time > 0; --time) {
                    // Up to three attempts per file. After each attempt, a last error code of 404
                    // deletes the target file and stops the whole batch with false.
                    success = FileDownloader.download(wordList.get(i), filePath);
                    if (NetworkUtils.getLastErrorCode() == 404) {
                        AppUtils.deleteFileIfExists(new File(filePath));
                        return false;
                    }
                }

                // Progress is reported as (files done, total). With four files, the dialog moves
                // to 1, 2, 3 and 4 against a maximum of 4, as set in onPreExecute.
                if (success) {
                    publishProgress(i + 1, wordList.size());
                } else {
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            downloadDialog.dismiss();

            if (result) {
                showExamNotice(pageId, pageType, stepIdx, itemIdx, extraA, extraB);
            } else {
                String netErrorInfo = NetworkUtils.getLastErrorMessage();
                int errorCode = NetworkUtils.getLastErrorCode();
                // Code 85 leads to a retry dialog for only the files still missing, so files that
                // already arrived are not fetched again. Other codes show the error on whatever
                // activity is current.
                if (errorCode == 85) {
                    List<String> list = AppUtils.filterMissingFiles(wordList);
                    showRetryDialog(list, pageId,
                            pageType, stepIdx, itemIdx, extraA, extraB);
                } else {
                    DialogUtils.showMessage(
                            "通信错误，请稍候重试",
                            AppUtils.formatErrorMessage(errorCode, netErrorInfo), false, CiDaoApplication.getCurrentActivity());
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress maximum is the number of files, matching the second value sent by
            // publishProgress. Both are shown only while this screen is current.
            if (downloadDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityMissionBack) {
                downloadDialog.setMax(wordList.size());
                downloadDialog.showDialog();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Only the count of finished files is used; the total was already set as the maximum.
            downloadDialog.setProgress(values[0]);
        }
    }

    /**
     * Stores the picked position for RefreshQuestTask to read, then starts the refresh. The 0
     * passed on is not read by that task.
     */
    public void onEvent(AppEvents.HintClickEvent hintClickEvent)
    {
        refreshOffset = hintClickEvent.position;
        refreshQuest(0);
    }

    /**
     * A full rebuild: a new adapter with the same arguments as in initViews replaces the old one,
     * instead of notifying the existing one of changes.
     */
    public void onEvent(AppEvents.AdapterRefreshEvent adapterRefreshEvent){
        missionAdapter = new MissionBacktrackAdapter(ActivityMissionBack.this, recyclerView, questionPage, missionBottomBgRes, isMissionCard);
        recyclerView.setAdapter(missionAdapter);
    }

    /**
     * Handled exactly like AdapterRefreshEvent.
     */
    public void onEvent(AppEvents.LessonUpdateEvent lessonUpdateEvent){
        missionAdapter = new MissionBacktrackAdapter(ActivityMissionBack.this, recyclerView, questionPage, missionBottomBgRes, isMissionCard);
        recyclerView.setAdapter(missionAdapter);
    }

    /**
     * Entry point for running a task item again. The event carries a day offset, a task item index
     * and an item index, which handleStepResult maps and dispatches.
     */
    public void onEvent(AppEvents.StepResultEvent stepResultEvent)
    {
        stepCount = questionPage.getCurrentStep() + 1;

        handleStepResult(stepResultEvent.dayOffset, stepResultEvent.stepIdx,
                stepResultEvent.itemIdx);
    }

    /**
     * The adapter refreshes the entry for the given id, then the whole list is redrawn, not only
     * one row.
     */
    private void refreshItem(int id)
    {
        missionAdapter.refresh(id);
        missionAdapter.notifyDataSetChanged();
    }

    private void refreshQuest(int offset)
    {
        // Without a network, only a message is shown and no task is started.
        if (!DialogUtils.isNetworkAvailable(ActivityMissionBack.this)) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock), "", false, ActivityMissionBack.this);
        } else {
            RefreshQuestTask refreshTask = new RefreshQuestTask();
            refreshTask.execute(offset);
        }
    }

    /**
     * Shown by handleStepResult for days the adapter reports as locked.
     */
    private void showTaskReviewHint() {
        PremiumDialog.showPremiumPopup(this, "任务回顾");
    }

    /**
     * Opens the package page for the good id held by CourseBookHolder.
     */
    private void openDefaultGoodPage() {
        AppUtils.openPackageActivity(this, CourseBookHolder.getInstance().getGoodId(), 0);
    }

    // lets this screen's quest prepare the step item of the given day; always succeeds
    private boolean prepareQuestion(int offset, int taskItemIdx, int itemIdx) {
        ((QuestManager) SyncManagerHolder.getInstance().getQuests().get(questListPosition)).prepareStepItem(offset, taskItemIdx);
        // The preparation has no failure path, so the callers' early-return checks never trigger.
        return true;
    }

    /**
     * Plain dialog with the given text and a single close button; nothing runs when it closes.
     */
    private void showInfoDialog(String info) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title("小胖情报");
        builder.iconRes(R.drawable.ic_launcher);
        builder.limitIconToDefaultSize();
        builder.content(info);
        builder.positiveText("关闭");
        builder.show();
    }

    /**
     * Non-cancelable dialog. The positive button starts a new DownloadResourcesTask for only the
     * given file list with the same page fields; the negative button only closes it. A repeat
     * failure with code 85 brings this dialog back with the files still missing.
     */
    public void showRetryDialog(final List<String> wordList, final int pageId, final String pageType,
                         final int stepIdx, final int itemIdx,
                         final String extraA, final String extraB) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("考试资料有部分未传送成功，请重试");
        builder.positiveText("重试");
        builder.negativeText("取消");
        builder.negativeColor(getResources().getColor(R.color.negative_text_color));
        builder.cancelable(false);
        // A new task is needed for each retry, because an AsyncTask instance can be executed only
        // once.
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                DownloadResourcesTask downloadTask = new DownloadResourcesTask();
                downloadTask.wordList = wordList;
                downloadTask.pageId = pageId;
                downloadTask.pageType = pageType;
                downloadTask.extraA = extraA;
                downloadTask.extraB = extraB;
                downloadTask.stepIdx = stepIdx;
                downloadTask.itemIdx = itemIdx;
                downloadTask.execute();
            }
        });

        builder.show();
    }

    /**
     * Shows the step's sale message with a buy button that opens the package page for the step's
     * good id. Cancelling only closes the dialog.
     */
    private void showCoursePurchaseDialog(int offset, int taskItemIdx, int itemIdx) {
        String saleMsg = questionPage.getSaleMsg(offset, taskItemIdx);
        questionPage.getCurrentQuestId();

        final int goodId = questionPage.getGoodId(offset, taskItemIdx);
        // A toast is shown when no bundled raw package resource exists for the good id; the
        // purchase dialog still opens afterwards.
        if (LessonGoodManager.getPackageRawRes(goodId) == 0) {
            AppUtils.showLongToast("Call single good");
        }
        AppUtils.logInfo(String.format("MS POP"));

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title("课程情报");
        builder.iconRes(R.drawable.ic_launcher);
        builder.limitIconToDefaultSize();
        builder.content(saleMsg);
        builder.positiveText("购买");
        builder.negativeText("取消");
        builder.cancelable(false);
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                AppUtils.openPackageActivity(ActivityMissionBack.this, goodId, 0);
            }
        });

        builder.show();
    }

    /**
     * Maps a quest id to its header drawable. Listed local ids have their own images. Remote
     * quests are matched by ranges of 10000 ids, with exceptions for 90021, 110001, 110003 and
     * 110015. For example, 45012 gets the fifty class image and 150000 falls to the generic image,
     * because 140000–159999 has no entry. Ids at 220000 or above, and non-remote ids not listed,
     * also get the generic image. getBottomBgRes has the same table, so any edit must be made in
     * both.
     */
    private int getTopBgRes(int questId)
    {
        int resId;
        switch (questId) {

            case 5000:
                resId = R.drawable.ic_task_center_fifty_top;
                break;

            case 5004:
                resId = R.drawable.ic_task_center_handwriting_top;
                break;

            case 5007:
                resId = R.drawable.ic_task_center_pronunciation_top;
                break;

            case 5010:
            case 5020:
            case 5050:
                resId = R.drawable.ic_task_center_word_a_top;
                break;

            case 5013:
            case 5023:
            case 5053:
                resId = R.drawable.ic_task_center_word_b_top;
                break;

            case 5016:
            case 5026:
            case 5056:
                resId = R.drawable.ic_task_center_word_c_top;
                break;

            case 5210:
            case 5250:
            case 5290:
            case 5330:
            case 5370:
            case 5410:
            case 5450:
                resId = R.drawable.ic_task_center_recite_word_a_top;
                break;

            case 5220:
            case 5260:
            case 5270:
            case 5340:
            case 5380:
            case 5420:
            case 5460:
                resId = R.drawable.ic_task_center_recite_word_b_top;
                break;

            case 5230:
            case 5310:
            case 5314:
            case 5350:
            case 5390:
            case 5430:
                resId = R.drawable.ic_task_center_recite_word_c_top;
                break;

            case 5240:
            case 5320:
            case 5360:
            case 5400:
            case 5440:
                resId = R.drawable.ic_task_center_recite_word_d_top;
                break;

            case 6010:
            case 6020:
                resId = R.drawable.ic_task_center_primary_talk_a_top;
                break;

            case 6013:
            case 6023:
                resId = R.drawable.ic_task_center_primary_talk_b_top;
                break;

            case 6016:
            case 6026:
                resId = R.drawable.ic_task_center_primary_talk_c_top;
                break;

            default:
                // remote quests: background by id range
                if (QuestManager.isRemoteQuest(questId)) {
                    // Ranges are half-open: 50000 belongs to the 50000–59999 branch, not the 40000
                    // one.
                    if (questId >= 40000 && questId < 50000) {
                        resId = R.drawable.ic_task_center_fifty_class_top;
                    } else if (questId >= 50000 && questId < 60000) {
                        resId = R.drawable.ic_task_center_brcj1_class_top;
                    } else if (questId >= 60000 && questId < 70000) {
                        resId = R.drawable.ic_task_center_brcj2_class_top;
                    } else if (questId >= 70000 && questId < 80000) {
                        resId = R.drawable.ic_task_center_brzj1_class_top;
                    } else if (questId >= 80000 && questId < 90000) {
                        resId = R.drawable.ic_task_center_brzj2_class_top;
                    } else if (questId >= 90000 && questId < 100000) {
                        // Inside 90000–99999, only 90021 has its own image.
                        if (questId == 90021) {
                            resId = R.drawable.ic_task_center_kaoyan_exam_class_top;
                        } else {
                            resId = R.drawable.ic_task_center_n2_class_top;
                        }
                    } else if (questId >= 100000 && questId < 110000) {
                        resId = R.drawable.ic_task_center_n1_class_top;
                    } else if (questId >= 110000 && questId < 120000) {
                        // 110001 and 110003 reuse an image from the 70000 range; 110015 has its
                        // own; every other id in 110000–119999 shares one image.
                        if (questId == 110001
                                || questId == 110003) {
                            resId = R.drawable.ic_task_center_brzj1_class_top;
                        } else if (questId == 110015) {
                            resId = R.drawable.ic_task_center_misc_writing_class_top;
                        } else {
                            resId = R.drawable.ic_task_center_gkry_class_top;
                        }
                    } else if (questId >= 120000 && questId < 130000) {
                        resId = R.drawable.ic_task_center_v2dj1_class_top;
                    } else if (questId >= 130000 && questId < 140000) {
                        resId = R.drawable.ic_task_center_v2dj2_class_top;
                    } else if (questId >= 160000 && questId < 170000) {
                        resId = R.drawable.ic_task_center_zhry1_class_top;
                    } else if (questId >= 170000 && questId < 180000) {
                        resId = R.drawable.ic_task_center_zhry2_class_top;
                    } else if (questId >= 180000 && questId < 190000) {
                        resId = R.drawable.ic_task_center_zhry3_class_top;
                    } else if (questId >= 190000 && questId < 200000) {
                        resId = R.drawable.ic_task_center_zhry4_class_top;
                    } else if (questId >= 200000 && questId < 210000) {
                        resId = R.drawable.ic_task_center_ddcj1_class_top;
                    } else if (questId >= 210000 && questId < 220000) {
                        resId = R.drawable.ic_task_center_ddcj2_class_top;
                    } else {
                        resId = R.drawable.ic_task_center_bg_top;
                    }
                } else {
                    resId = R.drawable.ic_task_center_bg_top;
                }
                break;
        }

        return resId;
    }

    /**
     * Bottom counterpart of getTopBgRes, with the same cases and ranges; for example, 5020 gives
     * the word-a bottom image, and 150000 the generic bottom. The result is passed to the adapter
     * and sampled for the toolbar color.
     */
    private int getBottomBgRes(int questId)
    {

        int resId;
        switch (questId) {
            case 5000:
                resId = R.drawable.ic_task_center_fifty_bottom;
                break;

            case 5004:
                resId = R.drawable.ic_task_center_handwriting_bottom;
                break;

            case 5007:
                resId = R.drawable.ic_task_center_pronunciation_bottom;
                break;

            case 5010:
            case 5020:
            case 5050:
                resId = R.drawable.ic_task_center_word_a_bottom;
                break;

            case 5013:
            case 5023:
            case 5053:
                resId = R.drawable.ic_task_center_word_b_bottom;
                break;

            case 5016:
            case 5026:
            case 5056:
                resId = R.drawable.ic_task_center_word_c_bottom;
                break;

            case 5210:
            case 5250:
            case 5290:
            case 5330:
            case 5370:
            case 5410:
            case 5450:
                resId = R.drawable.ic_task_center_recite_word_a_bottom;
                break;

            case 5220:
            case 5260:
            case 5270:
            case 5340:
            case 5380:
            case 5420:
            case 5460:
                resId = R.drawable.ic_task_center_recite_word_b_bottom;
                break;

            case 5230:
            case 5310:
            case 5314:
            case 5350:
            case 5390:
            case 5430:
                resId = R.drawable.ic_task_center_recite_word_c_bottom;
                break;

            case 5240:
            case 5320:
            case 5360:
            case 5400:
            case 5440:
                resId = R.drawable.ic_task_center_recite_word_d_bottom;
                break;

            case 6010:
            case 6020:
                resId = R.drawable.ic_task_center_primary_talk_a_bottom;
                break;

            case 6013:
            case 6023:
                resId = R.drawable.ic_task_center_primary_talk_b_bottom;
                break;

            case 6016:
            case 6026:
                resId = R.drawable.ic_task_center_primary_talk_c_bottom;
                break;

            default:
                // remote quests: background by id range
                if (QuestManager.isRemoteQuest(questId)) {
                    if (questId >= 40000 && questId < 50000) {
                        resId = R.drawable.ic_task_center_fifty_class_bottom;
                    } else if (questId >= 50000 && questId < 60000) {
                        resId = R.drawable.ic_task_center_brcj1_class_bottom;
                    } else if (questId >= 60000 && questId < 70000) {
                        resId = R.drawable.ic_task_center_brcj2_class_bottom;
                    } else if (questId >= 70000 && questId < 80000) {
                        resId = R.drawable.ic_task_center_brzj1_class_bottom;
                    } else if (questId >= 80000 && questId < 90000) {
                        resId = R.drawable.ic_task_center_brzj2_class_bottom;
                    } else if (questId >= 90000 && questId < 100000) {
                        if (questId == 90021) {
                            resId = R.drawable.ic_task_center_kaoyan_exam_class_bottom;
                        } else {
                            resId = R.drawable.ic_task_center_n2_class_bottom;
                        }
                    } else if (questId >= 100000 && questId < 110000) {
                        resId = R.drawable.ic_task_center_n1_class_bottom;
                    } else if (questId >= 110000 && questId < 120000) {
                        if (questId == 110001
                                || questId == 110003) {
                            resId = R.drawable.ic_task_center_brzj1_class_bottom;
                        } else if (questId == 110015) {
                            resId = R.drawable.ic_task_center_misc_writing_class_bottom;
                        } else {
                            resId = R.drawable.ic_task_center_gkry_class_bottom;
                        }
                    } else if (questId >= 120000 && questId < 130000) {
                        resId = R.drawable.ic_task_center_v2dj1_class_bottom;
                    } else if (questId >= 130000 && questId < 140000) {
                        resId = R.drawable.ic_task_center_v2dj2_class_bottom;
                    } else if (questId >= 160000 && questId < 170000) {
                        resId = R.drawable.ic_task_center_zhry1_class_bottom;
                    } else if (questId >= 170000 && questId < 180000) {
                        resId = R.drawable.ic_task_center_zhry2_class_bottom;
                    } else if (questId >= 180000 && questId < 190000) {
                        resId = R.drawable.ic_task_center_zhry3_class_bottom;
                    } else if (questId >= 190000 && questId < 200000) {
                        resId = R.drawable.ic_task_center_zhry4_class_bottom;
                    } else if (questId >= 200000 && questId < 210000) {
                        resId = R.drawable.ic_task_center_ddcj1_class_bottom;
                    } else if (questId >= 210000 && questId < 220000) {
                        resId = R.drawable.ic_task_center_ddcj2_class_bottom;
                    } else {
                        resId = R.drawable.ic_task_center_bg_bottom;
                    }
                } else {
                    resId = R.drawable.ic_task_center_bg_bottom;
                }
                break;
        }

        return resId;
    }

    /**
     * Turns an event's offset into a day index and opens that day's task item if the adapter
     * allows it. The base is the daily list size for mission cards, or the current step otherwise.
     * With current step 7 and offset 2, the day index is 7 − 2 − 1 = 4, so offset 0 is the most
     * recent day.
     */
    private void handleStepResult(int offset, int taskItemIdx, int itemIdx)
    {
        int dayIdx = (isMissionCard ? questionPage.getDailyListSize() : questionPage.getCurrentStep()) - offset - 1;
        // When the adapter refuses practice, a locked day shows the premium popup and an unlocked
        // one shows the "no review" toast; either way nothing is started. With a null adapter the
        // check is skipped.
        if (missionAdapter != null && !missionAdapter.canPractice(dayIdx, taskItemIdx)) {
            boolean isLocked = missionAdapter.isLocked(dayIdx);
            if (isLocked) {
                showTaskReviewHint();
            } else {
                AppUtils.showLongToast("此任务不支持回顾");
            }
            return;
        }

        showDayTaskByType(dayIdx, taskItemIdx, itemIdx);
    }

    /**
     * Multi-choice question dialog whose positive button is enabled only while the checked items
     * match answerSet exactly. The positive button moves to the next question, the neutral button
     * opens lessons, and the negative button only closes the dialog; it cannot be dismissed
     * otherwise.
     */
    private void showChoiceQuestion(String msg, ArrayList<String> choices, final Set<Integer> answerSet,
                            final int offset, final int taskItemIdx, final int itemIdx)
    {
        String btnText = "解锁";
        // Label rules: the default unlock text, the gold text when the active task item's state is
        // 2, and the next-question text whenever this is not the last step, which overrides both.
        if (questionPage.getStepState(activeQuestIdx) == 2) {
            btnText = "得金";
        }

        if (!isLastStep(offset, taskItemIdx, itemIdx)) {
            btnText = "下一题";
        }

        String[] choiceArray = choices.toArray(new String[choices.size()]);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(msg)
                .items(choiceArray)
                .alwaysCallInputCallback()
                .itemsCallbackMultiChoice(new Integer[]{},
                        new MaterialDialog.ListCallbackMultiChoice() {

                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                // enable the answer button only when exactly the right set is checked
                                if (answerSet.size() == which.length) {
                                    // Sizes already match here, so every checked index being in
                                    // answerSet means the sets are equal. With answerSet {0,2}:
                                    // checking 0 and 2 enables the button, 0 and 1 disables it,
                                    // and 0 alone fails the size test above.
                                    for (int i = 0; i < which.length; ++i) {
                                        if (!answerSet.contains(which[i])) {
                                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                                            return true;
                                        }
                                    }
                                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                                } else {
                                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                                }
                                return true;
                            }
                        })
                .positiveText(btnText)
                .neutralText("听课")
                .negativeText("放弃")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        stepIndex++;
                        showNextStep(offset, taskItemIdx, itemIdx);
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        if(questionPage.getMainTypeCode(offset,
                                taskItemIdx, QuestManager.isRemoteQuest(itemIdx)) == 16) {
                            showItemChoiceDialog(offset, activeQuestIdx, itemIdx);
                        } else {
                            playVideoList(offset, activeQuestIdx, itemIdx);
                        }
                    }
                })
                .alwaysCallMultiChoiceCallback()
                .cancelable(false);

        // The selection callback has not run before the first change, so the button is disabled
        // right after show; otherwise it could be pressed with nothing checked.
        MaterialDialog dialog = builder.show();
        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
    }

    /**
     * Free-text question dialog. The positive button is enabled only while the input exactly
     * matches one of the accepted answers; pressing it moves to the next question. Button labels
     * follow the same rules as the choice dialog.
     */
    private void showInputQuestion(String msg, String answer, final int offset, final int taskItemIdx,
                           final int itemIdx)
    {
        String btnText = "解锁";
        if (questionPage.getStepState(activeQuestIdx) == 2) {
            btnText = "得金";
        }

        if (!isLastStep(offset, taskItemIdx, itemIdx)) {
            btnText = "下一题";
        }

        // Accepted answers are separated by "|". With "a|b", the input "b" passes, but "B" and "
        // b" do not, because matching is exact, with no trimming or case folding.
        final List<String> answerList = Arrays.asList(answer.split("\\|")); // Note: split takes a regex

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .content(msg)
                .positiveText(btnText)
                .neutralText("听课")
                .negativeText("放弃")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog)
                    {
                        stepIndex++;
                        showNextStep(offset, taskItemIdx, itemIdx);
                    }

                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        if(questionPage.getMainTypeCode(offset, taskItemIdx) == 16) {
                            showItemChoiceDialog(offset, activeQuestIdx, itemIdx);
                        } else {
                            playVideoList(offset, activeQuestIdx, itemIdx);
                        }
                    }
                })
                .cancelable(false)
                .alwaysCallInputCallback()
                .input("请填入括号内的文字", "", false, new MaterialDialog.InputCallback() {
                    // Runs on every change because of alwaysCallInputCallback, so sound 1 plays
                    // each time the text becomes or stays a correct answer.
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {

                        if (answerList.contains(input.toString())) {
                            ConfigHolder.getInstance().playSound(1);
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        } else {
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        }
                    }
                });

        builder.show();
    }

    // Schedules the given lesson ids; returns false on invalid data or an empty schedule.
    private boolean scheduleWords(ArrayList<Integer> lessonIds)
    {
        // Copies the ids into an int array for the PracticeHolder notebook. Any id of zero or less
        // stops with a toast naming it: [3, 0] shows 0 and returns false before anything is
        // scheduled.
        int[] scheduleIndexes = new int[lessonIds.size()];
        for (int i = 0; i < lessonIds.size(); ++i) {
            Integer index = lessonIds.get(i);
            if (index <= 0) {
                AppUtils.showLongToast(String.format("关卡数据错误: %d", index));
                return false;
            }

            scheduleIndexes[i] = index;
        }

        // The emptiness check runs only after all ids are valid.
        if (PracticeHolder.getNoteBook().ScheduleSize() == 0) {
            AppUtils.showLongToast("No schedule found");
            return false;
        }

        // The seed comes from preferences, so repeated runs with the same stored seed pass the
        // same value to ScheduleAct.
        int seed = AppPreferences.getRandomSeed();
        PracticeHolder.getNoteBook().ScheduleAct(scheduleIndexes, seed);
        return true;
    }

    /**
     * Collects words from numbered lists in a bundled JSON resource and selects them in the
     * PracticeHolder notebook. The resource name is the part of filePath before its first dot. The
     * JSON's "wordlist" array holds one array of words per index. Every failure returns false
     * before the notebook selection changes.
     */
    private boolean loadWordListByPath(ArrayList<Integer> wordListIdxes, String filePath) {
        if (wordListIdxes == null || wordListIdxes.isEmpty() || TextUtils.isEmpty(filePath)) {
            return false;
        }

        if (PracticeHolder.getNoteBook().ScheduleSize() == 0) {
            return false;
        }

        // A name without dots stays one element, so "n5" keeps "n5". A path made only of dots,
        // such as "...", splits into zero elements because trailing empty strings are dropped,
        // which the length check rejects.
        String[] fileElements = filePath.split("\\.");

        if(fileElements.length < 1) {
            return false;
        }

        // A resource id of 0 means this build has no such resource; the user is told to upgrade.
        int resId = AppUtils.getRawResourceId(fileElements[0]);
        if (resId == 0) {
            DialogUtils.showMessage(
                    "当前版本太低，开启此任务需要升级到最新版本～", "", false, this);
            return false;
        }

        String jsonStr = AppUtils.readRawResource(resId);
        if (TextUtils.isEmpty(jsonStr)) {
            return false;
        }

        List<String> words = new LinkedList<>();
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONArray wordListJson = jsonObj.optJSONArray("wordlist");
            if (wordListJson == null || wordListJson.length() == 0) {
                return false;
            }
            // Words are added in the order of the requested indexes, and empty strings are
            // skipped. With indexes [2, 0], list 2's words come first. Any index outside 0 to
            // length − 1 fails the whole load.
            for (int i = 0; i < wordListIdxes.size(); ++i) {
                int wordListIdx = wordListIdxes.get(i);
                if (wordListIdx < 0 || wordListIdx >= wordListJson.length()) {
                    return false;
                }
                // An entry that is not an array yields null here; the resulting exception is
                // caught below and also returns false.
                JSONArray typedWordList = wordListJson.optJSONArray(wordListIdx);
                for (int j = 0; j < typedWordList.length(); ++j) {
                    String word = typedWordList.optString(j);
                    if (!TextUtils.isEmpty(word)) {
                        words.add(word);
                    }
                }
            }

            // The selection runs only after every word is collected, so a failed load never leaves
            // a partial selection.
            PracticeHolder.getNoteBook().RestartShowEnd();
            PracticeHolder.getNoteBook().SelectString(10, "C", false);
            PracticeHolder.getNoteBook().SelectWithWordList(words.toArray(new String[0]));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same as loadWordListByPath for several resources at once. Each key of lessonList is a
     * resource path and its value is an array of list indexes. Words from all keys are gathered
     * into one list, and one selection is made at the end. A failure under any key, including a
     * value that is not an array, returns false with the notebook selection unchanged.
     */
    private boolean loadWordListFromObject(JSONObject lessonList) {
        try {
            List<String> words = new LinkedList<>();
            Iterator<String> keys = lessonList.keys();
            while(keys.hasNext()){
                String key = keys.next();
                JSONArray valueJsonArray = lessonList.getJSONArray(key);
                ArrayList<Integer> values = new ArrayList<Integer>();
                if (valueJsonArray!= null) {
                    for (int i=0;i<valueJsonArray.length();i++){
                        Integer id = valueJsonArray.getInt(i);
                        values.add(id);
                    }
                }
                // A key with no indexes ends the whole load, not only that key.
                if (values.isEmpty() || TextUtils.isEmpty(key)) {
                    return false;
                }

                if (PracticeHolder.getNoteBook().ScheduleSize() == 0) {
                    return false;
                }

                // The resource name is taken from the key the same way as in loadWordListByPath:
                // "lesson1.json" gives "lesson1".
                String[] fileElements = key.split("\\.");

                if(fileElements.length < 1) {
                    return false;
                }

                int resId = AppUtils.getRawResourceId(fileElements[0]);
                if (resId == 0) {
                    DialogUtils.showMessage(
                            "当前版本太低，开启此任务需要升级到最新版本～", "", false, this);
                    return false;
                }

                String jsonStr = AppUtils.readRawResource(resId);
                if (TextUtils.isEmpty(jsonStr)) {
                    return false;
                }

                JSONObject jsonObj = new JSONObject(jsonStr);
                JSONArray wordListJson = jsonObj.optJSONArray("wordlist");
                if (wordListJson == null || wordListJson.length() == 0) {
                    return false;
                }
                for (int i = 0; i < values.size(); ++i) {
                    int wordListIdx = values.get(i);
                    if (wordListIdx < 0 || wordListIdx >= wordListJson.length()) {
                        return false;
                    }
                    JSONArray typedWordList = wordListJson.optJSONArray(wordListIdx);
                    for (int j = 0; j < typedWordList.length(); ++j) {
                        String word = typedWordList.optString(j);
                        if (!TextUtils.isEmpty(word)) {
                            words.add(word);
                        }
                    }
                }
            }
            // Applies the combined word list from every key in one call.
            PracticeHolder.getNoteBook().RestartShowEnd();
            PracticeHolder.getNoteBook().SelectString(10, "C", false);
            PracticeHolder.getNoteBook().SelectWithWordList(words.toArray(new String[0]));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts a mixed challenge from a downloaded data file, using the notebook of
     * NoteBookVoiceHolder, not PracticeHolder. The notebook is cleared and read from the file, the
     * .vfo companion is opened, the quest's requirements are applied, and lessons are scheduled
     * before ActivityComplexChallenge starts. Each failure shows a toast and stops before the
     * launch.
     */
    private void startChallengeFromData(int offset, int taskItemIdx, String dataFilePath) {
        // Mode and methods are read first; an empty or null method list stops before any file is
        // read.
        int modeValue = questionPage.getChallengeMode(offset, taskItemIdx);
        ArrayList<Integer> challengeMethods = questionPage.getChallengeMethods(offset, taskItemIdx);
        if (challengeMethods == null || challengeMethods.isEmpty()) {
            AppUtils.showLongToast("闯关类型错误");
            return;
        }

        // 读取数据
        NoteBook noteBook = NoteBookVoiceHolder.getNoteBook();
        // The notebook is cleared first, so a failed read leaves it empty rather than holding the
        // last data.
        noteBook.BookClear();
        if (!noteBook.BinaryRead(dataFilePath)) {
            AppUtils.showLongToast("数据读取失败");
            return;
        }

        // The .vfo file comes from the companion downloads in DownloadDataTask; if it cannot be
        // opened, the challenge does not start.
        if (!NoteBookVoiceHolder.getVoice().OpenVocData(dataFilePath + ".vfo")) {
            AppUtils.showLongToast("数据读取失败");
            return;
        }

        String requireChallengeConfig = questionPage.getRequire(offset, taskItemIdx);

        // Requirements are matched as substrings of one string. "contain_kanji" keeps only words
        // passing the kanji filter and stops if none are left.
        if (requireChallengeConfig.contains("contain_kanji")) {
            noteBook.AdvanceFilter("pick_kanji");
            if (noteBook.ShowSize() == 0) {
                AppUtils.showLongToast("无法启动：单词均不含汉字");
                return;
            }
        }

        // "training_first" reverse-sorts the whole shown range with key 8 before lessons are
        // scheduled.
        if (requireChallengeConfig.contains("training_first")) {
            noteBook.SortReverse(0, noteBook.ShowSize(), 8);
        }
        // The forwarded config always ends up containing "custom_notebook": "contain_kanji"
        // becomes "contain_kanji|custom_notebook", and a config that already has it is left as is.
        if (!requireChallengeConfig.contains("custom_notebook")) {
            requireChallengeConfig += "|" + "custom_notebook";
        }

        // With lesson ids, only those lessons are scheduled with the stored seed, and any id of
        // zero or less stops with a toast. Without ids, RestartShowEnd runs on the whole notebook.
        ArrayList<Integer> lessonIds = questionPage.getLessonIdList(offset, taskItemIdx);
        if (lessonIds.size() > 0) {
            int[] lessonIdWrapper = new int[lessonIds.size()];
            for (int i = 0; i < lessonIds.size(); ++i) {
                Integer lessonId = lessonIds.get(i);
                if (lessonId <= 0) {
                    AppUtils.showLongToast(String.format("数据错误: %d", lessonId));
                    return;
                }
                lessonIdWrapper[i] = lessonId;
            }
            noteBook.ScheduleAct(lessonIdWrapper, AppPreferences.getRandomSeed());
        } else {
            noteBook.RestartShowEnd();
        }

        // Filtering or scheduling can leave nothing to show; the challenge never starts with an
        // empty set.
        if (noteBook.ShowSize() == 0){
            AppUtils.showLongToast("No words");
            return;
        }

        noteBook.AllTmpToRockAndUpdateModifiedTime();

        int color = AppUtils.getDailyColor();
        // The shared practice session is flagged as changed before the challenge starts.
        PracticeHolder.session.changed = true;

        // The extras are the daily color, mode, a sentence ratio fixed at 1.0, the config with
        // "custom_notebook" and the method list; transition type 2 is paired with the scale-alpha
        // animation after startActivity.
        Intent intent = new Intent(this, ActivityComplexChallenge.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", color);
        intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", modeValue);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SETENCE_RATIO", 1.0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG",
                requireChallengeConfig);
        intent.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST",
                challengeMethods);

        // 设置过渡动画
        intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
    }

    /**
     * Loads a downloaded data file into NoteBookVoiceHolder's notebook and opens the word player.
     * There are no requirement filters and no empty check; both branches sort the shown words with
     * key 6 after scheduling or restarting. Read failures show a toast and stop.
     */
    private void startPlayWordsFromData(int offset, int taskItemIdx, String dataFilePath) {
        NoteBook noteBook = NoteBookVoiceHolder.getNoteBook();
        noteBook.BookClear();
        if (!noteBook.BinaryRead(dataFilePath)) {
            AppUtils.showLongToast("数据读取失败");
            return;
        }

        if (!NoteBookVoiceHolder.getVoice().OpenVocData(dataFilePath + ".vfo")) {
            AppUtils.showLongToast("数据读取失败");
            return;
        }

        ArrayList<Integer> lessonIds = questionPage.getLessonIdList(offset, taskItemIdx);
        if (lessonIds.size() > 0) {
            int[] lessonIdWrapper = new int[lessonIds.size()];
            for (int i = 0; i < lessonIds.size(); ++i) {
                Integer lessonId = lessonIds.get(i);
                if (lessonId <= 0) {
                    AppUtils.showLongToast(String.format("数据错误: %d", lessonId));
                    return;
                }
                lessonIdWrapper[i] = lessonId;
            }
            noteBook.ScheduleAct(lessonIdWrapper, AppPreferences.getRandomSeed());

            noteBook.Sort(0, noteBook.ShowSize(), 6);
        } else {
            noteBook.RestartShowEnd();
            noteBook.Sort(0, noteBook.ShowSize(), 6);
        }

        Intent intent = new Intent(this, ActivityPlayWords.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Here the default-notebook flag is false, while the words sit in NoteBookVoiceHolder's
        // notebook; startPlayWordsActivity sets no such extra.
        intent.putExtra("com.bradedex.xz_cidao.VAL_USE_DEFAULT_NOTEBOOK", false);
        startActivity(intent);
    }

    /**
     * Opens the word player on the PracticeHolder notebook. When the step has lesson ids, they are
     * scheduled. Otherwise the step's lesson-list object is loaded through loadWordListFromObject.
     * Either failure shows a toast and stops.
     */
    public void startPlayWordsActivity(int offset, int taskItemIdx) {
        PracticeHolder.getNoteBook();

        // schedule only
        ArrayList<Integer> lessonIds = questionPage.getLessonIds(offset, taskItemIdx);
        // A null id list, not an empty one, selects the lesson-list path; an empty list reaches
        // scheduleWords and is scheduled as zero ids.
        if (lessonIds != null) {
            if (!scheduleWords(lessonIds)) {
                AppUtils.showLongToast("单词准备失败");
                return;
            }
        } else {
            if (questionPage.getLessonList(offset, taskItemIdx) == null) {
                AppUtils.showLongToast("获取任务失败");
                return;
            }

            if (!loadWordListFromObject(questionPage.getLessonList(offset, taskItemIdx))) {
                AppUtils.showLongToast("单词准备失败");
                return;
            }
        }

        Intent intent = new Intent(this, ActivityPlayWords.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Loads the step's numbered word lists into the PracticeHolder notebook and starts reciting
     * them with this quest's index and the task item index. The done-event extra is set to true,
     * as on the question page.
     */
    public void startReciteByWords(int offset, int taskItemIdx, int itemIdx) {
        // schedule from a specific word-list
        if (!loadWordListByPath(questionPage.getListIds(offset, taskItemIdx),
                questionPage.getListBase(offset, taskItemIdx))) {
            AppUtils.showLongToast("单词准备失败");
            return;
        }

        // The words may all be filtered out even when loading succeeds, so an empty selection is
        // checked separately.
        if (PracticeHolder.getNoteBook().ShowSize() == 0){
            AppUtils.showLongToast("No words");
            return;
        }

        PracticeHolder.getNoteBook().AllTmpToRockAndUpdateModifiedTime();

        int color = AppUtils.getDailyColor();
        PracticeHolder.session.changed = true;

        Intent intent = new Intent(this, ActivityRecite.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", color);
        intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questListPosition);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", taskItemIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IGNORE_QUEST_DONE_EVENT", true);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
    }

    /**
     * Ratio passed to the sentence challenge. The count starts at the lesson count, except that
     * exactly one lesson counts as 0. Then one is added for each method equal to 4, 5 or 6, and
     * the result is 1 divided by the count. Three lessons with methods [1, 4, 6] give 3 + 2 = 5,
     * so 0.2. One lesson with [4] gives 1.0. One lesson with [1, 2] gives 0, so 1.0. An empty
     * method list also returns 1.0.
     */
    private double computeSentenceRatio(int nLessonCount, ArrayList<Integer> challengeMethods) {
        if (challengeMethods.size() == 0) {
            return 1.0;
        }

        int nSentenceLessonCount = nLessonCount == 1? 0 : nLessonCount;
        // methods 4, 5 and 6 count as sentence methods
        for (int i = 0; i < challengeMethods.size(); ++i) {
            int method = challengeMethods.get(i);
            if (method == 4
                    || method == 5
                    || method == 6) {
                nSentenceLessonCount++;
            }
        }

        if (nSentenceLessonCount == 0) {
            return 1.0;
        }

        return 1.0 / nSentenceLessonCount;
    }

    /**
     * Word challenge on the PracticeHolder notebook, built from the step's numbered word lists;
     * mode 0 first prepares the step item. Requirements are applied as in startChallengeFromData,
     * but the config is forwarded without adding "custom_notebook", and the sentence ratio stays
     * 1.0.
     */
    private void startWordChallenge(int offset, int taskItemIdx, int itemIdx) {
        int modeValue = questionPage.getChallengeMode(offset, taskItemIdx);
        if (modeValue == 0) {
            if (!prepareQuestion(offset, taskItemIdx, itemIdx)) {
                return;
            }
        }

        ArrayList<Integer> challengeMethods = questionPage.getChallengeMethods(offset, taskItemIdx);
        if (challengeMethods == null || challengeMethods.isEmpty()) {
            AppUtils.showLongToast("闯关类型错误");
            return;
        }

        // The word selection replaces the notebook's previous selection before any filters run.
        if (!loadWordListByPath(questionPage.getListIds(offset, taskItemIdx),
                questionPage.getListBase(offset, taskItemIdx))) {
            AppUtils.showLongToast("单词准备失败");
            return;
        }

        String requireChallengeConfig = questionPage.getRequire(offset, taskItemIdx);

        NoteBook mNoteBook = PracticeHolder.getNoteBook();
        if (requireChallengeConfig.contains("contain_kanji")) {
            mNoteBook.AdvanceFilter("pick_kanji");
            if (PracticeHolder.getNoteBook().ShowSize() == 0) {
                AppUtils.showLongToast("无法启动：单词均不含汉字");
                return;
            }
        }

        if (requireChallengeConfig.contains("training_first")) {
            mNoteBook.SortReverse(0, mNoteBook.ShowSize(), 8);
        }
        if (PracticeHolder.getNoteBook().ShowSize() == 0){
            AppUtils.showLongToast("No words");
            return;
        }

        mNoteBook.AllTmpToRockAndUpdateModifiedTime();

        int color = AppUtils.getDailyColor();
        PracticeHolder.session.changed = true;

        Intent intent = new Intent(this, ActivityComplexChallenge.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", color);
        intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", modeValue);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SETENCE_RATIO", 1.0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG",
                requireChallengeConfig);
        intent.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST",
                challengeMethods);

        // 设置过渡动画
        intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
    }

    /**
     * Sentence challenge on the PracticeHolder notebook, built by scheduling the step's lesson
     * ids. Unlike the word challenge, its ratio depends on how many lessons there are and which
     * methods are used.
     */
    private void startSentenceChallenge(int offset, int taskItemIdx, int itemIdx) {
        int modeValue = questionPage.getChallengeMode(offset, taskItemIdx);
        if (modeValue == 0) {
            if (!prepareQuestion(offset, taskItemIdx, itemIdx)) {
                return;
            }
        }

        ArrayList<Integer> challengeMethods = questionPage.getChallengeMethods(offset, taskItemIdx);
        if (challengeMethods == null || challengeMethods.isEmpty()) {
            AppUtils.showLongToast("闯关类型错误");
            return;
        }

        ArrayList<Integer> nLessonIds = questionPage.getLessonIds(offset, taskItemIdx);
        // scheduleWords already shows its own toast on failure, so this method returns without
        // another message.
        if (!scheduleWords(nLessonIds)) {
            return;
        }

        String requireChallengeConfig = questionPage.getRequire(offset, taskItemIdx);

        NoteBook mNoteBook = PracticeHolder.getNoteBook();
        if (requireChallengeConfig.contains("contain_kanji")) {
            mNoteBook.AdvanceFilter("pick_kanji");
            if (PracticeHolder.getNoteBook().ShowSize() == 0) {
                AppUtils.showLongToast("无法启动：单词均不含汉字");
                return;
            }
        }

        if (requireChallengeConfig.contains("training_first")) {
            mNoteBook.SortReverse(0, mNoteBook.ShowSize(), 8);
        }

        // The ratio is taken from the lesson id count, not from the words left after filtering.
        double sentenceRatio = computeSentenceRatio(nLessonIds.size(), challengeMethods);

        if (PracticeHolder.getNoteBook().ShowSize() == 0){
            AppUtils.showLongToast("No words");
            return;
        }

        mNoteBook.AllTmpToRockAndUpdateModifiedTime();

        int color = AppUtils.getDailyColor();
        PracticeHolder.session.changed = true;

        Intent intent = new Intent(this, ActivityComplexChallenge.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", color);
        intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", modeValue);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SETENCE_RATIO", sentenceRatio);
        intent.putExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG",
                requireChallengeConfig);
        intent.putIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST",
                challengeMethods);

        // 设置过渡动画
        intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
    }

    /**
     * Builds a play list for one task item and opens it fullscreen at videoIdx. The builder
     * depends on the main-type code: codes 4, 10 and 12 use one vdata id with a title part; 15,
     * 16, 18 and 20 use id and name lists; 32 uses path and name lists. Any other code leaves the
     * list empty, and openVideoFullscreen then does nothing.
     */
    private void playVideoList(int offset, int taskItemIdx, int videoIdx) {
        ArrayList<QuestManager.StepItem> taskItems = getTaskItems(offset, questionPage.getCurrentQuestId());
        String mainType = taskItems.get(taskItemIdx).mainType;
        int mainTypeCode = questionPage.parseMainType(mainType);

        ArrayList<VideoItem> videoList = new ArrayList<VideoItem>();
        switch (mainTypeCode) {
            case 4:
            case 10:
            case 12:
                videoList = questionPage.buildVideoList(
                        questionPage.getVdataId(offset, taskItemIdx),
                        questionPage.getTitlePart(offset, taskItemIdx));
                break;
            case 15:
            case 16:
            case 18:
            case 20:
                videoList = questionPage.buildVideoItems(
                        questionPage.getVdataIds(offset, taskItemIdx),
                        questionPage.getVdataNames(offset, taskItemIdx));
                break;
            case 32:
                videoList = questionPage.buildVideoItemsByName(
                        questionPage.getVdataPaths(offset, taskItemIdx),
                        questionPage.getVdataNames(offset, taskItemIdx));
                break;
            default:
                break;
        }
        // The play list is titled with the step name; its start index is the requested video.
        String title = taskItems.get(taskItemIdx).stepName;
        VideoPlayList videoPlayList = new VideoPlayList(title, videoIdx, videoList);
        openVideoFullscreen(videoPlayList, offset, taskItemIdx, videoIdx);
    }

    /**
     * Dialog titled with the task item's display name that starts its videos from the first one.
     * The "learn_hint" text from the step config is shown when present; a missing key throws, is
     * caught, and leaves only the title.
     */
    private void showLearnHint(final int offset, final int taskItemIdx, final int itemIdx)
    {
        QuestManager.DayPlan dayItem = questionPage.getDayItem(offset);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        String title = questionPage.getDisplayName(offset, taskItemIdx, itemIdx);
        String learnHint = "";
        try {
            learnHint = dayItem.steps.get(taskItemIdx).config.getString("learn_hint");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        builder.title(title);
        if (!TextUtils.isEmpty(learnHint)) {
            builder.content(learnHint);
        }
        builder.positiveText("开始学习")
            .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    dialog.dismiss();
                    playVideoList(offset, taskItemIdx, 0);
                }
            });
        builder.cancelable(true);
        builder.build()
            .show();
    }

    /**
     * Loads a question page for a task item, with the network checked first. It reads the page id,
     * type, submit requirement, display name, pass rate and data URL from the quest, then starts
     * LoadQuestionTask.
     */
    private void fetchQuestionData(final int offset, final int taskItemIdx, final int itemIdx)
    {
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock),
                    "", false, this);
        } else {
            if (questionPage == null) {
                return;
            }

            final int pageId = questionPage.getQuestionPageId(offset, taskItemIdx);
            final String pageType = questionPage.getQuestionPageType(offset, taskItemIdx);
            final String extraMode = questionPage.getSubmitRequire(offset, taskItemIdx);
            final String answerText = questionPage.getDisplayName(offset, taskItemIdx, itemIdx);
            String passRate = questionPage.getInputPassRate(offset, taskItemIdx);
            String pageUrl = questionPage.getQuestionPageDataUrl(offset, taskItemIdx);
            // The shared matcher's threshold is set before loading: an empty pass rate gives 0.75,
            // and "0.6" gives 0.6.
            SimilarityMatcher.getInstance().threshold = passRate.isEmpty() ? 0.75
                    : Double.valueOf(passRate).doubleValue();

            LoadQuestionTask loadTask = new LoadQuestionTask();
            loadTask.pageId = pageId;
            loadTask.pageType = pageType;
            loadTask.extraMode = extraMode;
            loadTask.answerText = answerText;
            // The day offset travels in the task's questId field; for offline pages it becomes
            // part of the paper key.
            loadTask.questId = offset;
            loadTask.stepItemIdx = taskItemIdx;
            loadTask.pageUrl = pageUrl;
            loadTask.execute();
        }
    }

    /**
     * Dialog that loads any question page by a typed id, in two ways. The positive button loads it
     * as a "normal" page with no extra mode, so read-answer mode is on. The negative button loads
     * it as "page_submit", with the checkbox choosing "read_answer" or "none".
     */
    private void showDebugQuestionDialog(final int offset, final int taskItemIdx)
    {
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            DialogUtils.showMessage(getResources().getString(R.string.s_you_need_network_to_unlock),
                    "", false, this);
        } else {
            if (questionPage == null) {
                return;
            }

            new MaterialDialog.Builder(this)
                    .title("调试试题")
                    .positiveText("测试")
                    .negativeText("句型练习")
                    .alwaysCallInputCallback()
                    .inputType(InputType.TYPE_CLASS_NUMBER)
                    .input("question_page_id", "", false, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                            // The negative button follows the input's emptiness on every change.
                            if (TextUtils.isEmpty(input)) {
                                dialog.getActionButton(DialogAction.NEGATIVE).setEnabled(false);
                            } else {
                                dialog.getActionButton(DialogAction.NEGATIVE).setEnabled(true);
                            }
                        }
                    })
                    .checkBoxPrompt("开启录音", true, null)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog,
                                            @NonNull DialogAction which) {
                            String pageIdStr = dialog.getInputEditText().getText().toString();

                            int pageId = Integer.parseInt(pageIdStr);
                            String pageType = "normal";
                            String answerText = pageIdStr;

                            LoadQuestionTask loadTask = new LoadQuestionTask();
                            loadTask.pageId = pageId;
                            loadTask.pageType = pageType;
                            loadTask.answerText = answerText;
                            loadTask.questId = offset;
                            loadTask.stepItemIdx = taskItemIdx;
                            loadTask.execute();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog,
                                            @NonNull DialogAction which) {
                            String pageIdStr = dialog.getInputEditText().getText().toString();

                            // An empty id is ignored here, so no task starts.
                            if (!TextUtils.isEmpty(pageIdStr)) {
                                int pageId = Integer.parseInt(pageIdStr);
                                String pageType = "page_submit";
                                String extraMode = dialog.isPromptCheckBoxChecked() ?
                                        "read_answer" : "none";
                                String answerText = pageIdStr;

                                LoadQuestionTask loadTask = new LoadQuestionTask();
                                loadTask.pageId = pageId;
                                loadTask.pageType = pageType;
                                loadTask.extraMode = extraMode;
                                loadTask.answerText = answerText;
                                loadTask.questId = offset;
                                loadTask.stepItemIdx = taskItemIdx;
                                loadTask.execute();
                            }
                        }
                    })
                    .show();
        }
    }

    /**
     * Shows the exam rules as HTML with a confirmation field. The start button is enabled only
     * while the field holds exactly the confirmation text from the string resources. Pressing it
     * starts AuthorizeQuestionTask with the exam's total minutes converted to seconds; cancelling
     * only closes the dialog.
     */
    private void showExamNotice(final int pageId, final String pageType, final int stepIdx,
                                final int itemIdx, final String submitText,
                                final String submitExtra)
    {
        // The instructions come from the ExamAnswerManager state that LoadQuestionTask filled, so
        // this must run after a successful load.
        String hintMessage = ExamAnswerManager.getInstance().buildInstructions(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        View noticeView = inflater.inflate(R.layout.dialog_exam_notice, null, false);
        TextView noticeTextView = (TextView) noticeView.findViewById(R.id.examHintTextView);
        final TextView examConfirmEditText = (AppCompatEditText) noticeView.findViewById(R.id.examConfirmEditText);
        noticeTextView.setText(Html.fromHtml(hintMessage));

        final MaterialDialog alertDialog = new MaterialDialog.Builder(this)
                .cancelable(false)
                .title("注意事项：")
                .customView(noticeView, false)
                .positiveText("准备好啦！开始答题")
                .negativeText("取消")
                .positiveColor(getResources().getColor(R.color.question_page_main_color))
                .negativeColor(getResources().getColor(R.color.negative_text_color))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        AuthorizeQuestionTask authTask = new AuthorizeQuestionTask();
                        authTask.timeoutSeconds = ExamAnswerManager.getInstance().getTotalMinutes() * 60;
                        authTask.pageId = pageId;
                        authTask.pageType = pageType;
                        authTask.submitText = submitText;
                        authTask.submitExtra = submitExtra;
                        authTask.stepIdx = stepIdx;
                        authTask.stepItemIdx = itemIdx;
                        authTask.execute();
                    }
                })
                .build();
        alertDialog.show();

        // the start button stays disabled until the confirmation text is typed
        alertDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);

        examConfirmEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exact, case-sensitive comparison on every edit, so any extra or missing
                // character disables the button again.
                if (getResources().getString(R.string.exam_notice_read_and_confirm_text)
                        .equals(s.toString())) {
                    alertDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                } else {
                    alertDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                }
            }
        });
    }

    private void launchQuestionPage(int pageId, String pageType, int stepIdx, int itemIdx,
                                    String submitText, String submitExtra)
    {
        startActivity(buildQuestionIntent(pageId, pageType, stepIdx, itemIdx,
                submitText, submitExtra));
    }

    /**
     * Intent for the question page. submitText becomes the toolbar title, itemIdx goes into the
     * step-item extra, and the done-event flag is always set to true. AuthorizeQuestionTask adds
     * its auth key to this same intent.
     */
    private Intent buildQuestionIntent(int pageId, String pageType, int stepIdx, int itemIdx,
                                       String submitText, String submitExtra)
    {
        Intent questionIntent = new Intent(this, ActivityQuestionPageV2.class);
        questionIntent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_ID", pageId);
        questionIntent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_TYPE", pageType);
        questionIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questListPosition);
        questionIntent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", itemIdx);
        questionIntent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", submitText);
        questionIntent.putExtra("com.bradedex.xz_cidao.VAL_QUESTION_PAGE_SUBMIT_REQUIRE", submitExtra);
        questionIntent.putExtra("com.bradedex.xz_cidao.VAL_IGNORE_QUEST_DONE_EVENT", true);
        return questionIntent;
    }

    /**
     * Recite flow for type 5. The step item is prepared, the step's lesson ids are scheduled into
     * the PracticeHolder notebook, and ActivityRecite starts with this quest's index and the task
     * item index; any failure returns early.
     */
    public void startReciteQuest(int offset, int taskItemIdx, int itemIdx) {
        if (!prepareQuestion(questListPosition, taskItemIdx, itemIdx)) {
            return;
        }
        // schedule only
        ArrayList<Integer> lessonIds = ((QuestManager) SyncManagerHolder.getInstance().getQuests().get(questListPosition)).getLessonIds(offset, taskItemIdx);
        // scheduleWords shows its own toast on failure.
        if (!scheduleWords(lessonIds)) {
            return;
        }

        if (PracticeHolder.getNoteBook().ShowSize() == 0){
            AppUtils.showLongToast("No words");
            return;
        }

        PracticeHolder.getNoteBook().AllTmpToRockAndUpdateModifiedTime();

        int color = AppUtils.getDailyColor();
        PracticeHolder.session.changed = true;

        Intent intent = new Intent(this, ActivityRecite.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_COLOR", color);
        intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questListPosition);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", taskItemIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IGNORE_QUEST_DONE_EVENT", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
    }

    /**
     * Opens the step's web page. The URL and the jsbridge value come from the step config; a
     * missing key gives an empty string through optString.
     */
    private void openWebPage(int offset, int taskItemIdx, int itemIdx) {
        ArrayList<QuestManager.StepItem> taskItems = getTaskItems(offset, questionPage.getCurrentQuestId());

        JSONObject config = taskItems.get(taskItemIdx).config;

        Intent intent = new Intent(this, ActivityWebPage.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", taskItems.get(taskItemIdx).stepName);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SURVEY_URL", config.optString("url"));
        intent.putExtra("com.bradedex.xz_cidao.VAL_WEBVIEW_HAS_JSBRIDGE", config.optString("jsbridge"));
        startActivity(intent);
    }

    /**
     * Opens the voice room for a task item (type 2). Local quests use the group tag, remote ones
     * the group name, and an empty result stops with a toast. The image URI, theme, record length,
     * voice URL and content extras are all taken from the same task item.
     */
    private void startTalkRoom(int offset, int taskItemIdx) {

        if (questionPage == null) {
            return;
        }

        String groupTag;
        if(!questionPage.isCurrentRemote()) {
            groupTag = questionPage.getTalkGroupTag(offset, taskItemIdx);
        } else {
            groupTag = questionPage.getTalkGroupName(offset, taskItemIdx);
        }
        if (TextUtils.isEmpty(groupTag)) {
            AppUtils.showLongToast("group_tag 错误，无法启动");
            return;
        }

        groupTag = String.format("%s%s",
                "",
                groupTag);
        String title = String.format("语音室：%s", questionPage.getTalkRoomTitle(offset, taskItemIdx));
        String talkRoomTheme = questionPage.getTheme(offset, taskItemIdx);
        Uri imageUri = getImageUri(offset, taskItemIdx);
        int recordLength = questionPage.getRecordAverageLength(offset, taskItemIdx);

        Intent intent = new Intent(this, ActivityTalkRoom.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", 2);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questListPosition);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", questionPage.getCurrentQuestId());
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", offset);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", taskItemIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG", groupTag);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", title);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME", talkRoomTheme);
        intent.putExtra("com.bradedex.xz_cidao.VAL_IMAGE_URI", imageUri);

        // The average record length is added only when positive, so the room gets no value for 0
        // or less.
        if (recordLength > 0)
        {
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_RECORD_AVERAGE_LENGTH", recordLength);
        }

        String voiceUrl = questionPage.getVoiceUrl(offset, taskItemIdx);
        if (!TextUtils.isEmpty(voiceUrl)) {
            // The voice path from the quest is relative and is made absolute with the download
            // base.
            intent.putExtra("com.bradedex.xz_cidao.VAL_VOICE_URL", buildDownloadUrl(voiceUrl));
        }

        String talkRoomContentType = questionPage.getTalkRoomType(offset, taskItemIdx);
        // Content type "video" maps to 0 and adds a play list named after the theme, "voice" to 1
        // and "text" to 2; any other value adds no content-type extra.
        if (talkRoomContentType.equals("video")) {
            // Add video content
            VideoPlayList videoItemsList = questionPage.buildPlayList(offset, taskItemIdx, 0);
            if (videoItemsList != null)
            {
                // reset the theme name
                videoItemsList.setName(questionPage.getTheme(offset, taskItemIdx));
            }
            // The play list is put even when buildPlayList returns null; the rename runs only for
            // a non-null list.
            intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", videoItemsList);
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE", 0);
        } else if (talkRoomContentType.equals("voice")) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE", 1);
        } else if (talkRoomContentType.equals("text")) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE", 2);
        }

        String talkRoomMsgType = questionPage.getTalkRoomMessageType(offset, taskItemIdx);
        // Only the message type "text" maps to 1; every other value, including an empty one, maps
        // to 0.
        if (talkRoomMsgType.equals("text")) {
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_MESSAGE_TYPE", 1);
        } else {
            intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_MESSAGE_TYPE", 0);
        }

        startActivity(intent);
    }

    /**
     * Opens the dialog-style voice room (type 1) with the same group-tag rules as startTalkRoom,
     * plus the dialog data path and lesson number from the task item.
     */
    private void startTalkRoomDialog(int offset, int taskItemIdx) {

        if (questionPage == null) {
            return;
        }

        String groupTag;
        if(!questionPage.isCurrentRemote()) {
            groupTag = questionPage.getTalkGroupTag(offset, taskItemIdx);
        } else {
            groupTag = questionPage.getTalkGroupName(offset, taskItemIdx);
        }
        if (TextUtils.isEmpty(groupTag)) {
            AppUtils.showLongToast("group_tag 错误，无法启动");
            return;
        }

        String title = String.format("语音室：%s", questionPage.getTalkRoomTitle(offset, taskItemIdx));
        String talkRoomTheme = questionPage.getTheme(offset, taskItemIdx);
        String talkRoomDialogDataPath = questionPage.getTalkRoomDataPath(offset, taskItemIdx);
        int talkRoomDialogLessonNo = questionPage.getLessonNo(offset, taskItemIdx);

        Intent intent = new Intent(this, ActivityTalkRoomDialog.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", 1);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", questListPosition);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", questionPage.getCurrentQuestId());
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", offset);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", taskItemIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG", groupTag);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE", title);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME", talkRoomTheme);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_DATA_PATH ", talkRoomDialogDataPath);
        intent.putExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_LESSON_NO", talkRoomDialogLessonNo);

        startActivity(intent);
    }

    /**
     * Opens the translation quiz with the strings of the step config's "quiz_data" array. A
     * missing array is printed and an empty list is sent. The quest index extra is -1 here, not
     * questListPosition.
     */
    private void startTranslateQuiz(int offset, int taskItemIdx, int itemIdx) {

        JSONObject config = getTaskItems(offset, questionPage.getCurrentQuestId()).get(taskItemIdx).config;

        ArrayList<String> quiz_data = new ArrayList<String>();
        try {
            JSONArray quizzes = config.getJSONArray("quiz_data");
            for (int i = 0;i < quizzes.length();i++) {
                quiz_data.add(quizzes.optString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Intent intent = new Intent(this, ActivityTranslateQuiz.class);
        intent.putStringArrayListExtra("com.bradedex.xz_cidao.VAL_TRANSLATE_QUIZ_DATA", quiz_data);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", -1);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", questionPage.getCurrentQuestId());
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", offset);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", taskItemIdx);
        startActivity(intent);
    }

    /**
     * Image for the voice room. Day offset 0 first tries a bundled drawable named by the quest and
     * uses its resource URI when found. Otherwise, and for every other offset, the quest's image
     * path is joined to the download base and parsed as a URI. A null quest gives null.
     */
    private Uri getImageUri(int offset, int taskItemIdx) {
        Uri imageUri = null;

        if (questionPage == null) {
            return null;
        }

        // only the first day may use a bundled drawable
        if (offset >= 0 && offset < 1) {
            int resId = AppUtils.getDrawableId(questionPage.getTalkRoomImageName(offset, taskItemIdx));
            if (resId != 0) {
                imageUri = AppUtils.resIdToUri(resId);
            } else {
                String talkroomImageUrl = buildDownloadUrl(questionPage.getTalkRoomImageUrl(offset, taskItemIdx));
                if (!TextUtils.isEmpty(talkroomImageUrl)) {
                    imageUri = Uri.parse(talkroomImageUrl);
                }
            }
        } else {
            String talkroomImageUrl = buildDownloadUrl(questionPage.getTalkRoomImageUrl(offset, taskItemIdx));
            if (!TextUtils.isEmpty(talkroomImageUrl)) {
                imageUri = Uri.parse(talkroomImageUrl);
            }
        }

        return imageUri;
    }

    /**
     * Plain concatenation of base and path: "a/b.png" becomes the base followed by "a/b.png". A
     * null path is formatted as the text "null".
     */
    private String buildDownloadUrl(String urlPath) {
        return String
                .format(
                        "%s%s",
                        LESSON_DOWNLOAD_BASE_URL,
                        urlPath);
    }

    private void openVideoFullscreen(VideoPlayList videoPlayList, int offset, int questStepItemIdx, int videoListItemIdx) {
        // A null list, a null item list or zero items returns without starting anything. This is
        // the end point for every unsupported main-type code in playVideoList.
        if (videoPlayList == null || videoPlayList.getItems() == null || videoPlayList.getItems().size() == 0) {
            // No data
            return;
        }

        AppUtils.logInfo(String.format("QT C VF "));

        // Video type 1 with the task item index and quest list position; the day offset and start
        // index are carried by the play list itself.
        Intent intent = new Intent(this, ActivityDirectVideoFullscreen.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", videoPlayList);
        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 1);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", questStepItemIdx);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_LIST_POSITION", questListPosition);
        startActivity(intent);
    }

    /**
     * Looks up the task item's kana characters in the handwriting dictionary and shows them in a
     * voice practice dialog. It returns quietly for a null quest, no kana or no dictionary match.
     * The dialog receives -1 as its first id, followed by the quest id, day and task item.
     */
    private void showHandwritingResults(int dayCount, int taskItemIdx, int itemIdx) {
        if (questionPage == null) {
            return;
        }

        ArrayList<String> kanas = questionPage.getKanas(dayCount, taskItemIdx);
        if (kanas == null || kanas.isEmpty()) {
            return;
        }

        HandwritingDictionary dict = HandwritingDictionary.getInstance();
        ArrayList<HandwritingDictionary.HandwritingCharInfo> chars = dict.lookup(kanas);

        // The done flag is true only when the step state stored at taskItemIdx equals 3.
        boolean isDone = questionPage.getStepState(taskItemIdx) == 3;
        if (chars == null || chars.isEmpty()) {
            return;
        }

        VoicePracticeDialog dialog = new VoicePracticeDialog(this, chars, isDone);
        dialog.setIds(-1, questionPage.getCurrentQuestId(), dayCount, taskItemIdx);
        dialog.show();
    }

    /**
     * Handwriting practice for the task item's words with mode (0, 3); the first position value is
     * -1.
     */
    private void showHandwritingDialog(int offset, int taskItemIdx) {
        HandwritingWordList wordList = questionPage.getHandwritingWords(offset, taskItemIdx);

        new HandwritingActionBuilder.Builder(this)
                .setMode(0, 3)
                .setPosition(-1, offset, taskItemIdx)
                .setWords(wordList.getWords())
                .show();
    }

    private void showHandwritingWithCount(int offset, int taskItemIdx) {
        HandwritingWordList wordList = questionPage.getHandwritingWords(offset, taskItemIdx);
        int repeatCount = questionPage.getRepeat(offset, taskItemIdx);
        // A repeat count of zero or less is raised to 1, so the handwriting mode always receives a
        // count of at least 1.
        if (repeatCount <= 0) {
            repeatCount = 1;
        }
        new HandwritingActionBuilder.Builder(this)
                .setMode(1, repeatCount)
                .setPosition(-1, offset, taskItemIdx)
                .setWords(wordList.getWords())
                .show();
    }

    /**
     * Steps of the loaded day plan at this offset, with the remote flag derived from the quest id.
     * Callers index the list with taskItemIdx.
     */
    private ArrayList<QuestManager.StepItem> getTaskItems(int offset, int questId) {
        QuestManager.DayPlan dayItem = questionPage.getDayItemLoaded(offset, QuestManager.isRemoteQuest(questId));
        return dayItem.steps;
    }

    /**
     * Word quests always count as owned. Any other quest is owned when the account has the good id
     * mapped from the quest's category.
     */
    private boolean canEnterQuest()
    {
        boolean isOwned = false;

        if (QuestManager.isWordQuest(questionPage.getCurrentQuestId())) {
            isOwned = true;
        } else {
            int goodId = SyncManagerHolder.getInstance().categoryForId(questionPage.getCurrentQuestId());
            isOwned = SyncManagerHolder.getInstance().hasGoodId(goodId);
        }

        return isOwned;
    }

    /**
     * Lists the step's video names from "vdata_names" and plays the picked one. A JSON error or an
     * empty name list returns without a dialog. The dialog title is the learn hint, or the display
     * name when the hint is empty.
     */
    private void showItemChoiceDialog(final int offset, final int taskItemIdx, final int itemIdx) {
        ArrayList<QuestManager.StepItem> taskItems = getTaskItems(offset, questionPage.getCurrentQuestId());
        ArrayList<String> items = new ArrayList<String>();

        String learnHint = questionPage.getLearnHint(offset, taskItemIdx);
        String displayName = questionPage.getDisplayName(offset, taskItemIdx, itemIdx);


        try {
            JSONArray jsonItems = taskItems.get(taskItemIdx).config.getJSONArray("vdata_names");
            for (int i = 0; i < jsonItems.length(); ++i) {
                items.add(jsonItems.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (items.size() <= 0) {
            // no items
            return;
        }

        // For type 18, an extra course-info entry is appended when the course's good id is not
        // owned, so it always sits after every video name.
        final int mainTypeCode = questionPage.parseMainType(taskItems.get(taskItemIdx).mainType);
        if (mainTypeCode == 18) {
            int goodId = this.questionPage.getGoodId(offset, taskItemIdx);
            // offer the course info entry when the course is not owned
            if(!SyncManagerHolder.getInstance().hasGoodId(goodId)) {
                items.add("课程情报：必读");
            }
        }

        String[] itemStrings = items.toArray(new String[items.size()]);
        String title = learnHint;
        if (TextUtils.isEmpty(title)) {
            title = displayName;
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(title);
        builder.items(itemStrings)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        // Positions below the video count play from that video; the count comes
                        // from vdata paths for type 32 and from vdata ids otherwise. With three
                        // videos plus the extra entry, position 3 reaches the purchase branch.
                        int videoNum = mainTypeCode == 32?
                                questionPage.getVdataPaths(offset, taskItemIdx).size()
                                : questionPage.getVdataIds(offset, taskItemIdx).size();
                        if(which < videoNum) {
                            playVideoList(offset, taskItemIdx, which);
                        } else {
                            String key = text.toString();

                            if (key.equals("课程情报：必读")) {
                                // buy package
                                showCoursePurchaseDialog(offset, taskItemIdx, itemIdx);
                            }
                        }
                    }
                })
                .cancelable(true);

        builder.show();
    }

    /**
     * Shows the step's message text in the info dialog.
     */
    private void showStepInfo(int offset, int taskItemIdx, int itemIdx)
    {
        showInfoDialog(questionPage.getMsg(offset, taskItemIdx));
    }

    /**
     * Offers two ways to unlock a task item. The positive button plays its videos. The neutral
     * button starts the question loop from the first question of this task item.
     */
    private void showUnlockDialog(final int offset, final int taskItemIdx, final int itemIdx)
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title("解锁任务");
        builder.content("要想解锁任务，你需要答对所有的问题。问题的答案都在课程里面。你是答题还是听课呢？");
        builder.positiveText("开始听课")
                .neutralText("开始答题")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog dialog) {
                        dialog.dismiss();
                        // stepIndex and activeQuestIdx must be set before showNextStep, which
                        // reads both to choose the question list and the question.
                        stepIndex = 0;
                        activeQuestIdx = taskItemIdx;
                        showNextStep(offset, taskItemIdx, itemIdx);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        playVideoList(offset, taskItemIdx, itemIdx);
                    }

                });
        builder.cancelable(true);

        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Opens the word player for a data file, and downloads it first only when the main file is not
     * on disk yet. The companion files are not checked here.
     */
    public void loadWordsData(int offset, int taskItemIdx)
    {
        if (questionPage == null) {
            return;
        }

        String remoteUrl = questionPage.getNbkBaseUrl(offset, taskItemIdx);
        String filePath = getDataPath(remoteUrl);
        if (!(new File(filePath).exists())) {
            ReloadDataTask reloadTask = new ReloadDataTask();
            reloadTask.remoteUrl = remoteUrl;
            reloadTask.dayCount = offset;
            reloadTask.itemIdx = taskItemIdx;
            reloadTask.execute();
        } else {
            startPlayWordsFromData(offset, taskItemIdx, getDataPath(remoteUrl));
        }
    }

    /**
     * Starts the challenge for a data file. An existing main file is used at once; otherwise
     * DownloadDataTask fetches it with its companions and starts the challenge when done.
     */
    private void prepareDataFile(int offset, int taskItemIdx)
    {
        if (questionPage == null) {
            return;
        }

        String remoteUrl = questionPage.getNbkBaseUrl(offset, taskItemIdx);
        String filePath = getDataPath(remoteUrl);
        if ((new File(filePath).exists())) {
            startChallengeFromData(offset, taskItemIdx, getDataPath(remoteUrl));
        } else {
            DownloadDataTask dlTask = new DownloadDataTask();
            dlTask.remoteUrl = remoteUrl;
            dlTask.dayCount = offset;
            dlTask.itemIdx = taskItemIdx;
            dlTask.execute();
        }
    }

    /**
     * Forwards its arguments unchanged; showDayTaskByType passes the day offset as the first one.
     */
    private void playVideoStep(int questId, int taskItemIdx, int itemIdx) {
        playVideoList(questId, taskItemIdx, itemIdx);
    }

    /**
     * Dispatches one task item by the code parseMainType gives for its main type. The listed
     * non-reviewable codes show a toast. Codes 15, 16, 18 and 32 all open the video choice list.
     * Unknown codes ask the user to upgrade. The offset here is the day index computed by
     * handleStepResult.
     */
    private void showDayTaskByType(int offset, int taskItemIdx, int itemIdx) {

        ArrayList<QuestManager.StepItem> taskItems = getTaskItems(offset, questionPage.getCurrentQuestId());

        String mainType = taskItems.get(taskItemIdx).mainType;
        int code = questionPage.parseMainType(mainType);

        switch (code) {
            // task types that cannot be reviewed
            case 1:
            case 2:
            case 3:
            case 8:
            case 9:
            case 17:
            case 21:
            case 23:
            case 26:
            case 28:
                AppUtils.showLongToast("此任务不支持回顾");
                break;

            // Type 4 always starts at the first video.
            case 4:
                playVideoStep(offset, taskItemIdx, 0);
                break;

            case 5:
                startReciteQuest(offset, taskItemIdx, itemIdx);
                break;

            case 6:
                startSentenceChallenge(offset, taskItemIdx, itemIdx);
                break;

            case 10:
                showUnlockDialog(offset, taskItemIdx, itemIdx);
                break;

            case 11:
                showStepInfo(offset, taskItemIdx, itemIdx);
                break;

            case 12:
                showLearnHint(offset, taskItemIdx, itemIdx);
                break;

            case 13:
                showHandwritingDialog(offset, taskItemIdx);
                break;

            case 14:
                showHandwritingWithCount(offset, taskItemIdx);
                break;

            // Types 16 and 18 reach the same item choice dialog through their own cases; only type
            // 18 adds the purchase entry inside it.
            case 15:
            case 32:
                showItemChoiceDialog(offset, taskItemIdx, itemIdx);
                break;

            case 16:
                showItemChoiceDialog(offset, taskItemIdx, itemIdx);
                break;

            case 18:
                showItemChoiceDialog(offset, taskItemIdx, itemIdx);
                break;

            case 19:
                showHandwritingResults(offset, taskItemIdx, itemIdx);
                break;

            case 20:
                startTalkRoom(offset, taskItemIdx);
                break;

            case 22:
                openWebPage(offset, taskItemIdx, itemIdx);
                break;

            case 24:
                startTalkRoomDialog(offset, taskItemIdx);
                break;

            case 25:
                fetchQuestionData(offset, taskItemIdx, itemIdx);
                break;

            case 27:
                startWordChallenge(offset, taskItemIdx, itemIdx);
                break;

            case 29:
                startPlayWordsActivity(offset, taskItemIdx);
                break;

            case 30:
                prepareDataFile(offset, taskItemIdx);
                break;

            case 31:
                loadWordsData(offset, taskItemIdx);
                break;

            case 33:
                startReciteByWords(offset, taskItemIdx, itemIdx);
                break;

            case 34:
                startTranslateQuiz(offset, taskItemIdx, itemIdx);
                break;

            default:
                DialogUtils.showMessage("当前版本太低，开启此任务需要升级到最新版本～", "", false, this);
                break;
        }
    }
}
