/*
 * Runs one word-recitation session over the practice notebook. onCreate checks the shared
 * PracticeHolder state, builds a Recite session from the notebook's entries and opens the sentence
 * dictionary. showNextWord then takes each card through prepareChoices, bindWordViews and
 * showReciteLayout, in that order. Taps arrive in onClick and handwriting results arrive as
 * EventBus events; both end in ChooseRight or ChooseWrong on the session, usually after a short
 * uiHandler delay guarded by isTransitioning. A remaining size of zero sends control to
 * onReciteComplete, and completion or abort commits the session to the notebook, saves it and
 * returns a result Intent carrying the lesson index and end flags.
 */
package com.bradedex.xz_cidao.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import cimi.com.easeinterpolator.EaseQuadInOutInterpolator;

import com.afollestad.materialdialogs.MaterialDialog;
import com.airbnb.lottie.LottieAnimationView;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.PackCore.Libary;
import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.voltmemomobile.PackCore.Recite;
import com.bradedex.voltmemomobile.PackCore.ToolKit;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.handwriting.HandWritingView;
import com.bradedex.xz_cidao.module.handwriting.HandwritingDictionary;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.CardElevationHolder;
import com.bradedex.xz_cidao.tool.LottieSegmentParser;
import com.bradedex.xz_cidao.ui.widget.furigana.FuriganaUtils;
import com.bradedex.xz_cidao.ui.widget.furigana.SentenceFuriganaView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import analytics.ConfigHolder;
import analytics.ExpDictionaryHolder;
import analytics.AnalyticsReporterHolder;
import analytics.CourseBookHolder;
import analytics.NoteBookHolder;
import analytics.PracticeHolder;

import audio.AudioPlayer;

import de.greenrobot.event.EventBus;



import events.AppEvents;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

/**
 * Serves as the single click listener for every tappable view wired in bindViews; onClick routes
 * each tap by view id.
 */
public class ActivityRecite extends Activity implements View.OnClickListener {

    /**
     * Owns the session for this screen: recreated in onCreate, disposed in onDestroy, and every
     * answer path reads the current word from it with RightWordGet.
     */
    private Recite reciteSession = null;

    /**
     * Course filter passed to the session, where 0 means no filter and gives an empty course list;
     * lesson 1 together with kana mode also decides whether the teacher-video banner shows.
     */
    protected int lessonIndex;
    /**
     * 0 is a normal pass, 1 a review pass and 2 a pass that ends in a one-button dialog; onCreate
     * maps any other value to 0, and onReciteComplete branches on it.
     */
    protected int learnMode;
    /**
     * Colour resource id from the intent; 0 keeps the layout's own colour, and the value must be
     * set before bindViews reads it.
     */
    protected int themeColorId = 0;
    /**
     * Both flags are set from the same book-name test in onCreate, so for a whole session they are
     * either both true or both false.
     */
    protected boolean isKanaMode = false;
    protected boolean isHandwritingMode = false;

    /**
     * True only while bindWordViews has bound handwriting data for the current kana; it makes the
     * next button count as right and turns the float button into an answer-replay control.
     */
    protected boolean isHandwritingStageV2 = false; // 是否可以手写
    /**
     * When true, completion raises the bronze value of notebook entries that were not read in the
     * last day, and updateTurn is reported back.
     */
    private boolean updateReviewLogic = false; // 是否更新复习状态
    /**
     * Notebook indexes whose ReadAnyTimeT is less than 86400 seconds before session start; filled
     * once in onCreate and read only at completion.
     */
    private Set<Integer> recentWordIndexes; //最近一天学过的单词id
    protected int sceneIndex;
    /**
     * Quest position from the intent; -1 in either this or the step index means the session
     * belongs to no quest, which selects the relearn dialog at completion.
     */
    protected int questIndex = 0;
    protected int questStepItemIndex = 0;
    private boolean ignoreQuestDoneEvent = false;
    /**
     * Set by the finishing helpers so that onPause and onDestroy skip a second stopVoice.
     */
    protected boolean isFinishing;
    /**
     * True during the 500 or 800 ms delay after an answer; the choice and next handlers return
     * early while it is set, so one card cannot be scored twice.
     */
    protected boolean isTransitioning;

    //Views
    protected TextView wordText;
    protected TextView explanationText;
    protected TextView kanjiText;
    protected ProgressBar reciteProgressBar;
    protected TextView firstExplanationText;
    protected TextView secondExplanationText;
    protected ImageView wordToneOneImage;
    protected ImageView wordToneTwoImage;

    protected TextView firstChoiceTag;
    protected TextView secondChoiceTag;

    protected ImageView firstMarkView;
    protected ImageView secondMarkView;

    protected CardView wordCardView;


    protected View explainContentArea;

    protected ViewGroup wordGroup;
    protected ViewGroup explanationGroup;

    protected ViewGroup knowGroup;
    protected ViewGroup choiceGroup;
    protected TextView idontknowText;
    protected TextView iknowText;
    protected ViewGroup firstGroup;
    protected ViewGroup secondGroup;
    protected ViewGroup nextGroup;
    protected TextView nextText;
    protected View mainColorView;
    protected TextView knowLabelText;
    protected TextView choiceLabelText;
    protected TextView nextLabelText;
    protected TextView expLabelText;
    protected TextView sentenceLabelText;
    protected Button exitButton;
    protected ActionButton collectFloatButton;

    protected ViewGroup revealGroup;
    protected ActionButton revealButton;

    //handwriting
    protected ViewGroup handwritingGroup;
    protected HandWritingView handwritingView;
    protected LottieAnimationView handwritingBackgroundView;


    /**
     * Sent back as the RECITE_IS_END extra; only onReciteComplete sets it to true.
     */
    protected boolean isReciteFinished;
    protected ScrollView explainScrollView;

    /**
     * Example sentence for the current word, or empty when loadExplain found no two-line entry; it
     * is also the key handed to AudioPlayer for sentence playback.
     */
    protected String currentExplain;
    protected TextView sentenceText;
    protected SentenceFuriganaView sentenceFuriganaView;
    protected TextView sentenceTranslationText;
    protected ViewGroup sentenceGroup;
    protected ViewGroup sentenceContainerGroup;


    protected ViewGroup teacherVideoHintGroup;
    protected TextView teacherVideoHintText;
    protected String currentWord;
    protected String currentReading;
    protected String currentExplainTranslation;
    /**
     * In normal books exactly one of these two is true; in kana mode prepareChoices may set both
     * when both options match the word's romaji.
     */
    protected boolean isFirstChoiceRight;
    protected boolean isSecondChoiceRight;

    protected int totalWordCount;
    /**
     * Last value passed to setStage.
     */
    protected int stage;

    /**
     * Mirrors whether the current word is in the NoteBookHolder notebook, so setCollectedState can
     * skip restyling when nothing changed.
     */
    private boolean isCollected;
    /**
     * Sentence dictionary opened from AppUtils.getSentenceLibPath; loadExplain reads example
     * sentences from it.
     */
    private Libary dictionary = null;
    /**
     * Texts shown in the two choice slots: one from RightExplainGet and one from WrongExplainGet,
     * in the order drawn by prepareChoices.
     */
    protected String firstChoiceExplain;
    protected String secondChoiceExplain;

    /**
     * Holds the parsed per-stroke frame ranges of the current kana animation; assigned only when
     * the kana has a Lottie view.
     */
    private LottieSegmentParser kanaAnimationHelper;

    protected boolean isWaitingHint;
    /**
     * 0 while asking know or don't-know, 1 while the two choices are shown, 2 while reading the
     * answer or handwriting.
     */
    protected int viewState;
    protected Random random;
    /**
     * Set when the review-logic pass ran at completion, and returned as the UPDATE_TURN extra.
     */
    private boolean updateTurn = false; //是否更新了Turn

    /**
     * Gates stroke-by-stroke animation in playHandwritingFrame; reset to false for each kana and
     * set to true only once the answer is revealed, after a wrong attempt or a float-button tap.
     */
    private boolean isAnimationAllowed = false;
    /**
     * True while the dotted placeholder image sits in the Lottie view instead of the kana
     * animation, so the reveal paths know to load the animation first.
     */
    private boolean isShowingPlaceholder = false; // 标记是否正在显示占位动画

    /**
     * Created while the activity is built on the main thread, so delayed answer steps run on the
     * UI thread; onDestroy clears its queue.
     */
    private Handler uiHandler = new Handler();

