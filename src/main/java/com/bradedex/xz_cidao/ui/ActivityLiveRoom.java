/*
 * Shows a live class: it reads room info from the launching intent, then either joins the room
 * through LiveRoomPresenter and the ILive SDK or shows a not-started or finished hint. While
 * waiting, a one-second Timer refreshes the remaining-time text. Once that text is empty, it
 * reloads room info and logs in to ILive, and a successful login calls refreshRoomView again,
 * which now joins the room. After entry succeeds, presenter callbacks drive the mic-linking flags
 * (requestingTalk, onMic, talkEnabled), the chat list and the finished view. The action bar and
 * input bar auto-hide through two Handlers 3000 ms after being shown, unless the caller keeps them
 * visible.
 */
package com.bradedex.xz_cidao.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.tencent.ilivesdk.ILiveCallBack;
import com.tencent.ilivesdk.core.ILiveLoginManager;
import com.tencent.ilivesdk.core.ILiveRoomManager;
import com.tencent.ilivesdk.view.AVRootView;
import com.tencent.ilivesdk.view.BaseVideoView;
import com.tencent.ilivesdk.view.VideoListener;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.liveroom.LiveRoomPresenter;
import com.bradedex.xz_cidao.module.liveroom.LiveChatMsgAdapter;
import com.bradedex.xz_cidao.module.liveroom.InputTextMsgDialog;
import com.bradedex.xz_cidao.module.liveroom.PresetMsgPopup;
import com.bradedex.xz_cidao.module.liveroom.UserStatusHelper;
import com.bradedex.xz_cidao.module.liveroom.listener.LiveRoomListener;
import com.bradedex.xz_cidao.module.liveroom.model.LiveChatMessage;
import com.bradedex.xz_cidao.module.liveroom.model.LiveRoomInfo;
import com.bradedex.xz_cidao.tool.PermissionUtils;
import com.bradedex.xz_cidao.tool.AppUtils;

import analytics.SyncManagerHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 直播间
 */
public class ActivityLiveRoom extends AppCompatActivity implements View.OnClickListener, LiveRoomListener {
    /**
     * Created only in refreshRoomView's live branch, so it stays null for rooms that are not live;
     * every use outside the live flow is null-checked (onResume, onPause, onDestroy,
     * onBackPressed).
     */
    private LiveRoomPresenter presenter;
    /**
     * Taken from the intent in onCreate and never replaced afterwards; applyRoomInfo and
     * onLiveFinished change its fields in place, so state checks such as isLive always read the
     * latest copy.
     */
    private LiveRoomInfo roomInfo;

    private RelativeLayout rootLayout;
    private LinearLayout toolbarMenu;
    private AVRootView liveVideoView;

    private LinearLayout loadingVideoProgressGroup;
    private RelativeLayout liveStateHintGroup;
    private LinearLayout liveRoomInfoGroup;
    private ImageView liveStateHintImageView;
    private TextView liveHintTextView;
    private TextView liveTimeTextView;
    private TextView liveRemainTimeTextView;

    private LinearLayout requestTalkGroup;
    private Button requestTalkBtn;
    private TextView requestTalkHintTextView;
    private LinearLayout talkingHintGroup;

    private LinearLayout inputMsgGroup;
    private TextView inputMsgTextView;
    private FrameLayout sendPresetMsgButton;
    private FrameLayout sendMsgButton;

    private LinearLayout chatListGroup;
    private FrameLayout hideChatListGroup;
    private RelativeLayout showChatListGroup;
    private RecyclerView chatMsgRecyclerView;
    private LiveChatMsgAdapter chatAdapter;
    private List<LiveChatMessage> chatMessages;

    // 预设消息
    private PresetMsgPopup presetMessagePopup;

    private boolean talkEnabled = true;     // 老师允许发言
    private boolean requestingTalk = false; // 正在举手
    private boolean roomJoined = false;     // 已经加入房间
    private boolean onMic = false;          // 连麦中
    /**
     * Set once the first video frame arrives; from then on, closing the input dialog or preset
     * popup restarts the 3000 ms auto-hide of the input bar, while before it the bar stays up.
     */
    private boolean firstFrameReceived = false;

