/*
 * Static entry point for the recorder. It keeps no state of its own and forwards each call to
 * RecorderManager with the same arguments. The javadoc names the intended flow: initialize with
 * app credentials, setEncoderConfig, onPrepare with the parent view and callback before preview,
 * then start, pause, continue and stop recording, and finally recycleCameraView and onExit.
 * startRecord is the only method that checks its inputs before delegating; isRecording reads the
 * manager's isLiving state. The remaining methods pass camera, effect, watermark, audio-mix and
 * exposure settings straight through.
 */
package com.rd.recorder.api;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.rd.video.recorder.ICameraZoomHandler;
import com.rd.video.recorder.OSDBuilder;
import com.rd.video.recorder.RecorderManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 短视频SDK核心代码
 * 包括短视频录制编码等功能逻辑。
 */
public final class RecorderCore {
    /**
     * 黑白滤镜
     */
    public static final int BASE_FILTER_ID_GRAY = 1;
    /**
     * 复古
     */
    public static final int BASE_FILTER_ID_SEPIA = 2;
    /**
     * 冷淡
     */
    public static final int BASE_FILTER_ID_COLD = 3;
    /**
     * 暖色
     */
    public static final int BASE_FILTER_ID_WARM = 4;

    /**
     * 基础美颜
     */
    public static final int BASE_FILTER_ID_BEAUTIFY = 0x00010002;

    /**
     * 正常，默认普通模式
     */
    public static final int BASE_FILTER_ID_NORMAL = 0;

    public static boolean initialize(Context context, String appId, String appKey, String appSecret) {
        // Returns the manager's initilize result unchanged; the credentials are not checked here.
        return RecorderManager.initilize(context, appId, appKey, appSecret);
    }

    /**
     * 是否启用调试模式，可以查看一些状态日志。
     */
    public static void setDebugable(boolean debug) {
        RecorderManager.setDebugable(debug);
    }

    /**
     * 录制的默认相关参数。
     */
    public static void setEncoderConfig(RecorderConfig config) {
        // The config object is handed over as is; later changes to it are not re-sent by this
        // class.
        RecorderManager.setEncoderConfig(config);
    }

    /**
     * 预览前准备工作。
     */
    public static void onPrepare(RelativeLayout cameraParentView, IRecorderCallBack callBack) {
        // The view and callback are passed through unchanged for the manager to build its preview
        // into.
        RecorderManager.onPrepare(cameraParentView, callBack);
    }

    /**
     * 回收相机视图。
     */
    public static void recycleCameraView() {
        RecorderManager.recycleCameraView();
    }

    /**
     * 切换前后置摄像头
     */
    public static boolean switchCamera() {
        return RecorderManager.switchCamera();
    }

    /**
     * 请求对焦
     */
    public static void cameraAutoFocus() {
        RecorderManager.cameraAutoFocus();
    }

    /**
     * 启用基础美颜
     */
    public static void enableBeautify(boolean enabled) {
        RecorderManager.enableBeautify(enabled);
    }

    /**
     * 基础美颜状态
     */
    public static boolean isBeautifyEnabled() {
        return RecorderManager.isBeautifyEnabled();
    }

    /**
     * 查看是否支持美颜
     */
    public static boolean isSupportBeautify() {
        return RecorderManager.isSupportBeautify();
    }

    /**
     * 下发变焦控制句柄
     */
    public static void setCameraZoomHandler(ICameraZoomHandler handler) {
        RecorderManager.setCameraZoomHandler(handler);
    }

    /**
     * 查看相机是否前置模式
     */
    public static boolean isFaceFront() {
        return RecorderManager.isFaceFront();
    }

    /**
     * 获取闪光灯状态
     */
    public static boolean getFlashMode() {
        return RecorderManager.getFlashMode();
    }

    public static boolean setFlashMode(boolean bTorch) {
        // bTorch is passed straight through, and the manager's boolean is returned as the result.
        return RecorderManager.setFlashMode(bTorch);
    }

    /**
     * 静音
     */
    public static void setMute(boolean mute) {
        RecorderManager.setMute(mute);
    }

