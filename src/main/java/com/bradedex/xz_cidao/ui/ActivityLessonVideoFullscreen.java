/*
 * Plays a lesson video full screen, starting from a position passed in the launching Intent, and
 * hands the final position and play state back to the caller. Playback comes from a cached archive
 * file when one exists; otherwise it streams the URL while CacheHolder downloads it in the
 * background. The download reports back through the CacheHost callback, which drives the seek
 * bar's secondary progress. A Handler polls the player every 500 ms while the activity is resumed
 * to update the time labels and seek bar. Taps on the video show or hide the play bar and action
 * bar.
 */
package com.bradedex.xz_cidao.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.VideoView;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.zzv.CacheHost;
import com.bradedex.xz_cidao.tool.AppPreferences;
import analytics.AnalyticsReporterHolder;
import analytics.CacheHolder;
import com.bradedex.xz_cidao.tool.AppUtils;

import java.io.File;

public class ActivityLessonVideoFullscreen extends AppCompatActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, View.OnClickListener, View.OnTouchListener, CacheHost {

    ViewGroup loadingGroup;
    ProgressWheel progressWheel;
    TextView progressText;
    ViewGroup playBarGroup;
    ViewGroup videoContainer;
    VideoView videoView;
    Button displayButton;
    SeekBar seekBar;
    TextView currentTimeView;
    TextView totalTimeView;
    Button fullScreenButton;

    private String videoUrl;
    private String duration;
    private String lessonName;
    /**
     * Set in onCreate so the first playVideo seeks to startPosition; cleared by the first onResume
     * after its playVideo call.
     */
    private boolean pendingSeek = false;
    private int startPosition = 0;
    boolean playing = false;
    /**
     * Starts empty, so the first playVideo always takes the "new source" branch; afterwards it
     * equals videoUrl and later calls only resume.
     */
    String currentUrl = "";
    /**
     * Created when the activity is constructed on the main thread, so its messages run on the UI
     * thread and can touch views.
     */
    private final PlaybackProgressHandler progressHandler = new PlaybackProgressHandler();

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsReporterHolder.getInstance().onActivityResumed(this);
        CiDaoApplication.setCurrentActivity(this);
        progressHandler.startUpdates();
        // On first start onCreate has already set the source, so this playVideo goes to the resume
        // branch and calls start(); clearing the flag afterwards keeps later resumes from
        // re-running it.
        if (pendingSeek) {
            playVideo();
            pendingSeek = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null)
            videoView.stopPlayback();
        CacheHolder.getCache().bindHost(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsReporterHolder.getInstance().onActivityPaused(this);
        progressHandler.stopUpdates();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and fullscreen flags must be set before setContentView, and
        // requestWindowFeature must come before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_fullscreen);
        // When the feature is disabled, the activity finishes before any views or player are set
        // up, so the fields stay null.
        if (!AppPreferences.isFeatureEnabled()) {
            finish();
        } else {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            setSupportActionBar(toolbar);

            // Get the video URL and playback details
            Intent intent = getIntent();
            videoUrl = intent.getStringExtra("com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_URL");
            duration = intent.getStringExtra("com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_DURATION");
            lessonName = intent.getStringExtra("com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_LESSON_NAME");
            startPosition = intent.getIntExtra("com.bradedex.xz_cidao.VAL_VIDEO_POSITION", 0);

            initViews();

            // Registers this activity to receive cache progress; onDestroy clears the binding.
            CacheHolder.getCache().bindHost(this);

            updatePlayButton();
            pendingSeek = true;

            initPlayer();
            showLoading();
            AnalyticsReporterHolder.getInstance().trackPageEvent("z5_reach_partner_fullscreen");
        }
    }

    private void initPlayer() {
        playVideo();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts playback once the source is ready, regardless of whether the user has paused in
        // the meantime.
        showControls();
        videoView.start();
    }

    private void showLoading() {
        loadingGroup.setVisibility(View.VISIBLE);
        playBarGroup.setVisibility(View.GONE);
    }

    private void showControls() {
        loadingGroup.setVisibility(View.GONE);
        playBarGroup.setVisibility(View.VISIBLE);
    }

    private void updatePlayButton() {
        if (playing) {
            AppUtils.setBackgroundRes(this, displayButton, R.drawable.ic_bar_video_pause_selector);

        } else {
            AppUtils.setBackgroundRes(this, displayButton, R.drawable.ic_bar_video_play_selector);
        }
    }

    private void initViews() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("课堂：" + lessonName);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        playBarGroup = (ViewGroup)findViewById(R.id.playBarGroup);
        playBarGroup.setVisibility(View.GONE);
        // Both the action bar and play bar start hidden; the first tap on the video or completion
        // of playback shows them.
        getSupportActionBar().hide();

