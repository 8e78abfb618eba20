/*
 * Shows the result screen after a stage, styled by the star count passed in the launching intent,
 * and offers four actions through a single click handler: opening a video lesson, opening
 * comments, sharing a topic, or closing. onCreate reads the intent extras into fields before
 * initViews runs, because initViews builds the title, colours and reveal views from them. Sharing
 * goes through TopicLoadTask, which downloads and caches the topic in activity fields and then
 * opens the share dialog. Closing runs a shrinking circular reveal when transitionType is 1 and a
 * plain finish otherwise.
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
import androidx.viewpager.widget.ViewPager;

import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.Chapter;
import com.bradedex.xz_cidao.module.ClassQuestManager;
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
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class ActivityStageFinish extends AppCompatActivity implements View.OnClickListener {

    /**
     * Downloads a small JSON file in the background and parses three strings from it, then copies
     * them into the activity on the UI thread. It always ends by opening the share dialog, whether
     * the fetch worked or not.
     */
    public class TopicLoadTask extends AsyncTask<Integer, String, Boolean> {
        /**
         * Created in the constructor with the activity as context, so the task must be built while
         * the activity is alive. It is not cancelable, so the user waits until onPostExecute
         * dismisses it.
         */
        private ProgressDialog progressDialog = null;

        private String talkTopic;
        private String weiboTopicLink;
        private String wechatTopicLink;

        public TopicLoadTask() {
            progressDialog = new ProgressDialog(ActivityStageFinish.this);
            progressDialog.setMessage("服务器通信中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            // The base URL is passed through toHostUrl and then adjustUrlForMode before download,
            // so the final host and path depend on app preferences and mode.
            String url = AppUtils.adjustUrlForMode(AppPreferences.toHostUrl("http://203.0.113.10/zzsync/public/today_json_topic.txt"));

            // The temp file is deleted right after reading and before parsing, so a JSON error
            // does not leave it behind.
            String tmpFnam = DialogUtils.getTempFilePath();
            if (!FileDownloader.download(url, tmpFnam)) {
                AppUtils.logDebug("Fail to download topic file");
                return false;
            }
            String content = AppUtils.readTextFile(tmpFnam);
            DialogUtils.deleteFile(tmpFnam);
            if (TextUtils.isEmpty(content)) {
                AppUtils.logDebug("read file fail");
                return false;
            }
            // getString throws when a key is missing or not convertible, so all three keys must be
            // present for a true result. Fields set before the throw are ignored because
            // onPostExecute only reads them on success.
            try {
                JSONObject jsonRoot = new JSONObject(content);
                this.talkTopic = jsonRoot.getString("talk_topic");
                this.weiboTopicLink = jsonRoot.getString("weibo_topic_link");
                this.wechatTopicLink = jsonRoot.getString("wechat_topic_link");
                return true;
            } catch (JSONException ex) {
                ex.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Dismissed first so the progress dialog is gone before the share dialog or the toast
            // appears.
            if (null != this.progressDialog && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            // Only non-empty values overwrite the activity fields, so an empty entry in the JSON
            // keeps the earlier value. topicLoaded is set even if all three are empty, which stops
            // shareTopic from fetching again.
            if (success) {
                if (!TextUtils.isEmpty(this.talkTopic)) {
                    topicText = this.talkTopic;
                }
                if (!TextUtils.isEmpty(this.weiboTopicLink)) {
                    ActivityStageFinish.this.weiboTopicLink = this.weiboTopicLink;
                }
                if (!TextUtils.isEmpty(this.wechatTopicLink)) {
                    ActivityStageFinish.this.wechatTopicLink = this.wechatTopicLink;
                }
                topicLoaded = true;
            } else {
                // On failure topicLoaded stays false, so the next tap on the share button retries
                // the download. The log line combines the last network error code and message.
                AppUtils.showLongToast("无法获得最新话题");
                String error = NetworkUtils.getLastErrorMessage();
                String msg = String.format("通信错误，请稍候重试: %s", AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), error));
                AppUtils.logDebug(msg);
            }
            // Runs in both branches, so after a failure the dialog still opens, showing whatever
            // topicText held before (possibly null).
            showShareDialog();
        }

        @Override
        protected void onProgressUpdate(String... values) {
            int progress = Integer.parseInt(values[0]);
            progressDialog.setProgress(progress);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the dialog is visible
            // for the whole download.
            if (null != progressDialog) {
                progressDialog.show();
            }
        }
    }

    protected Random random;

    /**
     * mainLayout and basementActionButton are bound only when transitionType is 1. They stay null
     * otherwise, which is why every call to playExitRevealAnimation is guarded by
     * hasRevealTransition.
     */
    protected ViewGroup mainLayout;
    protected ActionButton basementActionButton;

    protected TextView hintTextView;
    protected Button finishButton;

    protected Button shareButton;

    protected ViewGroup teacherGroup;

    protected Button callLessonButton;

    protected ImageView redBotImageView;

    protected ImageView teacherImageView;

    protected TextView commentTextView;

    protected ImageView successImageView;

    protected ImageView talkImageView;

    private ViewPager finishPager;
    private FinishPagerAdapter pagerAdapter;

    protected int lessonIndex;
    /**
     * Set to 3 by initDefaults and then replaced by the heart count extra. Only 1, 2 and 3 select
     * colours and drawables; any other value, including the extra's default of 0, leaves the
     * layout defaults.
     */
    protected int starCount;
    /**
     * Mode 0 posts a refresh event when the finish button is tapped and shows the one-time
     * wrong-words toast. Mode 2 always uses the fixed title string.
     */
    public int wordsMode;
    private int sceneIndex;

    /**
     * 1 selects the circular reveal exit, 2 selects the custom window animation applied in
     * finish(), and any other value uses the default.
     */
    private int transitionType;

    private boolean useDefaultNotebook;

    /**
     * Keeps the sound in onResume to one play per activity instance, since only onCreate resets it
     * through initDefaults.
     */
    private boolean statsReported;

    /**
     * 0 means the scene has a video chapter with at least one item, so openVideoLearn may launch.
     * onCreate starts it at 1 and switches it to 0 only after every check passes.
     */
    private int videoLearnState;

    /**
     * Together with the three strings below, this caches the fetched topic so later share taps
     * skip the network.
     */
    private boolean topicLoaded;

    private String topicText;
    private String weiboTopicLink;
    private String wechatTopicLink;

    /**
     * Holds the last text the user tried to share. It pre-fills the dialog the next time it opens;
     * text typed before pressing close is not kept.
     */
    private String shareComment = "";


    /**
     * Plays the reveal in reverse: the circle starts at the full diagonal radius and shrinks to
     * 28dp around the action button. When it ends, the layout is hidden and the activity finishes
     * with no window animation.
     */
    private void playExitRevealAnimation() {
        int[] location = new int[2];
        mainLayout.getLocationOnScreen(location);
        // createCircularReveal takes coordinates relative to the view, so the layout's top on
        // screen is subtracted from the button's screen y. The x value is used as read from the
        // screen.
        int offsetY = location[1];

        // The diagonal covers the whole layout from any centre. For example, 1080x1920 gives about
        // 2203px. It is passed as the start radius, so the circle contracts.
        float finalRadius = (float) Math.hypot(mainLayout.getWidth(), mainLayout.getHeight());
        float initRadius = AppUtils.dpToPx(this, 28.0f);

        // reveal is centred on the action button
        int[] buttonCenter = new int[2];
        basementActionButton.getLocationOnScreen(buttonCenter);
        // Worked example: a button at screen (900, 1700) that is 56px square, with offsetY 72,
        // gives a centre of (928, 1656).
        buttonCenter[0] += basementActionButton.getWidth() / 2;
        buttonCenter[1] += basementActionButton.getHeight() / 2 - offsetY;

        Animator revealMotion = ViewAnimationUtils.createCircularReveal(mainLayout, buttonCenter[0], buttonCenter[1], finalRadius, initRadius);
        revealMotion.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is hidden before finish() so the shrunk circle is not drawn during
                // teardown. The (0,0) override stops the system exit animation from playing after
                // the reveal.
                mainLayout.setElevation(0);
                mainLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                mainLayout.setVisibility(View.GONE);

                finish();
                overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // Raised elevation keeps the clipped layout drawn above the content under it.
                // show() plays the scale_in animation set in initViews, so the button grows while
                // the circle closes onto it.
                mainLayout.setElevation(20);
                basementActionButton.show();
            }
        });
        revealMotion.setInterpolator(new LinearOutSlowInInterpolator());
        revealMotion.setDuration(350);
        revealMotion.start();
    }

    /**
     * Marks the red-dot hint as seen and hides the dot on every tap. It starts ActivityVideoLearn
     * only when videoLearnState is 0 and the scene's index is still inside the video good count,
     * opening at item 0 of that group.
     */
    private void openVideoLearn() {
        AppPreferences.setHint(true, "redBotImageView");
        redBotImageView.setVisibility(View.INVISIBLE);

        if (0 == this.videoLearnState) {
            int good_group_idx = CourseBookHolder.getInstance().getGoodIndexForScene(sceneIndex);
            if (good_group_idx >= 0 && good_group_idx < CourseBookHolder.getInstance().getVideoGoodCount()) {
                String nom_b_nam = DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName());
                int idx = AppUtils.getCourseId(nom_b_nam);
                // The log records the group index and the course id derived from the normalized
                // notebook name.
                String log = String.format("SFH C VL %d %d", good_group_idx, idx);
                AppUtils.logInfo(log);

                Intent intent = new Intent(this, ActivityVideoLearn.class);
                intent.putExtra("com.bradedex.xz_cidao.VAL_GOOD_GROUP_INDEX", good_group_idx);
                intent.putExtra("com.bradedex.xz_cidao.VAL_GOOD_ITEM_INDEX", 0);
                startActivity(intent);
            } else {
                AppUtils.showLongToast("Invalid good_group_idx: " + good_group_idx);
            }
        }
    }

    /**
     * Needs a network connection even when the topic is already cached. A cached topic opens the
     * dialog at once; otherwise a new TopicLoadTask opens it when it finishes.
     */
    private void shareTopic() {
        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            DialogUtils.showMessage("您需要先联网", "", false, this);
            return;
        }
        if (this.topicLoaded) {
            this.showShareDialog();
        } else {
            new TopicLoadTask().execute();
        }
    }

    private boolean hasRevealTransition() {
        return this.transitionType == 1;
    }

    private void openComment() {
        Intent intent = new Intent(this, ActivityComment.class);
        startActivity(intent);
    }

    /**
     * The dialog is built on CiDaoApplication.getCurrentActivity(), which onResume sets to this
     * activity. It is tinted by star count, shows the cached topic, and counts the trimmed comment
     * against a 120-character limit.
     */
    private void showShareDialog() {
        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_topic_share);
        TextView topicContentTextView = (TextView) dialog.findViewById(R.id.topicContentTextView);
        final EditText shareEditText = (EditText) dialog.findViewById(R.id.shareEditText);
        TextView titleView = (TextView) dialog.findViewById(R.id.shareTitle);
        TextView shareToWeiboButton = (TextView) dialog.findViewById(R.id.shareToWeiboButton);
        TextView shareToWechatButton = (TextView) dialog.findViewById(R.id.shareToWechatButton);
        TextView closeButton = (TextView) dialog.findViewById(R.id.close_btn);
        final TextView leftLengthTextView = (TextView) dialog.findViewById(R.id.leftLengthTextView);
        int successId = R.color.challenge_succ1_color;

        // For star counts outside 1–3, the colour stays at the succ1 value it was given above.
        switch (this.starCount) {
            case 1:
                successId = R.color.challenge_succ1_color;;
                break;
            case 2:
                successId = R.color.challenge_succ2_color;;
                break;
            case 3:
                successId = R.color.challenge_succ3_color;;
                break;
        }

        topicContentTextView.setTextColor(getResources().getColor(successId));
        titleView.setTextColor(getResources().getColor(successId));
        shareToWeiboButton.setTextColor(getResources().getColor(successId));
        shareToWechatButton.setTextColor(getResources().getColor(successId));

        topicContentTextView.setText(this.topicText);

        shareEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts the trimmed text, so surrounding spaces are ignored. For example, "  hi "
                // shows "2/120".
                String editStr = shareEditText.getText().toString().trim();
                int curLen = editStr.length();
                leftLengthTextView.setText(String.format("%d/%d", curLen, 120));

                // Exactly 120 still uses the hint colour. This matches the share buttons, which
                // reject only lengths above 120.
                if (curLen > 120) {
                    leftLengthTextView.setTextColor(getResources().getColor(R.color.topic_dlg_error_color));
                } else {
                    leftLengthTextView.setTextColor(getResources().getColor(R.color.topic_dlg_hint_color));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        shareEditText.setText(this.shareComment);



        // Sets the counter and its colour for the pre-filled comment when the dialog first
        // appears.
        int curLen = shareEditText.getText().toString().trim().length();
        leftLengthTextView.setText(String.format("%d/%d", curLen, 120));

        if (curLen > 120) {
            leftLengthTextView.setTextColor(getResources().getColor(R.color.topic_dlg_error_color));
        } else {
            leftLengthTextView.setTextColor(getResources().getColor(R.color.topic_dlg_hint_color));
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        shareToWeiboButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saved before validation, so a rejected comment is still pre-filled the next time
                // the dialog opens. On an empty or too-long comment the dialog stays open and a
                // toast explains why.
                shareComment = shareEditText.getText().toString().trim();
                String error = null;
                if (TextUtils.isEmpty(shareComment)) {
                    error = "写下一些你想说的话吧。";
                } else {
                    if (shareComment.length() > 120) {
                        error = "太多了，简短些吧。";
                    }
                }
                if (null == error) {
                    dialog.dismiss();
                    shareToWeibo();
                } else {
                    AppUtils.showLongToast(error);
                }
            }
        });
        shareToWechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareComment = shareEditText.getText().toString().trim();
                String error = null;
                if (TextUtils.isEmpty(shareComment)) {
                    error = "写下一些你想说的话吧。";
                } else {
                    if (shareComment.length() > 120) {
                        error = "太多了，简短些吧。";
                    }
                }
                if (null == error) {
                    dialog.dismiss();
                    shareToWechat();
                } else {
                    AppUtils.showLongToast(error);
                }
            }
        });
        // Back presses and taps outside the dialog do nothing, so it closes only through the close
        // button or a valid share.
        dialog.setCancelable(false);
        dialog.show();
        AnalyticsReporterHolder.getInstance().trackNamedEvent("z1_share_popup_share_dialog");
    }

    private void initPlaceholder() {
    }

    private void initRandom() {
        this.random = new Random();
    }

    private void shareToWechat() {
    }

    private void shareToWeibo() {
    }

    /**
     * Reads lessonIndex, wordsMode, starCount, useDefaultNotebook and transitionType, so onCreate
     * must set them before calling it. The pager title is the fixed string unless the mode is not
     * 2 and the lesson index is non-zero; in that case the notebook's schedule lesson name is
     * used.
     */
    private void initViews() {
        this.finishButton = (Button) findViewById(R.id.stageFinishButton);
        this.shareButton = (Button) findViewById(R.id.shareButton);
        this.teacherGroup = (ViewGroup) findViewById(R.id.teacherGroup);
        this.callLessonButton = (Button) findViewById(R.id.stageCallLessonButton);
        this.callLessonButton.setOnClickListener(this);
        this.redBotImageView = (ImageView) findViewById(R.id.redBotImageView);
        this.commentTextView = (TextView) findViewById(R.id.commentTextView);
        this.successImageView = (ImageView) findViewById(R.id.img_succ);

        this.finishButton.setOnClickListener(this);
        this.shareButton.setOnClickListener(this);
        this.commentTextView.setOnClickListener(this);

        String finishStr = "模拟关";
        if (wordsMode != 2 && 0 != lessonIndex) {
            String strModuleName = PracticeHolder.getNoteBook().ScheduleLessonName(lessonIndex);
            finishStr = strModuleName;
        }
        this.finishPager  = (ViewPager) findViewById(R.id.finishPager);
        this.pagerAdapter = new FinishPagerAdapter(getSupportFragmentManager());
        this.pagerAdapter.setFinishInfo(true, finishStr, starCount, useDefaultNotebook);
        this.finishPager.setAdapter(pagerAdapter);
        this.finishPager.setOffscreenPageLimit(1);

        // Converts dp to px, rounding to the nearest value. At density 3.0, 2dp gives 6px and 20dp
        // gives 60px (60.5 truncated).
        int px_offset = (int) (2 * getResources().getDisplayMetrics().density + 0.5f);
        int px_padding = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);

        // With clipToPadding off, neighbouring pages show inside the 20dp side padding, and the
        // page margin keeps a small gap between them.
        this.finishPager.setPadding(px_padding, 0, px_padding, 0);
        this.finishPager.setPageMargin(px_offset);
        this.finishPager.setClipToPadding(false);
        this.finishPager.setCurrentItem(0);

        switch (starCount) {
            case 1:
                this.shareButton.setBackground(ContextCompat.getDrawable(this, R.drawable.finish_button_succ1_selector));
                this.finishButton.setBackground(ContextCompat.getDrawable(this, R.drawable.finish_button_succ1_selector));
                this.callLessonButton.setBackground(ContextCompat.getDrawable(this, R.drawable.finish_button_succ1_selector));
                this.successImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_challenge_succ1_text));
                break;
            case 2:
                this.shareButton.setBackground(ContextCompat.getDrawable(this, R.drawable.finish_button_succ2_selector));
                this.finishButton.setBackground(ContextCompat.getDrawable(this, R.drawable.finish_button_succ2_selector));
                this.callLessonButton.setBackground(ContextCompat.getDrawable(this, R.drawable.finish_button_succ2_selector));
                this.successImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_challenge_succ2_text));
                break;
            case 3:
                this.shareButton.setBackground(ContextCompat.getDrawable(this, R.drawable.finish_button_succ3_selector));
                this.finishButton.setBackground(ContextCompat.getDrawable(this, R.drawable.finish_button_succ3_selector));
                this.callLessonButton.setBackground(ContextCompat.getDrawable(this, R.drawable.finish_button_succ3_selector));
                this.successImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_challenge_succ3_text));
                break;
        }

        if (this.hasRevealTransition()) {
            this.mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
            this.basementActionButton = (ActionButton) findViewById(R.id.shared_basementActionButton);
            // The button starts hidden and is shown, using the scale_in animation, only when the
            // exit reveal starts.
            this.basementActionButton.setVisibility(View.INVISIBLE);
            this.basementActionButton.hide();
            this.basementActionButton.setShowAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_in));
        }
    }

    /**
     * Runs before the intent extras are read, so the star count of 3 is always replaced by the
     * heart count extra.
     */
    private void initDefaults() {
        this.starCount = 3;
        this.statsReported = false;
    }

    /**
     * The window animation override must come after super.finish() to apply to this exit. It is
     * used only for transition type 2.
     */
    @Override
    public void finish() {
        super.finish();
        if (this.transitionType == 2) {
            overridePendingTransition(R.anim.activity_none, R.anim.activity_scale_alpha_out);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // With the reveal transition, back plays the shrinking animation, and that animation's end
        // calls finish().
        if (this.hasRevealTransition()) {
            this.playExitRevealAnimation();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.stageCallLessonButton:
                this.openVideoLearn();
                break;
            case R.id.commentTextView:
                this.openComment();
                break;
            case R.id.shareButton:
                this.shareTopic();
                break;
            case R.id.stageFinishButton:
                // In mode 0 the finish button posts ResumeRefreshEvent on the default EventBus
                // before closing, so subscribers can refresh.
                if (wordsMode == 0) {
                    EventBus.getDefault().post(new AppEvents.ResumeRefreshEvent());
                }
                if (this.hasRevealTransition()) {
                    this.playExitRevealAnimation();
                } else {
                    this.finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stage_finish_u2);
        // Without practice data the activity closes before any field or view is set up, since
        // later steps read the notebook from PracticeHolder.
        if (PracticeHolder.isEmpty()) {
            this.finish();
            return;
        }

        this.initDefaults();
        // Missing extras default to lesson 0, heart 0, scene 0, mode 0 and transition 0, with the
        // default notebook set to true.
        int lessonIdx = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_LESSON", 0);
        int heartNum = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_HEART_NUM", 0);
        int sceneIdx = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0);
        this.useDefaultNotebook = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_USE_DEFAULT_NOTEBOOK", true);
        this.wordsMode = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 0);
        this.transitionType = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 0);

        this.sceneIndex = sceneIdx;
        this.lessonIndex = lessonIdx;
        this.starCount = heartNum;
        this.initViews();
        this.initRandom();
        this.initPlaceholder();

        AnalyticsReporterHolder.getInstance().trackNamedEvent("z1_share_enter_scene");
        {
            ClassQuestManager.reportCode(2001);
        }

        // 0 means a video lesson with items exists for this scene
        this.videoLearnState = 1;
        // Loads the course book for the normalized notebook name. A failed load, a negative scene
        // index, a null chapter or an empty chapter all leave videoLearnState at 1.
        String b_nam = PracticeHolder.getNoteBook().GetBookName();
        String nom_b_nam = DialogUtils.normalizeBookName(b_nam);
        if (CourseBookHolder.getInstance().loadBook(nom_b_nam)) {
            int good_group_idx = CourseBookHolder.getInstance().getGoodIndexForScene(this.sceneIndex);
            if (good_group_idx >= 0) {
                Chapter chapter = CourseBookHolder.getInstance().getVideoGood(good_group_idx);
                if (null != chapter) {
                    int n_good_item = chapter.items.size();
                    if (0 != n_good_item) {
                        this.videoLearnState = 0;
                    }
                }
            }
        }

        // The red dot stays visible until the "redBotImageView" hint is saved, which
        // openVideoLearn does on its first tap.
        if (AppPreferences.hasHint("redBotImageView")) {
            this.redBotImageView.setVisibility(View.INVISIBLE);
        } else {
            this.redBotImageView.setVisibility(View.VISIBLE);
        }

        this.teacherGroup.setVisibility(View.GONE);

        // The hint is saved before the toast, so it appears only once across launches.
        if (wordsMode == 0 && !AppPreferences.hasHint("hint_user_wrong_words_review")) {
            AppPreferences.setHint(true, "hint_user_wrong_words_review");
            AppUtils.showLongToast("在自学复习，可以看到答错的词。");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsReporterHolder.getInstance().onActivityPaused(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers this activity so showShareDialog, which uses getCurrentActivity(), attaches
        // its dialog here.
        CiDaoApplication.setCurrentActivity(this);

        AnalyticsReporterHolder.getInstance().onActivityResumed(this);
        if (!this.statsReported) {
            this.statsReported = true;

            ConfigHolder.getInstance().playSound(3);
        }
    }

    /**
     * Records the share event with the lesson index. If the lesson is not checked today, it marks
     * today's share and runs LoadStatusTask. Otherwise it shows a toast about the once-a-day
     * reward, guarded by a hint flag so it appears only once.
     */
    public void claimShareReward() {
        String msg = String.format("z2_challenge_finish_share_lesson_distribute");
        AnalyticsReporterHolder.getInstance().trackLessonDistribute(msg, lessonIndex);
        UserSyncManager syncManger = SyncManagerHolder.getInstance();
        if (!syncManger.isLessonCheckedToday()) {
            syncManger.markShareToday();
            (new LoadStatusTask()).execute(5);
        } else if (!AppPreferences.hasHint("one_share_reward_tag")) {
            AppPreferences.setHint(true, "one_share_reward_tag");
            AppUtils.showLongToast("一天只有一次分享挣金币的机会哦。");
        }
    }
}
