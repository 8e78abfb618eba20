/*
 * Runs one background thread per take. It reads 16-bit mono samples from AudioRecord, writes them
 * raw to the recognition file and through LameUtil to the mp3 file, and measures loudness on each
 * read. start and stop only set a volatile flag and the thread field, which the loop polls, so
 * stop takes effect after the current read. The recognition file starts with placeholder bytes
 * that become a real WAV header once the data length is known.
 */
package com.bradedex.xz_cidao.module.oggrecorder.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.bradedex.xz_cidao.module.mp3recorder.LameUtil;
import com.bradedex.xz_cidao.module.mp3recorder.Mp3Recorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import de.greenrobot.event.EventBus;
import events.AppEvents;

/**
 * Records the microphone into two files at once: the speech-recognition file (16 kHz mono 16-bit
 * PCM in a WAV container) and an mp3 for playback. Posts RecordStartedEvent, RecordFinishedEvent,
 * RecordErrorEvent (the take failed) and AsrRecordErrorEvent (only the scoring file failed) on the
 * main thread.
 */
public class SpeechRecognitionRecorder {
    private static final int SAMPLE_RATE = 16000;
    private static final int WAV_HEADER_SIZE = 44;

    private final File asrFile;
    private final File mp3File;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean recording;
    /**
     * Identifies the current take. A loop whose thread no longer equals this ends, which stops an
     * old take that missed a quick stop-then-start because recording was set true again.
     */
    private volatile Thread thread;
    private volatile int volume;

    public SpeechRecognitionRecorder(File asrFile, File mp3File) {
        this.asrFile = asrFile;
        this.mp3File = mp3File;
    }

    public boolean isRecording() {
        return recording;
    }

    /** Loudness of the last read, 10·log10 of the mean squared sample (0 when silent). */
    public int getVolume() {
        return volume;
    }

    public void start() {
        if (recording) {
            return;
        }
        recording = true;
        // One take at a time, across instances too: the files and LameUtil are shared, so a new
        // take opens them only once the stopped one has finished.
        thread = new Thread(() -> {
            synchronized (SpeechRecognitionRecorder.class) {
                record();
            }
        });
        thread.start();
    }

    /** The recording thread finishes its read, closes both files and then posts RecordFinishedEvent. */
    public void stop() {
        recording = false;
    }

    private void record() {
        int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = null;
        long pcmBytes = 0;
        try (FileOutputStream asrOut = new FileOutputStream(asrFile); FileOutputStream mp3Out = new FileOutputStream(mp3File)) {
            // getMinBufferSize returns a negative error code for settings the device rejects.
            // Throwing here takes the error path, after both files were already opened and
            // emptied.
            if (minBufferSize <= 0) {
                throw new IOException("unsupported audio format");
            }
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
            // One read fills the AudioRecord buffer: minBufferSize shorts are minBufferSize*2
            // bytes, the same size as the pcm array.
            short[] samples = new short[minBufferSize];
            byte[] pcm = new byte[minBufferSize * 2];
            // Sized above LAME's worst case of 1.25 bytes per sample plus 7200 for one encode
            // call.
            byte[] mp3 = new byte[(int) (7200 + minBufferSize * 2 * 1.25)];
            asrOut.write(new byte[WAV_HEADER_SIZE]);
            LameUtil.init(SAMPLE_RATE, 1, SAMPLE_RATE, 32, 7);
            audioRecord.startRecording();
            post(new AppEvents.RecordStartedEvent());
            while (recording && thread == Thread.currentThread()) {
                int read = audioRecord.read(samples, 0, samples.length);
                if (read < 0) {
                    throw new IOException("read error " + read);
                }
                double sum = 0;
                for (int i = 0; i < read; i++) {
                    sum += samples[i] * samples[i];
                    // Low byte first, because WAV PCM is little-endian.
                    pcm[2 * i] = (byte) samples[i];
                    pcm[2 * i + 1] = (byte) (samples[i] >> 8);
                }
                if (read > 0) {
                    // With every sample at ±100 the mean square is 10000, so volume is 40.
                    volume = sum > 0 ? (int) (10 * Math.log10(sum / read)) : 0;
                    asrOut.write(pcm, 0, read * 2);
                    pcmBytes += read * 2;
                    // A negative return from encode writes nothing instead of throwing.
                    mp3Out.write(mp3, 0, Math.max(0, LameUtil.encode(samples, samples, read, mp3)));
                }
            }
            // Writes the encoder's remaining frames before the streams close.
            mp3Out.write(mp3, 0, Math.max(0, LameUtil.flush(mp3)));
        } catch (Exception e) {
            // try-with-resources has already closed both files. Clearing recording lets start
            // begin a new take.
            recording = false;
            release(audioRecord);
            post(new AppEvents.RecordErrorEvent(-1, Mp3Recorder.MSG_RECORD_ERROR));
            return;
        }
        release(audioRecord);
        try {
            // Runs after the data file is closed. A failure here loses only the recognition file,
            // so the take still ends with RecordFinishedEvent.
            writeWavHeader(pcmBytes);
        } catch (IOException e) {
            post(new AppEvents.AsrRecordErrorEvent());
        }
        post(new AppEvents.RecordFinishedEvent());
    }

    private void release(AudioRecord audioRecord) {
        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
        }
        LameUtil.close();
    }

    private void writeWavHeader(long dataSize) throws IOException {
        try (RandomAccessFile wav = new RandomAccessFile(asrFile, "rw")) {
            wav.writeBytes("RIFF");
            // RandomAccessFile writes big-endian, so each number is byte-reversed into WAV's
            // little-endian order. The RIFF size counts the 36 header bytes after this field plus
            // the data: one second is 32000 data bytes, giving 32036.
            wav.writeInt(Integer.reverseBytes((int) (36 + dataSize)));
            wav.writeBytes("WAVEfmt ");
            wav.writeInt(Integer.reverseBytes(16));
            wav.writeShort(Short.reverseBytes((short) 1));
            wav.writeShort(Short.reverseBytes((short) 1));
            wav.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            // Byte rate is 16000 samples × 2 bytes = 32000; then block align 2 and 16 bits per
            // sample.
            wav.writeInt(Integer.reverseBytes(SAMPLE_RATE * 2));
            wav.writeShort(Short.reverseBytes((short) 2));
            wav.writeShort(Short.reverseBytes((short) 16));
            wav.writeBytes("data");
            wav.writeInt(Integer.reverseBytes((int) dataSize));
        }
    }

    private void post(final Object event) {
        mainHandler.post(() -> EventBus.getDefault().post(event));
    }
}
