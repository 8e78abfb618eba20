/*
 * Plays a list of videos full screen, with a tap-toggled control bar, a seek bar, a list popup and
 * a speed dialog. Horizontal swipes seek, vertical swipes change volume and double taps pause.
 * Each item's URL comes from a fully cached archive, from the item itself, or from a background
 * AsyncTask that fetches it. prepareAndPlay then hands the URL to the cache, so VideoView plays
 * the cache's copy while the download fills in. A seek goes ahead only into data that is both
 * cached and buffered; otherwise it waits for onCacheProgress. Three Handlers time out the control
 * bar, the gesture overlay and a snackbar that offers switching lines, and EventBus events select
 * items, hold or restart the hide timer and replace the URL.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.DownloadLineChooser;
import com.bradedex.xz_cidao.module.QuestManager;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.module.zzv.CacheHost;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.ConnectivityReceiver;
import com.bradedex.xz_cidao.tool.HttpUtils;
import analytics.CacheHolder;
import analytics.AnalyticsReporterHolder;
import analytics.PracticeHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Acts as its own click, touch, gesture, seek-bar, media and CacheHost listener, so every UI and
 * player callback lands on this one object and shares its fields.
 */
public class ActivityDirectVideoFullscreen extends AppCompatActivity implements
        View.OnClickListener, CacheHost, View.OnTouchListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * The control bar hides this long after playback starts or after a tap; the popup timeout is
     * longer so the list stays usable while open.
     */
    private static final long CONTROLS_TIMEOUT_MS = 3000;
    private static final long POPUP_CONTROLS_TIMEOUT_MS = 6000;
    private static final long VOLUME_HIDE_DELAY_MS = 500;
    /**
     * Message codes; the handlers below ignore msg.what, so these values only matter for
     * removeMessages, and HIDE_VOLUME_MSG is reused by both hideVolumeHandler and
     * networkHintHandler.
     */
    private static final int PROGRESS_TICK_MSG = 0;
    private static final int HIDE_VOLUME_MSG = 1;
    private static final int CONTROLS_TIMEOUT_MS_MSG = 2;
    /**
     * Any message hides the action bar and play bar together and closes the list popup; most
     * callers remove pending messages first so the newest timeout replaces older ones.
     */
    private final Handler controlsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideControls();
            if (videoListPopup != null && videoListPopup.isShowing()) {
                videoListPopup.dismissPopup();
            }
        }
    };
    ViewGroup playBarGroup;
    CoordinatorLayout hintContainer;
    private ConnectivityReceiver connectivityReceiver;
    private boolean resumed = false;
    private GestureDetector gestureDetector = null;
    /**
     * Axis locked by the first decisive scroll event of a gesture: "no" until decided, then
     * "horizontal" for seeking or "vertical" for volume; handleSingleTap resets it to "no".
     */
    private String scrollDirection = "no";
    private int scrollCount = 0;
    private DecimalFormat decimalFormat = null;
    private int maxVolume;
    /**
     * Stream volume when the vertical swipe began, read lazily on its first scroll event; -1 means
     * not yet read for this gesture.
     */
    private int startVolume = -1;
    /**
     * Millisecond target chosen by a horizontal swipe and applied only when the finger lifts; -1
     * means no pending seek.
     */
    private long seekTarget = -1;
    private View volumeSpeedView = null;
    private TextView volumeSpeedText;
    private ImageView volumeSpeedImage;
    private AudioManager audioManager = null;
    private Snackbar networkSnackbar;
    /**
     * Down position from onDown, compared with the up position in updateControlsForTap to tell a
     * tap (both axes within 5 px) from a drag.
     */
    private float downX;
    private float downY;
    private float upX;
    private float upY;
    /**
     * Hides the volume/seek overlay VOLUME_HIDE_DELAY_MS after a gesture ends.
     */
    private final Handler hideVolumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            volumeSpeedView.setVisibility(View.GONE);
        }
    };
    ViewGroup progressGroup;
    TextView progressText;
    ProgressWheel progressWheel;
    ViewGroup videoViewContainer;
    VideoView videoView;
    Button displayButton;
    TextView totalTimeTextView;
    TextView currentTimeTextView;
    Button chooseVideoItemButton;
    Button changePlaybackRateButton;
    SeekBar playStatSeekbar;
    /**
     * currentUrl is the URL to play; lastUrl is the one already handed to VideoView, so
     * prepareAndPlay resets the source only when they differ. Emptying both forces a fresh load.
     */
    private String currentUrl = "";
    private String lastUrl = "";
    /**
     * Intent extras: types 1 and 2 fetch URLs through the quest at questListPosition, type 1 also
     * times learning for reportExit, and directQuestIndex is only logged.
     */
    private int videoType = 0;
    private int directQuestIndex = 0;
    private int questListPosition = 0;
    /**
     * Position of the playing item in videoPlayList; only refreshCurrentIndex writes it, copying
     * the list's stored play index.
     */
    private int currentIndex = 0;
    /**
     * False while the wanted position lies beyond cached or buffered data; startPlayback then
     * leaves the player stopped until onCacheProgress seeks and the seek-complete listener
     * resumes.
     */
    private boolean seekable = true;
    /**
     * Latest buffering percent reported by MediaPlayer, checked together with the cache percent
     * before any seek.
     */
    private int bufferedPercent = 0;
    /**
     * Set when a video ends, so onPrepared of the auto-played next item leaves the controls
     * hidden; any seek-bar progress change clears it.
     */
    private boolean completed = false;
    private LinearLayout playOptionsGroup;
    private RelativeLayout playAgainView;
    private RelativeLayout playNextView;
    private View dividerView;
    private VideoPlayList videoPlayList;
    /**
     * Captured in onPrepared and needed to change playback speed; null until the first video is
     * prepared.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Wanted state: true means the user asked to play even while the player waits for data;
     * onPrepared, seek completion and buffering end start the player only when it is set.
     */
    boolean playing = false;
    /**
     * Keeps a single error dialog on screen; the dialog's dismiss listener clears it.
     */
    private boolean errorShowing = false;
    private VideoPlayListPopup videoListPopup;
    /**
     * Fires through resetHintTimer when the loading overlay has stayed up 8 seconds; the snackbar
     * is built once, kept, and its action opens the line chooser.
     */
    private final Handler networkHintHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (networkSnackbar == null) {

                networkSnackbar = Snackbar
                        .make(hintContainer, "网络太差？换条线路试试", Snackbar.LENGTH_INDEFINITE)
                        .setActionTextColor(getResources().getColor(R.color.zz_main_color))
                        .setAction("切换线路", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                switchLine();
                            }
                        });
                View snackbarView = networkSnackbar.getView();
                snackbarView.setBackgroundColor(ContextCompat.getColor(
                        ActivityDirectVideoFullscreen.this,
                        R.color.snack_bar_background));
            }
            networkSnackbar.show();
        }
    };

    /**
     * Runs on back and home. A negative quest position skips it all. Type 1 shows the learning
     * hint once, stops the learning timer and logs whole minutes with the quest's current step,
     * e.g. 150 elapsed seconds gives 150/60 = 2 and "2min". Type 2 only sets result code 5 for the
     * caller.
     */
    private void reportExit() {
        if (questListPosition < 0) {
            return;
        }
        if (videoType == 1) {

            if (!AppPreferences.hasHint("hint_quest_patient_learning")) {
                AppPreferences.setHint(true, "hint_quest_patient_learning");
                EventBus.getDefault().post(new AppEvents.HintShownEvent());
            }

            QuestManager questManager = SyncManagerHolder.getInstance().getQuests().get(questListPosition);
            int currentTrainingIndex = questManager.getCurrentStep();

            AnalyticsReporterHolder.getInstance().recordEndTime();
            int learningSeconds = AnalyticsReporterHolder.getInstance().getElapsedSeconds();
            int learningMinutes = learningSeconds / 60;
            String minuteDescription = String.format("%dmin", learningMinutes);
            AnalyticsReporterHolder.getInstance().logEventDetail(currentTrainingIndex, directQuestIndex, minuteDescription);
        } else if (videoType == 2) {
            setResult(5);

        }
    }

    /**
     * Finds views, wires every listener and prepares volume state; onCreate calls it after
     * setContentView and after videoPlayList is read, since the title comes from the current item.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // currentIndex is copied from the play list before updateTitle reads the current item.
            refreshCurrentIndex();
            updateTitle();

            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Marks the first onResume after creation, so that call doesn't restore a paused position.
        resumed = true;

        volumeSpeedText = (TextView) findViewById(R.id.volume_speed_text);
        volumeSpeedView = findViewById(R.id.volume_speed_view);
        volumeSpeedImage = (ImageView) findViewById(R.id.volume_speed_image);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        gestureDetector = new GestureDetector(this, this);
        decimalFormat = new DecimalFormat("0.00");
        // Volume gestures scale against this maximum, and setVolumeControlStream makes the
        // hardware keys change the same music stream.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        playBarGroup = (ViewGroup) findViewById(R.id.playBarGroup);
        hintContainer = (CoordinatorLayout) findViewById(R.id.hintContainer);
        progressGroup = (ViewGroup) findViewById(R.id.progressGroup);
        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        progressText = (TextView) findViewById(R.id.progress_text);
        videoViewContainer = (ViewGroup) findViewById(R.id.videoViewContainer);
        videoView = (VideoView) findViewById(R.id.videoView);
        displayButton = (Button) findViewById(R.id.displayButton);
        playStatSeekbar = (SeekBar) findViewById(R.id.playStatSeekbar);
        currentTimeTextView = (TextView) findViewById(R.id.currentTimeTextView);
        totalTimeTextView = (TextView) findViewById(R.id.totalTimeTextView);
        chooseVideoItemButton = (Button) findViewById(R.id.chooseVideoItemButton);

        changePlaybackRateButton = (Button) findViewById(R.id.changePlaybackRateButton);
        playStatSeekbar.setProgress(0);
        playStatSeekbar.setSecondaryProgress(0);

        playOptionsGroup = (LinearLayout) findViewById(R.id.playOptionsGroup);
        playAgainView = (RelativeLayout) findViewById(R.id.playAgain);
        playNextView = (RelativeLayout) findViewById(R.id.playNext);
        dividerView = findViewById(R.id.divider_video);

        playOptionsGroup.setVisibility(View.GONE);
        playAgainView.setOnClickListener(this);
        playNextView.setOnClickListener(this);

        displayButton.setOnClickListener(this);
        chooseVideoItemButton.setOnClickListener(this);
        changePlaybackRateButton.setOnClickListener(this);

        videoViewContainer.setOnTouchListener(this);
        videoView.setOnTouchListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);

        // Returning true marks the error as handled, so VideoView shows no dialog of its own and
        // doesn't call onCompletion, which would auto-advance.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showPlaybackError(what, extra);
                return true;
            }
        });

        playStatSeekbar.setOnSeekBarChangeListener(this);

        // PlaybackParams needs API 23, so the speed button is hidden below it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            changePlaybackRateButton.setVisibility(View.GONE);
        }
    }

    /**
     * Falls back to the generic "课堂" title when currentIndex has no item.
     */
    private void updateTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            final VideoItem item = currentItem();
            actionBar.setTitle(item != null ? item.getTitle() : "课堂");
        }
    }

    private void refreshCurrentIndex() {
        if (videoPlayList != null)
            currentIndex = videoPlayList.getPlayIndex();
    }

    /**
     * The picker has nothing to offer with one item or none.
     */
    private void updateChooseButton() {
        if (videoPlayList.getItems() == null || videoPlayList.getItems().size() <= 1) {
            chooseVideoItemButton.setVisibility(View.GONE);
        } else {
            chooseVideoItemButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the line chooser with the URL stored for the current item's id when there is one, else
     * with the URL now playing.
     */
    private void switchLine() {
        final String cachedUrl = AppPreferences.getValidCachedVdataUrl(getVideoId(currentIndex));
        if (!TextUtils.isEmpty(cachedUrl)) {
            DownloadLineChooser.showLineDialog(ActivityDirectVideoFullscreen.this, cachedUrl);
        } else {
            DownloadLineChooser.showLineDialog(ActivityDirectVideoFullscreen.this, currentUrl);
        }
    }

    private VideoItem currentItem() {
        return itemAt(currentIndex);
    }

    /**
     * Returns null when the list has no items or pos is outside 0..size-1; callers treat null as
     * no item.
     */
    private VideoItem itemAt(int pos) {
        if (videoPlayList.getItems() == null) {
            return null;
        }
        if (pos >= 0 && pos < videoPlayList.getItems().size()) {
            return videoPlayList.getItems().get(pos);
        }
        return null;
    }

    /**
     * Restarts the 8-second countdown to the line-switch snackbar; removing first keeps only one
     * countdown pending.
     */
    private void resetHintTimer() {
        networkHintHandler.removeMessages(HIDE_VOLUME_MSG);
        networkHintHandler.sendEmptyMessageDelayed(HIDE_VOLUME_MSG, 8000);
    }

    private void cancelHintTimer() {
        networkHintHandler.removeMessages(HIDE_VOLUME_MSG);
        if (networkSnackbar != null) {
            networkSnackbar.dismiss();
        }
    }

    /**
     * Deletes the item's cached files, empties both URLs so prepareAndPlay sets a new source,
     * drops the stored URL and reloads. clearCache must run first, since it reads currentUrl and
     * the stored URL before they are cleared.
     */
    private void fixVideo() {
        clearCache();
        currentUrl = "";
        lastUrl = "";
        clearSavedPosition();
        AppUtils.showLongToast("视频修复完成,正在尝试重新播放");
        loadCurrentItem();
    }

    /**
     * With one item or none only a toast shows. The popup is built once and reused, and while
     * playing the hide timeout stretches to 6 s so the bar stays under the list.
     */
    private void showVideoList() {
        if (videoPlayList.getItems() != null && videoPlayList.getItems().size() <= 1) {
            AppUtils.showLongToast("没有更多视频了");
            return;
        }
        if (videoListPopup == null) {
            videoListPopup = new VideoPlayListPopup(ActivityDirectVideoFullscreen.this, chooseVideoItemButton, videoPlayList);
        }
        videoListPopup.show();
        if (playing) {
            controlsHandler.removeMessages(CONTROLS_TIMEOUT_MS_MSG);
            controlsHandler.sendEmptyMessageDelayed(CONTROLS_TIMEOUT_MS_MSG, POPUP_CONTROLS_TIMEOUT_MS);
        }
        AnalyticsReporterHolder.getInstance().trackNamedEvent("ztk_show_video_list_fullscreen");
    }

    /**
     * Second step after a playback error: repair or switch line, matched by item text, so the
     * labels and the case strings must stay identical.
     */
    private void showFixMenu() {
        new MaterialDialog.Builder(this).items(new String[]{"视频修复", "切换线路"}).itemsCallback(new MaterialDialog.ListCallback() {
            @Override
            public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence charSequence) {
                switch (charSequence.toString()) {
                    case "视频修复":
                        showFixDialog("视频修复", "如果你无法播放当前视频，且网络情况又较好，可以尝试修复视频，以正常观看。");
                        break;
                    case "切换线路":
                        switchLine();
                        break;
                }
            }
        }).show();
    }

    /**
     * Positive runs fixVideo, neutral opens the contact dialog tagged "DVF", and negative just
     * closes.
     */
    private void showFixDialog(String title, String content) {
        new MaterialDialog.Builder(this).title(title).content(content).cancelable(true)
                .positiveText("尝试修复")
                .negativeText("取消")
                .neutralText("联系客服")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog materialDialog) {
                        AppUtils.showContactDialog(ActivityDirectVideoFullscreen.this, "DVF");
                    }

                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        fixVideo();
                    }
                }).show();
    }

    /**
     * Clamps a seek target into 0..duration and shows the clamped time in the overlay, e.g. for a
     * 600000 ms video 610000 becomes 600000 and -5000 becomes 0.
     */
    private long clampSeekPosition(long target) {
        if (target <= 0) {
            target = 0;
            volumeSpeedText.setText(AppUtils.formatDuration(target));
        } else if (target >= videoView.getDuration()) {
            target = videoView.getDuration();
            volumeSpeedText.setText(AppUtils.formatDuration(videoView.getDuration()));
        } else {
            volumeSpeedText.setText(AppUtils.formatDuration(target));
        }
        return target;
    }

    /**
     * Ends a touch: toggles the controls if it was a tap, resets gesture state and commits any
     * pending swipe seek. onTouch also routes an unconsumed ACTION_UP here, which is how the
     * release of a scroll arrives.
     */
    private void handleSingleTap(MotionEvent e) {
        upX = e.getX();
        upY = e.getY();
        updateControlsForTap();
        // Coordinates are cleared after the tap check so the next gesture starts from zero.
        downX = 0;
        upX = 0;
        downY = 0;
        upY = 0;

        // Restarts the ticker that seekByGesture stopped, so the seek bar didn't jump back during
        // the swipe.
        progressTicker.startTicking();
        startVolume = -1;
        scrollCount = 0;
        scrollDirection = "no";

        if (seekTarget != -1) {
            videoView.pause();
            // Target as a percent of duration, e.g. 150000 of 600000 ms gives 24 after truncating
            // 24.99…; the added 0.001 avoids dividing by zero when the duration is 0.
            playStatSeekbar.setProgress((int) ((seekTarget * 100.0) / (videoView.getDuration() + 0.001)));
            // Seeks only when the target is inside both the cached and the buffered percent;
            // otherwise the seek waits for onCacheProgress, and without network only a toast
            // shows.
            if (playStatSeekbar.getProgress() <= playStatSeekbar.getSecondaryProgress()
                    && playStatSeekbar.getProgress() <= getBufferedPercent()) {
                setSeekable(true);
                hideProgress();
                videoView.seekTo((int) seekTarget);
            } else {
                setSeekable(false);
                if (!DialogUtils.isNetworkAvailable(getApplicationContext())) {
                    AppUtils.showLongToast("网络连接连接不可用");
                } else {
                    showProgressWithText(getResources().getString(R.string.progress_downloading_text));
                }
            }
            currentTimeTextView.setText(AppUtils.formatDuration(seekTarget));

            // Below 100 percent the video isn't at its end, so the replay and next options go
            // away.
            if (playStatSeekbar.getProgress() < 100) {
                hidePlayOptions();
            }
        }
        seekTarget = -1;

        // The overlay was shown by a swipe and disappears shortly after the finger lifts.
        if (volumeSpeedImage.getVisibility() == View.VISIBLE) {
            hideVolumeHandler.removeMessages(HIDE_VOLUME_MSG);
            hideVolumeHandler.sendEmptyMessageDelayed(HIDE_VOLUME_MSG, VOLUME_HIDE_DELAY_MS);
        }

        // A tap that leaves the bar visible during playback restarts the 3 s hide timeout.
        if (playing && playBarGroup.getVisibility() == View.VISIBLE) {
            controlsHandler.removeMessages(CONTROLS_TIMEOUT_MS_MSG);
            controlsHandler.sendEmptyMessageDelayed(CONTROLS_TIMEOUT_MS_MSG, CONTROLS_TIMEOUT_MS);
        }
    }

    private boolean isSeekable() {
        return seekable;
    }

    private void setSeekable(boolean seekable) {
        this.seekable = seekable;
    }

    private int getBufferedPercent() {
        return bufferedPercent;
    }

    private void setBufferedPercent(int i) {
        this.bufferedPercent = i;
    }

    private void hidePlayOptions() {
        playOptionsGroup.setVisibility(View.GONE);
    }

    /**
     * ProgressTicker calls this every 500 ms. It does nothing while paused or before the duration
     * is known, so a swiped or dragged seek-bar position isn't overwritten then.
     */
    private void refreshProgress() {

        if (!videoView.isPlaying()) {
            return;
        }

        if (videoView.getDuration() == 0) {
            return;
        }

        String totalTime = "/" + AppUtils.formatDuration(videoView.getDuration());
        String currentTime = AppUtils.formatDuration(videoView.getCurrentPosition());

        currentTimeTextView.setText(currentTime);
        totalTimeTextView.setText(totalTime);

        // Same percent formula as for seeking: 90000 of 600000 ms gives 14, since 14.99… is
        // truncated.
        int progress = (int) (100.0 * (videoView.getCurrentPosition()) / (videoView.getDuration() + 0.001));
        playStatSeekbar.setProgress(progress);
    }

    /**
     * Shows the replay/next panel, with play-next and its divider only when a later item exists.
     */
    private void updatePlayOptions() {
        if (currentIndex >= 0 && currentIndex < videoPlayList.getItems().size() - 1) {

            playNextView.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
        } else {

            playNextView.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        }
        playOptionsGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the overlay only when hidden, so the snackbar countdown starts once per loading spell.
     */
    private void showProgressIfHidden() {
        if (progressGroup.getVisibility() != View.VISIBLE) {
            progressGroup.setVisibility(View.VISIBLE);
            resetHintTimer();
        }
    }

    /**
     * The text changes only when the overlay is hidden; a call while it shows keeps the first text
     * and the running countdown.
     */
    private void showProgressWithText(String text) {
        if (progressGroup.getVisibility() != View.VISIBLE) {
            progressText.setText(text);
            progressGroup.setVisibility(View.VISIBLE);
            resetHintTimer();
        }
    }

    /**
     * Hiding the overlay also cancels the countdown and dismisses a visible snackbar.
     */
    private void hideProgress() {
        if (progressGroup.getVisibility() == View.VISIBLE) {
            progressGroup.setVisibility(View.GONE);
            cancelHintTimer();
        }
    }

    private void updatePlayIcon() {
        if (playing) {
            AppUtils.setBackgroundRes(this, displayButton, R.drawable.ic_bar_video_pause_selector);
        } else {
            AppUtils.setBackgroundRes(this, displayButton, R.drawable.ic_bar_video_play_selector);
        }
    }

    /**
     * Relies on the action bar installed in initViews; the action bar and play bar always change
     * together.
     */
    private void hideControls() {
        getSupportActionBar().hide();
        playBarGroup.setVisibility(View.GONE);
    }

    private void showControls() {
        getSupportActionBar().show();
        playBarGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Ignores out-of-range positions; otherwise stores the index in the play list and copies it
     * into currentIndex.
     */
    private void selectItem(int pos) {
        if (pos >= 0 && pos < videoPlayList.getItems().size()) {
            videoPlayList.setPlayIndex(pos);
            refreshCurrentIndex();
        }
    }

    /**
     * The item's thumbnail field carries the video URL; null when the position has no item.
     */
    private String getVideoUrl(int pos) {
        VideoItem item = itemAt(pos);
        if (item != null) {
            return item.getThumbnail();
        }
        return null;
    }

    /**
     * The item's duration field is used as the vdata id that keys stored URLs; -1 when there is no
     * item. An id of 0 takes special paths in playItemAt and onEvent(VideoUrlResetEvent).
     */
    private int getVideoId(int pos) {
        VideoItem item = itemAt(pos);
        if (item != null) {
            return item.getDuration();
        }
        return -1;
    }

    /**
     * Writes a resolved URL back into the item's thumbnail field, so later getVideoUrl calls reuse
     * it.
     */
    private void saveUrl(int requestPosition, String url) {
        VideoItem item = itemAt(requestPosition);
        if (item != null) {
            item.setThumbnail(url);
        }
    }

    /**
     * Plays another item. It uses a fully cached URL when there is one, the item's own URL when
     * the id is 0, and otherwise SwitchItemLoadTask. currentIndex and the title move to the new
     * item only once a URL is found, so a failed fetch keeps the old selection.
     */
    private void playItemAt(int requestPosition) {
        showProgressWithText(getResources().getString(R.string.progress_loading_text));
        // Stays disabled until onPrepared, so the user can't seek a player that has no source
        // ready.
        playStatSeekbar.setEnabled(false);

        final int operationPosition = requestPosition;
        final int vdataId = getVideoId(operationPosition);
        final String fallbackUrl = getVideoUrl(operationPosition);
        // -1 means the position has no item, so there is nothing to load.
        if (vdataId == -1) {
            DialogUtils.showMessage("无法获取 vdata_id", "", false, ActivityDirectVideoFullscreen.this);
            return;
        }
        String cachedUrl = getCachedUrl(vdataId);
        if (vdataId == 0 && TextUtils.isEmpty(cachedUrl) && !TextUtils.isEmpty(fallbackUrl)) {
            cachedUrl = fallbackUrl;
        }
        if (TextUtils.isEmpty(cachedUrl)) {
            SwitchItemLoadTask task = new SwitchItemLoadTask();
            task.presetUrl = fallbackUrl;
            task.itemPosition = operationPosition;
            task.execute(vdataId, operationPosition);
        } else {
            currentUrl = cachedUrl;
            prepareAndPlay();
            if (operationPosition != currentIndex) {
                switchToIndex(operationPosition);
            }
        }
    }

    /**
     * Selects the item, posts ListPositionEvent so subscribers follow the new position, and
     * refreshes the title.
     */
    private void switchToIndex(int requestPosition) {
        selectItem(requestPosition);
        EventBus.getDefault().post(new AppEvents.ListPositionEvent(
                requestPosition));
        updateTitle();
    }

    /**
     * Like playItemAt but for currentIndex and without the id-0 shortcut; CacheVideoLoadTask
     * leaves the selection as it is.
     */
    private void loadCurrentItem() {
        showProgressWithText(getResources().getString(R.string.progress_loading_text));
        playStatSeekbar.setEnabled(false);
        final int vdataId = getVideoId(currentIndex);
        String fallbackUrl = getVideoUrl(currentIndex);
        if (vdataId == -1) {
            DialogUtils.showMessage("无法获取 vdata_id", "", false, ActivityDirectVideoFullscreen.this);
            return;
        }
        String cachedUrl = getCachedUrl(vdataId);
        if (TextUtils.isEmpty(cachedUrl)) {
            CacheVideoLoadTask task = new CacheVideoLoadTask();
            task.presetUrl = fallbackUrl;
            task.execute(vdataId);
        } else {
            currentUrl = cachedUrl;
            prepareAndPlay();
        }
    }

    /**
     * Returns the stored URL only when its archive file exists, i.e. the video is fully cached; a
     * stored URL with only a partial download yields "" so the caller resolves it again.
     */
    private String getCachedUrl(int videoId) {
        String url = AppPreferences.getValidCachedVdataUrl(videoId);
        if (TextUtils.isEmpty(url)) {
            return "";
        } else {
            final File file = CacheHolder.getArchiveFile(url);
            if (file != null && file.exists()) {
                return url;
            } else {
                return "";
            }
        }
    }

    /**
     * Removes the archive for currentUrl. For the stored URL it removes the archive, or, when
     * there is none, the partial download and its size file.
     */
    private void clearCache() {
        final String oldUrl = currentUrl;
        if (!TextUtils.isEmpty(oldUrl)) {
            final File file = CacheHolder.getArchiveFile(oldUrl);
            if (file != null && file.exists()) {
                AppUtils.deleteFileIfExists(file);
            }
        }

        final String url = AppPreferences.getValidCachedVdataUrl(getVideoId(currentIndex));
        if (TextUtils.isEmpty(url)) {
            return;
        } else {
            final File file = CacheHolder.getArchiveFile(url);
            if (file != null && file.exists()) {
                AppUtils.deleteFileIfExists(file);
            } else {
                AppUtils.deleteFileIfExists(CacheHolder.getDownloadFile(url));
                AppUtils.deleteFileIfExists(CacheHolder.getSizeFile(url));
            }
        }
    }

    /**
     * Clears the URL stored under the current item's id, so the next load fetches a fresh one.
     */
    private void clearSavedPosition() {
        final int vdataId = getVideoId(currentIndex);
        final String url = AppPreferences.getValidCachedVdataUrl(vdataId);
        if (!TextUtils.isEmpty(url)) {
            AppPreferences.setValidCachedVdataUrl(vdataId, "");
        }
    }

    /**
     * The same or an empty URL just resumes at the stored speed. A new URL is remembered as
     * lastUrl, shows the loading overlay and becomes the source; because startPlayback sets
     * playing, onPrepared starts it once ready.
     */
    private void prepareAndPlay() {
        hidePlayOptions();

        if (TextUtils.isEmpty(currentUrl) || lastUrl.equals(currentUrl)) {
            applyPlaybackSpeed();
            startPlayback();
        } else {
            lastUrl = currentUrl;
            showProgressWithText(getResources().getString(R.string.progress_loading_text));
            setVideoSource(currentUrl);
            startPlayback();
        }
    }

    /**
     * While unseekable only the flag and the icon change; the player starts later through
     * onCacheProgress and the seek-complete listener.
     */
    private void startPlayback() {
        if (isSeekable()) {
            videoView.start();
        }
        playing = true;
        updatePlayIcon();
    }

    private float getCurrentSpeed() {
        float speed = AppPreferences.getPlaybackRate();
        return speed;
    }

    /**
     * Turns decimalFormat output into a label, splitting on dot or comma because the separator
     * depends on the locale: "1.00" gives "100%", "0.00" gives "  00%" and "0.73" gives "  73%";
     * the leading spaces pad to width.
     */
    private String formatSpeedPercent(String speed) {
        String[] strings = speed.split("[.,]");
        if (strings[0].equals("1")) {
            speed = "100%";
        } else if (strings[0].equals("0") & strings[1].equals("00")) {
            speed = "  00%";
        } else {
            speed = "  " + strings[1] + "%";
        }
        return speed;
    }

    /**
     * A tap (both movements within 5 px) hides a visible bar and closes the popup, or shows a
     * hidden bar; a drag changes nothing.
     */
    private void updateControlsForTap() {
        if (playBarGroup.getVisibility() == View.VISIBLE) {
            final boolean movementY = Math.abs(downX - upX) <= 5;
            final boolean movementX = Math.abs(downY - upY) <= 5;
            if (movementY & movementX) {
                hideControls();
                if (videoListPopup != null && videoListPopup.isShowing()) {
                    videoListPopup.dismissPopup();
                }
            }
        } else {
            final boolean deltaX = Math.abs(downX - upX) <= 5;
            final boolean deltaY = Math.abs(downY - upY) <= 5;
            if (deltaX & deltaY) {
                if (playBarGroup.getVisibility() != View.VISIBLE) {
                    showControls();
                }
            }
        }
    }

    /**
     * Auto-advance after a video ends; completed keeps the controls hidden for the next item.
     */
    private void onVideoCompleted() {
        completed = true;
        playNext();
    }

    /**
     * Past the last item only a toast shows.
     */
    private void playNext() {
        int newPosition = currentIndex + 1;
        if (newPosition >= 0 && newPosition < videoPlayList.getItems().size()) {
            hidePlayOptions();
            playItemAt(newPosition);
        } else if (newPosition >= videoPlayList.getItems().size()) {
            AppUtils.showLongToast("全部播放完毕");
        }
    }

    /**
     * Also clears the wanted state, so the prepare, seek and buffering callbacks don't restart
     * playback.
     */
    private void pausePlayback() {
        videoView.pause();
        playing = false;
        updatePlayIcon();
    }

    /**
     * Hides the end-of-video panel, toggles playback through togglePlayback and logs the replay.
     */
    private void replay() {
        hidePlayOptions();
        togglePlayback();
        AnalyticsReporterHolder.getInstance().trackNamedEvent("ztk_video_replay_fullscreen");
    }

    /**
     * Like togglePlayback, except that pausing leaves the controls as they are.
     */
    private void toggleOnDoubleTap() {
        if (playing) {
            controlsHandler.removeMessages(CONTROLS_TIMEOUT_MS_MSG);
            pausePlayback();
        } else {
            controlsHandler.removeMessages(CONTROLS_TIMEOUT_MS_MSG);
            controlsHandler.sendEmptyMessageDelayed(CONTROLS_TIMEOUT_MS_MSG, CONTROLS_TIMEOUT_MS);
            prepareAndPlay();
        }
    }

    /**
     * Icon codes: 0 forward, 1 rewind, 2 volume up, 3 volume down, 4 mute.
     */
    private void setVolumeIcon(int operation) {
        switch (operation) {
            case 0:
                volumeSpeedImage.setImageResource(R.drawable.ic_fast_forward_white_48dp);
                break;
            case 1:
                volumeSpeedImage.setImageResource(R.drawable.ic_fast_rewind_white_48dp);
                break;
            case 2:
                volumeSpeedImage.setImageResource(R.drawable.ic_volume_up_white_48dp);
                break;
            case 3:
                volumeSpeedImage.setImageResource(R.drawable.ic_volume_down_white_48dp);
                break;
            case 4:
                volumeSpeedImage.setImageResource(R.drawable.ic_mute_white_48dp);
                break;
        }
    }

    /**
     * New volume is start + ratio × max, clamped to 0..max; e.g. max 15, start 7, ratio 0.3:
     * (int)4.5 = 4, volume 11, 11/15 = "0.73", label "  73%". distanceY is previous minus current
     * y, so positive means the finger moves up and shows the up icon.
     */
    private void adjustVolumeByGesture(float distanceY, float volumeRatio) {
        if (startVolume == -1) {
            startVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (startVolume <= 0) {
                startVolume = 0;
            }
        }
        volumeSpeedView.setVisibility(View.VISIBLE);
        int currentVolume = (int) (maxVolume * volumeRatio) + startVolume;
        if (currentVolume > maxVolume) {
            currentVolume = maxVolume;
        } else if (currentVolume < 0) {
            currentVolume = 0;
        }
        float volumeFormat = (float) currentVolume / maxVolume;
        String percentText = String.valueOf(decimalFormat.format(volumeFormat));
        percentText = formatSpeedPercent(percentText);
        volumeSpeedText.setText(percentText);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);

        if (currentVolume != 0 && distanceY > 0) {
            setVolumeIcon(2);
        } else if (currentVolume != 0 && distanceY < 0) {
            setVolumeIcon(3);
        } else if (currentVolume == 0) {
            setVolumeIcon(4);
        }
    }

    /**
     * A full-width swipe moves 60 s from the current position, or from the seek-bar percent while
     * a seek is waiting; e.g. 540 px right on a 1080 px view gives 0.5, i.e. +30000 ms. Negative
     * distanceX means moving right and shows the forward icon. It only stores seekTarget.
     */
    private void seekByGesture(float distanceX, float seekRatio) {
        // Stops the ticker so refreshProgress doesn't overwrite the preview while swiping.
        progressTicker.stopTicking();
        long currentVideoTime;
        if (isSeekable()) {
            currentVideoTime = videoView.getCurrentPosition();
        } else {
            currentVideoTime = (videoView.getDuration() * playStatSeekbar.getProgress()) / 100;
        }

        volumeSpeedView.setVisibility(View.VISIBLE);
        long currentTarget = currentVideoTime + (long) (seekRatio * 60 * 1000);
        if (distanceX < 0) {
            currentTarget = clampSeekPosition(currentTarget);
            setVolumeIcon(0);
        } else {
            currentTarget = clampSeekPosition(currentTarget);
            setVolumeIcon(1);
        }
        seekTarget = currentTarget;
    }

    /**
     * Pausing shows the controls and cancels the timeout so they stay; playing schedules a hide in
     * 3 s.
     */
    private void togglePlayback() {
        if (playing) {
            controlsHandler.removeMessages(CONTROLS_TIMEOUT_MS_MSG);
            showControls();
            pausePlayback();
        } else {
            controlsHandler.removeMessages(CONTROLS_TIMEOUT_MS_MSG);

            controlsHandler.sendEmptyMessageDelayed(CONTROLS_TIMEOUT_MS_MSG, CONTROLS_TIMEOUT_MS);
            prepareAndPlay();
        }
    }

    /**
     * A fully cached archive sets the secondary progress to 100; otherwise a cache download starts
     * and reports through onCacheProgress. VideoView always plays the cache's URL for the remote
     * one, and an empty URL is ignored.
     */
    private void setVideoSource(String url) {
        if (!TextUtils.isEmpty(url)) {
            final File file = CacheHolder.getArchiveFile(url);
            if (file != null && file.exists()) {

                playStatSeekbar.setSecondaryProgress(100);
            } else {
                CacheHolder.getCache().startDownload(this, url);
            }
            videoView.setVideoPath(CacheHolder.getCache().getCachedUrl(url));
        }
    }

    /**
     * Drives refreshProgress every 500 ms between startTicking and stopTicking.
     */
    private ProgressTicker progressTicker = new ProgressTicker();

    /**
     * The pair (-38, 0) is dropped silently, and errorShowing keeps later errors from stacking
     * dialogs. An unknown error with an IO or Integer.MIN_VALUE extra suggests switching lines;
     * everything else gets the wait-for-buffering tip. Both codes are appended, and the positive
     * button leads to showFixMenu.
     */
    private void showPlaybackError(int what, int extra) {
        if (what == -38 && extra == 0) {
            return;
        }
        if (errorShowing) {
            return;
        }
        errorShowing = true;
        String message;
        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && (extra == MediaPlayer.MEDIA_ERROR_IO || extra == Integer.MIN_VALUE)) {
            message = "可能是您当下的网络环境受限，您可以尝试切换线路方式的解决该错误。";
        } else {
            message = "提示：等待视频缓冲完，再切换其他视频，可以避免大部分错误。";
        }
        message = message + String.format("错误信息 %d, %d。", what, extra);
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title("无法播放视频").content(message).cancelable(false)
                .positiveText(
                        "尝试解决").negativeText("取消").neutralText("联系客服")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNeutral(MaterialDialog materialDialog) {
                        AppUtils.showContactDialog(ActivityDirectVideoFullscreen.this, "DVF");
                    }

                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        showFixMenu();
                    }
                }).build();
        // Any way of closing the dialog allows the next error to show.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                errorShowing = false;
            }
        });
        dialog.show();
    }

    /**
     * Window flags are set before setContentView, as requestWindowFeature requires. The activity
     * finishes early when practice data is empty unless the ignore extra is set, when the cache
     * can't start, or when the play list is missing or empty, so later methods can assume a
     * non-empty list.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_video_fullscreen);

        if (!getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_IGNORE_APP_BEEN_KILLED_CHECK", false)
                && PracticeHolder.isEmpty()) {
            super.finish();

            return;
        }
        // An IllegalStateException from these cache calls means the cache can't run, and the
        // activity closes with a toast.
        try {

            HttpUtils.init(this);
            CacheHolder.getCache();
            CacheHolder.getCache().startDownload(this, "");
        } catch (IllegalStateException e) {

            AppUtils.showLongToast("无法启动缓存服务");
            super.finish();
            return;
        }

        videoPlayList = (VideoPlayList) getIntent()
                .getParcelableExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST");
        if (videoPlayList == null ||
                videoPlayList.getItems() == null ||
                videoPlayList.getItems().size() == 0) {
            super.finish();
            return;
        }
        videoType = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 0);
        directQuestIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", 0);
        questListPosition = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_QUEST_LIST_POSITION", 0);
        errorShowing = false;
        initViews();
        EventBus.getDefault().register(this);
        updatePlayIcon();
        updateChooseButton();
        loadCurrentItem();
        showControls();
        // First hide timeout; the controls start visible.
        controlsHandler.sendEmptyMessageDelayed(CONTROLS_TIMEOUT_MS_MSG, CONTROLS_TIMEOUT_MS);
        AnalyticsReporterHolder.getInstance().trackCustomEvent("z5_reach_video_fullscreen", "");
        // The gesture hint toast appears only the first time.
        if (!AppPreferences.hasHint("hint_video_gesture_hint")) {
            AppPreferences.setHint(true, "hint_video_gesture_hint");
            AppUtils.showLongToast("滑动手指，快进和调节音量。双击暂停视频。");
        }
        // The learning timer starts here for type 1 and is stopped in reportExit.
        if (videoType == 1) {
            AnalyticsReporterHolder.getInstance().recordStartTime();
        }
        // Registered in onResume and unregistered in onPause.
        connectivityReceiver = new ConnectivityReceiver(new Handler(), ActivityDirectVideoFullscreen.this);
    }

    /**
     * The speed item is hidden below API 23, matching the speed button.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_learn_menu, menu);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            MenuItem item = menu.findItem(R.id.action_change_playback_rate);
            item.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home behaves like back: cancel the snackbar, report the exit, then finish.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_fix_video:
                showFixDialog("视频修复", "如果你无法播放当前视频，且网络情况又较好，可以尝试修复视频，以正常观看。");
                break;
            case R.id.action_change_video_host_node:
                switchLine();
                break;
            case R.id.action_change_playback_rate:
                showSpeedDialog();
                break;
            case android.R.id.home:

                cancelHintTimer();
                reportExit();
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the player, destroys the popup, cancels the snackbar countdown and unregisters from
     * EventBus.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.stopPlayback();
        }
        if (videoListPopup != null) {
            videoListPopup.destroy();
            videoListPopup = null;
        }
        cancelHintTimer();
        CacheHolder.bindActivity(this);
        EventBus.getDefault().unregister(this);
        AppUtils.logInfo(String.format("DVF Exit"));
    }

    /**
     * Ignores out-of-range positions and the current item; otherwise pauses and loads the chosen
     * item.
     */
    public void onEvent(AppEvents.VideoSelectedEvent event) {

        int requestPosition = event.index;
        if (requestPosition < 0) {
            return;
        }
        if (videoPlayList.getItems() == null) {
            return;
        }
        if (requestPosition >= videoPlayList.getItems().size()) {
            return;
        }
        if (requestPosition == currentIndex) {
            return;
        }
        pausePlayback();
        playItemAt(requestPosition);
    }

    /**
     * Restarts the 3 s hide timeout when the popup closes during playback.
     */
    public void onEvent(AppEvents.PopupDismissedEvent event) {
        if (playing) {
            controlsHandler.removeMessages(CONTROLS_TIMEOUT_MS_MSG);
            controlsHandler.sendEmptyMessageDelayed(CONTROLS_TIMEOUT_MS_MSG, CONTROLS_TIMEOUT_MS);
        }
    }

    /**
     * While the popup is touched the bar is held; on release it hides after 6 s if playing.
     */
    public void onEvent(AppEvents.TouchStateEvent event) {
        if (!event.touching && playing) {
            controlsHandler.removeMessages(CONTROLS_TIMEOUT_MS_MSG);
            controlsHandler.sendEmptyMessageDelayed(CONTROLS_TIMEOUT_MS_MSG, POPUP_CONTROLS_TIMEOUT_MS);
        } else {
            controlsHandler.removeMessages(CONTROLS_TIMEOUT_MS_MSG);
        }
    }

    /**
     * Stores a new URL for the current item under its id, except for id 0, and clears both URLs so
     * the next load sets a new source. It reloads at once only while playing.
     */
    public void onEvent(AppEvents.VideoUrlResetEvent event) {
        if (!TextUtils.isEmpty(event.url)) {
            final int videoId = getVideoId(currentIndex);
            if (videoId != 0) {
                AppPreferences.setValidCachedVdataUrl(videoId, event.url);
            }

            currentUrl = "";
            lastUrl = "";
            if (playing) {
                loadCurrentItem();
            }
        }
    }

    /**
     * Resolves an item's URL off the UI thread. datas[0] is the vdata id. The order is presetUrl,
     * then the stored URL, then a network fetch retried once when the last error code is 2. It
     * returns true with resolvedUrl, or false with the error left in NetworkUtils.
     */
    public class VideoLoadTask extends AsyncTask<Integer, String, Boolean> {

        private int requestIndex = 0;
        private String resolvedUrl = null;
        public String presetUrl = null;
        /**
         * Defaults to the index current when the task is built; playItemAt overrides it for the
         * target item.
         */
        int itemPosition = currentIndex;

        @Override
        protected Boolean doInBackground(Integer... datas) {
            // A preset URL wins without any stored lookup or network call.
            if (!TextUtils.isEmpty(presetUrl)) {
                resolvedUrl = DownloadLineChooser.resolveDownloadUrl(presetUrl);
                return Boolean.TRUE;
            }
            requestIndex = datas[0];

            final String cachedUrl = AppPreferences.getValidCachedVdataUrl(requestIndex);
            if (TextUtils.isEmpty(cachedUrl)) {
                if (!DialogUtils.isNetworkAvailable(ActivityDirectVideoFullscreen.this)) {
                    // Code 86 marks "no network"; onPostExecute maps it to the "not cached, go
                    // online first" message.
                    NetworkUtils.setError("No internet", 86);
                    return Boolean.FALSE;
                }
                boolean isOk;
                // Types 1 and 2 fetch the URL within the quest at questListPosition; other types
                // fetch by id alone.
                if (videoType == 1 || videoType == 2) {
                    ClassQuestManager classQuestManager = SyncManagerHolder.getInstance();
                    QuestManager questManager = classQuestManager.getQuests().get(questListPosition);
                    String[] urlItem = new String[1];
                    isOk = classQuestManager.fetchVideoUrl(questManager, requestIndex, urlItem);
                    if (!isOk) {

                        if (NetworkUtils.getLastErrorCode() == 2) {
                            isOk = SyncManagerHolder.getInstance().fetchVideoUrl(questManager, requestIndex, urlItem);
                        }
                    }
                    // The resolved URL goes into the item and into preferences, so later loads can
                    // find it without fetching.
                    resolvedUrl = DownloadLineChooser.resolveDownloadUrl(urlItem[0]);
                    saveUrl(itemPosition, resolvedUrl);
                    AppPreferences.setValidCachedVdataUrl(requestIndex, resolvedUrl);
                } else {
                    String[] urlItem = new String[1];
                    isOk = SyncManagerHolder.getInstance().fetchVideoUrl(requestIndex, urlItem);
                    if (!isOk) {
                        if (NetworkUtils.getLastErrorCode() == 2) {
                            isOk = SyncManagerHolder.getInstance().fetchVideoUrl(requestIndex, urlItem);
                        }
                    }
                    resolvedUrl = DownloadLineChooser.resolveDownloadUrl(urlItem[0]);
                    saveUrl(itemPosition, resolvedUrl);
                    AppPreferences.setValidCachedVdataUrl(requestIndex, resolvedUrl);
                }
                return Boolean.valueOf(isOk);

            } else {
                resolvedUrl = cachedUrl;
                return Boolean.TRUE;
            }
        }

        @Override
        protected void onPreExecute() {
            showProgressWithText(getResources().getString(R.string.progress_default_text));
        }

        /**
         * Runs on the UI thread: a non-empty URL plays; an empty one gets a message; a failure
         * shows either the offline message (code 86) or a generic error with the code and message.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            hideProgress();
            if (result.booleanValue()) {
                if (TextUtils.isEmpty(resolvedUrl)) {
                    DialogUtils.showMessage("无法获取视频地址", "", false,
                            CiDaoApplication.getAppContext());
                } else {
                    currentUrl = resolvedUrl;
                    prepareAndPlay();
                }
            } else {
                String errorMsg = NetworkUtils.getLastErrorMessage();
                int errorCode = NetworkUtils.getLastErrorCode();
                if (errorCode == 86) {
                    DialogUtils.showMessage("视频无缓存，请先联网", "", false,
                            CiDaoApplication.getAppContext());
                } else {
                    DialogUtils.showMessage("通信错误，请稍候重试",
                            AppUtils.formatErrorMessage(errorCode, errorMsg), false,
                            CiDaoApplication.getAppContext());
                }
            }
        }

    }

    /**
     * Used by loadCurrentItem for the current item; it handles the result the same way as
     * VideoLoadTask.
     */
    public class CacheVideoLoadTask extends VideoLoadTask {

        @Override
        protected void onPostExecute(Boolean result) {
            hideProgress();
            if (result.booleanValue()) {
                if (TextUtils.isEmpty(super.resolvedUrl)) {
                    DialogUtils.showMessage("无法获取视频地址", "", false, CiDaoApplication.getAppContext());
                } else {
                    currentUrl = super.resolvedUrl;
                    prepareAndPlay();
                }
            } else {
                String errorMsg = NetworkUtils.getLastErrorMessage();
                int errorCode = NetworkUtils.getLastErrorCode();
                if (errorCode == 86) {
                    DialogUtils.showMessage("视频无缓存，请先联网", "", false,
                            CiDaoApplication.getAppContext());
                } else {

                    DialogUtils.showMessage("通信错误，请稍候重试",
                            AppUtils.formatErrorMessage(errorCode, errorMsg), false,
                            CiDaoApplication.getAppContext());
                }
            }

        }
    }

    /**
     * Loads another item: datas[1] carries the target index, and after the base class starts
     * playback the selection moves there.
     */
    public class SwitchItemLoadTask extends VideoLoadTask {
        private int targetIndex;

        @Override
        protected Boolean doInBackground(Integer... datas) {
            targetIndex = datas[1];
            return super.doInBackground(datas);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Switches index and title only when a URL was obtained, so a failure keeps the old
            // selection.
            if (result && !TextUtils.isEmpty(super.resolvedUrl)) {
                if (targetIndex != currentIndex) {
                    switchToIndex(targetIndex);
                }
            }
        }
    }

    /**
     * Reposts itself every 500 ms until stopTicking; onResume and handleSingleTap start it, while
     * onPause and swipe seeking stop it.
     */
    private final class ProgressTicker extends Handler {
        public void startTicking() {
            sendEmptyMessage(PROGRESS_TICK_MSG);
        }

        public void stopTicking() {
            removeMessages(PROGRESS_TICK_MSG);
        }

        @Override
        public void handleMessage(Message msg) {
            refreshProgress();
            sendEmptyMessageDelayed(PROGRESS_TICK_MSG, 500);
        }
    }

    /**
     * Cache download percent becomes the secondary progress. A waiting seek runs once the play
     * position is below the cached and within the buffered percent, e.g. 600000 ms at 40 gives
     * seekTo(240000); the seek-complete listener resumes if playing.
     */
    @Override
    public void onCacheProgress(File file, String url, int percent) {

        playStatSeekbar.setSecondaryProgress(percent);
        if (!isSeekable()) {

            if (playStatSeekbar.getProgress() < playStatSeekbar.getSecondaryProgress()
                    && playStatSeekbar.getProgress() <= getBufferedPercent()) {
                setSeekable(true);
                int position = (videoView.getDuration() * playStatSeekbar.getProgress()) / 100;
                videoView.seekTo(position);
            }
        }
    }

    /**
     * Cancels the snackbar and reports the exit before the default back handling.
     */
    public void onBackPressed() {
        cancelHintTimer();
        reportExit();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.displayButton:
                togglePlayback();
                break;
            case R.id.chooseVideoItemButton:
                showVideoList();
                break;
            case R.id.changePlaybackRateButton:
                showSpeedDialog();
                break;
            case R.id.playAgain:
                replay();
                break;
            case R.id.playNext:
                playNext();
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onVideoCompleted();
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        toggleOnDoubleTap();
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {

        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        downX = e.getX();
        downY = e.getY();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Player ready: keeps it for speed changes, hides loading, enables seeking, shows the controls
     * unless auto-advanced, and schedules their hide while playing.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer = mp;
        hideProgress();
        playStatSeekbar.setEnabled(true);

        controlsHandler.removeMessages(CONTROLS_TIMEOUT_MS_MSG);
        if (!completed) {
            showControls();
        }
        if (playing) {
            controlsHandler.sendEmptyMessageDelayed(CONTROLS_TIMEOUT_MS_MSG, CONTROLS_TIMEOUT_MS);
        }

        // Seek completion resumes only when playback is wanted, so a seek while paused stays
        // paused.
        mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            public void onSeekComplete(MediaPlayer mp) {
                if (playing) {
                    hideProgress();
                    videoView.start();

                    updatePlayIcon();
                }
            }
        });

        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Buffering start pauses with the download overlay, and buffering end resumes if
                // wanted; returning false leaves default info handling in place.
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        showProgressWithText(getResources().getString(R.string.progress_downloading_text));
                        videoView.pause();
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        hideProgress();
                        if (playing) {
                            videoView.start();
                        }
                        break;
                }
                return false;
            }
        });

        // The buffered percent gates every seek together with the cache percent.
        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                setBufferedPercent(percent);
            }
        });

        // Starts playback only if the user wanted it, then applies the stored speed, which needs
        // the prepared player.
        if (playing) {
            videoView.start();
            applyPlaybackSpeed();
        } else {
            updatePlayIcon();
        }

        totalTimeTextView.setText("/" + AppUtils.formatDuration(videoView.getDuration()));
    }

    /**
     * Fires for user drags and for refreshProgress updates alike, so any progress change clears
     * completed.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        completed = false;
    }

    /**
     * The first event whose axis clearly dominates locks the direction; equal magnitudes leave it
     * undecided. Ratios use the total displacement from the down event e1, not per-event
     * distances, so each call recomputes from the gesture start; volumeRatio is positive when the
     * finger moves up.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {

        if (scrollCount == 0 && scrollDirection.equals("no")) {

            if (Math.abs(distanceX) > Math.abs(distanceY)) {
                scrollDirection = "horizontal";
                scrollCount++;
            } else if (Math.abs(distanceX) < Math.abs(distanceY)) {
                scrollDirection = "vertical";
                scrollCount++;
            }
        }
        if (scrollDirection.equals("horizontal")) {

            float seekRatio = (e2.getX() - e1.getX()) / videoView.getWidth();
            seekByGesture(distanceX, seekRatio);
        } else if (scrollDirection.equals("vertical")) {

            float volumeRatio = (e1.getY() - e2.getY()) / videoView.getHeight();
            adjustVolumeByGesture(distanceY, volumeRatio);
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        handleSingleTap(e);
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Dragging the seek bar ends here. The position is duration × progress / 100, e.g. 600000 × 25
     * / 100 = 150000 ms. The player pauses, then seeks only inside the cached and buffered data;
     * otherwise the seek waits for onCacheProgress.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        controlsHandler.removeMessages(CONTROLS_TIMEOUT_MS_MSG);

        if (playing) {
            controlsHandler.sendEmptyMessageDelayed(CONTROLS_TIMEOUT_MS_MSG, CONTROLS_TIMEOUT_MS);
        }

        int position = (videoView.getDuration() * seekBar.getProgress()) / 100;
        videoView.pause();
        if (seekBar.getProgress() <= playStatSeekbar.getSecondaryProgress()
                && seekBar.getProgress() <= getBufferedPercent()) {
            setSeekable(true);
            hideProgress();
            videoView.seekTo(position);

        } else {
            setSeekable(false);
            if (!DialogUtils.isNetworkAvailable(getApplicationContext())) {
                AppUtils.showLongToast("网络连接不可用");

            } else {
                showProgressWithText(getResources().getString(R.string.progress_downloading_text));

            }
        }
        currentTimeTextView.setText(AppUtils.formatDuration(position));
        if (seekBar.getProgress() < 100) {
            hidePlayOptions();
        }
    }

    /**
     * The gesture detector handles the event first. An ACTION_UP it doesn't consume, as at the end
     * of a scroll since onFling returns false, goes to onSingleTapConfirmed to commit the swipe
     * and reset gesture state.
     */
    public boolean onTouch(View v, MotionEvent event) {

        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            onSingleTapConfirmed(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Applies the stored speed only on API 23+, only once a player is prepared, only when it
     * differs, and only for the six dialog values, which are exact in binary so == compares them
     * reliably; errors are printed and playback continues.
     */
    private void applyPlaybackSpeed() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mediaPlayer != null) {
                float playbackRate = AppPreferences.getPlaybackRate();
                if (mediaPlayer.getPlaybackParams() != null &&
                        mediaPlayer.getPlaybackParams().getSpeed() != playbackRate) {
                    if (playbackRate == 0.5f || playbackRate == 0.75f ||
                            playbackRate == 1.0f || playbackRate == 1.25f ||
                            playbackRate == 1.5f || playbackRate == 2.0f) {
                        mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(playbackRate));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists the six speeds and marks the stored one with "（当前）". A choice is stored and applied to
     * the player, and a failure restores the old rate with a toast. Below API 23 nothing happens;
     * with no player yet only the preference changes, and onPrepared applies it later.
     */
    private void showSpeedDialog() {
        final String[] speedOptions = new String[]{"0.5倍", "0.75倍", "正常", "1.25倍", "1.5倍", "2倍"};
        final float[] speedValues = new float[]{0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2f};
        ArrayList<String> items = new ArrayList<String>();
        // The bound 6 matches the length of both arrays.
        for (int i = 0; i < 6; i++) {
            if (getCurrentSpeed() == speedValues[i]) {
                items.add(speedOptions[i] + "（当前）");
            } else {
                items.add(speedOptions[i]);
            }
        }
        new MaterialDialog.Builder(this).title("选择播放速度").items(items)
                .cancelable(true)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            float oldPlaybackRate = AppPreferences.getPlaybackRate();
                            final float newRate = speedValues[i];
                            AppPreferences.setPlaybackRate(newRate);
                            if (mediaPlayer != null) {
                                try {
                                    mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(newRate));
                                    playing = true;
                                    updatePlayIcon();
                                } catch (Exception e) {
                                    AppPreferences.setPlaybackRate(oldPlaybackRate);
                                    AppUtils.showLongToast("当前系统不支持倍速播放");
                                }
                            }
                        }
                    }
                }).show();
    }

    /**
     * Pauses and saves the position in preferences; resumed = false lets the next onResume restore
     * it.
     */
    protected void onPause() {
        super.onPause();
        pausePlayback();
        if (videoView != null) {

            AppPreferences.setPositionAfterPause(videoView.getCurrentPosition());
        }
        resumed = false;
        progressTicker.stopTicking();
        cancelHintTimer();
        AnalyticsReporterHolder.getInstance().onActivityPaused(this);
        connectivityReceiver.unregister();
    }

    /**
     * Restores the saved position only after a real pause, not on the first resume after creation,
     * and leaves the video paused with the controls visible.
     */
    protected void onResume() {
        super.onResume();

        int lastPosition = AppPreferences.getPositionAfterPause();

        if (lastPosition != -1 && !resumed) {
            playing = false;
            videoView.seekTo(lastPosition);
            videoView.pause();
            showControls();
        }
        AnalyticsReporterHolder.getInstance().onActivityResumed(this);
        CiDaoApplication.setCurrentActivity(this);
        progressTicker.startTicking();
        connectivityReceiver.register();
    }

    /**
     * Reapplies immersive full screen each time the window regains focus, such as after a dialog
     * closes.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
}
