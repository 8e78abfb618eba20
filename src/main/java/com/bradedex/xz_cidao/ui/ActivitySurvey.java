/*
 * Runs a short onboarding survey that steps the user through questions from SurveyFlow. Each path
 * ends in a course, the book chooser, a class intro page or an info-collection screen. onCreate
 * starts a background fetch of a pushed notice list, binds the four choice views and loads the
 * survey; if loading fails, it goes straight to the book chooser. A tapped choice is highlighted
 * and recorded in choiceRoute, and after 500 ms the survey either moves to the next question id or
 * acts on the choice's target page. questionHistory holds the visited question indices for going
 * back, choiceRoute feeds the analytics events, and the notice fields filled by handleNoticeInfo
 * decide whether question index 1 is shown as the intro step.
 */
package com.bradedex.xz_cidao.ui;

import android.animation.LayoutTransition;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.SurveyFlow;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.CustomCardHelper;
import com.bradedex.xz_cidao.tool.QuestData;

import analytics.AnalyticsReporterHolder;
import analytics.SyncManagerHolder;

import de.greenrobot.event.EventBus;

import events.AppEvents;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySurvey extends AppCompatActivity implements View.OnClickListener {
    /**
     * Choice views in A to D order. A view's position here is also its tag and the selection index
     * in surveyModel, so at most four selections can be shown.
     */
    protected ArrayList<TextView> choiceViews;
    protected TextView beforeQuestionView, skipQuestionView, questionView,
            choiceAView, choiceBView, choiceCView, choiceDView;
    private SurveyFlow surveyModel;
    /**
     * questionHistory is a stack of visited question indices whose last entry is the one on
     * screen. choiceRoute lists the chosen choice indices in order and loses its last entry when
     * the user goes back or a page returns result code 6.
     */
    private ArrayList<Integer> questionHistory, choiceRoute;
    /**
     * Holds the current question index set by goToQuestion, not a choice index. It stays -1 until
     * the first question is shown.
     */
    private int selectedIndex = -1;
    private ViewGroup questionContainer;
    /**
     * Set once the info screen returns "succ". From then on, choices whose target page is 4 are
     * kept INVISIBLE.
     */
    private boolean infoCollected = false;
    /**
     * Shown in place of the model's question text while isOnNoticeStep is true.
     */
    private static final String SURVEY_INTRO_TEXT = "我们为您安排了\n" + "日语入门私房课\n" + "能扎实的学习五十音";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);
        // Created before anything can push a choice. questionHistory is only created once the
        // survey loads.
        choiceRoute = new ArrayList<Integer>();
        // Asynchronous: onPostExecute runs on the main thread after onCreate returns, so the first
        // rendered question never sees notice data. Later redraws do.
        fetchNoticeList();
        // Must run before initSurvey, because goToQuestion renders into these views. It also
        // registers the activity-result launcher, which has to happen before the activity starts.
        bindViews();
        initSurvey();
        AnalyticsReporterHolder.getInstance().logVersionEvent("v1_base", "");
        // Lets onEvent receive CloseActivityEvent. It is paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        choiceViews.clear();
        // questionHistory stays null when initSurvey bailed out because the survey failed to load.
        if (questionHistory != null) {
            questionHistory.clear();
        }
        choiceViews = null;
        questionHistory = null;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * When SurveyFlow cannot load, the user is sent to the book chooser and this activity finishes
     * without creating questionHistory. Otherwise the survey starts at the model's start id.
     */
    private void initSurvey() {
        surveyModel = new SurveyFlow();
        if (!surveyModel.loadSurvey(6000)) {
            openChooseBook();
            return;
        }
        questionHistory = new ArrayList<Integer>();
        goToQuestion(surveyModel.getStartId());
    }

    /**
     * The message prefixes each choice index with "-", so a route [0, 1] gives "-0-1" and an empty
     * route gives "". With at least two choices, the first two indices select one named event. The
     * pairs (0,0) and (1,0) use the _apply variant when the current question is the notice step,
     * and pairs not listed send no named event.
     */
    private void reportChoiceRoute() {
        String message = "";
        for (int i = 0; i < choiceRoute.size(); i++) {
            message += "-";
            message += String.valueOf(choiceRoute.get(i));
        }
        AnalyticsReporterHolder.getInstance().logVersionEvent("v1_choice_route", message);
        if (choiceRoute.size() < 2) {
            return;
        }
        if (choiceRoute.get(0) == 0 && choiceRoute.get(1) == 0) {
            if (isOnNoticeStep()) {
                AnalyticsReporterHolder.getInstance().trackNamedEvent("ztk_fifty_fresh_user_apply");
            } else {
                AnalyticsReporterHolder.getInstance().trackNamedEvent("ztk_fifty_fresh_user");
            }
        } else if (choiceRoute.get(0) == 1 && choiceRoute.get(1) == 0) {
            if (isOnNoticeStep()) {
                AnalyticsReporterHolder.getInstance().trackNamedEvent("ztk_fifty_rough_user_apply");
            } else {
                AnalyticsReporterHolder.getInstance().trackNamedEvent("ztk_fifty_rough_user");
            }
        } else if (choiceRoute.get(0) == 2 && choiceRoute.get(1) == 0) {
            AnalyticsReporterHolder.getInstance().trackNamedEvent("ztk_primary_dj1_user");
        } else if (choiceRoute.get(0) == 2 && choiceRoute.get(1) == 1) {
            AnalyticsReporterHolder.getInstance().trackNamedEvent("ztk_primary_brcj1_user");
        } else if (choiceRoute.get(0) == 2 && choiceRoute.get(1) == 2) {
            AnalyticsReporterHolder.getInstance().trackNamedEvent("ztk_primary_xb1_user");
        } else if (choiceRoute.get(0) == 3 && choiceRoute.get(1) == 0) {
            AnalyticsReporterHolder.getInstance().trackNamedEvent("ztk_primary_brzj1_user");
        } else if (choiceRoute.get(0) == 3 && choiceRoute.get(1) == 1) {
            AnalyticsReporterHolder.getInstance().trackNamedEvent("ztk_primary_brzj2_user");
        }

    }

    /**
     * True only when the current question index is 1 and an accepted notice supplied a non-empty
     * msg_detail.
     */
    private boolean isOnNoticeStep() {
        int currentIndex = selectedIndex;
        return (currentIndex == 1 && hasIntroMessage());
    }

    /**
     * The parameter shadows the field; this.selectedIndex is the field. An index outside
     * 0..questionCount-1 ends the survey in the book chooser. Otherwise the model is pointed at
     * the index, the question is drawn and the index is pushed onto the history.
     */
    private void goToQuestion(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        if (this.selectedIndex >= surveyModel.getQuestionCount() ||
                this.selectedIndex < 0) {
            openChooseBook();
            return;
        }
        surveyModel.setCurrentIndex(this.selectedIndex);
        showCurrentQuestion();
        questionHistory.add(this.selectedIndex);
        // The back control is hidden while the history holds only the question on screen, so there
        // is nothing to return to.
        if (questionHistory.size() <= 1) {
            beforeQuestionView.setVisibility(View.GONE);
        } else {
            beforeQuestionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignores an index outside the model's selections. Every other visible choice is reset to the
     * default text color and faded out. Choices already INVISIBLE (hidden page-4 choices) are
     * skipped so they are not faded again. The chosen one gets the main color and the selected
     * background.
     */
    private void highlightChoice(int selectedIndex) {
        if (selectedIndex < 0 || selectedIndex >= surveyModel.getSelections().size()) {
            return;
        }
        for (int i = 0; i < surveyModel.getSelections().size(); i++) {
            if (i != selectedIndex) {
                if (choiceViews.get(i).getVisibility() == View.INVISIBLE) {
                    continue;
                }
                choiceViews.get(i).setTextColor(getResources().getColor(R.color.survey_choice_text_default_color));
                fadeOutView(choiceViews.get(i));
            }
        }
        choiceViews.get(selectedIndex).setTextColor(getResources().getColor(R.color.zz_main_color));
        choiceViews.get(selectedIndex).setBackgroundColor(getResources().getColor(R.color.survey_choice_selected_bg));

    }

    @Override
    public void onClick(View weiget) {
        // Dispatches on view id. The four choice ids share one path that reads the choice index
        // from the view's tag.
        switch (weiget.getId()) {
            case R.id.beforeQuestionTextView:
                goToPreviousQuestion();
                break;
            case R.id.skipQuestionTextView:
                showSkipDialog();
                break;
            case R.id.choiceATextView:
            case R.id.choiceBTextView:
            case R.id.choiceCTextView:
            case R.id.choiceDTextView:
                onChoiceClick(weiget);
                break;
            default:
                break;
        }

    }

    /**
     * Reached only for choices whose action type is 2. On the notice step, every choice opens the
     * class intro and the chosen index is not used. The choices are reset to a selectable state at
     * once so they work on return, and page-4 choices stay hidden once info is collected.
     * Otherwise the choice's target page picks the next screen, with unknown pages going to the
     * book chooser.
     */
    private void onChoiceSelected(int selectedIndex) {
        if (isOnNoticeStep()) {
            openIntroPage();
            setChoicesEnabled(true);
            resetChoiceStyles();
            for (int i = 0; i < surveyModel.getSelections().size(); i++) {
                AppUtils.setBackgroundRes(ActivitySurvey.this, choiceViews.get(i), R.drawable.survey_choice_item_selector);
                if (!infoCollected || surveyModel.getTargetPage(i) != 4) {
                    choiceViews.get(i).setVisibility(View.VISIBLE);
                }
            }
        } else {
            int choiceTargetPage = surveyModel.getTargetPage(selectedIndex);
            switch (choiceTargetPage) {
                case 1:
                    startPreparing(selectedIndex);
                    break;
                case 2:
                    AnalyticsReporterHolder.getInstance().logVersionEvent("v1_fifty_quest", "");
                    addTaskThenOpen(selectedIndex);
                    break;
                case 3:
                    AnalyticsReporterHolder.getInstance().logVersionEvent("v1_self_pick", "");
                    openChooseBook();
                    break;
                case 4:
                    // target page 4 collects contact info
                    openCollectInfo();
                    break;
                default:
                    openChooseBook();
                    break;
            }
        }
        // Runs after every branch. finish() inside openChooseBook or openCourse does not stop this
        // method, so the route is still reported.
        reportChoiceRoute();
    }

    private void openIntroPage() {
        // The notice card is stored at most once per tag, since saveNoticeCard checks and sets the
        // pushed flag.
        if (hasIntroMessage() && noticeJson != null) {
            saveNoticeCard(noticeJson);
        }
        AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_push_register_intro", cardTag);
        Intent intent = new Intent(this, ActivityClassIntro.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_MSG_DETAIL", msgDetail);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", cardTag);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE",
                CustomCardHelper.cardTypeToItemType(cardType));
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_LAST_VALID_DAY", lastValidDay);
        intent.putExtra("com.bradedex.xz_cidao.VAL_FROM_REGISTER_PAGE", true);
        // Request code 6. onActivityResult drops the last choice when the returned result code is
        // 6.
        startActivityForResult(intent, 6);
    }

    /**
     * Shows the progress dialog for about 675 ms and then opens the course for this choice.
     */
    private void startPreparing(int selectedIndex) {
        new DelayedPrepareTask().execute(selectedIndex);
    }

    private void showSkipDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("跳过我们的帮助吗？");
        // Confirming leaves the survey for the book chooser. Cancelling only closes the dialog and
        // keeps the current question.
        builder.negativeText("取消").positiveText("跳过").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                AnalyticsReporterHolder.getInstance().logVersionEvent("v1_skip", "");
                openChooseBook();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        MaterialDialog m = builder.build();
        m.show();
    }

    private void popChoice() {
        // A no-op on an empty route.
        if (choiceRoute.size() > 0) {
            choiceRoute.remove(choiceRoute.size() - 1);
        }
    }

    private void showErrorDialog(String message) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content(message);
        // Confirming flags a data repair and restarts the app. Cancelling just dismisses.
        builder.negativeText("退出").positiveText("尝试修复").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                AppUtils.showLongToast("重启软件，尝试修复中");
                AppPreferences.setNeedDataRepair(true);
                exitSurvey();
            }

            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }
        });
        // The dialog cannot be cancelled, so one of the two buttons dismisses it. Either way the
        // dismiss listener below then finishes the activity.
        builder.cancelable(false);
        MaterialDialog m = builder.build();
        m.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        m.show();
    }

    private void pushChoice(int selectedIndex) {
        choiceRoute.add(selectedIndex);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Tests the result code, not the request code. The class intro is the only page started
        // with startActivityForResult here; the collect-info page reports through its own launcher
        // callback.
        if (resultCode == 6) {
            popChoice();
        }
    }

    /**
     * The activity finishes before AppUtils restarts the app.
     */
    private void exitSurvey() {
        finish();
        AppUtils.restartApp();
    }

    private void saveNoticeCard(JSONObject json) {
        // Null or empty notice JSON stores nothing.
        if (json == null || json.length() == 0) {
            return;
        }
        String cardTypeStr = json.optString("card_type");
        String cardTag = json.optString("card_tag");
        if (!TextUtils.isEmpty(cardTag) &&
                !AppPreferences.isSmallCardPushed(cardTag)) {
            // The tag is marked pushed before the card is built, so a later call with the same tag
            // adds nothing.
            AppPreferences.setSmallCardPushed(true, cardTag);
            QuestData card = CustomCardHelper.buildCardForType(
                    CustomCardHelper.cardTypeToItemType(cardTypeStr));
            card.name = json.optString("main_title");
            card.description = json.optString("sub_title");
            // The card's imageUrl field receives the tag value, not an image address.
            card.imageUrl = cardTag;
            card.extra = json.optJSONObject("extraData");
            // The new card is appended to the stored list, which is then saved back whole.
            ArrayList<QuestData> cards = CustomCardHelper.loadCustomCards();
            cards.add(card);
            CustomCardHelper.saveCards(cards);
        }
    }

    @Override
    public void onBackPressed() {
        // On the first question, back asks whether to skip the survey; deeper in, it steps back
        // one question.
        if (questionHistory.size() <= 1) {
            showSkipDialog();
        } else {
            goToPreviousQuestion();
        }
    }

    public void onEvent(AppEvents.CloseActivityEvent event) {
        // The event opens a fixed course by name without consulting the survey model.
        openCourse("日语五十音");
    }

    /**
     * Keeps the progress dialog up for a fixed delay before opening the chosen course. The
     * background step only sleeps and always returns true, even when interrupted. The constructor
     * replaces the base message; it can reach the base class's private dialog field because both
     * classes are nested in ActivitySurvey.
     */
    public class DelayedPrepareTask extends ProgressDialogTask {
        int choiceIndex = 0;

        public DelayedPrepareTask() {
            super();
            super.progressDialog.setMessage("正在为您准备");
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            choiceIndex = params[0];
            try {
                Thread.sleep(675L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // The base class dismisses the dialog before the course opens.
            openSelectedCourse(choiceIndex);
        }
    }

    /**
     * Base task that shows a non-cancelable progress dialog in onPreExecute and dismisses it in
     * onPostExecute. Subclasses do their work in doInBackground and must call super.onPostExecute
     * to close the dialog.
     */
    public class ProgressDialogTask extends AsyncTask<Integer, String, Boolean> {
        private ProgressDialog progressDialog = null;

        public ProgressDialogTask() {
            progressDialog = new ProgressDialog(ActivitySurvey.this);
            progressDialog.setMessage("为您安排学习任务中");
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
     * A fixed set of quest ids. After AddTaskAndOpenTask adds one of these, the chosen course is
     * opened; any other id keeps the user in the survey.
     */
    private boolean isJlptTask(int idInt) {
        switch (idInt) {
            case 5000:
            case 5010:
            case 5020:
            case 5030:
            case 5050:
            case 40003:
            case 5210:
            case 5220:
            case 5230:
            case 5240:
            case 5250:
            case 5260:
            case 5270:
            case 5290:
            case 5310:
            case 5314:
            case 5320:
            case 5330:
            case 5340:
            case 5350:
            case 5360:
            case 5370:
            case 5380:
            case 5390:
            case 5400:
            case 5410:
            case 5420:
            case 5430:
            case 5440:
            case 5450:
            case 5460:
                return true;
        }
        return false;
    }

    /**
     * Expects its parameters as (quest id, choice index). takeQuest runs off the main thread, and
     * the follow-up depends only on the quest id.
     */
    public class AddTaskAndOpenTask extends ProgressDialogTask {
        private int choiceId, courseIndex;

        @Override
        protected Boolean doInBackground(Integer... params) {
            choiceId = params[0];
            courseIndex = params[1];
            return SyncManagerHolder.getInstance().takeQuest(choiceId);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (isJlptTask(choiceId)) {
                openSelectedCourse(courseIndex);
            } else {
                // For other ids, the last recorded choice is dropped and the current question is
                // redrawn with its choices re-enabled, so the user can choose again.
                popChoice();
                showCurrentQuestion();
            }
        }
    }

    /**
     * Maps a choice index to the book name stored for it in the model.
     */
    private void openSelectedCourse(int selectedIndex) {
        String selectedName = surveyModel.getBookName(selectedIndex);
        openCourse(selectedName);
    }

    private void openCourse(String courseName) {
        // Runs before the empty check. An empty name therefore shows the error dialog, whose
        // dismissal finishes the activity, and no course opens.
        saveWordBook(courseName);
        if (TextUtils.isEmpty(courseName)) {
            return;
        }
        // Every course name except this fixed one is logged as a survey pick.
        if (!courseName.equals("日语五十音")) {
            AnalyticsReporterHolder.getInstance().logVersionEvent("v1_help_pick_", courseName);
        }
        SyncManagerHolder.getInstance().buildQuestList(courseName);
        Intent intent = new Intent(ActivitySurvey.this, ActivityMainU1.class);
        // CLEAR_TOP together with finish() leaves the main screen without this survey on the back
        // stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        finish();
    }

    private void bindViews() {
        beforeQuestionView = (TextView) findViewById(R.id.beforeQuestionTextView);
        skipQuestionView = (TextView) findViewById(R.id.skipQuestionTextView);
        questionView = (TextView) findViewById(R.id.questionTextView);
        choiceAView = (TextView) findViewById(R.id.choiceATextView);
        choiceBView = (TextView) findViewById(R.id.choiceBTextView);
        choiceCView = (TextView) findViewById(R.id.choiceCTextView);
        choiceDView = (TextView) findViewById(R.id.choiceDTextView);
        choiceViews = new ArrayList<TextView>();
        choiceViews.add(choiceAView);
        choiceViews.add(choiceBView);
        choiceViews.add(choiceCView);
        choiceViews.add(choiceDView);
        questionContainer = (ViewGroup) findViewById(R.id.questionContainer);

        // With a layout transition present, appearing views start without delay and every
        // transition lasts 300 ms.
        if (questionContainer.getLayoutTransition() != null) {
            questionContainer.getLayoutTransition().setStartDelay(LayoutTransition.APPEARING, 0);
            questionContainer.getLayoutTransition().setDuration(300);
        }

        for (int i = 0; i < choiceViews.size(); i++) {
            // The tag 0..3 is the choice index that onChoiceClick reads back.
            choiceViews.get(i).setTag(Integer.valueOf(i));
            choiceViews.get(i).setOnClickListener(this);
        }
        beforeQuestionView.setOnClickListener(this);
        skipQuestionView.setOnClickListener(this);
        // On RESULT_OK with "succ", info is marked collected and the page-4 choices are hidden. In
        // every case the current question is redrawn, which re-enables the choices that
        // onChoiceClick disabled before opening the page.
        collectInfoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        if (result.getResultCode() == RESULT_OK) {
                            String status = result.getData().getStringExtra("result");
                            if (status.equals("succ")) {
                                infoCollected = true;
                                AnalyticsReporterHolder.getInstance().logVersionEvent("v1_collect_info", "");
                                for (int i = 0; i < surveyModel.getSelections().size(); i++) {
                                    if (surveyModel.getTargetPage(i) == 4) {
                                        choiceViews.get(i).setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        }
                        showCurrentQuestion();
                    }
                });

    }


    private void showCurrentQuestion() {
        // Does nothing for an index outside the model's range.
        if (selectedIndex >= surveyModel.getQuestionCount() ||
                selectedIndex < 0) {
            return;
        }
        resetChoiceStyles();
        // All four views go GONE first, and the loop reveals only as many choices as the question
        // has, so unused choice views stay GONE.
        hideQuestionViews();
        questionView.setVisibility(View.VISIBLE);
        // On the notice step, the fixed intro text replaces the model's question text.
        if (isOnNoticeStep()) {
            questionView.setText(SURVEY_INTRO_TEXT);
        } else {
            questionView.setText(String.valueOf(surveyModel.getQuestionText()));
        }
        slideInView(questionView, 0);
        for (int i = 0; i < surveyModel.getSelections().size(); i++) {
            AppUtils.setBackgroundRes(ActivitySurvey.this, choiceViews.get(i), R.drawable.survey_choice_item_selector);
            // Hidden page-4 choices are made INVISIBLE rather than GONE, so they keep their slot
            // in the layout.
            if (infoCollected) {
                if (surveyModel.getTargetPage(i) == 4) {
                    choiceViews.get(i).setVisibility(View.INVISIBLE);
                } else {
                    choiceViews.get(i).setVisibility(View.VISIBLE);
                    choiceViews.get(i).setText(surveyModel.getSelectionText(i));
                    // Choices slide in staggered by 60 ms per index: 0, 60, 120 and 180 ms for
                    // choices A to D.
                    slideInView(choiceViews.get(i), 60 * i);
                }
            } else {
                choiceViews.get(i).setVisibility(View.VISIBLE);
                choiceViews.get(i).setText(surveyModel.getSelectionText(i));
                slideInView(choiceViews.get(i), 60 * i);
            }
        }
        // Re-enables the choices that a click or going back disabled.
        setChoicesEnabled(true);
    }

    private void fadeOutView(View view) {
        // The view is hidden at once. The 300 ms alpha animation still plays because it is
        // attached to the view, and nothing reappears when it ends since fill-after is off and the
        // view is already INVISIBLE.
        view.setVisibility(View.INVISIBLE);
        Animation fadeout = new AlphaAnimation(1.0f, 0.0f);
        fadeout.setDuration(300);
        fadeout.setFillAfter(false);
        view.startAnimation(fadeout);
    }

    private void slideInView(View view, int delayTime) {
        Animation slideInAni = AnimationUtils.loadAnimation(this, R.anim.item_little_move_down);
        // The delay lets callers stagger several views with the same animation.
        slideInAni.setStartOffset(delayTime);
        view.startAnimation(slideInAni);

    }

    private void goToPreviousQuestion() {
        // With one entry or none, there is no earlier question.
        if (questionHistory.size() <= 1) {
            return;
        }
        // Disabled until showCurrentQuestion, reached through goToQuestion, enables them again.
        setChoicesEnabled(false);
        questionHistory.remove(questionHistory.size() - 1);
        int selectedIndex = questionHistory.get(questionHistory.size() - 1);
        // The earlier entry is removed too because goToQuestion pushes it back. For example,
        // history [0, 2, 5] loses 5, reads 2 and becomes [0], then goToQuestion(2) makes it [0,
        // 2].
        questionHistory.remove(questionHistory.size() - 1);
        goToQuestion(selectedIndex);
        // The choice that led to the abandoned question is removed from the route.
        popChoice();
    }

    private void openChooseBook() {
        Intent intent = new Intent(this, ActivityChooseBook.class);
        // Passes the fixed stat value 2 to the book chooser. The survey then finishes.
        intent.putExtra("com.bradedex.xz_cidao.VAL_CHOOSE_BOOK_STAT", 2);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
        finish();
    }

    /**
     * Registered in bindViews. Its callback handles the collect-info page's result.
     */
    ActivityResultLauncher<Intent> collectInfoLauncher = null;

    private void openCollectInfo() {
        Intent intent = new Intent(this, ActivityCollectInfos.class);
        collectInfoLauncher.launch(intent);
        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
    }

    private void onChoiceClick(View choiceWidget) {
        // Choices stay disabled through the 500 ms delay, which blocks a second tap. The action
        // type and the choice are captured at tap time, and the runnable uses them later.
        setChoicesEnabled(false);
        int choiceIndex = (int) choiceWidget.getTag();
        highlightChoice(choiceIndex);
        int goToType = surveyModel.getActionType(choiceIndex);
        pushChoice(choiceIndex);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // action type 1 moves on to the next question, 2 finishes the survey with this choice
                switch (goToType) {
                    case 1:
                        // Only the next-question path checks the index range before asking the
                        // model for the next question id.
                        if (choiceIndex >= surveyModel.getSelections().size() ||
                                choiceIndex < 0) {
                            return;
                        }
                        goToQuestion(surveyModel.getNextQuestionId(choiceIndex));
                        break;
                    case 2:
                        onChoiceSelected(choiceIndex);
                        break;
                    default:
                        break;
                }
            }
        }, 500);

    }

    private void fetchNoticeList() {
        // Offline, or when the sync manager has no push URL, no notice is loaded and the intro
        // step never applies.
        if (!DialogUtils.isNetworkAvailable(this)) {
            return;
        }
        String noticeUrl = SyncManagerHolder.getInstance().getPushUrl();
        if (TextUtils.isEmpty(noticeUrl)) {
            return;
        }
        new NoticeLoadTask(noticeUrl).execute();
    }

    private void saveWordBook(String fileName) {
        // An empty name stores nothing and shows the error dialog, which finishes the activity
        // when dismissed.
        if (TextUtils.isEmpty(fileName)) {
            showErrorDialog("词库读取错误，请重装软件或联系客服");
            return;
        }
        AppPreferences.setLastNotebookName(fileName);
    }


    /**
     * Enables or disables all four choice views, including ones that are hidden.
     */
    private void setChoicesEnabled(boolean enabled) {
        for (TextView choice : choiceViews) {
            choice.setEnabled(enabled);
        }
    }

    /**
     * Resets text color and background for all four views. showCurrentQuestion then restores the
     * selector backgrounds of the choices in use.
     */
    private void resetChoiceStyles() {
        for (int i = 0; i < choiceViews.size(); i++) {
            choiceViews.get(i).setTextColor(
                    getResources().getColor(R.color.survey_choice_text_default_color));
            choiceViews.get(i).setBackgroundColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Loads the notice list into a cache file named from its URL. An existing cache file is reused
     * without downloading. On success, each entry in "infolist" goes to handleNoticeInfo on the
     * main thread. A JSON error deletes the cache file so the next run downloads it again, though
     * entries handled before the error keep their effect.
     */
    public class NoticeLoadTask extends AsyncTask<String, String, Boolean> {
        private String cardUrl, noticePath = "";

        public NoticeLoadTask(String path) {
            cardUrl = path;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            noticePath = AppUtils.getVcacheDir() + DialogUtils.getFileName(cardUrl);
            if (new File(noticePath).exists()) {
                return true;
            }
            return FileDownloader.download(cardUrl, noticePath);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                String jsonText = AppUtils.readTextFile(noticePath);
                try {
                    JSONObject rootJson = new JSONObject(jsonText);
                    JSONArray infolistJson = rootJson.getJSONArray("infolist");
                    for (int i = 0; i < infolistJson.length(); i++) {
                        JSONObject json = infolistJson.getJSONObject(i);
                        handleNoticeInfo(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    AppUtils.deleteFileIfExists(new File(noticePath));
                }
            }
        }
    }

    private void handleNoticeInfo(JSONObject json) {
        // extraData is known to be non-null past this check, because isNoticeValid rejects entries
        // without it.
        if (!isNoticeValid(json)) {
            return;
        }
        String cardTag = json.optString("card_tag");
        String cardType = json.optString("card_type");
        String pushScene = json.optString("push_scene");
        JSONObject extraData = json.optJSONObject("extraData");
        int itemType = CustomCardHelper.cardTypeToItemType(cardType);
        // An entry is used only when its push_scene contains "survey;" and its item type is 15.
        // Each failing case is logged separately.
        boolean isSurveyPush = (pushScene.length() != 0 &&
                pushScene.contains("survey;"));
        boolean isFiftyPush = (pushScene.contains("survey;") &&
                itemType == 15);
        if (!isSurveyPush) {
            AppUtils.logDebug("notice: notice scene not satified ");
        } else if (!isFiftyPush) {
            AppUtils.logDebug("notice: auto class notice fifty not satified ");
        } else {
            // Only the first accepted entry is kept; later entries find noticeJson already set.
            if (noticeJson == null) {
                noticeJson = json;
                this.cardTag = cardTag;
                this.cardType = cardType;
                this.firstValidTime = extraData.optString("first_valid_time");
                this.lastValidDay = extraData.optString("last_valid_day");
                this.msgDetail = extraData.optString("msg_detail");
            }
        }
    }

    /**
     * The checks a pushed infolist entry passes wherever it is pushed (the survey's notice, the
     * main screen's finish replies): valid days, a known card type, a tag not pushed yet, the app
     * version, the platform and the percent.
     */
    static boolean isNoticeValid(JSONObject json) {
        // A missing least_version_code reads as 0 through optInt. The pushed-tag test here means
        // an entry whose card saveNoticeCard already stored is not accepted again.
        String cardTag = json.optString("card_tag");
        String cardType = json.optString("card_type");
        double percentage = json.optDouble("percent");
        int versionCodeLeast = json.optInt("least_version_code");
        String platform = json.optString("platform");
        JSONObject extraData = json.optJSONObject("extraData");
        if (extraData == null) {
            return false;
        }
        // The date checks come first, and each logs its reason before rejecting.
        boolean isAfterStartTime = CustomCardHelper.isBeforeLimitDate(
                extraData.optString("first_valid_time"));
        if (!isAfterStartTime) {
            AppUtils.logDebug("notice: date is not start");
            return false;
        }
        boolean isAfterExpire = CustomCardHelper.isNotExpired(
                extraData.optString("last_valid_day"));
        if (!isAfterExpire) {
            AppUtils.logDebug("notice: date is not valid");
            return false;
        }
        int itemType = CustomCardHelper.cardTypeToItemType(cardType);
        boolean isAndroid = CustomCardHelper.isAndroidTarget(platform);
        int currentVersionCode = AppPreferences.getAppVersionCode();
        boolean isVersionValid = currentVersionCode >= versionCodeLeast;
        // An unknown card type (item type 0), an empty tag or a tag already pushed rejects the
        // entry without a log line.
        if (itemType == 0 || TextUtils.isEmpty(cardTag) ||
                AppPreferences.isSmallCardPushed(cardTag)) {
            return false;
        }
        // Version, platform and the percent draw are tried in that order. Only an entry passing
        // all three returns true, and the first failure is logged.
        if (!isVersionValid) {
            AppUtils.logDebug(String.format("notice: version code skip, " +
                    "current %d, require %d", currentVersionCode, versionCodeLeast));
        } else if (!isAndroid) {
            AppUtils.logDebug("notice: platform is not matched ");
        } else if (!CustomCardHelper.isWithinProbability(percentage)) {
            AppUtils.logDebug("notice: random skip");
        } else {
            return true;
        }
        return false;
    }

    /**
     * Filled once by handleNoticeInfo from the accepted entry. msgDetail stays "" when no notice
     * is accepted, which keeps hasIntroMessage false. cardTag and cardType stay null until then,
     * and openIntroPage passes them to the intro page as they are.
     */
    private JSONObject noticeJson = null;
    private String msgDetail = "",
            firstValidTime = "",
            lastValidDay = "",
            cardTag,
            cardType;

    private void addTaskThenOpen(int selectedIndex) {
        // Looks up the quest id stored for this choice.
        int choiceId = surveyModel.getQuestId(selectedIndex);
        // A quest already present is not added again: the user is told so and the course opens
        // directly. Otherwise it is added in the background before the next step is decided.
        if ((SyncManagerHolder.getInstance().findQuestById(choiceId) != null)) {
            AppUtils.showLongToast("该任务已添加");
            openSelectedCourse(selectedIndex);
        } else {
            new AddTaskAndOpenTask().execute(choiceId, selectedIndex);
        }
    }

    /**
     * A non-empty msg_detail from an accepted notice is what enables the intro step.
     */
    private boolean hasIntroMessage() {
        return !TextUtils.isEmpty(msgDetail);
    }

    /**
     * Sets all views GONE so that showCurrentQuestion reveals each question from a clean state.
     */
    private void hideQuestionViews() {
        questionView.setVisibility(View.GONE);
        for (int i = 0; i < choiceViews.size(); i++) {
            choiceViews.get(i).setVisibility(View.GONE);
        }
    }
}
