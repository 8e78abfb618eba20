package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ChatMessage;
import com.bradedex.xz_cidao.module.SortedEntry;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.ui.adapter.EvaluateGridAdapter;
import analytics.CacheHolder;
import analytics.SyncManagerHolder;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Role-play screen for a talk room. Each UI_STATE decides which of the bottom panels is visible,
 * and refreshView applies the current state.
 */
public class ActivityTalkRoomDialog extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private RecyclerView chatList2;

    private ViewGroup bottomLayer;

    private ArrayList<SortedEntry> allRecords = new ArrayList<>();
    private ArrayList<SortedEntry> candidateRecords = new ArrayList<>();
    private ArrayList<ArrayList<Number>> allScores = new ArrayList<>();
    private ArrayList<ArrayList<Number>> roleScores = new ArrayList<>();
    private ArrayList<String> likerNames;

    private ViewGroup contentContainer;

    private ViewGroup rolePlayStartPanel;

    private TextView likeNumberText;

    private TextView hintText;

    private SortedEntry currentRecord;

    private ActionButton nextButton, recordButton, sendButton;
    private ProgressWheel loadingWheel;
    private FrameLayout evaluateContainer;
    private ViewGroup completePanel, voiceBar, bottomBar, bottomBar2, nextRoleView, allRoleCompleteView;

    private ActionButton helpButton;

    private ImageView micIcon;
    private EvaluateGridAdapter evaluateAdapter;
    private SimpleDraweeView avatarView;

    private Map<String, ChatMessage> cachedChatMessages;
    private Map<Integer, String> idNameMap;
    private String currentFilePath;
    private boolean allVoicesSent = false;

    /**
     * Posted through levelHandler by postRefreshTask, and delegates to pollRecordState.
     */
    private Runnable recordStateRunnable = new Runnable() {
        @Override
        public void run() {
            pollRecordState();
        }
    };

    boolean autoRecord = true;

    boolean hasRecorded = false;//标记是否录制了音频消息

    boolean evaluated = false;

    int currentStep;

    private int eventIndex;

    int dragOffset = 0;

    private boolean isRecordStopped = false;
    private Handler handler = new Handler();

    // Message 0 marks the screen as ready and starts the role play
    private final Handler startHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Messages other than 0 are ignored. initialized is set before startRolePlay runs.
            if (message.what == 0) {
                initialized = true;
                startRolePlay();
            }
        }
    };

    /**
     * doInBackground does no work and always returns true. Its only effect is the non-cancelable
     * progress dialog between onPreExecute and onPostExecute.
     */
    public class ProgressTask extends AsyncTask<String, String, Boolean> {
        private ProgressDialog progressDialog = new ProgressDialog(ActivityTalkRoomDialog.this);

        public ProgressTask(String loadingText) {
            progressDialog.setMessage(loadingText);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When another activity is current, no dialog is shown. The dismiss in onPostExecute
            // still runs.
            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityTalkRoomDialog) {
                progressDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(String... strs) {
            return true;
        }

        @Override
        protected void onPostExecute(Boolean bSucceed) {
            super.onPostExecute(bSucceed);
            AppUtils.dismissDialogSafely(progressDialog);
        }
    }

    int delayMillis = 1000;

    /**
     * Both branches set delayMillis to 999. The submit path sends an empty line list with
     * finalRound false and currentFilePath as text.
     */
    private void submitRecords() {
        if (canRecord()) {
            ArrayList<SortedEntry> lines = new ArrayList<>();
            delayMillis = 999;

            // SubmitTask takes a loading text, as ProgressTask does.
            SubmitTask task = new SubmitTask("\u901a\u4fe1\u4e2d");
            task.level = SyncManagerHolder.getInstance().getLevel();
            task.scoreMatrix = allScores;
            task.lines = lines;
            task.text = currentFilePath;
            task.finalRound = false;
            task.execute();
        } else {
            delayMillis = 999;
            requestReward();
            advanceToNextLine();
        }
    }

    /**
     * Shows the max-minus-min difference first and the min score second. For example, max 7 and
     * min 3 give "4, 3".
     */
    private void updateScoreText() {
        int score = getMinTalkScore();
        int tip = getMaxTalkScore() - score;
        likeNumberText.setText(String.format("%d, %d", tip, score));
    }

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
     * Clears dragOffset and the stopped flag before the first countdown tick, which runs 1000 ms
     * later.
     */
    private void restartTimer() {
        dragOffset = 0;
        isRecordStopped = false;
        handler.postDelayed(countdownRunnable, 1000);
    }

    private void refreshView() {
        switch (uiState) {
            case BEFORE_ROLE_PLAY_STATE: {
                rolePlayStartPanel.setVisibility(View.VISIBLE);
                // currentRoleIdx must be a valid index into talkData.roles while in this state.
                TalkRoomItem roomItem = talkData.roles.get(currentRoleIdx);
                String fullText = "\u70b9\u51fb\u5f00\u59cb\u626e\u6f14 \u201c" + roomItem.roleName + "\u201d ";
                hintText.setText(fullText);
                // A bundled drawable name takes precedence over imageUrl. If that name resolves to
                // id 0, the button keeps its previous image and the URL is not tried.
                if (!TextUtils.isEmpty(roomItem.roleAvatar)) {
                    int resId = AppUtils.getDrawableId(roomItem.roleAvatar);
                    if (resId != 0) {
                        helpButton.setImageResource(resId);
                    }
                } else if (!TextUtils.isEmpty(roomItem.imageUrl)) {
                    // The cached file is reused when present. Otherwise it is downloaded, and the
                    // bitmap is set from the download callback.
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

                voiceBar.setVisibility(View.GONE);
                bottomBar2.setVisibility(View.GONE);
                evaluateContainer.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                // The hint flag is stored before the showcase is shown, so the showcase appears at
                // most once.
                if (!AppPreferences.hasHint("hint_first_use_match_talk_room_start_hint")) {
                    AppPreferences.setHint(true, "hint_first_use_match_talk_room_start_hint");
                    showRolePlayShowcase();
                }
                break;
            }
            case VOICE_PLAY_STATE:
                rolePlayStartPanel.setVisibility(View.GONE);
                voiceBar.setVisibility(View.VISIBLE);
                bottomBar2.setVisibility(View.GONE);
                evaluateContainer.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                recordButton.setEnabled(false);
                recordButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal));
                recordButton.setImageResource(R.drawable.ic_voice_record_disable);
                nextButton.setVisibility(View.GONE);
                loadingWheel.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);
                break;
            case VOICE_RECORD_STATE:
                rolePlayStartPanel.setVisibility(View.GONE);
                voiceBar.setVisibility(View.VISIBLE);
                bottomBar2.setVisibility(View.GONE);
                evaluateContainer.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);

                recordButton.setEnabled(true);
                recordButton.setButtonColorPressed(getResources().getColor(R.color.combo_normal_pressed));
                recordButton.setImageResource(R.drawable.ic_voice_record_green);
                nextButton.setVisibility(View.GONE);
                loadingWheel.setVisibility(View.GONE);
                // INVISIBLE keeps the send button's space in the layout until something has been
                // recorded.
                if (hasRecorded == false) {
                    sendButton.setVisibility(View.INVISIBLE);
                }else {
                    sendButton.setVisibility(View.VISIBLE);
                }
                break;
            case BEFORE_EVALUATE_STATE:
                rolePlayStartPanel.setVisibility(View.GONE);
                voiceBar.setVisibility(View.GONE);
                bottomBar2.setVisibility(View.VISIBLE);
                evaluateContainer.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                break;
            case EVALUATE_STATE:
                rolePlayStartPanel.setVisibility(View.GONE);
                voiceBar.setVisibility(View.GONE);
                bottomBar2.setVisibility(View.GONE);
                bottomBar.setVisibility(View.GONE);
                evaluateContainer.setVisibility(View.VISIBLE);
                evaluateAdapter.notifyDataSetChanged();
                break;
            case SELECT_ROLE_STATE: {
                bottomBar.setVisibility(View.VISIBLE);
                rolePlayStartPanel.setVisibility(View.GONE);
                voiceBar.setVisibility(View.GONE);
                bottomBar2.setVisibility(View.GONE);
                evaluateContainer.setVisibility(View.GONE);
                // The role list is refreshed 100 ms after the panels are switched, on a new
                // Handler created on the calling thread.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        refreshVisibleRoles();
                    }
                }, 100);
                if (canPlayVideoList()) {
                    nextRoleView.setVisibility(View.GONE);
                    // The check reads completePanel before it is changed. A panel that is already
                    // visible stays visible, and both the bottom layer and the all-complete view
                    // are hidden.
                    if (completePanel.getVisibility() != View.VISIBLE) {
                        completePanel.setVisibility(View.GONE);
                        ArrayList<VideoItem> videos = talkData.videos;
                        // With at least one video, the bottom layer is shown. With none, or with
                        // null, the all-roles-complete view is shown instead.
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
                    // The same read-before-write pattern applies to nextRoleView. If it is already
                    // showing, completePanel is hidden instead of shown.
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
                // Every entry into role selection resets likes and returns to the first line.
                resetLikes();
                showLine(0);
                break;
            }
        }
        // The title is updated after every state, including states that change nothing else.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(currentRoleName2);
        }
    }

    /**
     * tip is the difference between the max and min talk scores. With max 7 and min 3, the counts
     * are 4 and 3. A name already present in the text is not appended again.
     */
    private void showScoreDialog(ArrayList<String> likerNames) {
        int tip = getMaxTalkScore() - getMinTalkScore();
        int score = getMinTalkScore();
        String message;
        // A null or empty liker list gives the fixed message without counts.
        if (likerNames == null || likerNames.isEmpty()) {
            message = String.format("\u8fd8\u6ca1\u6709\u4eba\u4e3a\u4f60\u70b9\u8d5e\uff0c\u4f60\u8ba4\u771f\u6717\u8bfb\u4e86\u5417\uff1f");
        } else {
            String history = String.format("\u4f60\u4e4b\u524d\u7684\u6717\u8bfb\u83b7\u8d5e%d\u4e2a\uff0c\u672c\u6b21\u6717\u8bfb\u83b7\u8d5e%d\u4e2a\u3002\u8981\u7ee7\u7eed\u52aa\u529b\u54e6\u3002\n\n\u6700\u8fd1\uff0c", tip, score);
            for (String name : likerNames) {
                if (!history.contains(name))
                    history += name + "\u3001";
            }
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
     * Posts only when both the handler and the runnable are present.
     */
    private void postRefreshTask() {
        if (levelHandler != null && recordStateRunnable != null)
            levelHandler.post(recordStateRunnable);
    }

    /**
     * Counts roles for which every sentence has a score in roleScores.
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
     * Code 106 shows the banned dialog. Code 108 shows a toast and then submits results. Any other
     * code shows an error dialog with a message mapped from the code.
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

    private int eventPosition = -1;
    private int lastIndex = -1;
    private int eventId = 0;
    private int selectedPosition = -1;

    /**
     * The stopped flag is set before the pending tick is removed. Returns the dragOffset
     * accumulated since restartTimer.
     */
    private int cancelTimer() {
        isRecordStopped = true;
        if (handler != null && countdownRunnable != null) {
            handler.removeCallbacks(countdownRunnable);
        }
        return dragOffset;
    }

    /**
     * A null records argument leaves records, scores and cached messages as they were. likerNames
     * is applied separately, so it can be updated on its own. When records is not null, candidates
     * must not be null, because its size is read.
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
            if (candidates.size() > 0) {
                currentRecord = candidates.get(0);
                try {
                    String extra = currentRecord.extraTag;
                    // Scores come only from the first candidate. Each voice_list entry with at
                    // least two elements becomes [line index as int, score as float]. Shorter
                    // entries are skipped.
                    JSONArray voiceList = new JSONObject(extra).getJSONArray("voice_list");
                    // The lists are cleared inside the try. If parsing fails after this point,
                    // they keep only the entries read so far, and allScores is not refilled.
                    allScores.clear();
                    roleScores.clear();
                    allVoicesSent = false;
                    for (int index = 0; index < voiceList.length(); index++) {
                        JSONArray scorePair = voiceList.getJSONArray(index);
                        ArrayList<Number> numbers = new ArrayList<>();
                        if (scorePair.length() > 1) {
                            numbers.add(scorePair.getInt(0));
                            numbers.add((float) scorePair.getDouble(1));
                            roleScores.add(numbers);
                        }
                    }
                    // allScores holds the same inner lists as roleScores, not copies. A change to
                    // one inner list shows in both.
                    allScores.addAll(roleScores);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Evaluated after the score lists are rebuilt, so it sees the new scores.
            isRoleMode = canPlayVideoList();
            for (int i = 0; i < allRecords.size(); i++) {
                SortedEntry chatMessage = allRecords.get(i);
                String extra = chatMessage.extraTag;
                try {
                    JSONArray voiceList = new JSONObject(extra).getJSONArray("voice_list");
                    for (int index = 0; index < voiceList.length(); index++) {
                        JSONArray scorePair = voiceList.getJSONArray(index);
                        ChatMessage lineMessage = new ChatMessage();
                        // In the per-line message, userId comes from total and round comes from
                        // status. Both are used to build the voice URL.
                        lineMessage.userId = chatMessage.total;
                        lineMessage.sortOrder = chatMessage.sortOrder;
                        lineMessage.subtitle = chatMessage.subtitle;
                        lineMessage.level = chatMessage.level;
                        lineMessage.title = chatMessage.title;
                        lineMessage.round = chatMessage.status;
                        // Unlike the loop above, there is no length check here. A short pair
                        // throws, and the remaining lines of that record are skipped by the catch.
                        lineMessage.lineIdx = scorePair.getInt(0);
                        lineMessage.score = (float) scorePair.getDouble(1);
                        lineMessage.voiceUrl = AppUtils.buildGroupVoiceUrlWithRound(lineMessage.userId, lineMessage.round, lineMessage.lineIdx);
                        String key = String.format("user_id%d-line_idx-%d", lineMessage.userId, lineMessage.lineIdx);
                        cachedChatMessages.put(key, lineMessage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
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

    private boolean isRoleMode = false;
    private int playerRole = -1;
    private String currentRoleName2 = "";

    private TalkRoomData talkData = new TalkRoomData();
    private UI_STATE uiState = UI_STATE.SELECT_ROLE_STATE;

    /**
     * Downloads a file to filePath with up to 3 attempts. It stops early when the last status code
     * is 404. The callback runs on the UI thread whether or not the download succeeded, so callers
     * must check that the file exists.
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

    private int currentRoleIdx = 0;
    private boolean initialized = false;

    private void showLine(final int index) {
        // Indexes outside talkData.lines are ignored, so an empty line list shows nothing.
        if (index >= 0 && index <= talkData.lines.size() - 1) {
            // Role 2 shows the line image in micIcon inside contentContainer. Every other role
            // shows it in avatarView.
            if (playerRole != 2) {
                avatarView.setVisibility(View.VISIBLE);
                contentContainer.setVisibility(View.GONE);
                String localPath = AudioPlayer.toLocalPath(talkData.lines.get(index).bgUrl);
                File cacheFile = new File(localPath);
                Uri imageUri;
                // When a drawable name is given but not found, the remote URL is used even if a
                // cached file exists. The cached file is preferred only when no name is given.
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
                // A new hierarchy is built on each call so the image is scaled with FIT_CENTER.
                GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
                GenericDraweeHierarchy hierarchy = builder.setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER).build();
                avatarView.setHierarchy(hierarchy);

                BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(
                            String id,
                            @Nullable ImageInfo imageInfo,
                            @Nullable Animatable animatable) {
                        // A null imageInfo leaves the aspect ratio unchanged.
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
     * One role in a talk room. lineIndexes lists the lines it speaks. roleAvatar names a bundled
     * drawable, and imageUrl is used when that is empty.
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
     * On load failure, a non-cancelable dialog is shown and its callback finishes the activity. On
     * success, the first line is shown before fetching data.
     */
    private void loadOrExit() {
        boolean success = loadRoomFromFile();
        if (success) {
            showLine(0);
            fetchData();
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
}
