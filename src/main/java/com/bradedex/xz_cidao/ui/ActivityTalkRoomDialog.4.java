package com.bradedex.xz_cidao.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ChatMessage;
import com.bradedex.xz_cidao.module.SortedEntry;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.tool.NotificationUtils;
import com.bradedex.xz_cidao.tool.OffsetTarget;
import com.bradedex.xz_cidao.ui.adapter.MatchChatListAdapter;
import com.bradedex.xz_cidao.ui.adapter.RoleAdapter;
import com.bradedex.xz_cidao.ui.widget.ItemListeners;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActivityTalkRoomDialog extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Takes two arguments in order: the dialog title, then the phrase placed before the listening
     * hint.
     */
    public static final String MSG_ASSIGNED_LISTEN_FORMAT = "今天配《%s》，要认真配音哦。%s，就能听到老师的讲解了。";

    /**
     * Represents one dialog line with its role, timing and media URLs.
     */
    public static class TalkLine {
        public String text;
        public String avatarUrl;
        public String imageUrl;
        public String audioUrl;
        public String nickname;
        public String startTime;
        public String endTime;
        public String role;
        public String dialogAudioUrl;
        public String contentNote;
        public boolean checked;
        public boolean isDone = false;
        public int index;
        public String audioUrl3;
        public String audioUrl2;
        public String bgUrl;
        public String backgroundName;
    }

    // UI Components
    private RecyclerView chatList2;
    private RecyclerView chatList;
    private Toolbar toolbar;
    private RoleAdapter lineAdapter;
    private SortedEntry currentRecord;
    private RelativeLayout contentLayout;
    private ViewGroup selectRoleView;
    private ViewGroup bottomLayer;
    private boolean initialized = false;
    boolean isAutoMode = false;
    private int currentRoleIdx = 0;
    private ArrayList<TalkRoomItem> filteredRoles2 = new ArrayList<>();
    private ArrayList<ArrayList<Number>> roleScores = new ArrayList<ArrayList<Number>>();
    private String currentFilePath;
    private String currentRoleName3 = "";
    private int currentRound = 0;
    private int lastIndex = -1;
    private int eventId = 0;
    private int activeRoleIndex = -1;
    private int currentLineIndex = -1;
    private TalkRoomData talkData = new TalkRoomData();
    /**
     * Starts at -2, which is not a valid line index.
     */
    private int currentLine = -2;
    private int playerRole = -1;
    private int currentMode;

    // Chat State
    private ArrayList<ChatMessage> chatItems;
    private ArrayList<String> likerNames;
    private LinearLayoutManager layoutManager;
    private MatchChatListAdapter chatAdapter;
    private Map<String, ChatMessage> cachedChatMessages;

    // Record Hint Overlay
    private ViewGroup recordStateHintGroup;

    private ShowcaseView showcaseView = null;

    public static class AvatarDownloadTask extends AsyncTask<String, String, Boolean> {

        private String url;
        private String filePath;
        private Runnable callback;

        public AvatarDownloadTask(String audioUrl, String filePath) {
            this.url = audioUrl;
            this.filePath = filePath;
        }

        public AvatarDownloadTask(String url, String filePath, Runnable callback) {
            this.callback = callback;
            this.url = url;
            this.filePath = filePath;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            // At most 3 attempts; a 404 stops the loop at once, since repeating the same URL will
            // not help. The result is false if every attempt fails.
            int retries = 3;
            while (result == false && retries > 0) {
                result = FileDownloader.download(url, filePath);
                retries--;
                if (NetworkUtils.getLastErrorCode() == 404) {
                    break;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The callback runs whether or not the download succeeded, and never for tasks built
            // with the two-argument constructor.
            if (callback != null) {
                callback.run();
            }
        }
    }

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
            // Each distinct background URL is handled once, and lines without one are skipped.
            if (!TextUtils.isEmpty(line.bgUrl) && !seenUrls.contains(line.bgUrl)) {
                seenUrls.add(line.bgUrl);
                String path = AudioPlayer.toLocalPath(line.bgUrl);
                File localFile = new File(path);
                // Files already on disk are not downloaded again.
                if (!localFile.exists()) {
                    tasks.add(com.liulishuo.filedownloader.FileDownloader.getImpl().create(line.bgUrl).setPath(path));
                }
            }
        }
        // The queue is only set up and started when at least one file is missing.
        if (tasks.size() > 0) {
            downloadQueue.disableCallbackProgressTimes();
            downloadQueue.setAutoRetryTimes(1);
            downloadQueue.downloadSequentially(tasks);
            downloadQueue.start();
        }
    }

    // Returns the duration of the media file in seconds, rounded to two decimals.
    private float getAudioDuration(String audioUrl) {
        float duration = 0.0f;
        if (TextUtils.isEmpty(audioUrl)) {
            return 0.0f;
        } else {
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // The argument is opened as a local file path, not fetched as a URL.
                FileInputStream inputStream = new FileInputStream(audioUrl);
                retriever.setDataSource(inputStream.getFD());
                String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                retriever.release();
                inputStream.close();
                // Rounds to two decimals, e.g. 12345 ms gives 12.345 s, then 1234.5 rounds to
                // 1235, giving 12.35. A missing file or missing duration metadata makes this
                // throw, and the catch returns 0.
                float durationSeconds = Long.parseLong(durationStr) / 1000.0f;
                int rounded = Math.round(durationSeconds * 100);
                return ((float) rounded) / 100;
            } catch (Exception e) {
                return duration;
            }
        }
    }

    private String buildVideoFilePath(String role, int index) {
        String fileName = String.format("%s-vp-%s-%d-%s-%d.mp3.zz",
                AppPreferences.getUserTag(), currentFilePath, eventId, role, index);
        return AppUtils.getVcacheDir() + fileName;
    }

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
        // Unlike backgrounds, messages are not deduplicated by URL, so two messages sharing one
        // missing file each add a task.
        for (ChatMessage message : cachedChatMessages.values()) {
            String path = AudioPlayer.toLocalPath(message.audioUrl);
            if (!new File(path).exists()) {
                tasks.add(com.liulishuo.filedownloader.FileDownloader.getImpl().create(message.audioUrl).setPath(path));
            }
        }
        if (tasks.size() > 0) {
            downloadQueue.disableCallbackProgressTimes();
            downloadQueue.setAutoRetryTimes(1);
            downloadQueue.downloadSequentially(tasks);
            downloadQueue.start();
        }
    }

    private void downloadMissingFiles() {
        Set<String> urls = new HashSet<String>();
        // URLs are collected into a set first, so each distinct dialog audio starts at most one
        // download even when many lines share it.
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
                // When this check fails, the toast is shown and the remaining URLs are skipped.
                // Downloads already started keep running, and because set order is not fixed,
                // which ones those are varies.
                if (!hasRecordPermission2()) {
                    AppUtils.showLongToast("检测到当前无网络连接");
                    return;
                }
                // No callback is given, so nothing is told when this download finishes.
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
            // Entries with fewer than two values are skipped. A stored 0 and no match both return
            // 0, e.g. [[1, 0.8], [2, 0.5]] with key 2 gives 0.5 and key 3 gives 0.
            if (entry.size() > 1 && entry.get(0).intValue() == targetKey) {
                value = entry.get(1).floatValue();
                break;
            }
        }
        return value;
    }

    private void openVideoPlaylist() {
        if (talkData.videos != null && talkData.videos.size() != 0) {
            if (canPlayVideoList()) {
                String title = "视频播放列表";
                // This local variable shadows the field, so the playlist always gets event id 0.
                int eventId = 0;
                VideoPlayList playlist = new VideoPlayList(title, eventId, talkData.videos);
                Intent intent = new android.content.Intent(this, ActivityDirectVideoFullscreen.class);
                intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 2);
                intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", playlist);
                // Request code 5 identifies this result when the activity returns.
                startActivityForResult(intent, 5);
            }
        }
    }

    /**
     * currentLine must be a valid index into talkData.lines here, so its initial -2 throws. The
     * recording is moved only when it exists, and the result of renameTo is not checked.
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

    private void resetCheckedFlags() {
        for (int i = 0; i < talkData.lines.size(); i++) {
            talkData.lines.get(i).checked = false;
        }
    }

    private boolean canPlayVideoList() {
        boolean canPlay = false;
        // Requires a current record with extraIndex 4 and all lines passed.
        if (currentRecord != null && currentRecord.extraIndex == 4 && allLinesPassed(roleScores)) {
            canPlay = true;
        }
        return canPlay;
    }

    private boolean hasCompletedRole() {
        // Returns true at the first role whose sentences are all present, and false when there are
        // no roles.
        for (int i = 0; i < talkData.roles.size(); i++) {
            if (hasAllSentences(roleScores, talkData.roles.get(i))) {
                return true;
            }
        }
        return false;
    }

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
        public void smoothScrollToPosition(RecyclerView parent, RecyclerView.State state, int position) {
            LinearSmoothScroller scroller = new LinearSmoothScroller(parent.getContext()) {
                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // Milliseconds per pixel: 300 ms per inch divided by screen dpi. At 480 dpi
                    // that is 0.625 ms per pixel, so 1000 px takes about 625 ms. A larger constant
                    // scrolls more slowly.
                    return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                }

                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    // Asks the layout manager which way the target lies, so the scroller knows the
                    // direction.
                    return SpeedLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }
            };
            scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        }
    }

    private MatchChatListAdapter.BaseMessageViewHolder findChatHolder(int position) {
        MatchChatListAdapter.BaseMessageViewHolder result;
        // Returns null unless the holder found for position is a BaseMessageViewHolder.
        if (chatList2.findViewHolderForAdapterPosition(position) instanceof MatchChatListAdapter.BaseMessageViewHolder) {
            result = (MatchChatListAdapter.BaseMessageViewHolder) chatList2.findViewHolderForAdapterPosition(position);
        } else {
            result = null;
        }
        return result;
    }

    private void refreshChatList() {
        if (chatAdapter == null) {
            return;
        }
        chatAdapter.clearPlayingPosition();
    }

    private void playVideoFile(final String audioUrl) {
        currentFilePath = audioUrl;
        // currentFilePath is set first, because buildVideoFilePath reads it.
        if (isSessionFresh(audioUrl)) {
            setWaitingForResponse(true);
        } else {
            setWaitingForResponse(false);
            NotificationUtils.addTags(audioUrl);
        }
    }

    private void updateAspectRatio(SimpleDraweeView image, int width, int height) {
        float ratio = (float) width * 1.0f / height;
        // A ratio of zero or below, e.g. zero width, leaves the image unchanged.
        if (image != null && ratio > 0) {
            image.setAspectRatio(ratio);
        }
    }

    private void hideHintView() {
        recordStateHintGroup.setVisibility(View.GONE);
    }

    private void setupChatList() {
        layoutManager = new SpeedLinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        chatList2.setLayoutManager(layoutManager);
        
        chatItems = new ArrayList<ChatMessage>();
        chatAdapter = new MatchChatListAdapter(this, chatItems);
        chatAdapter.setMessageClickListener(new MatchChatListAdapter.MessageClickListener() {
            @Override
            public void onContentClick(RecyclerView.ViewHolder holder, int position) {
                if (holder instanceof MatchChatListAdapter.VoiceMessageViewHolder) {
                    // Tapping the selected message stops playback. Tapping another one stops any
                    // audio and plays it.
                    if (chatAdapter.getSelectedPosition() == position) {
                        stopAudioPlayer();
                        resetChatState();
                        refreshChatList();
                    } else {
                        ChatMessage item = chatAdapter.getItem(position);

                        if (item != null) {
                            AudioPlayer.getInstance().stop();
                            chatAdapter.setPlayingPosition(position);

                            // Playback starts only when the message has a local path or URL.
                            // Otherwise it is only marked as the playing position.
                            if (!TextUtils.isEmpty(item.localAudioPath) || !TextUtils.isEmpty(item.audioUrl)) {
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
                    ChatMessage message = chatAdapter.getItem(position);
                    showRecordMenu(message, position);
                }
            }

            @Override
            public void onUserNameClick(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public void onAvatarClick(RecyclerView.ViewHolder holder, int position) {
                dismissShowcase();
                if (holder instanceof MatchChatListAdapter.VoiceMessageViewHolder) {
                    // The avatar toggles off only when this position is selected and the player
                    // reports id 0 playing. Otherwise the standard recording for the message's
                    // line is replayed.
                    if (chatAdapter.getSelectedPosition() == position && AudioPlayer.getInstance().isPlayingId(0)) {
                        stopAudioPlayer();
                        resetChatState();
                        refreshChatList();
                    } else {
                        ChatMessage message = chatAdapter.getItem(position);
                        if(message!=null){
                            AudioPlayer.getInstance().stop();
                            chatAdapter.setPlayingPosition(position);
                            // message.lineIndex must be a valid index into talkData.lines.
                            TalkLine talkLine = talkData.lines.get(message.lineIndex);
                            // Both a start and an end time are needed to play the segment.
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

            @Override
            public void onSendErrorClick(RecyclerView.ViewHolder holder, int position) {
                if (holder instanceof MatchChatListAdapter.BaseMessageViewHolder) {
                    ChatMessage message = chatAdapter.getItem(position);
                    String filePath = message.localAudioPath;
                    // A failed upload is retried only when likerNames has a name for this
                    // position.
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
        
        RecyclerView.ItemAnimator itemAnimator = chatList2.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
    }

    // Moves the record hint away from the current line's bubble when the two would overlap.
    private void positionHintView() {
        try {
            int[] location = new int[2];
            toolbar.getLocationOnScreen(location);
            int toolbarY = location[1];

            int hintWidth = (int) getResources().getDimension(R.dimen.record_hint_view_width);
            int hintHeight = (int) getResources().getDimension(R.dimen.record_hint_view_height);

            int hintLeft = (contentLayout.getWidth() - hintWidth) / (int) 2;
            // The toolbar's screen y is added here so hintTop lines up with the bubble's on-screen
            // position, then subtracted again when a margin is written, because the margin is
            // relative to the parent.
            int hintTop = (contentLayout.getHeight() - hintHeight) / (int) 2 + toolbarY;
            int hintCenterX = hintLeft + hintWidth / 2;
            int hintCenterY = hintTop + hintHeight / 2;
            // Half the hint width minus 10 px; gaps at or below this count as overlap.
            int threshold = hintWidth / (int) 2 - 10;
            RelativeLayout.LayoutParams layoutParams;
            MatchChatListAdapter.BaseMessageViewHolder selectedHolder = findChatHolder(currentLine);
            // With no message holder at currentLine, the hint keeps whatever position it already
            // has.
            if (selectedHolder != null) {
                int[] itemLocation = new int[2];
                selectedHolder.textBubble.getLocationInWindow(itemLocation);
                int itemLeft = itemLocation[0];
                int itemTop = itemLocation[1];
                int itemRight = itemLeft;
                int itemBottom = itemTop + selectedHolder.textBubble.getHeight();
                // All three tests must hold before the hint moves, and each only checks that a gap
                // is at most threshold, so a bubble far to the left or above still counts as close
                // on that axis.
                boolean overlappingAbove = hintCenterY - itemBottom <= threshold;
                boolean overlappingBelow = itemTop - hintCenterY <= threshold;
                boolean overlappingHorizontally = itemRight - hintCenterX <= threshold;
                if (overlappingAbove && overlappingBelow && overlappingHorizontally) {
                    layoutParams = ((RelativeLayout.LayoutParams) recordStateHintGroup.getLayoutParams());
                    // Passing 0 removes CENTER_VERTICAL; while that rule stays, the topMargin set
                    // below has no effect.
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                    // A bubble starting above the hint pushes the hint down to the bubble's bottom
                    // edge; otherwise the hint moves up so its bottom meets the bubble's top. For
                    // example, hintTop 800 and itemBottom 900 give an extra 100, so topMargin is
                    // 900 - toolbarY.
                    if (itemTop < hintTop) {
                        int extraBottomSpace = itemBottom - hintTop;
                        layoutParams.topMargin = hintTop + extraBottomSpace - toolbarY;
                    } else {
                        int extraTopSpace = hintTop + hintHeight - itemTop;
                        layoutParams.topMargin = hintTop - extraTopSpace - toolbarY;
                    }
                    recordStateHintGroup.setLayoutParams(layoutParams);
                } else {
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
            // Cleared after dismissal so that a second call does nothing.
            showcaseView = null;
        }
    }

    private void setupRoleList() {
        SpeedLinearLayoutManager layoutManager = new SpeedLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        chatList.setLayoutManager(layoutManager);
        // playerRole 2 selects adapter mode 1, and every other value selects mode 0.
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

                // pos is used to index talkData.roles. With repeated role names, the first role
                // with that name is chosen.
                String roleName = talkData.roles.get(pos).roleName;
                for(int i=0;i<talkData.roles.size();i++){
                    String roleName2 = talkData.roles.get(i).roleName;
                    if(roleName2.equals(roleName)){
                        currentRoleIdx = i;
                        break;
                    }
                }

                // In auto mode the data is fetched again before moving to the next line.
                if(isAutoMode){
                    fetchData();
                }
                advanceToNextLine();
            }
        });
    }

    private void openCommentPage() {
        Intent intent = new Intent(this, ActivityComment.class);
        String extra = "talkroom:deban;";
        intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA", extra);
        intent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_MIN_LENGTH", 5);
        startActivity(intent);
    }

    private void showShowcaseHint() {
        // Points the showcase at the last message's avatar, and falls back to a toast with the
        // same hint when that row has no message holder.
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
}
