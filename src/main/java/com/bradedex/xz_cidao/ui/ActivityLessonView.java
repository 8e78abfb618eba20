/*
 * Shows one course picked by index from the shared lesson list, plays its trial videos in an
 * embedded VideoView and walks the user through buying it. onCreate reads the index extra, looks
 * up the lesson, wires the views and a three-page tab pager, then registers on the EventBus.
 * Tapping the overlay or a play request event sets currentUrl and calls startPlayback, which plays
 * a cached file if one exists or else streams the URL while the cache service downloads it. A
 * handler polls every 500 ms while the activity is resumed to update the time labels and seek bar.
 * The purchase button branches on the lesson type into dialogs that store a phone number and class
 * choice in purchaseSource and purchaseCode before the payment-method dialog opens.
 */
package com.bradedex.xz_cidao.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.LessonListData;
import com.bradedex.xz_cidao.module.LessonListData.LessonArrangement;
import com.bradedex.xz_cidao.module.zzv.CacheHost;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.alipay.AlipayPayer;
import events.AppEvents.LessonPlayRequestEvent;
import events.AppEvents.LessonSelectedEvent;
import events.AppEvents.LessonSwitchEvent;
import events.AppEvents.PurchaseStateEvent;
import com.bradedex.xz_cidao.ui.widget.SlidingTabLayout;

import de.greenrobot.event.EventBus;
import analytics.AnalyticsReporterHolder;
import analytics.CacheHolder;
import analytics.LessonListDataHolder;
import analytics.PaymentHolder;
import analytics.SyncManagerHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The activity is its own listener for media player completion, error and prepare callbacks, for
 * clicks and touches on its views, and for cache download progress through CacheHost.
 */
