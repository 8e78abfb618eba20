/*
 * Drives Mp3Recorder through two failing takes while the RecorderEvents rule collects the bus
 * events, and the ShadowAudioRecord source stands in for the microphone. The error list keeps
 * growing across both takes, so the second take's error is at index 1.
 */
package com.bradedex.xz_cidao.module.mp3recorder;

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

/** The role-play room's recorder: how a failed take is reported to the room. */
@RunWith(RobolectricTestRunner.class)
public class Mp3RecorderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    @Rule
    public RecorderEvents events = new RecorderEvents();

    @Test
    public void aFailedTakeIsReportedWithItsCauseAndFreesTheRecorder() throws Exception {
        // the file cannot be opened: the take never starts
        Mp3Recorder recorder = new Mp3Recorder(new File(dir.getRoot(), "missing/take.mp3"));
        recorder.startRecording();
        awaitEvents(1);
        // The cast unboxes the list entry, so both arguments are ints.
        assertEquals(Mp3Recorder.MSG_FILE_ERROR, (int) events.errors.get(0));
        assertFalse(recorder.isRecording());

        // the microphone fails during the take: the error comes first, then the stop
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // A negative count returned from every read makes the take fail after it has
                // started.
                return -3;
            }
        });
        recorder = new Mp3Recorder(dir.newFile("take.mp3"));
        recorder.startRecording();
        awaitEvents(2);
        assertEquals(Mp3Recorder.MSG_READ_ERROR, (int) events.errors.get(1));
        // The stop event can arrive after the error event, so the test waits for it separately.
        ActivityApplyClassTest.idleUntil(() -> events.stops > 0);
        // Exactly one stop is expected, which means the failure does not report the stop twice.
        assertEquals(1, events.stops);
        assertFalse(recorder.isRecording());
    }

    /**
     * Waits until at least the given number of errors has arrived, then asserts exactly that
     * number, so an extra error fails the test.
     */
    private void awaitEvents(int errors) throws Exception {
        ActivityApplyClassTest.idleUntil(() -> events.errors.size() >= errors);
        assertEquals(errors, events.errors.size());
    }
}
