/*
 * Shows the screen after a failed practice stage. It reads the lesson, scene, notebook, words-mode
 * and transition extras from the launching intent, builds a finish pager and restyles the buttons
 * by fail style. Button taps then route to a lesson event, leaving, a comment screen or a teacher
 * video. Whether a video exists is decided once in onCreate and kept in videoLearnMode for
 * startVideoLearn. Transition type 1 makes leaving shrink the main layout into the floating button
 * with a circular reveal, and type 2 adds a scale-alpha exit in finish. The share flow checks the
 * network, downloads a JSON topic until one load succeeds, and opens a dialog that caps the
 * message at 120 trimmed characters.
 */
package com.bradedex.xz_cidao.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.viewpager.widget.ViewPager;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.Chapter;
import com.bradedex.xz_cidao.module.UserSyncManager;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.LoadStatusTask;

import analytics.AnalyticsReporterHolder;
import analytics.ConfigHolder;
import analytics.CourseBookHolder;
import analytics.PracticeHolder;
import analytics.SyncManagerHolder;

import de.greenrobot.event.EventBus;

import events.AppEvents;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so one onClick can dispatch, by view id, the four views
 * registered in initViews.
 */
public class ActivityStageFinishFail extends AppCompatActivity implements View.OnClickListener {

    /**
     * Last trimmed text the user tried to share. It is written only when a share button in the
     * dialog is pressed, and it pre-fills the edit box the next time the dialog opens.
     */
    private String shareContent = "";
    protected TextView commentText;
    /**
     * These three hold topic data copied from TopicDownloadTask on the UI thread. Only non-empty
     * downloaded values overwrite them, so talkTopic stays null until a download succeeds.
     */
    private String talkTopic;
    private String weiboTopicLink;
    private String wechatTopicLink;

    /**
     * Set to true only after a successful topic download, after which prepareShareDialog opens the
     * dialog without going to the network.
     */
    private boolean topicLoaded;

    protected ImageView resultImage;

    /**
     * Zero means no lesson: the default stage label is used and finishAndPostEvent posts no event.
     */
    private int lessonId;
    protected Button chooseOtherStageButton;
    protected Button failShareButton;
    /**
     * Cleared in onCreate and set on the first onResume, so the entry sound plays once per
     * activity instance.
     */
    private boolean hasEntered;
    protected Button callLessonButton;
    protected ImageView redBotImage;
    protected ViewGroup teacherGroup;
    protected ViewGroup learnAgainGroup;
    protected Random random;

    /**
     * A value of 2 forces the default stage label, even when a lesson id is present.
     */
    public int wordsMode;
    /**
     * 0 when the scene has a non-empty video group, 1 otherwise. startVideoLearn launches a video
     * only for 0.
     */
    private int videoLearnMode;
    private boolean useDefaultNotebook;
    private int sceneIndex;

    protected ViewGroup mainLayout;
    protected ActionButton basementActionButton;

    /**
     * Picks the drawable set in initViews and the text color in showShareDialog. Style 0 uses the
     * fail2 resources; style 1 uses fail1. For the text color, any non-zero value uses fail1.
     */
    protected int failStyle = 0;

    private ShowcaseView hintShowcase = null;

    /**
     * Comes from the intent and defaults to 0. Value 1 selects the circular exit, value 2 the
     * scale-alpha exit in finish, and other values keep the platform transitions.
     */
    private int transitionType;

    private ViewPager finishPager;
    private FinishPagerAdapter pagerAdapter;

    @Override
    public void finish() {
        // overridePendingTransition must come after super.finish() so that it applies to this
        // activity's closing animation.
        super.finish();
        if (transitionType == 2) {
            overridePendingTransition(R.anim.activity_none, R.anim.activity_scale_alpha_out);
        }
    }

