package com.bradedex.xz_cidao.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ChatMessage;
import com.bradedex.xz_cidao.module.SortedEntry;
import com.bradedex.xz_cidao.module.mp3recorder.Mp3Recorder;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.tool.PermissionUtils;
import com.bradedex.xz_cidao.ui.adapter.MatchChatListAdapter;
import analytics.SyncManagerHolder;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public class ActivityTalkRoomDialog extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    boolean mIsAutoPlay = false;
    Handler mHandler = new Handler();
    int announceDuration = 1000;
    /**
     * Each entry is [lineIndex, duration]. onVoiceUploadSucceeded keeps at most one entry per line
     * index.
     */
    private ArrayList<ArrayList<Number>> mSentItemArray = new ArrayList<>();
    private boolean isSendVoiceSucceed = false;
    private int mGroupSelectedIndex = -1;
    private String mGroupSelectedRole3 = "";
    private int mLastIndex = -1;
    private int mStartIndex = -1;
    private int eventId = 0;
    private int activeRoleIndex = -1;
    private TalkRoomData talkData = new TalkRoomData();
    /**
     * Position in the script: 0 and up is an index into talkData.lines. The negative values are
     * states: -4 is before evaluation, -3 is evaluation, -2 is role selection and -1 is before
     * role play. It starts at -2 to match the initial SELECT_ROLE_STATE.
     */
    private int currentLine = -2;
    private UI_STATE uiState = UI_STATE.SELECT_ROLE_STATE;
    private int currentRoleIdx = 0;
    private ArrayList<ChatMessage> chatItems;
    private RecyclerView chatList2;
    private MatchChatListAdapter chatAdapter;
    int playCount;
    private ArrayList<String> likerNames;
    private Map<String, ChatMessage> cachedChatMessages;
    private Map<String, Integer> nameToMemberId;

    public int getTalkScore() {
        return SyncManagerHolder.getInstance().getTalkScore();
    }

    public int getMaxTalkScore() {
        // Negative values from the sync manager are clamped to 0.
        return Math.max(0, SyncManagerHolder.getInstance().getUserTotalGroupLikeNum());
    }

    private boolean isLoading = false;
    boolean hasRecorded = false;

    private boolean initialized = false;
    private boolean isRecordTooLong = false;
    /**
     * Message 0 arrives once the button has been held for the long-press timeout; only then does
     * role play start.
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
    private ProgressWheel loadingWheel;
    private ActionButton sendButton;
    private SortedEntry currentRecord;

    private enum UI_STATE {
        SELECT_ROLE_STATE,
        BEFORE_ROLE_PLAY_STATE,
        VOICE_PLAY_STATE,
        VOICE_RECORD_STATE,
        BEFORE_EVALUATE_STATE,
        EVALUATE_STATE
    }

    /**
     * A preset avatar key takes priority over imageUrl. An unknown key leaves the view unchanged
     * and does not fall back to the URL.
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
            // A cached image is decoded directly; otherwise it is downloaded first and decoded in
            // the callback.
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

    public void setWaitingForResponse(boolean loading) {
        isLoading = loading;
    }

    public void uploadVoiceFile(final int groupIdx, final String filePath, String putVoiceUrl) {
        // An empty upload URL takes the failure path at once, without starting a task.
        if (TextUtils.isEmpty(putVoiceUrl)) {
            AppUtils.showLongToast("Error, no put voice url");
            onVoiceUploadFailed(groupIdx);
            return;
        }
        ConnectTask task = new ConnectTask();
        // token carries the local recording path; doInBackground uploads that file to uploadUrl.
        task.talkId = currentFilePath;
        task.uploadUrl = putVoiceUrl;
        task.token = filePath;
        task.lineIndex = groupIdx;
        task.execute();
    }

    public void onVoiceUploadFailed(int lineIndex) {
        markItemSent(lineIndex);
    }

    public void clearVoiceUnread(int lineIdx) {
        if (chatAdapter == null)
            return;
        if (chatAdapter.getMessage(lineIdx) == null)
            return;
        // sendState 1 marks an upload in progress; 0 clears it.
        chatAdapter.getMessage(lineIdx).sendState = 0;
        MatchChatListAdapter.BaseMessageViewHolder holder = findChatHolder(lineIdx);
        if (holder != null)
            holder.hideSendProgress();
    }

    /**
     * Unlike clearVoiceUnread, this requires chatAdapter and the message at lineIndex to exist.
     */
    public void clearVoiceUnreadAndRefresh(int lineIndex) {
        chatAdapter.getMessage(lineIndex).sendState = 0;
        MatchChatListAdapter.BaseMessageViewHolder holder = findChatHolder(lineIndex);
        if (holder != null)
            holder.hideSendError();
    }

    public void onVoiceUploadSucceeded(int lineIdx) {
        if (chatAdapter.getMessage(lineIdx) == null) {
            AppUtils.showLongToast("出错啦：数据为空 onVoiceSendSucceed");
            return;
        }
        clearVoiceUnread(lineIdx);
        ArrayList<Number> itemRecord = new ArrayList<>();
        itemRecord.add(lineIdx);
        itemRecord.add(chatAdapter.getMessage(lineIdx).duration);
        // A re-upload of the same line replaces the old entry, so the latest duration wins.
        for (int i = 0; i < mSentItemArray.size(); ++i) {
            ArrayList<Number> record = mSentItemArray.get(i);
            if (record.get(0).intValue() == lineIdx) {
                mSentItemArray.remove(record);
                break;
            }
        }
        mSentItemArray.add(itemRecord);
        isSendVoiceSucceed = true;
        // playChatMessage prefers a cached local file for voiceUrl. Deleting it makes the next
        // play download the new upload.
        if (null != currentRecord && !canPlayVideoList()) {
            String path = AudioPlayer.toLocalPath(AppUtils.getGroupVoiceUrl(currentRecord.total,
                    currentRecord.status, lineIdx));
            File file = new File(path);
            if (file.exists())
                file.delete();
        }
        // Only the upload of the last line can finish the round. Every sentence of the chosen role
        // must have a sent record first.
        if (lineIdx == talkData.lines.size() - 1) {
            if (!hasAllSentences(mSentItemArray, talkData.roles.get(currentRoleIdx))) {
                AppUtils.showLongToast("未完成当前角色，请检查是否有语音上传失败");
                return;
            }
            advanceToNextLine();
        }
    }


    public void advanceToNextLine() {
        // Drops every pending callback and message on mHandler so nothing queued for the previous
        // step runs after the state changes.
        mHandler.removeCallbacksAndMessages(null);

        // A real line that is not yet checked blocks advancing. A line is checked once it has been
        // played or a valid recording exists.
        if (currentLine < 0 || currentLine >= talkData.lines.size() || talkData.lines.get(currentLine).checked) {
            // The old position is captured before currentLine changes; the background comparison
            // below needs it.
            int fromLine = this.currentLine;
            if (currentLine == this.talkData.lines.size() - 1) {
                filterRecords();
                if (this.hasLikes()) {
                    this.currentLine = -4;
                } else {
                    this.currentLine = -2;
                    if (this.canRecord()) {
                        // The round is submitted only after at least one upload succeeded.
                        if (this.isSendVoiceSucceed) {
                            announceDuration = 1000;
                            ArrayList<SortedEntry> entryArray = new ArrayList<>();
                            SubmitTask postTask = new SubmitTask("通信中");
                            postTask.sessionToken = SyncManagerHolder.getInstance().getSessionToken();
                            postTask.sentItems = mSentItemArray;
                            postTask.recordList = entryArray;
                            postTask.talkId = currentFilePath;
                            postTask.isRetry = false;
                            postTask.execute();
                        }
                    }
                }
            } else {
                ++this.currentLine;
            }

            // Audio is stopped and the chat state reset before the new step adds messages.
            resetPlaybackState();

            if (this.currentLine == -4) {
                this.uiState = UI_STATE.BEFORE_EVALUATE_STATE;
            } else if (this.currentLine == -3) {
                this.uiState = UI_STATE.EVALUATE_STATE;
            } else if (this.currentLine == -2) {
                this.uiState = UI_STATE.SELECT_ROLE_STATE;
                // Group mode keeps its offset per eventId; other modes keep one offset per file.
                if (mGroupSelectedIndex == 2) {
                    AppPreferences.addMatchGroupOffset(this.currentFilePath, eventId, 1);
                } else {
                    AppPreferences.addMatchGroupOffset(this.currentFilePath, 1);
                }
                this.playCount++;
                this.mIsAutoPlay = true;
            } else if (this.currentLine == -1) {
                this.uiState = UI_STATE.BEFORE_ROLE_PLAY_STATE;
                // Entering -1 clears the checked flags so every line blocks again in the new
                // round.
                this.resetCheckedFlags();
            } else {
                String currentRoleName = this.talkData.roles.get(this.currentRoleIdx).roleName;
                TalkLine line = this.talkData.lines.get(this.currentLine);

                // Lines of the user's chosen role are recorded; lines of all other roles are
                // played.
                if (currentRoleName.equals(line.role)) {
                    // Record Mode
                    this.uiState = UI_STATE.VOICE_RECORD_STATE;
                    ChatMessage item = new ChatMessage();
                    item.userName = SyncManagerHolder.getInstance().getLocalTag();
                    item.userId = SyncManagerHolder.getInstance().getUserId();
                    item.lineIndex = line.index;
                    item.roleName = line.role;
                    item.audioUrl2 = line.audioUrl2;
                    item.audioUrl3 = line.audioUrl3;
                    // contentNote, when present, is shown instead of text.
                    item.text = TextUtils.isEmpty(line.contentNote) ? line.text : line.contentNote;
                    // The avatar URL is dropped when it is identical to the shown text; an empty
                    // text always keeps it.
                    item.avatarUrl = TextUtils.isEmpty(item.text) || !item.text.equals(line.avatarUrl) ? line.avatarUrl : "";
                    item.imageUrl = line.imageUrl;

                    // A line that already has a sent record is shown with that voice and marked
                    // checked, so it does not have to be recorded again.
                    if (findFloatByKey(this.mSentItemArray, item.lineIndex) > 0 && currentRecord != null) {
                        item.duration = findFloatByKey(this.mSentItemArray, item.lineIndex);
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
                        item.waitingForRecord = true;
                        hasRecorded = false;

                        if (!TextUtils.isEmpty(line.startTime) && !TextUtils.isEmpty(line.endTime)) {
                            int startTime = parseTimeMs(line.startTime);
                            int endTime = parseTimeMs(line.endTime);
                            // parseTimeMs gives milliseconds, so a start of 1500 and an end of
                            // 4000 give a duration of 2.5 seconds.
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
                    item.avatarUrl = TextUtils.isEmpty(item.text) || !item.text.equals(line.avatarUrl) ? line.avatarUrl : "";
                    item.imageUrl = line.imageUrl;
                    appendChatMessage(item);
                    line.checked = true;
                }

                // The last line shows a check mark instead of the next arrow.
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

    public int getMinTalkScore() {
        return Math.max(0, SyncManagerHolder.getInstance().getUserGroupLikeNum());
    }

    @Override
    public void onBackPressed() {
        if (uiState != UI_STATE.SELECT_ROLE_STATE && hasMatchingItem()) {
            showStopDialog("是否中止扮演");
        } else {
            showExitDialog("退出语音室");
        }
    }

    /**
     * Starts recording into filePath; an IOException is only logged.
     */
    public void playRecordedFile(final String filePath) {
        if (TextUtils.isEmpty(filePath))
            return;
        try {
            mRecorder = new Mp3Recorder(new File(filePath));
            mRecorder.startRecording();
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
     * A release before the timeout leaves initialized false and only shows a hint. A release after
     * it goes to onRecordTooLong. Nothing happens when isRecordTooLong is already set.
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
     * Each press resets both flags and restarts the long-press timer, so a release before the
     * timeout cancels it.
     */
    public void onVoiceButtonPressed() {
        positionHintView();
        if (hasRecordPermission()) {
            initialized = false;
            isRecordTooLong = false;
            delayHandler.removeMessages(0);
            delayHandler.sendEmptyMessageDelayed(0, ViewConfiguration.getLongPressTimeout());
        } else {
            requestRecordPermission();
        }
    }

    public void appendChatMessage(ChatMessage item) {
        chatAdapter.addMessage(item);
        chatList2.scrollToPosition(chatAdapter.getItemCount() - 1);
    }

    public void resetPlaybackState() {
        AudioPlayer.getInstance().stop();
        resetChatState();
        refreshChatList();
        hideLoadingWheel();
    }

    /**
     * Sources are tried in order: the local recording, then a cached copy of voiceUrl, then a
     * download when the network is up. A segment is played only when both start and end times are
     * set.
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

    public void scrollToLatestMessage() {
        if (chatList2 == null || chatAdapter == null)
            return;
        chatList2.smoothScrollToPosition(chatAdapter.getItemCount() - 1);
    }

    /**
     * Returns null for an index outside the lines.
     */
    ChatMessage createChatMessage(int index) {
        if (index < 0 || index >= talkData.lines.size())
            return null;
        TalkLine line = talkData.lines.get(index);
        ChatMessage item = new ChatMessage();

        int userId = 0;
        if (nameToMemberId.containsKey(line.role))
            userId = nameToMemberId.get(line.role);

        if (userId != 0) {
            String mapKey = String.format("user_id%d-line_idx-%d", userId, line.index);
            if (cachedChatMessages.containsKey(mapKey)) {
                // The cached object itself is returned and updated in place.
                item = cachedChatMessages.get(mapKey);
                item.roleName = line.role;
                item.audioUrl2 = line.audioUrl2;
                item.audioUrl3 = line.audioUrl3;
                return item;
            }
            // On a cache miss, the message is built from the line as for an unassigned role.
            userId = 0;
        }

        if (userId == 0) {
            item.roleName = line.role;
            item.audioUrl2 = line.audioUrl2;
            item.audioUrl3 = line.audioUrl3;
            item.userId = 0;

            // These two fixed role names get userType 1 and user id 0.
            if (item.roleName.equals("旁白君") || item.roleName.equals("全员")) {
                item.userType = 1;
                item.userId = 0;
            } else {
                for (int i = 0; i < talkData.roles.size(); ++i) {
                    if (talkData.roles.get(i).roleName.equals(line.role)) {
                        // Other roles get distinct negative ids: role 0 becomes -1 and role 2
                        // becomes -3. A role name missing from roles keeps id 0.
                        item.userId = -1 - i;
                    }
                }
            }
            item.lineIndex = line.index;

            // Without both times, the line is text only with duration 0.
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
     * currentLine must be a valid line index.
     */
    public void submitCurrentLine() {
        TalkLine line = talkData.lines.get(currentLine);

        if (checkRecordingValid(line.role, line.index)) {
            line.checked = true;
            String filePath = buildVideoFilePath(line.role, line.index);
            float audioTimeLength = getAudioDuration(filePath);

            ChatMessage item = new ChatMessage();
            // Position currentLine in chatItems is taken to be this line's message, so it is
            // updated in place rather than appended.
            if (chatItems.size() > currentLine) {
                item = chatItems.get(currentLine);
                item.duration = audioTimeLength;
                item.localVoicePath = filePath;
                // The message stays pending until an upload result clears it.
                item.sendState = 1;
                item.startTime = "";
                item.endTime = "";
                item.text = TextUtils.isEmpty(line.contentNote) ? line.text : line.contentNote;
                item.avatarUrl = TextUtils.isEmpty(item.text) || !item.text.equals(line.avatarUrl) ? line.avatarUrl : "";
                item.imageUrl = line.imageUrl;
                item.waitingForRecord = false;
                chatAdapter.notifyItemChanged(currentLine);
            } else {
                item.userName = SyncManagerHolder.getInstance().getLocalTag();
                item.userId = SyncManagerHolder.getInstance().getUserId();
                item.userType = SyncManagerHolder.getInstance().getUserType();
                item.userAvatar = SyncManagerHolder.getInstance().getUserAvatar();
                item.userNickname = SyncManagerHolder.getInstance().getLocalTag();
                item.lineIndex = line.index;
                item.roleName = line.role;
                item.audioUrl2 = line.audioUrl2;
                item.audioUrl3 = line.audioUrl3;
                item.duration = audioTimeLength;
                item.localVoicePath = filePath;
                item.text = TextUtils.isEmpty(line.contentNote) ? line.text : line.contentNote;
                item.avatarUrl = TextUtils.isEmpty(item.text) || !item.text.equals(line.avatarUrl) ? line.avatarUrl : "";
                item.imageUrl = line.imageUrl;
                appendChatMessage(item);
            }

            // When recording is not uploaded, the line is treated as sent at once. If likerNames
            // has no entry for the line, nothing is uploaded and the message stays pending.
            if (canRecord()) {
                if (line.index < likerNames.size()) {
                    String roleName = likerNames.get(line.index);
                    uploadVoiceFile(currentLine, filePath, roleName);
                }
            } else {
                onVoiceUploadSucceeded(currentLine);
            }
        }
    }

    private Mp3Recorder mRecorder;
    private String currentFilePath;

    /**
     * Up to three attempts are made, stopping early on a 404. The callback runs on the UI thread
     * whether or not the download succeeded.
     */
    public static class AvatarDownloadTask extends AsyncTask<String, String, Boolean> {
        private String url, destFile;
        private Runnable callback;

        public AvatarDownloadTask(String url, String destFile, Runnable callback) {
            this.callback = callback;
            this.url = url;
            this.destFile = destFile;
        }

        public AvatarDownloadTask(String url, String destFile) {
            this.url = url;
            this.destFile = destFile;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = false;
            int maxRetry = 3;
            while (!success && maxRetry > 0) {
                success = FileDownloader.download(url, destFile);
                // Stop retrying when the file does not exist on the server
                if (NetworkUtils.getLastErrorCode() == 404) {
                    break;
                }
                maxRetry--;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (callback != null) {
                callback.run();
            }
        }
    }

    /**
     * Up to three upload attempts are made. The result is reported to the activity on the UI
     * thread.
     */
    public class ConnectTask extends AsyncTask<String, String, Boolean> {
        public String talkId;
        public String uploadUrl;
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

    public void hideLoadingWheel() {
        if (loadingWheel == null)
            return;
        // Only a visible wheel is stopped and hidden.
        if (loadingWheel.getVisibility() == View.VISIBLE) {
            loadingWheel.stopSpinning();
            loadingWheel.setVisibility(View.GONE);
        }
    }

    public static class TalkRoomItem {
        public String roleName;
        public String roleAvatar; // This is not URL but string key in AppUtils for preset avatars
        public String imageUrl;
        public ArrayList<Integer> lineIndexes;
        public boolean checked;
        public boolean finished;
    }

    public static class TalkLine {
        public String role;
        public String audioUrl;
        public String audioUrl2;
        public String audioUrl3;
        public String text;
        public String contentNote;
        public String avatarUrl;
        public String startTime;
        public String endTime;
        public String backgroundName;
        public String imageUrl;
        public int index;
        public String nickname;
        public String bgUrl;
        public String dialogAudioUrl;
        public boolean checked;
        public boolean isDone = false;
    }

}