    /**
     * Attached to video view index 0 after entering the room, so a confirmed single tap on the
     * video shows or hides the action bar and input bar together.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            toggleActionBar();
            return true;
        }
    };

    /**
     * Both handlers ignore msg.what, so these constants only label the delayed messages; removal
     * is by removeCallbacksAndMessages(null), not by code.
     */
    private static final int MSG_HIDE_ACTION_BAR = 0;
    private static final int MSG_HIDE_INPUT_GROUP = 1;
    /**
     * Created with the no-argument constructor while the activity is built, so it runs on the main
     * thread and may touch views; showActionBar cancels and re-posts to it to restart the 3000 ms
     * hide.
     */
    private final Handler hideActionBarHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            hideActionBar();
        }
    };
    /**
     * Works like the action bar handler but hides only the chat input bar; showInputGroup cancels
     * any pending hide before it re-posts one.
     */
    private final Handler hideInputHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            hideInputGroup();
        }
    };

    /*---- Lifecycle Methods ----*/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, and the window flags keep the
        // screen on and hide the status bar for the whole session.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_live_room);
        requestRecordPermissions();

        // Read before initViews so initToolbar can use the room title; talkEnabled defaults to
        // true when the extra is absent.
        roomInfo = getIntent().getParcelableExtra("com.bradedex.xz_cidao.VAL_LIVE_ROOM_INFO");
        talkEnabled = getIntent().getBooleanExtra("com.bradedex.xz_cidao.VAL_LIVE_ROOM_TALK_ENABLE", true);
        // Without room info no state check can work, so the activity finishes before any view is
        // bound.
        if (roomInfo == null) {
            AppUtils.showLongToast("直播课信息出错");
            finish();
            return;
        }

        initViews();
        refreshRoomView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (presenter != null) {
            presenter.resume();
        }
        // The SDK room is only paused and resumed after onEnterRoomResult has set roomJoined,
        // which avoids calling it for a room that was never entered.
        if (roomJoined) {
            ILiveRoomManager.getInstance().onResume();
        }
        // The two checks cannot both hold: with remain text, the one-second countdown restarts;
        // without it, updateCountdown runs once, finds the text empty and triggers a room info
        // reload.
        if (hasCountdown()) {
            startCountdown();
        } else if (isWaitingStart()) {
            updateCountdown();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.pause();
        }
        if (roomJoined) {
            ILiveRoomManager.getInstance().onPause();
        }
        // Drops any pending auto-hide so it cannot fire while the activity is in the background;
        // stopCountdown cancels the Timer, which onResume recreates.
        hideActionBarHandler.removeCallbacksAndMessages(null);
        stopCountdown();
    }

    /*---- Views ----*/
    private void initViews() {
        // initToolbar runs first because it reads roomInfo.title, which onCreate has already
        // loaded.
        initToolbar();
        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        toolbarMenu = (LinearLayout) findViewById(R.id.toolbarMenu);
        liveVideoView = (AVRootView) findViewById(R.id.liveVideoView);

        loadingVideoProgressGroup = (LinearLayout) findViewById(R.id.loadingVideoProgressGroup);
        liveStateHintGroup = (RelativeLayout) findViewById(R.id.liveStateHintGroup);
        liveRoomInfoGroup = (LinearLayout) findViewById(R.id.liveRoomInfoGroup);
        liveStateHintImageView = (ImageView) findViewById(R.id.liveStateHintImageView);
        liveHintTextView = (TextView) findViewById(R.id.liveHintTextView);
        liveTimeTextView = (TextView) findViewById(R.id.liveTimeTextView);
        liveRemainTimeTextView = (TextView) findViewById(R.id.liveRemainTimeTextView);

        requestTalkGroup = (LinearLayout) findViewById(R.id.requestTalkGroup);
        requestTalkBtn = (Button) findViewById(R.id.requestTalkBtn);
        requestTalkHintTextView = (TextView) findViewById(R.id.requestTalkHintTextView);
        talkingHintGroup = (LinearLayout) findViewById(R.id.talkingHintGroup);

        inputMsgGroup = (LinearLayout) findViewById(R.id.inputMsgGroup);
        inputMsgTextView = (TextView) findViewById(R.id.inputMsgTextView);
        sendMsgButton = (FrameLayout) findViewById(R.id.sendMsgButton);
        sendPresetMsgButton = (FrameLayout) findViewById(R.id.sendPresetMsgButton);

        chatMsgRecyclerView = (RecyclerView) findViewById(R.id.chatMsgRecyclerView);
        chatListGroup = (LinearLayout) findViewById(R.id.chatListGroup);
        hideChatListGroup = (FrameLayout) findViewById(R.id.hideChatListGroup);
        showChatListGroup = (RelativeLayout) findViewById(R.id.showChatListGroup);

        // The toolbar menu starts hidden; the chat list hide and show toggles get their click
        // listeners here, while the talk and input controls get theirs only after the room is
        // entered.
        toolbarMenu.setVisibility(View.GONE);
        toolbarMenu.setOnClickListener(this);

        hideChatListGroup.setOnClickListener(this);
        showChatListGroup.setOnClickListener(this);
    }

    private void initToolbar()
    {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_actionbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Falls back to a fixed title when the room has no title text.
            if (roomInfo != null && !TextUtils.isEmpty(roomInfo.title)) {
                actionBar.setTitle(roomInfo.title);
            } else {
                actionBar.setTitle("直播课");
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * State "2" is the only value that makes refreshRoomView join the room; "0" and "1" count as
     * not started, and any other value, including the "3" set by onLiveFinished, counts as
     * finished.
     */
    private boolean isLive() {
        return (roomInfo != null && "2".equals(roomInfo.state));
    }

    private boolean isStarted() {
        return (roomInfo != null && "1".equals(roomInfo.state));
    }

    private boolean isNotFinished() {
        return (roomInfo != null &&
                ("0".equals(roomInfo.state) || "1".equals(roomInfo.state)) );
    }

    /**
     * Both helpers require a not-finished state; they differ only in whether getRemainTimeText
     * returns text, which decides between running the timer and reloading room info.
     */
    private boolean hasCountdown() {
        return isNotFinished() && !TextUtils.isEmpty(roomInfo.getRemainTimeText());
    }

    private boolean isWaitingStart() {
        return isNotFinished() && TextUtils.isEmpty(roomInfo.getRemainTimeText());
    }

    /**
     * Shows the hint area with the spinner instead of the room info block, used while the video
     * has not yet produced a frame.
     */
    private void showLoading() {
        liveStateHintGroup.setVisibility(View.VISIBLE);
        liveRoomInfoGroup.setVisibility(View.GONE);
        loadingVideoProgressGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every state-dependent group first so the method can be called again, as loginILive
     * does after a successful login, without leftovers from the previous state.
     */
    private void refreshRoomView() {
        liveVideoView.setVisibility(View.INVISIBLE);
        liveStateHintGroup.setVisibility(View.GONE);
        requestTalkGroup.setVisibility(View.GONE);
        talkingHintGroup.setVisibility(View.GONE);
        inputMsgGroup.setVisibility(View.GONE);
        chatListGroup.setVisibility(View.GONE);
        showChatListGroup.setVisibility(View.GONE);

        if (isLive()) {
            // 直播中
            presenter = new LiveRoomPresenter(this, this);
            presenter.setNickname(SyncManagerHolder.getInstance().getDisplayName());
            presenter.setTeacherId(roomInfo.teacherId);
            showActionBar(true);
            liveVideoView.setVisibility(View.VISIBLE);

            // 显示加载提示
            showLoading();

            // The AV root view must be registered with the room manager before joining, so the SDK
            // has a surface to render the remote video into.
            ILiveRoomManager.getInstance().initAvRootView(liveVideoView);
            liveVideoView.setBackgroundColor(getResources().getColor(R.color.live_room_main_bg_color));

            joinLiveRoom();
        } else {
            // 未开始或已结束
            showActionBar(true);
            liveStateHintGroup.setVisibility(View.VISIBLE);
            loadingVideoProgressGroup.setVisibility(View.GONE);
            // For a not-started room with time text, the remaining text is wrapped as "(X后开始)";
            // with empty remaining text it shows "即将开始" instead, and onResume then triggers a
            // reload.
            if ("0".equals(roomInfo.state) || "1".equals(roomInfo.state)) {
                // 未开始
                liveStateHintImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_live_room_live_not_start_hint));
                liveHintTextView.setText(roomInfo.title);
                liveTimeTextView.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(roomInfo.getTimeText())) {
                    liveTimeTextView.setText("直播课未开始");
                    liveRemainTimeTextView.setVisibility(View.GONE);
                } else {
                    liveTimeTextView.setText(roomInfo.getTimeText());
                    liveRemainTimeTextView.setVisibility(View.VISIBLE);
                    String remainTimeText = roomInfo.getRemainTimeText();
                    if (!TextUtils.isEmpty(remainTimeText)) {
                        liveRemainTimeTextView.setText(String.format("(%s后开始)", remainTimeText));
                    } else {
                        liveRemainTimeTextView.setText("即将开始");
                    }
                }
            } else {
                // 已结束
                liveStateHintImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_live_room_live_finished_hint));
                liveHintTextView.setText("直播课已经结束啦");
                liveTimeTextView.setVisibility(View.GONE);
                liveRemainTimeTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Restores the idle "请求连麦" label and re-enables the button and its group, used after hang-up
     * or a failed mic open.
     */
    private void resetTalkButton() {
        requestTalkBtn.setBackground(getResources().getDrawable(R.drawable.ic_live_room_request_talk_enable));
        requestTalkHintTextView.setTextColor(getResources().getColor(R.color.live_room_request_talk_hint_enable_text_color));
        requestTalkHintTextView.setText("请求连麦");
        setTalkControlsEnabled(true);
    }

    private void showHangUpButton() {
        requestTalkBtn.setBackground(getResources().getDrawable(R.drawable.ic_live_room_request_talk_enable));
        requestTalkHintTextView.setTextColor(getResources().getColor(R.color.live_room_request_talk_hint_enable_text_color));
        requestTalkHintTextView.setText("下麦");
        setTalkControlsEnabled(true);
    }

    /**
     * Changes only the look of the button; the click listener still fires, so a tap while
     * requesting reaches the "您已举手" branch in onClick.
     */
    private void setTalkButtonEnabled(boolean enabled) {
        if (enabled) {
            requestTalkBtn.setBackground(getResources().getDrawable(R.drawable.ic_live_room_request_talk_enable));
            requestTalkHintTextView.setTextColor(getResources().getColor(R.color.live_room_request_talk_hint_enable_text_color));
        } else {
            requestTalkBtn.setBackground(getResources().getDrawable(R.drawable.ic_live_room_request_talk_disable));
            requestTalkHintTextView.setTextColor(getResources().getColor(R.color.live_room_request_talk_hint_disable_text_color));
        }
    }

    /**
     * Changes both the real enabled state of the group and button and their look.
     */
    private void setTalkControlsEnabled(boolean enabled) {
        requestTalkGroup.setEnabled(enabled);
        requestTalkBtn.setEnabled(enabled);
        setTalkButtonEnabled(enabled);
    }

    /*---- Live Room ----*/
    private void joinLiveRoom() {
        // Called only from the live branch of refreshRoomView, after the presenter exists; the
        // result arrives in onEnterRoomResult.
        presenter.joinRoom(roomInfo.roomId);
    }

    /**
     * Tells the presenter to leave and clears roomJoined before finishing, so onPause does not
     * pause the SDK room after leaving.
     */
    private void leaveLiveRoom() {
        presenter.leaveRoom();
        roomJoined = false;
        finish();
    }

    /*---- LiveRoomListener ----*/
    @Override
    public void onSessionStart() {
    }

    /**
     * On success, wires the video view, shows the talk, input and chat controls, builds the chat
     * list and only then calls startRoom, so incoming messages find chatMessages and chatAdapter
     * ready.
     */
    @Override
    public void onEnterRoomResult(boolean success) {
        if (success) {
            // 加入房间成功
            roomJoined = true;
            // 设置视频画面的手势和首帧回调
            if (liveVideoView.getViewByIndex(0) != null) {
                // Index 0 is set up only when the SDK has created it; otherwise taps and the
                // first-frame callback are not wired and the loading hint stays.
                liveVideoView.getViewByIndex(0).setGestureListener(gestureListener);
                liveVideoView.getViewByIndex(0).setRotate(true);
                liveVideoView.getViewByIndex(0).setSameDirectionRenderMode(BaseVideoView.BaseRenderMode.BLACK_TO_FILL);
                liveVideoView.getViewByIndex(0).setVideoListener(new VideoListener() {
                    @Override
                    public void onFirstFrameRecved(int width, int height, int angle, String identifier) {
                        // The first decoded frame ends loading: hint and spinner are hidden, then
                        // showActionBar(false) and showInputGroup(false) each schedule a hide 3000
                        // ms later.
                        firstFrameReceived = true;

                        liveStateHintGroup.setVisibility(View.GONE);
                        loadingVideoProgressGroup.setVisibility(View.GONE);

                        showActionBar(false);
                        showInputGroup(false);
                    }

                    @Override
                    public void onHasVideo(String s, int i) {

                    }

                    @Override
                    public void onNoVideo(String s, int i) {

                    }
                });
            }

            // 显示底部交互UI
            requestTalkGroup.setVisibility(View.VISIBLE);
            requestTalkGroup.setOnClickListener(this);
            requestTalkBtn.setOnClickListener(this);

            inputMsgGroup.setVisibility(View.VISIBLE);
            chatListGroup.setVisibility(View.VISIBLE);

            inputMsgTextView.setOnClickListener(this);
            sendMsgButton.setOnClickListener(this);
            sendPresetMsgButton.setOnClickListener(this);

            initChatList();

            presenter.startRoom();
        } else {
            // On failure the presenter exits the room, but the activity stays open showing the
            // loading hint.
            AppUtils.showToast("进入直播间失败，请退出重试", Toast.LENGTH_SHORT);
            presenter.exitRoom();
        }
    }

    @Override
    public void onLogout() {
        // Clears roomJoined, finishes, then logs out of ILive with a null callback, so the logout
        // result is not observed.
        roomJoined = false;
        finish();
        ILiveLoginManager.getInstance().iLiveLogout(null);
    }

    @Override
    public void onReconnecting() {
    }

    @Override
    public void onTalkRequest(boolean allowed) {
        // allowed true opens the mic at once; false means the teacher is inviting, so a dialog
        // asks first and a refusal is sent through rejectTalk.
        if (allowed) {
            startTalk();
        } else {
            // 老师邀请连麦，询问是否接受
            new MaterialDialog.Builder(this)
                    .title("连麦请求")
                    .content("老师向你发起连麦请求，是否接受？")
                    .positiveText("接受")
                    .negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            startTalk();
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // 拒绝连麦请求
                            presenter.rejectTalk();
                        }
                    })
                    .show();
        }
    }

    /**
     * Checks onMic so a repeated accept does not open the mic twice: a first call enables the mic
     * asynchronously, a later one only resumes talking.
     */
    private void startTalk() {
        if (!onMic) {
            // 打开麦克风
            requestingTalk = false;
            // onMic turns true only in onSuccess; on error the mic is released and the button
            // reset, so the flags never show a link that failed.
            presenter.enableMic(new ILiveCallBack() {
                @Override
                public void onSuccess(Object o) {
                    onMic = true;
                    talkingHintGroup.setVisibility(View.VISIBLE);
                    showHangUpButton();
                }

                @Override
                public void onError(String module, int errCode, String errMsg) {
                    AppUtils.showToast("连麦失败", Toast.LENGTH_SHORT);
                    presenter.releaseMic();
                    resetTalkButton();
                }
            });
        } else {
            // 重新打开麦克风
            presenter.resumeTalk();
            // The resume path updates the UI immediately because resumeTalk takes no callback.
            talkingHintGroup.setVisibility(View.VISIBLE);
            showHangUpButton();
        }
    }

    @Override
    public void onTalkStopped() {
        stopTalk();
    }

    /**
     * onMic is cleared first; speaking stops before the mic is released, then the UI returns to
     * the idle state with a "已下麦" toast.
     */
    private void stopTalk() {
        onMic = false;
        presenter.stopSpeaking();
        presenter.releaseMic();
        talkingHintGroup.setVisibility(View.GONE);
        resetTalkButton();
        AppUtils.showToast("已下麦", Toast.LENGTH_SHORT);
    }

    @Override
    public void onTalkAllowed() {
        // While on mic the hang-up state is kept; otherwise the pending request is cleared and the
        // button becomes usable again.
        if (!onMic) {
            requestingTalk = false;
            setTalkControlsEnabled(true);
        }
    }

    @Override
    public void onTalkNotify() {
    }

    @Override
    public void onRoomEnded(String roomNum, String reason) {
        onLiveFinished("直播已结束");
    }

    @Override
    public void onUserEntered(String id, String hint) {
    }

    @Override
    public void onDisconnected() {
        AppUtils.showLongToast("与直播间断开连接，请重新进入");
        onLogout();
    }

    /**
     * Ignores the call once the activity is going away; isDestroyed exists only from API 17, so
     * older devices check isFinishing alone.
     */
    @Override
    public void onLiveFinished(String liveFinishedHint) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (isDestroyed() || isFinishing()) {
                return;
            }
        } else {
            if (isFinishing()) {
                return;
            }
        }

        // Recording is stopped before closeRoom so no mic link survives the room closing.
        if (onMic) {
            onMic = false;
            presenter.stopRecording();
            talkingHintGroup.setVisibility(View.GONE);
        }
        presenter.closeRoom();

        liveVideoView.setVisibility(View.GONE);
        requestTalkGroup.setVisibility(View.GONE);
        inputMsgGroup.setVisibility(View.GONE);
        chatListGroup.setVisibility(View.GONE);
        showChatListGroup.setVisibility(View.GONE);

        liveRoomInfoGroup.setVisibility(View.VISIBLE);
        loadingVideoProgressGroup.setVisibility(View.GONE);
        liveStateHintGroup.setVisibility(View.VISIBLE);
        liveStateHintImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_live_room_live_finished_hint));
        liveHintTextView.setText("直播课已经结束啦");
        liveTimeTextView.setVisibility(View.GONE);
        liveRemainTimeTextView.setVisibility(View.GONE);

        // The presenter is destroyed here, yet the field is kept, so later null checks still see
        // it.
        presenter.destroy();

        showActionBar(true);
        roomJoined = false;
        // Marking the state "3" makes isLive and isNotFinished false, so a later onResume starts
        // no countdown and back press no longer leaves a joined room.
        if (roomInfo != null) {
            roomInfo.state = "3";
        }
    }

    @Override
    public void onSpeechBanned() {
        AppUtils.showLongToast("您已被禁止发言");
        // talkEnabled false blocks both mic requests in onClick and chat sending in
        // checkMessageValid; an active mic link is stopped, though the mic is not released here.
        talkEnabled = false;
        if (onMic) {
            onMic = false;
            presenter.stopSpeaking();
            talkingHintGroup.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSpeechUnbanned() {
        AppUtils.showLongToast("您已被取消禁止发言");
        talkEnabled = true;
    }

    @Override
    public void onKickedOut() {
        AppUtils.showLongToast("您已被踢出直播课");
        // Tells the presenter to exit before finishing, unlike onAccountConflict, which only
        // finishes.
        presenter.exitRoom();
        finish();
    }

    @Override
    public void onAccountConflict() {
        AppUtils.showLongToast("您的账号在其他设备上登录，被挤下线");
        finish();
    }

    /**
     * Messages arriving before initChatList are dropped because the list and adapter are still
     * null; messages with empty content are dropped too.
     */
    @Override
    public void onMessageReceived(String id, String nickname, String content) {
        if (chatMessages != null && chatAdapter != null) {
            if (TextUtils.isEmpty(content)) {
                return;
            }
            if (TextUtils.isEmpty(nickname)) {
                nickname = "匿名";
            }
            // Names over 6 characters keep their first 5 plus "...": for example "abcdefgh"
            // becomes "abcde..."; a 6-character name stays whole.
            if (nickname.length() > 6) {
                nickname = nickname.substring(0, 5) + "...";
            }
            LiveChatMessage msg = new LiveChatMessage();
            msg.setSenderName(nickname);
            msg.setMessage(content);
            // Messages whose sender id matches the room's teacher id get a distinct color string;
            // sendMessage echoes through this method, so the same rule applies to local messages.
            if (!TextUtils.isEmpty(id) && id.equals(roomInfo.teacherId)) {
                msg.setColor("#BFFF9E36");
            }
            chatMessages.add(msg);
            // Inserts at the end and scrolls there, so the newest message is always brought into
            // view.
            chatAdapter.notifyItemInserted(chatMessages.size() - 1);
            chatMsgRecyclerView.smoothScrollToPosition(chatMessages.size() - 1);
        }
    }

    /*---- Activity Methods ----*/
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        // While on mic, a non-cancelable dialog asks first; only the positive button acts, hanging
        // up before leaving. A joined room is left through the presenter, and anything else just
        // finishes.
        if (onMic) {
            // 正在连麦，是否退出？
            new MaterialDialog.Builder(this).cancelable(false)
                    .title("提示")
                    .content("正在连麦中，是否退出？")
                    .positiveText("退出")
                    .negativeText("取消")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            stopTalk();
                            leaveLiveRoom();
                        }
                    })
                    .show();
        } else if (roomJoined && presenter != null) {
            // 离开直播间
            leaveLiveRoom();
        } else {
            finish();
        }
    }

    /**
     * Talk taps need talkEnabled. While on mic a tap hangs up; otherwise it raises a hand only
     * when RECORD_AUDIO is granted, using request code 1, which onRequestPermissionsResult
     * handles.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.liveVideoView:
                // 显示隐藏actionbar
                toggleActionBar();
                break;
            case R.id.requestTalkGroup:
            case R.id.requestTalkBtn:
                // 请求连麦或下麦
                if (talkEnabled) {
                    if (onMic) {
                        stopTalk();
                    } else if (!requestingTalk) {
                        // requestingTalk is set before the request so further taps show "您已举手"
                        // until onTalkAllowed or startTalk clears it.
                        if (PermissionUtils.hasRecordAudioPermission(this)) {
                            requestingTalk = true;
                            presenter.requestTalk();
                            setTalkButtonEnabled(false);
                        } else {
                            PermissionUtils.requestPermissionWithRationale(this, Manifest.permission.RECORD_AUDIO,
                                    1, "语音连麦需要录音权限");
                        }
                    } else {
                        AppUtils.showToast("您已举手", Toast.LENGTH_SHORT);
                    }
                } else {
                    AppUtils.showToast("您已被禁言", Toast.LENGTH_SHORT);
                }
                break;
            case R.id.hideChatListGroup:
                // 隐藏聊天列表
                showChatListGroup.setVisibility(View.VISIBLE);
                chatListGroup.setVisibility(View.GONE);
                break;
            case R.id.showChatListGroup:
                showChatListGroup.setVisibility(View.GONE);
                chatListGroup.setVisibility(View.VISIBLE);
                break;
            case R.id.inputMsgTextView:
                // 弹出输入框
                showInputDialog();
                break;
            case R.id.sendMsgButton:
                // 发送聊天消息
                String msg = inputMsgTextView.getText().toString();
                // A message that fails validation keeps its text, or is cut to 40 characters, so
                // the user can edit it and send again.
                if (checkMessageValid(msg)) {
                    sendMessage(msg);
                    clearInput();
                }
                break;
            case R.id.sendPresetMsgButton:
                // 选择预设消息
                showPresetMessages();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /*---- ActionBar ----*/
    private void showActionBar(boolean callerScrolling) {
        // With callerScrolling true the bar stays shown; false schedules a hide in 3000 ms. The
        // earlier pending hide is cancelled first, so a show at 2000 ms after a previous one moves
        // the hide from 3000 ms to 5000 ms.
        if (getSupportActionBar() != null) {
            hideActionBarHandler.removeCallbacksAndMessages(null);
            getSupportActionBar().show();
            if (!callerScrolling) {
                hideActionBarHandler.sendEmptyMessageDelayed(MSG_HIDE_ACTION_BAR, 3000);
            }
        }
    }

    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    private void hideInputGroup() {
        inputMsgGroup.setVisibility(View.GONE);
    }

    /**
     * caller true keeps the input bar up with no timer, used while the input dialog or preset
     * popup is open; false schedules a hide in 3000 ms.
     */
    private void showInputGroup(boolean caller) {
        hideInputHandler.removeCallbacksAndMessages(null);
        inputMsgGroup.setVisibility(View.VISIBLE);
        if (!caller) {
            hideInputHandler.sendEmptyMessageDelayed(MSG_HIDE_INPUT_GROUP, 3000);
        }
    }

    /**
     * Uses the action bar's visibility as the state for both bars, so after a tap they are shown
     * or hidden together.
     */
    private void toggleActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (actionBar.isShowing()) {
                hideActionBar();
                hideInputGroup();
            } else {
                showActionBar(false);
                showInputGroup(false);
            }
        }
    }

    /*---- Countdown ----*/
    private Timer timer;
    /**
     * Both Timer fields are cleared together by stopCountdown; a cancelled Timer cannot be reused
     * and a TimerTask can only be scheduled once, so a new pair is built on the next start.
     */
    private TimerTask timerTask;

    /**
     * Ticks start after 1000 ms and repeat every 1000 ms, and updateCountdown also runs once
     * immediately so the text is correct without waiting a second.
     */
    private void startCountdown() {
        if (timer == null) {
            timer = new Timer();
        }

        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A tick posted to the UI thread can run after stopCountdown; the null
                            // checks make such late ticks do nothing.
                            if (timer != null && timerTask != null) {
                                updateCountdown();
                            }
                        }
                    });
                }
            };
        }

        timer.schedule(timerTask, 1000, 1000);
        updateCountdown();
    }

    private void stopCountdown() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            timerTask = null;
        }
    }

    /**
     * When the remaining text becomes empty, the timer stops, "即将开始" is shown and room info is
     * reloaded to learn whether the class went live.
     */
    private void updateCountdown() {
        liveRemainTimeTextView.setVisibility(View.VISIBLE);

        String remainTimeText = roomInfo.getRemainTimeText();
        if (!TextUtils.isEmpty(remainTimeText)) {
            liveRemainTimeTextView.setText(String.format("(%s后开始)", remainTimeText));
        } else {
            stopCountdown();
            liveRemainTimeTextView.setText("即将开始");
            loadRoomInfo(); // 重新获取直播间状态
        }
    }

    /*---- Room Info ----*/
    public void loadRoomInfo() {
        // Uses the course, room and lesson ids from the intent; a successful lookup passes the
        // user signature and fresh info to loginILive, otherwise a not-found toast is shown.
        if (roomInfo != null) {
            LiveRoomPresenter.loadRoomInfo(roomInfo.courseId, roomInfo.roomId, roomInfo.lessonId, new LiveRoomPresenter.RoomInfoCallback() {
                @Override
                public void onRoomInfo(boolean ok, String userSig, LiveRoomInfo info) {
                    if (ok) {
                        loginILive(userSig, info);
                    } else {
                        showRoomNotFound();
                    }
                }
            });
        }
    }

    /**
     * Copies the refreshed fields into the existing roomInfo, so ids from the intent stay
     * unchanged; voice and ban lists are copied into new lists, and a null list becomes empty.
     */
    private void applyRoomInfo(LiveRoomInfo info) {
        if (info != null) {
            roomInfo.teacherId = info.teacherId;
            roomInfo.state = info.state;
            roomInfo.title = info.title;
            roomInfo.startTime = info.startTime;
            roomInfo.endTime = info.endTime;

            List<String> voices = new ArrayList<>();
            if (info.voiceList != null) {
                voices.addAll(info.voiceList);
            }
            List<String> bans = new ArrayList<>();
            if (info.banList != null) {
                bans.addAll(info.banList);
            }
            roomInfo.voiceList = voices;
            roomInfo.banList = bans;
        }
    }

    private void showRoomNotFound() {
        AppUtils.showLongToast("直播课不存在");
    }

    /**
     * Needs a non-empty signature and info; the info is applied even when the room is not live, so
     * the newest state is kept. Only state "2" logs in, and success calls refreshRoomView to join.
     */
    private void loginILive(String sig, LiveRoomInfo room_info) {
        if (!TextUtils.isEmpty(sig) && room_info != null) {
            applyRoomInfo(room_info);
            String userId = String.valueOf(SyncManagerHolder.getInstance().getUserId());
            if ("2".equals(roomInfo.state)) {
                if (!TextUtils.isEmpty(sig)) {
                    // The user status listener is registered before login, so status events during
                    // login are delivered.
                    ILiveLoginManager.getInstance().setUserStatusListener(UserStatusHelper.getInstance());
                    ILiveLoginManager.getInstance().iLiveLogin(userId, sig, new ILiveCallBack() {
                        @Override
                        public void onSuccess(Object data) {
                            refreshRoomView();
                        }

                        @Override
                        public void onError(String module, int errCode, String errMsg) {
                            AppUtils.showLongToast("进入直播课失败，请退出重进");
                        }
                    });
                }
            } else {
                // The countdown is not restarted here; the next onResume re-checks the state and
                // may reload again.
                AppUtils.showLongToast("直播课还未开始，请等待");
            }
        } else {
            AppUtils.showLongToast("进入直播课失败，请退出重进");
        }
    }

    /*---- Chat List ----*/
    private void initChatList() {
        // Each call builds a new list whose first entry is a welcome line with no sender name,
        // then binds a new adapter to it.
        chatMessages = new ArrayList<LiveChatMessage>();

        // 欢迎信息
        LiveChatMessage chat = new LiveChatMessage();
        chat.setMessage("欢迎来到青松语言直播课堂，友善发言，积极互动哦~");
        chatMessages.add(chat);

        chatMsgRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        chatAdapter = new LiveChatMsgAdapter(this, chatMessages);
        chatMsgRecyclerView.setAdapter(chatAdapter);
    }

    /*---- Input Dialog ----*/
    private void showInputDialog() {
        // The dialog window is widened to the full screen width before it is shown.
        final InputTextMsgDialog dialog = new InputTextMsgDialog(this, R.style.InputDialog);

        // 设置window属性
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();  // 获取屏幕宽、高
        android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  // 获取对话框当前的参数值
        p.width = d.getWidth();    // 宽度设置为屏幕宽度
        dialog.getWindow().setAttributes(p); // 设置生效
        dialog.setListener(new InputTextMsgDialog.InputTextListener() {
            @Override
            public void onTextChange(String text) {
                // Only non-empty text is mirrored into the input bar, so clearing the dialog text
                // leaves the previous text in the bar.
                if (!TextUtils.isEmpty(text)) {
                    inputMsgTextView.setText(text);
                }
            }

            @Override
            public void onSend(String text) {
                if (checkMessageValid(text)) {
                    sendMessage(text);
                    clearInput();
                }
                // The auto-hide restarts only after the video has started; before that the input
                // bar stays visible.
                if (firstFrameReceived) {
                    showInputGroup(false);
                }
            }

            @Override
            public void onPresetClick() {
                // The preset popup is opened 200 ms later on the main thread rather than inside
                // the dialog's click callback.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPresetMessages();
                    }
                }, 200);
            }
        });
        // Text left in the input bar is copied into the dialog, so an unsent or truncated message
        // can be continued.
        if (!TextUtils.isEmpty(inputMsgTextView.getText().toString())) {
            dialog.setInputText(inputMsgTextView.getText().toString());
        }
        dialog.setCancelable(true);
        dialog.show();
        // Keeps the input bar visible with no hide timer while the dialog is open.
        showInputGroup(true);
    }

    /**
     * One trailing "\n" is removed before sending: "hi\n" becomes "hi". The message is then echoed
     * locally through onMessageReceived with the user's own id and display name.
     */
    private void sendMessage(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            if (msg.endsWith("\n")) {
                msg = msg.substring(0, msg.length() - 1); // remove "\n"
            }
            presenter.sendMessage(msg);

            // show local message
            onMessageReceived(String.valueOf(SyncManagerHolder.getInstance().getUserId()), SyncManagerHolder.getInstance().getDisplayName(), msg);
        }
    }

    /**
     * Resets the bar after a successful send so the next dialog opens empty.
     */
    private void clearInput() {
        inputMsgTextView.setText("");
        inputMsgTextView.setHint("请输入文字");
    }

    /**
     * Checks in order: ban first, then empty or whitespace-only text, then length. A 45-character
     * message is rejected, and the bar is set to its first 40 characters for the user to resend.
     */
    private boolean checkMessageValid(String msg) {
        boolean ret = true;
        if (!talkEnabled) {
            AppUtils.showToast("您已被禁言", Toast.LENGTH_SHORT);
            ret = false;
        } else if (TextUtils.isEmpty(msg) || msg.trim().length() == 0 || msg.trim().equals("\n")) {
            AppUtils.showToast("消息内容不能为空", Toast.LENGTH_SHORT);
            ret = false;
        } else if (msg.length() > 40) {
            AppUtils.showToast("发言字数不要超过40字哦", Toast.LENGTH_SHORT);
            ret = false;
            inputMsgTextView.setText(msg.substring(0, 40));
        }
        return ret;
    }

    /*---- Preset Message ----*/
    public void showPresetMessages() {
        // Acts as a toggle: a second call while the popup is showing dismisses it. The popup and
        // its listener are built once and reused.
        if (presetMessagePopup != null && presetMessagePopup.isShowing()) {
            presetMessagePopup.dismiss();
        } else {
            if (presetMessagePopup == null) {
                List<String> presets = new ArrayList<>();
                presets.add("1");
                presets.add("2");
                presets.add("送老师小红花");
                presetMessagePopup = new PresetMsgPopup(this, presets);
                presetMessagePopup.setListener(new PresetMsgPopup.PresetMsgListener() {
                    @Override
                    public void onPresetSelected(int i, String m) {
                        // The popup is dismissed only when the message passes validation and is
                        // sent; a rejected preset leaves it open.
                        if (checkMessageValid(m)) {
                            sendMessage(m);
                            presetMessagePopup.dismiss();
                        }
                        if (firstFrameReceived) {
                            showInputGroup(false);
                        }
                    }

                    @Override
                    public void onDismiss() {
                        if (firstFrameReceived) {
                            showInputGroup(false);
                        }
                    }
                });
            }

            // With Gravity.BOTTOM the y offset is measured up from the screen bottom: for a 1920
            // px screen, input bar at y 1800 and a 10 px dimension, the popup sits 130 px above
            // the bottom, just above the input bar.
            int offsetX = (int) inputMsgGroup.getX();
            int offsetY = AppUtils.getScreenHeight(this) - (int) inputMsgGroup.getY() +
                    (int) getResources().getDimension(R.dimen.live_room_preset_msg_popup_menu_offset_top);
            presetMessagePopup.showAtLocation(rootLayout, Gravity.BOTTOM | Gravity.LEFT, offsetX, offsetY);
            // Keeps the input bar shown without a timer while the popup is open; onDismiss
            // restarts the timer.
            showInputGroup(true);
        }
    }

    /*---- Permissions ----*/
    private void requestRecordPermissions() {
        // Runtime checks apply from API 23 only; just the missing permissions are requested
        // together under code 0, whose result falls to the default case.
        List<String> permissions = new ArrayList<>();
        // for AudioRecord
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
            if (checkSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WAKE_LOCK);
            }
            if (checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
            }

            if (permissions.size() != 0) {
                requestPermissions((String[]) permissions.toArray(new String[permissions.size()]), 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Handles only code 1 from the talk button; an empty result array is treated as a
                // denial and shows how to grant the permission in settings.
                if (grantResults.length <= 0 ||  grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AppUtils.showLongToast("录音权限已被禁止。\n您可以在“应用管理”>“权限设置”中授予权限。");
                }
                break;
            default: break;
        }
    }
}
