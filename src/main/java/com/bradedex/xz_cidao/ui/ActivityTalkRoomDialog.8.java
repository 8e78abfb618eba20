package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import analytics.AnalyticsReporterHolder;
import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import cimi.com.easeinterpolator.EaseExponentialInOutInterpolator;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ChatMessage;
import com.bradedex.xz_cidao.module.SortedEntry;
import com.bradedex.xz_cidao.module.mp3recorder.Mp3Recorder;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.ui.adapter.MatchChatListAdapter;
import com.bradedex.xz_cidao.ui.adapter.RoleAdapter;
import com.bradedex.xz_cidao.ui.animation.ViewRotateAnimation;
import de.greenrobot.event.EventBus;
import events.AppEvents;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Screen for a role-played dialog: it shows lines, records the player's voice, swaps or reports
 * other members' recordings and submits scores. It closes itself when practice data, the group tag
 * or the room type is missing.
 */
public class ActivityTalkRoomDialog extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String MSG_ASSIGNED_LISTEN_FORMAT = "今天配《%s》，要认真配音哦。%s，就能听到老师的讲解了。";
    private static final int RECORD_PERMISSION_REQUEST_CODE = 0x1;
    private ViewGroup contentContainer;
    private ArrayList<ChatMessage> chatItems;
    private MatchChatListAdapter chatAdapter;
    String currentRoleName;
    String dataUrl;
    int currentIndex;
    int eventIndex;
    private Map<String, ChatMessage> cachedChatMessages;
    private Map<String, Integer> nameToMemberId;
    private Map<Integer, String> idNameMap;
    private RecyclerView chatList;
    private int currentIndex2;
    private ViewGroup nextRoleView;
    private String currentFilePath;
    private ViewGroup completePanel;
    private ViewGroup bottomLayer;
    private Mp3Recorder recorder;
    boolean isAutoMode = false;
    boolean evaluated = false;
    int delayMillis = 1000;
    private ArrayList<SortedEntry> allRecords = new ArrayList<>();
    private ArrayList<SortedEntry> candidateRecords = new ArrayList<>();
    private ArrayList<TalkRoomItem> filteredRoles2 = new ArrayList<>();
    private ArrayList<ArrayList<Number>> allScores = new ArrayList<>();
    private ArrayList<ArrayList<Number>> roleScores = new ArrayList<>();
    private int playerRole = -1;
    private String currentRoleName2 = "";
    private String currentRoleName3 = "";
    private int currentRound = 0;
    private int pendingRoleIndex = -1;
    private int lastIndex = -1;
    private int eventPosition = -1;
    private int activeRoleIndex = -1;
    private int currentLineIndex = -1;
    private TalkRoomData talkData = new TalkRoomData();
    private int currentLine = -2;
    private int currentRoleIdx = 0;
    private boolean isLoading = false;
    private boolean initialized = false;
    private long lastPraiseTime = 0;
    // Message 0 marks the room as ready and starts the role play.
    private final Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            if (inputMessage.what == 0) {
                initialized = true;
                startRolePlay();
            }
        }
    };

    public static class TalkLine {
        public String role;
        public String text;
        public String audioUrl;
        public String avatarUrl;
        public String bgUrl;
        public String nickname;
        public String imageUrl;
        public String videoUrl;
        public String translation;
        public String note;
        public String roleId;
        public int index;
        public String startTime;
        public String endTime;
        public String tag;
        public boolean hidden;
        public boolean isDone = false;
    }

    public static class TalkRoomItem {
        public String roleName;
        public String displayName;
        public String avatarUrl;
        public ArrayList<Integer> lineIndexes;
        public boolean checked;
        public boolean finished;
    }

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
            AppUtils.showToast("我们收到了您的举报", Toast.LENGTH_SHORT);
        }
    }

    public class ProgressTask extends AsyncTask<String, String, Boolean> {
        private ProgressDialog progressDialog;

        public ProgressTask(String msg) {
            progressDialog = new ProgressDialog(ActivityTalkRoomDialog.this);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isValidApk) {
            super.onPostExecute(isValidApk);
            AppUtils.dismissDialogSafely(progressDialog);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityTalkRoomDialog)
                progressDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.startRolePlayView:
            case R.id.roleAvatorImage: {
                _adjustMemberMap();
                dismissShowcase();
                resetLikes();
            }
            // The two cases above have no break, so after adjusting the member map, dismissing the
            // showcase and resetting likes they also advance to the next line.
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
                if (evaluated) {
                    stopAndAdvance();
                } else {
                    // On the last line, advancing is refused while allScores still lacks sentences
                    // for the current role.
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
                // Does nothing once every line in roleScores has passed; otherwise auto mode
                // reloads data before advancing.
                if (allLinesPassed(roleScores)) {
                    return;
                } else {
                    if (isAutoMode) fetchData();
                    resetLikes();
                    advanceToNextLine();
                }
                break;
            case R.id.postVoiceView:
                if (allLinesPassed(roleScores)) {
                    delayMillis = 998;
                    // Submits the whole score set with an empty record list and submitAll set, and
                    // only after all role lines have passed.
                    ArrayList<SortedEntry> selectRescords = new ArrayList<>();
                    SubmitTask task = new SubmitTask("通信中");
                    task.level = SyncManagerHolder.getInstance().getLevel();
                    task.scores = allScores;
                    task.records = selectRescords;
                    task.groupTag = currentFilePath;
                    task.submitAll = true;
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_room_dialog);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // These checks run after setContentView, so each early finish() leaves before any views,
        // event registration or playback are set up.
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
        // The offset is keyed by the group tag, so the tag must be read and checked first.
        eventIndex = AppPreferences.getMatchGroupOffset(currentFilePath);
        playerRole = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_TYPE", -1);
        if (playerRole == -1) {
            finish();
            return;
        }
        // ProgressTask only shows its dialog when this activity is the registered current one, so
        // this must be set before any task runs. onResume sets it again after another screen took
        // its place.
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
            // The active role and line indexes start from the quest day count and step index
            // passed in. They stay -1 when the extras are absent.
            activeRoleIndex = lastIndex;
            currentLineIndex = eventPosition;
            loadLessonScenes();
            showLine(0);
            fetchData();
        } else {
            dataUrl = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_TALK_ROOM_DIALOG_DATA_URL");
            if (!TextUtils.isEmpty(dataUrl)) {
                loadRemoteDialog();
            } else {
                finish();
            }
        }

        // Only a toast follows a denial (see onRequestPermissionsResult), so the screen stays open
        // without recording permission.
        if (!hasRecordPermission()) {
            requestRecordPermission();
        }
    }

    @Override
    protected void onDestroy() {

        releaseResources();
        // The player comes from getInstance and is not owned by this activity, so it is stopped
        // here explicitly.
        AudioPlayer.getInstance().stop();
        hideLoadingWheel();
        lastPraiseTime = 0;
        recorder = null;
        isLoading = false;
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * greenrobot EventBus calls onEvent on the posting thread. This method touches views, so the
     * event must be posted from the main thread.
     */
    public void onEvent(AppEvents.PositionEvent e) {
        RoleAdapter.RoleViewHolder viewHolder = (RoleAdapter.RoleViewHolder) chatList.findViewHolderForAdapterPosition(e.position);
        // Nothing animates when no holder is found for the position.
        if (viewHolder != null) {
            Animation animation = new ViewRotateAnimation(viewHolder.circleView, 360);
            animation.setInterpolator(new EaseExponentialInOutInterpolator());
            animation.setDuration(1500);


            viewHolder.circleView.setAnimationEndCallback(new Runnable() {
                @Override
                public void run() {

                    viewHolder.nameView.setTextColor(getResources().getColor(R.color.talk_room_green_color));
                    viewHolder.avatarView.setBackgroundColor(0);
                    // The list is repositioned only when currentRoleIdx is past 2 and still inside
                    // filteredRoles2.
                    if (currentRoleIdx > 2 && currentRoleIdx < filteredRoles2.size())
                        chatList.scrollToPosition(currentRoleIdx);

                    // When every line has passed, nextRoleView fades out over 250 ms, is set to
                    // GONE, and then completePanel fades in over 500 ms. fillAfter keeps the panel
                    // visible at the end.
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
            // Room type 2 gets the thick completion stroke; all other types get the thin one.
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
     * Delivered on the main thread, unlike onEvent above.
     */
    public void onEventMainThread(AppEvents.RefreshEvent e) {
        showSlideToCancel();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps past the end of candidateRecords are ignored.
        if (position >= candidateRecords.size()) {
            return;
        }
        ArrayList<SortedEntry> records = new ArrayList<>();
        records.add(candidateRecords.get(position));
        // Exactly one tapped record is sent. canRecord decides whether it goes to SubmitTask or
        // TagTask.
        if (canRecord()) {
            delayMillis = 999;
            SubmitTask task = new SubmitTask("通信中");
            task.level = SyncManagerHolder.getInstance().getLevel();
            task.scores = allScores;
            task.records = records;
            task.groupTag = currentFilePath;
            task.submitAll = false;
            task.execute();
        } else {
            TagTask task = new TagTask("通信中");
            task.records = records;
            task.groupTag = currentFilePath;
            task.execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        onBackPressed();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseResources();
        hideLoadingWheel();
        AudioPlayer.getInstance().stop();
        if (chatAdapter != null) {
            stopVoicePlayback();
            resetPlaybackViews();
        }
        Handler handler = delayHandler;
        // Removing message 0 keeps startRolePlay from running while the screen is paused.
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
                // grantResults is empty when the permission request is interrupted, so that case
                // counts as a denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.showLongToast("录音权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。");
                }
                return;
            }
        }
    }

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
        if (record == null) {
            return false;
        }
        // Coins are checked before any map or list changes, so a refusal leaves the room
        // unchanged.
        if (10 > SyncManagerHolder.getInstance().getCurrentPoint()) {
            AppUtils.showLongToast("您的金币不足");
            return false;
        }
        allRecords.remove(record);
        // record.total is the member id that keys idNameMap and is stored as the value in
        // nameToMemberId.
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
        // The first remaining record whose member is not already assigned and that canFillRole
        // accepts takes over the role.
        for (int i = 0; i < allRecords.size(); i++) {
            SortedEntry entry = allRecords.get(i);
            if (!nameToMemberId.containsValue(entry.total) && canFillRole(allRecords.get(i), role)) {
                nameToMemberId.put(roleName, entry.total);
                idNameMap.put(entry.total, roleName);
                break;
            }
        }
        // When no replacement fits, the role maps to member id 0. reportRecord treats id 0 as
        // standard audio that cannot be reported.
        if (!nameToMemberId.containsKey(roleName)) {
            nameToMemberId.put(roleName, 0);
        }
        // lineIndex must be a valid chatItems index. The report task only runs when that line's
        // audio exists locally; otherwise only the thanks toast appears.
        if (new File(AudioPlayer.toLocalPath(chatItems.get(lineIndex).dialogAudioUrl)).exists()) {
            ReportTask task = new ReportTask();
            task.groupTag = currentFilePath;
            task.report = record;
            task.questId = questId;
            task.questIdx = lineIndex;
            task.execute();
        } else {
            AppUtils.showToast("我们收到了您的举报", Toast.LENGTH_SHORT);
        }
        // The maps must be updated first: every chat item of the role is rebuilt from
        // createChatMessage with the new member.
        for (int i = 0; i < chatItems.size(); i++) {
            ChatMessage item = chatItems.get(i);
            if (chatItems.get(i).roleName.equals(roleName)) {
                ChatMessage message = createChatMessage(i);
                item.memberId = message.memberId;
                item.nickname = message.nickname;
                item.avatarUrl = message.avatarUrl;
                item.dialogAudioUrl = message.dialogAudioUrl;
                item.text = message.text;
                item.imageUrl = message.imageUrl;
            }
        }
        chatAdapter.notifyDataSetChanged();
        return true;
    }

    public void reportRecord(SortedEntry report, int index) {
        // A null report, the player's own record, or a record with an empty title or member id 0
        // is never reported.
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

    public void updateChatItem(int index, ChatMessage item) {
        chatAdapter.insertMessage(item, index);
    }

    public void togglePlayRecordVoice() {
        // currentLine must be a valid index into talkData.lines, or get throws. The null check
        // only covers null entries.
        TalkLine line = talkData.lines.get(currentLine);
        if (line != null) {
            String path = getRecordFilePath(line.role, line.index);
            if (TextUtils.isEmpty(path)) {
                AppUtils.showLongToast("录音文件不存在");
                return;
            }
            // Player id 4 plays this recording. Ids 0 and 3 are stopped first, so only one source
            // sounds at a time.
            if (AudioPlayer.getInstance().isPlayingId(4)) {
                AudioPlayer.getInstance().stop();
                hideLoadingWheel();
            } else {
                if (AudioPlayer.getInstance().isPlayingId(0) || AudioPlayer.getInstance().isPlayingId(3)) {
                    stopVoicePlayback();
                    resetPlaybackViews();
                }
                AudioPlayer.getInstance().play(path, 4);
            }
        }
    }

    public void showRewardErrorDialog() {
        // One button retries requestReward and the other only dismisses. The dialog is built with
        // t(false).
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

    public void playOrStopVoice(String path, int index, int size) {

        // Any playback under id 0 is stopped, even of a different path, and that tap does not
        // start the new one.
        if (AudioPlayer.getInstance().isPlayingId(0)) {
            AudioPlayer.getInstance().stop();

        } else {
            playVoiceUrl(path, index, size);
        }
    }

    public void showLikeCountDialog() {
        int likeCount = getMinTalkScore();
        String msg;
        // Zero or a negative count both give the no-likes message.
        if (likeCount <= 0) {
            msg = "您还没有收到一个赞哦。是不是读得时候不够认真呢？";
        } else {
            msg = String.format("您在当前语音室收到了%d个赞。", likeCount);
        }
        DialogUtils.showMessage("获赞信息", msg, false, this);
    }

    public void showItemAnimation(int index) {
        if (chatAdapter == null || chatAdapter.getMessage(index) == null) return;
        // The state is set on the message even when no holder is found, so the stored message
        // keeps state 1.
        chatAdapter.getMessage(index).state = 1;
        MatchChatListAdapter.BaseMessageViewHolder holder = _findChatHolder(index);
        if (holder != null) {
            holder.showSendProgress();
        }
    }

    public void stopAndAdvance() {
        if (AudioPlayer.getInstance().isPlayingId(4)) {
            AudioPlayer.getInstance().stop();
            hideLoadingWheel();
        } else if (AudioPlayer.getInstance().isPlayingId(3) || AudioPlayer.getInstance().isPlayingId(0)) {
            stopVoicePlayback();
            resetPlaybackViews();
        }
        // evaluated is cleared before updateActionButtons runs. The screen advances only when a
        // later line exists.
        evaluated = false;
        updateActionButtons();
        if (currentLine < talkData.lines.size() - 1) {
            advanceToNextLine();
        }
    }

    public boolean hasRecordPermission2() {
        return DialogUtils.isNetworkAvailable(this);
    }

}
