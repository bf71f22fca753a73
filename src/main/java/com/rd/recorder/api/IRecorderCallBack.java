package com.rd.recorder.api;

/**
 * 录制回调
 */
public interface IRecorderCallBack {

    /**
     * 预览已打开
     */
    void onPrepared(int result, String resultInfo);

    /**
     * 录制已开始
     */
    void onRecordBegin(int result, String resultInfo);

    /**
     * 录制进度
     *
     * @param progress 已录制时长(毫秒)
     * @param fps      实时帧率
     */
    void onRecordProgress(int progress, int fps);

    /**
     * 录制已结束
     *
     * @param resultInfo 录制的文件路径
     */
    void onRecordEnd(int result, String resultInfo);

    /**
     * 录制或预览失败
     */
    void onRecordFailed(int result, String resultInfo);

    /**
     * 截图结果
     *
     * @param result 1成功，否则失败
     * @param path   图片路径
     */
    void onScreenShot(int result, String path);
}
