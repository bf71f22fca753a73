/*
 * Test harness that registers host cameras, microphone and accelerometer, starts a Robolectric
 * Activity, and runs RecorderCore initialize, setEncoderConfig and onPrepare against its layout.
 * Each callback becomes a string in events, such as "begin:1:/path", which heard and
 * assertHeardRecording match by prefix or exactly. Tests call prepare or preview first, then drive
 * frames and recordings through the host helpers, and finish with exit. exit stops recording,
 * tears the recorder down and resets the RecorderCore and RecorderManager settings that tests
 * change.
 */
package com.rd.video.recorder;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.RelativeLayout;

import com.rd.example.RobolectricHost;
import com.rd.recorder.api.IRecorderCallBack;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An app for the tests: an Activity with a RelativeLayout that it prepares the preview in, hearing every callback.
 */
class App implements IRecorderCallBack {

    final List<String> events = new ArrayList<String>();
    ActivityController<Activity> controller;
    Activity activity;
    RelativeLayout layout;
    /**
     * One 640x480 frame at 1.5 bytes per pixel: 640*480*3/2 = 460800 zero bytes, sent unchanged by
     * frames.
     */
    byte[] frame = new byte[640 * 480 * 3 / 2];

    static App prepare(RecorderConfig config) {
        RobolectricHost.registerCameras();
        RobolectricHost.pacedMicrophone();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The tests' getDefaultSensor(TYPE_ACCELEROMETER) lookups and the shake and orientation
        // checks rely on this sensor.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        App app = new App();
        app.controller = Robolectric.buildActivity(Activity.class).setup();
        app.activity = app.controller.get();
        app.layout = new RelativeLayout(app.activity);
        app.activity.setContentView(app.layout);
        RecorderCore.initialize(app.activity, "appId", "appKey", "appSecret");
        RecorderCore.setEncoderConfig(config);
        // Initialize comes first, then the encoder config, then onPrepare, which attaches the view
        // to layout and sends callbacks to this App.
        RecorderCore.onPrepare(app.layout, app);
        return app;
    }

    /** prepares and shows the preview */
    static App preview(RecorderConfig config) {
        App app = prepare(config);
        // Reports 720x1280 surfaces for the layout, then lets the host run so the preview can open
        // before the test continues.
        RobolectricHost.reportSurfaces(app.layout, 720, 1280);
        RobolectricHost.run(400);
        return app;
    }

    CameraCoderBaseView view() {
        // The recorder's view is expected as the layout's first child; the cast fails if any other
        // view sits there.
        return (CameraCoderBaseView) layout.getChildAt(0);
    }

    void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Each frame is followed by a run of the host, so work for one frame is handled before
            // the next arrives.
            RobolectricHost.deliverFrame(layout, frame);
            RobolectricHost.run(40);
        }
    }

    /** records frames into a file of the app's, then stops */
    File record(String name, int frames) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        RecorderCore.startRecord(file.getPath());
        frames(frames);
        RecorderCore.stopRecord();
        // The run after stopRecord leaves time for the end of recording to reach onRecordEnd
        // before the file is returned.
        RobolectricHost.run(300);
        return file;
    }

    /** the app heard the preview open, and the recording of file begin, progress and end */
    void assertHeardRecording(File file) {
        // The events list is the failure message, so a failing check shows everything that was
        // heard.
        assertTrue(events.toString(), heard("prepared:1"));
        assertTrue(events.contains("begin:1:" + file.getPath()));
        assertTrue(heard("progress:"));
        assertTrue(events.contains("end:1:" + file.getPath()));
    }

    boolean heard(String prefix) {
        for (String event : events) {
            if (event.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    void exit() {
        RecorderCore.stopRecord();
        RobolectricHost.run(100);
        RobolectricHost.destroySurfaces(layout);
        RecorderCore.onExit(activity);
        // Clearing callbacks, overlays, the zoom handler, mix audio, FaceU and orientation keeps a
        // setting made by one test from reaching the next.
        RecorderCore.setPreviewCallBack(null);
        RecorderCore.setTextureCallBack(null);
        RecorderCore.registerOSD(null);
        RecorderCore.registerOSDBuilder(null);
        RecorderCore.setCameraZoomHandler(null);
        RecorderCore.enableMixAudio(false);
        RecorderCore.enableFaceU(false);
        RecorderManager.orientationEnabled = true;
        // The Activity finishes its lifecycle last, after the recorder has been told to exit.
        controller.pause().stop().destroy();
    }

    @Override
    public void onPrepared(int result, String resultInfo) {
        events.add("prepared:" + result);
    }

    @Override
    public void onRecordBegin(int result, String resultInfo) {
        events.add("begin:" + result + ":" + resultInfo);
    }

    @Override
    public void onRecordProgress(int progress, int fps) {
        events.add("progress:" + progress + ":" + fps);
    }

    @Override
    public void onRecordEnd(int result, String resultInfo) {
        events.add("end:" + result + ":" + resultInfo);
    }

    @Override
    public void onRecordFailed(int result, String resultInfo) {
        events.add("failed:" + result + ":" + resultInfo);
    }

    @Override
    public void onScreenShot(int result, String path) {
        events.add("shot:" + result + ":" + path);
    }
}
