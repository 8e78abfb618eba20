package com.bradedex.xz_cidao.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.tool.misc.StringCipher;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.SortedEntry;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.mp3recorder.Mp3Recorder;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.ui.adapter.MatchChatListAdapter;
import com.bradedex.xz_cidao.ui.widget.AutoMeasureGridView;
import de.greenrobot.event.EventBus;
import events.AppEvents;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityTalkRoomDialog extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private static final String TALKROOM_KEY = "MATCH_TALK_KEY_PLACEHOLDER";
    private ArrayList<ArrayList<Number>> allScores = new ArrayList<>();
    private ArrayList<ArrayList<Number>> roleScores = new ArrayList<>();
    private int playerRole = -1;
    String currentRoleName;
    private String currentRoleName2 = "";
    private String currentRoleName3 = "";
    private int currentRound = 0;
    int currentIndex;
    private int currentIndex2;
    int eventIndex;
    /**
     * Stays 0 until loadRoomFromFile reads a nonzero event_id.
     */
    private int eventId = 0;
    /**
     * Starts at -2, outside every list index, until a line is chosen.
     */
    private int currentLine = -2;
    String audioPath;
    private RelativeLayout contentLayout;
    private LinearLayout likeNumberGroup;
    private TextView likeNumberText;
    private ViewGroup bottomBar;
    private TextView hintText;
    private ActionButton helpButton;
    private ViewGroup voiceBar;
    private ViewGroup bottomBar2;
    private AutoMeasureGridView evaluateGridView;
    private FrameLayout evaluateContainer;
    private ViewGroup actionPanel;
    private ViewGroup selectRoleView;
    private RecyclerView chatList;
    private ViewGroup nextRoleView;
    private ViewGroup allRoleCompleteView;
    private ViewGroup completePanel;
    private ViewGroup bottomLayer;
    private ActionButton recordButton;
    private ActionButton nextButton;
    private ProgressWheel loadingWheel;
    private ActionButton sendButton;
    private TextView banTextView;
    private ViewGroup recordStateHintGroup;
    private ImageView cancelIcon;
    private ImageView levelIcon;
    private ImageView cancelIcon2;
    private TextView gestureHintText;
    private TextView countdownText;
    private TextView finishText;
    private RecyclerView chatList2;
    private SimpleDraweeView avatarView;
    private ViewGroup contentContainer;
    private ImageView micIcon;
    private int activeRoleIndex = -1;
    private TalkRoomData talkData = new TalkRoomData();
    private UI_STATE uiState = UI_STATE.SELECT_ROLE_STATE;
    private MatchChatListAdapter chatAdapter;
    private boolean rewardSent = false;
    private SortedEntry currentRecord;
    private Mp3Recorder recorder;
    private String currentFilePath;
    private long lastPraiseTime = 0;
    private int eventPosition = -1;
    private int selectedIndex = -1;

    private Runnable recordStateRunnable = new Runnable() {
        @Override
        public void run() {
            pollRecordState();
        }
    };

    private enum UI_STATE {
        SELECT_ROLE_STATE,
        BEFORE_ROLE_PLAY_STATE,
        VOICE_PLAY_STATE,
        VOICE_RECORD_STATE,
        BEFORE_EVALUATE_STATE,
        EVALUATE_STATE
    }

    public static class TalkRoomData {
        public ArrayList<VideoItem> videos;
        public ArrayList<TalkRoomItem> roles;
        public ArrayList<TalkLine> lines;
    }

    public static class TalkRoomItem {
        // 组成一个角色的语句
        public String roleName;
        public String roleAvatar;
        public String imageUrl;
        public boolean checked;
        public boolean finished;
        /**
         * Positions in TalkRoomData.lines of the lines spoken by this role, in ascending order.
         */
        public ArrayList<Integer> lineIndexes;//LinesIndex
    }

    public static class TalkLine {
        /**
         * Position of the line in talkData.lines.
         */
        public int index;
        public String startTime;
        public String endTime;
        /**
         * The parsers store role_note in audioUrl, the avatar style in audioUrl2, the avatar URL
         * in audioUrl3, translation in avatarUrl, image_name in nickname and is_pangbai in isDone.
         */
        public String role;
        public String audioUrl;
        public String audioUrl2;
        public String audioUrl3;
        public String text;
        public String contentNote;
        public String avatarUrl;
        public String nickname;
        public String imageUrl;
        public String backgroundName;
        public String bgUrl;
        public String dialogAudioUrl;
        public boolean checked;
        public boolean isDone = false;
    }

    private void submitResults(boolean byButton) {
        roleScores.clear();
        // addAll copies the references, so roleScores and allScores share the same inner lists.
        roleScores.addAll(allScores);
        // Both events are posted before the view advances or refreshes. extraIndex is set only
        // when the submit comes from the button.
        if (byButton) {
            if (currentRecord != null) {
                currentRecord.extraIndex = 4;
            }
            EventBus.getDefault().post(
                    new AppEvents.TalkFinishedEvent()
            );
        }
        requestReward();
        // playerRole is -1 until a role is chosen, so the progress event is posted only for role
        // 0.
        if (playerRole == 0) {
            EventBus.getDefault().post(
                    new AppEvents.LessonProgressEvent(currentIndex2, eventPosition)
            );
        }

        if (uiState == UI_STATE.EVALUATE_STATE) {
            advanceToNextLine();
        } else {
            refreshView();
        }
    }

    private void clearHandler() {
        if (levelHandler != null) {
            levelHandler.removeCallbacksAndMessages(null);
        }
    }

    private int getLineDuration(int index) {
        int duration = 0;
        if (index >= 0 && index < talkData.lines.size()) {
            TalkLine line = talkData.lines.get(index);
            if (line.startTime.length() > 0 && line.endTime.length() > 0) {
                int startMs = parseTimeMs(line.startTime);
                int endMs = parseTimeMs(line.endTime);
                if (endMs > startMs) {
                    // Four times the line's span in seconds, rounded up, with a floor of 20. For
                    // example "0:01.5" to "0:04" gives 2500 ms, so 10, raised to 20; "0:00" to
                    // "0:07.25" gives 7250 ms, so 29.
                    duration = (int) Math.ceil((endMs - startMs) * 4 / 1000.0f);
                }
            }
        }
        // Also the result for an index out of range, an empty start or end time, or an end not
        // after the start.
        if (duration < 20) {
            duration = 20;
        }
        return duration;
    }

    private void showPraise(String sender) {
        // The score text is updated even when no sender is given.
        updateScoreText();
        if (TextUtils.isEmpty(sender)) return;
        // Toasts are limited to one per 2 s. lastPraiseTime moves only when a toast is actually
        // shown, and it starts at 0, so the first praise always shows.
        if (System.currentTimeMillis() - lastPraiseTime > 2000) {
            String name = String.format("%s赞了你！", sender);
            lastPraiseTime = System.currentTimeMillis();
            AppUtils.showToast(name, Toast.LENGTH_SHORT);
        }
    }

    private int parseTimeMs(String timeText) {
        int timeMs = 0;
        String[] parts = timeText.split(":");
        // Only "minutes:seconds" is accepted, for example "1:02.5" gives 62500. A value without a
        // colon, with two colons, or with a non-numeric part yields 0.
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

    private int getRecordLimit() {
        // Rounds 0 to 14 allow 1 recording and later rounds allow 3.
        if (currentRound < 15) {
            return 1;
        } else {
            return 3;
        }
    }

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

        // playerRole must be set before findViews runs. Role 2 shows contentContainer instead of
        // avatarView.
        if (playerRole != 2) {
            avatarView.setVisibility(View.VISIBLE);
            contentContainer.setVisibility(View.GONE);
        } else {
            avatarView.setVisibility(View.GONE);
            contentContainer.setVisibility(View.VISIBLE);
        }

        // These run after every view lookup because they depend on the fields assigned above.
        setupChatList();
        setupMemberGrid();
        setupRoleList();
        bindListeners();
    }

    private String buildRecordPath(String uid, int round) {
        // The name combines the user tag, currentFilePath, eventId, uid and round, so each round
        // gets its own file. eventId must be loaded first. The directory and the name are joined
        // with no added separator.
        String saveName = String.format("temp-%s-vp-%s-%d-%s-%d.mp3.zz", AppPreferences.getUserTag(), currentFilePath, eventId, uid, round);
        return AppUtils.getVcacheDir() + saveName;
    }

    // Sends the current recording volume to the handler every 100 ms.
    private void pollRecordState() {
        if (levelHandler != null) {
            if (recorder != null && recorder.isRecording()) {
                int volumeValue = recorder.getCurrentVolume();
                // The volume travels as the message's what value.
                levelHandler.sendEmptyMessage(volumeValue);
            }
            // Reschedules itself every 100 ms for as long as levelHandler exists, even while
            // nothing is recording. Only clearHandler stops the loop.
            levelHandler.postDelayed(recordStateRunnable, 100L);
        }
    }

    private void loadLessonScenes() {
        // Returns before clearing, so the data from the previous load stays in place.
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

        String dataString = AppUtils.readRawResource(AppUtils.getRawResourceId(currentRoleName));
        try {
            String jsonText = StringCipher.decrypt(TALKROOM_KEY, dataString);
            // Any JSON or decrypt failure is caught below. The lists were already cleared, so they
            // may be left empty or partly filled, and downloadMissingFiles still runs.
            JSONArray objs = (new JSONObject(jsonText)).getJSONArray("lessons");
            // 对话脚本
            JSONArray scripts = objs.getJSONObject(currentIndex).getJSONArray("scenes");
            // This local variable hides the field of the same name, so parsing leaves the field
            // untouched. The count runs across all scenes, so every index is a position in
            // talkData.lines.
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
                    // Only the value pangbaijun gets the avator_ prefix. Other avatar names are
                    // kept as given.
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
            exc.printStackTrace();
        }

        downloadMissingFiles();
    }

    private boolean loadRoomFromFile() {
        StringBuilder scriptJson = new StringBuilder();
        try {
            InputStream is = new FileInputStream(AudioPlayer.toLocalPath(audioPath));
            String line;
            // readLine strips line breaks, so the lines are joined without separators before
            // decryption.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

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
        // Cleared only after the file read succeeded. Any false return after this point leaves the
        // lists empty or partly filled.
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
            // An event_id of 0 is treated as an invalid room.
            if ( eventId == 0) {
                return false;
            }
            // Depends on both currentFilePath and the eventId just read, so currentFilePath must
            // be set before loading.
            eventIndex = AppPreferences.getMatchGroupOffsetWithIndex(currentFilePath, eventId);
            currentRoleName2 = obj.getString("talk_room_title");
            currentRoleName3 = obj.getString("talk_room_theme");
            // 视频列表
            if (obj.has("video_urls") && !obj.isNull("video_urls")) {
                JSONArray videoUrls = obj.getJSONArray("video_urls");
                for (int i = 0; i < videoUrls.length(); ++i) {
                    JSONObject obj2 = videoUrls.getJSONObject(i);
                    VideoItem item = new VideoItem();
                    if (obj2.has("name")) {
                        item.setTitle(obj2.getString("name"));
                    } else {
                        item.setTitle("视频" + (i + 1));
                    }
                    if (obj2.has("url")) {
                        item.setThumbnail(obj2.getString("url"));
                    }
                    // A video entry without a url is dropped. Untitled entries are numbered from
                    // 1.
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
                    // Lines from anyone other than 旁白君 must carry role_avator_url, or getString
                    // throws and the whole load returns false.
                    talkLine.audioUrl3 = String.format("%s%s", AppPreferences.toHostUrl("http://download.app-cdn.example/quest/dailyQuest/matchTalk/"), line.getString("role_avator_url"));
                }
                talkLine.text = line.getString("content");
                talkLine.contentNote = line.getString("content_note");
                if (line.has("translation")) {
                    talkLine.avatarUrl = line.getString("translation");
                }
                talkLine.startTime = line.getString("start_time");
                talkLine.endTime = line.getString("end_time");
                // Here the index is the position within this room's single content array.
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
            exc.printStackTrace();
            return false;
        }
        // The downloads start only after a successful parse.
        downloadMissingFiles();
        downloadAvatars();
        downloadVideoFiles();
        return true;
    }

    private void playCurrentLine() {
        // The field starts at -2, so nothing plays until a line has been selected.
        if (currentLine >= 0 && currentLine < talkData.lines.size()) {
            TalkLine line = talkData.lines.get(currentLine);
            // An empty startTime means the line has no audio segment, so nothing plays. endTime is
            // parsed without its own check.
            if (!line.startTime.equals("")) {
                playOrStopVoice(line.dialogAudioUrl, parseTimeMs(line.startTime), parseTimeMs(line.endTime));
            }
        }
    }

    private void showCurrentRole() {
        // chatAdapter must already be set by setupChatList.
        chatAdapter.selectItem(currentLine);
        playChatMessage(chatAdapter.getMessage(currentLine));
    }

    private void playVoiceUrl(String url, int start, int end) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        File file = new File(AudioPlayer.toLocalPath(url));
        // A cached file plays without any network check. Only the download path needs
        // hasRecordPermission2 to be true.
        if (file.exists()) {
            AudioPlayer.getInstance().playSegment(file.getAbsolutePath(), start, end, 0);
        } else {
            if (!hasRecordPermission2()) {
                AppUtils.showLongToast("检测到当前无网络连接");
                return;
            }
            AudioPlayer.getInstance().downloadSegmentFlagged(url, start, end, 0, true);
        }
    }

    private void downloadAvatars() {
        // Download callbacks are left empty, so neither failure nor completion is reported.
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
        Set<String> addedUrls = new HashSet<>();
        for (int i = 0; i < talkData.lines.size(); i++) {
            TalkLine line = talkData.lines.get(i);
            // Each avatar URL is queued at most once, and files already on disk are skipped.
            if (!TextUtils.isEmpty(line.audioUrl3) && !addedUrls.contains(line.audioUrl3)) {
                addedUrls.add(line.audioUrl3);
                String targetPath = AudioPlayer.toLocalPath(line.audioUrl3);
                if (!new File(targetPath).exists()) {
                    tasks.add(FileDownloader.getImpl().create(line.audioUrl3).setPath(targetPath));
                }
            }
        }
        // The queue is started only when at least one task exists.
        if (tasks.size() > 0) {
            queueTarget.disableCallbackProgressTimes();
            queueTarget.setAutoRetryTimes(1);
            queueTarget.downloadSequentially(tasks);
            queueTarget.start();
        }
    }
}
