/*
 * Shows the camera preview on a child SurfaceView and feeds raw preview frames to the recorder
 * while recording. When a shot is requested, it also hands a frame to a background thread that
 * saves it as an image. Surface callbacks drive the camera life cycle: creation posts a delayed
 * open and setup, a change restarts the preview, and destruction cancels pending tasks and
 * releases the camera unless the recorder is still running. Switching cameras releases the current
 * one, then reopens the next id and reapplies size, rotation, preview, zoom and recording state.
 * Shot frames are copied into a shared ByteBuffer under the view's lock, then converted from NV21
 * to JPEG, mirrored, rotated, scaled, saved and broadcast.
 */
package com.rd.video.recorder;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.rd.lib.utils.BitmapUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.config.VideoConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

class CameraPreviewView extends CameraCoderBaseView implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private final String TAG = "CameraCoderView";
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * Sized in prepareBuffers to width*height*1.5 bytes and handed back to the camera after every
     * delivered frame.
     */
    private byte[] previewBuffer;// 摄像头数据缓存
    // 底层Frame数据缓存
    protected ByteBuffer frameBuffer;

    @Override
    public void onPreviewReady() {

    }

    @Override
    public void setCustomData(ICustomData customData) {
        this.customData = customData;
    }

    public CameraPreviewView(Context context) {
        super(context);
        // The view starts out treating its surface as usable; surfaceDestroyed and stopAll clear
        // this flag.
        surfaceAvailable = true;
        android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        surfaceView = new SurfaceView(getContext());
        addView(surfaceView, layoutParams);
        // Registering this view as the holder's callback is what lets surfaceCreated,
        // surfaceChanged and surfaceDestroyed drive opening and releasing the camera.
        surfaceView.getHolder().addCallback(this);
    }

    /**
     * Does nothing while no camera is open. The callback buffer is added before
     * setPreviewCallbackWithBuffer because the camera only fills buffers it has been given;
     * without one, frames are dropped.
     */
    @Override
    protected void startPreview() throws IOException {
        surfaceHolder = surfaceView.getHolder();
        if (camera != null) {
            camera.setPreviewDisplay(surfaceHolder);
            // 设置数据缓存
            camera.addCallbackBuffer(previewBuffer);
            camera.setPreviewCallbackWithBuffer(this);

            displayOrientation = getDisplayOrientation();

            camera.setDisplayOrientation(displayOrientation);// 旋转角度
            camera.startPreview();
            previewStarted = true;
            // The success info is posted only on a first open; during a camera switch it is
            // skipped because switchCamera sets switchingCamera, which reopenCamera clears in its
            // finally block.
            if (!switchingCamera) {
                RecorderManager.postInfo(1, "打开预览成功");
            }
        }
    }

    @Override
    protected void updateDisplayOrientation() {
        if (camera != null) {
            displayOrientation = getDisplayOrientation();

            camera.setDisplayOrientation(displayOrientation);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Posts prepareTask 50 ms after the configuration change. surfaceDestroyed removes it
        // again if it is still pending.
        postDelayed(prepareTask, 50);
    }

    @Override
    protected void prepareBuffers() {
        super.prepareBuffers();
        VideoConfig videoConfig = getVideoConfig();
        if (videoConfig != null) {
            // NV21 uses 1.5 bytes per pixel, so a 640x480 preview gives a 460800-byte buffer. With
            // no video config, the old buffer is kept.
            previewBuffer = new byte[(int) (videoConfig.getPreviewWidth() * videoConfig.getPreviewHeight() * 1.5)];
            focusCenter();
        }
    }

    @Override
    public boolean switchCamera() {
        // 切换前后摄像头
        switchingCamera = true;
        if (camera != null) {
            // Order matters here: stop the preview, detach the frame callback, release the camera,
            // and null the field so reopenCamera opens a fresh instance.
            camera.stopPreview();
            previewStarted = false;
            // NB: if you don't release the current camera before switching, you
            // app will crash
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;

        }
        previewStarted = false;
        int cameraCnt = getCameraCount();
        // Cycles through camera ids; with two cameras the id goes 0 to 1 and back to 0.
        cameraId = (cameraId + 1) % cameraCnt;
        // 摄像头预览
        return reopenCamera();
    }

    /**
     * Refocuses whenever the window regains focus. A failure in focusCenter is only logged, so it
     * never blocks the base handling that follows.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            try {
                focusCenter();
            } catch (Exception e) {
                LogUtil.i(TAG, e.getMessage());
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Returns false and logs if buffer preparation or any camera call throws, including when no
     * camera is open.
     */
    @Override
    protected boolean startRecording() {
        try {
            prepareRecording();
            // 设置数据缓存
            camera.addCallbackBuffer(previewBuffer);
            camera.setPreviewCallbackWithBuffer(this);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i(TAG, "doStartVideoRecord error!");
            return false;
        }
    }

    /**
     * Camera.open(int) exists only from API 9, so older systems open the default camera. Any
     * exception during reopening yields false, and switchingCamera is cleared in every case.
     */
    private boolean reopenCamera() {
        try {
            if (Build.VERSION.SDK_INT > 8) {
                camera = Camera.open(cameraId);
            } else {
                camera = Camera.open();
            }
            if (camera != null) {
                configurePreviewSize();

                recorder.setRotation(getCurrentRotation());
                recorder.setVideoConfig(getVideoConfig());
                startPreview();

                prepareRecording();
                // The zoom handler must be pointed at the new camera object, since the previous
                // one was released.
                if (zoomHandler != null) {
                    zoomHandler.setMainCamera(camera);
                    zoomHandler.initializeZoom();
                }
                invalidate();
                // If the switch happened mid-recording, recording carries on with the new camera.
                if (recording) {
                    resumeRecording();
                }
                focusCenter();
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            switchingCamera = false;
        }
    }

    private int frameCount = 0;

    /**
     * Runs 100 ms after the surface is created. It marks the surface usable, opens the camera and
     * configures it for the current rotation.
     */
    private Runnable startPreviewTask = new Runnable() {
        @Override
        public void run() {
            surfaceAvailable = true;
            openCamera();
            setupCamera(getCurrentRotation());

        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        LogUtil.e("xxxxxxx" + toString(), "surfaceCreated");

        postDelayed(startPreviewTask, 100);
    }

    /**
     * After the base handling, message 1 counts as consumed and every other message is reported as
     * unhandled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1) {
            return true;
        }
        return false;
    }

    /**
     * Fixes the surface buffer size to this view's own size, then restarts the preview and camera
     * setup. getVideoConfig is used without a null check, so it must be available by the time the
     * surface changes.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        VideoConfig videoConfig = getVideoConfig();
        LogUtil.e(toString(),videoConfig.getPreviewWidth()+"*"+videoConfig.getPreviewHeight()+"surfaceChanged" + width
                + "*" + height + "---" + getWidth() + "*" + getHeight());
        holder.setFixedSize(getWidth(), getHeight());

        restartPreview();
        setupCamera();
    }

    /**
     * Pending prepare and start tasks are cancelled first, so a late startPreviewTask cannot
     * reopen the camera after the surface is gone. The camera stays open while the recorder is
     * running.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceAvailable = false;
        removeCallbacks(prepareTask);
        removeCallbacks(startPreviewTask);

        release();
        if (!recorder.isRunning()) {
            releaseCamera();
        }
        LogUtil.e("surfaceDestroyed" + toString(), "surfaceDestroyed222");
    }

    /**
     * Unlike surfaceDestroyed, this releases the camera even while the recorder is running.
     */
    @Override
    public void stopAll() {
        surfaceAvailable = false;
        release();
        releaseCamera();
        Log.e("forceDestoryView----",toString());

    }

    /**
     * Frames reach the recorder only while recording and the recorder runs, and a set shot flag
     * also sends the frame to the async saver. The buffer is handed back on every frame because,
     * with buffered callbacks, the camera stops delivering frames once it has none left.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (this.camera != null) {
            if (recording && recorder.isRunning()) {
                sendFrame(data);
            }
            if (isShotFlagSet()) {
                processFrameAsync(data);
            }
            this.camera.addCallbackBuffer(previewBuffer);
        }

    }

    private void sendFrame(byte[] frameData) {
        recorder.pushCameraPreview(frameData);
    }

    /**
     * Returns null when no camera is open (the exception is caught), when parameters are
     * unavailable, or when the query throws.
     */
    @Override
    public List<String> getColorEffects() {
        List<String> effects = null;
        try {
            Camera.Parameters params = this.camera.getParameters();
            if (params == null) {
                return null;
            }
            effects = params.getSupportedColorEffects();
        } catch (Exception e) {
            effects = null;
        }
        return effects;
    }

    @Override
    public void releaseAll() {
        super.releaseAll();
        frameBuffer = null;
        surfaceHolder = null;
        surfaceView = null;
    }


    @Override
    public void onBusyChanged(boolean isBusy) {

    }

    /**
     * Swaps the video width and height when the display orientation is 90 or 270. For example, a
     * 640x480 video at orientation 90 yields {480, 640}.
     */
    @Override
    public int[] getPreviewSize() {
        VideoConfig videoConfig = getVideoConfig();
        int displayRotation = getDisplayOrientation();
        int previewSize[] = new int[2];
        if (displayRotation % 180 != 0) {
            previewSize[0] = videoConfig.getVideoHeight();
            previewSize[1] = videoConfig.getVideoWidth();
        } else {
            previewSize[0] = videoConfig.getVideoWidth();
            previewSize[1] = videoConfig.getVideoHeight();
        }

        return previewSize;
    }

    @Override
    protected void onViewEvent() {
    }

    @Override
    protected void setNewConfig() {
        Log.e(TAG,"setNewConfig------------------------>");
    }

    private FrameProcessor frameProcessor = null;

    /**
     * One processor is created per shot, and it copies the frame at once. A Java Thread can be
     * started only once, so it is started only while no shot is processing and its state is still
     * NEW; run then clears frameProcessor so the next shot builds a new one.
     */
    private void processFrameAsync(byte[] frame) {
        if (frameProcessor == null) {
            frameProcessor = new FrameProcessor(frame);
        }
        if (!isProcessing() && frameProcessor != null && frameProcessor.getState() == Thread.State.NEW) {
            frameProcessor.start();
        }
    }

    @Override
    protected void processPendingFrame() {
        if (isShotFlagSet()) {
            // Starts the prepared processor when a shot is pending and none is being processed.
            if (!isProcessing()) {
                if(frameProcessor!=null)
                    frameProcessor.start();
            }
        }
    }


    /**
     * Background thread that saves a single frame. Because the constructor copies the data on the
     * caller's thread, the camera buffer can be handed back straight away.
     */
    private class FrameProcessor extends Thread {
        public FrameProcessor(byte[] data) {
            synchronized (CameraPreviewView.this) {
                if (frameBuffer == null) {
                    frameBuffer = ByteBuffer.allocate(data.length);
                }
                if (frameBuffer.capacity() < data.length) {
                    frameBuffer = ByteBuffer.allocate(data.length);
                }
                // rewind resets the position to 0, so each copy starts at the beginning of a
                // reused buffer.
                frameBuffer.rewind();
                frameBuffer.put(data);
            }
        }

        @Override
        public void run() {
            setProcessing(true);
            Camera.Size size = null;
            // The preview size is read outside the lock. If no camera is open or the read throws,
            // size stays null and nothing is saved.
            try {
                if (camera != null) {
                    size = camera.getParameters().getPreviewSize();
                }
            } catch (Exception ex) {
                // 无法读取预览尺寸：不保存，下面复位处理状态
            }
            synchronized (CameraPreviewView.this) {
                if (size != null && frameBuffer != null) {
                    try {
                        saveFrame(size);
                    } catch (Exception ex) {
                        // A failed save still ends the shot: it broadcasts result -1 with no path
                        // and clears the flag so the frame is not retried.
                        synchronized (CameraPreviewView.this) {
                            if (recordConfig.isShotFlag()) {
                                Intent intent = BroadcastIntents.createShotIntent(-1, null);
                                getContext().sendBroadcast(intent);
                                recordConfig.setShotFlag(false);
                            }
                        }
                    }
                }
            }
            setProcessing(false);
            // Dropping the finished thread lets processFrameAsync create a fresh one for the next
            // shot.
            frameProcessor = null;
            synchronized (CameraPreviewView.this) {
                setProcessing(false);
            }
            System.gc();
        }

        private void saveFrame(Camera.Size size) throws IOException, Exception {
            // The frame is turned into a Bitmap by compressing NV21 to JPEG and decoding it back,
            // over the full preview rectangle.
            YuvImage image = new YuvImage(frameBuffer.array(), ImageFormat.NV21, size.width, size.height, null);

            Bitmap bitmap = null;
            Bitmap resizeBitmap = null;
            Matrix matrix = null;
            ByteArrayOutputStream baos = null;

            if (image != null) {
                baos = new ByteArrayOutputStream();
                // The intermediate JPEG uses at least quality 80; the configured quality applies
                // only when the final file is written.
                image.compressToJpeg(new Rect(0, 0, size.width, size.height), Math.max(80, recordConfig.quality), baos);
                bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
                if (baos != null) {
                    baos.close();
                }
                // 1.解决前置摄像头水平翻转
                matrix = new Matrix();
                // The front camera image is mirrored first and rotated afterwards, so the flip is
                // applied in the sensor's own orientation.
                int bmpWidth = bitmap.getWidth();
                int bmpHeight = bitmap.getHeight();
                if (isFrontCamera()) {
                    matrix.postScale(-1, 1);
                }
                // 2.解决旋转问题
                if (displayOrientation == 90) {
                    // Orientation 90 rotates by 90. Other values rotate by (360 - orientation) %
                    // 360, so 270 becomes 90, 180 stays 180, and 0 applies no rotation.
                    matrix.postRotate(90);
                } else {
                    int rotation = (360 - displayOrientation) % 360;
                    if (rotation != 0) {
                        matrix.postRotate(rotation);
                    }
                }
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bmpWidth, bmpHeight, matrix, true);
                final double videoRatio = rotated.getWidth() / (rotated.getHeight() + 0.0);
                final double cropRatio = recordConfig.cropX / (recordConfig.cropY + 0.0);
                // 3.调整输出大小
                if (recordConfig.cropY > 0 && recordConfig.cropX > 0) {
                    // Scaling keeps the frame's aspect ratio and fills the crop box on both sides.
                    // For example, a 480x640 frame (ratio 0.75) with a 300x300 crop (ratio 1.0)
                    // takes the last branch: height becomes 300 / 0.75 = 400, giving 300x400.
                    if (videoRatio == cropRatio) {
                        resizeBitmap = BitmapUtils.getScaleBitmap(rotated, recordConfig.cropX, recordConfig.cropY);
                    } else if (videoRatio > cropRatio) {
                        int nWidth = (int) (videoRatio * recordConfig.cropY);
                        resizeBitmap = BitmapUtils.getScaleBitmap(rotated, nWidth, recordConfig.cropY);
                    } else {
                        int nHeight = (int) (recordConfig.cropX / videoRatio);
                        resizeBitmap = BitmapUtils.getScaleBitmap(rotated, recordConfig.cropX, nHeight);
                    }
                } else {
                    // 未设置截图大小时保存原大小
                    resizeBitmap = rotated;
                }
                // 4.保存位图
                String path = getOutputPath();
                // getOutputPath supplies the destination, and the image is written with the
                // requested quality.
                BitmapUtils.saveBitmapToFile(resizeBitmap, recordConfig.quality, path);

                // When no crop is set, resizeBitmap is the same object as rotated; the isRecycled
                // checks stop it being recycled twice.
                if (!rotated.isRecycled()) {
                    rotated.recycle();
                }
                if (!resizeBitmap.isRecycled()) {
                    resizeBitmap.recycle();
                }
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmap = null;
                rotated = null;
                resizeBitmap = null;
                synchronized (CameraPreviewView.this) {
                    // Crop and quality return to their defaults after every shot, so each new shot
                    // must set its own. Success is broadcast with result 1 and the saved path.
                    recordConfig.cropX = 0;
                    recordConfig.cropY = 0;
                    recordConfig.quality = 80;
                    if (recordConfig.isShotFlag()) {
                        Intent intent = BroadcastIntents.createShotIntent(1, path);
                        getContext().sendBroadcast(intent);
                        recordConfig.setShotFlag(false);
                    }
                }
            }
            image = null;
        }
    }

    @Override
    protected int[] getDefaultPreviewSize() {
        // The fallback preview size is 640x480.
        return new int[]{640, 480};
    }

    /**
     * 相机配置完成时以美颜开关调用；预览帧模式不支持美颜
     */
    @Override
    protected void onBeautifyConfigured(boolean enabled) {
    }

    /**
     * Preparing to record here only reallocates the frame buffers.
     */
    @Override
    protected void prepareRecording() throws IOException {
        prepareBuffers();
    }

    /**
     * The recording buffers are set up before the OSD is initialised.
     */
    @Override
    protected void onRecordStarted() {
        startRecording();
        initOsd();
    }

    @Override
    protected void onRecycle() {
    }
}
