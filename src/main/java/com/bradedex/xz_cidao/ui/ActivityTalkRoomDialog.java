/*
 * Runs a voice-room role play. A dialog script is decrypted into talkData, either from a raw
 * resource for lesson rooms or from a downloaded file for review rooms (playerRole 2); talkData
 * holds the script lines and the roles that speak them. The server's recordings for the room are
 * then fetched, and the user steps through the lines: other roles' lines are played and the user
 * records their own. advanceToNextLine is the central state machine. currentLine holds either a
 * script index or a negative sentinel (-1 before play, -2 role selection, -3 evaluation, -4 before
 * evaluation), which picks uiState, and refreshView redraws the panels for that state. A take is
 * started by a long press on the record button and ended by a RecordStopEvent, which validates,
 * renames and uploads it. Server calls run in AsyncTask subclasses, and their results flow back
 * into allScores and roleScores, which are lists of [lineIndex, duration] pairs that decide which
 * lines and roles count as done.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.module.ChatMessage;
import com.bradedex.xz_cidao.module.SortedEntry;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.mp3recorder.Mp3Recorder;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.adapter.EvaluateGridAdapter;
import com.bradedex.xz_cidao.ui.adapter.MatchChatListAdapter;
import com.bradedex.xz_cidao.ui.adapter.RoleAdapter;
import com.bradedex.xz_cidao.ui.widget.AutoMeasureGridView;
import events.AppEvents;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.image.ImageInfo;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import analytics.CacheHolder;
import java.util.HashMap;
import android.widget.Toast;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.bradedex.voltmemomobile.tool.misc.StringCipher;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.SimpleItemAnimator;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.tool.NotificationUtils;
import com.bradedex.xz_cidao.tool.OffsetTarget;
import com.bradedex.xz_cidao.ui.widget.ItemListeners;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import analytics.PracticeHolder;
import analytics.ConfigHolder;
import android.view.ViewConfiguration;
import com.bradedex.xz_cidao.tool.PermissionUtils;
import java.io.IOException;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import analytics.AnalyticsReporterHolder;
import cimi.com.easeinterpolator.EaseExponentialInOutInterpolator;
import com.bradedex.xz_cidao.ui.animation.ViewRotateAnimation;

/**
 * Receives clicks on its panels through onClick and taps on the evaluation grid through
 * onItemClick. It registers on EventBus in onCreate, after the intent checks pass, and unregisters
 * in onDestroy, so the onEvent and onEventMainThread methods below receive app events only between
 * those calls.
 */
