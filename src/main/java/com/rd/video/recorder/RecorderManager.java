/*
 * A static hub behind the public recorder API. It keeps the encoder configuration, the app
 * callback, the optional preview, texture, zoom and overlay hooks, and the single current camera
 * view. Many public calls forward to that view or do nothing when there is none. onPrepare
 * registers a broadcast receiver once, replaces any existing view with one chosen by device level,
 * and prepares it; onExit recycles the view and unregisters the receiver. Begin, failure, progress
 * and prepare results are posted to the main thread by static notifiers. End, error and screenshot
 * events arrive as broadcasts, and MessageReceiver turns them into app callbacks.
 */
package com.rd.video.recorder;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.rd.recorder.api.IRecorderCallBack;
import com.rd.recorder.api.IRecorderPreivewCallBack;
import com.rd.recorder.api.IRecorderTextureCallBack;
import com.rd.recorder.api.RecorderConfig;
import com.rd.recorder.log.RecorderLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 录制控制中心：保存配置、回调与相机视图，把RecorderCore的调用转给视图、录制器或配置。
 */
public final class RecorderManager {

    static final String TAG = "RecorderManager";

    /**
     * setCameraTarget stores this and, for a CameraTextureView, calls reconfigureRenderer right
     * after. It is null until set.
     */
    static RectF cameraTargetRect;
    static float cameraTargetOffset = 1f;
    /**
     * These two flags track the hooks: setTextureCallBack and setPreviewCallBack set them true
     * exactly when the given callback is non-null.
     */
    static boolean customDrawEnabled = false;
    static boolean externalPreviewEnabled = false;
    static boolean isRotationEnabled = false;
    static boolean orientationEnabled = true;
    static float[] renderParams = new float[0];

    /**
     * The reference never changes. setEncoderConfig calls copyFrom on it, so getInstance always
     * returns this same object.
     */
    private static final LocalRecorderConfig config = new LocalRecorderConfig();
    /**
     * App callbacks are posted through this so they run on the main thread, whatever thread
     * reports the event.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every access synchronizes on the list itself.
     */
    private static final List<RdMediaPlayer> mixPlayers = new ArrayList<RdMediaPlayer>();

    private static Context appContext;
    private static boolean debugable = false;
    private static RelativeLayout parentView;
    private static CameraCoderBaseView cameraView;
    private static IRecorderCallBack callBack;
    /**
     * Non-null exactly while registered. Repeated onPrepare calls therefore register once, and
     * unRegisterReceiver is a no-op after the first call.
     */
    private static BroadcastIntents receiver;
    private static ICameraZoomHandler zoomHandler;
    private static IRecorderPreivewCallBack previewCallBack;
    private static IRecorderTextureCallBack textureCallBack;
    private static Class<?> osdBuilderClass;
    private static OSDBuilder osdBuilder;
    private static String recordPath;
    private static boolean mixAudio = false;
    /**
     * The last value given to setMixFactor, 100 until then, so getMixFactor answers even without a
     * camera view.
     */
    private static int mixFactor = 100;
    /**
     * 1 when mix encoding is on, else 0. enableMixEncode refuses to change it while isLiving is
     * true.
     */
    private static int encodeFlags = 0;
    private static boolean lowGpuPerformance = false;
    private static boolean faceUnity = false;

    private RecorderManager() {
    }

    public static boolean initilize(Context context, String appId, String appKey, String appSecret) {
        // Keeps the application context rather than the one passed, so this static field does not
        // keep an activity alive.
        appContext = context.getApplicationContext();
        return true;
    }

    public static void setDebugable(boolean debug) {
        debugable = debug;
    }

    public static boolean isDebugable() {
        return debugable;
    }

    public static void setEncoderConfig(RecorderConfig recorderConfig) {
        config.copyFrom(recorderConfig);
    }

    static LocalRecorderConfig getInstance() {
        return config;
    }

