/*
 * Stand-in for the EGL helper library (com.gles.core): an offscreen pbuffer
 * surface whose pixels are read back into a bitmap.
 */
package com.gles.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES20;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class EglSurfaceRenderer {

    private final EglContextHolder holder;
    private EGLSurface surface;
    private final int width;
    private final int height;

    public EglSurfaceRenderer(EglContextHolder holder, int width, int height) {
        this.holder = holder;
        this.width = width;
        this.height = height;
        int[] attribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        surface = EGL14.eglCreatePbufferSurface(holder.display, holder.config, attribs, 0);
    }

    public void makeCurrent() {
        EGL14.eglMakeCurrent(holder.display, surface, surface, holder.context);
    }

    public Bitmap readBitmap() throws IOException {
        if (surface == null || surface == EGL14.EGL_NO_SURFACE || width <= 0 || height <= 0) {
            throw new IOException("No surface to read");
        }
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.LITTLE_ENDIAN);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        pixels.rewind();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        // GL rows start at the bottom
        Matrix flip = new Matrix();
        flip.postScale(1f, -1f);
        Bitmap flipped = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
        if (flipped != bitmap) {
            bitmap.recycle();
        }
        return flipped;
    }

    public void release() {
        if (surface != null && holder.display != null) {
            EGL14.eglDestroySurface(holder.display, surface);
        }
        surface = null;
    }
}
