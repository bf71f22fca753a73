/*
 * Groups camera, preview, video and rendering settings in public mutable fields. It has no logic,
 * so whoever holds an instance can read or change any of them.
 */
package com.rd.video.recorder;

class CameraConfig {
    public float[] focalLengths;
    public int[] previewSizes;
    public int[] videoSizes;
    public int rotation;
    public int frameRate;
    public double zoomRatio;
    public GL2Renderer renderer;
    public int[] beautifyParams;
    public int[] filterParams;
    public float[] textureMatrix;
    public int mode;

    public CameraConfig() {
    }
}
