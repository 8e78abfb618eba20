/*
 * Shows the screen that follows a class sign-up. It reads the questionnaire URL and class details
 * from the launching Intent and loads questionnaire entries into a list, with a tutorial-video
 * entry and a QR-code button. While the class deadline still yields remaining-time text, a
 * one-second Timer refreshes a countdown, and the button saves a snapshot of the class card, or
 * the QR image from Fresco, to the album once storage permission is granted. Otherwise the button
 * claims the class task from local or freshly reloaded quest data, switches the word book and
 * finishes. Arrivals from the register page must confirm before leaving.
 */
package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ClassInfo;
import com.bradedex.xz_cidao.module.ClassQuestManager;
import com.bradedex.xz_cidao.module.Questionnaire2;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.PermissionUtils;
import com.bradedex.xz_cidao.ui.adapter.QuestionnaireAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import analytics.AnalyticsReporterHolder;
import analytics.SyncManagerHolder;
import de.greenrobot.event.EventBus;
import events.AppEvents;

public class ActivityApplyClassResult extends AppCompatActivity implements View.OnClickListener {

    /**
     * Created lazily by the questionnaire load callbacks and reused across loads; FetchClassTask
     * keeps its own separate dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Required Intent extra; onCreate finishes the screen at once when it is empty.
     */
    private String questionnaireUrl;
    /**
     * Required Intent extra carrying the QR URL, deadline and class id; onCreate finishes when it
     * is null.
     */
    private ClassInfo classInfo;
    /**
     * Suffix appended to every analytics label this screen reports, so it may be null if the extra
     * was absent.
     */
    private String smallCardTag;
    private boolean fromRegisterPage = false;// 下单页报名入口进入
    private boolean reachStatsEnabled = false;// 触达统计

    /**
     * Loads the questionnaire and supplies the tutorial video URL; it must exist before onClick or
     * loadMessages run.
     */
    private Questionnaire2 classApplyRepo;
    /**
     * The same list instance is handed to the adapter in initViews and refilled in place by
     * loadMessages, so it must never be reassigned after initViews.
     */
    private List<Questionnaire2.Question> messageList;
    private QuestionnaireAdapter messageAdapter;
    // 计时任务
    private Timer countdownTimer;
    /**
     * Timer and task are always replaced as a pair: stopCountdown nulls both, so startCountdown
     * builds fresh ones each time, because a cancelled Timer cannot schedule again.
     */
    private TimerTask countdownTask;

    private RecyclerView messageRecyclerView;
    private LinearLayout joinGuideLayout;
    private RelativeLayout showQrCodeLayout;
    private TextView qrCodeTextView;
    private TextView timerTextView;

