package com.bradedex.xz_cidao.ui;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.software.shell.fab.ActionButton;
import com.bradedex.voltmemomobile.tool.FileDownloader;
import com.bradedex.voltmemomobile.tool.NetworkUtils;
import com.bradedex.xz_cidao.CiDaoApplication;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.ChatMessage;
import com.bradedex.xz_cidao.module.SortedEntry;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer;
import com.bradedex.xz_cidao.tool.OffsetTarget;
import com.bradedex.xz_cidao.ui.adapter.EvaluateGridAdapter;
import com.bradedex.xz_cidao.ui.widget.AutoMeasureGridView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;


public class ActivityTalkRoomDialog extends AppCompatActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {


    private AutoMeasureGridView evaluateGridView;
    private LinearLayout contentContainer;
    // 定义视图UI组件
    private TextView gestureHintText, countdownText, finishText, banTextView, hintText;

    private ViewGroup bottomLayer, actionPanel, completePanel, nextRoleView, bottomBar, bottomBar2, containerView;
    // 页面最上方导航条
    private Toolbar toolbar;
    // 其它主要view组件
    private ActionButton recordButton, nextButton, sendButton, helpButton;

    private RecyclerView chatList2;
    private ImageView levelIcon, cancelIcon, cancelIcon2;
    private ShowcaseView showcaseView = null;
    boolean autoPlay = true;
    boolean autoRecord = true;
    boolean hasRecorded = false;
    Handler mainHandler = new Handler();
    private Map<String, Integer> nameToMemberId;
    private Map<Integer, String> idNameMap;
    private EvaluateGridAdapter evaluateAdapter;
    private ArrayList<SortedEntry> allRecords = new ArrayList<>();
    private ArrayList<SortedEntry> candidateRecords = new ArrayList<>();
    private ArrayList<TalkRoomItem> filteredRoles = new ArrayList<>();

    private ArrayList<TalkRoomItem> filteredRoles2 = new ArrayList<>();
    private ArrayList<ArrayList<Number>> roleScores = new ArrayList<>();

    private ArrayList<ChatMessage> chatItems;
    private ArrayList<SortedEntry> reportableMembers;
    private String currentRoleName2 = "", currentRoleName3 = "";
    private SortedEntry currentRecord;
    int eventIndex;
    private int eventPosition = -1, activeRoleIndex = -1;
    private TalkRoomData talkData = new TalkRoomData();
    private int currentLine = -2;
    // state machine定义
    private UI_STATE uiState = UI_STATE.SELECT_ROLE_STATE; // 初始状态是角色选择状态.
    private int currentRoleIdx = 0; // 当前对话的角色序号.
    private boolean initialized = false;
    int dragOffset = 0;
    private Handler timerHandler = new Handler();

    private void setupMemberGrid() {
        evaluateAdapter = new EvaluateGridAdapter(this, candidateRecords, filteredRoles);
        evaluateGridView.setAdapter(evaluateAdapter);
        evaluateGridView.setOnItemClickListener(this);
    }

