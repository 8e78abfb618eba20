/*
 * Records microphone audio to a file through one shared MediaRecorder: startRecording creates,
 * configures and starts it, and stopRecording or stopAndRelease stops and frees it. The recording
 * flag makes a second start a no-op while recording and lets stopRecording act only once. Start
 * and stop failures are reported by posting an AppEvents event on the default EventBus.
 */
package com.bradedex.xz_cidao.tool;

import android.media.MediaRecorder;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import events.AppEvents;

public class AudioRecorder {
    /**
     * Set only after start succeeds and cleared only by stopRecording; calling stopAndRelease
     * directly leaves it unchanged.
     */
    private boolean recording = false;
    private static AudioRecorder instance;
    private MediaRecorder recorder;

    private AudioRecorder() {

    }

    public static AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    public void stopAndRelease() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop 过程中可能出现错误，这里捕获异常，避免出现闪退
                EventBus.getDefault().post(new AppEvents.RecordStopFailedEvent());
            } finally {
                recorder.release();
                recorder = null;
            }
        }
    }

    public void startRecording(String recordFilePath) {
        if (TextUtils.isEmpty(recordFilePath)) {
            return;
        }
        if (recording) {
            return;
        }
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(recordFilePath);

        try {
            recorder.prepare();
            recorder.start();
            recording = true;
        } catch (Exception e) {
            // Releasing and dropping the recorder lets the next call start fresh; recording stays
            // false.
            recorder.release();
            recorder = null;
            EventBus.getDefault().post(new AppEvents.RecordStartFailedEvent());
        }
    }

    public void stopRecording() {
        if (recording) {
            recording = false;
            stopAndRelease();
        }
    }
}
