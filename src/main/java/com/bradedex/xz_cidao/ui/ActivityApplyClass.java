/*
 * Shows a signup questionnaire loaded from a URL passed in the launching intent, lets the user
 * answer it, and then either submits the answers or takes a class quest. onCreate reads the intent
 * extras and finishes early if the batch nickname or URL is empty. Otherwise initData, initViews
 * and loadQuestionnaire run in that order, and the adapter and the activity share one `questions`
 * list. Adapter callbacks change Question objects and insert or remove sub-question rows in that
 * list. The submit button runs SubmitApplyTask, which opens the result screen on success, or, for
 * the dummy batch nickname, loadClass and joinClass.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassInfo;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.Questionnaire2;
import com.bradedex.xz_cidao.tool.AppConstants;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.CustomCardHelper;
import com.bradedex.xz_cidao.tool.QuestData;
import com.bradedex.xz_cidao.ui.adapter.QuestionnaireAdapter;

import de.greenrobot.event.EventBus;

import analytics.AnalyticsReporterHolder;
import analytics.SyncManagerHolder;

import events.AppEvents;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the submit group and as the adapter's questionnaire listener,
 * so every answer change comes back through onChoiceChanged, onInputChanged or onTitleClick.
 */
public class ActivityApplyClass extends AppCompatActivity implements View.OnClickListener, QuestionnaireAdapter.OnQuestionnaireListener {

    /**
     * Values from the intent: they are copied into the progress card extras and forwarded to the
     * result screen.
     */
    private String questionnaireUrl;
    private String smallCardTag;
    private String lastValidDay;
    private String joinWxLastValidTime;
    /**
     * Chooses how the progress record is kept after a successful signup: saved as a local card
     * when true, posted as an event when false.
     */
    private boolean fromRegisterPage = false;
    private boolean reachStaticsEnable = false;
    private String batchNickname;
    /**
     * Used only on the dummy-nickname path; it defaults to 0 when the extra is absent.
     */
    private int classQuestId;

    /**
     * The same list object is handed to QuestionnaireAdapter, so it must only be changed in place
     * (clear, add, remove) and each change must be followed by a matching adapter notify call.
     */
    private List<Questionnaire2.Question> questions;
    private Questionnaire2 questionnaire;

    private RecyclerView questionnaireRecyclerView;
    private QuestionnaireAdapter questionAdapter;

    /**
     * Created lazily by the questionnaire load callback and reused if onStart fires again.
     */
    private ProgressDialog progressDialog;
    private FrameLayout submitGroup;

    private LinearLayoutManager layoutManager;

