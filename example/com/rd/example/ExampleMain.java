/*
 * A Robolectric test that plays the example app end to end. It fakes two cameras and a real-time
 * microphone, sets up ExampleActivity and reports 720x1280 surfaces. It then records about three
 * seconds of blank frames to a file under the files directory and prints the file size. Finally it
 * destroys the surfaces and the activity.
 */
package com.rd.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Runs the example app under Robolectric: mvn -q test -Dtest=ExampleMain
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleMain {

    @Test
    public void run() throws Exception {
        RobolectricHost.registerCameras();
        RobolectricHost.pacedMicrophone();
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity app = controller.get();
        RobolectricHost.reportSurfaces(app.preview, 720, 1280);
        RobolectricHost.run(500);

        File file = new File(app.getFilesDir(), "example.rdrec");
        app.startRecording(file.getAbsolutePath());
        // 640 * 480 * 3 / 2 = 460800 bytes, the size of one NV21 frame at 640x480: a full luma
        // plane plus chroma at half that size.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // 3000 / 40 = 75 iterations of 40 ms each, roughly three seconds of frames at 25 fps.
        for (int i = 0; i < 3000 / 40; i++) {
            RobolectricHost.deliverFrame(app.preview, frame);
            RobolectricHost.run(40);
        }
        app.stopRecording();
        RobolectricHost.run(500);
        System.out.println("recorded " + file + ": " + file.length() + " bytes");

        RobolectricHost.destroySurfaces(app.preview);
        controller.pause().stop().destroy();
    }
}
