/*
 * Holds class-locked static state for face stickers. updateOsd builds a matrix from camera face
 * coordinates to a preview of the given size, and on its first call creates a FrameShotController
 * loaded from the sticker directory. drawFaces maps each detected face through that matrix and has
 * the controller draw onto a preview-sized bitmap. reset stops and drops the controller, so the
 * next updateOsd loads it again. setLandscape picks the fallback sticker angle used when eye
 * positions are missing. Every method synchronizes on the class, so updates and draws from
 * different threads do not interleave.
 */
package com.rd.video.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Camera;

import java.io.File;

/**
 * 人脸贴纸：贴纸目录为应用files目录下的frame_shot
 */
final class OsdHelper {

    private static final String STICKER_DIR = "frame_shot";

    private static FrameShotController controller;
    private static final Matrix faceMatrix = new Matrix();
    private static int previewWidth;
    private static int previewHeight;
    private static boolean landscape;

    private OsdHelper() {
    }

    /**
     * 更新人脸坐标到预览坐标的映射，首次调用时加载贴纸
     */
    static synchronized void updateOsd(Context context, int cameraId, int rotation, int width, int height) {
        previewWidth = width;
        previewHeight = height;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // 人脸坐标为-1000..1000
        faceMatrix.setScale(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? -1 : 1, 1);
        faceMatrix.postRotate(rotation);
        faceMatrix.postScale(width / 2000f, height / 2000f);
        faceMatrix.postTranslate(width / 2f, height / 2f);
        // Loads the stickers only once; later calls just rebuild the matrix and store the size.
        if (controller == null) {
            controller = new FrameShotController(context);
            controller.load(new File(context.getFilesDir(), STICKER_DIR).getAbsolutePath());
        }
    }

    static synchronized void reset() {
        if (controller != null) {
            controller.stop();
            controller = null;
        }
    }

    static synchronized void setLandscape(boolean isLandscape) {
        landscape = isLandscape;
    }

    /**
     * @return 在每张人脸处绘制了贴纸的预览大小的位图，无贴纸或无人脸时为null
     */
    static synchronized Bitmap drawFaces(Camera.Face[] faces) {
        if (controller == null || !controller.isRunning() || faces == null || faces.length == 0
                || previewWidth <= 0 || previewHeight <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (Camera.Face face : faces) {
            RectF rect = new RectF(face.rect);
            faceMatrix.mapRect(rect);
            int[] leftEye = mapPoint(face.leftEye);
            int[] rightEye = mapPoint(face.rightEye);
            int[] mouth = mapPoint(face.mouth);
            // A face without a mouth position uses the centre of its mapped rectangle instead.
            if (mouth == null) {
                mouth = new int[]{(int) rect.centerX(), (int) rect.centerY()};
            }
            // Without both eyes the angle falls back to 90 in landscape or 0 otherwise. With both
            // eyes it is the angle of the eye line: a left eye at (100, 200) and a right eye at
            // (200, 300) give atan2(100, 100) = 45 degrees.
            int rotation = landscape ? 90 : 0;
            if (leftEye == null || rightEye == null) {
                leftEye = null;
                rightEye = null;
            } else {
                rotation = (int) Math.toDegrees(Math.atan2(rightEye[1] - leftEye[1], rightEye[0] - leftEye[0]));
            }
            controller.draw(canvas, rotation, previewWidth, previewHeight, 0, 0, leftEye, rightEye, mouth, rect);
        }
        return bitmap;
    }

    private static int[] mapPoint(Point point) {
        if (point == null) {
            return null;
        }
        float[] xy = {point.x, point.y};
        faceMatrix.mapPoints(xy);
        return new int[]{(int) xy[0], (int) xy[1]};
    }
}