public class ActivityLessonView
        extends
        AppCompatActivity
        implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        View.OnClickListener,
        View.OnTouchListener, CacheHost {
    /**
     * Used as the position in LessonListDataHolder's lesson list in onCreate, and passed unchanged
     * to every fragment the pager creates.
     */
    public int lessonIndex; // 课程索引，从0开始
    /**
     * Looked up once in onCreate; name, price, product id, type, agreement text and trial items
     * are all read from this object.
     */
    LessonListData.Lesson lesson;// 总课程项目
    /**
     * Index into lesson.tryItems for the trial video now shown; starts at 0 in onCreate and is
     * changed only by selectLesson.
     */
    private int currentLesson;//当前课程索引

    ViewGroup progressGroup; // 进度条
    ProgressWheel progressWheel;
    TextView progressText;
    ViewGroup playBarGroup;//播放控制条
    /**
     * While this overlay is visible, onTouch ignores taps and releasing the seek bar first starts
     * the current trial video.
     */
    ViewGroup displayGroup;//播放展示情况：1. 显示播放按钮，2. 显示图片
    ViewGroup videoViewContainer;//视频时间控制条上面的layout
    ImageView displayImageView;//显示播放任务切换情况
    TextView displayTextView;
    Button displayButton;//播放按钮
    TextView currentTimeTextView;//当前播放进度
    TextView totalTimeTextView;//视频总时长
    Button fullScreenButton;//放大按钮
    /**
     * Primary progress is the played percentage (0 to 100) set by updateProgress; secondary
     * progress is the cached percentage from onCacheProgress, or 100 for a fully cached file.
     */
    SeekBar playStatSeekbar;//播放控制条
    private Button purchaseButton;//购买按钮
    private Button contactButton;//联系客服按钮
    /**
     * Holds the phone number typed into whichever purchase dialog was submitted last.
     */
    String purchaseSource; // 购买源
    /**
     * Holds the class description string built by the class dialogs, or an empty string after the
     * phone-only dialog.
     */
    String purchaseCode;// 购买活动码
    SlidingTabLayout tabLayout = null;
    ViewPager viewPager = null;
    LessonPagerAdapter pagerAdapter = null;
    VideoView videoView = null;//播放器
    /**
     * Tracks what the user asked for, not the player's state: startPlayback sets it to true even
     * before the video is prepared, and onCompletion and pausePlayback clear it.
     */
    boolean isPlaying = false;// 播放状态，暂停是false, 播放是true, 注意竖屏，横屏同步
    /**
     * Stays null until a trial item with a non-empty link is chosen; while it is empty,
     * togglePlayback and openFullscreen do nothing.
     */
    private String currentUrl = null; // 保存当前播放的视频地址
    /**
     * Starts as an empty string, so the first startPlayback with a real URL always differs and
     * loads the video path; when it matches currentUrl the player is only resumed.
     */
    String loadedUrl = ""; // 记录已经加载的视频地址
    /**
     * Set when a new path is handed to the VideoView and consumed by onPrepared to start playback;
     * pausePlayback clears it so a pause during loading stops the automatic start.
     */
    private boolean pendingStart = false;

    /**
     * A Handler created with the no-argument constructor binds to the looper of the thread that
     * creates it, here the main thread that constructs the activity, so its messages run on the UI
     * thread.
     */
    private final PlayProgressHandler progressHandler = new PlayProgressHandler();


    /**
     * Runs a self-rescheduling loop on message code 0: each delivery updates the progress views
     * and queues the next one 500 ms later, until stopPolling removes the pending message.
     */
    private final class PlayProgressHandler extends Handler {

        /**
         * Sends the first message at once instead of after a delay, so the labels are refreshed as
         * soon as the activity resumes.
         */
        public void startPolling() {
            sendEmptyMessage(0);
        }

        public void stopPolling() {
            // Removing every queued message with code 0 breaks the loop, because handleMessage is
            // the only place that schedules the next one.
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            updateProgress();
            // Example: polling starting at 0 ms refreshes the views at 0, 500, 1000 ms and so on
            // while the activity stays resumed.
            sendEmptyMessageDelayed(0, 500);
        }
    }

    // -----------------------------------------------------------
    @Override
    protected void onResume() {
        // Polling is started here and stopped in onPause, so the progress loop runs only while the
        // activity is in the foreground.
        super.onResume();
        AnalyticsReporterHolder.getInstance().onActivityResumed(this);
        CiDaoApplication.setCurrentActivity(this);
        progressHandler.startPolling();
    }

    @Override
    protected void onDestroy() {
        // stopPlayback releases the player; bindHost(null) then detaches this activity from the
        // cache service so no more onCacheProgress calls arrive for a destroyed activity.
        super.onDestroy();
        if (videoView != null) {
            videoView.stopPlayback();
        }
        // 注销缓存管理
        try {
            // getCache throws IllegalStateException when the cache service is not running, the
            // same condition onCreate checks before it lets the activity start.
            CacheHolder.getCache().bindHost(null);
        } catch (IllegalStateException e) {
            // 缓存服务未启动，无需注销
        }
        // Pairs with the register call at the end of onCreate.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        // pausePlayback also clears pendingStart, so a video still preparing when the activity
        // goes to the background does not start on its own.
        super.onPause();
        AnalyticsReporterHolder.getInstance().onActivityPaused(this);
        progressHandler.stopPolling();
        pausePlayback();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 3 is the one openFullscreen uses, so this branch receives the position and
        // play state the fullscreen activity returns.
        switch (requestCode) {
            case 3: //视频全屏
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        int videoPosition = data.getIntExtra("com.bradedex.xz_cidao.VAL_VIDEO_POSITION", 0);
                        boolean stat = data.getBooleanExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_STAT", false);
                        // A negative position falls back to the start of the video instead of
                        // being passed to seekTo.
                        if (videoPosition >= 0) {
                            videoView.seekTo(videoPosition);
                        } else {
                            videoView.seekTo(0);
                        }
                        // The fullscreen screen plays the same currentUrl, so loadedUrl still
                        // matches and startPlayback just resumes the existing player at the
                        // restored position.
                        if (stat) {
                            startPlayback();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Steps run in a fixed order: the toolbar must be the support action bar before initViews
        // sets its title, and lesson must be loaded before initViews and refreshLessonInfo read
        // its fields. Either early exit finishes the activity before any view or event wiring
        // happens.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_view);
        if (!AppPreferences.isFeatureEnabled()) {
            finish();
            return;
        }
        try {
            // Called only to check that the cache service is available; the returned cache is not
            // kept.
            CacheHolder.getCache();
        } catch (IllegalStateException e) {
            AppUtils.showLongToast("无法启动缓存服务");
            finish();
            return;
        }
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        this.lessonIndex = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_VIDEO_LESSON_IDX", 0);
        this.currentLesson = 0;
        // The index comes straight from the extra, so it must be a valid position in the lesson
        // list; refreshLessonInfo then reads tryItems at 0, so the lesson needs at least one trial
        // item.
        this.lesson = LessonListDataHolder.getInstance().getLessons().get(lessonIndex);

        initViews();
        updatePlayButton();
        refreshLessonInfo();
        // Registration comes after the views are built because the event handlers touch the
        // buttons and the video player.
        EventBus.getDefault().register(this);
        AnalyticsReporterHolder.getInstance().trackPageEvent("z5_reach_partner_lesson_view");
    }

    //------------------响应视频展示的事件

    public void onEvent(PurchaseStateEvent event) {
        updatePurchaseState();
    }

    public void onEvent(LessonPlayRequestEvent event) {
        // Example: with three trial items, index 3 or -1 is dropped, and index 1 while item 1 is
        // already current does nothing.
        int listIndex = event.index;
        if (listIndex >= 0 && listIndex < lesson.tryItems.size()) {
            if (listIndex != this.currentLesson) {
                // The running video is paused before the switch so its pending start cannot carry
                // over to the new URL.
                pausePlayback();
                chooseLesson(listIndex);
                // 通过事件总线通知课时推荐列表项目切换动作
                EventBus.getDefault().post(new LessonSwitchEvent(listIndex));
            }
        }
    }

    //-------------------------
    private void selectLesson(int lessonIndex) {
        this.currentLesson = lessonIndex;
        // 通过事件总线通知课程列表项目切换
        EventBus.getDefault().post(new LessonSelectedEvent(lessonIndex));
        // 更新课时信息，刷新界面
        refreshLessonInfo();
    }

    /**
     * Switches to another trial item by delegating to playLesson, which both starts the video and
     * updates the selection.
     */
    private void chooseLesson(int lessonIndex) {
        playLesson(lessonIndex);
    }

    /**
     * Resets the time labels for the current trial item. The total shows the stored duration text
     * (for example "12:30" becomes "/12:30") until updateProgress replaces it with the player's
     * real duration.
     */
    private void refreshLessonInfo() {
        showPlayingHint();
        String totalTimeString = lesson.tryItems.get(this.currentLesson).duration;
        currentTimeTextView.setText("00:00");
        totalTimeTextView.setText("/" + totalTimeString);
    }

    /**
     * The button shows the pause icon while isPlaying is true and the play icon otherwise, so
     * every change to isPlaying is followed by a call here.
     */
    private void updatePlayButton() {
        if (isPlaying) {
            AppUtils.setBackgroundRes(this, displayButton, R.drawable.ic_bar_video_pause_selector);
        } else {
            AppUtils.setBackgroundRes(this, displayButton, R.drawable.ic_bar_video_play_selector);
        }
    }

    /**
     * Binds every view field and its listener. The play bar starts hidden and the overlay visible,
     * so the first tap on the overlay image is what starts a video. updatePurchaseState runs last
     * because it needs both buttons already found.
     */
    private void initViews() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow enabled here is handled in onOptionsItemSelected as the home item,
            // which finishes the activity.
            actionBar.setTitle(lesson.lessonName);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        progressGroup = (ViewGroup) findViewById(R.id.progressGroup);
        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        progressText = (TextView) findViewById(R.id.progress_text);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new LessonPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        Resources resources = getResources();
        tabLayout.setSelectedIndicatorColors(resources.getColor(R.color.zz_main_color));
        tabLayout.setDistributeEvenly(true);
        // The tabs take their titles and count from the pager's adapter, so the adapter has to be
        // set on the pager before this call.
        tabLayout.setViewPager(viewPager);

        //更多布局的内容
        contactButton = (Button) findViewById(R.id.contactButton);
        contactButton.setOnClickListener(this);
        purchaseButton = (Button) findViewById(R.id.purchaseButton);
        purchaseButton.setOnClickListener(this);
        String priceText = lesson.goodPrice;
        // goodPrice is shown as stored text after the currency sign, for example a price of "199"
        // gives "购买￥199".
        purchaseButton.setText("购买￥" + priceText);

        //-------视频布局的内容
        playBarGroup = (ViewGroup) findViewById(R.id.playBarGroup);
        displayTextView = (TextView) findViewById(R.id.displayTextView);
        displayImageView = (ImageView) findViewById(R.id.displayImageView);
        displayGroup = (ViewGroup) findViewById(R.id.displayGroup);
        // Only one of the overlay and the play bar is meant to be shown at a time; showVideoReady
        // and hideLoading later swap them.
        playBarGroup.setVisibility(View.GONE);
        displayGroup.setVisibility(View.VISIBLE);
        displayImageView.setOnClickListener(this);

        videoViewContainer = (ViewGroup) findViewById(R.id.videoViewContainer); //包含视频内容对象
        videoView = (VideoView) findViewById(R.id.videoView);         //播放对象
        displayButton = (Button) findViewById(R.id.displayButton);//左侧显示按钮
        playStatSeekbar = (SeekBar) findViewById(R.id.playStatSeekbar);         //播放控制条
        currentTimeTextView = (TextView) findViewById(R.id.currentTimeTextView);  //显示当前播放时间
        totalTimeTextView = (TextView) findViewById(R.id.totalTimeTextView);    //显示课程总时长
        fullScreenButton = (Button) findViewById(R.id.fullScreenButton);

        playStatSeekbar.setProgress(0);
        playStatSeekbar.setSecondaryProgress(0);
        // Both the container and the video view send touches to onTouch, which toggles the play
        // bar.
        videoViewContainer.setOnTouchListener(this);

        videoView.setOnTouchListener(this);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        displayButton.setOnClickListener(this);
        fullScreenButton.setOnClickListener(this);
        // Only the end of a drag is acted on, so moving the thumb does not seek on every step.
        playStatSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // If the overlay is still showing, no video has been started yet, so the current
                // trial video is loaded before the seek is applied.
                if (displayGroup.getVisibility() == View.VISIBLE) {
                    replayCurrentLesson();
                }
                // The bar works in percent, so it is scaled to milliseconds: progress 25 with a
                // duration of 200000 ms seeks to 50000 ms.
                videoView.seekTo(playStatSeekbar.getProgress() * videoView.getDuration() / 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
        videoView.setOnCompletionListener(this);


        updatePurchaseState();
    }

    /**
     * Fills the overlay text with the name of the trial item at currentLesson, so it must run
     * after currentLesson has its final value.
     */
    private void showPlayingHint() {
        String hintText = String.format("即将即将播放 %s", lesson.tryItems.get(currentLesson).itemName);
        displayTextView.setText(hintText);
    }

    /**
     * Asks SyncManagerHolder whether the user already owns this lesson's good id. Owners lose the
     * purchase button and see the contact button labelled for after-sales support; everyone else
     * sees the button and a pre-sales consult label, which showContactDialog also reuses as its
     * title.
     */
    private void updatePurchaseState() {
        boolean isPaid = SyncManagerHolder.getInstance().hasGoodId(lesson.goodId);
        if (isPaid) {
            purchaseButton.setVisibility(View.GONE);
            contactButton.setText("售后支持");
        } else {
            purchaseButton.setVisibility(View.VISIBLE);
            contactButton.setText("咨询客服");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item finishes the activity; every other item goes to the default handling so
        // the result reflects the superclass.
        boolean isHandled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
                break;
        }
        return isHandled;
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id to the handlers registered in initViews; clicks from any other
        // view are ignored.
        switch (view.getId()) {
            case R.id.displayImageView:
                onDisplayClicked();
                break;
            case R.id.displayButton:
                togglePlayback();
                break;
            case R.id.fullScreenButton:
                openFullscreen();
                break;
            case R.id.contactButton:
                showContactDialog();
                break;
            case R.id.purchaseButton:
                onPurchaseClicked();
                break;
            default:
                break;
        }
    }
    //------------------------------------------------

    protected void askVideoQuestion() {
        String lessonName = lesson.lessonName;
        int productId = lesson.goodId;
        String lessonItemName = lesson.tryItems.get(currentLesson).itemName;
        String commentExtraItem = String.format("LessonVideoAsk: %s(G%d)-%s; ",
                lessonName,
                productId,
                lessonItemName
        );
        // 跳转到评论功能
        Intent commentIntent = new Intent(this, ActivityComment.class);
        commentIntent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_EXTRA", commentExtraItem);
        commentIntent.putExtra("com.bradedex.xz_cidao.VAL_COMMENT_MODE", 1);
        this.startActivity(commentIntent);
    }

    private void onDisplayClicked() {
        playCurrentLesson();
    }

    /**
     * Does nothing until a video URL is set. Playback is paused first so the embedded player does
     * not keep running behind the fullscreen screen, and the result comes back through
     * onActivityResult with request code 3.
     */
    private void openFullscreen() {
        if (!TextUtils.isEmpty(currentUrl)) {
            pausePlayback();
            int playPosition = videoView.getCurrentPosition();
            // Backs the position off by 200 ms when there is room, so fullscreen resumes slightly
            // before where the user was: 5000 becomes 4800, while 150 stays 150.
            if (playPosition >= 200) {
                playPosition = playPosition - 200;
            }
            String durationString = lesson.tryItems.get(currentLesson).duration;
            Intent intent = new Intent(this, ActivityLessonVideoFullscreen.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_URL", currentUrl);
            intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_DURATION", durationString);
            intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_POSITION", playPosition);
            intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_FULLSCREEN_LESSON_NAME", lesson.lessonName);
            startActivityForResult(intent, 3);// 显示视频
        }
    }

    /**
     * Switches between pause and start based on isPlaying; before any URL is set the play button
     * has no effect.
     */
    private void togglePlayback() {
        if (!TextUtils.isEmpty(currentUrl)) {
            if (isPlaying) {
                pausePlayback();
            } else {
                startPlayback();
            }
        }
    }

    /**
     * Clears pendingStart as well as pausing, so a video that finishes preparing after this call
     * stays paused.
     */
    private void pausePlayback() {
        pendingStart = false;
        videoView.pause();
        isPlaying = false;
        updatePlayButton();
    }

    /**
     * Loads and starts the video at currentUrl, or resumes it if that URL is already loaded. An
     * empty URL only shows an error toast and leaves isPlaying unchanged.
     */
    private void startPlayback() {
        if (TextUtils.isEmpty(currentUrl)) {
            AppUtils.showLongToast("出错啦，无视频地址");
        } else {
            // A new URL is loaded rather than resumed; pendingStart lets onPrepared start it once
            // the player is ready.
            if (!loadedUrl.equals(currentUrl)) {
                loadedUrl = currentUrl;
                pendingStart = true;
                File cachedVideo = CacheHolder.getArchiveFile(currentUrl);
                // A complete cached copy is played from disk, so the overlay is hidden straight
                // away and the buffer bar is shown full.
                if (cachedVideo.exists()) {
                    showVideoReady();
                    playStatSeekbar.setSecondaryProgress(100);
                    videoView.setVideoPath(cachedVideo.getAbsolutePath());
                } else {
                    // Without a cached copy the spinner is shown, the cache service starts
                    // downloading and reports progress back through onCacheProgress, and the
                    // player streams the network URL meanwhile.
                    showLoading();
                    // 注册缓存管理
                    CacheHolder.getCache().startDownload(this, currentUrl);
                    // 启动VideoView
                    videoView.setVideoPath(currentUrl);
                }
            } else {
                // Same URL as the one already loaded, so the existing player resumes from its
                // current position without reloading.
                videoView.start();
            }
            isPlaying = true;
            updatePlayButton();
        }
    }

    /**
     * Shows the spinner and hides the overlay and the play bar, so nothing can be tapped while the
     * video loads.
     */
    private void showLoading() {
        progressGroup.setVisibility(View.VISIBLE);
        displayGroup.setVisibility(View.GONE);
        playBarGroup.setVisibility(View.GONE);
    }

    /**
     * Hides the spinner once the player is prepared and brings back the play bar if the video is
     * not yet running.
     */
    private void hideLoading() {
        progressGroup.setVisibility(View.GONE);
        showPlayBarIfPaused();
    }

    /**
     * The play bar is shown only while the action bar is visible and the video is stopped,
     * matching the pair that onTouch hides and shows together.
     */
    private void showPlayBarIfPaused() {
        if (getSupportActionBar().isShowing() && !videoView.isPlaying()) {
            playBarGroup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the link of the trial item at the given index; an index outside tryItems throws.
     */
    private String getLessonUrl(int lessonIndex) {
        return lesson.tryItems.get(lessonIndex).link;
    }

    /**
     * An empty link shows a message dialog and leaves currentUrl and the player as they were.
     */
    private void playCurrentLesson() {
        String videoUrl = getLessonUrl(currentLesson);
        if (TextUtils.isEmpty(videoUrl)) {
            DialogUtils.showMessage("无可试听视频", "", false, this);
        } else {
            currentUrl = videoUrl;
            startPlayback();
        }
    }

    /**
     * Called from the seek bar listener while the overlay is still visible, so a seek before the
     * first play also starts the current video.
     */
    private void replayCurrentLesson() {
        String videoUrl = getLessonUrl(currentLesson);
        if (TextUtils.isEmpty(videoUrl)) {
            DialogUtils.showMessage("无可试听视频", "", false, this);
        } else {
            currentUrl = videoUrl;
            startPlayback();
        }
    }

    /**
     * Playback starts before selectLesson changes currentLesson; selectLesson runs only when the
     * index differs, which is always true when this is reached from onEvent.
     */
    private void playLesson(int lessonIndex) {
        String videoUrl = getLessonUrl(lessonIndex);
        if (TextUtils.isEmpty(videoUrl)) {
            DialogUtils.showMessage("无可试听视频", "", false, this);
        } else {
            currentUrl = videoUrl;
            startPlayback();
            if (lessonIndex != currentLesson) {
                selectLesson(lessonIndex);
            }
        }
    }

    /**
     * Returning false tells the player the error was not handled here, so VideoView's default
     * error handling applies.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }

    /**
     * Removes the overlay once a cached video is loaded and shows the play bar if the video is not
     * running.
     */
    private void showVideoReady() {
        displayGroup.setVisibility(View.GONE);
        showPlayBarIfPaused();
    }

    /**
     * Lists WeChat Pay at position 0 and Alipay at position 1, the same numbering onPurchaseChosen
     * switches on.
     */
    final void showPayDialog() {
        final MaterialSimpleListAdapter builder = new MaterialSimpleListAdapter(new PayMethodCallback(this));
        builder.add(new MaterialSimpleListItem.Builder(this).content("微信支付").icon(R.drawable.ic_wxpay).build());
        builder.add(new MaterialSimpleListItem.Builder(this).content("支付宝支付").icon(R.drawable.ic_alipay).build());
        new MaterialDialog.Builder(this).adapter(builder, null).show();
    }

    @Override
    public void onCacheProgress(File cached, String url, int percentsAvailable) {
        playStatSeekbar.setSecondaryProgress(percentsAvailable);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        isPlaying = false;
        updatePlayButton();
        if (playBarGroup.getVisibility() == View.INVISIBLE) {
            playBarGroup.setVisibility(View.VISIBLE);
            getSupportActionBar().show();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (displayGroup.getVisibility() != View.VISIBLE) {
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
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        hideLoading();
        if (pendingStart) {
            pendingStart = false;
            videoView.start();
        }
    }

    /**
     * Runs on every poll, but only touches the views while the player reports playing. The percent
     * is position times 100 divided by duration: 30000 ms of 120000 ms sets the bar to 25.
     */
    private void updateProgress() {
        if (videoView.isPlaying()) {
            String durationText = "/" + AppUtils.formatDuration((long) videoView.getDuration());
            String currentTimeText = AppUtils.formatDuration((long) videoView.getCurrentPosition());
            currentTimeTextView.setText(currentTimeText);
            totalTimeTextView.setText(durationText);
            int progressValue = videoView.getCurrentPosition() * 100 / videoView.getDuration();
            playStatSeekbar.setProgress(progressValue);
        }
    }

    //====================================================================================

    private void onPurchaseChosen(boolean isOK, int purchaseType) {
        int currentProductId = lesson.goodId;
        String lessonName = lesson.lessonName;
        String currentPrice = lesson.goodPrice;
        if (isOK) {
            AnalyticsReporterHolder.getInstance().trackPageEvent("z5_reach_partner_start_purchase");
            switch (purchaseType) {
                case 0: //微信支付
                    PaymentHolder.getInstance().payForGold(currentProductId, SyncManagerHolder.getInstance().getUserId(), lessonName, currentPrice, this);
                    break;
                case 1: //支付宝支付
                    AlipayPayer.payForPartner(lessonName, currentProductId, SyncManagerHolder.getInstance().getUserId(), lessonName, currentPrice);
                    break;
                default:
                    break;
            }
        } else {
            AppUtils.showLongToast("您已购买，请等待老是联系你。");
            SyncManagerHolder.getInstance().addGoodId(currentProductId);
            EventBus.getDefault().post(new PurchaseStateEvent());
        }
    }

    /**
     * Runs the order check off the main thread behind a progress dialog. execute needs at least
     * two Integer arguments: args[0] is kept in payResult and args[1] is the payment type.
     */
    public class PurchaseTask extends AsyncTask<Integer, String, Boolean> {
        int currentProductId = 0;
        boolean isOK = true;
        int purchaseType = 0;
        int payResult = 0;
        /**
         * Created in the constructor, shown in onPreExecute and dismissed in onPostExecute, so the
         * dialog spans the whole network call.
         */
        private ProgressDialog progressDialog = null;

        /**
         * The dialog is built against the activity and made non-cancelable, so the user cannot
         * dismiss it while the request is in flight.
         */
        public PurchaseTask(int productId) {
            this.currentProductId = productId;
            progressDialog = new ProgressDialog(ActivityLessonView.this);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        protected void onPreExecute() {
            if (progressDialog != null) {
                progressDialog.show();
            }
        }

        /**
         * Runs on the main thread. Success passes the order flag and payment type on to
         * onPurchaseChosen. Failure reads the last error recorded by NetworkUtils: code 100 gets a
         * product-withdrawn message and every other code a generic retry message.
         */
        protected void onPostExecute(Boolean result) {
            AppUtils.dismissDialogSafely(progressDialog);
            if (result) {
                onPurchaseChosen(isOK, purchaseType);
            } else {
                String msg = NetworkUtils.getLastErrorMessage();
                int errorCode = NetworkUtils.getLastErrorCode();
                if (errorCode == 100) {
                    String errorMessage = AppUtils.formatErrorMessage(errorCode, msg);
                    DialogUtils.showMessage("商品已下架，请升级到最新版再购买", errorMessage, false, ActivityLessonView.this);
                } else {
                    String errorMessage = AppUtils.formatErrorMessage(errorCode, msg);
                    DialogUtils.showMessage("通信错误，请稍候重试", errorMessage, false, ActivityLessonView.this);
                }
            }
        }

        /**
         * Progress arrives as text and is parsed, so each value must be a decimal integer string.
         */
        protected void onProgressUpdate(String... progress) {
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected Boolean doInBackground(final Integer... args) {
            payResult = args[0];
            purchaseType = args[1];
            boolean[] orderOK = new boolean[1];
            boolean isSuccess = SyncManagerHolder.getInstance().shouldPurchase(payResult, payResult, lesson.goodPrice, orderOK);
            if (!isSuccess) {
                int errorCode = NetworkUtils.getLastErrorCode();
                if (errorCode == 2) {
                    isSuccess = SyncManagerHolder.getInstance().shouldPurchase(payResult, payResult, lesson.goodPrice, orderOK);
                }
            }
            isOK = orderOK[0];
            return isSuccess;
        }
    }

    /**
     * Backs the three tabs: details, qualifications and trial lessons, in that order.
     */
    private class LessonPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        public LessonPagerAdapter(FragmentManager fm) {
            super(fm);
        }


        @Override
        public int getCount() {
            // Fixed at three pages, matching the three titled cases in getPageTitle and getItem.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case 0:
                    title = "课程详情";
                    break;
                case 1:
                    title = "资质介绍";
                    break;
                case 2:
                    title = "试听课程";
                    break;
                default:
                    title = "";
                    break;
            }
            return title;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            switch (position) {
                case 0:
                    frag = LessonDetailFragment.newInstance(lessonIndex, currentLesson);
                    break;
                case 1:
                    frag = LessonQualificationFragment.newInstance(lessonIndex, currentLesson);
                    break;
                case 2:
                    frag = LessonTrialFragment.newInstance(lessonIndex, currentLesson);
                    break;
                default:
                    frag = null;
                    break;
            }
            return frag;
        }
    }

    /**
     * Purchase dialog for offline video lessons. Submitting requires a non-empty phone number,
     * then stores it in purchaseSource, clears purchaseCode and opens the payment-method dialog.
     * The dialog uses the activity recorded in onResume as its context.
     */
    private void showPhoneInputDialog() {
        // custom dialog
        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_lesson_phone_input);
        TextView contactButton = (TextView) dialog.findViewById(R.id.contactButton);
        TextView cancelButton = (TextView) dialog.findViewById(R.id.cancelButton);
        TextView submitButton = (TextView) dialog.findViewById(R.id.submitButton);
        TextView userNameTextView = (TextView) dialog.findViewById(R.id.purchaseUserNameTextView);
        final EditText phoneEditText = (EditText) dialog.findViewById(R.id.phoneEditText);
        userNameTextView.setText(AppPreferences.getUserName());

        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showContactDialog();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobilePhone = phoneEditText.getText().toString();
                // Only emptiness is checked here; any non-empty text is accepted as a phone
                // number.
                if (TextUtils.isEmpty(mobilePhone)) {
                    AppUtils.showLongToast("手机格式错误");
                    return;
                }
                purchaseSource = mobilePhone;
                purchaseCode = "";
                dialog.dismiss();
                showPayDialog();
            }
        });
        dialog.show();
    }

    /**
     * Purchase dialog for live-class lessons. With isClassDeal true the agreement section is shown
     * and must be accepted. An empty arrangement list shows a toast and the dialog is never
     * displayed. The date spinner always ends with a class-request entry that opens
     * showQuestClassDialog.
     */
    private void showClassPickDialog(final boolean isClassDeal) { // 报班或下一期开班
        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_lesson_class_pick);

        ViewGroup classGroup = (ViewGroup) dialog.findViewById(R.id.classGroup);
        ViewGroup startTimeGroup = (ViewGroup) dialog.findViewById(R.id.startTimeGroup);
        ViewGroup dealGroup = (ViewGroup) dialog.findViewById(R.id.dealGroup);
        if (isClassDeal) {
            dealGroup.setVisibility(View.VISIBLE);
        } else {
            dealGroup.setVisibility(View.GONE);
        }

        final ArrayList<LessonArrangement> groupList = LessonListDataHolder.getInstance().getLessonArrangements();
        if (groupList.size() == 0) {
            AppUtils.showLongToast("读取报班数据错误");
        } else {
            // 班级选择
            final Spinner classSpinner = (Spinner) dialog.findViewById(R.id.classSpinner);
            // The closed spinner always uses the main text colour; in the drop-down list, names
            // containing the free marker are shown in red.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view.findViewById(R.id.spinnerText);
                    tv.setText(this.getItem(position));
                    tv.setTextColor(getResources().getColor(R.color.zz_text_color_main));
                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    TextView tv = (TextView) view.findViewById(R.id.spinnerText);
                    tv.setText(this.getItem(position));
                    if (this.getItem(position).contains("免费")) {
                        tv.setTextColor(Color.RED);
                    } else {
                        tv.setTextColor(getResources().getColor(R.color.zz_text_color_main));
                    }
                    return view;
                }
            };
            adapter.setDropDownViewResource(R.layout.spinner_item);
            for (int i = 0; i < groupList.size(); i++) {
                adapter.add(groupList.get(i).arrangeName);
            }
            classSpinner.setAdapter(adapter);
            classSpinner.setSelection(0);
            // 开班日期选择
            ArrayList<String> startDateArray = buildClassDates(groupList.get(0).arrangeLessons);
            final Spinner startTimeSpinner = (Spinner) dialog.findViewById(R.id.lessonSpinner);
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.spinner_item) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    final TextView tv = (TextView) view.findViewById(R.id.spinnerText);
                    tv.setText(this.getItem(position));
                    tv.setTextColor(getResources().getColor(R.color.zz_text_color_main));
                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    final TextView tv = (TextView) view.findViewById(R.id.spinnerText);
                    tv.setText(this.getItem(position));
                    if (this.getItem(position).equals("申请开班")) {
                        tv.setTextColor(Color.RED);
                    } else {
                        tv.setTextColor(getResources().getColor(R.color.zz_text_color_main));
                    }
                    return view;
                }
            };
            adapter2.setDropDownViewResource(R.layout.spinner_item);
            for (int i = 0; i < startDateArray.size(); i++) {
                adapter2.add(startDateArray.get(i));
            }
            // The request entry is always added last; the submit handler finds it by comparing the
            // selected index with count - 1.
            adapter2.add("申请开班");
            startTimeSpinner.setAdapter(adapter2);
            startTimeSpinner.setSelection(0);
            // Each class change rebuilds the date spinner from that class's dates, adds the
            // request entry last again and resets the selection to 0, so the dates always belong
            // to the chosen class.
            classSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                    TextView tv = (TextView) view.findViewById(R.id.spinnerText);
                    tv.setTextColor(getResources().getColor(R.color.zz_text_color_main));

                    ArrayList<String> dates = buildClassDates(groupList.get(position).arrangeLessons);
                    ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(ActivityLessonView.this, R.layout.spinner_item) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            final TextView tv = (TextView) view.findViewById(R.id.spinnerText);
                            tv.setText(this.getItem(position));
                            tv.setTextColor(getResources().getColor(R.color.zz_text_color_main));
                            return view;
                        }

                        @Override
                        public View getDropDownView(int position, View convertView, ViewGroup parent) {
                            View view = super.getDropDownView(position, convertView, parent);
                            final TextView tv = (TextView) view.findViewById(R.id.spinnerText);
                            tv.setText(this.getItem(position));
                            if (this.getItem(position).equals("申请开班")) {
                                tv.setTextColor(Color.RED);
                            } else {
                                tv.setTextColor(getResources().getColor(R.color.zz_text_color_main));
                            }
                            return view;
                        }
                    };
                    adapter2.setDropDownViewResource(R.layout.spinner_item);
                    for (int k = 0; k < dates.size(); k++) {
                        adapter2.add(dates.get(k));
                    }
                    adapter2.add("申请开班");
                    startTimeSpinner.setAdapter(adapter2);
                    startTimeSpinner.setSelection(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {

                }
            });
            startTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                    final TextView tv = (TextView) view.findViewById(R.id.spinnerText);
                    // Picking the request entry opens the class-request dialog with the currently
                    // selected class as its default.
                    if ("申请开班".equals(parentView.getItemAtPosition(position))) {
                        tv.setTextColor(Color.RED);
                        showQuestClassDialog(classSpinner.getSelectedItemPosition());
                    } else {
                        tv.setTextColor(getResources().getColor(R.color.zz_text_color_main));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
            // 手机信息
            final EditText phoneEditText = (EditText) dialog.findViewById(R.id.phoneEditText);
            final CheckBox agreeDealCheckBox = (CheckBox) dialog.findViewById(R.id.agreeDealCheckBox);
            TextView dealTextView = (TextView) dialog.findViewById(R.id.dealTextView);
            TextView contactButton = (TextView) dialog.findViewById(R.id.contactButton);
            TextView cancelButton = (TextView) dialog.findViewById(R.id.cancelButton);
            TextView submitButton = (TextView) dialog.findViewById(R.id.submitButton);
            TextView userNameTextView = (TextView) dialog.findViewById(R.id.purchaseUserNameTextView);
            userNameTextView.setText(AppPreferences.getUserName());
            dealTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDealDialog();
                }
            });
            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContactDialog();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Checks the phone field, then the agreement box only for agreement lessons, and
            // builds a one-based description of the choice. Example: class 0 named "A" with the
            // last entry selected gives "报最近班：G1-A;", and class 1 "B" with date entry 2 "E" gives
            // "报日期班：G2-B;D3-E".
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mobilePhone = phoneEditText.getText().toString();
                    if (TextUtils.isEmpty(mobilePhone)) {
                        AppUtils.showLongToast("请输入正确手机号");
                        return;
                    }
                    if (isClassDeal) {
                        if (!agreeDealCheckBox.isChecked()) {
                            AppUtils.showLongToast("请先接受《签约保过协议》");
                            return;
                        }
                    }
                    int classIndex = classSpinner.getSelectedItemPosition();
                    int classDateIndex = startTimeSpinner.getSelectedItemPosition();

                    String appliedClassItem;

                    if (classDateIndex == startTimeSpinner.getCount() - 1) { // 申请开班
                        appliedClassItem = String.format("报最近班：G%d-%s;",
                                classIndex + 1,
                                classSpinner.getSelectedItem().toString()
                        );
                    } else {
                        appliedClassItem = String.format("报日期班：G%d-%s;D%d-%s",
                                classIndex + 1,
                                classSpinner.getSelectedItem().toString(),
                                classDateIndex + 1,
                                startTimeSpinner.getSelectedItem().toString()
                        );
                    }

                    purchaseSource = mobilePhone;
                    purchaseCode = appliedClassItem;
                    dialog.dismiss();
                    showPayDialog();
                }
            });
            dialog.show();
        }
    }

    /**
     * Request dialog for opening a new class: shows today's date, preselects the given class and
     * offers three fixed start windows instead of class dates. Submitting needs only a non-empty
     * phone number before storing the choice and opening the payment dialog.
     */
    final void showQuestClassDialog(int defaultClassIndex) {
        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_quest_class);
        ViewGroup classGroup = (ViewGroup) dialog.findViewById(R.id.classGroup);
        ViewGroup startTimeGroup = (ViewGroup) dialog.findViewById(R.id.startTimeGroup);

        TextView timeTextView = (TextView) dialog.findViewById(R.id.currentDateTextView);
        DateFormat df = new DateFormat();
        // "yyyy/MM/dd" is zero-padded, so the displayed date uses the same text form that
        // buildClassDates compares against.
        String timeText = (String) df.format("yyyy/MM/dd", new Date());
        timeTextView.setText(timeText);

        final ArrayList<LessonArrangement> groupList = LessonListDataHolder.getInstance().getLessonArrangements();
        if (groupList.size() == 0) {
            AppUtils.showLongToast("读取报班数据错误");
        } else {
            // 班级选择
            final Spinner classSpinner = (Spinner) dialog.findViewById(R.id.classSpinner);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view.findViewById(R.id.spinnerText);
                    tv.setText(this.getItem(position));
                    tv.setTextColor(getResources().getColor(R.color.zz_text_color_main));
                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    TextView tv = (TextView) view.findViewById(R.id.spinnerText);
                    tv.setText(this.getItem(position));
                    if (this.getItem(position).contains("免费")) {
                        tv.setTextColor(Color.RED);
                    } else {
                        tv.setTextColor(getResources().getColor(R.color.zz_text_color_main));
                    }
                    return view;
                }
            };
            adapter.setDropDownViewResource(R.layout.spinner_item);
            for (int i = 0; i < groupList.size(); i++) {
                adapter.add(groupList.get(i).arrangeName);
            }
            classSpinner.setAdapter(adapter);
            // An index past the end falls back to the first class: with 3 classes, a default of 5
            // selects 0.
            if (defaultClassIndex < classSpinner.getCount()) {
                classSpinner.setSelection(defaultClassIndex);
            } else {
                classSpinner.setSelection(0);
            }
            // 开班日期选择
            ArrayList<String> useDelayStartDate = new ArrayList<String>();
            useDelayStartDate.add("一周内开班");
            useDelayStartDate.add("两周内开班");
            useDelayStartDate.add("三周内开班");
            // -----------
            final Spinner startTimeSpinner = (Spinner) dialog.findViewById(R.id.lessonSpinner);
            ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(this, R.layout.spinner_item) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    final TextView tv = (TextView) view.findViewById(R.id.spinnerText);
                    tv.setText(this.getItem(position));
                    tv.setTextColor(getResources().getColor(R.color.zz_text_color_main));
                    return view;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    final TextView tv = (TextView) view.findViewById(R.id.spinnerText);
                    tv.setText(this.getItem(position));
                    if (this.getItem(position).equals("申请开班")) {
                        tv.setTextColor(Color.RED);
                    } else {
                        tv.setTextColor(getResources().getColor(R.color.zz_text_color_main));
                    }
                    return view;
                }
            };
            adapter2.setDropDownViewResource(R.layout.spinner_item);
            for (int i = 0; i < useDelayStartDate.size(); i++) {
                adapter2.add(useDelayStartDate.get(i));
            }
            startTimeSpinner.setAdapter(adapter2);
            startTimeSpinner.setSelection(0);
            // 手机信息
            final EditText phoneEditText = (EditText) dialog.findViewById(R.id.phoneEditText);
            final CheckBox agreeDealCheckBox = (CheckBox) dialog.findViewById(R.id.agreeDealCheckBox);
            TextView dealTextView = (TextView) dialog.findViewById(R.id.dealTextView);
            TextView contactButton = (TextView) dialog.findViewById(R.id.contactButton);
            TextView cancelButton = (TextView) dialog.findViewById(R.id.cancelButton);
            TextView submitButton = (TextView) dialog.findViewById(R.id.submitButton);
            TextView userNameTextView = (TextView) dialog.findViewById(R.id.purchaseUserNameTextView);
            userNameTextView.setText(AppPreferences.getUserName());
            contactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContactDialog();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String mobilePhone = phoneEditText.getText().toString();
                    if (TextUtils.isEmpty(mobilePhone)) {
                        AppUtils.showLongToast("请输入正确手机号");
                        return;
                    }
                    int classIndex = classSpinner.getSelectedItemPosition();
                    int classDateIndex = startTimeSpinner.getSelectedItemPosition();
                    // One-based description of the choice: class 0 named "A" with option 1 gives
                    // "报班：G1-A;D2-两周内开班".
                    String appliedClassItem = String.format("报班：G%d-%s;D%d-%s",
                            classIndex + 1,
                            classSpinner.getSelectedItem().toString(),
                            classDateIndex + 1,
                            startTimeSpinner.getSelectedItem().toString()
                    );
                    purchaseSource = mobilePhone;
                    purchaseCode = appliedClassItem;
                    dialog.dismiss();
                    showPayDialog();
                }
            });
            dialog.show();
        }
    }

    /**
     * Returns a new list, so the caller's dates are left unchanged. Today is inserted in the same
     * zero-padded yyyy/MM/dd form and the list is sorted as text, which for that form is also date
     * order. Entries before today get the join-late suffix, and entries after it are kept as they
     * are.
     */
    private ArrayList<String> buildClassDates(ArrayList<String> classDates) { // 计算时间列表
        ArrayList<String> startDateArray = new ArrayList<String>(classDates);
        DateFormat df = new DateFormat();
        String nowString = (String) df.format("yyyy/MM/dd", new Date());
        startDateArray.add(nowString);
        Collections.sort(startDateArray);
        ArrayList<String> result = new ArrayList<String>();
        boolean isFallBackToNow = true;
        for (int j = 0; j < startDateArray.size(); j++) {
            // Only the first entry equal to today is dropped. If a class date is also today, the
            // inserted copy is removed and the class's own copy is kept without the suffix.
            if (isFallBackToNow && startDateArray.get(j).equals(nowString)) { // 已回退到当前时间
                isFallBackToNow = false;
            } else {
                if (isFallBackToNow) { // 早于今天的开班日期标为插班
                    result.add(startDateArray.get(j) + "（插班）");
                } else {
                    result.add(startDateArray.get(j));
                }
            }
        }
        return result;
    }

    /**
     * Contact dialog whose title copies the contact button's current label, so it follows the
     * purchase state set by updatePurchaseState. The call button appears only when a sales phone
     * number is available.
     */
    final void showContactDialog() {
        final Dialog dialog = new Dialog(CiDaoApplication.getCurrentActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sale_contact_phone);
        TextView callPhoneButton = (TextView) dialog.findViewById(R.id.callPhoneButton);
        TextView okButton = (TextView) dialog.findViewById(R.id.okButton);
        TextView titleTextView = (TextView) dialog.findViewById(R.id.shareTitle);
        titleTextView.setText(contactButton.getText());
        final String phoneNumber = LessonListDataHolder.getInstance().getSalePhone();

        if (!TextUtils.isEmpty(phoneNumber)) {
            callPhoneButton.setVisibility(View.VISIBLE);
            callPhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // has to place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                    startActivity(intent);
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space, so the dialog layout does not
            // shift.
            callPhoneButton.setVisibility(View.INVISIBLE);
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Shows the lesson's agreement text in a cancelable dialog with one confirm button.
     */
    final void showDealDialog() {
        MaterialDialog.Builder b = new MaterialDialog.Builder(ActivityLessonView.this);
        String contentString = lesson.deal;
        b.title("签约保过协议");
        b.content(contentString);
        b.positiveText("确定").callback(new DealDialogCallback(this));
        b.cancelable(true);
        MaterialDialog md = b.build();
        md.show();
    }


    /**
     * Chooses the purchase dialog from lessonType: "online_cast_deal" opens the class dialog with
     * the agreement required, "online_cast" opens it without the agreement, "offline_video" asks
     * only for a phone number, and any other value shows an unknown-product message.
     */
    private void onPurchaseClicked() {
        AnalyticsReporterHolder.getInstance().trackPageEvent("z5_reach_partner_pop_purchase");
        String productType = lesson.lessonType;
        if (productType.equals("online_cast_deal")) { // 签约保过课程
            showClassPickDialog(true);
        } else if (productType.equals("online_cast")) { // 在线直播课程
            showClassPickDialog(false);
        } else if (productType.equals("offline_video")) { // 线下视频课程
            showPhoneInputDialog();
        } else {
            DialogUtils.showMessage("未知的商品类型", "", false, this);
        }
    }
}
