/*
 * Robolectric tests for the recorder's look settings: beautify, colour filters, camera colour
 * effects, and the preview and texture callbacks. Each test drives the static RecorderCore API
 * while an App preview runs, then checks what reached the renderer, the camera parameters or the
 * callbacks. Settings are made before or between app.frames calls, and renderer state is asserted
 * only after frames have run so the renderer has picked the change up. Each test keeps its App in
 * the app field so tearDown can exit it and clear the static low-GPU flag.
 */
package com.rd.video.recorder;

import android.hardware.Camera;

import com.rd.recorder.api.IRecorderPreivewCallBack;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LookTest {

    private App app;

    @After
    public void tearDown() {
        // The low-GPU flag is static in RecorderManager, so it is reset here; otherwise the true
        // set by the texture-callback test would carry into later tests in the same process.
        RecorderManager.setLowGpuPerformance(false);
        // app is still null when a test fails before creating it; the check keeps a
        // NullPointerException from hiding that failure.
        if (app != null) {
            app.exit();
        }
    }

    /**
     * Reads the view's private renderer field by reflection and returns its Robolectric shadow,
     * whose recorded fields (beautifyParams, filterParams, filters, textureId, renderedTexture)
     * the tests assert on; only valid once app is set.
     */
    private ShadowGL2Renderer renderer() {
        return Shadow.extract(ReflectionHelpers.getField(app.view(), "renderer"));
    }

    @Test
    public void beautifyAddsItsParamBesideTheFilter() {
        app = App.preview(new RecorderConfig().setEnableBeautify(false));
        assertTrue(RecorderCore.isSupportBeautify());
        RecorderCore.enableBeautify(true);
        app.frames(5);
        assertTrue(RecorderCore.isBeautifyEnabled());
        // With beautify on, the renderer's beautify params hold the selected filter id 0 followed
        // by a second value; with it off, only the filter id is left, as checked below.
        assertArrayEquals(new int[]{0, 65538}, renderer().beautifyParams);
        RecorderCore.enableBeautify(false);
        // One frame is enough for the renderer to drop the beautify value.
        app.frames(1);
        assertFalse(RecorderCore.isBeautifyEnabled());
        assertArrayEquals(new int[]{0}, renderer().beautifyParams);
    }

    @Test
    public void filtersAreListedAndSelected() {
        app = App.preview(new RecorderConfig().setEnableBeautify(false));
        // The supported effects are the filter ids as strings in numeric order, and the renderer
        // keeps each filter's data under its id, here 12.
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "12"), RecorderCore.getSupportedColorEffects());
        assertEquals("glow-filter-data", new String(renderer().filters.get(12)));
        RecorderCore.setColorEffect("12");
        app.frames(5);
        assertArrayEquals(new int[]{12}, renderer().beautifyParams);
        // The three-argument form splits across two params: the first id goes into beautifyParams
        // and the second into filterParams; the 0.5 is not asserted here.
        RecorderCore.setColorEffect("1", "3", 0.5);
        app.frames(1);
        assertArrayEquals(new int[]{1}, renderer().beautifyParams);
        assertArrayEquals(new int[]{3}, renderer().filterParams);
    }

    @Test
    public void filterIdsSortNumerically() {
        app = App.prepare(new RecorderConfig());
        CameraTextureView view = (CameraTextureView) app.view();
        // Both ids join the list whatever the boolean, and ordering is numeric: 7 comes before 10
        // even though "10" sorts before "7" as text.
        view.addValue(10, true);
        view.addValue(7, false);
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "7", "10"), view.getValues());
    }

    @Test
    public void theCameraPreviewPathUsesTheCameraColourEffects() {
        // This brand and model send the recorder down the camera-preview path, where beautify is
        // unsupported and the effects come from the front camera's "effect-values" parameter, set
        // here before App opens that camera.
        ShadowBuild.setBrand("SAMSUNG");
        ShadowBuild.setModel("N7100");
        Camera front = Camera.open(1);
        front.getParameters().set("effect-values", "none,mono,sepia");
        front.release();
        app = App.preview(new RecorderConfig());
        assertFalse(RecorderCore.isSupportBeautify());
        assertEquals(Arrays.asList("none", "mono", "sepia"), RecorderCore.getSupportedColorEffects());
        RecorderCore.setColorEffect("mono");
        // On this path the chosen effect is written into the open camera's parameters rather than
        // sent to the renderer.
        assertEquals("mono", app.view().camera.getParameters().getColorEffect());
    }

    @Test
    public void thePreviewCallBackGetsEachFrame() {
        // Each call is logged as "length:widthxheight", so one list shows both what was passed and
        // its size.
        final List<String> frames = new ArrayList<String>();
        IRecorderPreivewCallBack callBack = new IRecorderPreivewCallBack() {
            public void onPreviewFrame(byte[] nv21, int width, int height) {
                frames.add((nv21 == null ? 0 : nv21.length) + ":" + width + "x" + height);
            }
        };
        RecorderCore.setPreviewCallBack(callBack);
        app = App.preview(new RecorderConfig());
        int w = app.view().getVideoConfig().getPreviewWidth();
        int h = app.view().getVideoConfig().getPreviewHeight();
        // A full NV21 frame is w*h*3/2 bytes (640x480 gives 460800) and arrives with the preview
        // size; the 10-byte buffer on the next line fits no frame and reaches the callback as null
        // with 0x0.
        shadowOf(app.view().camera).invokePreviewCallback(new byte[w * h * 3 / 2]);
        shadowOf(app.view().camera).invokePreviewCallback(new byte[10]);
        assertEquals(Arrays.asList(w * h * 3 / 2 + ":" + w + "x" + h, "0:0x0"), frames);
        // Clearing the callback stops delivery, so the third frame is not logged and the count
        // stays 2.
        RecorderCore.setPreviewCallBack(null);
        shadowOf(app.view().camera).invokePreviewCallback(new byte[w * h * 3 / 2]);
        assertEquals(2, frames.size());

        // the back camera previews at another size: its frames are handed on whole
        Camera back = Camera.open(0);
        // Resetting the back camera's sizes and adding 1280x960 makes that its preview size; after
        // switchCamera its frame comes through whole: 1280*960*3/2 = 1843200, giving
        // "1843200:1280x960".
        shadowOf(back.getParameters()).initSupportedPreviewSizes();
        shadowOf(back.getParameters()).addSupportedPreviewSize(1280, 960);
        back.release();
        RecorderCore.setPreviewCallBack(callBack);
        assertTrue(RecorderCore.switchCamera());
        shadowOf(app.view().camera).invokePreviewCallback(new byte[1280 * 960 * 3 / 2]);
        assertEquals("1843200:1280x960", frames.get(2));
    }

    @Test
    public void theTextureCallBackReplacesTheRenderedTexture() {
        final List<Integer> textures = new ArrayList<Integer>();
        RecorderCore.setTextureCallBack(new IRecorderTextureCallBack() {
            // The callback receives the renderer's camera texture and returns 99, which the
            // renderer then draws in its place.
            public int onDrawFrame(int textureId, float[] textureMatrix, int type) {
                textures.add(textureId);
                return 99;
            }
        });
        Camera front = Camera.open(1);
        shadowOf(front.getParameters()).addSupportedPreviewSize(1280, 720);
        front.release();
        // With the low-GPU flag on, a 1280x720 video size still gets a preview height of 480, even
        // though the camera supports 1280x720.
        RecorderManager.setLowGpuPerformance(true);
        app = App.preview(new RecorderConfig().setVideoSize(1280, 720));
        app.frames(4);
        assertFalse(textures.isEmpty());
        assertEquals(renderer().textureId, (int) textures.get(0));
        assertEquals(99, renderer().renderedTexture);
        assertEquals(480, app.view().getVideoConfig().getPreviewHeight());
        // Once the callback is cleared, the renderer draws its own texture again, and
        // RecorderManager no longer holds a draw-frame listener.
        RecorderCore.setTextureCallBack(null);
        app.frames(2);
        assertEquals(renderer().textureId, renderer().renderedTexture);
        assertNull(RecorderManager.getDrawFrameListener());
    }
}
