package com.bradedex.xz_cidao.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.AsrConfig;
import com.bradedex.xz_cidao.module.ClassRoom;
import com.bradedex.xz_cidao.module.ItemCache;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.module.SortedEntry;
import com.bradedex.xz_cidao.module.TeacherReviewSubscribe;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.module.oggrecorder.recorder.SpeechRecognitionRecorder;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.NotificationUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer2;
import com.bradedex.xz_cidao.tool.OffsetTarget;
import com.bradedex.xz_cidao.tool.PermissionUtils;
import com.bradedex.xz_cidao.tool.SimilarityMatcher;
import com.bradedex.xz_cidao.tool.SpeechRecognitionTool;
import com.bradedex.xz_cidao.tool.TeacherReviewPurchase;
import com.bradedex.xz_cidao.tool.ViewOffsetUtils;
import com.bradedex.xz_cidao.ui.adapter.ChatListAdapter;
import com.bradedex.xz_cidao.ui.adapter.TeacherReviewAdapter;

import analytics.ConfigHolder;
import analytics.AnalyticsReporterHolder;
import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import audio.AudioPlayer;
import events.AppEvents;
import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered in initListeners as the click listener of the toolbar, content, send, play and review
 * controls, so each of those taps lands in the single onClick switch keyed by view id; the record
 * button alone uses a touch listener instead.
 */
public class ActivityTalkRoom extends AppCompatActivity implements View.OnClickListener{

    /**
     * The six STATE_ values are stored in stateType by the set...State methods. restoreState maps
     * each value back to its method to rebuild the controls after the teacher review list is
     * switched off, and several handlers test STATE_REVIEWING and STATE_REWARD to block or allow
     * listening, room switching and leaving.
     */
    final static public int STATE_DEFAULT = 0;
    final static public int STATE_RECORD_READY = 1;
    final static public int STATE_PLAYBACK = 2;
    final static public int STATE_SEND_PENDING = 3;
    final static public int STATE_REVIEWING = 4;    // 评审状态
    final static public int STATE_REWARD = 5;

    /**
     * Sentinel for currentEvalIdx: startEvaluation sets it so that the first increment in
     * playNextEvalItem lands on index 0.
     */
    final static public int UNSET_VALUE = -1;

    // 语音室类型, flag
    final static public int ROOM_TYPE_GROUP = 0;
    /**
     * Room kinds read from the intent. Only the group kind lets the user send and review. The
     * single kind loads its QuestManager from ItemCache by questId and lists every day in the
     * switch dialog. The review kind turns the switch dialog off.
     */
    final static public int ROOM_TYPE_SINGLE = 1;
    final static public int ROOM_TYPE_REVIEW = 2;

    /**
     * Sentinel shared by roomType and contentType; onCreate finishes the activity when either
     * extra is missing.
     */
    final static public int UNSET_TYPE = -1;

    // 消息类型 flag
    final static public int MESSAGE_TYPE_VOICE = 0;      // 语音消息
    /**
     * A text message room hides the record, play and send buttons, shows messageSendButton instead
     * while sending is open, and never counts as a review room in isEvalRoom.
     */
    final static public int MESSAGE_TYPE_TEXT = 1;       // 文字消息
    final static public int MESSAGE_TYPE_OTHER = 2;

    // 内容类型 flag
    final static public int CONTENT_TYPE_VIDEO = 0;      // 视频
    /**
     * switchRoom also stores 2 for rooms of kind "text". hasLearnContent treats any value other
     * than these two as having nothing to play, so the content button container is hidden and a
     * content click does nothing.
     */
    final static public int CONTENT_TYPE_VOICE = 1;      // 语音

    /**
     * Coins one report costs. report and showBanDialog refuse when the user's current points are
     * below it, for example 9 points against 10.
     */
    final static public int PENALTY_COINS = 10;         // 举报行为扣除的金币数

    /**
     * Reward kind passed to gainQuestStepReward by both SubmitRewardTask and ClaimRewardTask.
     */
    final static public String VOICE_EVAL_TYPE = "voice_eval";

    /**
     * 30 * 60 * 1000 = 1,800,000 ms. isReviewCached treats a stored group tag as fresh only when
     * it was saved less than this long ago: a tag saved 29 minutes earlier counts, one saved 31
     * minutes earlier does not.
     */
    final static public int EVAL_CACHE_MS = 30 * 60 * 1000;

    final static public int PLAY_TYPE_MAIN = 0;
    final static public int PLAY_TYPE_VOICE = 1;
    final static public int PLAY_TYPE_REVIEW = 2;

    final static public int TICK_MS = 1000;
    /**
     * Delay between record timer ticks. startRecordTimer and timerTick both post with it, so
     * elapsedSeconds counts whole seconds, starting one full second after the take begins.
     */
    final static public int SECOND_MS = 1000;

    /**
     * Minimum gap between two "liked you" toasts in onLiked; likes that arrive inside the gap
     * still refresh the like count.
     */
    final static private int LIKE_TOAST_INTERVAL_MS = 2000;
    /**
     * Fallback file names used by buildTempRecordPath and buildRecordPath when questId, the day or
     * the step is negative.
     */
    final static private String DEFAULT_TEMP_NAME = "temp-fifty-vp-default.mp3.zz";
    final static private String DEFAULT_FILE_NAME = "fifty-vp-default.mp3.zz";

    /**
     * The guide overlay currently shown, kept so that hideShowcase can close it when the record
     * button is pressed or the content card is tapped.
     */
    private ShowcaseView showcase = null;

    /**
     * roomType and contentType hold UNSET_TYPE only until onCreate reads the intent; messageType
     * defaults to voice when its extra is missing. switchRoom overwrites contentType and
     * messageType for the newly viewed room.
     */
    private int roomType = UNSET_TYPE, contentType = UNSET_TYPE, messageType = MESSAGE_TYPE_VOICE;

    private FrameLayout backButtonContainer;
    private RelativeLayout titleContainer;
    private TextView toolbarTitle;
    private String toolbarTitleText = "";
    private ImageView arrowDown;

    private LinearLayout likeNumberGroup;
    private TextView likeNumber;
    private CardView talkContentCard;
    private TextView talkTheme;
    private String themeText = "";
    private ProgressWheel voicePlayWheel;
    private ImageView voicePlayImage;
    private CardView imageCard;
    private SimpleDraweeView talkImage;
    private FrameLayout imageContainer;
    private RelativeLayout teacherEvalContainer;
    private SwitchCompat teacherEvalSwitch;
    private FrameLayout showButtonContainer;
    private ActionButton recordButton, sendButton, playAudioButton;
    private ActionButton messageSendButton;
    private ProgressWheel playAudioWheel;
    private ViewGroup recordHintGroup;
    private ImageView recordVoiceHint;
    private ImageView recordVolumeHint;
    private ImageView cancelSendHint;
    private TextView recordHintText;
    private TextView recordTimerHint;
    private TextView recordTimeoutHint;
    private ProgressWheel recordStateWheel;
    private FrameLayout evalContainer;
    private RelativeLayout evalBeginGroup;
    private LinearLayout evalGroup;
    private FrameLayout voicePlayControlGroup;
    private ImageView voicePlayButton;
    private ImageView voicePauseButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private AppCompatSeekBar voiceSeekBar;

    private LinearLayout banVoiceGroup;
    private LinearLayout likeVoiceGroup;
    private LinearLayout nextVoiceGroup;
    private ActionButton banVoiceButton;
    private ActionButton likeVoiceButton;
    private ActionButton nextVoiceButton;

    private TextView evalIndicator;
    private TextView likeMessageText;

    /**
     * talkGroupTag identifies the room to the server tasks and to notifications. onCreate replaces
     * the initializer (and finishes when the extra is empty), and switchRoom replaces it again
     * through setTalkGroupTag. voiceUrl is the main content voice, played on player 0.
     */
    private String talkGroupTag = "Q5007_talk_group_v1_01", voiceUrl;
    /**
     * Average reading length in seconds for the room. It sets getMinRecordSec, getMaxRecordSec and
     * the short-take warning in showSendConfirmDialog. With 20: a 3 s minimum, a 35 s maximum, and
     * a warning below about 6.67 s.
     */
    private int averageRecordLength = 0;
    /**
     * Quest position from the intent, where -1 means unknown. The recording paths fall back to the
     * default names when any of these is negative, and the eval-done flag, the reward and
     * getItemId use these values rather than the viewed room.
     */
    private int questId = -1, questDayCnt = -1,  questStepItemIdx = -1;
    /**
     * Index into SyncManagerHolder's quest list, used by getCurrentVoiceRoom, the reward tasks and
     * every LessonProgressEvent.
     */
    private int questIdx;
    private VideoPlayList videoPlayList;
    /**
     * The room being viewed. Both start equal to the quest day and step, and only switchRoom
     * changes them. isCurrentRoom compares the day alone, so any room on the quest's day counts as
     * current.
     */
    private int currentDayIdx = -1, currentStepIdx = -1;

    private Uri imageUri;

    /**
     * Set by the image listener on failure and cleared on submit or success. While it is set, a
     * tap on the image re-attaches imageController to load the image again instead of playing the
     * voice.
     */
    private boolean imageLoadFailed = false;
    /**
     * Guards applyImageSize on success, so the image height is added to the chat list's first-row
     * margin only once; switchRoom clears it together with the base margin.
     */
    private boolean imageSizeApplied = false;
    /**
     * The same guard for the teacher switch bar height that setupActionButtons adds to the margin;
     * switchRoom resets it.
     */
    private boolean teacherBarApplied = false;
    private DraweeController imageController;

    private RecyclerView chatList;
    private LinearLayoutManager chatLayoutManager;
    private ChatListAdapter chatAdapter;
    private TeacherReviewAdapter reviewAdapter;
    /**
     * chatMessages is the list chatAdapter is created with, and showChatMessages hands it back to
     * the adapter. While the teacher review list is on screen, incoming and sent messages are
     * appended here directly and appear when the switch is turned off.
     */
    private ArrayList<SortedEntry> chatMessages;
    /**
     * Teacher review entries shown by TeacherReviewAdapter. An empty list makes the teacher switch
     * fetch them again from the server.
     */
    private ArrayList<SortedEntry> reviewList;
    /**
     * Teacher evaluation records. A review row's read-content tap plays every record whose id
     * equals that row's sortOrder.
     */
    private ArrayList<ClassRoom> teacherEvals;

    /**
     * Goods id of the teacher review subscription. It is compared with
     * SubscriptionSucceededEvent.goodsId and checked with hasGoodId to show or hide the subscribe
     * footer.
     */
    private int reviewCourseId = 215;

    /**
     * Set by a teacher review purchase or when setTalkGroupTag finds the tag cached; cleared in
     * finish.
     */
    private boolean reviewReady = false;

    private int stateType = STATE_DEFAULT;

    /**
     * A new recorder is created by every startRecorder call. stopRecorder stops it only while
     * isRecording is true, and finish drops the reference.
     */
    private SpeechRecognitionRecorder speechRecorder;

    /**
     * Becomes true once uiHandler message 0 has started recording after the long-press timeout;
     * onRecordReleased uses it to tell a short tap from a hold.
     */
    private boolean longPressFired = false;

    /**
     * Set when the five-minute limit in timerTick ends a take, so that the later finger release
     * neither finishes the take again nor shows the tap hint.
     */
    private boolean recordTimedOut = false;

    /**
     * Classmates' recordings to review. onEvalDataLoaded fills it after sortEvalCandidates drops
     * entries with duplicate sortOrder values, and removeCurrentItem shrinks it when an item
     * cannot be played.
     */
    private ArrayList<SortedEntry> evalCandidates;
    /**
     * Entries the user liked during this review, each added at most once; finishEvaluation submits
     * them with SubmitRewardTask.
     */
    private ArrayList<SortedEntry> rewardedList;

    /**
     * Index of the item under review: UNSET_VALUE before the first item, and evalCandidates.size()
     * after the last. getCurrentEvalIdx clamps it for callers that need a valid index.
     */
    private int currentEvalIdx = UNSET_VALUE;
    /**
     * Time of the last like toast, compared in onLiked and reset to 0 in finish.
     */
    private long lastLikeToastMs = 0;

    /**
     * Set when a SubmitReportTask completes, whether or not the server accepted the report. When
     * no likes were given, finishEvaluation claims the reward only if this is set.
     */
    private boolean reportSent = false;

    /**
     * Scores the user's own take against the room's expected text. LoadAsrConfigTask configures
     * it, the RecordFinishedEvent handler calls evaluate with the ogg file, RefreshEvent id 4
     * calls showLevel to paint the grade on playAudioButton, and checkCanSend reads isPoor to
     * block sending. Until configure turns asrEnabled on, each public method returns early or
     * returns a neutral value.
     */
    private class SpeechEvaluator {
        private List<String> expectedWords = null;
        private String expectedText = "";
        private double lowScore = 0.0, highScore = 0.0;
        private boolean asrEnabled = false;
        private double lastScore = 0.0;
        private JudgeLevel level = null;

        /**
         * poorAttempts counts consecutive results graded C or D without a partial match; any other
         * result resets it. needsHint is set on every result and cleared when the advice dialog
         * opens, so showLevel opens the dialog at most once per result.
         */
        private int poorAttempts = 0;
        private boolean needsHint = false;

        /**
         * The default play button icon and bar color, captured in configure; resetLevelView
         * restores them before each new take.
         */
        @ColorInt
        private int levelBarColor;
        private Drawable levelDrawable;

        /**
         * In the call from parseAsrConfig, words is the parsed server site list and algorithm is
         * the config tag, so scoring is enabled only when that tag starts with "asr". Each call
         * clears the grade and the poor-attempt count, so a newly loaded room starts fresh.
         */
        public void configure(List<String> words, String algorithm, String expected,
                       double lowScoreLimit, double highScoreLimit) {
            expectedWords = words;
            expectedText = expected;
            lowScore = lowScoreLimit;
            highScore = highScoreLimit;
            level = null;
            poorAttempts = 0;
            levelBarColor = getResources().getColor(R.color.voice_play_progress_wheel_main_color);
            levelDrawable = getResources().getDrawable(R.drawable.ic_recorder_enable);
            asrEnabled = !TextUtils.isEmpty(algorithm) && algorithm.startsWith("asr");
        }

        public boolean isEnabled() {
            return asrEnabled;
        }

        private void onUploadState(boolean start) {
            if (!start) {
                deleteOggRecording();
            }
        }

        /**
         * Uploads the ogg take for recognition and grades the returned text. lastScore and level
         * are cleared before any check, so a missing file or a lost network leaves no grade and
         * isPoor returns false. The request id is the current item id as text when it is positive,
         * for example "42", and the room tag otherwise.
         */
        @SuppressLint("DefaultLocale")
        public void evaluate(String recFile) {
            if (!isEnabled()) return;
            lastScore = 0.0;
            level = null;
            if(TextUtils.isEmpty(recFile)) return;
            if(!new File(recFile).exists()) return;
            if (!DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
                AppUtils.showLongToast("请连接网络再试");
                return;
            }
            // The start call does nothing. The end call in either callback deletes the ogg file,
            // so every take is uploaded at most once.
            onUploadState(true);
            int itemId = getItemId();
            String requestId;
            if (itemId > 0) {
                requestId = String.format("%d", itemId);
            } else {
                requestId = talkGroupTag;
            }
            SpeechRecognitionTool.getInstance().uploadAudio(recFile,
                    requestId,
                    "talkroom",
                    expectedWords,
                    new SpeechRecognitionTool.ResultCallback() {
                        @Override
                        public void onError(String errorMessage) {
                            onUploadState(false);
                            if (!TextUtils.isEmpty(errorMessage)) {
                                AppUtils.showLongToast("ASR模块异常， 原因：" + errorMessage);
                            }
                        }

                        @Override
                        public void onResult(String result) {
                            onUploadState(false);

                            // The matcher takes an array of candidates. The expected text is the
                            // only candidate, and both calls pass 0.75 as the threshold argument.
                            String[] tempWords = new String[1];
                            String expectedSentence = tempWords[0] = expectedText;
                            SimilarityMatcher matcher = SimilarityMatcher.getInstance();
                            matcher.findBestSpeechMatch(result, tempWords, 0.75);

                            boolean partialMatch =
                                    matcher.isUserPartMatch(result,
                                            expectedSentence, 0.75);

                            double calculatedScore = matcher.bestScore;
                            lastScore = calculatedScore;

                            // The thresholds come from the config's level array. With low 0.6 and
                            // high 0.8: a score of 0.5 gives C, or D when the partial match test
                            // passed; 0.7 gives B; 0.85 gives A.
                            if (calculatedScore < lowScore) {
                                level = JudgeLevel.C;
                                if (partialMatch) {
                                    level = JudgeLevel.D;
                                }
                            } else if (calculatedScore < highScore) {
                                level = JudgeLevel.B;
                            } else {
                                level = JudgeLevel.A;
                            }
                            // Example: five C results in a row without a partial match bring
                            // poorAttempts to 5, which showPoorHint acts on. A single D, B or A in
                            // between resets the count to 0.
                            if (isPoor() && !partialMatch) {
                                poorAttempts++;
                            } else {
                                poorAttempts = 0;
                            }
                            needsHint = true;
                        }
                    });
        }

        /** 该方法需要在主线程中调用 */
        public void showLevel() {
            // Returns when there is no grade. Grades A and B replace the bar color, while C and D
            // keep the initial color value. showPoorHint runs last, so the dialog opens after the
            // icon has changed.
            if (!isEnabled()) return;
            if(level == null){
                return;
            }
            int levelIcon;
            int barColor = -1482426;
            switch (level) {
                case D:
                    levelIcon = R.drawable.ic_talk_room_asr_lv_d;
                    break;
                case C:
                    levelIcon = R.drawable.ic_talk_room_asr_lv_c;
                    break;
                case A:
                    levelIcon = R.drawable.ic_talk_room_asr_lv_a;
                    barColor = -12282744;
                    break;
                case B:
                    levelIcon = R.drawable.ic_talk_room_asr_lv_b;
                    barColor = -1075391;
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + level);
            }
            playAudioButton.setImageDrawable(getResources().getDrawable(levelIcon));
            playAudioWheel.setBarColor(barColor);
            showPoorHint();
        }

        /**
         * Called by onRecordPressed, so the previous grade icon disappears as soon as a new take
         * starts.
         */
        public void resetLevelView() {
            if (!isEnabled()) return;
            playAudioButton.setImageDrawable(levelDrawable);
            playAudioWheel.setBarColor(levelBarColor);
        }

        public JudgeLevel getLevel() {
            return level;
        }

        /**
         * Sent as the score argument of postGroupVoice by SendVoiceTask. It is 0 when scoring is
         * disabled or when no result has arrived since the last evaluate.
         */
        public double getScore() {
            if (!isEnabled()) {
                return 0;
            }
            return lastScore;
        }

        /**
         * Only C and D count as poor, and a missing grade does not. Sending is therefore blocked
         * only after a poor result has actually arrived.
         */
        public boolean isPoor() {
            if (!isEnabled()) return false;
            if (JudgeLevel.C == level || JudgeLevel.D == level) {
                return true;
            }
            return false;
        }

