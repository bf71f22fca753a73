/*
 * Drives RecorderCore.screenshot through a Robolectric app and checks both the event the app hears
 * and the file that appears on disk. Each test builds an App into the shared app field, feeds it
 * frames and requests a shot. It then lets RobolectricHost run, feeds more frames and runs again
 * before reading app.events. A saved shot appears there as shot:1:<path> and a failed one as
 * shot:-1:null.
 */
package com.rd.video.recorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;

import com.rd.example.RobolectricHost;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * NATIVE graphics mode runs real Android graphics code, which the JPEG header checks and the pixel
 * reads below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {

    /**
     * Each test sets this field and tearDown exits it, so a test that fails midway still releases
     * its app.
     */
    private App app;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (app != null) {
            app.exit();
        }
    }

    private void assertJpeg(File file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills the out fields from the file header without building pixels;
        // a missing or undecodable file leaves outMimeType null, so the first assert fails.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(width, options.outWidth);
        assertEquals(height, options.outHeight);
    }

    @Test
    public void theGlPathSavesTheRenderedFrame() {
        app = App.preview(new RecorderConfig());
        app.frames(3);
        // The shot directory is never created by the test, so a pass also shows that saving
        // creates missing parent directories.
        File file = new File(app.activity.getFilesDir(), "shot/gl.jpg");
        RecorderCore.screenshot(true, file.getPath(), 360, 640, 0);
        RobolectricHost.run(350);
        app.frames(3);
        RobolectricHost.run(300);
        assertTrue(app.events.toString(), app.events.contains("shot:1:" + file.getPath()));
        assertJpeg(file, 360, 640);
    }

    @Test
    public void aShotThatCantBeWrittenIsReportedAsFailed() {
        app = App.preview(new RecorderConfig());
        app.frames(3);
        File dir = new File(app.activity.getFilesDir(), "shot/taken.jpg");
        // A directory sitting at the target path makes the JPEG write fail; mkdirs must return
        // true so that the directory is new.
        assertTrue(dir.mkdirs());
        RecorderCore.screenshot(true, dir.getPath(), 360, 640, 0);
        RobolectricHost.run(350);
        app.frames(3);
        RobolectricHost.run(300);
        assertTrue(app.events.toString(), app.events.contains("shot:-1:null"));
        assertFalse(app.heard("shot:1"));
    }

    /**
     * Robolectric's YuvImage can't encode a JPEG (compressToJpeg returns false), so here the
     * preview frame's shot takes the failure path, which must reach the app.
     */
    @Test
    public void theCameraPreviewPathReportsTheNextPreviewFramesShot() {
        // Brand and model are set before App.preview builds the view, because the test relies on
        // this device taking the camera preview path.
        ShadowBuild.setBrand("SAMSUNG");
        ShadowBuild.setModel("N7100");
        app = App.preview(new RecorderConfig());
        RecorderCore.screenshot(true, new File(app.activity.getFilesDir(), "cp.jpg").getPath(), 240, 320, 0);
        // The request only raises the view's shot flag; the shot itself waits for a later preview
        // frame.
        assertTrue(app.view().isShotFlagSet());
        app.frames(3);
        RobolectricHost.run(300);
        // Exactly one failure is expected: three frames give a single report for the one request,
        // not one report per frame.
        assertEquals(app.events.toString(), 1, Collections.frequency(app.events, "shot:-1:null"));
        assertFalse(app.view().isShotFlagSet());

        // a frame processed as the camera closes is skipped, and the next shot is still taken
        Camera camera = app.view().camera;
        RecorderCore.screenshot(true, new File(app.activity.getFilesDir(), "cp2.jpg").getPath(), 240, 320, 0);
        // Clearing camera imitates a frame that arrives while the camera closes; processFrameAsync
        // is private, so reflection feeds it the app's frame.
        app.view().camera = null;
        ReflectionHelpers.callInstanceMethod(app.view(), "processFrameAsync", ClassParameter.from(byte[].class, app.frame));
        RobolectricHost.run(100);
        app.view().camera = camera;
        app.frames(3);
        RobolectricHost.run(300);
        // A second failure shows that the pending shot outlived the skipped frame and was taken on
        // a later one.
        assertEquals(app.events.toString(), 2, Collections.frequency(app.events, "shot:-1:null"));
    }

    /**
     * Sets the camera id, the display orientation and the private mirrored flag, then returns what
     * the private transformBitmap gives.
     */
    private Bitmap transform(CameraTextureView view, Bitmap bitmap, int cameraId, int orientation, boolean mirrored) {
        view.cameraId = cameraId;
        view.displayOrientation = orientation;
        ReflectionHelpers.setField(view, "mirrored", mirrored);
        return ReflectionHelpers.callInstanceMethod(view, "transformBitmap", ClassParameter.from(Bitmap.class, bitmap));
    }

    @Test
    public void transformBitmapMirrorsByCameraAndOrientation() {
        app = App.prepare(new RecorderConfig());
        CameraTextureView view = (CameraTextureView) app.view();
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        // Only (0,0) of the 4x2 bitmap is red, so red at (3,0) means a left-right mirror, red at
        // (0,1) a top-bottom flip, and assertSame means the input came back untouched.
        bitmap.setPixel(0, 0, Color.RED);

        assertEquals(Color.RED, transform(view, bitmap, 1, 90, false).getPixel(3, 0));
        assertSame(bitmap, transform(view, bitmap, 1, 90, true));
        assertEquals(Color.RED, transform(view, bitmap, 1, 0, false).getPixel(0, 1));
        assertEquals(Color.RED, transform(view, bitmap, 0, 90, false).getPixel(3, 0));
        assertEquals(Color.RED, transform(view, bitmap, 0, 180, false).getPixel(0, 1));
        assertSame(bitmap, transform(view, bitmap, 0, 270, false));
        assertEquals(Color.RED, transform(view, bitmap, 0, 270, true).getPixel(3, 0));
    }
}
