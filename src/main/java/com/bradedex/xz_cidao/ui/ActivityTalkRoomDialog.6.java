package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.software.shell.fab.ActionButton;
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
import com.bradedex.xz_cidao.ui.widget.AutoMeasureGridView;
import de.greenrobot.event.EventBus;
import events.AppEvents;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import analytics.PracticeHolder;
import manager.SoundEffects;
import analytics.SyncManagerHolder;

public class ActivityTalkRoomDialog extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public static final String DUBBING_HINT_FORMAT = "今天配《%s》，要认真配音哦。%s，就能" +
            "听到老师的讲解了。";
    private RecyclerView chatList2;
    private RecyclerView chatList;
    private ActionButton nextButton;
    private ViewGroup bottomLayer;
    private ActionButton sendButton;
    private AutoMeasureGridView evaluateGridView;
    private FrameLayout evaluateContainer;
    private ActionButton recordButton;
    private ViewGroup contentContainer;
    private ProgressWheel loadingWheel;
    private Toolbar toolbar;
    int eventIndex;
    boolean isAutoMode = false;
    boolean evaluated = false;
    Handler mainHandler = new Handler();
    int delayMillis = 1000;
    private MatchChatListAdapter chatAdapter;
    private Map<String, ChatMessage> cachedChatMessages;
    private Map<String, Integer> nameToMemberId;
    private ArrayList<SortedEntry> allRecords = new ArrayList<>();
    private ArrayList<SortedEntry> candidateRecords = new ArrayList<>();
    private ArrayList<TalkRoomItem> filteredRoles = new ArrayList<>();
    private ArrayList<TalkRoomItem> filteredRoles2 = new ArrayList<>();
    private ArrayList<ArrayList<Number>> allScores = new ArrayList<>();
    private ArrayList<ArrayList<Number>> roleScores = new ArrayList<>();
    private boolean isRoleMode = false;
    private int playerRole = -1;
    private String currentRoleName2 = "";
    private int lastIndex = -1;
    private SortedEntry currentRecord;
    private int eventPosition = -1;
    private int activeRoleIndex = -1;
    private TalkRoomData talkData = new TalkRoomData();
    private Mp3Recorder recorder;

    private enum UI_STATE {SELECT_ROLE_STATE, BEFORE_ROLE_PLAY_STATE, VOICE_PLAY_STATE,
        VOICE_RECORD_STATE, BEFORE_EVALUATE_STATE, EVALUATE_STATE}

    /**
     * -2 means role selection. onRecordsLoaded sets -1 when selection is skipped. startRolePlay
     * reads talkData.lines.get(currentLine), so it must be a valid index (0 or more) before that
     * call.
     */
    private int currentLine = -2;
    private UI_STATE uiState = UI_STATE.SELECT_ROLE_STATE;
    private int currentIndex2;
    private int currentRoleIdx = 0;
    private ArrayList evalResults = new ArrayList<>();
    private Map<Integer, String> idNameMap;
    private boolean initialized = false;
    private Handler timerHandler = new Handler();
    /**
     * Only message what 0 starts role play, and it sets initialized first so startRolePlay runs
     * with the flag already true. Other message codes are ignored.
     */
    private final Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                initialized = true;
                startRolePlay();
            }
        }
    };

    /**
     * Recomputes each role's checked flag from roleScores. finished is true only when the current
     * record's extraIndex is 4 and the role is checked. A QuestionEvent is posted only when a role
     * goes from unchecked to checked, so refreshing again does not post it twice.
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

            if (!oldChecked && role.checked) {
                EventBus.getDefault().post(new AppEvents.QuestionEvent(i));
            }
            filteredRoles2.add(role);
        }

        // find first unchecked role
        for (int i = 0; i < filteredRoles2.size(); i++) {
            if (!filteredRoles2.get(i).checked) {
                currentRoleIdx = i;
                break;
            }
        }

        if (!isAutoMode) {
            // Scrolls only past the first three roles and only for an index that exists in
            // filteredRoles2.
            if (currentRoleIdx > 2 && currentRoleIdx < filteredRoles2.size()) {
                chatList.scrollToPosition(currentRoleIdx);
            }
        }
    }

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
                        // Drops every pending step on mainHandler so queued auto-mode steps cannot
                        // run after the stop.
                        mainHandler.removeCallbacksAndMessages(null);
                        allScores.clear();
                        // addAll copies only the outer list, so allScores and roleScores now share
                        // the same inner score lists.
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
     * Keeps candidateRecords and filteredRoles parallel, so index i of one pairs with index i of
     * the other. Each role gets at most the first matching record. Roles with a member id of 0 or
     * less, or with no matching record, are left out of both lists.
     */
    private void filterRecords() {
        candidateRecords.clear();
        filteredRoles.clear();
        for (int i = 0; i < talkData.roles.size(); i++) {
            TalkRoomItem item = talkData.roles.get(i);
            // Unboxing the map value means every role name must be a key in nameToMemberId. A
            // missing name throws NullPointerException.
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
     * Returns true when there are no roles at all.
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

    private boolean isSelectedRole() {
        return activeRoleIndex == lastIndex;
    }

    /**
     * Checks only that the file exists, not its length or content.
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
     * Both players are stopped first so the recorded line does not overlap other audio.
     */
    private void startRolePlay() {
        audio.AudioPlayer.getInstance().stop();
        AudioPlayer.getInstance().stop();
        resetChatState();
        refreshChatList();
        hideLoadingWheel();
        final TalkLine line = talkData.lines.get(currentLine);
        String path = buildRecordPath(line.role, line.index);
        playRecordedFile(path);
    }

    public class RewardTask extends ProgressTask {

        public int lineId;

        public RewardTask(String text) {
            super(text);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The results list is emptied before each fetch, and showRewardToast reads its first
            // element afterwards.
            evalResults.clear();
            int courseId = AppUtils.getCourseId(PracticeHolder.session.getBookName());
            boolean rewarded = SyncManagerHolder.getInstance().claimLikeGainPoints(
                    courseId, lineId, "voice_eval", evalResults);
            // A failed fetch is retried once, and only when the network type is 2.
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

    public boolean isOwnRecord(int sender) {
        return sender == SyncManagerHolder.getInstance().getUserId();
    }

    /**
     * role and index together name the recording file for this line via buildRecordPath and
     * buildVideoFilePath.
     */
    public static class TalkLine {
        public String role;
        public String audioUrl;
        public String audioUrl2;
        public String audioUrl3;
        public String text;
        public String category;
        public String contentNote;
        public String startTime;
        public String endTime;
        public String nickname;
        public String avatarUrl;
        public int index;
        public String imageUrl;
        public String backgroundName;
        public String dialogAudioUrl;
        public boolean checked;
        public boolean isDone = false;
    }

    /**
     * Item 0 reports the sender and item 1 plays the standard audio for the message's line.
     */
    public void showRecordMenu(final ChatMessage chatMessage, final int position) {
        String[] items = new String[] {"举报", "播放标准音"};
        new MaterialDialog.Builder(this)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which,
                                            CharSequence text) {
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
                            // Lines with an empty start time have no standard audio segment, so
                            // nothing is played.
                            if (line.startTime.equals("")) {
                                return;
                            }
                            // Tapping the selected row while player id 0 is playing acts as a stop
                            // toggle.
                            if (chatAdapter.getSelectedPosition() == position &&
                                    AudioPlayer.getInstance().isPlayingId(0)) {
                                stopAudioPlayer();
                                resetChatState();
                                refreshChatList();
                            } else {
                                ChatMessage message = chatAdapter.getItem(position);
                                if (message != null) {
                                    AudioPlayer.getInstance().stop();
                                    chatAdapter.setSelectedPosition(position);
                                    // The segment plays only when both start and end are set. The
                                    // times are parsed to milliseconds and bound one slice of the
                                    // dialog audio.
                                    if (!TextUtils.isEmpty(line.startTime) &&
                                            !TextUtils.isEmpty(line.endTime)) {
                                        chatAdapter.setPlayingPosition(position);
                                        int startTimeMs = parseTimeMs(line.startTime);
                                        int endTimeMs = parseTimeMs(line.endTime);
                                        playOrStopVoice(line.dialogAudioUrl, startTimeMs, endTimeMs);
                                    }
                                    // When the last row is played, chatList2 is scrolled to that
                                    // last row.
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

    /**
     * An empty saved key always gives false. key must not be null because key.equals is called on
     * it. An equal key older than 30 minutes also gives false.
     */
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

    public void showNextButton() {
        nextButton.setVisibility(View.VISIBLE);
    }

    /**
     * VIP users may always submit. Outside role mode everyone may.
     */
    public boolean isSubmitAllowed() {
        return SyncManagerHolder.getInstance().isStageFourReached() || !isRoleMode;
    }

    public void updateProgress(int total, int progress) {
        // A total of 0 or less is ignored, which also avoids dividing by zero. Example: total 4
        // and progress 1 give an instant progress of 0.25 and a spin speed of 250.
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
     * Checks run in a fixed order and stop at the first failure: file exists, reputation is at
     * least 90, duration is above zero, and duration is no longer than the line's own duration.
     * Only that first failure's message is shown.
     */
    public boolean checkRecordValid(String role, int lineIdx) {
        if (!hasRecordFile(role, lineIdx)) {
            AppUtils.showToast("录音文件不存在", 0);
            return false;
        }
        if (getReputation() < 90) {
            showBannedDialog();
            return false;
        }
        if (getAudioDuration(buildVideoFilePath(role, lineIdx)) <= 0.0F) {
            AppUtils.showToast("录音时间过短，请重录", 0);
            return false;
        }
        if (getAudioDuration(buildVideoFilePath(role, lineIdx)) > getLineDuration(lineIdx)) {
            DialogUtils.showMessage("读得太慢了",
                    "您要练习的再熟练一些，读得再快一些。",
                    false, this);
            return false;
        }
        return true;
    }

    public void refreshChatRecords() {
        fetchChatRecords();
    }

    public void showSendButton() {
        recordButton.setImageResource(R.drawable.ic_voice_rerecord_green);
        sendButton.setVisibility(View.VISIBLE);
        // The last line gets the post-and-submit icon. Every other line gets the plain send icon.
        if (currentLine == talkData.lines.size() - 1) {
            sendButton.setImageResource(R.drawable.ic_post_voice_and_submit);
            sendButton.setImageSize(27.0F);
        } else {
            sendButton.setImageResource(R.drawable.ic_talk_room_dialog_send_voice);
            sendButton.setImageSize(27.0F);
        }
    }

    public void loadData() {
        FetchDataTask task = new FetchDataTask("获取数据中...");
        // Review mode loads without reload.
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
        showRewardError();
    }

    public void hideChatLoading() {
        chatAdapter.hideLoadingItem();
    }

    public void showRewardToast() {
        // Nothing is shown when no result came back. The first result is formatted with %d, so it
        // must be an integral number.
        if (evalResults.size() > 0) {
            delayMillis = 1000;
            final String text = String.format("学习奖励\n我的金币+%d", evalResults.get(0));
            if (isReviewMode()) {
                // Both modes show the coin toast with sound effect 5 after 1.5 seconds.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SoundEffects.getInstance().play(5);
                        AppUtils.showLongToast(text);
                    }
                }, 1500L);
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SoundEffects.getInstance().play(5);
                        AppUtils.showLongToast(text);
                    }
                }, 1500L);
            }
        }
    }

    public void resetChatState() {
        chatAdapter.resetPlayState();
    }

    public void requestReward() {
        RewardTask task = new RewardTask("正在获取奖励中...");
        // lineId takes the current value of delayMillis.
        task.lineId = delayMillis;
        task.execute(new String[0]);
    }

    public void showNetworkError(int code, String message) {
        DialogUtils.showMessage("通信错误，请稍候重试",
                AppUtils.formatErrorMessage(code, message), true, this);
    }

    public void stopAudioPlayer() {
        AudioPlayer.getInstance().stop();
    }

    /**
     * When role selection is not needed, goes straight to the before-play state with currentLine
     * -1 and the first role.
     */
    public void onRecordsLoaded(ArrayList<SortedEntry> records, ArrayList<SortedEntry> newRecords,
                                ArrayList<String> names) {
        prepareRecords();
        mergeRecords(records, newRecords, names);
        if (playerRole == 0 && isReviewMode()) {
            EventBus.getDefault().post(new AppEvents.TalkRoomEvent(currentIndex2, eventPosition));
        }
        if (uiState == UI_STATE.SELECT_ROLE_STATE && !needsRoleSelection()) {
            uiState = UI_STATE.BEFORE_ROLE_PLAY_STATE;
            currentLine = -1;
            currentRoleIdx = 0;
        }
        if (!isAutoMode) {
            setupRoleGrid();
            initChatList();
        }
        refreshView();
        resetPlaybackState();
        // A reputation of 90 or less shows a dialog that cannot be cancelled, and both of its
        // buttons finish the activity. From 91 to 96 a one-time warning is shown instead.
        if (getReputation() <= 90) {
            new MaterialDialog.Builder(this)
                    .title("禁止发送语音")
                    .content("\u5443\u2026\u4f60\u5df2\u7ecf\u88ab\u7ba1\u7406\u5458\u4eba\u5de5\u5ba1\u6838\u5c01\u7981\uff0c\u7981\u6b62\u53c2\u4e0e\u8bed\u97f3\u5ba4\u6d3b\u52a8\u3002\u82e5\u662f\u60f3\u91cd\u65b0\u53c2\u4e0e\uff0c\u4f60\u53ef\u4ee5\u7533\u8bf7\u89e3\u5c01\uff0c\u8bf4\u660e\u7f18\u7531\u4ee5\u53ca\u4fdd\u8bc1\u4e0d\u518d\u72af\u6b64\u9519\u8bef\uff0c\u7ba1\u7406\u5458\u4f1a\u5b9a\u671f\u4eba\u5de5\u5ba1\u6838\uff0c\u89c6\u60c5\u51b5\u8003\u8651\u662f\u5426\u89e3\u5c01\u3002")
                    .cancelable(false)
                    .positiveText("申请解封")
                    .negativeText("退出")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                            requestUnban();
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
        } else if (getReputation() <= 96
                && !AppPreferences.hasHint("hint_talk_room_reputation_group_warning_hint")) {
            // The flag is saved before the dialog appears, so the warning shows only once even if
            // the dialog is never confirmed.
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
     * The timer is cancelled and the button reset even when no recording is running.
     */
    public void stopRecording() {
        if (recorder != null && recorder.isRecording()) {
            recorder.stop();
        }
        cancelTimer();
        resetRecordButton();
    }

    /**
     * lineIndexes are the indexes of the lines this role speaks. They are the line_idx part of the
     * chat cache keys.
     */
    public static class TalkRoomItem {
        public String imageUrl;
        public String roleName;
        public boolean checked;
        public String roleAvatar;
        public ArrayList<Integer> lineIndexes;
        public boolean finished;
    }

    /**
     * Base for background tasks that show a progress dialog the user cannot cancel. Subclasses
     * must call super.onPostExecute so the dialog is dismissed.
     */
    public class ProgressTask extends AsyncTask<String, String, Boolean> {

        private ProgressDialog progressDialog;

        public ProgressTask(String message) {
            progressDialog = new ProgressDialog(ActivityTalkRoomDialog.this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown only while this activity type is the current activity.
            if (progressDialog != null && CiDaoApplication.getCurrentActivity()
                    instanceof ActivityTalkRoomDialog) {
                progressDialog.show();
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            AppUtils.dismissDialogSafely(progressDialog);
        }
    }

}