        /**
         * The count is not reset here. Once it reaches 5, each further poor result without a
         * partial match opens the dialog again.
         */
        private void showPoorHint() {
            if (!needsHint) {
                return;
            }
            if (poorAttempts >= 5) {
                needsHint = false;
                new MaterialDialog.Builder(ActivityTalkRoom.this)
                        .content("请模仿示范录音，认真朗读。")
                        .positiveText("知道了")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                            }
                        })
                        .canceledOnTouchOutside(false)
                        .cancelable(false)
                        .show();
            }
        }
    }

    /**
     * Created with the activity and disabled until a room's config is parsed. A room whose config
     * is invalid keeps whatever configuration the evaluator already had.
     */
    private SpeechEvaluator speechEvaluator = new SpeechEvaluator();

    /**
     * Assigned only in evaluate: A at or above the high threshold, B between the two thresholds, C
     * below the low threshold, and D below it when the partial match test passed.
     */
    private enum JudgeLevel {
        A,
        B,
        C,
        D,
    }

    /**
     * Runs on the thread that created the activity. It maps the volume sent as msg.what to image
     * levels 1 to 9 on recordVolumeHint: for example, 70 falls in the 66 to 71 band and shows
     * level 3, and anything below 53 shows level 1.
     */
    private Handler volumeHandler =new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what < 53){
                recordVolumeHint.setImageLevel(1);
            } else if (msg.what < 60){
                recordVolumeHint.setImageLevel(2);
            } else if (msg.what < 66){
                recordVolumeHint.setImageLevel(2);
            } else if (msg.what < 72){
                recordVolumeHint.setImageLevel(3);
            } else if (msg.what < 78) {
                recordVolumeHint.setImageLevel(4);
            } else if (msg.what < 80) {
                recordVolumeHint.setImageLevel(5);
            } else if (msg.what < 82) {
                recordVolumeHint.setImageLevel(6);
            } else if (msg.what < 84) {
                recordVolumeHint.setImageLevel(7);
            } else if (msg.what < 86) {
                recordVolumeHint.setImageLevel(8);
            } else{
                recordVolumeHint.setImageLevel(9);
            }
        }
    };

    private Runnable volumePoller = new Runnable() {
        @Override
        public void run() {
            pollVolume();
        }
    };

    /**
     * Sends the recorder volume only while recording, but reposts itself every 100 ms either way,
     * so the loop runs until stopVolumePolling clears the handler.
     */
    private void pollVolume() {
        if(volumeHandler != null){
            if (speechRecorder != null && speechRecorder.isRecording()) {
                int volume= speechRecorder.getVolume();
                volumeHandler.sendEmptyMessage(volume);
            }
            volumeHandler.postDelayed(volumePoller, 100);
        }
    }

    private void startVolumePolling() {
        if (volumeHandler != null && volumePoller != null) {
            volumeHandler.post(volumePoller);
        }
    }

    /**
     * Removing with a null token drops both the pending poll runnable and any volume messages not
     * yet delivered.
     */
    private void stopVolumePolling() {
        if (volumeHandler != null) {
            volumeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Seconds since the take began. timerTick writes it, and the record button's touch listener
     * also reads it to choose its hint.
     */
    int elapsedSeconds = 0;
    private boolean timerStopped = false;
    private Handler timerHandler = new Handler();
    /**
     * Runs once a second while recording. In the last ten seconds before getMaxRecordSec it shows
     * the remaining count: with a 35 s maximum, seconds 25 to 35 show 10 down to 0. Past the
     * maximum it shows the timeout hint, while the take continues until release or the 300 s stop
     * below.
     */
    private Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            elapsedSeconds++;

            if (elapsedSeconds >= getMaxRecordSec() - 10 && elapsedSeconds <= getMaxRecordSec()) {
                int remainingTimeSeconds = getMaxRecordSec() - elapsedSeconds;
                recordVoiceHint.setVisibility(View.GONE);
                recordVolumeHint.setVisibility(View.GONE);
                recordTimerHint.setText(String.valueOf(remainingTimeSeconds));
                // The countdown stays hidden while the cancel icon is visible, that is, while the
                // finger is above the button.
                if(cancelSendHint.getVisibility() != View.VISIBLE) {
                    recordTimerHint.setVisibility(View.VISIBLE);
                }else {
                    recordTimerHint.setVisibility(View.GONE);
                }

            }else {
                if (elapsedSeconds > getMaxRecordSec()) {
                    recordVoiceHint.setVisibility(View.GONE);
                    recordVolumeHint.setVisibility(View.GONE);
                    recordHintText.setVisibility(View.GONE);
                    recordTimerHint.setVisibility(View.GONE);
                    cancelSendHint.setVisibility(View.GONE);
                    recordTimeoutHint.setVisibility(View.VISIBLE);
                }
            }
            // Hard stop at 300 s. timerStopped prevents the repost below, and recordTimedOut makes
            // the release handler ignore the finger lifting afterwards.
            if (elapsedSeconds >= 5 * 60) { // 5 minutes
                AppUtils.showLongToast("录音时间过长");
                timerStopped = true;
                recordTimedOut = true;
                finishRecording();
            }
            if (!timerStopped) {
                timerHandler.postDelayed(this, SECOND_MS);
            }
        }
    };

    /**
     * Resets the count; the first tick fires after one second.
     */
    private void startRecordTimer() {
        elapsedSeconds = 0;
        timerStopped = false;
        timerHandler.postDelayed(timerTick, SECOND_MS);
    }

    /**
     * Marks the timer stopped and removes the pending tick, then returns the whole seconds
     * counted.
     */
    private int stopRecordTimer() {
        timerStopped = true;
        if (timerHandler != null && timerTick != null) {
            timerHandler.removeCallbacks(timerTick);
        }
        return elapsedSeconds;
    }

    /**
     * Stops both audio players and clears the play indicators and list selections before opening
     * the recorder. The mp3 take is written to the temp path and the ogg copy to the ogg path; the
     * take moves to the kept path only in commitRecording.
     */
    private void startRecording() {
        AudioPlayer.getInstance().stop();
        AudioPlayer2.getInstance().stop();
        resetPlayIndicators();
        clearSelections();
        showRecordButton();
        startRecorder(getTempRecordPath(), getOggRecordPath());
    }

    /**
     * Only stops the recorder; the RecordFinishedEvent handler decides later whether the take is
     * kept.
     */
    private void finishRecording() {
        stopRecorder();
    }

    /** 是否可以收听聊天中的语音 */
    public boolean canListen() {
        // True once the user's part is done: either sending is closed and the room is in reward
        // state, or the teacher review list is on screen and no review is running. Example: in
        // reward state with canSendVoice false, chat voices can be played.
        if ((!canSendVoice() && getStateType() == STATE_REWARD) ||
                (chatAdapter.isReadOnly() && (getStateType() != STATE_REVIEWING))) {
            return true;
        }
        return false;
    }

    /**
     * Reporting from the chat list needs listening rights, and it needs the chat list itself on
     * screen rather than the review list.
     */
    private boolean canReport() {
        if (canListen() && !chatAdapter.isReadOnly()) {
            return true;
        }
        return false;
    }

    /**
     * Called from finish, so no take file outlives the screen.
     */
    private void deleteRecordFiles() {
        deleteRecording();
        deleteTempRecording();
        deleteOggRecording();
    }

    /**
     * Deletes, through AudioPlayer2, the cached file for the same host-plus-tag URL that
     * playMessage builds for a review entry. onTeacherEval calls it before the entry is listed.
     */
    private void deleteCachedVoice(SortedEntry messageItem) {
        if (messageItem == null) {
            return;
        }
        AudioPlayer2.deleteCachedFile(String.format("%s%s", AppPreferences.toHostUrl("http://download.example/"), messageItem.tag));
    }

    /**
     * Adds a teacher evaluation to the visible review list and scrolls to it.
     */
    private void addReview(SortedEntry messageItem) {
        if (messageItem == null) {
            return;
        }
        reviewAdapter.addMessage(messageItem);
        scrollReviewList();
    }

    /**
     * Handles another user's chat message. The user's own messages return early, because
     * onVoiceSent and onTextSent add those locally. With the chat list on screen the row is
     * inserted, and the list moves one step down only while the user still cannot listen. With the
     * review list on screen the entry goes only into chatMessages.
     */
    private void onTalkMessage(SortedEntry messageItem) {
        if (messageItem == null) {
            return;
        }
        if (isSelf(messageItem.total)) {
            return;
        }

        if (!chatAdapter.isReadOnly()) {
            addMessage(messageItem);
            if (!canListen()) {
                scrollToNext();
            }
        } else {
            chatMessages.add(messageItem);
        }
    }

    /**
     * Scans like_msg_list for an item whose user_id is the current user. Only the first match
     * counts: it bumps the sync revision and calls onLiked with the liker's user_name. Likes aimed
     * at other users are ignored.
     */
    private void handleLikeMessage(JSONObject likeJson) {
        likeJson.optInt("user_id");
        String userName = likeJson.optString("user_name");
        likeJson.optInt("user_gender");
        JSONArray likeMessages = likeJson.optJSONArray("like_msg_list");

        for (int i = 0; i < likeMessages.length(); ++i) {
            JSONObject likeItem = likeMessages.optJSONObject(i);
            if (likeItem.optInt("user_id") != SyncManagerHolder.getInstance().getUserId()) {
                continue;
            }
            SyncManagerHolder.getInstance().bumpRevision();
            onLiked(userName);
            break;
        }
    }

    /**
     * Removes a banned message from whichever copy of the chat is in use: through the adapter when
     * the chat is on screen, or directly from chatMessages while the review list is shown.
     */
    private void handleBan(SortedEntry messageItem) {
        if (messageItem == null) {
            return;
        }
        if (!chatAdapter.isReadOnly()) {
            removeMessage(messageItem);
        } else {
            chatMessages.remove(messageItem);
        }
    }

    /**
     * The neutral button always leaves the room. Only in a group room with valid quest and step
     * indices is it labelled as taking the gold directly, and only then does it post
     * LessonProgressEvent first.
     */
    private void showBannedDialog() {
        String warningMessage = "呃…你已经被管理员人工审核封禁，禁止参与语音室活动。你可以直接得金，若是想重新参与，你可以申请解封，说明缘由以及保证不再犯此错误，管理员会定期人工审核，视情况考虑是否解封。";
        String buttonText = "直接得金";
        if (roomType != ROOM_TYPE_GROUP || questIdx < 0 || questStepItemIdx < 0) {
            buttonText = "退出语音室";
        }
        new MaterialDialog.Builder(this)
                .title("禁止发送语音")
                .content(warningMessage)
                .cancelable(false)
                .positiveText("申请解封")
                .negativeText("取消")
                .neutralText(buttonText)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        applyUnban();
                    }
                })
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (roomType == ROOM_TYPE_GROUP
                                && questIdx >= 0 && questStepItemIdx >= 0) {
                            EventBus.getDefault().post(new AppEvents.LessonProgressEvent(questIdx, questStepItemIdx));
                        }
                        finish();
                    }
                })
                .show();
    }

    /**
     * Opens the comment screen preset for an unban request, with a minimum of 5 characters.
     */
    private void applyUnban() {
        Intent intent = new Intent(this, ActivityComment.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA", "talkroom:deban;");
        intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_MIN_LENGTH", 5);
        startActivity(intent);
    }

    /**
     * The like count refreshes on every like. The toast shows only when more than 2000 ms have
     * passed since the previous one: likes at 0 ms and 1500 ms give one toast, and a third like at
     * 2500 ms gives another.
     */
    private void onLiked(String senderName) {
        updateLikeNumber();
        if (TextUtils.isEmpty(senderName)) {
            return;
        }
        if ((System.currentTimeMillis() - lastLikeToastMs) > LIKE_TOAST_INTERVAL_MS) {
            showLikeMessage(String.format("%s赞了你！", senderName));
            lastLikeToastMs = System.currentTimeMillis();
        }
    }

    /**
     * The cached audio for the entry is dropped first. With the chat list on screen, the
     * evaluation is appended to reviewList only when reviews are already loaded, because an empty
     * list is fetched in full when the switch turns on. With the review list on screen, it is
     * added to the adapter.
     */
    private void onTeacherEval(SortedEntry messageItem) {
        if (messageItem == null) {
            return;
        }

        deleteCachedVoice(messageItem);
        if (!chatAdapter.isReadOnly()) {
            if (reviewList != null && reviewList.size() > 0) {
                reviewList.add(messageItem);
            }
        } else {
            addReview(messageItem);
        }
    }

    /**
     * Turns an adapter position into a child index by subtracting the first visible position, then
     * reads the child one past that index. Example: first visible position 4 and position 6 give
     * index 2, so child 3 is read. Returns null when the position lies above the visible range.
     */
    private ChatListAdapter.VoiceViewHolder findMessageHolder(int position) {
        int targetChildIdx = position - chatLayoutManager.findFirstVisibleItemPosition();
        if (targetChildIdx >= 0 && chatList.getChildViewHolder(chatList.getChildAt(targetChildIdx + 1)) != null) {
            ChatListAdapter.VoiceViewHolder holder =
                    (ChatListAdapter.VoiceViewHolder) chatList.getChildViewHolder(chatList.getChildAt(targetChildIdx + 1));
            return holder;
        } else {
            return null;
        }
    }

    /**
     * Starts or stops the playing indicator on a visible row; rows that are off screen are
     * skipped.
     */
    public void startHolderIndicator(int position) {
        ChatListAdapter.VoiceViewHolder holder = findMessageHolder(position);
        if (holder != null) {
            holder.playVoice();
        }
    }

    public void stopHolderIndicator(int position) {
        ChatListAdapter.VoiceViewHolder holder = findMessageHolder(position);
        if (holder != null) {
            holder.stopVoice();
        }
    }

    /**
     * Messages on the main thread: 0 starts recording after the long-press delay, 1 clears the
     * like message, and 2 re-enables the review buttons. onPause removes 0 and 1, so a hold
     * interrupted by pausing never starts recording.
     */
    private final Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 0:
                    longPressFired = true;
                    startRecording();
                    break;

                case 1:
                    clearLikeMessage();
                    break;

                case 2:
                    setEvalButtonsEnabled(true);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Duration in seconds as a float; 12500 ms gives 12.5.
     */
    private float getDuration(String file) {
        return AppUtils.getAudioDurationMillis(file) / 1000.0f;
    }

    /**
     * Checks the send conditions in this order and stops at the first failure: sending still open,
     * reputation (only when scoring is off), take file present, grade not C or D, length within
     * limits, network up. Example with an average of 20: a 2.4 s take fails the 3 s minimum, and a
     * 40 s take fails the 35 s maximum.
     */
    public boolean checkCanSend() {
        if (!canSendVoice()) {
            AppUtils.showLongToast("您已经发过语音了");
            return false;
        }
        // When scoring is enabled, the grade takes the place of this reputation check. Below 90,
        // the banned dialog opens.
        if (!speechEvaluator.isEnabled()) {
            if (getReputation() < 90) {
                showBannedDialog();
                return false;
            }
        }
        if (!hasRecording()) {
            AppUtils.showToast("录音文件不存在", Toast.LENGTH_SHORT);
            return false;
        }
        if (speechEvaluator.isPoor()) {
            switch (speechEvaluator.getLevel()) {
                case D:
                    DialogUtils.showMessage("请完整读完练习内容","请认真朗读，完整的把练习内容读完，不要缺漏内容。",false,this);
                    break;
                case C:
                    DialogUtils.showMessage("请认真熟练朗读内容", "请认真练习，熟练朗读学习内容，评分达到优良才可以发送语音。\n朗读建议：发音清晰准确，背景噪声小，更容易通过哦。", false, this);
                    break;
                default:
                    break;
            }
            return false;
        }
        if (getDuration(getRecordPath()) < getMinRecordSec()) {
            AppUtils.showToast("录音时间过短，请重录", Toast.LENGTH_SHORT);
            return false;
        }
        if (getDuration(getRecordPath()) > getMaxRecordSec()) {
            DialogUtils.showMessage("读得太慢了", "您要练习的再熟练一些，读得再快一些。", false, this);
            return false;
        }
        if (!isNetworkAvailable()) {
            AppUtils.showLongToast("请先连接网络");
            return false;
        }
        return true;
    }

    /**
     * Plays the room video full screen; nothing happens when the playlist is missing or empty.
     * onActivityResult reacts to result code 5 from that screen.
     */
    private void playVideo() {
        if (videoPlayList == null || videoPlayList.getItems() == null || videoPlayList.getItems().size() == 0) {
            return;
        }
        Intent intent = new Intent(this, ActivityDirectVideoFullscreen.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 2);
        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", videoPlayList);
        startActivityForResult(intent, 5);
    }

    /**
     * Path for a long press in the chat list: the user's own entries are refused before the coin
     * check, and the report is sent with type 0.
     */
    public void reportEntry(SortedEntry entry) {
        if (entry == null) {
            return;
        }
        if (isSelf(entry.total)) {
            AppUtils.showLongToast("不能举报属于自己的内容");
            return;
        }
        report(entry, 0);
    }

    /**
     * Returns false only when the user is short of coins. The report task runs only when
     * AudioPlayer2's cache file for the entry's voice exists; otherwise nothing is sent, but true
     * is still returned and reportItem moves on.
     */
    public boolean report(SortedEntry entry, int reportType) {
        if (entry == null) {
            return false;
        }
        boolean result = true;
        if (PENALTY_COINS > SyncManagerHolder.getInstance().getCurrentPoint()) {
            AppUtils.showLongToast("您的金币不足");
            result = false;
        } else {
            String filePath = AppUtils.buildGroupVoiceUrl(entry.total, entry.status);
            if (new File(AudioPlayer2.getCachePath(filePath)).exists()) {
                SubmitReportTask task = new SubmitReportTask();
                task.groupTag = talkGroupTag;
                task.entry = entry;
                task.reportType = reportType;
                task.execute();
            }
        }
        return result;
    }

    /**
     * Shows the current room's like count, or an encouragement when the count is zero.
     */
    public void showLikeInfo() {
        int totalLikeNumber = getCurrentLikes();
        if(totalLikeNumber <= 0) {
            DialogUtils.showMessage("获赞信息", "您还没有收到一个赞哦。是不是读得时候不够认真呢？", false, this);
        } else {
            DialogUtils.showMessage("获赞信息",
                    String.format("您在当前语音室收到了%d个赞。", totalLikeNumber),
                    false,
                    this);
        }
    }

    public void hideEvalContainer() {
        evalContainer.setVisibility(View.GONE);
    }

    /**
     * Plays the candidate on player 1. An index outside the list goes through removeCurrentItem
     * instead.
     */
    private void playEvalItem(int index) {
        SortedEntry entry = getEvalItem(index);
        if (entry == null) {
            removeCurrentItem();
            return;
        }
        playUserVoice(entry.total, entry.status, 1);
    }

    private boolean hasRecording() {
        String filePath = getRecordPath();
        return new File(filePath).exists();
    }

    /**
     * Clamps the index for callers that need a valid one. With 3 candidates, -1 gives 0, 3 gives
     * 2, and 1 stays 1. With an empty list, an index at or above zero yields -1, which getEvalItem
     * turns into null.
     */
    private int getCurrentEvalIdx() {
        if (currentEvalIdx >= 0 && currentEvalIdx < evalCandidates.size()) {
            return currentEvalIdx;
        } else if (currentEvalIdx < 0) {
            return 0;
        } else {
            return evalCandidates.size() - 1;
        }
    }

    /**
     * Pauses the review item while player 1 is playing; otherwise starts the clamped current item
     * through playEvalItem.
     */
    private void toggleEvalPlayback() {
        if (AudioPlayer2.getInstance().isPlayingId(1)) {
            AudioPlayer2.getInstance().pause(1);
        } else {
            playEvalItem(getCurrentEvalIdx());
        }
    }

    private String buildDownloadUrl(String urlSuffix) {
        return String.format("%s%s", AppPreferences.toHostUrl("http://download.example/quest/"), urlSuffix);
    }

    /**
     * Builds the path of the kept take in the vcache directory. Example: user tag "u", questId 7,
     * day 2 and step 1 give "u-vp-7-2-1.mp3.zz". If any of the three numbers is negative, the
     * default name is used.
     */
    private String buildRecordPath(int roomDay, int roomStep) {
        String fileName = DEFAULT_FILE_NAME;
        if (questId >= 0 && roomDay >= 0 && roomStep >= 0) {
            fileName = String.format("%s-vp-%d-%d-%d.mp3.zz",
                    AppPreferences.getUserTag(), questId, roomDay, roomStep);
        }
        return AppUtils.getVcacheDir() + fileName;
    }

    /**
     * Same pattern with a "temp-" prefix. The recorder writes here, and commitRecording renames
     * the file to the kept path.
     */
    private String buildTempRecordPath(int roomDay, int roomStep) {
        String fileName = DEFAULT_TEMP_NAME;
        if (questId >= 0 && roomDay >= 0 && roomStep >= 0) {
            fileName = String.format("temp-%s-vp-%d-%d-%d.mp3.zz",
                    AppPreferences.getUserTag(), questId, roomDay, roomStep);
        }
        return AppUtils.getVcacheDir() + fileName;
    }

    /**
     * The current room uses the quest day and step; other rooms use the viewed day and step.
     * Because isCurrentRoom checks only the day, every room on the quest day maps to
     * questStepItemIdx.
     */
    private String getTempRecordPath() {
        if (isCurrentRoom()) {
            return buildTempRecordPath(questDayCnt, questStepItemIdx);
        } else {
            return buildTempRecordPath(currentDayIdx, currentStepIdx);
        }
    }

    private String getRecordPath() {
        if (isCurrentRoom()) {
            return buildRecordPath(questDayCnt, questStepItemIdx);
        } else {
            return buildRecordPath(currentDayIdx, currentStepIdx);
        }
    }

    /**
     * Unlike the mp3 paths, this always uses questId with the viewed day and step, and has no
     * default name. Example: tag "u", quest 7, day 2 and step 1 give "temp-u-vp-7-2-1.ogg.zz".
     */
    private String getOggRecordPath() {
        String fileName = String.format("temp-%s-vp-%d-%d-%d.ogg.zz",
                AppPreferences.getUserTag(), questId,
                currentDayIdx, currentStepIdx);
        return AppUtils.getVcacheDir() + fileName;
    }

    /**
     * Moves a kept take from the temp path to the kept path. Only a take released without sliding
     * up reaches this method, so a cancelled take is deleted at its temp path and any earlier kept
     * recording stays.
     */
    private void commitRecording() {
        String tempPath = getTempRecordPath();
        File tempFile = new File(tempPath);
        if (tempFile.exists()) {
            String newPath = getRecordPath();
            tempFile.renameTo(new File(newPath));
        }
    }

    /**
     * Called after each upload result and on recognition or cancel errors.
     */
    private void deleteOggRecording() {
        String tempPath = getOggRecordPath();
        File tempFile = new File(tempPath);
        if (tempFile.exists()) {
            tempFile.delete();
        }
    }

    private void deleteTempRecording() {
        String tempPath = getTempRecordPath();
        File tempFile = new File(tempPath);
        if (tempFile.exists()) {
            tempFile.delete();
        }
    }

    /**
     * Exceptions from building the path or deleting the file are printed and swallowed, so finish
     * carries on with its cleanup.
     */
    private void deleteRecording() {
        try {
            String cachePath = getRecordPath();
            AppUtils.deleteFileIfExists(new File(cachePath));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sending is open only in the quest's current group room and while
     * SyncManagerHolder.isExpired() returns true. Otherwise setupActionButtons picks the
     * send-pending or reward state.
     */
    public boolean canSendVoice() {
        if (isOwnGroupRoom() && SyncManagerHolder.getInstance().isExpired()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isOwnGroupRoom() {
        if (isCurrentRoom()) {
            if (roomType == ROOM_TYPE_GROUP) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reviewing happens only in voice rooms that are the quest's current group room.
     */
    private boolean isEvalRoom() {
        if (messageType == MESSAGE_TYPE_TEXT) {
            return false;
        }
        if (isCurrentRoom()) {
            return roomType == ROOM_TYPE_GROUP;
        } else {
            return false;
        }
    }

    public void stopAudio() {
        AudioPlayer2.getInstance().stop();
    }

    public int getStateType() {
        return stateType;
    }

    public void setReviewReady(boolean ready) {
        reviewReady = ready;
    }

    public boolean isReviewReady() {
        return reviewReady;
    }

    /**
     * Tapping the row that played last while player 0 is busy stops it; any other tap plays the
     * new url and records its row. Example: tapping row 2 twice stops it, and tapping row 3 while
     * row 2 plays switches to row 3.
     */
    private void toggleEvalVoice(String url, int position) {
        boolean onlyStopCurrent = false;
        if (reviewAdapter != null && reviewAdapter.getLastReadPosition() == position) {
            onlyStopCurrent = true;
        }
        if (AudioPlayer2.getInstance().isPlayingId(0) && onlyStopCurrent) {
            AudioPlayer2.getInstance().stop();
            resetVoicePlayIndicator();
        } else {
            playMainVoice(url);

            if (reviewAdapter != null) {
                reviewAdapter.setLastReadPosition(position);
            }
        }
    }

    /**
     * Toggles the main content voice on player 0; the stop branch resets the wheel right away.
     */
    public void toggleMainVoice(String url) {
        if (AudioPlayer2.getInstance().isPlayingId(0)) {
            AudioPlayer2.getInstance().stop();
            resetVoicePlayIndicator();
        } else {
            playMainVoice(url);
        }
    }

    /**
     * After a failed image load, a tap retries by re-attaching the kept controller. Otherwise the
     * tap plays or stops the main voice, except while a review is running.
     */
    private void onTalkImageClick() {
        if (imageLoadFailed) {
            talkImage.setController(imageController);
        } else if (getStateType() == STATE_REVIEWING) {
            AppUtils.showLongToast("正在评审中，不能使用该功能");
        } else {
            if (!TextUtils.isEmpty(voiceUrl)) {
                toggleMainVoice(voiceUrl);
            }
        }
    }

    /**
     * Video rooms reset the wheel before opening the player, voice rooms toggle the main voice,
     * and content type 2 does nothing.
     */
    private void onTalkContentClick() {
        if (getStateType() == STATE_REVIEWING) {
            AppUtils.showLongToast("正在评审中，不能使用该功能");
            return;
        } else if (contentType == CONTENT_TYPE_VIDEO) {
            voicePlayWheel.stopSpinning();
            voicePlayWheel.setRimColor(getResources().getColor(R.color.voice_play_progress_wheel_main_color));
            playVideo();
        } else if (contentType == CONTENT_TYPE_VOICE) {
            toggleMainVoice(voiceUrl);
        }
    }

    private void likeCurrent() {
        likeItem(getCurrentEvalIdx());
    }

    /**
     * Locks the buttons and shows the like icon. An entry not yet liked is added to rewardedList
     * and announced with its name cut to 10 characters plus "...", so a 12-character name shows
     * its first 10. The next item follows after 600 ms either way.
     */
    private void likeItem(int position) {
        setEvalButtonsEnabled(false);
        likeVoiceButton.setImageResource(R.drawable.ic_talk_room_eval_like_selected);

        SortedEntry entry = getEvalItem(position);
        if (entry != null && !rewardedList.contains(entry)) {
            rewardedList.add(entry);

            String userName;
            if (!TextUtils.isEmpty(entry.title)) {
                userName = entry.title;
            } else {
                userName = "";
            }
            int nameLimit = 10;
            if (userName.length() > nameLimit) {
                userName = userName.substring(0, nameLimit) + "...";
            }
            showLikeMessage(String.format("你为 %s 送了一个赞！", userName));
        }
        playNextDelayed();
    }

    /**
     * Asks before leaving; only the positive button finishes the activity.
     */
    private void showExitDialog(String content) {
        new MaterialDialog.Builder(this)
                .content(content)
                .negativeText("取消")
                .positiveText("退出")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Removing the current entry shifts the next one into the same index, so replaying that index
     * plays the next entry without incrementing. When there is no valid index, as with an empty
     * list, playNextDelayed pushes the index past the end and the review ends.
     */
    private void removeCurrentItem() {
        int position = getCurrentEvalIdx();
        if (evalCandidates != null && position >= 0 && position < evalCandidates.size()) {
            evalCandidates.remove(position);
            replayCurrent();
        } else {
            playNextDelayed();
        }
    }

    private void replayCurrent() {
        playEvalItem(getCurrentEvalIdx());
    }

    /**
     * Advances the review. Inside the list it locks the buttons for 1000 ms through uiHandler
     * message 2, resets the like and ban icons, updates the counter and plays the item. Past the
     * end it ends the review: with 3 candidates, index 2 becomes 3 and finishEvaluation runs. It
     * is called by the next button, by AudioStoppedEvent id 1 when an item finishes, and 600 ms
     * after a like or report.
     */
    private void playNextEvalItem() {
        AudioPlayer2.getInstance().stop();
        currentEvalIdx++;
        if (currentEvalIdx >= 0 && currentEvalIdx < evalCandidates.size()) {
            setEvalButtonsEnabled(false);

            // A pending unlock is removed first, so the buttons unlock 1000 ms after the latest
            // advance rather than after an earlier one.
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessageDelayed(2, 1000);

            likeVoiceButton.setImageResource(R.drawable.ic_talk_room_eval_like_unselected);
            banVoiceButton.setImageResource(R.drawable.ic_talk_room_eval_ban_unselected);

            updateEvalIndicator();
            playEvalItem(currentEvalIdx);
        } else if (currentEvalIdx >= evalCandidates.size()) {
            setEvalButtonsEnabled(false);
            setRewardState(false);
            finishEvaluation();
        }
    }

    /**
     * Swaps the pressed color and sets the enabled flag on both the row groups and their buttons,
     * because all six are click targets in onClick.
     */
    private void setEvalButtonsEnabled(boolean enabled) {
        int colorResId;
        if (enabled) {
            colorResId = R.color.combo_normal_pressed;
        } else {
            colorResId = R.color.combo_normal;
        }
        banVoiceButton.setButtonColorPressed(getResources().getColor(colorResId));
        likeVoiceButton.setButtonColorPressed(getResources().getColor(colorResId));
        nextVoiceButton.setButtonColorPressed(getResources().getColor(colorResId));

        banVoiceGroup.setEnabled(enabled);
        likeVoiceGroup.setEnabled(enabled);
        nextVoiceGroup.setEnabled(enabled);
        banVoiceButton.setEnabled(enabled);
        likeVoiceButton.setEnabled(enabled);
        nextVoiceButton.setEnabled(enabled);
    }

    /**
     * Shows the one-based position over the total; index 1 of 5 reads "2/5".
     */
    private void updateEvalIndicator() {
        int size = 0;
        if (evalCandidates != null) {
            size = evalCandidates.size();
        }
        int currentIdx = getCurrentEvalIdx() + 1;
        String indicatorText = String.format("%d/%d", currentIdx, size);
        evalIndicator.setText(indicatorText);
    }

    public void clearLikeMessage() {
        if (likeMessageText != null) {
            likeMessageText.setText("");
        }
    }

    /**
     * During a review the message goes into likeMessageText, and uiHandler message 1 clears it
     * 1000 ms later, replacing any earlier pending clear. In any other state the message is shown
     * as a toast.
     */
    private void showLikeMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        if (getStateType() == STATE_REVIEWING) {
            likeMessageText.setText(message);
            int showLength = 1000;
            uiHandler.removeMessages(1);
            uiHandler.sendEmptyMessageDelayed(1, showLength);
        } else {
            AppUtils.showToast(message, 0);
        }
    }

    /**
     * Reads the room from the intent and finishes, before any view is bound, when a required value
     * is missing. findViews must run before initChatList and initListeners, which use the views.
     * loadMessages starts the async load whose result sets the real state, while resetState shows
     * the default state in the meantime.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_room);

        // 控制媒体音量
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Leaves at once when PracticeHolder reports empty.
        if (PracticeHolder.isEmpty()) {
            finish();
            return;
        }

        // 语音室的唯一标签
        talkGroupTag = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG");
        if (TextUtils.isEmpty(talkGroupTag)) {
            AppUtils.showLongToast("语音室初始化错误");
            finish();
            return;
        }

        // 语音室类型
        roomType = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", UNSET_TYPE);
        if (roomType == UNSET_TYPE) {
            finish();
            return;
        }

        // 消息的主要类型 默认为语音
        messageType = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_MESSAGE_TYPE", MESSAGE_TYPE_VOICE);

        // 内容的主要类型
        contentType = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_CONTENT_TYPE", UNSET_TYPE);
        if (contentType == UNSET_TYPE) {
            finish();
            return;
        }

        if (contentType == CONTENT_TYPE_VIDEO) {
            videoPlayList = (VideoPlayList) getIntent().getParcelableExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST");
        }

        // 语音内容
        voiceUrl = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_VOICE_URL");

        // 得到标题文本
        toolbarTitleText = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE");

        // 语音室主题文本
        themeText = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME");

        imageUri = (Uri) getIntent().getParcelableExtra("com.bradedex.xz_cidao.VAL_IMAGE_URI");

        // 语音的平均时长
        averageRecordLength = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_RECORD_AVERAGE_LENGTH", 0);

        questIdx = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", -1);
        questId = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", -1);
        questDayCnt = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", -1);
        questStepItemIdx = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", -1);
        // The viewed room starts at the quest position, so isCurrentRoom stays true until
        // switchRoom runs.
        currentDayIdx = questDayCnt;
        currentStepIdx = questStepItemIdx;

        // Marks this screen as current; BaseProgressTask shows its dialog only while an
        // ActivityTalkRoom is the current activity.
        CiDaoApplication.setCurrentActivity(this);
        EventBus.getDefault().register(this);

        {
            // setTalkGroupTag runs before any load, so reviewReady and the notification tag match
            // the room.
            setTalkGroupTag(talkGroupTag);
            TeacherReviewSubscribe.getInstance().load(reviewCourseId);
            findViews();
            initChatList();
            initListeners();
            loadMessages();
        }

        // resetState's default state has just hidden recordButton, so showFirstHint can show only
        // the content guide here; onActivityResult tries the record guide again.
        showRoomContent();
        resetState();
        showFirstHint();
    }

    /**
     * Stops any take and resets the playback views. A running review only pauses player 1 so it
     * can resume; other playback stops. Pending long-press starts and like-message clears are
     * dropped, while a pending button unlock (message 2) stays.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopRecorder();
        resetVoicePlayIndicator();
        stopPlayWheel();
        if (getStateType() == STATE_REVIEWING) {
            AudioPlayer2.getInstance().pause(1);
        } else {
            AudioPlayer2.getInstance().stop();
        }
        if (chatAdapter != null) {
            clearSelections();
        }
        if (uiHandler != null) {
            uiHandler.removeMessages(0);
            uiHandler.removeMessages(1);
        }
        AnalyticsReporterHolder.getInstance().onActivityPaused(this);
    }

    /**
     * finish has already unregistered, so the check avoids unregistering a second time.
     */
    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * Only request code 1 is checked; a denial tells the user where to grant the record
     * permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        if (requestCode == 1 && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            AppUtils.showLongToast("录音权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。");
        }
    }

    /**
     * Rebinds the chat rows when the screen returns.
     */
    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
        AnalyticsReporterHolder.getInstance().onActivityResumed(this);
        RecyclerView.Adapter adapter = chatAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Result code 5 from the video player shows the record guide the first time, as long as the
     * record button is visible.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 5) {
            if (!AppPreferences.hasHint("hint_first_use_talk_room_record_hint")) {
                if (recordButton.getVisibility() == View.VISIBLE) {
                    showRecordShowcase();
                    AppPreferences.setHint(true, "hint_first_use_talk_room_record_hint");
                }
            }
        }
    }

    /**
     * Cleans up after super.finish: stops the take and playback, drops the recorder and the
     * playlist, unregisters from EventBus, and deletes all take files.
     */
    @Override
    public void finish() {
        super.finish();
        stopRecorder();
        AudioPlayer2.getInstance().stop();
        resetPlayIndicators();
        lastLikeToastMs = 0;
        videoPlayList = null;
        speechRecorder = null;
        reviewReady = false;
        EventBus.getDefault().unregister(this);
        deleteRecordFiles();
    }

    /**
     * Back always asks first; during a review the text warns that the review restarts next time.
     */
    @Override
    public void onBackPressed() {
        if (getStateType() == STATE_REVIEWING) {
            showExitDialog("退出语音室。评审中退出，下次将重新进行评审。");
        } else {
            showExitDialog("退出语音室");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backButton_FrameLayout:
                onBackPressed();
                break;

            case R.id.likeNumberGroup:
                showLikeSummary();
                break;

            case R.id.toolbarTitleContainer_RelativeLayout:
                showRoomSwitchDialog();
                break;

            case R.id.voicePlayControlGroup:
                toggleEvalPlayback();
                break;

            case R.id.talkContentGroup:
                onTalkContentClick();
                hideShowcase();
                break;

            case R.id.talkContentDraweeViewContainer:
                onTalkImageClick();
                break;

            case R.id.evalBeginGroup:
                onEvalBegin();
                break;

            case R.id.banVoiceGroup:
            case R.id.banVoice_ActionButton:
                showBanDialog();
                break;

            case R.id.likeVoiceGroup:
            case R.id.likeVoice_ActionButton:
                likeCurrent();
                break;

            case R.id.nextVoiceGroup:
            case R.id.nextVoice_ActionButton:
                playNextEvalItem();
                break;

            case R.id.playAudioActionButton:
                playRecording();
                break;

            // The send button checks first and shows the confirm dialog only on success; sendVoice
            // checks again before uploading.
            case R.id.sendActionButton:
                if (checkCanSend()) {
                    showSendConfirmDialog();
                }
                break;

            case R.id.messageSendActionButton:
                sendTextMessage();
                break;
            default:
                break;
        }
    }

    /**
     * Any purchased product that AppUtils recognises as a teacher review marks reviews ready;
     * other products are ignored.
     */
    public void onEvent(AppEvents.PurchaseCompletedEvent event) {
        Set<String> skuSet = event.productIds;
        if (skuSet == null || skuSet.isEmpty()) {
            return;
        }
        for (String productId : skuSet) {
            if (AppUtils.isTeacherReviewSku(productId)) {
                setReviewReady(true);
                break;
            }
        }
    }

    public void onEventMainThread(AppEvents.RecordStartedEvent event) {
        showRecordHint();
    }

    /**
     * Resets the hint to its starting look. The "上滑取消" text set here is what the finish handler
     * later reads to decide to keep the take.
     */
    private void showRecordHint() {
        recordVoiceHint.setVisibility(View.VISIBLE);
        recordVolumeHint.setVisibility(View.VISIBLE);
        recordVolumeHint.setImageLevel(1);
        cancelSendHint.setVisibility(View.GONE);
        recordHintText.setVisibility(View.VISIBLE);
        recordHintText.setText("上滑取消");
        recordTimerHint.setVisibility(View.GONE);
        recordTimeoutHint.setVisibility(View.GONE);
        recordHintGroup.setVisibility(View.VISIBLE);
    }

    /**
     * The hint text decides the take. "上滑取消" means the finger was released on the button, so the
     * take is committed, played back and scored. "松开取消", set while the finger was above the
     * button, deletes the temp files instead. The hint group is hidden in both cases.
     */
    public void onEventMainThread(AppEvents.RecordFinishedEvent event) {
        if (recordHintText.getText().equals("上滑取消")) {
            commitRecording();
            if (hasRecording()) {
                showRerecordButton();
                showPlayButton(true);

                // Playback state, which shows the send button, is set only while sending is open;
                // otherwise the rerecord and play buttons shown above remain.
                if(canSendVoice()) {
                    setPlaybackState(true);
                }

                playRecording();

                // Scoring uses the ogg copy written alongside the mp3; evaluate returns early when
                // that file is missing.
                String oggRecordPath = getOggRecordPath();
                speechEvaluator.evaluate(oggRecordPath);

            }else {
                showRecordButton();
            }
        }else {
            deleteTempRecording();
            deleteOggRecording();
        }
        hideRecordHint();
    }

    /**
     * Each message builds an entry from its data fields, and then op chooses the path: "talk" adds
     * a chat message, while "user" either removes a message (cmd "user_ban") or handles a like
     * from the raw data (cmd "user_like").
     */
    public void onEvent(AppEvents.TalkMessageEvent event) {
        String op = event.data.optString("op");
        JSONObject data = event.data.optJSONObject("data");
        String userName = data.optString("user_name");
        int messageId = data.optInt("msg_id");
        int userId = data.optInt("user_id");
        int userGender = data.optInt("user_gender");
        int userVoiceId = data.optInt("user_voice_id");
        String messageTime = data.optString("msg_time");
        int voiceLength = data.optInt("voice_length");
        SortedEntry entry = new SortedEntry(userName, userGender, messageId, userId,
                userVoiceId, messageTime, voiceLength);
        if (op.equals("talk")) {
            onTalkMessage(entry);
        } else if (op.equals("user")) {
            String cmd = data.optString("cmd");
            if (cmd.equals("user_ban")) {
                handleBan(entry);
            } else if (cmd.equals("user_like")) {
                handleLikeMessage(data);
            }
        }
    }

    /**
     * Deletes only the temp mp3 and hides the hint.
     */
    public void onEventMainThread(AppEvents.RecordErrorEvent event) {
        AppUtils.showLongToast("录音出错，请重新进入语音室重试");
        deleteTempRecording();
        hideRecordHint();
    }

    /**
     * Builds a review entry from the evaluation JSON, using AppUtils for the teacher's display
     * name and gender, and passes it to onTeacherEval.
     */
    public void onEvent(AppEvents.TeacherEvalEvent event) {
        JSONObject evalJson = event.data;
        if (evalJson != null) {
            evalJson.optInt("user_id");
            int teacherId = evalJson.optInt("teacher_id");
            String evalTime = evalJson.optString("eval_time");
            int messageId = evalJson.optInt("msg_id");
            int voiceLength = evalJson.optInt("voice_length");
            String evalPath = evalJson.optString("eval_path");
            String teacherName = AppUtils.getTeacherName(teacherId);
            int teacherGender = AppUtils.getTeacherGender(teacherId);
            onTeacherEval(new SortedEntry(teacherName, teacherGender, messageId, teacherId, 0, evalTime,
                    voiceLength, evalPath, 1));
        }
    }

    /**
     * Deleting the ogg copy makes a later evaluate return without scoring.
     */
    public void onEvent(AppEvents.AsrRecordErrorEvent event) {
        AppUtils.showLongToast("录音出错，暂无法进行语音评分请重试");
        deleteOggRecording();
    }

    /**
     * Updates the view for a player that started, by player id. With a 4000 ms duration and a 1000
     * ms position, the wheel starts at 0.25 with a spin speed of 0.25; a zero duration skips the
     * wheel update, so nothing is divided by zero.
     */
    public void onEvent(AppEvents.VoicePlayedEvent event) {
        switch (event.id) {
            case 0: {
                showVoicePlaying();
                stopPlayWheel();
                clearSelections();
                if(event.duration > 0) {
                    voicePlayWheel.setInstantProgress(event.position * 1.0f / event.duration);
                    voicePlayWheel.setSpinSpeed(1000.0f / event.duration);
                    voicePlayWheel.setProgress(1.0f);
                }
                break;
            }
            // Review item: shows its progress, starts the 100 ms ticker, and swaps the play button
            // for pause.
            case 1: {
                showPlaybackProgress(event.position, event.duration);
                playbackTicker.start();

                voicePlayButton.setVisibility(View.GONE);
                voicePauseButton.setVisibility(View.VISIBLE);
                break;
            }
            // For player 3, after a chat or review message: the selected review row's history key
            // is removed, and then the remaining teacher entries are scanned. When none still has
            // history, the flag is cleared and the notification is cancelled.
            case 3:
                resetVoicePlayIndicator();
                stopPlayWheel();
                clearPlayingStates();
                if(chatAdapter.isReadOnly() && reviewAdapter != null){
                    int id = reviewAdapter.getSelectedPosition();
                    String key = String.format("%d", reviewList.get(id).sortOrder);
                    if( AppPreferences.hasReviewHistory(key) ){
                        AppPreferences.removeReviewHistory(key);
                        reviewAdapter.notifyDataSetChanged();
                    }

                    boolean haveNew = false;
                    for ( SortedEntry entry : reviewList){
                        if( AppUtils.isTeacherId(entry.total)){
                            haveNew = AppPreferences.hasReviewHistory(String.format("%s",entry.sortOrder));
                            if(haveNew){
                                break;
                            }
                        }
                    }
                    AppPreferences.setContainReviewHistory(haveNew);
                    if(!haveNew) {
                        NotificationUtils.cancelNotification();
                    }
                }
                break;
            // Own recording: the small wheel around the play button tracks progress in the same
            // way.
            case 4: {
                resetVoicePlayIndicator();
                clearSelections();
                if(event.duration > 0) {
                    playAudioWheel.setInstantProgress(event.position * 1.0f / event.duration);
                    playAudioWheel.setSpinSpeed(1000.0f / event.duration);
                    playAudioWheel.setProgress(1.0f);
                }
                break;
            }
            default:
                break;
        }
    }

    /** 音频播放的view更新事件的处理方法 */
    public void onEvent(AppEvents.PausedEvent event) {
        // Only the review player handles pause: the ticker stops and the controls show play.
        if (event.id == 1) {
            playbackTicker.stop();
            updatePlaybackProgress();
            voicePlayButton.setVisibility(View.VISIBLE);
            voicePauseButton.setVisibility(View.GONE);
        }
    }

    /** UI更新事件的处理方法 */
    public void onEvent(AppEvents.RefreshEvent event) {
        // Id 1 moves the seek bar to 100; id 4 ends the own-recording refresh by showing the
        // speech grade.
        switch (event.id) {
            case 0: {
                resetVoicePlayIndicator();
                stopPlayWheel();
                clearSelections();
                break;
            }
            case 1: {
                playbackTicker.stop();

                updatePlaybackProgress();
                voiceSeekBar.setProgress(100);

                voicePlayButton.setVisibility(View.VISIBLE);
                voicePauseButton.setVisibility(View.GONE);
                break;
            }
            case 3:
                clearSelections();
                break;
            case 4: {
                resetVoicePlayIndicator();
                stopPlayWheel();
                clearSelections();
                speechEvaluator.showLevel();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Id 1 is what chains the review: when an item stops, the next one starts.
     */
    public void onEvent(AppEvents.AudioStoppedEvent event) {
        switch (event.id) {
            case 0:
                resetVoicePlayIndicator();
                stopPlayWheel();
                clearSelections();
                break;
            case 1:
                playbackTicker.stop();
                playNextEvalItem();
                break;
            case 3:
                clearSelections();
                break;
            case 4:
                resetVoicePlayIndicator();
                stopPlayWheel();
                clearSelections();
                break;

            default:
                break;
        }
    }

    /**
     * Only the teacher review subscription updates the footer and shows the confirmation.
     */
    public void onEvent(AppEvents.SubscriptionSucceededEvent event) {
        if (event.goodsId == reviewCourseId) {
            updateSubscription();
            AppUtils.showLongToast("老师点评已订阅成功。");
        }
    }

    private final PlaybackTicker playbackTicker = new PlaybackTicker();

    /**
     * 语音播放状态的view控件Handler
     */
    private final class PlaybackTicker extends Handler {

        /**
         * start posts a message at once; handleMessage refreshes the progress and reposts every
         * 100 ms until stop removes the pending message. updatePlaybackProgress returns while
         * player 1 is idle, so the loop keeps running but draws nothing.
         */
        public void start() {
            sendEmptyMessage(0);
        }

        public void stop() {
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            updatePlaybackProgress();
            sendEmptyMessageDelayed(0, 100);
        }
    }

    /**
     * 评审语音播放进度条的拖动处理
     * */
    private SeekBar.OnSeekBarChangeListener voiceSeekListener =
            new SeekBar.OnSeekBarChangeListener() {

                // Progress refresh pauses during a drag, so the ticker does not move the thumb
                // under the finger.
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    playbackTicker.stop();
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    playbackTicker.start();

                    // Converts a percentage to milliseconds: a duration of 80000 with progress 25
                    // seeks to 20000.
                    int seekPos = AudioPlayer2.getInstance().getDuration(1) * seekBar.getProgress() / 100;

                    AudioPlayer2.getInstance().seekTo(1, seekPos);
                }
            };

    private void initListeners() {
        titleContainer.setOnClickListener(this);
        likeNumberGroup.setOnClickListener(this);
        backButtonContainer.setOnClickListener(this);
        talkContentCard.setOnClickListener(this);
        imageContainer.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        messageSendButton.setOnClickListener(this);
        playAudioButton.setOnClickListener(this);
        // Returns true for every event, so the button consumes the whole gesture. Down schedules
        // the start, up finishes the take or reports a tap, and move updates the hint from the
        // finger position, where a negative y means above the button's top edge.
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    recordButton.setState(ActionButton.State.PRESSED);
                    onRecordPressed();
                    hideShowcase();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    recordButton.setState(ActionButton.State.NORMAL);
                    onRecordReleased();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    // Past the maximum, only the timeout hint shows, wherever the finger is.
                    if (elapsedSeconds > getMaxRecordSec()) {
                        recordVoiceHint.setVisibility(View.GONE);
                        recordVolumeHint.setVisibility(View.GONE);
                        recordHintText.setVisibility(View.GONE);
                        recordTimerHint.setVisibility(View.GONE);
                        cancelSendHint.setVisibility(View.GONE);
                        recordTimeoutHint.setVisibility(View.VISIBLE);
                    } else if (elapsedSeconds >= getMaxRecordSec() - 10 && elapsedSeconds <= getMaxRecordSec()) {
                        int remainingTimeSeconds = getMaxRecordSec() - elapsedSeconds;
                        // Setting "松开取消" here is what makes the finish handler discard the take.
                        if (motionEvent.getY() < 0) {
                            recordHintText.setText("松开取消");
                            recordVoiceHint.setVisibility(View.GONE);
                            recordVolumeHint.setVisibility(View.GONE);
                            recordTimerHint.setVisibility(View.GONE);
                            cancelSendHint.setVisibility(View.VISIBLE);
                        } else {
                            recordHintText.setText("上滑取消");
                            recordVoiceHint.setVisibility(View.GONE);
                            recordVolumeHint.setVisibility(View.GONE);
                            recordTimerHint.setVisibility(View.VISIBLE);
                            recordTimerHint.setText(String.valueOf(remainingTimeSeconds));
                            cancelSendHint.setVisibility(View.GONE);
                        }
                    } else {
                    if (motionEvent.getY() < 0) {
                        recordHintText.setText("松开取消");
                        recordVoiceHint.setVisibility(View.GONE);
                        recordVolumeHint.setVisibility(View.GONE);
                        recordTimerHint.setVisibility(View.GONE);
                        cancelSendHint.setVisibility(View.VISIBLE);
                    } else {
                        recordHintText.setText("上滑取消");
                        recordVoiceHint.setVisibility(View.VISIBLE);
                        recordVolumeHint.setVisibility(View.VISIBLE);
                        recordTimerHint.setVisibility(View.GONE);
                        cancelSendHint.setVisibility(View.GONE);
                    }
                    }
                }
                return true;
            }
        });
        evalBeginGroup.setOnClickListener(this);
        voicePlayControlGroup.setOnClickListener(this);
        banVoiceGroup.setOnClickListener(this);
        likeVoiceGroup.setOnClickListener(this);
        nextVoiceGroup.setOnClickListener(this);
        banVoiceButton.setOnClickListener(this);
        likeVoiceButton.setOnClickListener(this);
        nextVoiceButton.setOnClickListener(this);
        voiceSeekBar.setOnSeekBarChangeListener(voiceSeekListener);
        // Unchecked before the listener is attached, so this initial state does not trigger it.
        teacherEvalSwitch.setChecked(false);
        teacherEvalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // A chat or review message playing on player 3 stops before the lists are swapped.
                if(AudioPlayer2.getInstance().isPlayingId(3)) {
                    AudioPlayer2.getInstance().stop();
                    clearSelections();
                }
                // On: shows the held reviews, or loads them and lets the load handler swap the
                // adapter. Off: restores the chat adapter and the controls for the stored state,
                // or reloads messages when none are held.
                if(b) {
                    if(reviewList == null || reviewList.isEmpty()) {
                        loadTeacherReviews();
                    } else {
                        hideRecordButton();
                        hidePlayButton(false);
                        hideSendButton(false);

                        chatAdapter.setReadOnly(true);
                        reviewAdapter.setData(reviewList, teacherEvals);
                        chatList.setAdapter(reviewAdapter);
                        scrollReviewList();
                    }
                }else {
                    if(chatMessages == null || chatMessages.isEmpty()) {
                        loadMessages();
                    }else {
                        chatAdapter.setReadOnly(false);
                        chatAdapter.setMessages(chatMessages);
                        chatList.setAdapter(chatAdapter);
                        chatAdapter.notifyDataSetChanged();
                        restoreState();
                    }
                }
            }
        });
    }

    /**
     * Binds the views and sets their initial hidden state. The action buttons get scale animations
     * that the show and hide helpers later turn on or off.
     */
    private void findViews() {
        backButtonContainer = (FrameLayout)findViewById(R.id.backButton_FrameLayout);
        titleContainer = (RelativeLayout)findViewById(R.id.toolbarTitleContainer_RelativeLayout);
        toolbarTitle = (TextView)findViewById(R.id.toolbarTitle_TextView);
        arrowDown = (ImageView)findViewById(R.id.arrowDown_ImageView);
        likeNumberGroup = (LinearLayout)findViewById(R.id.likeNumberGroup);
        likeNumber = (TextView)findViewById(R.id.likeNumber_TextView);
        talkContentCard = (CardView)findViewById(R.id.talkContentGroup);
        talkTheme = (TextView)findViewById(R.id.talkTheme_TextView);
        voicePlayWheel = (ProgressWheel)findViewById(R.id.talkContentGroup_voiceProgressWheel);
        voicePlayImage = (ImageView)findViewById(R.id.voicePlay_ImageView);
        imageCard = (CardView)findViewById(R.id.talkContentImageContainer);
        talkImage = (SimpleDraweeView)findViewById(R.id.talkContentImage_DraweeView);
        imageContainer = (FrameLayout)findViewById(R.id.talkContentDraweeViewContainer);
        teacherEvalContainer = (RelativeLayout)findViewById(R.id.teacherEvalContainer_RelativeLayout);
        teacherEvalSwitch = (SwitchCompat)findViewById(R.id.teacherEvalSwitchButton_SwitchCompat);
        teacherEvalContainer.setVisibility(View.GONE);
        showButtonContainer = (FrameLayout)findViewById(R.id.talkContentShowButton_FrameLayout);
        recordButton = (ActionButton)findViewById(R.id.recordActionButton);
        sendButton = (ActionButton)findViewById(R.id.sendActionButton);
        playAudioButton = (ActionButton)findViewById(R.id.playAudioActionButton);
        playAudioWheel = (ProgressWheel)findViewById(R.id.playAudio_ProgressWheel);
        messageSendButton = (ActionButton)findViewById(R.id.messageSendActionButton);
        recordHintGroup = (ViewGroup)findViewById(R.id.recordStateHintGroup);
        recordHintGroup.setVisibility(View.GONE);
        recordVoiceHint = (ImageView)findViewById(R.id.record_voice_hint_ImageView);
        recordVolumeHint = (ImageView)findViewById(R.id.record_volume_hint_ImageView);
        cancelSendHint = (ImageView)findViewById(R.id.cancel_send_voice_ImageView);
        recordHintText = (TextView)findViewById(R.id.record_hint_TextView);
        recordTimerHint = (TextView)findViewById(R.id.record_timer_hint_TextView);
        recordTimeoutHint = (TextView)findViewById(R.id.record_timeout_hint_TextView);
        recordStateWheel = (ProgressWheel)findViewById(R.id.recordStateHintProgress_wheel);

        evalContainer = (FrameLayout)findViewById(R.id.evalViewContainer);
        evalBeginGroup = (RelativeLayout)findViewById(R.id.evalBeginGroup);
        evalGroup = (LinearLayout)findViewById(R.id.evalGroup);
        voicePlayControlGroup = (FrameLayout)findViewById(R.id.voicePlayControlGroup);
        voicePlayButton = (ImageView)findViewById(R.id.voicePlayImageView);
        voicePauseButton = (ImageView)findViewById(R.id.voicePauseImageView);
        currentTimeText = (TextView)findViewById(R.id.currentTimeTextView);
        totalTimeText = (TextView)findViewById(R.id.totalTimeTextView);
        voiceSeekBar = (AppCompatSeekBar)findViewById(R.id.voiceSeekBar);
        banVoiceGroup = (LinearLayout)findViewById(R.id.banVoiceGroup);
        likeVoiceGroup = (LinearLayout)findViewById(R.id.likeVoiceGroup);
        nextVoiceGroup = (LinearLayout)findViewById(R.id.nextVoiceGroup);
        banVoiceButton = (ActionButton)findViewById(R.id.banVoice_ActionButton);
        likeVoiceButton = (ActionButton)findViewById(R.id.likeVoice_ActionButton);
        nextVoiceButton = (ActionButton)findViewById(R.id.nextVoice_ActionButton);
        evalIndicator = (TextView)findViewById(R.id.evalIndicator_TextView);
        likeMessageText = (TextView)findViewById(R.id.likeMessage_TextView);

        chatList = (RecyclerView)findViewById(R.id.chatListView);

        voicePlayWheel.stopSpinning();
        voicePlayWheel.setRimColor(getResources().getColor(R.color.voice_play_progress_wheel_main_color));

        recordButton.hide();
        playAudioButton.hide();
        sendButton.hide();
        playAudioWheel.setVisibility(View.INVISIBLE);
        playAudioWheel.stopSpinning();
        playAudioButton.setShowAnimation(ActionButton.Animations.SCALE_UP);
        playAudioButton.setHideAnimation(ActionButton.Animations.SCALE_DOWN);
        sendButton.setShowAnimation(ActionButton.Animations.SCALE_UP);
        sendButton.setHideAnimation(ActionButton.Animations.SCALE_DOWN);
    }

    /**
     * chatAdapter is created over chatMessages. A tap on a voice row plays it, or stops the row
     * already selected, when listening is allowed; a long press opens the report menu. Change
     * animations are turned off, so rows refreshed in place are rebound without
     * SimpleItemAnimator's change animation.
     */
    private void initChatList() {
        chatLayoutManager = new LinearLayoutManager(this);
        chatLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        chatList.setLayoutManager(chatLayoutManager);
        chatMessages = new ArrayList<>();
        reviewList = new ArrayList<>();
        chatAdapter = new ChatListAdapter(this, chatMessages);
        // Base margin above the first row; applyImageSize and the teacher bar add to it.
        final int baseTopMargin =
                (int)getResources().getDimension(R.dimen.talk_group_chat_list_base_top_margin);
        chatAdapter.setFirstItemTopMargin(baseTopMargin);
        int listAvatarSize = 60;
        chatAdapter.setAvatarSize(listAvatarSize);
        chatAdapter.setListener(new ChatListAdapter.MessageActionListener() {
            @Override
            public void onContentClick(RecyclerView.ViewHolder holder, int position) {
                if (holder instanceof ChatListAdapter.VoiceViewHolder) {
                    if (canListen()) {
                        if (chatAdapter.getSelectedPosition() != position) {
                            chatAdapter.selectItem(position);
                            playMessage(chatAdapter.getMessage(position));
                        } else {
                            stopAudio();
                            chatAdapter.clearSelection();
                        }
                    } else {
                        if (chatAdapter.isReadOnly() && getStateType() == STATE_REVIEWING) {
                            AppUtils.showLongToast("正在评审中，不能使用该功能");
                        } else {
                            AppUtils.showLongToast("发送完语音和评审才能听。");
                        }
                    }
                }
            }

            @Override
            public void onContentLongClick(RecyclerView.ViewHolder holder, int position) {
                if (holder instanceof ChatListAdapter.VoiceViewHolder) {
                    if (canReport()) {
                        showMessageMenu(chatAdapter.getMessage(position));
                    } else {
                        AppUtils.showLongToast("发送完语音和评审才能执行此操作。");
                    }
                }
            }

            @Override
            public void onNameClick(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public void onAvatarClick(RecyclerView.ViewHolder holder, int position) {

            }
        });
        chatList.setAdapter(chatAdapter);
        chatAdapter.notifyDataSetChanged();
        RecyclerView.ItemAnimator itemAnimator = chatList.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
    }

    /**
     * Menu with a single item; position 0 opens the report confirmation.
     */
    public void showMessageMenu(final SortedEntry entry) {
        final String[] items = {
                "举报"
        };
        new MaterialDialog.Builder(this)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int position, CharSequence text) {
                        if (position == 0) {
                            // 举报
                            showReportDialog(entry);
                        }
                    }
                })
                .cancelable(true)
                .show();
    }

    private void showReportDialog(final SortedEntry entry) {
        String content = String.format("该用户的语音内容不符合当前主题，我要举报。举报操作将花费%d金币。",
                PENALTY_COINS);
        new MaterialDialog.Builder(this)
                .title("举报")
                .content(content)
                .positiveText("举报")
                .negativeText("取消")
                .cancelable(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        reportEntry(entry);
                    }
                })
                .show();
    }


    /**
     * Plays from the cache when the file is there. Otherwise it needs a network, and then shows
     * the loading wheel and loads and plays on player 0.
     */
    private void playMainVoice(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        File file = new File(AudioPlayer2.getCachePath(url));
        if (file.exists()) {
            AudioPlayer2.getInstance().playWithId(file.getAbsolutePath(), 0);
        } else if (!isNetworkAvailable()) {
            AppUtils.showLongToast("检测到当前无网络连接");
        } else {
            showVoiceLoading();
            AudioPlayer2.getInstance().loadAndPlay(url, 0, true);
        }
    }

    /**
     * The last argument is false only for player 1, the review item, both for cached files and for
     * downloads.
     */
    private void playVoiceUrl(String url, int playerType) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        File file = new File(AudioPlayer2.getCachePath(url));
        if (file.exists()) {
            AudioPlayer2.getInstance().play(file.getAbsolutePath(),
                    playerType,
                    playerType != 1);
        } else {
            if (CiDaoApplication.getAppContext() != null &&
                    DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
                AudioPlayer2.getInstance().loadAsync(url, playerType, false,
                        playerType != 1
                );
            } else {
                AppUtils.showLongToast("检测到当前无网络连接");
            }
        }
    }

    /**
     * The caller must know the file is cached; no existence check is made here.
     */
    public void playCachedVoice(int id, int subId, int playerType) {
        String filePath = AppUtils.buildGroupVoiceUrl(id, subId);
        AudioPlayer2.getInstance().playWithId(AudioPlayer2.getCachePath(filePath), playerType);
    }

    public void playUserVoice(int id, int subId, int playerType) {
        String url = AppUtils.buildGroupVoiceUrl(id, subId);
        playVoiceUrl(url, playerType);
    }

    /**
     * showVoiceLoading and showVoicePlaying differ only in the centre icon;
     * resetVoicePlayIndicator puts the wheel back in its resting look and returns early before
     * findViews has run.
     */
    public void showVoiceLoading() {
        voicePlayWheel.setRimColor(getResources().getColor(R.color.voice_play_progress_wheel_main_color_light));
        voicePlayWheel.spin();
        voicePlayImage.setImageResource(R.drawable.ic_voice_stop_green);
    }

    public void showVoicePlaying() {
        voicePlayWheel.setRimColor(getResources().getColor(R.color.voice_play_progress_wheel_main_color_light));
        voicePlayWheel.spin();
        voicePlayImage.setImageResource(R.drawable.ic_voice_play_green);
    }

    public void resetVoicePlayIndicator() {
        if (voicePlayWheel == null || voicePlayImage == null) {
            return;
        }

        voicePlayWheel.stopSpinning();
        voicePlayWheel.setRimColor(getResources().getColor(R.color.voice_play_progress_wheel_main_color));
        voicePlayImage.setImageResource(R.drawable.ic_voice_play_green);
    }

    /**
     * Draws only while player 1 is playing.
     */
    private void updatePlaybackProgress() {
        if(!AudioPlayer2.getInstance().isPlayingId(1)) {
            return;
        }

        showPlaybackProgress(AudioPlayer2.getInstance().getPosition(1), AudioPlayer2.getInstance().getDuration(1));
    }

    /**
     * Adding 0.001 keeps a zero duration from dividing by zero. Example: 15000 of 60000 ms gives
     * 1500000 / 60000.001, which is cast to 24.
     */
    private void showPlaybackProgress(int postion, int duration) {
        /**校准当前语音的进度*/
        currentTimeText.setText(AppUtils.formatDuration(postion));
        totalTimeText.setText(AppUtils.formatDuration(duration));
        voiceSeekBar.setProgress((int)((postion * 100.0f) / (duration + 0.001)));
    }

    public void stopPlayWheel() {
        if(playAudioWheel != null) {
            playAudioWheel.stopSpinning();
        }
    }

    public void spinPlayWheel() {
        playAudioWheel.spin();
    }

    public void loadEvalData() {
        new LoadEvalDataTask("正在获取评审数据...").execute();
    }

    /**
     * On first use the review rules are shown, and the review begins only on OK. The hint is
     * stored right after the dialog opens, so the rules appear only once.
     */
    public void onEvalBegin() {
        if (!isNetworkAvailable()) {
            AppUtils.showLongToast("检测到当前无网路连接");
            return;
        }
        // 评审过程
        if (!AppPreferences.hasHint("hint_first_use_talk_room_eval_start_hint")) {
            new MaterialDialog.Builder(CiDaoApplication.getCurrentActivity())
                    .title("认真评审要求")
                    .content("一、请仔细听辩同学们的发音，为认真优秀的同学点赞。给予认真的同学鼓励。审视同学们的错误，同时自己也能提高。" +
                            "二、老师会定期听同学们的朗读，你的评审可以让老师更快的了解同学们的学习态度，水平好坏。更有针对性的制作课程。要认真评审哦。")
                    .cancelable(false)
                    .positiveText("确定")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            beginEvaluation();
                        }
                    })
                    .show();
            AppPreferences.setHint(true, "hint_first_use_talk_room_eval_start_hint");
        } else {
            beginEvaluation();
        }
    }

    /**
     * The task loads the chat messages and the room's scoring config together.
     */
    public void loadMessages() {
        new LoadAsrConfigTask("获取数据中...")
                .execute();
    }

    public void clearSelections() {
        if(chatAdapter != null) {
            chatAdapter.clearSelection();
        }
        if(reviewAdapter != null) {
            reviewAdapter.clearSelection();
        }
    }

    public void clearPlayingStates() {
        if(chatAdapter != null) {
            chatAdapter.refreshSelectedItem();
        }
        if(reviewAdapter != null) {
            reviewAdapter.refreshSelection();
        }
    }

    /**
     * Without permission, only the permission request runs. Otherwise recording starts through
     * uiHandler message 0 after the system long-press timeout, so a shorter touch never records.
     */
    public void onRecordPressed() {
        if (hasRecordPermission()) {
            longPressFired = false;
            recordTimedOut = false;
            uiHandler.removeMessages(0);
            uiHandler.sendEmptyMessageDelayed(0, ViewConfiguration.getLongPressTimeout());
            speechEvaluator.resetLevelView();
        } else {
            requestRecordPermission();
        }
    }

    /**
     * Returns when permission is missing or when the five-minute stop has already ended the take.
     * A release before the timeout cancels the pending start and shows the hold hint; a later
     * release finishes the take.
     */
    public void onRecordReleased() {
        if(!hasRecordPermission() || recordTimedOut) {
            return;
        }
        uiHandler.removeMessages(0);
        if (!longPressFired) {
            AppUtils.showToast("按住开始录音", Toast.LENGTH_SHORT);
        } else {
            finishRecording();
        }
    }

    public boolean hasRecordPermission() {
        return PermissionUtils.hasRecordAudioPermission(this);
    }

    public void requestRecordPermission() {
        PermissionUtils.requestRecordAudioPermission(this);
    }

    /** 开始录音 */
    public void startRecorder(String tempRecordPath, String oggRecordPath) {
        // Both paths are required; if either is empty, no take starts.
        if(TextUtils.isEmpty(tempRecordPath) || TextUtils.isEmpty(oggRecordPath)){
            return;
        }
        try {
            // The recorder writes the ogg for scoring and the temp mp3 for playback. A failure is
            // logged and shown to the user, so the timer and polling never start.
            speechRecorder = new SpeechRecognitionRecorder(new File(oggRecordPath), new File(tempRecordPath));
            speechRecorder.start();
            startVolumePolling();
            startRecordTimer();
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showLongToast("录音启动失败，请重试");
        }
    }

    /** 停止录音 */
    public void stopRecorder() {
        // May be called when nothing is recording, as onPause, finish and finishRecording do; the
        // timer and the polling stop in every case.
        if(speechRecorder != null && speechRecorder.isRecording()){
            speechRecorder.stop();
        }
        stopRecordTimer();
        stopVolumePolling();
    }

    /**
     * Shows the claim retry dialog.
     */
    public void onRewardFailed() {
        showClaimRetry();
    }

    /**
     * Points the guide at the record button, shifted by the ViewOffsetUtils offsets.
     */
    private void showRecordShowcase() {
        int offSetX = ViewOffsetUtils.getOffsetX(recordButton);
        int offSetY = ViewOffsetUtils.getOffsetY(recordButton);
        (showcase = new ShowcaseView.Builder(this)
                .withNewStyleShowcase()
                .setTarget(OffsetTarget.forViewWithOffset(recordButton, offSetX, offSetY))
                .setStyle(R.style.CustomShowcaseTheme2)
                .setContentTitle("让我们开口练习")
                .setContentText("按住开始录音。认真朗读练习。\n接受同学们的评审。")
                .build())
                .hideButton();
        showcase.show();
    }

    private void showVideoShowcase() {
        (showcase = new ShowcaseView.Builder(this)
                .withNewStyleShowcase()
                .setTarget(new ViewTarget(showButtonContainer))
                .setStyle(R.style.CustomShowcaseTheme2)
                .setContentTitle("先听老师讲解")
                .setContentText("听讲解的同时，自己也要开口练习哦。")
                .build())
                .hideButton();
        showcase.show();
    }

    /**
     * Picks the content guide in rooms with video or voice, and the record guide otherwise. Each
     * is marked as shown only when its target is visible, so a hidden target leaves the hint for a
     * later call.
     */
    private void showFirstHint() {
        if (hasLearnContent()) {
            // 学习
            if (!AppPreferences.hasHint("hint_first_use_talk_room_video_learn_hint")) {
                if (showButtonContainer.getVisibility() == View.VISIBLE) {
                    showVideoShowcase();
                    AppPreferences.setHint(true, "hint_first_use_talk_room_video_learn_hint");
                }
            }
        } else {
            // 录音
            if (!AppPreferences.hasHint("hint_first_use_talk_room_record_hint")) {
                if (recordButton.getVisibility() == View.VISIBLE) {
                    showRecordShowcase();
                    AppPreferences.setHint(true, "hint_first_use_talk_room_record_hint");
                }
            }
        }
    }

    private void hideShowcase() {
        if (showcase != null) {
            showcase.hide();
            showcase = null;
        }
    }

    public void showRerecordButton() {
        recordButton.setImageResource(R.drawable.ic_rerecord_green);
        recordButton.setVisibility(View.VISIBLE);
    }

    /**
     * withAnimation chooses scale-up or no animation for the send button; showPlayButton and the
     * hide helpers follow the same rule.
     */
    public void showSendButton(boolean withAnimation) {
        if (withAnimation) {
            sendButton.setShowAnimation(ActionButton.Animations.SCALE_UP);
        } else {
            sendButton.setShowAnimation(ActionButton.Animations.NONE);
        }

        sendButton.show();
    }

    public void showRecordButton() {
        recordButton.setImageResource(R.drawable.ic_record_green);
        recordButton.setVisibility(View.VISIBLE);
    }

    /** 播放语音预览 */
    public void playRecording() {
        // Toggles the user's own recording on player 4; the first call also shows a one-time
        // volume tip.
        if (!AppPreferences.hasHint("hint_first_play_record_voice_hint")) {
            AppUtils.showLongToast("可以通过侧边栏音量按钮调节音量哟");
            AppPreferences.setHint(true, "hint_first_play_record_voice_hint");
        }

        if (AudioPlayer2.getInstance().isPlayingId(4)) {
            AudioPlayer2.getInstance().stop();
            stopPlayWheel();
        } else {
            playLocalFile(getRecordPath(), 4);
        }
    }

    /** 播放语音 */
    public void playLocalFile(String filePath, int playerType) {
        // When the file is missing, a toast shows instead of playback.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        if (new File(filePath).exists()) {
            AudioPlayer2.getInstance().playWithId(filePath, playerType);
        } else {
            AppUtils.showLongToast("录音文件不存在");
        }
    }

    /**
     * SyncManagerHolder's saved count. Below 90 it blocks sending when scoring is off, and at 96
     * or below onMessagesLoaded shows a one-time warning.
     */
    public int getReputation() {
        return SyncManagerHolder.getInstance().getSavedCount();
    }

    /**
     * Chooses the controls for the room. Text rooms show only messageSendButton, and only while
     * sending is open. In voice rooms with sending open, a kept take gives the playback state and
     * no take gives record-ready; with sending closed, a due review gives send-pending and
     * otherwise reward. The teacher bar shows when the current quest day is 1 and adds its height
     * to the margin once.
     */
    public void setupActionButtons() {
        boolean isOwnDone = canSendVoice();
        if (messageType == MESSAGE_TYPE_TEXT) {
            if (isOwnDone) {
                messageSendButton.setVisibility(View.VISIBLE);
            } else {
                messageSendButton.setVisibility(View.GONE);
            }
            recordButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
            playAudioButton.setVisibility(View.GONE);
        } else {
            messageSendButton.setVisibility(View.GONE);
            if (isOwnDone) {
                if (hasRecording()) {
                    setPlaybackState(false);
                } else {
                    setRecordReadyState(false);
                }
            } else {
                if(needsEvaluation()){
                    setSendPendingState(false);
                } else {
                    setRewardState(false);
                }
            }
            if (!isEvalRoom()) {
                hideEvalContainer();
            }
        }
        if (isTeacherEvalEnabled()) {
            int adapterTopMargin = chatAdapter.getFirstItemTopMargin();
            teacherEvalContainer.setVisibility(View.VISIBLE);
            if (!teacherBarApplied) {
                adapterTopMargin += (int) getResources().getDimension(R.dimen.teacher_eval_container_height);
                chatAdapter.setFirstItemTopMargin(adapterTopMargin);
                teacherBarApplied = true;
            }
        }else {
            teacherEvalContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Stored against the quest position, not against the viewed room.
     */
    public void saveEvalDone(boolean status) {
        AppPreferences.setEvalDone(questId, questDayCnt, questStepItemIdx, status);
    }

    private boolean isCurrentRoom() {
        if (currentDayIdx == questDayCnt) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each set...State call stores stateType last, after arranging the controls, so restoreState
     * can replay it.
     */
    private void setDefaultState(boolean withAnimation) {
        hideRecordButton();
        hidePlayButton(withAnimation);
        hideSendButton(withAnimation);
        hideEvalContainer();
        setStateType(STATE_DEFAULT);
    }

    /**
     * The record button shows rerecord together with play when a kept take exists, and plain
     * record otherwise.
     */
    public void setRecordReadyState(boolean withAnimation) {
        if (hasRecording()) {
            showRerecordButton();
            showPlayButton(withAnimation);
        } else {
            showRecordButton();
            hidePlayButton(withAnimation);
        }
        hideEvalContainer();
        setStateType(STATE_RECORD_READY);
    }

    /**
     * Hides the take controls and shows the review panel with its start button.
     */
    public void setSendPendingState(boolean withAnimation) {
        hideRecordButton();
        hideSendButton(withAnimation);
        hidePlayButton(withAnimation);
        showEvalBegin();
        setStateType(STATE_SEND_PENDING);
    }

    public void setPlaybackState(boolean withAnimation) {
        showRerecordButton();
        showSendButton(withAnimation);
        showPlayButton(withAnimation);
        hideEvalContainer();
        setStateType(STATE_PLAYBACK);
    }

    // 评审状态
    public void setReviewingState(boolean withAnimation) {
        // Shows the review controls and clears leftover like text and play indicators.
        hideRecordButton();
        hideSendButton(withAnimation);
        hidePlayButton(withAnimation);
        showEvalGroup();
        clearLikeMessage();
        resetPlayIndicators();
        showEvalButtons();
        setStateType(STATE_REVIEWING);
    }

    /**
     * Same as record-ready, but also hides the send button.
     */
    public void setRewardState(boolean withAnimation) {
        hideSendButton(withAnimation);
        if (hasRecording()) {
            showRerecordButton();
            showPlayButton(withAnimation);
        } else {
            showRecordButton();
            hidePlayButton(withAnimation);
        }
        hideEvalContainer();
        setStateType(STATE_REWARD);
    }

    /**
     * Re-applies the stored state without animation; used when the teacher switch goes back to the
     * chat.
     */
    private void restoreState() {
        switch (stateType) {
            case STATE_DEFAULT:
                setDefaultState(false);
                break;
            case STATE_RECORD_READY:
                setRecordReadyState(false);
                break;
            case STATE_PLAYBACK:
                setPlaybackState(false);
                break;
            case STATE_SEND_PENDING:
                setSendPendingState(false);
                break;
            case STATE_REVIEWING:
                setReviewingState(false);
                break;
            case STATE_REWARD:
                setRewardState(false);
                break;
            default:
                break;
        }
    }

    private void resetPlayIndicators() {
        resetVoicePlayIndicator();
        stopPlayWheel();
    }

    /**
     * Compares the given id with the signed-in user's id.
     */
    public boolean isSelf(int ownerId) {
        if(ownerId == SyncManagerHolder.getInstance().getUserId()) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * With no items, the review is marked done and the reward is claimed at once. Otherwise the
     * items are added, sorted and played from the first.
     */
    public void onEvalDataLoaded(ArrayList<SortedEntry> items) {
        if (items == null || items.size() < 1) {
            AppUtils.showToast("无需评审，直接获取奖励", Toast.LENGTH_SHORT);
            setRewardState(false);
            markEvalDone();
            claimReward();
        } else {
            evalCandidates.addAll(items);
            sortEvalCandidates(evalCandidates);
            startEvaluation();
        }
    }

    private void showLikeList(ArrayList<String> likeNames) {
        // history is the total minus the current likes; a total of 12 with 3 current gives 9 and
        // 3.
        int history = getTotalLikes() - getCurrentLikes();
        int current = getCurrentLikes();
        String messageText;

        if (likeNames != null && !likeNames.isEmpty()) {
            messageText = String.format("你之前的朗读获赞%d个，本次朗读获赞%d个。要继续努力哦。\n\n最近，",
                    history, current);
            for (String likeName : likeNames) {
                messageText = messageText + likeName + "、";
            }
            // The names were joined with "、", and the trailing separator is cut before the closing
            // words.
            messageText = messageText.substring(0, messageText.length() - 1) + "等同学，认可你的努力！";
        } else {
            messageText = String.format("还没有人为你点赞，你认真朗读了吗？");
        }
        new MaterialDialog.Builder(this)
                .cancelable(false)
                .autoDismiss(false)
                .title("朗读成绩单")
                .content(messageText)
                .positiveText("确定")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }


    // 获赞列表
    private void showLikeListError() {
        // Retry runs showLikeSummary again.
        new MaterialDialog.Builder(this)
                .cancelable(false)
                .title("朗读成绩单")
                .content("获赞详情加载失败，请重试。")
                .positiveText("重试")
                .negativeText("取消")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        showLikeSummary();
                    }
                })
                .show();
    }

    /**
     * The server list is fetched only in the current room and only when there is at least one like
     * overall; otherwise a local summary shows.
     */
    private void showLikeSummary() {
        if(isCurrentRoom() && getTotalLikes() > 0) {
            new LoadLikeListTask("正在加载获赞列表").execute();
        } else {
            showLikeInfo();
        }
    }

    /**
     * Stops both players, switches to reviewing, and resets the index so the next call plays item
     * 0.
     */
    private void startEvaluation() {
        AudioPlayer.getInstance().stop();
        AudioPlayer2.getInstance().stop();
        setReviewingState(false);
        setCurrentEvalIdx(UNSET_VALUE);
        playNextEvalItem();
    }

    private void setCurrentEvalIdx(int value) {
        currentEvalIdx = value;
    }

    /**
     * Does nothing for remote quests, review rooms, a running review, or a group room on day 0.
     * Lists the rooms from the start day down to day 0, marks the viewed one with "▶", and leaves
     * out the number for the group room's latest day. Example: a group room where getCurrentStep()
     * returns 3 lists days 3, 2, 1 and 0, and day 1 is titled "语音室2".
     */
    private void showRoomSwitchDialog() {
        if(QuestManager.isRemoteQuest(questId) || roomType == ROOM_TYPE_REVIEW) {
            return;
        }
        if(getStateType() == STATE_REVIEWING) {
            AppUtils.showLongToast("正在评审中，不能使用该功能");
            return;
        }else if( questDayCnt == 0 && roomType == ROOM_TYPE_GROUP){
            return;
        }
        final QuestManager questManager = getCurrentVoiceRoom();
        if (null == questManager) {
            AppUtils.showLongToast("语音室数据加载失败");
            return;
        }
        if ( QuestManager.isRemoteQuest( questManager.getCurrentQuestId() )) {
            AppUtils.showLongToast("班级任务语音室，无法跳转");
            return;
        }

        int maxDay = questManager.getCurrentStep();
        int startDay = maxDay;
        if(roomType == ROOM_TYPE_SINGLE) {
            startDay = questManager.getDayCount() - 1;
        }

        // 每日多个语音室，全部显示。
        ArrayList<String> dialogGroupItems = new ArrayList<>();
        final ArrayList<String> roomDescriptionList = new ArrayList<>();

        for (int d = startDay; d >= 0; --d) {
            for (Integer idx : questManager.getRoomIndices(d, 20)) {
                int roomStep = idx;
                String mask = "　";
                if (d == currentDayIdx && roomStep == currentStepIdx) {
                    mask = "▶";
                }
                String roomTitle;
                if (d == maxDay && roomType == ROOM_TYPE_GROUP) {
                    roomTitle = String.format("%s语音室：%s", mask, questManager.getTalkRoomTitle(d, roomStep));
                } else {
                    roomTitle = String.format("%s语音室%d：%s", mask, d + 1, questManager.getTalkRoomTitle(d, roomStep));
                }
                dialogGroupItems.add(roomTitle);
                // Stores "day-index", which is parsed back when an item is selected.
                roomDescriptionList.add(String.format("%d-%d", d, idx));
            }
        }

        if (dialogGroupItems.isEmpty()) {
            AppUtils.showLongToast("没有可跳转的语音室");
            return;
        }

        new MaterialDialog.Builder(this)
                .title("跳转到")
                .items(dialogGroupItems)
                .positiveText("回到当前")
                .negativeText("取消")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        String roomDescription = roomDescriptionList.get(which);
                        String idxes[] = roomDescription.split("-");
                        if (idxes.length == 2) {
                            int roomDay = Integer.parseInt(idxes[0]);
                            int roomStep = Integer.parseInt(idxes[1]);
                            // A room on another day switches; a room on the viewed day does
                            // nothing. The positive button returns to the quest's room.
                            if(roomDay != currentDayIdx) {
                                switchRoom(roomDay, roomStep);
                            }
                        }
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        if(!isCurrentRoom()) {
                            switchRoom(questDayCnt, questStepItemIdx);
                        }
                    }
                })
                .show();
    }

    /**
     * Scrolls one row past the last fully visible row, capped at the item count: with row 5 the
     * last fully visible of 10 items, it scrolls to 6.
     */
    public void scrollToNext() {
        int lastIdx = Math.min(chatLayoutManager.findLastCompletelyVisibleItemPosition() + 1, chatAdapter.getItemCount());
        chatList.smoothScrollToPosition(lastIdx);
    }

    public void scrollToBottom() {
        if(chatList != null && chatAdapter != null) {
            chatList.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
        }
    }

    /**
     * Clears or creates the candidate and liked lists before loading, so a restarted review begins
     * empty.
     */
    private void beginEvaluation() {
        if(evalCandidates == null) {
            evalCandidates = new ArrayList<>();
        }else {
            evalCandidates.clear();
        }
        if(rewardedList == null) {
            rewardedList = new ArrayList<>();
        }else {
            rewardedList.clear();
        }
        loadEvalData();
    }

    /**
     * Sorts by sortOrder ascending and drops entries with an equal sortOrder, the TreeSet keeping
     * the first one added. Example: orders 5, 2, 5, 9 become 2, 5, 9.
     */
    private void sortEvalCandidates(ArrayList<SortedEntry> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        Comparator<SortedEntry> sortOrderComparator = new Comparator<SortedEntry>() {
            @Override
            public int compare(SortedEntry o1, SortedEntry o2) {
                return o1.sortOrder < o2.sortOrder ? -1 : (o1.sortOrder == o2.sortOrder ? 0 : 1);
            }
        };
        Comparator comparator = new Comparator<SortedEntry>() {
            @Override
            public int compare(SortedEntry o1, SortedEntry o2) {
                return o1.sortOrder < o2.sortOrder ? -1 : (o1.sortOrder == o2.sortOrder ? 0 : 1);
            }
        };
        Set<SortedEntry> sortedEntries = new TreeSet<SortedEntry>(comparator);
        sortedEntries.addAll(items);
        items.clear();
        items.addAll(sortedEntries);
        Collections.sort(items, sortOrderComparator);
    }

    /**
     * Sends a text message for the current room.
     */
    private void sendTextMessage() {
        // 发送文本消息
        sendText(getCurrentRoomKey());
    }

    /**
     * Marks the chat read-only first, even when data is missing. Copies the reviews and
     * evaluations into the held lists, builds a new adapter with the current subscription state,
     * shows it in the same RecyclerView with the chat's first-row margin, and hides the take
     * controls.
     */
    private void showTeacherReviews(ArrayList<SortedEntry> dbItems, ArrayList<ClassRoom> evalItems) {
        chatAdapter.setReadOnly(true);
        if(dbItems == null || evalItems == null) {
            return;
        }

        if(reviewList == null) {
            reviewList = new ArrayList<>();
        }else {
            reviewList.clear();
        }
        reviewList.addAll(dbItems);

        if(teacherEvals == null) {
            teacherEvals = new ArrayList<>();
        }else {
            teacherEvals.clear();
        }
        teacherEvals.addAll(evalItems);

        final boolean hasReview = reviewList.size() > 0;
        final boolean hasSubscribed = SyncManagerHolder.getInstance().hasGoodId(reviewCourseId);
        reviewAdapter = new TeacherReviewAdapter(this, reviewList, teacherEvals, hasSubscribed, hasReview);
        final int avatarSize = 60;
        reviewAdapter.setAvatarSize(avatarSize);
        reviewAdapter.setSubscribeListener(new TeacherReviewAdapter.OnSubscribeListener() {
            @Override
            public void onSubscribeClick() {
                openReviewPurchase();
            }
        });
        reviewAdapter.setItemListener(new TeacherReviewAdapter.OnItemActionListener() {
            @Override
            public void onContentClick(RecyclerView.ViewHolder holder, int position) {
                if (holder instanceof TeacherReviewAdapter.VoiceViewHolder) {
                    if (reviewAdapter.getSelectedPosition() != position) {
                        reviewAdapter.setSelectedPosition(position);
                        playMessage(reviewAdapter.getMessage(position));
                    } else {
                        stopAudio();
                        reviewAdapter.clearSelection();
                    }
                }
            }

            @Override
            public void onContentLongClick(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public void onReadContentClick(RecyclerView.ViewHolder holder, int position) {
                if(reviewList == null || position >= reviewList.size()) {
                    return;
                }
                SortedEntry entity = reviewList.get(position);
                if(teacherEvals == null || teacherEvals.size() <= 0) {
                    return;
                }

                // Plays, through toggleEvalVoice, every evaluation whose id equals the row's
                // sortOrder.
                for( final ClassRoom classRoom : teacherEvals) {
                    if(classRoom.id == entity.sortOrder) {
                        String url = String.format("%s%s", AppPreferences.toHostUrl("http://download.example/quest/"), classRoom.fileName);
                        toggleEvalVoice(url, position);
                    }
                }
            }

            @Override
            public void onAvatarClick(RecyclerView.ViewHolder holder, int position) {

            }

            @Override
            public void onNameClick(RecyclerView.ViewHolder holder, int position) {

            }
        });
        reviewAdapter.setFirstItemTopMargin(chatAdapter.getFirstItemTopMargin());
        chatList.setAdapter(reviewAdapter);
        scrollReviewList();
        hideRecordButton();
        hidePlayButton(false);
        hideSendButton(false);
    }

    /**
     * With the subscribe footer visible, more than one review scrolls to the last review with the
     * first-row margin as its offset (4 reviews scroll to position 3), while a single review only
     * calls chatAdapter.notifyDataSetChanged. With the footer hidden, it smooth-scrolls to the
     * last review. Both adapters share chatLayoutManager.
     */
    public void scrollReviewList() {
        if(chatList != null && reviewAdapter != null && reviewList != null && reviewList.size() > 0) {
            if(!reviewAdapter.isFooterHidden()) {
                int lastIdx = reviewList.size();
                if (reviewList.size() == 1) {
                    chatAdapter.notifyDataSetChanged();
                } else {
                    chatLayoutManager.scrollToPositionWithOffset(lastIdx - 1, chatAdapter.getFirstItemTopMargin());
                }
            }else {
                chatList.smoothScrollToPosition(reviewList.size() - 1);
            }
        }
    }

    /**
     * Checks for the bottom before inserting, so the list follows new rows only when the user was
     * already at the bottom. In text rooms, an entry whose count is 0 gets the room text as its
     * extraTag.
     */
    public void addMessage(SortedEntry messageItem) {
        boolean wasLatest = isScrolledToBottom();

        if (messageType == MESSAGE_TYPE_TEXT && messageItem.count == 0) {
            messageItem.extraTag = getCurrentRoomKey();
        }

        chatAdapter.addMessage(messageItem);
        if (wasLatest) {
            chatList.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
        } else {
            chatList.smoothScrollToPosition(Math.max(0, chatLayoutManager.findFirstVisibleItemPosition()));
        }
    }

    private boolean isScrolledToBottom() {
        if (chatLayoutManager != null) {
            int lastVisiblePos = chatLayoutManager.findLastVisibleItemPosition();
            int lastIdx = chatAdapter.getItemCount() - 1;
            if (lastVisiblePos == lastIdx) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the room text for questStepItemIdx, or null with a toast when the quest cannot be
     * read.
     */
    private String getCurrentRoomKey() {
        final QuestManager questManager = getCurrentVoiceRoom();
        if (null == questManager) {
            AppUtils.showLongToast("语音室数据加载失败");
            return null;
        }
        return questManager.getMessageText(questStepItemIdx);
    }

    /**
     * Single rooms load from ItemCache by questId; every other kind indexes the synced quest list
     * with questIdx.
     */
    private QuestManager getCurrentVoiceRoom() {
        QuestManager questManager;
        if (roomType == ROOM_TYPE_GROUP || roomType == ROOM_TYPE_REVIEW) {
            questManager = (QuestManager) SyncManagerHolder.getInstance().getQuests().get(questIdx);
        } else if (roomType == ROOM_TYPE_SINGLE) {
            questManager = ItemCache.getInstance().getItem(questId);
        } else {
            questManager = (QuestManager) SyncManagerHolder.getInstance().getQuests().get(questIdx);
        }
        return questManager;
    }

    /**
     * Stops all playback first. In the chat list, or for a review entry with no tag, it plays the
     * user voice built from total and status; a review entry with a tag plays the host plus the
     * tag. Both use player 3.
     */
    public void playMessage(SortedEntry messageItem) {
        if (!canListen()) {
            AppUtils.showLongToast("发送完语音和评审才能听。");
            return;
        }
        if (messageItem == null) {
            return;
        }
        AudioPlayer2.getInstance().stop();
        resetPlayIndicators();
        clearPlayingStates();
        if (!chatAdapter.isReadOnly() || TextUtils.isEmpty(messageItem.tag)) {
            playUserVoice(messageItem.total, messageItem.status, 3);
        } else {
            String url = String.format("%s%s", AppPreferences.toHostUrl("http://download.example/"), messageItem.tag);
            playVoiceUrl(url, 3);
        }
    }

    /**
     * Needs a non-empty upload URL. getNextUserVoiceId is called before the task, and the text
     * post itself sends zeros along with the group tag.
     */
    private void sendText(String talkContent) {
        String netPath = SyncManagerHolder.getInstance().getNextUserVoiceUrl();
        if (TextUtils.isEmpty(netPath)) {
            AppUtils.showLongToast("Error, no put voice url");
            return;
        }
        SyncManagerHolder.getInstance().getNextUserVoiceId();
        SendTextTask task = new SendTextTask("正在发送消息...");
        task.voiceId = 0;
        task.groupTag = talkGroupTag;
        task.uploadUrl = netPath;
        task.filePath = null;
        task.duration = 0;
        task.execute();
    }

    /**
     * Warns when the take is shorter than a third of the average: an average of 21 gives 7 s, so a
     * 6 s take gets the warning. Sending also clears reviewList, so the teacher switch loads it
     * again.
     */
    private void showSendConfirmDialog() {
        float duration = getDuration(getRecordPath());
        double minLimit = averageRecordLength / 3.0;
        String tipTitle = "已经熟读，发送评审";
        String tipContent = "一，按照老师教的方法读。二，已经熟练朗读。完成这两点，才能发送，接受同学评审和老师点评。不认真的同学会被警告或封禁哦。";
        if (duration < minLimit) {
            tipTitle = "警告！！";
            tipContent = "您的语音时长较短。一定要把练习读完，认真准确的读出来。不认真或没读完的同学，会被警告或者禁言！";
        }
        new MaterialDialog.Builder(this)
                .title(tipTitle)
                .content(tipContent)
                .positiveText("发送")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        sendVoice();
                        clearReviewList();
                    }
                })
                .show();
    }

    /**
     * Pauses the review item while the dialog is open, and checks the coins again on confirm.
     */
    private void showBanDialog() {
        AudioPlayer2.getInstance().pause(1);
        new MaterialDialog.Builder(this)
                .cancelable(true)
                .title("举报")
                .content(String.format("选择举报不认真的同学，会花费您%d金币。您拥有%d金币。",
                        PENALTY_COINS,
                        SyncManagerHolder.getInstance().getCurrentPoint()))
                .negativeText("取消")
                .positiveText("举报")
                .negativeColor(getResources().getColor(R.color.negative_text_color))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (PENALTY_COINS > SyncManagerHolder.getInstance().getCurrentPoint()) {
                            AppUtils.showLongToast("您的金币不足");
                        } else {
                            reportCurrent();
                        }
                    }
                })
                .show();
    }

    private void reportCurrent() {
        int index = getCurrentEvalIdx();
        reportItem(index);
    }

    /**
     * Locks the buttons and shows the ban icon. A successful report moves on after 600 ms; a
     * refused one unlocks the buttons and stays on the item.
     */
    public void reportItem(int index) {
        setEvalButtonsEnabled(false);
        banVoiceButton.setImageResource(R.drawable.ic_talk_room_eval_ban_selected);
        SortedEntry sortedEntry = getEvalItem(index);
        boolean result = false;
        if (sortedEntry != null) {
            result = report(sortedEntry, 1);
        }
        if (result) {
            playNextDelayed();
        } else {
            setEvalButtonsEnabled(true);
        }
    }

    /**
     * Returns null for any index outside the list, or when the list does not exist yet.
     */
    private SortedEntry getEvalItem(int index) {
        if(evalCandidates != null && index >= 0 && index < evalCandidates.size()) {
            return evalCandidates.get(index);
        }else {
            return null;
        }
    }

    /**
     * Hides the play button with or without the scale animation, and hides its wheel.
     */
    public void hidePlayButton(boolean withAnimation) {
        if (withAnimation) {
            playAudioButton.setHideAnimation(ActionButton.Animations.SCALE_DOWN);
        } else {
            playAudioButton.setHideAnimation(ActionButton.Animations.NONE);
        }
        playAudioButton.hide();
        playAudioWheel.setVisibility(View.INVISIBLE);
    }

    public void hideSendButton(boolean withAnimation) {
        if (withAnimation) {
            sendButton.setHideAnimation(ActionButton.Animations.SCALE_DOWN);
        } else {
            sendButton.setHideAnimation(ActionButton.Animations.NONE);
        }
        sendButton.hide();
    }

    /**
     * The record button is set to GONE directly, without animation.
     */
    public void hideRecordButton() {
        recordButton.setVisibility(View.GONE);
    }

    public void showEvalGroup() {
        evalBeginGroup.setVisibility(View.GONE);
        evalGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Negative server counts read as 0.
     */
    public int getTotalLikes() {
        int result = SyncManagerHolder.getInstance().getUserTotalGroupLikeNum();
        return Math.max(0, result);
    }

    public int getCurrentLikes() {
        int result = SyncManagerHolder.getInstance().getUserGroupLikeNum();
        return Math.max(0, result);
    }

    /**
     * The current room shows history and current likes, so a total of 12 with 3 current reads "9,
     * 3"; other rooms show only the current count.
     */
    private void updateLikeNumber() {
        if (isCurrentRoom()) {
            int like = getCurrentLikes();
            int history = getTotalLikes() - like;
            likeNumber.setText(String.format("%d, %d", history, like));
        } else {
            int like = getCurrentLikes();
            likeNumber.setText(String.format("%d", like));
        }
    }

    /**
     * Loads another room's data into the fields that onCreate set from the intent, then rebuilds
     * the screen. An unknown content kind stops with a toast before any field changes. The base
     * margin and both size flags reset so the image and teacher bar heights are added again, and
     * the chat is reloaded.
     */
    private void switchRoom(int roomDay, int roomStep) {
        if (roomDay < 0 || roomStep < 0) {
            return;
        }
        final QuestManager questManager = getCurrentVoiceRoom();
        if (null == questManager) {
            AppUtils.showLongToast("语音室数据加载失败");
            return;
        }
        String title = questManager.getTalkGroupTag(roomDay, roomStep);
        if (TextUtils.isEmpty(title)) {
            return;
        }
        // get content type
        String contentType = questManager.getTalkRoomType(roomDay, roomStep);
        if (contentType.equals("video")) {
            this.contentType = CONTENT_TYPE_VIDEO;
            videoPlayList = questManager.buildPlayList(roomDay, roomStep, 0);
            if (videoPlayList != null) {
                videoPlayList.setName(questManager.getTheme(roomDay, roomStep));
            }
        } else if (contentType.equals("voice")) {
            this.contentType = CONTENT_TYPE_VOICE;
        } else if (contentType.equals("text")) {
            // Stored as 2, which hasLearnContent treats as having no content to play.
            this.contentType = 2;
        } else {
            AppUtils.showLongToast("无法识别的语音室类型");
            return;
        }
        // get message type
        String messageType = questManager.getTalkRoomMessageType(roomDay, roomStep);
        if (messageType.equals("text")) {
            this.messageType = MESSAGE_TYPE_TEXT;
        } else {
            this.messageType = MESSAGE_TYPE_VOICE;
        }

        currentDayIdx = roomDay;
        this.currentStepIdx = roomStep;
        String title_prefix = "";
        setTalkGroupTag(String.format("%s%s", title_prefix, title));

        // The room number is the day plus one, so day 2 shows "语音室3".
        if (isCurrentRoom()) {
            toolbarTitleText = String.format("语音室: %s", questManager.getTalkRoomTitle(roomDay, roomStep));
        } else {
            final int roomNumber = currentDayIdx + 1;
            toolbarTitleText = String.format("语音室%d: %s", roomNumber, questManager.getTalkRoomTitle(roomDay, roomStep));
        }
        themeText = questManager.getTheme(roomDay, roomStep);
        imageUri = getImageUri(roomDay, roomStep);
        averageRecordLength = questManager.getRecordAverageLength(roomDay, roomStep);
        String voicePath = questManager.getVoiceUrl(roomDay, roomStep);
        // An empty voice path keeps the previous room's voiceUrl.
        if (!TextUtils.isEmpty(voicePath)) {
            voiceUrl = buildDownloadUrl(voicePath);
        }

        if (chatAdapter != null) {
            final int defaultTopMargin =
                    (int) getResources().getDimension(R.dimen.talk_group_chat_list_base_top_margin);
            chatAdapter.setFirstItemTopMargin(defaultTopMargin);
        }
        imageSizeApplied = false;
        teacherBarApplied = false;
        showRoomContent();
        resetState();

        // Unchecking a switch that is on runs its listener before the reload below.
        teacherEvalSwitch.setChecked(false);
        reviewList.clear();
        loadMessages();
    }

    /**
     * Day 0 uses a bundled drawable found by name and returns null when no such drawable exists;
     * later days use the remote image path.
     */
    private Uri getImageUri(int roomDay, int roomStep) {
        final QuestManager questManager = getCurrentVoiceRoom();
        if (null == questManager) {
            return null;
        }
        if (roomDay >= 0 && roomDay < 1) {
            String storyIconName = questManager.getTalkRoomImageName(roomDay, roomStep);
            int storyIconId = AppUtils.getDrawableId(storyIconName);
            if (storyIconId != 0) {
                return AppUtils.resIdToUri(storyIconId);
            }
        } else {
            String internetStorage = questManager.getTalkRoomImageUrl(roomDay, roomStep);
            String networkUri = buildDownloadUrl(internetStorage);
            if (!TextUtils.isEmpty(networkUri)) {
                return Uri.parse(networkUri);
            }
        }
        return null;
    }

    /**
     * Sets the title, theme and image. The image's Fresco listener sizes the card from the image
     * on its first successful load, and from a fixed height of 192 on failure.
     */
    private void showRoomContent() {
        arrowDown.setVisibility(View.GONE);
        toolbarTitle.setText(toolbarTitleText);
        talkTheme.setText(themeText);

        if (imageUri != null) {
            imageCard.setVisibility(View.VISIBLE);
            GenericDraweeHierarchy hierarchy =
                    new GenericDraweeHierarchyBuilder(getResources())
                            .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                            .setPlaceholderImage(
                                    getResources().getDrawable(R.drawable.ic_image_loading_gray),
                                    ScalingUtils.ScaleType.CENTER_INSIDE)
                            .setFailureImage(
                                    getResources().getDrawable(R.drawable.ic_image_load_fail_gray),
                                    ScalingUtils.ScaleType.CENTER_INSIDE)
                            .setRetryImage(getResources().getDrawable(R.drawable.ic_image_load_fail_gray),
                                    ScalingUtils.ScaleType.CENTER_INSIDE)
                            .build();
            talkImage.setHierarchy(hierarchy);

            BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(
                        String id,
                        @Nullable ImageInfo imageInfo,
                        @Nullable Animatable anim) {
                    if (imageInfo == null) {
                        return;
                    }
                    imageLoadFailed = false;
                    // Only the first successful load sets the size. The flag stays set until a room
                    // switch, so later loads do not add to the margin again.
                    if (!imageSizeApplied) {
                        applyImageSize(imageInfo.getWidth(), imageInfo.getHeight());
                    }
                    imageSizeApplied = true;
                }

                @Override
                public void onFailure(String id, Throwable throwable) {
                    imageLoadFailed = true;
                    // Example: with a 1000 px width the ratio is 1000 / 192 ≈ 5.2, above the 1.4
                    // floor.
                    applyImageSize(getImageWidth(), 192);
                }

                @Override
                public void onSubmit(String id, Object callerContext) {
                    imageLoadFailed = false;
                }
            };
            // With tap-to-retry enabled, Fresco reloads the image when the user taps it.
            imageController = Fresco.newDraweeControllerBuilder()
                    .setControllerListener(listener)
                    .setTapToRetryEnabled(true)
                    .setUri(imageUri)
                    .build();
            talkImage.setController((AbstractDraweeController) imageController);
        } else {
            imageCard.setVisibility(View.GONE);
        }

        // The content button shows only for video or voice content.
        if (hasLearnContent()) {
            showButtonContainer.setVisibility(View.VISIBLE);
        } else {
            showButtonContainer.setVisibility(View.GONE);
        }
    }

    private boolean hasLearnContent() {
        if (contentType == CONTENT_TYPE_VIDEO || contentType == CONTENT_TYPE_VOICE) {
            return true;
        }
        return false;
    }

    /**
     * Screen width minus the card margin on both sides.
     */
    private int getImageWidth() {
        return (int) (AppUtils.getScreenWidth(this)
                - getResources().getDimension(R.dimen.talk_group_content_cardView_margin) * 2.0f);
    }

    /**
     * The ratio is at least 1.4, so the image is never taller than its width divided by 1.4.
     * Example: 800x1200 gives 0.67, which is raised to 1.4; with a 1000 px width, a height of 714
     * is added to the first-row margin.
     */
    private void applyImageSize(int width, int height) {
        float ratio = Math.max(1.4f, width * 1.0f / height);
        if (talkImage == null || ratio <= 0) {
            return;
        }
        float adapterHeight = getImageWidth() * 1.0f / ratio;
        talkImage.setAspectRatio(ratio);

        if (chatAdapter != null) {
            int adapterTopMargin = chatAdapter.getFirstItemTopMargin() + (int)adapterHeight;
            chatAdapter.setFirstItemTopMargin(adapterTopMargin);
        }
    }

    /**
     * Stops playback, clears selections and indicators, and shows the default state.
     */
    public void resetState() {
        AudioPlayer2.getInstance().stop();
        clearSelections();
        resetPlayIndicators();
        setDefaultState(false);
    }

    /**
     * Rejects lengths at or below getMinRecordSec; with a 3 s minimum, a take measured as 3 whole
     * seconds stops here.
     */
    public void uploadVoice(String filePath, int duration) {
        String netPath = SyncManagerHolder.getInstance().getNextUserVoiceUrl();
        if (TextUtils.isEmpty(netPath)) {
            AppUtils.showLongToast("Error, no put voice url");
            return;
        }
        if (duration <= getMinRecordSec()) {
            AppUtils.showToast("录音时间太短", Toast.LENGTH_SHORT);
            return;
        }
        int messageId = SyncManagerHolder.getInstance().getNextUserVoiceId();

        SendVoiceTask task = new SendVoiceTask("正在发送语音...");
        task.voiceId = messageId;
        task.groupTag = talkGroupTag;
        task.uploadUrl = netPath;
        task.filePath = filePath;
        task.duration = duration;
        task.execute();
    }

    /**
     * Runs all the checks again, then uploads the kept take with its length in whole seconds.
     */
    public void sendVoice() {
        if (checkCanSend()) {
            String filePath = getRecordPath();
            int duration = AppUtils.getAudioDurationSeconds(filePath);
            uploadVoice(filePath, duration);
        }
    }

    /**
     * Stops the current item now, and advances after 600 ms through a new handler on this thread.
     */
    private void playNextDelayed() {
        AudioPlayer2.getInstance().stop();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                playNextEvalItem();
            }
        }, 600);
    }

    /**
     * Empties reviewList, so the next switch-on fetches reviews again.
     */
    private void clearReviewList() {
        ArrayList<SortedEntry> list = reviewList;
        if (list != null && list.size() > 0) {
            reviewList.clear();
        }
    }

    /**
     * Copies the loaded messages into the adapter's list, tags entries whose count is 0 with the
     * room text in text rooms, re-attaches the chat adapter and scrolls to the end.
     */
    private void showChatMessages(ArrayList<SortedEntry> dbItems) {
        if(dbItems == null) {
            return;
        }
        if(chatMessages == null) {
            chatMessages = new ArrayList<>();
        }else {
            chatMessages.clear();
        }
        chatMessages.addAll(dbItems);

        chatAdapter.setReadOnly(false);
        if( messageType == MESSAGE_TYPE_TEXT ) {
            for (SortedEntry item : chatMessages) {
                if (item.count == 0) {
                    item.extraTag = getCurrentRoomKey();
                }
            }
        }
        chatAdapter.setMessages(chatMessages);
        chatList.setAdapter(chatAdapter);
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();
    }

    /**
     * Shows the review panel with only its start button.
     */
    public void showEvalBegin() {
        evalContainer.setVisibility(View.VISIBLE);
        evalGroup.setVisibility(View.GONE);
        evalBeginGroup.setVisibility(View.VISIBLE);
    }

    public void showEvalButtons() {
        evalGroup.setVisibility(View.VISIBLE);
    }

    public void setStateType(int state) {
        stateType = state;
    }

    private void openReviewPurchase() {
        TeacherReviewPurchase.getInstance().openGoodDetail(reviewCourseId, this);
    }

    /**
     * Subscribed users get no subscribe footer.
     */
    private void updateSubscription() {
        if (SyncManagerHolder.getInstance().hasGoodId(reviewCourseId)) {
            reviewAdapter.setFooterHidden(true);
        } else {
            reviewAdapter.setFooterHidden(false);
        }
        reviewAdapter.notifyDataSetChanged();
    }

    /**
     * True only when the synced current quest day is 1.
     */
    private boolean isTeacherEvalEnabled() {
        return SyncManagerHolder.getInstance().getCurrentQuestDay() == 1;
    }

    /**
     * A cached tag marks reviews ready; otherwise reviews are not ready and the tag is added to
     * the notification tags.
     */
    private void setTalkGroupTag(String tag) {
        talkGroupTag = tag;
        if (isReviewCached(tag)) {
            setReviewReady(true);
        } else {
            setReviewReady(false);
            NotificationUtils.addTags(tag);
        }
    }

    /**
     * True only when the tag matches the stored group tag and that tag was saved within
     * EVAL_CACHE_MS.
     */
    public boolean isReviewCached(String tag) {
        String lastTag = AppPreferences.getQuestTalkGroup();
        if (TextUtils.isEmpty(lastTag)) {
            return false;
        }
        if (!tag.equals(lastTag)) {
            return false;
        }
        return System.currentTimeMillis() - AppPreferences.getQuestTalkGroupTime() < EVAL_CACHE_MS;
    }

    /**
     * A review is due in review rooms until the eval-done flag for the quest position is set.
     */
    public boolean needsEvaluation() {
        if(isEvalRoom() && !AppPreferences.isEvalDone(questId, questDayCnt, questStepItemIdx) ) {
            return true;
        }else {
            return false;
        }
    }

    /**
     * Arranges the controls and the like count before filling the list. A one-time warning appears
     * when the saved count is 96 or less. When not expired, with no review due, in the quest's
     * group room with valid indices, lesson progress is posted.
     */
    public void onMessagesLoaded(ArrayList<SortedEntry> items) {
        setupActionButtons();
        updateLikeNumber();
        showChatMessages(items);
        if (SyncManagerHolder.getInstance().getSavedCount() <= 96
                && !AppPreferences.hasHint("hint_talk_room_reputation_group_warning_hint")) {
            AppPreferences.setHint(true, "hint_talk_room_reputation_group_warning_hint");
            new MaterialDialog.Builder(this)
                    .title("轻度警告")
                    .content("我们收到举报或者监测到你有不认真朗读的情况，给予你一次轻度警告。请你反思下之前的朗读是否有不够认真，含糊不清的地方呢。多次收到警告，有可能被人工封禁，禁止参加活动哦。（认真参与活动，一段时间后会自动解除警告）")
                    .cancelable(false)
                    .positiveText("OK")
                    .show();
        }
        if (!SyncManagerHolder.getInstance().isExpired() && !needsEvaluation() && isCurrentRoom()
                && roomType == ROOM_TYPE_GROUP && questIdx >= 0 && questStepItemIdx >= 0) {
            EventBus.getDefault().post(new AppEvents.LessonProgressEvent(questIdx, questStepItemIdx));
        }
    }

    public void showPlayButton(boolean withAnimation) {
        if (withAnimation) {
            playAudioButton.setShowAnimation(ActionButton.Animations.SCALE_UP);
        } else {
            playAudioButton.setShowAnimation(ActionButton.Animations.NONE);
        }
        playAudioButton.show();
        playAudioWheel.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the messages and the scoring config in the background; onPostExecute applies the
     * messages first and then parses the config.
     */
    public class LoadAsrConfigTask extends BaseProgressTask{
        private ArrayList<SortedEntry> resultItems;
        private AtomicReference<AsrConfig> configRef;
        private String json;
        private boolean isUpdated = false;
        private boolean isValid = false;

        public LoadAsrConfigTask(String progressText) {
            super(progressText);
        }

        /**
         * json is the local file path of the config. It is valid only when the app version is at
         * least least_version_code, an "asr201022" object exists, and the site list is not empty.
         * Only then, in finally, is the room's level string parsed as [low, high], for example
         * "[0.6, 0.8]", and the evaluator configured.
         */
        private void parseAsrConfig(String json){
            List<String> siteList = new ArrayList<>();
            try {
                String configText = AppUtils.readTextFile(json);
                JSONObject configJson = new JSONObject(configText);
                int minVer = configJson.optInt("least_version_code");
                isValid = AppPreferences.getAppVersionCode() >= minVer;
                if (!isValid) {
                    AppUtils.showLongToast("当前版本过低，无法使用语音识别服务");
                    return;
                }
                JSONObject verJson = configJson.optJSONObject("asr201022");
                if (verJson == null) {
                    isValid = false;
                    AppUtils.showLongToast(
                            String.format("不存在与版本号(%s)对应的识别服务器列表数据", "asr201022"));
                    return;
                }
                JSONArray siteJsonArray = verJson.optJSONArray("site");
                if (siteJsonArray == null || siteJsonArray.length() == 0) {
                    isValid = false;
                    AppUtils.showLongToast("site json array is empty");
                    return;
                }
                for (int i = 0; i < siteJsonArray.length(); ++i) {
                    String site = siteJsonArray.optString(i);
                    if (!TextUtils.isEmpty(site)) {
                        siteList.add(site);
                    }
                }
                if (siteList.size() == 0)
                    isValid = false;
            } catch (Exception e){
                isValid = false;
            } finally {
                if (isValid) {
                    AsrConfig config = configRef.get();
                    String score = config.level;
                    try {
                        JSONArray scoreArray = new JSONArray(score);
                        double lowScoreRange = scoreArray.getDouble(0);
                        double highScoreRange = scoreArray.getDouble(1);
                        speechEvaluator.configure(siteList, config.tag, config.text, lowScoreRange, highScoreRange);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Passes configRef to loadGroupMessages and retries once when the last error code is 2.
         * Without a tag or text, the config is skipped. The config file is downloaded only when it
         * is missing locally; an existing file is taken as current.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            resultItems = new ArrayList<>();
            configRef = new AtomicReference<>(new AsrConfig());
            int itemId = getItemId();
            boolean result = SyncManagerHolder.getInstance().loadGroupMessages(talkGroupTag, itemId, resultItems, configRef);
            if (!result) {
                if (NetworkUtils.getLastErrorCode() == 2) {
                    result = SyncManagerHolder.getInstance().loadGroupMessages(talkGroupTag, itemId, resultItems, configRef);
                }
            }
            isUpdated = false;
            json = "";
            if( TextUtils.isEmpty(configRef.get().tag) ||
                    TextUtils.isEmpty(configRef.get().text) ) {
                isValid = false;
                return result;
            }
            String jsonUrl = String.format("%s%s.txt", AppPreferences.toHostUrl("http://download.example/push/"), configRef.get().tag);
            json = com.bradedex.xz_cidao.tool.AudioPlayer.toLocalPath(jsonUrl);
            if(!new File(json).exists()) {
                isUpdated = FileDownloader.download(jsonUrl, json);
            } else {
                isUpdated = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                onMessagesLoaded(resultItems);
            } else {
                String error = NetworkUtils.getLastErrorMessage();
                int status = NetworkUtils.getLastErrorCode();
                onLoadMessagesFailed(status, error);
            }
            // Parsing runs on the main thread, after the messages are shown.
            if(isUpdated) {
                parseAsrConfig(json);
            }
        }
    }

    /**
     * Loads the teacher reviews and evaluation records, retrying once on error code 2.
     */
    public class LoadTeacherReviewsTask extends BaseProgressTask {
        private ArrayList<SortedEntry> likeItems;
        private ArrayList<ClassRoom> reviewItems;
        public LoadTeacherReviewsTask(String progressText) {
            super(progressText);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            likeItems = new ArrayList<>();
            reviewItems = new ArrayList<>();
            boolean result = SyncManagerHolder.getInstance().getGroupTeacherEvalMsgs(likeItems, reviewItems);
            if (!result) {
                if (NetworkUtils.getLastErrorCode() == 2) {
                    result = SyncManagerHolder.getInstance().getGroupTeacherEvalMsgs(likeItems, reviewItems);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                onReviewsLoaded(likeItems, reviewItems);
            } else {
                String error = NetworkUtils.getLastErrorMessage();
                int status = NetworkUtils.getLastErrorCode();
                onLoadReviewsFailed(status, error);
            }
        }
    }

    /**
     * Posts a text message: doInBackground sends zeros and the group tag, and retries once on code
     * 2. On success, a local entry is built from SyncManagerHolder values and the room text.
     */
    public class SendTextTask extends BaseProgressTask{
        public int voiceId;
        public int duration;
        public String groupTag;
        public String filePath;
        public String uploadUrl;
        public SendTextTask(String progressText) {
            super(progressText);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = SyncManagerHolder.getInstance().postGroupVoice(0,
                    0,
                    groupTag,
                    0,
                    "",
                    0.0f);
            if (!result) {
                if (NetworkUtils.getLastErrorCode() == 2) {
                    result = SyncManagerHolder.getInstance().postGroupVoice(0,
                            0,
                            groupTag,
                            0,
                            "",
                            0.0f);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                String senderName = SyncManagerHolder.getInstance().getLocalTag();
                int messageId = SyncManagerHolder.getInstance().getLastMessageId();
                int senderId = SyncManagerHolder.getInstance().getUserId();
                int senderGender = SyncManagerHolder.getInstance().getLocalVersion();
                String messageTime = SyncManagerHolder.getInstance().getLastMessageTime();
                String roomText = getCurrentRoomKey();
                SortedEntry localItem = new SortedEntry(senderName, senderGender, messageId, senderId,
                        0, messageTime, duration, roomText);
                onTextSent(localItem);
            } else {
                String error = NetworkUtils.getLastErrorMessage();
                int status = NetworkUtils.getLastErrorCode();
                onSendTextFailed(status, error);
            }
        }
    }

    /**
     * Base for the progress tasks. The dialog is created at construction, shown only while this
     * screen is the current activity, and dismissed in onPostExecute, so subclasses must call
     * super.onPostExecute.
     */
    public class BaseProgressTask extends AsyncTask<String,String,Boolean>{

        private ProgressDialog progressDialog = new ProgressDialog(ActivityTalkRoom.this);
        public BaseProgressTask(String progressText){
            progressDialog.setMessage(progressText);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            AppUtils.dismissDialogSafely(progressDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if( progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityTalkRoom)
                progressDialog.show();
        }

    }

    /**
     * Code 106 shows the banned dialog, 108 reports the message as already sent, and any other
     * code shows the formatted error.
     */
    public void onSendTextFailed(int status, String error) {
        if (status == 106) {
            showBannedDialog();
        } else if (status == 108) {
            // 该消息已经发送成功。
            AppUtils.showToast("已经发送成功", Toast.LENGTH_SHORT);
        } else {
            DialogUtils.showMessage("消息发送失败，请重新进入语音室重试。", AppUtils.formatErrorMessage(status, error), false, this);
        }
    }

    /**
     * Hides the send button, posts lesson progress in a group room, and adds the user's own entry
     * to the list.
     */
    public void onTextSent(SortedEntry sortedEntry) {
        updateLikeNumber();
        messageSendButton.setVisibility(View.GONE);
        if (roomType == ROOM_TYPE_GROUP && questIdx >= 0 && questStepItemIdx >= 0) {
            EventBus.getDefault().post(new AppEvents.LessonProgressEvent(questIdx, questStepItemIdx));
        }
        if (sortedEntry != null && isSelf(sortedEntry.total)) {
            addMessage(sortedEntry);
            scrollToBottom();
        }
    }

    public void onSendVoiceFailed(int status, String error) {
        if (status == 106) {
            showBannedDialog();
        } else if (status == 108) {
            // 该消息已经发送成功。
            AppUtils.showToast("已经发送成功", Toast.LENGTH_SHORT);
        } else {
            DialogUtils.showMessage("语音发送失败，请重新进入语音室重试。", AppUtils.formatErrorMessage(status, error), false, this);
        }
    }

    /**
     * Offers a retry and clears the eval-done flag.
     */
    public void onLikesSubmitFailed(int status, String error) {
        showRewardRetry();
        saveEvalDone(false);
    }

    /**
     * Sets the eval-done flag and posts lesson progress in a group room.
     */
    public void markEvalDone() {
        saveEvalDone(true);
        if (roomType == ROOM_TYPE_GROUP
                && questIdx >= 0 && questStepItemIdx >= 0) {
            EventBus.getDefault().post(new AppEvents.LessonProgressEvent(questIdx, questStepItemIdx));
        }
    }

    /**
     * Claims using the quest position, not the viewed room.
     */
    public void claimReward() {
        ClaimRewardTask task = new ClaimRewardTask("正在获取评审奖励中...");
        task.questIndex = questIdx;
        task.stepIndex = questStepItemIdx;
        task.execute();
    }

    /**
     * Uploads the file first, and only then posts the message with the item id and score; only the
     * post is retried once on code 2.
     */
    public class SendVoiceTask extends BaseProgressTask{
        public int voiceId;
        public int duration;
        public String groupTag;
        public String filePath;
        public String uploadUrl;
        public SendVoiceTask(String progressText) {
            super(progressText);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = FileDownloader.upload(uploadUrl, filePath);
            if (result) {
                int itemId = getItemId();
                double percentage = speechEvaluator.getScore();
                ClassQuestManager manager = SyncManagerHolder.getInstance();
                result = manager.postGroupVoice(voiceId,
                        duration,
                        groupTag,
                        itemId,
                        "asr201022",
                        (float) percentage);
                if (!result) {
                    if (NetworkUtils.getLastErrorCode() == 2) {
                        result = SyncManagerHolder.getInstance().postGroupVoice(voiceId,
                                duration,
                                groupTag,
                                itemId,
                                "asr201022",
                                (float) percentage);
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                String senderName = SyncManagerHolder.getInstance().getLocalTag();
                int messageId = SyncManagerHolder.getInstance().getLastMessageId();
                int senderId = SyncManagerHolder.getInstance().getUserId();
                int senderGender = SyncManagerHolder.getInstance().getLocalVersion();
                String messageTime = SyncManagerHolder.getInstance().getLastMessageTime();
                SortedEntry localItem = new SortedEntry(senderName, senderGender, messageId, senderId,
                        voiceId, messageTime, duration);
                onVoiceSent(localItem);
            } else {
                String error = NetworkUtils.getLastErrorMessage();
                int status = NetworkUtils.getLastErrorCode();
                onSendVoiceFailed(status, error);
            }
        }

    }

    /**
     * After sending, moves to send-pending when a review is due and to reward otherwise. Group
     * rooms without reviews post progress here. The user's own entry goes into the visible chat or
     * into the held list.
     */
    public void onVoiceSent(SortedEntry sortedEntry) {
        updateLikeNumber();
        if (needsEvaluation()) {
            AudioPlayer2.getInstance().stop();
            setSendPendingState(false);
        } else {
            setRewardState(false);
        }
        if (!isEvalRoom() && roomType == ROOM_TYPE_GROUP
                && questIdx >= 0 && questStepItemIdx >= 0) {
            EventBus.getDefault().post(new AppEvents.LessonProgressEvent(questIdx, questStepItemIdx));
        }

        if (sortedEntry == null) {
            return;
        }
        if (isSelf(sortedEntry.total)) {
            if (!chatAdapter.isReadOnly()){
                addMessage(sortedEntry);
                scrollToBottom();
            } else {
                chatMessages.add(sortedEntry);
            }
        }
    }

    /**
     * Retry runs finishEvaluation again, which submits the liked list again.
     */
    public void showRewardRetry() {
        new MaterialDialog.Builder(this)
                .cancelable(false)
                .title("奖励获取")
                .content("奖励获取失败，请重试。")
                .positiveText("重试")
                .negativeText("放弃")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        finishEvaluation();
                    }
                })
                .show();
    }

    /**
     * Giving up shows the one-time end hint.
     */
    public void showClaimRetry() {
        new MaterialDialog.Builder(this)
                .cancelable(false)
                .title("奖励获取")
                .content("奖励获取失败，请重试。")
                .positiveText("重试")
                .negativeText("放弃")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        claimReward();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        showEvalEndHint();
                    }
                })
                .show();
    }

    /**
     * Shown once; a hint flag stops it from repeating.
     */
    private void showEvalEndHint() {
        if (!AppPreferences.hasHint("hint_first_use_talk_room_eval_end_hint")) {
            new MaterialDialog.Builder(CiDaoApplication.getCurrentActivity())
                    .title("评审结束")
                    .content("感谢你的耐心和认真。你的认真同样会换来别人对你的赞美。")
                    .cancelable(false)
                    .positiveText("确定")
                    .show();
            AppPreferences.setHint(true, "hint_first_use_talk_room_eval_end_hint");
        }
    }

    /**
     * Submits the likes and then claims the reward. likesSubmitted and rewardClaimed tell which
     * step failed: failed likes offer a retry; a failed reward still marks the review done and
     * shows the error, with code 110 getting its own message.
     */
    public class SubmitRewardTask extends BaseProgressTask {
        public ArrayList<SortedEntry> likes;
        public String groupTag;
        public int questIndex = -1;
        public int stepIndex = -1;
        private boolean likesSubmitted = false;
        private boolean rewardClaimed = false;

        public SubmitRewardTask(String progressText) {
            super(progressText);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            likesSubmitted = false;
            rewardClaimed = false;

            likesSubmitted = SyncManagerHolder.getInstance().likeGroupMessages(groupTag, likes);
            if (!likesSubmitted && NetworkUtils.getLastErrorCode() == 2) {
                likesSubmitted = SyncManagerHolder.getInstance().likeGroupMessages(groupTag, likes);
            }
            if (likesSubmitted) {
                QuestManager questManager = (QuestManager) SyncManagerHolder.getInstance().getQuests().get(questIndex);
                return rewardClaimed = SyncManagerHolder.getInstance().gainQuestStepReward(questManager, stepIndex, VOICE_EVAL_TYPE);
            }
            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                markEvalDone();
                onRewardClaimed();
            } else {
                String error = NetworkUtils.getLastErrorMessage();
                int status = NetworkUtils.getLastErrorCode();
                if(!likesSubmitted)
                    onLikesSubmitFailed(status, error);
                else if(!rewardClaimed && likesSubmitted){
                    markEvalDone();
                    if (status == 110) {
                        DialogUtils.showMessage("任务状态错误",
                                "重新启动最最日语，同步完成后。即可解决此问题",
                                true,
                                ActivityTalkRoom.this);
                    } else {
                        DialogUtils.showMessage("通信错误",
                                AppUtils.formatErrorMessage(status, error),
                                true,
                                ActivityTalkRoom.this);
                    }
                }
            }
        }
    }

    /**
     * With likes, submits them together with the reward claim. Without likes, marks the review
     * done and claims only if a report was sent; otherwise it just confirms.
     */
    public void finishEvaluation() {
        if( rewardedList != null && !rewardedList.isEmpty() ) {
            submitLikes(rewardedList);
        } else {
            markEvalDone();
            if (reportSent) {
                claimReward();
            } else {
                AppUtils.showToast("评审完成", Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Posts the reward event. The gold count from getLevel is shown for both the wallet and the
     * pool, and sound 5 plays when it is above zero.
     */
    public void onRewardClaimed() {
        EventBus.getDefault().post(new AppEvents.EvalRewardEvent(questIdx, questStepItemIdx));

        int gold = SyncManagerHolder.getInstance().getLevel();
        if (gold > 0) {
            // Sound 5 plays when any gold was awarded.
            ConfigHolder.getInstance().playSound(5);
            AppUtils.showLongToast(String.format("语音评审奖励\n我的金币+%d，任务奖池+%d", gold, gold));
        }
        showEvalEndHint();
    }

    private void hideRecordHint() {
        recordHintGroup.setVisibility(View.GONE);
    }

    /**
     * Removes the entry through the adapter that holds the visible list.
     */
    public void removeMessage(SortedEntry entry) {
        chatAdapter.removeMessage(entry);
    }

    /**
     * Claims the reward for the given quest and step, retrying once on code 2; code 110 gets its
     * own message.
     */
    public class ClaimRewardTask extends BaseProgressTask{
        private QuestManager questManager = null;
        public int questIndex = 0;
        public int stepIndex = 0;
        public ClaimRewardTask(String progressText) {
            super(progressText);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            questManager = (QuestManager) SyncManagerHolder.getInstance().getQuests().get(questIndex);
            boolean result = SyncManagerHolder.getInstance().gainQuestStepReward(questManager, stepIndex, VOICE_EVAL_TYPE);
            if (!result) {
                if (NetworkUtils.getLastErrorCode() == 2) {
                    result = SyncManagerHolder.getInstance().gainQuestStepReward(questManager, stepIndex, VOICE_EVAL_TYPE);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                onRewardClaimed();
            } else {
                String error = NetworkUtils.getLastErrorMessage();
                int status = NetworkUtils.getLastErrorCode();
                if (status == 110) {
                    DialogUtils.showMessage("任务状态错误",
                            "重新启动最最日语，同步完成后。即可解决此问题",
                            true,
                            ActivityTalkRoom.this);
                } else {
                    DialogUtils.showMessage("通信错误",
                            AppUtils.formatErrorMessage(status, error),
                            true,
                            ActivityTalkRoom.this);
                }
            }
        }
    }

    /**
     * A plain AsyncTask with no progress dialog. It retries once on code 2 and sets reportSent on
     * completion, whatever the result.
     */
    public class SubmitReportTask extends AsyncTask<String,String,Boolean>{
        public SortedEntry entry;
        public String groupTag;
        public int reportType;
        @Override
        protected Boolean doInBackground(String... params) {
            int itemId = getItemId();
            boolean result = SyncManagerHolder.getInstance().banGroupMessage(groupTag, itemId, entry);
            if (!result) {
                if (NetworkUtils.getLastErrorCode() == 2) {
                    result = SyncManagerHolder.getInstance().banGroupMessage(groupTag, itemId, entry);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            reportSent = true;
        }
    }

    /**
     * Fetches the review candidates for the room tag, retrying once on code 2.
     */
    public class LoadEvalDataTask extends BaseProgressTask {
        private ArrayList<SortedEntry> itemList;
        public LoadEvalDataTask(String progressText) {
            super(progressText);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            itemList = new ArrayList<>();
            boolean result = SyncManagerHolder.getInstance().getGroupEvalMessages(talkGroupTag, itemList);
            if (!result) {
                if (NetworkUtils.getLastErrorCode() == 2) {
                    result = SyncManagerHolder.getInstance().getGroupEvalMessages(talkGroupTag, itemList);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                onEvalDataLoaded(itemList);
            } else {
                String error = NetworkUtils.getLastErrorMessage();
                int status = NetworkUtils.getLastErrorCode();
                onLoadEvalFailed(status, error);
            }
        }
    }

    /**
     * Passes the list object itself, so the task submits rewardedList as it stands.
     */
    public void submitLikes(ArrayList<SortedEntry> list) {
        if(list == null || list.size() <= 0)
            return;
        SubmitRewardTask task = new SubmitRewardTask("正在获取评审奖励中...");
        task.questIndex = questIdx;
        task.stepIndex = questStepItemIdx;
        task.likes = list;
        task.groupTag = talkGroupTag;
        task.execute();
    }

    public void onLoadEvalFailed(int status, String error) {
        DialogUtils.showMessage("通信错误，请稍候重试",
                AppUtils.formatErrorMessage(status, error),
                false,
                this);
    }

    public void onLoadMessagesFailed(int status, String error) {
        DialogUtils.showMessage("通信错误，请稍候重试",
                AppUtils.formatErrorMessage(status, error),
                false,
                this);
    }

    /**
     * Also unchecks the teacher switch, whose listener then restores the chat.
     */
    public void onLoadReviewsFailed(int status, String error) {
        DialogUtils.showMessage("通信错误，请稍候重试",
                AppUtils.formatErrorMessage(status, error),
                false,
                this);
        if (teacherEvalSwitch != null) {
            teacherEvalSwitch.setChecked(false);
        }
    }

    private void loadTeacherReviews() {
        new LoadTeacherReviewsTask("教师点评获取中...")
                .execute();
    }

    public void onReviewsLoaded(ArrayList<SortedEntry> likeItems, ArrayList<ClassRoom> reviewItems) {
        showTeacherReviews(likeItems, reviewItems);
    }

    /**
     * Fetches the names of the users who gave likes, retrying once on code 2.
     */
    public class LoadLikeListTask extends BaseProgressTask {
        private ArrayList<String> likeNames = new ArrayList<>();
        public LoadLikeListTask(String progressText) {
            super(progressText);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = SyncManagerHolder.getInstance().fetchUserLikeNames(likeNames);
            if (!result) {
                if (NetworkUtils.getLastErrorCode() == 2) {
                    result = SyncManagerHolder.getInstance().fetchUserLikeNames(likeNames);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                showLikeList(likeNames);
            } else {
                showLikeListError();
            }
        }
    }

    /**
     * An average under 15 s allows a 1 s take; longer averages need 3 s.
     */
    private int getMinRecordSec() {
        if (averageRecordLength < 15) {
            return 1;
        }
        return 3;
    }

    /**
     * 60 s when there is no average; otherwise the average plus 15, so 20 gives 35.
     */
    private int getMaxRecordSec() {
        int maxLength = 60;
        if (averageRecordLength <= 0) {
            return maxLength;
        }
        return averageRecordLength + 15;
    }

    /**
     * A remote current quest gives its talk group id for the quest day and step; otherwise 0,
     * which evaluate replaces with the room tag.
     */
    private int getItemId() {
        final QuestManager questManager = getCurrentVoiceRoom();
        if (questManager != null && questManager.isCurrentRemote()) {
            return questManager.getTalkGroupId(questDayCnt, questStepItemIdx);
        }
        return 0;
    }

    /**
     * 30000 ms when there is no average; otherwise (average + 5) * 1000, so 20 gives 25000.
     */
    private int getMaxRecordMs() {
        int millisecond = 30000;
        if (averageRecordLength <= 0) {
            return millisecond;
        }
        return (averageRecordLength + 5) * 1000;
    }

    /**
     * Network check through DialogUtils, with this activity as the context.
     */
    public boolean isNetworkAvailable() {
        return DialogUtils.isNetworkAvailable(this);
    }
}
