/*
 * Holds the settings for a recording session: an AacConfig for audio encoding, a VideoConfig for
 * video encoding, and plain fields for camera, beautify, focus, surface ordering, exposure and
 * encoder buffering. Both constructors go through setDefault, which builds fresh audio and video
 * config objects and resets most flags. Most setters return this so calls can be chained. The
 * video setters and setAudioEncodingParameters write into the held config objects rather than into
 * fields of this class. copyFrom pulls another instance's state in, replacing the audio and video
 * objects only when the source's differ.
 */
package com.rd.recorder.api;

import com.rd.recorder.config.AacConfig;
import com.rd.recorder.config.VideoConfig;

import java.io.Serializable;

/**
 * 视频录制配置参数。请通过RecorderCore.set***相关方法统一管理。
 */
public class RecorderConfig implements Serializable {

    /**
     * Builds defaults with hardware encoding turned off on the VideoConfig.
     */
    public RecorderConfig() {
        this(false);
    }

    public RecorderConfig(boolean bHardvideo) {
        // bHardvideo only reaches VideoConfig.setHardwareEncoding; enableHW is set to true by
        // setDefault whatever is passed.
        setDefault(bHardvideo);
    }

    /**
     * These initializers run before the constructor body, and setDefault then overwrites all of
     * them except enableFrontMirror, which stays false.
     */
    private boolean enableBeautify = true, enableLowBeautify = false, enableLowPreview = false
            , enableRecordingHint = false, enableFrontMirror = false;

    /**
     * Created by setDefault, and replaced only by setDefault or copyFrom.
     */
    private AacConfig aacConfig;

    private VideoConfig videoConfig;
    private String sourceRTSPUrl;

    private boolean enableHW = true;
    private int bufferTime = 3000;
    private boolean enableFront = true;
    private int beautifyLevel = 3;

    private boolean enableAutoFocus = false;
    private boolean enableAutoFocusRecording = false;

    private boolean zOrderOnTop = true, zOrderMediaOverlay = true;

    /**
     * Not touched by setDefault, so a reset keeps the previous value; copyFrom does copy it.
     */
    private int exposureCompensation = 0;

    public int getExposureCompensation() {
        return exposureCompensation;
    }

    public RecorderConfig setExposureCompensation(int exposureCompensation) {
        this.exposureCompensation = exposureCompensation;
        return this;
    }

    /**
     * Updates the current AacConfig in place, e.g. (2, 48000, 128 * 1024) for stereo. The bitrate
     * uses the same units as the 64 * 1024 default. The call does nothing if aacConfig is null.
     */
    public RecorderConfig setAudioEncodingParameters(int numChannels, int sampleRate, int bitrate) {
        if (aacConfig != null) {
            aacConfig.setNumChannels(numChannels);
            aacConfig.setInSamplerate(sampleRate);
            aacConfig.setBitrate(bitrate);
        }
        return this;
    }

    public boolean getZOrderOnTop() {
        return zOrderOnTop;
    }

    public RecorderConfig setZOrderOnTop(boolean bOnTop) {
        this.zOrderOnTop = bOnTop;
        return this;
    }

    public boolean getZOrderMediaOverlay() {
        return zOrderMediaOverlay;
    }

    public RecorderConfig setZOrderMediaOverlay(boolean bMediaOverlay) {
        this.zOrderMediaOverlay = bMediaOverlay;
        return this;
    }

    /**
     * 未录制时的自动对焦
     */
    public RecorderConfig setEnableAutoFocus(boolean enableAutoFocus) {
        this.enableAutoFocus = enableAutoFocus;
        return this;
    }

    /**
     * 录制时的自动对焦
     */
    public RecorderConfig setEnableAutoFocusRecording(boolean enableAutoFocus) {
        this.enableAutoFocusRecording = enableAutoFocus;
        return this;
    }

    public boolean isEnableAutoFocus() {
        return enableAutoFocus;
    }


    public boolean isEnableAutoFocusRecording() {
        return enableAutoFocusRecording;
    }

    /**
     * 设置视频大小
     */
    public RecorderConfig setVideoSize(int width, int height) {
        // Forwards to videoConfig and needs it to be non-null, which holds after construction
        // unless setVideoConfig was given null.
        videoConfig.setVideoSize(width, height);
        return this;
    }

    /**
     * 设置帧率
     */
    public RecorderConfig setVideoFrameRate(int frameRate) {
        videoConfig.setFrameRate(frameRate);
        return this;
    }

    /**
     * 设置视频编码码率
     */
    public RecorderConfig setVideoBitrate(int bitrate) {
        videoConfig.setBitrate(bitrate);
        return this;
    }

    public int getBeautifyLevel() {
        return beautifyLevel;
    }

    /**
     * 美颜级别
     */
    public RecorderConfig setBeauitifyLevel(int level) {
        this.beautifyLevel = level;
        return this;
    }


    public boolean isEnableRecordingHint() {
        return enableRecordingHint;
    }

    /**
     * 是否启用录制提示
     */
    public RecorderConfig setEnableRecordingHint(boolean enableRecordingHint) {
        this.enableRecordingHint = enableRecordingHint;
        return this;
    }

    public boolean isEnableLowPreview() {
        return enableLowPreview;
    }

    /**
     * 是否采用低分辨率预览
     */
    public RecorderConfig setEnableLowPreview(boolean enableLowPreview) {
        this.enableLowPreview = enableLowPreview;
        return this;
    }

    public boolean isEnableFront() {
        return enableFront;
    }

