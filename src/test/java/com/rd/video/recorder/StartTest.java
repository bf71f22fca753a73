/*
 * Checks RecorderCore's lifecycle on Robolectric, with ShadowRecorder standing behind the view's
 * recorder. The tests cover the camera view added on prepare, a recording written and reported, a
 * config value reaching the recorder's settings and the release done by onExit. They also cover
 * the errors that start raises and the mapping of native codes by Recorder.findErrorInfo. Each
 * test builds an App into the shared app field, which tearDown exits.
 */
package com.rd.video.recorder;

import android.hardware.Camera;

import com.rd.example.RobolectricHost;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private App app;

    @After
    public void tearDown() {
        if (app != null) {
            app.exit();
        }
    }

    @Test
    public void onPrepareAddsTheCameraViewToTheLayout() {
        app = App.prepare(new RecorderConfig());
        assertEquals(1, app.layout.getChildCount());
        assertTrue(app.layout.getChildAt(0) instanceof CameraTextureView);
    }

    @Test
    public void previewRecordAndStopWriteTheFile() throws Exception {
        app = App.preview(new RecorderConfig().setVideoSize(480, 640));
        File file = new File(app.activity.getFilesDir(), "a.rdrec");
        RecorderCore.startRecord(file.getPath());
        app.frames(25);
        assertTrue(RecorderCore.isRecording());
        RecorderCore.stopRecord();
        // Runs pending work so the stop has finished before the file and the recording event are
        // checked.
        RobolectricHost.run(300);

        app.assertHeardRecording(file);
        assertFalse(RecorderCore.isRecording());
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        byte[] magic = new byte[6];
        in.readFully(magic);
        in.close();
        // ShadowRecorder writes MAGIC one byte per character, so the first six bytes read back as
        // ASCII and equal it.
        assertEquals(ShadowRecorder.MAGIC, new String(magic, "US-ASCII"));
        // ShadowRecorder writes each texture frame as a chunk of 9 head bytes and 80 payload
        // bytes, so 25 such frames alone pass 25 * 80.
        assertTrue(file.length() > 25 * 80);
    }

    @Test
    public void theKeyFrameTimeReachesTheRecorder() throws Exception {
        app = App.preview(new RecorderConfig().setKeyFrameTime(5));
        app.record("gop.rdrec", 3);
        ShadowRecorder engine = Shadow.extract(app.view().recorder);
        // settings maps each initialize type to the ints passed with it; the type 3 array must
        // carry the key frame time 5 at index 11.
        assertEquals(5, engine.settings.get(3)[11]);
    }

    @Test
    public void exitReleasesTheCameraTheThreadsAndTheReceiver() {
        app = App.preview(new RecorderConfig());
        Camera camera = app.view().camera;
        // The camera and the worker thread are captured first so they can still be checked after
        // onExit.
        android.os.HandlerThread worker = ReflectionHelpers.getField(app.view().recorder, "workerThread");
        RobolectricHost.destroySurfaces(app.layout);
        RecorderCore.onExit(app.activity);
        RobolectricHost.run(50);
        assertTrue(shadowOf(camera).isReleased());
        assertFalse(worker.isAlive());
        assertEquals(0, app.layout.getChildCount());
        // No receiver may stay registered on the application after exit.
        assertTrue(shadowOf(app.activity.getApplication()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void startRecordChecksTheSoundArguments() {
        app = App.preview(new RecorderConfig());
        try {
            // A speed of 2.0 with no sound path must throw this message; the second call shows
            // that an mp3 sound is refused as well.
            RecorderCore.startRecord("out.rdrec", null, 2.0);
            fail("speed without sound");
        } catch (Exception e) {
            assertEquals("不支持空的音频路径", e.getMessage());
        }
        try {
            RecorderCore.startRecord("out.rdrec", "music.mp3", 1.0);
            fail("mp3 sound");
        } catch (Exception e) {
            assertEquals("不支持的音频格式", e.getMessage());
        }
        // Neither refused start may leave the core preparing or recording.
        assertFalse(RecorderCore.isPreparing() || RecorderCore.isRecording());
    }

    @Test
    public void aSecondStartWhileRecordingIsRefused() throws Exception {
        app = App.preview(new RecorderConfig());
        RecorderCore.startRecord(new File(app.activity.getFilesDir(), "b.rdrec").getPath());
        app.frames(3);
        try {
            RecorderCore.startRecord(new File(app.activity.getFilesDir(), "c.rdrec").getPath());
            fail("second start");
        } catch (RecorderStateException e) {
            // The second start must throw code -4 and must not create c.rdrec.
            assertEquals(-4, e.getCode());
        }
        assertFalse(new File(app.activity.getFilesDir(), "c.rdrec").exists());
    }

    @Test
    public void anOutputThatCantBeOpenedReachesTheAppAsAFailure() throws Exception {
        app = App.preview(new RecorderConfig());
        // The missing directories make ShadowRecorder's FileOutputStream fail, so it returns -((1
        // << 16) | 2) = -65538; the app must hear this as -8 with the message shown.
        RecorderCore.startRecord(new File(app.activity.getFilesDir(), "no/such/dir/d.rdrec").getPath());
        app.frames(3);
        assertTrue(app.events.toString(), app.events.contains("failed:-8:打开文件或连接服务器失败！"));
        assertFalse(app.heard("begin:"));
        assertFalse(RecorderCore.isRecording());
    }

    @Test
    public void findErrorInfoSplitsLineAndCode() {
        NativeErrorInfo info = Recorder.findErrorInfo(-((12 << 16) | 4));
        assertEquals(-11, info.appResult);
        info = Recorder.findErrorInfo(-((3 << 16) | 10056));
        assertEquals(-201, info.appResult);
        assertNull(Recorder.findErrorInfo(-((7 << 16) | 99)));
        assertNull(Recorder.findErrorInfo(-1));
    }
}