    public static void onPrepare(RelativeLayout cameraParentView, IRecorderCallBack recorderCallBack) {
        callBack = recorderCallBack;
        Context context = cameraParentView.getContext();
        // initilize may not have run yet; in that case the view's application context is used,
        // which the receiver registration below needs.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        if (receiver == null) {
            receiver = new MessageReceiver();
            // RECEIVER_NOT_EXPORTED stops other apps from delivering to this receiver.
            appContext.registerReceiver(receiver, new IntentFilter("com.rd.recorder.RECORDER_MESSAGE"),
                    Context.RECEIVER_NOT_EXPORTED);
        }
        // A second onPrepare tears the old view down first, so only the new view stays attached.
        if (cameraView != null) {
            recycleCameraView();
        }
        parentView = cameraParentView;
        // Level 2 selects CameraTextureView and any other level CameraPreviewView;
        // isSupportBeautify tests the same level.
        cameraView = RecordDeviceChecker.getRecordLevel() == 2 ? new CameraTextureView(context)
                : new CameraPreviewView(context);
        // The root and the zoom handler are set before the view is added and prepared. A handler
        // set later reaches the view through setCameraZoomHandler.
        cameraView.rootView = cameraParentView;
        cameraView.setZoomHandler(zoomHandler);
        cameraParentView.addView(cameraView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        cameraView.onPrepare();
    }

    /**
     * Stops recording, stops and releases everything, recycles, then detaches the view. cameraView
     * is left null, so later calls find no view.
     */
    public static void recycleCameraView() {
        if (cameraView != null) {
            cameraView.stopRecord();
            cameraView.stopAll();
            cameraView.releaseAll();
            cameraView.recycle();
            if (parentView != null) {
                parentView.removeView(cameraView);
            }
            cameraView = null;
        }
    }

    public static boolean switchCamera() {
        return cameraView != null && cameraView.switchCamera();
    }

    public static void cameraAutoFocus() {
        if (cameraView != null) {
            cameraView.focusCenter();
        }
    }

    public static void enableBeautify(boolean enabled) {
        config.setEnableBeautify(enabled);
        if (cameraView != null) {
            cameraView.applyBeautify(enabled);
        }
    }

    public static boolean isBeautifyEnabled() {
        // Needs both the config flag and device support, so an unsupported device reports false
        // even when the flag is enabled.
        return config.isEnableBeautify() && isSupportBeautify();
    }

    /**
     * 美颜、滤镜和人脸贴纸需要GL录制
     */
    public static boolean isSupportBeautify() {
        return RecordDeviceChecker.getRecordLevel() == 2;
    }

    public static void setCameraZoomHandler(ICameraZoomHandler handler) {
        zoomHandler = handler;
        if (cameraView != null) {
            cameraView.setZoomHandler(handler);
        }
    }

    public static boolean isFaceFront() {
        return cameraView != null && cameraView.isFrontCamera();
    }

    public static boolean getFlashMode() {
        return cameraView != null && cameraView.isFlashOn();
    }

    public static boolean setFlashMode(boolean torch) {
        return cameraView != null && cameraView.setFlashOn(torch);
    }

    public static void setMute(boolean mute) {
        if (cameraView != null) {
            cameraView.setAudioMuted(mute);
        }
    }

    public static boolean isMute() {
        return cameraView != null && cameraView.isAudioMuted();
    }

    public static List<String> getSupportedColorEffects() {
        return cameraView == null ? null : cameraView.getValues();
    }

    public static void setColorEffect(String colorEffect) {
        if (cameraView != null) {
            cameraView.setFilterParams(colorEffect);
        }
    }

    public static void setColorEffect(String colorEffect, String use, double alpha) {
        // The three-argument form applies only to a CameraTextureView; with a preview view, or
        // with no view, it does nothing.
        if (cameraView instanceof CameraTextureView) {
            ((CameraTextureView) cameraView).setFilterParams(colorEffect, use, alpha);
        }
    }

    public static boolean isLiving() {
        return cameraView != null && cameraView.isReady();
    }

    public static boolean isPreparing() {
        return cameraView != null && cameraView.recorder.isStarting();
    }

    public static boolean isPausing() {
        return cameraView != null && cameraView.isPaused();
    }

    public static String getAudioPathDeflaut() {
        return null;
    }

    public static double getSpeedDeflaut() {
        return 1.0;
    }

    /**
     * 开始本地录制
     *
     * @param reserved  未使用
     * @param reserved2 未使用
     */
    public static void startLive(String path, Object reserved, Object reserved2, String audioPath, double speed)
            throws RecorderStateException {
        // Fails with code -1 before onPrepare or after onExit, when there is no view.
        if (cameraView == null) {
            throw new RecorderStateException(-1, "未准备预览");
        }
        // Kept so the begin and end callbacks can report this path instead of the info string they
        // receive.
        recordPath = path;
        cameraView.audioEnabled = true;
        cameraView.startRecord(2, path, audioPath, speed);
    }

