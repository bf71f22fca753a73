/*
 * Zoom hooks the app implements. RecorderManager passes them to the current camera view when they
 * are set and whenever a new view is created.
 */
package com.rd.video.recorder;

import android.hardware.Camera;

/**
 * 相机变焦控制句柄，由应用实现
 */
public interface ICameraZoomHandler {

    /**
     * 相机打开后下发当前相机
     */
    void setMainCamera(Camera camera);

    void initializeZoom();

    void setZoomState(int state);

    /**
     * @return 打开相机时应用的变焦值
     */
    int getZoomValue();

    /**
     * 预览状态：1 预览表面重新配置中，0 正在绘制
     */
    void setState(int state);
}
