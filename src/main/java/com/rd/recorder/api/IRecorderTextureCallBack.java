package com.rd.recorder.api;

/**
 * 纹理回调
 */
public interface IRecorderTextureCallBack {

    /**
     * @param textureId     相机纹理
     * @param textureMatrix 纹理矩阵
     * @return 要渲染的纹理，返回textureId时渲染相机纹理
     */
    int onDrawFrame(int textureId, float[] textureMatrix, int type);
}
