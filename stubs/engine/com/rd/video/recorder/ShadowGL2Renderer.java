/*
 * Stand-in for the native GL renderer behind GL2Renderer (a Robolectric shadow,
 * registered in robolectric.properties). It hands out texture ids and keeps
 * the filters, configuration and parameters it was given; it draws nothing.
 */
package com.rd.video.recorder;

import android.graphics.Bitmap;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.Map;
import java.util.TreeMap;

@DoNotInstrument
@Implements(className = "com.rd.video.recorder.GL2Renderer", isInAndroidSdk = false)
public class ShadowGL2Renderer {

    private static int nextTexture = 1;

    public final Map<Integer, byte[]> filters = new TreeMap<Integer, byte[]>();
    public int textureId;
    public int[] sizes;
    public int rotation;
    public int[] beautifyParams;
    public int[] filterParams;
    public int renderedTexture;
    public volatile int renderedFrames;
    public Bitmap faceBitmap;
    public Bitmap customBitmap;
    public RectF cameraTarget;
    public float cameraTargetOff;
    public boolean facingFront;
    public RdMediaPlayer[] players;

    @Implementation
    protected synchronized int initilize() {
        textureId = nextTexture++;
        return textureId;
    }

    @Implementation
    protected synchronized int initilizeFilter(int key, byte[] data) {
        filters.put(key, data);
        return 0;
    }

    @Implementation
    protected synchronized int initilizeConfiguration(int[] sizes, int rotation, int offScreenWidth, int offScreenHeight) {
        this.sizes = sizes.clone();
        this.rotation = rotation;
        return 0;
    }

    /**
     * This stub ignores ratio, matrix, level, mode and params; it only keeps the beautify and
     * filter arrays uncopied, counts the call and records texture 0 as its own texture id.
     */
    @Implementation
    protected synchronized int renderPreivewData(int[] beautify, int[] filter, double ratio, float[] matrix, int level,
                                                 int texture, int mode, float[] params) {
        beautifyParams = beautify;
        filterParams = filter;
        renderedTexture = texture == 0 ? textureId : texture;
        renderedFrames++;
        return 0;
    }

    @Implementation
    protected synchronized void renderFrameFace(Bitmap bitmap) {
        faceBitmap = bitmap;
    }

    @Implementation
    protected synchronized void initilizeCustomFrameBmp(Bitmap bitmap) {
        customBitmap = bitmap;
    }

    @Implementation
    protected synchronized int setCameraTarget(boolean shown, float left, float top, float right, float bottom) {
        cameraTarget = shown ? new RectF(left, top, right, bottom) : null;
        return 0;
    }

    @Implementation
    protected synchronized void setCameraTargetOff(float alpha) {
        cameraTargetOff = alpha;
    }

    @Implementation
    protected synchronized void setFacingFrontCamera(boolean front, int rotation) {
        facingFront = front;
    }

    @Implementation
    protected synchronized int initPlayer(RdMediaPlayer[] mediaPlayers) {
        players = mediaPlayers;
        return 0;
    }

    @Implementation
    protected synchronized void release() {
        textureId = 0;
        filters.clear();
    }
}
