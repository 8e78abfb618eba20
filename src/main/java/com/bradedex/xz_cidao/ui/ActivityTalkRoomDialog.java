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

public class ActivityTalkRoomDialog extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String VOICE_EVAL = "voice_eval";
    public static final int MODE_NONE = 0;
    public static final int MODE_SINGLE = 1;
    private static final int AUTO_PLAY_DELAY_MS = 2000;
    private static final String SIGN_KEY = "YOUR_MATCH_TALK_KEY";
    public static final int DELAY_MS_3000 = 3000;
    /**
     * 1000 × 60 × 30 = 1,800,000 ms, which is 30 minutes.
     */
    public static final int ROOM_TIMEOUT_MS = 1000 * 60 * 30;
    public static final int STATE_NONE = -1;
    public static final int STATE_FIRST = 0;
    public static final int STATE_SECOND = 1;
    public static final int STATE_THIRD = 2;
    public static final String MSG_ALL_ROLES_PUBLISH = "已完成全部角色，发布扮演就能收获同学们的点赞了。";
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
    String audioPath;
    private ViewGroup selectRoleView;
    String currentRoleName;
    int currentIndex;
    int eventIndex;
    private TextView hintText;
    private ActionButton nextButton;
    private SortedEntry currentRecord;
    private ViewGroup allRoleCompleteView;
    private ArrayList<String> likerNames;
    private Map<String, ChatMessage> cachedChatMessages;
    private Map<String, Integer> nameToMemberId;
    private Map<Integer, String> idNameMap;
    private ViewGroup bottomLayer;
    private ViewGroup bottomBar;
    private RecyclerView lineList;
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
    private ShowcaseView showcaseView = null;
    boolean autoPlay = true;
    boolean firstShow = true;
    boolean hasRecorded = false;
    boolean hasPlayed = false;
    boolean submitted = false;
    boolean evaluated = false;
    Handler mainHandler = new Handler();
    int intervalMs = 1000;
    private ArrayList<SortedEntry> reportableMembers = new ArrayList<>();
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
    private int currentRoleIdx = 0;
    private int activeRoleIndex = -1;
    private int selectedRoleIndex = -1;
    private int eventPosition = -1;
    private int recordCount = 0;
    private int playingIndex = -1;
    private int recordingIndex = -1;
    private TalkRoomData talkData = new TalkRoomData();
    private int currentLine = -2;
    private  UI_STATE uiState = UI_STATE.SELECT_ROLE_STATE;
    private int retryCount = 0;
    private boolean isRecording = false;
    private ArrayList evalResults = new ArrayList<>();
    private boolean isTimeout = false;
    private long lastPraiseTime = 0L;
    private Handler levelHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Maps msg.what onto image levels 1 to 9 through ascending thresholds. For example, 50
            // gives level 1, 79 gives level 5, and 90 gives level 9. The first matching branch
            // wins, so the thresholds must stay in increasing order.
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
    private Runnable recordStateRunnable = new Runnable() {
        @Override
        public void run() {
            pollRecordState();
        }
    };
    int dragOffset = 0;
    private boolean isRecordStopped = false;
    private Handler timerHandler = new Handler();
    /**
     * Ticks once a second, so dragOffset counts elapsed recording seconds. It keeps re-posting
     * itself until isRecordStopped is set, so setting that flag is the only thing that ends the
     * loop.
     */
    private Runnable countdownRunnable = new Runnable() {

        @Override
        public void run() {
            dragOffset++;
            // 倒计时提示
            if ((dragOffset >= getLineDuration(currentLine) - 10) && (dragOffset <= getLineDuration(currentLine))) {
                int laterTime = getLineDuration(currentLine) - dragOffset;
                cancelIcon.setVisibility(View.GONE);
                levelIcon.setVisibility(View.GONE);
                countdownText.setText(String.valueOf(laterTime));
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
                isRecordTooLong = true;
                onRecordTooLong();
            }
            if (!isRecordStopped) {
                timerHandler.postDelayed(this, 1000);
            }
        }
    };
    private final Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message code 0 counts as a timeout. isTimeout is set before onTimeout runs, so
            // that code already sees the flag.
            if (msg.what == 0) {
                isTimeout = true;
                onTimeout();
            }
        }
    };

    private void loadLikesIfAny() {
        // The like list is only fetched when there is a score above zero. Otherwise the count
        // dialog is shown without a network call.
        if (getMaxTalkScore() > 0) {
            new LoadLikesTask("正在加载获赞列表").execute();
        } else {
            showLikeCountDialog();
        }
    }

    private boolean isRecordTooLong = false;

    private void onRecordTooLong() {
        releaseResources();
    }

    private void onPlayingChanged(int lineIndex) {
        boolean isCurrentLine = lineIndex == currentLine;
        // Playback only advances automatically in play state, or in record state after the user
        // has both recorded and played back, and only for the line that just changed. The 700 ms
        // delay follows the end of playback. The last line never advances, because there is no
        // line after it.
        if ((uiState == UI_STATE.VOICE_PLAY_STATE || (uiState == UI_STATE.VOICE_RECORD_STATE && hasRecorded && hasPlayed)) && isCurrentLine) {
            playButton.setVisibility(View.VISIBLE);
            if (autoPlay) {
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
                // The hint flag is stored before the showcase is shown, so the record-button guide
                // appears at most once.
                if (!AppPreferences.hasHint("hint_first_use_match_talk_room_record_button_hint")) {
                    AppPreferences.setHint(true, "hint_first_use_match_talk_room_record_button_hint");
                    showRecordShowcase();
                }
            }
        }
    }

    private boolean hasLikes() {
        return candidateRecords.size() > 0;
    }

    /**
     * Each entry's first element is the line index it records. Empty entries are skipped and a
     * null list counts as containing nothing.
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
     * A role whose lineIndexes is empty counts as complete.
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

    private void showBannedDialog() {
        String negativeText = "退出语音室";
        // The neutral button's label and action depend on the same condition. Change both
        // together, or the button will say one thing and do another.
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
                // The activity always finishes, whether or not a progress event was posted.
                finish();
            }
        }).show();
    }

    private void resetLikes() {
        if (chatItems == null) {
            chatItems = new ArrayList<>();
        } else {
            chatItems.clear();
        }
        // The selection is cleared before the emptied list is bound again, so no stale selection
        // remains after a reset.
        chatAdapter.clearSelection();
        chatAdapter.setMessages(chatItems);
        scrollToLatestMessage();
    }

    private void onLikeReceived(JSONObject cmd) {
        String likerName = cmd.optString("user_name");
        JSONArray likeMsgList = cmd.optJSONArray("like_msg_list");
        // The break means a message adds at most one received like, even if the current user
        // appears more than once in the list.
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

    private void deleteRecordedFile() {
        // Requires currentLine to be a valid index into talkData.lines. It starts at -2, so a line
        // must be chosen before this is called.
        TalkLine sentence = talkData.lines.get(currentLine);
        // 删除该文件
        String fileName = buildRecordPath(sentence.role, sentence.index);
        File file = new File(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    private enum UI_STATE {
        SELECT_ROLE_STATE,
        BEFORE_ROLE_PLAY_STATE,
        VOICE_PLAY_STATE,
        VOICE_RECORD_STATE,
        BEFORE_EVALUATE_STATE,
        EVALUATE_STATE
    }

    public class LoadLikesTask extends ProgressTask {

        private ArrayList<String> likeUserIds = new ArrayList<>();

        public LoadLikesTask(String hint) {
            super(hint);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = SyncManagerHolder.getInstance().fetchUserLikeNames(likeUserIds);
            // A failed fetch is retried once, and only when NetworkUtils reports network type 2.
            if (!result && NetworkUtils.getLastErrorCode() == 2) {
                result = SyncManagerHolder.getInstance().fetchUserLikeNames(likeUserIds);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The super call dismisses the progress dialog, so it must run before any result
            // branch.
            super.onPostExecute(result);
            if (result) {
                // likeUserIds is filled by the fetch above before it is handed to the dialog.
                showScoreDialog(likeUserIds);
            } else {
                showScoreErrorDialog();
            }
        }
    }

    /**
     * A base task that shows a blocking progress dialog around the work. Subclasses override
     * doInBackground and must keep calling super.onPostExecute, or the dialog stays on screen.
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

    public static class TalkRoomData {

        public ArrayList<TalkRoomItem> roles;
        public ArrayList<TalkLine> lines;
        public ArrayList<VideoItem> videos;
    }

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
        public boolean isDone = false;
    }

    public static class TalkRoomItem {
        public String roleName;
        public String roleAvatar;
        public String imageUrl;
        /**
         * These hold line indexes, the same values matched against the first element of each
         * recTimeList entry.
         */
        public ArrayList<Integer> lineIndexes;
        public boolean checked;
        public boolean finished;
    }

}
