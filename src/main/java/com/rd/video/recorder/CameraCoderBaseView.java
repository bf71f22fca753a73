/*
 * Abstract FrameLayout base for camera views that preview with android.hardware.Camera and feed a
 * Recorder. openCamera opens the camera, works out preview size, fps, focus, flash, exposure and
 * color effect, then hands the cached VideoConfig, AAC config and rotation to the recorder. For
 * recording, startRecord checks the state and stores the source info. startAudioRecording posts
 * MSG_START_RECORD to recordHandler and may start an AudioRecordThread that pushes PCM into the
 * recorder; on audio failure it falls back to video through MSG_AUDIO_ERROR. Face results go from
 * FaceListener to FaceHandler to FaceRunnable, which draws faceBitmap, while OsdRunnable grabs the
 * OSD overlay every 100 ms for recorder.updateOSD. Orientation and shake sensors run only while
 * the window is visible.
 */
package com.rd.video.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.rd.lib.utils.CoreUtils;
import com.rd.lib.utils.LogUtil;
import com.rd.recorder.config.AacConfig;
import com.rd.recorder.config.VideoConfig;
import com.rd.recorder.log.RecorderLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the open camera, the chosen cameraId, a lazily cached VideoConfig and the shot settings in
 * recordConfig, all shared by the preview, recording and overlay paths below.
 */
abstract class CameraCoderBaseView extends FrameLayout implements Handler.Callback {

    /**
     * Cache filled by getVideoConfig from RecorderManager. openCamera, clearVideoConfig and
     * recycle set it to null so the next read fetches current settings.
     */
    private VideoConfig videoConfig;

    /**
     * 设置自定义数据的回调接口
     */
    protected abstract void setCustomData(ICustomData cd);

    /**
     * 颜色过滤
     */
    private String colorEffect = Camera.Parameters.EFFECT_NONE;
    /**
     * 录制对像
     */
    protected final Recorder recorder;
    /**
     * Camera操作对像
     */
    protected Camera camera;
    /**
     * Index passed to Camera.open and Camera.getCameraInfo. The constructor sets it to 1 only when
     * there is more than one camera and front is enabled, otherwise 0.
     */
    protected int cameraId;
    /**
     * Degrees added to the display orientation in getCurrentRotation. setUserRotation changes it
     * only while the recorder is not running.
     */
    protected int userRotation = 0;
    /**
     * 处理Camera 缩放功能类
     */
    protected ICameraZoomHandler zoomHandler;
    /**
     * Built with this view as its Callback and handed to the Recorder, so recorder messages reach
     * handleMessage below.
     */
    private Handler handler;
    /**
     * OSD叠加视图
     */
    View overlayView;
    protected OSDBuilder osdBuilder;
    /**
     * 视频大小
     */
    private int[] previewSize = null;
    /**
     * 自定义数据扩展预留
     */
    protected ICustomData customData;
    /**
     * 是否录制标志
     */
    protected boolean recording;
    /**
     * 是否录制
     */
    protected boolean enabled = true;// 是否录像的开关
    /**
     * 是否开启录音
     */
    protected boolean audioEnabled = false;// 是否开启录音

    /**
     * Sets the flag that isCameraReady returns to startRecord.
     */
    protected void onCameraReady() {
        cameraReady = true;
    }

    /**
     * Camera横向还是纵向 Orientation.
     */
    protected int defaultRotation = 90;

    /**
     * True when the combined rotation is 90 or 270. Example: userRotation 0 plus display
     * orientation 90 gives 90, which is sideways.
     */
    public boolean isSideways() {
        return getCurrentRotation() % 180 != 0;
    }

    public void notifyOrientationChanged() {
        if (osdBuilder != null) {
            osdBuilder.onOriChange(overlayView);
        }
    }

    /**
     * Re-lays out the overlay for the current sideways state first, then makes OsdRunnable
     * recompute its view and video sizes.
     */
    public void refreshOverlay() {
        if (osdBuilder != null) {
            osdBuilder.updateLayout(overlayView, isSideways());
        }
        if (osdRunnable != null) {
            osdRunnable.refresh();
        }
    }

    abstract protected int[] getDefaultPreviewSize();