    /**
     * Looks up every view, attaches this activity as click listener, clears the text views, then
     * applies the kana labels and theme colours; onCreate calls it after the theme colour is read
     * and before any word is bound.
     */
    private void bindViews() {
        handwritingView = (HandWritingView) findViewById(R.id.handwritingView);
        handwritingBackgroundView = (LottieAnimationView) findViewById(R.id.handwritingBackgroundImageView);
        teacherVideoHintGroup = (ViewGroup) findViewById(R.id.teacherVideoHintGroup);
        teacherVideoHintText = (TextView) findViewById(R.id.teacherVideoHintTextView);
        teacherVideoHintGroup.setOnClickListener(this);
        handwritingGroup = (ViewGroup) findViewById(R.id.handwritingGroup);
        sentenceText = (TextView) findViewById(R.id.sentenceTextView);
        sentenceFuriganaView = (SentenceFuriganaView) findViewById(R.id.sentence_furiganaView);
        sentenceTranslationText = (TextView) findViewById(R.id.sentenceTranslationTextView);
        explainScrollView = (ScrollView)findViewById(R.id.explainScrollView);
        sentenceGroup = (ViewGroup) findViewById(R.id.sentenceGroup);
        sentenceContainerGroup = (ViewGroup) findViewById(R.id.sentence_group);
        explainScrollView.setOnClickListener(this);
        sentenceGroup.setOnClickListener(this);
        collectFloatButton = (ActionButton)findViewById(R.id.collectFloatButton);
        collectFloatButton.setOnClickListener(this);
        reciteProgressBar = (ProgressBar)findViewById(R.id.reciteProgressBar);
        explanationGroup = (ViewGroup)findViewById(R.id.explanationGroup);
        exitButton = (Button)findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);
        firstMarkView = (ImageView)findViewById(R.id.firstMark);
        secondMarkView = (ImageView)findViewById(R.id.secondMark);
        firstGroup = (ViewGroup)findViewById(R.id.firstGroup);
        secondGroup = (ViewGroup)findViewById(R.id.secondGroup);
        kanjiText = (TextView)findViewById(R.id.kanjiTextView);
        explanationText = (TextView)findViewById(R.id.explanationTextView);
        wordGroup = (ViewGroup)findViewById(R.id.wordGroup);
        firstExplanationText = (TextView)findViewById(R.id.firstExplanation);
        secondExplanationText = (TextView)findViewById(R.id.secondExplanation);
        wordText = (TextView)findViewById(R.id.wordTextView);
        wordToneOneImage = (ImageView)findViewById(R.id.word_toneOne);
        wordToneTwoImage = (ImageView)findViewById(R.id.word_toneTwo);
        choiceGroup = (ViewGroup)findViewById(R.id.choiceGroup);
        knowGroup = (ViewGroup)findViewById(R.id.knowGroup);
        nextGroup = (ViewGroup)findViewById(R.id.nextGroup);
        firstChoiceTag = (TextView)findViewById(R.id.firstChoiceTag);
        secondChoiceTag = (TextView)findViewById(R.id.secondChoiceTag);
        mainColorView = findViewById(R.id.mainColorView);
        idontknowText = (TextView)findViewById(R.id.idontknowTextView);
        iknowText = (TextView)findViewById(R.id.iknowTextView);
        nextText = (TextView)findViewById(R.id.nextTextView);
        expLabelText = (TextView)findViewById(R.id.expLabelTextView);
        sentenceLabelText = (TextView)findViewById(R.id.label_sentence);
        knowLabelText = (TextView)findViewById(R.id.knowLabelTextView);
        choiceLabelText = (TextView)findViewById(R.id.choiceLabelTextView);
        nextLabelText = (TextView)findViewById(R.id.nextLabelTextView);
        choiceLabelText.setOnClickListener(this);
        explainContentArea = findViewById(R.id.explainContentArea);
        explainContentArea.setOnClickListener(this);
        wordCardView = (CardView)findViewById(R.id.wordCard);
        wordCardView.setOnClickListener(this);
        idontknowText.setOnClickListener(this);
        iknowText.setOnClickListener(this);
        nextText.setOnClickListener(this);
        wordGroup.setOnClickListener(this);
        firstGroup.setOnClickListener(this);
        secondGroup.setOnClickListener(this);
        // The word, reading and sentence views keep the Japanese locale, while the choice texts
        // are switched between locales on each card by showNextWord and showAnswerFeedback.
        AppUtils.applyTextLocale(wordText, Locale.JAPANESE);
        AppUtils.applyTextLocale(kanjiText, Locale.JAPANESE);
        AppUtils.applyTextLocale(sentenceText, Locale.JAPANESE);
        wordText.setText("");
        kanjiText.setText("");
        explanationText.setText("");
        sentenceText.setText("");
        sentenceTranslationText.setText("");

