/*
 * Tests the recording state: pause and continue return codes, isRecording and isPreparing, mute, a
 * failing microphone, the idle timer and ImageReader errors. Results are checked against the
 * engine's counters, the app's events and the file written. audioChunks reads the finished file
 * back to tell which audio chunks held sound. tearDown restores the static IdleTimer timeout to
 * 30000, which one test lowers to 1.
 */
package com.rd.video.recorder;

import android.graphics.Canvas;
import android.media.AudioRecord;
import android.view.Surface;

import com.rd.example.RobolectricHost;
import com.rd.ireader.ExImageReader;
import com.rd.ireader.ShadowExImageReader;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordingStateTest {

    private App app;
    private File file;

    @After
    public void tearDown() {
        IdleTimer.setTimeout(30000);
        if (app != null) {
            app.exit();
        }
    }

    private ShadowRecorder engine() {
        return Shadow.extract(app.view().recorder);
    }

    /**
     * Starts recording to r.rdrec and draws 3 frames so the recording is under way before the test
     * goes on.
     */
    private void record(RecorderConfig config) throws Exception {
        app = App.preview(config);
        file = new File(app.activity.getFilesDir(), "r.rdrec");
        RecorderCore.startRecord(file.getPath());
        app.frames(3);
    }

    /** the PCM chunks of a recording, in order: true where a chunk holds any sound */
    private static List<Boolean> audioChunks(File file) throws Exception {
        // Walks the file layout. It skips the magic, then a count of entries, each an int followed
        // by a length-prefixed run of ints. Then it skips a UTF string and 16 more bytes. After
        // that come chunks, each a type byte, an int and a length-prefixed payload. Only 'A'
        // chunks are kept: true if any payload byte is nonzero, so a muted all-zero chunk gives
        // false.
        List<Boolean> chunks = new ArrayList<Boolean>();
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        in.skipBytes(ShadowRecorder.MAGIC.length());
        for (int n = in.readInt(); n > 0; n--) {
            in.readInt();
            in.skipBytes(4 * in.readInt());
        }
        in.readUTF();
        in.skipBytes(8 + 4 + 4);
        while (in.available() > 0) {
            char type = (char) in.readByte();
            in.readInt();
            byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            if (type == 'A') {
                boolean sound = false;
                for (byte b : payload) {
                    sound |= b != 0;
                }
                chunks.add(sound);
            }
        }
        in.close();
        return chunks;
    }

    @Test
    public void pauseStopsTheRecordedTimeAndContinueResumesIt() throws Exception {
        record(new RecorderConfig());
        app.frames(5);
        assertTrue(app.view().getRecordDuration() > 0);
        assertEquals(0, RecorderCore.onPauseRecord());
        assertTrue(RecorderCore.isPausing());
        // While paused, getRecordDuration reads -3.
        assertEquals(-3, app.view().getRecordDuration());
        int frames = engine().videoFrames;
        int time = app.view().recorder.getRecordUploadedTime();
        app.frames(10);
        // Ten frames drawn during the pause add no video frames and leave the uploaded time where
        // it was.
        assertEquals(frames, engine().videoFrames);
        assertEquals(time, app.view().recorder.getRecordUploadedTime());
        // The stamp is taken before continuing, so uploaded time may grow by at most the
        // milliseconds since resuming (nanoseconds / 1000000); the paused span is not counted.
        long resumed = System.nanoTime();
        assertEquals(0, RecorderCore.onContinueRecord());
        assertFalse(RecorderCore.isPausing());
        app.frames(5);
        assertTrue(engine().videoFrames > frames);
        assertTrue(app.view().recorder.getRecordUploadedTime() <= time + (System.nanoTime() - resumed) / 1000000L);
    }

    @Test
    public void pauseAndContinueNeedARecordingAndAPause() throws Exception {
        app = App.preview(new RecorderConfig());
        // Both calls return -1 with no recording; once recording, continue needs a pause, pausing
        // twice returns 0 both times, and a second continue is -1 again.
        assertEquals(-1, RecorderCore.onPauseRecord());
        assertEquals(-1, RecorderCore.onContinueRecord());
        RecorderCore.startRecord(new File(app.activity.getFilesDir(), "d.rdrec").getPath());
        app.frames(3);
        assertEquals(-1, RecorderCore.onContinueRecord());
        assertEquals(0, RecorderCore.onPauseRecord());
        assertEquals(0, RecorderCore.onPauseRecord());
        assertEquals(0, RecorderCore.onContinueRecord());
        assertEquals(-1, RecorderCore.onContinueRecord());
    }

    @Test
    public void muteSilencesTheRecordedAudio() throws Exception {
        app = App.preview(new RecorderConfig());
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every read fills its buffer with 1000 and takes 50 ms, so chunks arrive steadily
                // and each holds sound unless mute zeroes it.
                java.util.Arrays.fill(data, offset, offset + size, (short) 1000);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        file = new File(app.activity.getFilesDir(), "m.rdrec");
        RecorderCore.startRecord(file.getPath());
        app.frames(10);
        RecorderCore.setMute(true);
        assertTrue(RecorderCore.isMute());
        app.frames(10);
        RecorderCore.setMute(false);
        assertFalse(RecorderCore.isMute());
        app.frames(10);
        RecorderCore.stopRecord();
        // The host runs 200 ms so stopping finishes writing the file before it is read back.
        RobolectricHost.run(200);
        List<Boolean> chunks = audioChunks(file);
        // A silent chunk after the first chunk shows mute took effect, and a sound chunk after the
        // first silent one shows unmuting restored audio.
        assertTrue(chunks.toString(), chunks.indexOf(false) > 0);
        assertTrue(chunks.toString(), chunks.lastIndexOf(true) > chunks.indexOf(false));
    }

    @Test
    public void aFailingMicrophoneIsReleasedAndTheRecordingGoesOnWithoutSound() throws Exception {
        app = App.preview(new RecorderConfig());
        final int[] reads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Every read is counted and then throws, as if the microphone were lost.
                reads[0]++;
                throw new IllegalStateException("microphone lost");
            }
        });
        RecorderCore.startRecord(new File(app.activity.getFilesDir(), "nomic.rdrec").getPath());
        // The AudioRecord is fetched by reflection right after startRecord so its state can be
        // checked after the failure.
        AudioRecord microphone = ReflectionHelpers.getField(ReflectionHelpers.getField(app.view(), "audioThread"), "audioRecord");
        app.frames(5);
        int count = reads[0];
        RobolectricHost.run(100);
        // No reads during 100 more ms shows the audio thread stopped reading; the microphone is
        // released, a -3 failure event is sent, and the recording goes on.
        assertEquals(count, reads[0]);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
        assertTrue(app.events.toString(), app.events.contains("failed:-3:Audio recorder start failed!"));
        assertTrue(RecorderCore.isRecording());
    }

    @Test
    public void isRecordingFollowsTheRecording() throws Exception {
        app = App.preview(new RecorderConfig());
        assertFalse(RecorderCore.isRecording());
        // Pausing the engine's worker looper holds back the start, so for a while the recorder is
        // preparing but not yet recording.
        android.os.HandlerThread worker = ReflectionHelpers.getField(app.view().recorder, "workerThread");
        org.robolectric.shadows.ShadowLooper engineThread = org.robolectric.Shadows.shadowOf(worker.getLooper());
        engineThread.pause();
        RecorderCore.startRecord(new File(app.activity.getFilesDir(), "f.rdrec").getPath());
        RobolectricHost.run(20);
        assertTrue(RecorderCore.isPreparing());
        assertFalse(RecorderCore.isRecording());
        // Once the looper runs again, the start completes and the state moves from preparing to
        // recording; stopping clears both.
        engineThread.unPause();
        app.frames(2);
        assertTrue(RecorderCore.isRecording());
        assertFalse(RecorderCore.isPreparing());
        RecorderCore.stopRecord();
        RobolectricHost.run(200);
        assertFalse(RecorderCore.isRecording());
        assertFalse(RecorderCore.isPreparing());
    }

    @Test
    public void theEnginePollsTheIdleTimer() throws Exception {
        // With a 1 ms timeout, sleeping 5 ms and then drawing frames lets the engine poll the
        // timer and log a message ending in "idle timeout" under the RecorderLog tag.
        IdleTimer.setTimeout(1);
        record(new RecorderConfig());
        Thread.sleep(5);
        app.frames(2);
        boolean timeout = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RecorderLog")) {
            timeout |= item.msg.endsWith("idle timeout");
        }
        assertTrue(timeout);
    }

    @Test
    public void theImageReaderServesTheEglPathAndReportsItsErrors() throws Exception {
        record(new RecorderConfig().setVideoSize(480, 640));
        ExImageReader reader = engine().imageReader;
        assertNotNull(reader);
        ShadowExImageReader readerShadow = Shadow.extract(reader);
        // Requests surface 1 from the reader through its shadow; posting a canvas frame to it sets
        // lastError to -201.
        Surface surface = (Surface) ShadowExImageReader.request(readerShadow.ref, 1);
        assertTrue(surface.isValid());

        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
        RobolectricHost.run(100);
        assertEquals(-201, readerShadow.lastError);
        // The error reaches the app as a -201 failed event only after more frames are drawn, and
        // by then the reader has been released.
        app.frames(2);
        assertTrue(app.events.toString(), app.events.contains("failed:-201:ImageReader颜色格式不匹配!"));
        assertTrue(readerShadow.released);
    }
}
