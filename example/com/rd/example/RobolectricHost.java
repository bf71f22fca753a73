/*
 * The host's part of running the example (and the tests) under Robolectric:
 * what Android's window system, camera and microphone would do, done with
 * Robolectric's own stand-ins. It registers a back and a front camera, paces
 * the microphone in real time, shows the window and reports the SurfaceViews'
 * surfaces, delivers camera frames to the view that listens for them, and runs
 * the main looper.
 */
package com.rd.example;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class RobolectricHost {

    private RobolectricHost() {
    }

    /** camera 0 faces back, camera 1 faces front */
    public static void registerCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Orientation is the sensor rotation in degrees; the back and front cameras differ by 180.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    /** a microphone that gives silence at 44.1 kHz in real time */
    public static void pacedMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    // Each short counts as one sample at 44100 Hz, with a wait of at least 1 ms:
                    // 4410 shorts wait 100 ms. The array is left as it is and reported as fully
                    // read.
                    Thread.sleep(Math.max(1, sizeInShorts * 1000L / 44100));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see it.
                    Thread.currentThread().interrupt();
                }
                return sizeInShorts;
            }
        });
    }

    /** the window system showing the window and creating and sizing every surface under root */
    public static void reportSurfaces(View root, int width, int height) {
        // Visibility is dispatched first, so the views count as shown before their surfaces
        // appear.
        root.getRootView().dispatchWindowVisibilityChanged(View.VISIBLE);
        for (SurfaceView view : surfaceViews(root)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            // The callbacks are copied, so a callback that adds or removes callbacks while being
            // called does not disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 1, width, height);
            }
        }
    }

    /** the window system destroying every surface under root */
    public static void destroySurfaces(View root) {
        for (SurfaceView view : surfaceViews(root)) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /** the camera delivering a frame: to the preview texture's listener, or as a preview callback */
    public static void deliverFrame(View root, byte[] nv21) {
        // Only the first matching view in breadth-first order gets the frame. A texture listener
        // gets a null SurfaceTexture and nv21 goes unused; a preview callback gets nv21 with a
        // null Camera. With no match, nothing happens.
        for (View view : all(root)) {
            if (view instanceof SurfaceTexture.OnFrameAvailableListener) {
                ((SurfaceTexture.OnFrameAvailableListener) view).onFrameAvailable(null);
                return;
            }
            if (view instanceof Camera.PreviewCallback) {
                ((Camera.PreviewCallback) view).onPreviewFrame(nv21, null);
                return;
            }
        }
    }

    /** lets the main looper run for about ms milliseconds, while other threads work */
    public static void run(long ms) {
        // Steps of 10 ms, with real sleeps between them, let encoder and audio threads keep pace
        // with the looper clock. ms rounds up to a multiple of 10: run(45) takes 5 steps. ms of 0
        // or less takes no step.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A final idle runs whatever is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<SurfaceView> surfaceViews(View root) {
        List<SurfaceView> list = new ArrayList<SurfaceView>();
        for (View view : all(root)) {
            if (view instanceof SurfaceView) {
                list.add((SurfaceView) view);
            }
        }
        return list;
    }

    /**
     * Breadth-first walk: the list grows while it is read, so it ends with root and every
     * descendant. The index loop lets the list grow; a for-each loop would throw.
     */
    private static List<View> all(View root) {
        List<View> list = new ArrayList<View>();
        list.add(root);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) list.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    list.add(group.getChildAt(j));
                }
            }
        }
        return list;
    }
}
