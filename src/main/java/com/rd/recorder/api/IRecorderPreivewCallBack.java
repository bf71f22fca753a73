package com.rd.recorder.api;

/**
 * 预览帧回调
 */
public interface IRecorderPreivewCallBack {

    /**
     * @param nv21   NV21预览帧，长度不符时为null
     * @param width  预览宽
     * @param height 预览高
     */
    void onPreviewFrame(byte[] nv21, int width, int height);
}