    /**
     * Names the first unanswered visible question, and the positive button scrolls that row to the
     * top of the list.
     */
    private void showUnfinishedDialog() {
        String msg = String.format("您需要完成以下题目，才能提交问卷：\n%s", getFirstUnfinishedTitle());
        new MaterialDialog.Builder(this)
                .title("您有未完成的题目")
                .content(msg)
                .cancelable(false)
                .positiveText("去回答")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        int firstIndex = findFirstUnfinishedIndex();
                        layoutManager.scrollToPositionWithOffset(firstIndex, 0);
                    }
                })
                .show();
    }

    /**
     * A quest already held by SyncManagerHolder is joined at once with fromServer false; otherwise
     * LoadClassTask takes it on a background thread and joins with fromServer true.
     */
    private void loadClass(int classId) {
        if (SyncManagerHolder.getInstance().containsQuest(classId)) {
            ClassQuestManager.CourseUnit course = SyncManagerHolder.getInstance().getUnitById(classId);
            joinClass(course.lessonName, false);
        } else {
            LoadClassTask task = new LoadClassTask("获取数据中...");
            task.execute(String.valueOf(classId));
        }
    }

    /**
     * Base task that shows a non-cancelable progress dialog for the whole run; doInBackground does
     * nothing, and subclasses must call super.onPostExecute so the dialog is dismissed.
     */
    public class ProgressTask extends AsyncTask<String, String, Boolean> {
        private ProgressDialog progressDialog;

        public ProgressTask(String message) {
            progressDialog = new ProgressDialog(ActivityApplyClass.this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            AppUtils.dismissDialogSafely(progressDialog);
        }
    }

    /**
     * params[0] is the class id as a decimal string; loadClass always builds it with
     * String.valueOf, so parseInt gets a number.
     */
    public class LoadClassTask extends ProgressTask {

        /**
         * Stored in the background step so onPostExecute can look up the same unit on the UI
         * thread.
         */
        public int classId;

        public LoadClassTask(String message) {
            super(message);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            classId = Integer.parseInt(params[0]);
            return SyncManagerHolder.getInstance().takeQuest(classId);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                ClassQuestManager.CourseUnit course = SyncManagerHolder.getInstance().getUnitById(classId);
                // When the unit lookup returns null after a successful take, nothing more happens
                // and the activity stays open.
                if (course != null) {
                    joinClass(course.lessonName, true);
                }
            } else {
                DialogUtils.showMessage("通信错误，请稍候重试", "", true, ActivityApplyClass.this);
            }
        }
    }


    /**
     * The submit group stays hidden until the questionnaire loads successfully, so the user cannot
     * submit an empty form.
     */
    private void initViews() {
        initToolbar();

        submitGroup = (FrameLayout) findViewById(R.id.questionnaireSubmitGroup);

        questionnaireRecyclerView = (RecyclerView) findViewById(R.id.questionnaireRecyclerView);
        layoutManager = new LinearLayoutManager(this);
        questionnaireRecyclerView.setLayoutManager(layoutManager);
        submitGroup.setVisibility(View.GONE);
        // Requires initData to have run first; otherwise the adapter would get a null list.
        questionAdapter = new QuestionnaireAdapter(this, questions);
        questionAdapter.setListener(this);
        questionnaireRecyclerView.setAdapter(questionAdapter);

        submitGroup.setOnClickListener(this);
    }

    /**
     * Must run before initViews and loadQuestionnaire, both of which rely on these two objects.
     */
    private void initData() {
        questions = new ArrayList<>();
        questionnaire = new Questionnaire2(batchNickname);
    }

    /**
     * Submits the batch nickname with the questionnaire answers and handles the server's reply on
     * the UI thread.
     */
    class SubmitApplyTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog progressDialog;
        private String classInfoJson;

        public SubmitApplyTask(String message) {
            progressDialog = new ProgressDialog(ActivityApplyClass.this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            /* 提交报名 */
            List<String> classApplyRet = new ArrayList<>();
            // applyForClass fills classApplyRet as an out-parameter; only its first element is
            // used, as the class info JSON.
            success = SyncManagerHolder.getInstance().applyForClass(batchNickname, questionnaire.getAnswers(), classApplyRet);
            // A failed call is repeated only once, and only when NetworkUtils reports 2 as its
            // last error code; any other failure is returned straight away.
            if (!success && NetworkUtils.getLastErrorCode() == 2) {
                success = SyncManagerHolder.getInstance().applyForClass(batchNickname, questionnaire.getAnswers(), classApplyRet);
            }
            if (success && classApplyRet.size() > 0) {
                classInfoJson = classApplyRet.get(0);
            }
            /* 提交完毕 */
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            AppUtils.dismissDialogSafely(progressDialog);
            // Both a successful call and a non-empty reply are needed to go on; otherwise the
            // network error branch shows NetworkUtils' last code and message.
            if (success && !TextUtils.isEmpty(classInfoJson)) {
                /* 执行报名操作 */
                ClassInfo classInfo = new ClassInfo(classInfoJson);
                if (classInfo.success) {
                    if (AppUtils.isValidValue(classInfo.extraInfo)) {
                        AppPreferences.setClassExtraInfo(classInfo.extraInfo);
                    }
                    // The server's join time wins, and the intent value is used only when the
                    // server sent none.
                    if (TextUtils.isEmpty(classInfo.joinLastValidTime) && !TextUtils.isEmpty(joinWxLastValidTime)) {
                        classInfo.joinLastValidTime = joinWxLastValidTime;
                    }
                    classInfo.questionnaireResult = questionnaire.getAnswers();
                    classInfo.setBatchNickname(batchNickname);

                    // A type-20 card already stored under this smallCardTag means the progress
                    // record exists, so no second one is made for the same batch.
                    if (!CustomCardHelper.hasCard(20, smallCardTag)) {
                        try {
                            JSONObject jAppExtra = new JSONObject();
                            jAppExtra.put("batch_nickname", batchNickname);
                            jAppExtra.put("app_reach_statics_enable", reachStaticsEnable);
                            jAppExtra.put("questionnaire_url", questionnaireUrl);
                            jAppExtra.put("last_valid_day", lastValidDay);
                            jAppExtra.put("join_last_valid_time", joinWxLastValidTime);
                            if (fromRegisterPage) {
                                QuestData questData = CustomCardHelper.buildCardForType(20);
                                questData.name = String.format("%s期报名进度", batchNickname);
                                questData.imageUrl = smallCardTag;
                                questData.extra = jAppExtra;
                                ArrayList<QuestData> batchCards = CustomCardHelper.loadCustomCards();
                                batchCards.add(questData);
                                CustomCardHelper.saveCards(batchCards);
                            } else {
                                AppEvents.ProgressRecordEvent progressRecordEvent = new AppEvents.ProgressRecordEvent();
                                progressRecordEvent.type = 20;
                                progressRecordEvent.name = String.format("%s期报名进度", batchNickname);
                                progressRecordEvent.cardTag = smallCardTag;
                                progressRecordEvent.extra = jAppExtra;
                                EventBus.getDefault().post(progressRecordEvent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Forwards the same extra keys that onCreate read, plus the parsed class info,
                    // then closes this screen so Back does not return to a submitted form.
                    Intent intent = new Intent(ActivityApplyClass.this, ActivityApplyClassResult.class);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT", classInfo);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL", questionnaireUrl);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", smallCardTag);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_FROM_REGISTER_PAGE", fromRegisterPage);
                    intent.putExtra("com.bradedex.xz_cidao.VAL_APP_REACH_STATICS_ENABLE", reachStaticsEnable);
                    startActivity(intent);
                    finish();
                } else {
                    // The server replied but refused the signup; the activity stays open so the
                    // user can retry.
                    DialogUtils.showMessage("提示", classInfo.getErrorMessage(), false, ActivityApplyClass.this);
                }
            } else {
                String errorCode = NetworkUtils.getLastErrorMessage();
                DialogUtils.showMessage("通信错误，请稍候重试", AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), errorCode),
                        false, ActivityApplyClass.this);
            }
        }
    }

    /**
     * The Up arrow enabled here is handled in onOptionsItemSelected, which finishes the activity.
     */
    private void initToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("报名问卷");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View toolbarShadow = findViewById(R.id.toolbar_shadow);
        toolbarShadow.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_apply_class);

        questionnaireUrl = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL");
        batchNickname = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_BATCH_NICKNAME");
        smallCardTag = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG");
        lastValidDay = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_LAST_VALID_DAY");
        joinWxLastValidTime = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_JOIN_WX_LAST_VALID_TIME");
        fromRegisterPage = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_FROM_REGISTER_PAGE", false);
        reachStaticsEnable = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_APP_REACH_STATICS_ENABLE", false);
        classQuestId = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_CLASS_QUEST_ID", 0);

        // The batch nickname and URL are both required: the nickname is used in the submit step
        // and the URL loads the questions. This early exit is also why batchNickname is non-null
        // in onClick.
        if (TextUtils.isEmpty(batchNickname) || TextUtils.isEmpty(questionnaireUrl)) {
            AppUtils.showLongToast("报名链接获取出错，请联系客服");
            finish();
            return;
        }

        initData();
        initViews();
        loadQuestionnaire();
    }

    private void loadQuestionnaire() {
        // The callbacks run in order onStart, then onError or onSuccess, then onFinish, which
        // closes the shared progress dialog.
        questionnaire.load(questionnaireUrl, new Questionnaire2.ApplyCallback() {
            @Override
            public void onStart(String message) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(ActivityApplyClass.this);
                    progressDialog.setCancelable(false);
                }
                progressDialog.setMessage(message);
                progressDialog.show();
            }

            @Override
            public void onError(int error_code, String error_message) {
                DialogUtils.showMessage("问卷加载失败",
                        String.format("错误码: %d\n%s", error_code, error_message),
                        true, ActivityApplyClass.this);
            }

            @Override
            public void onFinish() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // Shows the submit button and refills the shared list in place, not by assigning a new
            // one, because the adapter holds the original list.
            @Override
            public void onSuccess() {
                submitGroup.setVisibility(View.VISIBLE);
                questions.clear();
                questions.addAll(questionnaire.getQuestions());
                questionAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Counts as success when the current book directory already matches lessonName, or when
     * opening that notebook works; the || means openNotebookByName is only called when the names
     * differ.
     */
    private void joinClass(String lessonName, boolean fromServer) {
        if (AppUtils.getBookDirName().equals(lessonName) || AppUtils.openNotebookByName(lessonName)) {
            // Only a quest just taken from the server changes the class list and wordbook, so only
            // then are the refresh events posted.
            if (fromServer) {
                EventBus.getDefault().post(new AppEvents.ClassListRefreshEvent());
                EventBus.getDefault().post(new AppEvents.WordbookChangedEvent());
            }
            AppUtils.showLongToast("任务已领取");
            EventBus.getDefault().post(new AppEvents.ClassJoinedEvent());
            EventBus.getDefault().post(new AppEvents.FinishEvent());
            finish();
        } else {
            // On failure the activity stays open and only a toast asks the user to switch
            // manually.
            AppUtils.showLongToast(String.format("词库切换失败，请手动切换到%s词库", lessonName));
        }
    }

    /**
     * Uses the title, or the content when the title is empty. The generic fallback is returned
     * when no visible question is unanswered.
     */
    private String getFirstUnfinishedTitle() {
        for (Questionnaire2.Question question : questions) {
            if (question != null && !question.isAnswered()) {
                return (!TextUtils.isEmpty(question.title) ? question.title : question.content);
            }
        }
        return "请按要求完成所有题目";
    }

    /**
     * Returns -1 when every non-null question in the list is answered.
     */
    private int findFirstUnfinishedIndex() {
        for (int i = 0; i < questions.size(); i++) {
            if (questions.get(i) != null && !questions.get(i).isAnswered()) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onTitleClick() {
        hideKeyboard();
    }

    /**
     * 隐藏虚拟键盘
     */
    public void hideKeyboard() {
        // Hide the software keyboard
        View view = this.getCurrentFocus();

        // The focused view's window token is needed to close the keyboard; with no focus there is
        // nothing to hide.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onChoiceChanged(int question_index, Questionnaire2.Question question, int option_index, boolean checked, boolean group_item) {
        hideKeyboard();
        if (question != null) {
            if (checked) {
                // The option state is updated before the trigger check, so the question already
                // reflects the new choice when its sub-questions are shown or hidden.
                question.checkOption(option_index);
            } else {
                question.uncheckOption(option_index);
            }
            // Choosing the trigger option shows the sub-questions, clearing it hides them
            if (question.triggerOptionIndex == option_index) {
                if (checked) {
                    // Sub-questions go in right after their parent, so the adapter positions stay
                    // in step with the list.
                    questions.addAll(question_index + 1, question.getSubQuestions());
                    questionAdapter.notifyItemRangeInserted(question_index + 1, question.getSubQuestions().size());
                    // Example: a parent at index 3 with two sub-questions puts them at 4 and 5,
                    // notifies the range (4, 2), and scrolls so row 2 sits at the top.
                    layoutManager.scrollToPositionWithOffset(question_index - 1, 0);
                } else {
                    // Each sub-question, and any of its own shown sub-questions, is removed at
                    // the position where it actually sits, and the adapter is told per row.
                    removeSubQuestions(question);
                }
            }
        }
    }

    /**
     * Depth first: each sub-question's own shown sub-questions are removed before it, so indexOf
     * always finds the current position. Example: parent at 3, A at 4, A's child A1 at 5, B at 6:
     * A1 leaves from 5, A from 4, and then B from its new place at 4. Sub-questions that are not
     * shown give -1 and are skipped.
     */
    private void removeSubQuestions(Questionnaire2.Question question) {
        List<Questionnaire2.Question> subQuestions = question.getSubQuestions();
        if (subQuestions == null) {
            return;
        }
        for (Questionnaire2.Question sub : subQuestions) {
            removeSubQuestions(sub);
            int index = questions.indexOf(sub);
            if (index >= 0) {
                questions.remove(index);
                questionAdapter.notifyItemRemoved(index);
            }
        }
    }

    /**
     * Only the model is updated; the row needs no refresh because its input field already shows
     * the typed text.
     */
    @Override
    public void onInputChanged(int question_index, Questionnaire2.Question question, String input_text) {
        if (question != null) {
            question.setInputText(input_text);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.questionnaireSubmitGroup:
            {
                // Completeness is judged by Questionnaire2, not by the visible list; when it
                // fails, the dialog points to the first unanswered row.
                boolean completed = questionnaire.isCompleted();
                if (completed) {
                    hideKeyboard();
                    if (reachStaticsEnable) {
                        AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_push_trigger_button", "submit_apply_info-" + smallCardTag);
                    }
                    // The dummy nickname does not submit the questionnaire; it takes the class
                    // quest identified by classQuestId instead.
                    if (batchNickname.equals(AppConstants.dummyKeyString)) {
                        loadClass(classQuestId);
                    } else {
                        SubmitApplyTask submitApplyTask = new SubmitApplyTask("正在提交报名...");
                        submitApplyTask.execute();
                    }
                } else {
                    showUnfinishedDialog();
                }
            }
            break;
            default:
                break;
        }
    }
}
