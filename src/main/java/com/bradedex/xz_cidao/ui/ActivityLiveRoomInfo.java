/*
 * Shows the details of one live class and routes the user to replay, a WeChat QR code or an
 * offline notice. The event model comes either as a parcelable intent extra or from JSON that
 * FetchLiveRoomJsonTask downloads to a temporary file. Either way bindLiveEvent fills the list
 * adapter and starts a countdown that a Timer refreshes on the UI thread. The enter button runs
 * CheckLiveEventTask, which may swap in a newer event from the server before choosing what to
 * show. The liveEvent field is shared by the tasks, the dialogs and the countdown, and the back
 * paths return the card type and tag as the result.
 */
package com.bradedex.xz_cidao.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.bradedex.voltmemomobile.tool.DialogUtils;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.VideoItem;
import com.bradedex.xz_cidao.module.VideoPlayList;
import com.bradedex.xz_cidao.module.livecalendar.LiveEventContentModel;
import com.bradedex.xz_cidao.module.liveroom.model.LiveRoomInfo;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.PermissionUtils;
import com.bradedex.xz_cidao.tool.QrCodeUtils;

import analytics.CacheHolder;
import analytics.AnalyticsReporterHolder;
import analytics.SyncManagerHolder;

import de.greenrobot.event.EventBus;