    /**
     * 是否静音
     */
    public static boolean isMute() {
        return RecorderManager.isMute();
    }

    /**
     * 获取色彩特效列表。
     */
    public static List<String> getSupportedColorEffects() {
        return RecorderManager.getSupportedColorEffects();
    }

    /**
     * 设置色彩特效
     */
    public static void setColorEffect(String colorEffect) {
        RecorderManager.setColorEffect(colorEffect);
    }

    /**
     * 设置色彩特效强度
     */
    public static void setColorEffect(String colorEffect, String use, double alpha) {
        RecorderManager.setColorEffect(colorEffect, use, alpha);
    }

    public static boolean isRecording() {
        // Recording state is reported through the manager's isLiving flag, since recording goes
        // through startLive.
        return RecorderManager.isLiving();
    }

    public static boolean isPreparing() {
        return RecorderManager.isPreparing();
    }

    public static boolean isPausing() {
        return RecorderManager.isPausing();
    }

    /**
     * 开始录制
     *
     * @param dst_path 文件保存路径
     */
    public static void startRecord(String dst_path) throws Exception {
        // Takes the manager's default audio path and speed, which then pass the same checks. A
        // default speed other than 1.0 with an empty default path therefore throws here too.
        startRecord(dst_path,
                RecorderManager.getAudioPathDeflaut(),
                RecorderManager.getSpeedDeflaut());
    }

    /**
     * 开始录制
     *
     * @param dst_path  文件保存路径
     * @param audioPath 音频路径(仅支持mp4/m4a，变速时不可为空)
     * @param speedSize 速度
     * @throws Exception
     */
    public static void startRecord(String dst_path, String audioPath, double speedSize) throws Exception {
        // TextUtils.isEmpty treats both null and "" as empty.
        final boolean empty = TextUtils.isEmpty(audioPath);

        // Speed is compared exactly against 1.0. For example, 1.5 with a null path throws, while
        // 1.0 with a null path passes and skips the format check below.
        if (speedSize != 1.0 && empty)
            throw new Exception("不支持空的音频路径");

        if (!empty) {
            // The check is on the raw, case-sensitive suffix: "clip.m4a" passes and "clip.M4A"
            // throws.
            if (!audioPath.endsWith("mp4") && !audioPath.endsWith("m4a"))
                throw new Exception("不支持的音频格式");
        }

        // Null is passed for the two middle arguments, and the path and speed that passed the
        // checks above go through unchanged.
        RecorderManager.startLive(dst_path, null, null, audioPath, speedSize);
    }

    /**
     * 结束录制
     */
    public static void stopRecord() {
        RecorderManager.stopRecord();
    }

    /**
     * 暂停录制
     */
    public static int onPauseRecord() {
        // Returns the manager's int result; its meaning is not interpreted here.
        return RecorderManager.onPauseLocal();
    }

    /**
     * 继续录制
     */
    public static int onContinueRecord() {
        // Returns the manager's int result as is, just as onPauseRecord does.
        return RecorderManager.onContinueLocal();
    }

    /**
     * 解绑监听
     */
    public static void unRegisterReceiver() {
        RecorderManager.unRegisterReceiver();
    }

    /**
     * 退出执行的方法
     */
    public static void onExit(Context activity) {
        RecorderManager.onExit();
    }


    /**////--------------横竖屏拍摄-------------------///**/

    /**
     * 不启用自适应
     */
    public static void UnnableOrientation() {
        // Only disabling is exposed here, by passing false to the manager's orientation switch.
        RecorderManager.enableOrientation(false);
    }

    /**
     * 设置摄像头旋转角度
     */
    public static void setOrientation(int Orientation) {
        RecorderManager.setOrientation(Orientation);
    }

    /**
     * 预览回调
     */
    public static void setPreviewCallBack(IRecorderPreivewCallBack callBack) {
        RecorderManager.setPreviewCallBack(callBack);
    }

