/*
 * Tests the OSD overlay. A builder class or instance registered through RecorderCore gives the
 * recording view an overlay view and the engine an osd. A builder class without a (Context)
 * constructor gives neither, and recording carries on. releaseOsd takes the overlay off in the
 * middle of a recording. record() starts a 480x640 recording and draws 12 frames so the overlay
 * exists before anything is asserted.
 */
package com.rd.video.recorder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.rd.example.RobolectricHost;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OsdTest {

    /**
     * Smallest builder that yields a view, a TextView; registering it by class relies on its
     * public (Context) constructor.
     */
    public static class Caption extends OSDBuilder {
        public Caption(Context context) {
            super(context);
        }

        @Override
        protected View onCreateView(Context context, boolean landscape, int rotation) {
            TextView text = new TextView(context);
            text.setText("caption");
            return text;
        }
    }

    /**
     * Its only constructor takes a String, so the builder cannot be created from a Context, and
     * the test below shows such a class yields no overlay.
     */
    public static class NoContextCaption extends Caption {
        public NoContextCaption(String text) {
            super(null);
        }
    }

    private App app;

    @After
    public void tearDown() {
        if (app != null) {
            app.exit();
        }
    }

    /**
     * Shadow of the view's recorder engine, whose osd field holds what the engine overlays on the
     * recording.
     */
    private ShadowRecorder engine() {
        return Shadow.extract(app.view().recorder);
    }

    private void record() throws Exception {
        app = App.preview(new RecorderConfig().setVideoSize(480, 640));
        RecorderCore.startRecord(new File(app.activity.getFilesDir(), "o.rdrec").getPath());
        app.frames(12);
    }

    @Test
    public void aRegisteredBuilderOverlaysTheRecording() throws Exception {
        RecorderCore.registerOSDBuilder(Caption.class);
        assertTrue(RecorderCore.isRegistedOsd());
        record();
        assertTrue(app.view().overlayView instanceof TextView);
        assertNotNull(engine().osd);
        // The engine's osd is 640 wide for the 480x640 video size set in record().
        assertEquals(640, engine().osd.getWidth());
        assertTrue(RecorderCore.isOsded());
    }

    @Test
    public void aBuilderClassWithoutAContextConstructorGivesNoOverlay() throws Exception {
        RecorderCore.registerOSDBuilder(NoContextCaption.class);
        record();
        assertNull(app.view().overlayView);
        assertNull(engine().osd);
        assertFalse(RecorderCore.isOsded());
        assertTrue(RecorderCore.isRecording());
    }

    @Test
    public void releasingWhileRecordingRemovesTheOverlay() throws Exception {
        RecorderCore.registerOSD(new Caption(org.robolectric.RuntimeEnvironment.getApplication()));
        record();
        // The overlay is held before release so its parent can still be checked once the view
        // drops it.
        View overlay = app.view().overlayView;
        assertNotNull(engine().osd);
        app.view().releaseOsd();
        // The removal is asserted only after the host has run 300 ms, since it does not complete
        // within the releaseOsd call.
        RobolectricHost.run(300);
        assertNull(overlay.getParent());
        assertNull(engine().osd);
        assertTrue(RecorderCore.isRecording());
    }
}
