package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.module.SortedEntry;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.ui.adapter.MatchChatListAdapter;
import com.bradedex.xz_cidao.ui.adapter.RoleAdapter;
import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import events.AppEvents;
import java.util.ArrayList;
import java.util.Set;
import org.json.JSONObject;

public class ActivityTalkRoomDialog extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

    /**
     * Screen phases, in the order the flow moves through them, from picking a role to showing the
     * evaluation.
     */
    private static enum UI_STATE {SELECT_ROLE_STATE, BEFORE_ROLE_PLAY_STATE, VOICE_PLAY_STATE, VOICE_RECORD_STATE, BEFORE_EVALUATE_STATE, EVALUATE_STATE}

    private RelativeLayout contentLayout;
    private ViewGroup bottomBar;
    private ViewGroup allRoleCompleteView;
    private ViewGroup videoPanel;
    private ViewGroup completePanel;
    private RecyclerView chatList;
    private MatchChatListAdapter chatAdapter;
    private TextView gestureHintText;

    int eventIndex;
    int delayMillis = 1000;
    private ArrayList<TalkRoomItem> filteredRoles2 = new ArrayList<>();
    private int currentIndex2 ;
    private String currentFilePath;
    private String currentRoleName3 = "";
    private int currentRound = 0;
    private int eventId = 0;
    private int activeRoleIndex = -1;
    private TalkRoomData talkData = new TalkRoomData();
    /**
     * Starts below any valid line index until a line is selected.
     */
    private int currentLine = -2;
    private UI_STATE uiState = UI_STATE.SELECT_ROLE_STATE;
    private ArrayList evalResults = new ArrayList();
    private boolean initialized = false;
    private Handler timerHandler = new Handler();

    boolean hasRecorded = false;
    boolean evaluated = false;

    public void updateLineStatus(int position) {
        MatchChatListAdapter adapter = chatAdapter;
        if (adapter != null && adapter.getItem(position) != null) {
            // The status is written to the item even when its row is off screen, so a later bind
            // shows it. Only a visible holder is refreshed immediately.
            chatAdapter.getItem(position).status = 2;
            MatchChatListAdapter.ChatViewHolder holder = getChatViewHolder(position);
            if (holder != null) {
                holder.refreshStatus();
            }
        }
    }

    public void onEventMainThread(AppEvents.RecordStopEvent event) {
        // The hint text decides whether the take is kept. Any other text means the gesture was not
        // a normal release, and the file is discarded.
        if (gestureHintText.getText().equals("上滑取消")) {
            // Recording must be finished before the file is checked. The line looked up next
            // requires currentLine to be a valid index into talkData.lines at this point.
            finishRecording();
            TalkLine line = talkData.lines.get(currentLine);
            if (checkRecordingValid(line.role, line.index)) {
                updateSendButton();
                updateRecordState();
                // The flag is set before evaluation starts, so handlers triggered by
                // startEvaluation already see it.
                evaluated = true;
                startEvaluation();
            }
        } else {
            deleteRecordedFile();
        }
        hideHintView();
    }

    public void onEvent(AppEvents.ShowRoleResultEvent event) {
        // Clicks stay blocked for the whole sequence and are re-enabled only after the fade-out
        // ends.
        allRoleCompleteView.setClickable(false);
        int delay = 0;
        // fade in each role's mark one after another
        for (int i = 0; i < filteredRoles2.size(); i++) {
            // Holders that are off screen come back null and are skipped without adding to the
            // delay, so the fade-ins stay evenly spaced across the visible roles only.
            final RoleAdapter.RoleViewHolder holder = (RoleAdapter.RoleViewHolder) chatList.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Animation fadeIn = new AlphaAnimation(0.0F, 1.0F);
                        fadeIn.setDuration(500L);
                        fadeIn.setFillAfter(true);
                        holder.markView.setVisibility(View.VISIBLE);
                        holder.markView.startAnimation(fadeIn);
                    }
                }, delay);
                // Each visible role starts 500 ms after the previous one. With three visible roles
                // the fades start at 0, 500 and 1000 ms, and delay ends at 1500.
                delay += 500;
            }
        }
        // The panel fades out 250 ms after the last mark has started. With three visible roles
        // that is 1750 ms, while the last 500 ms fade is still running.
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
                        // A null or empty video list shows the complete panel instead of the video
                        // panel.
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

    public void onEventMainThread(AppEvents.RecordErrorEvent event) {
        AppUtils.showLongToast("录音出错，请重新进入语音室重试");
        deleteRecordedFile();
        hideHintView();
    }

    public void onEvent(AppEvents.UserListChangedEvent event) {
        Set<String> userIds = event.userIds;
        // A null or empty set is ignored. updateUserState runs at most once per event, on the
        // first id that matches the current user.
        if (userIds != null && !userIds.isEmpty()) {
            for (String userId : event.userIds) {
                if (AppUtils.isCurrentUser(userId)) {
                    updateUserState(true);
                    return;
                }
            }
        }
    }

    public void onEvent(AppEvents.PlayerStateEvent event) {
        switch (event.state) {
            case -1:
                resetPlayState();
                break;
            case 0:
                resetPlayState();
                showPlayingState();
                break;
            case 3:
                resetPlayState();
                showPausedState();
                break;
            case 4:
                int position = event.position;
                // Progress updates with a zero or negative position are dropped. State codes not
                // listed here are ignored.
                if (position > 0) {
                    updatePlayProgress(position, event.duration);
                }
                break;
        }
    }

    public void onEvent(AppEvents.DialogPlayStateEvent event) {
        int state = event.state;
        // The position is read before any refresh, so the scroll targets the line that was current
        // when the event arrived.
        int position = chatAdapter.getCurrentPosition();
        switch (state) {
            case 0:
            case 3:
                refreshButtons();
                updateBottomBar();
                scrollToLine(position);
                break;
            case 4:
                resetPlayState();
                if (uiState == UI_STATE.VOICE_RECORD_STATE && !hasRecorded
                        && !AppPreferences.hasHint("hint_first_use_match_talk_room_standard_voice_hint")) {
                    // The flag is stored before the hint is shown, so the hint appears at most
                    // once per install even if showing it fails.
                    AppPreferences.setHint(true, "hint_first_use_match_talk_room_standard_voice_hint");
                    showStandardVoiceHint();
                }
                refreshButtons();
                updateBottomBar();
                break;
        }
    }

    public void onEvent(AppEvents.ReplayStateEvent event) {
        switch (event.state) {
            case 0:
            case 3:
            case 4:
                refreshButtons();
                updateBottomBar();
                break;
        }
    }

    public void onEvent(AppEvents.SocketMessageEvent event) {
        // optString returns an empty string for a missing key, so these equals calls do not throw
        // on a message without op or cmd.
        String op = event.message.optString("op");
        JSONObject data = event.message.optJSONObject("data");
        if (op.equals("user")) {
            String cmd = data.optString("cmd");
            if (cmd.equals("user_like")) {
                onUserLiked(data);
            }
        }
    }

    /**
     * Roles, lines and videos start out null and are filled from fetched data.
     */
    public static class TalkRoomData {
        public ArrayList<TalkRoomItem> roles;
        public ArrayList<TalkLine> lines;
        public ArrayList<VideoItem> videos;

    }

    public static class TalkLine{
        public String role;
        public String audioUrl;
        public String audioUrl2;
        public String audioUrl3;
        public String text;
        public String contentNote;
        public String startTime;
        public String endTime;
        public String relatedWord;
        public String avatarUrl;
        public String nickname;
        public int index;
        public String imageUrl;
        public String backgroundName;
        public String bgUrl;
        public boolean checked;
        public boolean isDone;
        public TalkLine(){
            isDone = false;
        }
    }

    /**
     * lineIndexes lists the lines in TalkRoomData.lines that belong to this role.
     */
    public static class TalkRoomItem {
        public String roleName;
        public String roleAvatar;
        public String imageUrl;
        public ArrayList<Integer> lineIndexes;
        public boolean finished;
        public boolean checked;
    }

    public class SaveLinesTask extends ProgressTask {
        public ArrayList<SortedEntry> lines;
        public String tag;

        public SaveLinesTask(String progress) {
            super(progress);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = SyncManagerHolder.getInstance().likeMatchGroupMessages(tag, lines, eventIndex);
            // Only error code 2 gets a single immediate second attempt. Any other failure goes
            // straight to error handling.
            if (!result && NetworkUtils.getLastErrorCode() == 2) {
                result = SyncManagerHolder.getInstance().likeMatchGroupMessages(tag, lines, eventIndex);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // A successful upload sets delayMillis to 999 before the reward request runs.
                delayMillis = 999;
                requestReward();
                // The next line is advanced to only while evaluation is still showing. In any
                // other state the upload just completes.
                if (uiState == UI_STATE.EVALUATE_STATE)
                    advanceToNextLine();
            } else {
                String msg = NetworkUtils.getLastErrorMessage();
                int code = NetworkUtils.getLastErrorCode();
                handleResponse(code, msg, false);
            }
        }
    }

    public static class AvatarDownloadTask extends AsyncTask<String, String, Boolean> {

        private String url;
        private String filePath;
        private Runnable callback;

        public AvatarDownloadTask(String url, String filePath) {
            this.url = url;
            this.filePath = filePath;
        }

        public AvatarDownloadTask(String url, String filePath, Runnable successCallback) {
            this.callback = successCallback;
            this.url = url;
            this.filePath = filePath;
        }

        @Override
        protected Boolean doInBackground(String... avatarFilePaths) {
            int downloadTimes;
            boolean isSuccess = false;
            // At most three attempts. A 404 stops the loop at once because retrying cannot change
            // it.
            for (downloadTimes = 3; !isSuccess && downloadTimes > 0; --downloadTimes) {
                isSuccess = FileDownloader.download(url, filePath);
                if (NetworkUtils.getLastErrorCode() == 404)
                    break;
            }
            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            if (callback != null)
                callback.run();
        }
    }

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
            // The result lists are created fresh on every run and handed to onDataLoaded only on
            // success.
            lines = new ArrayList<>();
            roles = new ArrayList<>();
            words = new ArrayList<>();

            // talkData.roles and talkData.lines must be non-null before this task runs, because
            // TalkRoomData leaves them null by default.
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
                onDataLoaded(lines, roles, words);
            } else {
                String msg = NetworkUtils.getLastErrorMessage();
                int code = NetworkUtils.getLastErrorCode();
                showNetworkError(code, msg);
            }
        }
    }

    public class SubmitTask extends ProgressTask {
        public boolean finalSubmit;
        public ArrayList<ArrayList<Number>> scores;
        public ArrayList<SortedEntry> lines;
        public String remarkedWords;
        public int level;

        public SubmitTask(String progressMessage) {
            super(progressMessage);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            boolean result = SyncManagerHolder.getInstance()
                    .postGroupMatchVoice(eventId, level, finalSubmit, scores, lines, remarkedWords);
            if (!result && NetworkUtils.getLastErrorCode() == 2) {
                result = SyncManagerHolder.getInstance()
                        .postGroupMatchVoice(eventId, level, finalSubmit, scores, lines, remarkedWords);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                // The submitted flag is passed on so the success handler knows whether this was
                // the last submission.
                submitResults(finalSubmit);
            } else {
                String msg = NetworkUtils.getLastErrorMessage();
                int code = NetworkUtils.getLastErrorCode();
                // finalSubmit lets the error handler treat a failed final submission differently
                // from an intermediate one.
                handleResponse(code, msg, finalSubmit);
            }
        }
    }

    public class ConnectTask extends AsyncTask<String, String, Boolean> {
        public String talkId;
        public String token;
        public String uploadUrl;
        public int lineIndex;
        private int retries = 3;

        public ConnectTask(){
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Up to three uploads are tried back to back, with no pause between them. retries is
            // never reset, so each instance can upload only once.
            while (retries > 0) {
                if (FileDownloader.upload(uploadUrl, token)) {
                    return true;
                }
                --retries;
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

    public class RewardTask extends ProgressTask {
        public int lineId;

        public RewardTask(String progress) {
            super(progress);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Results from the previous request are cleared before fetching, so evalResults holds
            // only this line's rewards.
            evalResults.clear();
            int courseId = AppUtils.getCourseId(PracticeHolder.session.getBookName());
            boolean result = SyncManagerHolder.getInstance().
                    claimLikeGainPoints(courseId, lineId, "voice_eval", evalResults);
            if (!result && NetworkUtils.getLastErrorCode() == 2)
                result = SyncManagerHolder.getInstance().
                        claimLikeGainPoints(courseId, lineId, "voice_eval", evalResults);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                showRewardToast();
            } else {
                onRewardFailed();
            }
        }
    }

    /**
     * Base for network tasks that block the screen with a progress dialog while they run.
     */
    public class ProgressTask extends AsyncTask<String, String, Boolean> {
        private ProgressDialog progressDialog;

        public ProgressTask(String progress) {
            progressDialog = new ProgressDialog(ActivityTalkRoomDialog.this);
            progressDialog.setMessage(progress);
            progressDialog.setCancelable(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown only while this activity is in front. It cannot be cancelled by
            // the user and is closed only in onPostExecute.
            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityTalkRoomDialog)
                progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The base task does no work and reports success. Subclasses supply the real request.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            AppUtils.dismissDialogSafely(progressDialog);
        }
    }

    public class LoadLikesTask extends ProgressTask {
        private ArrayList<String> likeUserIds = new ArrayList<String>();

        public LoadLikesTask(String loadingMessage) {
            super(loadingMessage);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = SyncManagerHolder.getInstance().fetchUserLikeNames(likeUserIds);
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

    public class ReportTask extends AsyncTask<String, String, Boolean> {
        public SortedEntry report;
        public String groupTag;
        public int listIdx;
        public int questIdx;

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = SyncManagerHolder.getInstance().banMatchGroupMessage(groupTag, report, listIdx);
            if (!result && NetworkUtils.getLastErrorCode() == 2)
                result = SyncManagerHolder.getInstance().banMatchGroupMessage(groupTag, report, listIdx);
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The same acknowledgement is shown whether or not the report request succeeded.
            AppUtils.showToast("我们收到了您的举报", Toast.LENGTH_SHORT);
        }
    }

    /**
     * LinearLayoutManager whose smooth scroll runs at a fixed physical speed, independent of
     * screen density.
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
                                // The direction comes from the layout manager, so orientation and
                                // reverseLayout are honoured.
                                return SpeedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                            }

                            @Override
                            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                                // The scroll takes 300 ms per inch on any screen. At 480 dpi this
                                // is 300 / 480 = 0.625 ms per pixel, slower than the
                                // LinearSmoothScroller default of 25 ms per inch.
                                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                            }


                        };

                linearSmoothScroller.setTargetPosition(position);
                startSmoothScroll(linearSmoothScroller);

        }
    }

}