    /**
     * 纹理回调
     */
    public static void setTextureCallBack(IRecorderTextureCallBack callBack) {
        RecorderManager.setTextureCallBack(callBack);
    }

    /**////--------------faceu -------------------///**/

    /**
     * 启用faceu
     */
    public static void enableFaceU(boolean isEnable) {
        RecorderManager.enableFaceUnity(isEnable);
    }

    public static boolean isSupportFaceU() {
        return RecorderManager.isSupportFaceUnity();
    }

    /**
     * 是否录制当前视频屏幕
     *
     * @param width  保存宽度
     * @param height 保存高度
     */
    public static void screenshot(boolean enable, String isGif, int width, int height, int fps) {
        // isGif is a String and, like the size and fps, is passed on without checks.
        RecorderManager.screenshot(enable, isGif, width, height, fps);
    }

    /**
     * 注册osd设备
     */
    public static void registerOSDBuilder(Class<?> cls) {
        // Registers a Class object, whereas registerOSD below takes a built OSDBuilder instance.
        RecorderManager.registerOSDBuilder(cls);
    }

    /**
     * 注册osd
     */
    public static void registerOSD(OSDBuilder mOSDBuilder) {
        RecorderManager.registerOSD(mOSDBuilder);
    }

    /**
     * 是否添加了水印
     */
    public static boolean isOsded() {
        return RecorderManager.isOsded();
    }

    /**
     * 是否注册了水印
     */
    public static boolean isRegistedOsd() {
        return RecorderManager.isRegistedOsd();
    }

    public static int apiRDVideoEncypt(String src) {
        // Passes the path src and returns the manager's int result without interpreting it.
        return RecorderManager.apiRDVideoEncypt(src);
    }

    public static int apiIsRDEncyptVideo(String src) {
        // Returns the manager's int result for src unchanged.
        return RecorderManager.apiIsRDEncyptVideo(src);
    }


    /**
     * 是否启用混音
     */
    public static void enableMixAudio(boolean isEnabledMixAudio) {
        RecorderManager.enableMixAudio(isEnabledMixAudio);
    }

    /**
     * 获取当前是否采用混音处理（源音+配音）
     */
    public static boolean isEnableMixAudio() {
        return RecorderManager.isEnableMixAudio();
    }

    /**
     * 混音比例
     */
    public static void setMixFactor(int factor) {
        // The factor is not range-checked here; getMixFactor returns whatever the manager holds.
        RecorderManager.setMixFactor(factor);
    }


    /**
     * 获取当前混音级别
     */
    public static int getMixFactor() {
        return RecorderManager.getMixFactor();
    }


    public static void setCameraTarget(RectF rectF) {
        RecorderManager.setCameraTarget(rectF);
    }

    public static void setCameraTargetOff(float offtime) {
        RecorderManager.setCameraTargetOff(offtime);
    }

    /**
     * 获取曝光补偿最小值
     */
    public static int getMinExposureCompensation() {
        // Together with the maximum getter, this gives the range that setExposureCompensation
        // expects; that value is not clamped here.
        return RecorderManager.getMinExposureCompensation();
    }

    /**
     * 获取曝光补偿最大值
     */
    public static int getMaxExposureCompensation() {
        return RecorderManager.getMaxExposureCompensation();
    }

    public static boolean setExposureCompensation(int value) {
        // Goes to the live camera through the manager, separately from the exposureCompensation
        // stored in RecorderConfig, and returns the manager's boolean.
        return RecorderManager.setExposureCompensation(value);
    }


    public static int getExposureCompensation() {
        return RecorderManager.getExposureCompensation();
    }


    /**
     * 设置需要调节曝光补偿的区域
     */
    public static boolean setShowList(ArrayList<RectF> areaList) {
        // The list is passed by reference, not copied.
        return RecorderManager.setShowList(areaList);
    }


    /**
     * 是否启用混合编码
     *
     * @return 是否设置成功
     */
    public static boolean enableMixEncode(boolean enable) {
        // The returned boolean is the manager's own answer and is passed back unchanged.
        return RecorderManager.enableMixEncode(enable);
    }
}
