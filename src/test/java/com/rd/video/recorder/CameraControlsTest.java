/*
 * Robolectric tests of the camera controls on RecorderCore: switching between front and back,
 * torch, autofocus by call or by shake, the zoom handler, the exposure range, metering areas,
 * display orientation, and the shake detector on its own. Most tests build a previewing App and
 * inspect the view's camera through its ShadowCamera, while tearDown calls exit so settings do not
 * leak between tests. Sensor input is simulated by pushing accelerometer events to the registered
 * listeners. Display rotation is set through the shadow Display.
 */
package com.rd.video.recorder;

import android.content.Context;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import com.rd.example.RobolectricHost;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.api.RecorderCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraControlsTest {

    private App app;

    @After
    public void tearDown() {
        // Tests that never build an App leave app null, so there is nothing to exit.
        if (app != null) {
            app.exit();
        }
    }

    private ShadowCamera camera() {
        // Read afresh on each call, so it follows whatever camera the view holds at that moment.
        return shadowOf(app.view().camera);
    }

    private void displayRotation(int rotation) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        shadowOf(wm.getDefaultDisplay()).setRotation(rotation);
    }

    private static void accelerometer(float x, float y, float z) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The event goes straight to the listeners registered with the sensor manager, so its
        // effect can be checked right after the call.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, y, z}).build());
    }

    @Test
    public void switchCameraTogglesFrontAndBackAndKeepsRecording() throws Exception {
        app = App.preview(new RecorderConfig());
        assertTrue(RecorderCore.isFaceFront());
        assertEquals(1, ((ShadowRecorder) Shadow.extract(app.view().recorder)).settings.get(3)[13]);
        assertTrue(RecorderCore.switchCamera());
        app.frames(1);
        assertFalse(RecorderCore.isFaceFront());
        // After switching away from the front camera, camera id 0 is the one opened last.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        RecorderCore.startRecord(new File(app.activity.getFilesDir(), "s.rdrec").getPath());
        app.frames(5);
        // A switch during a recording must not end it: afterwards the front camera is back,
        // recording goes on and the preview runs.
        assertTrue(RecorderCore.switchCamera());
        app.frames(5);
        assertTrue(RecorderCore.isFaceFront());
        assertTrue(RecorderCore.isRecording());
        assertTrue(camera().isPreviewing());
    }

    @Test
    public void aSwitchToACameraThatFailsLeavesTheNextSwitchFree() {
        app = App.preview(new RecorderConfig());
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The camera table is replaced with two front-facing entries, ids 1 and 2.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(1, front);
        ShadowCamera.addCameraInfo(2, front);
        // camera 0 is gone: switching to it fails
        assertFalse(RecorderCore.switchCamera());
        // The failed switch must not leave switching blocked: the next call succeeds and the new
        // camera previews.
        assertTrue(RecorderCore.switchCamera());
        assertTrue(camera().isPreviewing());
    }

    @Test
    public void flashModeTurnsTheTorchOnAndOff() {
        Camera back = Camera.open(0);
        // Torch support is set on the back camera's parameters before the recorder opens it, and
        // the camera is released so the recorder can open it.
        shadowOf(back.getParameters()).setSupportedFlashModes("off", "torch");
        back.release();
        // setEnableFront(false) starts the preview on the back camera, the one given the torch
        // mode.
        app = App.preview(new RecorderConfig().setEnableFront(false));
        assertTrue(RecorderCore.setFlashMode(true));
        assertTrue(RecorderCore.getFlashMode());
        assertEquals("torch", app.view().camera.getParameters().getFlashMode());
        // Turning the flash off sets "off", the other mode listed as supported.
        RecorderCore.setFlashMode(false);
        assertFalse(RecorderCore.getFlashMode());
        assertEquals("off", app.view().camera.getParameters().getFlashMode());
    }

    @Test
    public void cameraAutoFocusFocuses() {
        app = App.preview(new RecorderConfig());
        RecorderCore.cameraAutoFocus();
        RobolectricHost.run(50);
        assertTrue(camera().hasRequestedAutoFocus());
    }

    @Test
    public void aShakeFocusesWhenAutoFocusIsEnabled() throws Exception {
        app = App.preview(new RecorderConfig().setEnableAutoFocus(true));
        // A rest reading, two jolted readings, a wait, then one more jolted reading; with
        // autofocus enabled this sequence must lead to a focus request.
        accelerometer(0, 0, 9);
        accelerometer(6, 0, 9);
        accelerometer(6, 0, 9);
        // Waits 600 ms of real time between the jolted readings and the last one, rather than
        // running the host.
        Thread.sleep(600);
        accelerometer(6, 0, 9);
        RobolectricHost.run(50);
        assertTrue(camera().hasRequestedAutoFocus());
    }

    @Test
    public void theZoomHandlerGetsTheCameraAndItsZoomIsApplied() {
        Camera front = Camera.open(1);
        // The front camera's parameters report zoom support and a maximum of 10 before the preview
        // opens it.
        front.getParameters().set("zoom-supported", "true");
        front.getParameters().set("max-zoom", 10);
        front.release();
        final List<String> calls = new ArrayList<String>();
        RecorderCore.setCameraZoomHandler(new ICameraZoomHandler() {
            public void setMainCamera(Camera camera) {
                calls.add("camera");
            }

            public void initializeZoom() {
                calls.add("init");
            }

            public void setZoomState(int state) {
                calls.add("zoom" + state);
            }

            public int getZoomValue() {
                // The handler reports zoom 3, the value the camera parameters are expected to hold
                // after the frames.
                return 3;
            }

            public void setState(int state) {
                calls.add("state" + state);
            }
        });
        app = App.preview(new RecorderConfig());
        app.frames(3);
        // setMainCamera is heard before initializeZoom, and setState is heard with both 1 and 0.
        assertTrue(calls.toString(), calls.indexOf("camera") < calls.indexOf("init"));
        assertTrue(calls.contains("state1"));
        assertTrue(calls.contains("state0"));
        assertEquals(3, app.view().camera.getParameters().getZoom());
    }

    @Test
    public void exposureIsReadAndSetWithinTheCameraRange() {
        app = App.preview(new RecorderConfig().setExposureCompensation(2));
        assertEquals(2, RecorderCore.getExposureCompensation());
        // Here the camera's range is -6 to 6: both ends are accepted, and values one past either
        // end are refused, leaving the current value at 6.
        assertEquals(-6, RecorderCore.getMinExposureCompensation());
        assertEquals(6, RecorderCore.getMaxExposureCompensation());
        assertTrue(RecorderCore.setExposureCompensation(-6));
        assertTrue(RecorderCore.setExposureCompensation(6));
        assertEquals(6, RecorderCore.getExposureCompensation());
        assertFalse(RecorderCore.setExposureCompensation(7));
        assertFalse(RecorderCore.setExposureCompensation(-7));
        assertEquals(6, RecorderCore.getExposureCompensation());
    }

    @Test
    public void showListSetsTheMeteringAreasTheCameraTakes() {
        app = App.preview(new RecorderConfig());
        ArrayList<RectF> areas = new ArrayList<RectF>();
        // The area is passed in camera coordinates and read back unchanged; with a second area the
        // call returns false.
        areas.add(new RectF(-100, -100, 100, 100));
        assertTrue(RecorderCore.setShowList(areas));
        Camera.Area area = app.view().camera.getParameters().getMeteringAreas().get(0);
        assertEquals(-100, area.rect.left);
        assertEquals(100, area.rect.bottom);
        areas.add(new RectF(0, 0, 10, 10));
        assertFalse(RecorderCore.setShowList(areas));
    }

    @Test
    public void orientationFollowsTheDisplayAndTheUser() {
        app = App.preview(new RecorderConfig().setEnableFront(false));
        // Back camera with the display at rotation 0 gives a preview orientation of 90; with the
        // display at rotation 90 it becomes 0.
        assertEquals(90, camera().getDisplayOrientation());
        displayRotation(Surface.ROTATION_90);
        // The orientation is checked only after a sensor event follows the rotation change.
        accelerometer(9.8f, 0, 0);
        assertEquals(0, camera().getDisplayOrientation());

        RecorderCore.setOrientation(90);
        assertEquals(90, app.view().userRotation);

        // With orientation disabled, recycling and preparing again yields a view with no
        // orientation listener; exit turns orientation back on.
        RecorderCore.UnnableOrientation();
        RecorderCore.recycleCameraView();
        RecorderCore.onPrepare(app.layout, app);
        assertNull(ReflectionHelpers.getField(app.view(), "orientationListener"));
    }

    @Test
    public void displayOrientationCompensatesFrontMirroring() {
        RobolectricHost.registerCameras();
        // Each case is {display rotation, camera id, expected}; for example, display 90 on camera
        // 0 gives 0, and display 180 on camera 1 gives 270.
        int[][] cases = {{0, 0, 90}, {90, 0, 0}, {270, 0, 180}, {0, 1, 90}, {90, 1, 0}, {270, 1, 180}, {180, 1, 270}};
        for (int[] c : cases) {
            int result = ReflectionHelpers.callStaticMethod(CameraCoderBaseView.class, "computeDisplayOrientation",
                    ClassParameter.from(int.class, c[0]), ClassParameter.from(int.class, c[1]));
            assertEquals("rotation " + c[0] + " camera " + c[1], c[2], result);
        }
    }

    @Test
    public void shakeDetectorReportsAJoltFollowedByCalmOnce() throws Exception {
        RobolectricHost.registerCameras();
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShakeDetector detector = ShakeDetector.getInstance(RuntimeEnvironment.getApplication());
        final int[] shakes = {0};
        detector.setListener(new ShakeDetector.ShakeListener() {
            public void onShake() {
                shakes[0]++;
            }
        });
        detector.start();
        // A rest reading and three readings jolted by 3 on x do not report a shake yet.
        accelerometer(0, 0, 9);
        accelerometer(3, 0, 9);
        accelerometer(3, 0, 9);
        accelerometer(3, 0, 9);
        assertEquals(0, shakes[0]);
        Thread.sleep(600);
        // After the 600 ms wait, two more readings at the jolted value report exactly one shake,
        // not one for each reading.
        accelerometer(3, 0, 9);
        accelerometer(3, 0, 9);
        assertEquals(1, shakes[0]);

        // With paused set, the same pattern reports nothing and the count stays at 1.
        detector.paused = true;
        accelerometer(0, 0, 9);
        accelerometer(3, 0, 9);
        Thread.sleep(600);
        accelerometer(3, 0, 9);
        accelerometer(3, 0, 9);
        assertEquals(1, shakes[0]);
        detector.recycle();
    }
}
