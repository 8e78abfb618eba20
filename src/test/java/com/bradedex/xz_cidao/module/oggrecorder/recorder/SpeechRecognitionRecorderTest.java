package com.bradedex.xz_cidao.module.oggrecorder.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.util.Arrays;

import de.greenrobot.event.EventBus;
import events.AppEvents;

/**
 * The group voice room's recorder, as the room reads it: the loudness its volume hint buckets
 * (53..86), and a failed take reported as a recording error (the room drops the take and hides the
 * hint) rather than as a finished take.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionRecorderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Events events = new Events();

    public static class Events {
        public int errors;
        public int finished;

        public void onEvent(AppEvents.RecordErrorEvent e) {
            errors++;
        }

        public void onEvent(AppEvents.RecordFinishedEvent e) {
            finished++;
        }
    }

    @Before
    public void setUp() {
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
    }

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
        assertEquals(1, events.errors);
        assertFalse(recorder.isRecording());

        // the microphone fails during the take
        micGives(-1);
        recorder = new SpeechRecognitionRecorder(dir.newFile("take.ogg"), dir.newFile("take.mp3"));
        recorder.start();
        awaitEvents();
        assertEquals(2, events.errors);
        assertEquals(0, events.finished);
        assertFalse(recorder.isRecording());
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

    private void awaitEvents() throws InterruptedException {
        int seen = events.errors + events.finished;
        for (int i = 0; i < 3000 && events.errors + events.finished == seen; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