    /**
     * The bitmap must be a private copy, since the permission callback may run after the caller
     * has released its source image.
     */
    private void saveBitmapToAlbum(final Bitmap bitmap) {
        PermissionUtils.requestStoragePermission(this, false, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                // insertImage returns the content URI string of the new album entry, or null when
                // the insert fails, which selects the error toast below.
                String url = MediaStore.Images.Media
                        .insertImage(getContentResolver(), bitmap, "IMG_" + Calendar.getInstance().getTime(), "");
                if (!TextUtils.isEmpty(url)) {
                    scanMediaFile(url);
                    AppUtils.showLongToast("二维码已保存到相册，使用微信扫一扫即可加群");
                } else {
                    AppUtils.showLongToast("图片保存失败，请重试");
                }

            }
        });
    }

    /**
     * Converts the content URI returned by the album insert back into a file path and asks the
     * media scanner to index it; a failed lookup only shows the save-failure toast, although the
     * image was already inserted.
     */
    private void scanMediaFile(String uriStr) {
        String filePath = getFilePathFromUri(Uri.parse(uriStr));
        if (TextUtils.isEmpty(filePath)) {
            AppUtils.showLongToast(getString(R.string.failed_to_save_qrcode));
            return;
        }
        // scan file
        Uri file = Uri.fromFile(new File(filePath));
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, file);
        sendBroadcast(scanFileIntent);
    }

    /**
     * Prefers a snapshot of the whole class card view; the QR URI is only used as a fallback when
     * no snapshot can be drawn.
     */
    private void captureCardAndSave(final Uri uri) {
        // 截取并Card View截图
        View cardLayout = findViewById(R.id.classInfoCardView);
        cardLayout.setDrawingCacheEnabled(true);
        cardLayout.buildDrawingCache();
        Bitmap cacheBitmap = cardLayout.getDrawingCache();
        // getDrawingCache returns null, for example, when the view has no size or is too large for
        // the cache.
        if (null == cacheBitmap) {
            // 截图失败时从图片管线取出二维码图片
            fetchAndSaveImage(uri);
            return;
        }
        // The cache bitmap belongs to the view and is released when caching is turned off two
        // steps later, so an independent ARGB_8888 copy is what gets saved.
        saveBitmapToAlbum(cacheBitmap.copy(Bitmap.Config.ARGB_8888, false));
        if (reachStatsEnabled) {
            // 触达统计
            AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_push_trigger_button",
                    "save_wechat_qrcode-v2-" + smallCardTag);
        }
        cardLayout.setDrawingCacheEnabled(false);
    }

    /**
     * Decodes the image at the URI through the Fresco pipeline, using the memory or disk cache
     * when present, then saves a copy of the decoded bitmap.
     */
    private void fetchAndSaveImage(Uri uri) {
        ImageRequest request = ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build();

        DataSource<CloseableReference<CloseableImage>> dataSource =
                Fresco.getImagePipeline().fetchDecodedImage(request, this);

        // The callbacks toast and save, so they run on the UI thread whichever thread delivers the result.
        dataSource.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                // getResult may return null even on a new-result callback, which is treated like a
                // failure.
                CloseableReference<CloseableImage> imageReference = dataSource.getResult();
                if (imageReference == null) {
                    AppUtils.showLongToast(getString(R.string.failed_to_save_qrcode));
                    return;
                }
                CloseableImage closeableImage = imageReference.get();
                // Only static bitmaps can be saved; other decoded kinds, such as animated images,
                // fall through to the failure toast.
                if (closeableImage instanceof CloseableBitmap) {
                    CloseableBitmap closeableBitmap = (CloseableBitmap) closeableImage;
                    Bitmap bitmap = closeableBitmap.getUnderlyingBitmap();
                    // The underlying bitmap is owned by the pipeline reference closed just below,
                    // so it is copied before the asynchronous permission request.
                    saveBitmapToAlbum(bitmap.copy(Bitmap.Config.ARGB_8888, false));
                } else {
                    AppUtils.showLongToast(getString(R.string.failed_to_save_qrcode));
                }
                // Releases the pipeline reference on both the bitmap and non-bitmap paths once the
                // copy has been made.
                CloseableReference.closeSafely(imageReference);
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                AppUtils.showLongToast(getString(R.string.failed_to_save_qrcode));
            }
        }, this::runOnUiThread);
    }

    /**
     * Installs the layout toolbar as the action bar with an up arrow, which onOptionsItemSelected
     * routes through onBackPressed.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("报名成功");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // 去掉阴影
        View toolbarShadow = findViewById(R.id.toolbar_shadow);
        toolbarShadow.setVisibility(View.GONE);
        toolbarShadow.setVisibility(View.GONE);
    }

    // 监听返回按钮，用于拦截下单页报名入口进入时的返回操作
    @Override
    public void onBackPressed() {
        // Only register-page arrivals are intercepted; other arrivals go back normally.
        if (fromRegisterPage) {
            confirmExit();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The guard repeats the caller's check so it is harmless when called from elsewhere.
     */
    private void confirmExit() {
        if (!fromRegisterPage) {
            // 非下单页报名，不需要确认退出
            return;
        }
        // The dialog cannot be cancelled and has only one button, so leaving requires pressing it,
        // which closes both this screen and the register page.
        new MaterialDialog.Builder(this)
                .cancelable(false)
                .content("私房课我们已经为您安排上了，接下来")
                .positiveText("等待开课")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        if (fromRegisterPage) {
                            // 关闭下单页
                            finishAfterRegister();
                        }
                    }
                }).show();

    }

    /**
     * Posting CloseActivityEvent lets EventBus subscribers close themselves before this screen
     * finishes.
     */
    private void finishAfterRegister() {
        EventBus.getDefault().post(new AppEvents.CloseActivityEvent());
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.joinWechatGroupGuide:
                // 播放视频
                playVideoTutorial(classApplyRepo.getTutorialVideoUrl());
                break;
            case R.id.showQRCodeGroup:// 展示二维码图片
                // A live deadline means the QR code can still be saved; once it has passed, the
                // same button claims the class task.
                if (canClaimClassTask()) {
                    // 保存图片到本地
                    if (null == classInfo || TextUtils.isEmpty(classInfo.qrCodeUrl)) {
                        AppUtils.showToast("二维码获取出错", 0);
                        return;
                    }
                    captureCardAndSave(Uri.parse(classInfo.qrCodeUrl));

                } else {
                    // 课程状态不对，刷新课程状态
                    if (classInfo.classId <= 0) {
                        AppUtils.showLongToast("请重启最最日语获取班级任务");
                    } else {
                        // When the sync manager already holds the quest locally, it is claimed
                        // directly without a network reload or list refresh.
                        if (SyncManagerHolder.getInstance().containsQuest(classInfo.classId)) {
                            // 找到班级任务
                            ClassQuestManager.CourseUnit course
                                    = SyncManagerHolder.getInstance().getUnitById(classInfo.classId);
                            onClassTaskClaimed(course.lessonName, false);
                        } else {
                            // 刷新课程状态
                            fetchRemoteStatus();
                        }
                    }
                }
                break;
            default:

        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_class_result);

        questionnaireUrl = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_CLASS_QUESTIONNAIRE_URL");
        // The class details arrive as a Parcelable under their own key, separate from the
        // questionnaire URL.
        classInfo = getIntent().getParcelableExtra("com.bradedex.xz_cidao.VAL_CLASS_APPLY_RESULT");
        smallCardTag = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG");
        fromRegisterPage = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_FROM_REGISTER_PAGE", false);
        reachStatsEnabled = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_APP_REACH_STATICS_ENABLE", false);

        // Both extras are required, because later steps dereference classInfo and load from the
        // URL.
        if (TextUtils.isEmpty(questionnaireUrl) || null == classInfo) {
            AppUtils.showLongToast("报名数据获取出错，请联系客服");
            finish();
            return;
        }

        // Order matters: initData creates the list and repository that initViews hands to the
        // adapter, and loadMessages fills that same list.
        initData();
        initViews();
        loadMessages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != classInfo
                && !TextUtils.isEmpty(classInfo.qrCodeUrl)) {
            // Removes the QR image from Fresco's caches so a later visit fetches it again instead
            // of reusing a stale copy.
            Fresco.getImagePipeline().evictFromCache(Uri.parse(classInfo.qrCodeUrl));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow takes the same path as the system back key, including the exit
            // confirmation.
            case android.R.id.home:// 响应返回按钮
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // The countdown runs only while the screen is in the foreground; onResume restarts it if
        // the deadline is still live.
        stopCountdown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate already started a countdown through initViews, and startCountdown stops any
        // existing timer first, so the first resume does not leave two timers running.
        if (canClaimClassTask()) {
            // 启动定时器
            startCountdown();
        }
    }

    /**
     * Returns null when the URI is null, the query returns no cursor, or the result does not have
     * exactly one row.
     */
    public String getFilePathFromUri(Uri uri) {
        String filePath = null;
        if (uri == null) {
            return null;
        }

        ContentResolver resolver = getContentResolver();

        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor == null) {
            return null;
        }

        try {
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                //文件在sdcard上的路径
                filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } finally {
            cursor.close();
        }
        return filePath;
    }

    private void initViews() {
        setupToolbar();

        joinGuideLayout = (LinearLayout) findViewById(R.id.joinWechatGroupGuide);
        showQrCodeLayout = (RelativeLayout) findViewById(R.id.showQRCodeGroup);
        qrCodeTextView = (TextView) findViewById(R.id.qrCodeTextView);
        timerTextView = (TextView) findViewById(R.id.timerTextView);

        messageRecyclerView = (RecyclerView) findViewById(R.id.messageRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        messageRecyclerView.setLayoutManager(layoutManager);
        // The adapter keeps a reference to messageList, which is still empty here and is filled
        // later by loadMessages.
        messageAdapter = new QuestionnaireAdapter(this, classInfo, messageList);
        messageRecyclerView.setAdapter(messageAdapter);

        joinGuideLayout.setOnClickListener(this);
        showQrCodeLayout.setOnClickListener(this);

        // 控制按钮显示
        if (canClaimClassTask()) {
            timerTextView.setVisibility(View.VISIBLE);
            // 启动定时器
            startCountdown();
        } else {
            timerTextView.setVisibility(View.GONE);
            qrCodeTextView.setText("领取班级任务");
        }
    }

    private void initData() {
        // init message data
        messageList = new ArrayList<>();
        classApplyRepo = new Questionnaire2();
    }

    private void fetchRemoteStatus() {
        FetchClassTask task = new FetchClassTask();
        task.execute();
    }

    private void loadMessages() {
        // Callbacks show and update the shared progress dialog in onStart, dismiss it in onFinish,
        // and report failures with the error code and message.
        classApplyRepo.load(questionnaireUrl, new Questionnaire2.ApplyCallback() {
            @Override
            public void onError(int errCode, String errMsg) {
                DialogUtils.showMessage("数据加载失败",
                        String.format("错误码: %d\n%s", errCode, errMsg), true, ActivityApplyClassResult.this);
            }

            @Override
            public void onFinish() {
                if (null != progressDialog && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onSuccess() {
                // Clearing and refilling the existing list, rather than assigning a new one, keeps
                // the adapter's reference valid for notifyDataSetChanged.
                messageList.clear();
                messageList.addAll(classApplyRepo.getQuestions());
                messageAdapter.notifyDataSetChanged();
            }

            @Override
            public void onStart(String msg) {
                // The dialog is created once and later reused with a new message for each load.
                if (null == progressDialog) {
                    progressDialog = new ProgressDialog(ActivityApplyClassResult.this);
                    progressDialog.setCancelable(false);
                }
                progressDialog.setMessage(msg);
                progressDialog.show();
            }
        });
    }

    /**
     * Claiming succeeds when the current word book already has the lesson's name or the named
     * notebook can be opened; otherwise the user is asked to switch by hand and the screen stays
     * open.
     */
    private void onClassTaskClaimed(String lessonName, boolean refresh) {
        if (AppUtils.getBookDirName().equals(lessonName)
                || AppUtils.openNotebookByName(lessonName)) {
            // Only the remote-reload path passes true, so the class list refreshes only after
            // fresh quest data has arrived.
            if (refresh) {
                EventBus.getDefault().post(new AppEvents.ClassListRefreshEvent());
            }
            AppUtils.showLongToast("班级任务已领取");
            // 标记已加入课程
            EventBus.getDefault().post(new AppEvents.ClassJoinedEvent());
            finish();
        } else {
            AppUtils.showLongToast(String.format("词库切换失败，请手动切换到%s词库", lessonName));
        }
    }

    /**
     * True only when classInfo and its deadline exist and formatTimeUntil, given the deadline in
     * yyyyMMdd-HHmmss form, returns non-empty remaining-time text.
     */
    private boolean canClaimClassTask() {
        return (null != classInfo && !TextUtils.isEmpty(classInfo.deadline)
                && !TextUtils.isEmpty(AppUtils.formatTimeUntil(classInfo.deadline,
                "yyyyMMdd-HHmmss")));
    }

    /**
     * Wraps the single URL into a one-item playlist starting at index 0 and opens the fullscreen
     * player.
     */
    private void playVideoTutorial(String url) {
        if (TextUtils.isEmpty(url)) {
            AppUtils.showLongToast("视频链接不存在");
            return;
        }
        VideoItem videoItem = new VideoItem();
        videoItem.setTitle("加群方法");
        // The URL is stored through setThumbnail; it is the only URL the player receives for this
        // item.
        videoItem.setThumbnail(url);
        ArrayList<VideoItem> videoList = new ArrayList<VideoItem>();
        videoList.add(videoItem);

        // 触达统计
        if (reachStatsEnabled) {
            AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_push_trigger_button",
                    "play_tutorial-" + smallCardTag);
        }

        // 跳转
        VideoPlayList playlist = new VideoPlayList("视频播放列表", 0, videoList);
        Intent intent = new Intent(ActivityApplyClassResult.this,
                ActivityDirectVideoFullscreen.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", playlist);
        // The register-page flag is forwarded as the player's killed-check flag.
        intent.putExtra("com.bradedex.xz_cidao.VAL_IGNORE_APP_BEEN_KILLED_CHECK", fromRegisterPage);
        startActivity(intent);
    }

    /**
     * Called on the UI thread, once directly and then once per timer tick; when the remaining text
     * turns empty, it cancels the timer and switches the button to claiming.
     */
    private void updateCountdownText() {
        timerTextView.setVisibility(View.VISIBLE);
        String remainTimeStr = AppUtils.formatTimeUntil(classInfo.deadline, "yyyyMMdd-HHmmss");
        if (!TextUtils.isEmpty(remainTimeStr)) {
            timerTextView.setText(String.format("距离加群截止还有%s", remainTimeStr));
        } else {
            if (null != countdownTimer) {
                // The timer field is not nulled here; the next stopCountdown cancels it again,
                // which a Timer allows.
                countdownTimer.cancel();
            }
            timerTextView.setVisibility(View.GONE);
            qrCodeTextView.setText("领取班级任务");
        }
    }

    /**
     * Stopping first ensures only one Timer ever runs, since this is reached from both initViews
     * and onResume.
     */
    private void startCountdown() {
        stopCountdown();
        if (null == countdownTimer) {
            countdownTimer = new Timer();
        }
        if (null == countdownTask) {
            countdownTask = new TimerTask() {
                @Override
                public void run() {
                    // Timer ticks arrive on the Timer's background thread, so view updates are
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCountdownText();
                        }
                    });
                }
            };
        }
        // 启动定时器，每秒更新倒计时
        countdownTimer.schedule(countdownTask, 1000, 1000);
        updateCountdownText();
    }

    /**
     * Timer and task are cleared together so startCountdown always creates both afresh.
     */
    private void stopCountdown() {
        if (null != countdownTimer) {
            countdownTimer.cancel();
            countdownTimer = null;
            countdownTask = null;
        }
    }

    /**
     * Shows the QR image in a dialog with Save and Cancel buttons; an empty URL does nothing.
     */
    public void showQrCodeDialog(String qrcodeUrl) {
        if (TextUtils.isEmpty(qrcodeUrl)) return;

        View dialog_view = LayoutInflater.from(this).inflate(R.layout.dialog_item_image_view, null, false);
        final SimpleDraweeView draweeView = (SimpleDraweeView) dialog_view.findViewById(R.id.draweeView);
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
        GenericDraweeHierarchy hierarchy = builder
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY)
                .build();
        draweeView.setHierarchy(hierarchy);

        final Uri uri = Uri.parse(qrcodeUrl);
        BaseControllerListener controllerListener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
                if (imageInfo == null) {
                    return;
                }
                // The image is drawn with FIT_XY, so matching the view's aspect ratio to the image
                // avoids distortion; a 300×400 image gives 300/400 = 0.75.
                float ratio = (imageInfo.getWidth() * 1.0f) / imageInfo.getHeight();
                draweeView.setAspectRatio(ratio);
            }
        };

        // 触达统计
        if (reachStatsEnabled) {
            AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_push_trigger_button",
                    "show_qrcode-" + smallCardTag);
        }

        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setControllerListener(controllerListener)
                .setUri(uri)
                .build();
        draweeView.setController(controller);

        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
        dialogBuilder.title("保存二维码图片到相册，使用微信扫描即可加群")
                .titleColor(Color.parseColor("#4d4d4d"))
                .customView(dialog_view, false)
                .positiveText("保存")
                .negativeText("取消")
                .dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Eviction runs on every dismissal, including the one from the Save
                        // button, so the save then requests the image through the pipeline again.
                        Fresco.getImagePipeline().evictFromCache(uri);
                    }
                })
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // 取消保持二维码图片, 关闭对话框
                        dialog.dismiss();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // 确认保存二维码图片, 关闭对话框
                        dialog.dismiss();
                        fetchAndSaveImage(uri);
                        if (reachStatsEnabled) {
                            // 触达统计
                            AnalyticsReporterHolder.getInstance().trackCustomEvent("z6_reach_push_trigger_button",
                                    "save_wechat_qrcode-v2-" + smallCardTag);
                        }
                    }
                });
        dialogBuilder.cancelable(true);
        MaterialDialog dialog = dialogBuilder.build();
        dialog.show();
    }

    /**
     * Reloads current quests off the UI thread and claims the class task if a unit with this class
     * id exists; execute is called without parameters, and none are read.
     */
    public class FetchClassTask extends AsyncTask<Integer, Void, Boolean> {

        /**
         * Created on the thread that builds the task, which fetchRemoteStatus does from the UI
         * thread; it is separate from the activity's questionnaire dialog.
         */
        private ProgressDialog progressDialog
                = new ProgressDialog(ActivityApplyClassResult.this);

        public FetchClassTask() {
            progressDialog.setMessage("通信中...");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean ret = false;

            // The do-while(false) block lets a first success break out early; it runs once.
            do {
                // 尝试1次
                ret = SyncManagerHolder.getInstance().loadCurrentQuests(null);
                if (ret) {
                    break;
                }
                // 重试一次
                if (NetworkUtils.getLastErrorCode() == 2) {
                    ret = SyncManagerHolder.getInstance().loadCurrentQuests(null);
                }
            } while (false);
            return ret;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed before either outcome is handled, so the claim or error
            // dialogs are not covered by it.
            AppUtils.dismissDialogSafely(progressDialog);
            if (result) {
                ClassQuestManager.CourseUnit courseUnit
                        = SyncManagerHolder.getInstance().getUnitById(classInfo.classId);
                // A successful reload may still contain no unit for this class, which is reported
                // as not yet started instead of as an error.
                if (null == courseUnit) {
                    AppUtils.showLongToast("班级任务暂未开始，请稍后领取或联系班级老师");
                } else {
                    onClassTaskClaimed(courseUnit.lessonName, true);
                }
            } else {
                // The error code and message are read after the background work, so they describe
                // the last failed load.
                String target = NetworkUtils.getLastErrorMessage();
                DialogUtils.showMessage("通信错误，请稍候重试",
                        AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), target), false,
                        ActivityApplyClassResult.this);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (null != progressDialog) {
                progressDialog.show();
            }
        }
    }


}