    public static void stopRecord() {
        if (cameraView != null) {
            cameraView.stopRecord();
        }
    }

    public static int onPauseLocal() {
        // -1 without a view, otherwise whatever the recorder returns; onContinueLocal follows the
        // same rule.
        return cameraView == null ? -1 : cameraView.recorder.pauseLive();
    }

    public static int onContinueLocal() {
        return cameraView == null ? -1 : cameraView.recorder.resumeLive();
    }

    public static void unRegisterReceiver() {
        if (receiver != null) {
            appContext.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public static void onExit() {
        recycleCameraView();
        unRegisterReceiver();
        // Callbacks already posted to the main thread check callBack when they run, so after this
        // they find null and are dropped.
        callBack = null;
        parentView = null;
    }

    public static void enableOrientation(boolean enabled) {
        orientationEnabled = enabled;
    }

    public static void setOrientation(int orientation) {
        if (cameraView != null) {
            cameraView.setUserRotation(orientation);
        }
    }

    static void onOrientationChanged() {
        if (cameraView != null) {
            cameraView.updateDisplayOrientation();
        }
    }

    public static void setPreviewCallBack(IRecorderPreivewCallBack previewCallBack) {
        RecorderManager.previewCallBack = previewCallBack;
        externalPreviewEnabled = previewCallBack != null;
    }

    static IRecorderPreivewCallBack getPreviewFrameListener() {
        return previewCallBack;
    }

    public static void setTextureCallBack(IRecorderTextureCallBack textureCallBack) {
        RecorderManager.textureCallBack = textureCallBack;
        customDrawEnabled = textureCallBack != null;
    }

    static IRecorderTextureCallBack getDrawFrameListener() {
        return textureCallBack;
    }

    static void setLowGpuPerformance(boolean low) {
        lowGpuPerformance = low;
    }

    /**
     * 低清美颜：配置启用或GPU性能不足时采用低分辨率预览
     */
    static boolean isDeviceLowBeautifyEnabled() {
        // Either source is enough: the config's low-beautify setting, or a low-GPU report made
        // through setLowGpuPerformance.
        return config.isEnableLowBeautify() || lowGpuPerformance;
    }

    static int getBeautifyLevel() {
        return config.getBeautifyLevel();
    }

    public static void enableFaceUnity(boolean enable) {
        // On an unsupported device this stores false, so a request to enable instead stops
        // detection on the current view.
        faceUnity = enable && isSupportFaceUnity();
        if (cameraView != null) {
            if (faceUnity) {
                cameraView.startFaceDetection();
            } else {
                cameraView.stopFaceDetection();
            }
        }
    }

    public static boolean isSupportFaceUnity() {
        return isSupportBeautify();
    }

    /**
     * 截图
     *
     * @param path 图片路径，为空时自动生成
     * @param fps  未使用
     */
    public static void screenshot(boolean enable, String path, int width, int height, int fps) {
        if (cameraView != null) {
            // Path, crop size and shot flag are set on the view before takeShot. With enable false
            // the view is still configured, the flag is cleared and no shot is taken.
            cameraView.setOutputPath(path);
            cameraView.setCropRect(width, height, 80, false);
            cameraView.recordConfig.setShotFlag(enable);
            if (enable) {
                cameraView.takeShot();
            }
        }
    }

    public static void registerOSDBuilder(Class<?> cls) {
        osdBuilderClass = cls;
    }

    public static void registerOSD(OSDBuilder builder) {
        osdBuilder = builder;
    }

    /**
     * @return 为视图上下文创建的已注册构建类实例，无法创建时为null
     */
    static OSDBuilder getOsdBuilder(Context context) {
        // Each call builds a new instance through the public (Context) constructor. A missing
        // constructor, a class that is not an OSDBuilder, or a constructor that throws is logged
        // and yields null.
        if (osdBuilderClass == null) {
            return null;
        }
        try {
            return (OSDBuilder) osdBuilderClass.getConstructor(Context.class).newInstance(context);
        } catch (Exception e) {
            RecorderLog.writeThrowable(e);
            return null;
        }
    }

    static OSDBuilder getDefaultOsdBuilder() {
        return osdBuilder;
    }

    public static boolean isRegistedOsd() {
        return osdBuilderClass != null || osdBuilder != null;
    }

    /**
     * 录制中且已有水印叠加层
     */
    public static boolean isOsded() {
        return cameraView != null && cameraView.overlayView != null && cameraView.isReady();
    }

    public static int apiRDVideoEncypt(String src) {
        return Recorder.apiRDVideoEncypt(src);
    }

    public static int apiIsRDEncyptVideo(String src) {
        return Recorder.apiIsRDEncyptVideo(src);
    }

    public static void enableMixAudio(boolean enabled) {
        mixAudio = enabled;
        if (cameraView != null) {
            cameraView.enableMixAudio(enabled);
        }
    }

    public static boolean isEnableMixAudio() {
        return mixAudio;
    }

    public static void setMixFactor(int factor) {
        mixFactor = factor;
        if (cameraView != null) {
            cameraView.setVolume(factor);
        }
    }

    public static int getMixFactor() {
        return mixFactor;
    }

    /**
     * @return 录制中不能更改，返回false
     */
    public static boolean enableMixEncode(boolean enable) {
        // The flag cannot change while the view is ready; the caller gets false and the old value
        // stays.
        if (isLiving()) {
            return false;
        }
        encodeFlags = enable ? 1 : 0;
        return true;
    }

    static int getEncodeFlags() {
        return encodeFlags;
    }

    public static void setCameraTarget(RectF rectF) {
        cameraTargetRect = rectF;
        if (cameraView instanceof CameraTextureView) {
            ((CameraTextureView) cameraView).reconfigureRenderer();
        }
    }

    public static void setCameraTargetOff(float offset) {
        cameraTargetOffset = offset;
    }

    static void addMixPlayer(RdMediaPlayer player) {
        // The same player is added only once, and the view is rebound after every change, outside
        // the lock.
        synchronized (mixPlayers) {
            if (!mixPlayers.contains(player)) {
                mixPlayers.add(player);
            }
        }
        bindPlayers();
    }

    static void removeMixPlayer(RdMediaPlayer player) {
        synchronized (mixPlayers) {
            mixPlayers.remove(player);
        }
        bindPlayers();
    }

    /**
     * 把混合源交给录制器和渲染器
     */
    private static void bindPlayers() {
        if (cameraView != null) {
            cameraView.bindPlayers();
            if (cameraView instanceof CameraTextureView) {
                ((CameraTextureView) cameraView).acknowledgeRenderer();
            }
        }
    }

    static RdMediaPlayer[] getMediaPlayers() {
        synchronized (mixPlayers) {
            // Returns an array copy, or null instead of an empty array, so callers must handle
            // null.
            return mixPlayers.isEmpty() ? null : mixPlayers.toArray(new RdMediaPlayer[0]);
        }
    }

    public static int getMinExposureCompensation() {
        // Without a view, the exposure getters return 0 and setExposureCompensation returns false.
        return cameraView == null ? 0 : cameraView.getMinExposure();
    }

    public static int getMaxExposureCompensation() {
        return cameraView == null ? 0 : cameraView.getMaxExposure();
    }

    public static int getExposureCompensation() {
        return cameraView == null ? 0 : cameraView.getExposure();
    }

    public static boolean setExposureCompensation(int value) {
        return cameraView != null && cameraView.setExposure(value);
    }

    /**
     * 设置测光区域（相机区域坐标-1000..1000）
     *
     * @return 相机是否接受
     */
    public static boolean setShowList(ArrayList<RectF> areaList) {
        Camera camera = cameraView == null ? null : cameraView.camera;
        if (camera == null || areaList == null) {
            return false;
        }
        Camera.Parameters params = camera.getParameters();
        // Needs enough metering-area slots for the list, and at least one slot even for an empty
        // list, which then sets an empty area list.
        if (params.getMaxNumMeteringAreas() < Math.max(1, areaList.size())) {
            return false;
        }
        List<Camera.Area> areas = new ArrayList<Camera.Area>();
        for (RectF rect : areaList) {
            // Each rect is rounded to whole numbers with the maximum weight of 1000. For example
            // (-100.4, -50.6, 100.5, 50.2) becomes Rect(-100, -51, 101, 50).
            areas.add(new Camera.Area(new Rect(Math.round(rect.left), Math.round(rect.top), Math.round(rect.right),
                    Math.round(rect.bottom)), 1000));
        }
        params.setMeteringAreas(areas);
        camera.setParameters(params);
        return true;
    }

    static void notifyCameraReady() {
        if (cameraView != null) {
            cameraView.onCameraReady();
            // If enableFaceUnity turned detection on earlier, it starts once the camera is ready,
            // posted to the view's face handler.
            if (faceUnity) {
                cameraView.faceHandler.post(cameraView.faceDetectionRunnable);
            }
        }
    }

    static void postInfo(final int result, final String info) {
        // Always reports through onPrepared, on the main thread, whatever the result code.
        mainHandler.post(new Runnable() {
            public void run() {
                if (callBack != null) {
                    callBack.onPrepared(result, info);
                }
            }
        });
    }

    static void onRecordResult(int recordType, final int result, final String info) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (callBack == null) {
                    return;
                }
                // Only result 1 counts as a start, and it reports recordPath rather than info. Any
                // other code is a failure that carries the given info.
                if (result == 1) {
                    callBack.onRecordBegin(result, recordPath);
                } else {
                    callBack.onRecordFailed(result, info);
                }
            }
        });
    }

    static void onRecordProgress(final int time, final int fps) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (callBack != null) {
                    callBack.onRecordProgress(time, fps);
                }
            }
        });
    }

    static void reportError(Context context, int type, RecorderStateException e) {
        // The failure goes out as a broadcast built from the exception's code and message, not as
        // a direct callback.
        context.sendBroadcast(BroadcastIntents.createFailedIntent(e.getCode(), e.getMessage()));
    }

    static void reportError(RecorderStateException e) {
        // Dropped when no context has been stored yet, that is, before initilize or onPrepare.
        if (appContext != null) {
            reportError(appContext, 0, e);
        }
    }

    static void onTimeout() {
        RecorderLog.writeLog(TAG + " idle timeout");
    }

    static void onWithinTimeout() {
        // Logged only in debug mode, whereas onTimeout always logs.
        if (debugable) {
            RecorderLog.writeLog(TAG + " within timeout");
        }
    }

    /**
     * 把录制消息转给应用回调
     */
    private static class MessageReceiver extends BroadcastIntents {

        /**
         * Shared by the stopped and error events, where only the sign of result matters. A
         * positive code ends the recording and reports recordPath. Zero or a negative code reports
         * failure with info.
         */
        private void result(int result, String info) {
            if (callBack == null) {
                return;
            }
            if (result > 0) {
                callBack.onRecordEnd(result, recordPath);
            } else {
                callBack.onRecordFailed(result, info);
            }
        }

        private void failed(int result, String info) {
            if (callBack != null) {
                callBack.onRecordFailed(result, info);
            }
        }

        @Override
        public void onLiveResult(int result, String info) {
            result(result, info);
        }

        @Override
        public void onLiveLimitReached(int result, String info) {
            failed(result, info);
        }

        @Override
        public void onRecordStarted(Context context, int result, String info) {
            // A successful start stays silent here; onRecordBegin is sent from onRecordResult
            // instead.
            if (result != 1) {
                failed(result, info);
            }
        }

        /**
         * No app callback corresponds to this event or to onRecordCountdown.
         */
        @Override
        public void onRecorderReady(Context context) {
        }

        @Override
        public void onLiveStopped(Context context, int result, String info) {
            result(result, info);
        }

        @Override
        public void onLiveError(Context context, int result, String info) {
            result(result, info);
        }

        @Override
        public void onRecordStopped(Context context, int result, int info) {
            // info here is an int, so null goes on as the failure text.
            result(result, null);
        }

        @Override
        public void onLocalStopped(Context context, int result, String info) {
            result(result, info);
        }

        @Override
        public void onLocalError(Context context, int result, String info) {
            result(result, info);
        }

        @Override
        public void onLiveStarted(Context context, int result, String info) {
            if (result != 1) {
                failed(result, info);
            }
        }

        @Override
        public void onLocalStarted(Context context, int result, String info) {
            if (result != 1) {
                failed(result, info);
            }
        }

        @Override
        public void onRecordFailed(Context context, int result, String info) {
            failed(result, info);
        }

        @Override
        public void onLiveStartFailed(int result, String info) {
            failed(result, info);
        }

        @Override
        public void onRecordCountdown() {
        }

        @Override
        public void onScreenShot(Context context, int result, String path) {
            if (callBack != null) {
                callBack.onScreenShot(result, path);
            }
        }
    }
}
