/*
 * Tests the device check that sends blacklisted devices down the camera-preview recording path,
 * and how configurePreviewSize picks a preview size from the camera's supported sizes. tearDown
 * clears RecordDeviceChecker's static extraBlacklist, which one test fills.
 */
package com.rd.video.recorder;

import android.hardware.Camera;

import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreviewPathTest {

    private App app;

    @After
    public void tearDown() {
        // The extra blacklist is static, so it is reset to null; otherwise "pixel" would stay
        // listed for later tests.
        ReflectionHelpers.setStaticField(RecordDeviceChecker.class, "extraBlacklist", null);
        if (app != null) {
            app.exit();
        }
    }

    @Test
    public void aBlacklistedDeviceRecordsFromPreviewFrames() throws Exception {
        ShadowBuild.setBrand("samsung");
        ShadowBuild.setModel("N7100");
        app = App.preview(new RecorderConfig());
        // A lower-case "samsung" brand here and an upper-case "SAMSUNG" in the other tests both
        // get the blacklisted path.
        assertTrue(app.view() instanceof CameraPreviewView);
        File file = app.record("p.rdrec", 20);
        app.assertHeardRecording(file);
        // More than 15 frames' worth of bytes in a 20-frame recording shows that preview frames
        // were written to the file.
        assertTrue(String.valueOf(file.length()), file.length() > 15 * app.frame.length);
    }

    @Test
    public void theRecordLevelFollowsBothBlacklists() {
        ShadowBuild.setBrand("Google");
        ShadowBuild.setModel("Pixel");
        // An unlisted device gets level 2 and a blacklisted one gets level 1; adding lower-case
        // "pixel" to the extra list also gives level 1 for the model "Pixel".
        assertEquals(2, RecordDeviceChecker.getRecordLevel());
        ShadowBuild.setBrand("SAMSUNG");
        ShadowBuild.setModel("N7100");
        assertEquals(1, RecordDeviceChecker.getRecordLevel());
        ShadowBuild.setBrand("Google");
        ShadowBuild.setModel("Pixel");
        ArrayList<String> extra = new ArrayList<String>();
        extra.add("pixel");
        ReflectionHelpers.setStaticField(RecordDeviceChecker.class, "extraBlacklist", extra);
        assertEquals(1, RecordDeviceChecker.getRecordLevel());
    }

    @Test
    public void thePreviewSizeFitsTheSupportedSizes() {
        ShadowBuild.setBrand("SAMSUNG");
        ShadowBuild.setModel("N7100");
        app = App.preview(new RecorderConfig());
        CameraCoderBaseView view = app.view();
        // On this device the starting preview is 640x480.
        assertEquals(640, view.getVideoConfig().getPreviewWidth());
        assertEquals(480, view.getVideoConfig().getPreviewHeight());

        // a size of the same ratio, up to 1280, is taken
        Camera.Parameters params = view.camera.getParameters();
        // 800x600 is 4:3, and 960x720 is also 4:3 and no wider than 1280, so configurePreviewSize
        // takes it.
        shadowOf(params).addSupportedPreviewSize(960, 720);
        view.camera.setParameters(params);
        view.getVideoConfig().setPreviewSize(800, 600);
        view.configurePreviewSize();
        assertEquals(960, view.getVideoConfig().getPreviewWidth());

        // with none of the ratio, 640x480 is the fallback
        view.getVideoConfig().setPreviewSize(1280, 720);
        view.configurePreviewSize();
        assertEquals(640, view.getVideoConfig().getPreviewWidth());
        assertEquals(480, view.getVideoConfig().getPreviewHeight());

        // a low preview takes 640x360 where the camera has it, else 640x480
        RecorderCore.setEncoderConfig(new RecorderConfig().setEnableLowPreview(true));
        view.configurePreviewSize();
        assertEquals(480, view.getVideoConfig().getPreviewHeight());
        params = view.camera.getParameters();
        shadowOf(params).addSupportedPreviewSize(640, 360);
        view.camera.setParameters(params);
        view.configurePreviewSize();
        assertEquals(360, view.getVideoConfig().getPreviewHeight());
    }
}