        // For the kana book the prompt labels are replaced with kana-specific texts; the same
        // book-name test turns on kana mode in onCreate.
        if ( DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName()).equals("日语五十音")){
            expLabelText.setText("假名");
            knowLabelText.setText("请回忆假名并判断是否认识");
            choiceLabelText.setText("我不知道选哪个假名");
            nextLabelText.setText("请阅读罗马音和假名");
        }

        if (themeColorId != 0){
            mainColorView.setBackgroundColor(ContextCompat.getColor(this, themeColorId));
        }

        // Reads the platform's selectableItemBackground; only when it is a RippleDrawable are the
        // status bar darkened from the theme colour and ripple backgrounds applied.
        TypedArray array = obtainStyledAttributes(new int[] { android.R.attr.selectableItemBackground });
        if (array.getDrawable(0) instanceof RippleDrawable) {
            RippleDrawable drawable = (RippleDrawable) array.getDrawable(0);
            // A second getDrawable call gives the sentence container its own drawable object
            // instead of sharing the word text's one.
            RippleDrawable sentenceDrawable = (RippleDrawable) array.getDrawable(0);
            int statusBarColor = AppUtils.darkenColor(ContextCompat.getColor(this, themeColorId));
            getWindow().setStatusBarColor(statusBarColor);
            wordText.setBackground(drawable);
            sentenceContainerGroup.setBackground(sentenceDrawable);
        }

        // The TypedArray is recycled only after both drawables have been taken from it.
        array.recycle();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.collectFloatButton:
                // In the handwriting stage the float button reveals the answer: a placeholder is
                // swapped for the kana animation, stroke animation is allowed, then the canvas is
                // cleared and the answer plays. Otherwise it adds or removes the word in the
                // notebook.
                if(isHandwritingStageV2){
                    if(isShowingPlaceholder){
                        isShowingPlaceholder = false;
                        handwritingBackgroundView.setAnimation(handwritingView.getKanaLottieViewIdId());
                    }
                    isAnimationAllowed = true;
                    onHandwritingChecked();
                }
                else toggleCollect();break;

            case R.id.firstGroup:
                // Each slot is scored by the right-answer flag that prepareChoices set for it.
                showAnswerFeedback(isFirstChoiceRight);
                break;

            case R.id.idontknowTextView:
                onDontKnow();
                break;

            case R.id.iknowTextView:
                onIKnow();
                break;

            case R.id.nextTextView:
				// Ignored during an answer delay. In the handwriting stage moving on counts as
				// right; otherwise the user reached this button through don't-know, so the card is
				// scored wrong.
				if(isTransitioning) break;
				if(isHandwritingStageV2)advanceAfterRight();
				else onChoiceWrong();
                break;

            case R.id.choiceLabelTextView:
                // Tapping the choice prompt works as giving up, the same as don't-know.
                onDontKnow();
                break;

            case R.id.wordGroup:
            case R.id.wordCard:
            case R.id.explainContentArea:
                // Tapping the word or its explanation replays the word voice and pulses the card
                // shadow.
                playRightWordVoice();
                animateCardElevation();
                break;

            case R.id.secondGroup:
                showAnswerFeedback(isSecondChoiceRight);
                break;

            case R.id.exit_button:
                showExitDialog();
                break;

            case R.id.sentenceGroup:
                playSentenceVoice();
                break;

            case R.id.teacherVideoHintGroup:
                // Storing this hint hides the video banner in later sessions, see
                // showVideoHintIfNeeded.
                AppPreferences.setHint(true, "hint_video_pop_click");
                showKanaHintDialog(true);
                break;

            default:
                break;
        }
    }

    /**
     * Clears the per-session flags and returns to stage 0 and view state 0; onCreate calls it
     * before computing the kana flags, since it sets them to false.
     */
    private void resetState(){
        isCollected = false;
        isWaitingHint = false;
        isKanaMode = false;
        isHandwritingMode = false;
        isHandwritingStageV2 = false;
        isFinishing = false;
        isTransitioning = false;
        stage = 0;
        viewState = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recite_u2);
        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // A session needs a prepared PracticeHolder; without one the activity closes before any
        // view is bound.
        if (PracticeHolder.isEmpty()) {
            finish();
            return;
        }
        // A session whose ready flag is false also closes the screen at once.
        if(!PracticeHolder.session.ready){
            AppUtils.logDebug("recite incorrect stat finish");
            finish();
            return;
        }

        //get param
        int lessonIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_LESSON", 0);
        int themeColorId = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_COLOR", 0);
        int learnMode = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_WORDS_MODE", 0);
        int repeatTimes = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_RECITE_REPEAT_TIMES", 1);
        // Quest and review flags come from the starting intent; quest indexes that are absent
        // default to -1.
        sceneIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SCENE_IDX", 0);
        questIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", -1);
        questStepItemIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", -1);
        ignoreQuestDoneEvent = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_IGNORE_QUEST_DONE_EVENT", false);
        updateReviewLogic = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_UPDATE_REVIEW_LOGIC", false);
        this.lessonIndex = lessonIndex;

        // A zero colour keeps the field's default, so bindViews skips setting a background colour.
        if (themeColorId != 0){
            this.themeColorId = themeColorId;
        }
        // Any learnMode outside 0 to 2, for example 5, falls back to 0.
        if(learnMode != 0 && learnMode != 1 && learnMode != 2){
            this.learnMode = 0;
        }
        else this.learnMode = learnMode;


        resetState();

        bindViews();

        random = new Random();

        // The dictionary and session are created fresh in each onCreate, and any earlier instance
        // is disposed first.
        if(dictionary != null) dictionary.Dispose();
        dictionary = new Libary();
        dictionary.Initial();


        // Kana and handwriting mode both follow from the book name, the same test bindViews uses
        // for its labels.
        isHandwritingMode = isKanaMode = DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName()).equals("日语五十音");
        if(reciteSession != null) reciteSession.Dispose();
        reciteSession = new Recite();
        reciteSession.Initial();
        // Without the sentence dictionary there are no example sentences, so the activity shows a
        // toast and closes.
        if(!dictionary.OpenDict(AppUtils.getSentenceLibPath())){
            AppUtils.showLongToast("获取语句数据失败");
            finish();
            return;
        }

        NoteBook library = PracticeHolder.getNoteBook();
        // An empty notebook closes the screen before any session data is built.
        if(library.ShowSize() == 0){
            AppUtils.showLongToast("出错啦！没有找到单词。请重新选择。");
            finish();
            return;
        }

        // Each notebook index goes into wordList in order, and an entry whose ReadAnyTimeT is
        // under 86400 seconds old is marked recent: an entry read 3600 seconds ago is recent, one
        // read 90000 seconds ago is not.
        recentWordIndexes = new HashSet<>();
        int current_t = (int)(System.currentTimeMillis() / 1000);
        int[] wordList = new int[library.ShowSize()];
        for(int i=0; i<library.ShowSize(); i++){
            wordList[i] = i;
            int past_t = library.ReadAnyTimeT(i);
            if(current_t - past_t < 60*60*24){
                recentWordIndexes.add(i);
            }
        }

        //限定课程
        int[] courseList;
        // A nonzero lessonIndex limits the session to that course; zero passes an empty list.
        if(lessonIndex != 0)   courseList = new int[]{lessonIndex};
        else   courseList = new int[]{};

        // With AppPreferences.isDisabledFeature true, repeats are raised to at least 2; then any
        // value below 1 becomes 1. A requested 0 therefore gives 1 normally and 2 with the flag
        // set.
        if(AppPreferences.isDisabledFeature() && repeatTimes < 2){
            repeatTimes = 2;
        }
        if(repeatTimes < 1){
            repeatTimes = 1;
        }

        // Handwriting mode passes the "repeat_three" option string to Set, where other books pass
        // an empty string.
        if(isHandwritingMode){
          reciteSession.Set(library.GetPnb(), wordList, repeatTimes, 10, "repeat_three", courseList);
        }else{
          reciteSession.Set(library.GetPnb(), wordList, repeatTimes, 10, "", courseList);
        }

        // The size right after Set is the total used for all progress figures; zero means nothing
        // was scheduled, and the activity closes.
        this.totalWordCount = reciteSession.GetDataSize();
        if (this.totalWordCount == 0){
            AppUtils.showLongToast("出错啦！数据准备错误。请重新选择。");
            finish();
            return;
        }

        // Voice preparation is requested before the first word is shown.
        prepareOfflineVoice();

        isReciteFinished = false;

        refreshAndShowWord();

        AnalyticsReporterHolder.getInstance().trackFirstEvent("z1_first_learn");
        AnalyticsReporterHolder.getInstance().trackCustomEvent("z3_reach_learn", "");
        AnalyticsReporterHolder.getInstance().trackNewUserEvent("z4_newuser_reach_learn", "");
        AnalyticsReporterHolder.getInstance().trackNamedEvent("z1_learn_start");
        AnalyticsReporterHolder.getInstance().recordStartTime();
        // Registration comes after the first word is bound; handwriting events that arrive later
        // drive scoring through the onEvent methods.
        EventBus.getDefault().register(this);

        AppUtils.logInfo(String.format("Learn Bookname %s, Lesson %d, Mode %d",
                DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName()),
                this.lessonIndex, this.learnMode));

        // Records that the learn stage has been seen.
        if (!AppPreferences.hasHint("hint_stage_learn"))
            AppPreferences.setHint(true, "hint_stage_learn");

        showVideoHintIfNeeded();
        ClassQuestManager.reportCode(2011);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending answer steps are dropped, so none of them call into the session after it is
        // disposed below.
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }

        // All FileDownloader tasks are paused when this screen is destroyed.
        com.liulishuo.filedownloader.FileDownloader.getImpl().pauseAll();

        // The finishing helpers have already stopped audio and set isFinishing.
        if (!isFinishing)
            stopVoice();
        if (reciteSession != null)
            reciteSession.Dispose();

        if (dictionary != null)
            dictionary.Dispose();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Receives word-play events and does nothing with them.
     */
    public void onEvent(AppEvents.WordPlayEvent event) {
    }

    /**
     * A correct kana plays sound 1 and after 500 ms is scored right, like a tapped choice. A wrong
     * one plays sound 2 and after 500 ms reveals the answer animation and clears the canvas,
     * leaving the same kana on screen without scoring it.
     */
    public void onEvent(AppEvents.HandwritingResultEvent event) {
        if (event.isCorrect) {
            ConfigHolder.getInstance().playSound(1);
            isTransitioning = true;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isTransitioning = false;
                    reciteSession.ChooseRight();
                    if (reciteSession.GetDataSize() == 0)
                        onReciteComplete();
                    else
                        showNextWord();
                }
            }, 500);
        } else {
            ConfigHolder.getInstance().playSound(2);
            isTransitioning = true;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isTransitioning = false;
                    if(isHandwritingStageV2){
                        //如果占位图在显示，换成假名动画
                        if(isShowingPlaceholder){
                            isShowingPlaceholder = false;
                            handwritingBackgroundView.setAnimation(handwritingView.getKanaLottieViewIdId());
                        }
                        isAnimationAllowed = true;
                    }
                    onHandwritingChecked();
                }
            }, 500L);
        }
    }

    /**
     * Once the user starts a stroke, the looping demonstration animation stops so it does not play
     * under the writing.
     */
    public void onEvent(AppEvents.WriteStartEvent event){
        if(handwritingBackgroundView != null && handwritingBackgroundView.isAnimating()){
            handwritingBackgroundView.cancelAnimation();
        }
    }

    /**
     * The stroke count doubles as the segment index for playHandwritingFrame; after at least one
     * stroke the segment waits 200 ms, while a count of zero plays at once.
     */
    public void onEvent(AppEvents.WriteProgressEvent event){
        if(handwritingView.getHandWriteCount() > 0){
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playHandwritingFrame(handwritingView.getHandWriteCount());
                }
            }, 200);
        }
        else
            playHandwritingFrame(handwritingView.getHandWriteCount());
    }

    /**
     * 播放当前单词的语音
     */
    private void playRightWordVoice() {
        // The session's current right word is the text passed to AudioPlayer; bindWordViews splits
        // this same string on "|".
        String rightWord = reciteSession.RightWordGet();
        AudioPlayer.getInstance().play(rightWord);
    }

    /**
     * 播放例句语音
     *
     */
    public void playSentenceVoice() {
        // Only a sentence that passes hasExplain is played, and the sentence text itself is the
        // audio key.
        if(hasExplain(currentExplain)) {
           AudioPlayer.getInstance().play(currentExplain);
        }
    }

    /**
     * 用于假名学习的提示
     */
    private void showKanaHintDialog(boolean hasCancel) {
        // hasCancel only picks the title; the dialog is never cancelable, and its positive button
        // opens the teacher video.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        if (hasCancel)
            builder.title("这是什么？");
        else
            builder.title("初学者注意");
        builder.content("如果您是第一次接触日语，建议您先跟着まき先生学习日语入门知识。再记忆练习假名，这样才能学好。");
        builder.negativeText("不学").positiveText("跟老师学").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                openVideoLearn();
            }
        });
        builder.cancelable(false);
        builder.build().show();
    }

    /**
     * //为待背诵的单词准备离线语音
     */
    private void prepareOfflineVoice() {
        long t0 = System.currentTimeMillis();

        // The practice notebook filters the session's words down to those that still need a voice;
        // an empty result means nothing is posted.
        String[] reciteWordList = reciteSession.GetToReciteWords();
        String[] voiceWordList = (PracticeHolder.getNoteBook().PureWordListThoseNeedVoice(reciteWordList));

        if(voiceWordList.length == 0){
            return;
        }
        if(!DialogUtils.isNetworkAvailable(this)){
            AppUtils.showLongToast("离线语音不足，建议联网后再尝试闯关！");
            return;
        }
        boolean isWiFiConnected = DialogUtils.isNetworkAvailable(this);
        if(!isWiFiConnected){
            AppUtils.showLongToast("离线语音不足，建议连上WiFi或3G、4G后再尝试闯关！");
            return;
        }
        // The background-download toast is shown once ever, and only when the list needing voice
        // is at least as long as the recite list, for example 10 of 10.
        if(reciteWordList.length <= voiceWordList.length && !AppPreferences.hasHint("hint_background_download_voice")) {
            AppPreferences.setHint(true, "hint_background_download_voice");
            AppUtils.showLongToast("正在后台为您准备闯关语音。");
        }

        // The actual preparation is left to whichever subscriber handles PrepareVoiceEvent.
        EventBus.getDefault().post(new AppEvents.PrepareVoiceEvent(voiceWordList));
    }

    /**
     *
     *刷新单词展示界面，创建目标单词界面和提示语，显示目标单词界面
     */
    private void refreshAndShowWord() {
        // The player delay is set only after the voice for the first word has been requested.
        showNextWord();
        AudioPlayer.getInstance().setDelay(400);
    }

    /**
     * Only the slot holding the right answer keeps its text; the other slot becomes INVISIBLE
     * rather than GONE, so the layout does not shift.
     */
    private void updateExplainVisibility() {
        if (isFirstChoiceRight) {
            firstExplanationText.setVisibility(View.VISIBLE);
            secondExplanationText.setVisibility(View.INVISIBLE);
        } else {
            firstExplanationText.setVisibility(View.INVISIBLE);
            secondExplanationText.setVisibility(View.VISIBLE);
        }
        firstGroup.invalidate();
        secondGroup.invalidate();
    }

    private void showReciteLayout(){
        // Progress is the share of the starting total already removed from the session: with 20
        // words and 5 left, 15/20 gives 75.
        int learnedWordCount = totalWordCount - reciteSession.GetDataSize();
        int progressValue = (int) ((((double) learnedWordCount) / ((double) totalWordCount)) * 100);
        reciteProgressBar.setProgress(progressValue);
        // Every card starts in the know/don't-know layout, with both choices reset and no marks
        // shown.
        knowGroup.setVisibility(View.VISIBLE);
        nextGroup.setVisibility(View.GONE);
        choiceGroup.setVisibility(View.GONE);
        firstChoiceTag.setVisibility(View.VISIBLE);
        secondChoiceTag.setVisibility(View.VISIBLE);
        firstExplanationText.setVisibility(View.VISIBLE);
        secondExplanationText.setVisibility(View.VISIBLE);
        firstGroup.setVisibility(View.VISIBLE);
        secondGroup.setVisibility(View.VISIBLE);
        firstMarkView.setVisibility(View.INVISIBLE);
        secondMarkView.setVisibility(View.INVISIBLE);
        explanationGroup.setVisibility(View.GONE);

        //信息栏隐藏，手写板显示
        if(isHandwritingStageV2){
            handwritingView.setVisibility(View.VISIBLE);
            explainScrollView.setVisibility(View.GONE);
            viewState = 2;
            setStage(1);
            collectFloatButton.setImageResource(R.drawable.ic_handwriting_refresh);
        }else {
            handwritingView.setVisibility(View.GONE);
            explainScrollView.setVisibility(View.VISIBLE);
            collectFloatButton.setImageResource(R.drawable.ic_add_black_48dp_grey);
        }
    }

    /**
     * 显示下一个单词
     */
    private void showNextWord(){
        // The choice texts go back to the default locale, because showAnswerFeedback switched one
        // of them to Japanese to show the reading.
        AppUtils.applyTextLocale(firstExplanationText, Locale.getDefault());
        AppUtils.applyTextLocale(secondExplanationText, Locale.getDefault());
        // Order matters here. prepareChoices sets the choice strings and the sentence that
        // bindWordViews displays, and bindWordViews sets isHandwritingStageV2, which
        // showReciteLayout reads.
        viewState = 0;
        prepareChoices();
        bindWordViews();
        showReciteLayout();
        // In kana mode bindWordViews plays the voice instead, since handwriting mode is set
        // together with kana mode.
        if (!isKanaMode)
            playRightWordVoice();
    }


    /**
     * 进入手写读音，触发图片播放，按已写入字笔画序号决定播放那一帧，或不播放
     * @param frame 需要播放的帧数
     */
    public void playHandwritingFrame(int frame){
        //特殊值为-1时，播放最后一帧
        if(frame == -1) {
            // -1 pins progress at 1.0, so the finished animation frame is shown; -2 pins frame 0.
            // Neither case checks isAnimationAllowed.
            handwritingBackgroundView.setMinAndMaxProgress(1.0f, 1.0f);
            handwritingBackgroundView.playAnimation();
            return;
        }
        //特殊值为-2时，播放最开始一帧
        else if(frame == -2) {
            handwritingBackgroundView.setMinAndMaxFrame(0, 0);
            handwritingBackgroundView.playAnimation();
            return;
        }
        else if(!isAnimationAllowed || !handwritingView.getAnimationAnswerMode()) return;
        // Each range entry is "min-max" in Lottie frames, so an entry "12-30" at index 2 plays
        // frames 12 to 30 when the stroke count is 2. An index past the list, or an entry without
        // a dash, does nothing.
        ArrayList<String> ranges = kanaAnimationHelper.getRanges();
        if(frame >= ranges.size()) return;
        String[] minAndMax = ranges.get(frame).split("-");
        if(minAndMax.length < 2) return;
        int minFrame = Integer.parseInt(minAndMax[0]);
        int maxFrame = Integer.parseInt(minAndMax[1]);
        handwritingBackgroundView.setMinAndMaxFrame(minFrame, maxFrame);
        handwritingBackgroundView.playAnimation();
    }

    private void startAnswerAnimation(){
        // Starts from the first segment in the parsed ranges.
        playHandwritingFrame(0);
    }

    /**
     * 清空手写板，播放读音和答案动画
     */
    private void onHandwritingChecked(){
        // The canvas is cleared first so the demonstration plays on an empty board; the animation
        // starts only when bindWordViews turned answer mode on.
        handwritingView.clearCanvas();

        playRightWordVoice();
        if(handwritingView.getAnimationAnswerMode())startAnswerAnimation();
    }

    /**
     * 记为正确并进入下一个单词
     */
    private void advanceAfterRight(){
        // Scores the word right with no delay; a remaining size of zero ends the session instead
        // of showing another card.
        this.reciteSession.ChooseRight();
        if(this.reciteSession.GetDataSize()==0) {
            onReciteComplete();
        } else
            showNextWord();
    }

    /**
     * 按钮被点击后触发, 用于收藏/取消收藏
     */
    private void toggleCollect(){
        // Works on the NoteBookHolder notebook, not the practice notebook, and saves it after each
        // add or removal.
        String word = reciteSession.RightWordGet();
        String explain = reciteSession.RightExplainGet();
        if (NoteBookHolder.getNoteBook().WordExist(word)) {
            NoteBookHolder.getNoteBook().EraseWord(word);
            NoteBookHolder.getNoteBook().jBookSave();
            setCollectedState(false);
            AppUtils.showLongToast("已移出生词本");
        } else {
            ClassQuestManager.reportCode(2005);
            NoteBookHolder.getNoteBook().Add(word, explain);
            NoteBookHolder.getNoteBook().jBookSave();
            setCollectedState(true);
            AppUtils.showLongToast("已加入生词本");
        }
    }

    /**
     * 根据是否收藏更新收藏按钮的样式
     */

    private void setCollectedState(boolean needaction){

        if(needaction==isCollected) {
            //当前已经是这个状态，直接返回，以加快效率。
            return;
        }

        isCollected = needaction;


        // Collected shows the white icon on the main colour; not collected shows the grey icon on
        // white.
        if (isCollected){
            collectFloatButton.setImageDrawable(ContextCompat.getDrawable(ActivityRecite.this, R.drawable.ic_add_white_48dp));
            int color = ActivityRecite.this.getResources().getColor(R.color.zz_main_color);
            int pressedColor = ActivityRecite.this.getResources().getColor(R.color.fab_material_deep_orange_900);

            collectFloatButton.setButtonColor(color);
            collectFloatButton.setButtonColorPressed(pressedColor);

        }else {
            collectFloatButton.setImageDrawable(ContextCompat.getDrawable(ActivityRecite.this, R.drawable.ic_add_black_48dp_grey));

            int color = ActivityRecite.this.getResources().getColor(R.color.white);
            int pressedColor = ActivityRecite.this.getResources().getColor(R.color.fab_white_pressed_color);

            collectFloatButton.setButtonColor(color);
            collectFloatButton.setButtonColorPressed(pressedColor);

        }
    }

    /**
     * 点击“选择不清楚”
     */
    private void onDontKnow(){
        // Skips the quiz: the next button, the reading and the explanation appear, viewState
        // becomes 2 and the voice replays. The word is scored only when next is tapped.
        this.knowGroup.setVisibility(View.GONE);
        this.nextGroup.setVisibility(View.VISIBLE);
        viewState = 2;
        setStage(1);
        showExplanationGroup();
        isWaitingHint = false;
        playRightWordVoice();
    }

    /**
     * 点击i know按钮的操作
     */
    private void onIKnow() {
        showChoiceStage();
    }

    /**
     * 进入二级界面
     */
    private void showChoiceStage(){
        // viewState 1 marks the two-choice quiz; nothing is scored until a choice is tapped.
        viewState = 1;
        showChoiceGroup();
        playRightWordVoice();
    }

    /**
     * 显示选择题，隐藏认识与否的按钮
     */
    private void showChoiceGroup(){
        this.knowGroup.setVisibility(View.GONE);
        this.choiceGroup.setVisibility(View.VISIBLE);
    }

    /**
     * //标记为错误并显示下一个单词
     */
    private void onChoiceWrong(){
        // Marks the current word wrong and moves on without delay; unlike the right-answer paths,
        // no completion check follows.
        this.reciteSession.ChooseWrong();
        showNextWord();
    }

    /**
     * 阅读阶段时标记为错误并显示下一个单词
     */
    private void onNextInReadStage(){
        // Acts only in stage 1; in any other stage nothing is scored.
        if (stage == 1) {
            this.reciteSession.ChooseWrong();
            showNextWord();
        }
    }

    /**
     * 显示单词卡的内容（总体）
     */
    private void showExplanationGroup(){
        this.explanationGroup.setVisibility(View.VISIBLE);
    }

    /**
     * 当背诵已经结束时的操作
     */

    private void onReciteComplete() {
        // Progress is forced to 100 and the end flag is set before any result is sent.
        reciteProgressBar.setProgress(100);
        isReciteFinished = true;

        // With review logic on, every notebook entry not marked recent at session start has its
        // bronze value raised by one: with 5 entries and indexes 1 and 3 recent, entries 0, 2 and
        // 4 go up.
        if (updateReviewLogic) {
            NoteBook noteBook = PracticeHolder.getNoteBook();
            for (int i = 0; i < noteBook.ShowSize(); i++) {
                if (!recentWordIndexes.contains(i)) {
                    int bronze = noteBook.ReadBronze(i) + 1;
                    noteBook.ModifyBronze(i, bronze);
                }
            }
            updateTurn = true;
        }

        // Session results are applied to the notebook, its temporary state is committed with fresh
        // modification times, and the book is saved only when IfChanged reports a change.
        reciteSession.ApplyChange();
        stopVoice();


        PracticeHolder.getNoteBook().AllTmpToRockAndUpdateModifiedTime();
        if (PracticeHolder.getNoteBook().IfChanged()) {
            PracticeHolder.getNoteBook().jBookSave();
        }


        //学习完成的数据统计
        AnalyticsReporterHolder.getInstance().trackNamedEvent("z1_learn_finish");
        AnalyticsReporterHolder.getInstance().recordEndTime();
        AnalyticsReporterHolder.getInstance().trackLearnTime("z1_learn_finish_time_cost", AnalyticsReporterHolder.getInstance().getElapsedSeconds());

        // Two finish events are logged, each followed by recordEndTime; the elapsed time was read
        // after the first one.
        AnalyticsReporterHolder.getInstance().trackNamedEvent("ztk_learn_finish");
        AnalyticsReporterHolder.getInstance().recordEndTime();
        String bookName = DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName());
        AnalyticsReporterHolder.getInstance().logQuestEvent(bookName, sceneIndex, lessonIndex, 0);

        ClassQuestManager.reportCode(2002);

        // Mode 1 posts a review-turn event, increases the turn and finishes at once. Mode 2 shows
        // a one-button dialog. Any other mode shows a relearn dialog when no quest is set, or
        // reports quest progress and finishes.
        switch (learnMode) { //根据当前学习模式增加不同的处理
            case 1:
                EventBus.getDefault().post(new AppEvents.ReviewTurnEvent());
                reciteSession.IncreaseReviewTurn();

                if (PracticeHolder.getNoteBook().IfChanged())
                    PracticeHolder.getNoteBook().jBookSave();

                AppUtils.showLongToast("复习完成");

                finishWithResult();
                break;

            case 2:
                MaterialDialog.Builder dialogConfig = new MaterialDialog.Builder(this);

                if (isKanaMode) {
                    dialogConfig.content("假名已记完");
                } else {
                    dialogConfig.content("单词已学完");
                }
                dialogConfig.positiveText("返回").callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        finishWithResult();
                    }
                });
                MaterialDialog dlg = dialogConfig.build();
                // Cancelling the dialog also finishes with a result, so the activity is not left
                // open on a finished session.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finishWithResult();
                    }
                });
                dlg.show();
                break;

            default:
                if (PracticeHolder.getNoteBook().IfChanged())
                    PracticeHolder.getNoteBook().jBookSave();

                // -1 in either quest index means this session belongs to no quest.
                if (questIndex == -1 || questStepItemIndex == -1) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                    if (isKanaMode) {
                        builder.content("假名已记完");
                    } else {
                        builder.content("单词已记完");
                    }
                    builder.positiveText("再学一遍").negativeText("返回").callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            dialog.dismiss();
                            finishWithResult();
                        }

                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            dialog.dismiss();
                            // Relearn finishes without setting a result and posts ReciteRetryEvent
                            // for the lesson.
                            finishAndPostRelearn();
                        }
                    });
                    builder.cancelable(false);
                    MaterialDialog dialog = builder.build();
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishWithResult();
                        }
                    });
                    dialog.show();
                } else {
                    // ignoreQuestDoneEvent lets a caller suppress the progress event while still
                    // getting the result.
                    if (!ignoreQuestDoneEvent)
                        EventBus.getDefault().post(new AppEvents.LessonProgressEvent(questIndex, questStepItemIndex));
                    AppUtils.showLongToast("学习完成");
                    finishWithResult();
                }

                break;
        }
    }

    /**
     * The card elevation rises from 3 dp to 6 dp in 150 ms, and the second animator, started from
     * the first one's end callback, brings it back down in 120 ms. Adding the listener after start
     * still works, because the first animation cannot end before this method returns on the UI
     * thread.
     */
    private void animateCardElevation() {
        CardElevationHolder holder = new CardElevationHolder(wordCardView);
        final float cardElevation = AppUtils.dpToPx(this, 3.0F);
        final float targetElevation = AppUtils.dpToPx(this, 6.0F);
        ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(holder, "cardElevation", cardElevation, targetElevation);
        final ValueAnimator shrinkAnimator = ObjectAnimator.ofFloat(holder, "cardElevation", targetElevation, cardElevation);

        scaleAnimator.setDuration(150L);
        shrinkAnimator.setDuration(120L);
        scaleAnimator.start();
        scaleAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                shrinkAnimator.start();
            }
        });
    }


    private void stopVoice(){
        AudioPlayer.getInstance().stop();
    }

    /**
     * 点击后触发
     */
    private void showAnswerFeedback(boolean isRightChoice) {
        // Ignores a second tap during the delay after an answer.
        if(isTransitioning) return;
        // When getFirstPart returns the whole word string, the word itself is shown; otherwise
        // getSecondPart's result is shown. A trailing space is added in both cases.
        String hiragana = reciteSession.RightWordGet();
        String reading = AppUtils.getSecondPart(hiragana);

        String showKanji = AppUtils.getFirstPart(hiragana);

        if(showKanji.equals(hiragana)) hiragana = showKanji;
        else hiragana = reading;
        hiragana = hiragana + " ";

        // Identical explanations in both slots make either tap count as right.
        if (this.firstChoiceExplain.equals(this.secondChoiceExplain))
            isRightChoice = true;

        // Right: both tags hide, and the right slot gets a check mark and the reading. Wrong: the
        // tapped slot gets a cross, while the reading goes into the right slot.
        if (isRightChoice) {
            if (isFirstChoiceRight) {
                firstChoiceTag.setVisibility(View.INVISIBLE);
                secondChoiceTag.setVisibility(View.INVISIBLE);
                firstMarkView.setVisibility(View.VISIBLE);
                firstMarkView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_done_red_48dp));
                AppUtils.applyTextLocale(firstExplanationText, Locale.JAPANESE);
                firstExplanationText.setText(hiragana);
            } else {
                firstChoiceTag.setVisibility(View.INVISIBLE);
                secondChoiceTag.setVisibility(View.INVISIBLE);
                secondMarkView.setVisibility(View.VISIBLE);
                secondMarkView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_done_red_48dp));
                AppUtils.applyTextLocale(secondExplanationText, Locale.JAPANESE);
                secondExplanationText.setText(hiragana);
            }
        }
        else {
            if (isFirstChoiceRight) {
                secondChoiceTag.setVisibility(View.INVISIBLE);
                secondMarkView.setVisibility(View.VISIBLE);
                secondMarkView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_clear_red_48dp));
                AppUtils.applyTextLocale(firstExplanationText, Locale.JAPANESE);
                firstExplanationText.setText(hiragana);
            } else {
                firstChoiceTag.setVisibility(View.INVISIBLE);
                firstMarkView.setVisibility(View.VISIBLE);
                firstMarkView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_clear_red_48dp));
                AppUtils.applyTextLocale(secondExplanationText, Locale.JAPANESE);
                secondExplanationText.setText(hiragana);
            }
        }
        // The reading line under the word is revealed in both cases.
        kanjiText.setVisibility(View.VISIBLE);
        firstExplanationText.invalidate();
        secondExplanationText.invalidate();
        kanjiText.invalidate();
        firstMarkView.invalidate();
        secondMarkView.invalidate();

        if (isRightChoice) {
            updateExplainVisibility();
            // Kana mode waits 800 ms and plays the word's voice; other books wait 500 ms and play
            // sound 1.
            int delayTime = isKanaMode ? 800 : 500;
            isTransitioning = true;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isTransitioning = false;
                    reciteSession.ChooseRight();
                    if (reciteSession.GetDataSize() == 0)
                        onReciteComplete();
                    else
                        showNextWord();
                }
            }, delayTime);

            if (isKanaMode) {
                playRightWordVoice();
            } else {
                ConfigHolder.getInstance().playSound(1);
            }

        } else {
            // A wrong choice plays sound 2, then after 500 ms scores the word wrong and shows the
            // next card.
            updateExplainVisibility();
            ConfigHolder.getInstance().playSound(2);
            isTransitioning = true;
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isTransitioning = false;
                    reciteSession.ChooseWrong();
                    showNextWord();
                }
            }, 500L);
        }
    }

    /**
     * finish has already set an exit transition, and in mode 0 it is replaced with none.
     * LessonDoneEvent is posted after finish is requested.
     */
    private void finishAndPostEvent() {
        stopVoice();

        isFinishing = true;
        finish();

        if (learnMode == 0) {
            overridePendingTransition(0, 0);
        }

        EventBus.getDefault().post(new AppEvents.LessonDoneEvent(lessonIndex));
    }

    /**
     * Returns RESULT_OK with the lesson index, the end flag and updateTurn; every normal
     * completion path ends here.
     */
    private void finishWithResult() {
        Intent releaseIntent = new Intent();
        releaseIntent.putExtra("com.bradedex.xz_cidao.VAL_LESSON", lessonIndex);
        releaseIntent.putExtra("com.bradedex.xz_cidao.VAL_RECITE_IS_END", isReciteFinished);
        releaseIntent.putExtra("com.bradedex.xz_cidao.VAL_UPDATE_TURN", updateTurn);
        setResult(RESULT_OK, releaseIntent);
        finish();
    }

    private void finishAndPostRelearn() {
        stopVoice();

        isFinishing = true;
        finish();

        if (learnMode == 0) {
            overridePendingTransition(0, 0);
        }

        // Subscribers of ReciteRetryEvent receive the lesson index to start it again.
        EventBus.getDefault().post(new AppEvents.ReciteRetryEvent(lessonIndex));
    }

    /**
     * The dialog is cancelable, and cancelling it just keeps the session going; only the positive
     * button aborts.
     */
    private void showExitDialog() {
        MaterialDialog.Builder dialogConfig = new MaterialDialog.Builder(this);
        dialogConfig.content("结束单词学习");
        dialogConfig.negativeText("取消").positiveText("结束").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onNegative(MaterialDialog dialog) {
                dialog.dismiss();
            }

            @Override
            public void onPositive(MaterialDialog dialog) {
                dialog.dismiss();
                abortLearning();
            }
        });
        dialogConfig.cancelable(true);
        MaterialDialog dialog = dialogConfig.build();
        dialog.show();
    }

    /**
     * Progress so far is still committed and saved before leaving; the result is RESULT_CANCELED
     * and carries no updateTurn extra.
     */
    private void abortLearning() {
        reciteSession.ApplyChange();
        PracticeHolder.getNoteBook().AllTmpToRockAndUpdateModifiedTime();
        if (PracticeHolder.getNoteBook().IfChanged()) {
            PracticeHolder.getNoteBook().jBookSave();
        }
        stopVoice();

        AnalyticsReporterHolder.getInstance().trackNamedEvent("z1_learn_abort");
        AnalyticsReporterHolder.getInstance().recordEndTime();
        AnalyticsReporterHolder.getInstance().trackLearnTime("z1_learn_abort_time_cost", AnalyticsReporterHolder.getInstance().getElapsedSeconds());

        // The percentage is taken from the words still in the session: 5 left out of 20 gives
        // (5/20)*100 = 25.
        int learnPercent = (int) ((reciteSession.GetDataSize() * 1.0f) / (totalWordCount * 1.0f) * 100);
        AnalyticsReporterHolder.getInstance().trackAbortWordsPercentage(learnPercent);

        Intent releaseIntent = new Intent();
        releaseIntent.putExtra("com.bradedex.xz_cidao.VAL_LESSON", this.lessonIndex);
        releaseIntent.putExtra("com.bradedex.xz_cidao.VAL_RECITE_IS_END", isReciteFinished);
        setResult(RESULT_CANCELED, releaseIntent);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_none, R.anim.activity_scale_alpha_out);
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it asks for confirmation first.
        showExitDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        AnalyticsReporterHolder.getInstance().onActivityPaused(this);
        if (!isFinishing)
            stopVoice();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers this screen with the application as the current activity on each resume.
        CiDaoApplication.setCurrentActivity(this);
        AnalyticsReporterHolder.getInstance().onActivityResumed(this);
    }

    /**
     * An empty string or a lone "=" counts as no sentence; loadExplain supplies empty strings when
     * the dictionary has no sentence.
     */
    public boolean hasExplain(String explain) {
        return !(explain.length() == 0 || explain.equals("="));
    }

    private void revealCircularIn()
    {
        // The centre is the FAB's centre shifted into revealGroup's vertical coordinates by
        // subtracting the group's screen Y. The end radius is the group's diagonal so the circle
        // covers it: 300 by 400 gives 500.
        int[] location = new int[2];
        revealGroup.getLocationOnScreen(location);
        int revealCurrentY = location[1];

        float startRadius = AppUtils.dpToPx(this, 28.0F);
        float endRadius = (float) Math.hypot(revealGroup.getWidth(), revealGroup.getHeight());

        int fabLocation[] = new int[2];
        revealButton.getLocationOnScreen(fabLocation);
        fabLocation[0] = fabLocation[0] + revealButton.getWidth() / 2;
        fabLocation[1] = fabLocation[1] + revealButton.getHeight() / 2 - revealCurrentY;

        Animator animator = ViewAnimationUtils.createCircularReveal(
                revealGroup, fabLocation[0], fabLocation[1],
                startRadius, endRadius);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The group is shown and raised to elevation 20 only while the animation runs, and
                // the button hides as the circle grows.
                revealGroup.setVisibility(View.VISIBLE);
                revealGroup.setElevation(20);
                revealButton.hide();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                revealGroup.setElevation(0);
            }
        });
        animator.setInterpolator(new EaseQuadInOutInterpolator());
        animator.setDuration(375);
        animator.start();
    }

    /**
     * Runs the same circle in reverse, from the diagonal down to 28 dp, and finishes the activity
     * with no transition when it ends.
     */
    private void hideCircularReveal()
    {

        int[] location = new int[2];
        revealGroup.getLocationOnScreen(location);
        int revealCurrentY = location[1];

        float endRadius = (float) Math.hypot(revealGroup.getWidth(), revealGroup.getHeight());
        float startRadius = AppUtils.dpToPx(this, 28.0F);

        int fabLocation[] = new int[2];
        revealButton.getLocationOnScreen(fabLocation);
        fabLocation[0] = fabLocation[0] + revealButton.getWidth() / 2;
        fabLocation[1] = fabLocation[1] + revealButton.getHeight() / 2 - revealCurrentY;

        Animator animator = ViewAnimationUtils.createCircularReveal(
                revealGroup, fabLocation[0], fabLocation[1],
                endRadius, startRadius);

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The status bar is made transparent as the circle starts shrinking.
                getWindow().setStatusBarColor(Color.TRANSPARENT);
                revealGroup.setElevation(20);
                revealButton.show();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                revealGroup.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                revealGroup.setVisibility(View.GONE);
                revealGroup.setElevation(0);

                // finish applies its own transition, and the next call replaces it with none.
                ActivityRecite.this.finish();
                overridePendingTransition(0, 0);
            }
        });
        animator.setInterpolator(new LinearOutSlowInInterpolator());
        animator.setDuration(350);
        animator.start();
    }

    /**
     * Acts only while the teacher-video banner is shown; the scene's good index must lie within
     * the video good count, otherwise a toast reports the index.
     */
    private void openVideoLearn() {
        if (teacherVideoHintGroup.getVisibility() == View.VISIBLE) {
            int goodGroupIdx = CourseBookHolder.getInstance().getGoodIndexForScene(sceneIndex);
            if (goodGroupIdx >= 0 && goodGroupIdx < CourseBookHolder.getInstance().getVideoGoodCount()) {
                // The course group is computed only for the log line.
                int jimakuIndex = AppUtils.getCourseGroup(DialogUtils.normalizeBookName(PracticeHolder.getNoteBook().GetBookName()));
                AppUtils.logInfo(String.format("RC C VL %d %d", goodGroupIdx, jimakuIndex));
                Intent intent = new Intent(this, ActivityVideoLearn.class);
                intent.putExtra("com.bradedex.xz_cidao.VAL_GOOD_GROUP_INDEX", goodGroupIdx);
                intent.putExtra("com.bradedex.xz_cidao.VAL_GOOD_ITEM_INDEX", 0);
                intent.putExtra("com.bradedex.xz_cidao.VAL_IS_DISPLAY_WORDS", true);
                startActivity(intent);
            } else {
                AppUtils.showLongToast("Invalid good_group_idx: " + goodGroupIdx);
            }
        }
    }

    /**
     * 根据传入值设置当前的stage状态并且使View符合stage的要求
     * 每个stage有不同的界面需要呈现
     * stage值为0、1、2
     * 根据不同的stage特殊界面会隐藏掉
     */
    private void setStage(int stage){

        // Stage 1 also reveals the reading line, which stage 2 leaves as it is. The stage value is
        // stored after the switch, even when it matches no case.
        switch (stage){
            case 0:
                //choice group 可见, know group 隐藏,
                choiceGroup.setVisibility(View.VISIBLE);
                knowGroup.setVisibility(View.GONE);
                nextGroup.setVisibility(View.GONE);
                explanationGroup.setVisibility(View.INVISIBLE);
                break;

            case 1:
                //决定显示读取的假名和罗马音
                //know group 隐藏, next group 显示

                choiceGroup.setVisibility(View.GONE);
                knowGroup.setVisibility(View.GONE);
                nextGroup.setVisibility(View.VISIBLE);
                kanjiText.setVisibility(View.VISIBLE);
                explanationGroup.setVisibility(View.VISIBLE);

                break;
            case 2:
                //选择不会背

                choiceGroup.setVisibility(View.GONE);
                knowGroup.setVisibility(View.GONE);
                nextGroup.setVisibility(View.VISIBLE);
                explanationGroup.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
        this.stage = stage;

    }

    /**
     * 绑定当前单词的界面内容
     */
    private void bindWordViews(){
        // The session word is split on "|": exactly two pieces give the word and its reading,
        // anything else keeps the whole string as the word with an empty reading.
        String wordAndSpell = reciteSession.RightWordGet();

        String[] pieces = wordAndSpell.split("\\|");
        if (pieces.length == 2) {
            this.currentWord = pieces[0];
            this.currentReading = pieces[1];
        } else {
            this.currentWord = wordAndSpell;
            this.currentReading = "";
        }



        String romaji = ToolKit.kanatoromaji(ToolKit.pure_voice_split(this.currentWord));

        // The explanation line shows the session's right explanation, while the choice slots get
        // the strings picked in prepareChoices.
        String rightExplain = reciteSession.RightExplainGet();
        String origExplain;

        romaji = romaji.toLowerCase();
        origExplain = rightExplain;

        if (currentReading.length() != 0)
            origExplain = String.format("(%s) %s", currentReading, rightExplain);


        // The tone lookup uses the full word string, and parseIntList's values serve as drawable
        // ids. Zero, one, or two or more entries show no, one or two tone images; entries beyond
        // two are ignored.
        String wordToneStr = PracticeHolder.getToneLib().ReadTone(wordAndSpell);
        if (TextUtils.isEmpty(wordToneStr)) {
            wordToneOneImage.setVisibility(View.GONE);
            wordToneTwoImage.setVisibility(View.GONE);
        } else {
            int[] tones = AppUtils.parseIntList(wordToneStr, 1);
            if (tones.length == 0) {
                wordToneOneImage.setVisibility(View.GONE);
                wordToneTwoImage.setVisibility(View.GONE);
            } else if (tones.length == 1) {
                wordToneOneImage.setVisibility(View.VISIBLE);
                wordToneTwoImage.setVisibility(View.GONE);
                wordToneOneImage.setImageResource(tones[0]);
            } else {
                wordToneOneImage.setVisibility(View.VISIBLE);
                wordToneTwoImage.setVisibility(View.VISIBLE);
                wordToneOneImage.setImageResource(tones[0]);
                wordToneTwoImage.setImageResource(tones[1]);
            }
        }


        wordText.setText(this.currentWord);
        kanjiText.setText(this.currentReading);
        explanationText.setText(rightExplain);
        // The reading and explanation stay hidden until an answer or don't-know reveals them.
        this.kanjiText.setVisibility(View.INVISIBLE);
        this.explanationGroup.setVisibility(View.INVISIBLE);

        this.firstExplanationText.setText(this.firstChoiceExplain);
        this.secondExplanationText.setText(this.secondChoiceExplain);

        // With a sentence, the expression dictionary gives its display form. Furigana markup goes
        // to SentenceFuriganaView with a bold range found for the word; plain text is highlighted
        // with AppUtils.highlightMatch and shown as HTML.
        if ( hasExplain(currentExplain)  ) {
            String sentence = ExpDictionaryHolder.lookupExpression(currentExplain);

            boolean containsFurigana = FuriganaUtils.isFuriganaMarkup(sentence);

            if (containsFurigana) {
                sentenceText.setVisibility(View.GONE);
                sentenceFuriganaView.setVisibility(View.VISIBLE);

                String furiganaExample = FuriganaUtils.toFuriganaText(sentence);

                TextPaint textPaint = sentenceText.getPaint();
                int[] bold_zone = FuriganaUtils.findBoldRange(this.currentWord, this.currentReading, currentExplain, sentence);
                // If the converted text still counts as markup it is used; otherwise the original
                // sentence is passed.
                if(FuriganaUtils.isFuriganaMarkup(furiganaExample))
                    sentenceFuriganaView.setTextWithSpan(textPaint, furiganaExample, bold_zone[0], bold_zone[1]);
                else
                    sentenceFuriganaView.setTextWithSpan(textPaint, sentence, bold_zone[0], bold_zone[1]);

                // The sentence label is pushed down by the height of the furigana row plus the
                // label's own descent.
                int topMarginOfSentenLabel = (int) (sentenceFuriganaView.getFuriganaHeight() + sentenceLabelText.getPaint().descent());

                RelativeLayout.LayoutParams sentenceLabelLayoutParams = (RelativeLayout.LayoutParams) sentenceLabelText.getLayoutParams();

                sentenceLabelLayoutParams.topMargin = topMarginOfSentenLabel;
                sentenceLabelText.setLayoutParams(sentenceLabelLayoutParams);


                RelativeLayout.LayoutParams expLabelLayoutParams = (RelativeLayout.LayoutParams) expLabelText.getLayoutParams();
                // In every branch the explanation label gets only its descent as top margin.
                expLabelLayoutParams.topMargin = (int) expLabelText.getPaint().descent();
                expLabelText.setLayoutParams(expLabelLayoutParams);
            } else {
                sentenceText.setVisibility(View.VISIBLE);
                sentenceFuriganaView.setVisibility(View.GONE);

                RelativeLayout.LayoutParams sentenceLabelLayoutParams = (RelativeLayout.LayoutParams) sentenceLabelText.getLayoutParams();
                sentenceLabelLayoutParams.topMargin = (int) sentenceLabelText.getPaint().descent();
                sentenceLabelText.setLayoutParams(sentenceLabelLayoutParams);

                RelativeLayout.LayoutParams expLabelLayoutParams = (RelativeLayout.LayoutParams) expLabelText.getLayoutParams();
                expLabelLayoutParams.topMargin = (int) expLabelText.getPaint().descent();
                expLabelText.setLayoutParams(expLabelLayoutParams);

                sentenceText.setText(Html.fromHtml(AppUtils.highlightMatch(this.currentWord, this.currentReading, currentExplain)));
            }
            sentenceTranslationText.setText(this.currentExplainTranslation);
            sentenceGroup.setVisibility(View.VISIBLE);
        } else {
            // With no sentence the group is INVISIBLE rather than GONE, so it keeps its space.
            sentenceText.setText("");
            sentenceTranslationText.setText("");
            sentenceGroup.setVisibility(View.INVISIBLE);

            RelativeLayout.LayoutParams expLabelLayoutParams = (RelativeLayout.LayoutParams) expLabelText.getLayoutParams();
            expLabelLayoutParams.topMargin = (int) expLabelText.getPaint().descent();
            expLabelText.setLayoutParams(expLabelLayoutParams);
        }
        //假名手写模式下初始化手写板
        if(isHandwritingMode) {
            String firstPart = AppUtils.getFirstPart(reciteSession.RightWordGet());
            HandwritingDictionary.HandwritingCharInfo charInfo = HandwritingDictionary.getInstance().lookup(firstPart);
            playRightWordVoice();
            handwritingView.clearCanvas();
            if (charInfo == null || !handwritingView.setCurrentKana(charInfo)) {
                isHandwritingStageV2 = false;
                handwritingGroup.setVisibility(View.GONE);
                explainScrollView.setVisibility(View.VISIBLE);
                nextLabelText.setText("请阅读罗马音和假名");
            } else {
                //有假名动画时显示示例动画
                if (handwritingView.hasKanaLottieView()) {
                    // When the cached parser already holds this animation id or can parse it, the
                    // view loops at 1.5x and answer mode turns on. If parsing fails, a static kana
                    // image is shown and answer mode is left unchanged.
                    kanaAnimationHelper = LottieSegmentParser.getInstance();
                    //如果json没有解析成功，用之前的方法
                    if (kanaAnimationHelper.matchesId(handwritingView.getKanaLottieViewIdId()) || kanaAnimationHelper.parse(handwritingView.getKanaLottieViewIdId())) {
                        //设置重复模式、循环播放，并以1.5倍速播放
                        handwritingBackgroundView.setRepeatMode(ValueAnimator.RESTART);
                        handwritingBackgroundView.loop(true);
                        handwritingBackgroundView.setSpeed(1.5f);
                        //开启动画答题模式
                        handwritingView.setAnimationAnswerMode(true);
                        //重置动画与占位标志
                        isAnimationAllowed = false;
                        isShowingPlaceholder = false;
                        // The remaining session size mod 3 picks the hint. 9 left gives 0, which
                        // loads the animation and shows its last frame; 8 gives 2, which shows the
                        // last frame of whatever animation is already loaded; 7 gives 1, which
                        // shows the dotted placeholder until the answer is revealed.
                        if (reciteSession.GetDataSize() % 3 == 0) {
                            handwritingBackgroundView.setAnimation(handwritingView.getKanaLottieViewIdId());
                            playHandwritingFrame(-1);
                        } else {
                            if (reciteSession.GetDataSize() % 3 == 2) {
                                //只显示最后一帧
                                playHandwritingFrame(-1);
                            } else {
                                //显示占位图
                                handwritingBackgroundView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_cross_dotted_line));
                                isShowingPlaceholder = true;
                            }
                        }
                    } else {
                        //如果解析失败，使用以前的图片方法
                        handwritingBackgroundView.setImageDrawable(ContextCompat.getDrawable(this, handwritingView.getKanaImageId()));
                    }
                }
                // The handwriting stage is turned on whenever the kana was found, even when the
                // view has no Lottie animation.
                isHandwritingStageV2 = true;
                handwritingGroup.setVisibility(View.VISIBLE);
                explainScrollView.setVisibility(View.INVISIBLE);
                nextLabelText.setText("请按照笔顺书写假名");
            }
        }
        else {
            // Non-handwriting books always use the explanation layout.
            isHandwritingStageV2 = false;
            handwritingGroup.setVisibility(View.GONE);
            explainScrollView.setVisibility(View.VISIBLE);
            nextLabelText.setText("请阅读并理解单词的解释");
        }
    }

    /**
     * The video banner appears only for lesson 1 of the kana book, until the user has tapped it
     * once; the availability hint is recorded whenever that lesson opens.
     */
    private void showVideoHintIfNeeded(){
        if(lessonIndex == 1 && isKanaMode){
            if (!AppPreferences.hasHint("hint_video_pop_click")) {
                teacherVideoHintText.setText(getResources().getString(R.string.recite_first_hint));
                teacherVideoHintGroup.setVisibility(View.VISIBLE);
            }else teacherVideoHintGroup.setVisibility(View.GONE);

            if(!AppPreferences.hasHint("hint_video_available")){
                AppPreferences.setHint(true, "hint_video_available");
            }
        }
        else teacherVideoHintGroup.setVisibility(View.GONE);
    }

    /**
     * 准备每个选择项对应的状态
     */
    private void prepareChoices(){
        // random.nextInt() % 2 is 0 for even values and 1 or -1 for odd ones, so the right
        // explanation lands in either slot about half the time.
        this.currentWord = this.reciteSession.RightWordGet();
        if ((this.random.nextInt() % 2) == 0) {
            this.firstChoiceExplain = this.reciteSession.RightExplainGet();
            this.secondChoiceExplain = this.reciteSession.WrongExplainGet();
            this.isFirstChoiceRight = true;
            this.isSecondChoiceRight = false;
        }
        else {
            this.secondChoiceExplain = this.reciteSession.RightExplainGet();
            this.firstChoiceExplain = this.reciteSession.WrongExplainGet();
            this.isSecondChoiceRight = true;
            this.isFirstChoiceRight = false;
        }

        // For kana, the first space-separated token of each slot's text is converted to romaji and
        // compared with the word's romaji. A matching slot is also flagged right, so both slots
        // can be right when both tokens match.
        if (isKanaMode) {
            String realHiragana = ToolKit.kanatoromaji(AppUtils.getFirstPart(reciteSession.RightWordGet()));
            String choiceExp[] = this.firstChoiceExplain.split(" ");
            String wrongChoiceExp[] = this.secondChoiceExplain.split(" ");

            if (choiceExp.length != 0 && wrongChoiceExp.length != 0) {
                String candidateHiragana1 = ToolKit.kanatoromaji(choiceExp[0]);
                String candidateHiragana2 = ToolKit.kanatoromaji(wrongChoiceExp[0]);

                if (candidateHiragana1.equals(realHiragana))
                    this.isFirstChoiceRight = true;

                if (candidateHiragana2.equals(realHiragana))
                    this.isSecondChoiceRight = true;
            }
        }

        // loadExplain must run here, before bindWordViews reads currentExplain.
        loadExplain();

        // The notebook state is refreshed only for non-kana books.
        if (!isKanaMode)
            refreshCollectState();
    }

    /**
     * 根据生词本更新收藏状态
     */
    protected void refreshCollectState(){
        // Looks up the current word in the NoteBookHolder notebook and restyles the button only if
        // the state changed.
        String word = reciteSession.RightWordGet();
        setCollectedState(NoteBookHolder.getNoteBook().WordExist(word));
    }

    /**
     * 用于加载现有单词的例句
     */
    private void loadExplain() {
        this.currentExplain = "";
        this.currentExplainTranslation = "";

        // The payload must be exactly two lines, sentence then translation: "S\nT" gives S and T,
        // while one line or three lines leave both empty, which hasExplain treats as no sentence.
        String payload = this.dictionary.GetExplainBasic(reciteSession.RightWordGet());
        if (payload.length() > 0) {
            String[] pairs = payload.split("\n");
            if (pairs.length == 2) {
                this.currentExplain = pairs[0].trim();
                this.currentExplainTranslation = pairs[1].trim();
            }
        }
    }

}