import events.AppEvents;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLiveRoomInfo extends AppCompatActivity implements View.OnClickListener {
    private RecyclerView infoRecyclerView;
    private LiveRoomInfoAdapter adapter;
    private RelativeLayout bottomGroup;
    private TextView remainTimeView;
    private Button enterButton;

    /**
     * Parsed from the event's start time in bindLiveEvent and read again by every countdown tick.
     */
    private Date liveStartTime;
    /**
     * Current event model; set from the intent, replaced by a parsed download or by a newer server
     * copy, and read by every dialog and task below.
     */
    private LiveEventContentModel liveEvent;

    /**
     * Timer and task are created together in startCountdown and cleared together in stopCountdown,
     * so both are null whenever no countdown is running.
     */
    private Timer countdownTimer;
    private TimerTask countdownTask;

    /**
     * When non-empty, this URL takes precedence over the parcelable event extra in loadLiveEvent.
     */
    private String liveRoomJsonUrl;

    /**
     * Both card values are read from the launching intent and only passed back unchanged in
     * setResultWithCardInfo.
     */
    private int smallCardItemType;
    private String smallCardTag;

    /**
     * Activity-level dialog, created lazily and reused; FetchLiveRoomJsonTask keeps its own
     * separate dialog.
     */
    private ProgressDialog loadingDialog;

    /**
     * Turns the content URI string returned by MediaStore.insertImage into a file path, then asks
     * the media scanner to index that file; when no path can be resolved, only a failure toast is
     * shown.
     */
    private void scanSavedImage(String url) {
        String realPath = getRealPathFromUri(Uri.parse(url));
        if (TextUtils.isEmpty(realPath)) {
            AppUtils.showLongToast(getString(R.string.failed_to_save_qrcode));
            return;
        }
        File file = new File(realPath);
        Uri uri = Uri.fromFile(file);
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(uri);
        sendBroadcast(scanIntent);
    }

    /**
     * Stops the timer before writing the text, so later ticks no longer replace the ended message
     * with countdown text.
     */
    private void onLiveEnded() {
        stopCountdown();
        remainTimeView.setText("直播课已结束");
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar(); // 取得ActionBar 元件
        if (actionBar != null) {
            actionBar.setTitle("直播课详情");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        View shadow = findViewById(R.id.toolbar_shadow);
        shadow.setVisibility(View.GONE);
        shadow.setVisibility(View.GONE);
    }

    /**
     * The dialog is built once with cancel disabled, so only dismissLoadingDialog closes it.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage("获取直播课信息中...");
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    /**
     * stopCountdown clears both fields first, so the null checks below always build a fresh Timer
     * and TimerTask; a cancelled Timer cannot schedule again and a TimerTask cannot be scheduled
     * twice.
     */
    private void startCountdown() {
        stopCountdown();
        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }
        if (countdownTask == null) {
            countdownTask = new TimerTask() {
                @Override
                public void run() {
                    // Timer ticks run on the timer's own background thread, and
                    // refreshCountdownText touches views, so each tick is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshCountdownText();
                        }
                    });
                }
            };
        }
        // The first tick comes after 1000 ms, then one every 500 ms, so the seconds display never
        // lags by more than half a second.
        countdownTimer.schedule(countdownTask, 1000, 500);
        // Draws the text at once instead of leaving the view stale until the first tick.
        refreshCountdownText();
    }

    /**
     * An empty string from formatCountdown means the start is null, past or under one second away;
     * the countdown then stops and the text switches to started. If the end time is set, it is
     * checked the same way, and an end that has passed, or that parseDateTime cannot turn into a
     * date, shows ended instead.
     */
    private void refreshCountdownText() {
        remainTimeView.setVisibility(View.VISIBLE);
        String remainTimeText = formatCountdown(liveStartTime);
        if (!TextUtils.isEmpty(remainTimeText)) {
            remainTimeView.setText(String.format("%s开始", remainTimeText));
        } else {
            stopCountdown();
            remainTimeView.setText("直播课已开始");
            if (liveEvent != null && !TextUtils.isEmpty(liveEvent.endTime)) {
                Date endTime = AppUtils.parseDateTime(liveEvent.endTime);
                remainTimeText = formatCountdown(endTime);
                if (TextUtils.isEmpty(remainTimeText)) {
                    remainTimeView.setText("直播课已结束");
                }
            }
        }
    }

    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            countdownTask = null;
        }
    }

    /**
     * Returns a label for the time left until the given date, using the largest non-zero unit, or
     * an empty string when nothing is left.
     */
    @SuppressLint("DefaultLocale")
    private String formatCountdown(Date start) {
        //天, 小时, 分钟, 秒
        String timeStr = "";
        if (start == null) {
            return timeStr;
        }

        Date now = new Date();
        long diffMs = start.getTime() - now.getTime();
        // Integer division truncates toward zero, so anything under one second either side of now
        // becomes 0 seconds.
        long diffS = (diffMs / (1000));
        // Each unit is the remainder of the larger one. For 7530 s: seconds 30, minutes 125 % 60 =
        // 5, hours 2, days 0, giving the hours-and-minutes label "2小时5分后".
        long remainS = diffS % 60;
        long remainMin = diffS / 60 % 60;
        long remainH = diffS / (60 * 60) % 24;
        long remainD = diffS / (24 * 60 * 60);

        // One day or more shows the absolute start date and time in the default time zone instead
        // of a relative count. A past date gives all-negative parts (Java remainders keep the
        // sign), so no branch matches and the empty string comes back.
        if (remainD > 0) {
            timeStr = new SimpleDateFormat("MM月dd日HH:mm", Locale.US).format(start);
        } else if (remainH > 0) {
            timeStr = String.format("%d小时%d分后", remainH, remainMin);
        } else if (remainMin > 0) {
            timeStr = String.format("%d分钟后", remainMin);
        } else if (remainS > 0) {
            timeStr = String.format("%d秒后", remainS);
        }
        return timeStr;
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Must run after setContentView; the adapter starts empty and bindLiveEvent fills it later.
     */
    private void initViews() {
        setupToolbar();

        infoRecyclerView = (RecyclerView) findViewById(R.id.liveRoomInfoRecyclerView);
        bottomGroup = (RelativeLayout) findViewById(R.id.liveRoomBottomGroup);
        remainTimeView = (TextView) findViewById(R.id.liveRemainTimeTextView);
        enterButton = (Button) findViewById(R.id.enterLiveRoomButton);
        adapter = new LiveRoomInfoAdapter();
        infoRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        infoRecyclerView.setAdapter(adapter);

        enterButton.setOnClickListener(this);
    }

    private void initData() {
    }

    /**
     * Can run more than once (after a download, and again when CheckLiveEventTask finds a newer
     * event); startCountdown stops any running timer, so repeats do not stack timers.
     */
    private void bindLiveEvent() {
        if (liveEvent == null) {
            return;
        }
        // An event that needs a newer app version shows an upgrade message and leaves the list,
        // countdown and button untouched.
        if (liveEvent.minAppVersion > AppPreferences.getAppVersionCode()) {
            DialogUtils.showMessage("当前版本不支持", "请升级到最新版本最最日语", true, this);
            return;
        }
        // The URL is empty and the resource id is non-zero, so hasHeader is true and the header
        // shows the bundled drawable at this fixed aspect ratio.
        adapter.setHeaderData(
                "",
                2.6966293f,
                R.drawable.bg_live_room_defalut_header_image
        );
        // A null item list becomes an empty one so the adapter's size and bind checks hold;
        // otherwise the adapter holds the event's own list, not a copy.
        List<InfoItem> items = new ArrayList<>();
        if (liveEvent.infoItems != null) {
            items = liveEvent.infoItems;
        }
        adapter.infoItems = items;
        adapter.notifyDataSetChanged();

        liveStartTime = AppUtils.parseDateTime(liveEvent.startTime);
        // Without a parsable start time there is no countdown, and the button labels below are
        // never set.
        if (liveStartTime == null) {
            return;
        }
        startCountdown();
        if (liveEvent.type == LiveEventContentModel.LiveEventKey.COMPANY_WECHAT_LIVE) {
            enterButton.setText("获取直播通道");
        }
        // Events with replay URLs, or of the VIDEO_PLAY type, take the replay label even over the
        // WeChat label set just above. onLiveEnded then stops the countdown that startCountdown
        // has just started and overwrites its text with ended.
        if ((liveEvent.videoUrls != null && !liveEvent.videoUrls.isEmpty()) || (liveEvent.type == LiveEventContentModel.LiveEventKey.VIDEO_PLAY)) {
            enterButton.setText("观看回放");
            onLiveEnded();
        }
        if (liveEvent.type == LiveEventContentModel.LiveEventKey.TENCENT_CLOUD_LIVE_V1
                || liveEvent.type == LiveEventContentModel.LiveEventKey.VIDEO_PLAY) {
            prepareLiveStream();
        }
    }

    private void prepareLiveStream() {
    }

    /**
     * Builds one VideoItem per replay URL, named with the title and a 1-based index (a title "A"
     * with two URLs gives "A-1" and "A-2"). Each URL goes in through setThumbnail, and the list
     * opens in the fullscreen player with every index extra at 0.
     */
    @SuppressLint("DefaultLocale")
    private void playReplay() {
        if (liveEvent == null || liveEvent.videoUrls == null || liveEvent.videoUrls.isEmpty()) {
            AppUtils.showLongToast("暂无回放视频数据");
            return;
        }
        ArrayList<VideoItem> videoItems = new ArrayList<>();
        for (int i = 0; i < liveEvent.videoUrls.size(); i++) {
            String url = liveEvent.videoUrls.get(i);
            String name = String.format("%s-%d", liveEvent.title, i + 1);
            VideoItem item = new VideoItem(name, 0);
            item.setThumbnail(url);
            videoItems.add(item);
        }
        VideoPlayList playList = new VideoPlayList(liveEvent.title, 0, videoItems);
        Intent intent = new Intent(this, ActivityDirectVideoFullscreen.class);
        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_PLAY_LIST", playList);
        intent.putExtra("com.bradedex.xz_cidao.VAL_VIDEO_TYPE", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_STEP_ITEM_IDX", 0);
        intent.putExtra("com.bradedex.xz_cidao.VAL_QUEST_LIST_POSITION", 0);
        startActivity(intent);
    }

    /**
     * With a URL, the event is bound only after the download and parse succeed; without one, the
     * extra from onCreate is bound at once.
     */
    private void loadLiveEvent() {
        if (!TextUtils.isEmpty(liveRoomJsonUrl)) {
            FetchLiveRoomJsonTask task = new FetchLiveRoomJsonTask("获取数据中...");
            task.execute(liveRoomJsonUrl);
        } else {
            bindLiveEvent();
        }
    }

    /**
     * Builds the model in a local variable, so the liveEvent field changes only when fromJson
     * completes without a JSONException; on a parse error the old event stays and a message is
     * shown.
     */
    private void parseLiveEventJson(String path) {
        String json = AppUtils.readTextFile(path);
        try {
            JSONObject obj = new JSONObject(json);
            LiveEventContentModel liveEvent = new LiveEventContentModel();
            liveEvent.fromJson(obj);
            this.liveEvent = liveEvent;
            bindLiveEvent();
        } catch (JSONException e) {
            e.printStackTrace();
            DialogUtils.showMessage("数据解析错误，请稍后重试", "", true, this);
        }
    }

    /**
     * Downloads the event JSON into a timestamp-named file in the app cache dir and hands that
     * path to parseLiveEventJson on the UI thread.
     */
    public class FetchLiveRoomJsonTask extends AsyncTask<String, String, Boolean> {
        private ProgressDialog loadingDialog;
        private String resultPath = "";
        private String requestUrl = "";

        public FetchLiveRoomJsonTask(String hintText) {
            loadingDialog = new ProgressDialog(ActivityLiveRoomInfo.this);
            loadingDialog.setMessage(hintText);
            loadingDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // resultPath is written here on the background thread and read in onPostExecute;
            // AsyncTask makes fields set in doInBackground visible in onPostExecute.
            requestUrl = params[0];
            resultPath = AppUtils.getCacheDir() + DialogUtils.buildFileName(DialogUtils.getTimestamp());
            return FileDownloader.download(requestUrl, resultPath);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            AppUtils.dismissDialogSafely(loadingDialog);
            if (success) {
                // The temporary file is deleted only after parsing, and only on success; after a
                // failed download it is left in place.
                parseLiveEventJson(resultPath);
                AppUtils.deleteFileIfExists(new File(resultPath));
            } else {
                DialogUtils.showMessage("通信错误，请稍候重试", "", true, ActivityLiveRoomInfo.this);
            }
        }

        /**
         * Runs on the calling thread when execute is called, so the dialog shows only if this
         * activity is already registered as current, which onCreate does before loadLiveEvent.
         */
        @Override
        protected void onPreExecute() {
            if (loadingDialog == null) {
                return;
            }

            if (!(CiDaoApplication.getCurrentActivity() instanceof ActivityLiveRoomInfo)) {
                return;
            }

            loadingDialog.show();
        }
    }

    /**
     * An id of -1 goes straight to the offline notice without any server call; every other id
     * triggers a server check through CheckLiveEventTask.
     */
    private void onEnterLiveRoom() {
        if (liveEvent == null) {
            showLoadError();
            return;
        }
        if (liveEvent.id == -1) {
            showOfflineDialog();
            return;
        }
        CheckLiveEventTask task = new CheckLiveEventTask();
        task.execute();
    }

    private void showLoadError() {
        AppUtils.showLongToast("直播课信息获取出错");
    }

    /**
     * When AppPreferences.isForbidEnterLiveRoom returns true for the room id, the room activity
     * opens with the current event's cover and aspect ratio copied onto the room info. When it
     * returns false, the kicked-out dialog is shown instead.
     */
    private void enterLiveRoom(LiveRoomInfo liveRoomInfo) {
        if (liveRoomInfo == null) {
            AppUtils.showLongToast("进入直播课失败，请重试");
            return;
        }
        if (AppPreferences.isForbidEnterLiveRoom(liveRoomInfo.id)) {
            liveRoomInfo.imageUrl = liveEvent.cover;
            liveRoomInfo.aspectRatio = liveEvent.aspectRatio;
            Intent intent = new Intent(this, ActivityLiveRoom.class);
            intent.putExtra("com.bradedex.xz_cidao.VAL_LIVE_ROOM_INFO", liveRoomInfo);
            intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", smallCardTag);
            startActivity(intent);
        } else {
            new MaterialDialog.Builder(this)
                    .title("提示")
                    .content("您上次被踢出了该直播课，无法进入！")
                    .positiveText("知道了")
                    .show();
        }
    }

    /**
     * Puts an optional header at position 0 and offsets every info item by headerCount; with a
     * header and 3 items getItemCount is 4, and position 2 binds infoItems[1].
     */
    public class LiveRoomInfoAdapter extends RecyclerView.Adapter {
        private static final int TYPE_HEADER = 1;
        private static final int TYPE_ITEM = 2;

        private String headerImageUrl;
        private float headerAspectRatio;
        private int headerResId = 0;

        List<InfoItem> infoItems;

        public LiveRoomInfoAdapter() {
        }

        public LiveRoomInfoAdapter(List<InfoItem> infoItems) {
            this.infoItems = infoItems;
        }

        /**
         * A header exists when either an image URL or a non-zero drawable id is set; bindHeader
         * prefers the URL.
         */
        private boolean hasHeader() {
            return !TextUtils.isEmpty(headerImageUrl) || headerResId != 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_HEADER) {
                return new LiveRoomHeaderViewHolder(LayoutInflater.from(ActivityLiveRoomInfo.this).inflate(R.layout.item_live_room_info_list_header, parent, false));
            } else {
                return new LiveRoomItemViewHolder(LayoutInflater.from(ActivityLiveRoomInfo.this).inflate(R.layout.item_live_room_info_list, parent, false));
            }
        }

        public int headerCount() {
            return hasHeader() ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            return infoItems != null ? headerCount() + infoItems.size() : headerCount();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof LiveRoomHeaderViewHolder) {
                LiveRoomHeaderViewHolder headerHolder = (LiveRoomHeaderViewHolder) holder;
                headerHolder.bindHeader(headerImageUrl, headerAspectRatio, headerResId);
            } else if (holder instanceof LiveRoomItemViewHolder) {
                LiveRoomItemViewHolder itemHolder = (LiveRoomItemViewHolder) holder;
                int infoItemPosition = position - headerCount();
                // Bounds check against the current list, so a position that no longer matches an
                // item leaves the holder unbound instead of throwing.
                if (infoItemPosition >= 0 && infoItemPosition < infoItems.size()) {
                    InfoItem infoItem = infoItems.get(infoItemPosition);
                    itemHolder.bindTitle(infoItem.title);
                    itemHolder.bindSubTitle(infoItem.subTitle);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (hasHeader() && position == 0) {
                return TYPE_HEADER;
            }
            return TYPE_ITEM;
        }

        public void setHeaderData(String url, float aspectRatio, int resId) {
            headerImageUrl = url;
            headerAspectRatio = aspectRatio;
            headerResId = resId;
        }

        class LiveRoomItemViewHolder extends RecyclerView.ViewHolder {
            public TextView titleView;
            public TextView subTitleView;
            public SimpleDraweeView coverView;

            public LiveRoomItemViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.mainTitleTextView);
                subTitleView = (TextView) itemView.findViewById(R.id.subTitleTextView);
                coverView = (SimpleDraweeView) itemView.findViewById(R.id.draweeView);
            }

            /**
             * An empty URL hides the cover view; otherwise the image loads from the cache's mapped
             * URL at the given aspect ratio.
             */
            public void bindCover(String url, float aspectRatio) {
                if (!TextUtils.isEmpty(url)) {
                    coverView.setVisibility(View.VISIBLE);
                    coverView.setAspectRatio(aspectRatio);
                    String cachedUrl = CacheHolder.getCache().getCachedUrl(url);
                    coverView.setImageURI(Uri.parse(cachedUrl));
                } else {
                    coverView.setVisibility(View.GONE);
                }
            }

            public void bindTitle(String title) {
                if (!TextUtils.isEmpty(title)) {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(title);
                } else {
                    titleView.setVisibility(View.GONE);
                }
            }

            public void bindSubTitle(String subTitle) {
                if (!TextUtils.isEmpty(subTitle)) {
                    subTitleView.setVisibility(View.VISIBLE);
                    subTitleView.setText(subTitle);
                } else {
                    subTitleView.setVisibility(View.GONE);
                }
            }
        }

        class LiveRoomHeaderViewHolder extends RecyclerView.ViewHolder {
            public SimpleDraweeView headerView;

            public LiveRoomHeaderViewHolder(View itemView) {
                super(itemView);
                headerView = (SimpleDraweeView) itemView.findViewById(R.id.headerDraweeView);
            }

            /**
             * The URL wins over the resource id, and a resource id is used only when positive;
             * with neither set, the header view is hidden.
             */
            public void bindHeader(String url, float aspectRatio, int resourceId) {
                if (!TextUtils.isEmpty(url)) {
                    headerView.setVisibility(View.VISIBLE);
                    headerView.setAspectRatio(aspectRatio);
                    String cachedUrl = CacheHolder.getCache().getCachedUrl(url);
                    headerView.setImageURI(Uri.parse(cachedUrl));
                } else if (resourceId > 0) {
                    headerView.setVisibility(View.VISIBLE);
                    headerView.setAspectRatio(aspectRatio);
                    headerView.setImageURI(AppUtils.resIdToUri(resourceId));
                } else {
                    headerView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Asks the server for the current event data by id and hash, then decides what entering the
     * room means for this event.
     */
    @SuppressLint("StaticFieldLeak")
    private class CheckLiveEventTask extends AsyncTask<Void, Void, Boolean> {
        private JSONObject resultInfo;
        private int resultCode;

        @Override
        protected Boolean doInBackground(Void... params) {
            AtomicReference<Integer> responseCode = new AtomicReference<>();
            AtomicReference<JSONObject> responseData = new AtomicReference<>();
            // Results come back through the AtomicReference out-parameters; a failed call is
            // retried once before giving up.
            boolean success = SyncManagerHolder.getInstance().loadLiveEventInfo(liveEvent.id, liveEvent.hash, responseCode, responseData);
            if (!success) {
                success = SyncManagerHolder.getInstance().loadLiveEventInfo(liveEvent.id, liveEvent.hash, responseCode, responseData);
            }
            if (success) {
                resultCode = responseCode.get();
                resultInfo = responseData.get();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                LiveEventContentModel newEvent = new LiveEventContentModel();
                newEvent.fromJson(resultInfo);
                // The event is replaced only when the server sends a non-empty hash that differs
                // from the local one. The local id is kept on the new model, and the view is
                // rebound before the choices below read it.
                if (!TextUtils.isEmpty(newEvent.hash) && !liveEvent.hash.equals(newEvent.hash)) {
                    newEvent.id = liveEvent.id;
                    liveEvent = newEvent;
                    bindLiveEvent();
                }
                // The order sets the outcome: a notice blocks everything else; then replay URLs
                // win over the type; only then does the event type decide.
                if (!TextUtils.isEmpty(liveEvent.notice)) {
                    new MaterialDialog.Builder(ActivityLiveRoomInfo.this)
                            .title("提示")
                            .content(liveEvent.notice)
                            .positiveText("知道了")
                            .cancelable(false)
                            .canceledOnTouchOutside(false)
                            .show();
                    return;
                } else if (liveEvent.videoUrls != null && !liveEvent.videoUrls.isEmpty()) {
                    playReplay();
                    return;
                }
                switch (liveEvent.type) {
                    // This type only shows the offline notice.
                    case TENCENT_CLOUD_LIVE_V1:
                        showOfflineDialog();
                        break;
                    case COMPANY_WECHAT_LIVE:
                        showWechatQrCode();
                        break;
                    case VIDEO_PLAY:
                        playReplay();
                        break;
                    default:
                        AppUtils.showLongToast("错误的直播数据类型");
                        break;
                }
            } else {
                // On failure the message shows the last error code and text recorded by
                // NetworkUtils.
                String error = NetworkUtils.getLastErrorMessage();
                DialogUtils.showMessage("通信错误，请稍候重试",
                        AppUtils.formatErrorMessage(NetworkUtils.getLastErrorCode(), error), false, ActivityLiveRoomInfo.this);
            }
        }
    }

    /**
     * Touching outside does not close this notice; the button does.
     */
    public void showOfflineDialog() {
        new MaterialDialog.Builder(this)
                .content("APP内直播已下线")
                .positiveText("知道了")
                .canceledOnTouchOutside(false)
                .show();
    }

    /**
     * Does nothing when there is no event or no QR content. Otherwise the dialog holds the title,
     * the date and time range, and a QR bitmap made from that content.
     */
    public void showWechatQrCode() {
        if (liveEvent == null) {
            return;
        }
        String qrCodeUrl = liveEvent.qrCodeContent;
        if (TextUtils.isEmpty(qrCodeUrl)) return;
        final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_live_qrcode, null, false);
        TextView titleView = (TextView) dialogView.findViewById(R.id.title);
        TextView timeView = (TextView) dialogView.findViewById(R.id.liveTime);
        ImageView qrCodeView = (ImageView) dialogView.findViewById(R.id.image_view);
        titleView.setText(String.format("《%s》", liveEvent.title));
        timeView.setText(String.format("%s %s %s～%s", liveEvent.date, liveEvent.weekday, liveEvent.startTimeText, liveEvent.endTimeText));
        Bitmap defaultQrCode = QrCodeUtils.createDefaultQrCode(qrCodeUrl);
        qrCodeView.setImageBitmap(defaultQrCode);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.customView(dialogView, false)
                .positiveText("保存微信二维码")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                        // Hands the whole inflated view (title, time and code) to saveViewAsImage
                        // after the dialog is dismissed.
                        saveViewAsImage(dialogView);
                    }
                });
        builder.cancelable(true);
        Dialog dialog = builder.build();
        dialog.show();
    }

    /**
     * A null bitmap from captureView ends with a failure toast and nothing is saved.
     */
    private void saveViewAsImage(View view) {
        final Bitmap bitmap = QrCodeUtils.captureView(view);
        if (bitmap == null) {
            AppUtils.showLongToast("图片保存失败，请重试");
            return;
        }
        saveBitmapToGallery(bitmap);
    }

    /**
     * 保存图片至系统相册
     */
    private void saveBitmapToGallery(final Bitmap bitmap) {
        PermissionUtils.requestStoragePermission(this, false, new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                String picSaveUrl = MediaStore.Images.Media.insertImage(
                        getContentResolver(),
                        bitmap,
                        "IMG_" + Calendar.getInstance().getTime(), "");
                if (TextUtils.isEmpty(picSaveUrl)) {
                    AppUtils.showLongToast("图片保存失败，请重试");
                } else {
                    scanSavedImage(picSaveUrl);//扫描更新到相册
                    AppUtils.showLongToast("二维码已保存到系统相册，打开微信选取图片扫描即可");
                }
            }
        });

    }

    /**
     * Passes the launching card's type and tag back with result code 6. Both back paths call this
     * before finishing, so the caller gets the values either way.
     */
    protected void setResultWithCardInfo() {
        Intent intent = new Intent();
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", smallCardItemType);
        intent.putExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG", smallCardTag);
        setResult(6, intent);
    }

    /**
     * EventBus delivers this on the main thread, only while the activity is registered between
     * onStart and onStop.
     */
    public void onEventMainThread(AppEvents.LiveClassEndedEvent event) {
        onLiveEnded();
    }

    @Override
    public void onBackPressed() {
        setResultWithCardInfo();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResultWithCardInfo();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.enterLiveRoomButton) {
            // Records an analytics event that includes the card tag before the server check
            // starts.
            AnalyticsReporterHolder.getInstance().trackCustomEvent(
                    "z6_reach_push_trigger_button",
                    "enter_live_room-" + smallCardTag);
            onEnterLiveRoom();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_room_info);

        // The tag and item type are only echoed back in the result; the JSON URL or the event
        // model is the required input.
        smallCardTag = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_TAG");
        smallCardItemType = getIntent().getIntExtra("com.bradedex.xz_cidao.VAL_SMALL_CARD_ITEM_TYPE", 0);
        liveRoomJsonUrl = getIntent().getStringExtra("com.bradedex.xz_cidao.VAL_LIVE_ROOM_INFO_JSON_URL");
        liveEvent = getIntent().getParcelableExtra("com.bradedex.xz_cidao.VAL_LIVE_EVENT_MODEL");

        // With neither a JSON URL nor an event model there is nothing to show, so the activity
        // closes at once.
        if (TextUtils.isEmpty(liveRoomJsonUrl) && liveEvent == null) {
            AppUtils.showLongToast("直播课信息获取出错");
            finish();
            return;
        }

        // Registered before loadLiveEvent so the download task's onPreExecute check finds this
        // activity and shows its dialog.
        CiDaoApplication.setCurrentActivity(this);
        AnalyticsReporterHolder.getInstance().trackCustomEvent(
                "z6_reach_push_opencard",
                smallCardTag);

        initData();
        // Views and adapter must exist before loadLiveEvent, which may bind the event
        // synchronously.
        initViews();
        loadLiveEvent();
    }

    @Override
    protected void onDestroy() {
        // Cancels the timer so no ticks are posted after the activity is gone.
        stopCountdown();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CiDaoApplication.setCurrentActivity(this);
        AnalyticsReporterHolder.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events reach this activity only while it is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads the "_data" column of the row behind a content URI; it returns null for a null URI, a
     * null cursor, or any row count other than one.
     */
    public String getRealPathFromUri(Uri contentUri) {
        if (contentUri == null) {
            return null;
        }

        final String column = "_data";

        final Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return null;
        }

        try {
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException when the provider has no
                // such column; the finally block still closes the cursor.
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * Parcelable row model for the info list; writeToParcel and the Parcel constructor must keep
     * the same field order: title, subTitle, imageUrl, then aspectRatio.
     */
    public static class InfoItem implements Parcelable {
        public String title;
        public String subTitle;
        public String imageUrl;
        public float aspectRatio;

        public static final Parcelable.Creator<InfoItem> CREATOR = new Creator<InfoItem>() {
            @Override
            public InfoItem createFromParcel(Parcel source) {
                return new InfoItem(source);
            }

            @Override
            public InfoItem[] newArray(int size) {
                return new InfoItem[size];
            }
        };

        public InfoItem() {
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so the flag is 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeString(subTitle);
            dest.writeString(imageUrl);
            dest.writeFloat(aspectRatio);
        }

        public InfoItem(Parcel source) {
            title = source.readString();
            subTitle = source.readString();
            imageUrl = source.readString();
            aspectRatio = source.readFloat();
        }
    }
}
