package com.bradedex.xz_cidao.module.oggrecorder.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bradedex.xz_cidao.module.RecorderEvents;
import com.bradedex.xz_cidao.ui.ActivityApplyClassTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The group voice room's recorder, as the room reads it: the loudness its volume hint buckets
 * (53..86), and a failed take reported as a recording error (the room drops the take and hides the
 * hint) rather than as a finished take.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionRecorderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    @Rule
    public RecorderEvents events = new RecorderEvents();

    @Test
    public void theVolumeIsTheDecibelsOfTheMeanSquareOfTheLastRead() throws Exception {
        micGives(1000);
        SpeechRecognitionRecorder recorder = new SpeechRecognitionRecorder(dir.newFile("take.ogg"), dir.newFile("take.mp3"));
        recorder.start();
        for (int i = 0; i < 3000 && recorder.getVolume() == 0; i++) {
            Thread.sleep(10);
        }
        recorder.stop();
        assertEquals(60, recorder.getVolume());
        awaitEvents();
        assertEquals(1, events.finished);
    }

    @Test
    public void aFailedTakeIsARecordingErrorNotAFinishedTake() throws Exception {
        // the scoring file cannot be opened
        SpeechRecognitionRecorder recorder = new SpeechRecognitionRecorder(new File(dir.getRoot(), "missing/take.ogg"), dir.newFile("a.mp3"));
        recorder.start();
        awaitEvents();
        assertEquals(1, events.errors.size());
        assertFalse(recorder.isRecording());

        // the microphone fails during the take
        micGives(-1);
        recorder = new SpeechRecognitionRecorder(dir.newFile("take.ogg"), dir.newFile("take.mp3"));
        recorder.start();
        awaitEvents();
        assertEquals(2, events.errors.size());
        assertEquals(0, events.finished);
        assertFalse(recorder.isRecording());
    }

    /** A take started right after a stop, before the stopped one's next read: the stopped take finishes first, header and all. */
    @Test
    public void aTakeStartedRightAfterAStopBeginsOnceTheStoppedOneHasFinished() throws Exception {
        micGives(1000);
        File asr = dir.newFile("take.ogg");
        SpeechRecognitionRecorder recorder = new SpeechRecognitionRecorder(asr, dir.newFile("take.mp3"));
        recorder.start();
        ActivityApplyClassTest.idleUntil(() -> recorder.getVolume() > 0);
        recorder.stop();
        recorder.start();
        awaitEvents();
        assertEquals(1, events.finished);
        recorder.stop();
        awaitEvents();
        assertEquals(2, events.finished);
        assertEquals(asr.length() - 44, ByteBuffer.wrap(Files.readAllBytes(asr.toPath()), 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }

    /** Every read fills the buffer with the sample; a negative sample is a read error. */
    private static void micGives(final int sample) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                if (sample < 0) {
                    return -3;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) sample);
                return sizeInShorts;
            }
        });
    }

    private void awaitEvents() throws Exception {
        int seen = events.errors.size() + events.finished;
        ActivityApplyClassTest.idleUntil(() -> events.errors.size() + events.finished != seen);
    }
}