    // 刷新OSD叠加层并更新视频参数
    Runnable overlayRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            // Overlay layout comes before the OsdHelper update, so both use the same orientation.
            refreshOverlay();
            updateVideoParams();
        }
    };

    public CameraCoderBaseView(Context context) {
        super(context);
        // The concrete type decides texture mode, which selects the default preview size below and
        // is passed to the OSD builder in initOsd.
        if (this instanceof CameraTextureView) {
            textureView = true;
        } else {
            textureView = false;
        }
        // The orientation listener exists only when the static RecorderManager flag is set.
        // Otherwise orientationListener stays null and every enable/disable call skips it.
        if (RecorderManager.orientationEnabled) {
            orientationListener = new OrientationListener(context.getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL);
        }
        autoFocusEnabled = RecorderManager.getInstance().isEnableAutoFocus();
        autoFocusRecording = RecorderManager.getInstance().isEnableAutoFocusRecording();
        // When either focus option is on, the view registers with the shake detector in
        // onWindowVisibilityChanged.
        autoFocusAny = autoFocusEnabled || autoFocusRecording;
        recordPending = false;

        // The handler must exist before faceListener, which is constructed with it.
        faceHandler = new FaceHandler();
        // Fallback sizes that configurePreviewSize uses when applying the configured size throws.
        if (textureView) {
            previewSize = new int[] { 1280, 720 };
        } else {
            previewSize = new int[] { 640, 480 };
        }
        // Created before the Recorder because the recorder is constructed with it.
        handler = new Handler(this);
        recorder = new Recorder(context, 0, handler);
        faceListener = new FaceListener(faceHandler);
        // Chooses the front camera by index only when a second camera exists. A single-camera
        // device always uses 0.
        if (getCameraCount() > 1) {
            if (RecorderManager.getInstance().isEnableFront()) {
                cameraId = 1;
            } else {
                cameraId = 0;
            }
        } else {
            cameraId = 0;
        }
    }

    protected FaceHandler faceHandler = null;
    protected android.graphics.Bitmap faceBitmap = null;
    private FaceRunnable faceRunnable;
    private FaceListener faceListener;

    public void resetOsd() {
        OsdHelper.reset();

    }

    /**
     * Receives face arrays with what 501 and draws them on this handler's thread. Removing the
     * pending runnable before posting keeps only the newest faces queued. If detection never
     * started, faceRunnable is null and the faces are dropped.
     */
    class FaceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 501:
                Camera.Face[] faces = (Camera.Face[]) msg.obj;
                if (faceRunnable != null) {
                    faceRunnable.setFaces(faces);
                    removeCallbacks(faceRunnable);
                    post(faceRunnable);
                }
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Carries the latest faces from FaceHandler to OsdHelper.drawFaces. An instance is created
     * each time detection starts.
     */
    private class FaceRunnable implements Runnable {
        Camera.Face[] faces;

        public void setFaces(Camera.Face[] faces) {
            this.faces = faces;
        }

        public void run() {
            // Replaced on every run. releasePreview sets it to null again.
            faceBitmap = OsdHelper.drawFaces(faces);
        }
    }

    public void setZoomHandler(ICameraZoomHandler zoomhandler) {
        zoomHandler = zoomhandler;
    }

    /**
     * "Ready" here means the recorder reports it is running, not that the camera is open.
     */
    public boolean isReady() {
        if (recorder == null) {
            return false;
        }
        return recorder.isRunning();
    }

    private AudioRecordThread audioThread;

    /**
     * While an audio thread exists, its running flag alone decides the answer. Otherwise the
     * answer is the recorder's starting state.
     */
    public boolean isRecording() {
        if (audioThread != null) {
            return audioThread.isRunning();
        } else {
            if (recorder == null) {
                return false;
            }
            return recorder.isStarting();
        }
    }

    public boolean isPaused() {
        if (recorder == null) {
            return false;
        }
        return recorder.isPaused();
    }

    abstract protected void onBeautifyConfigured(boolean enabled);

    /**
     * Lazily fetches the shared config, so callers always get a non-null object as long as
     * RecorderManager returns one.
     */
    protected VideoConfig getVideoConfig() {
        if (videoConfig == null) {
            videoConfig = RecorderManager.getInstance().getVideoConfig();
        }
        return videoConfig;
    }

    void clearVideoConfig() {
        videoConfig = null;
    }

    /**
     * Reports 1 when CoreUtils.hasFroyo is false, so cameraId then stays 0.
     */
    @TargetApi(9)
    public int getCameraCount() {
        if (CoreUtils.hasFroyo()) {
            return Camera.getNumberOfCameras();
        } else {
            return 1;
        }
    }

    /**
     * Order matters: the camera must be open before configureRecorder reads its parameters, and
     * prepareRecording and zoom set-up need the configured camera. Any exception sets camera to
     * null and reports error code -2, so later calls see a closed camera.
     */
    protected void openCamera() {
        try {
            // Dropping the cache makes settings changed since the last open take effect.
            videoConfig = null;
            if (CoreUtils.hasFroyo()) {
                camera = Camera.open(cameraId);
            } else {
                camera = Camera.open();
            }
            configureRecorder();
            prepareRecording();
            if (zoomHandler != null) {
                zoomHandler.setMainCamera(camera);
                zoomHandler.initializeZoom();
            }
        } catch (Exception e) {
            camera = null;
            RecorderManager.reportError(getContext(), 0, new RecorderStateException(-2, e.getMessage()));
        }
    }

    protected void onCameraOpened() {
    }

    abstract protected void prepareRecording() throws IOException;

    protected void configureRecorder() {
        // Preview size is negotiated first because it writes the chosen size into videoConfig,
        // which the next lines read back.
        configurePreviewSize();
        configureCameraParameters();
        VideoConfig cfg = getVideoConfig();
        cfg.setPreviewSize(cfg.getPreviewWidth(), cfg.getPreviewHeight(), true);
        cfg.setFrontFacing(isFrontCamera());
        // Caps the frame rate at 30. A configured 60 becomes 30 and 25 stays 25.
        cfg.setFrameRate(Math.min(30, cfg.getFrameRate()));
        recorder.setVideoConfig(cfg);
        recorder.setHardwareEncoding(RecorderManager.getInstance().isEnableHW());
        recorder.setAudioConfig(RecorderManager.getInstance().getAacConfig());
        // Rotation is set from the current display and user rotation each time the camera is
        // configured.
        recorder.setRotation(getCurrentRotation());
    }

    protected void configurePreviewSize() {
        // Called only for its side effect: it makes sure the videoConfig field is non-null before
        // the direct field uses below.
        getVideoConfig();
        // Default sizes from the constructor. They are used only if the first attempt throws.
        int pw = previewSize[0];
        int ph = previewSize[1];

        Parameters params = null;
        try {
            params = camera.getParameters();
            params.setExposureCompensation(RecorderManager.getInstance().getExposureCompensation());
            params.setRecordingHint(RecorderManager.getInstance().isEnableRecordingHint());

            Camera.Size cvs = null;
            // Low-preview mode (user option or device flag) uses a fixed 640-wide size instead of
            // fitting the configured one.
            if (RecorderManager.getInstance().isEnableLowPreview() || RecorderManager.isDeviceLowBeautifyEnabled()) {
                cvs = pickDefaultSize(params.getSupportedPreviewSizes());
                if (cvs != null) {
                    params.setPreviewSize(cvs.width, cvs.height);
                    videoConfig.setPreviewSize(cvs.width, cvs.height);
                } else {
                    params.setPreviewSize(pw, ph);
                    videoConfig.setPreviewSize(pw, ph);
                }
            } else {
                // Normal path: starts from the configured preview size and lets fitPreviewSize
                // snap it to a supported size of the same aspect ratio.
                cvs = camera.new Size(videoConfig.getPreviewWidth(), videoConfig.getPreviewHeight());
                fitPreviewSize(cvs, params.getSupportedPreviewSizes());
                videoConfig.setPreviewSize(cvs.width, cvs.height);
                params.setPreviewSize(videoConfig.getPreviewWidth(), videoConfig.getPreviewHeight());
            }

            camera.setParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
            RecorderLog.writeLog(toString() + "preparePreview-Exception" + e.getMessage() + "..");
            LogUtil.e("CameraCoderBaseView", "preparePreview->" + e.getMessage() + "..");
            Camera.Size cvs = camera.new Size(pw, ph);
            params = camera.getParameters();
            params.setRecordingHint(RecorderManager.getInstance().isEnableRecordingHint());

            if (RecorderManager.getInstance().isEnableLowPreview() || RecorderManager.isDeviceLowBeautifyEnabled()) {
                Camera.Size picked = pickDefaultSize(params.getSupportedPreviewSizes());
                if (picked != null) {
                    params.setPreviewSize(picked.width, picked.height);
                    videoConfig.setPreviewSize(picked.width, picked.height);
                } else {
                    fitPreviewSize(cvs, params.getSupportedPreviewSizes());
                    params.setPreviewSize(cvs.width, cvs.height);
                    videoConfig.setPreviewSize(cvs.width, cvs.height);
                }
            } else {
                fitPreviewSize(cvs, params.getSupportedPreviewSizes());
                params.setPreviewSize(cvs.width, cvs.height);
                videoConfig.setPreviewSize(cvs.width, cvs.height);
            }
            params.setExposureCompensation(RecorderManager.getInstance().getExposureCompensation());
            camera.setParameters(params);
        }
        // Records the lens direction in the config. Without CameraInfo support, back-facing is
        // assumed.
        if (CoreUtils.hasFroyo()) {
            android.hardware.Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, cameraInfo);
            videoConfig.setFrontFacing(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
        } else {
            videoConfig.setFrontFacing(false);
        }
        onBeautifyConfigured(RecorderManager.getInstance().isEnableBeautify());
        // Fires on every preview-size negotiation, including those from restartPreview.
        RecorderManager.notifyCameraReady();
    }

    protected Runnable readyRunnable = new Runnable() {
        public void run() {
            RecorderManager.notifyCameraReady(); // 通知就绪
        }
    };

    /**
     * Always returns a 640-wide size: 640x360 if that exact size is in the supported list, else
     * 640x480. The camera must be open, because Size is an inner class of Camera.
     */
    private Size pickDefaultSize(List<Size> supportedPreviewSizes) {
        Camera.Size cvs;
        int size = supportedPreviewSizes.size();
        cvs = camera.new Size(640, 480);
        for (int i = 0; i < size; i++) {
            Size tmp = supportedPreviewSizes.get(i);
            if (tmp.width == 640 && tmp.height == 360) {
                cvs.height = tmp.height;
                break;
            }
        }
        return cvs;
    }

    /**
     * releaseCamera removes this runnable from faceHandler, so it is meant to be posted there to
     * start detection later.
     */
    Runnable faceDetectionRunnable = new Runnable() {
        public void run() {
            startFaceDetection();

        }
    };

    protected boolean faceDetectionActive = false;

    public boolean isFaceDetectionActive() {
        return faceDetectionActive;
    }

    /**
     * When the display orientation is 90 or 270, width and height are swapped for OsdHelper.
     * Example: a 1280x720 preview at orientation 90 is passed as 720x1280.
     */
    public void updateVideoParams() {
        VideoConfig cfg = getVideoConfig();
        if (getDisplayOrientation() % 180 != 0) {
            OsdHelper.updateOsd(getContext(), cameraId, getCurrentRotation(), cfg.getPreviewHeight(),
                    cfg.getPreviewWidth());
        } else {
            OsdHelper.updateOsd(getContext(), cameraId, getCurrentRotation(), cfg.getPreviewWidth(),
                    cfg.getPreviewHeight());
        }
    }

    /**
     * Starts detection only once per session: a second call while faceDetecting is set only
     * refreshes the OSD parameters. A failure clears both flags. The returned value is the active
     * flag, which stays unchanged when no camera is open.
     */
    public boolean startFaceDetection() {
        try {
            if (camera != null) {
                updateVideoParams();
                if (!faceDetecting) {
                    try {
                        camera.setFaceDetectionListener(faceListener);// 设置人脸识别监听器
                        camera.startFaceDetection();// 开始人脸识别标志位开启
                        faceDetecting = true;
                        faceDetectionActive = true;
                        // A new runnable makes FaceHandler start forwarding faces. Until then,
                        // results are dropped.
                        faceRunnable = new FaceRunnable();
                    } catch (Exception e) {
                        e.printStackTrace();
                        faceDetecting = false;
                        faceDetectionActive = false;

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            faceDetecting = false;
            faceDetectionActive = false;

        }
        return faceDetectionActive;
    }

    /**
     * Set only after camera.startFaceDetection succeeds. It guards against starting detection
     * twice on the same camera.
     */
    private boolean faceDetecting = false;

    /**
     * Always clears both flags, the face bitmap and the OsdHelper state, and returns true, even
     * when no camera is open.
     */
    protected boolean stopFaceDetection() {
        if (camera != null) {
            if (faceDetecting && faceDetectionActive) {

                try {
                    camera.stopFaceDetection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The listener is detached only when detection had been started, in the same
                // branch as stopFaceDetection.
                camera.setFaceDetectionListener(null);
            }
        }
        faceDetecting = false;
        faceDetectionActive = false;
        releasePreview();
        resetOsd();
        return true;
    }

    protected void releasePreview() {
        faceBitmap = null;
    }

    public boolean isFaceDetecting() {
        return faceDetecting;
    }

    /**
     * 对Camera的预览视图大小进行统一定位
     */
    private void fitPreviewSize(Size cs, List<Size> sl) {
        // Changes cs in place. Pass one keeps supported sizes with the same aspect ratio whose
        // long side lies between the current long side and 1280; the last match wins, unless one
        // equals the original size exactly. Example: cs 960x540 with supported {1280x720, 960x540,
        // 1920x1080} keeps 1280x720 and 960x540 and ends on 960x540.
        float ratio = (float) cs.width / cs.height;
        float pratio = 0;
        int width = cs.width;
        int height = cs.height;
        // 预览指标
        int previewSize = Math.max(cs.width, cs.height);
        boolean fit = false;
        int limit = 1280;// 左右
        int size = sl.size();
        Size candidate = null;
        List<Size> fitted = new ArrayList<Size>();

        // 先左右限制1280以内的大分辨率拉伸
        for (int i = 0; i < size; i++) {
            candidate = sl.get(i);
            pratio = (float) candidate.width / candidate.height;
            int p = Math.max(candidate.width, candidate.height);
            // Floats are compared for exact equality. This works for sizes whose width/height
            // division rounds to the same float, such as 1280/720 and 960/540.
            if (pratio == ratio && previewSize <= p && p <= limit) {
                cs.width = candidate.width;
                cs.height = candidate.height;
                fit = true;
                fitted.add(candidate);
            }
        }
        // A size equal to the original request is preferred over the last larger match.
        if (fit) {
            // 在符合要求的尺寸中优先选择与原尺寸相同的宽高
            size = fitted.size();
            for (int i = 0; i < size; i++) {
                candidate = fitted.get(i);
                if (candidate.width == width && height == candidate.height) {
                    cs.width = candidate.width;
                    cs.height = candidate.height;
                }
            }
        }
        // Here size still holds the full list length, because pass one found nothing.
        if (fit == false) {
            // 未匹配时，若当前宽为640，则取同比例且宽不大于它的第一个尺寸
            for (int i = 0; i < size; i++) {

                candidate = sl.get(i);
                pratio = (float) candidate.width / candidate.height;
                limit = 640;

                if (candidate.width <= cs.width && pratio == ratio) {
                    // Pass two applies only when the requested width is exactly 640. It takes the
                    // first same-ratio size no wider than that. Example: cs 640x480 with supported
                    // {1280x720, 320x240} fails pass one and ends on 320x240.
                    if (cs.width == limit) {
                        cs.width = candidate.width;
                        cs.height = candidate.height;
                        fit = true;
                        break;
                    }
                }
            }
        }
        // Any other request with no match ends on 640x480, whatever its ratio.
        if (fit == false) {
            // 仍未匹配则使用640x480
            cs.width = 640;
            cs.height = 480;
        }

    }

    /**
     * Codes: -1 no recorder, -2 not running, -3 paused; otherwise the recorder's record type.
     */
    public int getRecordStatus() {
        if (recorder == null) {
            return -1;
        }
        if (!recorder.isRunning()) {
            return -2;
        }
        if (recorder.isPaused()) {
            return -3;
        }
        return recorder.getRecordType();
    }

    /**
     * Same negative codes as getRecordStatus. While recording, returns the recorder's uploaded
     * time.
     */
    public int getRecordDuration() {
        if (recorder == null) {
            return -1;
        }
        if (!recorder.isRunning()) {
            return -2;
        }
        if (recorder.isPaused()) {
            return -3;
        }
        return recorder.getRecordUploadedTime();
    }

    /**
     * The mode is read back after being set, so later checks use whatever value the recorder
     * keeps. Throws -4 while starting or running, -9 for live mode (1) without an rtmp path, and
     * -6 for live mode with no network. Actual start happens here only when audioEnabled is set;
     * otherwise recordPending is just left true.
     */
    public void startRecord(int mode, String videoPath, String imgPath, double startTime) throws RecorderStateException {
        recorder.setRecordType(mode);
        mode = recorder.getRecordType();
        if (recorder.isStarting()) {
            throw new RecorderStateException(-4, "录制准备中..");
        } else if (recorder.isRunning()) {
            throw new RecorderStateException(-4, "录制进行中..");
        } else if (mode == 1 && (TextUtils.isEmpty(videoPath) || !videoPath.startsWith("rtmp"))) {
            throw new RecorderStateException(-9, "直播地址无效!");
        } else if (!recording && !isCameraReady()) {
            recording = false;
        }
        if (mode == 1 && CoreUtils.checkNetworkInfo(getContext()) == 0) {
            throw new RecorderStateException(-6, "无网络连接!");
        }
        recorder.setSourceInfo(videoPath, imgPath, startTime);
        recorder.setRotation(getCurrentRotation());
        // Marks the start as pending. recordHandler clears it once recorder.startRecord succeeds,
        // and finishRecord retries while it is still set.
        recordPending = true;

        if (audioEnabled) {
            onRecordStarted();
            startAudioRecording();
        }
    }

    abstract protected void onRecordStarted();

    /**
     * 是否录制中或等待录制中
     */
    private boolean recordPending = false;

    /**
     * Retries the audio start if a start is still pending; failures are only printed. It always
     * rebuilds the OSD afterwards.
     */
    public void finishRecord() {
        if (recordPending) {
            try {
                startAudioRecording();
            } catch (RecorderStateException e) {
                e.printStackTrace();
            }
        }
        initOsd();
    }

    /**
     * Does nothing unless audioEnabled. It switches the recorder to audio-only and posts the start
     * message. A new AudioRecordThread is made only when an AAC config exists and no thread is
     * running. On failure it restarts video, drops the thread, disables audio and throws -3.
     * Otherwise only the start message is posted.
     */
    private void startAudioRecording() throws RecorderStateException {
        if (audioEnabled) {

            if (recorder != null) {
                recorder.setVideoEnabled(false);
                recorder.setAudioEnabled(true);
            }
            if (RecorderManager.getInstance().getAacConfig() != null && audioThread == null) {
                try {

                    if (recorder != null) {
                        recorder.setAudioEnabled(true);
                    }
                    // Removing before sending keeps at most one start request queued.
                    recordHandler.removeMessages(MSG_START_RECORD);
                    recordHandler.obtainMessage(MSG_START_RECORD).sendToTarget();
                    audioThread = new AudioRecordThread();

                    audioThread.init(RecorderManager.getInstance().getAacConfig());
                    audioThread.startRecording();

                } catch (Exception e) {
                    recorder.startVideo(true);
                    audioThread = null;
                    if (recorder != null) {
                        recorder.setAudioEnabled(false);
                    }
                    throw new RecorderStateException(-3, "Audio recorder start failed!！", e);
                }
            } else {
                recordHandler.removeMessages(MSG_START_RECORD);
                recordHandler.obtainMessage(MSG_START_RECORD).sendToTarget();
            }
        }
    }

    protected boolean isCameraReady() {
        return cameraReady;
    }

    protected boolean isSurfaceReady() {
        return surfaceAvailable;
    }

    private final int MSG_START_RECORD = 100;
    private final int MSG_AUDIO_ERROR = 101;
    /**
     * Created with no looper argument, so it runs on the thread that built the view. The audio
     * thread posts here instead of tearing itself down, because stopRecording joins that thread
     * and a thread joining itself waits forever.
     */
    private Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_START_RECORD:
                try {
                    // Only a successful start clears the pending flag and sets recording. A
                    // failure is logged and reported, and the flag stays set.
                    recorder.startRecord();
                    recordPending = false;
                    recording = true;
                } catch (RecorderStateException e) {
                    e.printStackTrace();
                    Log.e("CameraCoderBaseView", "startRecord", e);
                    RecorderManager.reportError(e);
                }
                break;
            case MSG_AUDIO_ERROR:
                // Falls back to video-only recording, then joins and drops the audio thread before
                // reporting error -3.
                recorder.setVideoEnabled(true);
                recorder.setAudioEnabled(false);
                recorder.startVideo(true);
                if (audioThread != null) {
                    audioThread.stopRecording();
                }
                audioThread = null;
                RecorderManager.reportError(new RecorderStateException(-3, "Audio recorder start failed!"));
                break;
            default:
                break;
            }
        }
    };

    public boolean isAutoFocus() {
        return getVideoConfig().isAutoFocusEnabled();
    }

    /**
     * Ignored while the recorder runs, so the encoded orientation stays fixed during a recording.
     * It also does nothing when the value is unchanged.
     */
    public void setUserRotation(int rotation) {
        if (!recorder.isRunning()) {
            if (userRotation != rotation) {
                userRotation = rotation;
                if (osdBuilder != null) {
                    osdBuilder.setRotation(userRotation, overlayView);
                }
            }

        }
    }

    public int getBaseRotation() {
        return getDisplayOrientation() % 360;
    }

    /**
     * Example: userRotation 90 with display orientation 270 gives 360 % 360 = 0.
     */
    public int getCurrentRotation() {
        return (userRotation + getDisplayOrientation()) % 360;
    }

    protected boolean cameraReady;

    /**
     * Stops any audio-only capture before switching video back on. It returns false without
     * starting anything if the recorder is not running.
     */
    public boolean resumeRecording() {
        if (audioThread != null) {
            audioThread.stopRecording();
            audioThread = null;
        }
        recorder.setVideoEnabled(true);
        if (!recorder.isRunning()) {
            return false;
        }
        if (camera != null) {
            camera.addCallbackBuffer(null);
        }

        recording = false;
        return recorder.startVideo(true);
    }

    /**
     * Returns false only if the zoom handler throws. With no handler it returns true without doing
     * anything.
     */
    protected boolean resetZoom() {
        try {
            if (zoomHandler != null) {
                zoomHandler.setZoomState(0);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each exposure getter reads fresh camera parameters and returns 0 when no camera is open.
     */
    int getMinExposure() {
        if (camera != null) {
            Parameters params = camera.getParameters();
            if (params != null) {
                return params.getMinExposureCompensation();
            }
        }
        return 0;
    }

    int getExposure() {
        if (camera != null) {
            Parameters params = camera.getParameters();
            if (params != null) {
                return params.getExposureCompensation();
            }
        }
        return 0;
    }

    /**
     * Delegates range checking to applyExposure, which writes to the camera right away.
     */
    boolean setExposure(int exposureValue) {
        if (camera != null) {
            Parameters params = camera.getParameters();
            return applyExposure(params, exposureValue);
        }
        return false;
    }

    /**
     * Applies the value only within the device's [min, max] range. Example: 5 with range -3..3
     * returns false and leaves the camera untouched. Because it calls setParameters, it also
     * commits any other changes already made to params.
     */
    private boolean applyExposure(Parameters params, int value) {
        if (params != null) {
            int min = params.getMinExposureCompensation();
            int max = params.getMaxExposureCompensation();
            if (min <= value && value <= max) {
                params.setExposureCompensation(value);

                camera.setParameters(params);
                return true;
            }
        }
        return false;
    }

    int getMaxExposure() {
        if (camera != null) {
            Parameters params = camera.getParameters();
            if (params != null) {
                return params.getMaxExposureCompensation();
            }
        }
        return 0;
    }

    @SuppressLint("NewApi")
    protected boolean configureCameraParameters() {
        if (camera == null) {
            LogUtil.i("CameraCoderBaseView", "The Camera is closed the time!");
            return false;
        }
        try {
            Parameters params = camera.getParameters();
            params.set("max-num-detected-faces-hw", 2);// 添加number数据
            // 配置Fps 30 帧
            chooseFpsRange(params, 30 * 1000);
            params.setRecordingHint(RecorderManager.getInstance().isEnableRecordingHint());
            List<String> focusModes = params.getSupportedFocusModes();
            if (containsValue(Parameters.FOCUS_MODE_AUTO, focusModes)) {
                params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
            } else if (containsValue(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, focusModes)) {
                params.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);

            // Spot metering is chosen only when VideoConfig auto-focus is on and the vendor key
            // lists it.
            if (isAutoFocus()) {
                String value = params.get("auto-exposure-values");
                if (value != null && value.indexOf("spot-metering") >= 0) {
                    params.set("auto-exposure", "spot-metering");
                }
            }
            if (params.isZoomSupported() && zoomHandler != null) {
                params.setZoom(zoomHandler.getZoomValue());
            }
            List<String> effectModes = params.getSupportedColorEffects();
            if (containsValue(colorEffect, effectModes)) {
                params.setColorEffect(colorEffect);
            }

            if (containsValue(Parameters.FLASH_MODE_TORCH, params.getSupportedFlashModes())) {
                params.setFlashMode(flashOn ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF);
            }
            params.set("max-num-detected-faces-hw", 2);
            String value = params.get("video-stabilization-supported");
            if ("true".equals(value)) {
                params.set("video-stabilization", "true");
            }
            applyExposure(params, RecorderManager.getInstance().getExposureCompensation());
            camera.setParameters(params);
            camera.getParameters();
            return true;
        } catch (Exception e) {
            RecorderLog.writeLog("setCameraParameters->" + e.getMessage() + "..");
            return false;
        }
    }

    /**
     * bestMin starts at the first range's minimum. A range is applied when its maximum equals fps
     * and its minimum is not above bestMin, which then drops. Example:
     * {[15000,15000],[7000,30000],[30000,30000]} applies [7000,30000] and returns 30000. With no
     * match, params stay untouched, and it returns the current range's fixed value or half its
     * maximum: [15000,30000] gives 15000.
     */
    private int chooseFpsRange(Parameters params, int fps) {
        int bestMin = -1;
        List<int[]> list = params.getSupportedPreviewFpsRange();
        boolean match = false;
        for (int[] h : list) {
            if (bestMin == -1) {
                bestMin = h[0];
            }
            if (h[0] <= bestMin && h[1] == fps) {
                bestMin = h[0];
                params.setPreviewFpsRange(h[0], h[1]);
                match = true;
            }
        }
        if (!match) {
            int[] range = new int[2];
            params.getPreviewFpsRange(range);
            int chosen;
            if (range[0] == range[1]) {
                chosen = range[0];
            } else {
                chosen = range[1] / 2;
            }
            LogUtil.i("CameraCoderBaseView", "Couldn't find match for " + fps
                    + ", using " + chosen);
            return chosen;
        }
        return fps;
    }

    /**
     * The flag is stored even with no camera, so configureCameraParameters applies it on the next
     * open. It always returns true, including when the device has no torch.
     */
    public boolean setFlashOn(boolean flashOn) {
        this.flashOn = flashOn;
        if (camera != null) {
            try {
                Parameters params = camera.getParameters();
                List<String> flashModes = params.getSupportedFlashModes();
                if (containsValue(Parameters.FLASH_MODE_TORCH, flashModes)) {
                    params.setFlashMode(this.flashOn ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                }
            } catch (Exception e) {
                LogUtil.e("CameraCoderBaseView", "setFlashMode->" + e.getMessage() + "..");
                e.printStackTrace();
            }
        }

        return true;
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    /**
     * 判断value值是否在list中存在
     */
    private boolean containsValue(String value, List<String> list) {
        if (list == null)
            return false;
        int pos = list.indexOf(value);
        return pos >= 0;
    }

    private boolean flashOn = false;

    /**
     * 取获所有支持的滤镜效果
     */
    abstract public List<String> getColorEffects();

    /**
     * Sets the color effect to be used in the video
     *
     * @param color Color effect name
     */
    public void setColorEffect(String color) {
        // The effect is stored for later opens and applied only if supported. setParameters runs
        // in either case.
        colorEffect = color;
        if (camera != null) {
            try {
                Parameters params = camera.getParameters();
                List<String> effectModes = params.getSupportedColorEffects();
                if (containsValue(colorEffect, effectModes)) {
                    LogUtil.i("CameraCoderBaseView", "setColorEffect:" + colorEffect);
                    params.setColorEffect(colorEffect);
                }
                camera.setParameters(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void focusCenter() {

        focusAt(getWidth() / 2, getHeight() / 2);
    }

    /**
     * Points on or outside the view edges are replaced by the center. Example: (0, 200) becomes
     * (width/2, height/2). The work is posted to run on the view's message queue.
     */
    public void focusAt(int x, int y) {
        if (x <= 0 || x >= getWidth() || y <= 0 || y >= getHeight()) {
            x = getWidth() / 2;
            y = getHeight() / 2;
        }
        final int fx = x, fy = y;
        post(new Runnable() {

            @Override
            public void run() {
                autoFocusAt(fx, fy);

            }
        });

    }

    /**
     * Calls camera.autoFocus with an empty callback and returns, but only when VideoConfig
     * auto-focus is off and the focus mode is AUTO. In every other case, including an exception,
     * it sets recordConfig.cropEnabled to false.
     */
    protected void autoFocusAt(float x, float y) {
        if (camera != null) {

            if (!videoConfig.isAutoFocusEnabled()) {
                try {
                    Parameters params = camera.getParameters();
                    if (params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success, Camera camera) {
                            }
                        });
                        return;
                    }
                } catch (Exception e) {
                }
            }

            recordConfig.cropEnabled = false;
        }
    }

    protected void onCameraChanged() {
    }

    private boolean audioMuted = false;

    protected boolean isAudioMuted() {
        return audioMuted;
    }

    /**
     * Stores the mute state and applies it. applyAudioMute below applies it without storing.
     */
    public void setAudioMuted(boolean audioMuted) {
        this.audioMuted = audioMuted;
        recorder.setAudioMute(audioMuted);
    }

    public void applyAudioMute(boolean mute) {
        recorder.setAudioMute(mute);
    }

    abstract protected void onRecycle();

    /**
     * The audio thread is stopped before the recorder is released, so nothing feeds a released
     * recorder. The subclass hook runs next, then face callbacks, child views, cached config, OSD
     * and sensors are dropped.
     */
    public void recycle() {
        if (audioThread != null) {
            audioThread.stopRecording();
            audioThread = null;
        }
        if (recorder != null) {
            recorder.release();
        }
        onRecycle();
        if (faceRunnable != null) {
            if (faceHandler != null) {
                faceHandler.removeCallbacks(faceRunnable);
                faceRunnable = null;
            }

        }
        removeAllViews();
        videoConfig = null;
        releaseOsd();
        ShakeDetector.getInstance(getContext()).recycle();
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        LogUtil.i("recycle", this.toString());
    }

    private boolean osdEnabled = false;

    public void setOsdEnabled(boolean osdEnabled) {
        this.osdEnabled = osdEnabled;
        if (this.osdEnabled) {
            initOsd();
        } else {
            releaseOsd();
        }
    }

    protected boolean previewStarted = false;

    /**
     * Detection and preview callbacks are removed before stopping and releasing. stopPreview is
     * called only if startPreview had succeeded.
     */
    public void releaseCamera() {
        if (faceHandler != null) {
            faceHandler.removeCallbacks(faceDetectionRunnable);
        }
        if (camera != null) {
            stopFaceDetection();
            camera.setPreviewCallback(null);
            camera.setPreviewCallbackWithBuffer(null);
            if (previewStarted) {
                camera.stopPreview();
                previewStarted = false;
            }
            camera.release();
            camera = null;
        }
        faceDetecting = false;
    }

    /**
     * Shot settings. Only shotFlag is guarded by this object's monitor; the other fields are
     * plain.
     */
    protected static class RecordConfig {
        public String outputPath;
        public int cropX = 0;
        public int cropY = 0;
        public int quality = 80;
        public boolean flipX = false;
        private boolean shotFlag = false;
        public boolean cropEnabled;
        public boolean mirror;

        public void setShotFlag(boolean flag) {
            synchronized (this) {
                shotFlag = flag;
            }
        }

        public boolean isShotFlag() {
            synchronized (this) {
                return shotFlag;
            }
        }
    }

    protected RecordConfig recordConfig = new RecordConfig();

    public String getOutputPath() {

        synchronized (this) {
            return recordConfig.outputPath;
        }
    }

    /**
     * Null or empty paths get a generated file name with a jpg extension.
     */
    public void setOutputPath(String path) {
        if (TextUtils.isEmpty(path)) {
            recordConfig.outputPath = RecorderUtils.FileNames.generate("jpg");
        } else {
            recordConfig.outputPath = path;

        }
    }

    public void setCropRect(int x, int y, int quality, boolean flipX) {
        recordConfig.cropX = x;
        recordConfig.cropY = y;
        recordConfig.quality = quality;
        recordConfig.flipX = flipX;
    }

    public boolean isCropEnabled() {
        return recordConfig.cropEnabled;
    }

    public void setCropEnabled(boolean cropEnabled) {
        recordConfig.cropEnabled = cropEnabled;
    }

    public boolean isMirror() {

        return recordConfig.mirror;
    }

    public void setMirror(boolean mirror) {
        recordConfig.mirror = mirror;
    }

    public boolean isShotFlagSet() {
        return recordConfig.isShotFlag();
    }

    /**
     * One instance per capture: init, then startRecording, which starts the thread, then
     * stopRecording. A Thread can be started only once, so startAudioRecording makes a new one
     * each time.
     */
    protected class AudioRecordThread extends Thread {
        private AudioRecord audioRecord = null;
        /**
         * Read and written under this thread object's monitor, because the UI thread stops the
         * loop that this thread checks.
         */
        private Boolean running = false;

        private int bufferSize = 0;

        private void setRunning(Boolean running) {
            synchronized (this) {
                this.running = running;
            }
        }

        private boolean isRunning() {
            synchronized (this) {
                return running;
            }
        }

        /**
         * 8 bits per sample selects PCM 8-bit; any other value selects 16-bit. Capture is mono
         * from the CAMCORDER source at the AAC input sample rate, with the platform minimum buffer
         * size.
         */
        public void init(AacConfig aacconfig) {
            int audiobits = aacconfig.getBitPerSample();// 音频位数
            int audioFormat = (audiobits == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
            bufferSize = AudioRecord.getMinBufferSize(aacconfig.getInSamplerate(), AudioFormat.CHANNEL_IN_MONO,
                    audioFormat);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, aacconfig.getInSamplerate(),
                    AudioFormat.CHANNEL_IN_MONO, audioFormat, bufferSize);
        }

        /**
         * The running flag is set before start so the loop runs at least once. A failure in
         * audioRecord.startRecording is only printed and shows up later as a failed first read.
         */
        public void startRecording() {

            try {
                audioRecord.startRecording();

            } catch (Exception e) {
                e.printStackTrace();
            }
            setRunning(true);
            this.start();
        }

        /**
         * Clears the flag, then waits for the loop to finish its current read before stopping and
         * releasing AudioRecord. It must not be called on the audio thread itself.
         */
        public void stopRecording() {

            if (isRunning()) {
                setRunning(false);
            }
            try {
                join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }
        }

        long readCount = 0;

        /**
         * The first iteration reads a single sample as a probe. If that probe fails,
         * MSG_AUDIO_ERROR asks the UI thread to fall back to video; later failures only end the
         * loop. An exception posts the error message on any iteration. Each pass hands the buffer
         * and read count to the recorder while it runs.
         */
        public void run() {

            final short[] buffer = new short[bufferSize];

            int result = 0;
            readCount = 0;
            while (isRunning()) {
                try {
                    if (readCount == 0) {
                        result = audioRecord.read(buffer, 0, 1);
                    } else {
                        result = audioRecord.read(buffer, 0, bufferSize);
                    }
                    if (result <= 0) {
                        LogUtil.e("AudioRecordThread", readCount + "Read PCM data failed! result = "
                                + Integer.toString(result));
                        setRunning(false);
                        if (readCount == 0) {
                            // 如果第一次就失败，直接启用纯视频录制
                            recordHandler.removeMessages(MSG_AUDIO_ERROR);
                            recordHandler.obtainMessage(MSG_AUDIO_ERROR).sendToTarget();

                        }
                    }
                    readCount++;
                } catch (Exception e) {
                    e.printStackTrace();
                    readCount++;
                    setRunning(false);
                    RecorderLog.writeLog(this.toString() + ".exception.audio."
                            + ("Read PCM data failed! result = " + Integer.toString(result)));
                    recordHandler.removeMessages(MSG_AUDIO_ERROR);
                    recordHandler.obtainMessage(MSG_AUDIO_ERROR).sendToTarget();
                }

                if (recorder.isRunning()) {
                    recorder.audioEncodeAndTransmit(buffer, result);
                }

            }
        }

    }

    /**
     * Display rotation seen on the last sensor callback. It is changed only by
     * OrientationListener.
     */
    private int lastDisplayRotation = 0;

    public int getLastDisplayRotation() {
        return lastDisplayRotation;
    }


    public void enableMixAudio(boolean enabled) {
        if (recorder != null) {
            recorder.enableMixAudio(enabled);
        }
    }

    public void setVolume(int amplifier) {
        if (recorder != null) {
            recorder.setMixVolume(amplifier);
        }
    }

    /**
     * Binds players only when RecorderManager has some and the recorder exists.
     */
    public void bindPlayers() {
        RdMediaPlayer[] players = RecorderManager.getMediaPlayers();
        if (players != null) {
            if (recorder != null) {
                recorder.onBind(players);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Marks that the view is attached, which the viewPrepared comment treats as the point when
        // the camera may be opened.
        viewPrepared = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unregisters from the shake detector only when this view had registered with it.
        if (autoFocusAny) {
            ShakeDetector.getInstance(getContext()).stop();
            ShakeDetector.getInstance(getContext()).setListener(null);
        }
        if (orientationListener != null)
            orientationListener.disable();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Sensors follow window visibility, so no orientation or shake callbacks arrive while
        // hidden.
        if (visibility == View.VISIBLE) {
            if (orientationListener != null) {
                orientationListener.enable();
            }
            if (autoFocusAny) {
                ShakeDetector.getInstance(getContext()).setListener(shakeListener);
                ShakeDetector.getInstance(getContext()).start();
            }
        } else {
            if (orientationListener != null) {
                orientationListener.disable();
            }
            if (autoFocusAny) {
                ShakeDetector.getInstance(getContext()).setListener(null);
                ShakeDetector.getInstance(getContext()).stop();
            }
        }
    }

    private boolean autoFocusRecording = false;
    private boolean autoFocusEnabled = false;
    private boolean autoFocusAny = false;
    /**
     * While live, a shake focuses only if focusing during recording is enabled. While recording or
     * idle, it focuses only if plain auto-focus is enabled.
     */
    private ShakeDetector.ShakeListener shakeListener = new ShakeDetector.ShakeListener() {
        @Override
        public void onShake() {
            if (RecorderManager.isLiving()) {// 直播中
                if (autoFocusRecording) {
                    RecorderManager.cameraAutoFocus();
                }
            } else {
                // 录制、待机状态 需要 对焦一次
                if (autoFocusEnabled) {
                    RecorderManager.cameraAutoFocus();
                }
            }

        }
    };

    /**
     * True when the builder came from getOsdBuilder(context). With the shared default builder it
     * is false, and releaseOsd then removes the overlay but keeps the builder and view references.
     * It is reset to true after each release.
     */
    private boolean ownsOverlay = true;

    /**
     * Releases any earlier overlay first, so only one is attached. The new OsdRunnable is
     * registered as the builder's updater and posts itself while audio is enabled.
     */
    void initOsd() {
        releaseOsd();
        osdBuilder = RecorderManager.getOsdBuilder(getContext());
        if (osdBuilder != null) {
            ownsOverlay = true;
        } else {
            ownsOverlay = false;
            osdBuilder = RecorderManager.getDefaultOsdBuilder();
        }

        if (osdBuilder != null) {
            osdBuilder.setTextureMode(textureView);
            overlayView = osdBuilder.createOverlayView(this, isSideways(), userRotation);
            osdRunnable = new OsdRunnable();
            osdBuilder.setUpdater(osdRunnable);
        }
    }

    /**
     * Also sends a null OSD with position -1,-1 to the recorder so no stale overlay is encoded.
     */
    void releaseOsd() {
        if (osdBuilder != null) {
            osdBuilder.removeOsd(overlayView, this, osdRunnable);
            if (ownsOverlay) {
                overlayView = null;
                osdBuilder.cleanUp();
                osdBuilder = null;
            }
        }
        ownsOverlay = true;
        if (recorder != null) {
            recorder.updateOSD(null, -1, -1);
        }
    }

    private OrientationListener orientationListener;

    private class OrientationListener extends OrientationEventListener {
        /**
         * -1 means no earlier value has been smoothed yet.
         */
        int smoothedRotation = -1;

        public OrientationListener(Context ctx, int sensorDelay) {
            super(ctx, sensorDelay);
        }

        private int rawOrientation;
        private int displayRotation = 0;

        /**
         * Stores the current display rotation in the field that onOrientationChanged compares.
         */
        private int computeRotation() {
            smoothedRotation = RecorderUtils.Orientation.smooth(rawOrientation, smoothedRotation);
            displayRotation = getDisplayRotationDegrees(getContext().getApplicationContext());
            int rotation = (smoothedRotation + displayRotation) % 360;
            return rotation;
        }

        @Override
        public void onOrientationChanged(int orientation) {
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }
            rawOrientation = orientation;

            computeRotation();
            if (lastDisplayRotation != displayRotation) {

                if (!isReady()) {
                    LogUtil.i("change", orientation + "---tdisplayRotation--" + lastDisplayRotation);
                    RecorderManager.onOrientationChanged();
                }

                lastDisplayRotation = displayRotation;
            } else {
                int angle = lastDisplayRotation + orientation;
                // 根据传感器角度判断是否横屏
                if (lastDisplayRotation == 0) {
                    if (orientation >= 30 && orientation <= 325) {
                        OsdHelper.setLandscape(false);
                    } else {
                        OsdHelper.setLandscape(true);
                    }
                } else {
                    int rot = 35;
                    if (Math.abs(angle - 360) > rot) {
                        OsdHelper.setLandscape(false);
                    } else {
                        OsdHelper.setLandscape(true);
                    }
                }
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            if (!recorder.isRunning() && audioThread != null) {
                audioThread.stopRecording();
                audioThread = null;
            }
            return true;
        }
        return false;
    }

    int frameCounter = 0;
    private OsdRunnable osdRunnable;

    /**
     * 准备配置osd
     */
    private class OsdRunnable implements Runnable {

        private Rect rect = new Rect();

        private int viewWidth = 0;
        private int viewHeight = 0;

        private int videoWidth = 1;
        private int videoHeight = 1;
        private VideoConfig videoConfig;

        /**
         * Computes sizes at once so a run before any refresh still has real dimensions.
         */
        public OsdRunnable() {
            refresh();
        }

        private boolean landscape = true;

        /**
         * The video dimensions are swapped: a 1280x720 config gives videoWidth 720 and videoHeight
         * 1280. Texture mode uses the preview size, swapped when not sideways. Otherwise it uses
         * the view's measured size.
         */
        public void refresh() {

            videoConfig = getVideoConfig();
            landscape = isSideways();
            videoWidth = videoConfig.getVideoHeight();
            videoHeight = videoConfig.getVideoWidth();
            if (textureView) {
                if (landscape) {
                    viewWidth = videoConfig.getPreviewWidth();
                    viewHeight = videoConfig.getPreviewHeight();

                } else {
                    viewWidth = videoConfig.getPreviewHeight();
                    viewHeight = videoConfig.getPreviewWidth();
                }
            } else {
                if (landscape) {
                    viewWidth = getWidth();
                    viewHeight = getHeight();

                } else {
                    viewWidth = getWidth();
                    viewHeight = getHeight();
                }
            }

        }

        private int[] tmpArray = new int[2];

        /**
         * Holds the recorder's monitor while capturing. It reschedules itself every 100 ms only
         * while audioEnabled is set, so stopRecord ends the loop. A frame is captured only while
         * recording and not paused.
         */
        public void run() {
            // Checks the outer cached config, which recycle and clearVideoConfig set to null,
            // ending the loop.
            if (osdBuilder != null && CameraCoderBaseView.this.videoConfig != null) {
                synchronized (recorder) {
                    if (audioEnabled) {
                        osdBuilder.refreshView(overlayView);
                        if (recorder.isRunning() && !recorder.isPaused()) {
                            refresh();

                            rect.set(0, 0, viewWidth, viewHeight);
                            Bitmap osd = osdBuilder.captureOsd(overlayView, rect, videoConfig.getPreviewWidth(),
                                    videoConfig.getPreviewHeight(), userRotation, landscape, videoWidth, videoHeight);
                            if (osd != null) {
                                recorder.updateOSD(osd, rect.left, rect.top);
                            }
                        }
                        osdBuilder.postDelayed(overlayView, this, 100L);
                    }
                }
            }
        }
    }

    private boolean textureView = true;

    int getDisplayOrientation() {

        return computeDisplayOrientation(getDisplayRotationDegrees(getContext()), cameraId);
    }

    public int getOrientation() {
        return getDisplayOrientation();
    }

    /**
     * Maps the Surface rotation constants to degrees; any other value maps to 0.
     */
    int getDisplayRotationDegrees(Context ctx) {
        int rotation = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

        switch (rotation) {
        case Surface.ROTATION_0:
            return 0;
        case Surface.ROTATION_90:
            return 90;
        case Surface.ROTATION_180:
            return 180;
        case Surface.ROTATION_270:
            return 270;
        }
        return 0;
    }

    /**
     * Front camera: (sensor + display) % 360 is mirrored. Sensor 270 with display 0 gives 270,
     * then 90. Back camera: sensor minus display. Sensor 90 with display 90 gives 0.
     */
    private static int computeDisplayOrientation(int displayRotation, int cameraId) {
        int result;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // compensate the mirror
            result = (info.orientation + displayRotation) % 360;
            result = (360 - result) % 360;
        } else {
            // back-facing
            result = (info.orientation - displayRotation + 360) % 360;
        }

        return result;
    }

    protected Bitmap lastBitmap;
    protected int displayOrientation;
    /**
     * 视图已加入窗口，可以打开相机
     */
    protected boolean viewPrepared = false;
    protected View rootView;
    protected boolean busy = false;
    protected boolean surfaceAvailable = false;
    protected boolean switchingCamera = false;
    private boolean processing = false;

    /**
     * 重新布局
     */
    protected Runnable prepareTask = new Runnable() {
        public void run() {
            applyLayout();
        }
    };

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Forwards to the no-argument hook for subclasses.
        onSizeChanged();
    }

    /**
     * 视图大小改变
     */
    protected void onSizeChanged() {
    }

    /**
     * 视图加入布局后的准备
     */
    protected void onPrepare() {
    }

    protected void clearBitmap() {
    }

    protected void applyLayout() {
        refreshOverlay();
    }

    public abstract int[] getPreviewSize();

    /**
     * 支持的色彩特效
     */
    public List<String> getValues() {
        return getColorEffects();
    }

    public void cancelFinish() {
    }

    /**
     * 设置滤镜，默认作为相机色彩特效
     */
    public void setFilterParams(String filter) {
        setColorEffect(filter);
    }

    public void releaseAll() {
        // The OSD is removed before the camera is released.
        releaseOsd();
        releaseCamera();
    }

    public abstract void stopAll();

    /**
     * 截图：预览帧模式下由下一预览帧完成
     */
    protected void takeShot() {
    }

    /**
     * Stops the preview, renegotiates the size (which notifies readiness again) and resets the
     * processing flag. It does not start the preview again.
     */
    public void restartPreview() {
        if (camera != null) {
            camera.stopPreview();
            previewStarted = false;
            configurePreviewSize();
            prepareBuffers();
        }
    }

    public abstract boolean switchCamera();

    protected void applyBeautify(boolean enabled) {
    }

    /**
     * 预览表面已就绪
     */
    public void onPreviewReady() {
        updateVideoParams();
    }

    /**
     * Records that the preview runs, so releaseCamera knows to stop it.
     */
    protected void startPreview() throws IOException {
        if (camera != null) {
            camera.startPreview();
            previewStarted = true;
        }
    }

    protected abstract void updateDisplayOrientation();

    /**
     * 重新分配预览缓存，之前待处理的帧作废
     */
    protected void prepareBuffers() {
        setProcessing(false);
    }

    /**
     * Only reports whether a camera is open.
     */
    protected boolean startRecording() {
        return camera != null;
    }

    public void onBusyChanged(boolean isBusy) {
    }

    protected void onViewEvent() {
    }

    protected void setNewConfig() {
    }

    protected void processPendingFrame() {
    }

    /**
     * 按当前视频参数和角度更新编码表面
     */
    protected void updateEglSurface() {
        // Pushes the current cached config and rotation to the recorder.
        recorder.setVideoConfig(getVideoConfig());
        recorder.setRotation(getCurrentRotation());
    }

    /**
     * 释放预览相关任务（布局任务、人脸检测）
     */
    protected void release() {
        // Cancels a pending layout task before stopping detection.
        removeCallbacks(prepareTask);
        stopFaceDetection();
    }

    protected boolean isSdcardReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 截图输出目录可写
     */
    protected boolean isStorageReady() {
        // Creates the parent directory if it is missing. A relative path such as "shot.jpg"
        // resolves against the working directory through getAbsoluteFile.
        if (TextUtils.isEmpty(recordConfig.outputPath)) {
            return false;
        }
        File dir = new File(recordConfig.outputPath).getAbsoluteFile().getParentFile();
        return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /**
     * Queries CameraInfo on every call instead of using the cached config.
     */
    public boolean isFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Sets the recorder rotation before the preview starts.
     */
    protected void setupCamera(int rotation) {
        recorder.setRotation(rotation);
        setupCamera();
    }

    /**
     * 开始预览
     */
    protected void setupCamera() {
        // A preview failure is reported with code -2.
        try {
            startPreview();
        } catch (IOException e) {
            RecorderManager.reportError(getContext(), 0, new RecorderStateException(-2, e.getMessage()));
        }
    }

    protected boolean isProcessing() {
        return processing;
    }

    protected void setProcessing(boolean processing) {
        this.processing = processing;
    }

    /**
     * 结束录制：停止录音线程和水印，通知录制器停止
     */
    public void stopRecord() {
        // Clearing audioEnabled also stops OsdRunnable from rescheduling. The audio thread is
        // joined before the recorder is asked to stop, and audioEnabled must be set again before
        // the next audio capture.
        audioEnabled = false;
        recording = false;
        recordPending = false;
        if (audioThread != null) {
            audioThread.stopRecording();
            audioThread = null;
        }
        releaseOsd();
        recorder.requestStop(true);
    }
}
