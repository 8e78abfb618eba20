package com.bradedex.xz_cidao.module.mp3recorder;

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
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import events.AppEvents;

/** The role-play room's recorder: how a failed take is reported to the room. */
@RunWith(RobolectricTestRunner.class)
public class Mp3RecorderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private final Events events = new Events();

    public static class Events {
        public final List<Integer> errors = new ArrayList<>();
        public int stops;

        public void onEvent(AppEvents.RecordErrorEvent e) {
            errors.add(e.errorCode);
        }

        public void onEvent(AppEvents.RecordStopEvent e) {
            stops++;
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
    public void aFailedTakeIsReportedWithItsCauseAndFreesTheRecorder() throws Exception {
        // the file cannot be opened: the take never starts
        Mp3Recorder recorder = new Mp3Recorder(new File(dir.getRoot(), "missing/take.mp3"));
        recorder.startRecording();
        awaitEvents(1);
        assertEquals(Mp3Recorder.MSG_FILE_ERROR, (int) events.errors.get(0));
        assertFalse(recorder.isRecording());

        // the microphone fails during the take: the error comes first, then the stop
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return -3;
            }
        });
        recorder = new Mp3Recorder(dir.newFile("take.mp3"));
        recorder.startRecording();
        awaitEvents(2);
        assertEquals(Mp3Recorder.MSG_READ_ERROR, (int) events.errors.get(1));
        for (int i = 0; i < 3000 && events.stops == 0; i++) {
            idle();
        }
        assertEquals(1, events.stops);
        assertFalse(recorder.isRecording());
    }

    private void awaitEvents(int errors) throws InterruptedException {
        for (int i = 0; i < 3000 && events.errors.size() < errors; i++) {
            idle();
        }
        assertEquals(errors, events.errors.size());
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
