/*
 * Turns touches or clicks on a view into MP3 recordings. A long press or a first click writes an
 * Mp3Recorder into a temp file beside the save path, and a release or second click stops it. While
 * recording, one Handler task ticks once a second toward the maximum duration and another polls
 * volume every 100 ms. Saving happens only when a RecordStopEvent arrives on EventBus: the
 * cancelled flag decides whether the temp file is renamed to the save path or deleted. setCallback
 * must run before the view responds to input.
 */
package com.bradedex.xz_cidao.tool.record;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import androidx.annotation.NonNull;

import audio.AudioPlayer;

import com.bradedex.xz_cidao.module.mp3recorder.Mp3Recorder;
import com.bradedex.xz_cidao.tool.AppUtils;

import de.greenrobot.event.EventBus;

import events.AppEvents;

import java.io.File;
import java.io.IOException;

public class RecordPresenter {
    public static final int MSG_LONG_PRESS = 0;
    /**
     * Maximum recording length, counted in one-second timer ticks, used when maxDuration is 0.
     */
    private static final int DEFAULT_MAX_DURATION = 300;
    private Mp3Recorder recorder;
    private View view;
    private RecordHintListener hintView;
    private RecordCallback callback;
    private String tempPath;
    private String outputPath;
    private boolean longPressed = false;
    /**
     * Set when the timer reaches the maximum so that release and click do not finish again;
     * cleared when the next press or click start is accepted.
     */
    private boolean timedOut = false;
    /**
     * Set while the finger is above the view's top edge or by cancelRecording; the stop event
     * reads it to discard instead of save, then clears it.
     */
    private boolean cancelled = false;
    /**
     * Counts 100 ms volume polls since the start; divided by 10 it gives progress in seconds.
     */
    private long elapsedTicks = 0;
    /**
     * Set only by the click listener and never cleared; it picks the plain recording hint over the
     * slide-to-cancel hint when a recording starts.
     */
    private boolean clickTriggered = false;
    private int maxDuration = 0;
    private int sampleRate = 44100;
    /**
     * Chooses in setCallback between the touch listener (hold to record) and the click listener
     * (tap to start, tap to stop).
     */
    private boolean useTouchMode = true;

    /**
     * Field initializers create Handlers bound to the constructing thread, so that thread needs a
     * Looper, such as the main thread. Registering here lets the onEvent methods receive events
     * until destroy.
     */
    public RecordPresenter(@NonNull View view, @NonNull RecordHintListener hintView) {
        this.view = view;
        this.hintView = hintView;
        EventBus.getDefault().register(this);
    }

    public RecordPresenter(@NonNull View view, @NonNull RecordHintListener hintView, int maxDuration, int sampleRate) {
        this.view = view;
        this.hintView = hintView;
        this.maxDuration = maxDuration;
        this.sampleRate = sampleRate;
        EventBus.getDefault().register(this);
    }

    public RecordPresenter(@NonNull View view, @NonNull RecordHintListener hintView, int maxDuration, int sampleRate, boolean useTouchMode) {
        this.view = view;
        this.hintView = hintView;
        this.maxDuration = maxDuration;
        this.sampleRate = sampleRate;
        this.useTouchMode = useTouchMode;
        EventBus.getDefault().register(this);
    }