    /**
     * Pairs each role other than the current one with the first record in allRecords that has all
     * of that role's lines and is not yet paired. Roles are served in talkData.roles order, so
     * earlier roles get first pick. Roles with no match, and the current role, map to 0; idNameMap
     * holds the reverse only for real matches.
     */
    private void rebuildMemberMaps() {
        if (nameToMemberId == null) {
            nameToMemberId = new HashMap<>();
        } else {
            nameToMemberId.clear();
        }

        if (idNameMap == null) {
            idNameMap = new HashMap<>();
        } else {
            idNameMap.clear();
        }

        for (int i = 0; i < talkData.roles.size(); i++) {
            String role = talkData.roles.get(i).roleName;
            if (currentRoleIdx != i) {
                //尝试每个游戏者
                for (int j = 0; j < allRecords.size(); j++) {
                    // Keeps one record per role. Because unmatched roles already hold 0, a record
                    // whose total is 0 is skipped once any earlier role went unmatched.
                    if (!nameToMemberId.containsValue(allRecords.get(j).total)) {
                        if (hasAllRecords(allRecords.get(j), talkData.roles.get(i))) {
                            nameToMemberId.put(role, allRecords.get(j).total);
                            idNameMap.put(allRecords.get(j).total, role);
                            break;
                        }
                    }
                }
            }
            if (!nameToMemberId.containsKey(role)) {
                nameToMemberId.put(role, 0);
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

        public AvatarDownloadTask(String url, String filePath, Runnable callback) {
            this.callback = callback;
            this.url = url;
            this.filePath = filePath;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // The url and path come from the constructor; the execute arguments are ignored.
            boolean success = false;
            // 最多尝试3次, 资源不存在时不再重试.
            for (int n = 3; !success && n > 0; n--) {
                success = FileDownloader.download(url, filePath);
                if (NetworkUtils.getLastErrorCode() == 404) break;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The callback runs whether or not the download succeeded; the two-argument
            // constructor leaves it null, so nothing follows.
            if (callback != null) callback.run();
        }
    }

    private enum UI_STATE {
        SELECT_ROLE_STATE, BEFORE_ROLE_PLAY_STATE, VOICE_PLAY_STATE, VOICE_RECORD_STATE,
        BEFORE_EVALUATE_STATE, EVALUATE_STATE
    }

    private void showRecordTipDialog() {
        // Positions that must all be checked before confirming. The dialog opens with nothing
        // checked and its confirm button disabled.
        final Set<Integer> selected = new HashSet<>();
        selected.add(0);
        selected.add(1);
        new MaterialDialog.Builder(this)
                .title("录音模仿必读")
                .content("要想做到准确模仿，收获同学们的点赞，你需要做到以下两点。（请勾选所有选项）")
                .items("每一句台词，反复练习",
                        "每一个发音，咬字清晰")
                .alwaysCallInputCallback()
                .itemsCallbackMultiChoice(new Integer[]{}, new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        // Enables the confirm button only when the checked positions are exactly 0
                        // and 1, that is both items; any other selection, including none, disables
                        // it.
                        if (selected.size() == which.length) {
                            for (int i = 0; i < which.length; i++) {
                                if (!selected.contains(which[i])) {
                                    break;
                                }

                                if (i == which.length - 1) {
                                    dialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                                    return true;
                                }
                            }
                        }

                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);

                        // Returning true in both paths lets the new checks stand.
                        return true;
                    }
                })
                .positiveText("确定")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog materialDialog) {
                        materialDialog.dismiss();
                    }
                })
                .alwaysCallMultiChoiceCallback()
                .cancelable(false)
                .show()
                .getActionButton(DialogAction.POSITIVE).setEnabled(false);
    }

    private void bindListeners() {
        contentContainer.setOnClickListener(this);
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Both players are stopped before a new attempt, and hasRecorded is cleared so
                    // this press is tracked afresh.
                    hasRecorded = false;
                    audio.AudioPlayer.getInstance().stop();
                    AudioPlayer.getInstance().stop();

                    resetChatState();
                    refreshChatList();
                    dismissShowcase();
                    // The button hint counts as seen once the button has been pressed at all.
                    AppPreferences.setHint(true, "hint_first_use_match_talk_room_record_button_hint");
                    // The very first press only opens the tip dialog; the button is not set
                    // pressed and recording does not start until a later press.
                    if (!AppPreferences.hasHint("hint_first_use_match_talk_room_record_hint")) {
                        AppPreferences.setHint(true, "hint_first_use_match_talk_room_record_hint");
                        showRecordTipDialog();
                    } else {
                        recordButton.setState(ActionButton.State.PRESSED);
                        onVoiceButtonPressed();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    recordButton.setState(ActionButton.State.NORMAL);
                    onVoiceButtonReleased();

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Three ranges of dragOffset against the current line's duration D: above D
                    // only the finish text shows; below D minus 10 the slide hint shows; from D
                    // minus 10 up to D a countdown replaces the level icon.
                    if (dragOffset > getLineDuration(currentLine)) {
                        cancelIcon.setVisibility(View.GONE);
                        levelIcon.setVisibility(View.GONE);
                        gestureHintText.setVisibility(View.GONE);
                        countdownText.setVisibility(View.GONE);
                        cancelIcon2.setVisibility(View.GONE);
                        finishText.setVisibility(View.VISIBLE);
                    } else if (dragOffset < getLineDuration(currentLine) - 10
                            || dragOffset > getLineDuration(currentLine)) {
                        // A negative Y means the finger has moved above the button's top edge, so
                        // releasing now cancels.
                        if (event.getY() < 0) {
                            gestureHintText.setText("松开取消");
                            cancelIcon.setVisibility(View.GONE);
                            levelIcon.setVisibility(View.GONE);
                            countdownText.setVisibility(View.GONE);
                            cancelIcon2.setVisibility(View.VISIBLE);
                        } else {
                            gestureHintText.setText("上滑取消");
                            cancelIcon.setVisibility(View.VISIBLE);
                            levelIcon.setVisibility(View.VISIBLE);
                            countdownText.setVisibility(View.GONE);
                            cancelIcon2.setVisibility(View.GONE);
                        }
                    } else { // 倒数提示
                        // Lies between 0 and 10 here, e.g. D = 60 and dragOffset = 53 shows 7.
                        int countdown = getLineDuration(currentLine) - dragOffset;
                        if (event.getY() < 0) {
                            gestureHintText.setText("松开取消");
                            cancelIcon.setVisibility(View.GONE);
                            levelIcon.setVisibility(View.GONE);
                            countdownText.setVisibility(View.GONE);
                            cancelIcon2.setVisibility(View.VISIBLE);
                        } else {
                            gestureHintText.setText("上滑取消");
                            cancelIcon.setVisibility(View.GONE);
                            levelIcon.setVisibility(View.GONE);
                            countdownText.setVisibility(View.VISIBLE);
                            countdownText.setText(String.valueOf(countdown));
                            cancelIcon2.setVisibility(View.GONE);
                        }
                    }

                }
                // Returning true claims the whole gesture, so the MOVE and UP events of this touch
                // keep arriving here.
                return true;
            }
        });
        nextButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        nextRoleView.setOnClickListener(this);
        completePanel.setOnClickListener(this);
        bottomLayer.setOnClickListener(this);
        banTextView.setOnClickListener(this);
        bottomBar.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        bottomBar2.setOnClickListener(this);
        actionPanel.setOnClickListener(this);
    }

    /**
     * currentLine must index talkData.lines here; its initial value of -2 would throw. Autoplay
     * moves on 1500 ms after a line that lacks a start or end time, except on the last line.
     */
    private void handlePlayState() {
        if (uiState == UI_STATE.VOICE_PLAY_STATE) {
            TalkLine line = talkData.lines.get(currentLine);
            if (!TextUtils.isEmpty(line.startTime) && !TextUtils.isEmpty(line.endTime)) {
                if (autoRecord) {
                    showCurrentRole();
                }
            } else if (autoPlay && currentLine != talkData.lines.size() - 1) { // autoplay
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        advanceToNextLine();
                    }
                }, 1500);
            }
        } else if (uiState == UI_STATE.VOICE_RECORD_STATE) {
            if (autoRecord) {
                showCurrentRole();
            }
        }
    }

    /**
     * getWidth and getHeight read 0 before layout, so this must run after the button is laid out
     * for the offset to be right.
     */
    private void showRecordShowcase() {
        int width = recordButton.getWidth();
        int height = recordButton.getHeight();
        ShowcaseView.Builder builder =
                new ShowcaseView.Builder(this);
        showcaseView = builder
                .withNewStyleShowcase()
                .setTarget(OffsetTarget.forViewWithOffset(recordButton, width, height))
                .setStyle(R.style.CustomShowcaseTheme2)

                .setContentTitle("模仿录音示范，进行对话").build();
        showcaseView.hideButton();

        showcaseView.show();
    }


    /**
     * Message 0 marks the screen initialized before starting role play; other codes are ignored.
     */
    private final Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    initialized = true;
                    startRolePlay();
                    break;
                default:
                    break;
            }
        }
    };

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("语音室");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        View shadow = findViewById(R.id.toolbar_shadow);
        shadow.setVisibility(View.GONE);
        shadow.setVisibility(View.GONE);
    }

    private void showRolePlayShowcase() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width, height;
        // Height comes from a dimension resource in pixels, truncated by the cast; width is the
        // full screen width.
        height = (int) getApplicationContext().getResources().getDimension(
                R.dimen.before_role_play_view_height);
        width = dm.widthPixels;
        ShowcaseView.Builder builder = new ShowcaseView.Builder(this);

        showcaseView = builder
                .withNewStyleShowcase()
                .setTarget(OffsetTarget.forViewWithOffset(bottomBar, width, height))
                .setStyle(R.style.CustomShowcaseTheme2)
                .setContentTitle("点击开始扮演角色").build();
        showcaseView.hideButton();

        showcaseView.show();
    }

    /**
     * Refuses the user's own records and the standard audio, meaning a record with an empty title
     * or total 0, before asking for confirmation. index is the chat position handed on to
     * reportRecord.
     */
    private void reportMember(SortedEntry member, final int index) {
        if (member == null) return;
        if (isOwnRecord(member.total)) {
            AppUtils.showLongToast("不能举报属于自己的内容");
            return;
        }
        if (TextUtils.isEmpty(member.title) || member.total == 0) {
            AppUtils.showLongToast("不能举报标准音");
            return;
        }
        final SortedEntry finalMember = member;

        new MaterialDialog.Builder(this)
                .title("举报")
                .content(String.format("%s（%s饰）不认真朗读，我要举报。举报操作将花费%d金币。", idNameMap.get(finalMember.total), finalMember.title, 10))
                .positiveText("举报")
                .negativeText("取消")
                .cancelable(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        reportRecord(finalMember, index);
                    }
                })
                .show();
    }


    /**
     * Every role's checked flag is recomputed from roleScores; finished is set only when
     * currentRecord.extraIndex is 4 and the role is checked. The items are the same objects as in
     * talkData.roles, so the flags change there too.
     */
    private void refreshTalkRoles() {
        filteredRoles2.clear();
        for (int i = 0; i < talkData.roles.size(); i++) {
            TalkRoomItem item = talkData.roles.get(i);
            item.checked = hasAllSentences(roleScores, item);

            if (currentRecord != null && currentRecord.extraIndex == 4) {
                if (item.checked) {
                    item.finished = true;
                } else {
                    item.finished = false;
                }
            } else {
                item.finished = false;
            }

            filteredRoles2.add(item);
        }

        // The first unchecked role becomes current; if every role is checked, currentRoleIdx keeps
        // its old value.
        for (int i = 0; i < filteredRoles2.size(); i++) {
            if (!filteredRoles2.get(i).checked) {
                currentRoleIdx = i;
                break;
            }
        }
    }


    public static class TalkRoomItem {
        public String roleName;
        public String roleAvatar;
        public String imageUrl;
        public ArrayList<Integer> lineIndexes;
        public boolean checked;
        public boolean finished;
    }

    public static class TalkLine {
        public String role;
        public String text;
        public String nickname;
        public String avatarUrl;
        public String imageUrl;
        public String bgUrl;
        public String dialogAudioUrl;
        public String startTime;
        public String endTime;
        public String contentNote;
        public String backgroundName;
        public int index;
        public String audioUrl;
        public String audioUrl2;
        public String audioUrl3;
        public boolean checked;
        public boolean isDone = false;
    }

    public class ProgressTask extends AsyncTask<String, String, Boolean> {

        private ProgressDialog progressDialog = new ProgressDialog(ActivityTalkRoomDialog.this);

        /**
         * The dialog cannot be closed by the back key; in this class it is dismissed only in
         * onPostExecute.
         */
        public ProgressTask(String text) {
            this.progressDialog.setMessage(text);
            this.progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // No background work is done; the dialog shows and closes again once this returns.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            AppUtils.dismissDialogSafely(progressDialog);
        }

        @Override
        protected void onPreExecute() {// 在任务开始前显示进度条
            super.onPreExecute();
            // The dialog is shown only while this activity is the current one.
            if (progressDialog != null && CiDaoApplication.getCurrentActivity() instanceof ActivityTalkRoomDialog) {
                progressDialog.show();
            }
        }

    }

    /**
     * Collects the other roles whose matched record spoke a line at or before currentLine and
     * offers them for reporting.
     */
    private void showReportDialog() {
        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter(new MaterialSimpleListAdapter.Callback() {
            @Override
            public void onMaterialListItemSelected(MaterialDialog materialDialog, int i, MaterialSimpleListItem listItem) {
                materialDialog.dismiss();
                // The tapped position is used as an index into reportableMembers.
                if (i < reportableMembers.size()) {
                    final SortedEntry member = reportableMembers.get(i);
                    // Reports against the latest chat position at or before currentLine spoken by
                    // that member; nothing happens if none is found. chatItems must hold at least
                    // currentLine + 1 entries.
                    for (int j = currentLine; j >= 0; j--) {
                        final ChatMessage item = chatItems.get(j);

                        if (item.memberId == member.total) {
                            reportMember(member, j);
                            break;
                        }
                    }
                }

            }
        });

        if (reportableMembers == null) {
            reportableMembers = new ArrayList<>();
        } else {
            reportableMembers.clear();
        }
        // 获取所有举报对象.
        Map<String, Integer> nameToId = new HashMap<>();
        // Walks back from currentLine; a role is taken once, and only if it was matched to a
        // non-zero record id.
        for (int i = currentLine; i >= 0; i--) {
            final String role = talkData.lines.get(i).role;
            if (nameToMemberId.containsKey(role)) {
                final int id = nameToMemberId.get(role);
                if (!nameToId.containsKey(role)) {
                    if (id != 0 && !talkData.roles.get(currentRoleIdx).equals(role)) {
                        nameToId.put(role, id);
                    }
                }
            }
        }

        // Rows follow talkData.roles order, not the order the lines were spoken.
        for (int i = 0; i < talkData.roles.size(); i++) {
            TalkRoomItem role = talkData.roles.get(i);
            if (nameToId.containsKey(role.roleName)) {
                SortedEntry record = null;
                for (int j = 0; j < allRecords.size(); j++) {
                    if (allRecords.get(j).total == nameToId.get(role.roleName)) {
                        record = allRecords.get(j);
                        break;
                    }
                }

                if (record != null) {
                    // The member is added before its row, and a row is added only when an icon is
                    // found below.
                    reportableMembers.add(record);
                    if (!TextUtils.isEmpty(role.roleAvatar)) {
                        final int imageId = AppUtils.getDrawableId(role.roleAvatar);
                        // A resource id of 0 means no drawable of that name, and the role gets no
                        // row.
                        if (imageId != 0) {
                            adapter.add(new MaterialSimpleListItem.Builder(this).content(
                                    String.format("%s（%s 饰）", role.roleName, record.title))
                                    .icon(imageId).build());
                        }
                    } else if (!TextUtils.isEmpty(role.imageUrl)) {
                        final String imagePath = AudioPlayer.toLocalPath(role.imageUrl);
                        File file = new File(imagePath);
                        // A missing avatar is downloaded without a callback, so its row appears
                        // only on a later opening once the file exists.
                        if (!file.exists()) {
                            final AvatarDownloadTask avatarDownloadTask =
                                    new AvatarDownloadTask(role.imageUrl, imagePath);
                            avatarDownloadTask.execute();
                        } else {
                            final Drawable drawable = Drawable.createFromPath(file.getAbsolutePath());
                            adapter.add(new MaterialSimpleListItem.Builder(this).content(
                                    String.format("%s（%s 饰）", role.roleName, record.title))
                                    .icon(drawable).build());
                        }
                    }
                }
            }
        }

        // The dialog opens whenever any role qualified, even if some of them got no row.
        if (nameToId.size() > 0) {
            new MaterialDialog.Builder(this)
                    .title("举报哪一位同学")
                    .adapter(adapter, null)
                    .show();
        } else {
            AppUtils.showLongToast("没有可举报的对象");
        }

    }
}