    private void initViews() {
        this.resultImage = (ImageView) findViewById(R.id.img_succ);
        this.callLessonButton = (Button) findViewById(R.id.stageCallLessonButton);
        this.callLessonButton.setOnClickListener(this);

        this.redBotImage = (ImageView) findViewById(R.id.redBotImageView);
        this.teacherGroup = (ViewGroup) findViewById(R.id.teacherGroup);
        this.learnAgainGroup = (ViewGroup) findViewById(R.id.learnAgainGroup);

        this.commentText = (TextView) findViewById(R.id.commentTextView);
        this.commentText.setOnClickListener(this);

        this.failShareButton = (Button) findViewById(R.id.failShareButton);
        this.chooseOtherStageButton = (Button) findViewById(R.id.chooseOtherStageButton);

        this.failShareButton.setOnClickListener(this);
        this.chooseOtherStageButton.setOnClickListener(this);

        // Default label, kept when wordsMode is 2 or lessonId is 0; otherwise the notebook
        // supplies the lesson's name.
        String stageName = "模拟关";
        if (this.wordsMode != 2
                && this.lessonId != 0)
            stageName = PracticeHolder.getNoteBook().ScheduleLessonName(
                    this.lessonId);

        finishPager = (ViewPager) findViewById(R.id.finishPager);
        pagerAdapter = new FinishPagerAdapter(getSupportFragmentManager());
        // The adapter gets the stage name and the notebook flag before it is attached to the
        // pager, so the pages it creates see these values.
        pagerAdapter.setFinishInfo(false, stageName, 0, useDefaultNotebook);
        finishPager.setAdapter(pagerAdapter);
        finishPager.setOffscreenPageLimit(1);

        // Converts dp to px with rounding. At density 3.0 the margin is 2*3+0.5=6.5, stored as 6
        // px, and the padding is 20*3+0.5=60.5, stored as 60 px. Side padding with clipToPadding
        // false lets neighbouring pages show at the edges.
        int pageMargin = (int) (getResources().getDisplayMetrics().density * 2 + 0.5f);
        int viewPadding = (int) (getResources().getDisplayMetrics().density * 20 + 0.5f);
        finishPager.setPadding(viewPadding, 0, viewPadding, 0);
        finishPager.setPageMargin(pageMargin);
        finishPager.setClipToPadding(false);
        finishPager.setCurrentItem(0);
        
        // Only styles 0 and 1 change the three buttons and the result image; any other value
        // leaves the layout's own drawables.
        switch (this.failStyle) {
            case 0:
                this.failShareButton.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.finish_button_fail2_selector));
                this.chooseOtherStageButton.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.finish_button_fail2_selector));
                this.callLessonButton.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.finish_button_fail2_selector));
                this.resultImage
                        .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_challenge_fail2_text));
                break;
            case 1:
                this.failShareButton.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.finish_button_fail1_selector));
                this.chooseOtherStageButton.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.finish_button_fail1_selector));
                this.callLessonButton.setBackground(ContextCompat.getDrawable(this,
                        R.drawable.finish_button_fail1_selector));
                this.resultImage
                        .setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_challenge_fail1_text));
                break;
        }

        // mainLayout and basementActionButton are assigned only here, so playExitAnimation may run
        // only when isCircularTransition() is true, which both of its callers check. The button
        // starts hidden and gets a scale-in animation for the later show().
        if (this.isCircularTransition()) {
            this.mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
            this.basementActionButton = (ActionButton) findViewById(R.id.shared_basementActionButton);
            this.basementActionButton.setVisibility(View.INVISIBLE);
            this.basementActionButton.hide();
            this.basementActionButton.setShowAnimation(AnimationUtils.loadAnimation(this,
                    R.anim.scale_in));
        }
    }

    private void resetEntered() {
        this.hasEntered = false;
    }

    private void initExtras() {
    }

    private void initBinding() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated before the empty check. The check ends the screen before any
        // extras are read, because initViews and the video lookup both read the practice notebook.
        setContentView(R.layout.activity_stage_finish_fail_u2);

        // Get intent parameters
        if (PracticeHolder.isEmpty()) {
            this.finish();
            return;
        }
        // Missing extras fall back to lesson 0, scene 0, default notebook true, words mode 0 and
        // transition 0.
        int lesson = this.getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_LESSON", 0);
        int sceneIndex = this.getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0);
        this.useDefaultNotebook = this.getIntent().getBooleanExtra(
                "com.bradedex.xz_cidao.VAL_USE_DEFAULT_NOTEBOOK", true);
        this.wordsMode = this.getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE",
                0);
        this.transitionType = this.getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE",
                0);
        this.sceneIndex = sceneIndex;
        this.lessonId = lesson;
        // Clears the entry flag before the first onResume so that the entry sound plays.
        this.resetEntered();
        initViews();
        initBinding();
        initExtras();

        AnalyticsReporterHolder.getInstance().trackNamedEvent("z2_fail_share_enter_scene");

        // The teacher video is only offered when the scene has a non-empty video group
        this.videoLearnMode = 1;
        // The book name is normalised before loading. If the book fails to load, the scene has a
        // negative group index, or the group is null or empty, the mode stays 1. For example, a
        // scene whose group holds 3 items sets mode 0.
        String book_name = DialogUtils.normalizeBookName(
                PracticeHolder.getNoteBook().GetBookName());
        if (CourseBookHolder.getInstance().loadBook(book_name)) {
            int good_group_idx = CourseBookHolder.getInstance().getGoodIndexForScene(
                    this.sceneIndex);
            if (good_group_idx >= 0) {
                Chapter good_group = CourseBookHolder.getInstance().getVideoGood(
                        good_group_idx);
                if (good_group != null && good_group.items.size() != 0)
                    this.videoLearnMode = 0;
            }
        }

        // The red dot stays visible until the "redBotImageView" hint is stored, and
        // startVideoLearn stores it on the first tap of the lesson button.
        boolean bot_hide = AppPreferences.hasHint("redBotImageView");
        if (bot_hide) {
            this.redBotImage.setVisibility(View.INVISIBLE);
        } else {
            this.redBotImage.setVisibility(View.VISIBLE);
        }
        // Both groups are hidden here whatever the video mode.
        this.teacherGroup.setVisibility(View.GONE);
        this.learnAgainGroup.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only asks the runtime to collect garbage after teardown; the runtime may ignore the
        // request.
        System.gc();
    }

    @Override
    public void onBackPressed() {
        // In circular mode the animation itself calls finish when it ends; otherwise the default
        // back handling applies.
        if (this.isCircularTransition()) {
            this.playExitAnimation();
        } else
            super.onBackPressed();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates; no result from a started activity is handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsReporterHolder.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Records this activity as the current one. showShareDialog uses that reference as the
        // dialog's context, so it must be set before any dialog is built.
        CiDaoApplication.setCurrentActivity(this);
        AnalyticsReporterHolder.getInstance().onActivityResumed(this);

        // Later resumes, such as returning from the video or comment screen, skip the sound.
        if (!this.hasEntered) {
            this.hasEntered = true;
            ConfigHolder.getInstance().playSound(4);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.failShareButton:
                // Despite its id, this button finishes the screen and posts the lesson event; it
                // does not open the share dialog.
                this.finishAndPostEvent();
                break;
            case R.id.chooseOtherStageButton:
                if (this.isCircularTransition()) {
                    this.playExitAnimation();
                } else {
                    this.finish();
                }
                break;
            case R.id.commentTextView:
                this.openComment();
                break;
            case R.id.stageCallLessonButton:
                this.startVideoLearn();
                break;
            default:
                break;
        }
    }

    /**
     * Records analytics. If the lesson is not yet checked today, it marks the share and runs
     * LoadStatusTask with argument 5. Otherwise it shows a notice, guarded by a preference tag
     * that is set before the toast, so later calls stay silent while the tag remains set.
     */
    public void rewardShare() {
        AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_fail_share_lesson_distribute", this.lessonId);
        UserSyncManager syncManager = SyncManagerHolder.getInstance();
        if (!syncManager.isLessonCheckedToday()) {
            syncManager.markShareToday();
            LoadStatusTask task = new LoadStatusTask();
            task.execute(5);
        } else {
            String one_share_reward_tag = "one_share_reward_tag";
            if (!AppPreferences.hasHint(one_share_reward_tag)) {
                AppPreferences.setHint(true, one_share_reward_tag);
                AppUtils.showLongToast("一天只有一次分享挣金币的机会哦。");
            }
        }
    }

    private void shareToWechat() {
    }

    private void shareToWeibo() {
    }

    /**
     * A missing network stops the flow with a message. A cached topic opens the dialog at once;
     * otherwise the download task opens it from onPostExecute.
     */
    private void prepareShareDialog() {
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            DialogUtils.showMessage("您需要先联网",
                    "", false, this);
            return;
        }

        if (topicLoaded)
            showShareDialog();
        else {
            TopicDownloadTask task = new TopicDownloadTask();
            task.execute();
        }
    }

    private void finishAndPostEvent() {
        // Finishes with animations suppressed, then posts the lesson id on the default EventBus
        // for whichever subscriber handles lesson selection. Lesson 0 posts nothing.
        this.finish();
        this.overridePendingTransition(0, 0);
        if (this.lessonId != 0) {
            EventBus.getDefault().post(new AppEvents.LessonSelectedEvent2(this.lessonId));
        }
    }

    private boolean isCircularTransition() {
        return this.transitionType == 1;
    }

    /**
     * Runs a reverse circular reveal on mainLayout, centred on the floating button, then finishes.
     */
    private void playExitAnimation() {
        int[] mainLocation = new int[2];
        this.mainLayout.getLocationOnScreen(mainLocation);
        // The layout's top on screen, used as the offset that turns screen coordinates into layout
        // coordinates.
        final int mainStatusBarHeight = mainLocation[1];

        int w = this.mainLayout.getWidth();
        int h = this.mainLayout.getHeight();
        // The diagonal reaches every corner from any point inside the layout; a 1080x1920 layout
        // gives about 2203 px. The reveal shrinks from this radius down to 28 dp, so the layout
        // closes into the button.
        float finalRadius = (float) Math.hypot((double) w, (double) h);
        float startRadius = (float) AppUtils.dpToPx(this, 28f);

        int[] buttonLoc = new int[2];
        this.basementActionButton.getLocationOnScreen(buttonLoc);
        // Centre of the button in layout coordinates. For example, a 112x112 button at screen
        // position (900, 1700) with the layout top at 72 gives (956, 1684).
        buttonLoc[0] += this.basementActionButton.getWidth() / 2;
        buttonLoc[1] += this.basementActionButton.getHeight() / 2;
        buttonLoc[1] -= mainStatusBarHeight;

        Animator anim = ViewAnimationUtils.createCircularReveal(this.mainLayout, buttonLoc[0],
                buttonLoc[1], finalRadius, startRadius);

        anim.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Raises the layout's elevation while the animation runs and brings in the button
                // with its scale-in animation.
                mainLayout.setElevation(20);
                basementActionButton.show();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The layout is hidden and its elevation reset before finishing, and no window
                // animation is added because the reveal already played.
                mainLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                mainLayout.setVisibility(View.GONE);
                mainLayout.setElevation(0);
                finish();
                overridePendingTransition(0, 0);
            }

        });

        // Runs for 350 ms, slowing toward the end.
        anim.setInterpolator(new LinearOutSlowInInterpolator());
        anim.setDuration(350);
        anim.start();
    }
    
    private void startVideoLearn() {
        // Marks the hint and hides the red dot on every tap, even when mode 1 means no video
        // opens.
        AppPreferences.setHint(true,
                "redBotImageView");
        this.redBotImage.setVisibility(View.INVISIBLE);
        if (this.videoLearnMode == 0) {
            // The scene's group index is looked up again and checked against the video group
            // count. An out-of-range value shows a toast naming the index and returns without
            // launching anything.
            int good_group_index = CourseBookHolder.getInstance()
                    .getGoodIndexForScene(this.sceneIndex);
            if (good_group_index < 0
                    || good_group_index >= CourseBookHolder.getInstance().getVideoGoodCount()) {
                String err_string = "Invalid good_group_idx: "
                        + good_group_index;
                AppUtils.showLongToast(err_string);
                return;
            }
            String book_name = DialogUtils.normalizeBookName(
                    PracticeHolder.getNoteBook().GetBookName());
            // The course level is computed only for the log line; the intent carries just the
            // group index and item 0.
            int level = AppUtils.getCourseGroup(book_name);

            String video_learn_str = String.format("SFF C VL %d %d",
                    good_group_index, level);
            AppUtils.logInfo(video_learn_str);

            Intent intent = new Intent(this, ActivityVideoLearn.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_GOOD_GROUP_INDEX",
                    good_group_index);
            intent.putExtra("com.bradedex.xz_cidao.VAL_GOOD_ITEM_INDEX", 0);

            startActivity(intent);
        }
    }

    private void openComment() {
        Intent intent = new Intent(this, ActivityComment.class);
        startActivity(intent);
    }

    private void showShareDialog() {
        // Built on the activity stored by CiDaoApplication, which onResume sets to this one.
        final Dialog dlg = new Dialog(CiDaoApplication.getCurrentActivity());

        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_topic_share);

        TextView topicContentTextView;
        topicContentTextView = (TextView) dlg.findViewById(R.id.topicContentTextView);
        final EditText shareEditText = (EditText) dlg.findViewById(R.id.shareEditText);
        TextView shareTitle = (TextView) dlg.findViewById(R.id.shareTitle);
        TextView shareToWeiboButton = (TextView) dlg.findViewById(R.id.shareToWeiboButton);
        TextView shareToWechatButton = (TextView) dlg.findViewById(R.id.shareToWechatButton);
        TextView closeBnt = (TextView) dlg.findViewById(R.id.close_btn);
        final TextView leftLengthTextView = (TextView) dlg.findViewById(R.id.leftLengthTextView);

        int topic_c;
        // Matches the drawable choice in initViews: style 0 uses the fail2 color, and any non-zero
        // style uses the fail1 color.
        if (failStyle != 0) {
            topic_c = R.color.challenge_fail1_color;
        } else {
            topic_c = R.color.challenge_fail2_color;
        }
        topicContentTextView.setTextColor(getResources().getColor(topic_c));
        shareTitle.setTextColor(getResources().getColor(topic_c));
        shareToWeiboButton.setTextColor(getResources().getColor(topic_c));
        shareToWechatButton.setTextColor(getResources().getColor(topic_c));

        topicContentTextView.setText(this.talkTopic);

        shareEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts the trimmed text against 120 and switches to the error color above it.
                // For example, 125 characters show "125/120" in the error color.
                String t_string = shareEditText.getText().toString().trim();
                int t_length = t_string.length();
                leftLengthTextView.setText(String.format("%d/%d", t_length,
                        120));

                if (t_length > 120) {
                    leftLengthTextView.setTextColor(getResources().getColor(
                            R.color.topic_dlg_error_color));
                } else {
                    leftLengthTextView.setTextColor(getResources().getColor(
                            R.color.topic_dlg_hint_color));
                }
            }

        });
        // Pre-fills the box with the text from the previous attempt, then sets the counter and
        // color for that text.
        shareEditText.setText(shareContent);
        String t_string = shareEditText.getText().toString().trim();
        int t_length = t_string.length();
        leftLengthTextView.setText(String.format("%d/%d", t_length, 120));
        if (t_length > 120) {
            leftLengthTextView.setTextColor(getResources()
                    .getColor(R.color.topic_dlg_error_color));
        } else {
            leftLengthTextView.setTextColor(getResources().getColor(R.color.topic_dlg_hint_color));
        }

        closeBnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        shareToWeiboButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is saved before validation, so rejected text still pre-fills
                // the next dialog. Empty text and text over 120 characters each show a toast and
                // keep the dialog open.
                shareContent = shareEditText.getText().toString().trim();
                if (TextUtils.isEmpty(shareContent)) {
                    AppUtils.showLongToast("写下一些你想说的话吧。");
                    return;
                }
                if (shareContent.length() > 120) {
                    AppUtils.showLongToast("太多了，简短些吧。");
                    return;
                }
                dlg.dismiss();
                shareToWeibo();
            }
        });

        shareToWechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same validation as the Weibo button; only the final share call differs.
                shareContent = shareEditText.getText().toString().trim();
                if (TextUtils.isEmpty(shareContent)) {
                    AppUtils.showLongToast("写下一些你想说的话吧。");
                    return;
                }
                if (shareContent.length() > 120) {
                    AppUtils.showLongToast("太多了，简短些吧。");
                    return;
                }
                dlg.dismiss();
                shareToWechat();
            }
        });

        // The dialog cannot be cancelled, so it closes only through the close button or a valid
        // share.
        dlg.setCancelable(false);

        dlg.show();
        AnalyticsReporterHolder.getInstance().trackNamedEvent("z1_share_popup_share_dialog");
    }

    /**
     * A one-time hint pointing at failShareButton. The tag is stored before the showcase is built,
     * so the hint is not shown again while the tag remains set.
     */
    private void showLearnHint() {
        String hint_showed_tag = "hint_fail_learn_hint";
        if (AppPreferences.hasHint(hint_showed_tag)) {
            return;
        }
        AppPreferences.setHint(true, hint_showed_tag);

        String title = "失败了，就要好好学习了~~";
        ShowcaseView.Builder builder = new ShowcaseView.Builder(this);
        this.hintShowcase = builder
                .withNewStyleShowcase()
                .setTarget(new ViewTarget(
                        this.failShareButton))
                .setStyle(R.style.CustomShowcaseTheme2)
                .setContentTitle(title)
                .replaceEndButton(R.layout.showcase_button)
                .build();
        this.hintShowcase.setButtonText("了解");
        this.hintShowcase.show();
    }

    /**
     * Downloads and parses the topic file into its own fields off the UI thread, and copies them
     * to the activity only in onPostExecute.
     */
    public class TopicDownloadTask extends AsyncTask<Integer, String, Boolean> {

        private ProgressDialog progressDialog = null;
        private String talkTopic;
        private String weiboLink;
        private String wechatLink;

        /**
         * The progress dialog is built with the constructor and shown in onPreExecute; it cannot
         * be cancelled while the request runs.
         */
        public TopicDownloadTask() {
            progressDialog =
                    new ProgressDialog(
                            ActivityStageFinishFail.this);
            progressDialog.setMessage("服务器通信中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // The fixed topic address goes through toHostUrl and then adjustUrlForMode before the
            // download.
            String online_topic_file_url = AppPreferences.toHostUrl("http://203.0.113.10/zzsync/public/today_json_topic.txt");

            String host_url_string = AppUtils.adjustUrlForMode(online_topic_file_url);

            // Download file from web server to local device
            String local_file_path = DialogUtils.getTempFilePath();
            boolean result = FileDownloader.download(
                    host_url_string, local_file_path);

            if (!result) {
                AppUtils.logInfo("Fail to download topic file");
                return false; // Download failed.
            }
            // The temporary file is deleted right after it is read, before any parse check, so a
            // parse failure leaves no file behind.
            String topicFileString = AppUtils.readFileToString(local_file_path);

            // Clear local file
            DialogUtils.deleteFile(local_file_path);

            // Parse topic file
            if (TextUtils.isEmpty(topicFileString)) {
                AppUtils.logInfo("read file fail");
                return false;
            }

            JSONObject jsonObject;
            try {
                // getString throws JSONException for a missing key, so all three keys are
                // required; any missing key makes the task return false.
                jsonObject = new JSONObject(topicFileString);
                talkTopic = jsonObject.getString("talk_topic");
                weiboLink = jsonObject.getString("weibo_topic_link");
                wechatLink = jsonObject.getString("wechat_topic_link");
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success only non-empty values replace the activity's copies, and topicLoaded
            // becomes true. On failure it shows a toast, logs the last network error, and
            // topicLoaded stays false, so the next share attempt downloads again.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result) {
                if (!TextUtils.isEmpty(this.talkTopic))
                    ActivityStageFinishFail.this.talkTopic = this.talkTopic;
                if (!TextUtils.isEmpty(this.weiboLink))
                    ActivityStageFinishFail.this.weiboTopicLink = this.weiboLink;
                if (!TextUtils.isEmpty(this.wechatLink))
                    ActivityStageFinishFail.this.wechatTopicLink = this.wechatLink;

                ActivityStageFinishFail.this.topicLoaded = true;

            } else {
                AppUtils.showLongToast("无法获得最新话题");
                String error_code = NetworkUtils.getLastErrorMessage();
                String error_msg = AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(),
                        error_code);
                AppUtils.logInfo(String.format("通信错误，请稍候重试: %s", error_msg));
            }
            // The dialog opens in both cases; after a failure it shows whatever topic was held
            // before, possibly none.
            showShareDialog();
        }

        @Override
        protected void onProgressUpdate(String... value) {
            // Expects the first value to be a decimal integer string and sets it as the dialog's
            // progress.
            progressDialog.setProgress(Integer.parseInt(value[0]));
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog is visible for the whole
            // download.
            if (progressDialog != null) {
                progressDialog.show();
            }
        }
    }
}