    /**
     * Each tap toggles: with no recorder or a stopped one it starts a recording, otherwise it
     * finishes the current one and reports onClickRecord.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clickTriggered = true;
            if (recorder == null || !recorder.isRecording()) {
                startFromClick();
            } else {
                handleClick();
            }
        }
    };


    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (callback != null) {
                    callback.onPressDown();
                }
                // A press only schedules the long-press message; recording begins when that
                // message fires after the system long-press timeout.
                scheduleLongPress();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (callback != null) {
                    callback.onPressUp();
                }
                handleRelease();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (elapsedSeconds > getMaxDuration()) {
                    hintView.showTimeoutHint();
                } else if (elapsedSeconds >= getMaxDuration() - 10 && elapsedSeconds <= getMaxDuration()) {
                    int remaining = getMaxDuration() - elapsedSeconds;
                    if (event.getY() < 0) {
                        cancelled = true;
                        hintView.showCancelSendHint();
                    } else {
                        cancelled = false;
                        hintView.showSlideCancelTextHint(String.valueOf(remaining));
                    }
                } else {
                    if (event.getY() < 0) {
                        cancelled = true;
                        hintView.showCancelSendHint();
                    } else {
                        cancelled = false;
                        hintView.showSlideCancelTextHint("");
                    }
                }
            }
            // Returning true keeps the rest of the gesture, including the release, coming to this
            // listener.
            return true;
        }
    };


    /**
     * After a timeout the timer has already finished the recording, so nothing is done. Removing
     * the pending message means a release before the timeout never starts recording; longPressed
     * is then still false and only a hint toast shows.
     */
    private void handleRelease() {
        if (!isCallbackReady() || timedOut) {
            return;
        }
        longPressHandler.removeMessages(MSG_LONG_PRESS);
        if (!longPressed) {
            AppUtils.showToast("按住开始录音", Toast.LENGTH_SHORT);
        } else {
            finishRecording();
        }
    }


    private boolean isCallbackReady() {
        return callback != null && callback.isReady();
    }
    /**
     * Both paths are cleared first, so a missing callback or empty save path leaves tempPath empty
     * and beginRecording does not start. Example: save path /data/a/voice.mp3 gives temp path
     * /data/a/temp-voice.mp3.
     */
    private void prepareFilePaths() {
        outputPath = "";
        tempPath = "";
        if (callback == null) {
            return;
        }
        outputPath = callback.getSavePath();
        if (TextUtils.isEmpty(outputPath)) {
            return;
        }
        File outputFile = new File(outputPath);
        String filename = String.format("temp-%s", outputFile.getName());
        tempPath = String.format("%s%s%s", new File(outputPath).getParent(), File.separator, filename);
    }



    /**
     * An IOException is logged and clears the recorder, so no start is reported. In that case no
     * volume or timer task is started.
     */
    private void startRecording(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        try {
            recorder = new Mp3Recorder(new File(path));
            recorder.setSampleRate(sampleRate);
            recorder.startRecording();
            startVolumeTask();
            startTimerTask();
        } catch (IOException e) {
            recorder = null;
            e.printStackTrace();
        }
    }


    //保存文件
    private void finalizeFile() {
        // Renames the temp file onto the save path only when both paths are set and the temp file
        // exists.
        if (!TextUtils.isEmpty(tempPath) && !TextUtils.isEmpty(outputPath)) {
            File temp = new File(tempPath);
            if (temp.exists()) {
                temp.renameTo(new File(outputPath));
            }
        }
    }

    private void notifyUnavailable() {
        if (callback != null) {
            callback.onUnavailable();
        }
    }

    /**
     * Resets the second counter and the stop flag; the first tick runs one second later.
     */
    private void startTimerTask() {
        elapsedSeconds = 0;
        timerStopped = false;

        if (timerHandler != null && timerTask != null) {
            timerHandler.postDelayed(timerTask, 1000);
        }
    }

    private void startVolumeTask() {
        elapsedTicks = 0;

        // Reports progress 0 first, then runs the first poll at once; each poll schedules the
        // next.
        if (volumeHandler != null && volumeTask != null) {
            if (callback != null) {
                callback.onProgress(0);
            }
            volumeHandler.post(volumeTask);
        }
    }

    /**
     * Each step checks state or only removes callbacks, so this can run again after a timeout or
     * from release without stopping the recorder twice.
     */
    private void stopRecorderAndTimers() {
        if (recorder != null && recorder.isRecording()) {
            recorder.stopRecording();
        }
        cancelTimer();
        cancelVolumeTask();
    }

