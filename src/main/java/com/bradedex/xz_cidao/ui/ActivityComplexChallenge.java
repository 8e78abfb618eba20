/*
 * Runs one vocabulary challenge session. onCreate reads the launch extras and a config string,
 * fills a MixRecite question queue from the active notebook, and then shows one question fragment
 * per question type in the challengeArea container. Fragments and other components move the
 * session forward through EventBus events and public methods such as showExplanation,
 * updateProgressBar, onAnswerWrong and nextQuestion. When the queue runs dry, nextQuestion may
 * refill wrong words or start a second pass. Otherwise it settles the lesson result and opens the
 * finish or fail screen, depending on hearts. The fields hearts, maxHearts and totalQuestions are
 * shared by the star rating, the heart purchase flow and the packman progress animation. Typed
 * input, from raw key events or from the capture edit text, always ends up in keyboardHandler.
 */
package com.bradedex.xz_cidao.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import cimi.com.easeinterpolator.EaseQuadInOutInterpolator;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.liulishuo.filedownloader.FileDownloader;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.PackCore.Libary;
import com.bradedex.voltmemomobile.PackCore.MixRecite;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.keyboard.KeyboardInputListener;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.LoadStatusTask;
import com.bradedex.xz_cidao.tool.TextSizeHelper;
import com.bradedex.xz_cidao.tool.ViewWidthHolder;
import com.bradedex.xz_cidao.ui.widget.CaptureKeyboardInputEditText;
import com.bradedex.xz_cidao.ui.widget.GifView;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;

import audio.AudioPlayer;
import de.greenrobot.event.EventBus;
import events.AppEvents.AnswerResultEvent;
import events.AppEvents.ConfirmEvent;
import events.AppEvents.HandwritingRejectEvent;
import events.AppEvents.LessonProgressEvent;
import events.AppEvents.LessonTurnUpdateEvent;
import events.AppEvents.NextQuestionEvent;
import events.AppEvents.NextQuestionEvent2;
import events.AppEvents.PrepareVoiceEvent;
import events.AppEvents.RefreshEvent2;
import events.AppEvents.ReviewTurnEvent;
import events.AppEvents.ShowFillQuestionEvent;
import events.AppEvents.ShowListenQuestionEvent;
import events.AppEvents.ShowSentenceQuestionEvent;
import events.AppEvents.ShowSpellQuestionEvent;
import events.AppEvents.ShowTranslationQuestionEvent;
import events.AppEvents.ShowWordQuestionEvent;
import events.AppEvents.WordPlayEvent;


import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/**
 * Implements both KeyEvent.Callback and CaptureKeyboardListener, so hardware key codes (through
 * onKeyUp and dispatchKeyEvent) and strings from the capture edit text (through onKeyCaptured)
 * feed the same keyboardHandler calls.
 */