        loadingGroup = (ViewGroup) findViewById(R.id.progressGroup);
        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        progressText = (TextView) findViewById(R.id.progress_text);
        videoContainer = (ViewGroup) findViewById(R.id.videoViewContainer);
        videoView = (VideoView) findViewById(R.id.videoView);
        displayButton = (Button) findViewById(R.id.displayButton);
        seekBar = (SeekBar) findViewById(R.id.playStatSeekbar);
        currentTimeView = (TextView) findViewById(R.id.currentTimeTextView);
        totalTimeView = (TextView) findViewById(R.id.totalTimeTextView);
        fullScreenButton = (Button) findViewById(R.id.fullScreenButton);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        currentTimeView.setText("00:00");
        totalTimeView.setText("/" + duration);

        videoContainer.setOnTouchListener(this);
        videoView.setOnTouchListener(this);

        videoView.setOnPreparedListener(this);
        displayButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Converts a 0 to 100 seek bar value to milliseconds: at 40 on a 300000 ms video
                // it seeks to 40 * 300000 / 100 = 120000 ms.
                int progress = seekBar.getProgress() * videoView.getDuration() / 100;
                videoView.seekTo(progress);
            }
        });

        videoView.setOnCompletionListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch(item.getItemId()) {
            case android.R.id.home:
                returnPlaybackState();
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.displayButton:
                toggleplayback();
                break;
            case R.id.fullScreenButton:
                closeFullscreen();
                break;
        }
        ;
    }

    private void closeFullscreen() {
        returnPlaybackState();
        finish();
    }

    private void toggleplayback() {
        if (playing) {
            pausePlayback();
        } else {
            playVideo();
        }
    }

    private void pausePlayback() {
        videoView.pause();
        playing = false;
        updatePlayButton();
    }

    /**
     * Sets the video source only when the URL differs from the one already loaded; otherwise it
     * just resumes the existing player.
     */
    private void playVideo() {
        if (!currentUrl.equals(videoUrl)) {
            currentUrl = videoUrl;

            File file = CacheHolder.getArchiveFile(videoUrl);
            if (file.exists()) {
                // A cached file is fully local, so the buffered (secondary) bar is filled to 100
                // at once.
                seekBar.setSecondaryProgress(100);
                videoView.setVideoPath(file.getAbsolutePath());
            } else {
                CacheHolder.getCache().startDownload(this, videoUrl);
                videoView.setVideoPath(videoUrl);
            }

            if (pendingSeek) {
                // Only applies on the first load; the seek takes effect when the player prepares.
                videoView.seekTo(startPosition);
            }

        } else {
            videoView.start();
        }
        playing = true;
        updatePlayButton();
    }

    @Override
    public void onBackPressed() {
        returnPlaybackState();
        super.onBackPressed();
    }
    
    private void returnPlaybackState() {
        Intent returnIntent = new Intent();
        // Reports a position 200 ms before the current one, for example 60000 ms is returned as
        // 59800.
        returnIntent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_POSITION", videoView.getCurrentPosition() - 200);
        returnIntent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_STAT", videoView.isPlaying());
        setResult(RESULT_OK, returnIntent);
    }

    @Override
    public void onCacheProgress(File file, String url, int percentsAvailable) {
        // percentsAvailable is written straight into the 0 to 100 secondary progress of the seek
        // bar.
        seekBar.setSecondaryProgress(percentsAvailable);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playing = false;
        updatePlayButton();
        // Only restores the bars when a tap hid them (INVISIBLE); the GONE state left by initViews
        // or showLoading is kept.
        if (playBarGroup.getVisibility() == View.INVISIBLE) {
            playBarGroup.setVisibility(View.VISIBLE);
            getSupportActionBar().show();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Acts only on finger release; while playing each tap toggles the bars, when not playing
        // it always shows them.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (videoView.isPlaying()) {
                if (playBarGroup.getVisibility() != View.VISIBLE) {
                    playBarGroup.setVisibility(View.VISIBLE);
                    getSupportActionBar().show();
                } else {
                    playBarGroup.setVisibility(View.INVISIBLE);
                    getSupportActionBar().hide();
                }
            } else {
                playBarGroup.setVisibility(View.VISIBLE);
                getSupportActionBar().show();
            }
        }
        // Consumes every touch event, so neither the container nor the video view gets further
        // handling.
        return true;
    }

    private void updateProgress() {
        if (videoView.isPlaying()) {
            final String total = "/" + AppUtils.formatDuration((long)videoView.getDuration());
            final String current = AppUtils.formatDuration((long)videoView.getCurrentPosition());
            currentTimeView.setText(current);
            totalTimeView.setText(total);
            // Computes a percent of the total: 45000 ms into a 180000 ms video gives 45000 * 100 /
            // 180000 = 25.
            int progress = videoView.getCurrentPosition() * 100 / videoView.getDuration();
            seekBar.setProgress(progress);
        }
    }

    private final class PlaybackProgressHandler extends Handler {
        public void startUpdates() {
            sendEmptyMessage(0);
        }

        public void stopUpdates() {
            // Removes queued what=0 messages so polling stops while paused; startUpdates restarts
            // the loop.
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            updateProgress();
            // Re-posts itself, so one startUpdates call keeps updates running every 500 ms until
            // stopUpdates.
            sendEmptyMessageDelayed(0, 500);
        }
    }
}
