/*
 * Renders the camera preview through native GL code and hands each rendered frame's settings to
 * CameraTextureView. onSurfaceCreated initialises the native renderer, wraps its texture in a
 * SurfaceTexture, loads the filter assets and tells the view the surface is ready. drawFrame then
 * steps through stages: 1 just created, 2 waiting for valid sizes and then configuring native, 3
 * drawing. Callers can set reconfigureNeeded and playerPending flags, which are applied on the
 * next drawFrame on the GL thread. Overlay bitmaps from ICustomData are fetched by bitmapLoader
 * and applied through the handler's messages.
 */
package com.rd.video.recorder;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.rd.lib.utils.LogUtil;
import com.rd.recorder.api.RecorderCore;
import com.rd.recorder.config.VideoConfig;
import com.rd.recorder.widget.GLSurfaceView;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GL2Renderer implements GLSurfaceView.Renderer {
    private static String TAG = "GL2Renderer";
    /**
     * True once a custom bitmap has been passed to native code; MSG_CLEAR_BITMAP resets it.
     */
    public boolean bitmapSet;
    private Runnable bitmapLoader;
    int viewWidth;
    int viewHeight;
    private int previewWidth;
    private int previewHeight;
    private boolean facingFront;
    private CameraTextureView cameraView;
    private final float[] textureMatrix;
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private final int[] defaultBeautifyParams;
    private final int[] frameTexture;
    private int[] beautifyParams;
    private int[] filterParams;
    private boolean useFilterParams;
    private double beautifyRatio;
    public boolean mirror;
    private boolean frameReady;
    private Handler handler;
    private boolean active;
    /**
     * Guards the preview size and stage, so updatePreviewSize and the stage-2 configuration in
     * drawFrame never interleave.
     */
    private Object lock;
    private CameraConfig config;
    private boolean reconfigureNeeded;
    private boolean playerPending;
    private ICustomData customData;
    private int m_nNativeHandle;
    private long timestamp;
    /**
     * Render stage driven by drawFrame: 1 after surface creation, 2 until sizes are valid and
     * native is configured, 3 for normal drawing.
     */
    private int stage;
    /**
     * Previous bitmap from ICustomData; it is recycled when a different bitmap arrives.
     */
    private Bitmap lastBitmap;
    private final int MSG_SET_BITMAP = 56;
    private final int MSG_CLEAR_BITMAP = 57;
    private int frameCount;

    private native int initPlayer(RdMediaPlayer[] players);

    public native void initilizeCustomFrameBmp(Bitmap bitmap);

    private native int initilizeFilter(int key, byte[] data);

    private native int initilize();

    public native void renderFrameFace(Bitmap bitmap);

    public native void renderOSD(Bitmap bitmap, int x, int y);

    private native int renderPreivewData(int[] beautifyParams, int[] filterParams, double zoomRatio, float[] textureMatrix, int beautifyLevel, int rotation, int mode, float[] renderParams);

    private native void release();

    private native int setCameraTarget(boolean enabled, float left, float top, float right, float bottom);

    private native void setCameraTargetOff(float offset);

    private native void setFacingFrontCamera(boolean front, int rotation);

    private native int initilizeConfiguration(int[] sizes, int type, int offScreenWidth, int offScreenHeight);

    public GL2Renderer(CameraTextureView cv) {
        this.textureMatrix = new float[16];
        this.defaultBeautifyParams = new int[]{RecorderCore.BASE_FILTER_ID_NORMAL, RecorderCore.BASE_FILTER_ID_BEAUTIFY};
        this.frameTexture = new int[1];
        this.filterParams = new int[1];
        this.useFilterParams = true;
        this.beautifyRatio = 0.0d;
        this.mirror = false;
        this.frameReady = true;
        this.frameCount = 0;
        this.timestamp = 0;
        this.lastBitmap = null;
        // Runs on the handler's thread. A missing data source, or a null or recycled bitmap,
        // clears the overlay. A new, different bitmap recycles the previous one (if not already
        // recycled) before it is sent for use.
        this.bitmapLoader = new Runnable() {
            public void run() {
                if (GL2Renderer.this.customData != null) {
                    Bitmap bitmap = GL2Renderer.this.customData.getBmp();
                    if (bitmap == null || bitmap.isRecycled()) {
                        GL2Renderer.this.handler.obtainMessage(MSG_CLEAR_BITMAP).sendToTarget();
                        return;
                    }
                    if (!(GL2Renderer.this.lastBitmap == null || GL2Renderer.this.lastBitmap == bitmap || GL2Renderer.this.lastBitmap.isRecycled())) {
                        GL2Renderer.this.lastBitmap.recycle();
                    }
                    GL2Renderer.this.handler.obtainMessage(MSG_SET_BITMAP, bitmap).sendToTarget();
                    GL2Renderer.this.lastBitmap = bitmap;
                    return;
                }
                GL2Renderer.this.handler.obtainMessage(MSG_CLEAR_BITMAP).sendToTarget();
            }
        };
        this.bitmapSet = false;
        // The no-argument Handler binds to the looper of the thread constructing the renderer, so
        // bitmap messages run there rather than on the GL thread.
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SET_BITMAP:
                        synchronized (GL2Renderer.this) {
                            GL2Renderer.this.initilizeCustomFrameBmp((Bitmap) msg.obj);
                            // Only the first bitmap flips bitmapSet; later bitmaps just replace
                            // the native frame image.
                            if (!GL2Renderer.this.bitmapSet) {
                                GL2Renderer.this.bitmapSet = true;
                                break;
                            }
                        }
                        break;
                    case MSG_CLEAR_BITMAP:
                        synchronized (GL2Renderer.this) {
                            if (GL2Renderer.this.bitmapSet) {
                                GL2Renderer.this.bitmapSet = false;
                            }
                            GL2Renderer.this.initilizeCustomFrameBmp(null);
                        }
                        break;
                }
                // drawFrame posts bitmapLoader every frame; removing queued copies after each
                // message keeps a backlog of loaders from building up.
                GL2Renderer.this.handler.removeCallbacks(GL2Renderer.this.bitmapLoader);
            }
        };
        this.active = true;
        this.lock = new Object();
        this.config = new CameraConfig();
        this.reconfigureNeeded = false;
        this.playerPending = false;
        this.cameraView = cv;
        // Beautify defaults come from RecorderManager at construction time; null means no beautify
        // parameters are sent to native code.
        this.beautifyParams = RecorderManager.isBeautifyEnabled() ? this.defaultBeautifyParams : null;
    }

    public void setBeautifyParams(int[] params) {
        // This form turns off filter parameters, so drawFrame passes null for them.
        this.useFilterParams = false;
        this.beautifyParams = params;
    }

    public void setBeautifyParams(int[] beautify, int[] filter, double beautifyRatio) {
        this.beautifyParams = beautify;
        this.filterParams = filter;
        this.beautifyRatio = beautifyRatio;
        this.useFilterParams = true;
    }

    public int getBeautifyParam() {
        if (this.beautifyParams != null) {
            // Returns the first element, which holds the base filter id in the default array; 0
            // when beautify is off.
            return this.beautifyParams[0];
        }
        return 0;
    }

    public SurfaceTexture getSurfaceTexture() {
        return this.surfaceTexture;
    }

    public void setFacingFront(boolean front) {
        this.facingFront = front;
        setFacingFrontCamera(this.facingFront, this.cameraView.getCurrentRotation());
    }

    private void setCameraState(int state) {
        if (this.cameraView.zoomHandler != null) {
            this.cameraView.zoomHandler.setState(state);
        }
    }

    public void resetSize() {
        // Negative sizes make stage 2 of drawFrame wait until updatePreviewSize supplies new ones.
        this.previewHeight = -1;
        this.previewWidth = -1;
    }

    public void setCustomData(ICustomData data) {
        this.customData = data;
    }

    // Older Mali GPUs (model number below 800) are reported as low performance for large previews
    private void checkGpuLimit() {
        // Runs only for previews wider or taller than 640. For example, "Mali-T760 MP8" takes the
        // text after the first "T" ("760 MP8"), which is cut to "760"; because 760 is below 800,
        // it flags low performance. "Mali-400 MP" takes the text between "-" and "MP", giving
        // "400". The flag is set on the view's handler thread.
        VideoConfig vconfig = this.cameraView.getVideoConfig();
        if (vconfig.getPreviewWidth() > 640 || vconfig.getPreviewHeight() > 640) {
            String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
            if (!TextUtils.isEmpty(renderer) && renderer.contains("Mali-")) {
                String mali = "";
                if (renderer.contains("T")) {
                    mali = renderer.substring(renderer.indexOf("T") + 1, renderer.length());
                } else if (renderer.contains("MP")) {
                    mali = renderer.substring(renderer.indexOf("-") + 1, renderer.indexOf("MP"));
                }
                // keep only the model number, not the text after it
                mali = mali.trim().replaceFirst("\\D.*", "");
                if (!TextUtils.isEmpty(mali) && Integer.parseInt(mali.trim()) < 800) {
                    this.cameraView.handler.post(new Runnable() {
                        public void run() {
                            RecorderManager.setLowGpuPerformance(true);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        if (RecorderManager.customDrawEnabled) {
            checkGpuLimit();
        }
        this.cameraView.surfaceAvailable = true;
        // initilize returns the GL texture id that the SurfaceTexture wraps. Stage 1 makes the
        // first drawFrame only advance to stage 2.
        this.textureId = initilize();
        this.surfaceTexture = new SurfaceTexture(this.textureId);
        this.stage = 1;
        loadFilters();
        this.cameraView.onSurfaceTextureReady(this.surfaceTexture, EGL14.eglGetCurrentContext(), this.textureId);
        setCameraState(1);
        this.cameraView.onPreviewReady();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        this.viewWidth = width;
        this.viewHeight = height;
        this.cameraView.restarting = false;
        // Removing before posting leaves exactly one overlay refresh queued.
        this.cameraView.handler.removeCallbacks(this.cameraView.refreshRunnable);
        this.cameraView.handler.removeCallbacks(this.cameraView.overlayRefreshRunnable);
        this.cameraView.handler.post(this.cameraView.overlayRefreshRunnable);
        setMirror(true);
        updatePreviewSize();
        // A start requested before the surface had a size runs now, once.
        if (this.cameraView.pendingStart) {
            this.cameraView.pendingStart = false;
            this.cameraView.handler.removeCallbacks(this.cameraView.startTask);
            this.cameraView.handler.post(this.cameraView.startTask);
        }
        // Player setup and camera target are re-applied on the next frame for the new surface.
        this.playerPending = true;
        this.reconfigureNeeded = true;
    }

    private void initPlayerIfNeeded() {
        if (RecorderManager.getMediaPlayers() != null) {
            initPlayer(RecorderManager.getMediaPlayers());
        }
    }

    public void updatePreviewSize() {
        synchronized (this.lock) {
            VideoConfig vconfig = this.cameraView.getVideoConfig();
            int rotation = this.cameraView.getDisplayOrientation();
            // Stage is capped at 2, so a stage-3 renderer reconfigures native code with the new
            // sizes on its next frame; stage 1 stays 1.
            if (this.stage > 2) {
                this.stage = 2;
            }
            // Sizes swap for sideways orientations. For example, rotation 90 with a 1280x720
            // preview gives previewWidth 720 and previewHeight 1280.
            if (rotation % 180 != 0) {
                this.previewWidth = vconfig.getPreviewHeight();
                this.previewHeight = vconfig.getPreviewWidth();
            } else {
                this.previewWidth = vconfig.getPreviewWidth();
                this.previewHeight = vconfig.getPreviewHeight();
            }
            if (this.stage >= 2) {
                this.stage = 2;
            }
            setCameraState(1);
        }
    }

    @Override
    public void onSurfaceDestroyed(GL10 gl) {
        // The queued start is cancelled and recording stopped before the SurfaceTexture is
        // detached and released; the native renderer is freed last.
        this.cameraView.handler.removeCallbacks(this.cameraView.startTask);
        this.cameraView.active = false;
        this.cameraView.handler.obtainMessage(this.cameraView.MSG_STOP_ALL).sendToTarget();
        this.cameraView.recorder.uninitializeTransmit();
        if (this.surfaceTexture != null) {
            this.surfaceTexture.setOnFrameAvailableListener(null);
            this.surfaceTexture.release();
            this.surfaceTexture = null;
        }
        release();
    }

    public void setReady(boolean ready) {
        this.frameReady = ready;
    }

    public void setMirror(boolean enable) {
        this.mirror = enable;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        drawFrame();
    }

    public void requestReconfigure() {
        this.reconfigureNeeded = true;
    }

    public void requestPlayerInit() {
        this.playerPending = true;
    }

    private void drawFrame() {
        // A null target rectangle disables the camera target region in native code; the offset
        // below is pushed on every frame.
        if (this.reconfigureNeeded) {
            this.reconfigureNeeded = false;
            RectF targetRect = RecorderManager.cameraTargetRect;
            if (targetRect != null) {
                setCameraTarget(true, targetRect.left, targetRect.top, targetRect.right, targetRect.bottom);
            } else {
                setCameraTarget(false, 0.0f, 0.0f, 0.0f, 0.0f);
            }
        }
        setCameraTargetOff(RecorderManager.cameraTargetOffset);
        if (this.playerPending) {
            this.playerPending = false;
            initPlayerIfNeeded();
        }
        switch (this.stage) {
            case 1:
                this.stage = 2;
                return;
            case 2:
                // Configuration waits until both the preview and the view sizes are positive, so a
                // resetSize or a surface without a size keeps the renderer in stage 2.
                if (this.previewWidth <= 0 || this.previewHeight <= 0 || this.viewWidth <= 0 || this.viewHeight <= 0) {
                    return;
                }
                synchronized (this.lock) {
                    int rotation = this.cameraView.getCurrentRotation();
                    VideoConfig vconfig = new VideoConfig();
                    vconfig.setInputSize(this.viewWidth, this.viewHeight);
                    vconfig.setPreviewSize(this.previewWidth, this.previewHeight);
                    vconfig.setFrontFacing(this.facingFront);
                    int[] surfaceSize = this.cameraView.getPreviewSize();
                    // Native code receives the view size, preview size, facing, current rotation
                    // and the view's off-screen preview size. The configuring frame itself draws
                    // nothing.
                    initilizeConfiguration(vconfig.getValues(), rotation, surfaceSize[0], surfaceSize[1]);
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    this.stage = 3;
                    this.cameraView.restarting = false;
                    if (RecorderManager.customDrawEnabled && RecorderManager.getDrawFrameListener() != null) {
                        setMirror(true);
                        return;
                    }
                    return;
                }
            case 3:
                break;
            default:
                return;
        }
        setCameraState(0);
        // The texture is latched under the recorder's lock so it never changes while the recorder
        // is using the same frame.
        synchronized (this.cameraView.recorder.lock) {
            this.surfaceTexture.updateTexImage();
        }
        // While cameraView.active is set, frames are latched but only cleared. Setting mirror
        // makes the first later inactive frame go through the clearing branch.
        if (this.cameraView.active) {
            setMirror(true);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glFlush();
            GLES20.glFinish();
        } else if (this.mirror || this.cameraView.restarting) {
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            renderFrameFace(null);
            this.cameraView.clearBitmap();
            setMirror(false);
            GLES20.glFlush();
            GLES20.glFinish();
        } else {
            this.surfaceTexture.getTransformMatrix(this.textureMatrix);
            this.config.textureMatrix = this.textureMatrix;
            this.config.beautifyParams = this.beautifyParams;
            this.config.filterParams = this.useFilterParams ? this.filterParams : null;
            this.config.zoomRatio = this.beautifyRatio;
            // The single CameraConfig object is refilled every frame, so whatever receives it sees
            // only the latest frame's values.
            if (RecorderManager.customDrawEnabled && RecorderManager.getDrawFrameListener() != null) {
                // the listener may hand back its own texture to render instead of the camera one
                int customTexture = RecorderManager.getDrawFrameListener().onDrawFrame(this.textureId, this.textureMatrix, 1);
                // A texture returned by the listener that differs from the camera's is rendered in
                // its place; its id is stored in config.rotation. For example, camera texture 5
                // and a returned 12 render texture 12, while a returned 5 passes 0 to mean the
                // camera texture.
                if (customTexture != this.textureId) {
                    this.config.rotation = customTexture;
                    this.config.mode = 0;
                } else {
                    this.config.rotation = 0;
                    customTexture = 0;
                    this.config.mode = 0;
                }
                renderPreivewData(this.beautifyParams, this.config.filterParams, this.config.zoomRatio, this.config.textureMatrix, RecorderManager.getBeautifyLevel(), customTexture, 0, RecorderManager.renderParams);
            } else {
                // Without a custom listener, the next overlay bitmap is requested and the face
                // bitmap is drawn before the preview. Mode 1 is recorded for whatever later uses
                // this config.
                this.handler.post(this.bitmapLoader);
                renderFrameFace(this.cameraView.faceBitmap);
                renderPreivewData(this.beautifyParams, this.config.filterParams, this.config.zoomRatio, this.config.textureMatrix, RecorderManager.getBeautifyLevel(), 0, 0, RecorderManager.renderParams);
                this.config.rotation = 0;
                this.config.mode = 1;
            }
            // The renderer reference lets the receiver of onFrameRendered call renderWithConfig to
            // draw the frame again.
            this.config.renderer = this;
            this.cameraView.onFrameRendered(EGL14.eglGetCurrentContext(), this.surfaceTexture, this.config);
        }
    }

    void renderWithConfig(CameraConfig cfg) {
        // Re-renders using the stored config, but with the beautify level and render parameters
        // current at call time.
        renderPreivewData(cfg.beautifyParams, cfg.filterParams, cfg.zoomRatio, cfg.textureMatrix, RecorderManager.getBeautifyLevel(), cfg.rotation, cfg.mode, RecorderManager.renderParams);
    }

    private void loadFilters() {
        // Asset names in "filter" must begin with an integer key before the first "-". For
        // example, a name starting "12-" loads under key 12. Names whose prefix is not an integer
        // are skipped through the exception. The first loaded filter passes reset=true so the view
        // starts its value list again. An empty folder only initialises the view's values.
        int i = 0;
        boolean reset = true;
        try {
            String[] filterList = this.cameraView.getResources().getAssets().list("filter");
            if (filterList == null || filterList.length <= 0) {
                this.cameraView.initValues();
                return;
            }
            int length = filterList.length;
            while (i < length) {
                try {
                    String file = filterList[i];
                    String[] split = file.split("-");
                    if (split == null || split.length <= 0) {
                        i++;
                    } else {
                        int key = Integer.parseInt(split[0]);
                        this.cameraView.addValue(key, reset);
                        loadFilter(key, "filter/" + file);
                        reset = false;
                        i++;
                    }
                } catch (Exception e) {
                    i++;
                }
            }
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Reads the whole asset, sized by available(), and hands the bytes to native code; a negative
     * native result is only logged. The method returns true only when an exception was caught.
     */
    private boolean loadFilter(int key, String fileName) {
        try {
            InputStream inputStream = this.cameraView.getResources().getAssets().open(fileName);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            if (initilizeFilter(key, buffer) < 0) {
                LogUtil.e(TAG, "Initilize camera filter failed!");
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }
}