public class ActivityComplexChallenge extends FragmentActivity implements View.OnClickListener, KeyEvent.Callback
        , CaptureKeyboardInputEditText.CaptureKeyboardListener {
    public boolean clearAfterChallenge = false;
    protected View hintNextTextView;

    protected ActionButton challengeButton = null;
    protected LinearLayout directChallengeButton;

    /**
     * sceneIndex, lessonIndex and wordsMode come from intent extras. settleLessonResult branches
     * on wordsMode values 0, 1 and 2, and startSecondaryChallenge forces it back to 0.
     */
    protected int sceneIndex;
    public int lessonIndex;
    public int wordsMode;
    /**
     * questIndex and questStepIndex default to -1 in onCreate. A LessonProgressEvent is posted
     * only when both differ from -1.
     */
    protected int questIndex = 0;
    protected int questStepIndex = 0;
    /**
     * Holds the method list from onCreate's method-list branch, and refillWrongWords reuses it. It
     * stays null when onCreate used plain ArrangeData instead.
     */
    protected int[] selectedMethods = null;
    /**
     * Size of the last wrong-word refill. refillWrongWords refuses a new refill of the same size,
     * which stops the session from cycling forever over a wrong set that never shrinks.
     */
    protected int wrongWordCount = 0;

    /**
     * Created and prepared in onCreate and disposed in onDestroy. CurrentQuestionType,
     * GenerageQuestionType and DataSize on this object drive almost every decision in the
     * activity.
     */
    public MixRecite reciteSession = null;
    public KeyboardInputListener keyboardHandler;
    public Libary dictionary = null;

    public final long delayMs = 300;
    public final int timeLimit = 120;

    /**
     * hearts counts down from maxHearts. getStarLevel, the bean animation, buyHeart and the
     * end-of-run check in nextQuestion all read it.
     */
    public int hearts;  // 剩余生命
    public int maxHearts;
    public int totalQuestions; // 题目数量
    /**
     * Set true at start and by NextQuestionEvent2. The WordPlayEvent handler acts only while it is
     * false, and sets it back to true.
     */
    public boolean questionReady;
    /**
     * Incremented only when the server grants a heart. buyHeart rejects further purchases once it
     * reaches 3.
     */
    public int heartsBoughtCount;       // 已购买生命数目
    protected View progressLine; // 进度条
    private ViewWidthHolder progressAnimator;  // 进度条动画

    public CaptureKeyboardInputEditText keyboardInput;
    /**
     * When true, key events go through the normal framework path to the capture edit text instead
     * of being translated here.
     */
    private boolean keyboardMode = false; // 根据设备是否能有硬件键盘侦测
    /**
     * Color resource id from the VAL_COLOR extra. 0 keeps the layout's own background and leaves
     * the status bar color alone.
     */
    public int backgroundColorRes = 0;

    private ImageView packmanBean;// 进度吃豆人
    private ViewWidthHolder beanAnimator;// 进度吃豆人动画
    private View spaceToBean;
    private ViewWidthHolder beanSpaceAnimator;
    private GifView packmanGif;

    /**
     * The next four flags are parsed from the VAL_REQUIRE_CHALLENGE_CONFIG string. lockedStars
     * overrides hearts when a run ends successfully, so the reported star level becomes fixed.
     */
    private boolean keyboardRequired = false;
    private boolean fullStarRequired = false;
    private boolean challengeSuccessRequired = false;
    private int lockedStars = 0;

    /**
     * When set, nextQuestion forces hearts to 3 at the end of the run. startSecondaryChallenge
     * also copies it into wordsReversed.
     */
    private boolean alwaysChallengeSuccess = false;
    /**
     * Lets nextQuestion refill wrong words, or start the second pass, once the queue is empty. It
     * is switched off after the first failed refill and by the direct-challenge button.
     */
    private boolean autoArrange = false;
    private boolean trainingOnly = false;

    /**
     * updateReviewLogic comes from an extra and enables the bronze update in settleLessonResult.
     * reviewUpdated records that the update ran and is returned in finishWithResult's result
     * intent.
     */
    private boolean updateReviewLogic = false;
    private boolean reviewUpdated = false;

    /**
     * Treated as "reverse mode" by settleLessonResult. Set in onCreate for mode 0 with
     * training_first or for mode 2, and overwritten by startSecondaryChallenge.
     */
    private boolean wordsReversed = false;

    private boolean trainingFirst = false;
    private boolean customNotebook = false;

    // 最近一天内出现过的单词
    private Set<Integer> recentWordIndices;

    protected TextView wordTextView;

    protected TextView kanjiTextView;

    protected TextView explanationTextView;

    protected TextView sentenceTextView;

    protected TextView sentenceTranslationTextView;

    protected ImageView toneOneImage;

    protected ImageView toneTwoImage;

    protected String currentWord;

    protected String currentExplanation;

    protected String currentSentence;

    protected View explainContentArea;

    protected ViewGroup explainGroup;

    protected ScrollView explainScrollView;

    protected ViewGroup wordGroup;

    protected ViewGroup sentenceGroup;

    protected TextView collectTextView;

    protected SentenceFuriganaView sentenceFuriganaView;

    protected TextView sentenceLabelTextView;

    protected TextView expLabelTextView;

    protected TextView pronounceTextView;

    protected ViewGroup mainLayout;

    protected Button exitButton;

    /**
     * Each questionFragmentN field holds the fragment last created for question type N. Types 0 to
     * 8 map to Spell, ChallengeSentence, CombineSentence, MeaningSpell, RomajiSpell,
     * MeaningCombineSentence, Choice, KanjiChoice and KanjiSpell.
     */
    protected ChallengeSentenceFragment questionFragment1;

    protected CombineSentenceChallengeFragment questionFragment2;

    protected MeaningSpellFragment questionFragment3;

    protected RomajiSpellChallengeFragment questionFragment4;

    protected MeaningCombineSentenceFragment questionFragment5;

    protected KanjiSpellFragment questionFragment8;

    protected KanjiChoiceFragment questionFragment7;

    protected ChoiceChallengeFragment questionFragment6;

    protected SpellChallengeFragment questionFragment0;

    protected ViewGroup sentenceContainer;

    /**
     * True when the normalized book name matches the kana book name. This fixes maxHearts at 4 and
     * lets shouldShowWordPrompt return true for type 0.
     */
    public boolean isJapaneseBook;
    private boolean methodSpecify = false;

    /**
     * Cleared by nextQuestion for each new question. animateBeanMove recomputes the bean offset
     * from hearts only while this is true. Otherwise it replays the previous offset.
     */
    public boolean animateFlag = false;
    /**
     * Running target width of the spacer in front of the bean. updateProgressBar adds one
     * question's step to it, and animateBeanMove may replace it with a heart-based value.
     */
    private int beanSpaceWidth = 0;
    private int progressFullWidth = 0;
    /**
     * Set by a handwriting rejection and cleared by resetAnswerFlag. While set,
     * shouldShowWordPrompt returns false.
     */
    public boolean answerFlag;
    public boolean hintUsed;
    public boolean lastAnswerWrong;
    public boolean reviewPending;
    public int retryCount;

    /**
     * Outside keyboard mode, key presses are swallowed here, and letters and digits are handled on
     * key up instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyboardMode)
            return super.onKeyDown(keyCode, event);
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyboardMode)
            return super.onKeyUp(keyCode, event);

        // While the explanation panel is visible, letters and digits are dropped so they cannot
        // start typing into the next answer.
        if (explainGroup != null && explainGroup.getVisibility() == View.VISIBLE)
            return false;

        // Android letter key codes are contiguous from KEYCODE_A = 29. Adding 97 - 29 turns them
        // into ASCII, so KEYCODE_C (31) becomes 99, which is 'c'.
        if (29 <= keyCode && keyCode <= 54) { // a~z
            keyboardHandler.onInput(String.valueOf((char) (keyCode + 97 - 29)));
        } else if (8 <= keyCode && keyCode <= 16) { // 1~9
            keyboardHandler.onInput(String.valueOf((char) (keyCode + 49 - 8)));
        } else if (145 <= keyCode && keyCode <= 153) { // 小键盘 1~9
            keyboardHandler.onInput(String.valueOf((char) (keyCode + 49 - 145)));
        }

        return false;
    }

    /**
     * Always false here. As a result, exitChallenge takes the plain finish path and both result
     * screens receive transition type 2.
     */
    private boolean isSpecialMode() {
        return false;
    }

    /**
     * Plays the sentence stored by the last showExplanation call.
     */
    private void speakSentence() {   // sound of sentence
        AudioPlayer.getInstance().play(currentSentence);
    }

    /**
     * Plays the word stored by the last showExplanation call. It is triggered by tapping the word
     * views or by the W key in onKeyCaptured.
     */
    private void speakWord() {   // sound of word
        AudioPlayer.getInstance().play(currentWord);
    }

    /**
     * Builds a non-cancelable dialog asking for crash feedback. Because autoDismiss is off, each
     * button callback decides for itself whether the dialog closes.
     */
    private void showSupportDialog() {
        String contactWechat = getString(R.string.contact_wechat);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        String content = "用户您好，有些时候，我们需要您的配合，才能解决一部分的闪退问题。" +
                "希望您能够，加客服微信 " + contactWechat + "，加入我们的测试群。协助我们解决问题。\n\n如果您" +
                "更倾向于通过文字的方式告诉我们问题，也请您一定要描述清楚，发生闪退前后您" +
                "做了什么。\n\n最后，协助我们解决bug，会有小小的奖励哦。加微信的验证码是：闪退。";
        builder.title("监测到闪退，需要您的协助");
        builder.content(content);
        builder.neutralText("复制微信").positiveText("文字反馈").negativeText("以后再说").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onNeutral(MaterialDialog dialog) {
                // The neutral button copies the contact id and deliberately leaves the dialog
                // open, so the user can still choose text feedback afterwards.
                AppUtils.copyToClipboard(contactWechat);
                AppUtils.showLongToast("客服微信已复制: " + contactWechat);
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                Intent intent = new Intent(ActivityComplexChallenge.this, ActivityComment.class);
                // Tags the feedback with the session position. For example, lesson 3, scene 1,
                // mode 0 and no quest give "crash,challenge-l3,s1,w0,-1,-1;".
                intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA", String.format("crash,challenge-l%d,s%d,w%d,%d,%d;",
                        lessonIndex, sceneIndex, wordsMode, questIndex, questStepIndex));
                startActivity(intent);
            }
        });
        builder.cancelable(false);
        builder.autoDismiss(false);
        MaterialDialog dialog_1 = builder.build();
        dialog_1.show();
    }

    /**
     * Guards the delayed end-of-run runnable in nextQuestion, so repeated calls after the queue is
     * empty schedule the result screen only once.
     */
    private boolean nextQuestionScheduled = false;
    private boolean finishRequested = false;

    /**
     * Loaded from the wrong-hint preference by refreshHintState and forced true by a handwriting
     * rejection. onAnswerWrong counts failures only while it is set.
     */
    protected boolean wrongAnswerFlag = false;
    protected int consecutiveFails = 0;

    /**
     * Joins the words and then the sentences still to recite into one array, and asks the notebook
     * which of them still lack audio. Only that list is handed on, through PrepareVoiceEvent.
     */
    private void prepareOfflineVoice() {
        String[] words = reciteSession.GetToReciteWords();
        String[] usefulExp = reciteSession.GetToReciteSentences();

        String[] wNsList = new String[words.length + usefulExp.length];
        System.arraycopy(words, 0, wNsList, 0, words.length);
        System.arraycopy(usefulExp, 0, wNsList, words.length, usefulExp.length);
        String[] listNeedVoice = getNoteBook().PureWordListThoseNeedVoice(wNsList);
        // If everything already has audio, it returns before any network or disk checks, so no
        // toast appears.
        if (listNeedVoice.length == 0)
            return;
        if (!DialogUtils.isNetworkAvailable(this)){
            AppUtils.showLongToast("离线语音不足，建议联网后再尝试闯关！");
            return;
        }
        if(!DialogUtils.isNetworkAvailable(this)){
            AppUtils.showLongToast("离线语音不足，建议连上WiFi或3G、4G后再尝试闯关！");
            return;
        }

        // Usable bytes divided by 1024 twice gives whole megabytes. For example, 5,242,880 bytes
        // becomes 5, which is below the 10 MB floor, so the download is skipped.
        int nFreeSpace = (int) (AppUtils.getPrimaryExternalDir().getUsableSpace() / 1024 / 1024);
        if (nFreeSpace < 10) { // 不足10MB可用空间，则不下载离线数据
            AppUtils.showLongToast("磁盘空间不足，放弃下载离线语音");
            return;
        }

        // The notice appears when the missing list is at least as long as the word list. The hint
        // flag is stored in preferences, so it is shown once in total, not once per session.
        if (words.length <= listNeedVoice.length) {
            if (!AppPreferences.hasHint("hint_background_download_voice")) {
                AppPreferences.setHint(true, "hint_background_download_voice");
                AppUtils.showLongToast("正在后台为您准备闯关语音。");
            }
        }

        // Only announces the list. Subscribers to PrepareVoiceEvent do the actual download, and
        // onDestroy pauses all FileDownloader tasks.
        EventBus.getDefault().post(new PrepareVoiceEvent(listNeedVoice));
    }

    /**
     * Must be called on the UI thread, because ServerHeartTask builds its ProgressDialog in the
     * constructor.
     */
    private void requestHeartFromServer() {
        new ServerHeartTask().execute();
    }

    /**
     * Asks the sync manager for one extra heart off the UI thread. onPreExecute shows a blocking
     * progress dialog, doInBackground makes the request, and onPostExecute applies the heart on
     * the UI thread.
     */
    public class ServerHeartTask extends AsyncTask<String, String, Boolean> {

        protected boolean serverRefreshed;
        private ProgressDialog progressDialog = null;

        public ServerHeartTask() {
            progressDialog = new ProgressDialog(ActivityComplexChallenge.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            // A one-element array acts as an out-parameter. increaseHeart fills flags[0] to say
            // whether the server actually granted a heart, separately from whether the call
            // succeeded.
            boolean[] flags = new boolean[1];
            boolean bSuccess = analytics.SyncManagerHolder.getInstance().increaseHeart(flags);
            // Retries exactly once, and only when the last network error code is 2. Any other
            // failure is reported straight away.
            if (!bSuccess && NetworkUtils.getLastErrorCode() == 2) {
                bSuccess = analytics.SyncManagerHolder.getInstance().increaseHeart(flags);
            }
            serverRefreshed = flags[0];
            return bSuccess;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (success) {
                if (serverRefreshed) {
                    // Even on a granted heart, hearts never exceeds maxHearts. The purchase still
                    // counts toward the three-purchase cap only inside this branch.
                    if (hearts < maxHearts) {
                        analytics.ConfigHolder.getInstance().playSound(7);
                        heartsBoughtCount++;
                        hearts++;
                        // Re-runs the bean animation, so the bean offset reflects the new heart
                        // count.
                        refreshBeanAnimation();

                        analytics.AnalyticsReporterHolder.getInstance().trackNamedEvent("z3_use_get_heart_increase");
                    }
                } else {
                    // The call itself succeeded, but flags[0] was false, so the user is told the
                    // heart was not added.
                    DialogUtils.showMessage("加血失败", "", false, ActivityComplexChallenge.this);
                }

            } else {
                String wifiMac = NetworkUtils.getLastErrorMessage();
                // Formats the last error code and message from NetworkUtils into the detail text
                // of the error dialog.
                String s = AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), wifiMac);
                DialogUtils.showMessage("通信错误，请稍候重试", s, false, ActivityComplexChallenge.this);
            }

        } // end of onPostExecute
    }

    /**
     * Passes the practice session's allocated unit count to the notebook. Custom notebooks are
     * skipped, because they do not belong to that session.
     */
    private void arrangeRightWrongByTime() {
        if (!customNotebook) {
            int allocateUnitCount = analytics.PracticeHolder.session.getAllocatedUnitCount();
            getNoteBook().ArrangeRightWrongAfterTime(allocateUnitCount);
        }
    }

    /**
     * Circular reveal of mainLayout, growing from the packman button's center. The start radius is
     * 28dp, and the end radius is the layout's diagonal, for example hypot(1080, 1920) ≈ 2203 px,
     * so the whole layout is covered.
     */
    public void revealMainLayout() {
        int[] location = new int[2];
        mainLayout.getLocationOnScreen(location);
        final int cy_statusbar = location[1];

        final float startRadius = AppUtils.dpToPx(this, 28.0F);
        final float endRadius = (float) Math.hypot(mainLayout.getWidth(), mainLayout.getHeight());
        location = new int[2];
        packmanButton.getLocationOnScreen(location);
        int cx = location[0];
        cx += packmanButton.getWidth() / 2;
        int cy = location[1];
        // createCircularReveal takes coordinates relative to the view. Subtracting mainLayout's
        // own screen top (usually the status bar height) converts the button's screen y into
        // layout space.
        cy += packmanButton.getHeight() / 2 - cy_statusbar;
        Animator animator = ViewAnimationUtils.createCircularReveal(
                mainLayout, cx, cy, startRadius, endRadius);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                mainLayout.setVisibility(View.VISIBLE);
                // Elevation is raised only while the animation runs, so the revealing layout draws
                // above its siblings. onAnimationEnd drops it back to 0.
                mainLayout.setElevation(20);
                packmanButton.hide();

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                mainLayout.setElevation(0);
            }

        });
        animator.setInterpolator(new EaseQuadInOutInterpolator());
        animator.setDuration(375);
        animator.start();
    }

    /**
     * Mirror of revealMainLayout: the circle shrinks from the full diagonal to 28dp around the
     * packman button. When it ends, the activity finishes with no window transition.
     */
    private void hideMainLayout() {
        int[] location = new int[2];
        mainLayout.getLocationOnScreen(location);
        final int cy_statusbar = location[1];

        final float endRadius = (float) Math.hypot(mainLayout.getWidth(), mainLayout.getHeight());
        final float startRadius = AppUtils.dpToPx(this, 28.0F);
        location = new int[2];
        packmanButton.getLocationOnScreen(location);
        int cx = location[0];
        cx += packmanButton.getWidth() / 2;
        int cy = location[1];
        cy += packmanButton.getHeight() / 2 - cy_statusbar;
        Animator animator = ViewAnimationUtils.createCircularReveal(
                mainLayout, cx, cy, endRadius, startRadius);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                getWindow().setStatusBarColor(0);
                mainLayout.setElevation(20);
                packmanButton.show();
            }

            @Override

            public void onAnimationEnd(Animator animator) {
                mainLayout.setElevation(0);
                mainLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                mainLayout.setVisibility(View.GONE);
                finish();
                overridePendingTransition(0, 0);
            }
        });
        // LinearOutSlowInInterpolator and 350 ms here, against EaseQuadInOut and 375 ms for the
        // reveal.
        animator.setInterpolator(new LinearOutSlowInInterpolator());
        animator.setDuration(350);

        animator.start();
    }

    /**
     * Animates the int property "width" on a ViewWidthHolder through ObjectAnimator. The holder
     * must therefore expose a matching int setter. A null interpolator makes the animation linear.
     */
    private void animateWidth(ViewWidthHolder animator, int targetWidth, long duration, long delay,
                              AnimatorListenerAdapter listener) {
        ObjectAnimator anim = ObjectAnimator.ofInt(animator, "width", targetWidth);
        anim.setDuration(duration);
        anim.setStartDelay(delay);
        anim.setInterpolator(null);
        if (listener != null) {
            anim.addListener(listener);
        }
        anim.start();
    }

    /**
     * Turns the current question type (0 to 8) into the event that the visible fragment reacts to
     * when the user taps continue. The showcase is hidden afterwards, whatever the type.
     */
    private void postNextQuestionEvent() {
        switch (reciteSession.CurrentQuestionType()) {
            case 0:
                EventBus.getDefault().post(new ShowWordQuestionEvent());
                break;
            case 1:
                EventBus.getDefault().post(new ShowTranslationQuestionEvent());
                break;
            case 2:
                EventBus.getDefault().post(new ShowFillQuestionEvent());
                break;
            case 3:
                EventBus.getDefault().post(new ShowSpellQuestionEvent());
                break;
            case 4:
                EventBus.getDefault().post(new ShowListenQuestionEvent());
                break;
            case 5:
                EventBus.getDefault().post(new ConfirmEvent());
                break;
            case 6:
                EventBus.getDefault().post(new RefreshEvent2());
                break;
            case 7:
                EventBus.getDefault().post(new NextQuestionEvent());
                break;
            case 8:
                EventBus.getDefault().post(new ShowSentenceQuestionEvent());
                break;
            default:
                break;
        }
        hideShowcase();
    }

    private ShowcaseView showcaseView = null;

    /**
     * Works on the NoteBookHolder notebook, which is not the one returned by getNoteBook, and
     * saves it after every toggle. The label and toast flip between added and removed.
     */
    private void toggleCollectWord(String wordString, String explainString) {
        if (analytics.NoteBookHolder.getNoteBook().WordExist(wordString)) {
            analytics.NoteBookHolder.getNoteBook().EraseWord(wordString);
            analytics.NoteBookHolder.getNoteBook().jBookSave();
            collectTextView.setText("添加生词");
            AppUtils.showLongToast("已移出生词本");
        } else {
            // Reported only on the add path. Removing a word reports nothing.
            ClassQuestManager.reportCode(2005);
            analytics.NoteBookHolder.getNoteBook().Add(wordString, explainString);
            analytics.NoteBookHolder.getNoteBook().jBookSave();
            collectTextView.setText("已添加");
            AppUtils.showLongToast("已加入生词本");
        }

    }

    /**
     * Finds and configures every view and commits the first question fragment. It must run after
     * reciteSession.GenerageQuestionType has succeeded, because the fragment is picked from
     * CurrentQuestionType.
     */
    private void initViews() {
        hintNextTextView = (TextView) findViewById(R.id.hintNextTextView);
        hintNextTextView.setOnClickListener(this);
        challengeButton = (ActionButton) findViewById(R.id.challengeActionButton);
        challengeButton.setOnClickListener(this);
        challengeButton.setVisibility(View.VISIBLE);
        challengeButton.setHideAnimation(ActionButton.Animations.SCALE_DOWN);
        challengeButton.setShowAnimation(ActionButton.Animations.SCALE_UP);

        directChallengeButton = (LinearLayout) findViewById(R.id.directChallengeButton);
        directChallengeButton.setOnClickListener(this);
        // The direct-challenge button appears only for training-only sessions. onCreate sets
        // trainingOnly before calling this method.
        if (isTrainingOnly()) {
            directChallengeButton.setVisibility(View.VISIBLE);
        } else {
            directChallengeButton.setVisibility(View.GONE);
        }

        explainContentArea = findViewById(R.id.explainContentArea);
        explainGroup = (ViewGroup) findViewById(R.id.explainGroup);
        explainScrollView = (ScrollView) findViewById(R.id.explainScrollView);
        wordGroup = (ViewGroup) findViewById(R.id.wordGroup);
        wordTextView = (TextView) findViewById(R.id.wordTextView);
        kanjiTextView = findViewById(R.id.kanjiTextView);
        expLabelTextView = findViewById(R.id.expLabelTextView);
        sentenceLabelTextView = findViewById(R.id.label_sentence);
        explanationTextView = findViewById(R.id.explanationTextView);
        sentenceGroup = (ViewGroup) findViewById(R.id.sentenceGroup);
        sentenceContainer = (ViewGroup) findViewById(R.id.sentence_group);
        sentenceTextView = (TextView) findViewById(R.id.sentenceTextView);
        sentenceFuriganaView = (SentenceFuriganaView) findViewById(R.id.sentence_furiganaView);
        sentenceTranslationTextView = (TextView) findViewById(R.id.sentenceTranslationTextView);
        collectTextView = (TextView) findViewById(R.id.collectTextView);
        toneOneImage = (ImageView) findViewById(R.id.word_toneOne);
        toneTwoImage = (ImageView) findViewById(R.id.word_toneTwo);
        packmanGif = (GifView) findViewById(R.id.gv_packman_gif);
        packmanBean = (ImageView) findViewById(R.id.iv_packman_bean);
        spaceToBean = findViewById(R.id.v_packman_space_to_bean);
        progressLine = findViewById(R.id.v_packman_progress_line);
        // The progress line starts at full width. calcProgressWidth is screen width minus the
        // default bean spacer minus 90dp.
        ViewGroup.LayoutParams params = progressLine.getLayoutParams();
        params.width = calcProgressWidth();
        progressLine.setLayoutParams(params);

        mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
        if (backgroundColorRes != 0) {
            mainLayout.setBackgroundColor(getResources().getColor(backgroundColorRes));
        }

        exitButton = (Button) findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        AppUtils.applyTextLocale(wordTextView, Locale.JAPANESE);
        AppUtils.applyTextLocale(kanjiTextView, Locale.JAPANESE);
        AppUtils.applyTextLocale(sentenceTextView, Locale.JAPANESE);

        // Sizes come from the user's font size mode through TextSizeHelper. wordTextView is sized
        // under two keys, and the later "word_text" call is applied last.
        int sizeMode = AppPreferences.getFontSizeMode();
        TextSizeHelper.setTextSizeByKey(this, sizeMode, wordTextView, "word_size");
        TextSizeHelper.setTextSizeByKey(this, sizeMode, explanationTextView, "explanation_size");
        TextSizeHelper.setTextSizeByKey(this, sizeMode, sentenceTranslationTextView, "sentence_translation_size");
        TextSizeHelper.setTextSizeByKey(this, sizeMode, wordTextView, "word_text");
        TextSizeHelper.setTextSizeByKey(this, sizeMode, sentenceTextView, "sentence_text_size");
        TextSizeHelper.setIconSize(this, sizeMode, toneOneImage);
        TextSizeHelper.setIconSize(this, sizeMode, toneTwoImage);

        wordTextView.setOnClickListener(this); // sound of word
        kanjiTextView.setOnClickListener(this);
        wordGroup.setOnClickListener(this);
        explainContentArea.setOnClickListener(this);
        explainGroup.setOnClickListener(this); // hidden explanation
        collectTextView.setOnClickListener(this);
        sentenceGroup.setOnClickListener(this);

        // The fragment choice follows the same type-to-fragment mapping as nextQuestion. It uses
        // replace, so any fragment already in challengeArea is removed.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The first fragment follows the type generated in onCreate.
        switch (reciteSession.CurrentQuestionType()) {
            case 0:
                questionFragment0 = SpellChallengeFragment.newInstance();
                transaction.replace(R.id.challengeArea,
                        questionFragment0);
                break;
            case 1:
                questionFragment1 = ChallengeSentenceFragment.newInstance();
                transaction.replace(R.id.challengeArea,
                        questionFragment1);
                break;
            case 2:
                questionFragment2 = CombineSentenceChallengeFragment.newInstance();
                transaction.replace(R.id.challengeArea,
                        questionFragment2);
                break;
            case 3:
                questionFragment3 = MeaningSpellFragment.newInstance();
                transaction.replace(R.id.challengeArea,
                        questionFragment3);
                break;
            case 4:
                questionFragment4 = RomajiSpellChallengeFragment.newInstance();
                transaction.replace(R.id.challengeArea,
                        questionFragment4);
                break;
            case 5:
                questionFragment5 = MeaningCombineSentenceFragment.newInstance();
                transaction.replace(R.id.challengeArea,
                        questionFragment5);
                break;
            case 6:
                questionFragment6 = ChoiceChallengeFragment.newInstance();
                transaction.replace(R.id.challengeArea,
                        questionFragment6);
                break;
            case 7:
                questionFragment7 = KanjiChoiceFragment.newInstance();
                transaction.replace(R.id.challengeArea,
                        questionFragment7);
                break;
            case 8:
                questionFragment8 = KanjiSpellFragment.newInstance();
                transaction.replace(R.id.challengeArea,
                        questionFragment8);
                break;
            default:
                break;
        }
        transaction.commit(); // commit

        // click effect
        TypedArray a = this.obtainStyledAttributes(new int[]{
                android.R.attr.selectableItemBackground});
        if (a.getDrawable(0) instanceof RippleDrawable) {
            RippleDrawable rd = (RippleDrawable) a.getDrawable(0);
            if (backgroundColorRes != 0) {
                int statusColor_1 = AppUtils.darkenColor(
                        ContextCompat.getColor(this, backgroundColorRes)
                );
                getWindow().setStatusBarColor(statusColor_1);
            }
            sentenceContainer.setBackground(rd);
        }
        // TypedArray must be recycled after use. Both getDrawable calls happen before this point.
        a.recycle();

        // The explanation panel and the hint stay hidden until showExplanation or a fragment
        // reveals them.
        explainGroup.setVisibility(View.GONE);
        hintNextTextView.setVisibility(View.GONE);

        // 键盘输入情况
        keyboardInput = (CaptureKeyboardInputEditText) findViewById(R.id.captureKeyboardInputEditText);
        // Keyboard mode turns on if the preference is already set or a physical keyboard is
        // detected. The result is written back, so detection sticks for later sessions.
        keyboardMode = AppPreferences.isCaptureKeyboardEnabled() || AppUtils.hasPhysicalKeyboard();
        AppPreferences.setCaptureKeyboardEnable(keyboardMode);
        if (keyboardMode) {
            keyboardInput.setCaptureListener(this);
            keyboardInput.setCaptureEnabled(true);
        } else {
            keyboardInput.setCaptureEnabled(false);
        }

        // The W and S shortcut prompts match the w and s handling in onKeyCaptured, which works
        // only in keyboard mode.
        if (keyboardMode) {
            View keyboardShortcutPromptW = findViewById(R.id.keyboardShortcutPromptW);
            keyboardShortcutPromptW.setVisibility(View.VISIBLE);
            View keyboardShortcutPromptS = findViewById(R.id.keyboardShortcutPromptS);
            keyboardShortcutPromptS.setVisibility(View.VISIBLE);
        }

        // Collecting into the word notebook is hidden for custom notebooks. INVISIBLE keeps the
        // layout spacing.
        if (customNotebook) {
            collectTextView.setVisibility(View.INVISIBLE);
        }
    }

    private int getPackmanSpaceDefault() {
        return getResources().getDimensionPixelSize(R.dimen.packman_space_to_bean_default);
    }

    /**
     * Resets per-run counters and the practice session. It must run after customNotebook is
     * parsed, because getNoteBook picks the notebook from that flag.
     */
    private void initSessionState() {
        String currentBookName = DialogUtils.normalizeBookName(getNoteBook().GetBookName());
        isJapaneseBook = currentBookName.equals("日语五十音");

        // The kana book always gets 4 hearts. Other books get 8 with training_first and 4
        // otherwise.
        if (isJapaneseBook) {
            maxHearts = 4;
        } else {
            if (trainingFirst)
                maxHearts = 8;
            else
                maxHearts = 4;
        }

        hearts = maxHearts;
        questionReady = true;
        heartsBoughtCount = 0;
        reviveCount = 0;
        wrongAnswerFlag = false;
        consecutiveFails = 0;
        answerFlag = false;
        analytics.PracticeHolder.session.reset();
    }

    /**
     * Maps remaining hearts to 0 to 3 stars. With maxHearts 4: 4 or 3 hearts give 3 stars, 2 gives
     * 2, 1 gives 1 and 0 gives 0. With maxHearts 8, 5 hearts loses more than 2, so the result is 2
     * stars.
     */
    private int getStarLevel() {
        int nLevel = 0;
        if (hearts >= 3 && maxHearts - hearts <= 2)
            nLevel = 3;
        else if (hearts >= 2)
            nLevel = 2;
        else if (hearts == 1)
            nLevel = 1;

        return nLevel;
    }

    /**
     * Asks before quitting. Only the positive button logs abort analytics and then calls
     * exitAndSave, so notebook changes are kept even on an aborted run.
     */
    private void confirmExit() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("结束闯关");
        builder.negativeText("取消").positiveText("结束").callback(
                new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();

                        analytics.AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_abort_lesson_distribute", lessonIndex);
                        if (hearts == 0) {
                            analytics.AnalyticsReporterHolder.getInstance().trackNamedEvent("z2_challenge_abort_no_heart");
                            analytics.AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_abort_no_heart_qtype", reciteSession.CurrentQuestionType());
                        } else {
                            analytics.AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_abort_has_heart_qtype", reciteSession.CurrentQuestionType());
                        }
                        analytics.AnalyticsReporterHolder.getInstance().trackNamedEvent("z1_challenge_abort");
                        analytics.AnalyticsReporterHolder.getInstance().recordEndTime();
                        analytics.AnalyticsReporterHolder.getInstance().trackLearnTime("z1_challenge_abort_time_cost", analytics.AnalyticsReporterHolder.getInstance().getElapsedSeconds());
                        analytics.AnalyticsReporterHolder.getInstance().trackHeartNumber("z1_challenge_abort_heart_number", hearts);

                        // Reported as DataSize() / totalQuestions * 100, truncated. For example, 5
                        // of 20 gives 25.
                        int percentage = (int) (reciteSession.DataSize() * 1.0f / totalQuestions * 100);
                        analytics.AnalyticsReporterHolder.getInstance().trackAbortPercentage("z1_challenge_abort_passed_percentage", percentage);
                        exitAndSave();

                    }
                });
        builder.cancelable(true);
        MaterialDialog dialog_1 = builder.build();
        dialog_1.show();
    }

    /**
     * Outside keyboard mode, key-up events for Enter, Delete, Space, Minus, Back and Escape are
     * handled here and consumed. Other keys fall through to onKeyUp.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (keyboardMode)
            return super.dispatchKeyEvent(event);

        if (event.getAction() == KeyEvent.ACTION_UP) {
            // Enter, Space and Back work at any time. Delete and Minus are ignored while the
            // explanation panel is showing.
            boolean hiddenExp = explainGroup == null || explainGroup.getVisibility() != View.VISIBLE;
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                hideShowcase();
                keyboardHandler.onEnter();
                return true;
            } else if (hiddenExp && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                keyboardHandler.onDelete();
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_SPACE) {
                keyboardHandler.onInput(" ");
                return true;
            } else if (hiddenExp && event.getKeyCode() == KeyEvent.KEYCODE_MINUS) {
                keyboardHandler.onInput("-");
                return true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE) {
                confirmExit();
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * In keyboard mode, every finger release hands focus back to the capture edit text, so taps on
     * other views do not stop keys from arriving.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP && keyboardMode) {
            if (keyboardInput != null)
                keyboardInput.requestCaptureFocus();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns RESULT_OK with reviewUpdated, so the caller learns whether settleLessonResult
     * changed bronze counts.
     */
    public void finishWithResult() {
        Intent result = new Intent();
        result.putExtra("com.bradedex.xz_cidao.VAL_UPDATE_TURN", reviewUpdated);
        setResult(RESULT_OK, result);
        finish();
    }

    public void hideExplainArea() {
        if (explainGroup != null)
            explainGroup.setVisibility(View.GONE);
    }

    /**
     * Applies the end-of-run result to the notebook and session, depending on wordsMode. Custom
     * notebooks skip all of it. It runs before onChallengeFinished in nextQuestion, so the finish
     * screen sees updated data.
     */
    public void settleLessonResult() {
        if (customNotebook)
            return;

        // With the review-update option, every notebook word not seen in the last day
        // (recentWordIndices, built in onCreate) gains one bronze.
        if (updateReviewLogic) {
            NoteBook nb = analytics.PracticeHolder.getNoteBook();

            // 最近一天内未出现过的单词铜星加一
            for (int i = 0; i < nb.ShowSize(); i++) {
                if (!recentWordIndices.contains(i)) {
                    int nBronze = nb.ReadBronze(i);
                    nb.ModifyBronze(i, nBronze + 1);
                }
            }
            reviewUpdated = true;
        }

        switch (wordsMode) {
            case 0:
                // Reverse runs in mode 0 only save. They never raise the lesson's stored star turn
                // or the scene phase.
                if (isReverseMode()){
                    saveNotebookChanges();
                    break;
                }

                // The star level is stored only when it beats the lesson's previous turn. For
                // example, an old turn of 2 and a new level of 3 stores 3 and marks the unit as
                // changed.
                int newUnit = getStarLevel();
                int currentLesson = getNoteBook().LessonToIndex(this.lessonIndex);
                int oldUnit = getNoteBook().ScheduleTurn(currentLesson);

                boolean updateUnitEnd = false;
                boolean updateWordEnd = false;
                if (newUnit > oldUnit) {
                    getNoteBook().ScheduleSetTurn(currentLesson, newUnit);
                    updateUnitEnd = true;
                }

                // Reads the scene phase before and after advancing it. A higher value afterwards
                // means the word stage moved forward.
                int oldPhase = analytics.PracticeHolder.session.getScenePhase(sceneIndex);
                analytics.PracticeHolder.session.advanceScenePhase(sceneIndex);
                int newPhase = analytics.PracticeHolder.session.getScenePhase(sceneIndex);
                if (newPhase > oldPhase) {
                    updateWordEnd = true;
                }

                EventBus.getDefault().post(new LessonTurnUpdateEvent(lessonIndex));
                saveNotebookChanges();

                // LoadStatusTask gets argument 4 when both the unit and the phase changed, 1 for
                // the unit only and 2 for the phase only. Notebook changes are saved before any of
                // them starts.
                if (updateUnitEnd && updateWordEnd) {
                    LoadStatusTask task = new LoadStatusTask();
                    task.unitStart = oldUnit;
                    task.unitEnd = newUnit;
                    task.wordStart = oldPhase;
                    task.wordEnd = newPhase;
                    task.execute(4);
                } else if (updateUnitEnd) {
                    LoadStatusTask task = new LoadStatusTask();
                    task.unitStart = oldUnit;
                    task.unitEnd = newUnit;
                    task.execute(1);
                } else if (updateWordEnd) {
                    LoadStatusTask task = new LoadStatusTask();
                    task.wordStart = oldPhase;
                    task.wordEnd = newPhase;
                    task.execute(2);
                }

                // Reported only when this run newly raised the lesson to 3 stars.
                if (newUnit >= 3 && updateUnitEnd)
                    ClassQuestManager.reportCode(2003);
                break;
            case 1:
                // 更新复习转次
                reciteSession.IncreaseReviewTurn();

                saveNotebookChanges();

                EventBus.getDefault().post(new ReviewTurnEvent());
                break;
            case 2:
                // Mode 2 runs LoadStatusTask(9) only in reverse mode with at least 10 questions.
                if (isReverseMode()) {
                    if (totalQuestions >= 10) {
                        LoadStatusTask task = new LoadStatusTask();
                        task.execute(9);
                    }
                }

                saveNotebookChanges();
                break;
        }

    }

    /**
     * Promotes temporary notebook data and updates modification times, then writes to storage only
     * if the notebook reports a change. Custom notebooks are left untouched.
     */
    public void saveNotebookChanges() {
        if (!customNotebook) {
            analytics.PracticeHolder.getNoteBook().AllTmpToRockAndUpdateModifiedTime();
            if (analytics.PracticeHolder.getNoteBook().IfChanged()){
                analytics.PracticeHolder.getNoteBook().jBookSave();
            }
        }
    }


    /**
     * Positions the bean by hearts: the spacer is split into thirds. For a 300 px spacer, 2 hearts
     * give 100 px, 3 or more give 200 px, and 0 or 1 give 0.
     */
    public void animateBeanMove() {
        // Captured once, so the end listener hides the bean based on the heart count at call time,
        // not at the moment the animation ends.
        final int levelHearts = hearts;

        final int unit = spaceToBean.getWidth() / 3;

        // Without animateFlag, the spacer animates back to the current beanSpaceWidth and the
        // heart-based value is not recomputed.
        if (animateFlag) {
            switch (levelHearts) {
                case 0:
                    beanSpaceWidth = 0;
                    break;
                case 1:
                    beanSpaceWidth = 0;
                    break;
                case 2:
                    beanSpaceWidth = unit;
                    break;
                case 3:
                    beanSpaceWidth = 2 * unit;
                    break;
                default:
                    beanSpaceWidth = 2 * unit;
                    break;
            }
        }

        beanAnimator = new ViewWidthHolder(spaceToBean);
        animateWidth(beanAnimator, beanSpaceWidth, 200, 25, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                packmanBean.setVisibility(levelHearts != 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void refreshBeanAnimation() {
        animateBeanMove();
    }

    /**
     * Shrinks or grows the progress line and the bean spacer by one question's share. Nothing
     * moves once hearts reach 0.
     */
    public void updateProgressBar() {
        if (hearts == 0)
            return;

        if (progressFullWidth == 0) {
            progressFullWidth = calcProgressWidth();
        }

        // 1 - (total - DataSize) / total reduces to DataSize / total. For example, total 20,
        // DataSize 5 and full width 800 give ratio 0.25 and a width of 200.
        float ratio = 1.0f - (float) ((totalQuestions - getReciteSession().DataSize()) * 1.0 / totalQuestions);
        int progressWidth = (int) (progressFullWidth * ratio);
        if (getReciteSession().DataSize() < totalQuestions) {
            // Width of the next position minus the current one. Continuing the example, (6 / 20) *
            // 800 = 240, so the step is 40 px, and the spacer moves by the same amount.
            float nextRatio = 1.0f - (float) ((totalQuestions - (getReciteSession().DataSize() + 1)) * 1.0 / totalQuestions);
            int step = (int) (progressFullWidth * nextRatio) - progressWidth;
            // Detects the untouched initial layout (full line, default spacer) and starts
            // beanSpaceWidth from the default size instead of its initial 0.
            if (progressLine.getWidth() == progressFullWidth && spaceToBean.getWidth() == getPackmanSpaceDefault()) {
                beanSpaceWidth = getPackmanSpaceDefault();
            }
            // 第一题不延迟
            long delay = ratio != 0.0f ? 250 : 0;
            beanSpaceWidth += step;
            beanSpaceAnimator = new ViewWidthHolder(spaceToBean);
            progressAnimator = new ViewWidthHolder(progressLine);
            animateWidth(beanSpaceAnimator, beanSpaceWidth, 300, delay, null);
            animateWidth(progressAnimator, progressWidth, 300, delay, null);
        }
    }

    /**
     * Fills and shows the explanation panel for one word. It stores currentWord,
     * currentExplanation and currentSentence, which later drive the speak and collect buttons.
     */
    public void showExplanation(boolean correct, View anchor, String word, String explanation,
                                String sentence, String translation) {
        hideExplainArea();
        currentWord = word;
        currentExplanation = explanation;
        currentSentence = sentence;
        // The label is based on the word notebook, the same one toggleCollectWord edits, so the
        // two stay in step.
        if (analytics.NoteBookHolder.getNoteBook().WordExist(word)) {
            collectTextView.setText("已添加");
        } else {
            collectTextView.setText("添加生词");
        }

        String wordText = AppUtils.getFirstPart(word);
        String kanjiText = AppUtils.getSecondPart(word);
        String tone = "";
        // When the second part equals the whole word, the word has no separate kanji form, so the
        // kanji line is cleared.
        if (kanjiText.equals(word)) {
            kanjiText = "";
        }
        if (!customNotebook) {
            tone = analytics.PracticeHolder.getToneLib().ReadTone(word);
        }

        if (TextUtils.isEmpty(tone)) {
            toneOneImage.setVisibility(View.GONE);
            toneTwoImage.setVisibility(View.GONE);
        } else {
            // The tone string is parsed into image resource ids. With none, both images are
            // hidden. With one, only the first is shown. With two or more, the first two are
            // shown.
            int[] toneImages = AppUtils.parseIntList(tone, 1);
            if (toneImages.length == 0) {
                toneOneImage.setVisibility(View.GONE);
                toneTwoImage.setVisibility(View.GONE);
            } else if (toneImages.length == 1) {
                toneOneImage.setVisibility(View.VISIBLE);
                toneTwoImage.setVisibility(View.GONE);
                toneOneImage.setImageResource(toneImages[0]);
            } else {
                toneOneImage.setVisibility(View.VISIBLE);
                toneTwoImage.setVisibility(View.VISIBLE);
                toneOneImage.setImageResource(toneImages[0]);
                toneTwoImage.setImageResource(toneImages[1]);
            }
        }

        wordTextView.setText(wordText);
        kanjiTextView.setText(kanjiText);
        explanationTextView.setText(explanation);

        // An empty sentence or "=" means there is no example. INVISIBLE, not GONE, keeps the panel
        // height steady between words.
        if (sentence.length() != 0 && !sentence.equals("=")) {
            sentenceGroup.setVisibility(View.VISIBLE);
            String furiganaSentence = analytics.ExpDictionaryHolder.lookupExpression(sentence);
            // Only a dictionary entry with furigana markup can use the furigana view. Otherwise
            // the raw sentence is shown with the word highlighted through Html.fromHtml.
            if (FuriganaUtils.isFuriganaMarkup(furiganaSentence)) {
                // With furigana hidden by preference, the markup is stripped to plain text, and
                // both labels get only a descent-sized top margin.
                if (AppPreferences.isFuriganaHidden()) {
                    sentenceTextView.setVisibility(View.VISIBLE);
                    sentenceFuriganaView.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) sentenceLabelTextView.getLayoutParams();
                    labelParams.topMargin = (int) sentenceLabelTextView.getPaint().descent();
                    sentenceLabelTextView.setLayoutParams(labelParams);
                    RelativeLayout.LayoutParams expLabelParams = (RelativeLayout.LayoutParams) expLabelTextView.getLayoutParams();
                    expLabelParams.topMargin = (int) expLabelTextView.getPaint().descent();
                    expLabelTextView.setLayoutParams(expLabelParams);
                    String plainSentence = FuriganaUtils.toPlainText(furiganaSentence);
                    sentenceTextView.setText(Html.fromHtml(AppUtils.highlightMatch(wordText, kanjiText, plainSentence)));
                } else {
                    sentenceTextView.setVisibility(View.GONE);
                    sentenceFuriganaView.setVisibility(View.VISIBLE);
                    String normalizedSentence = FuriganaUtils.toFuriganaText(furiganaSentence);
                    TextPaint paint = sentenceTextView.getPaint();
                    int[] range = FuriganaUtils.findBoldRange(wordText, kanjiText, sentence, furiganaSentence);
                    // The converted text is used if it still parses as markup. Otherwise the
                    // original markup is passed, together with the bold range computed against the
                    // raw sentence.
                    if (FuriganaUtils.isFuriganaMarkup(normalizedSentence)) {
                        sentenceFuriganaView.setTextWithSpan(paint, normalizedSentence, range[0], range[1]);
                    } else {
                        sentenceFuriganaView.setTextWithSpan(paint, furiganaSentence, range[0], range[1]);
                    }
                    // The sentence label is pushed down by the furigana line height, so it lines
                    // up with the base text rather than the readings above it.
                    int labelTopMargin = (int) (sentenceFuriganaView.getFuriganaHeight() + sentenceLabelTextView.getPaint().descent());
                    RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) sentenceLabelTextView.getLayoutParams();
                    labelParams.topMargin = labelTopMargin;
                    sentenceLabelTextView.setLayoutParams(labelParams);
                    RelativeLayout.LayoutParams expLabelParams = (RelativeLayout.LayoutParams) expLabelTextView.getLayoutParams();
                    expLabelParams.topMargin = (int) expLabelTextView.getPaint().descent();
                    expLabelTextView.setLayoutParams(expLabelParams);
                }
            } else {
                sentenceTextView.setVisibility(View.VISIBLE);
                sentenceFuriganaView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams labelParams = (RelativeLayout.LayoutParams) sentenceLabelTextView.getLayoutParams();
                labelParams.topMargin = (int) sentenceLabelTextView.getPaint().descent();
                sentenceLabelTextView.setLayoutParams(labelParams);
                RelativeLayout.LayoutParams expLabelParams = (RelativeLayout.LayoutParams) expLabelTextView.getLayoutParams();
                expLabelParams.topMargin = (int) expLabelTextView.getPaint().descent();
                expLabelTextView.setLayoutParams(expLabelParams);
                sentenceTextView.setText(Html.fromHtml(AppUtils.highlightMatch(wordText, kanjiText, sentence)));
            }
            sentenceTranslationTextView.setText(translation);
        } else {
            sentenceGroup.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams expLabelParams = (RelativeLayout.LayoutParams) expLabelTextView.getLayoutParams();
            expLabelParams.topMargin = (int) expLabelTextView.getPaint().descent();
            expLabelTextView.setLayoutParams(expLabelParams);
        }
        explainGroup.setVisibility(View.VISIBLE);
    }

    /**
     * True only while no heart has been lost.
     */
    public boolean isLessonFinished() {
        return hearts == maxHearts;
    }

    /**
     * Logs failure analytics and opens the fail screen with CLEAR_TOP. It does not finish this
     * activity; callers follow it with finishWithResult.
     */
    public void onChallengeFailed(){
        arrangeRightWrongByTime();
        analytics.AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_fail_lesson_distribute", lessonIndex);
        analytics.AnalyticsReporterHolder.getInstance().trackNamedEvent("z1_challenge_fail");
        analytics.AnalyticsReporterHolder.getInstance().recordEndTime();
        analytics.AnalyticsReporterHolder.getInstance().trackLearnTime("z1_challenge_fail_time_cost", analytics.AnalyticsReporterHolder.getInstance().getElapsedSeconds());
        analytics.AnalyticsReporterHolder.getInstance().trackHeartNumber("z1_challenge_fail_heart_number", hearts);
        analytics.AnalyticsReporterHolder.getInstance().trackNamedEvent("ztk_challenge_finish");
        analytics.AnalyticsReporterHolder.getInstance().recordEndTime();

        String bookName = DialogUtils.normalizeBookName(getNoteBook().GetBookName());
        analytics.AnalyticsReporterHolder.getInstance().logQuestEvent(bookName, sceneIndex, lessonIndex, 0);

        int percentage = (int) (reciteSession.DataSize() * 1.0f / totalQuestions * 100);
        analytics.AnalyticsReporterHolder.getInstance().trackAbortPercentage("z1_challenge_fail_passed_percentage", percentage);
        // Quest progress is granted even on failure, unless the config demands challenge_succ.
        // That substring is also contained in "always_challenge_succ".
        if (questIndex != -1 && questStepIndex != -1 && !challengeSuccessRequired) {
            EventBus.getDefault().post(new LessonProgressEvent(questIndex, questStepIndex));
        }

        Intent intent;
        if (isSpecialMode()) {
            intent = new Intent(this, ActivityStageFinishFail.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 1);
        } else {
            intent = new Intent(this, ActivityStageFinishFail.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);
        }
        intent.putExtra("com.bradedex.xz_cidao.VAL_LESSON", lessonIndex);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", sceneIndex);
        intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", wordsMode);
        intent.putExtra("com.bradedex.xz_cidao.VAL_USE_DEFAULT_NOTEBOOK", !customNotebook);

        startActivity(intent);
        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
    }

    /**
     * Logs finish analytics, possibly advances the quest step, and opens the finish screen with
     * the star level passed as VAL_HEART_NUM.
     */
    public void onChallengeFinished(){

        arrangeRightWrongByTime();
        analytics.AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_finish_lesson_distribute", lessonIndex);
        analytics.AnalyticsReporterHolder.getInstance().trackNamedEvent("z1_challenge_finish");
        analytics.AnalyticsReporterHolder.getInstance().recordEndTime();
        analytics.AnalyticsReporterHolder.getInstance().trackLearnTime("z1_challenge_finish_time_cost", analytics.AnalyticsReporterHolder.getInstance().getElapsedSeconds());
        analytics.AnalyticsReporterHolder.getInstance().trackHeartNumber("z1_challenge_finish_heart_number", hearts);
        analytics.AnalyticsReporterHolder.getInstance().trackNamedEvent("ztk_challenge_finish");
        analytics.AnalyticsReporterHolder.getInstance().recordEndTime();

        String bookName = DialogUtils.normalizeBookName(getNoteBook().GetBookName());
        analytics.AnalyticsReporterHolder.getInstance().logQuestEvent(bookName, sceneIndex, lessonIndex, 0);

        if (questIndex != -1 && questStepIndex != -1) {
            // full_star checks raw hearts >= 3, not getStarLevel, so with maxHearts 8 a run ending
            // on 3 to 5 hearts still counts.
            if (fullStarRequired) {
                if (hearts >= 3) {
                    EventBus.getDefault().post(new LessonProgressEvent(questIndex, questStepIndex));
                }
            } else {
                EventBus.getDefault().post(new LessonProgressEvent(questIndex, questStepIndex));
            }
        }

        Intent intent;
        if (isSpecialMode()) {
            intent = new Intent(this, ActivityStageFinish.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 1);
        } else {
            intent = new Intent(this, ActivityStageFinish.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 2);
        }
        intent.putExtra("com.bradedex.xz_cidao.VAL_LESSON", lessonIndex);
        intent.putExtra("com.bradedex.xz_cidao.VAL_HEART_NUM", getStarLevel());
        intent.putExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", sceneIndex);
        intent.putExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", wordsMode);
        intent.putExtra("com.bradedex.xz_cidao.VAL_USE_DEFAULT_NOTEBOOK", !customNotebook);

        startActivity(intent);
        overridePendingTransition(R.anim.activity_scale_alpha_in, R.anim.activity_none);
    }

    public boolean isWrongFlagSet() {
        return wrongAnswerFlag;
    }

    public boolean isAllowedToExit() {
        return true;
    }

    /**
     * Handles strings from the capture edit text in keyboard mode. The checks are ordered: W and S
     * become speak clicks while the explanation is visible, and before any letter is forwarded.
     */
    @Override
    public void onKeyCaptured(String string) {
        if (TextUtils.isEmpty(string))
            return;

        boolean keep = explainGroup != null && explainGroup.getVisibility() == View.VISIBLE;
        boolean hiddenExp = !keep;
        if (keep && ("w".equals(string) || "W".equals(string))) {
            wordGroup.callOnClick();
        } else if (keep && ("s".equals(string) || "S".equals(string))) {
            sentenceGroup.callOnClick();
        } else if (string.equals(" ")) {
            keyboardHandler.onInput(" ");
        } else if (hiddenExp && (string.equals("\uff0d") || string.equals("\u2014\u2014") || string.equals("-"))) {
            keyboardHandler.onInput("-");
        } else if (hiddenExp && string.equals("DEL")) {
            keyboardHandler.onDelete();
        } else if (string.equals("ENTER")) {
            hideShowcase();
            keyboardHandler.onEnter();
        } else if (string.equals("ESC")) {
            confirmExit();
        } else if (hiddenExp && string.matches("[a-zA-Z1-9]+")) {
            keyboardHandler.onInput(string);
        }
    }

    private void clearHint(){

    }

    public void onAnswerRight() {
        consecutiveFails = 0;
    }

    /**
     * Failures are counted only while wrongAnswerFlag is set. Otherwise a wrong answer leaves
     * consecutiveFails untouched.
     */
    public void onAnswerWrong(){
        if (wrongAnswerFlag) {
            consecutiveFails++;
            clearHint();
        }
    }

    /**
     * Example: a 1080 px screen, a 60 px default spacer and 90dp at density 3 (270 px) give 1080 -
     * (60 + 270) = 750 px.
     */
    private int calcProgressWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return (int) (dm.widthPixels - ((float) getPackmanSpaceDefault() + AppUtils.dpToPx(this, 90.0F)));
    }

    /**
     * Chooses the initial question type from scene and category. Category 2: scenes 0 to 3 give 1,
     * others 2. Category 0: scene 0 gives 0, scenes 1 to 3 give 1, others 2. Any other category: 0
     * to 6 give 0, 7 to 9 give 1, 10 to 15 give 2, and the rest give 3.
     */
    private int pickQuestionType(int sceneIndex, int bookCategory){
        int qType = 1;

        if (bookCategory == 2){
            if (sceneIndex < 0 || sceneIndex > 3)
                qType = 2;
        } else if (bookCategory == 0){
            if (sceneIndex == 0)
                qType = 0;
            else if (sceneIndex < 1 || sceneIndex > 3)
                qType = 2;
        }
        else {
            if (0 <= sceneIndex && sceneIndex <= 6)
                qType = 0;
            else if (7 <= sceneIndex && sceneIndex <= 9)
                qType = 1;
            else if (10 <= sceneIndex && sceneIndex <= 15)
                qType = 2;
            else
                qType = 3;
        }

        // 需要测试手写模式，请设置这里
        if (AppPreferences.isHandwritingTestMode()) {
            // The handwriting test preference overrides every branch above.
            qType = 3;
        }
        return qType;
    }

    public void refreshHintState() {
        wrongAnswerFlag = AppPreferences.isWrongHintEnabled();
        if (wrongAnswerFlag && challengeButton != null && challengeButton.getVisibility() != View.VISIBLE) {
        }
    }

    /**
     * EventBus delivers this by the onEvent name. It switches the action icon to handwriting help,
     * blocks the word prompt through answerFlag, and turns on failure counting.
     */
    public void onEvent(HandwritingRejectEvent handwritingRejectEvent) {
        answerFlag = true;
        updateChallengeIcon(0);
        wrongAnswerFlag = true;
    }

    /**
     * Forwards to the practice session only for the default notebook.
     */
    public void recordAnswer(String nbWord, int word_idx) {
        if (!customNotebook) {
            analytics.PracticeHolder.session.recordAnswer(nbWord, word_idx);
        }
    }

    public void onEvent(AnswerResultEvent evt){

    }

    /**
     * Posted when a fragment is done. It re-arms questionReady and advances to the next question.
     */
    public void onEvent(NextQuestionEvent2 event) {
        questionReady = true;
        nextQuestion();
    }

    /**
     * Acts only when questionReady has been cleared, and re-arms it at once, so one clear allows
     * at most one playback. Types 0, 6, 7 and 8 re-arm it without playing.
     */
    public void onEvent(WordPlayEvent event) {
        if (questionReady)
            return;

        questionReady = true;
        int qtype = reciteSession.CurrentQuestionType();
        if (qtype == 0 || qtype == 6 || qtype == 7 || qtype == 8) {
            return;
        }

        NoteBook nb = getNoteBook();
        String word = nb.ReadWord(reciteSession.GetRightNoteBookIdx());
        String[] meanings = analytics.DictionaryHolder.lookupExplanation(word);
        if (meanings != null) {
            // Plays the first field of the dictionary entry for the current right answer, unless
            // it is empty or "=".
            String tone = meanings[0];
            if (tone.length() > 0 && !tone.equals("=")) {
                AudioPlayer.getInstance().play(tone);
            }
        }
    }

    public boolean isTrainingOnly() {
        return trainingOnly;
    }

    /**
     * The default notebook adds a 1000 ms delay before playback. Custom notebooks play with the
     * player's current delay setting.
     */
    public int playDelayed(String word) {
        if (!customNotebook) {
            AudioPlayer.getInstance().setDelay(1000);
            return AudioPlayer.getInstance().play(word, true);
        }
        return AudioPlayer.getInstance().play(word, true);
    }

    public int playNow(String word) {
        if (!customNotebook) {
            return AudioPlayer.getInstance().play(word);
        }
        return AudioPlayer.getInstance().play(word);
    }

    /**
     * Checks run in order: full hearts, dead, not logged in, no network, three purchases used.
     * Only then does it show the 10-coin purchase dialog.
     */
    public void buyHeart() {
        if (hearts == maxHearts)
            return;

        if (hearts == 0) // 死亡的情况，不再响应
            return;

        if (analytics.SyncManagerHolder.getInstance().isNeedLogin()) {
            AppUtils.showLongToast("登录之后才能加血");
            return;
        }

        if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
            AppUtils.showLongToast("加血需要联网");
            return;
        }

        // 检测购买情况
        if (heartsBoughtCount >= 3) {
            AppUtils.showLongToast("您已经用完三次加血的机会");
            return;
        }

        analytics.AnalyticsReporterHolder.getInstance().trackNamedEvent("z3_use_pop_heart_quest");
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        // The coin balance is read once when the dialog is built. The positive button tests that
        // snapshot against the 10-coin price before calling the server.
        int coins = analytics.SyncManagerHolder.getInstance().getCurrentPoint();
        if (coins > 0)
            builder.content(String.format("您拥有%d金币", coins));
        builder.title(String.format("增加一点血需要%d金币", 10));
        builder.negativeText("取消").positiveText("加血").callback(
                new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();

                        if (coins < 10) {
                            DialogUtils.showMessage(getResources().getString(R.string.s_your_need_more_money), "", false, ActivityComplexChallenge.this);
                            return;
                        }

                        // 请求加血数据
                        requestHeartFromServer();
                    }
                });
        builder.cancelable(true);
        MaterialDialog dialog_1 = builder.build();
        dialog_1.show();
    }

    /**
     * Types 0 and 4 always need typed input. Every other type follows the keyboard requirement
     * from the config string.
     */
    public boolean requiresTyping() {
        int qtype = reciteSession.CurrentQuestionType();
        if (qtype == 0) {
            return true;
        } else if (qtype == 3) {
            return keyboardRequired;
        } else if (qtype == 4) {
            return true;
        } else {
            return keyboardRequired;
        }
    }

    /**
     * State 0 shows handwriting help, 1 done, 2 forward arrow and 3 change arrow. Any other value
     * leaves the icon as it is.
     */
    public void updateChallengeIcon(int state) {
        switch (state) {
            case 0:
                challengeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_handwriting_help));
                break;
            case 1:
                challengeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_done_red_48dp_pure_v5));
                break;
            case 2:
                challengeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_forward_red_48dp_v2));
                break;
            case 3:
                challengeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_change_red_48dp_v2));
                break;
            default:
                break;
        }
    }

    /**
     * After a correct answer, the spelling types 0, 3 and 4 show handwriting help when the
     * keyboard is enabled or the word prompt applies. A wrong answer always shows the forward
     * arrow.
     */
    public void updateActionIcon(boolean success){
        if (success) {
            switch (reciteSession.CurrentQuestionType()) {
                case 0:
                case 3:
                case 4:
                    if (isKeyboardEnabled() || shouldShowWordPrompt()) {
                        challengeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_handwriting_help));
                    } else {
                        challengeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_done_red_48dp_pure_v5));
                    }
                    break;

                default:
                    challengeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_done_red_48dp_pure_v5));
                    break;
            }
        } else {
            challengeButton.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_arrow_forward_red_48dp_v2));
        }
    }

    public boolean isTrainingFirst() {
        return trainingFirst;
    }

    public void noOpHook() {

    }

    public void requestFinish() {
        finishRequested = true;
    }

    /**
     * Only on the kana book, only for type 0, and never after a handwriting rejection.
     */
    public boolean shouldShowWordPrompt() {
        if (answerFlag)
            return false;
        if (isJapaneseBook) {
            return reciteSession.CurrentQuestionType() == 0;
        } else {
            return false;
        }
    }

    public boolean isKeyboardEnabled() {
        boolean defaultMode = keyboardRequired || AppPreferences.isKeyboardEnable();
        return defaultMode;
    }

    public MixRecite getReciteSession() {
        return reciteSession;
    }

    /**
     * The notebook depends on customNotebook. Calls made before onCreate parses the config
     * therefore get the practice notebook.
     */
    public NoteBook getNoteBook() {
        NoteBook mNoteBook;
        if (!customNotebook) {
            mNoteBook = analytics.PracticeHolder.getNoteBook();
        } else {
            mNoteBook = analytics.NoteBookVoiceHolder.getNoteBook();
        }
        return mNoteBook;
    }

    public boolean isReverseMode() {
        return wordsReversed;
    }

    /**
     * Rebuilds the queue from words answered wrong in this run. It returns true only if a new,
     * differently sized wrong set was arranged. On false, nextQuestion falls back to
     * startSecondaryChallenge.
     */
    public boolean refillWrongWords() {
        // Runs before the session reset, so the notebook's right and wrong bookkeeping uses this
        // run's allocated unit count, which is also read just below.
        arrangeRightWrongByTime();

        int allocatedUnitCount = analytics.PracticeHolder.session.getAllocatedUnitCount();
        analytics.PracticeHolder.session.reset();

        AudioPlayer.getInstance().stop();

        if (allocatedUnitCount == 0) {
            return false;
        }

        NoteBook nb = getNoteBook();

        List<Integer> wrongWordIndicesList = new ArrayList<>();
        for (int i = 0; i < nb.ShowSize(); i += 1) {
            // A word counts as wrong when its recite counter exceeds the allocated unit count. For
            // example, with a count of 3, words at 4 or more are requeued.
            if (allocatedUnitCount < nb.ReadReciteTimeT(i)) {
                wrongWordIndicesList.add(i);
            }
        }
        Collections.shuffle(wrongWordIndicesList);

        if (wrongWordIndicesList.size() == 0) {
            return false;
        } else if (wrongWordIndicesList.size() == wrongWordCount) {
            return false;
        }

        int[] wrongWordIndices = new int[wrongWordIndicesList.size()];
        for (int i = 0; i < wrongWordIndicesList.size(); i++) {
            wrongWordIndices[i] = wrongWordIndicesList.get(i);
        }
        // An empty third argument, where onCreate passes shuffled sentence indices.
        int[] recentWordIndices = new int[0];
        int[] methods;
        // In onCreate, autoArrange is set only in the branch that also fills selectedMethods.
        // Method 2 is used when that list is empty.
        if (selectedMethods.length != 0) {
            methods = new int[selectedMethods.length];
            for (int i_1 = 0; i_1 < selectedMethods.length; i_1++) {
                methods[i_1] = selectedMethods[i_1];
            }
        } else {
            methods = new int[]{2};
        }

        if (wrongWordIndices.length == 0)
            return false;

        reciteSession.Clear();
        if (!reciteSession.ArrangeDataWithMethodsV2(nb.GetPnb(), wrongWordIndices, recentWordIndices, methods)) {
            AppUtils.showLongToast("错词复习准备失败");
            return false;
        }

        hideExplainArea();
        updateProgressBar();
        AppUtils.showLongToast(String.format("开始复习%d个错词", wrongWordIndicesList.size()));
        wrongWordCount = wrongWordIndicesList.size();

        return true;
    }

    /**
     * Second pass over every notebook word, shuffled, using method 2 only. It switches wordsMode
     * to 0, so settlement treats the pass as a challenge. It does not show a question; callers
     * follow with nextQuestion.
     */
    public boolean startSecondaryChallenge() {

        analytics.PracticeHolder.session.reset();

        AudioPlayer.getInstance().stop();

        NoteBook nb = getNoteBook();

        List<Integer> wrongWordIndicesList = new ArrayList<>();
        for (int i = 0; i < nb.ShowSize(); i += 1) {
            wrongWordIndicesList.add(i);
        }
        Collections.shuffle(wrongWordIndicesList);

        int[] wrongWordIndices = new int[wrongWordIndicesList.size()];
        for (int i = 0; i < wrongWordIndicesList.size(); i++) {
            wrongWordIndices[i] = wrongWordIndicesList.get(i);
        }
        int[] recentWordIndices = new int[0];
        int[] methods = new int[]{2};
        if (wrongWordIndices.length == 0)
            return false;

        reciteSession.Clear();
        if (!reciteSession.ArrangeDataWithMethodsV2(nb.GetPnb(), wrongWordIndices, recentWordIndices, methods)) {
            AppUtils.showLongToast("二次闯关准备失败");
            return false;
        }

        wordsMode = 0;

        // Reverse mode for the second pass follows alwaysChallengeSuccess, replacing the value
        // computed in onCreate.
        this.wordsReversed = alwaysChallengeSuccess;

        hideExplainArea();
        updateProgressBar();
        directChallengeButton.setVisibility(View.GONE);
        AppUtils.showLongToast("学习结束、闯关开始");

        return true;
    }

    public void setTrainingOnly(boolean isTrainingOnly) {
        this.trainingOnly = isTrainingOnly;
    }

    public void setAutoArrange(boolean isAutoArrange) {
        this.autoArrange = isAutoArrange;
    }

    /**
     * Clears the failure state for a new round and shows the action button. Types 1, 2, 5, 6 and 7
     * get the done icon. Types 3, 4 and 8 get it only without the keyboard, and type 0 keeps its
     * icon.
     */
    public void resetRound(){
        wrongAnswerFlag = false;
        consecutiveFails = 0;
        clearHint();
        if (challengeButton.getVisibility() != View.VISIBLE) {
            challengeButton.show();
        }
        switch (reciteSession.CurrentQuestionType()) {
            case 1:
            case 2:
            case 5:
            case 6:
            case 7:
                updateChallengeIcon(1);
                break;
            case 3:
            case 4:
            case 8:
                if (!isKeyboardEnabled()) {
                    updateChallengeIcon(1);
                }
                break;
            default:break;
        }
    }

    /**
     * Advances the session. An empty queue may trigger a refill or a second pass, and after that
     * ends the run. Otherwise the fragment for the new question type is swapped in.
     */
    public void nextQuestion() {
        boolean generated = reciteSession.GenerageQuestionType();
        // The refill is tried first. If it fails, autoArrange is switched off for good and a
        // single second pass is attempted.
        if (autoArrange && !generated) {
            if (refillWrongWords()) {
                generated = reciteSession.GenerageQuestionType();
            } else {
                autoArrange = false;
                if (startSecondaryChallenge()) {
                    generated = reciteSession.GenerageQuestionType();
                }
            }
        }

        if (!generated) {
            if (nextQuestionScheduled)
                return;

            nextQuestionScheduled = true;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 300 ms later. alwaysChallengeSuccess forces success with 3 hearts, and
                    // lockedStars replaces hearts before settlement, so lock_succ_star2 always
                    // reports 2 stars.
                    if (alwaysChallengeSuccess)
                        ActivityComplexChallenge.this.hearts = 3;
                    if (ActivityComplexChallenge.this.hearts <= 0) {
                        onChallengeFailed();

                        finishWithResult();
                    } else {
                        if (lockedStars > 0) {
                            ActivityComplexChallenge.this.hearts = lockedStars;
                        }

                        // Order matters here: the result is settled into the notebook before the
                        // finish screen starts, and the activity finishes last.
                        settleLessonResult();
                        onChallengeFinished();

                        finishWithResult();
                    }

                } // end of run
            }, 300L);
            return;
        }

        // In challenge mode a run with no hearts ends at once, even with questions left. Other
        // modes keep going at 0 hearts.
        if (wordsMode == 0 && hearts <= 0) {
            // 闯关阶段，测试到死为止
            onChallengeFailed();

            finishWithResult();
            return;
        }

        animateFlag = false;

        // A new fragment instance replaces the old one for every question, and the matching
        // questionFragment field is overwritten.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        switch (reciteSession.CurrentQuestionType()) {
            case 0:
                questionFragment0 = SpellChallengeFragment.newInstance();
                transaction.replace(R.id.challengeArea,
                        questionFragment0);
                break;
            case 1:
                questionFragment1 = ChallengeSentenceFragment.newInstance();
                transaction.replace(R.id.challengeArea, questionFragment1);
                break;
            case 2:
                questionFragment2 = CombineSentenceChallengeFragment.newInstance();
                transaction.replace(R.id.challengeArea, questionFragment2);
                break;
            case 3:
                questionFragment3 = MeaningSpellFragment.newInstance();
                transaction.replace(R.id.challengeArea, questionFragment3);
                break;
            case 4:
                questionFragment4 = RomajiSpellChallengeFragment.newInstance();
                transaction.replace(R.id.challengeArea, questionFragment4);
                break;
            case 5:
                questionFragment5 = MeaningCombineSentenceFragment.newInstance();
                transaction.replace(R.id.challengeArea, questionFragment5);
                break;
            case 6:
                questionFragment6 = ChoiceChallengeFragment.newInstance();
                transaction.replace(R.id.challengeArea, questionFragment6);
                break;
            case 7:
                questionFragment7 = KanjiChoiceFragment.newInstance();
                transaction.replace(R.id.challengeArea, questionFragment7);
                break;
            case 8:
                questionFragment8 = KanjiSpellFragment.newInstance();
                transaction.replace(R.id.challengeArea, questionFragment8);
                break;
            default:
                break;
        } // endof switch
        transaction.commit(); // commit
    }

    public void resetAnswerFlag(){
        answerFlag = false;
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The action button, the explanation area and the hint text all act as "continue" and
            // post the type-specific event.
            case R.id.challengeActionButton:
            case R.id.explainContentArea:
            case R.id.hintNextTextView:
                postNextQuestionEvent();
                break;
            case R.id.collectTextView:
                toggleCollectWord(currentWord, currentExplanation);
                break;
            // Ends training and starts the second pass directly. autoArrange is cleared so an
            // empty queue ends the run instead of refilling.
            case R.id.directChallengeButton:
                startSecondaryChallenge();
                setAutoArrange(false);
                nextQuestion();
                break;
            case R.id.exit_button:
                confirmExit();
                break;
            case R.id.kanjiTextView:
            case R.id.wordGroup:
            case R.id.wordTextView:
                speakWord();
                break;
            case R.id.sentenceGroup:
                speakSentence();
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the session in a fixed order: extras and config, readiness checks, hearts,
     * dictionary and recite session, queue arrangement, first question type, views, then EventBus
     * registration. Any preparation failure finishes the activity before views exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complex_challenge);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (analytics.PracticeHolder.isEmpty()) {
            finish();
            return;
        }

        lessonIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_LESSON", 0);
        sceneIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0);
        wordsMode = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 0);
        ArrayList<Integer> methodList = getIntent().getIntegerArrayListExtra("com.bradedex.xz_cidao.VAL_METHOD_LIST");
        questIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", -1);
        questStepIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", -1);
        transitionType = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_ACTIVITY_TRANSITION_TYPE", 0);
        double sentenceRatio = getIntent().getDoubleExtra("com.bradedex.xz_cidao.VAL_SETENCE_RATIO", 1.0);
        String strCfg = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_REQUIRE_CHALLENGE_CONFIG");
        this.updateReviewLogic = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_UPDATE_REVIEW_LOGIC", false);

        lockedStars = 0;
        methodSpecify = false;
        trainingFirst = false;
        customNotebook = false;
        // Flags are found by substring. Because "always_challenge_succ" contains "challenge_succ",
        // it also sets challengeSuccessRequired.
        if (!TextUtils.isEmpty(strCfg)) {
            keyboardRequired = strCfg.contains("keyboard");
            fullStarRequired = strCfg.contains("full_star");
            challengeSuccessRequired = strCfg.contains("challenge_succ");
            // The first lock found wins, checked from 3 stars down to 1.
            if (strCfg.contains("lock_succ_star3")) {
                lockedStars = 3;
            } else if (strCfg.contains("lock_succ_star2")) {
                lockedStars = 2;
            } else if (strCfg.contains("lock_succ_star1")) {
                lockedStars = 1;
            }

            methodSpecify = strCfg.contains("method_specify");
            trainingFirst = strCfg.contains("training_first");
            alwaysChallengeSuccess = strCfg.contains("always_challenge_succ");
            customNotebook = strCfg.contains("custom_notebook");
        }

        if (!analytics.PracticeHolder.session.ready) {
            AppUtils.logInfo("incorrect stat finish");
            finish();
            return;
        }

        int taskColor = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_COLOR", 0);

        // A negative scene index leaves category 0. Lesson 0 uses 2 for the kana book and 1
        // otherwise. Other lessons ask the session for the scene's stage.
        int lessonCategory = 0;
        if (sceneIndex >= 0) {
            if (lessonIndex == 0) {
                String defaultBookName = DialogUtils.normalizeBookName(getNoteBook().GetBookName());
                if (defaultBookName.equals("日语五十音")) {
                    lessonCategory = 1+1;
                } else {
                    lessonCategory = 0+1;
                }
            } else {
                lessonCategory = analytics.PracticeHolder.session.getStage(sceneIndex);
            }
        }

        int sceneSerialIndex = sceneIndex;
        // Lesson 0 takes the scene position from the practice session, not from the extra.
        sceneSerialIndex = lessonIndex == 0 ? analytics.PracticeHolder.session.getCurrentSceneIndex() : sceneSerialIndex;
        int nextQuestion = pickQuestionType(sceneSerialIndex, lessonCategory);

        if (taskColor != 0) {
            backgroundColorRes = taskColor;
        }

        initSessionState();

        if (dictionary != null)
            dictionary.Dispose();
        dictionary = new Libary();
        dictionary.Initial();
        // The sentence library must open before anything else. Failure finishes without
        // registering for events.
        if (!dictionary.OpenDict(AppUtils.getSentenceLibPath())) {
            Toast.makeText(CiDaoApplication.getAppContext(), "语句数据读取错误!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (reciteSession != null)
            reciteSession.Dispose();
        reciteSession = new MixRecite();
        reciteSession.Initial();
        if (!reciteSession.PrepareData(AppUtils.getKanjiLibPath(), AppUtils.getSentenceLibPath(),
                AppUtils.getSentenceCombineDir() + "sentence_combine.ifo")) {
            Toast.makeText(CiDaoApplication.getAppContext(), "Mix Recite Prepare Fail!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (trainingFirst) {
            reciteSession.SwitchInternalMode(1);
        } else {
            reciteSession.SwitchInternalMode(0);
        }

        // Reverse mode means mode 0 with training_first, or mode 2. Wrong answers are removed from
        // the queue only in non-reverse runs, and that setting is applied only when training_first
        // is off.
        this.wordsReversed = (wordsMode == 0 && trainingFirst) || wordsMode == 2;
        if (!trainingFirst) {
            reciteSession.SetRemoveWrong(!this.wordsReversed);
        }

        NoteBook nb = getNoteBook();
        if (customNotebook)
            nb = analytics.NoteBookVoiceHolder.getNoteBook();

        recentWordIndices = new HashSet<>();
        int[] wordIndices = new int[nb.ShowSize()];
        // Words whose last appearance is less than 86,400 seconds old go into recentWordIndices.
        // settleLessonResult later skips them for the bronze bonus.
        int currentSecond = (int) (System.currentTimeMillis() / 1000);
        for (int i = 0; i < nb.ShowSize(); i++) {
            wordIndices[i] = i;
            if (currentSecond - nb.ReadAnyTimeT(i) < 24 * 60 * 60) { // 一天之内出现过
                recentWordIndices.add(i);
            }
        }

        // Sentence slots are notebook size times the ratio, truncated. For example, 40 words at
        // 0.5 give 20 slots. With a ratio above 1, the extra slots stay 0 because of the bounds
        // check.
        int sentenceLength = (int) (nb.ShowSize() * sentenceRatio);
        List<Integer> allSentenceIndicesList = new ArrayList<>();
        for (int i = 0; i < nb.ShowSize(); i++) {
            allSentenceIndicesList.add(i);
        }
        Collections.shuffle(allSentenceIndicesList);
        int[] allSentenceIndices = new int[sentenceLength];
        for (int i = 0; i < sentenceLength; i++) {
            if (i < allSentenceIndicesList.size()) {
                allSentenceIndices[i] = allSentenceIndicesList.get(i);
            }
        }

        boolean prepared = false;
        // Default arrangement applies only in mode 0 without method_specify. Otherwise a non-empty
        // method list is required. If neither branch applies, prepared stays false and the
        // activity finishes.
        if (!methodSpecify && wordsMode == 0) {
            prepared = reciteSession.ArrangeData(nb.GetPnb(), wordIndices, lessonCategory, nextQuestion);

        } else if (methodList.size() > 0) {
            int[] methods = new int[methodList.size()];
            for (int i = 0; i < methodList.size(); i++) {
                methods[i] = methodList.get(i);
            }
            prepared = reciteSession.ArrangeDataWithMethodsV2(nb.GetPnb(), wordIndices, allSentenceIndices, methods);
            if (trainingFirst) {
                // With training_first, the exact method sequences {0, 2, 8} and {0, 2} turn on
                // auto refill and training-only mode. This happens before initViews, so the
                // direct-challenge button is shown for them.
                if (methods.length == 3 && methods[0] == 0 && methods[1] == 2 && methods[2] == 8) {
                    this.autoArrange = true;
                    this.trainingOnly = true;
                } else if (methods.length == 2 && methods[0] == 0 && methods[1] == 2) {
                    this.autoArrange = true;
                    this.trainingOnly = true;
                }
            }
            selectedMethods = methods;
        }

        if (!prepared) {
            AppUtils.showLongToast("无法开始闯关，可能是例句或汉字不足。");
            finish();
            return;
        }

        // Captured before the first question is generated. It becomes the denominator for the
        // progress bar and the abort and fail percentages.
        totalQuestions = reciteSession.DataSize();

        if (!reciteSession.GenerageQuestionType()) {
            AppUtils.showLongToast("无法开始闯关，可能是例句或汉字不足。");
            finish();
            return;
        }

        if (!customNotebook)
            prepareOfflineVoice();

        // Views are built before EventBus registration, so event handlers never see unset view
        // fields.
        initViews();

        EventBus.getDefault().register(this);

        analytics.AnalyticsReporterHolder.getInstance().trackFirstEvent("z1_first_learn");
        analytics.AnalyticsReporterHolder.getInstance().trackReachEvent("z3_reach_learn", "");
        analytics.AnalyticsReporterHolder.getInstance().trackNewUserEvent("z4_newuser_reach_learn", "");
        analytics.AnalyticsReporterHolder.getInstance().trackNamedEvent("z1_challenge_start");
        analytics.AnalyticsReporterHolder.getInstance().trackLessonDistribute("z2_challenge_start_lesson_distribute", lessonIndex);
        analytics.AnalyticsReporterHolder.getInstance().recordStartTime();
        AppUtils.logInfo(String.format("Challenge Bookname %s, Lesson %d, Mode %d",
                DialogUtils.normalizeBookName(getNoteBook().GetBookName()),
                lessonIndex,
                wordsMode));

        ClassQuestManager.reportCode(2012);
    }

    /**
     * Pauses background voice downloads and unregisters from EventBus before releasing the session
     * and dictionary.
     */
    @Override
    protected void onDestroy() {
        FileDownloader.getImpl().pauseAll();
        EventBus.getDefault().unregister(this);

        if (reciteSession != null)
            reciteSession.Dispose();
        if (dictionary != null)
            dictionary.Dispose();
        System.gc();

        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && keyboardMode) {
            if (keyboardInput != null)
                keyboardInput.requestCaptureFocus();
        }
    }

    /**
     * Audio is stopped on pause only in training-first sessions. Other sessions let playback
     * continue.
     */
    @Override
    public void onPause() {
        super.onPause();

        analytics.AnalyticsReporterHolder.getInstance().onActivityPaused(this);

        if (isTrainingFirst()) {
            AudioPlayer.getInstance().stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        CiDaoApplication.setCurrentActivity(this);

        analytics.AnalyticsReporterHolder.getInstance().onActivityResumed(this);
    }

    protected ActionButton packmanButton;

    /**
     * Highlights the hint text with a one-button showcase. postNextQuestionEvent and Enter key
     * handling hide it again through hideShowcase.
     */
    public void showShowcase() {
        String buttonString = "了解";
        showcaseView = new ShowcaseView.Builder(this)
                .withNewStyleShowcase()
                .setTarget(new ViewTarget(hintNextTextView))
                .setStyle(R.style.CustomShowcaseTheme2)
                .replaceEndButton(R.layout.showcase_button)
                .build();
        showcaseView.setButtonText(buttonString);
        showcaseView.show();
    }

    private void hideShowcase() {
        if (showcaseView != null) {
            showcaseView.hide();
        }
    }

    /**
     * With transition type 2 from the launch extra, the exit uses the scale-out animation. Other
     * values use the default.
     */
    public void exitChallenge() {
        if (isSpecialMode()) {
            hideMainLayout();
        } else {
            finish();
            if (transitionType == 2) {
                overridePendingTransition(R.anim.activity_none, R.anim.activity_scale_alpha_out);
            }
        }
    }

    /**
     * Saves notebook changes before leaving, so an aborted run keeps its progress.
     */
    public void exitAndSave() {
        saveNotebookChanges();
        exitChallenge();
    }

    /**
     * Reset to 0 by initSessionState.
     */
    public int reviveCount = 0;
    /**
     * Read from VAL_ACTIVITY_TRANSITION_TYPE in onCreate and used only by exitChallenge.
     */
    private int transitionType;
}
