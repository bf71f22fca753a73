/*
 * Forwards each face-detection result to its handler's thread as a message, with what 501 and the
 * faces as obj.
 */
package com.rd.video.recorder;

import android.hardware.Camera;
import android.os.Handler;

/**
 * 人脸识别监听，将识别到的人脸交给FaceHandler
 */
class FaceListener implements Camera.FaceDetectionListener {

    private final Handler handler;

    FaceListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onFaceDetection(Camera.Face[] faces, Camera camera) {
        handler.obtainMessage(501, faces).sendToTarget();
    }
}