    /**
     * Fires once the press outlasts the long-press timeout; longPressed then tells handleRelease
     * to finish instead of showing the hint.
     */
    private Handler longPressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LONG_PRESS) {
                longPressed = true;
                beginRecording();
            }
        }
    };

    int elapsedSeconds = 0;
    private boolean timerStopped = false;
    private Handler timerHandler = new Handler();
    /**
     * Runs once a second. From max-10 to max seconds it pushes the remaining count: with max 300,
     * tick 295 shows "5". At max it shows a toast, marks the recording timed out and finishes it,
     * and timerStopped ends the rescheduling.
     */
    private Runnable timerTask = new Runnable() {
        @Override

        public void run() {
            ++elapsedSeconds;
            if (elapsedSeconds >= getMaxDuration() - 10 && elapsedSeconds <= getMaxDuration()) {
                int remaining = getMaxDuration() - elapsedSeconds;
                hintView.updateTimerHint(String.valueOf(remaining));
            } else if (elapsedSeconds > getMaxDuration()) {
                hintView.showTimeoutHint();
            }
            if (elapsedSeconds >= getMaxDuration()) {
                AppUtils.showLongToast("录音时间过长");
                timerStopped = true;
                timedOut = true;
                finishRecording();
            }

            // A timer stopped here at the maximum or by cancelTimer is not posted again.
            if (!timerStopped && timerHandler != null) {
                timerHandler.postDelayed(this, 1000);
            }
        }
    };


    /**
     * Maps the polled volume in msg.what to a hint level from 1 to 9. For example, 70 is under 72
     * and gives level 3, and values from 53 to 65 both give level 2.
     */
    private Handler volumeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what < 53) {
                hintView.setVolumeLevel(1);
            } else if (msg.what < 60) {
                hintView.setVolumeLevel(2);
            } else if (msg.what < 66) {
                hintView.setVolumeLevel(2);
            } else if (msg.what < 72) {
                hintView.setVolumeLevel(3);
            } else if (msg.what < 78) {
                hintView.setVolumeLevel(4);
            } else if (msg.what < 80) {
                hintView.setVolumeLevel(5);
            } else if (msg.what < 82) {
                hintView.setVolumeLevel(6);
            } else if (msg.what < 84) {
                hintView.setVolumeLevel(7);
            } else if (msg.what < 86) {
                hintView.setVolumeLevel(8);
            } else {
                hintView.setVolumeLevel(9);
            }
        }
    };

    private Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            updateVolume();
        }
    };



    /**
     * Returns the number of seconds counted so far.
     */
    private int cancelTimer() {
        timerStopped = true;
        if (timerHandler != null && timerTask != null) {
            timerHandler.removeCallbacks(timerTask);
        }
        return elapsedSeconds;
    }

    /**
     * The null token removes every pending poll and every queued volume message, so no level
     * update arrives after a stop.
     */
    private void cancelVolumeTask() {
        if (volumeHandler != null) {
            volumeHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The 25th poll, for example, reports progress 2.5. Volume is sent only while the recorder is
     * recording, but the poll keeps rescheduling every 100 ms until cancelVolumeTask runs.
     */
    private void updateVolume() {
        if (volumeHandler != null) {
            elapsedTicks++;

            if (callback != null) {
                callback.onProgress(elapsedTicks / 10f);
            }

            if (recorder != null && recorder.isRecording()) {
                int msg = recorder.getCurrentVolume();

                volumeHandler.sendEmptyMessage(msg);
            }

            volumeHandler.postDelayed(volumeTask, 100);
        }
    }

    /**
     * Stops AudioPlayer playback first, then records into the temp path; the save path is only
     * written when the stop event renames the file.
     */
    private void beginRecording() {
        if (callback != null) {
            callback.onBeforeRecord();
        }

        AudioPlayer.getInstance().stop();

        prepareFilePaths();
        if (!TextUtils.isEmpty(tempPath)) {
            startRecording(tempPath);
        } else {
            AppUtils.showLongToast("录音文件保存路径不能为空");
        }
    }

    private void finishRecording() {
        stopRecorderAndTimers();
    }


    /**
     * Like finalizeFile, acts only when both paths are set; used on cancel and on error.
     */
    private void deleteTempFile() {
        if (!TextUtils.isEmpty(tempPath) && !TextUtils.isEmpty(outputPath)) {
            File temp = new File(tempPath);
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /**
     * A maxDuration of 0 falls back to the 300-second default.
     */
    private int getMaxDuration() {
        if (maxDuration != 0) {
            return maxDuration;
        } else {
            return DEFAULT_MAX_DURATION;
        }
    }

    /**
     * Finishes only when the callback is ready and the recording has not timed out, but reports
     * onClickRecord either way.
     */
    private void handleClick() {
        if (isCallbackReady() && !timedOut) {
            finishRecording();
        }

        callback.onClickRecord();
    }

    /**
     * onRecordStart is reported here only when recorder is non-null after beginRecording; an
     * IOException leaves it null.
     */
    private void startFromClick() {
        if (isCallbackReady()) {
            longPressed = false;
            timedOut = false;
            cancelled = false;

            beginRecording();

            if (recorder != null) {
                callback.onRecordStart();
            }
        } else {
            notifyUnavailable();
        }
    }

    /**
     * Flags are reset on each accepted press, and an earlier pending message is removed so only
     * one long press can fire. If the callback is not ready, onUnavailable is reported instead.
     */
    private void scheduleLongPress() {
        if (isCallbackReady()) {
            longPressed = false;
            timedOut = false;
            cancelled = false;

            longPressHandler.removeMessages(MSG_LONG_PRESS);
            longPressHandler.sendEmptyMessageDelayed(MSG_LONG_PRESS, ViewConfiguration.getLongPressTimeout());
        } else {
            notifyUnavailable();
        }

    }

    public boolean isRecording() {
        return recorder != null && recorder.isRecording();
    }

    /**
     * Stops recording and timers and drops a pending long press, but keeps the recorder and the
     * EventBus registration; destroy also clears both.
     */
    public void release() {
        stopRecorderAndTimers();

        if (longPressHandler != null) {
            longPressHandler.removeMessages(MSG_LONG_PRESS);
        }
    }

    /**
     * isReady and getSavePath are queried before each start; the other hooks report press, start,
     * progress and whether the recording was saved or discarded.
     */
    public interface RecordCallback {
        void onClickRecord();

        void onRecordStart();

        void onRecordStopped();

        void onRecordSaved();

        void onRecordDiscarded();

        void onUnavailable();

        void onProgress(float progress);

        boolean isReady();

        String getSavePath();

        void onBeforeRecord();

        void onPressDown();

        void onPressUp();
    }

    /**
     * A listener is attached only here, so the view ignores input until a callback is set; a null
     * callback throws.
     */
    public void setCallback(RecordCallback callback) {
        if (callback == null) {
            throw new NullPointerException("RecordCallback cannot be null");
        } else {
            this.callback = callback;
            if (useTouchMode) {
                view.setOnTouchListener(touchListener);
            } else {
                view.setOnClickListener(clickListener);
            }
        }
    }

    public void destroy() {
        release();
        recorder = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers to these onEvent methods by parameter type. A start event reports
     * onRecordStart and shows the slide-to-cancel hint in touch mode, or the plain recording hint
     * after a click.
     */
    public void onEvent(AppEvents.RecordStartEvent event) {
        if (callback != null) {
            callback.onRecordStart();
        }
        if (!clickTriggered) {
            hintView.showSlideCancelHint();
        } else {
            hintView.showRecordingHint();
        }
    }

    /**
     * Marks the recording cancelled before finishing it, so the stop event deletes the temp file
     * and reports onRecordDiscarded instead of saving.
     */
    public void cancelRecording() {
        cancelled = true;
        handleClick();
    }

    /**
     * Stopping the recorder does not save by itself; this event does, choosing by cancelled. It
     * then hides the hint and clears the flag for the next recording.
     */
    public void onEvent(AppEvents.RecordStopEvent event) {
        if (!cancelled) {
            finalizeFile();
            if (callback != null) {
                callback.onRecordSaved();
            }
        } else {
            deleteTempFile();
            if (callback != null) {
                callback.onRecordDiscarded();
            }
        }
        hintView.hideHint();
        cancelled = false;
    }

    /**
     * On an error the temp file is deleted before the recorder stops, the recording is reported as
     * discarded, and a toast shows the event's error code.
     */
    public void onEvent(AppEvents.RecordErrorEvent event) {
        deleteTempFile();
        stopRecorderAndTimers();
        if (callback != null) {
            callback.onRecordDiscarded();
        }
        hintView.hideHint();
        cancelled = false;
        AppUtils.showLongToast(String.format("录音出错 [错误码: %d]", event.errorCode));
    }

}
