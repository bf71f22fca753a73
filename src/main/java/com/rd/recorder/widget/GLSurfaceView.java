/*
 * A SurfaceView that owns an EGL14 context on its own HandlerThread. surfaceCreated starts the
 * thread and posts EGL setup plus the renderer's onSurfaceCreated. surfaceChanged and
 * requestRender post size changes and draw passes to that same thread. surfaceDestroyed posts the
 * renderer's teardown and EGL release, then quits and joins the thread. Every renderer and EGL
 * call runs on that one thread, so the context stays current there. The version and config setters
 * only take effect at the next surface creation, because createEgl reads them then. The GL10 and
 * config arguments given to the renderer are always null.
 */
package com.rd.recorder.widget;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.opengles.GL10;

/**
 * 基于EGL14的GL视图：渲染线程在表面创建、改变、销毁时回调Renderer，并在requestRender()时绘制。
 */
public class GLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public interface Renderer {
        void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        void onSurfaceDestroyed(GL10 gl);

        void onDrawFrame(GL10 gl);
    }

    /**
     * This value goes to EGL_CONTEXT_CLIENT_VERSION for the context. The config itself always asks
     * for an ES2-renderable type, whatever this holds.
     */
    private int version = 2;
    private boolean translucent;
    private int depthSize;
    private int stencilSize;
    private Renderer renderer;
    private HandlerThread renderThread;
    private Handler renderHandler;
    private EGLDisplay eglDisplay;
    private EGLContext eglContext;
    private EGLSurface eglSurface;

    public GLSurfaceView(Context context) {
        super(context);
        // Registers for surface events; without this the render thread is never started or
        // stopped.
        getHolder().addCallback(this);
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setEglConfig(boolean translucent, int depthSize, int stencilSize) {
        this.translucent = translucent;
        this.depthSize = depthSize;
        this.stencilSize = stencilSize;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void requestRender() {
        // The field is read once into a local because surfaceDestroyed nulls it. Before the
        // surface is created, or after it is destroyed, the request is simply dropped.
        Handler handler = renderHandler;
        if (handler != null) {
            // Posting the same Runnable instance each time lets surfaceDestroyed cancel every
            // queued draw with one removeCallbacks.
            handler.post(drawTask);
        }
    }

    private final Runnable drawTask = new Runnable() {
        @Override
        public void run() {
            // Skips the pass when the EGL surface is not created yet or is already released, or
            // when no renderer is set.
            if (eglSurface != null && renderer != null) {
                renderer.onDrawFrame(null);
                EGL14.eglSwapBuffers(eglDisplay, eglSurface);
            }
        }
    };

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // Each surface lifetime gets a new thread. surfaceDestroyed quits the thread and drops it,
        // so the next surfaceCreated starts fresh.
        renderThread = new HandlerThread("GLThread");
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());
        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                createEgl(holder);
                if (renderer != null) {
                    renderer.onSurfaceCreated(null, null);
                }
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
        Handler handler = renderHandler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (renderer != null) {
                        renderer.onSurfaceChanged(null, width, height);
                    }
                }
            });
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        HandlerThread thread = renderThread;
        if (thread == null) {
            return;
        }
        // Draw passes still queued are dropped so that the teardown runs next, without waiting
        // behind them.
        renderHandler.removeCallbacks(drawTask);
        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                if (renderer != null) {
                    renderer.onSurfaceDestroyed(null);
                }
                releaseEgl();
            }
        });
        // The fields are cleared first so that requestRender and surfaceChanged stop posting to
        // the looper that is about to quit.
        renderHandler = null;
        renderThread = null;
        // quitSafely still delivers the teardown already in the queue, and join blocks until the
        // thread ends. As a result the EGL surface and context are released before this callback
        // returns.
        thread.quitSafely();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void createEgl(SurfaceHolder holder) {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] versions = new int[2];
        EGL14.eglInitialize(eglDisplay, versions, 0, versions, 1);
        // 8-bit RGB, alpha only when translucent, the caller's depth and stencil sizes, and an
        // ES2-renderable type; EGL_NONE ends the list.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, translucent ? 8 : 0,
                EGL14.EGL_DEPTH_SIZE, depthSize,
                EGL14.EGL_STENCIL_SIZE, stencilSize,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for at most one matching config; the context and the window surface both use that
        // config.
        EGL14.eglChooseConfig(eglDisplay, attribs, 0, configs, 0, 1, count, 0);
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE}, 0);
        // The window surface is built on the SurfaceHolder and made current for both draw and read
        // on the render thread.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], holder, new int[]{EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
    }

    private void releaseEgl() {
        if (eglDisplay != null) {
            // Unbinds the context from this thread before the surface and the context are
            // destroyed.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
        }
        // Nulled in every case, so a draw pass that still runs finds no surface and does nothing.
        eglSurface = null;
        eglContext = null;
        eglDisplay = null;
    }
}
