/*
 * Runs a recording drill over a list of kana, showing one at a time with its guide text. It plays
 * a reference sound, records the learner while they press and hold the record wheel, and plays the
 * take back. A horizontal strip lets the learner jump between kana and colours each one whose
 * recording file exists; the strip reads the same completedFlags array the dialog updates.
 * Recordings live in the voice cache directory under names built from the user tag and the ids
 * given to setIds. Recorder and player results arrive as EventBus events, which reset the wheels,
 * refresh the strip and may auto-play the new take.
 */
package com.bradedex.xz_cidao.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.handwriting.HandwritingDictionary.HandwritingCharInfo;
import com.bradedex.xz_cidao.module.mp3recorder.Mp3Recorder;
import com.bradedex.xz_cidao.tool.AppPreferences;
import com.bradedex.xz_cidao.tool.AppUtils;
import com.bradedex.xz_cidao.tool.AudioPlayer2;
import com.bradedex.xz_cidao.tool.AudioRecorder;
import com.bradedex.xz_cidao.tool.PermissionUtils;
import com.bradedex.xz_cidao.ui.widget.ItemListeners;

import audio.AudioPlayer;
import de.greenrobot.event.EventBus;
import events.AppEvents;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class VoicePracticeDialog implements
        View.OnClickListener, View.OnTouchListener{
    public static final int STATE_NONE = 0;
    /**
     * Used whenever the kana text is empty or any id is negative, so until setIds runs every item
     * maps to this one file.
     */
    private static final String DEFAULT_FILE_NAME = "fifty-svp-default.mp3.zz";

    private Context context;
    private Dialog dialog;

    private FrameLayout closeButtonLayout;

    private TextView hiraganaText;
    private TextView katakanaText;
    private TextView guideText;

    private ProgressWheel voicePlayWheel;
    private ProgressWheel recordWheel;
    private ProgressWheel playBackWheel;
    private ImageView playBackButton;

    private RecyclerView kanaListView;
    private KanaListAdapter kanaAdapter;

    private TextView recordStateHint;

    private List<HandwritingCharInfo> kanaItems;
    /**
     * Index into kanaItems of the kana on screen; currentItem() returns null whenever it falls
     * outside the list.
     */
    private int currentIndex = 0;

    private Mp3Recorder recorder;

    private int categoryId;
    /**
     * Set by longPressHandler once the press has lasted the long-press timeout; ACTION_UP stops a
     * recording only when this is true.
     */
    private boolean longPressReached = false;
    /**
     * One entry per item, true when that item's recording file exists. The same array is handed to
     * the adapter, so writes here appear after notifyDataSetChanged.
     */
    private boolean[] completedFlags;
    /**
     * When true, the next RecordStopEvent plays the recording back; RecordErrorEvent clears it.
     */
    private boolean autoPlayPending = true;
    /**
     * Ids come from setIds; -1 means unset and makes fileNameFor return DEFAULT_FILE_NAME.
     */
    private int groupId = -1;
    private int rowId = -1;
    private int columnId = -1;
    /**
     * When true, closing skips both the give-up prompt and the progress event.
     */
    private boolean readOnly = false;

    public VoicePracticeDialog(Context context, List<HandwritingCharInfo> items, boolean readOnly) {
        this.context = context;
        this.kanaItems = items;
        this.readOnly = readOnly;
        // Every flag starts false until setIds runs refreshCompletedFlags.
        this.completedFlags = new boolean[items.size()];
        currentIndex = 0;
    }

    /**
     * Builds the per-item file name. For example, user tag u1, ids 2, 3 and 4 and kana x give
     * u1-svp-2-3-4-x.mp3.zz.
     */
    private String fileNameFor(String fileName) {
        if (TextUtils.isEmpty(fileName) || groupId < 0 || rowId < 0 || columnId < 0) {
            return DEFAULT_FILE_NAME;
        }
        return String.format("%s-svp-%d-%d-%d-%s.mp3.zz",
                AppPreferences.getUserTag(), groupId, rowId, columnId, fileName);
    }

    /**
     * Path string used for recording and playback, built from the same name that recordingFile
     * uses.
     */
    private String fullPathFor(String fileName) {
        String name = fileNameFor(fileName);
        return AppUtils.getVcacheDir() + name;
    }

    private void hideRecordHint() {
        recordStateHint.setVisibility(View.GONE);
    }

    /**
     * An item counts as completed exactly when a file exists for its hiragana; a null item counts
     * as not completed.
     */
    private void refreshCompletedFlags() {
        for (int i = 0; i < completedFlags.length; i++) {
            HandwritingCharInfo info = itemAt(i);
            completedFlags[i] = info != null && hasRecording(info.hiragana);
        }
    }

    private boolean hasRecording(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return false;
        }

        File f = recordingFile(fileName);
        return f.exists();
    }

    /**
     * playCount is passed to AudioPlayer2 unchanged; a missing file only shows a toast.
     */
    private void playFile(String path, int playCount) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File f = new File(path);
        if (f.exists()) {
            AudioPlayer2.getInstance().playWithId(path, playCount);
        } else {
            AppUtils.showLongToast("音频文件不存在");
        }
    }

    /**
     * Plays the reference sound for the current kana through AudioPlayer, keyed as
     * hiragana|romaji. A romaji of ji_di or zu_du is shortened, so for example x|ji_di becomes
     * x|ji.
     */
    private void logPracticeEvent() {
        HandwritingCharInfo info = currentItem();
        if (info == null) {
            return;
        }
        String logId =
                String.format("%s|%s", info.hiragana, info.romaji);
        if (TextUtils.isEmpty(logId)) {
            return;
        }

        if (logId.contains("ji_di")) {
            logId = logId.replace("ji_di", "ji");
        } else if (logId.contains("zu_du")) {
            logId = logId.replace("zu_du", "zu");
        }
        AudioPlayer.getInstance().play(logId);
    }

    private void startRecording(String path) {
        if (TextUtils.isEmpty(path)) {
            AppUtils.showLongToast("录音存储路径不能为空");
            return;
        }

        // try to start auto play
        autoPlayPending = true;
        AudioRecorder.getInstance().startRecording(path);
    }

    /**
     * Row adapter for the horizontal kana strip; it tracks the selected row and shows the marker
     * icon only on that row.
     */
    class KanaListAdapter
            extends RecyclerView.Adapter<VoicePracticeDialog.KanaListAdapter.KanaViewHolder> {
        private List<HandwritingCharInfo> items;
        /**
         * Starts at 0 to match the dialog's initial currentIndex.
         */
        private int selectedPosition = 0;
        private LayoutInflater inflater;
        private ItemListeners.OnItemClickListener clickListener;
        private Context context;
        private boolean[] completedFlags;

        public KanaListAdapter(Context context, List<HandwritingCharInfo> data) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            items = data;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(KanaViewHolder holder, final int position) {
            // The label shortens ji_di and zu_du to ji and zu, the same way logPracticeEvent does.
            String romaji = items.get(position).romaji;
            if (romaji.equals("ji_di")) {
                romaji = "ji";
            } else if (romaji.equals("zu_du")) {
                romaji = "zu";
            }
            holder.label.setText(romaji);

            // The length check leaves a position beyond the flags array grey instead of throwing.
            if (position < completedFlags.length && completedFlags[position]) {
                holder.label.setTextColor(
                        context.getResources().getColor(R.color.voice_practice_main_color));
            } else {
                holder.label.setTextColor(
                        context.getResources().getColor(R.color.voice_practice_gray_color));
            }

            // update selection
            if (selectedPosition == position) {
                holder.icon.setVisibility(View.VISIBLE);
            }  else {
                holder.icon.setVisibility(View.GONE);
            }

            // The listener captures this bind's position. Setting selectedPosition alone does not
            // move the marker; it moves when the outer listener calls notifyDataSetChanged.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = position;
                    if (clickListener != null) {
                        clickListener.onItemClick(v, position);
                    }
                }
            });
        }

        @Override
        public VoicePracticeDialog.KanaListAdapter.KanaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = inflater.inflate(R.layout.item_kana_list, parent, false);
            final VoicePracticeDialog.KanaListAdapter.KanaViewHolder holder;
            holder = new KanaViewHolder(row);

            return holder;
        }

        /**
         * Stores the array reference itself, so later writes to the dialog's completedFlags appear
         * without calling this again.
         */
        public void setCompletedFlags(boolean[] flags) {
            this.completedFlags = flags;
        }
        class KanaViewHolder extends RecyclerView.ViewHolder {
            TextView label;
            ImageView icon;
            public KanaViewHolder(View itemView) {
                super(itemView);
                label = (TextView) itemView.findViewById(R.id.kana_TextView);
                icon = (ImageView) itemView.findViewById(R.id.border_ImageView);
            }
        }

        public void setItemClickListener(ItemListeners.OnItemClickListener listener) {
            this.clickListener = listener;
        }
    }

    private void setupKanaList() {
        kanaAdapter = new KanaListAdapter(context, kanaItems);
        kanaAdapter.setCompletedFlags(completedFlags);
        // Switching kana updates the index and redraws the text. It then redraws every row so the
        // marker and colours follow, and finally plays the existing take or the reference sound.
        kanaAdapter.setItemClickListener(new ItemListeners.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                currentIndex = position;
                showCurrentKana();
                kanaAdapter.notifyDataSetChanged();
                prepareCurrentItem();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        kanaListView.setLayoutManager(layoutManager);
        kanaListView.setAdapter(kanaAdapter);
    }

    /**
     * Needs the views found in show(). All three wheels spin at the same speed and start stopped.
     */
    private void setupViews() {
        setupKanaList();

        guideText.setMovementMethod(ScrollingMovementMethod.getInstance());

        final float spinSpeed = 2.0f;
        voicePlayWheel.setSpinSpeed(spinSpeed);
        recordWheel.setSpinSpeed(spinSpeed);

        playBackWheel.setSpinSpeed(spinSpeed);

        resetWheels();
    }

    private void showRecordHint() {
        recordStateHint.setVisibility(View.VISIBLE);
    }

    /**
     * Stops only the Mp3Recorder created by startRecorder; the current flag is then recomputed
     * from whether the file now exists.
     */
    private void stopRecordingIfActive() {
        if (recorder != null && recorder.isRecording()) {
            recorder.stopRecording();
            updateCurrentCompleted();
        }
    }

    private void stopAudioRecorder() {
        AudioRecorder.getInstance().stopRecording();
        updateCurrentCompleted();
    }

    private void setWheelSpinning(ProgressWheel wheel, boolean spinning) {
        if (spinning) {
            wheel.spin();
        } else {
            wheel.stopSpinning();
        }
    }

    private void resetWheels() {
        setWheelSpinning(voicePlayWheel, false);
        setWheelSpinning(recordWheel, false);
        setWheelSpinning(playBackWheel, false);
    }

    /**
     * Each spin helper leaves exactly one wheel spinning, so the wheels show whether reference
     * play, recording or playback is active.
     */
    private void spinVoicePlayWheel() {
        setWheelSpinning(voicePlayWheel, true);
        setWheelSpinning(recordWheel, false);
        setWheelSpinning(playBackWheel, false);
    }

    private void spinPlayBackWheel() {
        setWheelSpinning(playBackWheel, true);
        setWheelSpinning(voicePlayWheel, false);
        setWheelSpinning(recordWheel, false);
    }

    private void spinRecordWheel() {
        setWheelSpinning(recordWheel, true);
        setWheelSpinning(voicePlayWheel, false);
        setWheelSpinning(playBackWheel, false);

        // Stops any AudioPlayer2 playback before the recorder starts.
        AudioPlayer2.getInstance().stop();
    }

    /**
     * remaining counts items with no recording. Giving up deletes every item's recording and
     * closes through releaseResources; continuing only dismisses the prompt and keeps the practice
     * dialog open.
     */
    private void confirmGiveUp() {
        final int remaining = countIncomplete();
        new MaterialDialog.Builder(context)
                .title("放弃任务")
                .content(String.format("还差%d个就完成了，是否放弃当前任务？", remaining))
                .positiveText("继续任务")
                .negativeText("放弃")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                        deleteAllRecordings();
                        releaseResources();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Checks that a recording exists first, then spins the playback wheel until a player event
     * resets it.
     */
    private void playRecording(int playCount) {
        if (!hasCurrentRecording()) {
            AppUtils.showToast("没有录音文件", Toast.LENGTH_SHORT);
            return;
        }

        HandwritingCharInfo info = currentItem();
        if (info == null) {
            return;
        }
        String filePath = fullPathFor(info.hiragana);
        if (!TextUtils.isEmpty(filePath)) {
            spinPlayBackWheel();
            playFile(filePath, playCount);

        } else {
            AppUtils.showLongToast("文件路径不存在");
        }
    }

    /**
     * Plays the reference sound and spins its wheel; recording happens separately, by holding the
     * record wheel.
     */
    private void startRecordingFlow() {
        logPracticeEvent();
        spinVoicePlayWheel();
    }

    /**
     * Runs from longPressHandler: the record wheel spins, playback stops, then recording starts
     * into the current kana's file.
     */
    private void onRecordReady() {
        spinRecordWheel();
        HandwritingCharInfo info = currentItem();
        if (info == null) {
            return;
        }
        String filePath = fullPathFor(info.hiragana);
        if (!TextUtils.isEmpty(filePath)) {
            startRecorder(filePath);
        } else {
            AppUtils.showLongToast("录音文件路径为空");
        }
    }

    private void stopRecording() {
        stopRecordingIfActive();
    }

    /**
     * Runs on show and on each kana switch. An existing take is played with count 5; otherwise the
     * reference sound plays.
     */
    private void prepareCurrentItem() {
        if (hasRecording(currentItem().hiragana)) {
            playRecording(5);
        } else {
            startRecordingFlow();
        }
    }

    private void deleteAllRecordings() {
        for (HandwritingCharInfo info : kanaItems) {
            deleteRecording(info.hiragana);
        }
    }

    private boolean hasCurrentRecording() {
        HandwritingCharInfo info = currentItem();
        return currentItem() != null && hasRecording(info.hiragana);
    }

    private void deleteRecording(String file) {
        if (TextUtils.isEmpty(file)) {
            return;
        }
        File f = recordingFile(file);
        AppUtils.deleteFileIfExists(f);
    }

    /**
     * Ends the session. After unregistering, no more events arrive, and nulling kanaItems makes
     * currentItem() return null. The constructor stored the list without copying, so clear() also
     * empties the caller's list.
     */
    private void releaseResources() {
        EventBus.getDefault().unregister(this);
        AudioPlayer2.getInstance().stop();
        AudioPlayer.getInstance().release();

        kanaItems.clear();
        kanaItems = null;

        if (recorder != null) {
            recorder.stopRecording();
            recorder = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void updateCurrentCompleted() {
        if (hasCurrentRecording()) {
            setCurrentCompleted(true);
        } else {
            setCurrentCompleted(false);
        }
    }

    private void updatePlayBackIcon() {
        if (hasCurrentRecording()) {
            playBackButton.setImageResource(R.drawable.ic_recorder_enable);

            playBackWheel.setRimColor(context.getResources().getColor(
                    R.color.voice_play_progress_wheel_main_color_light));

        } else {
            playBackButton.setImageResource(R.drawable.ic_recorder_disable);
            playBackWheel.setRimColor(context.getResources().getColor(R.color.voice_practice_gray_color));
        }
    }

    /**
     * Returns early for an empty list or an out-of-range index. The guide is scrolled back to the
     * top so a long guide left scrolled from the previous kana does not carry over.
     */
    private void showCurrentKana() {
        if (kanaItems == null || kanaItems.size() <= 0) {
            return;
        }
        final HandwritingCharInfo info = currentItem();
        if (info == null) {
            return;
        }
        hiraganaText.setText(info.hiragana);
        katakanaText.setText(info.katakana);
        guideText.setText(info.guide);
        guideText.scrollTo(0,0);
        updatePlayBackIcon();
    }

    private HandwritingCharInfo currentItem() {
        return itemAt(currentIndex);
    }

    private HandwritingCharInfo itemAt(int index) {
        if (kanaItems == null || index < 0 || index >= kanaItems.size()) {
            return null;
        }
        return kanaItems.get(index);
    }

    /**
     * There is no range check, so currentIndex must lie within the flags array.
     */
    private void setCurrentCompleted(boolean completed) {
        completedFlags[currentIndex] = completed;
    }

    private int countIncomplete() {
        int count = 0;
        for (int i = 0; i < completedFlags.length; i++) {
            if (!completedFlags[i]) {
                count++;
            }
        }
        return count;
    }

    private File recordingFile(String fileName) {
        String name = fileNameFor(fileName);
        return new File(AppUtils.getVcacheDir(), name);
    }

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that constructs this dialog. Message 0 is the long-press timer posted on ACTION_DOWN.
     */
    private final Handler longPressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            longPressReached = true;
            onRecordReady();
        }
    };

    /**
     * Call this before show(). The first prepareCurrentItem checks the file named from these ids,
     * and until they are set every item maps to DEFAULT_FILE_NAME.
     */
    public void setIds(int categoryId, int groupId, int rowId, int colId) {
        this.categoryId = categoryId;
        this.groupId = groupId;
        this.rowId = rowId;
        this.columnId = colId;
        refreshCompletedFlags();
    }

    /**
     * Views are wired only on the first call; later calls show the same dialog again without
     * resetting the index or flags.
     */
    public void show() {
        if (dialog == null) {
            dialog = new Dialog(context);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Back presses cannot close the dialog, so closing always goes through
            // onCloseRequested.
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.dialog_fifty_voice_practice);

            closeButtonLayout = (FrameLayout) dialog.findViewById(R.id.closeButton_FrameLayout);
            hiraganaText = (TextView) dialog.findViewById(R.id.hiragana_TextView);
            katakanaText = (TextView) dialog.findViewById(R.id.katakana_TextView);
            guideText = (TextView) dialog.findViewById(R.id.guide_TextView);

            kanaListView = (RecyclerView) dialog.findViewById(R.id.kanaList_RecyclerView);

            voicePlayWheel = (ProgressWheel) dialog.findViewById(R.id.voicePlayProgress_wheel);
            recordWheel = (ProgressWheel) dialog.findViewById(R.id.recordProgress_wheel);
            playBackWheel = (ProgressWheel) dialog.findViewById(R.id.playBackProgress_wheel);
            playBackButton = (ImageView) dialog.findViewById(R.id.playBackButton_ImageView);

            recordStateHint = (TextView) dialog.findViewById(R.id.recordStateHint_TextView);
            recordStateHint.setVisibility(View.GONE);

            closeButtonLayout.setOnClickListener(this);
            voicePlayWheel.setOnClickListener(this);
            recordWheel.setOnTouchListener(this);
            playBackWheel.setOnClickListener(this);

            setupViews();
            showCurrentKana();
            prepareCurrentItem();

            // With greenrobot EventBus, onEvent handlers run on the posting thread and
            // onEventMainThread handlers run on the main thread.
            EventBus.getDefault().register(this);
        }
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.closeButton_FrameLayout:
                onCloseRequested();
                break;
            case R.id.playBackProgress_wheel:
                // The volume hint appears only on the first playback click, remembered through
                // AppPreferences.
                if (!AppPreferences.hasHint("hint_first_play_record_voice_hint")) {
                    AppUtils.showLongToast("可以通过侧边栏音量按钮调节音量哟");
                    AppPreferences.setHint(true, "hint_first_play_record_voice_hint");
                }
                playRecording(-1);
                break;
            case R.id.voicePlayProgress_wheel:
                startRecordingFlow();
                break;
        }
    }

    /**
     * The recorder failed. Clears autoPlayPending so the following stop event does not play back a
     * recording that never started.
     */
    public void onEvent(AppEvents.RecordErrorEvent event) {
        AppUtils.showLongToast("录音功能启动失败");
        autoPlayPending= false;
        resetWheels();
    }

    public void onEventMainThread(AppEvents.RecordStartEvent event) {
        showRecordHint();
    }

    /**
     * Always returns true, consuming every event, so the record wheel gets no click handling of
     * its own.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() != R.id.recordProgress_wheel) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Without record permission, a press only asks for it and starts no timer. With
                // permission, any pending timer is cleared before message 0 is scheduled again.
                if (PermissionUtils.hasRecordAudioPermission(context)) {
                    longPressReached = false;
                    longPressHandler.removeMessages(0);
                    /*
                    Start the timer for long click
                     */
                    longPressHandler.sendEmptyMessageDelayed(0,
                            ViewConfiguration.getLongPressTimeout());
                } else {
                    PermissionUtils.requestRecordAudioPermission(this.context);
                }
            }
            break;
            // Releasing before the timeout cancels the timer and shows a hint; releasing after it
            // stops the recording started in onRecordReady.
            case MotionEvent.ACTION_UP: {
                if (PermissionUtils.hasRecordAudioPermission(context)) {
                    longPressHandler.removeMessages(0);
                    if (!longPressReached) {
                        AppUtils.showToast("按住开始录音", Toast.LENGTH_SHORT);
                    } else {
                        stopRecording();
                    }
                }
            }
            break;
        }

        return true;
    }

    /**
     * Progress is posted only when every item has a recording; readOnly closes at once and posts
     * no event.
     */
    public void onCloseRequested() {
        if (readOnly) {
            releaseResources();
        } else if (countIncomplete() != 0) {
            confirmGiveUp();
        } else {
            EventBus.getDefault().post(new AppEvents.LessonProgressEvent(categoryId, columnId));
            releaseResources();
        }
    }

    /**
     * Runs on the main thread after recording ends. The strip and playback icon pick up the new
     * file, then autoPlayPending decides whether the take plays back.
     */
    public void onEventMainThread(AppEvents.RecordStopEvent event) {
        hideRecordHint();
        resetWheels();
        kanaAdapter.notifyDataSetChanged();
        updatePlayBackIcon();

        if (autoPlayPending) {
            playRecording(-1);
        }
    }

    /**
     * A take rejected as too short is deleted, and its flag is recomputed from whether the file
     * still exists.
     */
    public void onEvent(AppEvents.RecordStopFailedEvent event) {
        AppUtils.showLongToast("录音时间太短");
        HandwritingCharInfo info = currentItem();
        if (info == null) {
            return;
        }
        deleteRecording(info.hiragana);
        updateCurrentCompleted();
    }

    /**
     * Player events only reset the wheels; the failure events also show a toast.
     */
    public void onEvent(AppEvents.WordPlayEvent event) {
        resetWheels();
    }

    public void onEvent(AppEvents.WordPlayFailedEvent event) {
        resetWheels();
        AppUtils.showToast("音频播放失败", Toast.LENGTH_SHORT);
    }

    public void onEvent(AppEvents.RefreshEvent event) {
        resetWheels();
    }

    public void onEvent(AppEvents.AudioPlayFailedEvent event) {
        resetWheels();
        AppUtils.showToast("音频播放失败", Toast.LENGTH_SHORT);
    }

    /**
     * autoPlayPending is set only after startRecording returns. On IOException an error toast is
     * shown, the wheels are reset and the recorder is dropped.
     */
    public void startRecorder(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            AppUtils.showLongToast("录音存储路径不能为空");
            return;
        }

        // try to start auto play
        try {
            // Each start builds a new Mp3Recorder for the target file, and stopRecordingIfActive
            // stops the most recent one.
            recorder = new Mp3Recorder(new File(fileName));
            recorder.startRecording();
            autoPlayPending = true;
        } catch (IOException e) {
            e.printStackTrace();
            recorder = null;
            resetWheels();
            AppUtils.showLongToast("录音功能启动失败");
        }
    }
}
