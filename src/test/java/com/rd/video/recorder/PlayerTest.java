/*
 * Tests playback and mixing. AudioPlayer plays a recording and reports an error for a file it
 * cannot open. Prepared players join RecorderManager's mix sources and the renderer. Mix audio,
 * mix factor, sound file, speed, camera target and file encryption reach the engine or renderer.
 * Every player listener appends to the heard list, so tests can assert the order of prepared,
 * completion and error events. tearDown restores the static camera target, its offset, mix encode
 * and a mix factor of 100 so no test's settings leak into the next.
 */
package com.rd.video.recorder;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.rd.example.RobolectricHost;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    private App app;
    /**
     * Event log shared by the listeners made in player(); JUnit makes a new test instance per
     * test, so it starts empty each time.
     */
    private final List<String> heard = new ArrayList<String>();

    @After
    public void tearDown() {
        RecorderCore.setCameraTarget(null);
        RecorderCore.setCameraTargetOff(1f);
        RecorderCore.enableMixEncode(false);
        RecorderCore.setMixFactor(100);
        if (app != null) {
            app.exit();
        }
    }

    private ShadowRecorder engine() {
        return Shadow.extract(app.view().recorder);
    }

    /**
     * Sets the listeners, a Surface on a new SurfaceTexture and the data source, prepares
     * asynchronously and runs the host 20 ms, so the prepared or error event is already in heard
     * when this returns.
     */
    private AudioPlayer player(String path) throws Exception {
        AudioPlayer player = new AudioPlayer();
        player.setOnPreparedListener(new AudioPlayer.OnPreparedListener() {
            public void onPrepared(AudioPlayer p) {
                heard.add("prepared");
            }
        });
        player.setOnCompletionListener(new AudioPlayer.OnCompletionListener() {
            public void onCompletion(AudioPlayer p) {
                heard.add("completion");
            }
        });
        player.setOnErrorListener(new AudioPlayer.OnErrorListener() {
            public boolean onError(AudioPlayer p, int what, int extra) {
                // The extra code is logged so a test can check it, for example -1004 for a file
                // that does not exist.
                heard.add("error:" + extra);
                return true;
            }
        });
        player.setSurface(new Surface(new SurfaceTexture(1)));
        player.setDataSource(path);
        player.prepareAsync();
        RobolectricHost.run(20);
        return player;
    }

    @Test
    public void anAudioPlayerPlaysARecording() throws Exception {
        app = App.preview(new RecorderConfig().setVideoSize(480, 640));
        // A recording made by the running app is the player's data source.
        File file = app.record("play.rdrec", 25);
        AudioPlayer player = player(file.getPath());
        final List<Integer> progress = new ArrayList<Integer>();
        player.setProgressListener(new AudioPlayer.onProgressListener() {
            public void onProgress(int value) {
                progress.add(value);
            }
        });
        assertEquals(Arrays.asList("prepared"), heard);
        assertNotNull(((ShadowRdMediaPlayer) Shadow.extract(player)).surface);
        assertEquals(480, player.getVideoWidth());
        int duration = player.getDuration();
        // The duration is the failure message, so a short recording shows its actual length.
        assertTrue(String.valueOf(duration), duration > 500);

        player.start();
        assertTrue(player.isPlaying());
        RobolectricHost.run(350);
        // After 350 ms of host time, playback has moved at least 300 ms.
        assertTrue(player.getCurrentPosition() >= 300);
        player.pause();
        int paused = player.getCurrentPosition();
        RobolectricHost.run(100);
        // While paused, 100 ms of host time leaves the position unchanged.
        assertEquals(paused, player.getCurrentPosition());
        assertFalse(player.isPlaying());
        assertFalse(progress.isEmpty());

        // Seeking to 100 ms before the end and running 200 ms plays past the end, so completion
        // follows prepared and the player stops.
        player.seekTo(duration - 100);
        player.start();
        RobolectricHost.run(200);
        assertEquals(Arrays.asList("prepared", "completion"), heard);
        assertFalse(player.isPlaying());
        player.release();
        // After release the position reads -1.
        assertEquals(-1, player.getCurrentPosition());
    }

    @Test
    public void aPlayerReportsAFileItCantOpen() throws Exception {
        app = App.prepare(new RecorderConfig());
        AudioPlayer player = player(new File(app.activity.getFilesDir(), "missing.m4a").getPath());
        assertEquals(Arrays.asList("error:-1004"), heard);
        // A player that failed to prepare reports 0 duration and is not a mix source; the list
        // reads null rather than empty.
        assertEquals(0, player.getDuration());
        assertNull(RecorderManager.getMediaPlayers());
    }

    @Test
    public void preparedPlayersAreMixSourcesUntilRemoved() throws Exception {
        app = App.preview(new RecorderConfig());
        File file = app.record("mix.rdrec", 10);
        AudioPlayer player = player(file.getPath());
        // A prepared player becomes a mix source both in RecorderManager and in the engine's
        // player list.
        assertArrayEquals(new RdMediaPlayer[]{player}, RecorderManager.getMediaPlayers());
        assertArrayEquals(new RdMediaPlayer[]{player}, engine().players);
        // A null target takes the player out of the sources, and a RectF puts it back; with no
        // players left the list is null.
        player.setMixVideoTarget(null);
        assertNull(RecorderManager.getMediaPlayers());
        player.setMixVideoTarget(new RectF(0, 0, 0.5f, 0.5f));
        assertArrayEquals(new RdMediaPlayer[]{player}, RecorderManager.getMediaPlayers());
        // Frames are drawn so the renderer picks up the current player list.
        app.frames(5);
        ShadowGL2Renderer renderer = Shadow.extract(ReflectionHelpers.getField(app.view(), "renderer"));
        assertArrayEquals(new RdMediaPlayer[]{player}, renderer.players);
        player.release();
        assertNull(RecorderManager.getMediaPlayers());
    }

    @Test
    public void mixAudioAndMixEncodeReachTheEngineWhenRecordingStarts() throws Exception {
        // Mix audio and factor are set before the preview exists; they are kept and passed to the
        // engine once startRecord runs.
        RecorderCore.enableMixAudio(true);
        RecorderCore.setMixFactor(40);
        app = App.preview(new RecorderConfig());
        // Here enableMixEncode returns the state just asked for: true on enabling, false on
        // disabling at the end.
        assertTrue(RecorderCore.enableMixEncode(true));
        assertTrue(RecorderCore.isEnableMixAudio());
        assertEquals(40, RecorderCore.getMixFactor());
        RecorderCore.startRecord(new File(app.activity.getFilesDir(), "mixed.rdrec").getPath());
        app.frames(3);
        assertTrue(engine().mixAudio);
        // A factor of 40 reaches the engine as 0.4, the percentage divided by 100, and mix encode
        // shows up as setting 9 with value 1.
        assertEquals(0.4, engine().mixFactor, 1e-9);
        assertArrayEquals(new int[]{1}, engine().settings.get(9));
        assertFalse(RecorderCore.enableMixEncode(false));
    }

    @Test
    public void mixingChangedWhileRecordingReachesTheEngine() throws Exception {
        app = App.preview(new RecorderConfig());
        RecorderCore.enableMixAudio(true);
        RecorderCore.startRecord(new File(app.activity.getFilesDir(), "remix.rdrec").getPath());
        app.frames(3);
        // While recording, a factor of 30 reaches the engine at once as 0.3, without drawing
        // frames.
        RecorderCore.setMixFactor(30);
        assertEquals(0.3, engine().mixFactor, 1e-9);
        RecorderCore.enableMixAudio(false);
        assertFalse(engine().mixAudio);
    }

    @Test
    public void theSoundFileAndSpeedComeFromTheStartInfo() throws Exception {
        app = App.preview(new RecorderConfig());
        // The sound file path and speed 2.0 passed to startRecord reach the engine, and with a
        // sound file given the engine takes no audio chunks.
        RecorderCore.startRecord(new File(app.activity.getFilesDir(), "sound.rdrec").getPath(), "/music/song.m4a", 2.0);
        app.frames(10);
        assertEquals("/music/song.m4a", engine().soundPath);
        assertEquals(2.0, engine().speed, 1e-9);
        assertEquals(0, engine().audioChunks);
    }

    @Test
    public void theCameraTargetIsReadByTheRenderer() {
        app = App.preview(new RecorderConfig());
        app.frames(3);
        // The target and its offset are set after 3 frames and are read by the renderer on the
        // next frame.
        RecorderCore.setCameraTarget(new RectF(0.1f, 0.2f, 0.5f, 0.6f));
        RecorderCore.setCameraTargetOff(0.3f);
        app.frames(1);
        ShadowGL2Renderer renderer = Shadow.extract(ReflectionHelpers.getField(app.view(), "renderer"));
        assertEquals(new RectF(0.1f, 0.2f, 0.5f, 0.6f), renderer.cameraTarget);
        assertEquals(0.3f, renderer.cameraTargetOff, 0f);
    }

    @Test
    public void encryptionMarksAFileOnce() throws Exception {
        app = App.preview(new RecorderConfig());
        File file = app.record("secret.rdrec", 5);
        long length = file.length();
        // Before encryption the check returns 0. The first encrypt returns 0 and marks the file,
        // and the check then returns 1. A second encrypt returns 1 and adds nothing, so the file
        // grows by 6 bytes only once. A path with no file returns -1.
        assertEquals(0, RecorderCore.apiIsRDEncyptVideo(file.getPath()));
        assertEquals(0, RecorderCore.apiRDVideoEncypt(file.getPath()));
        assertEquals(1, RecorderCore.apiIsRDEncyptVideo(file.getPath()));
        assertEquals(1, RecorderCore.apiRDVideoEncypt(file.getPath()));
        assertEquals(length + 6, file.length());
        assertEquals(-1, RecorderCore.apiRDVideoEncypt(file.getPath() + ".none"));
    }
}