    /**
     * 是否默认使用前置摄像头
     */
    public RecorderConfig setEnableFront(boolean enableFront) {
        this.enableFront = enableFront;
        return this;
    }

    public boolean isEnableLowBeautify() {
        return enableLowBeautify;
    }

    /**
     * 设置是否启用低清美颜
     */
    public RecorderConfig setEnableLowBeautify(boolean b) {
        enableLowBeautify = b;
        return this;
    }

    public boolean isEnableFrontMirror() {
        return enableFrontMirror;
    }

    /**
     * 前置镜像(默认非镜像)
     */
    public RecorderConfig setEnableFrontMirror(boolean b) {
        enableFrontMirror = b;
        return this;
    }

    /**
     * Creates new AacConfig and VideoConfig objects, so sizes, rates or GOP length set earlier
     * through the forwarding setters are dropped. Audio becomes 44100 Hz, 16-bit, mono, with
     * bitrate 64 * 1024 = 65536. Video takes applyPreset(false) first and then the hardware flag,
     * so the flag wins if the preset also sets it. enableFrontMirror, exposureCompensation and
     * sourceRTSPUrl keep their values.
     */
    public RecorderConfig setDefault(boolean bHardvideo) {
        aacConfig = new AacConfig();
        aacConfig.setDefaultAACConfiguration();
        aacConfig.setInSamplerate(44100);
        aacConfig.setBitPerSample(16);
        aacConfig.setBitrate(64 * 1024);
        aacConfig.setNumChannels(1);

        bufferTime = 3000;
        enableFront = true;
        beautifyLevel = 3;

        videoConfig = new VideoConfig();
        videoConfig.applyPreset(false);
        videoConfig.setHardwareEncoding(bHardvideo);

        enableHW = true;
        enableBeautify = true;
        enableLowBeautify = false;
        enableFront = true;
        enableLowPreview = false;
        enableRecordingHint = false;

        enableAutoFocus = false;
        enableAutoFocusRecording = false;
        zOrderOnTop = true;
        zOrderMediaOverlay = true;
        return this;

    }

    /**
     * Returns the live object rather than a copy, so changes made through it alter this config.
     */
    protected AacConfig getAacConfig() {
        return aacConfig;
    }

    protected VideoConfig getVideoConfig() {
        return videoConfig;
    }

    /**
     * Keeps the passed reference itself, so later changes to that object show through this config.
     */
    protected RecorderConfig setVideoConfig(VideoConfig config) {
        this.videoConfig = config;
        return this;
    }

    public boolean isEnableHW() {
        return enableHW;
    }

    public RecorderConfig setEnableHW(boolean enableHW) {
        this.enableHW = enableHW;
        return this;
    }

    public int getBufferTime() {
        return bufferTime;
    }

    /**
     * 调整编码端缓存时间，非正数忽略
     */
    public void setBufferTime(int time) {
        // A value of 0 or -1 leaves the current time in place (3000 by default). The method
        // returns void, so it cannot sit in a setter chain.
        if (time > 0)
            bufferTime = time;
    }

    public String getSourceRTSPUrl() {
        // Returns an empty string rather than null when no URL has been stored.
        return sourceRTSPUrl == null ? "" : sourceRTSPUrl;
    }


    public boolean isEnableBeautify() {
        return enableBeautify;
    }

    public RecorderConfig setEnableBeautify(boolean enableBeautify) {
        this.enableBeautify = enableBeautify;
        return this;
    }

    /**
     * Key frame time is stored as the VideoConfig's GOP length; its unit is whatever VideoConfig
     * uses.
     */
    public int getKeyFrameTime() {
        return videoConfig.getGopLength();
    }

    public RecorderConfig setKeyFrameTime(int keyFrameTime) {
        videoConfig.setGopLength(keyFrameTime);
        return this;
    }

    protected void copyFrom(RecorderConfig config) {
        // Rebuilds the audio config from the source's configuration only when the source has one
        // that is not equal to ours; otherwise the current object is kept.
        if (config.aacConfig != null
                && !config.aacConfig.equals(aacConfig)) {
            this.aacConfig = new AacConfig(config.aacConfig.getConfiguration());
        }

        // The video config follows the same pattern, using isSameAs and getValues in place of
        // equals and getConfiguration.
        if (config.videoConfig != null
                && !config.videoConfig.isSameAs(videoConfig))
            this.videoConfig = new VideoConfig(config.videoConfig.getValues());

        // enableHW is assigned directly, whereas most other fields below go through their setters.
        enableHW = config.isEnableHW();

        // Going through setBufferTime means a non-positive source value leaves this instance's
        // buffer time unchanged.
        setBufferTime(config.bufferTime);


        setEnableBeautify(config.isEnableBeautify());
        setEnableLowBeautify(config.isEnableLowBeautify());
        setEnableFront(config.isEnableFront());

        setEnableFrontMirror(config.enableFrontMirror);
        setEnableLowPreview(config.enableLowPreview);
        setEnableLowBeautify(config.enableLowBeautify);
        setEnableRecordingHint(config.enableRecordingHint);
        setEnableAutoFocus(config.enableAutoFocus);
        setEnableAutoFocusRecording(config.enableAutoFocusRecording);
        setZOrderOnTop(config.zOrderOnTop);
        setZOrderMediaOverlay(config.zOrderMediaOverlay);
        setExposureCompensation(config.exposureCompensation);
        setBeauitifyLevel(config.beautifyLevel);
    }
}