public class ActivityTalkRoomDialog extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String VOICE_EVAL = "voice_eval";
    public static final int MODE_NONE = 0;
    public static final int MODE_SINGLE = 1;
    private static final int AUTO_PLAY_DELAY_MS = 2000;
    private static final String SIGN_KEY = "YOUR_MATCH_TALK_KEY";
    public static final int DELAY_MS_3000 = 3000;
    /**
     * Thirty minutes in milliseconds (1000 × 60 × 30 = 1,800,000), the same span isRecentMatch
     * compares against with its own literal.
     */
    public static final int ROOM_TIMEOUT_MS = 1000 * 60 * 30;
    public static final int STATE_NONE = -1;
    public static final int STATE_FIRST = 0;
    public static final int STATE_SECOND = 1;
    public static final int STATE_THIRD = 2;
    public static final String MSG_ALL_ROLES_PUBLISH = "已完成全部角色，发布扮演就能收获同学们的点赞了。";
    /**
     * A format string with two %s slots that String.format fills in order;
     * MSG_ASSIGNED_LISTEN_FORMAT and DUBBING_HINT_FORMAT take arguments the same way.
     */
    public static final String MSG_ROLE_ASSIGNED_FORMAT = "今天配《%s》，要认真配音哦。%s，就能收获同学们的点赞了。";
    public static final String MSG_ALL_ROLES_RETRY = "已完成全部角色，点击角色头像可以重新练习。";
    public static final String MSG_ASSIGNED_LISTEN_FORMAT = "今天配《%s》，要认真配音哦。%s，就能听到老师的讲解了。";
    public static final String MSG_ALL_ROLES_LISTEN = "已完成全部角色，发布扮演就能听到老师的讲解了。";
    public static final String MSG_ALL_ROLES_CAN_LISTEN = "已完成全部角色，现在可以听老师讲解了。";
    public static final String MSG_START_PLAY = "开始扮演吧。";
    private ViewGroup contentContainer;
    private ImageView roleAvatar;
    private ArrayList<ChatMessage> chatItems;
    private LinearLayoutManager layoutManager;
    private MatchChatListAdapter chatAdapter;
    private EvaluateGridAdapter evaluateAdapter;
    private RoleAdapter lineAdapter;
    /**
     * Source whose local copy, at AudioPlayer.toLocalPath(audioPath), loadRoomFromFile reads.
     * loadRemoteDialog sets it to dataUrl before starting the download.
     */
    String audioPath;
    private ViewGroup selectRoleView;
    /**
     * In non-review rooms, holds the raw-resource name that loadLessonScenes decrypts, taken from
     * the intent. When it is empty, loadLessonScenes returns without touching talkData.
     */
    String currentRoleName;
    /**
     * Index into the decrypted "lessons" array that loadLessonScenes reads scenes from; it
     * defaults to 0 when the intent lacks it.
     */
    int currentIndex;
    /**
     * Offset sent with FetchDataTask and SaveLinesTask. onCreate sets it from
     * AppPreferences.getMatchGroupOffset, and loadRoomFromFile replaces it with the event-specific
     * offset once event_id is known.
     */
    int eventIndex;
    private TextView hintText;
    private ActionButton nextButton;
    /**
     * First candidate record returned by the server. applyRecords seeds allScores and roleScores
     * from its extraTag voice_list, and extraIndex 4, set by a final submit, is what
     * canPlayVideoList and the roles' finished flags test.
     */
    private SortedEntry currentRecord;
    private ViewGroup allRoleCompleteView;
    /**
     * Filled from the "words" list that FetchDataTask returns. submitCurrentLine and the
     * send-error retry pass the entry at a line's index to uploadVoiceFile as the upload URL, so a
     * line with no entry is never uploaded.
     */
    private ArrayList<String> likerNames;
    /**
     * Server recordings split into one ChatMessage per line, keyed "user_id<id>-line_idx-<line>".
     * createChatMessage, hasAllRecords and downloadChatAudioFiles read it, and applyRecords
     * rebuilds it on each load.
     */
    private Map<String, ChatMessage> cachedChatMessages;
    /**
     * Maps a role name to the user id of the member whose recording stands in for that role, or to
     * 0 when there is none. rebuildMemberMaps gives every role a key, which filterRecords relies
     * on when it unboxes the value.
     */
    private Map<String, Integer> nameToMemberId;
    /**
     * Reverse of nameToMemberId for assigned members only. It is used to name the role in the
     * report dialog and to find the role to reassign in removeRecordAndReport.
     */
    private Map<Integer, String> idNameMap;
    private ViewGroup bottomLayer;
    private ViewGroup bottomBar;
    private RecyclerView lineList;
    /**
     * Quest index from the intent (-1 when absent), carried in the LessonProgressEvent and
     * TalkRoomEvent posts.
     */
    private int currentIndex2;
    private ViewGroup actionPanel;
    private ViewGroup recordStateBottomBar;
    private String roomTitle;
    private ViewGroup chooseConfirmLayout;
    private ViewGroup nextRoleView;
    private FrameLayout evaluateContainer;
    private AutoMeasureGridView evaluateGridView;
    private ViewGroup voiceBar;
    private ActionButton helpButton;
    private ActionButton likeButton;
    private ProgressWheel loadingWheel;
    private ArrayList<SortedEntry> chooseActList;
    private ActionButton playButton;
    private Mp3Recorder recorder;
    private TextView selectCountText;
    private ViewGroup recordStateHintGroup;
    private ImageView cancelIcon;
    private ImageView levelIcon;
    private LinearLayout likeNumberGroup;
    private ImageView cancelIcon2;
    private TextView totalCountTextView;
    private TextView gestureHintText;
    private RelativeLayout headerLayout;
    private TextView countdownText;
    private Toolbar toolbar;
    private TextView finishText;
    private RecyclerView chatList;
    private SimpleDraweeView coverImage;
    /**
     * At most one guide overlay is tracked; dismissShowcase hides it and nulls the field, so
     * calling that again is a no-op.
     */
    private ShowcaseView showcaseView = null;
    /**
     * When true, a played line that finishes moves on by itself: onPlayingChanged after 700 ms, or
     * handlePlayState after 1500 ms for untimed lines. The last line never auto-advances.
     */
    boolean autoPlay = true;
    boolean firstShow = true;
    boolean hasRecorded = false;
    boolean hasPlayed = false;
    boolean submitted = false;
    /**
     * Set once a recorded take is kept (RecordStopEvent); while true, the send button goes through
     * stopAndAdvance instead of the completeness check. stopAndAdvance and showStopDialog clear
     * it.
     */
    boolean evaluated = false;
    /**
     * Carries the delayed auto-advance runnables. showStopDialog clears all of its callbacks so
     * that a queued advance cannot fire after the user has left the play.
     */
    Handler mainHandler = new Handler();
    int intervalMs = 1000;
    /**
     * Refilled each time showReportDialog runs. The dialog callback reads the member at the tapped
     * list position from it.
     */
    private ArrayList<SortedEntry> reportableMembers = new ArrayList<>();
    /**
     * One server record per role that has an assigned member, parallel to filteredRoles.
     * filterRecords fills both, the evaluation grid shows them, and hasLikes tests whether any
     * exist.
     */
    private ArrayList<SortedEntry> candidateRecords = new ArrayList<>();
    private ArrayList<TalkRoomItem> roleItems = new ArrayList<>();
    private ArrayList<TalkRoomItem> selectedRoleItems = new ArrayList<>();
    private ArrayList<ArrayList<Number>> recTimeList = new ArrayList<>();
    private ArrayList<ArrayList<Number>> submittedRecTimeList = new ArrayList<>();
    private boolean isLoading = false;
    private boolean isUploading = false;
    private int eventId = -1;
    private String roomName = "";
    private String roomDesc = "";
    /**
     * Index into talkData.roles of the role the user is playing. Lines whose role matches it are
     * recorded; all others are played.
     */
    private int currentRoleIdx = 0;
    private int activeRoleIndex = -1;
    private int selectedRoleIndex = -1;
    /**
     * Step item index from the intent. The banned dialog offers its alternative exit, and posts a
     * LessonProgressEvent, only when this, currentIndex2 and the eventId==0 test all hold.
     */
    private int eventPosition = -1;
    private int recordCount = 0;
    private int playingIndex = -1;
    private int recordingIndex = -1;
    /**
     * Script built by loadLessonScenes or loadRoomFromFile. Both clear and refill the same lists,
     * so adapters holding these lists see the new content.
     */
    private TalkRoomData talkData = new TalkRoomData();
    /**
     * Starts at the role-selection sentinel -2; advanceToNextLine moves it through the sentinels
     * and the script indexes.
     */
    private int currentLine = -2;
    private  UI_STATE uiState = UI_STATE.SELECT_ROLE_STATE;
    private int retryCount = 0;
    private boolean isRecording = false;
    /**
     * Filled by RewardTask on its background thread; showRewardToast reads element 0 as the number
     * of coins gained.
     */
    private ArrayList evalResults = new ArrayList<>();
    private boolean isTimeout = false;
    /**
     * Time of the last praise toast, so showPraise shows at most one toast every 2000 ms;
     * onDestroy resets it to 0.
     */
    private long lastPraiseTime = 0L;
    /**
     * Turns the volume value that pollRecordState sends as Message.what into a meter image level
     * from 1 to 9. For example, 70 falls under 72 and gives level 3, 85 gives 8, and anything from
     * 86 up gives 9. The same handler also carries the 100 ms poll, and clearHandler empties both.
     */
    private Handler levelHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what < 53) {
                levelIcon.setImageLevel(1);
            } else if (msg.what < 60) {
                levelIcon.setImageLevel(2);
            } else if (msg.what < 66) {
                levelIcon.setImageLevel(2);
            } else if (msg.what < 72) {
                levelIcon.setImageLevel(3);
            } else if (msg.what < 78) {
                levelIcon.setImageLevel(4);
            } else if (msg.what < 80) {
                levelIcon.setImageLevel(5);
            } else if (msg.what < 82) {
                levelIcon.setImageLevel(6);
            } else if (msg.what < 84) {
                levelIcon.setImageLevel(7);
            } else if (msg.what < 86) {
                levelIcon.setImageLevel(8);
            } else {
                levelIcon.setImageLevel(9);
            }
        }
    };
    /**
     * Wrapped so that postRefreshTask can remove it by identity before posting it again.
     */
    private Runnable recordStateRunnable = new Runnable() {
        @Override
        public void run() {
            pollRecordState();
        }
    };
    /**
     * Seconds counted since the recording timer started; countdownRunnable adds one per tick and
     * restartTimer resets it to 0.
     */
    int dragOffset = 0;
    /**
     * Set by cancelTimer or by the 300-second limit; countdownRunnable reposts itself only while
     * this is false.
     */
    private boolean isRecordStopped = false;
    /**
     * Carries every tick after the first. restartTimer posts the first tick on handler, so
     * cancelTimer removes the runnable from both handlers.
     */
    private Handler timerHandler = new Handler();
    /**
     * Once per second, updates the overlay against the allowance from getLineDuration. For an
     * allowance of 30, ticks 20 to 30 show a countdown of 10 to 0, tick 31 onward shows the finish
     * text, and tick 300 stops recording whatever the allowance.
     */
    private Runnable countdownRunnable = new Runnable() {

        @Override
        public void run() {
            dragOffset++;
            // 倒计时提示
            if ((dragOffset >= getLineDuration(currentLine) - 10) && (dragOffset <= getLineDuration(currentLine))) {
                // Seconds left in the allowance, from 10 down to 0 in this branch.
                int laterTime = getLineDuration(currentLine) - dragOffset;
                cancelIcon.setVisibility(View.GONE);
                levelIcon.setVisibility(View.GONE);
                countdownText.setText(String.valueOf(laterTime));
                // cancelIcon2 is visible only while the finger is slid above the button (see the
                // touch listener), so the countdown stays hidden during a pending cancel.
                if(cancelIcon2.getVisibility() != View.VISIBLE) {
                    countdownText.setVisibility(View.VISIBLE);
                } else {
                    countdownText.setVisibility(View.GONE);
                }
            } else if (dragOffset > getLineDuration(currentLine)) {
                cancelIcon.setVisibility(View.GONE);
                levelIcon.setVisibility(View.GONE);
                gestureHintText.setVisibility(View.GONE);
                countdownText.setVisibility(View.GONE);
                cancelIcon2.setVisibility(View.GONE);
                finishText.setVisibility(View.VISIBLE);
            }
            // 超过5分钟停止录音
            if (dragOffset >= 300) {
                AppUtils.showLongToast("录音时间过长");
                isRecordStopped = true;
                // Makes onVoiceButtonReleased skip its stop, since recording is already stopped
                // here; onVoiceButtonPressed clears the flag for the next take.
                isRecordTooLong = true;
                onRecordTooLong();
            }
            // The 300-second branch and cancelTimer both set isRecordStopped, which ends the
            // one-second loop.
            if (!isRecordStopped) {
                timerHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Message 0 marks the room as timed out and ends any recording, through the same stopRecording
     * path the release uses.
     */
    private final Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                isTimeout = true;
                stopRecording();
            }
        }
    };

    /**
     * A positive total like count means there are names to fetch, so LoadLikesTask loads them;
     * with none, the simple count dialog is shown directly.
     */
    private void loadLikesIfAny() {
        if (getMaxTalkScore() > 0) {
            new LoadLikesTask("正在加载获赞列表").execute();
        } else {
            showLikeCountDialog();
        }
    }

    /**
     * True after the 300-second limit has stopped a take; it keeps the release from stopping the
     * take a second time.
     */
    private boolean isRecordTooLong = false;

    /**
     * Also serves as the normal stop on button release, reached from onVoiceButtonReleased.
     */
    private void onRecordTooLong() {
        stopRecording();
    }

    /**
     * Handles the end of playback for lineIndex. Only the current line in play state, or in record
     * state once a take exists and has been played, shows the play button and may auto-advance. In
     * record state with no take yet, the first-use record-button guide is shown once.
     */
    private void onPlayingChanged(int lineIndex) {
        boolean isCurrentLine = lineIndex == currentLine;
        if ((uiState == UI_STATE.VOICE_PLAY_STATE || (uiState == UI_STATE.VOICE_RECORD_STATE && hasRecorded && hasPlayed)) && isCurrentLine) {
            playButton.setVisibility(View.VISIBLE);
            if (autoPlay) {
                // The last line never auto-advances; the user finishes it through the send button.
                if (currentLine != talkData.lines.size() - 1) {
                    mainHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            advanceToNextLine();
                        }
                    }, 700L);
                }
            }
        }
        if (uiState == UI_STATE.VOICE_RECORD_STATE) {
            if (!hasRecorded) {
                // The preference flag is set before the guide is shown, so the guide appears at
                // most once per install.
                if (!AppPreferences.hasHint("hint_first_use_match_talk_room_record_button_hint")) {
                    AppPreferences.setHint(true, "hint_first_use_match_talk_room_record_button_hint");
                    showRecordShowcase();
                }
            }
        }
    }

    /**
     * True when filterRecords found at least one other member's record; advanceToNextLine then
     * goes to the -4 sentinel instead of role selection.
     */
    private boolean hasLikes() {
        return candidateRecords.size() > 0;
    }

    /**
     * Reports whether any [lineIndex, duration] entry starts with recIndex. A null list gives
     * false, and empty entries are skipped rather than read.
     */
    private boolean containsSentence(ArrayList<ArrayList<Number>> recTimeList, int recIndex) {
        if (recTimeList == null) {
            return false;
        }
        for (int i = 0; i < recTimeList.size(); i++) {
            ArrayList<Number> recTime = recTimeList.get(i);
            if (recTime.size() <= 0) {
                continue;
            }
            if (recTime.get(0).intValue() == recIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts the recording overlay back in its starting form (meter at level 1 and the slide-up
     * hint) before a take. It runs on each RefreshEvent.
     */
    private void showSlideToCancel() {
        cancelIcon.setVisibility(View.VISIBLE);
        levelIcon.setVisibility(View.VISIBLE);
        levelIcon.setImageLevel(1);
        gestureHintText.setVisibility(View.VISIBLE);
        gestureHintText.setText("上滑取消");
        cancelIcon2.setVisibility(View.GONE);
        countdownText.setVisibility(View.GONE);
        finishText.setVisibility(View.GONE);
        recordStateHintGroup.setVisibility(View.VISIBLE);
    }

    /**
     * True when every line index of the role appears in recTimeList. A role with no lines passes,
     * because the loop never runs.
     */
    private boolean hasAllSentences(ArrayList<ArrayList<Number>> recTimeList, TalkRoomItem role) {
        for (int i = 0; i < role.lineIndexes.size(); i++) {
            int index = role.lineIndexes.get(i);
            if (!containsSentence(recTimeList, index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shown when the server returns code 106. The positive button opens the appeal page, and the
     * neutral button either posts the progress event and exits, or just exits, depending on the
     * same eventId and index test used for its label.
     */
    private void showBannedDialog() {
        String negativeText = "退出语音室";
        if (eventId == 0 && currentIndex2 >= 0 && eventPosition >= 0) {
            negativeText = "直接得金";
        }
        new MaterialDialog.Builder(this).title("无法发送语音").content("呃…你已经被管理员人工审核封禁，禁止参与语音室活动。若是想重新参与，你可以申请解封，说明缘由以及保证不再犯此错误，管理员会定期人工审核，视情况考虑是否解封。").cancelable(false).positiveText("申请解封").negativeText("取消").neutralText(negativeText).onPositive(new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                openCommentPage();
            }
        }).onNeutral(new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (eventId == 0 && currentIndex2 >= 0 && eventPosition >= 0) {
                    EventBus.getDefault().post(new AppEvents.LessonProgressEvent(currentIndex2, eventPosition));
                }
                finish();
            }
        }).show();
    }

    /**
     * Empties the chat list in place and hands the same list back to the adapter, so other
     * references to chatItems stay valid. It also clears the selection and scrolls to the (now
     * empty) end.
     */
    private void resetLikes() {
        if (chatItems == null) {
            chatItems = new ArrayList<>();
        } else {
            chatItems.clear();
        }
        chatAdapter.clearSelection();
        chatAdapter.setMessages(chatItems);
        scrollToLatestMessage();
    }

    /**
     * Handles a socket "user_like" command. The liker's name is shown only when one of the
     * like_msg_list entries targets the current user, and the loop stops at the first match, so
     * one command bumps the revision at most once.
     */
    private void onLikeReceived(JSONObject cmd) {
        String likerName = cmd.optString("user_name");
        JSONArray likeMsgList = cmd.optJSONArray("like_msg_list");
        for (int i = 0; i < likeMsgList.length(); i++) {
            JSONObject likeMsgItem = likeMsgList.optJSONObject(i);
            int talkUserId = likeMsgItem.optInt("user_id");
            if (talkUserId == SyncManagerHolder.getInstance().getUserId()) {
                SyncManagerHolder.getInstance().bumpRevision();
                showPraise(likerName);
                break;
            }
        }
    }

    /**
     * Deletes the temporary "temp-" take of the current line, named by buildRecordPath.
     * currentLine must be a valid script index here.
     */
    private void deleteRecordedFile() {
        TalkLine sentence = talkData.lines.get(currentLine);
        // 删除该文件
        String fileName = buildRecordPath(sentence.role, sentence.index);
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Screens of the room. advanceToNextLine picks one from currentLine, and refreshView shows the
     * panels for it.
     */
    private enum UI_STATE {
        SELECT_ROLE_STATE,
        BEFORE_ROLE_PLAY_STATE,
        VOICE_PLAY_STATE,
        VOICE_RECORD_STATE,
        BEFORE_EVALUATE_STATE,
        EVALUATE_STATE
    }

    /**
     * Fetches the names of users who liked the current user's recordings, then shows the score
     * dialog, or the retry dialog on failure.
     */
    public class LoadLikesTask extends ProgressTask {

        private ArrayList<String> likeUserIds = new ArrayList<>();

        public LoadLikesTask(String hint) {
            super(hint);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = SyncManagerHolder.getInstance().fetchUserLikeNames(likeUserIds);
            // Error code 2 from NetworkUtils leads to exactly one more attempt. The same pattern
            // appears in the other server tasks here.
            if (!result && NetworkUtils.getLastErrorCode() == 2) {
                result = SyncManagerHolder.getInstance().fetchUserLikeNames(likeUserIds);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                showScoreDialog(likeUserIds);
            } else {
                showScoreErrorDialog();
            }
        }
    }

    /**
     * Base for the server tasks: it shows a modal progress dialog before the work and dismisses it
     * afterwards. Subclasses that override onPostExecute must call super, or the dialog stays up
     * because it is not cancelable.
     */
    public class ProgressTask extends AsyncTask<String, String, Boolean> {

        private ProgressDialog progressDialog;

        public ProgressTask(String dialogHint) {
            progressDialog = new ProgressDialog(ActivityTalkRoomDialog.this);
            progressDialog.setMessage(dialogHint);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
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
            // The dialog is only shown while CiDaoApplication.getCurrentActivity() returns an instance of this
            // activity. It is not cancelable, so onPostExecute is what removes it.
            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityTalkRoomDialog) {
                progressDialog.show();
            }
        }
    }

    /**
     * Script of one room: roles in first-appearance order, lines in script order, and the optional
     * video playlist (filled only by loadRoomFromFile).
     */
    public static class TalkRoomData {

        public ArrayList<TalkRoomItem> roles;
        public ArrayList<TalkLine> lines;
        public ArrayList<VideoItem> videos;
    }

    /**
     * One script line. The loaders store role_note in audioUrl, the avatar drawable name in
     * audioUrl2, the avatar URL in audioUrl3, the translation in avatarUrl, image_name in nickname
     * and is_pangbai in isDone. checked marks the line as heard or taken in the current run.
     */
    public static class TalkLine {

        public int index;
        public String role;
        public String text;
        public String contentNote;
        public String startTime;
        public String endTime;
        public String audioUrl;
        public String audioUrl2;
        public String audioUrl3;
        public String imageUrl;
        public String nickname;
        public String avatarUrl;
        public boolean checked;
        public String dialogAudioUrl;
        public String backgroundName;

        public String bgUrl;
        /**
         * A line with isDone set is left out of the playable roles by both loaders, like the 旁白君
         * and 全员 lines.
         */
        public boolean isDone = false;
    }

    /**
     * A playable role. lineIndexes lists the script indexes it speaks. checked means roleScores
     * covers all of them, and finished additionally needs the current record's extraIndex to be 4.
     */
    public static class TalkRoomItem {
        public String roleName;
        public String roleAvatar;
        public String imageUrl;
        public ArrayList<Integer> lineIndexes;
        public boolean checked;
        public boolean finished;
    }

    /**
     * Vertical list of dialog bubbles, one per line reached; the bubble at position n holds script
     * line n. chatList is the horizontal role strip.
     */
    private RecyclerView chatList2;

    /**
     * Server records of the room's members, replaced on each load; removeRecordAndReport drops a
     * reported one.
     */
    private ArrayList<SortedEntry> allRecords = new ArrayList<>();
    /** The user's sent lines, [lineIndex, duration]: read from the server, then one entry per line uploaded. */
    private ArrayList<ArrayList<Number>> allScores = new ArrayList<>();
    /**
     * Scores as last confirmed by the server load or a successful submit. allScores is the working
     * copy: submitResults copies it in here, and showStopDialog copies this back over it.
     */
    private ArrayList<ArrayList<Number>> roleScores = new ArrayList<>();


    private TextView likeNumberText;
    private ActionButton recordButton;
    private ActionButton sendButton;
    private ViewGroup completePanel;
    private ViewGroup bottomBar2;

    private ImageView micIcon;
    private SimpleDraweeView avatarView;
    private String currentFilePath;
    private boolean allVoicesSent = false;

    /**
     * When true, handlePlayState plays the current line's standard voice as soon as the line is
     * shown.
     */
    boolean autoRecord = true;

    int currentStep;
    private Handler handler = new Handler();

    // Message 0 marks the screen as ready and starts the role play
    private final Handler startHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                initialized = true;
                startRolePlay();
            }
        }
    };

    /**
     * Despite its use around delays, requestReward passes this value to RewardTask as lineId;
     * callers set 999, 998 or 1000 just before.
     */
    int delayMillis = 1000;

    /**
     * Runs the skip-evaluation action. When submitting is allowed it posts a non-final SubmitTask
     * with no selected records; otherwise it requests the reward and moves on locally.
     */
    private void submitRecords() {
        if (isSubmitAllowed()) {
            ArrayList<SortedEntry> lines = new ArrayList<>();
            delayMillis = 999;

            SubmitTask task = new SubmitTask("\u901a\u4fe1\u4e2d");
            task.level = SyncManagerHolder.getInstance().getLevel();
            task.scores = allScores;
            task.lines = lines;
            // The group tag from the intent is sent as the submit's group tag.
            task.groupTag = currentFilePath;
            task.finalSubmit = false;
            task.execute();
        } else {
            delayMillis = 999;
            requestReward();
            advanceToNextLine();
        }
    }

    /**
     * Shows the likes from earlier sessions and the current count. With a total of 12 and a
     * current count of 5, the text reads "7, 5".
     */
    private void updateScoreText() {
        int score = getMinTalkScore();
        int tip = getMaxTalkScore() - score;
        likeNumberText.setText(String.format("%d, %d", tip, score));
    }

    /**
     * Retrying goes back through loadLikesIfAny, so a total that has meanwhile dropped to 0 shows
     * the count dialog instead.
     */
    private void showScoreErrorDialog() {
        new MaterialDialog.Builder(this)
                .cancelable(false)
                .title("\u6717\u8bfb\u6210\u7ee9\u5355")
                .content("\u83b7\u8d5e\u8be6\u60c5\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\u3002")
                .positiveText("\u91cd\u8bd5")
                .negativeText("\u53d6\u6d88")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        loadLikesIfAny();
                    }
                })
                .show();
    }

    /**
     * Starts the per-second countdown from 0. The first tick goes on handler, and later ticks
     * repost on timerHandler.
     */
    private void restartTimer() {
        dragOffset = 0;
        isRecordStopped = false;
        handler.postDelayed(countdownRunnable, 1000);
    }

    /**
     * Shows exactly one bottom panel for uiState, and in each branch hides the ones it does not
     * use, so redrawing the same state twice is harmless. It ends by putting the room title on the
     * action bar.
     */
    private void refreshView() {
        switch (uiState) {
            case BEFORE_ROLE_PLAY_STATE: {
                bottomBar.setVisibility(View.VISIBLE);
                // currentRoleIdx must point at a valid role when this state is entered.
                TalkRoomItem roomItem = talkData.roles.get(currentRoleIdx);
                String fullText = "\u70b9\u51fb\u5f00\u59cb\u626e\u6f14 \u201c" + roomItem.roleName + "\u201d ";
                hintText.setText(fullText);
                // Avatar priority: a drawable named by roleAvatar, then a cached copy of imageUrl,
                // downloading it first when missing. The download callback sets the image only if
                // the file then exists.
                if (!TextUtils.isEmpty(roomItem.roleAvatar)) {
                    int resId = AppUtils.getDrawableId(roomItem.roleAvatar);
                    if (resId != 0) {
                        helpButton.setImageResource(resId);
                    }
                } else if (!TextUtils.isEmpty(roomItem.imageUrl)) {
                    final String localPath = AudioPlayer.toLocalPath(roomItem.imageUrl);
                    File localFile = new File(localPath);
                    if (!localFile.exists()) {
                        new AvatarDownloadTask(roomItem.imageUrl, localPath, new Runnable() {

                            @Override
                            public void run() {
                                File file = new File(localPath);
                                if (file.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    helpButton.setImageBitmap(bitmap);
                                }
                            }
                        }).execute();
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath());
                        helpButton.setImageBitmap(bitmap);
                    }
                }

                // The other bottom panels are hidden so that only the start bar is left.
                voiceBar.setVisibility(View.GONE);
                bottomBar2.setVisibility(View.GONE);
                evaluateContainer.setVisibility(View.GONE);
                actionPanel.setVisibility(View.GONE);
                // The flag is written before the guide is shown, so the start guide appears once.
                if (!AppPreferences.hasHint("hint_first_use_match_talk_room_start_hint")) {
                    AppPreferences.setHint(true, "hint_first_use_match_talk_room_start_hint");
                    showRolePlayShowcase();
                }
                break;
            }
            case VOICE_PLAY_STATE:
                bottomBar.setVisibility(View.GONE);
                voiceBar.setVisibility(View.VISIBLE);
                bottomBar2.setVisibility(View.GONE);
                evaluateContainer.setVisibility(View.GONE);
                actionPanel.setVisibility(View.GONE);
                // The record button is disabled while another role's line plays; the record state
                // re-enables it.
                recordButton.setEnabled(false);
                recordButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));
                recordButton.setImageResource(R.drawable.ic_voice_record_disable);
                nextButton.setVisibility(View.GONE);
                loadingWheel.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                break;
            case VOICE_RECORD_STATE:
                bottomBar.setVisibility(View.GONE);
                voiceBar.setVisibility(View.VISIBLE);
                bottomBar2.setVisibility(View.GONE);
                evaluateContainer.setVisibility(View.GONE);
                actionPanel.setVisibility(View.GONE);

                recordButton.setEnabled(true);
                recordButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal_pressed));
                recordButton.setImageResource(R.drawable.ic_voice_record_green);
                nextButton.setVisibility(View.GONE);
                loadingWheel.setVisibility(View.GONE);
                // The send button appears only after a take exists, so the user cannot skip a line
                // they have not recorded.
                if (hasRecorded == false) {
                    sendButton.setVisibility(View.INVISIBLE);
                }else {
                    sendButton.setVisibility(View.VISIBLE);
                }
                break;
            case BEFORE_EVALUATE_STATE:
                bottomBar.setVisibility(View.GONE);
                voiceBar.setVisibility(View.GONE);
                bottomBar2.setVisibility(View.VISIBLE);
                evaluateContainer.setVisibility(View.GONE);
                actionPanel.setVisibility(View.GONE);
                break;
            case EVALUATE_STATE:
                bottomBar.setVisibility(View.GONE);
                voiceBar.setVisibility(View.GONE);
                bottomBar2.setVisibility(View.GONE);
                actionPanel.setVisibility(View.GONE);
                evaluateContainer.setVisibility(View.VISIBLE);
                evaluateAdapter.notifyDataSetChanged();
                break;
            case SELECT_ROLE_STATE: {
                actionPanel.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.GONE);
                voiceBar.setVisibility(View.GONE);
                bottomBar2.setVisibility(View.GONE);
                evaluateContainer.setVisibility(View.GONE);
                // Deferred by 100 ms, presumably so the role strip has laid out before its items
                // are refreshed and scrolled.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        refreshVisibleRoles();
                    }
                }, 100);
                // Three cases. When the video list is playable, the video panel or the all-done
                // view is shown. When every role is done but not yet submitted, the post panel is
                // shown. Otherwise the next-role entry is shown.
                if (canPlayVideoList()) {
                    nextRoleView.setVisibility(View.GONE);
                    // A complete panel that was already made visible (for example by the
                    // completion animation) is left as it is; only a hidden one leads to the video
                    // or all-done view.
                    if (completePanel.getVisibility() != View.VISIBLE) {
                        completePanel.setVisibility(View.GONE);
                        ArrayList<VideoItem> videos = talkData.videos;
                        if (videos != null && videos.size() > 0) {
                            bottomLayer.setVisibility(View.VISIBLE);
                            allRoleCompleteView.setVisibility(View.GONE);
                        } else {
                            bottomLayer.setVisibility(View.GONE);
                            allRoleCompleteView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        bottomLayer.setVisibility(View.GONE);
                        allRoleCompleteView.setVisibility(View.GONE);
                    }
                } else if (allLinesPassed(roleScores)) {
                    allRoleCompleteView.setVisibility(View.GONE);
                    // A next-role view still visible means its fade-out in onEvent(PositionEvent)
                    // has not finished; that animation shows the complete panel itself.
                    if (nextRoleView.getVisibility() != View.VISIBLE) {
                        nextRoleView.setVisibility(View.GONE);
                        completePanel.setVisibility(View.VISIBLE);
                    } else {
                        completePanel.setVisibility(View.GONE);
                    }
                    bottomLayer.setVisibility(View.GONE);
                } else {
                    nextRoleView.setVisibility(View.VISIBLE);
                    allRoleCompleteView.setVisibility(View.GONE);
                    completePanel.setVisibility(View.GONE);
                    bottomLayer.setVisibility(View.GONE);
                }
                // Returning to selection empties the chat and shows the first line's background
                // again.
                resetLikes();
                showLine(0);
                break;
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(currentRoleName2);
        }
    }

    /**
     * Builds the result text from the like counts. Each name is added with a separator unless the
     * text already contains it, and the last character, the trailing separator, is then dropped.
     * With names [A, B, A], the list reads A and B once each.
     */
    private void showScoreDialog(ArrayList<String> likerNames) {
        int tip = getMaxTalkScore() - getMinTalkScore();
        int score = getMinTalkScore();
        String message;
        if (likerNames == null || likerNames.isEmpty()) {
            message = String.format("\u8fd8\u6ca1\u6709\u4eba\u4e3a\u4f60\u70b9\u8d5e\uff0c\u4f60\u8ba4\u771f\u6717\u8bfb\u4e86\u5417\uff1f");
        } else {
            String history = String.format("\u4f60\u4e4b\u524d\u7684\u6717\u8bfb\u83b7\u8d5e%d\u4e2a\uff0c\u672c\u6b21\u6717\u8bfb\u83b7\u8d5e%d\u4e2a\u3002\u8981\u7ee7\u7eed\u52aa\u529b\u54e6\u3002\n\n\u6700\u8fd1\uff0c", tip, score);
            for (String name : likerNames) {
                if (!history.contains(name))
                    history += name + "\u3001";
            }
            // substring drops the separator after the last name before the closing phrase is
            // added.
            message = history.substring(0, history.length() - 1) + "\u7b49\u540c\u5b66\uff0c\u8ba4\u53ef\u4f60\u7684\u52aa\u529b\uff01";
        }
        new MaterialDialog.Builder(this)
                .cancelable(false).autoDismiss(false)
                .title("\u6717\u8bfb\u6210\u7ee9\u5355")
                .content(message)
                .positiveText("\u786e\u5b9a")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Removing before posting keeps a single poll loop running, however many times recording
     * starts.
     */
    private void postRefreshTask() {
        if (levelHandler != null && recordStateRunnable != null) {
            levelHandler.removeCallbacks(recordStateRunnable);
            levelHandler.post(recordStateRunnable);
        }
    }

    /**
     * Counts roles whose lines all appear in roleScores, by the same test allLinesPassed applies
     * to every role.
     */
    private int countMatchedRoles() {
        int count = 0;
        for (int i = 0; i < talkData.roles.size(); i++) {
            if (hasAllSentences(roleScores, talkData.roles.get(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Maps a failed server result to UI. Code 106 shows the ban dialog; code 108 counts as already
     * sent and follows the success path through submitResults; any other code shows the error with
     * its message.
     */
    private void handleResponse(int resultCode, String message, boolean isFullSubmit) {
        if (resultCode == 106) {
            showBannedDialog();
        } else if (resultCode == 108) {
            AppUtils.showToast("\u5df2\u7ecf\u53d1\u9001\u6210\u529f", 0);
            submitResults(isFullSubmit);
        } else {
            DialogUtils.showMessage("\u901a\u4fe1\u9519\u8bef\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5", AppUtils.formatErrorMessage(resultCode, message), false, ActivityTalkRoomDialog.this);
        }
    }
    private int lastIndex = -1;
    private int selectedPosition = -1;

    /**
     * Stops the countdown and returns the seconds it reached. The runnable is removed from both
     * handlers because the first tick and the later ticks use different ones.
     */
    private int cancelTimer() {
        isRecordStopped = true;
        if (handler != null && countdownRunnable != null) {
            handler.removeCallbacks(countdownRunnable);
            timerHandler.removeCallbacks(countdownRunnable);
        }
        return dragOffset;
    }

    /**
     * Installs a server load. It replaces allRecords, re-splits every record's voice_list into
     * per-line ChatMessages, seeds the scores from the first candidate, and replaces likerNames
     * when they are given. With no candidates, the score lists are left as they were.
     */
    private void applyRecords(ArrayList<SortedEntry> records, ArrayList<SortedEntry> candidates, ArrayList<String> likerNames) {
        if (records != null) {
            if (allRecords == null) {
                allRecords = new ArrayList<>();
            } else {
                allRecords.clear();
            }
            allRecords.clear();
            allRecords.addAll(records);
            if (cachedChatMessages == null) {
                cachedChatMessages = new HashMap<>();
            } else {
                cachedChatMessages.clear();
            }
            // Only the first candidate's voice_list seeds the scores. If its JSON fails to parse
            // before the lists are cleared, the old scores stay.
            if (candidates.size() > 0) {
                currentRecord = candidates.get(0);
                try {
                    String extra = currentRecord.extraTag;
                    JSONArray voiceList = new JSONObject(extra).getJSONArray("voice_list");
                    allScores.clear();
                    roleScores.clear();
                    allVoicesSent = false;
                    for (int index = 0; index < voiceList.length(); index++) {
                        JSONArray scorePair = voiceList.getJSONArray(index);
                        ArrayList<Number> numbers = new ArrayList<>();
                        // Pairs with fewer than two values are skipped, so every stored entry has
                        // both an index and a duration.
                        if (scorePair.length() > 1) {
                            numbers.add(scorePair.getInt(0));
                            numbers.add((float) scorePair.getDouble(1));
                            roleScores.add(numbers);
                        }
                    }
                    allScores.addAll(roleScores);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Computed only after the scores are loaded, because canPlayVideoList reads roleScores
            // and currentRecord; isSubmitAllowed then depends on this value.
            isRoleMode = canPlayVideoList();
            for (int i = 0; i < allRecords.size(); i++) {
                SortedEntry chatMessage = allRecords.get(i);
                String extra = chatMessage.extraTag;
                try {
                    JSONArray voiceList = new JSONObject(extra).getJSONArray("voice_list");
                    for (int index = 0; index < voiceList.length(); index++) {
                        JSONArray scorePair = voiceList.getJSONArray(index);
                        ChatMessage lineMessage = new ChatMessage();
                        lineMessage.userId = chatMessage.total;
                        lineMessage.sortOrder = chatMessage.sortOrder;
                        lineMessage.subtitle = chatMessage.subtitle;
                        lineMessage.level = chatMessage.level;
                        lineMessage.title = chatMessage.title;
                        lineMessage.round = chatMessage.status;
                        lineMessage.lineIndex = scorePair.getInt(0);
                        lineMessage.score = (float) scorePair.getDouble(1);
                        lineMessage.voiceUrl = AppUtils.buildGroupVoiceUrlWithRound(lineMessage.userId, lineMessage.round, lineMessage.lineIndex);
                        // The key format must match the one in hasAllRecords and
                        // createChatMessage, or lookups miss and lines fall back to the standard
                        // clip.
                        String key = String.format("user_id%d-line_idx-%d", lineMessage.userId, lineMessage.lineIndex);
                        cachedChatMessages.put(key, lineMessage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // A null list leaves the previous names in place; an empty list clears them.
        if (likerNames != null) {
            if (this.likerNames == null) {
                this.likerNames = new ArrayList<>();
            } else {
                this.likerNames.clear();
            }
            this.likerNames.clear();
            this.likerNames.addAll(likerNames);
        }
    }

    /**
     * Set from canPlayVideoList on each load; when true, isSubmitAllowed also needs stage four.
     */
    private boolean isRoleMode = false;
    /**
     * Room type from the intent: 2 is the review room; 0 additionally posts the lesson progress
     * event on submit.
     */
    private int playerRole = -1;
    /**
     * Room title shown on the action bar, taken from the script's talk_room_title or from the
     * intent.
     */
    private String currentRoleName2 = "";

    /**
     * Downloads one file to filePath in the background and then runs the optional callback on the
     * main thread, whether or not the download succeeded. Callers therefore check that the file
     * exists before using it.
     */
    public static class AvatarDownloadTask extends AsyncTask<String, String, Boolean> {
        private String url;
        private String filePath;
        private Runnable callback;

        public AvatarDownloadTask(String url, String filePath) {
            this.url = url;
            this.filePath = filePath;
        }

        public AvatarDownloadTask(String url, String filePath, Runnable callback) {
            this.callback = callback;
            this.url = url;
            this.filePath = filePath;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Makes up to three attempts, but a 404 ends the loop after the failed try, since
            // retrying cannot find the file.
            int tryCount = 3;
            boolean done = false;
            while (!done && tryCount > 0) {
                done = FileDownloader.download(url, filePath);
                tryCount--;
                if (NetworkUtils.getLastErrorCode() == 404) {
                    break;
                }
            }
            return done;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (callback != null) {
                callback.run();
            }
        }
    }
    /**
     * Set when the long-press delay fires, before recording starts. onVoiceButtonReleased reads it
     * to tell a short tap from a real take.
     */
    private boolean initialized = false;

    /**
     * Sets the background for script line index; out-of-range indexes, including the sentinels,
     * are ignored. Non-review rooms load it into the Fresco view, and review rooms put a decoded
     * bitmap into micIcon instead.
     */
    private void showLine(final int index) {
        if (index >= 0 && index <= talkData.lines.size() - 1) {
            if (playerRole != 2) {
                avatarView.setVisibility(View.VISIBLE);
                contentContainer.setVisibility(View.GONE);
                String localPath = AudioPlayer.toLocalPath(talkData.lines.get(index).bgUrl);
                File cacheFile = new File(localPath);
                Uri imageUri;
                // A named drawable wins when it resolves to a resource. A missing resource falls
                // back to the cached form of bgUrl, and without a name a downloaded local file is
                // preferred.
                if (!TextUtils.isEmpty(talkData.lines.get(index).backgroundName)) {
                    int id = AppUtils.getDrawableId(talkData.lines.get(index).backgroundName);
                    if (id == 0) {
                        imageUri = Uri.parse(CacheHolder.getCache().getCachedUrl(talkData.lines.get(index).bgUrl));
                    } else {
                        imageUri = AppUtils.resIdToUri(id);
                    }
                } else {
                    if (cacheFile.exists()) {
                        imageUri = Uri.fromFile(cacheFile);
                    } else {
                        imageUri = Uri.parse(CacheHolder.getCache().getCachedUrl(talkData.lines.get(index).bgUrl));
                    }
                }
                GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
                GenericDraweeHierarchy hierarchy = builder.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER).build();
                avatarView.setHierarchy(hierarchy);

                // When the final image is set, its width and height fix the view's aspect ratio; a
                // failed load gives null info and leaves the ratio unchanged.
                BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(
                            String id,
                            @Nullable ImageInfo imageInfo,
                            @Nullable Animatable animatable) {
                        if (imageInfo == null) {
                            return;
                        }
                        updateAspectRatio(avatarView, imageInfo.getWidth(), imageInfo.getHeight());
                    }
                };

                AbstractDraweeController ctroller = Fresco.newDraweeControllerBuilder()
                        .setControllerListener(listener)
                        .setUri(imageUri)
                        .build();
                avatarView.setController(ctroller);
            } else {
                avatarView.setVisibility(View.GONE);
                contentContainer.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(talkData.lines.get(index).backgroundName)) {
                    int id = AppUtils.getDrawableId(talkData.lines.get(index).backgroundName);
                    if (id != 0) {
                        micIcon.setImageResource(id);
                    }
                } else if (!TextUtils.isEmpty(talkData.lines.get(index).bgUrl)) {
                    final String localPath = AudioPlayer.toLocalPath(talkData.lines.get(index).bgUrl);
                    File cacheFile = new File(localPath);
                    if (!cacheFile.exists()) {
                        new AvatarDownloadTask(talkData.lines.get(index).bgUrl, localPath, new Runnable() {

                            @Override
                            public void run() {
                                File file = new File(localPath);
                                if (file.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                                    micIcon.setImageBitmap(bitmap);
                                }
                            }
                        }).execute();
                    } else {
                        Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                        micIcon.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    /**
     * Loads the downloaded review script. On success it shows the first background and fetches the
     * records; on failure a non-cancelable dialog leaves the activity.
     */
    private void loadOrExit() {
        boolean success = loadRoomFromFile();
        if (success) {
            showLine(0);
            loadData();
        } else {
            new MaterialDialog.Builder(this)
                    .content("\u6570\u636e\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u9000\u51fa\u91cd\u65b0\u8fdb\u5165")
                    .negativeText("\u786e\u5b9a")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            finish();
                        }
                    })
                    .cancelable(false)
                    .show();
        }
    }
    /**
     * Key handed to StringCipher.decrypt by both script loaders.
     */
    private static final String TALKROOM_KEY = "MATCH_TALK_KEY_PLACEHOLDER";
    private String currentRoleName3 = "";
    /**
     * Intent value read as VAL_TALK_ROOM_RECORD_AVERAGE_LENGTH; getRecordLimit compares it with
     * 15.
     */
    private int currentRound = 0;
    private RelativeLayout contentLayout;
    private TextView banTextView;
    private boolean rewardSent = false;
    private int selectedIndex = -1;

    /**
     * Applies a successful submit. The working scores become the confirmed ones; a final submit
     * marks the record with extraIndex 4 and posts TalkFinishedEvent; a reward is requested; the
     * flow then advances from evaluation or redraws.
     */
    private void submitResults(boolean byButton) {
        roleScores.clear();
        roleScores.addAll(allScores);
        // extraIndex 4 makes canPlayVideoList and the roles' finished flags true once all roles
        // are covered.
        if (byButton) {
            if (currentRecord != null) {
                currentRecord.extraIndex = 4;
            }
            EventBus.getDefault().post(
                    new AppEvents.TalkFinishedEvent()
            );
        }
        // The reward is requested on every successful submit, with whatever delayMillis the caller
        // set.
        requestReward();
        if (playerRole == 0) {
            EventBus.getDefault().post(
                    new AppEvents.LessonProgressEvent(currentIndex2, eventPosition)
            );
        }

        // From the evaluation screen the submit leads on to role selection through
        // advanceToNextLine; elsewhere only the panels are redrawn.
        if (uiState == UI_STATE.EVALUATE_STATE) {
            advanceToNextLine();
        } else {
            refreshView();
        }
    }

    /**
     * Removes the volume messages and the pending poll runnable, ending the 100 ms loop that
     * pollRecordState keeps rescheduling.
     */
    private void clearHandler() {
        if (levelHandler != null) {
            levelHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Recording allowance in seconds for a line: four times the clip length, rounded up, and never
     * under 20. For "0:01.5" to "0:09", 7500 ms × 4 gives 30 s. A 3 s clip gives 12, which is
     * raised to 20, as are empty times and out-of-range indexes.
     */
    private int getLineDuration(int index) {
        int duration = 0;
        if (index >= 0 && index < talkData.lines.size()) {
            TalkLine line = talkData.lines.get(index);
            if (line.startTime.length() > 0 && line.endTime.length() > 0) {
                int startMs = parseTimeMs(line.startTime);
                int endMs = parseTimeMs(line.endTime);
                if (endMs > startMs) {
                    // Integer milliseconds times 4 are divided as a float, so Math.ceil rounds any
                    // fraction of a second up.
                    duration = (int) Math.ceil((endMs - startMs) * 4 / 1000.0f);
                }
            }
        }
        if (duration < 20) {
            duration = 20;
        }
        return duration;
    }

    /**
     * Refreshes the like counts on every call, but shows a named toast at most once every 2000 ms
     * and never for an empty name.
     */
    private void showPraise(String sender) {
        updateScoreText();
        if (TextUtils.isEmpty(sender)) return;
        if (System.currentTimeMillis() - lastPraiseTime > 2000) {
            String name = String.format("%s赞了你！", sender);
            lastPraiseTime = System.currentTimeMillis();
            AppUtils.showToast(name, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Parses "m:ss.s" into milliseconds. "1:02.5" gives 60000 + 2500 = 62500. A string without
     * exactly one colon, or with a part that does not parse, gives 0.
     */
    private int parseTimeMs(String timeText) {
        int timeMs = 0;
        String[] parts = timeText.split(":");
        if (parts.length == 2) {
            // minute:second
            try {
                int minute = Integer.parseInt(parts[0]);
                float second = Float.parseFloat(parts[1]);
                timeMs = (int) (minute * 60000 + (second * 1000.0f));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return timeMs;
    }

    /**
     * Gives 1 while currentRound is under 15 and 3 from 15 up.
     */
    private int getRecordLimit() {
        if (currentRound < 15) {
            return 1;
        } else {
            return 3;
        }
    }

    /**
     * Binds the views and builds the lists and listeners. It must run before anything touches the
     * adapters, and after playerRole is set, because both the background choice and setupRoleList
     * branch on it.
     */
    private void findViews() {
        contentLayout = (RelativeLayout) findViewById(R.id.mainLayout);
        initToolbar();
        likeNumberGroup = (LinearLayout) findViewById(R.id.likeNumberGroup);
        likeNumberText = (TextView) findViewById(R.id.likeNumber_TextView);
        bottomBar = (ViewGroup) findViewById(R.id.startRolePlayView);
        hintText = (TextView) findViewById(R.id.textHint1);
        helpButton = (ActionButton) findViewById(R.id.roleAvatorImage);
        voiceBar = (ViewGroup) findViewById(R.id.voiceRecordingView);
        bottomBar2 = (ViewGroup) findViewById(R.id.evaluateView);
        evaluateContainer = (FrameLayout) findViewById(R.id.evaluateGridContainer);
        evaluateGridView = (AutoMeasureGridView) findViewById(R.id.evaluateGridView);
        actionPanel = (ViewGroup) findViewById(R.id.skipEvaluateView);
        selectRoleView = (ViewGroup) findViewById(R.id.selectRoleView);
        selectRoleView.setVisibility(View.GONE);
        chatList = (RecyclerView) findViewById(R.id.completeRolesList);
        nextRoleView = (ViewGroup) findViewById(R.id.nextRoleView);
        allRoleCompleteView = (ViewGroup) findViewById(R.id.allRoleCompleteView);
        completePanel = (ViewGroup) findViewById(R.id.postVoiceView);
        bottomLayer = (ViewGroup) findViewById(R.id.teacherClassView);
        // The teacher-class view is also held as videoPanel, which the role-result animation shows
        // when there are videos.
        videoPanel = bottomLayer;
        recordButton = (ActionButton) findViewById(R.id.recordActionButton);
        nextButton = (ActionButton) findViewById(R.id.playRecordVoice_ActionButton);
        loadingWheel = (ProgressWheel) findViewById(R.id.playRecord_ProgressWheel);
        loadingWheel.setVisibility(View.GONE);
        sendButton = (ActionButton) findViewById(R.id.nextActionButton3);
        sendButton.setVisibility(View.VISIBLE);
        banTextView = (TextView) findViewById(R.id.banTextView);
        recordStateHintGroup = (ViewGroup) findViewById(R.id.recordStateHintGroup);
        cancelIcon = (ImageView) findViewById(R.id.record_voice_hint_ImageView);
        levelIcon = (ImageView) findViewById(R.id.record_volume_hint_ImageView);
        cancelIcon2 = (ImageView) findViewById(R.id.cancel_send_voice_ImageView);
        gestureHintText = (TextView) findViewById(R.id.record_hint_TextView);
        countdownText = (TextView) findViewById(R.id.record_timer_hint_TextView);
        finishText = (TextView) findViewById(R.id.record_timeout_hint_TextView);
        recordStateHintGroup.setVisibility(View.INVISIBLE);
        chatList2 = (RecyclerView) findViewById(R.id.chatListView);
        avatarView = (SimpleDraweeView) findViewById(R.id.chatBackgroundDraweeView);
        contentContainer = (ViewGroup) findViewById(R.id.tvViewGroup);
        micIcon = (ImageView) findViewById(R.id.tvScreenImageView);

        // Review rooms show the image panel in place of the Fresco background.
        if (playerRole != 2) {
            avatarView.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
        } else {
            avatarView.setVisibility(View.GONE);
            contentContainer.setVisibility(View.VISIBLE);
        }

        // Order matters: setupChatList creates chatAdapter, which the member grid, the role strip
        // and bindListeners all expect to exist.
        setupChatList();
        setupMemberGrid();
        setupRoleList();
        bindListeners();
    }

    private String buildRecordPath(String uid, int round) {
        String saveName = String.format("temp-%s-vp-%s-%d-%s-%d.mp3.zz", AppPreferences.getUserTag(), currentFilePath, eventId, uid, round);
        return AppUtils.getVcacheDir() + saveName;
    }

    // Sends the current recording volume to the handler every 100 ms.
    private void pollRecordState() {
        // The poll keeps rescheduling itself even when no recording is running; only clearHandler
        // ends the loop.
        if (levelHandler != null) {
            if (recorder != null && recorder.isRecording()) {
                int volumeValue = recorder.getCurrentVolume();
                levelHandler.sendEmptyMessage(volumeValue);
            }
            levelHandler.postDelayed(recordStateRunnable, 100L);
        }
    }

    /**
     * Builds talkData from lessons[currentIndex] of the decrypted raw resource. Lines are numbered
     * straight across all scenes, so the first line of scene 2 follows the last line of scene 1. A
     * parse error leaves whatever was read so far, and the dialog audio is then downloaded.
     */
    private void loadLessonScenes() {
        if (TextUtils.isEmpty(currentRoleName)) {
            return;
        }
        if (talkData.roles == null) {
            talkData.roles = new ArrayList<>();
        } else {
            talkData.roles.clear();
        }
        if (talkData.lines == null) {
            talkData.lines = new ArrayList<>();
        } else {
            talkData.lines.clear();
        }

        // getRawResourceId resolves the resource by the name from the intent.
        String dataString = AppUtils.readRawResource(AppUtils.getRawResourceId(currentRoleName));
        try {
            String jsonText = StringCipher.decrypt(TALKROOM_KEY, dataString);
            JSONArray objs = (new JSONObject(jsonText)).getJSONArray("lessons");
            // 对话脚本
            JSONArray scripts = objs.getJSONObject(currentIndex).getJSONArray("scenes");
            // Shadows the field: a running counter that gives each line its index across scenes.
            int currentLine = 0;
            for (int j = 0; j < scripts.length(); j++) {
                // 每一个scene
                JSONObject scene = scripts.getJSONObject(j);
                JSONArray script = scene.getJSONArray("content");
                for (int k = 0; k < script.length(); k++) {
                    JSONObject line = script.getJSONObject(k);
                    TalkLine talkLine = new TalkLine();
                    talkLine.role = line.getString("role");
                    talkLine.dialogAudioUrl = String.format("%s%s", AppPreferences.toHostUrl("http://download.app-cdn.example/quest/"), scene.getString("voice_url"));
                    talkLine.audioUrl = line.getString("role_note");
                    talkLine.audioUrl2 = line.optString("role_avator");
                    // Only the value "pangbaijun" is turned into the drawable name
                    // "avator_pangbaijun"; other values stay as given.
                    if (!talkLine.audioUrl2.isEmpty() && talkLine.audioUrl2.equals("pangbaijun")) {
                        talkLine.audioUrl2 = String.format("avator_%s", talkLine.audioUrl2);
                    }
                    if (line.has("role_avator_url")) {
                        talkLine.audioUrl3 = String.format("%s%s", AppPreferences.toHostUrl("http://download.app-cdn.example/quest/"), line.getString("role_avator_url"));
                    }
                    talkLine.text = line.getString("content");
                    talkLine.contentNote = line.getString("content_note");
                    if (line.has("translation")) {
                        talkLine.avatarUrl = line.getString("translation");
                    }
                    talkLine.startTime = line.getString("start_time");
                    talkLine.endTime = line.getString("end_time");
                    // The index is taken before the increment, so indexes start at 0 and match
                    // positions in talkData.lines.
                    talkLine.index = currentLine;
                    currentLine++;
                    talkLine.checked = false;
                    if (line.has("image_name")) {
                        talkLine.nickname = line.getString("image_name");
                    }
                    if (line.has("image_url")) {
                        talkLine.imageUrl = String.format("%s%s", AppPreferences.toHostUrl("http://download.app-cdn.example/quest/"), line.getString("image_url"));
                    }
                    if (line.has("is_pangbai")) {
                        talkLine.isDone = line.getBoolean("is_pangbai");
                    }

                    // Scene-level fields (voice_url, background_name and bg_url) are copied onto
                    // each of the scene's lines.
                    if(scene.has("background_name")) {
                        talkLine.backgroundName = scene.getString("background_name");
                    }

                    talkLine.bgUrl = String.format("%s%s", AppPreferences.toHostUrl("http://download.app-cdn.example/quest/"), scene.getString("bg_url"));
                    talkData.lines.add(talkLine);
                    // 并且更新角色.
                    if (!talkLine.role.equals("旁白君") && !talkLine.role.equals("全员") && !talkLine.isDone) {
                        // 不是旁白 或者全员
                        boolean belongsToExistRole = false;
                        for (int i = 0; i < talkData.roles.size(); i++) {
                            TalkRoomItem roomItem = talkData.roles.get(i);
                            if (roomItem.roleName.equals(talkLine.role)) {
                                // 找到了
                                roomItem.lineIndexes.add(talkLine.index);
                                belongsToExistRole = true;
                                break;
                            }
                        }
                        if (!belongsToExistRole) {
                            TalkRoomItem roomItem = new TalkRoomItem();
                            roomItem.roleName = talkLine.role;
                            roomItem.roleAvatar = talkLine.audioUrl2;
                            roomItem.imageUrl = talkLine.audioUrl3;
                            roomItem.lineIndexes = new ArrayList<>();
                            roomItem.lineIndexes.add(talkLine.index);
                            talkData.roles.add(roomItem);
                        }
                    }
                }
            }
        } catch (Exception exc) {
            // A missing required key aborts the rest of the parse, and the error is only logged.
            exc.printStackTrace();
        }

        // Downloads each distinct dialog audio file that is missing locally.
        downloadMissingFiles();
    }

    /**
     * Reads, decrypts and parses the review script into talkData. It returns false on a read
     * error, an empty file, a parse error, or an event_id of 0. Only after a full parse does it
     * queue the audio, avatar and background downloads.
     */
    private boolean loadRoomFromFile() {
        StringBuilder scriptJson = new StringBuilder();
        try {
            InputStream is = new FileInputStream(AudioPlayer.toLocalPath(audioPath));
            String line;
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            // readLine strips line breaks, so the lines are joined without separators before
            // decryption.
            while ((line = reader.readLine()) != null) {
                scriptJson.append(line);
            }
            is.close();
        } catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
        String dataString = scriptJson.toString();
        if (TextUtils.isEmpty(dataString))
            return false;
        if (talkData.roles == null) {
            talkData.roles = new ArrayList<>();
        } else {
            talkData.roles.clear();
        }
        if (talkData.lines == null) {
            talkData.lines = new ArrayList<>();
        } else {
            talkData.lines.clear();
        }
        if (talkData.videos == null) {
            talkData.videos = new ArrayList<>();
        } else {
            talkData.videos.clear();
        }

        try {
            String jsonText = StringCipher.decrypt(TALKROOM_KEY, dataString);
            JSONObject obj = new JSONObject(jsonText);
            eventId = obj.getInt("event_id");
            // An event_id of 0 makes the load fail, which sends loadOrExit to its exit dialog.
            if ( eventId == 0) {
                return false;
            }
            // Needs eventId, so it runs only after event_id has been read.
            eventIndex = AppPreferences.getMatchGroupOffsetWithIndex(currentFilePath, eventId);
            currentRoleName2 = obj.getString("talk_room_title");
            currentRoleName3 = obj.getString("talk_room_theme");
            // 视频列表
            if (obj.has("video_urls") && !obj.isNull("video_urls")) {
                JSONArray videoUrls = obj.getJSONArray("video_urls");
                for (int i = 0; i < videoUrls.length(); ++i) {
                    JSONObject videoJson = videoUrls.getJSONObject(i);
                    VideoItem item = new VideoItem();
                    if (videoJson.has("name")) {
                        item.setTitle(videoJson.getString("name"));
                    } else {
                        item.setTitle("视频" + (i + 1));
                    }
                    if (videoJson.has("url")) {
                        item.setThumbnail(videoJson.getString("url"));
                    }
                    // Entries without a url are dropped; those without a name get "视频" plus their
                    // 1-based position.
                    if (!TextUtils.isEmpty(item.getThumbnail())) {
                        talkData.videos.add(item);
                    }
                }
            }


            // 对话脚本
            JSONArray scripts = obj.getJSONArray("content");

            for (int k = 0; k < scripts.length(); k++) {
                JSONObject line = scripts.getJSONObject(k);
                TalkLine talkLine = new TalkLine();
                talkLine.role = line.getString("role");
                talkLine.dialogAudioUrl = String.format("%s%s", AppPreferences.toHostUrl("http://download.app-cdn.example/quest/dailyQuest/matchTalk/"), obj.getString("voice_url"));
                talkLine.audioUrl = line.getString("role_note");
                // 角色头像样式
                if (talkLine.role.equals("旁白君")) {
                    talkLine.audioUrl2 = "avator_pangbaijun";
                } else {
                    talkLine.audioUrl3 = String.format("%s%s", AppPreferences.toHostUrl("http://download.app-cdn.example/quest/dailyQuest/matchTalk/"), line.getString("role_avator_url"));
                }
                talkLine.text = line.getString("content");
                talkLine.contentNote = line.getString("content_note");
                if (line.has("translation")) {
                    talkLine.avatarUrl = line.getString("translation");
                }
                talkLine.startTime = line.getString("start_time");
                talkLine.endTime = line.getString("end_time");
                // Here the JSON position is the line index, since review scripts have a single
                // content list.
                talkLine.index = k;
                talkLine.bgUrl = String.format("%s%s", AppPreferences.toHostUrl("http://download.app-cdn.example/quest/dailyQuest/matchTalk/"), line.getString("bg_url"));
                talkLine.checked = false;
                if (line.has("image_url")) {
                    talkLine.imageUrl = String.format("%s%s", AppPreferences.toHostUrl("http://download.app-cdn.example/quest/dailyQuest/matchTalk/"), line.getString("image_url"));
                }

                if (line.has("is_pangbai")) {
                    talkLine.isDone = line.getBoolean("is_pangbai");
                }
                talkData.lines.add(talkLine);
                // 并且更新角色.
                if (!talkLine.role.equals("旁白君") && !talkLine.role.equals("全员") && !talkLine.isDone) {
                    // 不是旁白 或者全员
                    boolean belongsToExistRole = false;
                    for (int i = 0; i < talkData.roles.size(); i++) {
                        TalkRoomItem roomItem = talkData.roles.get(i);
                        if (roomItem.roleName.equals(talkLine.role)) {
                            // 找到了
                            roomItem.lineIndexes.add(talkLine.index);
                            belongsToExistRole = true;
                            break;
                        }
                    }
                    if (!belongsToExistRole) {
                        TalkRoomItem roomItem = new TalkRoomItem();
                        roomItem.roleName = talkLine.role;
                        roomItem.roleAvatar = talkLine.audioUrl2;
                        roomItem.imageUrl = talkLine.audioUrl3;
                        roomItem.lineIndexes = new ArrayList<>();
                        roomItem.lineIndexes.add(talkLine.index);
                        talkData.roles.add(roomItem);
                    }
                }
            }
        } catch (Exception exc) {
            // Returning false leaves talkData partly filled; loadOrExit then offers only the exit.
            exc.printStackTrace();
            return false;
        }
        // All three downloads run only after a full parse, so they see the complete line list.
        downloadMissingFiles();
        downloadAvatars();
        downloadVideoFiles();
        return true;
    }

    /**
     * Plays or stops the standard clip segment for the current line; untimed lines and sentinel
     * values do nothing.
     */
    private void playCurrentLine() {
        if (currentLine >= 0 && currentLine < talkData.lines.size()) {
            TalkLine line = talkData.lines.get(currentLine);
            if (!line.startTime.equals("")) {
                playOrStopVoice(line.dialogAudioUrl, parseTimeMs(line.startTime), parseTimeMs(line.endTime));
            }
        }
    }

    private void showCurrentRole() {
        chatAdapter.selectItem(currentLine);
        playChatMessage(chatAdapter.getMessage(currentLine));
    }

    /**
     * Plays [start, end] ms of the clip from its cached file, or downloads the clip and plays it
     * when the device is online. Offline with no cache, it shows a toast and plays nothing.
     */
    private void playVoiceUrl(String url, int start, int end) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        File file = new File(AudioPlayer.toLocalPath(url));
        if (file.exists()) {
            AudioPlayer.getInstance().playSegment(file.getAbsolutePath(), start, end, 0);
        } else {
            // hasRecordPermission2 checks network availability.
            if (!hasRecordPermission2()) {
                AppUtils.showLongToast("检测到当前无网络连接");
                return;
            }
            AudioPlayer.getInstance().downloadSegmentFlagged(url, start, end, 0, true);
        }
    }

    /**
     * Queues one sequential download per distinct avatar URL whose local file is missing. Each
     * download is retried once, and progress callbacks are turned off because the listener ignores
     * them.
     */
    private void downloadAvatars() {
        FileDownloadListener downloadListener = new FileDownloadListener() {
            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
            }

            @Override
            protected void warn(BaseDownloadTask task) {
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFar, int total) {
            }

            @Override
            protected void pending(BaseDownloadTask task, int soFar, int total) {
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFar, int total) {
            }

            @Override
            protected void completed(BaseDownloadTask task) {
            }
        };
        FileDownloadQueueSet queueTarget = new FileDownloadQueueSet(downloadListener);
        List<BaseDownloadTask> tasks = new ArrayList<>();
        // The set keeps the same avatar, shared by many lines, from being queued twice.
        Set<String> addedUrls = new HashSet<>();
        for (int i = 0; i < talkData.lines.size(); i++) {
            TalkLine line = talkData.lines.get(i);
            if (!TextUtils.isEmpty(line.audioUrl3) && !addedUrls.contains(line.audioUrl3)) {
                addedUrls.add(line.audioUrl3);
                String targetPath = AudioPlayer.toLocalPath(line.audioUrl3);
                if (!new File(targetPath).exists()) {
                    tasks.add(com.liulishuo.filedownloader.FileDownloader.getImpl().create(line.audioUrl3).setPath(targetPath));
                }
            }
        }
        if (tasks.size() > 0) {
            queueTarget.disableCallbackProgressTimes();
            queueTarget.setAutoRetryTimes(1);
            queueTarget.downloadSequentially(tasks);
            queueTarget.start();
        }
    }
    boolean isAutoMode = false;
    private ArrayList<TalkRoomItem> filteredRoles2 = new ArrayList<>();
    private int currentLineIndex = -1;
    private int currentMode;

    /**
     * Queues each distinct line background (bgUrl) that is missing locally, in the same sequential
     * way as downloadAvatars.
     */
    private void downloadVideoFiles() {
        com.liulishuo.filedownloader.FileDownloadListener callback = new com.liulishuo.filedownloader.FileDownloadListener() {
            @Override
            protected void warn(com.liulishuo.filedownloader.BaseDownloadTask task) {
            }

            @Override
            protected void completed(com.liulishuo.filedownloader.BaseDownloadTask task) {
            }

            @Override
            protected void pending(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void progress(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void paused(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void error(com.liulishuo.filedownloader.BaseDownloadTask task, Throwable exception) {
            }
        };
        FileDownloadQueueSet downloadQueue = new FileDownloadQueueSet(callback);
        List<com.liulishuo.filedownloader.BaseDownloadTask> tasks = new ArrayList<com.liulishuo.filedownloader.BaseDownloadTask>();
        Set<String> seenUrls = new HashSet<String>();
        for (int i = 0; i < talkData.lines.size(); i++) {
            TalkLine line = talkData.lines.get(i);
            if (!TextUtils.isEmpty(line.bgUrl) && !seenUrls.contains(line.bgUrl)) {
                seenUrls.add(line.bgUrl);
                String path = AudioPlayer.toLocalPath(line.bgUrl);
                File localFile = new File(path);
                if (!localFile.exists()) {
                    tasks.add(com.liulishuo.filedownloader.FileDownloader.getImpl().create(line.bgUrl).setPath(path));
                }
            }
        }
        if (tasks.size() > 0) {
            downloadQueue.disableCallbackProgressTimes();
            downloadQueue.setAutoRetryTimes(1);
            downloadQueue.downloadSequentially(tasks);
            downloadQueue.start();
        }
    }

    // Returns the duration of the media file in seconds, rounded to two decimals.
    // Rounds to two decimals, e.g. 12345 ms gives 12.345 s, then 1234.5 rounds to 1235, giving
    // 12.35. The argument is a local file path; a missing file or missing duration gives 0.
    private float getAudioDuration(String audioUrl) {
        int rounded = Math.round(AppUtils.getAudioDurationMillis(audioUrl) / 1000.0f * 100);
        return ((float) rounded) / 100;
    }

    /**
     * Final name of a kept take. hasRecordFile, checkRecordValid, submitCurrentLine and
     * togglePlayRecordVoice all look here.
     */
    private String buildVideoFilePath(String role, int index) {
        String fileName = String.format("%s-vp-%s-%d-%s-%d.mp3.zz",
                AppPreferences.getUserTag(), currentFilePath, eventId, role, index);
        return AppUtils.getVcacheDir() + fileName;
    }

    /**
     * Queues each cached member recording whose local copy is missing.
     */
    private void downloadChatAudioFiles() {
        com.liulishuo.filedownloader.FileDownloadListener callback = new com.liulishuo.filedownloader.FileDownloadListener() {
            @Override
            protected void completed(com.liulishuo.filedownloader.BaseDownloadTask task) {
            }

            @Override
            protected void error(com.liulishuo.filedownloader.BaseDownloadTask task, Throwable exception) {
            }

            @Override
            protected void paused(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void pending(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void progress(com.liulishuo.filedownloader.BaseDownloadTask task, int soFarBytes, int totalBytes) {
            }

            @Override
            protected void warn(com.liulishuo.filedownloader.BaseDownloadTask task) {
            }
        };
        FileDownloadQueueSet downloadQueue = new FileDownloadQueueSet(callback);
        List<com.liulishuo.filedownloader.BaseDownloadTask> tasks = new ArrayList<com.liulishuo.filedownloader.BaseDownloadTask>();
        for (ChatMessage message : cachedChatMessages.values()) {
            String path = AudioPlayer.toLocalPath(message.voiceUrl);
            if (!new File(path).exists()) {
                tasks.add(com.liulishuo.filedownloader.FileDownloader.getImpl().create(message.voiceUrl).setPath(path));
            }
        }
        if (tasks.size() > 0) {
            downloadQueue.disableCallbackProgressTimes();
            downloadQueue.setAutoRetryTimes(1);
            downloadQueue.downloadSequentially(tasks);
            downloadQueue.start();
        }
    }

    /**
     * Collects the distinct dialog audio URLs first, then starts a background download for each
     * one that is missing.
     */
    private void downloadMissingFiles() {
        Set<String> urls = new HashSet<String>();
        for (int i = 0; i < talkData.lines.size(); i++) {
            TalkLine line = talkData.lines.get(i);
            if (!TextUtils.isEmpty(line.dialogAudioUrl) && !urls.contains(line.dialogAudioUrl)) {
                urls.add(line.dialogAudioUrl);
            }
        }
        
        for (String url : urls) {
            String localPath = AudioPlayer.toLocalPath(url);
            File file = new File(localPath);
            if (!file.exists()) {
                // The first missing file found while offline shows a toast and ends the loop, so
                // no later file is tried either.
                if (!hasRecordPermission2()) {
                    AppUtils.showLongToast("检测到当前无网络连接");
                    return;
                }
                AvatarDownloadTask task = new AvatarDownloadTask(url, AudioPlayer.toLocalPath(url));
                task.execute();
            }
        }
    }

    // Returns the second value of the first entry whose first value equals targetKey, or 0.
    private float findFloatByKey(ArrayList<ArrayList<Number>> lists, int targetKey) {
        float value = 0;
        for (int j = 0; j < lists.size(); j++) {
            ArrayList<Number> entry = lists.get(j);
            if (entry.size() > 1 && entry.get(0).intValue() == targetKey) {
                value = entry.get(1).floatValue();
                break;
            }
        }
        return value;
    }

    /**
     * Opens the fullscreen player with the room's videos, but only when the list is not empty and
     * canPlayVideoList holds. The list is passed under type 2 with request code 5.
     */
    private void openVideoPlaylist() {
        if (talkData.videos != null && talkData.videos.size() != 0) {
            if (canPlayVideoList()) {
                String title = "视频播放列表";
                int eventId = 0;
                VideoPlayList playlist = new VideoPlayList(title, eventId, talkData.videos);
                Intent intent = new android.content.Intent(this, ActivityDirectVideoFullscreen.class);
                intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 2);
                intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", playlist);
                startActivityForResult(intent, 5);
            }
        }
    }

    /**
     * Moves the current line's temporary take to its final name. When there is no temporary file
     * it does nothing, and checkRecordValid then reports the missing file.
     */
    private void renameAudioFile() {
        TalkLine line = talkData.lines.get(currentLine);
        String sourcePath = buildRecordPath(line.role, line.index);
        File sourceFile = new File(sourcePath);
        if (sourceFile.exists()) {
            String targetPath = buildVideoFilePath(line.role, line.index);
            sourceFile.renameTo(new File(targetPath));
        }
    }

    /**
     * Clears every line's checked flag so that a new run must hear or take each line again; it is
     * called on entering the -1 state.
     */
    private void resetCheckedFlags() {
        for (int i = 0; i < talkData.lines.size(); i++) {
            talkData.lines.get(i).checked = false;
        }
    }

    /**
     * True only after a final submit (extraIndex 4) and when roleScores covers every role.
     */
    private boolean canPlayVideoList() {
        boolean canPlay = false;
        if (currentRecord != null && currentRecord.extraIndex == 4 && allLinesPassed(roleScores)) {
            canPlay = true;
        }
        return canPlay;
    }

    /**
     * True when at least one role is fully covered by roleScores; onBackPressed uses it to choose
     * the stop dialog.
     */
    private boolean hasCompletedRole() {
        for (int i = 0; i < talkData.roles.size(); i++) {
            if (hasAllSentences(roleScores, talkData.roles.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the bubble is off screen or not yet laid out, so callers update the
     * message data and skip the view.
     */
    private MatchChatListAdapter.BaseMessageViewHolder findChatHolder(int position) {
        MatchChatListAdapter.BaseMessageViewHolder result;
        if (chatList2.findViewHolderForAdapterPosition(position) instanceof MatchChatListAdapter.BaseMessageViewHolder) {
            result = (MatchChatListAdapter.BaseMessageViewHolder) chatList2.findViewHolderForAdapterPosition(position);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Clears the adapter's playing marker; it is a no-op before the adapter exists.
     */
    private void refreshChatList() {
        if (chatAdapter == null) {
            return;
        }
        chatAdapter.clearPlayingPosition();
    }

    /**
     * Stores the group tag; isLoading is set only while the same tag was saved less than 30
     * minutes ago. Otherwise the tag is also registered with NotificationUtils.
     */
    private void playVideoFile(final String audioUrl) {
        currentFilePath = audioUrl;
        if (isRecentMatch(audioUrl)) {
            setWaitingForResponse(true);
        } else {
            setWaitingForResponse(false);
            NotificationUtils.addTags(audioUrl);
        }
    }

    /**
     * Ratios that are not positive, such as a zero width, are not applied.
     */
    private void updateAspectRatio(SimpleDraweeView image, int width, int height) {
        float ratio = (float) width * 1.0f / height;
        if (image != null && ratio > 0) {
            image.setAspectRatio(ratio);
        }
    }

    private void hideHintView() {
        recordStateHintGroup.setVisibility(View.GONE);
    }

    /**
     * Creates the dialog list and its adapter. onRecordsLoaded calls it again outside auto mode,
     * which replaces chatItems and the adapter, so earlier references to either go stale.
     */
    private void setupChatList() {
        layoutManager = new SpeedLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        chatList2.setLayoutManager(layoutManager);
        
        chatItems = new ArrayList<ChatMessage>();
        chatAdapter = new MatchChatListAdapter(this, chatItems);
        // A tap on the selected bubble stops playback; a tap on another bubble plays that bubble's
        // own voice (a member's take or the user's) and keeps the last bubble in view.
        chatAdapter.setMessageClickListener(new MatchChatListAdapter.MessageClickListener() {
            @Override
            public void onContentClick(RecyclerView.ViewHolder holder, int position) {
                if (holder instanceof MatchChatListAdapter.VoiceMessageViewHolder) {
                    if (chatAdapter.getSelectedPosition() == position) {
                        stopAudioPlayer();
                        resetChatState();
                        refreshChatList();
                    } else {
                        ChatMessage item = chatAdapter.getMessage(position);

                        if (item != null) {
                            AudioPlayer.getInstance().stop();
                            chatAdapter.setPlayingPosition(position);

                            // Only bubbles with a local take or a voice URL start playback; the
                            // others are just marked as playing.
                            if (!TextUtils.isEmpty(item.localVoicePath) || !TextUtils.isEmpty(item.voiceUrl)) {
                                chatAdapter.selectItem(position);
                                playChatMessage(item);
                            }

                            if (position == chatAdapter.getItemCount()-1) {
                                if(chatList2!=null && chatAdapter!=null){
                                    chatList2.scrollToPosition(chatAdapter.getItemCount()-1);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onContentLongClick(RecyclerView.ViewHolder holder, int position) {
                if (holder instanceof MatchChatListAdapter.VoiceMessageViewHolder) {
                    ChatMessage message = chatAdapter.getMessage(position);
                    showRecordMenu(message, position);
                }
            }

            @Override
            public void onUserNameClick(RecyclerView.ViewHolder holder, int position) {
            }

            // A tap on an avatar plays the standard clip for that bubble's line; tapping the same
            // avatar again while player id 0 runs stops it.
            @Override
            public void onAvatarClick(RecyclerView.ViewHolder holder, int position) {
                dismissShowcase();
                if (holder instanceof MatchChatListAdapter.VoiceMessageViewHolder) {
                    if (chatAdapter.getSelectedPosition() == position && AudioPlayer.getInstance().isPlayingId(0)) {
                        stopAudioPlayer();
                        resetChatState();
                        refreshChatList();
                    } else {
                        ChatMessage message = chatAdapter.getMessage(position);
                        if(message!=null){
                            AudioPlayer.getInstance().stop();
                            chatAdapter.setPlayingPosition(position);
                            // message.lineIndex must be a valid script index here.
                            TalkLine talkLine = talkData.lines.get(message.lineIndex);
                            if (!TextUtils.isEmpty(talkLine.startTime) && !TextUtils.isEmpty(talkLine.endTime)) {
                                chatAdapter.selectItem(position);
                                playOrStopVoice(talkLine.dialogAudioUrl, parseTimeMs(talkLine.startTime), parseTimeMs(talkLine.endTime));
                            }

                            if (position == chatAdapter.getItemCount()-1) {
                                if(chatList2!=null && chatAdapter!=null){
                                    chatList2.scrollToPosition(chatAdapter.getItemCount()-1);
                                }
                            }
                        }
                    }
                }
            }

            // Retries a failed upload. The bubble position is used as the line index into
            // likerNames, and positions without an entry are ignored.
            @Override
            public void onSendErrorClick(RecyclerView.ViewHolder holder, int position) {
                if (holder instanceof MatchChatListAdapter.BaseMessageViewHolder) {
                    ChatMessage message = chatAdapter.getMessage(position);
                    String filePath = message.localVoicePath;
                    if (position < likerNames.size()) {
                        String fileName = likerNames.get(position);
                        showItemAnimation(position);
                        uploadVoiceFile(position, filePath, fileName);
                    }
                }
            }
        });
        chatList2.setAdapter(chatAdapter);

        com.bradedex.xz_cidao.ui.animation.ChatItemAnimator animator = new com.bradedex.xz_cidao.ui.animation.ChatItemAnimator();
        chatList2.setItemAnimator(animator);
        
        // Turning off change animations keeps notifyItemChanged from crossfading a bubble while
        // its state updates.
        RecyclerView.ItemAnimator itemAnimator = chatList2.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
    }

    // Moves the record hint away from the current line's bubble when the two would overlap.
    private void positionHintView() {
        // Any exception, such as a missing bubble view, is caught and logged, and the hint keeps
        // its last position.
        try {
            int[] location = new int[2];
            toolbar.getLocationOnScreen(location);
            int toolbarY = location[1];

            int hintWidth = (int) getResources().getDimension(R.dimen.record_hint_view_width);
            int hintHeight = (int) getResources().getDimension(R.dimen.record_hint_view_height);

            // The hint's default rectangle is centred in the content layout and shifted by the
            // toolbar's screen top, so its coordinates match the window coordinates of the bubble.
            int hintLeft = (contentLayout.getWidth() - hintWidth) / (int) 2;
            int hintTop = (contentLayout.getHeight() - hintHeight) / (int) 2 + toolbarY;
            int hintCenterX = hintLeft + hintWidth / 2;
            int hintCenterY = hintTop + hintHeight / 2;
            // Overlap tolerance is half the hint width minus 10 pixels, applied to each of the
            // three distance tests.
            int threshold = hintWidth / (int) 2 - 10;
            RelativeLayout.LayoutParams layoutParams;
            MatchChatListAdapter.BaseMessageViewHolder selectedHolder = findChatHolder(currentLine);
            if (selectedHolder != null) {
                int[] itemLocation = new int[2];
                selectedHolder.textBubble.getLocationInWindow(itemLocation);
                int itemLeft = itemLocation[0];
                int itemTop = itemLocation[1];
                int itemRight = itemLeft;
                int itemBottom = itemTop + selectedHolder.textBubble.getHeight();
                // A bubble too close both above and below the hint centre, and horizontally,
                // counts as overlapping.
                boolean overlappingAbove = hintCenterY - itemBottom <= threshold;
                boolean overlappingBelow = itemTop - hintCenterY <= threshold;
                boolean overlappingHorizontally = itemRight - hintCenterX <= threshold;
                if (overlappingAbove && overlappingBelow && overlappingHorizontally) {
                    layoutParams = ((RelativeLayout.LayoutParams) recordStateHintGroup.getLayoutParams());
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                    // A bubble starting above the hint pushes the hint down by the bubble's
                    // overrun; otherwise the hint moves up by the amount it overlaps the bubble.
                    if (itemTop < hintTop) {
                        int extraBottomSpace = itemBottom - hintTop;
                        layoutParams.topMargin = hintTop + extraBottomSpace - toolbarY;
                    } else {
                        int extraTopSpace = hintTop + hintHeight - itemTop;
                        layoutParams.topMargin = hintTop - extraTopSpace - toolbarY;
                    }
                    recordStateHintGroup.setLayoutParams(layoutParams);
                } else {
                    // Without overlap the hint is centred again and any earlier margin is cleared.
                    layoutParams = ((RelativeLayout.LayoutParams) recordStateHintGroup.getLayoutParams());
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    layoutParams.topMargin = 0;
                    recordStateHintGroup.setLayoutParams(layoutParams);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissShowcase() {
        if (showcaseView != null) {
            showcaseView.hide();
            showcaseView = null;
        }
    }

    /**
     * Builds the horizontal role strip over filteredRoles2; review rooms use adapter mode 1 and
     * others mode 0. A tap chooses the first role with the same name and starts from the current
     * state.
     */
    private void setupRoleList() {
        SpeedLinearLayoutManager layoutManager = new SpeedLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        chatList.setLayoutManager(layoutManager);
        if(playerRole==2){
            lineAdapter = new RoleAdapter(this, filteredRoles2, 1);
        }else{
            lineAdapter = new RoleAdapter(this, filteredRoles2, 0);
        }
        chatList.setAdapter(lineAdapter);

        int spacing = (int) getApplicationContext().getResources().getDimension(R.dimen.complete_role_item_space);
        RoleAdapter.SpacingItemDecoration decoration = new RoleAdapter.SpacingItemDecoration(spacing);
        chatList.addItemDecoration(decoration);

        lineAdapter.setOnItemClickListener(new ItemListeners.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {

                String roleName = talkData.roles.get(pos).roleName;
                for(int i=0;i<talkData.roles.size();i++){
                    String roleName2 = talkData.roles.get(i).roleName;
                    if(roleName2.equals(roleName)){
                        currentRoleIdx = i;
                        break;
                    }
                }

                // In auto mode the records are reloaded before advancing.
                if(isAutoMode){
                    loadData();
                }
                advanceToNextLine();
            }
        });
    }

    /**
     * Opens the comment page tagged for a ban appeal, requiring at least 5 characters.
     */
    private void openCommentPage() {
        Intent intent = new Intent(this, ActivityComment.class);
        String extra = "talkroom:deban;";
        intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA", extra);
        intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_MIN_LENGTH", 5);
        startActivity(intent);
    }

    /**
     * Points a guide at the avatar of the last bubble; when that bubble is not laid out, the same
     * text is shown as a toast.
     */
    private void showShowcaseHint() {
        RecyclerView.ViewHolder viewHolder = chatList2.findViewHolderForAdapterPosition(chatAdapter.getItemCount()-1);

        if(viewHolder!=null && viewHolder instanceof MatchChatListAdapter.BaseMessageViewHolder){
            View targetView = ((MatchChatListAdapter.BaseMessageViewHolder)viewHolder).avatarImage;
            int width = targetView.getWidth();
            int height = targetView.getHeight();

            ShowcaseView.Builder builder = new ShowcaseView.Builder(this)
                    .withNewStyleShowcase()
                    .setTarget(OffsetTarget.forViewWithOffset(
                            targetView,
                            width,
                            height
                    ))
                    .setStyle(R.style.CustomShowcaseTheme2)
                    .setContentTitle("点击头像可以播放标准录音");
            showcaseView = builder.build();
            showcaseView.hideButton();
            showcaseView.show();
        }else{
            AppUtils.showLongToast("点击头像可以播放标准录音");
        }
    }
    private ViewGroup containerView;
    private ArrayList<TalkRoomItem> filteredRoles = new ArrayList<>();

    /**
     * The grid adapter shares candidateRecords and filteredRoles, so filterRecords updates what it
     * shows once notified.
     */
    private void setupMemberGrid() {
        evaluateAdapter = new EvaluateGridAdapter(this, candidateRecords, filteredRoles);
        evaluateGridView.setAdapter(evaluateAdapter);
        evaluateGridView.setOnItemClickListener(this);
    }

    /**
     * Assigns at most one member to each role other than the user's, in script order. The first
     * record not yet assigned that has a cached message for every line of the role wins; a role
     * with no match, and the user's own role, get 0.
     */
    private void rebuildMemberMaps() {
        if (nameToMemberId == null) {
            nameToMemberId = new HashMap<>();
        } else {
            nameToMemberId.clear();
        }

        if (idNameMap == null) {
            idNameMap = new HashMap<>();
        } else {
            idNameMap.clear();
        }

        for (int i = 0; i < talkData.roles.size(); i++) {
            String role = talkData.roles.get(i).roleName;
            // The user's own role is never matched to another member; it gets 0 from the check
            // below.
            if (currentRoleIdx != i) {
                //尝试每个游戏者
                for (int j = 0; j < allRecords.size(); j++) {
                    // containsValue keeps one member from standing in for two roles.
                    if (!nameToMemberId.containsValue(allRecords.get(j).total)) {
                        if (hasAllRecords(allRecords.get(j), talkData.roles.get(i))) {
                            nameToMemberId.put(role, allRecords.get(j).total);
                            idNameMap.put(allRecords.get(j).total, role);
                            break;
                        }
                    }
                }
            }
            // Every role ends up with a key, so filterRecords and showReportDialog can look it up
            // without a null check.
            if (!nameToMemberId.containsKey(role)) {
                nameToMemberId.put(role, 0);
            }
        }
    }

    /**
     * Shows the recording tips. Its OK button is enabled only while exactly both items (0 and 1)
     * are checked, and the dialog cannot be cancelled.
     */
    private void showRecordTipDialog() {
        final Set<Integer> selected = new HashSet<>();
        selected.add(0);
        selected.add(1);
        new MaterialDialog.Builder(this)
                .title("录音模仿必读")
                .content("要想做到准确模仿，收获同学们的点赞，你需要做到以下两点。（请勾选所有选项）")
                .items("每一句台词，反复练习",
                        "每一个发音，咬字清晰")
                .alwaysCallInputCallback()
                .itemsCallbackMultiChoice(new Integer[]{}, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // The choice must have the same size as the required set and contain each
                        // member; the inner loop returns at its last index only if nothing broke
                        // out first.
                        if (selected.size() == which.length) {
                            for (int i = 0; i < which.length; i++) {
                                if (!selected.contains(which[i])) {
                                    break;
                                }

                                if (i == which.length - 1) {
                                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                                    return true;
                                }
                            }
                        }

                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);

                        return true;
                    }
                })
                .positiveText("确定")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                    }
                })
                .alwaysCallMultiChoiceCallback()
                .cancelable(false)
                .show()
                .getActionButton(DialogAction.POSITIVE).setEnabled(false);
    }

    /**
     * Wires every clickable panel to onClick and gives the record button a touch listener that
     * drives the whole press, slide and release cycle.
     */
    private void bindListeners() {
        contentContainer.setOnClickListener(this);
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // On press, both players are stopped and the chat marker is cleared. On the first
                // press ever, the tips dialog is shown instead of a recording.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    hasRecorded = false;
                    // Two player singletons are in use, and each must be stopped so that no clip
                    // plays into the microphone.
                    audio.AudioPlayer.getInstance().stop();
                    AudioPlayer.getInstance().stop();

                    resetChatState();
                    refreshChatList();
                    dismissShowcase();
                    AppPreferences.setHint(true, "hint_first_use_match_talk_room_record_button_hint");
                    // The record-hint flag is written before the dialog, so the tips appear only
                    // on the first press.
                    if (!AppPreferences.hasHint("hint_first_use_match_talk_room_record_hint")) {
                        AppPreferences.setHint(true, "hint_first_use_match_talk_room_record_hint");
                        showRecordTipDialog();
                    } else {
                        recordButton.setState(ActionButton.State.PRESSED);
                        onVoiceButtonPressed();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    recordButton.setState(ActionButton.State.NORMAL);
                    onVoiceButtonReleased();

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // During a move the overlay follows the same allowance rules as
                    // countdownRunnable. A negative y, meaning the finger is above the button,
                    // shows the release-to-cancel state, which the RecordStopEvent handler later
                    // reads from the hint text.
                    if (dragOffset > getLineDuration(currentLine)) {
                        cancelIcon.setVisibility(View.GONE);
                        levelIcon.setVisibility(View.GONE);
                        gestureHintText.setVisibility(View.GONE);
                        countdownText.setVisibility(View.GONE);
                        cancelIcon2.setVisibility(View.GONE);
                        finishText.setVisibility(View.VISIBLE);
                    } else if (dragOffset < getLineDuration(currentLine) - 10
                            || dragOffset > getLineDuration(currentLine)) {
                        // Below the button the hint text returns to "上滑取消", which is the text the
                        // stop handler treats as keep.
                        if (event.getY() < 0) {
                            gestureHintText.setText("松开取消");
                            cancelIcon.setVisibility(View.GONE);
                            levelIcon.setVisibility(View.GONE);
                            countdownText.setVisibility(View.GONE);
                            cancelIcon2.setVisibility(View.VISIBLE);
                        } else {
                            gestureHintText.setText("上滑取消");
                            cancelIcon.setVisibility(View.VISIBLE);
                            levelIcon.setVisibility(View.VISIBLE);
                            countdownText.setVisibility(View.GONE);
                            cancelIcon2.setVisibility(View.GONE);
                        }
                    } else { // 倒数提示
                        int countdown = getLineDuration(currentLine) - dragOffset;
                        if (event.getY() < 0) {
                            gestureHintText.setText("松开取消");
                            cancelIcon.setVisibility(View.GONE);
                            levelIcon.setVisibility(View.GONE);
                            countdownText.setVisibility(View.GONE);
                            cancelIcon2.setVisibility(View.VISIBLE);
                        } else {
                            gestureHintText.setText("上滑取消");
                            cancelIcon.setVisibility(View.GONE);
                            levelIcon.setVisibility(View.GONE);
                            countdownText.setVisibility(View.VISIBLE);
                            countdownText.setText(String.valueOf(countdown));
                            cancelIcon2.setVisibility(View.GONE);
                        }
                    }

                }
                // Consuming every event keeps the button from also getting a click.
                return true;
            }
        });
        nextButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        nextRoleView.setOnClickListener(this);
        completePanel.setOnClickListener(this);
        bottomLayer.setOnClickListener(this);
        banTextView.setOnClickListener(this);
        bottomBar.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        bottomBar2.setOnClickListener(this);
        actionPanel.setOnClickListener(this);
    }

    /**
     * Starts the new line after a state change. Timed lines have their standard voice played when
     * autoRecord is on; untimed play lines advance after 1500 ms unless they are the last line.
     */
    private void handlePlayState() {
        if (uiState == UI_STATE.VOICE_PLAY_STATE) {
            TalkLine line = talkData.lines.get(currentLine);
            if (!TextUtils.isEmpty(line.startTime) && !TextUtils.isEmpty(line.endTime)) {
                if (autoRecord) {
                    showCurrentRole();
                }
            } else if (autoPlay && currentLine != talkData.lines.size() - 1) { // autoplay
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        advanceToNextLine();
                    }
                }, 1500);
            }
        } else if (uiState == UI_STATE.VOICE_RECORD_STATE) {
            if (autoRecord) {
                showCurrentRole();
            }
        }
    }

    /**
     * Points a guide at the record button, offset by the button's own size; showcaseView keeps it
     * so that a press can dismiss it.
     */
    private void showRecordShowcase() {
        int width = recordButton.getWidth();
        int height = recordButton.getHeight();
        ShowcaseView.Builder builder =
                new ShowcaseView.Builder(this);
        showcaseView = builder
                .withNewStyleShowcase()
                .setTarget(OffsetTarget.forViewWithOffset(recordButton, width, height))
                .setStyle(R.style.CustomShowcaseTheme2)

                .setContentTitle("模仿录音示范，进行对话").build();
        showcaseView.hideButton();

        showcaseView.show();
    }


    /**
     * Message 0 arrives one long-press timeout after the press and starts the take. A release or a
     * pause removes it first, so a short tap never records.
     */
    private final Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    initialized = true;
                    startRolePlay();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Installs the toolbar as the action bar with an up button; refreshView later replaces the
     * placeholder title with the room title.
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("语音室");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View shadow = findViewById(R.id.toolbar_shadow);
        shadow.setVisibility(View.GONE);
        shadow.setVisibility(View.GONE);
    }

    /**
     * Points a guide at the start bar, using the screen width and the bar's dimension height.
     */
    private void showRolePlayShowcase() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width, height;
        height = (int) getApplicationContext().getResources().getDimension(
                R.dimen.before_role_play_view_height);
        width = dm.widthPixels;
        ShowcaseView.Builder builder = new ShowcaseView.Builder(this);

        showcaseView = builder
                .withNewStyleShowcase()
                .setTarget(OffsetTarget.forViewWithOffset(bottomBar, width, height))
                .setStyle(R.style.CustomShowcaseTheme2)
                .setContentTitle("点击开始扮演角色").build();
        showcaseView.hideButton();

        showcaseView.show();
    }

    /**
     * Asks for confirmation before reporting a member. The user's own records and records with an
     * empty title or user id 0 are refused with a toast.
     */
    private void reportMember(SortedEntry member, final int index) {
        if (member == null) return;
        if (isOwnRecord(member.total)) {
            AppUtils.showLongToast("不能举报属于自己的内容");
            return;
        }
        if (TextUtils.isEmpty(member.title) || member.total == 0) {
            AppUtils.showLongToast("不能举报标准音");
            return;
        }
        final SortedEntry finalMember = member;

        // The fee of 10 in the text matches the coin check in removeRecordAndReport.
        new MaterialDialog.Builder(this)
                .title("举报")
                .content(String.format("%s（%s饰）不认真朗读，我要举报。举报操作将花费%d金币。", idNameMap.get(finalMember.total), finalMember.title, 10))
                .positiveText("举报")
                .negativeText("取消")
                .cancelable(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        reportRecord(finalMember, index);
                    }
                })
                .show();
    }


    /**
     * Rebuilds filteredRoles2 with fresh checked and finished flags and sets currentRoleIdx to the
     * first unchecked role. Unlike refreshVisibleRoles, it posts no events and does not notify the
     * adapter.
     */
    private void refreshTalkRoles() {
        filteredRoles2.clear();
        for (int i = 0; i < talkData.roles.size(); i++) {
            TalkRoomItem item = talkData.roles.get(i);
            item.checked = hasAllSentences(roleScores, item);

            // finished requires both a final submit (extraIndex 4) and the role being covered.
            if (currentRecord != null && currentRecord.extraIndex == 4) {
                if (item.checked) {
                    item.finished = true;
                } else {
                    item.finished = false;
                }
            } else {
                item.finished = false;
            }

            filteredRoles2.add(item);
        }

        for (int i = 0; i < filteredRoles2.size(); i++) {
            if (!filteredRoles2.get(i).checked) {
                currentRoleIdx = i;
                break;
            }
        }
    }

    /**
     * Lists the members whose voices have been heard up to the current line, other than the user's
     * role, and reports the one picked.
     */
    private void showReportDialog() {
        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
            @Override
            public void onMaterialListItemSelected(MaterialDialog materialDialog, int i, MaterialSimpleListItem listItem) {
                materialDialog.dismiss();
                if (i < reportableMembers.size()) {
                    final SortedEntry member = reportableMembers.get(i);
                    // From the current line back to the start, the first bubble voiced by the
                    // picked member gives the line that is reported.
                    for (int j = currentLine; j >= 0; j--) {
                        final ChatMessage item = chatItems.get(j);

                        if (item.memberId == member.total) {
                            reportMember(member, j);
                            break;
                        }
                    }
                }

            }
        });

        if (reportableMembers == null) {
            reportableMembers = new ArrayList<>();
        } else {
            reportableMembers.clear();
        }
        // 获取所有举报对象.
        Map<String, Integer> nameToId = new HashMap<>();
        // Walks back from the current line, so only roles already heard are collected, each once;
        // unassigned roles (id 0) and the user's role are skipped.
        for (int i = currentLine; i >= 0; i--) {
            final String role = talkData.lines.get(i).role;
            if (nameToMemberId.containsKey(role)) {
                final int id = nameToMemberId.get(role);
                if (!nameToId.containsKey(role)) {
                    if (id != 0 && !talkData.roles.get(currentRoleIdx).roleName.equals(role)) {
                        nameToId.put(role, id);
                    }
                }
            }
        }

        // Records are added in script role order, the same order in which the list items are
        // added.
        for (int i = 0; i < talkData.roles.size(); i++) {
            TalkRoomItem role = talkData.roles.get(i);
            if (nameToId.containsKey(role.roleName)) {
                SortedEntry record = null;
                for (int j = 0; j < allRecords.size(); j++) {
                    if (allRecords.get(j).total == nameToId.get(role.roleName)) {
                        record = allRecords.get(j);
                        break;
                    }
                }

                if (record != null) {
                    reportableMembers.add(record);
                    if (!TextUtils.isEmpty(role.roleAvatar)) {
                        final int imageId = AppUtils.getDrawableId(role.roleAvatar);
                        if (imageId != 0) {
                            adapter.add(new MaterialSimpleListItem.Builder(this).content(
                                    String.format("%s（%s 饰）", role.roleName, record.title))
                                    .icon(imageId).build());
                        }
                    } else if (!TextUtils.isEmpty(role.imageUrl)) {
                        final String imagePath = AudioPlayer.toLocalPath(role.imageUrl);
                        File file = new File(imagePath);
                        // An avatar not yet downloaded is fetched for next time, and that role
                        // gets no list item now.
                        if (!file.exists()) {
                            final AvatarDownloadTask avatarDownloadTask =
                                    new AvatarDownloadTask(role.imageUrl, imagePath);
                            avatarDownloadTask.execute();
                        } else {
                            final Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());
                            adapter.add(new MaterialSimpleListItem.Builder(this).content(
                                    String.format("%s（%s 饰）", role.roleName, record.title))
                                    .icon(drawable).build());
                        }
                    }
                }
            }
        }

        // With nobody to report, a toast is shown and no dialog opens.
        if (nameToId.size() > 0) {
            new MaterialDialog.Builder(this)
                    .title("举报哪一位同学")
                    .adapter(adapter, null)
                    .show();
        } else {
            AppUtils.showLongToast("没有可举报的对象");
        }

    }

    /**
     * Same text and argument order as MSG_ASSIGNED_LISTEN_FORMAT.
     */
    public static final String DUBBING_HINT_FORMAT = "今天配《%s》，要认真配音哦。%s，就能" +
            "听到老师的讲解了。";

    /**
     * Recomputes each role's checked flag from roleScores. finished is true only when the current
     * record's extraIndex is 4 and the role is checked. A QuestionEvent is posted only when a role
     * goes from unchecked to checked, so refreshing again does not post it twice. The role list is
     * told of the refilled roles, or it keeps showing what it held before (none on the first call).
     */
    private void refreshVisibleRoles() {
        filteredRoles2.clear();
        for (int i = 0; i < talkData.roles.size(); i++) {
            TalkRoomItem role = talkData.roles.get(i);
            boolean oldChecked = role.checked;
            role.checked = hasAllSentences(roleScores, role);

            if (currentRecord != null && currentRecord.extraIndex == 4 && role.checked) {
                role.finished = true;
            } else {
                role.finished = false;
            }

            // Posting only on the unchecked-to-checked change keeps repeated refreshes from
            // announcing the same role twice.
            if (!oldChecked && role.checked) {
                EventBus.getDefault().post(new AppEvents.QuestionEvent(i));
            }
            filteredRoles2.add(role);
        }
        // The adapter shares filteredRoles2, so this notify is what shows the refilled list.
        lineAdapter.notifyDataSetChanged();

        // find first unchecked role
        for (int i = 0; i < filteredRoles2.size(); i++) {
            if (!filteredRoles2.get(i).checked) {
                currentRoleIdx = i;
                break;
            }
        }

        // The first three roles are already visible, so the strip scrolls only for a role past
        // index 2.
        if (!isAutoMode) {
            if (currentRoleIdx > 2 && currentRoleIdx < filteredRoles2.size()) {
                chatList.scrollToPosition(currentRoleIdx);
            }
        }
    }

    /**
     * Confirms stopping a play. On confirmation the queued auto-advances are cancelled, unsent
     * takes are dropped by copying roleScores back over allScores, playback stops, and the room
     * returns to role selection.
     */
    private void showStopDialog(String content) {
        new MaterialDialog.Builder(this)
                .content(content)
                .negativeText("取消")
                .positiveText("中止")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // Pending auto-advance runnables would otherwise move currentLine on after
                        // the reset.
                        mainHandler.removeCallbacksAndMessages(null);
                        allScores.clear();
                        allScores.addAll(roleScores);
                        resetPlaybackState();
                        currentLine = -2;
                        uiState = UI_STATE.SELECT_ROLE_STATE;
                        refreshView();
                        evaluated = false;
                    }
                })
                .show();
    }

    /**
     * Builds parallel lists with one record and one role for each role whose assigned member has a
     * record in allRecords. Roles mapped to 0 are skipped.
     */
    private void filterRecords() {
        candidateRecords.clear();
        filteredRoles.clear();
        for (int i = 0; i < talkData.roles.size(); i++) {
            TalkRoomItem item = talkData.roles.get(i);
            // Unboxing needs every role to be a key, which rebuildMemberMaps ensures; calling this
            // before the maps are built would throw.
            int memberId = nameToMemberId.get(item.roleName);
            if (memberId > 0) {
                for (int k = 0; k < allRecords.size(); k++) {
                    SortedEntry entry = allRecords.get(k);
                    if (entry.total == memberId) {
                        candidateRecords.add(entry);
                        filteredRoles.add(item);
                        break;
                    }
                }
            }
        }
    }

    /**
     * True when every role's lines all appear in the list; a room with no roles passes.
     */
    private boolean allLinesPassed(ArrayList<ArrayList<Number>> list) {
        for (int i = 0; i < talkData.roles.size(); i++) {
            TalkRoomItem role = talkData.roles.get(i);

            if (!hasAllSentences(list, role)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Confirms leaving the room; only the positive button finishes the activity.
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
     * Compares two intent values that onCreate sets to the same day count, so it holds unless
     * either is changed later.
     */
    private boolean isSelectedRole() {
        return activeRoleIndex == lastIndex;
    }

    /**
     * Checks for the kept take under its final name, after renameAudioFile has run.
     */
    private boolean hasRecordFile(String role, int lineIdx) {
        String filePath = buildVideoFilePath(role, lineIdx);
        File file = new File(filePath);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Starts recording the current line, reached from delayHandler after the long-press delay. All
     * playback is stopped first so that no audio leaks into the take.
     */
    private void startRolePlay() {
        audio.AudioPlayer.getInstance().stop();
        AudioPlayer.getInstance().stop();
        resetChatState();
        refreshChatList();
        hideLoadingWheel();
        // currentLine must be a valid script index, which holds in the record state where the
        // button is enabled.
        final TalkLine line = talkData.lines.get(currentLine);
        String path = buildRecordPath(line.role, line.index);
        playRecordedFile(path);
    }

    /**
     * Claims the coins for a finished step. lineId carries delayMillis, and evalResults receives
     * the server's reward values.
     */
    public class RewardTask extends ProgressTask {

        public int lineId;

        public RewardTask(String text) {
            super(text);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            evalResults.clear();
            // The course id comes from the current practice book name, so PracticeHolder.session
            // must be set, which onCreate checks.
            int courseId = AppUtils.getCourseId(PracticeHolder.session.getBookName());
            boolean rewarded = SyncManagerHolder.getInstance().claimLikeGainPoints(
                    courseId, lineId, "voice_eval", evalResults);
            if (!rewarded && NetworkUtils.getLastErrorCode() == 2) {
                rewarded = SyncManagerHolder.getInstance().claimLikeGainPoints(
                        courseId, lineId, "voice_eval", evalResults);
            }
            return rewarded;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                showRewardToast();
            } else {
                onRewardFailed();
            }
        }
    }

    /**
     * True when cachedChatMessages holds a message from this record's user for every line of the
     * role; it stops at the first missing line.
     */
    private boolean hasAllRecords(SortedEntry entry, TalkRoomItem role) {
        boolean result = true;
        for (int i = 0; i < role.lineIndexes.size(); i++) {
            Integer lineIdx = role.lineIndexes.get(i);

            String cacheKey = String.format("user_id%d-line_idx-%d",
                    entry.total, lineIdx);
            if (!cachedChatMessages.containsKey(cacheKey)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Compares with the signed-in user id; member user ids are carried in SortedEntry.total.
     */
    public boolean isOwnRecord(int sender) {
        return sender == SyncManagerHolder.getInstance().getUserId();
    }

    /**
     * Long-press menu for a bubble: item 0 reports the bubble's member, and item 1 toggles the
     * standard clip for its line.
     */
    public void showRecordMenu(final ChatMessage chatMessage, final int position) {
        String[] items = new String[] {"举报", "播放标准音"};
        new MaterialDialog.Builder(this)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which,
                                            CharSequence text) {
                        // reportMember is called for the first record from the bubble's user; the
                        // toasts below are then shown as well.
                        if (which == 0) {
                            for (int i = 0; i < allRecords.size(); i++) {
                                SortedEntry contact = allRecords.get(i);
                                if (contact.total == chatMessage.userId) {
                                    reportMember(contact, chatMessage.lineIndex);
                                    break;
                                }
                            }
                            if (isOwnRecord(chatMessage.userId)) {
                                AppUtils.showLongToast("不能举报自己");
                                return;
                            }
                            AppUtils.showLongToast("不能举报标准音");
                        } else if (which == 1) {
                            final TalkLine line = talkData.lines.get(chatMessage.lineIndex);
                            if (line.startTime.equals("")) {
                                return;
                            }
                            // Tapping the item for the bubble that is already playing stops it;
                            // otherwise the line's clip segment plays from its standard audio.
                            if (chatAdapter.getSelectedPosition() == position &&
                                    AudioPlayer.getInstance().isPlayingId(0)) {
                                stopAudioPlayer();
                                resetChatState();
                                refreshChatList();
                            } else {
                                ChatMessage message = chatAdapter.getMessage(position);
                                if (message != null) {
                                    AudioPlayer.getInstance().stop();
                                    chatAdapter.selectItem(position);
                                    if (!TextUtils.isEmpty(line.startTime) &&
                                            !TextUtils.isEmpty(line.endTime)) {
                                        chatAdapter.setPlayingPosition(position);
                                        int startTimeMs = parseTimeMs(line.startTime);
                                        int endTimeMs = parseTimeMs(line.endTime);
                                        playOrStopVoice(line.dialogAudioUrl, startTimeMs, endTimeMs);
                                    }
                                    if (position == chatAdapter.getItemCount() - 1) {
                                        if (chatList2 != null && chatAdapter != null) {
                                            chatList2.scrollToPosition(chatAdapter.getItemCount() - 1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }).cancelable(true).show();
    }

    public boolean isRecentMatch(String key) {
        String savedKey = AppPreferences.getQuestTalkGroup();
        boolean empty = TextUtils.isEmpty(savedKey);
        if (empty) {
            return false;
        }
        if (!key.equals(savedKey)) {
            return false;
        }
        // the saved key only counts for 30 minutes
        return System.currentTimeMillis() - AppPreferences.getQuestTalkGroupTime() < 1800000L;
    }

    /**
     * Shows the button that plays back the user's take.
     */
    public void showNextButton() {
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * Submitting to the server is allowed outside role mode, or in role mode once stage four is
     * reached. When it is not allowed, takes are handled locally and SaveLinesTask replaces
     * SubmitTask.
     */
    public boolean isSubmitAllowed() {
        return SyncManagerHolder.getInstance().isStageFourReached() || !isRoleMode;
    }

    /**
     * Shows the wheel with the current fraction and a spin speed scaled to the total. For total 4
     * and progress 1, the progress is 0.25 and the speed 250. A total of 0 or less does nothing.
     */
    public void updateProgress(int total, int progress) {
        if (loadingWheel != null && total > 0) {
            loadingWheel.setVisibility(View.VISIBLE);
            loadingWheel.spin();
            float totalF = total;
            loadingWheel.setInstantProgress(progress * 1.0F / totalF);
            loadingWheel.setSpinSpeed(1000.0F / totalF);
            loadingWheel.setProgress(1.0F);
        }
    }

    /**
     * Checks a kept take in order: the file exists, the user is not banned (saved count under 90),
     * the duration is positive, and it is within getLineDuration. For an allowance of 20 s, a 21.3
     * s take is rejected as too slow.
     */
    public boolean checkRecordValid(String role, int lineIdx) {
        if (!hasRecordFile(role, lineIdx)) {
            AppUtils.showToast("录音文件不存在", 0);
            return false;
        }
        // The same saved-count value also drives the ban and warning dialogs in onRecordsLoaded.
        if (SyncManagerHolder.getInstance().getSavedCount() < 90) {
            showBannedDialog();
            return false;
        }
        if (getAudioDuration(buildVideoFilePath(role, lineIdx)) <= 0.0F) {
            AppUtils.showToast("录音时间过短，请重录", 0);
            return false;
        }
        // getAudioDuration is in seconds with two decimals, and the allowance is in whole seconds,
        // so the comparison is in the same unit.
        if (getAudioDuration(buildVideoFilePath(role, lineIdx)) > getLineDuration(lineIdx)) {
            DialogUtils.showMessage("读得太慢了",
                    "您要练习的再熟练一些，读得再快一些。",
                    false, this);
            return false;
        }
        return true;
    }

    public void refreshChatRecords() {
        loadData();
    }

    /**
     * After a take, the record button offers a re-record and the send button appears; on the last
     * line it uses the submit icon.
     */
    public void showSendButton() {
        recordButton.setImageResource(R.drawable.ic_voice_rerecord_green);
        sendButton.setVisibility(View.VISIBLE);
        if (currentLine == talkData.lines.size() - 1) {
            sendButton.setImageResource(R.drawable.ic_post_voice_and_submit);
            sendButton.setImageSize(27.0F);
        } else {
            sendButton.setImageResource(R.drawable.ic_talk_room_dialog_send_voice);
            sendButton.setImageSize(27.0F);
        }
    }

    /** Type 2 rooms are review rooms, opened from a dialog data URL. */
    private boolean isReviewMode() {
        return playerRole == 2;
    }

    /** Downloads the review room's dialog data, then loads the room from that copy. */
    private void loadRemoteDialog() {
        // The download target is the same local path loadRoomFromFile reads through audioPath, so
        // the callback can load it directly.
        audioPath = dataUrl;
        new AvatarDownloadTask(dataUrl, AudioPlayer.toLocalPath(dataUrl), new Runnable() {
            @Override
            public void run() {
                loadOrExit();
            }
        }).execute();
    }

    /**
     * Animates the selected bubble while it plays; an off-screen bubble is skipped.
     */
    private void animateSelectedBubble(int millis, int total) {
        MatchChatListAdapter.BaseMessageViewHolder holder = findChatHolder(chatAdapter.getSelectedPosition());
        if (holder != null) {
            holder.animateBubble(millis, total);
        }
    }

    /**
     * Fetches the room records; reload is false for review rooms and true otherwise.
     */
    public void loadData() {
        FetchDataTask task = new FetchDataTask("获取数据中...");
        task.reload = !isReviewMode();
        task.execute(new String[0]);
    }

    public void showChatLoading() {
        chatAdapter.showLoadingItem();
    }

    public void addChatMessage(ChatMessage message) {
        stopAudioPlayer();
        chatAdapter.addMessage(message);
    }

    public void onRewardFailed() {
        showRewardErrorDialog();
    }

    public void hideChatLoading() {
        chatAdapter.hideLoadingItem();
    }

    /**
     * Shows the coins from the first reward value 1500 ms later, with a sound, and resets
     * delayMillis to 1000. Both room types take the same path.
     */
    public void showRewardToast() {
        if (evalResults.size() > 0) {
            delayMillis = 1000;
            final String text = String.format("学习奖励\n我的金币+%d", evalResults.get(0));
            if (isReviewMode()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConfigHolder.getInstance().playSound(5);
                        AppUtils.showLongToast(text);
                    }
                }, 1500L);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ConfigHolder.getInstance().playSound(5);
                        AppUtils.showLongToast(text);
                    }
                }, 1500L);
            }
        }
    }

    public void resetChatState() {
        chatAdapter.resetSelection();
    }

    /**
     * Starts a reward claim tagged with the current delayMillis; failures lead to the retry dialog
     * through onRewardFailed.
     */
    public void requestReward() {
        RewardTask task = new RewardTask("正在获取奖励中...");
        task.lineId = delayMillis;
        task.execute(new String[0]);
    }

    /**
     * Shows the server error through DialogUtils.showMessage with its boolean flag true, unlike
     * handleResponse, which passes false.
     */
    public void showNetworkError(int code, String message) {
        DialogUtils.showMessage("通信错误，请稍候重试",
                AppUtils.formatErrorMessage(code, message), true, this);
    }

    public void stopAudioPlayer() {
        AudioPlayer.getInstance().stop();
    }

    /**
     * Installs a load and resets the screen. The order is required: applyRecords fills the caches
     * that rebuildMemberMaps reads, and filterRecords needs the maps that rebuildMemberMaps
     * builds. A saved count of 90 or less blocks the room, and 96 or less warns once.
     */
    public void onRecordsLoaded(ArrayList<SortedEntry> records, ArrayList<SortedEntry> newRecords,
                                ArrayList<String> names) {
        applyRecords(records, newRecords, names);
        rebuildMemberMaps();
        filterRecords();
        if (playerRole == 0 || isReviewMode()) {
            EventBus.getDefault().post(new AppEvents.TalkRoomEvent(currentIndex2, eventPosition));
        }
        if (uiState == UI_STATE.SELECT_ROLE_STATE && talkData.roles.size() <= 1) {
            uiState = UI_STATE.BEFORE_ROLE_PLAY_STATE;
            currentLine = -1;
            currentRoleIdx = 0;
        }
        // Outside auto mode the grid and the chat list are rebuilt with new adapters, which drops
        // the chat shown before.
        if (!isAutoMode) {
            setupMemberGrid();
            setupChatList();
        }
        refreshView();
        resetPlaybackState();
        // At 90 or less, the only choices are the appeal, which also leaves the room, and leaving;
        // at 91 to 96, the one-time warning is shown instead.
        if (SyncManagerHolder.getInstance().getSavedCount() <= 90) {
            new MaterialDialog.Builder(this)
                    .title("禁止发送语音")
                    .content("\u5443\u2026\u4f60\u5df2\u7ecf\u88ab\u7ba1\u7406\u5458\u4eba\u5de5\u5ba1\u6838\u5c01\u7981\uff0c\u7981\u6b62\u53c2\u4e0e\u8bed\u97f3\u5ba4\u6d3b\u52a8\u3002\u82e5\u662f\u60f3\u91cd\u65b0\u53c2\u4e0e\uff0c\u4f60\u53ef\u4ee5\u7533\u8bf7\u89e3\u5c01\uff0c\u8bf4\u660e\u7f18\u7531\u4ee5\u53ca\u4fdd\u8bc1\u4e0d\u518d\u72af\u6b64\u9519\u8bef\uff0c\u7ba1\u7406\u5458\u4f1a\u5b9a\u671f\u4eba\u5de5\u5ba1\u6838\uff0c\u89c6\u60c5\u51b5\u8003\u8651\u662f\u5426\u89e3\u5c01\u3002")
                    .cancelable(false)
                    .positiveText("申请解封")
                    .negativeText("退出")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                            openCommentPage();
                            finish();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                            finish();
                        }
                    })
                    .show();
        } else if (SyncManagerHolder.getInstance().getSavedCount() <= 96
                && !AppPreferences.hasHint("hint_talk_room_reputation_group_warning_hint")) {
            AppPreferences.setHint(true, "hint_talk_room_reputation_group_warning_hint");
            new MaterialDialog.Builder(this)
                    .title("轻度警告")
                    .content("\u6211\u4eec\u6536\u5230\u4e3e\u62a5\u6216\u8005\u76d1\u6d4b\u5230\u4f60\u6709\u4e0d\u8ba4\u771f\u6717\u8bfb\u7684\u60c5\u51b5\uff0c\u7ed9\u4e88\u4f60\u4e00\u6b21\u8f7b\u5ea6\u8b66\u544a\u3002\u8bf7\u4f60\u53cd\u601d\u4e0b\u4e4b\u524d\u7684\u6717\u8bfb\u662f\u5426\u6709\u4e0d\u591f\u8ba4\u771f\uff0c\u542b\u7cca\u4e0d\u6e05\u7684\u5730\u65b9\u5462\u3002\u591a\u6b21\u6536\u5230\u8b66\u544a\uff0c\u6709\u53ef\u80fd\u88ab\u4eba\u5de5\u5c01\u7981\uff0c\u7981\u6b62\u53c2\u52a0\u6d3b\u52a8\u54e6\u3002\uff08\u8ba4\u771f\u53c2\u4e0e\u6d3b\u52a8\uff0c\u4e00\u6bb5\u65f6\u95f4\u540e\u4f1a\u81ea\u52a8\u89e3\u9664\u8b66\u544a\uff09")
                    .cancelable(false)
                    .positiveText("OK")
                    .show();
        }
    }

    /**
     * Can be called when nothing is recording, for example from onPause; the timer is always
     * cancelled and the panels redrawn.
     */
    public void stopRecording() {
        if (recorder != null && recorder.isRecording()) {
            recorder.stopRecording();
        }
        cancelTimer();
        refreshView();
    }
    boolean mIsAutoPlay = false;
    Handler mHandler = new Handler();
    int announceDuration = 1000;
    private boolean isSendVoiceSucceed = false;
    private int mGroupSelectedIndex = -1;
    private String mGroupSelectedRole3 = "";
    private int mLastIndex = -1;
    private int mStartIndex = -1;
    int playCount;

    public int getTalkScore() {
        return SyncManagerHolder.getInstance().getUserGroupLikeNum();
    }

    /**
     * Clamps negative totals from SyncManagerHolder to 0, so loadLikesIfAny treats them as no
     * likes.
     */
    public int getMaxTalkScore() {
        return Math.max(0, SyncManagerHolder.getInstance().getUserTotalGroupLikeNum());
    }

    /**
     * Sets a role's avatar by the same priority as the start bar: a named drawable, then the
     * cached image, downloading it when missing.
     */
    public void loadRoleAvatar(ImageView avatarView, final TalkRoomItem role) {
        if (!TextUtils.isEmpty(role.roleAvatar)) {
            int imgId = AppUtils.getDrawableId(role.roleAvatar);
            if (imgId != 0) {
                avatarView.setImageResource(imgId);
            }
        } else if (!TextUtils.isEmpty(role.imageUrl)) {
            String localPath = AudioPlayer.toLocalPath(role.imageUrl);
            File file = new File(localPath);
            if (file.exists()) {
                Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                avatarView.setImageBitmap(bm);
            } else {
                AvatarDownloadTask task = new AvatarDownloadTask(role.imageUrl, localPath, new Runnable() {
                    @Override
                    public void run() {
                        File myFile = new File(localPath);
                        if (myFile.exists()) {
                            Bitmap myBitmap = BitmapFactory.decodeFile(myFile.getAbsolutePath());
                            avatarView.setImageBitmap(myBitmap);
                        }
                    }
                });
                task.execute();
            }
        }
    }

    /**
     * isLoading records whether the group was joined in the last 30 minutes; see playVideoFile.
     */
    public void setWaitingForResponse(boolean loading) {
        isLoading = loading;
    }

    /**
     * Uploads a take in the background for bubble groupIdx. An empty upload URL shows a toast and
     * marks the bubble failed immediately.
     */
    public void uploadVoiceFile(final int groupIdx, final String filePath, String putVoiceUrl) {
        if (TextUtils.isEmpty(putVoiceUrl)) {
            AppUtils.showLongToast("Error, no put voice url");
            onVoiceUploadFailed(groupIdx);
            return;
        }
        ConnectTask task = new ConnectTask();
        task.talkId = currentFilePath;
        task.uploadUrl = putVoiceUrl;
        task.token = filePath;
        task.lineIndex = groupIdx;
        task.execute();
    }

    /**
     * A failed upload marks the bubble's send state as error (2) and shows the error icon.
     */
    public void onVoiceUploadFailed(int lineIndex) {
        updateLineStatus(lineIndex);
    }

    /**
     * Sets the bubble back to idle (0) and hides its progress; a missing adapter or message does
     * nothing.
     */
    public void clearVoiceUnread(int lineIdx) {
        if (chatAdapter == null)
            return;
        if (chatAdapter.getMessage(lineIdx) == null)
            return;
        chatAdapter.getMessage(lineIdx).sendState = 0;
        MatchChatListAdapter.BaseMessageViewHolder holder = findChatHolder(lineIdx);
        if (holder != null)
            holder.hideSendProgress();
    }

    /**
     * Like clearVoiceUnread, but hides the error icon; it expects the message to exist.
     */
    public void clearVoiceUnreadAndRefresh(int lineIndex) {
        chatAdapter.getMessage(lineIndex).sendState = 0;
        MatchChatListAdapter.BaseMessageViewHolder holder = findChatHolder(lineIndex);
        if (holder != null)
            holder.hideSendError();
    }

    /**
     * Records an uploaded take in allScores as [line, duration], replacing any earlier entry for
     * that line. Finishing the last line with the whole role covered advances the flow.
     */
    public void onVoiceUploadSucceeded(int lineIdx) {
        if (chatAdapter.getMessage(lineIdx) == null) {
            AppUtils.showLongToast("出错啦：数据为空 onVoiceSendSucceed");
            return;
        }
        clearVoiceUnread(lineIdx);
        ArrayList<Number> itemRecord = new ArrayList<>();
        itemRecord.add(lineIdx);
        itemRecord.add(chatAdapter.getMessage(lineIdx).duration);
        // Only the first entry for the line is removed, which keeps one entry per line as long as
        // entries are added only here and in applyRecords.
        for (int i = 0; i < allScores.size(); ++i) {
            ArrayList<Number> record = allScores.get(i);
            if (record.get(0).intValue() == lineIdx) {
                allScores.remove(record);
                break;
            }
        }
        allScores.add(itemRecord);
        isSendVoiceSucceed = true;
        // Before a final submit, the cached copy of the server version of this line is deleted, so
        // the next play downloads the new upload.
        if (null != currentRecord && !canPlayVideoList()) {
            String path = AudioPlayer.toLocalPath(AppUtils.getGroupVoiceUrl(currentRecord.total,
                    currentRecord.status, lineIdx));
            File file = new File(path);
            if (file.exists())
                file.delete();
        }
        // On the last line, a role with any failed upload stays put with a toast instead of
        // advancing.
        if (lineIdx == talkData.lines.size() - 1) {
            if (!hasAllSentences(allScores, talkData.roles.get(currentRoleIdx))) {
                AppUtils.showLongToast("未完成当前角色，请检查是否有语音上传失败");
                return;
            }
            advanceToNextLine();
        }
    }


    /**
     * Moves the room to the next step. A real line must be checked (heard or taken) before
     * anything happens. Leaving the last line goes to evaluation when other members' records
     * exist, and otherwise to role selection, submitting first when allowed and an upload
     * succeeded. Each new script line adds one bubble, either as a take to record or as a line to
     * play.
     */
    public void advanceToNextLine() {
        // mHandler callbacks are cleared; auto-advances queued on mainHandler are left alone.
        mHandler.removeCallbacksAndMessages(null);

        // Sentinels and out-of-range values always move on; an unchecked record line blocks until
        // its take is sent or found.
        if (currentLine < 0 || currentLine >= talkData.lines.size() || talkData.lines.get(currentLine).checked) {
            int fromLine = this.currentLine;
            // The last line ends the play; the candidates are recomputed first, so hasLikes
            // reflects the latest member maps.
            if (currentLine == this.talkData.lines.size() - 1) {
                filterRecords();
                if (this.hasLikes()) {
                    this.currentLine = -4;
                } else {
                    this.currentLine = -2;
                    // The automatic submit uses getNextUserVoiceId as its level, where the button
                    // submits use getLevel.
                    if (this.isSubmitAllowed()) {
                        if (this.isSendVoiceSucceed) {
                            announceDuration = 1000;
                            ArrayList<SortedEntry> entryArray = new ArrayList<>();
                            SubmitTask postTask = new SubmitTask("通信中");
                            postTask.level = SyncManagerHolder.getInstance().getNextUserVoiceId();
                            postTask.scores = allScores;
                            postTask.lines = entryArray;
                            postTask.groupTag = currentFilePath;
                            postTask.finalSubmit = false;
                            postTask.execute();
                        }
                    }
                }
            } else {
                // From a sentinel the increment walks the states in order: -4 to -3 (evaluation),
                // -3 to -2 (selection), -2 to -1 (before play), and -1 to 0 (first line).
                ++this.currentLine;
            }

            // Stops playback and clears the marker before the new state, so the previous line's
            // clip does not run on.
            resetPlaybackState();

            if (this.currentLine == -4) {
                this.uiState = UI_STATE.BEFORE_EVALUATE_STATE;
            } else if (this.currentLine == -3) {
                this.uiState = UI_STATE.EVALUATE_STATE;
            } else if (this.currentLine == -2) {
                this.uiState = UI_STATE.SELECT_ROLE_STATE;
                // Each return to selection adds 1 to the stored group offset, either the
                // event-specific one or the general one, which changes the eventIndex sent on
                // later loads.
                if (mGroupSelectedIndex == 2) {
                    AppPreferences.addMatchGroupOffsetWithIndex(this.currentFilePath, eventId, 1);
                } else {
                    AppPreferences.addMatchGroupOffset(this.currentFilePath, 1);
                }
                this.playCount++;
                this.mIsAutoPlay = true;
            } else if (this.currentLine == -1) {
                this.uiState = UI_STATE.BEFORE_ROLE_PLAY_STATE;
                // Unchecking every line makes the new run hear or take each one again.
                this.resetCheckedFlags();
            } else {
                String currentRoleName = this.talkData.roles.get(this.currentRoleIdx).roleName;
                TalkLine line = this.talkData.lines.get(this.currentLine);

                // The line's role matches the user's role, so the line is recorded.
                if (currentRoleName.equals(line.role)) {
                    // Record Mode
                    this.uiState = UI_STATE.VOICE_RECORD_STATE;
                    ChatMessage item = new ChatMessage();
                    item.userName = SyncManagerHolder.getInstance().getLocalTag();
                    item.userId = SyncManagerHolder.getInstance().getUserId();
                    item.lineIndex = line.index;
                    item.roleName = line.role;
                    item.avatarRes = line.audioUrl2;
                    item.avatarUrl = line.audioUrl3;
                    item.text = TextUtils.isEmpty(line.contentNote) ? line.text : line.contentNote;
                    // The translation is shown only when it differs from the displayed text; an
                    // empty text always shows it.
                    item.translation = TextUtils.isEmpty(item.text) || !item.text.equals(line.avatarUrl) ? line.avatarUrl : "";
                    item.imageUrl = line.imageUrl;

                    // A positive duration in allScores means a take for this line was already
                    // sent, so the line counts as done and shows the server copy.
                    if (findFloatByKey(this.allScores, item.lineIndex) > 0 && currentRecord != null) {
                        item.duration = findFloatByKey(this.allScores, item.lineIndex);
                        if (canPlayVideoList()) {
                            item.voiceUrl = AppUtils.buildGroupVoiceUrlWithRound(currentRecord.total,
                                    currentRecord.status, item.lineIndex);
                        } else {
                            item.voiceUrl = AppUtils.getGroupVoiceUrl(currentRecord.total,
                                    currentRecord.status, item.lineIndex);
                        }
                        line.checked = true;
                        hasRecorded = true;
                    } else {
                        // No take yet: the bubble waits for recording and carries the standard
                        // clip's segment and length.
                        item.waitingForRecord = true;
                        hasRecorded = false;

                        if (!TextUtils.isEmpty(line.startTime) && !TextUtils.isEmpty(line.endTime)) {
                            int startTime = parseTimeMs(line.startTime);
                            int endTime = parseTimeMs(line.endTime);
                            item.duration = (endTime - startTime) / 1000.0f;
                            item.startTime = line.startTime;
                            item.endTime = line.endTime;
                            item.voiceUrl = line.dialogAudioUrl;
                        }
                        line.checked = false;
                    }
                    appendChatMessage(item);
                } else {
                    // Play Mode
                    this.uiState = UI_STATE.VOICE_PLAY_STATE;
                    ChatMessage item = this.createChatMessage(this.currentLine);
                    item.text = TextUtils.isEmpty(line.contentNote) ? line.text : line.contentNote;
                    item.translation = TextUtils.isEmpty(item.text) || !item.text.equals(line.avatarUrl) ? line.avatarUrl : "";
                    item.imageUrl = line.imageUrl;
                    appendChatMessage(item);
                    line.checked = true;
                }

                // On the last line the send button shows a check mark instead of the next arrow.
                if (this.currentLine == talkData.lines.size() - 1) {
                    sendButton.setImageResource(R.drawable.ic_voice_check_mark);
                    sendButton.setImageSize(24f);
                } else {
                    sendButton.setImageResource(R.drawable.ic_voice_play_next_green);
                    sendButton.setImageSize(18f);
                }
            }

            if (fromLine >= 0 && fromLine < talkData.lines.size() && currentLine >= 0 && currentLine < talkData.lines.size()) {
                TalkLine fromTalkLine = talkData.lines.get(fromLine);
                TalkLine toZalkLine = talkData.lines.get(currentLine);
                if (!fromTalkLine.bgUrl.toString().equals(toZalkLine.bgUrl.toString()))
                    showLine(toZalkLine.index);
            } else if (this.currentLine == 0) {
                showLine(0);
            }
            this.refreshView();
            this.handlePlayState();
        }
    }

    /**
     * The current like count, clamped to 0; updateScoreText and the score dialogs subtract it from
     * the total.
     */
    public int getMinTalkScore() {
        return Math.max(0, SyncManagerHolder.getInstance().getUserGroupLikeNum());
    }

    /**
     * During a play with at least one role done, back offers to stop the play; otherwise it offers
     * to leave the room.
     */
    @Override
    public void onBackPressed() {
        if (uiState != UI_STATE.SELECT_ROLE_STATE && hasCompletedRole()) {
            showStopDialog("是否中止扮演");
        } else {
            showExitDialog("退出语音室");
        }
    }

    /**
     * Despite the name, starts Mp3Recorder writing to filePath, then starts the volume poll and
     * the countdown. An IOException leaves both of them unstarted.
     */
    public void playRecordedFile(final String filePath) {
        if (TextUtils.isEmpty(filePath))
            return;
        try {
            recorder = new Mp3Recorder(new File(filePath));
            recorder.startRecording();
            postRefreshTask();
            restartTimer();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void requestRecordPermission() {
        PermissionUtils.requestRecordAudioPermission(this);
    }

    public boolean hasRecordPermission() {
        return PermissionUtils.hasRecordAudioPermission(this);
    }

    /**
     * A release before the long-press delay fires cancels the pending start and shows the
     * hold-to-record toast. A later release stops the take, unless the 300-second limit already
     * did.
     */
    public void onVoiceButtonReleased() {
        if (hasRecordPermission()) {
            if (!isRecordTooLong) {
                delayHandler.removeMessages(0);
                if (!initialized) {
                    AppUtils.showToast("按住开始录音", Toast.LENGTH_SHORT);
                } else {
                    onRecordTooLong();
                }
            }
        }
    }

    /**
     * Positions the overlay and schedules the start one long-press timeout later; without the
     * microphone permission it asks for it instead.
     */
    public void onVoiceButtonPressed() {
        positionHintView();
        if (hasRecordPermission()) {
            initialized = false;
            isRecordTooLong = false;
            delayHandler.removeMessages(0);
            // The delay is the platform's long-press timeout, so a take starts only on a hold that
            // lasts that long.
            delayHandler.sendEmptyMessageDelayed(0, ViewConfiguration.getLongPressTimeout());
        } else {
            requestRecordPermission();
        }
    }

    /**
     * Adds the bubble and jumps to the end without animation, so showCurrentRole can find the new
     * bubble at once.
     */
    public void appendChatMessage(ChatMessage item) {
        chatAdapter.addMessage(item);
        chatList2.scrollToPosition(chatAdapter.getItemCount() - 1);
    }

    /**
     * Stops playback, clears the adapter's selection and playing marker, and hides the progress
     * wheel.
     */
    public void resetPlaybackState() {
        AudioPlayer.getInstance().stop();
        resetChatState();
        refreshChatList();
        hideLoadingWheel();
    }

    /**
     * Plays a bubble's voice: the local take first, then a cached download, then a fresh download
     * when online. With start and end times only that segment plays (id 0); otherwise the whole
     * file plays as id 3.
     */
    public void playChatMessage(ChatMessage item) {
        if (item == null)
            return;
        AudioPlayer.getInstance().stop();
        hideLoadingWheel();
        String startTime = item.startTime;
        String endTime = item.endTime;
        if (!TextUtils.isEmpty(item.localVoicePath)) {
            String audioFile = item.localVoicePath;
            if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                AudioPlayer.getInstance().playSegment(audioFile, parseTimeMs(item.startTime), parseTimeMs(item.endTime), 0);
            } else {
                AudioPlayer.getInstance().playOrResume(audioFile, 3);
            }
        } else if (!TextUtils.isEmpty(item.voiceUrl)) {
            String fileAddress = item.voiceUrl;
            File cachedFile = new File(AudioPlayer.toLocalPath(fileAddress));
            if (cachedFile.exists()) {
                String audioFile = cachedFile.getAbsolutePath();
                if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                    AudioPlayer.getInstance().playSegment(audioFile, parseTimeMs(item.startTime), parseTimeMs(item.endTime), 0);
                } else {
                    AudioPlayer.getInstance().playOrResume(audioFile, 3);
                }
            } else if (CiDaoApplication.getAppContext() != null && DialogUtils.isNetworkAvailable(CiDaoApplication.getAppContext())) {
                String url = item.voiceUrl;
                if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime)) {
                    AudioPlayer.getInstance().downloadSegment(url, parseTimeMs(item.startTime), parseTimeMs(item.endTime), 0);
                } else {
                    AudioPlayer.getInstance().downloadAndPlayId(url, 3);
                }
            } else {
                AppUtils.showLongToast("检测到当前无网络连接");
            }
        }
    }

    /**
     * Smoothly scrolls to the last bubble using SpeedLinearLayoutManager's slower speed.
     */
    public void scrollToLatestMessage() {
        if (chatList2 == null || chatAdapter == null)
            return;
        chatList2.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
    }

    /**
     * Builds the bubble for a played line. The assigned member's cached message is returned when
     * there is one, and its role fields are overwritten, so the same object is shared. Otherwise a
     * standard bubble is built from the script. An out-of-range index gives null.
     */
    ChatMessage createChatMessage(int index) {
        if (index < 0 || index >= talkData.lines.size())
            return null;
        TalkLine line = talkData.lines.get(index);
        ChatMessage item = new ChatMessage();

        int userId = 0;
        // Roles missing from the map count as unassigned (0).
        if (nameToMemberId.containsKey(line.role))
            userId = nameToMemberId.get(line.role);

        if (userId != 0) {
            String mapKey = String.format("user_id%d-line_idx-%d", userId, line.index);
            if (cachedChatMessages.containsKey(mapKey)) {
                item = cachedChatMessages.get(mapKey);
                item.roleName = line.role;
                item.avatarRes = line.audioUrl2;
                item.avatarUrl = line.audioUrl3;
                return item;
            }
            // A member is assigned but has no cached message for this line, so the standard clip
            // is used.
            userId = 0;
        }

        if (userId == 0) {
            item.roleName = line.role;
            item.avatarRes = line.audioUrl2;
            item.avatarUrl = line.audioUrl3;
            item.userId = 0;

            // Narrator and ensemble lines use user type 1 with id 0. A playable role at index i
            // gets the id -1 - i, so role 2 gets -3; these negative ids never match a real user.
            if (item.roleName.equals("旁白君") || item.roleName.equals("全员")) {
                item.userType = 1;
                item.userId = 0;
            } else {
                for (int i = 0; i < talkData.roles.size(); ++i) {
                    if (talkData.roles.get(i).roleName.equals(line.role)) {
                        item.userId = -1 - i;
                    }
                }
            }
            item.lineIndex = line.index;

            // Untimed lines show text only, with a duration of 0, and have no voice URL.
            if (TextUtils.isEmpty(line.startTime) || TextUtils.isEmpty(line.endTime)) {
                item.text = line.text;
                item.duration = 0f;
            } else {
                int startTime = parseTimeMs(line.startTime);
                int endTime = parseTimeMs(line.endTime);
                item.duration = (endTime - startTime) / 1000.0f;
                item.startTime = line.startTime;
                item.endTime = line.endTime;
                item.voiceUrl = line.dialogAudioUrl;
            }
        }
        return item;
    }

    /**
     * Validates the current line's take, puts it into the waiting bubble (or appends a new one),
     * and uploads it when submitting is allowed. When it is not allowed, the upload is treated as
     * already succeeded.
     */
    public void submitCurrentLine() {
        TalkLine line = talkData.lines.get(currentLine);

        if (checkRecordValid(line.role, line.index)) {
            line.checked = true;
            String filePath = buildVideoFilePath(line.role, line.index);
            float audioTimeLength = getAudioDuration(filePath);

            ChatMessage item = new ChatMessage();
            // The waiting bubble added by advanceToNextLine sits at currentLine, so it is updated
            // in place; the append covers the case where it is missing.
            if (chatItems.size() > currentLine) {
                item = chatItems.get(currentLine);
                item.duration = audioTimeLength;
                item.localVoicePath = filePath;
                item.sendState = 1;
                item.startTime = "";
                item.endTime = "";
                item.text = TextUtils.isEmpty(line.contentNote) ? line.text : line.contentNote;
                item.translation = TextUtils.isEmpty(item.text) || !item.text.equals(line.avatarUrl) ? line.avatarUrl : "";
                item.imageUrl = line.imageUrl;
                item.waitingForRecord = false;
                chatAdapter.notifyItemChanged(currentLine);
            } else {
                item.userName = SyncManagerHolder.getInstance().getLocalTag();
                item.userId = SyncManagerHolder.getInstance().getUserId();
                item.userNickname = SyncManagerHolder.getInstance().getLocalTag();
                item.lineIndex = line.index;
                item.roleName = line.role;
                item.avatarRes = line.audioUrl2;
                item.avatarUrl = line.audioUrl3;
                item.duration = audioTimeLength;
                item.localVoicePath = filePath;
                item.text = TextUtils.isEmpty(line.contentNote) ? line.text : line.contentNote;
                item.translation = TextUtils.isEmpty(item.text) || !item.text.equals(line.avatarUrl) ? line.avatarUrl : "";
                item.imageUrl = line.imageUrl;
                appendChatMessage(item);
            }

            // The upload URL is the likerNames entry for the line index; a line without one starts
            // no upload.
            if (isSubmitAllowed()) {
                if (line.index < likerNames.size()) {
                    String roleName = likerNames.get(line.index);
                    uploadVoiceFile(currentLine, filePath, roleName);
                }
            } else {
                onVoiceUploadSucceeded(currentLine);
            }
        }
    }

    /**
     * Uploads the file at token to uploadUrl with up to three attempts, then reports the result to
     * the bubble for lineIndex on the main thread.
     */
    public class ConnectTask extends AsyncTask<String, String, Boolean> {
        public String talkId;
        public String uploadUrl;
        /**
         * Holds the local file path of the take, which FileDownloader.upload receives as its
         * second argument.
         */
        public String token;
        public int lineIndex;
        private int maxRetry = 3;

        @Override
        protected Boolean doInBackground(String... params) {

            while (maxRetry > 0) {
                if (FileDownloader.upload(uploadUrl, token))
                    return true;
                maxRetry--;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                onVoiceUploadSucceeded(lineIndex);
            } else {
                onVoiceUploadFailed(lineIndex);
            }
        }
    }

    /**
     * Stops and hides the wheel only while it is visible.
     */
    public void hideLoadingWheel() {
        if (loadingWheel == null)
            return;
        if (loadingWheel.getVisibility() == View.VISIBLE) {
            loadingWheel.stopSpinning();
            loadingWheel.setVisibility(View.GONE);
        }
    }
    /**
     * onRequestPermissionsResult acts only on this request code.
     */
    private static final int RECORD_PERMISSION_REQUEST_CODE = 0x1;
    String dataUrl;
    private int pendingRoleIndex = -1;

    /**
     * Sends a report of a member's recording for a line; on success it thanks the user, and on
     * failure it shows the last network error.
     */
    public class ReportTask extends AsyncTask<String, String, Boolean> {
        public SortedEntry report;
        public String groupTag;
        public int questIdx;
        public int questId;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean state1 = SyncManagerHolder.getInstance().banMatchGroupMessage(groupTag, report, questIdx);
            // Retry once when the network type is 2.
            if (!state1 && NetworkUtils.getLastErrorCode() == 2) {
                state1 = SyncManagerHolder.getInstance().banMatchGroupMessage(groupTag, report, questIdx);
            }
            return state1;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                AppUtils.showToast("我们收到了您的举报", Toast.LENGTH_SHORT);
            } else {
                showNetworkError(NetworkUtils.getLastErrorCode(), NetworkUtils.getLastErrorMessage());
            }
        }
    }

    /**
     * Routes clicks from every panel wired in bindListeners.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.startRolePlayView:
            case R.id.roleAvatorImage: {
                // With no break, these two cases continue into the evaluateView case. After the
                // member maps are rebuilt and the chat is cleared, the flow advances just as that
                // panel does.
                rebuildMemberMaps();
                dismissShowcase();
                resetLikes();
            }
            case R.id.evaluateView:
                advanceToNextLine();
                break;
            case R.id.teacherClassView:
                openVideoPlaylist();
                break;
            case R.id.likeNumberGroup:
                loadLikesIfAny();
                break;
            case R.id.banTextView:
                showReportDialog();
                break;
            case R.id.nextActionButton3:
                // After a kept take, the send button stops any playback and moves on; otherwise
                // the last line still requires the whole role to be uploaded.
                if (evaluated) {
                    stopAndAdvance();
                } else {
                    if (currentLine == talkData.lines.size() - 1 &&
                            !hasAllSentences(allScores, talkData.roles.get(currentRoleIdx))) {
                        AppUtils.showLongToast("未完成当前角色，请检查是否有语音上传失败");
                    } else advanceToNextLine();

                }
                break;
            case R.id.skipEvaluateView:
                submitRecords();
                break;
            case R.id.nextRoleView:
                // Once every role is done, the next-role panel does nothing.
                if (allLinesPassed(roleScores)) {
                    return;
                } else {
                    if (isAutoMode) loadData();
                    resetLikes();
                    advanceToNextLine();
                }
                break;
            case R.id.postVoiceView:
                if (allLinesPassed(roleScores)) {
                    // The final submit tags the reward with 998 and sets finalSubmit, which
                    // submitResults turns into extraIndex 4.
                    delayMillis = 998;
                    ArrayList<SortedEntry> selectRescords = new ArrayList<>();
                    SubmitTask task = new SubmitTask("通信中");
                    task.level = SyncManagerHolder.getInstance().getLevel();
                    task.scores = allScores;
                    task.lines = selectRescords;
                    task.groupTag = currentFilePath;
                    task.finalSubmit = true;
                    task.execute();
                } else {
                    AppUtils.showLongToast("请先完成全部角色");
                }
                break;
            case R.id.playRecordVoice_ActionButton:
                togglePlayRecordVoice();
                break;
            default:
                break;
        }
    }

    /**
     * Validates the intent, registers for events, binds the views, then loads the script. Lesson
     * rooms load from the raw resource and fetch at once; review rooms first download the script.
     * Any missing required extra finishes the activity before EventBus registration.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_room_dialog);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Without a practice session the room cannot work, since RewardTask reads
        // PracticeHolder.session.
        if (PracticeHolder.isEmpty()) {
            finish();
            return;
        }
        currentFilePath = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TALK_GROUP_TAG");
        if (TextUtils.isEmpty(currentFilePath)) {
            AppUtils.showLongToast("语音室初始化错误");
            finish();
            return;
        }
        currentFilePath = String.format("%s%s", "", currentFilePath);
        eventIndex = AppPreferences.getMatchGroupOffset(currentFilePath);
        // -1 means the room type is missing; 2 selects the review room and the download path.
        playerRole = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", -1);
        if (playerRole == -1) {
            finish();
            return;
        }
        // Set before any ProgressTask runs, since ProgressTask shows its dialog only when this
        // activity is current.
        CiDaoApplication.setCurrentActivity(this);
        EventBus.getDefault().register(this);
        playVideoFile(currentFilePath);
        findViews();

        if (playerRole != 2) {
            currentRoleName = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_DATA_PATH ");
            currentIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_LESSON_NO", 0);
            currentRoleName2 = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TOOLBAR_TITLE");
            currentRoleName3 = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_THEME");
            currentRound = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_RECORD_AVERAGE_LENGTH", 0);
            currentIndex2 = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_IDX", -1);
            pendingRoleIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_ID", -1);
            lastIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_DAY_CNT", -1);
            eventPosition = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", -1);
            activeRoleIndex = lastIndex;
            currentLineIndex = eventPosition;
            // The script is built before the first background is shown and before the fetch, which
            // sends the role and line counts.
            loadLessonScenes();
            showLine(0);
            loadData();
        } else {
            dataUrl = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_DATA_URL");
            if (!TextUtils.isEmpty(dataUrl)) {
                loadRemoteDialog();
            } else {
                finish();
            }
        }

        // The microphone permission is requested up front; onVoiceButtonPressed asks again if it
        // is still missing.
        if (!hasRecordPermission()) {
            requestRecordPermission();
        }
    }

    /**
     * Stops any take and the volume poll, stops playback, resets the session fields and
     * unregisters from EventBus.
     */
    @Override
    protected void onDestroy() {

        // recordButton is set in findViews, so this skips the stop when onCreate finished before
        // binding the views.
        if (recordButton != null) {
            stopRecording();
        }
        clearHandler();
        AudioPlayer.getInstance().stop();
        hideLoadingWheel();
        lastPraiseTime = 0;
        recorder = null;
        isLoading = false;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Spins the ring around the completed role at the event's position for 1.5 s. At the end it
     * colours the name and, when every role is done, fades the next-role view out (250 ms) and the
     * complete panel in (500 ms).
     */
    public void onEvent(AppEvents.PositionEvent e) {
        RoleAdapter.RoleViewHolder viewHolder = (RoleAdapter.RoleViewHolder) chatList.findViewHolderForAdapterPosition(e.position);
        if (viewHolder != null) {
            // The rotation is built against the ring view, which calls the end callback set below.
            Animation animation = new ViewRotateAnimation(viewHolder.circleView, 360);
            animation.setInterpolator(new EaseExponentialInOutInterpolator());
            animation.setDuration(1500);


            viewHolder.circleView.setAnimationEndCallback(new Runnable() {
                @Override
                public void run() {

                    viewHolder.nameView.setTextColor(getResources().getColor(R.color.talk_room_green_color));
                    viewHolder.avatarView.setBackgroundColor(0);
                    if (currentRoleIdx > 2 && currentRoleIdx < filteredRoles2.size())
                        chatList.scrollToPosition(currentRoleIdx);

                    // The panel swap happens only once all roles are covered by roleScores.
                    if (allLinesPassed(roleScores)) {
                        Animation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
                        final int duration = 250;
                        alphaAnim.setDuration(duration);
                        alphaAnim.setFillAfter(false);
                        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                nextRoleView.setVisibility(View.GONE);
                                Animation scaleAnim = new AlphaAnimation(0.0f, 1.0f);
                                final int duration = 500;
                                scaleAnim.setDuration(duration);
                                scaleAnim.setFillAfter(true);

                                completePanel.setVisibility(View.VISIBLE);
                                completePanel.startAnimation(scaleAnim);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                        });
                        nextRoleView.startAnimation(alphaAnim);
                    }
                }
            });
            // Review rooms draw the ring with the thick stroke and other rooms with the thin one.
            if (playerRole == 2) {
                viewHolder.circleView.setStokeWidth(getResources().getDimensionPixelOffset(R.dimen.talk_room_complete_role_stroke_width_thick));
            } else {
                viewHolder.circleView.setStokeWidth(getResources().getDimensionPixelOffset(R.dimen.talk_room_complete_role_stroke_width_thin));
            }
            viewHolder.circleView.setVisibility(View.VISIBLE);
            viewHolder.circleView.startAnimation(animation);

        }
    }

    /**
     * Resets the recording overlay on the main thread whenever a RefreshEvent arrives.
     */
    public void onEventMainThread(AppEvents.RefreshEvent e) {
        showSlideToCancel();
    }

    /**
     * Taps on the grid send exactly the tapped candidate; positions past the list are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= candidateRecords.size()) {
            return;
        }
        ArrayList<SortedEntry> records = new ArrayList<>();
        records.add(candidateRecords.get(position));
        // Exactly one tapped record is sent. isSubmitAllowed decides whether it goes to SubmitTask
        // or SaveLinesTask.
        if (isSubmitAllowed()) {
            delayMillis = 999;
            SubmitTask task = new SubmitTask("通信中");
            task.level = SyncManagerHolder.getInstance().getLevel();
            task.scores = allScores;
            task.lines = records;
            task.groupTag = currentFilePath;
            task.finalSubmit = false;
            task.execute();
        } else {
            SaveLinesTask task = new SaveLinesTask("通信中");
            task.lines = records;
            task.tag = currentFilePath;
            task.execute();
        }
    }

    /**
     * The up arrow goes through onBackPressed, so it shows the same stop or exit dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    /**
     * Stops any take and all playback and drops the pending long-press start, so nothing records
     * while the activity is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopRecording();
        hideLoadingWheel();
        AudioPlayer.getInstance().stop();
        if (chatAdapter != null) {
            stopAudioPlayer();
            resetChatState();
        }
        // Messages 0 and 1 are both removed; message 0 is the delayed start sent by
        // onVoiceButtonPressed.
        Handler handler = delayHandler;
        if (handler != null) {
            handler.removeMessages(0);
            delayHandler.removeMessages(1);
        }
        AnalyticsReporterHolder.getInstance().onActivityPaused(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case RECORD_PERMISSION_REQUEST_CODE: {
                // A denial or an empty result (a cancelled request) only shows a toast pointing to
                // the settings.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.showLongToast("录音权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。");
                }
                return;
            }
        }
    }

    /**
     * Marks this activity as current again, so ProgressTask dialogs show, and redraws the chat,
     * whose bubbles may have changed while paused.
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

    // Needs at least 10 coins; the record's role is handed to another matching candidate.
    public boolean removeRecordAndReport(SortedEntry record, int lineIndex, int questId) {
        // Reports a member's record and hands its role to the next member who has every line of
        // that role cached, or to nobody (0). The chat bubbles for that role are then rebuilt.
        // Under 10 coins, nothing happens.
        if (record == null) {
            return false;
        }
        if (10 > SyncManagerHolder.getInstance().getCurrentPoint()) {
            AppUtils.showLongToast("您的金币不足");
            return false;
        }
        // The reported record is removed first, so the search below cannot give the role back to
        // the same member.
        allRecords.remove(record);
        String roleName = idNameMap.get(record.total);
        if (nameToMemberId.containsKey(roleName)) {
            nameToMemberId.remove(roleName);
        }
        if (idNameMap.containsKey(record.total)) {
            idNameMap.remove(record.total);
        }
        TalkRoomItem role = null;
        for (int i = 0; i < talkData.roles.size(); i++) {
            if (talkData.roles.get(i).roleName.equals(roleName)) {
                role = talkData.roles.get(i);
                break;
            }
        }
        // The first unassigned record covering all of the role's lines takes the role, in
        // allRecords order.
        for (int i = 0; i < allRecords.size(); i++) {
            SortedEntry entry = allRecords.get(i);
            if (!nameToMemberId.containsValue(entry.total) && hasAllRecords(allRecords.get(i), role)) {
                nameToMemberId.put(roleName, entry.total);
                idNameMap.put(entry.total, roleName);
                break;
            }
        }
        if (!nameToMemberId.containsKey(roleName)) {
            nameToMemberId.put(roleName, 0);
        }
        // The server report is sent only when the reported bubble's voice is cached locally;
        // otherwise the thank-you toast is shown alone.
        if (new File(AudioPlayer.toLocalPath(chatItems.get(lineIndex).voiceUrl)).exists()) {
            ReportTask task = new ReportTask();
            task.groupTag = currentFilePath;
            task.report = record;
            task.questId = questId;
            task.questIdx = lineIndex;
            task.execute();
        } else {
            AppUtils.showToast("我们收到了您的举报", Toast.LENGTH_SHORT);
        }
        // Every bubble of the reassigned role takes the new member's voice, text and image, or the
        // standard clip when no member took over.
        for (int i = 0; i < chatItems.size(); i++) {
            ChatMessage item = chatItems.get(i);
            if (chatItems.get(i).roleName.equals(roleName)) {
                ChatMessage message = createChatMessage(i);
                item.memberId = message.memberId;
                item.nickname = message.nickname;
                item.translation = message.translation;
                item.voiceUrl = message.voiceUrl;
                item.text = message.text;
                item.imageUrl = message.imageUrl;
            }
        }
        chatAdapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Applies the same guards as reportMember without a dialog, then reports.
     */
    public void reportRecord(SortedEntry report, int index) {
        if (report != null) {
            if (isOwnRecord(report.total)) {
                AppUtils.showLongToast("不能举报属于自己的内容");
                return;
            } else if (TextUtils.isEmpty(report.title) || report.total == 0) {
                AppUtils.showLongToast("不能举报标准音");
                return;
            }
        } else {
            return;
        }
        removeRecordAndReport(report, index, 0);
    }

    /**
     * Inserts the message at position index.
     */
    public void updateChatItem(int index, ChatMessage item) {
        chatAdapter.insertMessage(item, index);
    }

    /**
     * Plays or stops the user's kept take for the current line as player id 4, first stopping a
     * standard or member clip if one is running.
     */
    public void togglePlayRecordVoice() {
        TalkLine line = talkData.lines.get(currentLine);
        if (line != null) {
            String path = buildVideoFilePath(line.role, line.index);
            if (TextUtils.isEmpty(path)) {
                AppUtils.showLongToast("录音文件不存在");
                return;
            }
            // Id 4 marks the take's own playback, so a second tap stops it.
            if (AudioPlayer.getInstance().isPlayingId(4)) {
                AudioPlayer.getInstance().stop();
                hideLoadingWheel();
            } else {
                if (AudioPlayer.getInstance().isPlayingId(0) || AudioPlayer.getInstance().isPlayingId(3)) {
                    stopAudioPlayer();
                    resetChatState();
                }
                AudioPlayer.getInstance().playOrResume(path, 4);
            }
        }
    }

    /**
     * Offers a retry of a failed reward claim; the retry reuses the current delayMillis.
     */
    public void showRewardErrorDialog() {
        new MaterialDialog.Builder(this).
                cancelable(false).
                title("奖励获取").
                content("奖励获取失败，请重试。").
                positiveText("重试").
                negativeText("放弃").
                onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which) {
                        requestReward();
                    }
                }).
                onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog,
                                        @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Toggles the standard clip: while player id 0 runs any call stops it; otherwise the segment
     * from index to size, both in milliseconds, plays.
     */
    public void playOrStopVoice(String path, int index, int size) {

        if (AudioPlayer.getInstance().isPlayingId(0)) {
            AudioPlayer.getInstance().stop();

        } else {
            playVoiceUrl(path, index, size);
        }
    }

    /**
     * Shows the current like count, or a prompt when it is 0 or less.
     */
    public void showLikeCountDialog() {
        int likeCount = getMinTalkScore();
        String msg;
        if (likeCount <= 0) {
            msg = "您还没有收到一个赞哦。是不是读得时候不够认真呢？";
        } else {
            msg = String.format("您在当前语音室收到了%d个赞。", likeCount);
        }
        DialogUtils.showMessage("获赞信息", msg, false, this);
    }

    /**
     * Marks the bubble as sending (state 1) and shows its progress if it is on screen.
     */
    public void showItemAnimation(int index) {
        if (chatAdapter == null || chatAdapter.getMessage(index) == null) return;
        chatAdapter.getMessage(index).sendState = 1;
        MatchChatListAdapter.BaseMessageViewHolder holder = findChatHolder(index);
        if (holder != null) {
            holder.showSendProgress();
        }
    }

    /**
     * Stops whichever clip is running, clears evaluated, redraws, and moves on unless the current
     * line is the last.
     */
    public void stopAndAdvance() {
        if (AudioPlayer.getInstance().isPlayingId(4)) {
            AudioPlayer.getInstance().stop();
            hideLoadingWheel();
        } else if (AudioPlayer.getInstance().isPlayingId(3) || AudioPlayer.getInstance().isPlayingId(0)) {
            stopAudioPlayer();
            resetChatState();
        }
        evaluated = false;
        refreshView();
        if (currentLine < talkData.lines.size() - 1) {
            advanceToNextLine();
        }
    }

    /**
     * Despite the name, checks network availability; the download paths use it before fetching.
     */
    public boolean hasRecordPermission2() {
        return DialogUtils.isNetworkAvailable(this);
    }
    private ViewGroup videoPanel;

    /**
     * Marks the bubble's send state as error (2) and shows its error icon if it is on screen.
     */
    public void updateLineStatus(int position) {
        MatchChatListAdapter adapter = chatAdapter;
        if (adapter != null && adapter.getMessage(position) != null) {
            chatAdapter.getMessage(position).sendState = 2;
            MatchChatListAdapter.BaseMessageViewHolder holder = findChatHolder(position);
            if (holder != null) {
                holder.showSendError();
            }
        }
    }

    /**
     * Ends a take. The hint text tells a kept take from a cancelled one: "上滑取消" is shown unless
     * the finger was slid above the button when it was released.
     */
    public void onEventMainThread(AppEvents.RecordStopEvent event) {
        if (gestureHintText.getText().equals("上滑取消")) {
            stopRecording();
            // The take is renamed before validation, because checkRecordValid looks for the final
            // name.
            renameAudioFile();
            TalkLine line = talkData.lines.get(currentLine);
            if (checkRecordValid(line.role, line.index)) {
                showSendButton();
                // the take is kept: the record state shows its send button
                hasRecorded = true;
                refreshView();
                evaluated = true;
                submitCurrentLine();
            }
        } else {
            // A cancelled take deletes its temporary file, so a later rename cannot pick it up.
            deleteRecordedFile();
        }
        hideHintView();
    }

    /**
     * Fades in each visible role's check mark, 500 ms apart, then fades out the all-done view and
     * fades in the video panel or the complete panel. With three visible roles the marks start at
     * 0, 500 and 1000 ms, and the fade-out at 1750 ms.
     */
    public void onEvent(AppEvents.ShowRoleResultEvent event) {
        allRoleCompleteView.setClickable(false);
        int delay = 0;
        // fade in each role's mark one after another
        for (int i = 0; i < filteredRoles2.size(); i++) {
            final RoleAdapter.RoleViewHolder holder = (RoleAdapter.RoleViewHolder) chatList.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
                        fadeIn.setDuration(500L);
                        fadeIn.setFillAfter(true);
                        holder.checkMark.setVisibility(View.VISIBLE);
                        holder.checkMark.startAnimation(fadeIn);
                    }
                }, delay);
                delay += 500;
            }
        }
        // The last mark's fade lasts 500 ms, so the fade-out starts 250 ms before it ends.
        delay += 250;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation fadeOut = new AlphaAnimation(1.0F, 0.0F);
                fadeOut.setDuration(250L);
                fadeOut.setFillAfter(false);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        allRoleCompleteView.setVisibility(View.GONE);
                        allRoleCompleteView.setClickable(true);
                        Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
                        fadeIn.setDuration(500L);
                        fadeIn.setFillAfter(true);
                        // Rooms with videos end on the teacher-class panel; others end on the
                        // post-voice panel.
                        if (talkData.videos != null && talkData.videos.size() > 0) {
                            videoPanel.setVisibility(View.VISIBLE);
                            videoPanel.startAnimation(fadeIn);
                        } else {
                            completePanel.setVisibility(View.VISIBLE);
                            completePanel.startAnimation(fadeIn);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}

                    @Override
                    public void onAnimationStart(Animation animation) {}
                });
                allRoleCompleteView.startAnimation(fadeOut);
            }
        }, delay);
    }

    /**
     * A recording error deletes the temporary take and hides the overlay, keeping no partial file.
     */
    public void onEventMainThread(AppEvents.RecordErrorEvent event) {
        AppUtils.showLongToast("录音出错，请重新进入语音室重试");
        deleteRecordedFile();
        hideHintView();
    }

    /**
     * Reloads the records when the changed users include the current user, compared as strings.
     */
    public void onEvent(AppEvents.UserListChangedEvent event) {
        Set<String> userIds = event.userIds;
        if (userIds != null && !userIds.isEmpty()) {
            for (String userId : event.userIds) {
                if (String.valueOf(SyncManagerHolder.getInstance().getUserId()).equals(userId)) {
                    loadData();
                    return;
                }
            }
        }
    }

    /**
     * Follows the player: states -1, 0 and 3 reset the bubble highlight, with 0 and 3 then showing
     * the playing or standard-voice marker. State 4 animates the selected bubble for positions
     * above 0.
     */
    public void onEvent(AppEvents.PlayerStateEvent event) {
        switch (event.state) {
            case -1:
                resetChatState();
                break;
            case 0:
                resetChatState();
                chatAdapter.showPlayingVoice();
                break;
            case 3:
                resetChatState();
                chatAdapter.showStandardVoice();
                break;
            case 4:
                int position = event.position;
                if (position > 0) {
                    animateSelectedBubble(position, event.duration);
                }
                break;
        }
    }

    /**
     * Redraws when dialog playback starts (0 or 3) and keeps the selected bubble in view. On
     * finish (4), the first time in record state without a take, it points the user to the avatar.
     */
    public void onEvent(AppEvents.DialogPlayStateEvent event) {
        int state = event.state;
        int position = chatAdapter.getSelectedPosition();
        switch (state) {
            case 0:
            case 3:
                refreshView();
                // Math.max keeps a position of -1, meaning no selection, from being used as a
                // scroll target.
                chatList2.smoothScrollToPosition(Math.max(0, position));
                break;
            case 4:
                resetChatState();
                if (uiState == UI_STATE.VOICE_RECORD_STATE && !hasRecorded
                        && !AppPreferences.hasHint("hint_first_use_match_talk_room_standard_voice_hint")) {
                    AppPreferences.setHint(true, "hint_first_use_match_talk_room_standard_voice_hint");
                    showShowcaseHint();
                }
                refreshView();
                break;
        }
    }

    /**
     * Redraws the panels on replay states 0, 3 and 4.
     */
    public void onEvent(AppEvents.ReplayStateEvent event) {
        switch (event.state) {
            case 0:
            case 3:
            case 4:
                refreshView();
                break;
        }
    }

    /**
     * Handles socket messages with op "user" and cmd "user_like"; other ops and commands are
     * ignored.
     */
    public void onEvent(AppEvents.SocketMessageEvent event) {
        String op = event.message.optString("op");
        JSONObject data = event.message.optJSONObject("data");
        if (op.equals("user")) {
            String cmd = data.optString("cmd");
            if (cmd.equals("user_like")) {
                onLikeReceived(data);
            }
        }
    }

    /**
     * Sends the tapped records when a full submit is not allowed. On success it claims the reward
     * and leaves evaluation; on failure handleResponse decides what is shown.
     */
    public class SaveLinesTask extends ProgressTask {
        public ArrayList<SortedEntry> lines;
        public String tag;

        public SaveLinesTask(String progress) {
            super(progress);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // eventIndex is the same offset that FetchDataTask sends.
            boolean result = SyncManagerHolder.getInstance().likeMatchGroupMessages(tag, lines, eventIndex);
            if (!result && NetworkUtils.getLastErrorCode() == 2) {
                result = SyncManagerHolder.getInstance().likeMatchGroupMessages(tag, lines, eventIndex);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // 999 is the lineId the reward claim carries for this path.
                delayMillis = 999;
                requestReward();
                if (uiState == UI_STATE.EVALUATE_STATE)
                    advanceToNextLine();
            } else {
                String msg = NetworkUtils.getLastErrorMessage();
                int code = NetworkUtils.getLastErrorCode();
                handleResponse(code, msg, false);
            }
        }
    }

    /**
     * Fetches the room's records, candidate records and per-line words in the background, then
     * hands them to onRecordsLoaded, or shows the network error.
     */
    public class FetchDataTask extends ProgressTask {
        public boolean reload;
        private ArrayList<String> words;
        private ArrayList<SortedEntry> roles;
        private ArrayList<SortedEntry> lines;

        public FetchDataTask(String progress) {
            super(progress);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            lines = new ArrayList<>();
            roles = new ArrayList<>();
            words = new ArrayList<>();

            // Sends the number of other roles (roles − 1) and of lines along with the offset; the
            // three output lists are filled in place.
            boolean result = SyncManagerHolder.getInstance().
                    loadGroupMatchMessages(currentFilePath, eventId, talkData.roles.size() - 1,
                            talkData.lines.size(), eventIndex, reload, lines, roles, words);
            if (!result && NetworkUtils.getLastErrorCode() == 2)
                result = SyncManagerHolder.getInstance().
                        loadGroupMatchMessages(currentFilePath, eventId, talkData.roles.size() - 1,
                                talkData.lines.size(), eventIndex, reload, lines, roles, words);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                onRecordsLoaded(lines, roles, words);
            } else {
                String msg = NetworkUtils.getLastErrorMessage();
                int code = NetworkUtils.getLastErrorCode();
                showNetworkError(code, msg);
            }
        }
    }

    /**
     * Posts the take durations and any selected records, then applies the result through
     * submitResults or handleResponse. finalSubmit separates the post-voice button from the
     * intermediate submits.
     */
    public class SubmitTask extends ProgressTask {
        public boolean finalSubmit;
        public ArrayList<ArrayList<Number>> scores;
        public ArrayList<SortedEntry> lines;
        public String groupTag;
        public int level;

        public SubmitTask(String progressMessage) {
            super(progressMessage);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean result = SyncManagerHolder.getInstance()
                    .postGroupMatchVoice(eventId, level, finalSubmit, scores, lines, groupTag);
            if (!result && NetworkUtils.getLastErrorCode() == 2) {
                result = SyncManagerHolder.getInstance()
                        .postGroupMatchVoice(eventId, level, finalSubmit, scores, lines, groupTag);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // finalSubmit is passed on as byButton, which marks the record and posts
                // TalkFinishedEvent.
                submitResults(finalSubmit);
            } else {
                String msg = NetworkUtils.getLastErrorMessage();
                int code = NetworkUtils.getLastErrorCode();
                handleResponse(code, msg, finalSubmit);
            }
        }
    }

    /**
     * A LinearLayoutManager whose smooth scrolls move at a fixed 300 ms per inch of travel; both
     * the dialog list and the role strip use it.
     */
    public static class SpeedLinearLayoutManager extends LinearLayoutManager {

        private static final float MILLISECONDS_PER_INCH = 300f;
        public SpeedLinearLayoutManager(Context context) {
            super(context);
        }

        public SpeedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public SpeedLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, final int position) {

                LinearSmoothScroller linearSmoothScroller =
                        new LinearSmoothScroller(recyclerView.getContext()) {
                            @Override
                            public PointF computeScrollVectorForPosition(int targetPosition) {
                                return SpeedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                            }

                            @Override
                            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                                // Milliseconds per pixel: 300 divided by the density, so at 480
                                // dpi each pixel takes 0.625 ms and 480 pixels (one inch) take 300
                                // ms.
                                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                            }


                        };

                linearSmoothScroller.setTargetPosition(position);
                startSmoothScroll(linearSmoothScroller);

        }
    }
}
